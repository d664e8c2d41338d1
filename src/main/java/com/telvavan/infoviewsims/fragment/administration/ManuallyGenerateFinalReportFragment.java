/*
 * Builds a screen where an administrator picks a school term, a classroom and a student, then
 * opens the final report details for that student. Classrooms and current terms come from cached
 * JSON in user preferences when that cache has entries, otherwise from GET requests; picking a
 * classroom fetches its students. Each spinner's backing list gets a placeholder at index 0, so
 * spinner positions index the lists directly and position 0 means nothing chosen. The submit
 * handler turns the three selections into report and assessment URLs and hands them to a details
 * fragment through the commit callback.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.report.finalreport.FinalReportDetailsFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.model.Teacher;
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

public class ManuallyGenerateFinalReportFragment extends BaseFragment {

	public static ManuallyGenerateFinalReportFragment newInstance() {
		return new ManuallyGenerateFinalReportFragment();
	}

	/**
	 * Bound in onCreateView and given new adapters by the set methods once data arrives, so each
	 * spinner's rows always match its current backing list.
	 */
	private Spinner spClassroom, spSchoolTerm, spStudent;

	/**
	 * Sorted by name and prefixed with a placeholder whose identifier is "0", so index i here
	 * matches spinner position i.
	 */
	private ArrayList<ClassRoom> listofClassRoom;
	private ArrayList<Course> listOfCourse;

	private UserPreference pref;
	
	private DatabaseHelper dbHelper;
	
	
	private ArrayList<Teacher> teacherObj;
	private ArrayList<Student> arrStudent = new ArrayList<>();
	/**
	 * Holds only terms flagged current, plus the placeholder that setSchoolTermSpinner inserts at
	 * index 0.
	 */
	private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
	/**
	 * Element 0 of each resource array becomes the hint row when a spinner's adapter is rebuilt.
	 */
	private String[] strClass, strStudent, strTerm;
	
	private ArrayList<HashMap<String, String>> listOfCategory = new ArrayList<HashMap<String, String>>();

	/**
	 * Runs after onCreateView, so the spinners already exist when getData fills them; the helper
	 * and preferences must be created before getData because it and the fill methods read them.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(getString(R.string.generalfinalreport));
		dbHelper=new DatabaseHelper(getActivity());
		pref = new UserPreference(getActivity());
		getData();
	}

	/**
	 * Each spinner first gets an adapter over its resource array, which shows the hint rows until
	 * the real data replaces them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.finalreport,container, false);
		RelativeLayout activity = (RelativeLayout) v.findViewById(R.id.hideshowkeyboard);

		// Set up touch listener for non-text box views to hide keyboard.
		Constant.setupUI(activity, getActivity());
		spSchoolTerm = (Spinner) v.findViewById(R.id.spschoolterm);
		spClassroom = (Spinner) v.findViewById(R.id.spclassroom);
		spStudent = (Spinner) v.findViewById(R.id.spstudent);
		
		strClass = getResources().getStringArray(R.array.classroom);
		strStudent = getResources().getStringArray(R.array.studentarray);
		strTerm = getResources().getStringArray(R.array.schoolterm);
		
		ArrayAdapter<String> adapterClass = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.classroom));
		adapterClass.setDropDownViewResource(R.layout.spinner_item);
		spClassroom.setAdapter(adapterClass);

		ArrayAdapter<String> adapterStudent = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.studentarray));
		adapterStudent.setDropDownViewResource(R.layout.spinner_item);
		spStudent.setAdapter(adapterStudent);
		
		ArrayAdapter<String> adapterTerm = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item,
				getResources().getStringArray(R.array.schoolterm));
		adapterTerm.setDropDownViewResource(R.layout.spinner_item);
		spSchoolTerm.setAdapter(adapterTerm);
	
		
		Button btnSubmit = (Button) v.findViewById(R.id.btnsubmit);

		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in term, classroom, student order and stop at the first spinner still
				// on its hint row at position 0.
				if (spSchoolTerm.getSelectedItemPosition() == 0) {

					Utils.showToast(getActivity(), "Select School Term");
				} else if (spClassroom.getSelectedItemPosition() == 0) {

					Utils.showToast(getActivity(), "Select Classroom");
				} else if (spStudent.getSelectedItemPosition() == 0) {

					Utils.showToast(getActivity(), "Select Student");
				} else {

					// Positions index straight into the lists because each has its placeholder at
					// 0. Integer.parseInt throws NumberFormatException if an identifier is not
					// numeric.
					int term_identfier = Integer.parseInt(listOfSchoolTerm.get(spSchoolTerm.getSelectedItemPosition()).get("School_Term_Identifier"));
					int class_identifier = Integer.parseInt(listofClassRoom.get(spClassroom.getSelectedItemPosition()).getClassroom_identifier());
					int person_identifier = Integer.parseInt(listofStudents.get(spStudent.getSelectedItemPosition()).get("Student_Identifier"));


					// For term 3, class 7 and student 12 the first URL ends in
					// student/final_report_detail?term_id=3&class_id=7&student_id=12 and the
					// second in child/assessment?term_id=3&class_id=7&assessment_type=final.
					Bundle bundle = new Bundle();
					bundle.putString("url",Constant.URL+"student/final_report_detail?" +
							"term_id="+term_identfier+"&" +
							"class_id="+class_identifier+"&" +
							"student_id="+person_identifier);
					bundle.putString("url2",Constant.URL+"child/assessment?term_id="+term_identfier+"&class_id="+class_identifier+"&assessment_type=final");
					bundle.putString("student",String.valueOf(person_identifier));
					
					FinalReportDetailsFragment detailsFragment = new FinalReportDetailsFragment();
					detailsFragment.setArguments(bundle);
					mCommitCallback.onFragmentCommit(detailsFragment, true);
				}
			}
		});

		spClassroom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {
				// Before classrooms load the list is null and selections are ignored; the
				// placeholder's identifier "0" also skips the fetch, including the selection
				// reported when a new adapter is set.
				if (listofClassRoom != null && listofClassRoom.size() != 0) {
					if (!listofClassRoom.get(position).getClassroom_identifier().equals("0"))
						StudentsCalls(listofClassRoom.get(spClassroom.getSelectedItemPosition()).getClassroom_identifier());

				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		return v;
	}

	/**
	 * Each cache is parsed as a JSON array; if the text does not parse, the exception is caught
	 * and that list gets neither cached data nor a request.
	 */
	private void getData() {

		// Classroom --

		Map<String, String> map1 = new HashMap<>();
		map1.put("url", Constant.URL + "classroom?school_id=" + pref.getSchoolId());


		try {
			JSONArray jsonArray = new JSONArray(pref.getClassroomCache());
			if (jsonArray.length() > 0)
				fillClassroom(pref.getClassroomCache());
			else {
				// Reached only when the cache is an empty array; the response goes through the
				// same fill path as cached data.
				new ParseController(getActivity(), ParseController.HttpMethod.GET, map1, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
					@Override
					public void onSuccess(String result) {
						fillClassroom(result);

					}

					@Override
					public void onFailed(String error) {
						displayErrorAlert(error);
					}
				});
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Terms follow the same rule: use the cache when it has entries, otherwise fetch. A failed
		// term request shows an error alert.
		try {
			JSONArray jsonArray = new JSONArray(pref.getTermCache());
			if (jsonArray.length() > 0)
				fillTerm(pref.getTermCache());
			else {



				Map<String, String> map = new HashMap<>();
				map.put("url", Constant.URL + "school_term?school_id=" + pref.getSchoolId());

				new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String result) {
						fillTerm(result);
					}

					@Override
					public void onFailed(String error) {
						displayErrorAlert(error);
					}
				});
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Replaces the classroom list with a fresh one from the JSON array. The finally block rebuilds
	 * the spinner even if parsing stops partway, so entries read before the error still appear; an
	 * empty array leaves the list empty and the spinner unchanged.
	 */
	private void fillClassroom(String result) {
		try {

			ClassRoom objClassroom;
			listofClassRoom = new ArrayList<>();

			JSONArray arrayClassRoom = new JSONArray(result);
			if (arrayClassRoom.length() > 0) {
				for (int i = 0; i < arrayClassRoom.length(); i++) {
					objClassroom = new ClassRoom();
					JSONObject classroomObj = arrayClassRoom.getJSONObject(i);
					objClassroom.setClassroom_Name(classroomObj.getString("Classroom_Name"));
					objClassroom.setClassroom_identifier(classroomObj.getString("Classroom_Identifier"));
					listofClassRoom.add(objClassroom);
				}

				// The database insert happens only for a non-empty array and only when the
				// preference allows caching.
				if (pref.getCacheDataAllow()) {
					dbHelper.insertClassrooms(listofClassRoom);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			setSpClassRoom();
		}
	}

	/**
	 * Keeps only entries whose Current_Term_Indicator is "1"; for three terms with indicators 0, 1
	 * and 0 the list ends with one term. getString throws on a missing key, which skips the
	 * spinner update and shows the failure toast.
	 */
	private void fillTerm(String result) {
		try {

			HashMap<String, String> obj;
			JSONArray array = new JSONArray(result);

			// The list is a long-lived field that setSchoolTermSpinner prepends to, so it must be
			// emptied before each refill.
			listOfSchoolTerm.clear();
			for (int i = 0; i < array.length(); i++) {

				JSONObject jsonObject = array.getJSONObject(i);

				if (jsonObject.getString("Current_Term_Indicator").equals("1")) {

					obj = new HashMap<>();
					obj.put("School_Term_Identifier", jsonObject.getString("School_Term_Identifier"));
					obj.put("Begin_Date", jsonObject.getString("Begin_Date"));
					obj.put("End_Date", jsonObject.getString("End_Date"));
					obj.put("Term_Name", jsonObject.getString("Term_Name"));
					obj.put("Note_Comment", jsonObject.getString("Note_Comment"));
					obj.put("Current_Term_Indicator", jsonObject.getString("Current_Term_Indicator"));

					listOfSchoolTerm.add(obj);

				}
			}
			setSchoolTermSpinner();

		} catch (Exception e) {
			Utils.showToast(getActivity(), getString(R.string.fail_term));
		}
	}
	private List<HashMap<String, String>> listofStudents = new ArrayList<>();
	/**
	 * Requests the students of one classroom with detail=1. On failure the old students are
	 * cleared and the spinner reset, so a student from the previous classroom cannot stay
	 * selected.
	 */
	public void StudentsCalls(String returnClassId) {

		Map<String, String> map1 = new HashMap<>();
		map1.put("url", Constant.URL + "student?class_id=" + returnClassId
				+ "&school_id=" + pref.getSchoolId() + "&detail=1");
		new ParseController(getActivity(), ParseController.HttpMethod.GET, map1, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

			@Override
			public void onSuccess(String result) {
				chkResponseStudentList(result);
			}

			@Override
			public void onFailed(String error) {
				listofStudents.clear();
				setSpStudent();
				displayErrorAlert(error);
			}
		});
	}

	/**
	 * Rebuilds listofStudents with one string map per JSON object. optString gives an empty string
	 * for a missing key, so later lookups of Frist_Name and Last_Name return text rather than
	 * null. A parse error leaves the list as filled so far and skips the spinner update.
	 */
	private void chkResponseStudentList(String result) {
		try {
			JSONArray arrayClassRoom = new JSONArray(result);
			listofStudents.clear();

			if (arrayClassRoom.length() > 0) {
				for (int i = 0; i < arrayClassRoom.length(); i++) {

					JSONObject studentObj = arrayClassRoom.optJSONObject(i);

					HashMap<String,String> objStu = new HashMap<>();
					objStu.put("Classroom_Name",studentObj.optString("Classroom_Name"));
					objStu.put("Student_Identifier",studentObj.optString("Student_Identifier"));
					objStu.put("Frist_Name",studentObj.optString("Frist_Name"));
					objStu.put("Last_Name",studentObj.optString("Last_Name"));
					objStu.put("Middle_Name",studentObj.optString("Middle_Name"));
					objStu.put("Last_Name",studentObj.optString("Last_Name"));
					objStu.put("Mobile_Phone_Number_1",studentObj.optString("Mobile_Phone_Number_1"));
					objStu.put("Email_Address_1",studentObj.optString("Email_Address_1"));
					objStu.put("Gender",studentObj.optString("Gender"));
					objStu.put("Date_Of_Birth",studentObj.optString("Date_Of_Birth"));
					objStu.put("Legal_Guardian_Relationship",studentObj.optString("Legal_Guardian_Relationship"));
					objStu.put("Person_Identifier",studentObj.optString("Person_Identifier"));
					objStu.put("Classroom_Identifier",studentObj.optString("Classroom_Identifier"));
					objStu.put("Status",studentObj.optString("Status"));
					objStu.put("Created_By",studentObj.optString("Created_By"));
					objStu.put("Created_Datetime",studentObj.optString("Created_Datetime"));
					objStu.put("Updated_By",studentObj.optString("Updated_By"));
					objStu.put("Updated_Datetime",studentObj.optString("Updated_Datetime"));
					objStu.put("Legal_Guardian_Identifier",studentObj.optString("Legal_Guardian_Identifier"));
					objStu.put("Course_Identifier",studentObj.optString("Course_Identifier"));
					objStu.put("Sport_Interest",studentObj.optString("Sport_Interest"));
					objStu.put("Music_Interest",studentObj.optString("Music_Interest"));
					objStu.put("Other_Interest_1",studentObj.optString("Other_Interest_1"));
					objStu.put("Other_Interest_2",studentObj.optString("Other_Interest_2"));
					objStu.put("Health_Needs",studentObj.optString("Health_Needs"));
					objStu.put("Health_Needs_Detail",studentObj.optString("Health_Needs_Detail"));
					objStu.put("Student_Image",studentObj.optString("Student_Image"));

					listofStudents.add(objStu);

				}
			}
			setSpStudent();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sorts by trimmed, lowercased name, so "  beta" comes after "Alpha", then inserts the
	 * placeholder into both the model list and the label list so their indices stay aligned.
	 */
	private void setSpClassRoom() {
		if (listofClassRoom != null && listofClassRoom.size() != 0) {

			Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {
				@Override
				public int compare(ClassRoom A, ClassRoom B) {
					return A.getClassroom_Name().toLowerCase().trim().compareTo(B.getClassroom_Name().toLowerCase().trim());
				}
			});
			List<String> roomList = new ArrayList<>();
			for (ClassRoom cl : listofClassRoom) {
				roomList.add(cl.getClassroom_Name());
			}

			// Placeholder entry keeps list indices aligned with the spinner's hint row.
			ClassRoom classroom = new ClassRoom();
			classroom.setClassroom_identifier("0");
			classroom.setSchool_identifier("0");
			classroom.setClassroom_Name("Select Classroom");

			listofClassRoom.add(0, classroom);
			// The visible hint text comes from the resource array, not from the placeholder's
			// name.
			roomList.add(0, strClass[0]);
			ArrayAdapter<String> adapterCOGradeLevel = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, roomList);
			adapterCOGradeLevel.setDropDownViewResource(R.layout.spinner_item);
			spClassroom.setAdapter(adapterCOGradeLevel);

		}
	}

	/**
	 * With terms, their names are shown after the hint row. With none, a placeholder is still
	 * inserted, so position 0 maps to identifier "0" and the submit check rejects it.
	 */
	private void setSchoolTermSpinner() {
		if (listOfSchoolTerm != null && listOfSchoolTerm.size() != 0) {

			List<String> schoolList = new ArrayList<>();
			for (HashMap<String, String> cl : listOfSchoolTerm) {
				schoolList.add(cl.get("Term_Name"));
			}

			HashMap<String, String> term = new HashMap<>();
			term.put("School_Term_Identifier", "0");
			term.put("Begin_Date", "");
			term.put("End_Date", "");
			term.put("Term_Name", "Select School Term");
			term.put("Note_Comment", "");
			term.put("Current_Term_Indicator", "");

			listOfSchoolTerm.add(0, term);
			schoolList.add(0, strTerm[0]);
			
			ArrayAdapter<String> adapterCOSchoolYear = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, schoolList);
			adapterCOSchoolYear.setDropDownViewResource(R.layout.spinner_item);
			spSchoolTerm.setAdapter(adapterCOSchoolYear);
		} else {

			HashMap<String, String> term = new HashMap<>();
			term.put("School_Term_Identifier", "0");
			term.put("Begin_Date", "");
			term.put("End_Date", "");
			term.put("Term_Name", "");
			term.put("Note_Comment", "");
			term.put("Current_Term_Indicator", "");

			listOfSchoolTerm.add(0, term);

			List<String> schoolList = new ArrayList<>();
			schoolList.add(0, strTerm[0]);
			ArrayAdapter<String> adapterCOSchoolYear = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, schoolList);
			adapterCOSchoolYear.setDropDownViewResource(R.layout.spinner_item);
			spSchoolTerm.setAdapter(adapterCOSchoolYear);
		}
	}

	/**
	 * Sorts students by first name, ignoring case and surrounding spaces, and labels each row with
	 * the first name and last name, such as "Ana Diaz". The placeholder map has no Frist_Name
	 * entry, so it is added only after sorting.
	 */
	private void setSpStudent() {
		if (listofStudents != null && listofStudents.size() != 0) {

			Collections.sort(listofStudents, new Comparator<HashMap<String, String>>() {
				@Override
				public int compare(HashMap<String, String> A, HashMap<String, String> B) {
					return A.get("Frist_Name").toLowerCase().trim().compareTo(B.get("Frist_Name").toLowerCase().trim());
				}
			});
			List<String> studentFullName = new ArrayList<>();
			for (HashMap<String,String> cl : listofStudents) {
				studentFullName.add(cl.get("Frist_Name")+" "+cl.get("Last_Name"));
			}

			HashMap<String,String> students = new HashMap<>();
			students.put("Student_Identifier","0");
			students.put("name","Select Student");

			listofStudents.add(0, students);
			studentFullName.add(0, strStudent[0]);
			ArrayAdapter<String> adapterCOGradeLevel = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, studentFullName);
			adapterCOGradeLevel.setDropDownViewResource(R.layout.spinner_item);
			spStudent.setAdapter(adapterCOGradeLevel);
		} else {
			// With no students the spinner falls back to the resource hint array, and the submit
			// check keeps rejecting position 0.
			ArrayAdapter<String> adapterStudent = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.studentarray));
			adapterStudent.setDropDownViewResource(R.layout.spinner_item);
			spStudent.setAdapter(adapterStudent);
		}
	}

}
