/*
 * A screen where the user picks a school term, a classroom and a student from three spinners, then
 * loads that student's final marks from the server and shows one row per subject. Picking a term
 * rebuilds the classroom list, and picking a classroom loads its students. Each list gets a blank
 * entry at index 0, matching the prompt shown first in its spinner, so a spinner position indexes
 * its list directly. The first object of the server reply has flat keys whose text before the
 * first underscore names a subject; sortData groups them into listOfReports, setData draws the
 * rows, header clicks re-sort and redraw them, and tapping a row opens a popup with that row's
 * data.
 */
package com.telvavan.infoviewsims.fragment.classroom;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.StudentFinalReportReviewPopUp;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentFinalReportReview extends BaseFragment {

	private Spinner spnClassroom, spnStudent, spnSchoolTerm;

	private String[] strClass, strStudent, strTerm;

	/**
	 * Starts as a copy of ClassRoom.listOfClassroom and is replaced by a new list on each term
	 * pick; once setListOfClassroom has run, index 0 is the blank entry, so spinner positions
	 * index this list.
	 */
	private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<HashMap<String, String>>(
			ClassRoom.listOfClassroom);
	/**
	 * A separate copy, so sorting and the blank entry added to listOfClassroom never reach it; it
	 * restores the full classroom list when a term has no entry in SchoolTerm.mapOfTermClassroom.
	 */
	private ArrayList<HashMap<String, String>> masterlistofClassTerm = new ArrayList<HashMap<String, String>>(
			ClassRoom.listOfClassroom);

	private ArrayList<HashMap<String, String>> listOfStudent = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<HashMap<String, String>>();
	/**
	 * One map per subject, keyed Subject, Classroom_Score, Examination_Score, Total_Score,
	 * Letter_Grade, Numeric_Grade and Teacher_Remark; sortData fills it, the sort methods reorder
	 * it in place, and row views find their entry by index.
	 */
	private ArrayList<HashMap<String, String>> listOfReports = new ArrayList<HashMap<String, String>>();

	private UserPreference pref;
	private LinearLayout linearLayout;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		pref = new UserPreference(getActivity());

		setTitle(getString(R.string.studentfinalreportreview));
		// onCreateView has already run, so the spinners and strClass exist; the classroom spinner
		// gets its full sorted list before the term cache is read.
		setListOfClassroom();

		getSchoolTerm();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.studentfinalreportreview,
				container, false);
		// The resource arrays give each spinner a prompt-only adapter until real data arrives;
		// element 0 of each array is both the prompt and the toast text shown when that spinner is
		// left on it.
		initUI(view);

		return view;
	}

	private void initUI(View v) {

		spnClassroom = (Spinner) v.findViewById(R.id.spclassroom);
		spnStudent = (Spinner) v.findViewById(R.id.spstudent);
		spnSchoolTerm = (Spinner) v.findViewById(R.id.spschoolterm);
		linearLayout = (LinearLayout) v.findViewById(R.id.llayout);

		strClass = getResources().getStringArray(R.array.classroom);
		strStudent = getResources().getStringArray(R.array.studentarray);
		strTerm = getResources().getStringArray(R.array.schoolterm);

		spnClassroom.setAdapter(spinnerAdap(strClass));

		spnSchoolTerm.setAdapter(spinnerAdap(strTerm));

		spnStudent.setAdapter(spinnerAdap(strStudent));

		v.findViewById(R.id.tvsubject).setOnClickListener(sortListner);
		v.findViewById(R.id.tvclasstotal).setOnClickListener(sortListner);
		v.findViewById(R.id.tvexamtotal).setOnClickListener(sortListner);
		v.findViewById(R.id.tvtotalmarks).setOnClickListener(sortListner);
		v.findViewById(R.id.tvgrade).setOnClickListener(sortListner);

		v.findViewById(R.id.btnsubmit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Checks the term, then the classroom, then the student, and reports only
						// the first one still on its prompt; getData runs only when all three
						// spinners are past position 0.
						if (spnSchoolTerm.getSelectedItemPosition() == 0) {
							Utils.showToast(getActivity(), strTerm[0]);

						} else if (spnClassroom.getSelectedItemPosition() == 0) {
							Utils.showToast(getActivity(), strClass[0]);
						} else if (spnStudent.getSelectedItemPosition() == 0) {
							Utils.showToast(getActivity(), strStudent[0]);
						} else {
							getData();
						}
					}
				});
	}

	/**
	 * One direction flag for all columns, flipped on every header click before sorting, so the
	 * first click on any column sorts with false, and clicking Subject then Total Score sorts
	 * Total Score with true.
	 */
	private boolean asc_desc = true;

	private View.OnClickListener sortListner = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// With no rows loaded, a header click neither flips the flag nor sorts.
			if (listOfReports.size() > 0) {

				if (asc_desc)
					asc_desc = false;
				else
					asc_desc = true;

				switch (v.getId()) {
				case R.id.tvsubject:
					sortStringData("Subject");
					break;

				case R.id.tvclasstotal:

					sortNumber("Classroom_Score");
					break;

				case R.id.tvexamtotal:
					sortNumber("Examination_Score");
					break;

				case R.id.tvtotalmarks:
					sortNumber("Total_Score");
					break;

				case R.id.tvgrade:

					// Uses the same rule as setData: a "Numeric" grading scale on the selected
					// classroom sorts by Numeric_Grade as a number, and any other value sorts by
					// Letter_Grade as text.
					final HashMap<String, String> hashMap = listOfClassroom
							.get(spnClassroom.getSelectedItemPosition());
					String gardingScale = hashMap.get("Grading_Scale_Type");

					if (gardingScale.equals("Numeric")) {
						sortNumber("Numeric_Grade");
					} else {
						sortStringData("Letter_Grade");
					}
					break;

				default:
					break;
				}
				// The rows are rebuilt so that each row's index tag matches the new order of
				// listOfReports.
				setData();
			}
		}
	};

	/**
	 * Reads the term list from the cached JSON in pref; each element must have both keys, or
	 * getString throws and the catch shows fail_term. An empty array also shows fail_term. In both
	 * cases the spinner keeps its prompt-only adapter.
	 */
	private void getSchoolTerm() {
		listOfSchoolTerm.clear();

		try {
			JSONArray jry = new JSONArray(pref.getTermCache());
			if (jry.length() > 0) {

				for (int i = 0; i < jry.length(); i++) {
					HashMap<String, String> hashMap = new HashMap<String, String>();
					JSONObject object = jry.getJSONObject(i);
					hashMap.put("School_Term_Identifier",
							object.getString("School_Term_Identifier"));

					hashMap.put("Term_Name", object.getString("Term_Name"));

					listOfSchoolTerm.add(hashMap);

				}

			} else {
				Utils.showToast(getActivity(), getString(R.string.fail_term));
			}

			if (listOfSchoolTerm.size() > 0) {
				setListOfSchoolTerm();
				return;
			}

		} catch (Exception e) {
			Utils.showToast(getActivity(), getString(R.string.fail_term));
		}

	}

	/**
	 * Builds the student list for one classroom from Student.getStudentClassroom. An empty array
	 * shows fail_student and a parse error shows fail_record. Both then reset the spinner to its
	 * prompt, while a filled list returns early after setListOfStudent.
	 */
	private void getStudent(String classroomId) {

		listOfStudent.clear();

		try {
			JSONArray jry = new JSONArray(
					Student.getStudentClassroom(classroomId));

			if (jry.length() > 0) {
				for (int i = 0; i < jry.length(); i++) {
					HashMap<String, String> hashMap = new HashMap<String, String>();
					JSONObject object = jry.getJSONObject(i);
					hashMap.put("Student_Identifier",
							object.getString("Student_Identifier"));

					hashMap.put("Frist_Name", object.getString("Frist_Name"));

					hashMap.put("Last_Name", object.getString("Last_Name"));

					hashMap.put("Middle_Name", object.getString("Middle_Name"));

					listOfStudent.add(hashMap);

				}

			} else {

				Utils.showToast(getActivity(), getString(R.string.fail_student));
			}

			if (listOfStudent.size() > 0) {
				setListOfStudent();
				return;
			}

		} catch (Exception e) {
			Utils.showToast(getActivity(), getString(R.string.fail_record));
		}
		// Reached only when no student list was built, so the spinner stops showing the previous
		// classroom's students.
		spnStudent.setAdapter(spinnerAdap(strStudent));
	}

	/**
	 * Sorts classrooms by name with String.compareTo, which is case-sensitive, then puts a blank
	 * entry at index 0 of the data and the prompt at index 0 of the labels so both stay aligned.
	 * Each call gets a freshly copied list, so the blank entry is added once per list.
	 */
	private void setListOfClassroom() {
		Collections.sort(listOfClassroom,
				new Comparator<HashMap<String, String>>() {

					public int compare(HashMap<String, String> mapping1,
							HashMap<String, String> mapping2) {

						return mapping1.get("Classroom_Name").compareTo(
								mapping2.get("Classroom_Name"));
					}
				});

		List<String> listOfString = new ArrayList<String>();
		for (HashMap<String, String> mapping : listOfClassroom) {
			listOfString.add(mapping.get("Classroom_Name"));
		}

		HashMap<String, String> hashMapSize = new HashMap<String, String>();
		hashMapSize.put("Classroom_Identifier", "");
		hashMapSize.put("Classroom_Name", "");
		hashMapSize.put("Grading_Scale_Type", "");

		listOfClassroom.add(0, hashMapSize);

		listOfString.add(0, strClass[0]);
		ArrayAdapter<String> arrSize = new ArrayAdapter<String>(
				getActivity(), R.layout.spinner_item, listOfString);
		arrSize.setDropDownViewResource(R.layout.spinner_item);
		spnClassroom.setAdapter(arrSize);
		spnClassroom
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Position 0 is the prompt, so no students are loaded for it.
						if (position > 0) {
							HashMap<String, String> hashMap = listOfClassroom
									.get(position);
							String rooomId = hashMap.get("Classroom_Identifier");
							getStudent(rooomId);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
	}

	/**
	 * Sorts by the Frist_Name key only, with last names ignored; students Zoe Ann and Adam Lee
	 * give the labels [prompt, "Adam Lee", "Zoe Ann"]. The blank entry at index 0 keeps the
	 * student spinner positions aligned with listOfStudent.
	 */
	public void setListOfStudent() {
		Collections.sort(listOfStudent,
				new Comparator<HashMap<String, String>>() {

					public int compare(HashMap<String, String> mapping1,
							HashMap<String, String> mapping2) {

						return mapping1.get("Frist_Name").compareTo(
								mapping2.get("Frist_Name"));
					}
				});

		List<String> listOfString = new ArrayList<String>();
		for (HashMap<String, String> mapping : listOfStudent) {
			listOfString.add(mapping.get("Frist_Name") + " "
					+ mapping.get("Last_Name"));
		}

		HashMap<String, String> hashMapSize = new HashMap<String, String>();
		hashMapSize.put("Student_Identifier", "");
		hashMapSize.put("Frist_Name", "");
		hashMapSize.put("Last_Name", "");
		hashMapSize.put("Middle_Name", "");

		listOfStudent.add(0, hashMapSize);

		listOfString.add(0, strStudent[0]);
		ArrayAdapter<String> arrSize = new ArrayAdapter<String>(
				getActivity(), R.layout.spinner_item, listOfString);
		arrSize.setDropDownViewResource(R.layout.spinner_item);
		spnStudent.setAdapter(arrSize);

	}

	/**
	 * Terms keep the order of the cache; only the blank entry and the prompt are added at index 0.
	 */
	public void setListOfSchoolTerm() {

		List<String> listOfString = new ArrayList<String>();
		for (HashMap<String, String> mapping : listOfSchoolTerm) {
			listOfString.add(mapping.get("Term_Name"));
		}

		HashMap<String, String> hashMapSize = new HashMap<String, String>();
		hashMapSize.put("School_Term_Identifier", "");
		hashMapSize.put("Term_Name", "");

		listOfSchoolTerm.add(0, hashMapSize);

		listOfString.add(0, strTerm[0]);
		ArrayAdapter<String> arrSize = new ArrayAdapter<String>(
				getActivity(), R.layout.spinner_item, listOfString);
		arrSize.setDropDownViewResource(R.layout.spinner_item);
		spnSchoolTerm.setAdapter(arrSize);

		spnSchoolTerm
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						if (position > 0) {
							HashMap<String, String> hashMap = listOfSchoolTerm
									.get(position);
							String termId = hashMap.get("School_Term_Identifier");

							// When the term maps to a list of classrooms,
							// ClassRoom.filterClassroomTerm builds the new list from it; otherwise
							// the master copy is used. setListOfClassroom then sets a new adapter,
							// which drops any classroom picked before.
							List<String> getClassforTerm = SchoolTerm.mapOfTermClassroom
									.get(termId);
							// set list of class for selected term
							if (getClassforTerm != null) {

								listOfClassroom = new ArrayList<HashMap<String, String>>(
										ClassRoom
												.filterClassroomTerm(getClassforTerm));

							} else {
								listOfClassroom = new ArrayList<HashMap<String, String>>(
										masterlistofClassTerm);
							}
							setListOfClassroom();

							return;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

	}

	private void getData() {

		// The old rows are cleared before the request, so a failed or empty reply leaves the table
		// blank.
		listOfReports.clear();
		linearLayout.removeAllViews();

		HashMap<String, String> hashMap = listOfClassroom
				.get(spnClassroom.getSelectedItemPosition());
		String rooomId = hashMap.get("Classroom_Identifier");

		HashMap<String, String> hashTerm = listOfSchoolTerm
				.get(spnSchoolTerm.getSelectedItemPosition());
		String termId = hashTerm.get("School_Term_Identifier");

		HashMap<String, String> hashItems = listOfStudent.get(spnStudent
				.getSelectedItemPosition());
		String studentId = hashItems.get("Student_Identifier");

		HashMap<String, String> params = new HashMap<String, String>();

		// The selected term, classroom and student ids from the lists, plus the school id from
		// pref, go into the query; the full URL is handed to ParseController under the "url" key.
		String url = Constant.URL + "student/final_mark_review?school_id="
				+ pref.getSchoolId() + "&student_id=" + studentId
				+ "&term_id=" + termId + "&class_id=" + rooomId;

		params.put("url", url);

		new ParseController(getActivity(), ParseController.HttpMethod.GET,
				params, true, getString(R.string.loading),
				new ParseController.AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String response) {

						JSONArray json;
						try {
							json = new JSONArray(response);

							JSONObject jsonObject = null;
							// Only the first element of the reply is used. The removed keys are
							// not subject fields, and any left in would each become a row in
							// sortData. An empty array shows nothing and no message.
							if (json.length() > 0) {

								jsonObject = json.getJSONObject(0);

								jsonObject.remove("Class");
								jsonObject.remove("Final_Report_Identifier");
								jsonObject.remove("Student_Identifier");
								jsonObject.remove("Student");
								jsonObject.remove("School_Term_Identifier");
								sortData(jsonObject);

							}

						} catch (Exception e) {
							// If the reply is not a JSON array, or building the rows throws, the
							// raw reply text is shown instead.
							displayMessage(response);
						}

					}

					@Override
					public void onFailed(String errormsg) {
						displayMessage(errormsg);
					}
				});

	}

	/**
	 * Groups flat keys by subject: the text before the first underscore is the subject, and the
	 * rest of the key picks the field by substring. For example, "Math_Classroom Score" puts its
	 * value under Subject "Math" as Classroom_Score. Subjects keep the order in which json.keys()
	 * returns them, with duplicates dropped.
	 */
	private void sortData(JSONObject json) {

		Log.w("json", json.toString());

		Iterator<?> iter = json.keys();

		List<String> list = new ArrayList<String>();
		List<String> listOfString = new ArrayList<String>();

		while (iter.hasNext()) {
			String key = (String) iter.next();

			String[] seprator = key.split("_");
			list.add(seprator[0]);
			listOfString.add(key);
		}
		final String[] strArray = new String[list.size()];
		final String[] strCharArray = new String[listOfString.size()];

		String[] strClassAry = list.toArray(strArray);

		String[] strAry = listOfString.toArray(strCharArray);

		List<String> listDistinct = new ArrayList<String>();

		// get distinct values
		for (int i = 0; i < strClassAry.length; i++) {
			if (!listDistinct.contains(strClassAry[i])) {
				listDistinct.add(strClassAry[i]);
			}
		}

		Log.w("distinct Subject", listDistinct.toString());

		final String[] strDistinctArray = new String[listDistinct.size()];

		String[] strAryDistinctChar = listDistinct
				.toArray(strDistinctArray);

		for (int j = 0; j < strAryDistinctChar.length; j++) {
			final HashMap<String, String> hashMap = new HashMap<String, String>();
			String strSubject = strAryDistinctChar[j];
			Log.w("strSubject", strSubject);

			// A key starting with an underscore splits to an empty subject, and that subject gets
			// no row.
			if (strSubject.trim().length() > 0) {

				for (int i = 0; i < strAry.length; i++) {
					String item = strAry[i];

					String[] splitString = item.split("_");

					// The prefix must match exactly, so "Math" and "Mathematics" become separate
					// rows. A key with no underscore is its own subject.
					if (strSubject.equals(splitString[0])) {

						hashMap.put("Subject", strSubject);

						// The field names are matched with spaces, as in "Total Score", and the
						// first matching test wins.
						if (item.contains("Classroom Score")) {

							try {
								hashMap.put("Classroom_Score",
										json.optString(item));
							} catch (Exception e) {
								e.printStackTrace();
							}

						} else if (item.contains("Examination Score")) {
							try {
								hashMap.put("Examination_Score",
										json.optString(item));
							} catch (Exception e) {
								e.printStackTrace();
							}

						} else if (item.contains("Total Score")) {
							try {
								hashMap.put("Total_Score", json.optString(item));
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (item.contains("Letter Grade")) {
							try {
								hashMap.put("Letter_Grade",
										json.optString(item));
							} catch (Exception e) {
								e.printStackTrace();
							}

						} else if (item.contains("Numeric Grade")) {
							try {
								hashMap.put("Numeric_Grade",
										json.optString(item));
							} catch (Exception e) {
								e.printStackTrace();
							}

						} else if (item.contains("Teacher Remark")) {
							try {
								hashMap.put("Teacher_Remark",
										json.optString(item));
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}
				}
				// A row is added even when none of its keys matched a field, so it carries only
				// Subject and the other cells show empty text.
				listOfReports.add(hashMap);
			}
		}

		Log.w("sorted_json", listOfReports.toString());

		if (listOfReports.size() > 0) {
			setData();
		}

	}

	/**
	 * Rebuilds every row view from listOfReports in its current order. Each view is tagged with
	 * its index, so a click reads the entry shown in that row.
	 */
	private void setData() {
		linearLayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		for (int i = 0; i < listOfReports.size(); i++) {
			View convertView = inflater.inflate(
					R.layout.rowstudentfinalreportreview, linearLayout, false);

			convertView.setTag(i);

			HashMap<String, String> map = listOfReports.get(i);

			TextView tvSubject = (TextView) convertView
					.findViewById(R.id.tvsubject);

			TextView tvClassTotal = (TextView) convertView
					.findViewById(R.id.tvclasstotal);

			TextView tvExamTotal = (TextView) convertView
					.findViewById(R.id.tvexamtotal);

			TextView tvTotal = (TextView) convertView
					.findViewById(R.id.tvtotal);

			TextView tvGrade = (TextView) convertView.findViewById(R.id.tvgrade);

			tvSubject.setText(map.get("Subject"));
			tvClassTotal.setText(map.get("Classroom_Score"));
			tvExamTotal.setText(map.get("Examination_Score"));
			tvTotal.setText(map.get("Total_Score"));

			// The grade cell uses the scale of the classroom selected in the spinner when the rows
			// are drawn. The blank entry's empty scale falls to Letter_Grade.
			HashMap<String, String> hashMap = listOfClassroom
					.get(spnClassroom.getSelectedItemPosition());
			String gardingScale = hashMap.get("Grading_Scale_Type");

			if (gardingScale.equals("Numeric")) {
				tvGrade.setText(map.get("Numeric_Grade"));
			} else {
				tvGrade.setText(map.get("Letter_Grade"));
			}

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					// The extra keys are written into the listOfReports entry itself, so they stay
					// on that entry after the dialog closes.
					int position = (Integer) view.getTag();
					HashMap<String, String> map = listOfReports.get(position);
					map.put("Name", spnStudent.getSelectedItem().toString());
					map.put("Class", spnClassroom.getSelectedItem().toString());
					map.put("School_Term", spnSchoolTerm.getSelectedItem()
							.toString());
					map.put("Grade", tvGrade.getText().toString());

					// Any dialog already shown under the "dialog" tag is removed in the same
					// transaction, which is added to the back stack before the new popup is shown.
					FragmentTransaction ft = getActivity()
							.getSupportFragmentManager().beginTransaction();
					Fragment prev = getActivity()
							.getSupportFragmentManager().findFragmentByTag(
									"dialog");
					if (prev != null) {
						ft.remove(prev);
					}
					ft.addToBackStack(null);
					StudentFinalReportReviewPopUp newFragment = new StudentFinalReportReviewPopUp();
					// The row's map reaches the popup through a static field, set before show is
					// called.
					StudentFinalReportReviewPopUp.hashMap = map;
					newFragment.show(ft, "dialog");
				}
			});

			linearLayout.addView(convertView);

		}

	}

	/**
	 * Compares the named field of two rows with Utils.sortString, passing the current direction
	 * flag.
	 */
	private void sortStringData(final String strField) {
		Collections.sort(listOfReports,
				new Comparator<HashMap<String, String>>() {

					@Override
					public int compare(HashMap<String, String> arg0,
							HashMap<String, String> arg1) {
						String grade_a = arg0.get(strField);
						String grade_b = arg1.get(strField);
						return Utils.sortString(grade_a, grade_b, asc_desc);
					}
				});
	}

	/**
	 * Each value goes through convertNullToZerp before Double.valueOf, which throws
	 * NumberFormatException for text that is not a number; Utils.sortDouble then orders the pair
	 * by the direction flag.
	 */
	private void sortNumber(final String strField) {
		Collections.sort(listOfReports,
				new Comparator<HashMap<String, String>>() {

					@Override
					public int compare(HashMap<String, String> arg0,
							HashMap<String, String> arg1) {
						Double value1 = Double.valueOf(convertNullToZerp(arg0.get(strField)));
						Double value2 = Double.valueOf(convertNullToZerp(arg1.get(strField)));
						return Utils.sortDouble(value1, value2, asc_desc);
					}
				});
	}
}
