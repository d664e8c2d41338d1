/*
 * Lets a user pick a grade level, loads that level's grading scale with a GET, and edits it as two
 * lists of rows (letter grades and numeric grades) before sending both back in one PUT. Both lists
 * are fields shared by the loader, the row builders and the submit path. Each HashMap row is
 * edited in place by TextWatchers, which find their row through the row view's tag, so that tag
 * must equal the row's list index. setLetterGrade and setNumericGrade rebuild every row view from
 * the matching list. Submit sorts both lists, redraws the visible one, then sendData checks
 * neighbouring rows for overlap before it builds the request.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.SegmentedGroup;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReviewSchoolGradingScale extends BaseFragment {

	/**
	 * Only one of these two child views is visible at a time: the grade-level picker or the row
	 * editor.
	 */
	private View viewSelectDropDown, viewReview;
	private LinearLayout llayout;
	private RadioButton rbLetter, rbNumeric;
	/**
	 * Each row is keyed by the server's field names, and the same HashMap instance is shared by
	 * the list and the row's TextWatchers.
	 */
	private ArrayList<HashMap<String, String>> letterGradeList = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> numericGradeList = new ArrayList<HashMap<String, String>>();
	/**
	 * Flags and messages are written only by sendData, which resets them at the start of each
	 * submit.
	 */
	private boolean letterGrade = false, numericGrade = false;
	/**
	 * gradeLevel holds the level last requested by getSchoolGradingScale and is sent back as
	 * Grade_Level in the PUT body.
	 */
	private String letterRange = "", numericRange = "", gradeLevel = "";
	private UserPreference pref;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initUI casts this root to LinearLayout, so view_main_layout must have a LinearLayout at
		// its root.
		View rootview = inflater.inflate(R.layout.view_main_layout, container,
				false);
		setTitle(getString(R.string.review_school_grade_scale));
		pref = new UserPreference(getActivity());
		// initUI must run before the two setup calls, because both look up widgets inside the
		// child views it inflates.
		initUI(rootview);
		setDropdownView();
		setViewReview();
		return rootview;
	}

	private void initUI(View rootview) {
		LinearLayout mainlayout = (LinearLayout) rootview;
		LayoutInflater inflate = LayoutInflater.from(getActivity());
		viewSelectDropDown = inflate.inflate(R.layout.view_select_dropdown,
				mainlayout, false);
		viewReview = inflate.inflate(R.layout.schoolgradingscale_review,
				mainlayout, false);
		mainlayout.addView(viewSelectDropDown);
		mainlayout.addView(viewReview);
		// The editor stays hidden until setLetterGrade or setNumericGrade shows it and hides the
		// picker.
		viewReview.setVisibility(View.GONE);
	}

	private void setDropdownView() {
		viewSelectDropDown.findViewById(R.id.relgradelevel).setVisibility(
				View.VISIBLE);
		final AutoCompleteTextView spGradelevel = (AutoCompleteTextView) viewSelectDropDown
				.findViewById(R.id.spngradelevel);
		final ImageView imgGradelevel = (ImageView) viewSelectDropDown
				.findViewById(R.id.imggradelevel);
		Button button = (Button) viewSelectDropDown
				.findViewById(R.id.btnsubmit);
		button.setText("Review Grading Scale");
		final List gradeLevelArray = Arrays.asList(getResources()
				.getStringArray(R.array.gradelevel));
		// The list is copied because Arrays.asList returns a fixed-size list, and remove would
		// throw UnsupportedOperationException on it.
		final List list = new ArrayList(gradeLevelArray);
		// Entry 0 is dropped from the choices, but gradeLevelArray still holds it and the click
		// handler shows it as the toast text.
		list.remove(0);
		spGradelevel.setAdapter(spinnerAdap2(list));
		setDropdownFilter(spGradelevel, imgGradelevel, list);

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Only an exact match with a remaining entry loads data, so partly typed or edited
				// text shows the toast instead.
				if (list.contains(spGradelevel.getText().toString())) {
					getSchoolGradingScale(spGradelevel.getText().toString());
				} else {
					Utils.showToast(getActivity(),
							(String) gradeLevelArray.get(0));
				}
			}
		});

	}

	private void setViewReview() {
		llayout = (LinearLayout) viewReview.findViewById(R.id.llgradingscale);
		ImageView imgBack = (ImageView) viewReview.findViewById(R.id.imgback);
		Button btnSubmit = (Button) viewReview.findViewById(R.id.btnupdate);
		Button btnAdd = (Button) viewReview.findViewById(R.id.btnadd);
		rbLetter = (RadioButton) viewReview.findViewById(R.id.rb1);
		rbNumeric = (RadioButton) viewReview.findViewById(R.id.rb2);
		SegmentedGroup segmented = (SegmentedGroup) viewReview
				.findViewById(R.id.segmented);
		segmented
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Switching tabs only redraws the rows; both lists keep their contents and
						// edits.
						switch (checkedId) {
						case R.id.rb1:
							setLetterGrade();
							break;
						case R.id.rb2:
							setNumericGrade();
							break;
						default:
							break;
						}
					}
				});

		btnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A new row starts with blank values and no School_Grading_Scale_Identifier. It
				// goes to whichever tab is checked, and the rebuild that follows gives it tag
				// size-1.
				HashMap<String, String> hm = new HashMap<String, String>();
				hm.put("Score_Lower_Boundary", "");
				hm.put("Score_Upper_Boundary", "");
				hm.put("Letter_Grade_Value", "");
				hm.put("Grade_Comment", "");
				hm.put("National_Grade_Score", "");
				hm.put("National_Grade_Remark", "");
				if (rbLetter.isChecked()) {
					letterGradeList.add(hm);
					setLetterGrade();
				} else {
					numericGradeList.add(hm);
					setNumericGrade();
				}
			}
		});

		imgBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Going back does not clear the lists; getSchoolGradingScale clears them when the
				// next level is loaded.
				viewReview.setVisibility(View.GONE);
				viewSelectDropDown.setVisibility(View.VISIBLE);
			}
		});

		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Without this permission nothing is sorted or sent, and the edited rows stay as
				// they are.
				if (pref.getPERMISSION_UPDATESCHOOLGRADINGSCALE()) {

					// Both lists are sorted, not just the visible one, because sendData checks
					// neighbouring rows in each list.
					Collections.sort(letterGradeList,
							new Comparator<HashMap<String, String>>() {

								@Override
								public int compare(HashMap<String, String> lhs,
										HashMap<String, String> rhs) {
									double d1 = Double.valueOf(convertNullToZerp(lhs
											.get("Score_Lower_Boundary")));
									double d2 = Double.valueOf(convertNullToZerp(rhs
											.get("Score_Lower_Boundary")));
									return Utils.sortDouble(d1, d2, true);
								}
							});
					Collections.sort(numericGradeList,
							new Comparator<HashMap<String, String>>() {

								@Override
								public int compare(HashMap<String, String> lhs,
										HashMap<String, String> rhs) {
									double d1 = Double.valueOf(convertNullToZerp(lhs
											.get("Score_Lower_Boundary")));
									double d2 = Double.valueOf(convertNullToZerp(rhs
											.get("Score_Lower_Boundary")));
									return Utils.sortDouble(d1, d2, true);
								}
							});
					// Rows are rebuilt so their tags match the new list order.
					if (rbLetter.isChecked()) {
						setLetterGrade();
					} else {
						setNumericGrade();
					}
					sendData();
				} else {
					Utils.showToast(getActivity(),
							getString(R.string.permissionmsg));
				}
			}
		});

	}

	@SuppressWarnings("unchecked")
	private void getSchoolGradingScale(String gradelevel) {
		// Clearing before the request keeps rows from an earlier grade level out of this level's
		// lists.
		letterGradeList.clear();
		numericGradeList.clear();
		// If the numeric tab was checked, this fires the segmented listener. setLetterGrade then
		// shows the editor with the now-empty letter list while the request runs.
		rbLetter.setChecked(true);
		gradeLevel = gradelevel;
		HashMap jparam = new HashMap();
		jparam.put(
				"url",
				Constant.URL
						+ "school/grading_scale?school_id=" + pref.getSchoolId()
						+ "&grade_level=" + gradelevel);

		new ParseController(getActivity(),
				ParseController.HttpMethod.GET, jparam, true,
				getString(R.string.loading),
				new ParseController.AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String result) {

						try {
							JSONArray obj = new JSONArray(result);
							// An empty array shows a toast and leaves both lists empty.
							if (obj.length() > 0) {
								for (int i = 0; i < obj.length(); i++) {
									JSONObject jobj = obj.getJSONObject(i);
									HashMap<String, String> hm = new HashMap<String, String>();
									hm.put("School_Grading_Scale_Identifier",
											jobj.getString("School_Grading_Scale_Identifier"));
									hm.put("Score_Lower_Boundary",
											jobj.getString("Score_Lower_Boundary"));
									hm.put("Score_Upper_Boundary",
											jobj.getString("Score_Upper_Boundary"));
									hm.put("Letter_Grade_Value",
											jobj.getString("Letter_Grade_Value"));
									hm.put("National_Grade_Score",
											jobj.getString("National_Grade_Score"));
									hm.put("Teacher_Remark",
											jobj.getString("Teacher_Remark"));
									hm.put("Grade_Comment",
											jobj.getString("Grade_Comment"));
									hm.put("Grade_Level",
											jobj.getString("Grade_Level"));
									hm.put("National_Grade_Remark", jobj
											.getString("National_Grade_Remark"));
									hm.put("School_Identifier",
											jobj.getString("School_Identifier"));
									// A row with a non-blank Letter_Grade_Value goes to the letter
									// list even if it also has a numeric score. A row with both
									// fields blank is put in neither list, so it is not sent back
									// on submit.
									if (getText(hm.get("Letter_Grade_Value"))
											.trim().length() > 0) {
										letterGradeList.add(hm);
									} else if (getText(
											hm.get("National_Grade_Score"))
											.trim().length() > 0) {
										numericGradeList.add(hm);
									}
								}

								// The same Score_Lower_Boundary comparator is used on submit, so
								// loaded rows and submitted rows follow one order.
								Collections.sort(letterGradeList,
										new Comparator<HashMap<String, String>>() {

											@Override
											public int compare(
													HashMap<String, String> lhs,
													HashMap<String, String> rhs) {
												double d1 = Double.valueOf(convertNullToZerp(lhs
														.get("Score_Lower_Boundary")));
												double d2 = Double.valueOf(convertNullToZerp(rhs
														.get("Score_Lower_Boundary")));
												return Utils.sortDouble(d1, d2,
														true);
											}
										});
								Collections.sort(numericGradeList,
										new Comparator<HashMap<String, String>>() {

											@Override
											public int compare(
													HashMap<String, String> lhs,
													HashMap<String, String> rhs) {
												double d1 = Double.valueOf(convertNullToZerp(lhs
														.get("Score_Lower_Boundary")));
												double d2 = Double.valueOf(convertNullToZerp(rhs
														.get("Score_Lower_Boundary")));
												return Utils.sortDouble(d1, d2,
														true);
											}
										});
								// The letter list is drawn after loading, which matches the
								// rbLetter check set before the request.
								setLetterGrade();
							} else {
								Utils.showToast(getActivity(),
										getString(R.string.fail_record));
							}
						} catch (Exception e) {
							// A reply that is not a JSON array, or an element missing any of the
							// keys read above, makes getString or the constructor throw. The raw
							// reply is then passed to displaySuccessAlert.
							e.printStackTrace();
							displaySuccessAlert(result);
						}
					}

					@Override
					public void onFailed(String result) {
						displayErrorAlert(result);
					}
				});
	}

	private void setLetterGrade() {
		viewSelectDropDown.setVisibility(View.GONE);
		viewReview.setVisibility(View.VISIBLE);
		// Old row views and their watchers are discarded; every call inflates fresh rows from the
		// list.
		llayout.removeAllViews();
		LayoutInflater inflate = LayoutInflater.from(getActivity());
		for (int i = 0; i < letterGradeList.size(); i++) {
			final View view = inflate.inflate(R.layout.rowgradingscalereview,
					llayout, false);
			// The tag is read when a watcher or delete fires, not captured from i, so the
			// renumbering after a delete keeps later rows pointing at the right map.
			view.setTag(i);
			final EditText etmin = (EditText) view.findViewById(R.id.etmin);
			final EditText etmax = (EditText) view.findViewById(R.id.etmax);
			final EditText etgrade = (EditText) view.findViewById(R.id.etgrade);
			final EditText etcomment = (EditText) view
					.findViewById(R.id.etcomment);
			Button btndelete = (Button) view.findViewById(R.id.btndelete);
			HashMap<String, String> hm = letterGradeList.get(i);
			// Text is set before the watchers are attached, so filling the fields does not write
			// back into the map.
			etmin.setText(hm.get("Score_Lower_Boundary"));
			etmax.setText(hm.get("Score_Upper_Boundary"));
			etgrade.setText(hm.get("Letter_Grade_Value"));
			etcomment.setText(hm.get("Grade_Comment"));

			etmin.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {

				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {

				}

				@Override
				public void afterTextChanged(Editable arg0) {
					// Each keystroke writes into the shared map at once. The set call stores the
					// same map, so the list already saw the change through put.
					int pos = (Integer) view.getTag();
					HashMap<String, String> hm = letterGradeList.get(pos);
					hm.put("Score_Lower_Boundary", arg0.toString());
					letterGradeList.set(pos, hm);
				}
			});

			etmax.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {

				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {

				}

				@Override
				public void afterTextChanged(Editable arg0) {
					int pos = (Integer) view.getTag();
					HashMap<String, String> hm = letterGradeList.get(pos);
					hm.put("Score_Upper_Boundary", arg0.toString());
					letterGradeList.set(pos, hm);
				}
			});

			etgrade.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {

				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {

				}

				@Override
				public void afterTextChanged(Editable arg0) {
					int pos = (Integer) view.getTag();
					HashMap<String, String> hm = letterGradeList.get(pos);
					hm.put("Letter_Grade_Value", arg0.toString());
					letterGradeList.set(pos, hm);
				}
			});

			etcomment.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {

				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {

				}

				@Override
				public void afterTextChanged(Editable arg0) {
					int pos = (Integer) view.getTag();
					HashMap<String, String> hm = letterGradeList.get(pos);
					hm.put("Grade_Comment", arg0.toString());
					letterGradeList.set(pos, hm);
				}
			});

			btndelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					int pos = (Integer) view.getTag();
					// pos is an unboxed int, so List.remove(int) removes by index and not by
					// value. For example, deleting row 1 of 3 shifts both the list and the
					// children, and the last row's tag goes from 2 to 1.
					letterGradeList.remove(pos);
					llayout.removeViewAt(pos);
					// keep row tags in step with list positions
					for (int k = pos; k < llayout.getChildCount(); k++) {
						llayout.getChildAt(k).setTag(k);
					}
				}
			});

			llayout.addView(view);
		}
	}

	/**
	 * Mirrors setLetterGrade on numericGradeList, except that the grade field is bound to
	 * National_Grade_Score instead of Letter_Grade_Value.
	 */
	private void setNumericGrade() {
		viewSelectDropDown.setVisibility(View.GONE);
		viewReview.setVisibility(View.VISIBLE);
		llayout.removeAllViews();
		LayoutInflater inflate = LayoutInflater.from(getActivity());
		for (int i = 0; i < numericGradeList.size(); i++) {
			final View view = inflate.inflate(R.layout.rowgradingscalereview,
					llayout, false);
			view.setTag(i);
			final EditText etmin = (EditText) view.findViewById(R.id.etmin);
			final EditText etmax = (EditText) view.findViewById(R.id.etmax);
			final EditText etgrade = (EditText) view.findViewById(R.id.etgrade);
			final EditText etcomment = (EditText) view
					.findViewById(R.id.etcomment);
			Button btndelete = (Button) view.findViewById(R.id.btndelete);
			HashMap<String, String> hm = numericGradeList.get(i);
			etmin.setText(hm.get("Score_Lower_Boundary"));
			etmax.setText(hm.get("Score_Upper_Boundary"));
			// The same etgrade field shows National_Grade_Score here and Letter_Grade_Value in the
			// letter tab.
			etgrade.setText(hm.get("National_Grade_Score"));
			etcomment.setText(hm.get("Grade_Comment"));

			etmin.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {

				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {

				}

				@Override
				public void afterTextChanged(Editable arg0) {
					int pos = (Integer) view.getTag();
					HashMap<String, String> hm = numericGradeList.get(pos);
					hm.put("Score_Lower_Boundary", arg0.toString());
					numericGradeList.set(pos, hm);
				}
			});

			etmax.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {

				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {

				}

				@Override
				public void afterTextChanged(Editable arg0) {
					int pos = (Integer) view.getTag();
					HashMap<String, String> hm = numericGradeList.get(pos);
					hm.put("Score_Upper_Boundary", arg0.toString());
					numericGradeList.set(pos, hm);
				}
			});

			etgrade.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {

				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {

				}

				@Override
				public void afterTextChanged(Editable arg0) {
					// Reads the tag when the event fires, as in the letter rows, so a delete that
					// renumbers the tags keeps this watcher on its own row.
					int pos = (Integer) view.getTag();
					HashMap<String, String> hm = numericGradeList.get(pos);
					hm.put("National_Grade_Score", arg0.toString());
					numericGradeList.set(pos, hm);
				}
			});

			etcomment.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {

				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {

				}

				@Override
				public void afterTextChanged(Editable arg0) {
					int pos = (Integer) view.getTag();
					HashMap<String, String> hm = numericGradeList.get(pos);
					hm.put("Grade_Comment", arg0.toString());
					numericGradeList.set(pos, hm);
				}
			});

			btndelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					int pos = (Integer) view.getTag();
					numericGradeList.remove(pos);
					llayout.removeViewAt(pos);
					// keep row tags in step with list positions
					for (int k = pos; k < llayout.getChildCount(); k++) {
						llayout.getChildAt(k).setTag(k);
					}
				}
			});

			llayout.addView(view);
		}

	}

	private void sendData() {
		// Reset each submit, so a conflict found by an earlier attempt does not block this one.
		letterGrade = false;
		numericGrade = false;
		letterRange = "";
		numericRange = "";

		// sorted rows must not overlap: each upper bound has to stay below the next lower bound
		for (int i = 0; i < letterGradeList.size(); i++) {
			HashMap<String, String> hmprv = letterGradeList.get(i);
			int j = i + 1;
			if (j < letterGradeList.size()) {
				HashMap<String, String> hmnext = letterGradeList.get(j);
				double prevlast = Double.valueOf(convertNullToZerp(hmprv
						.get("Score_Upper_Boundary")));
				double nextfirst = Double.valueOf(convertNullToZerp(hmnext
						.get("Score_Lower_Boundary")));
				// Rows 0-49 then 40-59 give 49 >= 40, so the message is "Range from 40-59 to
				// 0-49". Because the test is >=, rows 0-50 then 50-100 are also rejected.
				if (prevlast >= nextfirst) {
					letterGrade = true;
					letterRange = "Range from "
							+ hmnext.get("Score_Lower_Boundary") + "-"
							+ hmnext.get("Score_Upper_Boundary") + " to "
							+ hmprv.get("Score_Lower_Boundary") + "-"
							+ hmprv.get("Score_Upper_Boundary");
					// Only the first conflicting pair in each list is reported.
					break;
				}
			}
		}
		
		// The numeric list is checked even after a letter conflict, but the letter alert below
		// takes precedence.
		for (int k = 0; k < numericGradeList.size(); k++) {
			HashMap<String, String> hmprv = numericGradeList.get(k);
			int l = k + 1;
			if (l < numericGradeList.size()) {
				HashMap<String, String> hmnext = numericGradeList.get(l);
				double prevlast = Double.valueOf(convertNullToZerp(hmprv
						.get("Score_Upper_Boundary")));
				double nextfirst = Double.valueOf(convertNullToZerp(hmnext
						.get("Score_Lower_Boundary")));
				if (prevlast >= nextfirst) {
					numericGrade = true;
					numericRange = "Range from "
							+ hmnext.get("Score_Lower_Boundary") + "-"
							+ hmnext.get("Score_Upper_Boundary") + " to "
							+ hmprv.get("Score_Lower_Boundary") + "-"
							+ hmprv.get("Score_Upper_Boundary");
					break;
				}
			}
		}

		if (letterGrade) {
			// The checked tab is switched to the list with the conflict, so the user sees the rows
			// named in the alert.
			rbLetter.setChecked(true);
			setLetterGrade();
			Utils.showAlert(getActivity(), getString(R.string.error),
					letterRange);
		} else if (numericGrade) {
			rbNumeric.setChecked(true);
			setNumericGrade();
			Utils.showAlert(getActivity(), getString(R.string.error),
					numericRange);
		} else {

			try {
				JSONObject jobj = new JSONObject();
				// School_Identifier is sent as an integer, while Grade_Level is the exact text
				// chosen from the picker.
				jobj.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
				jobj.put("Grade_Level", gradeLevel);
				jobj.put("Updated_By", pref.getName());
				JSONArray jarr = new JSONArray();

				// Both lists go into one Grade_Details array, letter rows first. Only the key,
				// Letter_Grade_Value or National_Grade_Score, marks which kind a row is, and no
				// School_Grading_Scale_Identifier is sent.
				for (int i = 0; i < letterGradeList.size(); i++) {
					HashMap<String, String> hm = letterGradeList.get(i);
					JSONObject jobj1 = new JSONObject();
					// Boundaries are compared as doubles above but sent as integers. An entry such
					// as "49.5" passes the check, then makes Integer.valueOf throw here. The catch
					// below shows an error alert, so no request is made.
					jobj1.put("Score_Lower_Boundary", Integer.valueOf(convertNullToZerp(hm.get("Score_Lower_Boundary"))));
					jobj1.put("Score_Upper_Boundary", Integer.valueOf(convertNullToZerp(hm.get("Score_Upper_Boundary"))));
					jobj1.put("Letter_Grade_Value", hm.get("Letter_Grade_Value"));
					jobj1.put("Grade_Comment", hm.get("Grade_Comment"));
					jarr.put(jobj1);
				}

				for (int j = 0; j < numericGradeList.size(); j++) {
					HashMap<String, String> hm = numericGradeList.get(j);
					JSONObject jobj1 = new JSONObject();
					jobj1.put("Score_Lower_Boundary", Integer.valueOf(convertNullToZerp(hm.get("Score_Lower_Boundary"))));
					jobj1.put("Score_Upper_Boundary", Integer.valueOf(convertNullToZerp(hm.get("Score_Upper_Boundary"))));
					// Numeric rows carry National_Grade_Score where letter rows carry
					// Letter_Grade_Value, with the same integer boundaries and comment.
					jobj1.put("National_Grade_Score", hm.get("National_Grade_Score"));
					jobj1.put("Grade_Comment", hm.get("Grade_Comment"));
					jarr.put(jobj1);
				}

				jobj.put("Grade_Details", jarr);

				HashMap jparam = new HashMap();
				// The request has no query string; the school and grade level are identified only
				// inside the JSON body.
				jparam.put("url", Constant.URL
						+ "update_school_grading_scale");
				jparam.put("body", jobj.toString());

				new ParseController(
						getActivity(), ParseController.HttpMethod.PUT, jparam,
						true, getString(R.string.loading),
						new ParseController.AsyncTaskCompleteListener() {

							@Override
							public void onSuccess(String result) {
								displaySuccessAlert(result);
								// After a successful update the fragment is popped, so the edited
								// lists are not shown again.
								getActivity().getSupportFragmentManager()
										.popBackStack();
							}

							@Override
							public void onFailed(String result) {
								// On failure the fragment stays open with the edited rows intact,
								// so the user can correct them and submit again.
								displayErrorAlert(result);
							}
						});

			} catch (NumberFormatException e) {
				e.printStackTrace();
				Utils.showAlert(getActivity(), getString(R.string.error),
						"Score boundaries must be whole numbers");
			} catch (Exception e) {
				// Any other exception, such as a JSONException while building the body, is only
				// logged: no alert is shown and no request is made.
				e.printStackTrace();
			}
		}
	}

}
