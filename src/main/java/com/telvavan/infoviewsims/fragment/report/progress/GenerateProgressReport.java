/*
 * Lets a user pick a school term, classroom, grade category, type and date range, fetch the
 * matching grade rows from the server, tick the courses to include, and post those rows as a
 * progress report. onActivityCreated fills the term and classroom choices from cached JSON in
 * UserPreference. Picking a classroom loads that grade level's categories. Submit validates the
 * form and calls getData, which fills listOfData with every row and listOfCourseData with one row
 * per course, and setData renders those as checkboxes. Generate gathers the rows of checked
 * courses into listOfSelectedData for sendData, whose success path runs calculateReport and resets
 * the form. Each name list (listClassroom, listTerm, listCate) shares indices with its model list,
 * so lookups go through indexOf of the field text.
 */
package com.telvavan.infoviewsims.fragment.report.progress;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.model.Student;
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

public class GenerateProgressReport extends BaseFragment {
	/**
	 * These AutoCompleteTextViews act as dropdowns, and validation and lookups read their text,
	 * not a selected position.
	 */
	private AutoCompleteTextView spSchoolTerm, spClassroom, spCategory,
			spSubject, spType;
	/**
	 * Resource string arrays; element 0 of strTerm, strClass, strCate and strType doubles as the
	 * toast shown when that field fails validation.
	 */
	private String[] strTerm, strClass, strStudent, strCate, strSubject,
			strType;
	private UserPreference pref;
	private CheckBox chkAllStudents;
	private EditText edtStartDate, edtEndDate;

	private LinearLayout llayout;

	/**
	 * Kept in the same order as listClassroom, because setClassroom sorts this list before
	 * building the names, so an index into the names is also an index here.
	 */
	private ArrayList<ClassRoom> listOfClassroom = new ArrayList<ClassRoom>();
	private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<HashMap<String, String>>();
	private ArrayList<Student> listOfStudent = new ArrayList<Student>();
	private ArrayList<HashMap<String, String>> listOfCategory = new ArrayList<HashMap<String, String>>();
	private ArrayList<Course> listOfSubjects = new ArrayList<Course>();
	/**
	 * Every row from the last getData; the generate button matches course selections against this
	 * list, so clearing it makes generate find nothing until submit runs again.
	 */
	private ArrayList<HashMap<String, String>> listOfData = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> listOfSelectedData = new ArrayList<HashMap<String, String>>();

	/**
	 * One map per distinct Course_Identifier, holding the "ischecked" flag; each entry is the same
	 * map object as the first row for that course in listOfData.
	 */
	private ArrayList<HashMap<String, String>> listOfCourseData = new ArrayList<HashMap<String, String>>();

	private List<String> listClassroom = new ArrayList<String>();
	private List<String> listTerm = new ArrayList<String>();
	private List<String> listType = new ArrayList<String>();
	private List<String> listCate = new ArrayList<String>();

