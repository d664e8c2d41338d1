/*
 * Lets a user edit one student's IGCSE transcript class by class and send every edited class to
 * the server in one PUT. On creation it reads the course list from the preference cache, then
 * starts the saved-transcript request (getData) and the final-report marks request
 * (getFinalMarks). Choosing a class in the spinner fetches that class's grade bands and then draws
 * one row per course. The rows come from rows already edited for that class, from its final-report
 * marks, or as a single blank row. Back and Next walk a history of chosen classes, keeping each
 * class's rows in mapTranscript under its spinner position, and Submit stores the visible class
 * and builds the request from everything in mapTranscript. Typing a term letter regrades that row
 * through calYearGrade against the bands fetched last.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.restapi.ParseController.AsyncTaskCompleteListener;
import com.telvavan.infoviewsims.restapi.ParseController.HttpMethod;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows on screen and currentList are kept index-aligned: child i of llayout is drawn from
 * currentList entry i and its view tag holds i. Most handlers read or write by that index, so
 * anything that adds or removes a row must change both and redraw.
 */
public class UpdateIGCSETranscript extends BaseFragment {

	private LinearLayout llayout;
	private EditText edtSchoolYear;
	private Spinner spClassroom;
	/**
	 * Entries of the classroom string array; entry 0 is also the prompt text shown when an action
	 * needs a class and none is chosen.
	 */
	private String[] strClass;
	private TextView tvTranscriptStudent;

	private UserPreference pref;
	/**
	 * Filled from the fragment arguments; the student id goes into both fetch URLs and the request
	 * body, and the transcript id into the saved-transcript fetch and the request body.
	 */
	private String strStudentName = "", strStudentID = "", strTranscriptID = "";
	private boolean isBackNext = false;
	/**
	 * Index into listOfSelectedClass of the class being edited. It may equal the list size,
	 * meaning a new blank slot after the last recorded class; Back lowers it by one and Next
	 * raises it by one.
	 */
	private int backNextPosition = 0;

	/**
	 * Course names in the same order as listOfCourse once setCourse has sorted it, so a row
	 * spinner's position is also the index into listOfCourse.
	 */
	private List<String> listCourseName = new ArrayList<>();
	/**
	 * listOfCourse holds the cached courses. listOfGradePointAverage holds the bands of the class
	 * fetched last and is what the row text watchers grade against. listOfClassroom comes from
	 * preferences, and its index p is spinner position p, with index 0 hidden behind the prompt.
	 */
	private ArrayList<HashMap<String, String>> listOfCourse = new ArrayList<>(), listOfGradePointAverage = new ArrayList<>(), listOfClassroom;
	/**
	 * mapLineItems holds final-report line items keyed by Classroom_Identifier;
	 * mapPreviousTranscript holds saved rows keyed by Classroom_Name and is only used while
	 * loading; mapTranscript holds edited rows keyed by spinner position as a string, and its keys
	 * decide which classes sendData submits.
	 */
	private HashMap<String, ArrayList<HashMap<String, String>>> mapLineItems = new HashMap<>(), mapPreviousTranscript = new HashMap<>(), mapTranscript = new HashMap<>();
	/**
	 * Grade bands per Classroom_Identifier, as last fetched for that class.
	 */
	private HashMap<String, ArrayList<HashMap<String, String>>> mapGradePointAverage = new HashMap<>();

	/**
	 * Row maps of the class on screen, one per row in llayout, in the same order.
	 */
	private ArrayList<HashMap<String, String>> currentList = new ArrayList<>();
	/**
	 * History of classes visited with Back and Next, stored as spinner positions in string form;
	 * backNextPosition indexes into it.
	 */
	private List<String> listOfSelectedClass = new ArrayList<>();

	/**
	 * The arguments are read in onCreateView under Student_Name, Student_Identifier and
	 * Student_Transcript_Identifier.
	 */
	public static UpdateIGCSETranscript newInstance(Bundle data) {
		UpdateIGCSETranscript fragment = new UpdateIGCSETranscript();
		fragment.setArguments(data);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.update_igcse_transcript, container, false);
		// pref and listOfClassroom must be set before initUI, which checks the classroom list size
		// to decide whether to build the class spinner.
		pref = new UserPreference(getActivity());
		listOfClassroom = pref.getListOfClassroom();
		setTitle(getString(R.string.igcse_student_transcript));
		initUI(view);

		Bundle bundle = getArguments();
		if (bundle != null) {
			strStudentName = bundle.getString("Student_Name");
			strStudentID = bundle.getString("Student_Identifier");
			strTranscriptID = bundle.getString("Student_Transcript_Identifier");
		}

		// Bundle.getString returns null for a missing key, so a bundle without Student_Identifier
		// skips both loads. getCourse starts the saved-transcript request and getFinalMarks starts
		// its own, and either may finish first.
		if (strStudentID != null) {
			getCourse();
			getFinalMarks();
		}

		if (strStudentName != null) {
			tvTranscriptStudent.setText(strStudentName);
		}

