/*
 * Lets a user choose students and awards for each classroom row and posts the resulting
 * student-award records to the server. onCreateView builds the rows either from the cached
 * classroom list or, when the static awardMap is filled, from one student's classroom, then loads
 * terms from the cache and awards from the server. Row state (comment, report flag, selection
 * counts) lives in the listOfClassroom maps, while chosen students and awards sit in two flat
 * lists tied to rows by their tag. setData redraws all rows from that state after each change, and
 * the submit button joins the lists into one record per student and award before sendData posts
 * them. A successful post clears the selections and either leaves the screen or reloads the
 * classrooms.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.report.GuidedReport;
import com.telvavan.infoviewsims.fragment.report.GuidedReportToggle;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.Student;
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
 * Records awards for students, grouped by classroom row. Students and awards are linked to a row
 * by the "tag" key, which holds that row's classroom identifier.
 */
public class StudentAward extends BaseFragment {
	/**
	 * Branch maps and their names are copied from SchoolBranch as two parallel lists: the index of
	 * a name in listBranch picks its map in listOfBranch.
	 */
	private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<HashMap<String, String>>(
			SchoolBranch.listOfBranch);
	private List<String> listBranch = new ArrayList<String>(SchoolBranch.listBranch);
	/**
	 * Term maps parsed from the cached term JSON; listSchoolTerm holds their Term_Name values in
	 * the same order, so a name's index there selects its map here.
	 */
	private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<HashMap<String, String>>();
	/**
	 * Loaded from the schoolterm string array; only its first entry is used, as the toast shown
	 * when no valid term is chosen.
	 */
	private String[] strTerm;
	private ArrayList<String> listSchoolTerm = new ArrayList<String>();
	/**
	 * Every classroom row after branch filtering in getClassroom. It holds the same map objects as
	 * listOfClassroom, so row state edited on screen survives switching branches.
	 */
	private ArrayList<HashMap<String, String>> masterListOfClassroom = new ArrayList<HashMap<String, String>>();
	/**
	 * The rows currently shown, each a map with Classroom_Identifier, Classroom_Name, iselected,
	 * comment and the selected_awards and selected_students counts stored as strings.
	 */
	private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<HashMap<String, String>>();
	private ArrayList<String> listClassroom = new ArrayList<String>();
	/**
	 * All school awards from the server; their ischecked flags are rewritten each time an award
	 * dialog opens.
	 */
	private ArrayList<HashMap<String, String>> listOfAwards = new ArrayList<HashMap<String, String>>();
	/**
	 * Award entries chosen for rows; each entry's tag names the classroom of its row.
	 */
	private ArrayList<HashMap<String, String>> listOfSelectedAwards = new ArrayList<HashMap<String, String>>();
	/**
	 * Students chosen in any row, each tagged with the classroom of the row it was picked from.
	 */
	private ArrayList<HashMap<String, String>> listOfSelectedStudents = new ArrayList<HashMap<String, String>>();

