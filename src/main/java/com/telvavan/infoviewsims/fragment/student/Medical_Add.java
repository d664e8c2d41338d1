/*
 * A fragment that records a student medical incident through a sequence of panels in one layout:
 * pick a student, tick health conditions, enter a temperature, tick treatments, say whether a
 * hospital was visited, give hospital details if so, then enter a date and details and submit.
 * Each step method hides the previous panel, shows its own, and rebinds that panel's buttons, so a
 * step's listeners are fixed when the step is entered. The selections and the student id are kept
 * in fields that live across steps. On submit they are turned into one JSON body and posted to the
 * student/medical_history endpoint. Condition and treatment choices come from two GET requests
 * started in onCreateView.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckedTextView;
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
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Employee;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only onCreateView and the private step methods drive this fragment. Navigation state lives in
 * instance fields, not in the back stack.
 */
public class Medical_Add extends BaseFragment {
	private LinearLayout llSelectStudent, llHealthCenter, llSubmit, llQuest, llTemp,llstudents,llmedics;
	private RelativeLayout llMedical;
	private ImageView imgMedBack, imgMedNext, imgTNext, imgTback, imgHealthBack, imgHealthNext, imgBack,ClassdropImg,cal,studDropImg;
	private EditText lastName, firstName, middleName,HosName,HosContact,DocName,DocContact,RecMedi,IssDate,edtDetails,edtTemp,edtSearchStudent;
	/**
	 * classID is set when a classroom is picked and feeds setStudent. id is the chosen student's
	 * Student_Identifier, sent as that key on submit; it stays empty until a student is chosen.
	 */
	private String classID = "", id = "";
	private String[] class_List, stud_List;
	private UserPreference pref;
	/**
	 * Set by the yes/no buttons in setHealthQuest. It decides whether the hospital fields go into
	 * the JSON and where the back button on the submit panel leads.
	 */
	private boolean showHealthCenter = false;
	private Button submit,btnno,btnyes;
	private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> listOfStudent = new ArrayList<HashMap<String, String>>();
	/**
	 * listClassStudents and listStudent are filled in lockstep by setStudent, so index i in one
	 * matches index i in the other. listOfStudent holds every distinct student and backs the
	 * free-text search.
	 */
	private ArrayList<HashMap<String, String>> listClassStudents = new ArrayList<HashMap<String, String>>();
	/**
	 * Built once, when the fragment instance is created, from the current static branch list.
	 */
	private ArrayList<HashMap<String, String>> listOfEmployee = new  ArrayList<HashMap<String, String>>(Employee.filterBranch(SchoolBranch.listOfBranch));
	private ArrayList<HashMap<String, String>> arraylist = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> listOfMedicalContions = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> listOfActionTaken = new ArrayList<HashMap<String, String>>();
	private AutoCompleteTextView classroom, student, spRecordBy;
	private List<String> listClassroom = new ArrayList<String>();
	private List<String> listStudent = new ArrayList<String>();
	private List<String> listEmployee = new  ArrayList<String>(Employee.listEmployee);
	/**
	 * Names of the ticked conditions and treatments. These are the exact strings joined into
	 * Health_Issue and Action_Taken. Each add is guarded, so a name appears at most once.
	 */
	private List<String> medicalCondition = new ArrayList<String>();
	private List<String> actionTaken = new ArrayList<String>();
	/**
	 * Tells imgMedNext and imgMedBack which step the shared llMedical panel is showing:
	 * "MedicalCondition" or "ActionTaken".
	 */
	private String medAction = "";
	private TextView tvMedicQuestion, tvTempQuest, tvHealthQuest, tvHosQuestion;
	private RelativeLayout relRecord;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Loading order matters. initUI must bind the views before setClassroom sets the classroom
		// adapter. The two network fetches fill their lists asynchronously, after the view is
		// returned.
		final View view = inflater.inflate(R.layout.medical_history_input,
				container, false);
		view.setBackgroundColor(Color.WHITE);
		setTitle(getString(R.string.stud_med_entry));
		pref = new UserPreference(getActivity());
		initUI(view);
		setClassroom();
		getStudent();
		getSchoolMedicalConditions();
		getMedicalActionTaken();
		return view;
	}

	/**
	 * Binds every panel of the wizard once. It then wires the dropdowns and the date picker and
	 * opens the first step.
	 */
	private void initUI(View view) {
		llSelectStudent = (LinearLayout) view.findViewById(R.id.llselectstudents);
		llMedical = (RelativeLayout) view.findViewById(R.id.llmedical);
		llHealthCenter = (LinearLayout) view.findViewById(R.id.llhealthcenter);
		llSubmit = (LinearLayout) view.findViewById(R.id.llsubmit);
		llQuest = (LinearLayout) view.findViewById(R.id.llquest);
		llTemp = (LinearLayout) view.findViewById(R.id.lltemp);
		llstudents = (LinearLayout) view.findViewById(R.id.llayout);
		classroom = (AutoCompleteTextView) view.findViewById(R.id.classdropdown);
		student = (AutoCompleteTextView) view.findViewById(R.id.studdropdown);
		ClassdropImg = (ImageView) view.findViewById(R.id.imgCdrop);
		studDropImg = (ImageView) view.findViewById(R.id.imgSdrop);
		edtSearchStudent = (EditText) view.findViewById(R.id.edtsearch);

		llmedics = (LinearLayout) view.findViewById(R.id.llayout2);
		tvMedicQuestion = (TextView) view.findViewById(R.id.tvmedicquestion);
		imgMedBack = (ImageView) view.findViewById(R.id.imgmedback);
		imgMedNext = (ImageView) view.findViewById(R.id.imgmednext);
		edtTemp = (EditText) view.findViewById(R.id.edttemp);
		imgTback = (ImageView) view.findViewById(R.id.imgtback);
		imgTNext = (ImageView) view.findViewById(R.id.imgtnext);
		tvTempQuest = (TextView) view.findViewById(R.id.tvtempquest);
		tvHealthQuest = (TextView) view.findViewById(R.id.tvhealthquest);
		tvHosQuestion = (TextView) view.findViewById(R.id.tvhosquestion);
		btnno = (Button) view.findViewById(R.id.btnno);
		btnyes = (Button) view.findViewById(R.id.btnyes);
		HosName = (EditText) view.findViewById(R.id.HosName);
		HosContact = (EditText) view.findViewById(R.id.HosContact);
		DocName = (EditText) view.findViewById(R.id.DocName);
		DocContact = (EditText) view.findViewById(R.id.DocContact);
		RecMedi = (EditText) view.findViewById(R.id.RecMedi);
		imgHealthBack = (ImageView) view.findViewById(R.id.imghback);
		imgHealthNext = (ImageView) view.findViewById(R.id.imghnext);
		imgBack = (ImageView) view.findViewById(R.id.imgback);
		IssDate = (EditText) view.findViewById(R.id.IssDate);
		submit = (Button) view.findViewById(R.id.submit_data);
		edtDetails = (EditText) view.findViewById(R.id.etdetails);
		cal = (ImageView) view.findViewById(R.id.imgIssDate);
		spRecordBy = (AutoCompleteTextView) view.findViewById(R.id.sprecordby);
		relRecord = (RelativeLayout) view.findViewById(R.id.rel);
		ImageView recordByImg = (ImageView) view.findViewById(R.id.imgrecordby);

		class_List = getResources().getStringArray(R.array.classroom);
		stud_List = getResources().getStringArray(R.array.studentarray);
		// The list objects are passed by reference. Filling listClassroom and listStudent later,
		// in setClassroom and setStudent, changes the same instances these calls already hold.
		setDropdownFilter(spRecordBy, recordByImg, listEmployee);
		setDropdownFilter(student, studDropImg, listStudent);
		setDropdownFilter(classroom, ClassdropImg, listClassroom);
		spRecordBy.setAdapter(spinnerAdap2(listEmployee));
		// The picker writes the chosen date into IssDate. submit later checks that text with
		// Utils.chkUIDateIsValid.
		cal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerFragment newFragment = new DatePickerFragment();
				newFragment.setEditTextToDisplay(IssDate);
				newFragment.show(getChildFragmentManager(), null);
			}
		});
		setSelectStudent();
	}

	/**
	 * Shows the student-selection panel. There are two routes to a student: the classroom/student
	 * dropdowns, or the search box over all students.
	 */
	private void setSelectStudent() {
		llSelectStudent.setVisibility(View.VISIBLE);
		// The student is resolved from the field text, not the position. indexOf takes the first
		// match, and the same index is used in listClassStudents because both lists are built
		// together.
		student.setOnItemClickListener((parent, view1, position, id) -> {
			if (listStudent.contains(student.getText().toString())) {
				int index = listStudent.indexOf(student.getText().toString());
				Medical_Add.this.id = listClassStudents.get(index).get("Student_Identifier");
				setMedicalCondition();
			}
		});

		// Each edit rebuilds the result rows from scratch in afterTextChanged. The other two
		// callbacks are left empty.
		edtSearchStudent.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				searchStudent(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});
	}

	/**
	 * Does a case-insensitive substring match on the composed "name" of every entry in
	 * listOfStudent. An empty query matches every student, because contains("") is true. No match
	 * leaves the result area empty.
	 */
	private void searchStudent(String value) {
		llstudents.removeAllViews();
		ArrayList<HashMap<String, String>> listStudents = new ArrayList<HashMap<String, String>>();
		for(HashMap<String, String> map : listOfStudent) {
			if(getText(map.get("name")).toLowerCase().contains(value.toLowerCase())) {
				listStudents.add(map);
			}
		}
		if(listStudents.size()>0) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			// Each row's tag is its index in the filtered listStudents, not in listOfStudent. The
			// click handler reads the identifier back from that filtered list.
			for(int i=0; i<listStudents.size(); i++) {
				View view = inflater.inflate(R.layout.row_search_fragment, llstudents, false);
				view.setTag(i);
				HashMap<String, String> map = listStudents.get(i);
				TextView stud = (TextView) view.findViewById(R.id.tvsearch);
				stud.setText(map.get("name"));
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Utils.hideSoftKeyboard(getActivity(), view);
						// The tag was set as an int and comes back autoboxed, so the cast unboxes
						// it. For example, the third row clicked gives pos 2 →
						// listStudents.get(2).
						int pos = (int) view.getTag();
						id = listStudents.get(pos).get("Student_Identifier");
						student.setText(listStudents.get(pos).get("name"));
						setMedicalCondition();
					}
				});
				llstudents.addView(view);
			}
		}
	}

	/**
	 * The first time the shared llMedical panel is used: it lists every loaded health condition as
	 * a checkable row. Rows are rebuilt on every entry, and ticks already in medicalCondition are
	 * restored, so going back and forth keeps the choices. If the condition fetch has not returned
	 * yet, the list is empty.
	 */
	private void setMedicalCondition() {
		llSelectStudent.setVisibility(View.GONE);
		llMedical.setVisibility(View.VISIBLE);
		// Clears this panel's old rows, including treatment rows left by setActionTaken, before
		// adding the condition rows.
		llmedics.removeAllViews();
		medAction = "MedicalCondition";

		tvMedicQuestion.setText("What is wrong with " + student.getText().toString() + " ?");
		for (int i = 0; i < listOfMedicalContions.size(); i++) {
			HashMap<String, String> map = listOfMedicalContions.get(i);
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View view = inflater.inflate(R.layout.row_checked_textview, llmedics, false);
			view.setTag(i);
			CheckedTextView healthCondition = (CheckedTextView) view.findViewById(R.id.chktext);
			healthCondition.setText(map.get("Health_Condition"));
			if (medicalCondition.contains(map.get("Health_Condition"))) {
				healthCondition.setChecked(true);
			}
			// A CheckedTextView does not toggle itself here. The handler flips the check and keeps
			// medicalCondition in step, so the visible state and the list always agree.
			healthCondition.setOnClickListener(view1 -> {
				int pos = (int) view.getTag();
				HashMap<String, String> map1 = listOfMedicalContions.get(pos);

				if (healthCondition.isChecked()) {
					healthCondition.setChecked(false);
					medicalCondition.remove(map1.get("Health_Condition"));
				} else {
					healthCondition.setChecked(true);
					if (!medicalCondition.contains(map1.get("Health_Condition"))) {
						medicalCondition.add(map1.get("Health_Condition"));
					}
				}
			});
			llmedics.addView(view);
		}

		// These two handlers are set only here, yet they serve both uses of the panel, which is
		// why they branch on medAction. The next step needs at least one tick: at least one
		// condition leads to setTemp, and at least one treatment leads to setHealthQuest.
		imgMedNext.setOnClickListener(view -> {
			if (medAction.equalsIgnoreCase("MedicalCondition")) {
				if (medicalCondition.size() > 0) {
					setTemp();
				} else {
					Utils.showToast(getActivity(), "Select At Least One Health Condition");
				}
			} else  if (medAction.equalsIgnoreCase("ActionTaken")) {
				if (actionTaken.size() > 0) {
					setHealthQuest();
				} else {
					Utils.showToast(getActivity(), "Select At Least One Treatment");
				}
			}
		});

		// Back from conditions returns to student selection. Back from treatments returns to the
		// temperature step.
		imgMedBack.setOnClickListener(view -> {
			if (medAction.equalsIgnoreCase("MedicalCondition")) {
				llMedical.setVisibility(View.GONE);
				setSelectStudent();
			} else if (medAction.equalsIgnoreCase("ActionTaken")) {
				setTemp();
			}
		});
	}

	/**
	 * The temperature field has no check on it. Next goes on even when it is empty, and its raw
	 * text is sent as Student_Temperature.
	 */
	private void setTemp() {
		llMedical.setVisibility(View.GONE);
		llTemp.setVisibility(View.VISIBLE);
		tvTempQuest.setText("Enter " + student.getText().toString() + "'s temperature?");
		// Next and back both hide this panel first. The target step only makes its own panel
		// visible.
		imgTNext.setOnClickListener(view -> {
			llTemp.setVisibility(View.GONE);
			setActionTaken();
		});
		imgTback.setOnClickListener(view -> {
			llTemp.setVisibility(View.GONE);
			setMedicalCondition();
		});
	}

	/**
	 * Reuses llMedical and llmedics for treatments and sets medAction to "ActionTaken". The
	 * next/back handlers bound in setMedicalCondition then take the treatment branch. Ticks are
	 * restored from actionTaken in the same way as conditions.
	 */
	private void setActionTaken() {
		llMedical.setVisibility(View.VISIBLE);
		llmedics.removeAllViews();
		medAction = "ActionTaken";

		tvMedicQuestion.setText("What treatment is being given " + student.getText().toString() + " ?");

		for (int i = 0; i < listOfActionTaken.size(); i++) {
			HashMap<String, String> map = listOfActionTaken.get(i);
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View view = inflater.inflate(R.layout.row_checked_textview, llmedics, false);
			view.setTag(i);
			CheckedTextView treatmentName = (CheckedTextView) view.findViewById(R.id.chktext);
			treatmentName.setText(map.get("Medical_Treatment_Name"));
			if (actionTaken.contains(map.get("Medical_Treatment_Name"))) {
				treatmentName.setChecked(true);
			}
			// Keeps actionTaken in step with the check, exactly as the condition rows do.
			treatmentName.setOnClickListener(view1 -> {
				int pos = (int) view.getTag();
				HashMap<String, String> map1 = listOfActionTaken.get(pos);

				if (treatmentName.isChecked()) {
					treatmentName.setChecked(false);
					actionTaken.remove(map1.get("Medical_Treatment_Name"));
				} else {
					treatmentName.setChecked(true);
					if (!actionTaken.contains(map1.get("Medical_Treatment_Name"))) {
						actionTaken.add(map1.get("Medical_Treatment_Name"));
					}
				}
			});
			llmedics.addView(view);
		}
	}

	/**
	 * A yes answer sets showHealthCenter and opens the hospital form. A no answer clears it and
	 * goes straight to the submit panel.
	 */
	private void setHealthQuest() {
		llMedical.setVisibility(View.GONE);
		llQuest.setVisibility(View.VISIBLE);

		tvHosQuestion.setText("Did you take " + student.getText().toString() + " to the hospital?");

		btnyes.setOnClickListener(view -> {
			llQuest.setVisibility(View.GONE);
			showHealthCenter = true;
			setHealthCenter();
		});
		btnno.setOnClickListener(view -> {
			llQuest.setVisibility(View.GONE);
			showHealthCenter = false;
			setSubmit();
		});
	}

	/**
	 * Both the hospital name and the contact must be non-blank to go on. Doctor and medication
	 * fields are optional, and they are sent only when showHealthCenter is true.
	 */
	private void setHealthCenter() {
		llQuest.setVisibility(View.GONE);
		llHealthCenter.setVisibility(View.VISIBLE);
		tvHealthQuest.setText("Which hospital did you take " + student.getText().toString() + " ?");
		imgHealthNext.setOnClickListener(view -> {
			// Checked in order, so when both fields are blank only the hospital-name message
			// appears.
			if (getText(HosName.getText().toString()).trim().length() == 0) {
				Utils.showToast(getActivity(), "Enter Hospital Visited");
			} else if (getText(HosContact.getText().toString()).trim().length() == 0) {
				Utils.showToast(getActivity(), "Enter Hospital Contact");
			} else {
				setSubmit();
			}
		});
		// Back leads to the treatment step, not to the yes/no question.
		imgHealthBack.setOnClickListener(view -> {
			llHealthCenter.setVisibility(View.GONE);
			setActionTaken();
		});
	}

	/**
	 * The final panel. relRecord is hidden, so the record-by dropdown plays no part in submission.
	 * Created_By and Updated_By come from the preference name.
	 */
	private void setSubmit() {
		llHealthCenter.setVisibility(View.GONE);
		llSubmit.setVisibility(View.VISIBLE);
		relRecord.setVisibility(View.GONE);

		// Back follows the earlier answer: to the hospital form if yes was chosen, otherwise to
		// treatments.
		imgBack.setOnClickListener(view -> {
			llSubmit.setVisibility(View.GONE);
			if (showHealthCenter) {
				setHealthCenter();
			} else {
				setActionTaken();
			}
		});

		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	/**
	 * A last check before the upload. The student text must be non-blank, and IssDate must pass
	 * the app's date check. On failure a toast is shown and focus moves to the offending field.
	 */
	private void submit() {
		if (student.getText().toString().trim().length() == 0) {
			Utils.showToast(getActivity(), "Input Student Name");
			student.requestFocus();
		} else if (!Utils.chkUIDateIsValid(IssDate.getText().toString())) {
			Utils.showToast(getActivity(), getString(R.string.datevaliderror));
			IssDate.requestFocus();
		} else {
			sendDataToDB();
		}
	}

	/**
	 * Builds the JSON body from the fields and posts it.
	 */
	private void sendDataToDB() {
		try {
			StringBuilder healthCondition = new StringBuilder();
			// Joins the names with commas and no spaces. For example, Fever and Cough become
			// "Fever,Cough". The earlier next-step checks ensure at least one entry in each list.
			for (int i = 0; i < medicalCondition.size(); i++) {
				if (i == 0) {
					healthCondition.append(medicalCondition.get(i));
				} else {
					healthCondition.append(",").append(medicalCondition.get(i));
				}
			}

			StringBuilder actionTak = new StringBuilder();
			for (int i = 0; i < actionTaken.size(); i++) {
				if (i == 0) {
					actionTak.append(actionTaken.get(i));
				} else {
					actionTak.append(",").append(actionTaken.get(i));
				}
			}
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("Student_Identifier", id);
			jsonObject.put("Health_Issue", healthCondition.toString());
			jsonObject.put("Created_By", pref.getName());
			jsonObject.put("Action_Taken", actionTak.toString());
			jsonObject.put("Student_Temperature", edtTemp.getText().toString());
			jsonObject.put("Medical_Incident_Report", edtDetails.getText().toString());

			// Hospital and doctor keys are omitted entirely, not sent empty, when the no branch
			// was taken.
			if (showHealthCenter) {
				jsonObject.put("Recommended_Medication", RecMedi.getText().toString().trim());
				jsonObject.put("Hospital_Visited", HosName.getText().toString().trim());
				jsonObject.put("Hospital_Contact_Details", HosContact.getText().toString().trim());
				jsonObject.put("Doctor_Name",DocName.getText().toString().trim());
				jsonObject.put("Doctor_Number",DocContact.getText().toString().trim());
			}
			// The date is entered in the display format and changed by Utils.sendDateToApi before
			// it is sent.
			jsonObject.put("Date_Of_Issue", Utils.sendDateToApi(IssDate.getText().toString()));
			jsonObject.put("Updated_By", pref.getName());
			jsonObject.put("User_Identifier", pref.getUserId());
			// Exactly one of Teacher_Identifier or Staff_Identifier is sent. Any role other than
			// "Teacher", compared case-insensitively, counts as staff.
			if (pref.getTeacherStaff().equalsIgnoreCase("Teacher")) {
				jsonObject.put("Teacher_Identifier", pref.getTeacherStaffIdentifier());
			} else {
				jsonObject.put("Staff_Identifier", pref.getTeacherStaffIdentifier());
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("url", Constant.URL + "student/medical_history");
			map.put("body", jsonObject.toString());
			map.put("title", getString(R.string.stud_med_entry));
			// On success the fragment pops itself off the back stack before showing the alert. On
			// failure it stays open with all entries kept, so the user can submit again.
			new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, "loading...", new ParseController.AsyncTaskCompleteListener() {
				@Override
				public void onSuccess(String response) {
					getActivity().getSupportFragmentManager().popBackStack();
					displaySuccessAlert(response);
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
	 * Loads every distinct student from the static Student.distinctStudentJSONArray into
	 * listOfStudent for the search box. getString throws on a missing key, and the catch then ends
	 * the loop, so earlier rows are kept.
	 */
	private void getStudent() {
		listOfStudent.clear();
		listClassStudents.clear();
		String data = Student.distinctStudentJSONArray.toString();
		try {
			JSONArray json_array = new JSONArray(data);
			if (json_array.length() > 0) {
				for (int i = 0; i < json_array.length(); i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					JSONObject json_data = json_array.getJSONObject(i);
					map.put("Frist_Name", json_data.getString("Frist_Name"));
					map.put("Last_Name", json_data.getString("Last_Name"));
					map.put("Middle_Name",json_data.getString("Middle_Name"));
					map.put("Person_Identifier",json_data.getString("Person_Identifier"));
					map.put("Student_Identifier",json_data.getString("Student_Identifier"));
					map.put("Status", json_data.getString("Status"));
					map.put("Gender", json_data.getString("Gender"));
					map.put("Classroom_Name", json_data.getString("Classroom_Name"));
					map.put("Classroom_Identifier",json_data.getString("Classroom_Identifier"));
					map.put("School_Generated_Identifier",json_data.getString("School_Generated_Id"));
					// A JSON null name part reads as the text "null" and is stripped. For example,
					// "Ada null Obi" becomes "Ada  Obi", with two spaces.
					String studentName = (map.get("Frist_Name") + " " + map.get("Middle_Name") + " " + map.get("Last_Name")).replace("null", "");
					map.put("name", studentName);
					listOfStudent.add(map);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Fills the classroom dropdown only when the preference holds at least one classroom.
	 * Otherwise the dropdown stays empty and students can be found only by search.
	 */
	private void setClassroom() {
		if (pref.getListOfClassroom().size() > 0) {
			listOfClassroom.clear();
			listClassroom.clear();
			// The names are added in the same order as this copy, so index i of listClassroom is
			// the classroom at index i of listOfClassroom.
			listOfClassroom = new ArrayList<HashMap<String, String>>(ClassRoom.listOfClassroom);
			for (HashMap<String, String> map : listOfClassroom) {
				listClassroom.add(map.get("Classroom_Name"));
			}
			classroom.setAdapter(spinnerAdap2(listClassroom));
			classroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Matches by the displayed name. With duplicate names, indexOf picks the first
					// classroom that has that name.
					if (listClassroom.contains(classroom.getText().toString())) {
						int index = listClassroom.indexOf(classroom.getText().toString());
						classID = listOfClassroom.get(index).get("Classroom_Identifier");
						setStudent();
					}
				}
			});
		}
	}

	/**
	 * Fetches the school's medical conditions with enrollment_ind=0 into listOfMedicalContions.
	 * The list is cleared at once, and rows are added only when the response parses.
	 */
	private void getSchoolMedicalConditions() {
		listOfMedicalContions.clear();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("url", Constant.URL + "medical_condition?school_id=" + pref.getSchoolId() + "&enrollment_ind=0");
		map.put("apiName", "getMedicCondition");

		new ParseController(getActivity(), ParseController.HttpMethod.GET,
				map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONArray json_array = new JSONArray(response);
					// Each element needs all five keys. A missing key throws, and the catch keeps
					// only the rows parsed before it.
					for (int i = 0; i < json_array.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						JSONObject json_data = json_array.getJSONObject(i);
						map.put("Medical_Condition_Identifier",
								json_data.getString("Medical_Condition_Identifier"));
						map.put("Health_Condition", json_data.getString("Health_Condition"));
						map.put("Medical_Condition_Type",
								json_data.getString("Medical_Condition_Type"));
						map.put("School_Identifier", json_data.getString("School_Identifier"));
						map.put("Created_User_Identifier",
								json_data.getString("Created_User_Identifier"));
						listOfMedicalContions.add(map);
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
	}

	/**
	 * Fetches the school's medical treatments into listOfActionTaken for the treatment step. Its
	 * clearing and parsing behave as in the condition fetch.
	 */
	private void getMedicalActionTaken() {
		listOfActionTaken.clear();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("url", Constant.URL + "school_medical_treatment?school_id=" + pref.getSchoolId());
		map.put("apiName", "getSchoolMedicalTreatment");

		new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONArray json_array = new JSONArray(response);
					for (int i = 0; i < json_array.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						JSONObject json_data = json_array.getJSONObject(i);
						map.put("School_Medical_Treatment_Identifier", json_data.getString("School_Medical_Treatment_Identifier"));
						map.put("Medical_Treatment_List_Identifier", json_data.getString("Medical_Treatment_List_Identifier"));
						map.put("Medical_Treatment_Name", json_data.getString("Medical_Treatment_Name"));
						map.put("Medical_Treatment_Description", json_data.getString("Medical_Treatment_Description"));
						map.put("School_Identifier", json_data.getString("School_Identifier"));
						map.put("Created_User_Identifier", json_data.getString("Created_User_Identifier"));
						listOfActionTaken.add(map);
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
	}

	private void getMedicalMedication() {
		ArrayList<HashMap<String, String>> listOfMedicalMedication = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("url", Constant.URL + "school_medical_medication?school_id="+ pref.getSchoolId());
		map.put("apiName", "getSchoolMedicalMedication");

		new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONArray json_array = new JSONArray(response);
					for (int i = 0; i < json_array.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						JSONObject json_data = json_array.getJSONObject(i);
						map.put("School_Medication_Identifier",
								json_data.getString("School_Medication_Identifier"));
						map.put("School_Medication_List_Identifier",
								json_data.getString("School_Medication_List_Identifier"));
						map.put("Medication_Name", json_data.getString("Medication_Name"));
						map.put("Medication_Decription",
								json_data.getString("Medication_Decription"));
						map.put("School_Identifier", json_data.getString("School_Identifier"));
						map.put("Created_User_Identifier",
								json_data.getString("Created_User_Identifier"));
						listOfMedicalMedication.add(map);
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
	}

  /**
   * Rebuilds the student dropdown for the chosen classID. It replaces both parallel lists, so an
   * index from the dropdown stays valid in listClassStudents.
   */
  private void setStudent() {
    listClassStudents.clear();
    listStudent.clear();

    // The data is taken from local student data for the class, with no network call.
    String data = Student.getStudentClassroom(classID);
    try {
		JSONArray json_array = new JSONArray(data);
		if (json_array.length() > 0) {
			for (int i = 0; i < json_array.length(); i++) {
				JSONObject json_data = json_array.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("Frist_Name", json_data.optString("Frist_Name"));
				map.put("Middle_Name", json_data.optString("Middle_Name"));
				map.put("Last_Name", json_data.optString("Last_Name"));
				map.put("Student_Identifier",json_data.optString("Student_Identifier"));
				// Uses optString, so a missing key gives "" rather than throwing. The name is
				// composed the same way as in getStudent, so both student lists show the same
				// text.
				String studentName = (map.get("Frist_Name") + " " + map.get("Middle_Name") + " " + map.get("Last_Name")).replace("null", "");
				map.put("name", studentName);
				listStudent.add(studentName);
				listClassStudents.add(map);
			}
		}
    } catch (Exception e) {
		e.printStackTrace();
    }
  }
}
