/*
 * Shows a screen for reviewing student progress reports, with selector fields for term, classroom,
 * subject, category, student and type, and a table of result rows. Term, classroom and subject
 * choices come from cached JSON in UserPreference. Picking a classroom loads its categories with a
 * GET request and its students through Student.getStudentClassroom. Submit sends a GET request and
 * turns each course of each returned student into one row map in listOfData, which setData draws
 * into llayout. Calculate posts a request and then reloads through getData, and header clicks sort
 * listOfData in place. Each display list is built from its model list after sorting, so an index
 * found in one picks the matching record in the other.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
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

/**
 * Selections are read from each field's text rather than from a chosen position, so every lookup
 * matches that text against a display list and then reads the model list at the same index.
 */
public class ReviewProgressReport extends BaseFragment {
	/**
	 * Selector fields; the Submit and Calculate checks accept only text that exactly matches an
	 * entry in the matching display list.
	 */
	private AutoCompleteTextView spClassroom, spSchoolTerm, spStudent,
			spCategory, spSubject, spType;
	/**
	 * String arrays from resources; element 0 of each is shown as the toast when its field holds
	 * text that is not in its list.
	 */
	private String[] strTerm, strClass, strCate, strStudent, strType,
			strSubject;
	/**
	 * Model lists that hold full records; each one is index-aligned with the display list of the
	 * same kind declared below.
	 */
	private ArrayList<ClassRoom> listOfClassroom = new ArrayList<>();
	private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
	private ArrayList<HashMap<String, String>> listOfCategory = new ArrayList<>();
	private ArrayList<Student> listOfStudent = new ArrayList<>();
	private ArrayList<Course> listOfSubjects = new ArrayList<>();
	/**
	 * One map per student-course pair from the report response, plus a string "ischecked" flag
	 * that row checkboxes and chkAll write to.
	 */
	private ArrayList<HashMap<String, String>> listOfData = new ArrayList<>();
	/**
	 * Display strings for the dropdowns; the set... methods clear and refill these same list
	 * objects and never reassign them.
	 */
	private List<String> listClass = new ArrayList<>();
	private List<String> listTerm = new ArrayList<>();
	private List<String> listCate = new ArrayList<>();
	private List<String> listStudent = new ArrayList<>();
	private List<String> listSubj = new ArrayList<>();
	/**
	 * Reassigned in initUI to a fixed-size list over the type resource array, so the type check
	 * compares against that array as it stands.
	 */
	private List<String> listType = new ArrayList<>();
	private LinearLayout llayout;
	private CheckBox chkAll;
	private UserPreference pref;
	/**
	 * Sort direction passed to the sort helpers; sortListner flips it after every sort, so the
	 * next click on a header reverses the order.
	 */
	private boolean asc_desc = true;
	/**
	 * Index of the last student or category picked from its dropdown; used to position the
	 * dropdown list when that list is rebuilt.
	 */
	private int studentIndex = 0, cateIndex = 0;