	/**
	 * Runs after onCreateView, so the views bound in initUI already exist when the cached
	 * classroom and term data set adapters and text on them.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		pref = new UserPreference(getActivity());
		setTitle(getString(R.string.generate_progress_report));
		getClassroom();
		getSchoolTerm();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.generateprogressreport, container,
				false);
		initUI(v);
		return v;
	}

	private void initUI(View v) {

		spSchoolTerm = (AutoCompleteTextView) v.findViewById(R.id.spschoolterm);
		spClassroom = (AutoCompleteTextView) v.findViewById(R.id.spclassroom);
		spCategory = (AutoCompleteTextView) v.findViewById(R.id.spcategory);
		spSubject = (AutoCompleteTextView) v.findViewById(R.id.spsubject);
		spType = (AutoCompleteTextView) v.findViewById(R.id.sptype);

		chkAllStudents = (CheckBox) v.findViewById(R.id.chkallstudents);
		edtEndDate = (EditText) v.findViewById(R.id.edtenddate);
		edtStartDate = (EditText) v.findViewById(R.id.edtstartdate);

		llayout = (LinearLayout) v.findViewById(R.id.llayout);

		// These arrays feed the first adapters; setClassroom, setSchoolTerm and setCategory later
		// replace the classroom, term and category adapters with names built from cache or server
		// data.
		strTerm = getResources().getStringArray(R.array.schoolterm);
		strClass = getResources().getStringArray(R.array.classroom);
		strStudent = getResources().getStringArray(R.array.studentarray);
		strCate = getResources().getStringArray(R.array.selectcategory);
		strType = getResources().getStringArray(R.array.type2);
		strSubject = getResources().getStringArray(R.array.selectsubject);

		spSchoolTerm.setAdapter(spinnerAdap(strTerm));
		spClassroom.setAdapter(spinnerAdap(strClass));
		spSubject.setAdapter(spinnerAdap(strSubject));
		spCategory.setAdapter(spinnerAdap(strCate));
		spType.setAdapter(spinnerAdap(strType));

		ImageView imgTerm = (ImageView) v.findViewById(R.id.imgschoolterm);
		ImageView imgclass = (ImageView) v.findViewById(R.id.imgclassroom);
		ImageView imgtype = (ImageView) v.findViewById(R.id.imgtype);
		ImageView imgCategory = (ImageView) v.findViewById(R.id.imgcategory);

		// The list objects passed here are later cleared and refilled in place, never reassigned,
		// so they keep pointing at the current names.
		setDropdownFilter2(spType, imgtype, strType);
		setDropdownFilter(spCategory, imgCategory, listCate);
		setDropdownFilter(spSchoolTerm, imgTerm, listTerm);
		setDropdownFilter(spClassroom, imgclass, listClassroom);

		// Fixed-size view over strType, used only by submit validation, which rejects both unknown
		// text and the entry at index 0.
		listType = Arrays.asList(strType);

		// A new type invalidates fetched rows, so the rendered rows and listOfData are dropped.
		spType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				llayout.removeAllViews();
				listOfData.clear();
			}
		});

		// Acts only after a fetch has produced rows; it writes the box's state onto every course
		// map and calls setData so each row's checkbox is redrawn to match.
		chkAllStudents.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listOfData.size() > 0) {
					for (int i = 0; i < listOfCourseData.size(); i++) {
						HashMap<String, String> map = listOfCourseData.get(i);

						if (chkAllStudents.isChecked()) {
							map.put("ischecked", "true");
							listOfCourseData.set(i, map);
						} else {
							map.put("ischecked", "false");
							listOfCourseData.set(i, map);
						}
					}
					setData();
				}

			}
		});

		v.findViewById(R.id.imgstartdate).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						PastDatePickerDialog pickerDialog = new PastDatePickerDialog();
						pickerDialog.setEditTextToDisplay(edtStartDate);
						pickerDialog.show(getChildFragmentManager(), null);
					}
				});
		v.findViewById(R.id.imgenddate).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						PastDatePickerDialog pickerDialog = new PastDatePickerDialog();
						pickerDialog.setEditTextToDisplay(edtEndDate);
						pickerDialog.show(getChildFragmentManager(), null);
					}
				});

		v.findViewById(R.id.btngenerate).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// For each course flagged "true", adds every fetched row with the same
						// Course_Identifier (compared ignoring case); e.g. course 5 checked and 7
						// not, with rows 5a, 5b and 7a, yields 5a and 5b.
						listOfSelectedData.clear();
						for (HashMap<String, String> map : listOfCourseData) {
							for (HashMap<String, String> mapT : listOfData) {
								if (getText(map.get("ischecked")).equals(
										"true")
										&& getText(
												map.get("Course_Identifier"))
												.equalsIgnoreCase(
														mapT.get("Course_Identifier"))) {
									listOfSelectedData.add(mapT);
								}
							}
						}
						// sendData reads element 0 of listOfSelectedData, so it is called only
						// when at least one row was selected.
						if (listOfSelectedData.size() > 0) {
							sendData();
						} else {
							Utils.showToast(getActivity(),
									getString(R.string.select_onesubject));
						}
					}
				});

		v.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order and stop at the first failure; each field's text must equal
				// an entry of its list exactly, so typed partial text fails just like an empty
				// field.
				if (!listTerm.contains(spSchoolTerm.getText().toString())) {
					Utils.showToast(getActivity(), strTerm[0]);
				} else if (!listClassroom.contains(spClassroom.getText()
						.toString())) {
					Utils.showToast(getActivity(), strClass[0]);
				} else if (!listCate.contains(spCategory.getText().toString())) {
					Utils.showToast(getActivity(), strCate[0]);
				} else if (!listType.contains(spType.getText().toString())
						|| listType.indexOf(spType.getText().toString()) == 0) {
					Utils.showToast(getActivity(), strType[0]);
				} else if (edtStartDate.getText().toString().trim().length() == 0) {
					Utils.showToast(getActivity(),
							getString(R.string.enter) + " "
									+ getString(R.string.start_date));
				} else if (edtEndDate.getText().toString().trim().length() == 0) {
					Utils.showToast(getActivity(),
							getString(R.string.enter) + " "
									+ getString(R.string.end_date));
				} else {
					getData();
				}
			}
		});
	}

	/**
	 * Clears the old results before the request, so an empty or failed response leaves no stale
	 * rows on screen.
	 */
	private void getData() {
		llayout.removeAllViews();
		listOfData.clear();
		listOfCourseData.clear();
		// Submit validation guarantees each field's text is in its name list; otherwise indexOf
		// would return -1 and get would throw.
		String cid = listOfClassroom.get(
				listClassroom.indexOf(spClassroom.getText().toString()))
				.getClassroom_identifier();
		String schoolterm = listOfSchoolTerm.get(
				listTerm.indexOf(spSchoolTerm.getText().toString())).get(
				"School_Term_Identifier");
		String type = spType.getText().toString();
		String category = listOfCategory.get(
				listCate.indexOf(spCategory.getText().toString())).get(
				"Grade_Category_Name");

		String sdt = edtStartDate.getText().toString();
		String edt = edtEndDate.getText().toString();

		// Only the category name is URI-encoded; the dates go through Utils.sendDateToApi and the
		// other values are appended as they are.
		String url = "grade/course?class_id=" + cid + "&term_id="
				+ schoolterm + "&category=" + Uri.encode(category) + "&type=" + type
				+ "&start_date=" + Utils.sendDateToApi(sdt) + "&end_date="
				+ Utils.sendDateToApi(edt);

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("url", Constant.URL + url);

		new ParseController(getActivity(), ParseController.HttpMethod.GET, map,
				true, getString(R.string.loading),
				new ParseController.AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String result) {

						try {
							// Each key is read with getString, which throws when a key is absent,
							// so one incomplete element sends control to the catch and shows the
							// generic error.
							JSONArray array = new JSONArray(result);

							if (array.length() > 0) {

								for (int i = 0; i < array.length(); i++) {
									HashMap<String, String> map = new HashMap<String, String>();

									JSONObject object = array.getJSONObject(i);

									map.put("Classroom_Identifier",
											object.getString("Classroom_Identifier"));
									map.put("Type", object.getString("Type"));
									map.put("Category",
											object.getString("Category"));
									map.put("Percentage_Value",
											object.getString("Percentage_Value"));
									map.put("Grade_Identifier",
											object.getString("Grade_Identifier"));
									map.put("Letter_Value",
											object.getString("Letter_Value"));
									map.put("National_Grade_Score",
											object.getString("National_Grade_Score"));
									map.put("Raw_Score_Value",
											object.getString("Raw_Score_Value"));
									map.put("Raw_Score_Maximum_Value",
											object.getString("Raw_Score_Maximum_Value"));
									map.put("Name", object.getString("Name"));
									map.put("Course_Identifier",
											object.getString("Course_Identifier"));
									map.put("School_Term_Identifier", object
											.getString("School_Term_Identifier"));
									map.put("Student_Identifier", object
											.getString("Student_Identifier"));
									map.put("Teacher_Remark",
											object.getString("Teacher_Remark"));
									map.put("Student_First_Name", object
											.getString("Student_First_Name"));
									map.put("Student_Middle_Name", object
											.getString("Student_Middle_Name"));
									map.put("Student_Last_Name", object
											.getString("Student_Last_Name"));
									map.put("Teacher_First_Name", object
											.getString("Teacher_First_Name"));
									map.put("Teacher_Last_Name", object
											.getString("Teacher_Last_Name"));
									// Every row starts unchecked; the flag lives on the course
									// map, which is the first row of that course.
									map.put("ischecked", "false");
									listOfData.add(map);

									// Keeps only the first row per course; rows with course ids 5,
									// 5, 7 give listOfCourseData two maps, the first 5 row and the
									// 7 row.
									if (!Utils.isFound(
											map.get("Course_Identifier"),
											listOfCourseData,
											"Course_Identifier")) {
										listOfCourseData.add(map);
									}

								}
							} else {
								displayMessage(getString(R.string.fail_record));
							}
							if (listOfData.size() > 0) {
								setData();
							}
						} catch (Exception e) {
							e.printStackTrace();
							displayMessage(getString(R.string.error));
						}
					}

					@Override
					public void onFailed(String reason) {
						displayErrorAlert(reason);
					}
				});
	}

	/**
	 * Rebuilds the list from scratch with one checkbox per course, labelled with the Name of that
	 * course's first row and checked from its "ischecked" flag.
	 */
	private void setData() {
		llayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < listOfCourseData.size(); i++) {
			final View view = inflater.inflate(R.layout.rowgenerateprogressreport,
					llayout, false);

			// The row index is stored in the tag so the click listener can find its map in
			// listOfCourseData.
			view.setTag(Integer.valueOf(i));

			HashMap<String, String> map = listOfCourseData.get(i);

			final CheckBox chkBox = (CheckBox) view.findViewById(R.id.chkbox);

			if (map.get("ischecked").equals("true")) {
				chkBox.setChecked(true);
			} else {
				chkBox.setChecked(false);
			}
			chkBox.setText(map.get("Name"));
			chkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int position = ((Integer) view.getTag()).intValue();
					HashMap<String, String> map = listOfCourseData
							.get(position);
					// Any single toggle clears the select-all box, since it may no longer describe
					// every course.
					chkAllStudents.setChecked(false);
					if (chkBox.isChecked()) {
						map.put("ischecked", "true");
						
					} else {
						map.put("ischecked", "false");
					}
					listOfCourseData.set(position, map);
				}
			});
			llayout.addView(view);
		}
	}

	/**
	 * Header fields come from the field text and from the first selected row's teacher names;
	 * Integer.valueOf on a non-numeric identifier throws, and the outer catch only prints the
	 * trace, so nothing is sent.
	 */
	private void sendData() {
		try {
			JSONObject jobject = new JSONObject();
			JSONArray jarray = new JSONArray();

			HashMap<String, String> map = listOfSelectedData
					.get(0);
			jobject.put("Created_By", pref.getName());
			jobject.put("Type", spType.getText().toString());
			jobject.put("Category", spCategory.getText().toString());
			jobject.put(
					"Classroom_Identifier",
					Integer.valueOf(listOfClassroom.get(
							listClassroom.indexOf(spClassroom.getText()
									.toString())).getClassroom_identifier()));
			jobject.put(
					"School_Term_Identifier",
					Integer.valueOf(listOfSchoolTerm.get(
							listTerm.indexOf(spSchoolTerm.getText().toString()))
							.get("School_Term_Identifier")));
			jobject.put("Teacher_Name", map.get("Teacher_First_Name")
					+ " " + map.get("Teacher_Last_Name"));

			// Adds one JSON object per selected row, renaming Letter_Value to
			// Calculated_Letter_Grade and Percentage_Value to Calculated_Total_Marks.
			for (int i = 0; i < listOfSelectedData.size(); i++) {
				JSONObject job = new JSONObject();

				HashMap<String, String> mapS = listOfSelectedData.get(i);
				job.put("Student_Identifier", mapS.get("Student_Identifier"));
				job.put("Teacher_Remark", mapS.get("Teacher_Remark"));
				job.put("Raw_Score_Value", mapS.get("Raw_Score_Value"));
				job.put("Raw_Score_Maximum_Value",
						mapS.get("Raw_Score_Maximum_Value"));

				job.put("Calculated_Letter_Grade", mapS.get("Letter_Value"));
				job.put("Calculated_Total_Marks", mapS.get("Percentage_Value"));
				job.put("National_Grade_Score",
						mapS.get("National_Grade_Score"));

				job.put("Course_Identifier", mapS.get("Course_Identifier"));
				job.put("Grade_Identifier", mapS.get("Grade_Identifier"));
				jarray.put(job);
			}
			jobject.put("Students", jarray);

			HashMap<String, String> mapT = new HashMap<String, String>();
			mapT.put("url", Constant.URL + "student/progress_report?user_id="
					+ pref.getUserId() + "&app_module=ProgressReportManagement&app_feature=GenerateProgressReport");
			mapT.put("body", jobject.toString());

			new ParseController(getActivity(), ParseController.HttpMethod.POST,
					mapT, true, getString(R.string.loading),
					new ParseController.AsyncTaskCompleteListener() {

						@Override
						public void onSuccess(String result) {
							try {
								JSONObject job = new JSONObject(result);
								String msg = job.getString("message");
								// The success alert appears only for that exact message, ignoring
								// case, but calculateReport and the reset run for any response
								// with a "message" key; a response without one lands in the catch,
								// which shows the raw result and resets nothing.
								if (msg.equalsIgnoreCase("Record(s) inserted.")) {
									Utils.showAlert(getActivity(), "Success",
											"Report Generated Successfully");
								}

								// Trigger the progress report calculation
								calculateReport();
								// calculateReport builds its body from the term, classroom and
								// category text at the moment it is called, so it must come before
								// these resets; the term and dates are kept for the next report.
								llayout.removeAllViews();
								listOfData.clear();
								listOfSelectedData.clear();
								listOfCourseData.clear();
								spClassroom.setText("");
								spCategory.setText("");
								spType.setText("");
								chkAllStudents.setChecked(false);

							} catch (Exception e) {
								e.printStackTrace();
								displayMessage(result);
							}
						}

						@Override
						public void onFailed(String reason) {
							displayErrorAlert(reason);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts term, classroom and school identifiers as integers, with the category text and an
	 * activity-log entry from userActivityLog; a parse failure is only printed, and a failed
	 * request shows an error alert.
	 */
	private void calculateReport() {
		try {
			int schoolterm, classroom;

			JSONObject jobject = new JSONObject();
			schoolterm = Integer.valueOf(listOfSchoolTerm.get(
					listTerm.indexOf(spSchoolTerm.getText().toString())).get(
					"School_Term_Identifier"));
			classroom = Integer.valueOf(listOfClassroom.get(
					listClassroom.indexOf(spClassroom.getText().toString()))
					.getClassroom_identifier());

			jobject.put("School_Term_Identifier", schoolterm);
			jobject.put("Classroom_Identifier", classroom);
			jobject.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
			jobject.put("Category", spCategory.getText().toString());
			jobject.put("Activity_Log_Data", userActivityLog(pref.getUserId(),
					"Progress Report", "Calculate Progress Report"));

			HashMap<String, String> mapT = new HashMap<String, String>();
			mapT.put("url", Constant.URL + "student/progress_report_main");
			mapT.put("body", jobject.toString());

			new ParseController(getActivity(), ParseController.HttpMethod.POST,
					mapT, true, getString(R.string.loading),
					new ParseController.AsyncTaskCompleteListener() {

						@Override
						public void onSuccess(String result) {
						}

						@Override
						public void onFailed(String reason) {
							displayErrorAlert(reason);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads classrooms from the cached JSON in UserPreference rather than the network; an empty
	 * array shows the fail_classroom toast, and malformed JSON shows the error toast.
	 */
	private void getClassroom() {
		listOfClassroom.clear();
		try {
			JSONArray array = new JSONArray(pref.getClassroomCache());
			if (array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);

					ClassRoom classRoom = new ClassRoom();

					classRoom.setClassroom_identifier(object.getString("Classroom_Identifier"));
					classRoom.setClassroom_Name(object.getString("Classroom_Name"));
					classRoom.setGrade_level(object.getString("Grade_Level"));

					listOfClassroom.add(classRoom);
				}
			} else {
				Utils.showToast(getActivity(), getString(R.string.fail_classroom));
			}
			if (listOfClassroom.size() > 0) {
				setClassroom();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utils.showToast(getActivity(), getString(R.string.error));
		}
	}

	/**
	 * Sorting by Classroom_Name before building listClassroom keeps both lists aligned; e.g.
	 * cached B, A becomes A, B in both.
	 */
	private void setClassroom() {
		Collections.sort(listOfClassroom, new Comparator<ClassRoom>() {

			@Override
			public int compare(ClassRoom lhs, ClassRoom rhs) {
				return lhs.getClassroom_Name().compareTo(rhs.getClassroom_Name());
			}
		});

		listClassroom.clear();

		for (ClassRoom classRoom : listOfClassroom) {
			listClassroom.add(classRoom.getClassroom_Name());
		}
		spClassroom.setAdapter(spinnerAdap2(listClassroom));

		spClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Picking a classroom clears the category text and requests categories for that
				// classroom's grade level, since categories differ by grade level.
				if (listClassroom.contains(spClassroom.getText().toString())) {
					int _pos = listClassroom.indexOf(spClassroom.getText()
							.toString());
					String strGradeLevel = listOfClassroom.get(_pos)
							.getGrade_level();
					listOfClassroom.get(_pos).getClassroom_identifier();

					spCategory.setText("");

					getCategory(strGradeLevel);
				}
				llayout.removeAllViews();
				listOfData.clear();
			}
		});
	}

	// listOfStudent
	private void getStudent(String classroom_identifier) {

		// Reads the classroom's students from Student.getStudentClassroom, and setStudent runs
		// only if at least one parsed.
		listOfStudent.clear();
		try {
			JSONArray array = new JSONArray(
					Student.getStudentClassroom(classroom_identifier));

			if (array.length() > 0) {

				for (int i = 0; i < array.length(); i++) {
					Student s = new Student();
					JSONObject object = array.getJSONObject(i);

					s.setStudent_Identifier(object.getString("Student_Identifier"));
					s.setFrist_Name(object.getString("Frist_Name"));
					s.setLast_Name(object.getString("Last_Name"));
					s.setMiddle_Name(object.getString("Middle_Name"));
					s.setClassroom_Identifier(object.getString("Classroom_Identifier"));
					listOfStudent.add(s);
				}
			} else {
				displayMessage(getString(R.string.fail_student));
			}

			if (listOfStudent.size() > 0) {
				setStudent();
			}

		} catch (Exception e) {
			e.printStackTrace();
			displayMessage(getString(R.string.error));
		}
	}

	/**
	 * After sorting by first name, a blank Student is inserted at index 0 alongside the
	 * strStudent[0] label, so each real student sits one position after its sorted index.
	 */
	private void setStudent() {
		Collections.sort(listOfStudent, new Comparator<Student>() {

			@Override
			public int compare(Student lhs, Student rhs) {
				return lhs.getFrist_Name().compareTo(rhs.getFrist_Name());
			}
		});

		List<String> listS = new ArrayList<String>();
		for (Student student : listOfStudent) {
			listS.add(student.getFrist_Name() + " " + student.getLast_Name());
		}
		Student ss = new Student();
		ss.setClassroom_Identifier("");
		ss.setStudent_Identifier("");
		ss.setFrist_Name("");
		ss.setLast_Name("");
		listOfStudent.add(0, ss);
		listS.add(0, strStudent[0]);
	}

	/**
	 * Terms come from the cached JSON and keep that order with no sort; parse errors are only
	 * printed.
	 */
	private void getSchoolTerm() {
		listOfSchoolTerm.clear();
		try {
			JSONArray array = new JSONArray(pref.getTermCache());
			if (array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {

					HashMap<String, String> map = new HashMap<String, String>();
					JSONObject jbobj = array.getJSONObject(i);
					map.put("School_Term_Identifier",
							jbobj.getString("School_Term_Identifier"));
					map.put("Begin_Date", jbobj.getString("Begin_Date"));
					map.put("End_Date", jbobj.getString("End_Date"));
					map.put("Term_Name", jbobj.getString("Term_Name"));
					map.put("Current_Term_Indicator",
							jbobj.getString("Current_Term_Indicator"));
					listOfSchoolTerm.add(map);
				}

			} else {
				Utils.showToast(getActivity(), getString(R.string.fail_term));
			}
			if (listOfSchoolTerm.size() > 0) {
				setSchoolTerm();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * listTerm follows listOfSchoolTerm's order, so indexOf on the term text finds that term's
	 * map.
	 */
	private void setSchoolTerm() {
		listTerm.clear();

		for (HashMap<String, String> map : listOfSchoolTerm) {
			listTerm.add(map.get("Term_Name"));
		}
		spSchoolTerm.setAdapter(spinnerAdap2(listTerm));

		int posTerm = getCurrentTermIndex(listOfSchoolTerm);

		// A negative index from getCurrentTermIndex leaves the term and both dates empty;
		// otherwise they are prefilled, with the dates converted by Utils.getDateForAPP.
		if (posTerm > -1 && listTerm.size() > 0) {
			spSchoolTerm.setText(listTerm.get(posTerm));

			String strBegdate = Utils
					.getDateForAPP(listOfSchoolTerm.get(posTerm).get(
							"Begin_Date"));
			String strEndDate = Utils.getDateForAPP(listOfSchoolTerm.get(
					posTerm).get("End_Date"));

			edtStartDate.setText(strBegdate);
			edtEndDate.setText(strEndDate);

		}

		// Choosing a term overwrites both dates with that term's bounds; the user can still change
		// them with the date pickers.
		spSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (listTerm.contains(spSchoolTerm.getText().toString())) {
					int pos = listTerm.indexOf(spSchoolTerm.getText()
							.toString());

					String strBegdate = Utils.getDateForAPP(listOfSchoolTerm
							.get(pos).get("Begin_Date"));
					String strEndDate = Utils.getDateForAPP(listOfSchoolTerm
							.get(pos).get("End_Date"));

					edtStartDate.setText(strBegdate);
					edtEndDate.setText(strEndDate);
				}
				llayout.removeAllViews();
				listOfData.clear();
			}
		});

	}

	// Subjects
	private void getSubjects() {

		// Reads courses from the course cache; Course_Identifier is read with getInt, so a
		// non-numeric value ends parsing in the catch.
		listOfSubjects.clear();
		try {
			JSONArray array = new JSONArray(pref.getCOURSECACHE());

			if (array.length() > 0) {

				for (int i = 0; i < array.length(); i++) {
					Course s = new Course();
					JSONObject object = array.getJSONObject(i);

					s.setCourse_Identifier(object.getInt("Course_Identifier"));
					s.setName(object.getString("Name"));

					listOfSubjects.add(s);
				}
			} else {
				Utils.showToast(getActivity(), getString(R.string.fail_course));
			}

			if (listOfSubjects.size() > 0) {
				setSubjects();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * After sorting by name, a placeholder course with id 0 and an empty name goes to index 0,
	 * labelled strSubject[0], so the list and adapter stay aligned.
	 */
	private void setSubjects() {
		Collections.sort(listOfSubjects, new Comparator<Course>() {

			@Override
			public int compare(Course lhs, Course rhs) {
				return lhs.getName().compareTo(rhs.getName());
			}
		});

		List<String> listS = new ArrayList<String>();
		for (Course _subject : listOfSubjects) {
			listS.add(_subject.getName());
		}
		Course ss = new Course();
		ss.setName("");
		ss.setCourse_Identifier(0);
		listOfSubjects.add(0, ss);
		listS.add(0, strSubject[0]);
		spSubject.setAdapter(spinnerAdap2(listS));
		spSubject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				llayout.removeAllViews();
				listOfData.clear();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Both category lists are cleared before the request, so earlier categories cannot pass
	 * validation while the new ones load.
	 */
	private void getCategory(String gradeLevel) {
		listOfCategory.clear();
		listCate.clear();

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("url", Constant.URL + "school/grade_category?school_id="
				+ pref.getSchoolId() + "&grade_level=" + gradeLevel);

		new ParseController(getActivity(), ParseController.HttpMethod.GET, map,
				true, getString(R.string.loading),
				new ParseController.AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String result) {
						try {
							JSONArray jarray = new JSONArray(result);

							if (jarray.length() > 0) {
								for (int i = 0; i < jarray.length(); i++) {
									HashMap<String, String> map = new HashMap<String, String>();
									JSONObject jbject = jarray.getJSONObject(i);

									map.put("Grade_Category_Name",
											jbject.getString("Grade_Category_Name"));
									map.put("Grade_Category_Identifier",
											jbject.getString("Grade_Category_Identifier"));

									listOfCategory.add(map);
								}
							} else {
								displayMessage(getString(R.string.fail_grade_category));
							}

							if (listOfCategory.size() > 0) {
								setCategory();
							}

						} catch (Exception e) {
							e.printStackTrace();
							displayMessage(getString(R.string.error));
						}
					}

					@Override
					public void onFailed(String reason) {
						displayErrorAlert(reason);
					}
				});
	}

	/**
	 * Sorting by name before building listCate keeps its indices aligned with listOfCategory,
	 * which getData uses to read Grade_Category_Name.
	 */
	private void setCategory() {
		Collections.sort(listOfCategory,
				new Comparator<HashMap<String, String>>() {

					@Override
					public int compare(HashMap<String, String> lhs,
							HashMap<String, String> rhs) {
						return lhs.get("Grade_Category_Name").compareTo(
								rhs.get("Grade_Category_Name"));
					}
				});

		listCate.clear();
		for (HashMap<String, String> map : listOfCategory) {
			listCate.add(map.get("Grade_Category_Name"));
		}

		spCategory.setAdapter(spinnerAdap2(listCate));
		spCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A new category invalidates fetched rows, so they are cleared the same way as for
				// type, term and classroom.
				llayout.removeAllViews();
				listOfData.clear();

			}
		});
	}

}