		return view;
	}

	private void initUI(View v) {
		spClassroom = (Spinner) v.findViewById(R.id.sptranscriptclass);
		edtSchoolYear = (EditText) v.findViewById(R.id.edtschoolyear);
		tvTranscriptStudent = (TextView) v.findViewById(R.id.tvtranscriptclass);
		llayout = (LinearLayout) v.findViewById(R.id.llayout);
		// This adapter shows the resource array until setClassroom replaces it with the stored
		// classroom names.
		strClass = getResources().getStringArray(R.array.classroom);
		spClassroom.setAdapter(spinnerAdap(strClass));

		// Without stored classrooms the spinner keeps the resource array and gets no selection
		// listener, so choosing an entry loads nothing.
		if (listOfClassroom.size() > 0) {
			setClassroom();
		}

		v.findViewById(R.id.btnadd).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Adding needs a chosen class. The new row takes the first sorted course and empty
				// term and year fields, so get(0) needs a non-empty course list.
				if (spClassroom.getSelectedItemPosition() == 0) {
					Utils.showToast(getActivity(), strClass[0]);
				} else {
					HashMap<String, String> list = new HashMap<>();
					list.put("Course_Identifier", listOfCourse.get(0).get("Course_Identifier"));
					list.put("Course_Name", listOfCourse.get(0).get("Name"));
					list.put("Term_Number", "");
					list.put("Academic_Year", "");

					// The new entry goes last, so setData(1) can copy the visible rows into
					// entries 0..n-1 before drawing n+1 rows. For example, two visible rows and
					// three entries give three rows, and the first two keep their typed letters.
					currentList.add(currentList.size(), list);
					setData(1);
				}
			}
		});

		v.findViewById(R.id.btnback).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				// Back is refused only when no class is chosen and none has been recorded. With
				// the prompt showing and a history present, it can still return to the previous
				// class.
				if (spClassroom.getSelectedItemPosition() <= 0 && listOfSelectedClass.size() <= 0) {
					Utils.showToast(getActivity(), strClass[0]);
				} else {
					// Position 0 is the first slot, so there is nothing before it.
					if (backNextPosition > 0) {
						String selectedPosition = String.valueOf(spClassroom.getSelectedItemPosition());
						// The school year is only required while a class is chosen; with the
						// prompt showing there are no rows to save.
						if (edtSchoolYear.getText().toString().trim().length() == 0 && spClassroom.getSelectedItemPosition() > 0) {
							Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.school_year));
						} else {

							if (spClassroom.getSelectedItemPosition() > 0) {
								// Every row needs all three term letters plus a year grade and
								// credit. A row whose year grade or credit is empty, as
								// calYearGrade leaves them when no band matches, blocks the move.
								for (int i = 0; i < llayout.getChildCount(); i++) {
									View subView = llayout.getChildAt(i);
									TextView tvyear = (TextView) subView.findViewById(R.id.tvyear);
									TextView tvcredit = (TextView) subView.findViewById(R.id.tvcredit);
									EditText edtTerm1 = (EditText) subView.findViewById(R.id.edtterm1);
									EditText edtTerm2 = (EditText) subView.findViewById(R.id.edtterm2);
									EditText edtTerm3 = (EditText) subView.findViewById(R.id.edtterm3);

									String strEdtTerm1 = edtTerm1.getText().toString();
									String strEdtTerm2 = edtTerm2.getText().toString();
									String strEdtTerm3 = edtTerm3.getText().toString();
									String strTvyear = tvyear.getText().toString();
									String strTvcredit = tvcredit.getText().toString();

									if (getText(strEdtTerm1).trim().length() == 0 || getText(strEdtTerm2).trim().length() == 0 || getText(strEdtTerm3).trim().length() == 0 || getText(strTvyear).trim().length() == 0 || getText(strTvcredit).trim().length() == 0) {
										Utils.showToast(getActivity(), getString(R.string.enter_allsubjects));
										return;
									}
								}

								// currentList is rebuilt from the screen because typed term
								// letters are not written into it as they change; each row's
								// course comes from its spinner position in listOfCourse.
								currentList.clear();

								for (int i = 0; i < llayout.getChildCount(); i++) {

									View subView = llayout.getChildAt(i);

									Spinner spSubject = (Spinner) subView.findViewById(R.id.spsubject);
									TextView tvyear = (TextView) subView.findViewById(R.id.tvyear);
									TextView tvcredit = (TextView) subView.findViewById(R.id.tvcredit);
									EditText edtTerm1 = (EditText) subView.findViewById(R.id.edtterm1);
									EditText edtTerm2 = (EditText) subView.findViewById(R.id.edtterm2);
									EditText edtTerm3 = (EditText) subView.findViewById(R.id.edtterm3);
									TextView tvigeceseid = (TextView) subView.findViewById(R.id.tvigceseid);
									TextView tvigcesedetailid = (TextView) subView.findViewById(R.id.tvigcesedetailsid);

									HashMap<String, String> list = new HashMap<>();
									list.put("Course_Identifier", listOfCourse.get(spSubject.getSelectedItemPosition()).get("Course_Identifier"));
									list.put("Course_Name", listOfCourse.get(spSubject.getSelectedItemPosition()).get("Name"));
									list.put("Academic_Year_Letter_Grade", tvyear.getText().toString());
									list.put("Academic_Year_Numeric_Credit", tvcredit.getText().toString());
									list.put("Term_1_Letter_Grade", edtTerm1.getText().toString());
									list.put("Term_2_Letter_Grade", edtTerm2.getText().toString());
									list.put("Term_3_Letter_Grade", edtTerm3.getText().toString());
									list.put("Academic_Year", edtSchoolYear.getText().toString().trim());
									// The ids from the hidden views are carried along, so rows
									// loaded from the saved transcript keep their transcript and
									// detail identifiers when sent.
									list.put("IGCSE_Student_Transcript_Identifier", tvigeceseid.getText().toString());
									list.put("Student_Transcript_Detail_Identifier", tvigcesedetailid.getText().toString());

									currentList.add(i, list);
								}

								isBackNext = true;
								// Record this class in the current slot: append when the slot is
								// just past the end, otherwise overwrite it. Example: history
								// ["3","5"], position 2, class 7 chosen. The history becomes
								// ["3","5","7"], the rows are saved under "7", a copy of the rows
								// of "5" becomes currentList, the spinner moves to 5 and the
								// position becomes 1.
								if (listOfSelectedClass.size() == backNextPosition) {
									listOfSelectedClass.add(backNextPosition, selectedPosition);
								} else {
									listOfSelectedClass.set(backNextPosition, selectedPosition);
								}
								mapTranscript.put(selectedPosition, currentList);
								// A copy is taken, so later changes to currentList leave the
								// stored rows of the previous class as they were.
								currentList = new ArrayList<>(mapTranscript.get(listOfSelectedClass.get(backNextPosition - 1)));
								// Moving the spinner fires onItemSelected, which loads that
								// class's stored rows again and draws them once its bands arrive.
								spClassroom.setSelection(Integer.valueOf(listOfSelectedClass.get(backNextPosition - 1)));
								backNextPosition--;

							} else {
								// With the prompt showing nothing is saved; Back only reopens the
								// previous class.
								isBackNext = true;
								currentList = new ArrayList<>(mapTranscript.get(listOfSelectedClass.get(backNextPosition - 1)));
								spClassroom.setSelection(Integer.valueOf(listOfSelectedClass.get(backNextPosition - 1)));

								backNextPosition--;
							}

						}
					} else {
						Utils.showToast(getActivity(), getString(R.string.first_record));
					}
				}

			}
		});

		v.findViewById(R.id.btnsubmit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				// Submit is refused only when no class is chosen and none has been recorded; with
				// the prompt showing, the recorded classes are sent as stored.
				if (spClassroom.getSelectedItemPosition() <= 0 && listOfSelectedClass.size() <= 0) {
					Utils.showToast(getActivity(), strClass[0]);
				} else {
					String selectedPosition = String.valueOf(spClassroom.getSelectedItemPosition());
					if (edtSchoolYear.getText().toString().trim().length() == 0 && spClassroom.getSelectedItemPosition() > 0) {
						Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.school_year));

					} else {
						// With the prompt showing llayout has no rows, since selecting position 0
						// removes them, so these loops do nothing in that case.
						for (int i = 0; i < llayout.getChildCount(); i++) {
							View subView = llayout.getChildAt(i);
							TextView tvyear = (TextView) subView.findViewById(R.id.tvyear);
							TextView tvcredit = (TextView) subView.findViewById(R.id.tvcredit);
							EditText edtTerm1 = (EditText) subView.findViewById(R.id.edtterm1);
							EditText edtTerm2 = (EditText) subView.findViewById(R.id.edtterm2);
							EditText edtTerm3 = (EditText) subView.findViewById(R.id.edtterm3);

							String strEdtTerm1 = edtTerm1.getText().toString();
							String strEdtTerm2 = edtTerm2.getText().toString();
							String strEdtTerm3 = edtTerm3.getText().toString();
							String strTvyear = tvyear.getText().toString();
							String strTvcredit = tvcredit.getText().toString();

							if (getText(strEdtTerm1).trim().length() == 0 || getText(strEdtTerm2).trim().length() == 0 || getText(strEdtTerm3).trim().length() == 0 || getText(strTvyear).trim().length() == 0 || getText(strTvcredit).trim().length() == 0) {
								Utils.showToast(getActivity(), getString(R.string.enter_allsubjects));
								return;
							}
						}

						currentList.clear();

						for (int i = 0; i < llayout.getChildCount(); i++) {

							View subView = llayout.getChildAt(i);

							Spinner spSubject = (Spinner) subView.findViewById(R.id.spsubject);
							TextView tvyear = (TextView) subView.findViewById(R.id.tvyear);
							TextView tvcredit = (TextView) subView.findViewById(R.id.tvcredit);
							EditText edtTerm1 = (EditText) subView.findViewById(R.id.edtterm1);
							EditText edtTerm2 = (EditText) subView.findViewById(R.id.edtterm2);
							EditText edtTerm3 = (EditText) subView.findViewById(R.id.edtterm3);
							TextView tvigeceseid = (TextView) subView.findViewById(R.id.tvigceseid);
							TextView tvigcesedetailid = (TextView) subView.findViewById(R.id.tvigcesedetailsid);

							HashMap<String, String> list = new HashMap<>();
							list.put("Course_Identifier", listOfCourse.get(spSubject.getSelectedItemPosition()).get("Course_Identifier"));
							list.put("Course_Name", listOfCourse.get(spSubject.getSelectedItemPosition()).get("Name"));
							list.put("Academic_Year_Letter_Grade", tvyear.getText().toString());
							list.put("Academic_Year_Numeric_Credit", tvcredit.getText().toString());
							list.put("Term_1_Letter_Grade", edtTerm1.getText().toString());
							list.put("Term_2_Letter_Grade", edtTerm2.getText().toString());
							list.put("Term_3_Letter_Grade", edtTerm3.getText().toString());
							list.put("Academic_Year", edtSchoolYear.getText().toString().trim());
							list.put("IGCSE_Student_Transcript_Identifier", tvigeceseid.getText().toString());
							list.put("Student_Transcript_Detail_Identifier", tvigcesedetailid.getText().toString());

							currentList.add(i, list);
						}

						// Only a chosen class is stored here, yet sendData submits every class
						// present in mapTranscript, not just the one on screen.
						if (spClassroom.getSelectedItemPosition() > 0) {
							mapTranscript.put(selectedPosition, currentList);
						}
						sendData();
					}
				}
			}
		});

		v.findViewById(R.id.btnnext).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				// Next needs a chosen class and a school year, and runs the same row check and
				// rebuild as Back.
				if (spClassroom.getSelectedItemPosition() > 0) {
					String selectedPosition = String.valueOf(spClassroom.getSelectedItemPosition());
					if (edtSchoolYear.getText().toString().trim().length() == 0) {
						Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.school_year));

					} else {
						for (int i = 0; i < llayout.getChildCount(); i++) {
							View subView = llayout.getChildAt(i);
							TextView tvyear = (TextView) subView.findViewById(R.id.tvyear);
							TextView tvcredit = (TextView) subView.findViewById(R.id.tvcredit);
							EditText edtTerm1 = (EditText) subView.findViewById(R.id.edtterm1);
							EditText edtTerm2 = (EditText) subView.findViewById(R.id.edtterm2);
							EditText edtTerm3 = (EditText) subView.findViewById(R.id.edtterm3);

							String strEdtTerm1 = edtTerm1.getText().toString();
							String strEdtTerm2 = edtTerm2.getText().toString();
							String strEdtTerm3 = edtTerm3.getText().toString();
							String strTvyear = tvyear.getText().toString();
							String strTvcredit = tvcredit.getText().toString();

							if (getText(strEdtTerm1).trim().length() == 0 || getText(strEdtTerm2).trim().length() == 0 || getText(strEdtTerm3).trim().length() == 0 || getText(strTvyear).trim().length() == 0 || getText(strTvcredit).trim().length() == 0) {
								Utils.showToast(getActivity(), getString(R.string.enter_allsubjects));
								return;
							}
						}

						currentList.clear();
						for (int i = 0; i < llayout.getChildCount(); i++) {

							View subView = llayout.getChildAt(i);

							Spinner spSubject = (Spinner) subView.findViewById(R.id.spsubject);
							TextView tvyear = (TextView) subView.findViewById(R.id.tvyear);
							TextView tvcredit = (TextView) subView.findViewById(R.id.tvcredit);
							EditText edtTerm1 = (EditText) subView.findViewById(R.id.edtterm1);
							EditText edtTerm2 = (EditText) subView.findViewById(R.id.edtterm2);
							EditText edtTerm3 = (EditText) subView.findViewById(R.id.edtterm3);
							TextView tvigeceseid = (TextView) subView.findViewById(R.id.tvigceseid);
							TextView tvigcesedetailid = (TextView) subView.findViewById(R.id.tvigcesedetailsid);

							HashMap<String, String> list = new HashMap<>();
							list.put("Course_Identifier", listOfCourse.get(spSubject.getSelectedItemPosition()).get("Course_Identifier"));
							list.put("Course_Name", listOfCourse.get(spSubject.getSelectedItemPosition()).get("Name"));
							list.put("Academic_Year_Letter_Grade", tvyear.getText().toString());
							list.put("Academic_Year_Numeric_Credit", tvcredit.getText().toString());
							list.put("Term_1_Letter_Grade", edtTerm1.getText().toString());
							list.put("Term_2_Letter_Grade", edtTerm2.getText().toString());
							list.put("Term_3_Letter_Grade", edtTerm3.getText().toString());
							list.put("Academic_Year", edtSchoolYear.getText().toString().trim());
							list.put("IGCSE_Student_Transcript_Identifier", tvigeceseid.getText().toString());
							list.put("Student_Transcript_Detail_Identifier", tvigcesedetailid.getText().toString());
							currentList.add(i, list);
						}

						// At the first slot a copy of the rows is saved, because moving the
						// spinner to the prompt leads to onItemSelected(0), which clears
						// currentList in place. If classes were recorded, slot 0 is overwritten
						// and the second recorded class is opened when there is one. Otherwise
						// this class becomes slot 0. Without a second class, the spinner returns
						// to the prompt for a blank slot 1.
						if (backNextPosition == 0) {
							ArrayList<HashMap<String, String>> list = new ArrayList<>();
							for (HashMap<String, String> backnext : currentList) {
								list.add(backnext);
							}
							mapTranscript.put(selectedPosition, list);

							if (listOfSelectedClass.size() > 0) {
								listOfSelectedClass.set(0, selectedPosition);

								if (listOfSelectedClass.size() == 1) {
									spClassroom.setSelection(0);
								} else {
									isBackNext = true;
									currentList = mapTranscript.get(listOfSelectedClass.get(1));
									spClassroom.setSelection(Integer.valueOf(listOfSelectedClass.get(1)));
								}

							} else {
								listOfSelectedClass.add(0, selectedPosition);
								spClassroom.setSelection(0);
							}
							backNextPosition = 1;
						} else if (backNextPosition == 1 && listOfSelectedClass.size() == 1) {
							listOfSelectedClass.add(backNextPosition, selectedPosition);
							ArrayList<HashMap<String, String>> list = new ArrayList<>();
							for (HashMap<String, String> backnext : currentList) {
								list.add(backnext);
							}
							mapTranscript.put(selectedPosition, list);
							spClassroom.setSelection(0);
							backNextPosition++;
						} else {
							ArrayList<HashMap<String, String>> list = new ArrayList<>();
							for (HashMap<String, String> backnext : currentList) {
								list.add(backnext);
							}
							mapTranscript.put(selectedPosition, list);
							// Changing the class of an existing slot overwrites the slot. The old
							// class's rows are dropped from mapTranscript, so they are not
							// submitted, unless another slot still uses that class. Example:
							// history ["3","5","7"], position 1, class 6 chosen. The history
							// becomes ["3","6","7"], the rows of "5" are removed and slot 2 (class
							// 7) is opened.
							if (backNextPosition < listOfSelectedClass.size()) {
								String previousPosition = listOfSelectedClass.set(backNextPosition, selectedPosition);
								if (!listOfSelectedClass.contains(previousPosition)) {
									mapTranscript.remove(previousPosition);
								}
							}

							if ((backNextPosition + 1) < listOfSelectedClass.size()) {
								isBackNext = true;
								currentList = new ArrayList<>(mapTranscript.get(listOfSelectedClass.get(backNextPosition + 1)));
								spClassroom.setSelection(Integer.valueOf(listOfSelectedClass.get(backNextPosition + 1)));
								backNextPosition++;
							} else if (backNextPosition == listOfSelectedClass.size()) {
								listOfSelectedClass.add(backNextPosition, selectedPosition);
								spClassroom.setSelection(0);

								backNextPosition++;
							} else {
								// The slot was the last recorded one; the spinner returns to the
								// prompt, and the next slot starts blank.
								spClassroom.setSelection(0);
								backNextPosition++;
							}
						}

					}
				} else {
					Utils.showToast(getActivity(), strClass[0]);
				}

			}
		});

	}

	/**
	 * Spinner entries are the prompt followed by classroom names from index 1 on, so spinner
	 * position p maps to listOfClassroom index p and the name at index 0 is never shown.
	 */
	private void setClassroom() {
		List<String> list = new ArrayList<>();

		for (int i = 1; i < listOfClassroom.size(); i++) {
			list.add(listOfClassroom.get(i).get("Classroom_Name"));
		}
		list.add(0, strClass[0]);
		spClassroom.setAdapter(spinnerAdap2(list));
		spClassroom.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// A class with rows in mapTranscript reuses a copy of them. Otherwise currentList
				// starts empty and the class's final-report line items are passed on; these exist
				// only if getFinalMarks completed first. Drawing waits for the band request.
				if (position > 0) {
					ArrayList<HashMap<String, String>> mapPreviousTranscriptList = mapTranscript.get(String.valueOf(position));
					String classromid = listOfClassroom.get(position).get("Classroom_Identifier");

					if (mapPreviousTranscriptList == null || mapPreviousTranscriptList.size() == 0) {
						currentList = new ArrayList<>();
						mapPreviousTranscriptList = mapLineItems.get(classromid);
					} else {
						currentList = new ArrayList<>(mapPreviousTranscriptList);
					}

					getGradePointAverage(classromid, mapPreviousTranscriptList);
				} else {
					// Choosing the prompt empties the form; currentList is cleared in place, which
					// is why Next stores copies before moving here.
					edtSchoolYear.setText("");
					currentList.clear();
					llayout.removeAllViews();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/* Get the previously saved transcript data */
	private void getData(final String strStudentNumber) {
		// Starts from no rows and an empty mapPreviousTranscript. Each saved transcript with at
		// least one detail becomes a list of row maps under its Classroom_Name, and each row
		// carries its transcript id, detail id, that transcript's Academic_Year and the grades.
		// The rows hold Course_Name but no Course_Identifier, so setData matches courses by name.
		llayout.removeAllViews();
		mapPreviousTranscript.clear();

		HashMap<String, String> api = new HashMap<>();
		api.put("url", Constant.URL + "student/transcript?school_id=" + pref.getSchoolId() + "&student_id=" + strStudentNumber + "&transcript_id=" + strTranscriptID + "&detail=1&transcript_type=igcse");

		new ParseController(getActivity(), HttpMethod.GET, api, true, getString(R.string.loading), new AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONArray jsonArray = new JSONArray(response);
					if (jsonArray.length() > 0) {
						JSONArray subJson = new JSONArray();
						JSONObject obj = jsonArray.getJSONObject(0);
						// Only the first element of the response array is read.
						JSONArray jsonarrayIGCSEStudentTranscripts = obj.getJSONArray("IGCSE_Student_Transcripts");
						for (int i = 0; i < jsonarrayIGCSEStudentTranscripts.length(); i++) {
							obj = jsonarrayIGCSEStudentTranscripts.getJSONObject(i);
							subJson = obj.getJSONArray("IGCSE_Student_Transcript_Details");

							if (subJson.length() > 0) {
								ArrayList<HashMap<String, String>> list = new ArrayList<>();
								for (int j = 0; j < subJson.length(); j++) {
									JSONObject json = subJson.getJSONObject(j);
									HashMap<String, String> map = new HashMap<>();
									map.put("IGCSE_Student_Transcript_Identifier", obj.getString("IGCSE_Student_Transcript_Identifier"));
									map.put("Student_Transcript_Detail_Identifier", json.getString("Student_Transcript_Detail_Identifier"));
									map.put("Course_Name", json.getString("Course_Name"));
									map.put("Academic_Year", obj.getString("Academic_Year"));
									map.put("Term_1_Letter_Grade", json.getString("Term_1_Letter_Grade"));
									map.put("Term_2_Letter_Grade", json.getString("Term_2_Letter_Grade"));
									map.put("Term_3_Letter_Grade", json.getString("Term_3_Letter_Grade"));
									map.put("Academic_Year_Letter_Grade", json.getString("Academic_Year_Letter_Grade"));
									map.put("Academic_Year_Numeric_Credit", json.getString("Academic_Year_Numeric_Credit"));
									map.put("Academic_Year_Letter_Grade_Description", json.getString("Academic_Year_Letter_Grade_Description"));
									list.add(map);

								}
								// Transcripts with no details are left out, so their classes are
								// not opened or submitted unless edited again.
								mapPreviousTranscript.put(obj.getString("Classroom_Name"), list);
							}
						}
					}
					// A parse failure is only logged, so the form stays as the user left it.
					if (mapPreviousTranscript.size() > 0) {
						updateTranscriptMap();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailed(String msg) {
				displayMessage(msg);
			}
		});
	}

	/**
	 * Converts the name keys to spinner positions. Every classroom index whose name has saved rows
	 * gets those rows in mapTranscript and is added to the history in classroom order. The spinner
	 * then opens the first of them, which fetches its bands and draws its rows; backNextPosition
	 * stays 0.
	 */
	private void updateTranscriptMap() {
		int cnt = 0;
		for (int i = 0; i < listOfClassroom.size(); i++) {
			if (mapPreviousTranscript.containsKey(listOfClassroom.get(i).get("Classroom_Name"))) {
				mapTranscript.put(String.valueOf(i), mapPreviousTranscript.get(listOfClassroom.get(i).get("Classroom_Name")));
				listOfSelectedClass.add(cnt, String.valueOf(i));
				cnt = cnt + 1;

			}
		}

		if (listOfSelectedClass.size() > 0) {
			spClassroom.setSelection(Integer.valueOf(listOfSelectedClass.get(0)));
		}
	}

	/**
	 * isBackNext here is the int parameter, which hides the field of the same name. With 1, the
	 * values shown in each row are first copied into the matching currentList entry; with 0, rows
	 * are drawn only from currentList as stored. Every row is then inflated again from
	 * currentList, with its index as the view tag.
	 */
	private void setData(int isBackNext) {
		if (isBackNext == 1) {
			for (int i = 0; i < llayout.getChildCount(); i++) {

				View subView = llayout.getChildAt(i);
				TextView tvyear = (TextView) subView.findViewById(R.id.tvyear);
				TextView tvcredit = (TextView) subView.findViewById(R.id.tvcredit);
				TextView tvigeceseid = (TextView) subView.findViewById(R.id.tvigceseid);
				TextView tvigcesedetailid = (TextView) subView.findViewById(R.id.tvigcesedetailsid);
				EditText edtTerm1 = (EditText) subView.findViewById(R.id.edtterm1);
				EditText edtTerm2 = (EditText) subView.findViewById(R.id.edtterm2);
				EditText edtTerm3 = (EditText) subView.findViewById(R.id.edtterm3);

				// currentList must hold at least as many entries as llayout has rows here; callers
				// add or remove the entry before calling.
				HashMap<String, String> list = currentList.get(i);
				list.put("Academic_Year_Letter_Grade", tvyear.getText().toString());
				list.put("Academic_Year_Numeric_Credit", tvcredit.getText().toString());
				list.put("Term_1_Letter_Grade", edtTerm1.getText().toString());
				list.put("Term_2_Letter_Grade", edtTerm2.getText().toString());
				list.put("Term_3_Letter_Grade", edtTerm3.getText().toString());
				list.put("IGCSE_Student_Transcript_Identifier", tvigeceseid.getText().toString());
				list.put("Student_Transcript_Detail_Identifier", tvigcesedetailid.getText().toString());
				currentList.set(i, list);
			}

		}
		UpdateIGCSETranscript.this.isBackNext = false;
		llayout.removeAllViews();

		LayoutInflater inflater = LayoutInflater.from(getActivity());

		for (int i = 0; i < currentList.size(); i++) {
			final View view = inflater.inflate(R.layout.rowgenerate_igcse_transcript, llayout, false);
			view.setTag(i);
			final HashMap<String, String> list = currentList.get(i);

			Spinner spinner = (Spinner) view.findViewById(R.id.spsubject);
			final EditText edtTerm1 = (EditText) view.findViewById(R.id.edtterm1);
			final EditText edtTerm2 = (EditText) view.findViewById(R.id.edtterm2);
			final EditText edtTerm3 = (EditText) view.findViewById(R.id.edtterm3);
			final TextView tvyear = (TextView) view.findViewById(R.id.tvyear);
			final TextView tvcredit = (TextView) view.findViewById(R.id.tvcredit);
			final TextView tvigeceseid = (TextView) view.findViewById(R.id.tvigceseid);
			final TextView tvigcesedetailid = (TextView) view.findViewById(R.id.tvigcesedetailsid);
			ImageView imgclearbtn = (ImageView) view.findViewById(R.id.imgclearbtn);

			// The course spinner goes to the first course whose name matches the row's
			// Course_Name, ignoring case; with no match it stays on the first course.
			spinner.setAdapter(spinnerAdap2(listCourseName));
			for (int j = 0; j < listOfCourse.size(); j++) {
				if (listOfCourse.get(j).get("Name").equalsIgnoreCase(list.get("Course_Name"))) {
					spinner.setSelection(j);
					break;
				}
			}
			// The fields are filled before the text watchers are attached, so the stored year
			// grade and credit are shown without being recomputed.
			edtTerm1.setText(list.get("Term_1_Letter_Grade"));
			edtTerm2.setText(list.get("Term_2_Letter_Grade"));
			edtTerm3.setText(list.get("Term_3_Letter_Grade"));
			tvyear.setText(list.get("Academic_Year_Letter_Grade"));
			tvcredit.setText(list.get("Academic_Year_Numeric_Credit"));
			tvigeceseid.setText(list.get("IGCSE_Student_Transcript_Identifier"));
			tvigcesedetailid.setText(list.get("Student_Transcript_Detail_Identifier"));

			imgclearbtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag holds the row's index at drawing time. After the entry and the view
					// are removed, the rows are redrawn so later rows get new indexes. Redrawing
					// with 0 uses currentList as stored, so letters typed but not yet copied into
					// it are not carried over.
					int pos = (int) view.getTag();
					currentList.remove(pos);
					llayout.removeViewAt(pos);
					setData(0);
				}
			});

			spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
					// Writes the chosen course into this row's entry; the position indexes
					// listOfCourse because the spinner lists listCourseName in the same order.
					int pos = (int) view.getTag();
					HashMap<String, String> map = currentList.get(pos);
					map.put("Course_Identifier", listOfCourse.get(position).get("Course_Identifier"));
					map.put("Course_Name", listOfCourse.get(position).get("Name"));
					currentList.set(pos, map);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}

			});

			// Each change to any term field regrades the row from all three fields against
			// listOfGradePointAverage; only the year grade and credit views change, not
			// currentList.
			edtTerm1.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					String strterm1 = s.toString();
					String strterm2 = edtTerm2.getText().toString();
					String strterm3 = edtTerm3.getText().toString();
					HashMap<String, String> data = calYearGrade(strterm1, strterm2, strterm3);
					tvcredit.setText(data.get("Credit"));
					tvyear.setText(data.get("Year"));
				}
			});

			edtTerm2.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					String strterm1 = edtTerm1.getText().toString();
					String strterm2 = s.toString();
					String strterm3 = edtTerm3.getText().toString();
					HashMap<String, String> data = calYearGrade(strterm1, strterm2, strterm3);
					tvcredit.setText(data.get("Credit"));
					tvyear.setText(data.get("Year"));
				}
			});

			edtTerm3.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					String strterm1 = edtTerm1.getText().toString();
					String strterm2 = edtTerm2.getText().toString();
					String strterm3 = s.toString();
					HashMap<String, String> data = calYearGrade(strterm1, strterm2, strterm3);
					tvcredit.setText(data.get("Credit"));
					tvyear.setText(data.get("Year"));
				}
			});
			llayout.addView(view);
		}
	}

	/* Get grade point average */
	private void getGradePointAverage(final String classromid, final ArrayList<HashMap<String, String>> mapPreviousTranscriptList) {
		// The shared band list is emptied at once, so until the response arrives any regrading
		// finds no bands and blanks the year grade and credit. mapPreviousTranscriptList is the
		// class's line items when it has no edited rows.
		listOfGradePointAverage.clear();

		HashMap<String, String> api = new HashMap<>();
		api.put("url", Constant.URL + "grade/grade_point_average?classroom_identifier=" + classromid);

		new ParseController(getActivity(), HttpMethod.GET, api, true, getString(R.string.loading), new AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String response) {

				try {
					JSONArray jsonArray = new JSONArray(response);

					if (jsonArray.length() > 0) {
						JSONObject jsonObject;
						for (int i = 0; i < jsonArray.length(); i++) {
							jsonObject = jsonArray.getJSONObject(i);
							HashMap<String, String> list = new HashMap<>();
							list.put("Grade_Point_Average_Identifier", jsonObject.getString("Grade_Point_Average_Identifier"));
							list.put("Classroom_Identifier", jsonObject.getString("Classroom_Identifier"));
							list.put("Lower_Boundary_Value", jsonObject.getString("Lower_Boundary_Value"));
							list.put("Upper_Boundary_Value", jsonObject.getString("Upper_Boundary_Value"));
							list.put("Boundary_Numeric_Credit", jsonObject.getString("Boundary_Numeric_Credit"));
							list.put("Boundary_Letter_Grade", jsonObject.getString("Boundary_Letter_Grade"));
							list.put("Boundary_Grade_Description", jsonObject.getString("Boundary_Grade_Description"));
							listOfGradePointAverage.add(list);
						}
					}
					// A copy is kept per class, so sendData grades each class with its own bands
					// after another class's bands replace listOfGradePointAverage. A parse error
					// before this line leaves the class without a stored copy.
					mapGradePointAverage.put(classromid, new ArrayList<>(listOfGradePointAverage));
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Drawing runs whether or not parsing failed. The choice goes in this order:
					// the class's edited rows (year taken from the first row), then its
					// final-report line items, then one blank row with the first course and an
					// empty Term_Number.
					if (currentList != null && currentList.size() > 0) {
						edtSchoolYear.setText(currentList.get(0).get("Academic_Year"));
						setData(0);
					} else if (mapPreviousTranscriptList != null && mapPreviousTranscriptList.size() > 0) {
						setFirstTimeClassSelectedData(mapPreviousTranscriptList);
					} else {
						currentList.clear();
						ArrayList<HashMap<String, String>> list = new ArrayList<>();
						HashMap<String, String> map = new HashMap<>();
						// The blank row needs a non-empty listOfCourse, as get(0) is used.
						map.put("Course_Identifier", listOfCourse.get(0).get("Course_Identifier"));
						map.put("Course_Name", listOfCourse.get(0).get("Name"));
						map.put("Term_Number", "");
						map.put("Academic_Year", "");
						list.add(map);
						setFirstTimeClassSelectedData(list);
					}
				}
			}

			// After a failed request, the spinner returns to the prompt, which clears the form.
			@Override
			public void onFailed(String msg) {
				displayMessage(msg);
				spClassroom.setSelection(0);
			}
		});
	}

	private HashMap<String, String> calYearGrade(String term1, String term2, String term3) {
		// Uses the bands of the class fetched last, which is the class on screen once its band
		// request has completed.
		return calYearGrade(term1, term2, term3, listOfGradePointAverage);
	}

	/**
	 * Every band whose letter equals a term letter (trimmed, ignoring case) adds its midpoint to a
	 * total and records that term's numeric credit. The rounded average selects the first band
	 * whose lower and upper values contain it. Example: bands A 80–100 credit 4 and B 70–79 credit
	 * 3, terms A, B, A. The midpoints are 90, 74.5 and 90, total 254.5, count 3, average 84.83,
	 * rounded to 85, giving Year A and Credit 4.
	 */
	private HashMap<String, String> calYearGrade(String term1, String term2, String term3, ArrayList<HashMap<String, String>> listOfBands) {
		HashMap<String, String> resultData = new HashMap<>();
		// Unmatched values stay as empty strings; Boundary_Grade_Description is only added when a
		// band is found, so callers get null for it otherwise.
		resultData.put("Year", "");
		resultData.put("Credit", "");
		resultData.put("Grade_Comment", "");
		resultData.put("Term_1_Numeric_Credit", "");
		resultData.put("Term_2_Numeric_Credit", "");
		resultData.put("Term_3_Numeric_Credit", "");

		if (listOfBands.size() > 0) {
			double totalvalue = 0;
			int count = 0;
			for (HashMap<String, String> map : listOfBands) {

				// One band can match several terms, and each match counts separately, so a letter
				// used in two terms weighs twice in the average.
				if (map.get("Boundary_Letter_Grade").equalsIgnoreCase(term1.trim())) {
					double value = (Double.parseDouble(map.get("Lower_Boundary_Value")) + Double.parseDouble(map.get("Upper_Boundary_Value"))) / 2;
					totalvalue = totalvalue + value;
					count = count + 1;
					resultData.put("Term_1_Numeric_Credit", map.get("Boundary_Numeric_Credit"));
				}

				if (map.get("Boundary_Letter_Grade").equalsIgnoreCase(term2.trim())) {
					double value = (Double.parseDouble(map.get("Lower_Boundary_Value")) + Double.parseDouble(map.get("Upper_Boundary_Value"))) / 2;
					totalvalue = totalvalue + value;
					count = count + 1;
					resultData.put("Term_2_Numeric_Credit", map.get("Boundary_Numeric_Credit"));
				}

				if (map.get("Boundary_Letter_Grade").equalsIgnoreCase(term3.trim())) {
					double value = (Double.parseDouble(map.get("Lower_Boundary_Value")) + Double.parseDouble(map.get("Upper_Boundary_Value"))) / 2;
					totalvalue = totalvalue + value;
					count = count + 1;
					resultData.put("Term_3_Numeric_Credit", map.get("Boundary_Numeric_Credit"));
				}
			}

			// Nothing is chosen when the total is zero or when no band contains the rounded
			// average, and Year and Credit then stay empty.
			if (totalvalue != 0 && count != 0) {
				// Math.round gives a whole number, so band limits are compared against an integer
				// value.
				double totalGP = Math.round(totalvalue / (double) count);
				for (HashMap<String, String> map : listOfBands) {
					if (Double.parseDouble(map.get("Lower_Boundary_Value")) <= totalGP && totalGP <= Double.parseDouble(map.get("Upper_Boundary_Value"))) {
						resultData.put("Year", map.get("Boundary_Letter_Grade"));
						resultData.put("Credit", map.get("Boundary_Numeric_Credit"));
						resultData.put("Boundary_Grade_Description", map.get("Boundary_Grade_Description"));
						break;
					}
				}
			}

		}

		return resultData;
	}

	/* Get course */
	private void getCourse() {
		// Builds listOfCourse from the cached course JSON, with missing fields read as empty
		// strings through optString, sorts it, then starts the saved-transcript request. A parse
		// error also skips that request, since it sits inside the same try.
		listOfCourse.clear();
		try {
			JSONArray jsonArray = new JSONArray(pref.getCOURSECACHE());
			if (jsonArray.length() > 0) {
				JSONObject jsonObject;
				for (int i = 0; i < jsonArray.length(); i++) {
					jsonObject = jsonArray.getJSONObject(i);
					HashMap<String, String> list = new HashMap<>();
					list.put("Name", jsonObject.optString("Name"));
					list.put("Course_Identifier", jsonObject.optString("Course_Identifier"));
					list.put("isselected", "false");
					listOfCourse.add(list);
				}
			}

			if (listOfCourse.size() > 0) {
				setCourse();
			}

			getData(strStudentID);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setCourse() {
		// Sorted by Name with String.compareTo, which is case-sensitive; listCourseName is rebuilt
		// afterwards so both lists share indexes.
		Collections.sort(listOfCourse, new Comparator<HashMap<String, String>>() {
			public int compare(HashMap<String, String> one, HashMap<String, String> other) {
				return one.get("Name").compareTo(other.get("Name"));
			}
		});
		listCourseName.clear();
		for (HashMap<String, String> list : listOfCourse) {
			listCourseName.add(list.get("Name"));
		}
	}

	/**
	 * Each classroom in the response with at least one final report gets one flat list in
	 * mapLineItems. The list holds a map per line item per report, with the class, course,
	 * calculated mark and letter, and the report's term name, school year and Term_Number.
	 * Term_Number uses optString, so a missing one becomes an empty string and is drawn as a row
	 * with no term letter.
	 */
	private void getFinalMarks() {
		currentList.clear();
		HashMap<String, String> api = new HashMap<>();
		api.put("url", Constant.URL + "student/final_report_total_marks?student_id=" + strStudentID + "&school_id=" + pref.getSchoolId());
		new ParseController(getActivity(), HttpMethod.GET, api, true, getString(R.string.loading), new AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONArray jsonArray = new JSONArray(response);

					if (jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							String classromid = jsonObject.getString("Classroom_Identifier");
							JSONArray subArray = jsonObject.getJSONArray("Student_Final_Reports");
							if (subArray.length() > 0) {
								ArrayList<HashMap<String, String>> list = new ArrayList<>();
								for (int j = 0; j < subArray.length(); j++) {
									JSONObject studentJsonObject = subArray.getJSONObject(j);
									JSONArray finalreportlineitems = studentJsonObject.getJSONArray("Student_Final_Report_Line_Items");
									if (finalreportlineitems.length() > 0) {
										JSONObject json;
										for (int k = 0; k < finalreportlineitems.length(); k++) {
											HashMap<String, String> map = new HashMap<>();
											json = finalreportlineitems.getJSONObject(k);
											map.put("Classroom_Identifier", jsonObject.getString("Classroom_Identifier"));
											map.put("Classroom_Name", jsonObject.getString("Classroom_Name"));
											map.put("Level_Name", jsonObject.getString("Level_Name"));
											map.put("Course_Identifier", json.getString("Course_Identifier"));
											map.put("Calculated_Total_Marks", json.getString("Calculated_Total_Marks"));
											map.put("Calculated_Letter_Grade", json.getString("Calculated_Letter_Grade"));
											// The term details come from the report's School_Term
											// object; getJSONObject throws when it is missing,
											// which stops parsing and leaves classes read earlier
											// in mapLineItems.
											map.put("Term_Name", studentJsonObject.getJSONObject("School_Term").getString("Term_Name"));
											map.put("Academic_Year", studentJsonObject.getJSONObject("School_Term").getString("School_Year"));
											map.put("Term_Number", studentJsonObject.getJSONObject("School_Term").optString("Term_Number"));
											list.add(map);
										}
									}
								}
								mapLineItems.put(classromid, list);
							}
						}
					} else {
						// An empty response only shows a toast; each class then falls back to a
						// blank row when chosen.
						Utils.showToast(getActivity(), getString(R.string.fail_record));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailed(String msg) {
				displayMessage(msg);
			}
		});
	}

	/**
	 * Turns line items, one per course per term, into rows, one per course. A line item whose
	 * course already has a row writes its letter into that row's term field; otherwise a new row
	 * is added for it. Example: Math term 1 A, Math term 2 B and Physics term 1 C give row 0 Math
	 * with A and B, and row 1 Physics with C. The currentList entries are the line-item maps
	 * themselves.
	 */
	private void setFirstTimeClassSelectedData(ArrayList<HashMap<String, String>> mapPreviousTranscriptList) {
		llayout.removeAllViews();
		UpdateIGCSETranscript.this.isBackNext = false;
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		for (int i = 0; i < mapPreviousTranscriptList.size(); i++) {
			final View view = inflater.inflate(R.layout.rowgenerate_igcse_transcript, llayout, false);
			boolean isExist = false;
			final HashMap<String, String> list = mapPreviousTranscriptList.get(i);
			Spinner spinner = (Spinner) view.findViewById(R.id.spsubject);
			final EditText edtTerm1 = (EditText) view.findViewById(R.id.edtterm1);
			final EditText edtTerm2 = (EditText) view.findViewById(R.id.edtterm2);
			final EditText edtTerm3 = (EditText) view.findViewById(R.id.edtterm3);
			final TextView tvyear = (TextView) view.findViewById(R.id.tvyear);
			final TextView tvcredit = (TextView) view.findViewById(R.id.tvcredit);
			final TextView tvigeceseid = (TextView) view.findViewById(R.id.tvigceseid);
			final TextView tvigcesedetailid = (TextView) view.findViewById(R.id.tvigcesedetailsid);

			ImageView imgclearbtn = (ImageView) view.findViewById(R.id.imgclearbtn);
			spinner.setAdapter(spinnerAdap2(listCourseName));
			tvigeceseid.setText(list.get("IGCSE_Student_Transcript_Identifier"));
			tvigcesedetailid.setText(list.get("Student_Transcript_Detail_Identifier"));

			for (int j = 0; j < listOfCourse.size(); j++) {

				// Finding an existing row relies on currentList index k matching llayout child k.
				// Setting a term there fires that row's text watcher, which regrades it.
				for (int k = 0; k < currentList.size(); k++) {
					if (currentList.get(k).get("Course_Identifier").equalsIgnoreCase(list.get("Course_Identifier"))) {
						View subView = llayout.getChildAt(k);
						if (list.get("Term_Number").equalsIgnoreCase("1")) {
							EditText edtTerm1txt = (EditText) subView.findViewById(R.id.edtterm1);
							edtTerm1txt.setText(getText(list.get("Calculated_Letter_Grade")));
						} else if (list.get("Term_Number").equalsIgnoreCase("2")) {
							EditText edtTerm2txt = (EditText) subView.findViewById(R.id.edtterm2);
							edtTerm2txt.setText(getText(list.get("Calculated_Letter_Grade")));
						} else if (list.get("Term_Number").equalsIgnoreCase("3")) {
							EditText edtTerm3txt = (EditText) subView.findViewById(R.id.edtterm3);
							edtTerm3txt.setText(getText(list.get("Calculated_Letter_Grade")));
						}
						isExist = true;
						break;
					}
				}

				// A new row is added only for a Term_Number of 1, 2, 3 or empty, and only when the
				// course is in listOfCourse; other line items are not shown. The row goes at the
				// end of both currentList and llayout, with its index kept as the view tag.
				if (!isExist && listOfCourse.get(j).get("Course_Identifier").equalsIgnoreCase(list.get("Course_Identifier"))) {
					spinner.setSelection(j);

					if (list.get("Term_Number").equalsIgnoreCase("1")) {
						edtTerm1.setText(getText(list.get("Calculated_Letter_Grade")));
						int cnt = 0;
						if (currentList.size() > 0) {
							cnt = currentList.size();
						} else {
							cnt = 0;
						}
						view.setTag(cnt);
						currentList.add(cnt, list);
						llayout.addView(view, cnt);

					} else if (list.get("Term_Number").equalsIgnoreCase("2")) {
						edtTerm2.setText(getText(list.get("Calculated_Letter_Grade")));
						int cnt = 0;
						if (currentList.size() > 0) {
							cnt = currentList.size();
						} else {
							cnt = 0;
						}
						view.setTag(cnt);
						currentList.add(cnt, list);
						llayout.addView(view, cnt);

					} else if (list.get("Term_Number").equalsIgnoreCase("3")) {
						edtTerm3.setText(getText(list.get("Calculated_Letter_Grade")));
						int cnt = 0;
						if (currentList.size() > 0) {
							cnt = currentList.size();
						} else {
							cnt = 0;
						}
						view.setTag(cnt);
						currentList.add(cnt, list);
						llayout.addView(view, cnt);

					} else if (list.get("Term_Number").equalsIgnoreCase("")) {
						int cnt = 0;
						if (currentList.size() > 0) {
							cnt = currentList.size();
						} else {
							cnt = 0;
						}
						view.setTag(cnt);
						currentList.add(cnt, list);
						llayout.addView(view, cnt);
					}
					break;
				}

			}

			spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
					int pos = (int) view.getTag();
					HashMap<String, String> map = currentList.get(pos);
					map.put("Course_Identifier", listOfCourse.get(position).get("Course_Identifier"));
					map.put("Course_Name", listOfCourse.get(position).get("Name"));
					currentList.set(pos, map);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}

			});

			imgclearbtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Here the redraw passes 1, so letters still shown in the remaining rows are
					// copied into currentList, which now lines up with them again, before the rows
					// are drawn anew.
					int pos = (int) view.getTag();
					currentList.remove(pos);
					llayout.removeViewAt(pos);
					setData(1);
				}
			});

			edtTerm1.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					String strterm1 = s.toString();
					String strterm2 = edtTerm2.getText().toString();
					String strterm3 = edtTerm3.getText().toString();
					HashMap<String, String> data = calYearGrade(strterm1, strterm2, strterm3);
					tvcredit.setText(data.get("Credit"));
					tvyear.setText(data.get("Year"));
				}
			});

			edtTerm2.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					String strterm1 = edtTerm1.getText().toString();
					String strterm2 = s.toString();
					String strterm3 = edtTerm3.getText().toString();
					HashMap<String, String> data = calYearGrade(strterm1, strterm2, strterm3);
					tvcredit.setText(data.get("Credit"));
					tvyear.setText(data.get("Year"));
				}
			});

			edtTerm3.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					String strterm1 = edtTerm1.getText().toString();
					String strterm2 = edtTerm2.getText().toString();
					String strterm3 = s.toString();
					HashMap<String, String> data = calYearGrade(strterm1, strterm2, strterm3);
					tvcredit.setText(data.get("Credit"));
					tvyear.setText(data.get("Year"));
				}
			});
		}
		// Once all rows exist, each is regraded from its three fields, because letters set on new
		// rows were written before their watchers were attached.
		if (llayout.getChildCount() > 0) {
			for (int i = 0; i < llayout.getChildCount(); i++) {
				View subView = llayout.getChildAt(i);

				EditText edtTerm1txt = (EditText) subView.findViewById(R.id.edtterm1);
				EditText edtTerm2txt = (EditText) subView.findViewById(R.id.edtterm2);
				EditText edtTerm3txt = (EditText) subView.findViewById(R.id.edtterm3);
				TextView tvcredit = (TextView) subView.findViewById(R.id.tvcredit);
				TextView tvyear = (TextView) subView.findViewById(R.id.tvyear);
				HashMap<String, String> data = calYearGrade(edtTerm1txt.getText().toString(), edtTerm2txt.getText().toString(), edtTerm3txt.getText().toString());
				tvcredit.setText(data.get("Credit"));
				tvyear.setText(data.get("Year"));
			}
		}
	}

	/* Send the transcript data of all selected classes */
	private void sendData() {
		// Builds one class object per mapTranscript key. Each holds the classroom name and level
		// from listOfClassroom at that position, the transcript id of its first row when present,
		// one detail per row, and the mean of the rows' year credits. Example: credits 4 and 3
		// give 3.5, sent as "3.5". The classes appear in HashMap key order, which is not defined.
		try {
			JSONObject params = new JSONObject(), detailjson;
			params.put("Student_Identifier", strStudentID);
			params.put("Student_Transcript_Identifier", strTranscriptID);
			params.put("Transcript_Format_Type", "IGCSE");
			params.put("Transcript_Category", "Official");
			params.put("Created_Datetime", Utils.getCurrentTimeAndDate2());
			params.put("Updated_Datetime", Utils.getCurrentTimeAndDate2());
			params.put("Created_By", pref.getName());
			params.put("Updated_By", pref.getName());

			JSONArray jsonarrayDetails = new JSONArray();
			// A class with no rows makes list.get(0) throw; the outer catch then shows the failure
			// toast and nothing is sent.
			for (String selectedlist : mapTranscript.keySet()) {
				ArrayList<HashMap<String, String>> list = mapTranscript.get(selectedlist);
				String classNumber = listOfClassroom.get(Integer.valueOf(selectedlist)).get("Classroom_Name");
				String yearGrade = listOfClassroom.get(Integer.valueOf(selectedlist)).get("Level_Name");
				// Falls back to the bands fetched last when this class has none stored, for
				// example a saved class that was never opened, or one whose band response failed
				// to parse.
				ArrayList<HashMap<String, String>> listOfBands = mapGradePointAverage.get(listOfClassroom.get(Integer.valueOf(selectedlist)).get("Classroom_Identifier"));
				if (listOfBands == null) {
					listOfBands = listOfGradePointAverage;
				}

				JSONObject jsonclassnumber = new JSONObject();
				jsonclassnumber.put("Classroom_Name", classNumber);
				jsonclassnumber.put("Year_Grade", yearGrade);
				// The transcript id of an existing class is taken from its first row and left out
				// when empty.
				if (getText(list.get(0).get("IGCSE_Student_Transcript_Identifier")).length() > 0) {
					jsonclassnumber.put("IGCSE_Student_Transcript_Identifier", list.get(0).get("IGCSE_Student_Transcript_Identifier"));
				}

				double totalGrade = 0;
				JSONArray subJson = new JSONArray();
				for (HashMap<String, String> selected : list) {
					detailjson = new JSONObject();
					detailjson.put("Course_Name", selected.get("Course_Name"));
					detailjson.put("Term_1_Letter_Grade", selected.get("Term_1_Letter_Grade"));
					detailjson.put("Term_2_Letter_Grade", selected.get("Term_2_Letter_Grade"));
					detailjson.put("Term_3_Letter_Grade", selected.get("Term_3_Letter_Grade"));
					detailjson.put("Academic_Year_Letter_Grade", selected.get("Academic_Year_Letter_Grade"));
					detailjson.put("Academic_Year_Numeric_Credit", selected.get("Academic_Year_Numeric_Credit"));

					// Overwritten for each row, so the class takes the last row's year; rows built
					// by the buttons all carry the school-year field's value.
					jsonclassnumber.put("Academic_Year", selected.get("Academic_Year"));

					// Term credits are recomputed from the stored letters using the bands fetched
					// for this class, or listOfGradePointAverage when none were fetched.
					HashMap<String, String> data = calYearGrade(selected.get("Term_1_Letter_Grade"), selected.get("Term_2_Letter_Grade"), selected.get("Term_3_Letter_Grade"), listOfBands);

					detailjson.put("Term_1_Numeric_Credit", data.get("Term_1_Numeric_Credit"));
					detailjson.put("Term_2_Numeric_Credit", data.get("Term_2_Numeric_Credit"));
					detailjson.put("Term_3_Numeric_Credit", data.get("Term_3_Numeric_Credit"));
					// Left out of the detail when no band matched, because the description is then
					// null and JSONObject.put with a null value removes the key.
					detailjson.put("Academic_Year_Letter_Grade_Description", data.get("Boundary_Grade_Description"));
					detailjson.put("Created_Datetime", Utils.getCurrentTimeAndDate2());
					detailjson.put("Updated_Datetime", Utils.getCurrentTimeAndDate2());
					detailjson.put("Created_By", pref.getName());
					detailjson.put("Updated_By", pref.getName());

					// The detail id is sent only when non-empty, as it is for rows that came from
					// the saved transcript.
					if (getText(selected.get("Student_Transcript_Detail_Identifier")).length() > 0) {
						detailjson.put("Student_Transcript_Detail_Identifier", selected.get("Student_Transcript_Detail_Identifier"));
					}

					subJson.put(detailjson);
					// Double.valueOf throws on an empty or non-numeric credit. The outer catch
					// reports it, so no request is sent.
					totalGrade = totalGrade + Double.valueOf(selected.get("Academic_Year_Numeric_Credit"));
				}
				double grade = totalGrade / (double) list.size();
				jsonclassnumber.put("Academic_Year_Grade_Point_Average", String.valueOf(grade));
				jsonclassnumber.put("Details", subJson);
				jsonarrayDetails.put(jsonclassnumber);
			}

			params.put("IGCSE", jsonarrayDetails);

			HashMap<String, String> api = new HashMap<>();
			api.put("url", Constant.URL + "student/update_igcse_transcript");
			api.put("body", params.toString());

			new ParseController(getActivity(), HttpMethod.PUT, api, true, getString(R.string.loading), new AsyncTaskCompleteListener() {
				@Override
				public void onSuccess(String response) {
					// On success the server response is shown and this screen is popped off the
					// back stack.
					displaySuccessAlert(response);
					getActivity().getSupportFragmentManager().popBackStack();
				}

				@Override
				public void onFailed(String msg) {
					displayErrorAlert(msg);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			Utils.showToast(getActivity(), getString(R.string.fail_record));
		}
	}
}
