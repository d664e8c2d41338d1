/*
 * Lets a teacher record child development ratings for one student: pick a school term, classroom,
 * development category, student and assessment type, rate each listed item and send the ratings.
 * Classrooms come from a JSON cache held by UserPreference. Assessment types, students,
 * categories, category items and rating options are each fetched with ParseController and parsed
 * into lists of string maps keyed by the server's field names. Picking a classroom loads
 * categories, students and ratings; picking a category loads its items, and setData builds one row
 * per item with a radio button per rating option. Selection state lives in shared index and id
 * fields, where -1 and 0 mean nothing chosen, and submit posts one request per rated row, with
 * comments from a dialog arriving through onActivityResult.
 */
package com.telvavan.infoviewsims.fragment.creachenursery;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.CrecheCommentFragment;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.dialog.SelectDropDownItemDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.report.GuidedReport;
import com.telvavan.infoviewsims.fragment.report.GuidedReportToggle;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChildDevelopmentAssessment extends BaseFragment {
	AutoCompleteTextView spnClassroom, spnStudent, spSchoolTerm;
	AutoCompleteTextView spnCategory, spnPeriod;
	ImageView imgPeriod;
	private LinearLayout llItems, llRating;
	private EditText etStartDate, etEndDate, etRecordDate;
	private UserPreference pref;
	/**
	 * Element 0 of strDevCate, strStudent and strAssType is shown as the prompt toast when that
	 * choice is missing.
	 */
	private String[] strClass, strDevCate, strStudent, strAssType;

	/**
	 * Each list holds one string map per server record, keyed by the JSON field names, and the
	 * index fields below point into these lists, so a list must not be reordered after an index
	 * into it is taken.
	 */
	private ArrayList<HashMap<String, String>> listofClassRoom = new ArrayList<>();
	private ArrayList<HashMap<String, String>> listofDevCategory = new ArrayList<>();
	/**
	 * Holds one entry per row in llItems, in the same order, plus a "comment" value filled in from
	 * the comment dialog.
	 */
	private ArrayList<HashMap<String, String>> listofAssessment = new ArrayList<>();
	private ArrayList<HashMap<String, String>> listOfAssessmentTypes = new ArrayList<>();
	/**
	 * Keeps only options of type Assessment; the n-th radio button in each row stands for the n-th
	 * entry here.
	 */
	private ArrayList<HashMap<String, String>> listOfRating = new ArrayList<>();
	private ArrayList<HashMap<String, String>> listofStudents = new ArrayList<>();
	/**
	 * Copied from SchoolTerm when the fragment is constructed. A term's position in listTerm is
	 * used to read its dates and id from this list, so the two lists must stay in the same order.
	 */
	private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm);
	private ArrayList<Student> arrStudent = new ArrayList<>();
	private LinearLayout lldates;
	/**
	 * Holds the classroom names in the sorted order of listofClassRoom, so a name's position here
	 * is also its map's position there.
	 */
	private List<String> listClassroom = new ArrayList<>();
	private List<String> listTerm = new ArrayList<>(SchoolTerm.listSchoolTerm);
	int schoolTermId;
	/**
	 * Kept so setCategory can detach the previous watcher before adding one bound to the new
	 * category list; without that, each reload would leave another watcher that also requests
	 * items.
	 */
	private TextWatcher categoryWatcher;

	/**
	 * Ids of 0 and indexes of -1 mean no selection; numChecked tracks the last rated row during
	 * submit.
	 */
	int classId = 0, stdId = 0, cateId = 0, devId = 0, classroomIndex = -1,
			studentIndex = -1, categoryIndex = -1, periodIndex = -1,
			numChecked = -1;

	/**
	 * Begin and end dates of the chosen term, sent as Start_Date and End_Date for final-type
	 * assessments.
	 */
	private String currentTermStart = " ";
	private String currentTermEnd = " ";

	public ChildDevelopmentAssessment() {

	}

	/**
	 * Creates the fragment with the given bundle attached as its arguments.
	 */
	public static ChildDevelopmentAssessment getInstance(Bundle bdl) {
		ChildDevelopmentAssessment fragment = new ChildDevelopmentAssessment();
		fragment.setArguments(bdl);
		return fragment;
	}

	/**
	 * Runs after onCreateView, so initUI has already filled listofClassRoom and listClassroom from
	 * the cache. In guided report mode with the toggle off, the classroom named by
	 * GuidedReport.strClassName is preselected; that name must be in listClassroom, since indexOf
	 * returns -1 otherwise and the list lookup throws.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (GuidedReport.isGuidedReport && !GuidedReportToggle.isGuidedToggle) {
			spnClassroom.setText(GuidedReport.strClassName);
			classroomIndex = listClassroom.indexOf(spnClassroom.getText().toString());
			classId = Integer.parseInt(listofClassRoom.get(classroomIndex).get("Classroom_Identifier"));
			listofStudents.clear();
			listofDevCategory.clear();
			// Clears the previous classroom's student and category choices and rows before the
			// three loads for the preselected classroom start.
			llItems.removeAllViews();
			studentIndex = -1;
			categoryIndex = -1;
			stdId = 0;
			devId = 0;
			cateId = 0;
			spnStudent.setText("");
			spnCategory.setText("");

			String strClassroomID = listofClassRoom.get(classroomIndex).get("Classroom_Identifier");
			getDevelopmentCategory();
			getStudentsByClassRoom();
			getRating(strClassroomID);
		}
		guideReportToggle();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Views are bound and listeners set in initUI before the view is returned.
		View v = inflater.inflate(R.layout.childassessmentdevelopment, container, false);
		initUI(v);
		return v;
	}

	/**
	 * Order matters here: pref is created first and llItems is bound before getClassRooomList,
	 * which reads the cache from pref and may clear llItems when restoring a classroom.
	 */
	private void initUI(View v) {
		pref = new UserPreference(getActivity());
		setTitle(getString(R.string.childdevelopmentassessment));
		spnClassroom = (AutoCompleteTextView) v.findViewById(R.id.spclassroom);
		spnCategory = (AutoCompleteTextView) v.findViewById(R.id.spcategory);
		spnStudent = (AutoCompleteTextView) v.findViewById(R.id.spstudent);
		imgPeriod = (ImageView) v.findViewById(R.id.imgperiod);
		spnPeriod = (AutoCompleteTextView) v.findViewById(R.id.spperiod);
		spSchoolTerm = (AutoCompleteTextView) v.findViewById(R.id.spschoolterm);

		ImageView imgClassroom = (ImageView) v.findViewById(R.id.imgclassroom);
		ImageView imgStudent = (ImageView) v.findViewById(R.id.imgstudent);
		ImageView imgCategory = (ImageView) v.findViewById(R.id.imgcategory);
		ImageView imgSchoolTerm = (ImageView) v.findViewById(R.id.imgschoolterm);

		setDropdown(spnClassroom, imgClassroom);
		setDropdown(spnStudent, imgStudent);
		setDropdown(spnCategory, imgCategory);
		setDropdown(spnPeriod, imgPeriod);

		// The school term field gets listTerm as its filtered choice list; its selection is
		// handled in getSchoolTerm.
		setDropdownFilter(spSchoolTerm,imgSchoolTerm,listTerm);

		// The category icon opens a picker built from the names of the categories loaded so far;
		// if the text that ends up in spnCategory matches one of them, categoryWatcher loads that
		// category's items.
		imgCategory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectDropDownItemDialog selectFragment = new SelectDropDownItemDialog();

				List<String> listval = new ArrayList<>();
				for (HashMap<String, String> map : listofDevCategory) {
					listval.add(map.get("Development_Category_Name"));
				}
				// The item list is passed through a static field on the dialog class, so it must
				// be set before show.
				SelectDropDownItemDialog.listOfItems = listval;
				selectFragment.setDropDownToDisplay(spnCategory);
				selectFragment.show(getChildFragmentManager(), null);
			}
		});

		lldates = (LinearLayout) v.findViewById(R.id.lldates);

		strClass = getResources().getStringArray(R.array.classroom);
		strDevCate = getResources().getStringArray(R.array.selectcategory);
		strAssType = getResources().getStringArray(R.array.crecheassessmenttype);
		strStudent = getResources().getStringArray(R.array.studentarray);

		etStartDate = (EditText) v.findViewById(R.id.edtstartdate);
		etEndDate = (EditText) v.findViewById(R.id.edtenddate);
		etRecordDate = (EditText) v.findViewById(R.id.etassementdate);
		llRating = (LinearLayout) v.findViewById(R.id.llrating);

		// Both buttons share mBtnClickListener, which tells them apart by view id and calls submit
		// with mode 1 or 2.
		v.findViewById(R.id.btnaddnew).setOnClickListener(mBtnClickListener);
		v.findViewById(R.id.btnsubmit).setOnClickListener(mBtnClickListener);
		v.findViewById(R.id.imgrecorddate).setOnClickListener(mShowDatePicker);
		v.findViewById(R.id.imgstartdate).setOnClickListener(mShowDatePicker);
		v.findViewById(R.id.imgenddate).setOnClickListener(mShowDatePicker);

		llItems = (LinearLayout) v.findViewById(R.id.layoutforitems);

		// Loads classrooms and assessment types, then sets up the term dropdown.
		getClassRooomList();
		getSchoolTerm();
	}

	/**
	 * Looks up the child under R.id.guideFrag and gives it this screen's title; the cast requires
	 * that child to be a GuidedReportToggle.
	 */
	private void guideReportToggle() {
		GuidedReportToggle toggle = ((GuidedReportToggle) getChildFragmentManager()
				.findFragmentById(R.id.guideFrag));
		toggle.UItitle = getString(R.string.childdevelopmentassessment);
	}

	/**
	 * @Description : Load classroom list from cache and fetch assessment types from server
	 */
	private void getClassRooomList() {
		// The whole body sits in one try block, so if the cached classroom text is not a valid
		// JSON array, the exception is caught at the end and the assessment type request is not
		// sent either.
		try {
			String strClassroomCache = pref
					.getClassroomCache();

			listofClassRoom.clear();
			listClassroom.clear();
			JSONArray jsonarray = new JSONArray(strClassroomCache);

			for (int i = 0; i < jsonarray.length(); i++) {
				// optString gives an empty string for a missing field instead of throwing.
				JSONObject jsonobject = jsonarray.optJSONObject(i);
				HashMap<String, String> map = new HashMap<>();
				map.put("Classroom_Name", jsonobject.optString("Classroom_Name"));
				map.put("Classroom_Identifier", jsonobject.optString("Classroom_Identifier"));
				listofClassRoom.add(map);
			}

			if (listofClassRoom.size() > 0) {
				// Sorting uses String.compareTo, which is case-sensitive, so "Blue" comes before
				// "apple" because upper-case letters sort first.
				Collections.sort(listofClassRoom, new Comparator<HashMap<String, String>>() {
					@Override
					public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
						return o1.get("Classroom_Name").compareTo(o2.get("Classroom_Name"));
					}
				});

				for (int i = 0; i < listofClassRoom.size(); i++) {
					HashMap<String, String> map = listofClassRoom.get(i);
					listClassroom.add(map.get("Classroom_Name"));
				}
				if (listClassroom.size() > 0) {

					spnClassroom.setAdapter(spinnerAdap2(listClassroom));
					// Restores a classroom chosen earlier in this fragment's life; classId starts
					// at 0, so nothing is preselected on a first load. Unlike a new pick, stdId
					// and cateId are not reset here, which lets chkResponseStudentList and
					// setCategory reselect the earlier student and category.
					if (classId > 0) {

						for (int i = 0; i < listofClassRoom.size(); i++) {
							if (classId == (Integer.parseInt(listofClassRoom.get(i).get("Classroom_Identifier")))) {
								spnClassroom.setText(listClassroom.get(i));
								classroomIndex = i;
								listofStudents.clear();
								listofDevCategory.clear();
								llItems.removeAllViews();
								spnStudent.setText("");
								spnCategory.setText("");

								String strClassroomID = listofClassRoom.get(classroomIndex).get("Classroom_Identifier");
								getDevelopmentCategory();
								getStudentsByClassRoom();
								getRating(strClassroomID);
								break;
							}
						}
					}

					// The classroom is looked up by its displayed text in listClassroom rather
					// than by the clicked position arg2. All student and category state is reset
					// because it belongs to the old classroom, then categories, students and
					// ratings are requested for the new one.
					spnClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
							classroomIndex = listClassroom.indexOf(spnClassroom
									.getText().toString());
							classId = (Integer.parseInt(listofClassRoom
									.get(classroomIndex).get("Classroom_Identifier")));
							listofStudents.clear();
							listofDevCategory.clear();
							llItems.removeAllViews();
							studentIndex = -1;
							categoryIndex = -1;
							stdId = 0;
							devId = 0;
							cateId = 0;
							spnStudent.setText("");
							spnCategory.setText("");

							String strClassroomID = listofClassRoom
									.get(classroomIndex).get("Classroom_Identifier");
							getDevelopmentCategory();
							getStudentsByClassRoom();
							getRating(strClassroomID);

						}
					});
				}
			}

			// Assessment types are requested for the school even when the cache held no
			// classrooms.
			Map<String, String> map = new HashMap<String, String>();
			map.put("url", Constant.URL + "child/child_assessment_type?school_id=" + pref.getSchoolId());
			new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading),
					new ParseController.AsyncTaskCompleteListener() {

						@Override
						public void onSuccess(String json) {
							try {
								listOfAssessmentTypes.clear();
								JSONArray jsonArray = new JSONArray(json);
								if (jsonArray.length() > 0) {
									for (int i = 0; i < jsonArray.length(); i++) {
										HashMap<String, String> map = new HashMap<String, String>();
										JSONObject jsonObj = jsonArray
												.getJSONObject(i);

										// Only entries whose Type_Status is present and equals
										// Active, ignoring case, are kept; getString throws on a
										// missing field, which ends the parse in the catch below.
										if (!jsonObj.isNull("Type_Status")) {
											if (jsonObj
													.getString("Type_Status")
													.equalsIgnoreCase("Active")) {

												map.put("Type_Identifier",
														jsonObj.getString("Child_Assessment_Type_List_Identifier"));
												map.put("Name", jsonObj.getString("Type_Name"));
												map.put("Final_Report_Indicator",
														jsonObj.getString("Final_Report_Indicator"));
												listOfAssessmentTypes.add(map);
											}
										}

									}

									List<String> strType = new ArrayList<String>();
									for (HashMap<String, String> elementt : listOfAssessmentTypes) {
										strType.add(elementt.get("Name"));
									}

									// A separate copy captured by the click listener to map the
									// chosen text back to its index.
									final List<String> listType = new ArrayList<String>(
											strType);
									spnPeriod.setAdapter(spinnerAdap2(strType));
									// Matches whatever text the field already holds; an empty or
									// unknown text gives -1, which submit rejects.
									periodIndex = listType.indexOf(spnPeriod.getText().toString());
									spnPeriod.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
											periodIndex = listType.indexOf(spnPeriod.getText().toString());
											// Any type whose name contains "final" in any case
											// hides the date range, since submit sends the term's
											// dates for such types; "Final Report" hides it and
											// "Midterm" shows it.
											if (spnPeriod.getText().toString().toLowerCase().contains("final")) {
												lldates.setVisibility(View.GONE);
											} else {
												lldates.setVisibility(View.VISIBLE);


											}
										}
									});

								} else {
									// Reached only when the server returns an empty array; a
									// non-empty array whose entries are all inactive leaves the
									// type list empty without this message.
									displayMessage("Sorry, no assessment type set for school");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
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

	/**
	 * @Description : get students by classroom by api
	 */
	private void getStudentsByClassRoom() {
		// Existing rows are cleared before the new classroom's students load. The URL reads the
		// classId field, so it must be set first; a failed request shows nothing.
		llItems.removeAllViews();
		Map<String, String> map = new HashMap<String, String>();
		map.put("url", Constant.URL + "student?school_id="
				+ pref.getSchoolId() + "&class_id=" + classId);
		new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true,
				getString(R.string.loading),
				new ParseController.AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String json) {
						chkResponseStudentList(json);
					}

					@Override
					public void onFailed(String error) {
					}
				});

	}

	/**
	 * Parses the student list response and fills the student dropdown.
	 */
	private void chkResponseStudentList(String json) {
		// Replaces the student lists with the reply's records. Each record is stored twice: as a
		// map in listofStudents, which studentIndex and stdId refer to, and as a Student in
		// arrStudent.
		try {
			JSONArray jsonarrayStudent = new JSONArray(json);
			listofStudents.clear();
			arrStudent = new ArrayList<Student>();
			arrStudent.clear();

			if (jsonarrayStudent.length() > 0) {
				for (int i = 0; i < jsonarrayStudent.length(); i++) {
					JSONObject jsonobjStudent = jsonarrayStudent.optJSONObject(i);
					HashMap<String, String> map = new HashMap<>();
					Student studentObj = new Student();

					map.put("Classroom_Name",jsonobjStudent.optString("Classroom_Name"));
					map.put("Student_Identifier", jsonobjStudent.optString("Student_Identifier"));
					map.put("Frist_Name", jsonobjStudent.optString("Frist_Name"));
					map.put("Last_Name", jsonobjStudent.optString("Last_Name"));
					map.put("Middle_Name", jsonobjStudent.optString("Middle_Name"));
					map.put("Last_Name", jsonobjStudent.optString("Last_Name"));
					map.put("Mobile_Phone_Number_1",jsonobjStudent.optString("Mobile_Phone_Number_1"));
					map.put("Email_Address_1", jsonobjStudent.optString("Email_Address_1"));
					map.put("Gender", jsonobjStudent.optString("Gender"));
					map.put("Date_Of_Birth", jsonobjStudent.optString("Date_Of_Birth"));
					map.put("Legal_Guardian_Relationship",jsonobjStudent.optString("Legal_Guardian_Relationship"));
					map.put("Person_Identifier", jsonobjStudent.optString("Person_Identifier"));
					map.put("Classroom_Identifier",jsonobjStudent.optString("Classroom_Identifier"));
					map.put("Status", jsonobjStudent.optString("Status"));
					map.put("Created_By", jsonobjStudent.optString("Created_By"));
					map.put("Created_Datetime", jsonobjStudent.optString("Created_Datetime"));
					map.put("Updated_By", jsonobjStudent.optString("Updated_By"));
					map.put("Updated_Datetime", jsonobjStudent.optString("Updated_Datetime"));
					map.put("Legal_Guardian_Identifier",jsonobjStudent.optString("Legal_Guardian_Identifier"));
					map.put("Course_Identifier", jsonobjStudent.optString("Course_Identifier"));
					map.put("Sport_Interest", jsonobjStudent.optString("Sport_Interest"));
					map.put("Music_Interest", jsonobjStudent.optString("Music_Interest"));
					map.put("Other_Interest_1", jsonobjStudent.optString("Other_Interest_1"));
					map.put("Other_Interest_2", jsonobjStudent.optString("Other_Interest_2"));
					map.put("Health_Needs", jsonobjStudent.optString("Health_Needs"));
					map.put("Health_Needs_Detail",jsonobjStudent.optString("Health_Needs_Detail"));
					map.put("Student_Image", jsonobjStudent.optString("Student_Image"));

					studentObj.setComment(" ");
					// Unlike optString, getString throws when Frist_Name or Last_Name is absent,
					// which ends parsing in the catch and leaves the records read so far in the
					// lists without updating the dropdown.
					studentObj.setFrist_Name(jsonobjStudent.getString("Frist_Name"));
					studentObj.setLast_Name(jsonobjStudent.getString("Last_Name"));

					arrStudent.add(studentObj);
					listofStudents.add(map);
				}

				if (listofStudents.size() > 0) {

					// listofStudents is sorted by first name with case-sensitive compareTo and
					// arrStudent ignoring case, so the two can order mixed-case names differently;
					// the dropdown and studentIndex follow listofStudents.
					Collections
							.sort(listofStudents,
									new Comparator<HashMap<String, String>>() {
										@Override
										public int compare(
												HashMap<String, String> o1,
												HashMap<String, String> o2) {
											return o1.get("Frist_Name")
													.compareTo(
															o2.get("Frist_Name"));
										}
									});

					Collections.sort(arrStudent,
							new Comparator<Student>() {
								@Override
								public int compare(final Student object1,
												   final Student object2) {
									return object1.getFrist_Name().toLowerCase()
											.compareTo(object2.getFrist_Name().toLowerCase());
								}
							});

					// Display text is first and last name joined by a space; its position in
					// liststudent equals the map's position in listofStudents.
					List<String> strStd = new ArrayList<String>();

					for (HashMap<String, String> elementt : listofStudents) {
						strStd.add(elementt.get("Frist_Name") + " "
								+ elementt.get("Last_Name"));
					}

					final List<String> liststudent = new ArrayList<String>(
							strStd);
					spnStudent.setAdapter(spinnerAdap2(strStd));
					// Reselects the student whose id equals stdId; after a new classroom pick
					// stdId is 0, so nothing matches unless a student's id is 0.
					for (int i = 0; i < listofStudents.size(); i++) {
						HashMap<String, String> map2 = listofStudents.get(i);
						int id = Integer.parseInt(map2.get("Student_Identifier"));
						if (stdId == id) {
							spnStudent.setText((liststudent.get(i)));
							studentIndex = i;
							break;
						}

					}

					spnStudent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
												int arg2, long arg3) {
							// Only text that exactly matches a listed name updates the selection,
							// so an unmatched entry keeps the previous studentIndex and stdId.
							if (liststudent.contains(spnStudent
									.getText().toString())) {
								studentIndex = liststudent.indexOf(spnStudent
										.getText().toString());
								stdId = Integer.parseInt(listofStudents.get(studentIndex).get("Student_Identifier"));
							}
						}
					});
				} else {

					ArrayList<String> strStd=new ArrayList<String>();
					spnStudent.setAdapter(spinnerAdap2(strStd));

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get development category list by api
	 */
	private void getDevelopmentCategory() {
		// Requests all category records for the current classId; setCategory reduces them to one
		// entry per category, and nothing is shown on failure.
		Map<String, String> map = new HashMap<String, String>();
		map.put("url", Constant.URL
				+ "child/development_category?class_id=" + classId);
		new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true,
				getString(R.string.loading),
				new ParseController.AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String json) {
						setCategory(json);
					}

					@Override
					public void onFailed(String error) {
					}
				});

	}

	/**
	 * Parses the development category response and fills the category dropdown.
	 */
	private void setCategory(String json) {
		// Rebuilds listofDevCategory from the reply. An empty reply shows a toast but still falls
		// through, leaving the list empty and the dropdown unchanged.
		try {

			listofDevCategory.clear();
			JSONArray jsonarray = new JSONArray(json);

			if (jsonarray.length() == 0) {
				Utils.showToast(getActivity(),
						getString(R.string.no_category));
			}

			for (int i = 0; i < jsonarray.length(); i++) {
				JSONObject jsonobject = jsonarray.optJSONObject(i);
				HashMap<String, String> map = new HashMap<>();
				// Records are deduplicated by Development_Category_Identifier through iscontain,
				// and only those with a blank Course_Identifier are kept. The check looks only at
				// kept entries, so records (5, blank), (5, blank), (7, "3") give one entry for
				// category 5 and none for 7.
				if (!iscontain(listofDevCategory,
						jsonobject.optString("Development_Category_Identifier"))) {
					map.put("Development_Category_List_Identifier",
							jsonobject.optString("Development_Category_List_Identifier"));
					map.put("Development_Category_List_Value",
							jsonobject.optString("Development_Category_List_Value"));
					map.put("Development_Category_Identifier",
							jsonobject.optString("Development_Category_Identifier"));
					map.put("Development_Category_Name",
							jsonobject.optString("Development_Category_Name"));

					// getString throws when Course_Identifier is absent, ending the parse in the
					// catch below.
					String courseId = getText(jsonobject
							.getString("Course_Identifier"));
					if (courseId.trim().length() == 0) {// block for only
						// development
						// category
						listofDevCategory.add(map);
					}
				}
			}

			if (listofDevCategory.size() > 0) {

				List<String> strDev = new ArrayList<String>();

				for (HashMap<String, String> elementt : listofDevCategory) {
					strDev.add(elementt.get("Development_Category_Name"));
				}

				final List<String> listcate = new ArrayList<String>(strDev);
				spnCategory.setAdapter(spinnerAdap2(strDev));

				// Reselects the category whose id equals cateId, so a restored classroom keeps its
				// earlier category.
				if (cateId > 0) {
					for (int i = 0; i < listofDevCategory.size(); i++) {
						if (cateId == (Integer.parseInt(listofDevCategory
								.get(i).get(
										"Development_Category_Identifier")))) {
							spnCategory.setText(listcate.get(i));
							categoryIndex = i;
							break;
						}
					}
				}

				// A category pick resets devId, records cateId and, when the text matched a name,
				// clears the rows and requests that category's items.
				spnCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
											int arg2, long arg3) {
						categoryIndex = listcate.indexOf(spnCategory
								.getText().toString());
						devId = 0;
						cateId = Integer.parseInt(listofDevCategory.get(categoryIndex)
								.get("Development_Category_Identifier"));

						if (categoryIndex > -1) {
							llItems.removeAllViews();
							String devCateID = (listofDevCategory
									.get(categoryIndex).get("Development_Category_Identifier"));
							getAssessment(devCateID);
						}
					}
				});

				if (categoryWatcher != null) {
					spnCategory.removeTextChangedListener(categoryWatcher);
				}
				// Text that exactly matches a category name, whether typed or set by the picker
				// dialog, also loads its items. Picking from the dropdown changes the text as
				// well, so this watcher runs alongside the click listener. Text that matches no
				// name, such as the cleared field after a reset, is ignored.
				categoryWatcher = new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						if (listcate.contains(s.toString())) {
							categoryIndex = listcate.indexOf(spnCategory.getText().toString());
							devId = 0;
							cateId = Integer.parseInt(listofDevCategory.get(categoryIndex)
									.get("Development_Category_Identifier"));
							if (categoryIndex != -1) {
								String devCateID = (listofDevCategory.get(categoryIndex)
										.get("Development_Category_Identifier"));
								cateId = Integer.parseInt(devCateID);
								getAssessment(devCateID);
							}
						}

					}

					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
					}
				};
				spnCategory.addTextChangedListener(categoryWatcher);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @Description : Get development assessment item by api
	 */
	private void getAssessment(String devCateID) {
		// Fetches the items of one category for the current classroom and replaces
		// listofAssessment with them, each with an empty comment. Rows are rebuilt only when items
		// come back, and getString throws on a missing field, ending the parse.
		Map<String, String> map = new HashMap<String, String>();
		map.put("url", Constant.URL + "child/development_category?class_id=" + classId + "&category_id=" + devCateID);
		new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true,
				getString(R.string.loading),
				new ParseController.AsyncTaskCompleteListener() {
					@Override
					public void onSuccess(String json) {
						try {
							JSONArray jsonArray = new JSONArray(json);
							listofAssessment.clear();
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObj = jsonArray.getJSONObject(i);
								HashMap<String, String> map = new HashMap<>();
								map.put("Development_Category_List_Identifier", jsonObj.getString("Development_Category_List_Identifier"));
								map.put("Development_Category_List_Value", jsonObj.getString("Development_Category_List_Value"));
								map.put("Development_Category_Identifier", jsonObj.getString("Development_Category_Identifier"));
								map.put("Development_Category_Name", jsonObj.getString("Development_Category_Name"));
								// Name fields stay empty here; the student is taken from
								// listofStudents when comments are shown or submitted.
								map.put("Frist_Name", "");
								map.put("Last_Name", "");
								map.put("comment", "");
								listofAssessment.add(map);
							}
							if (listofAssessment.size() > 0) {
								setData();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(String error) {
					}
				});
	}

	/**
	 * Development assessment rating by api
	 */
	private void getRating(String classId) {
		// The parameter shadows the classId field and is a string id; a blank value sends only the
		// school filter. Existing legend rows and rating options are cleared before the request.
		llRating.removeAllViews();
		listOfRating.clear();
		Map<String, String> map = new HashMap<String, String>();
		String strURL = Constant.URL + "child/development_rating?school_id="
				+ pref.getSchoolId();

		if (classId.trim().length() > 0) {
			strURL += "&class_id=" + classId;
		}
		map.put("url", strURL);
		listOfRating.clear();


		new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true,
				getString(R.string.loading),
				new ParseController.AsyncTaskCompleteListener() {
					@Override
					public void onSuccess(String json) {
						try {
							JSONArray jsonArray = new JSONArray(json);
							listOfRating.clear();
							List<String> left = new ArrayList<String>();
							List<String> right = new ArrayList<String>();
							LayoutInflater inflater = LayoutInflater.from(getActivity());

							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject = jsonArray
										.getJSONObject(i);
								HashMap<String, String> map = new HashMap<>();
								map.put("Rating_Option_Identifier",
										jsonObject.getString("Rating_Option_Identifier"));
								map.put("Rating_Option_Code",
										jsonObject.getString("Rating_Option_Code"));
								map.put("Rating_Option_Name",
										jsonObject.getString("Rating_Option_Name"));
								map.put("Rating_Option_Type",
										jsonObject.getString("Rating_Option_Type"));

								// Only options typed Assessment, ignoring case, are kept, and they
								// alternate between two columns by their position in listOfRating:
								// positions 0, 2, 4 go left and 1, 3 go right. With codes A, B, C
								// the first legend row shows A and B and the second shows C beside
								// an empty cell.
								if (getText(map.get("Rating_Option_Type")).
										equalsIgnoreCase("Assessment")) {
									listOfRating.add(map);
									if ((listOfRating.size() - 1) % 2 == 0) {
										left.add(jsonObject.getString("Rating_Option_Code") + " = "
												+ jsonObject.getString("Rating_Option_Name"));

									} else {
										right.add(jsonObject.getString("Rating_Option_Code") + " = "
												+ jsonObject.getString("Rating_Option_Name"));

									}
								}

							}

							// One legend row per left entry; the right list is at most one
							// shorter, hence the size check.
							for (int i = 0; i < left.size(); i++) {

								View v = inflater.inflate(R.layout.rowrating, llRating, false);
								TextView tv1, tv2;
								tv1 = (TextView) v.findViewById(R.id.tv1);
								tv2 = (TextView) v.findViewById(R.id.tv2);
								tv1.setText("");
								tv2.setText("");
								tv1.setText(left.get(i));
								if (right.size() > i) {
									tv2.setText(right.get(i));
								}
								llRating.addView(v);
							}
							// Ratings may arrive after the items, so the rows are rebuilt here to
							// give them a radio button per rating option; whichever of the two
							// replies comes last builds complete rows.
							if (listofAssessment.size() > 0) {
								setData();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(String error) {
					}
				});

	}

	/**
	 * @Description : Display data for assessment
	 */
	private void setData() {
		// Rebuilds every row from listofAssessment and listOfRating. A rebuild drops any checked
		// ratings, while comments stay in listofAssessment's maps.
		llItems.removeAllViews();
		if (listofAssessment != null && listofAssessment.size() != 0) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			for (int size = 0; size < listofAssessment.size(); size++) {
				HashMap<String, String> map = listofAssessment.get(size);
				View v = inflater.inflate(R.layout.rowchilddevelopassessment, llItems, false);
				TextView tvName = (TextView) v.findViewById(R.id.tvstudentname);
				LinearLayout rb = (LinearLayout) v.findViewById(R.id.llratings);
				ImageView imgComment = (ImageView) v.findViewById(R.id.imgcomment);

				// The comment icon needs both a category and a student. The row's position comes
				// from its tag, set below before the row is added, and picks the item whose
				// comment the dialog edits.
				imgComment.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (categoryIndex > -1) {
							if (studentIndex > -1) {
								String devId = (listofDevCategory.get(categoryIndex).get("Development_Category_Identifier"));
								// the row view carries its position as tag
								int positon = (Integer) v.getTag();
								String strUrl = Constant.URL + "development_remark_list?dev_cat_id=" + devId;
								showComments(strUrl, positon);
							} else {
								Utils.showToast(getActivity(),strStudent[0]);
							}
						} else {
							Utils.showToast(getActivity(),strDevCate[0]);
						}
					}
				});

				// The tag "rbg" plus the row index is how submit finds the group again; the row
				// index is also used as its view id.
				RadioGroup rg = new RadioGroup(getActivity());
				rg.setId(size);
				rg.setTag("rbg" + size);
				rg.setOrientation(RadioGroup.HORIZONTAL);

				// Buttons are added in listOfRating order, so a checked button's index in the
				// group is the index of its rating option; with options A, B, C, checking the
				// third button means C.
				for (int i = 0; i < listOfRating.size(); i++) {
					HashMap<String, String> mapRating = listOfRating.get(i);
					final RadioButton rb1 = new RadioButton(getActivity());
					rb1.setTag("rb" + i);
					rb1.setText(mapRating.get("Rating_Option_Code"));
					rb1.setTextColor(Color.BLACK);
					rg.addView(rb1);
				}
				rb.addView(rg);

				tvName.setText(map.get("Development_Category_List_Value"));

				v.setTag(Integer.valueOf(size));
				llItems.addView(v);
			}
		} else {
			Utils.showToast(getActivity(),getString(R.string.fail_record));
		}
	}

	/**
	 * Shows the comment dialog for one item and the selected student; studentIndex must be valid,
	 * which the icon's click handler checks before calling.
	 */
	private void showComments(String strUrl, int position) {
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		// A comment dialog already shown under "student" is removed in the same transaction before
		// the new one is shown.
		Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("student");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		HashMap<String, String> mapStud = listofStudents.get(studentIndex);
		HashMap<String, String> mapAss = listofAssessment.get(position);

		Student stdObj = new Student();
		stdObj.setFrist_Name(mapStud.get("Frist_Name"));
		stdObj.setLast_Name(mapStud.get("Last_Name"));
		// The item's current comment is handed to the dialog so an earlier entry can be edited.
		stdObj.setComment(mapAss.get("comment"));

		CrecheCommentFragment newFragment = CrecheCommentFragment.newInstance();
		Bundle bdl = new Bundle();
		bdl.putString("url", strUrl);
		bdl.putInt("position", position);
		bdl.putSerializable("student", stdObj);
		bdl.putSerializable("comment", stdObj.getComment());
		newFragment.setArguments(bdl);
		// Request code 101 is the one onActivityResult uses to store the returned comment at this
		// position.
		newFragment.setTargetFragment(this, 101);
		newFragment.show(ft, "student");

	}

	/**
	 * Back to previous fragement
	 */
	private void back() {
		// Pops the activity's fragment back stack.
		getActivity().getSupportFragmentManager().popBackStack();
	}

	/**
	 * Maps the add-new button to submit mode 1 and the submit button to mode 2.
	 */
	private View.OnClickListener mBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnaddnew:
					submit(1);
					break;
				case R.id.btnsubmit:
					submit(2);
					break;
				case R.id.btncancel:
					back();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Create Assessment
	 *
	 * @param buttonid 1 to keep the screen open for a new entry, 2 to close it after saving
	 */
	private void submit(final int buttonid) {
		// Validates the form, then sends each rated row as its own POST request.
		JSONArray jArrList;
		int count = llItems.getChildCount();
		String strdate = etRecordDate.getText().toString().trim();

		// Empty fields reset their index so a selection made before the text was cleared does not
		// pass validation.
		if (spnPeriod.getText().length() <= 0) {
			periodIndex = -1;
		}

		if (spnClassroom.getText().length() <= 0) {
			classId = 0;
			classroomIndex = -1;
		}
		if (spnStudent.getText().length() <= 0) {
			studentIndex = -1;
		}

		if (spnCategory.getText().length() <= 0) {
			categoryIndex = -1;
		}

		// Checks run in a fixed order and only the first failing one shows a toast: term,
		// classroom, category, student, rows present, record date present and valid, then
		// assessment type.
		if (!listTerm.contains(spSchoolTerm.getText().toString())) {
			Utils.showToast(getActivity(), getString(R.string.select_school_term));
		} else if (classroomIndex <= -1) {
			Utils.showToast(getActivity(), getString(R.string.selectclassroom));
		} else if (categoryIndex <= -1) {
			Utils.showToast(getActivity(), strDevCate[0]);
		} else if (studentIndex <= -1) {
			Utils.showToast(getActivity(), getString(R.string.selectstudent));
		} else if (count == 0) {
			Utils.showToast(getActivity(), getString(R.string.select_assessment));
		} else if (strdate.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.select) + " " + getString(R.string.record_date));
		} else if (!Utils.chkUIDateIsValid(strdate)) {
			Utils.showToast(getActivity(),
					getResources().getString(R.string.datevaliderror));
		} else if (periodIndex <= -1) {
			Utils.showToast(getActivity(), strAssType[0]);
		} else {
			try {
				JSONObject mainJson = new JSONObject();
				// Term data is read from the term text's position at submit time, so it follows
				// the visible term even if no dropdown pick set it.
				int termPos = listTerm.indexOf(spSchoolTerm.getText().toString());
				currentTermStart = listOfSchoolTerm.get(termPos).get("Begin_Date");
				currentTermEnd = listOfSchoolTerm.get(termPos).get("End_Date");
				schoolTermId = Integer.parseInt(listOfSchoolTerm.get(termPos).get("School_Term_Identifier"));

				int clsId = Integer.parseInt(listofClassRoom.get(classroomIndex).get("Classroom_Identifier"));
				String startDate = Utils.sendDateToApi(etStartDate.getText().toString().trim());
				String endDate = Utils.sendDateToApi(etEndDate.getText().toString().trim());

				int stdID = Integer.parseInt(listofStudents.get(studentIndex).get("Student_Identifier"));

				// If no row is rated, the loop sends nothing and no message appears.
				for (int i = 0; i < count; i++) {
					// A fresh students array is made per row, while mainJson is reused and its
					// fields overwritten each time; the body string is taken before each request
					// is made, so every request carries its own row.
					jArrList = new JSONArray();
					// pos copies i so the reply callback can tell which row it answers.
					final int pos = i;
					View v = llItems.getChildAt(i);

					RadioGroup rg = (RadioGroup) v.findViewWithTag("rbg" + i);
					// radiopos is the index of the checked button in the group, or -1 when none is
					// checked.
					int radiopos = rg.indexOfChild(v.findViewById(rg.getCheckedRadioButtonId()));

					if (radiopos < 0) {
						continue;
					}
					// Records the last rated row; unrated rows were skipped above.
					numChecked = i;
					mainJson.put("Classroom_Identifier", clsId);
					mainJson.put("School_Term_Identifier",schoolTermId);
					mainJson.put("Development_Category_List_Identifier", listofAssessment.get(i).get("Development_Category_List_Identifier"));
					mainJson.put("Assessement_Date", Utils.sendDateToApi(strdate));
					mainJson.put("Created_By", pref.getName());
					// The type is sent by its displayed name, not by Type_Identifier.
					mainJson.put("Assessment_Type",spnPeriod.getText().toString());

					// Types whose name contains "final" in any case send the selected term's dates
					// instead of the date fields, which are hidden for them. currentTermStart and
					// currentTermEnd are set from the term text above.
					if(!spnPeriod.getText().toString().toLowerCase().contains("final")) {
						mainJson.put("Start_Date", startDate);
						mainJson.put("End_Date", endDate);
					}
					else{
						// Term dates go through Utils.getFormatDateAPP before Utils.sendDateToApi,
						// while the typed dates go through sendDateToApi alone.
						String startDate1=Utils.getFormatDateAPP(currentTermStart);
						String endDate2=Utils.getFormatDateAPP(currentTermEnd);
						mainJson.put("Start_Date", Utils.sendDateToApi(startDate1));
						mainJson.put("End_Date", Utils.sendDateToApi(endDate2));}


					JSONObject childObj = new JSONObject();

					childObj.put("Student_Identifier", stdID);
					// radiopos indexes listOfRating because setData added the buttons in that
					// order.
					childObj.put("Rating_Option_Name",listOfRating.get(radiopos).get("Rating_Option_Name"));
					childObj.put("Rating_Option_Code",listOfRating.get(radiopos).get("Rating_Option_Code"));
					// Teacher_Comment is the text stored by onActivityResult, or empty if no
					// comment was entered for the item.
					childObj.put("Teacher_Comment",listofAssessment.get(i).get("comment"));
					jArrList.put(childObj);
					mainJson.put("Students", jArrList);

					Log.d("Send Data", mainJson.toString());

					Map<String, String> map = new HashMap<String, String>();
					map.put("url", Constant.URL + "child/assessment");
					map.put("body", mainJson.toString());

					new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true,
							getString(R.string.loading),
							new ParseController.AsyncTaskCompleteListener() {
								@Override
								public void onSuccess(String json) {
									try {
										JSONObject jsonObj = new JSONObject(json);
										String msg = getString(R.string.assessment_success);

										// numChecked starts at -1 and is set to each rated row's
										// index, so after the loop it holds the last rated row.
										// Only the reply whose row index equals it shows the alert
										// and resets the form. With rows 0 and 2 rated,
										// numChecked ends at 2 and the reply for row 2 does this.
										if (pos == numChecked) {
											Utils.showAlert(getActivity(), "Success", msg);
											numChecked = -1;
											// Mode 2 leaves the screen; mode 1 clears student,
											// category and rows but keeps term, classroom, type
											// and dates for the next entry.
											if (buttonid == 2) {
												getActivity()
														.getSupportFragmentManager()
														.popBackStack();
											} else {
												devId = 0;
												spnCategory.setText("");
												categoryIndex = -1;
												cateId = 0;

												spnStudent.setText("");
												studentIndex = -1;
												stdId = 0;
												llItems.removeAllViews();
											}
										}
									} catch (Exception e) {
										// A reply that is not a JSON object ends up here and is
										// passed as text to displaySuccessAlert, for whichever row
										// it answers.
										e.printStackTrace();
										displaySuccessAlert(json);
									}
								}

								@Override
								public void onFailed(String error) {
									// Each failed row shows its own error alert.
									displayErrorAlert(error);

								}
							});

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Each click opens a new past-date picker aimed at the field that matches the icon.
	 */
	private View.OnClickListener mShowDatePicker = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PastDatePickerDialog newFragment = new PastDatePickerDialog();
			switch (v.getId()) {
				case R.id.imgrecorddate:
					newFragment.setEditTextToDisplay(etRecordDate);
					break;
				case R.id.imgstartdate:
					newFragment.setEditTextToDisplay(etStartDate);
					break;
				case R.id.imgenddate:
					newFragment.setEditTextToDisplay(etEndDate);
					break;
			}
			newFragment.show(getChildFragmentManager(), null);
		}
	};

	/**
	 * @Description : set up the school term dropdown
	 */
	private void getSchoolTerm() {
		// The chosen text is matched back to its position in listTerm to read the term's dates and
		// id from listOfSchoolTerm.
		spSchoolTerm.setAdapter(spinnerAdap2(listTerm));
		spSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
									int arg2, long arg3) {
				int pos = listTerm.indexOf(spSchoolTerm.getText().toString());

				currentTermStart = listOfSchoolTerm.get(pos).get("Begin_Date");
				currentTermEnd = listOfSchoolTerm.get(pos).get("End_Date");
				// schoolTermId stays 0 until a term is picked here or read from the text on submit.
				schoolTermId = Integer.parseInt(listOfSchoolTerm.get(pos).get("School_Term_Identifier"));

			}
		});
	}

	/**
	 * Linear scan of the given list for an entry whose Development_Category_Identifier equals str
	 * ignoring case; with ids "12" and "7" in the list, str "7" gives true and "8" gives false.
	 */
	private boolean iscontain(List<HashMap<String, String>> listofDevCategory,
							  String str) {
		boolean contain = false;
		for (HashMap<String, String> map : listofDevCategory) {
			String tag = map.get("Development_Category_Identifier");
			if (tag.equalsIgnoreCase(str)) {
				contain = true;
				break;
			}
		}

		return contain;
	}

	/**
	 * Receives results for request code 101, a comment for the row at a position, and 210, a
	 * development id sent as a string.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("onactivityresult", "callling...");
		switch (requestCode) {
			case 101:
				String strComment = data.getStringExtra("comment");
				Log.e("strComment", strComment);
				int position = data.getIntExtra("position", 0);
				Log.e("pos", position + "");
				// The comment is written into the item's map, so submit sends it as
				// Teacher_Comment and showComments preloads it; a later getAssessment replaces the
				// maps and their comments.
				HashMap<String, String> hm = listofAssessment.get(position);
				hm.put("comment", strComment);
				listofAssessment.set(position, hm);

				break;
			case 210:
				// devid arrives as a string extra and is parsed into devId.
				devId = Integer.parseInt(data.getStringExtra("devid"));
				Log.d("data", data.getStringExtra("devname") + " = " + devId);
				break;
		}

	}
}
