/*
 * Lets a user pick a school term, a classroom and an optional course. It then asks the server for
 * the final-report data-check results of that choice and lists each result as a row. Term, course
 * and classroom choices come from cached JSON and shared static lists. Each is copied into a list
 * of maps that runs parallel to its spinner, with a placeholder map at index 0 matching the prompt
 * entry, so a spinner position indexes its list directly. Picking a term rebuilds the classroom
 * list from that term's classrooms, and in guided mode the fragment preselects the guided
 * classroom and term and fetches at once.
 */
package com.telvavan.infoviewsims.fragment.report.finalreport;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.report.GuidedReport;
import com.telvavan.infoviewsims.fragment.report.GuidedReportToggle;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManualFinalReportCheck extends BaseFragment {

	private Spinner spClassroom, spSchoolTerm, spSubject;
	private UserPreference pref;
	private LinearLayout llayout;
	/**
	 * Prompt strings from resources; element 0 of each is shown as a toast when a required choice
	 * is missing and as the spinner label of each placeholder entry.
	 */
	private String[] strClass, strTerm, strSubj;

	/**
	 * Once its spinner is built, each of these three lists holds a placeholder map at index 0 so
	 * that spinner positions and list indices agree; every lookup by selected position depends on
	 * this.
	 */
	private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> listOfCourse = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<HashMap<String, String>>();
	/**
	 * Unfiltered copy of the shared classroom list, without a placeholder, restored when the
	 * chosen term has no classroom mapping.
	 */
	private ArrayList<HashMap<String, String>> masterlistofClassTerm = new ArrayList<HashMap<String, String>>();

	private ArrayList<HashMap<String, String>> listOfClassStudents = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> listOfStudents = new ArrayList<HashMap<String, String>>();
	/**
	 * Rows of the last check response, filled by getData and drawn by setData.
	 */
	private ArrayList<HashMap<String, String>> listOfErrors = new ArrayList<HashMap<String, String>>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.manual_final_report_check,
				container, false);
		pref = new UserPreference(getActivity());
		setTitle(getString(R.string.manual_report_check));
		// initUI must run first, because the classroom, term and course setup below read the
		// prompt arrays and spinners it assigns.
		initUI(v);
		getClassroom();
		// getCourse only appends, so the list is emptied before it is refilled.
		listOfCourse.clear();
		getCourse();
		// On a successful parse of the term cache, the term spinner starts at the position given
		// by getCurrentTermIndex.
		setSchoolTerm(pref.getTermCache());
		// Names are matched ignoring case against lists that already include their placeholders,
		// so a found index is also the spinner position.
		if (GuidedReport.isGuidedReport && !GuidedReportToggle.isGuidedToggle) {
			for (int i = 0; i < listOfClassroom.size(); i++) {
				if (listOfClassroom.get(i).get("Classroom_Name")
						.equalsIgnoreCase(GuidedReport.strClassName)) {
					spClassroom.setSelection(i);
					break;
				}
			}
			for (int i = 0; i < listOfSchoolTerm.size(); i++) {
				if (listOfSchoolTerm.get(i).get("Term_Name")
						.equalsIgnoreCase(GuidedReport.strTermName)) {
					spSchoolTerm.setSelection(i);
					break;
				}
			}

			// Only request when both guided names were found, so no prompt entry is sent.
			if (spSchoolTerm.getSelectedItemPosition() > 0
					&& spClassroom.getSelectedItemPosition() > 0) {
				getData();
			}
		}

		// Needs the inflated view, since it looks up the embedded toggle fragment.
		guideReportToggle();

		return v;
	}

	private void initUI(View v) {

		spClassroom = (Spinner) v.findViewById(R.id.spclassroom);
		spSchoolTerm = (Spinner) v.findViewById(R.id.spschoolterm);
		spSubject = (Spinner) v.findViewById(R.id.spcourse);
		llayout = (LinearLayout) v.findViewById(R.id.llayout);
		strClass = getResources().getStringArray(R.array.classroom);
		strTerm = getResources().getStringArray(R.array.schoolterm);
		strSubj = getResources().getStringArray(R.array.selectsubject);
		spClassroom.setAdapter(spinnerAdap(strClass));
		spSchoolTerm.setAdapter(spinnerAdap(strTerm));
		v.findViewById(R.id.btnsubmit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Term is checked before classroom, so with neither chosen only the term
						// prompt appears; the course is optional.
						if (spSchoolTerm.getSelectedItemPosition() == 0) {
							Utils.showToast(getActivity(), strTerm[0]);
						} else if (spClassroom.getSelectedItemPosition() == 0) {
							Utils.showToast(getActivity(), strClass[0]);
						} else {
							getData();
						}

					}
				});

	}

	private void guideReportToggle() {
		// The cast assumes the child fragment with this id is a GuidedReportToggle; it receives
		// this screen's title.
		GuidedReportToggle toggle = (GuidedReportToggle) getChildFragmentManager()
				.findFragmentById(R.id.guideFrag);
		toggle.UItitle = getString(R.string.manual_report_check);
	}

	private void getData() {
		// Old results and rows are removed before the request, so a failed or empty response
		// leaves the list blank.
		listOfErrors.clear();
		llayout.removeAllViews();
		String classroom_identifier = listOfClassroom.get(
				spClassroom.getSelectedItemPosition()).get(
				"Classroom_Identifier");
		String term_identifier = listOfSchoolTerm.get(
				spSchoolTerm.getSelectedItemPosition()).get(
				"School_Term_Identifier");
		// Example: school 5, class 12 and term 3 give
		// manual_final_report_check?school_id=5&class_id=12&term_id=3; a chosen course appends
		// &course_id with its identifier.
		String url = "manual_final_report_check?school_id="
				+ pref.getSchoolId() + "&class_id=" + classroom_identifier
				+ "&term_id=" + term_identifier;

		// Position 0 is the course placeholder, so no course filter is sent unless a course is
		// chosen.
		if (spSubject.getSelectedItemPosition() > 0) {
			url += "&course_id="
					+ listOfCourse.get(spSubject.getSelectedItemPosition())
							.get("Course_Identifier");
		}

		HashMap<String, String> map = new HashMap<String, String>();
		// The full address reaches ParseController inside the map, under the key url.
		map.put("url", Constant.URL + url);
		new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true,
				getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String response) {
						try {
							listOfErrors.clear();
							// The response must be a JSON array. getString throws on any missing
							// required field, and the catch below then leaves only the rows parsed
							// before it, undrawn.
							JSONArray array = new JSONArray(response);
							if (array.length() > 0) {
								for (int i = 0; i < array.length(); i++) {
									HashMap<String, String> map = new HashMap<String, String>();
									JSONObject obj = array.getJSONObject(i);
									map.put("Final_Report_Data_Check_Result_Identifier",
											obj.getString("Final_Report_Data_Check_Result_Identifier"));
									map.put("School_Identifier",
											obj.getString("School_Identifier"));
									map.put("Student_Identifier",
											obj.getString("Student_Identifier"));
									map.put("Classroom_Identifier",
											obj.getString("Classroom_Identifier"));
									map.put("Final_Report_Identifier",
											obj.getString("Final_Report_Identifier"));
									map.put("Course_Identifier",
											obj.getString("Course_Identifier"));
									map.put("Error_Level",
											obj.getString("Error_Level"));
									map.put("Error_Name",
											obj.getString("Error_Name"));
									map.put("Report_Status",
											obj.getString("Report_Status"));
									map.put("Error_Description",
											obj.getString("Error_Description"));

									map.put("Error_Severity_Level",
											obj.getString("Error_Severity_Level"));
									map.put("Created_Datetime",
											obj.getString("Created_Datetime"));
									map.put("Updated_Datetime",
											obj.getString("Updated_Datetime"));
									// Names use optString, so a missing name becomes an empty
									// string instead of aborting the parse.
									map.put("Student_First_Name",
											obj.optString("Student_First_Name"));
									map.put("Student_Last_Name",
											obj.optString("Student_Last_Name"));

									listOfErrors.add(map);
								}
							}
							// Rows are drawn only when at least one result was parsed.
							if (listOfErrors.size() > 0) {
								setData();
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailed(String result) {
						displayMessage(result);

					}
				});
	}

	private void setData() {
		llayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < listOfErrors.size(); i++) {
			View v = inflater.inflate(R.layout.row_manual_final_report_check,
					llayout, false);
			// Each row's view tag is its index in listOfErrors.
			v.setTag(Integer.valueOf(i));
			HashMap<String, String> map = listOfErrors.get(i);

			TextView tvStudent = (TextView) v.findViewById(R.id.tvstudent);
			TextView tvModule = (TextView) v.findViewById(R.id.tvmodule);
			TextView tvError = (TextView) v.findViewById(R.id.tverror);
			TextView tvDesc = (TextView) v.findViewById(R.id.tvdesc);

			tvStudent.setText(getTextDesk(map.get("Student_First_Name")) + " "
					+ getTextDesk(map.get("Student_Last_Name")));
			// Underscores become spaces, so Missing_Grade is shown as Missing Grade; the
			// description gets the same treatment.
			tvModule.setText(map.get("Error_Level").replaceAll("_", " "));
			tvError.setText(map.get("Error_Name"));
			tvDesc.setText(map.get("Error_Description").replaceAll("_", " "));
			// Fixed errors are highlighted in green
			if (map.get("Report_Status").equalsIgnoreCase("Fixed")) {
				tvStudent.setTextColor(getResources().getColor(R.color.green2));
				tvModule.setTextColor(getResources().getColor(R.color.green2));
				tvError.setTextColor(getResources().getColor(R.color.green2));
				tvDesc.setTextColor(getResources().getColor(R.color.green2));
			}
			// Rows not marked Fixed keep the layout's own text colour, since each row is freshly
			// inflated.
			llayout.addView(v);

		}
	}

	private void getClassroom() {
		// Both are new lists over the shared static list, so inserting a placeholder here leaves
		// ClassRoom.listOfClassroom unchanged, although the maps themselves are shared.
		listOfClassroom = new ArrayList<HashMap<String, String>>(
				ClassRoom.listOfClassroom);
		masterlistofClassTerm = new ArrayList<HashMap<String, String>>(
				ClassRoom.listOfClassroom);
		setClassroom();

	}

	private void setClassroom() {
		// With no classrooms, the spinner keeps the prompt-only adapter set in initUI.
		if (listOfClassroom.size() > 0) {
			List<String> strCategories = new ArrayList<String>();
			for (int i = 0; i < listOfClassroom.size(); i++) {
				strCategories.add(listOfClassroom.get(i).get("Classroom_Name"));
			}
			// The visible label at index 0 comes from strClass; the placeholder map's own name is
			// never displayed.
			strCategories.add(0, strClass[0]);

			// Placeholder entry matching the prompt item at position 0
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("Classroom_Identifier", "0");
			map.put("Classroom_Name", "Select Name");
			// A placeholder is inserted on every call, so callers must pass a list without one, as
			// getClassroom and the term listener do.
			listOfClassroom.add(0, map);

			spClassroom.setAdapter(spinnerAdap2(strCategories));

			spClassroom
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int pos, long id) {
							if (pos > 0) {
								String classroom_id = listOfClassroom.get(pos)
										.get("Classroom_Identifier");
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {

						}
					});
		}

	}

	private void setStudent(String classroom_identifier) {
		// Collects the students whose Classroom_Identifier equals the given id, ignoring case; a
		// map lacking that key never matches.
		listOfClassStudents.clear();
		if (listOfStudents.size() > 0) {
			for (HashMap<String, String> map : listOfStudents) {
				if (classroom_identifier.equalsIgnoreCase(map
						.get("Classroom_Identifier"))) {
					this.listOfClassStudents.add(map);
				}

			}
		}
	}

	private void getStudent() {
		// Rebuilds listOfStudents from Student.distinctStudentJSONArray. A missing key or a null
		// array throws, is caught and printed, and leaves only the rows parsed so far.
		listOfStudents.clear();
		try {
			JSONArray array = Student.distinctStudentJSONArray;
			if (array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					JSONObject obj = array.getJSONObject(i);
					map.put("Frist_Name", obj.getString("Frist_Name"));
					map.put("Last_Name", obj.getString("Last_Name"));
					map.put("Middle_Name", obj.getString("Middle_Name"));
					map.put("Person_Identifier",
							obj.getString("Person_Identifier"));
					map.put("Student_Identifier",
							obj.getString("Student_Identifier"));
					map.put("Status", obj.getString("Status"));
					map.put("Gender", obj.getString("Gender"));
					map.put("Classroom_Name", obj.getString("Classroom_Name"));
					map.put("Classroom_Identifier",
							obj.getString("Classroom_Identifier"));
					map.put("School_Generated_Identifier",
							obj.getString("School_Generated_Identifier"));

					listOfStudents.add(map);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setSchoolTerm(String term) {
		try {
			// term is the cached term JSON; any failure, including a missing key, shows the
			// fail_term toast instead of building the spinner.
			JSONArray array = new JSONArray(term);
			listOfSchoolTerm.clear();
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObject = array.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("School_Term_Identifier",
						jsonObject.getString("School_Term_Identifier"));
				map.put("Begin_Date", jsonObject.getString("Begin_Date"));
				map.put("End_Date", jsonObject.getString("End_Date"));
				map.put("Term_Name", jsonObject.getString("Term_Name"));
				map.put("Note_Comment", jsonObject.getString("Note_Comment"));
				map.put("Current_Term_Indicator",
						jsonObject.getString("Current_Term_Indicator"));
				listOfSchoolTerm.add(map);

			}
			// An empty array leaves the prompt-only adapter from initUI in place.
			if (listOfSchoolTerm.size() > 0) {
				setSchoolTermSpinner();
			}
		} catch (Exception e) {
			Utils.showToast(getActivity(), getString(R.string.fail_term));
		}
	}

	private void getCourse() {
		try {
			// Every field uses optString, so only malformed JSON aborts the loop; the finally
			// block builds the course spinner even then, from whatever courses were added.
			JSONArray array = new JSONArray(pref.getCOURSECACHE());
			if (array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("Name", obj.optString("Name"));
					map.put("Course_Identifier",
							obj.optString("Course_Identifier"));
					map.put("Created_By", obj.optString("Created_By"));
					map.put("Created_Datetime",
							obj.optString("Created_Datetime"));
					map.put("Updated_By", obj.optString("Updated_By"));
					map.put("Teacher_Identifier",
							obj.optString("Teacher_Identifier"));
					map.put("School_Identifier",
							obj.optString("School_Identifier"));
					listOfCourse.add(map);

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			setSpSubject();
		}
	}

	private void setSpSubject() {
		// String.compareTo is case-sensitive, so Zoology sorts before algebra because upper-case
		// letters come first.
		Collections.sort(listOfCourse,
				new Comparator<HashMap<String, String>>() {

					@Override
					public int compare(HashMap<String, String> lhs,
							HashMap<String, String> rhs) {
						return lhs.get("Name").compareTo(rhs.get("Name"));
					}
				});

		List<String> strSub = new ArrayList<String>();

		for (HashMap<String, String> map : listOfCourse) {
			strSub.add(map.get("Name"));
		}

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("Course_Identifier", "0");
		map.put("Name", strSubj[0]);

		// The placeholder is added after sorting so that it stays at index 0, keeping listOfCourse
		// aligned with spinner positions.
		listOfCourse.add(0, map);
		strSub.add(0, strSubj[0]);

		spSubject.setAdapter(spinnerAdap2(strSub));
	}

	private void setSchoolTermSpinner() {

		List<String> strCategories = new ArrayList<String>();
		for (HashMap<String, String> map : listOfSchoolTerm) {
			strCategories.add(map.get("Term_Name"));
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("School_Term_Identifier", "0");
		map.put("Begin_Date", "");
		map.put("End_Date", "");
		map.put("Term_Name", "Select School Term");
		map.put("Note_Comment", "");
		map.put("Current_Term_Indicator", "");
		listOfSchoolTerm.add(0, map);
		strCategories.add(0, strTerm[0]);
		spSchoolTerm.setAdapter(spinnerAdap2(strCategories));
		// getCurrentTermIndex receives the list that already holds the placeholder, so its result
		// is used directly as a spinner position.
		int pos = getCurrentTermIndex(listOfSchoolTerm);
		spSchoolTerm.setSelection(pos);

		// Restrict the classroom list to the classrooms of the selected term
		spSchoolTerm
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int pos, long arg3) {
						// Position 0 is the prompt and leaves the classroom list as it is.
						if (pos > 0) {
							String term_identifier = listOfSchoolTerm.get(pos)
									.get("School_Term_Identifier");
							// Classrooms are looked up by term identifier; a term with no entry
							// falls back to a fresh copy of the full master list.
							List<String> classList = SchoolTerm.mapOfTermClassroom
									.get(term_identifier);
							if (classList != null) {
								listOfClassroom = new ArrayList<HashMap<String, String>>(
										ClassRoom
												.filterClassroomTerm(classList));
							} else {
								listOfClassroom = new ArrayList<HashMap<String, String>>(
										masterlistofClassTerm);
							}
							// Rebuilds the classroom spinner from the new list, with its own
							// placeholder at index 0.
							setClassroom();
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});

	}

}