	/**
	 * onCreateView has already run by this point, so the loaders below can set adapters and text
	 * on the bound fields.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must be created before the loaders, because each one reads its data or school id through
		// pref.
		pref = new UserPreference(getActivity());
		setTitle(getString(R.string.reviewprogressreport));
		getClassroom();
		getSchoolTerm();
		getSubjects();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.reviewprogressreport,
				container, false);
		initUI(rootView);
		return rootView;
	}

	/**
	 * Binds the views, loads the fixed resource arrays, attaches dropdown filters and wires the
	 * select-all box and the Calculate and Submit buttons.
	 */
	private void initUI(View rootView) {
		spSchoolTerm = (AutoCompleteTextView) rootView
				.findViewById(R.id.spschoolterm);
		spClassroom = (AutoCompleteTextView) rootView
				.findViewById(R.id.spclassroom);
		spStudent = (AutoCompleteTextView) rootView
				.findViewById(R.id.spstudent);
		spCategory = (AutoCompleteTextView) rootView
				.findViewById(R.id.spcategory);
		spSubject = (AutoCompleteTextView) rootView
				.findViewById(R.id.spsubject);
		spType = (AutoCompleteTextView) rootView.findViewById(R.id.sptype);
		llayout = (LinearLayout) rootView.findViewById(R.id.llayout);
		chkAll = (CheckBox) rootView.findViewById(R.id.chkallstudents);

		// All three headers share one listener, which chooses the sort field by the clicked view's
		// id.
		rootView.findViewById(R.id.tvstudent).setOnClickListener(sortListner);
		rootView.findViewById(R.id.tvtotalmarks).setOnClickListener(
				sortListner);
		rootView.findViewById(R.id.tvposition).setOnClickListener(sortListner);

		strTerm = getResources().getStringArray(R.array.schoolterm);
		strClass = getResources().getStringArray(R.array.classroom);
		strCate = getResources().getStringArray(R.array.selectcategory);
		strStudent = getResources().getStringArray(R.array.studentarray);
		strType = getResources().getStringArray(R.array.type2);
		strSubject = getResources().getStringArray(R.array.selectsubject);
		listType = Arrays.asList(strType);

		ImageView imgClassroom = (ImageView) rootView
				.findViewById(R.id.imgclassroom);
		ImageView imgSchoolTerm = (ImageView) rootView
				.findViewById(R.id.imgschoolterm);
		ImageView imgCategory = (ImageView) rootView
				.findViewById(R.id.imgcategory);
		ImageView imgStudent = (ImageView) rootView
				.findViewById(R.id.imgstudent);
		ImageView imgType = (ImageView) rootView.findViewById(R.id.imgtype);
		ImageView imgSubject = (ImageView) rootView
				.findViewById(R.id.imgsubject);

		// The lists passed here are still empty; they fill later when the loaders call
		// setClassroom, setSchoolTerm, setCategory, setStudent and setSubjects.
		setDropdownFilter(spClassroom, imgClassroom, listClass);
		setDropdownFilter(spSchoolTerm, imgSchoolTerm, listTerm);
		setDropdownFilter(spCategory, imgCategory, listCate);
		setDropdownFilter(spStudent, imgStudent, listStudent);
		setDropdownFilter2(spType, imgType, strType);
		setDropdownFilter(spSubject, imgSubject, listSubj);
		// Type options come only from the resource array and are never loaded from the server.
		spType.setAdapter(spinnerAdap(strType));

		// Row checkboxes take their state from the row maps, so the flag is written into every map
		// and the rows are redrawn; nothing happens while no rows are loaded.
		chkAll.setOnClickListener(v -> {
			if (listOfData.size() > 0) {
				for (HashMap<String, String> map : listOfData) {
					if (chkAll.isChecked()) {
						map.put("ischecked", "true");
					} else {
						map.put("ischecked", "false");
					}
				}
				setData();
			}
		});

		// Calculate needs term, classroom, category and type to match their lists and needs rows
		// already loaded; subject is not checked, and the first type entry passes here because
		// only membership is tested.
		rootView.findViewById(R.id.btncalulate).setOnClickListener(v -> {
			if (!listTerm.contains(spSchoolTerm.getText().toString())) {
				Utils.showToast(getActivity(), strTerm[0]);
			} else if (!listClass.contains(spClassroom.getText().toString())) {
				Utils.showToast(getActivity(), strClass[0]);
			} else if (!listCate.contains(spCategory.getText().toString())) {
				Utils.showToast(getActivity(), strCate[0]);
			} else if (!listType.contains(spType.getText().toString())) {
				Utils.showToast(getActivity(), strType[0]);
			} else if (listOfData.size() > 0) {
				calculateReport();
			} else {
				Utils.showToast(getActivity(), getString(R.string.fail_record));
			}

		});

		rootView.findViewById(R.id.btnsubmit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Earlier results are cleared before validation, so a rejected Submit
						// leaves the table empty.
						listOfData.clear();
						llayout.removeAllViews();
						if (!listTerm
								.contains(spSchoolTerm.getText().toString())) {
							Utils.showToast(getActivity(), strTerm[0]);
						} else if (!listClass.contains(spClassroom.getText()
								.toString())) {
							Utils.showToast(getActivity(), strClass[0]);
						} else if (!listSubj.contains(spSubject.getText()
								.toString())) {
							Utils.showToast(getActivity(), strSubject[0]);
						} else if (!listCate.contains(spCategory.getText()
								.toString())) {
							Utils.showToast(getActivity(), strCate[0]);
						} else if (!listType.contains(spType.getText()
								.toString())
								|| listType.indexOf(spType.getText()
										.toString()) == 0) {
							Utils.showToast(getActivity(), strType[0]);
						} else {
							getData();
						}
					}
				});
	}

	/**
	 * Builds the query from the selected records through index alignment: if the classroom text
	 * equals listClass.get(2), listOfClassroom.get(2) supplies the class_id.
	 */
	private void getData() {
		llayout.removeAllViews();
		listOfData.clear();
		String classroom_identifier = listOfClassroom.get(
				listClass.indexOf(spClassroom.getText().toString()))
				.getClassroom_identifier();
		// The term identifier is read from the term map at the same index as the selected term
		// name.
		String term_id = listOfSchoolTerm.get(
				listTerm.indexOf(spSchoolTerm.getText().toString())).get(
				"School_Term_Identifier");
		String type = spType.getText().toString();
		String category = listOfCategory.get(
				listCate.indexOf(spCategory.getText().toString())).get(
				"Grade_Category_Name");
		// Category is sent by its name, URL-encoded, not its identifier, and type is sent as the
		// displayed text.
		String urlParam = "student/progress_report?" + "class_id="
				+ classroom_identifier + "&term_id=" + term_id + "&category="
				+ Uri.encode(category) + "&type=" + type;
		// Subject is always appended after Submit, because Submit already required a listed
		// subject.
		if (listSubj.contains(spSubject.getText().toString()))
			urlParam += "&course_id="
					+ listOfSubjects.get(
							listSubj.indexOf(spSubject.getText().toString()))
							.getCourse_Identifier();
		// Student is optional; when the field holds text that is not a listed name, no student_id
		// is added and the request covers the whole classroom.
		if (listStudent.contains(spStudent.getText().toString()))
			urlParam += "&student_id="
					+ listOfStudent
							.get(listStudent.indexOf(spStudent.getText()
									.toString())).getStudent_Identifier();
		HashMap<String, String> map = new HashMap<>();
		map.put("url", Constant.URL + urlParam);
		// The response is handled in onSuccess below, which fills listOfData and draws the rows.
		new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true,
				getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String s) {
						try {
							JSONArray jarray = new JSONArray(s);
							// Each array element is a student with a "Courses" array, and each
							// course becomes its own row that copies the student-level fields, so
							// a student with 3 courses gives 3 rows that each carry Student_Name
							// and Total_Score.
							if (jarray.length() > 0) {
								for (int i = 0; i < jarray.length(); i++) {
									JSONObject objData = jarray
											.getJSONObject(i);
									JSONArray subArr = objData
											.getJSONArray("Courses");
									// A student whose Courses array is empty adds no rows.
									if (subArr.length() > 0) {
										for (int j = 0; j < subArr.length(); j++) {
											// This row map is separate from the request map built
											// earlier in getData.
											HashMap<String, String> map = new HashMap<>();
											JSONObject objC = subArr
													.getJSONObject(j);
											map.put("Student_Progress_Report_Line_Item_Identifier",
													objC.getString("Student_Progress_Report_Line_Item_Identifier"));
											map.put("Course_Identifier",
													objC.getString("Course_Identifier"));
											map.put("Calculated_Subject_Position",
													objC.getString("Calculated_Subject_Position"));
											map.put("Raw_Score_Value",
													objC.getString("Raw_Score_Value"));
											map.put("Raw_Score_Maximum_Value",
													objC.getString("Raw_Score_Maximum_Value"));
											map.put("Type",
													objC.getString("Type"));
											map.put("Category",
													objC.getString("Category"));
											map.put("Calculated_Total_Marks",
													objC.getString("Calculated_Total_Marks"));
											map.put("Calculated_Letter_Grade",
													objC.getString("Calculated_Letter_Grade"));
											map.put("National_Grade_Score",
													objC.getString("National_Grade_Score"));
											map.put("Calculated_Class_Average",
													objC.getString("Calculated_Class_Average"));
											map.put("Teacher_Remark",
													objC.getString("Teacher_Remark"));
											map.put("Teacher_Name",
													objC.getString("Teacher_Name"));
											map.put("Course_Name",
													objC.getString("Course_Name"));
											map.put("Classroom_Identifier",
													objData.getString("Classroom_Identifier"));
											map.put("Class",
													objData.getString("Class"));
											map.put("Classroom_Ranking",
													objData.getString("Classroom_Ranking"));
											map.put("Total_Classroom_Students",
													objData.getString("Total_Classroom_Students"));
											map.put("Total_Score",
													objData.getString("Total_Score"));
											map.put("Progress_Report_Identifier",
													objData.getString("Progress_Report_Identifier"));
											map.put("Head_Principal_Remark",
													objData.getString("Head_Principal_Remark"));
											map.put("Conduct",
													objData.getString("Conduct"));
											map.put("School_Term_Identifier",
													objData.getString("School_Term_Identifier"));
											map.put("Student_Identifier",
													objData.getString("Student_Identifier"));
											map.put("Comments",
													objData.getString("Comments"));
											map.put("Attitude",
													objData.getString("Attitude"));
											map.put("Interest",
													objData.getString("Interest"));
											map.put("Student_Name",
													objData.getString("Student_Name"));
											map.put("Grading_Scale_Type",
													objData.getString("Grading_Scale_Type"));
											map.put("Term_Name",
													objData.getString("Term_Name"));
											map.put("Created_Datetime",
													objData.getString("Created_Datetime"));
											// New rows start unchecked whatever the state of
											// chkAll.
											map.put("ischecked", "false");
											listOfData.add(map);
										}
									}
								}
							} else {
								displayMessage(getString(R.string.fail_record));
							}
							// Rows are drawn only if at least one course was parsed, so a
							// non-empty response whose students all lack courses still ends in the
							// no-record message.
							if (listOfData.size() > 0) {
								setData();
							} else {
								displayMessage(getString(R.string.fail_record));
							}
						} catch (Exception e) {
							e.printStackTrace();
							displayMessage(s);
						}
					}

					@Override
					public void onFailed(String status) {
						displayErrorAlert(status);
					}
				});

	}

	/**
	 * Redraws every row from listOfData after a load, a sort or a select-all; each row's tag is
	 * its list index at draw time, which stays correct because every reorder ends with a redraw.
	 */
	private void setData() {
		llayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < listOfData.size(); i++) {
			final View view = inflater.inflate(R.layout.rowreviewprogressreport,
					llayout, false);
			view.setTag(i);
			HashMap<String, String> map = listOfData.get(i);
			CheckBox box = (CheckBox) view.findViewById(R.id.chkbox);
			TextView tvStudent = (TextView) view.findViewById(R.id.tvstudent); // Student_Name
			TextView tvSubject = (TextView) view.findViewById(R.id.tvsubject); // Calculated_Total_Marks
			TextView tvGrade = (TextView) view.findViewById(R.id.tvgrade); // Calculated_Subject_Position
			tvStudent.setText(map.get("Student_Name"));
			tvGrade.setText(getTextDesk(map.get("Calculated_Subject_Position")));
			tvSubject.setText(getTextDesk(map.get("Calculated_Total_Marks")));
			// The checkbox state is restored from the map flag, so checks survive redraws after
			// sorting.
			if (getText(map.get("ischecked")).equalsIgnoreCase("true")) {
				box.setChecked(true);
			} else {
				box.setChecked(false);
			}

			// Unchecking one row also unchecks chkAll; checking a row never ticks chkAll, even
			// when every row is then checked.
			box.setOnClickListener(v -> {
				int pos = (int) view.getTag();
				if (box.isChecked()) {
					listOfData.get(pos).put("ischecked", "true");
				} else {
					listOfData.get(pos).put("ischecked", "false");
					chkAll.setChecked(false);
				}
			});
			// A row click opens the editor with that row's whole map; the edit permission is read
			// at click time, not when the row is drawn.
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (pref.getPERMISSION_EDITPROGRESSREPORT()) {
						int pos = (int) view.getTag();
						HashMap<String, String> map = listOfData.get(pos);
						Bundle b = new Bundle();
						b.putSerializable("map", map);
						EditProgressReport frag = new EditProgressReport();
						// The report identifier is set on a static field of the editor before the
						// editor fragment is committed.
						EditProgressReport.strID = map.get("Progress_Report_Identifier");
						frag.setArguments(b);
						mCommitCallback.onFragmentCommit(frag, true);
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.permissionmsg));
					}
				}
			});

			llayout.addView(view);
		}
	}

	private void deleteReports(List<String> list) {
	}

	/**
	 * Posts the calculation request for the selected term, classroom and category; the identifiers
	 * are sent as integers, so a non-numeric identifier throws here, the catch at the end swallows
	 * it, and no request is sent.
	 */
	private void calculateReport() {
		try {
			JSONObject objData = new JSONObject();
			objData.put("School_Term_Identifier",
					Integer.valueOf(listOfSchoolTerm.get(
							listTerm.indexOf(spSchoolTerm.getText().toString()))
							.get("School_Term_Identifier")));
			objData.put("Classroom_Identifier",
					Integer.valueOf(listOfClassroom.get(
							listClass.indexOf(spClassroom.getText().toString()))
							.getClassroom_identifier()));
			objData.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
			// Category is sent as its displayed text, which is the Grade_Category_Name that
			// getData reads from the same list.
			objData.put("Category", spCategory.getText().toString());
			objData.put("Activity_Log_Data", userActivityLog(pref.getUserId(),
					"Progress Report", "Calculate Progress Report"));
			HashMap<String, String> map = new HashMap<>();
			map.put("url", Constant.URL + "student/progress_report_main");
			map.put("body", objData.toString());
			new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true,
					getString(R.string.loading),
					new ParseController.AsyncTaskCompleteListener() {

						@Override
						public void onSuccess(String s) {
							try {
								JSONObject obj = new JSONObject(s);
								// The success alert appears only for this exact message, ignoring
								// case; any other JSON message shows nothing, and a non-JSON reply
								// or one without "message" shows the raw text through the catch.
								if (obj.getString("message").equalsIgnoreCase(
										"Stored procedure executed.")) {
									Utils.showAlert(
											getActivity(),
											"Success",
											"Report has been calculated successfully.");
								}
							} catch (Exception e) {
								displaySuccessAlert(s);
								e.printStackTrace();
							}
							// Reloads the table with the current selections after every reply that
							// reaches onSuccess, whatever its message.
							getData();
						}

						@Override
						public void onFailed(String status) {
							displayErrorAlert(status);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads classrooms from the cached JSON; an empty array shows a toast, and a malformed cache
	 * or a missing key shows the error toast and leaves the list empty.
	 */
	private void getClassroom() {
		listOfClassroom.clear();
		try {
			JSONArray jarray = new JSONArray(pref.getClassroomCache());
			if (jarray.length() > 0) {
				for (int i = 0; i < jarray.length(); i++) {
					JSONObject json_data = jarray.getJSONObject(i);
					ClassRoom c = new ClassRoom();
					c.setClassroom_identifier(json_data.getString("Classroom_Identifier"));
					c.setClassroom_Name(json_data.getString("Classroom_Name"));
					c.setGrade_level(json_data.getString("Grade_Level"));
					listOfClassroom.add(c);
				}
			} else {
				Utils.showToast(getActivity(), getString(R.string.fail_classroom));
			}
			if (listOfClassroom.size() > 0)
				setClassroom();
		} catch (Exception e) {
			e.printStackTrace();
			Utils.showToast(getActivity(), getString(R.string.error));
		}
	}

	/**
	 * Sorts by name before building listClass so that the two lists stay index-aligned; choosing a
	 * classroom then loads its categories from the server and its students locally.
	 */
	private void setClassroom() {
		Collections.sort(listOfClassroom, new Comparator<ClassRoom>() {

			@Override
			public int compare(ClassRoom o1, ClassRoom o2) {
				return o1.getClassroom_Name().compareTo(o2.getClassroom_Name());
			}
		});
		listClass.clear();
		for (ClassRoom c : listOfClassroom)
			listClass.add(c.getClassroom_Name());
		spClassroom.setAdapter(spinnerAdap2(listClass));
		spClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				// The position argument is not used; the chosen text is looked up in listClass, so
				// with two classrooms of the same name indexOf always returns the first one.
				if (listClass.contains(spClassroom.getText().toString())) {
					int pos = listClass.indexOf(spClassroom.getText()
							.toString());
					String gradelevel = listOfClassroom.get(pos).getGrade_level();
					String classroomID = listOfClassroom.get(pos).getClassroom_identifier();
					getCategory(gradelevel);
					getStudent(classroomID);
				}
			}
		});
	}

	/**
	 * Terms are not sorted, so listTerm keeps the order of the cache.
	 */
	private void getSchoolTerm() {
		listOfSchoolTerm.clear();
		try {
			JSONArray jarray = new JSONArray(pref.getTermCache());
			if (jarray.length() > 0) {
				for (int i = 0; i < jarray.length(); i++) {
					HashMap<String, String> map = new HashMap<>();
					JSONObject json_data = jarray.getJSONObject(i);
					map.put("School_Term_Identifier",
							json_data.getString("School_Term_Identifier"));
					map.put("Begin_Date", json_data.getString("Begin_Date"));
					map.put("End_Date", json_data.getString("End_Date"));
					map.put("Term_Name", json_data.getString("Term_Name"));
					map.put("Current_Term_Indicator",
							json_data.getString("Current_Term_Indicator"));
					listOfSchoolTerm.add(map);
				}
			} else {
				Utils.showToast(getActivity(), getString(R.string.fail_term));
			}
			if (listOfSchoolTerm.size() > 0)
				setSchoolTerm();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setSchoolTerm() {
		listTerm.clear();
		for (HashMap<String, String> map : listOfSchoolTerm)
			listTerm.add(map.get("Term_Name"));
		spSchoolTerm.setAdapter(spinnerAdap2(listTerm));
		// getCurrentTermIndex is given the same list listTerm was built from, so its result
		// indexes listTerm directly.
		spSchoolTerm.setText(listTerm
				.get(getCurrentTermIndex(listOfSchoolTerm)));
	}

	/**
	 * Resets the student dropdown to the placeholder array and empties both student lists before
	 * reloading, so a student from the previous classroom no longer matches.
	 */
	private void getStudent(String $classroomID) {
		listOfStudent.clear();
		listStudent.clear();
		spStudent.setAdapter(spinnerAdap(strStudent));
		try {
			listOfStudent.clear();
			// Student.getStudentClassroom supplies a JSON array string of the students in the
			// given classroom.
			JSONArray jarray = new JSONArray(Student.getStudentClassroom($classroomID));
			if (jarray.length() > 0) {
				for (int i = 0; i < jarray.length(); i++) {
					Student s = new Student();
					JSONObject json_data = jarray.getJSONObject(i);
					s.setStudent_Identifier(json_data.getString("Student_Identifier"));
					s.setFrist_Name(json_data.getString("Frist_Name"));
					s.setLast_Name(json_data.getString("Last_Name"));
					s.setMiddle_Name(json_data.getString("Middle_Name"));
					s.setClassroom_Identifier(json_data.getString("Classroom_Identifier"));
					listOfStudent.add(s);
				}
			} else
				displayMessage(getString(R.string.fail_student));
			if (listOfStudent.size() > 0)
				setStudent();
		} catch (Exception e) {
			e.printStackTrace();
			displayMessage(getString(R.string.error));
		}
	}

	/**
	 * Sorts by first name only; the display text is first and last name, so two students with the
	 * same full name resolve to the first one.
	 */
	private void setStudent() {
		Collections.sort(listOfStudent, new Comparator<Student>() {

			@Override
			public int compare(Student o1, Student o2) {
				return o1.getFrist_Name().compareTo(o2.getFrist_Name());
			}
		});
		listStudent.clear();
		for (Student s : listOfStudent)
			listStudent.add(s.getFrist_Name() + " " + s.getLast_Name());
		spStudent.setAdapter(spinnerAdap2(listStudent));
		// The index from the previous pick is reused as the list position after the list is
		// rebuilt.
		if (studentIndex > 0)
			spStudent.setListSelection(studentIndex);
		spStudent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				studentIndex = listStudent.indexOf(spStudent.getText()
						.toString());
			}
		});
	}

	/**
	 * Course identifiers are read with getInt, unlike the string identifiers used for classrooms
	 * and terms.
	 */
	private void getSubjects() {
		listOfSubjects.clear();
		try {
			JSONArray jarray = new JSONArray(pref.getCOURSECACHE());
			if (jarray.length() > 0) {
				for (int i = 0; i < jarray.length(); i++) {
					Course c = new Course();
					JSONObject json_data = jarray.getJSONObject(i);
					c.setCourse_Identifier(json_data.getInt("Course_Identifier"));
					c.setName(json_data.getString("Name"));
					listOfSubjects.add(c);
				}
			} else {
				Utils.showToast(getActivity(), getString(R.string.fail_course));
			}
			if (listOfSubjects.size() > 0)
				setSubjects();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setSubjects() {
		Collections.sort(listOfSubjects, new Comparator<Course>() {

			@Override
			public int compare(Course o1, Course o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
		listSubj.clear();
		for (Course c : listOfSubjects)
			listSubj.add(c.getName());
		spSubject.setAdapter(spinnerAdap2(listSubj));
	}

	/**
	 * Clears the category lists before the request, so the category check in Submit and Calculate
	 * fails until this classroom's categories arrive.
	 */
	private void getCategory(String grade_level) {
		listOfCategory.clear();
		listCate.clear();
		spCategory.setAdapter(spinnerAdap(strCate));
		HashMap<String, String> map = new HashMap<>();
		// Categories are filtered by the school id and the selected classroom's grade level.
		map.put("url", Constant.URL + "school/grade_category?"
				+ "school_id=" + pref.getSchoolId() + "&grade_level=" + grade_level);
		new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true,
				getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String s) {
						try {
							// Cleared again in the callback so the list holds only this response's
							// categories.
							listOfCategory.clear();
							JSONArray jarray = new JSONArray(s);
							if (jarray.length() > 0) {
								for (int i = 0; i < jarray.length(); i++) {
									HashMap<String, String> map = new HashMap<>();
									JSONObject json_data = jarray.getJSONObject(i);
									map.put("Grade_Category_Name", json_data.getString("Grade_Category_Name"));
									map.put("Grade_Category_Identifier", json_data.getString("Grade_Category_Identifier"));
									listOfCategory.add(map);
								}
							} else {
								displayMessage(getString(R.string.fail_grade_category));
							}
							if (listOfCategory.size() > 0)
								setCategory();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(String status) {
						displayErrorAlert(status);
					}
				});
	}

	/**
	 * Sorts by category name before building listCate so that listCate and listOfCategory stay
	 * index-aligned.
	 */
	private void setCategory() {
		Collections.sort(listOfCategory,
				new Comparator<HashMap<String, String>>() {

					@Override
					public int compare(HashMap<String, String> o1,
							HashMap<String, String> o2) {
						return o1.get("Grade_Category_Name").compareTo(
								o2.get("Grade_Category_Name"));
					}
				});
		listCate.clear();
		for (HashMap<String, String> map : listOfCategory)
			listCate.add(map.get("Grade_Category_Name"));
		spCategory.setAdapter(spinnerAdap2(listCate));
		if (cateIndex > 0)
			spCategory.setListSelection(cateIndex);
		spCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				cateIndex = listCate.indexOf(spCategory.getText().toString());
			}
		});
	}

	/**
	 * Sorts listOfData in place by a text field, with the direction taken from asc_desc; the
	 * caller redraws afterwards.
	 */
	private void sortStringData(final String strField) {
		Collections.sort(listOfData,
				new Comparator<HashMap<String, String>>() {

					@Override
					public int compare(HashMap<String, String> s1,
							HashMap<String, String> s2) {
						return Utils.sortString(s1.get(strField),
								s2.get(strField), asc_desc);
					}
				});
	}

	/**
	 * Sorts by a numeric field; each value goes through convertNullToZerp before Double.valueOf.
	 */
	private void sortNumber(final String strField) {
		Collections.sort(listOfData,
				new Comparator<HashMap<String, String>>() {

					@Override
					public int compare(HashMap<String, String> o1,
							HashMap<String, String> o2) {
						return Utils.sortDouble(
								Double.valueOf(convertNullToZerp(o1.get(strField))),
								Double.valueOf(convertNullToZerp(o2.get(strField))), asc_desc);
					}
				});
	}

	/**
	 * The direction flag is shared by all headers: with asc_desc true, clicking Student sorts with
	 * true and flips it, so a following click on Position sorts with false.
	 */
	private View.OnClickListener sortListner = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (listOfData.size() > 0) {
				switch (v.getId()) {
				case R.id.tvstudent:
					sortStringData("Student_Name");
					break;
				case R.id.tvposition:
					sortNumber("Calculated_Subject_Position");
					break;
				case R.id.tvtotalmarks:
					sortNumber("Calculated_Total_Marks");
					break;
				}
				// Flipped after sorting, so the first click uses the starting value and a second
				// click on the same header reverses the order.
				asc_desc = !asc_desc;
				setData();
			}
		}
	};
}