	private AutoCompleteTextView spBranch, spnSchoolTerm;
	/**
	 * When non-empty, the screen opens for the one student it describes. It is read for
	 * Classroom_Identifier, Classroom_Name, Student_Identifier and School_Term_Identifier, and is
	 * cleared after a successful post.
	 */
	public static HashMap<String, String> awardMap;
	private EditText etAwardDate;
	public static ArrayList<HashMap<String, String>> list;
	private LinearLayout linearLayout;
	private RelativeLayout relBranch;
	private UserPreference pref;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// In guided report mode, unless the toggle is set, the term and branch fields take the
		// names chosen in the guided report. Setting text does not fire the branch item click
		// listener, so no branch filter runs here.
		if (GuidedReport.isGuidedReport && !GuidedReportToggle.isGuidedToggle) {
			spnSchoolTerm.setText(GuidedReport.strTermName);
			spBranch.setText(GuidedReport.strBranchName);
		}
		// Runs after the view exists, because it looks up a child fragment inside the inflated
		// layout.
		guideReportToggle();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.studentaward, container, false);
		setTitle(getString(R.string.student_award));

		relBranch = (RelativeLayout) v.findViewById(R.id.relbranch);
		spBranch = (AutoCompleteTextView) v.findViewById(R.id.spbranch);
		ImageView imgBranch = (ImageView) v.findViewById(R.id.imgbranch);
		setDropdown(spBranch, imgBranch);

		spnSchoolTerm = (AutoCompleteTextView) v.findViewById(R.id.spschoolterm);
		ImageView imgSchoolTerm = (ImageView) v.findViewById(R.id.imgschoolterm);
		setDropdown(spnSchoolTerm, imgSchoolTerm);

		linearLayout = (LinearLayout) v.findViewById(R.id.llayout);
		etAwardDate = (EditText) v.findViewById(R.id.etawarddate);

		pref = new UserPreference(getActivity());
		strTerm = getResources().getStringArray(R.array.schoolterm);
		// A non-empty static awardMap opens the screen for one student. It shows one classroom
		// with that student already selected under that classroom's tag, so the classroom cache is
		// not read.
		if (awardMap != null && awardMap.size() > 0) {
			// Both lists are cleared before the single row is built, so only this classroom and
			// this student are shown.
			listOfClassroom.clear();
			listOfSelectedStudents.clear();

			HashMap<String, String> listMap = new HashMap<String, String>();
			listMap.put("Classroom_Identifier", awardMap.get("Classroom_Identifier"));
			listMap.put("Classroom_Name", awardMap.get("Classroom_Name"));
			listMap.put("iselected", "false");
			listMap.put("comment", "");
			listMap.put("selected_awards", "0");
			// The count starts at 1 to match the one pre-selected student built below.
			listMap.put("selected_students", "1");
			listOfClassroom.add(listMap);

			HashMap<String, String> studentMap = new HashMap<String, String>();
			studentMap.put("Classroom_Name", awardMap.get("Classroom_Name"));
			studentMap.put("Student_Identifier", awardMap.get("Student_Identifier"));
			studentMap.put("ischecked", "true");
			studentMap.put("tag", awardMap.get("Classroom_Identifier"));
			listOfSelectedStudents.add(studentMap);

			// The single row is drawn at once; in the other branch getClassroom draws the rows
			// itself when the cache has any.
			setData();
		} else {
			getClassroom();
		}

		// The branch field is shown only when branches exist.
		if (listOfBranch.size() > 0)
			relBranch.setVisibility(View.VISIBLE);

		spBranch.setAdapter(spinnerAdap2(listBranch));
		// With exactly one branch its name is filled in, but no filter runs, because only an item
		// click filters.
		if (listBranch.size() == 1) {
			spBranch.setText(listBranch.get(0));
		}

		spBranch.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The chosen text is mapped to its branch map by its index in listBranch, then
				// only master rows whose Branch_Identifier matches (ignoring case) are kept and
				// redrawn.
				String value = spBranch.getText().toString();
				HashMap<String, String> branchMap = listOfBranch.get(listBranch
						.indexOf(value));
				String strId = branchMap.get("Branch_Identifier");
				if (listBranch.contains(value)) {
					listOfClassroom.clear();
					for (HashMap<String, String> mapData : masterListOfClassroom) {
						if (strId.equalsIgnoreCase(mapData.get("Branch_Identifier"))) {
							listOfClassroom.add(mapData);
						}
					}
					setData();
				}

			}
		});
		spBranch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the branch text shows every classroom again by copying the master list.
				if (s.toString().trim().length() == 0) {
					listOfClassroom.clear();
					listOfClassroom = new ArrayList<HashMap<String, String>>(masterListOfClassroom);
					setData();
				}
			}
		});

		// Terms come from the preference cache straight away, while awards are filled in later by
		// the ParseController callback.
		getSchoolTerm();
		getAward();

		v.findViewById(R.id.imgdate).setOnClickListener(mShowDatePicker);
		v.findViewById(R.id.btnsubmit).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Checks run in order and stop at the first failure: the term text must exactly
				// match a loaded term name, a date must be entered, and at least one student and
				// one award must be selected on some row.
				if (listSchoolTerm.indexOf(spnSchoolTerm.getText().toString()) <= -1) {
					Utils.showToast(getActivity(), strTerm[0]);
				} else if (getText(etAwardDate.getText().toString().trim()).length() == 0) {
					Utils.showToast(getActivity(), getString(R.string.enter) + " "
							+ getString(R.string.award_date));
				} else if (listOfSelectedStudents.size() == 0) {
					Utils.showToast(getActivity(), getString(R.string.select_onestudent));
				} else if (listOfSelectedAwards.size() == 0) {
					Utils.showToast(getActivity(),
							getString(R.string.select_award_for_student));
				} else {
					ArrayList<HashMap<String, String>> listOfAwardForStudent = new ArrayList<HashMap<String, String>>();

					// Builds one record for every student and award that share a row's tag. For
					// example, 2 students and 3 awards tagged with one classroom give 6 records, and
					// each carries that row's comment and report flag.
					for (int i = 0; i < listOfClassroom.size(); i++) {
						HashMap<String, String> classroomMap = listOfClassroom.get(i);

						if (listOfSelectedStudents.size() > 0) {

							for (int j = 0; j < listOfSelectedStudents.size(); j++) {
								HashMap<String, String> studentMap = listOfSelectedStudents.get(j);

								String val = studentMap.get("tag");

								// Each "tag" holds a classroom identifier, not a position in
								// listOfClassroom. A selection therefore stays with its classroom
								// when the list is reordered or refiltered.
								if (val.equals(classroomMap.get("Classroom_Identifier"))) {

									for (HashMap<String, String> award : listOfSelectedAwards) {

										HashMap<String, String> listMapAward = new HashMap<String, String>();

										if (award.get("tag").equals(classroomMap.get("Classroom_Identifier"))) {
											listMapAward.put("School_Award_Identifier",
													award.get("School_Award_Identifier"));
											listMapAward.put("Student_Identifier",
													studentMap.get("Student_Identifier"));
											listMapAward.put("Award_Comment",
													classroomMap.get("comment"));

											// The row checkbox becomes Terminal_Report_Indicator
											// "1" when checked and "0" otherwise; sendData parses
											// it to an integer.
											if (classroomMap.get("iselected").equals("true")) {
												listMapAward.put("Terminal_Report_Indicator",
														"1");
											} else {
												listMapAward.put("Terminal_Report_Indicator",
														"0");
											}

											if (listMapAward.size() > 0)
												listOfAwardForStudent.add(listMapAward);
										}
									}
								}
							}
						}
					}
					// Selections can exist that never share a row, for example students on row A
					// and awards only on row B; then no records are built and the award prompt is
					// shown instead.
					if (listOfAwardForStudent.size() > 0) {
						sendData(listOfAwardForStudent);
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.select_award_for_student));
					}
				}

			}
		});
		return v;
	}

	/**
	 * Sets the title on the GuidedReportToggle child fragment found by the guideFrag id, so that
	 * fragment must be part of the inflated layout.
	 */
	private void guideReportToggle() {
		GuidedReportToggle mguideReportToggle = (GuidedReportToggle) getChildFragmentManager()
				.findFragmentById(R.id.guideFrag);

		mguideReportToggle.UItitle = getString(R.string.student_award);
	}

	// Date picker
	private View.OnClickListener mShowDatePicker = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			DatePickerFragment newFragment = new DatePickerFragment();

			// Only the date icon uses this listener, so the picker writes its date into
			// etAwardDate.
			switch (v.getId()) {
				case R.id.imgdate:
					newFragment.setEditTextToDisplay(etAwardDate);
					break;
				default:
					break;
			}
			newFragment.show(getChildFragmentManager(), null);
		}

	};

	private void getSchoolTerm() {
		listOfSchoolTerm.clear();
		try {
			// Parses the cached term JSON; getString throws when a term lacks a field, which lands
			// in the catch and shows the error toast.
			JSONArray termArr = new JSONArray(pref.getTermCache());

			if (termArr.length() > 0) {
				for (int i = 0; i < termArr.length(); i++) {
					JSONObject termObj = termArr.getJSONObject(i);
					HashMap<String, String> maptermObj = new HashMap<String, String>();
					maptermObj.put("School_Term_Identifier",
							termObj.getString("School_Term_Identifier"));
					maptermObj.put("Current_Term_Indicator",
							termObj.getString("Current_Term_Indicator"));
					maptermObj.put("Begin_Date", termObj.getString("Begin_Date"));
					maptermObj.put("End_Date", termObj.getString("End_Date"));
					maptermObj.put("Term_Name", termObj.getString("Term_Name"));
					listOfSchoolTerm.add(maptermObj);
				}
			} else {
				Utils.showToast(getActivity(), getString(R.string.fail_term));
			}

			if (listOfSchoolTerm.size() > 0) {
				setSchoolTerm();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utils.showToast(getActivity(), getString(R.string.error));
		}
	}

	private void setSchoolTerm() {
		// Names are appended in the order of listOfSchoolTerm, keeping the two lists index-aligned
		// for the lookup in sendData.
		for (HashMap<String, String> map : listOfSchoolTerm) {
			String termName = map.get("Term_Name");
			listSchoolTerm.add(termName);
		}

		ArrayList<String> list = new ArrayList<String>(listSchoolTerm);
		spnSchoolTerm.setAdapter(spinnerAdap2(list));

		// In single-student mode the term whose identifier matches awardMap is preselected; with
		// no match the field is left as it is.
		if (awardMap != null && awardMap.size() > 0) {

			for (int i = 0; i < listOfSchoolTerm.size(); i++) {
				HashMap<String, String> mapData = listOfSchoolTerm.get(i);
				String strSchooltermid = mapData.get("School_Term_Identifier");

				if (strSchooltermid.equals(awardMap.get("School_Term_Identifier"))) {
					spnSchoolTerm.setText(mapData.get("Term_Name"));
					break;
				}
			}
		}
	}

	private void getClassroom() {
		listOfClassroom.clear();
		try {
			// Each cached classroom becomes a row map with no comment, the report flag off and
			// both counts at zero.
			JSONArray classroomArr = new JSONArray(pref.getClassroomCache());

			if (classroomArr.length() > 0) {
				for (int i = 0; i < classroomArr.length(); i++) {
					JSONObject classroomObj = classroomArr.getJSONObject(i);
					HashMap<String, String> mapclassroomObj = new HashMap<String, String>();
					mapclassroomObj.put("Classroom_Identifier",
							classroomObj.getString("Classroom_Identifier"));
					mapclassroomObj.put("Classroom_Name",
							classroomObj.getString("Classroom_Name"));

					// optString lets a classroom without a branch still load, while a missing
					// identifier or name throws and aborts the whole load.
					mapclassroomObj.put("Branch_Identifier",
							classroomObj.optString("Branch_Identifier"));

					mapclassroomObj.put("iselected", "false");
					mapclassroomObj.put("comment", "");
					mapclassroomObj.put("selected_awards", "0");
					mapclassroomObj.put("selected_students", "0");

					listOfClassroom.add(mapclassroomObj);
				}
			} else {
				Utils.showToast(getActivity(), getString(R.string.fail_record));
			}

			if (listOfClassroom.size() > 0) {

				// The filtered rows become both the shown list and the master list, which share
				// map objects; rows are drawn only when at least one classroom was read.
				listOfClassroom = new ArrayList<HashMap<String, String>>(
						SchoolBranch.filterBranch(listOfClassroom));
				masterListOfClassroom = new ArrayList<HashMap<String, String>>(
						listOfClassroom);
				setData();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utils.showToast(getActivity(), getString(R.string.error));
		}
	}

	private void setData() {
		// Old row views are removed first, because each call draws every row again from
		// listOfClassroom.
		linearLayout.removeAllViews();
		// Rows are re-sorted by name on every rebuild. Collections.sort is stable, so a list that
		// is already sorted keeps its order.
		Collections.sort(listOfClassroom, new Comparator<HashMap<String, String>>() {

			@Override
			public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
				return o1.get("Classroom_Name").compareTo(o2.get("Classroom_Name"));
			}
		});
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		for (int i = 0; i < listOfClassroom.size(); i++) {

			final View view = inflater.inflate(R.layout.rowstudentaward, linearLayout,
					false);

			// The row's position is stored as its view tag and read back by each listener; it
			// matches listOfClassroom because the list is sorted before the rows are built.
			view.setTag(i);
			HashMap<String, String> map = listOfClassroom.get(i);
			Button btnclass = (Button) view.findViewById(R.id.btnclass);
			Button btnaward = (Button) view.findViewById(R.id.btnaward);
			EditText etcomment = (EditText) view.findViewById(R.id.etcomment);
			final CheckBox chkReport = (CheckBox) view.findViewById(R.id.chkreport);

			// A non-zero student count is appended to the classroom name, and a non-zero award
			// count replaces the plain award label.
			if (!map.get("selected_students").equals("0")) {
				btnclass.setText(map.get("Classroom_Name") + "( "
						+ map.get("selected_students") + " )");
			} else {
				btnclass.setText(map.get("Classroom_Name"));
			}

			if (!map.get("selected_awards").equals("0")) {
				btnaward.setText(map.get("selected_awards") + " "
						+ getString(R.string.selected_awards));
			} else {
				btnaward.setText(getString(R.string.award));
			}
			// The comment is set before its watcher is attached, so filling it does not write back
			// into the map.
			etcomment.setText(map.get("comment"));

			chkReport.setChecked(false);
			if (map.get("iselected").equalsIgnoreCase("true")) {
				chkReport.setChecked(true);
			}

			// Each row listener edits the row map in place; the set call puts the same map back at
			// its position.
			chkReport.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					int position = (Integer) view.getTag();
					HashMap<String, String> map = listOfClassroom.get(position);
					if (chkReport.isChecked()) {
						map.put("iselected", "true");
					} else {
						map.put("iselected", "false");
					}

					listOfClassroom.set(position, map);
				}
			});

			etcomment.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					int position = (Integer) view.getTag();
					HashMap<String, String> map = listOfClassroom.get(position);
					map.put("comment", s.toString());

					listOfClassroom.set(position, map);
				}
			});

			btnclass.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					int position = (Integer) view.getTag();
					HashMap<String, String> map = listOfClassroom.get(position);
					// Opens the student picker for this row's classroom, passing the row position
					// so the choice can be tagged and counted.
					getStudent(map.get("Classroom_Identifier"), position);
				}
			});

			btnaward.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					int position = (Integer) view.getTag();
					// tempAwards holds the same map objects as listOfAwards, so these flag changes
					// also mark the shared award list. All flags are cleared, then only awards
					// tagged for this row are set, so each row's dialog opens with its own
					// choices.
					ArrayList<HashMap<String, String>> tempAwards = new ArrayList<HashMap<String, String>>();
					for (HashMap<String, String> awardMap0 : listOfAwards) {
						awardMap0.put("ischecked", "false");
						tempAwards.add(awardMap0);
					}

					if (listOfSelectedAwards.size() > 0) {

						for (int k = 0; k < tempAwards.size(); k++) {
							HashMap<String, String> awardMap0 = tempAwards.get(k);
							awardMap0.put("ischecked", "false");

							for (HashMap<String, String> awardMap2 : listOfSelectedAwards) {

								if (listOfClassroom.get(position).get("Classroom_Identifier")
										.equals(awardMap2.get("tag"))) {

									if (awardMap0.get("School_Award_Identifier")
											.equalsIgnoreCase(
													awardMap2.get("School_Award_Identifier"))) {
										awardMap0.put("ischecked", "true");
									}

								}
								tempAwards.set(k, awardMap0);
							}
						}
						selectAwardDialog(tempAwards, position);
					} else {
						selectAwardDialog(tempAwards, position);
					}
				}
			});

			linearLayout.addView(view);
		}
	}

	private void getStudent(String classroom_id, final int position) {
		ArrayList<HashMap<String, String>> listofStudents = new ArrayList<HashMap<String, String>>();

		try {

		    // Students for the classroom come from Student.getStudentClassroom as a JSON array
		    // string; their fields are read with optString.
		    JSONArray StudentArr = new JSONArray(Student.getStudentClassroom(classroom_id));

			if (StudentArr.length() > 0) {
                listofStudents.clear();

				for (int j = 0; j < StudentArr.length(); j++) {
					JSONObject StudentObj = StudentArr.optJSONObject(j);

					HashMap<String, String> mapStudent = new HashMap<String, String>();
					mapStudent.put("Classroom_Name", StudentObj.optString("Classroom_Name"));
					mapStudent.put("Student_Identifier",
							StudentObj.optString("Student_Identifier"));

					mapStudent.put("Frist_Name", StudentObj.optString("Frist_Name"));

					mapStudent.put("Last_Name", StudentObj.optString("Last_Name"));

					mapStudent.put("Middle_Name", StudentObj.optString("Middle_Name"));

					mapStudent.put("ischecked", "false");

					listofStudents.add(mapStudent);
				}
			} else {
				// With no students a message is shown and no dialog opens.
				displayMessage(getString(R.string.fail_record));
			}

			if (listofStudents.size() > 0) {

				if (listOfSelectedStudents.size() > 0) {

					// A student already selected from any row is shown checked, matched by
					// Student_Identifier ignoring case.
					for (HashMap<String, String> mapEachSelected : listOfSelectedStudents) {

						int k = 0;
						for (HashMap<String, String> mapAll : listofStudents) {

							if (mapEachSelected.get("Student_Identifier").equalsIgnoreCase(
									mapAll.get("Student_Identifier"))) {
								mapAll.put("ischecked", "true");
								listofStudents.set(k, mapAll);
							}
							k++;
						}
					}
				}
			}
			if (listofStudents.size() > 0) {
				selectStudentDialog(listofStudents, position);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void getAward() {
		// Cleared before the request, so the list holds only the awards from this response.
		listOfAwards.clear();

		HashMap<String, String> listMap = new HashMap<String, String>();
		listMap.put("url", Constant.URL + "school/school_awards?school_id="
				+ pref.getSchoolId());
		listMap.put("apiName", "getSchoolAward");
		// The request shows a loading message and reports back through onSuccess or onFailed.
		new ParseController(getActivity(), HttpMethod.GET, listMap, true,
				getString(R.string.loading), new AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String result) {
						try {
							// The response is parsed as a JSON array of awards; a missing field
							// makes getString throw, and the awards read before it stay in the
							// list.
							JSONArray termArr = new JSONArray(result);
							if (termArr.length() > 0) {
								for (int i = 0; i < termArr.length(); i++) {
									JSONObject termObj = termArr.getJSONObject(i);
									HashMap<String, String> maptermObj = new HashMap<String, String>();
									maptermObj.put("School_Award_Identifier",
											termObj.getString("School_Award_Identifier"));
									maptermObj.put("Award_Name",
											termObj.getString("Award_Name"));
									maptermObj.put("Award_Description",
											termObj.getString("Award_Description"));
									maptermObj.put("Grade_Level",
											termObj.getString("Grade_Level"));
									maptermObj.put("ischecked", "false");

									listOfAwards.add(maptermObj);
								}
							} else {
								Utils.showToast(getActivity(), getString(R.string.fail_record));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(String error) {
						displayMessage(error);
					}
				});

	}

	/**
	 * Shows a checkbox per student for the row at index. Clicks only flip ischecked in
	 * listofStudents; listOfSelectedStudents changes only when the dialog's submit button is
	 * pressed.
	 */
	private void selectStudentDialog(
			final ArrayList<HashMap<String, String>> listofStudents, final int index) {

		final Dialog dialogAward = new Dialog(getActivity());
		dialogAward.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialogAward.setContentView(R.layout.selectmultipleclassroom);
		TextView tvHeading = (TextView) dialogAward.findViewById(R.id.tv1);
		tvHeading.setText(getResources().getString(R.string.selectstudent));
		CheckBox chkflag = (CheckBox) dialogAward.findViewById(R.id.chkselectall);
		chkflag.setVisibility(View.INVISIBLE);

		final LinearLayout llstudent = (LinearLayout) dialogAward
				.findViewById(R.id.llstudent);
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		Log.w("list Student", listofStudents.toString());

		for (int i = 0; i < listofStudents.size(); i++) {

			View vwr = inflater.inflate(R.layout.rowselectstudent, llstudent, false);
			vwr.setTag(i);
			final View row = vwr;
			CheckBox chk = (CheckBox) vwr.findViewById(R.id.checkbox);
			HashMap<String, String> studentMap = listofStudents.get(i);
			chk.setText(getText(studentMap.get("Frist_Name")) + " "
					+ getText(studentMap.get("Last_Name")));
			if (studentMap.containsKey("ischecked")
					&& studentMap.get("ischecked").equals("true")) {
				chk.setChecked(true);
			} else {
				chk.setChecked(false);
			}

			chk.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					int position = (Integer) row.getTag();
					CheckBox chkflag = (CheckBox) v;
					HashMap<String, String> map = listofStudents.get(position);
					if (chkflag.isChecked()) {
						map.put("ischecked", "true");
					} else {
						map.put("ischecked", "false");
					}
					listofStudents.set(position, map);
				}
			});

			llstudent.addView(vwr);

		}

		dialogAward.findViewById(R.id.btnsubmit).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {

						// With earlier selections, a checked student whose identifier is not yet
						// selected is added with this row's classroom tag; then any selected
						// student whose box is now unchecked is removed.
						if (listOfSelectedStudents.size() > 0) {
							boolean flag = false;
							for (HashMap<String, String> mapSelected : listofStudents) {

								flag = true;
								for (int i = 0; i < listOfSelectedStudents.size(); i++) {
									HashMap<String, String> mapEachSelected = listOfSelectedStudents
											.get(i);

									if (mapSelected.get("Student_Identifier").equals(
											mapEachSelected.get("Student_Identifier"))) {
										flag = false;
										break;
									} else {
										flag = true;
									}
								}

								if (flag)
									if (mapSelected.get("ischecked").equalsIgnoreCase(
											"true")) {
										Log.w("mapStudent", mapSelected.toString());
										// The student map itself, not a copy, is stored with its
										// tag.
										mapSelected.put("tag", listOfClassroom.get(index).get("Classroom_Identifier"));
										listOfSelectedStudents.add(mapSelected);
									}
							}

							for (HashMap<String, String> mapSelected : listofStudents) {

								for (int i = 0; i < listOfSelectedStudents.size(); i++) {
									HashMap<String, String> mapEachSelected = listOfSelectedStudents
											.get(i);

									if (mapSelected.get("Student_Identifier")
											.equalsIgnoreCase(
													mapEachSelected
															.get("Student_Identifier"))
											&& mapSelected.get("ischecked")
											.equalsIgnoreCase("false")) {
										listOfSelectedStudents.remove(i);
									}
								}
							}

						} else {
							// With no earlier selections, every checked student is added with this
							// row's tag.
							for (HashMap<String, String> mapSelected : listofStudents) {

								if (mapSelected.get("ischecked").equalsIgnoreCase("true")) {
									mapSelected.put("tag", listOfClassroom.get(index).get("Classroom_Identifier"));
									listOfSelectedStudents.add(mapSelected);
								}
							}
						}

						// Only this row's student count is recomputed; other rows keep their
						// stored counts.
						if (listOfSelectedStudents.size() > 0) {
							int k = 0;
							for (HashMap<String, String> mapEachSelected : listOfSelectedStudents) {

								// Counts only entries tagged for this row. For example, 3 selected
								// students tagged with classrooms A, B, A give row A a count of 2,
								// shown as "Name( 2 )".
								if (listOfClassroom.get(index).get("Classroom_Identifier")
										.equals(mapEachSelected.get("tag"))) {
									k++;
								}
							}
							HashMap<String, String> listMap = listOfClassroom.get(index);
							listMap.put("selected_students", String.valueOf(k));

							listOfClassroom.set(index, listMap);
						} else {
							HashMap<String, String> listMap = listOfClassroom.get(index);
							listMap.put("selected_students", "0");
							listOfClassroom.set(index, listMap);
						}

						// The dialog closes and all rows are redrawn to show the new count.
						dialogAward.dismiss();
						setData();
					}
				});
		dialogAward.show();
	}

	/**
	 * Award picker for the row at index. As in the student picker, clicks only flip ischecked, and
	 * the selection list changes on submit.
	 */
	private void selectAwardDialog(
			final ArrayList<HashMap<String, String>> listofAwards, final int index) {

		final Dialog dialogAward = new Dialog(getActivity());
		dialogAward.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialogAward.setContentView(R.layout.selectmultipleclassroom);
		TextView tvHeading = (TextView) dialogAward.findViewById(R.id.tv1);
		tvHeading.setText(getResources().getString(R.string.award));
		CheckBox chkflag = (CheckBox) dialogAward.findViewById(R.id.chkselectall);
		chkflag.setVisibility(View.INVISIBLE);

		final LinearLayout llstudent = (LinearLayout) dialogAward
				.findViewById(R.id.llstudent);
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		for (int i = 0; i < listofAwards.size(); i++) {

			View vwr = inflater.inflate(R.layout.rowselectstudent, llstudent, false);
			vwr.setTag(i);
			final View row = vwr;
			CheckBox chk = (CheckBox) vwr.findViewById(R.id.checkbox);
			HashMap<String, String> studentMap = listofAwards.get(i);
			chk.setText(getText(studentMap.get("Award_Name")));
			if (studentMap.containsKey("ischecked")
					&& studentMap.get("ischecked").equals("true")) {
				chk.setChecked(true);
			} else {
				chk.setChecked(false);
			}

			chk.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					int position = (Integer) row.getTag();
					CheckBox chk = (CheckBox) v;
					HashMap<String, String> map = listofAwards.get(position);
					if (chk.isChecked()) {
						map.put("ischecked", "true");
					} else {
						map.put("ischecked", "false");
					}

					listofAwards.set(position, map);
				}
			});

			llstudent.addView(vwr);

		}

		dialogAward.findViewById(R.id.btnsubmit).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {

						// Matching is limited to entries tagged for this row: a checked award
						// already tagged here is kept, an unchecked one is removed, and a checked
						// award not yet tagged here is added as a copy.
						if (listOfSelectedAwards.size() > 0) {

							for (HashMap<String, String> mapSelected : listofAwards) {
								boolean flag = true;

								for (int i = 0; i < listOfSelectedAwards.size(); i++) {
									HashMap<String, String> mapEachSelected = listOfSelectedAwards
											.get(i);

									if (listOfClassroom.get(index).get("Classroom_Identifier")
											.equals(mapEachSelected.get("tag"))) {
										if (mapSelected
												.get("School_Award_Identifier")
												.equalsIgnoreCase(
														mapEachSelected
																.get("School_Award_Identifier"))) {
											if (mapSelected.get("ischecked")
													.equalsIgnoreCase("false")) {
												listOfSelectedAwards.remove(i);
											}
											flag = false;
										}
									}
								}
								if (flag) {
									if (mapSelected.get("ischecked").equalsIgnoreCase("true")) {
										// Each selected award is a copy with its own tag, so the
										// same award can be selected for several rows at once. For
										// example, award A picked on two rows gives two entries,
										// each tagged with its row's classroom.
										HashMap<String, String> mapAward = new HashMap<String, String>(
												mapSelected);
										mapAward.put("tag", listOfClassroom.get(index).get("Classroom_Identifier"));
										listOfSelectedAwards.add(mapAward);
									}
								}
							}
						} else {
							// With no earlier selections, each checked award is copied and tagged
							// for this row.
							for (HashMap<String, String> mapSelected : listofAwards) {

								if (mapSelected.get("ischecked").equalsIgnoreCase("true")) {
									HashMap<String, String> mapAward = new HashMap<String, String>(
											mapSelected);
									mapAward.put("tag", listOfClassroom.get(index).get("Classroom_Identifier"));
									listOfSelectedAwards.add(mapAward);
								}
							}
						}

						if (listOfSelectedAwards.size() > 0) {
							int k = 0;
							for (HashMap<String, String> mapEachSelected : listOfSelectedAwards) {

								// Same count as for students. For example, awards tagged with
								// classrooms B, B, C give row B a label of 2 selected awards.
								if (listOfClassroom.get(index).get("Classroom_Identifier")
										.equals(mapEachSelected.get("tag"))) {
									k++;
								}
							}
							HashMap<String, String> listMap = listOfClassroom.get(index);
							listMap.put("selected_awards", String.valueOf(k));

							listOfClassroom.set(index, listMap);
						} else {
							HashMap<String, String> listMap = listOfClassroom.get(index);
							listMap.put("selected_awards", "0");
							listOfClassroom.set(index, listMap);
						}

						setData();
						dialogAward.dismiss();
					}
				});
		dialogAward.show();
	}

	/**
	 * Builds one JSON body with the term identifier, the converted award date and the sender's
	 * name, plus an Awards array with one object per record. Identifiers and the report indicator
	 * are parsed to integers; a value that does not parse throws and is caught below, so nothing
	 * is sent.
	 */
	private void sendData(ArrayList<HashMap<String, String>> listOfAwardForStudent) {
		try {

			JSONObject object = new JSONObject();

			// The term map is found through the index of the typed name in listSchoolTerm, which
			// the submit check has already found present.
			object.put("School_Term_Identifier",
					listOfSchoolTerm.get(
							listSchoolTerm.indexOf(spnSchoolTerm.getText().toString()))
							.get("School_Term_Identifier"));

			object.put("Award_Date", Utils.sendDateToApi(etAwardDate.getText().toString()));
			object.put("Awarded_By", pref.getName());
			object.put("Created_By", pref.getName());

			JSONArray jsonArray = new JSONArray();
			for (HashMap<String, String> listMapAward : listOfAwardForStudent) {
				JSONObject jobject = new JSONObject();
				jobject.put("Student_Identifier",
						Integer.parseInt(listMapAward.get("Student_Identifier")));
				jobject.put("Award_Comment", listMapAward.get("Award_Comment"));
				jobject.put("School_Award_Identifier",
						Integer.parseInt(listMapAward.get("School_Award_Identifier")));
				jobject.put("Terminal_Report_Indicator",
						Integer.parseInt(listMapAward.get("Terminal_Report_Indicator")));
				// Each award's Awarded_By comes from getPREF_FULLNAME, while the top-level
				// Awarded_By and every Created_By value come from getName.
				jobject.put("Awarded_By", pref.getPREF_FULLNAME());
				jobject.put("Created_By", pref.getName());
				jsonArray.put(jobject);
			}

			object.put("Awards", jsonArray);

			HashMap<String, String> listMap = new HashMap<String, String>();
			listMap.put("url", Constant.URL + "student/student_awards");
			listMap.put("body", object.toString());
			new ParseController(getActivity(), HttpMethod.POST, listMap, true,
					getString(R.string.loading), new AsyncTaskCompleteListener() {

						@Override
						public void onSuccess(String result) {
							displaySuccessAlert(result);

							// After a successful post both selection lists are emptied and every
							// award's ischecked flag is reset.
							listOfSelectedStudents.clear();
							listOfSelectedAwards.clear();

							// The loop's local awardMap shadows the static field only inside the
							// loop; the check below reads the static awardMap.
							for (int k = 0; k < listOfAwards.size(); k++) {
								HashMap<String, String> awardMap = listOfAwards.get(k);
								awardMap.put("ischecked", "false");

								listOfAwards.set(k, awardMap);
							}
							// In single-student mode the static map is cleared, so a later opening
							// reads the classroom cache, and the screen is popped; otherwise
							// getClassroom rebuilds the rows with empty comments, cleared flags
							// and zero counts.
							if (awardMap != null && awardMap.size() > 0) {
								awardMap.clear();
								getActivity().getSupportFragmentManager().popBackStack();
							} else
								getClassroom();
						}

						@Override
						public void onFailed(String error) {
							displayErrorAlert(error);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
