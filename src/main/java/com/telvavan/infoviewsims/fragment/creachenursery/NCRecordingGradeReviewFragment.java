/*
 * Lets a user pick a classroom, subject, optional grade category and a date range (typed in,
 * picked from a date dialog, or filled from a school term), then fetches matching grade records
 * and lists them as checkable rows sorted by student last name. The term, classroom and subject
 * spinners are filled from JSON cached in UserPreference. Choosing a classroom also loads that
 * grade level's categories and a two-column rating legend. Each lookup list gets a placeholder at
 * index 0, so a spinner position indexes its list directly. Tapping a row passes that record's
 * map, with the chosen classroom and subject added, to GradeReviewDialogFragment.
 */
package com.telvavan.infoviewsims.fragment.creachenursery;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.GradeReviewDialogFragment;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NCRecordingGradeReviewFragment extends BaseFragment {
	private Spinner spClassroom, spSubject, spCategory,spSchoolTerm;
	private String[] strCategory, strSubj,strClass,strTerm;
	private EditText etStartDate, etEndDate;
	private CheckBox chkSelectAll;
	private LinearLayout lLayout,llratings;
	private ArrayList<Course> listOfCourse;

	/**
	 * School terms from the term cache; once the spinner is built, index 0 holds a placeholder
	 * matching the spinner's prompt row.
	 */
	private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
	/**
	 * Classrooms sorted by name, with a placeholder inserted at index 0 so spinner positions line
	 * up with entries.
	 */
	private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<>();
	/**
	 * Grade categories for the selected classroom's grade level; rebuilt on each classroom
	 * selection and given a placeholder at index 0.
	 */
	private ArrayList<HashMap<String, String>> listOfCategory = new ArrayList<>();
	/**
	 * Fetched grade records, one map per record, each with an "ischecked" flag stored as the
	 * string "true" or "false"; row views index into this list by position.
	 */
	private ArrayList<HashMap<String, String>> listofGrades = new ArrayList<>();
	private UserPreference userprefences;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(getResources().getString(R.string.ncgraderecordingreview));
		userprefences = new UserPreference(getActivity());
		getDetails();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.graderecordingreview, container,false);
		initUI(view);
		setTitle(getResources().getString(R.string.ncgraderecordingreview));
		return view;
	}

	/**
	 * Until getDetails swaps in cached data, each spinner shows only its resource string array,
	 * whose element 0 is reused as the prompt row and as the validation message.
	 */
	private void initUI(View v) {

		spSchoolTerm = v.findViewById(R.id.spschoolterm);
		spClassroom = v.findViewById(R.id.spclassroom);
		spSubject = v.findViewById(R.id.spsubject);
		spCategory = v.findViewById(R.id.spcategory);

		strTerm = getResources().getStringArray(R.array.schoolterm);
		strClass = getResources().getStringArray(R.array.classroom);
		strCategory = getResources().getStringArray(R.array.selectcategory);
		strSubj = getResources().getStringArray(R.array.selectsubject);

		spSchoolTerm.setAdapter(spinnerAdap(strTerm));
		spCategory.setAdapter(spinnerAdap(strCategory));
		spClassroom.setAdapter(spinnerAdap(strClass));
		spSubject.setAdapter(spinnerAdap(strSubj));
		
		etEndDate = v.findViewById(R.id.etenddate);
		etStartDate = v.findViewById(R.id.etstartdate);
		
		chkSelectAll=v.findViewById(R.id.chkselectall);

		// One shared listener serves both date icons and uses the clicked view's id to decide
		// which field receives the picked date.
		v.findViewById(R.id.imgenddate).setOnClickListener(mShowDatePicker);
		v.findViewById(R.id.imgstartdate).setOnClickListener(mShowDatePicker);
		v.findViewById(R.id.submit).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				callWebService();
				
			}
		});

		v.findViewById(R.id.btnsendnotification).setVisibility(View.GONE);

		// Sets every record's flag to match the select-all box and then redraws all rows, because
		// the row checkboxes read their state only when setData inflates them; nothing happens
		// while no records are loaded.
		chkSelectAll.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox tempChkSelect=(CheckBox)v;
				if(listofGrades.size()>0){
				if(tempChkSelect.isChecked()){
					for(int i=0;i<listofGrades.size();i++){
						HashMap<String, String> temp=listofGrades.get(i);
						temp.put("ischecked", "true");
						listofGrades.set(i, temp);
					}
				}else{
					for(int i=0;i<listofGrades.size();i++){
						HashMap<String, String> temp=listofGrades.get(i);
						temp.put("ischecked", "false");
						listofGrades.set(i, temp);
					}
				}
				setData();
				}
				
			}
		});

		llratings=v.findViewById(R.id.llrating);
		lLayout=v.findViewById(R.id.llayout);

	}
	
	/**
	 * Checks the inputs in a fixed order and shows the first failure as a toast: classroom,
	 * subject, start date present, valid and not in the future, then end date present and valid.
	 * Only when all pass does it build the request URL and send it.
	 */
	private void callWebService(){
		String startDate=etStartDate.getText().toString().trim();
		String endDate=etEndDate.getText().toString().trim();

		// Clears the old rows before validating, so a failed validation also leaves the list
		// empty.
		lLayout.removeAllViews();

		// Position 0 is the prompt row, and the first element of the resource array doubles as the
		// message asking for a selection.
		if(spClassroom.getSelectedItemPosition()==0){
			Utils.showToast(getActivity(), strClass[0]);
		}else if(spSubject.getSelectedItemPosition()==0){
			Utils.showToast(getActivity(), strSubj[0]);
		}else if(startDate.length()==0){
			Utils.showToast(getActivity(), getString(R.string.enter)+" "+ getString(R.string.start_date));
		}else if(!Utils.chkUIDateIsValid(startDate)){
			Utils.showToast(getActivity(), getString(R.string.datevaliderror));

		}else if(Utils.chkDateInFuture(startDate)){
			Utils.showToast(getActivity(), getString(R.string.datefuture));
			etStartDate.requestFocus();

		}else if(endDate.length()==0){
			Utils.showToast(getActivity(), getString(R.string.enter)+" "+ getString(R.string.end_date));
		}else if(!Utils.chkUIDateIsValid(endDate)){
			Utils.showToast(getActivity(), getString(R.string.datevaliderror));
		}else{

			// Both dates use the dd/MM/yyyy form; for example 10/03/2023 as start and 01/03/2023
			// as end compare greater than zero, so the error toast shows and no request is made.
			// If parsing throws, the exception is only printed and the request still goes out.
			SimpleDateFormat startDateFormat=new SimpleDateFormat("dd/MM/yyyy");
			try {
				Date stDate=startDateFormat.parse(startDate);
				Date dDate=startDateFormat.parse(endDate);
				if(stDate.compareTo(dDate)>0){
					Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
					return;
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			startDate=Utils.sendDateToApi(startDate);
			endDate=Utils.sendDateToApi(endDate);
			// Position 0 was rejected above, so these lookups use the course and classroom entries
			// matching the selected spinner rows, not the placeholders.
			int subject=listOfCourse.get(spSubject.getSelectedItemPosition()).getCourse_Identifier();
			String classroom=listOfClassroom.get(spClassroom.getSelectedItemPosition()).get("Classroom_Identifier");

			Map<String,String> urlParams=new HashMap<>();
			// Category position 0 means no category filter; otherwise the selected category's
			// display text is URL-encoded and sent as the category parameter.
			if(spCategory.getSelectedItemPosition()==0){

				urlParams.put("url", Constant.URL
						+"grade/course?course_id="+subject+"&class_id="+classroom
						+"&start_date="+startDate+"&end_date="+endDate);
			}else{

				urlParams.put("url", Constant.URL
						+"grade/course?course_id="+subject+"&class_id="+classroom
						+"&start_date="+startDate+"&end_date="+endDate
						+"&category="+Uri.encode(spCategory.getSelectedItem().toString()));
			}
			
			new ParseController(getActivity(), ParseController.HttpMethod.GET, urlParams, true, "Loading", new ParseController.AsyncTaskCompleteListener() {
				
				@Override
				public void onSuccess(String result) {
					try {
						JSONArray resultJson=new JSONArray(result);
						// The list is cleared before checking for an empty result, so a response
						// with no records leaves no rows and shows the failure toast instead.
						listofGrades.clear();
						if(resultJson.length()==0){
							Utils.showToast(getActivity(), getString(R.string.fail_record));
						}else{
							for(int i=0;i<resultJson.length();i++){
								JSONObject jsonObject=resultJson.getJSONObject(i);
								HashMap<String, String> temp=new HashMap<>();
								temp.put("Classroom_Identifier", jsonObject.optString("Classroom_Identifier"));
								temp.put("Student_Identifier", jsonObject.optString("Student_Identifier"));
								temp.put("Type", jsonObject.optString("Type"));
								temp.put("Category", jsonObject.optString("Category"));
								temp.put("Percentage_Value", jsonObject.optString("Percentage_Value"));
								temp.put("Letter_Value", jsonObject.optString("Letter_Value"));
								temp.put("Signature_Code", jsonObject.optString("Signature_Code"));
								temp.put("Course_Identifier", jsonObject.optString("Course_Identifier"));
								temp.put("Grade_Category_Identifier", jsonObject.optString("Grade_Category_Identifier"));
								temp.put("Grade_Identifier", jsonObject.optString("Grade_Identifier"));
								temp.put("Staff_Identifier", jsonObject.optString("Staff_Identifier"));
								temp.put("Teacher_Identifier", jsonObject.optString("Teacher_Identifier"));
								temp.put("Approver_Signature_Identifier", jsonObject.optString("Approver_Signature_Identifier"));
								temp.put("School_Term_Identifier", jsonObject.optString("School_Term_Identifier"));
								temp.put("National_Grade_Score", jsonObject.optString("National_Grade_Score"));
								temp.put("Teacher_Remark", jsonObject.optString("Teacher_Remark"));
								temp.put("National_Grade_Remark", jsonObject.optString("National_Grade_Remark"));
								temp.put("Grade_Comment", jsonObject.optString("Grade_Comment"));
								temp.put("Name", jsonObject.optString("Name"));
								temp.put("Student_First_Name", jsonObject.optString("Student_First_Name"));
								temp.put("Student_Last_Name", jsonObject.optString("Student_Last_Name"));
								temp.put("Student_Middle_Name", jsonObject.optString("Student_Middle_Name"));
								temp.put("Teacher_First_Name", jsonObject.optString("Teacher_First_Name"));
								temp.put("Teacher_Last_Name", jsonObject.optString("Teacher_Last_Name"));
								temp.put("Created_Datetime", jsonObject.optString("Created_Datetime"));
								temp.put("Raw_Score_Value",jsonObject.optString("Raw_Score_Value"));
								temp.put("Raw_Score_Maximum_Value",jsonObject.optString("Raw_Score_Maximum_Value"));
								// Every freshly fetched record starts unchecked, whatever the
								// select-all box currently shows.
								temp.put("ischecked", "false");
								listofGrades.add(temp);
							}


							// Sorting is by lower-cased last name; optString returns an empty
							// string for a missing key, so the comparator never receives null for
							// this field.
							Collections.sort(listofGrades, new Comparator<HashMap<String, String>>() {
								@Override
								public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
									return lhs.get("Student_Last_Name").toLowerCase().compareTo(rhs.get("Student_Last_Name").toLowerCase());
								}
							});


							if(listofGrades.size()>0 && resultJson.length()>0){
								setData();
							}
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
	}
	
	/**
	 * Reads the term, classroom and course caches in three separate try blocks, so bad data in one
	 * cache does not stop the others from loading. Each spinner is rebuilt only when its cache
	 * yields at least one entry; otherwise it keeps the resource array set in initUI.
	 */
	private void getDetails(){


		try {

			listOfSchoolTerm.clear();
			JSONArray resultJson=new JSONArray(userprefences.getTermCache());;
			for (int i = 0; i < resultJson.length(); i++) {
				JSONObject jsonObject = resultJson.getJSONObject(i);
				HashMap<String, String> temp = new HashMap<>();
				// getString throws when a key is missing, which abandons the rest of this block,
				// so later terms are skipped and the term spinner is not rebuilt.
				temp.put("School_Term_Identifier", jsonObject.getString("School_Term_Identifier"));
				temp.put("Begin_Date", jsonObject.getString("Begin_Date"));
				temp.put("End_Date", jsonObject.getString("End_Date"));
				temp.put("Term_Name", jsonObject.getString("Term_Name"));
				temp.put("Note_Comment", jsonObject.getString("Note_Comment"));
				temp.put("Current_Term_Indicator", jsonObject.getString("Current_Term_Indicator"));
				temp.put("Next_Term_Begin_Date", jsonObject.getString("Next_Term_Begin_Date"));
				listOfSchoolTerm.add(temp);

			}

			if(resultJson.length()>0){
				if (listOfSchoolTerm.size()>0) {

					setSpSchoolTerm();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {

			listOfClassroom.clear();
			JSONArray resultJson=new JSONArray(userprefences.getClassroomCache());
			for (int i = 0; i < resultJson.length(); i++) {
				// optJSONObject returns null for an element that is not an object, and the next
				// getString then throws into the catch below, ending the classroom load.
				JSONObject jsonObject = resultJson.optJSONObject(i);
				HashMap<String, String> temp = new HashMap<>();
				temp.put("Classroom_Name", jsonObject.getString("Classroom_Name"));
				temp.put("Classroom_Identifier", jsonObject.getString("Classroom_Identifier"));
				temp.put("Grade_Level", jsonObject.getString("Grade_Level"));
				listOfClassroom.add(temp);

			}

			if(resultJson.length()>0){
				if (listOfClassroom.size()>0) {

					setSpClassroom();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}


		try {
			// A new list is assigned on every call, so repeated loads never stack placeholders;
			// opt getters fill missing fields with empty strings or 0 instead of throwing.
			listOfCourse = new ArrayList<>();
			JSONArray resultJson=new JSONArray(userprefences.getCOURSECACHE());;
			if (resultJson.length()>0) {
				for (int i = 0; i < resultJson.length(); i++) {
					JSONObject jsonObject = resultJson.getJSONObject(i);
					Course temp=new Course();
					temp.setName(jsonObject.optString("Name"));
					temp.setCourse_Identifier(jsonObject.optInt("Course_Identifier"));
					temp.setCreated_By(jsonObject.optString("Created_By"));
					temp.setCreated_Datetime(jsonObject.optString("Created_Datetime"));
					temp.setUpdated_By(jsonObject.optString("Updated_By"));
					temp.setTeacher_Identifier(jsonObject.optInt("Teacher_Identifier"));
					temp.setSchool_Identifier(jsonObject.optInt("School_Identifier"));
					listOfCourse.add(temp);

				}
			}


			if(listOfCourse.size()>0){
				setSpSubject();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads the grade categories for one grade level of this school and rebuilds the category
	 * spinner from them. If the call fails, a toast is shown and the category spinner keeps its
	 * previous adapter.
	 */
	private void getCategory(String Grade_Level){
		listOfCategory.clear();
		Map<String,String> urlParams=new HashMap<>();
		urlParams.put("url", Constant.URL+"school/grade_category?school_id="+userprefences.getSchoolId()+"&grade_level="+Grade_Level);

		new ParseController(getActivity(), ParseController.HttpMethod.GET, urlParams, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
			
			@Override
			public void onSuccess(String result) {
				try {
					JSONArray resultJSONArray=new JSONArray(result);
					// Cleared again inside the callback as well as before the request, so if two
					// classroom selections overlap, the last response to arrive fully replaces the
					// list.
					listOfCategory.clear();

					for (int i = 0; i < resultJSONArray.length(); i++) {
						JSONObject jsonObject = resultJSONArray.getJSONObject(i);
						HashMap<String, String> temp = new HashMap<>();
						temp.put("Grade_Category_Name", jsonObject.getString("Grade_Category_Name"));
						// The identifier is optional in the response; entries without it hold only
						// a name.
						if(jsonObject.has("Grade_Category_Identifier")){
							temp.put("Grade_Category_Identifier", jsonObject.getString("Grade_Category_Identifier"));
						}
						listOfCategory.add(temp);

					}

					if(listOfCategory.size()>0){
						setSpCategory();
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void onFailed(String error) {
				Utils.showToast(getActivity(), getString(R.string.fail_record));
			}
		});
	}
	
	/**
	 * The picker is created fresh on each click; an unknown view id still opens it, just without a
	 * target field.
	 */
	private OnClickListener mShowDatePicker=new OnClickListener() {

		@Override
		public void onClick(View view) {
			
			PastDatePickerDialog mPastDatePickerDialog = new PastDatePickerDialog();
			switch (view.getId()) {
			case R.id.imgenddate:
				mPastDatePickerDialog.setEditTextToDisplay(etEndDate);
				break;

			case R.id.imgstartdate:
				mPastDatePickerDialog.setEditTextToDisplay(etStartDate);
				break;

			default:
				break;
			}
			
			mPastDatePickerDialog.show(getChildFragmentManager(), null);
			
		}
	};
	
	/**
	 * Rebuilds every row from listofGrades, so any change to the records or their flags must be
	 * followed by a call here to show up.
	 */
	private void setData(){
		lLayout.removeAllViews();


		LayoutInflater inflater=LayoutInflater.from(getActivity());
		for (int i = 0; i < listofGrades.size(); i++) {
			HashMap<String, String> temp=listofGrades.get(i);


			final View view=inflater.inflate(R.layout.rowgraderecordingreview, lLayout, false);
			// The tag stores the row's list index, which both click listeners use to find the
			// record; it stays valid only until listofGrades is refilled and redrawn.
			view.setTag(i);

			CheckBox chkItem=(CheckBox)view.findViewById(R.id.chkitem);
			TextView tvTeacherName=(TextView)view.findViewById(R.id.tvstudentname);
			TextView tvStudentRating=(TextView)view.findViewById(R.id.tvrating);
			TextView tvDate=(TextView)view.findViewById(R.id.tvdate);
			TextView tvSection=(TextView)view.findViewById(R.id.tvtype);
			TextView tvSubject=(TextView)view.findViewById(R.id.tvteachername);

			if(temp.get("ischecked").equalsIgnoreCase("true")){
				chkItem.setChecked(true);
			}else{
				chkItem.setChecked(false);
			}

			// Despite the field names, this view shows the student as "Last, First Middle" and the
			// one below shows the teacher's first and last name.
			tvTeacherName.setText
					(getText(temp.get("Student_Last_Name")) +", "
							+getText(temp.get("Student_First_Name"))+" "
									+ getText(temp.get("Student_Middle_Name")));
			tvStudentRating.setText(getText(temp.get("Letter_Value")));


			tvDate.setText(Utils.getDateForAPP(temp.get("Created_Datetime")));

			tvSection.setText(temp.get("Category"));
			tvSubject.setText(temp.get("Teacher_First_Name")+" "+temp.get("Teacher_Last_Name"));

			chkItem.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// The index is read from the captured row view, not from the checkbox, because
					// only the row carries the tag.
					int pos = (Integer) view.getTag();
					CheckBox chkContact = (CheckBox) v;
					HashMap<String, String> temp = listofGrades
							.get(pos);

					if (chkContact.isChecked()) {
						temp.put("ischecked", "true");
					} else {
						temp.put("ischecked", "false");
					}
					listofGrades.set(pos, temp);

				}
			});

			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Classroom, subject and grade level are copied from the spinners as they are
					// at the moment of the tap, not from when the records were fetched, and they
					// are written into the stored record map itself.
					int pos=(Integer) v.getTag();
					HashMap<String, String> temp=listofGrades.get(pos);
					temp.put("classroom",listOfClassroom.get(spClassroom.getSelectedItemPosition()).get("Classroom_Name"));
					temp.put("subject",listOfCourse.get(spSubject.getSelectedItemPosition()).getName());
					temp.put("ui_type", "ncgraderecordingreview");
					temp.put("Grade_Level",listOfClassroom.get(spClassroom.getSelectedItemPosition()).get("Grade_Level"));

					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					// Any dialog already shown under the "dialog" tag is removed in the same
					// transaction before the new one is shown, so at most one stays open.
					Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
					if (prev != null) {
						ft.remove(prev);
					}
					ft.addToBackStack(null);
					// Create and show the dialog.
					DialogFragment newFragment = GradeReviewDialogFragment.newInstance();

					// The record reaches the dialog through a static field, not through arguments,
					// and the fragment is set as target with request code 115.
					GradeReviewDialogFragment.map=temp;
					newFragment.setTargetFragment(NCRecordingGradeReviewFragment.this, 115);
					newFragment.show(ft, "dialog");
					
				}
			});

			lLayout.addView(view);
			
		}
		
	}
	
	/**
	 * Builds the term names, then inserts the prompt text at position 0 in both the name list and
	 * the term list so both stay aligned with spinner positions. Choosing a real term copies its
	 * begin and end dates, converted for display, into the two date fields.
	 */
	private void setSpSchoolTerm(){
		List<String> arrSchoolTerm=new ArrayList<>();
		for (HashMap<String, String> hashMap : listOfSchoolTerm) {
			arrSchoolTerm.add(hashMap.get("Term_Name"));
		}
		arrSchoolTerm.add(0, strTerm[0]);

		// Placeholder entry so list positions match the spinner's prompt row
		HashMap<String, String> temp=new HashMap<>();
		temp.put("School_Term_Identifier", "0");
		temp.put("Begin_Date", "0");
		temp.put("End_Date", "0");
		temp.put("Term_Name", "Select School Term");
		temp.put("Note_Comment", "");
		temp.put("Current_Term_Indicator", "");
		temp.put("Next_Term_Begin_Date", "");
		listOfSchoolTerm.add(0,temp);



		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, arrSchoolTerm);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
		spSchoolTerm.setAdapter(spinnerArrayAdapter);
		spSchoolTerm.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Position 0 is skipped, so the placeholder's "0" dates never reach the date
				// fields.
				if(position!=0) {

					String stStart = listOfSchoolTerm.get(position).get("Begin_Date");
					String stEnd = listOfSchoolTerm.get(position).get("End_Date");
					stStart = Utils.getDateForAPP(stStart);
					stEnd = Utils.getDateForAPP(stEnd);
					etStartDate.setText(stStart);
					etEndDate.setText(stEnd);
		
				}
				
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}
	
	/**
	 * Sorts classrooms by name before inserting the placeholder, so the placeholder stays first.
	 * The comparison is case-sensitive, so "b" sorts after "Z". The placeholder's identifier is
	 * "0" and it has no Grade_Level key.
	 */
	private void setSpClassroom(){
		if(listOfClassroom.size()>0){
			Collections.sort((List<HashMap<String,String>>)listOfClassroom, new Comparator<HashMap<String,String>>(){
			    @Override
			    public int compare(HashMap<String,String> p1, HashMap<String,String> p2) {
			        return p1.get("Classroom_Name").compareTo(p2.get("Classroom_Name"));
			    }
			});
			List<String> arrClassroom=new ArrayList<>();
			for (HashMap<String, String> hashMap : listOfClassroom) {
				arrClassroom.add(hashMap.get("Classroom_Name"));
			}
			arrClassroom.add(0, strClass[0]);

			HashMap<String, String> temp=new HashMap<>();
			temp.put("Classroom_Name", "");
			temp.put("Classroom_Identifier", "0");

			listOfClassroom.add(0, temp);
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, arrClassroom);
			spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
			spClassroom.setAdapter(spinnerArrayAdapter);
			spClassroom.setOnItemSelectedListener(new OnItemSelectedListener() {
				
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position,
						long id) {


					// A real classroom loads both its categories and its rating legend, while the
					// prompt row reloads the legend with no class filter and leaves the categories
					// as they are.
					if(position>0) {
						String Grade_Level = listOfClassroom.get(position).get("Grade_Level");
						String Grade_Level2=listOfClassroom.get(position).get("Grade_Level");
						getCategory(Grade_Level);
						getRating(Grade_Level2);
					}else{
						getRating("");
					}
					
					
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
	}
	
	/**
	 * Sorting trims and lower-cases names before comparing, then inserts a placeholder course with
	 * identifier 0 at index 0 to match the prompt row.
	 */
	private void setSpSubject(){
		Collections.sort(listOfCourse, new Comparator<Course>(){
		    @Override
		    public int compare(Course p1, Course p2) {
		        return p1.getName().toLowerCase().trim().compareTo(p2.getName().toLowerCase().trim());
		    }
		});
		List<String> arrSubj=new ArrayList<>();
		for (Course Course : listOfCourse) {
			arrSubj.add(Course.getName());
		}

		Course temp=new Course();
		temp.setCourse_Identifier(0);
		temp.setName("Select Subject");
		listOfCourse.add(0,temp);

		arrSubj.add(0, strSubj[0]);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, arrSubj);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
		spSubject.setAdapter(spinnerArrayAdapter);
	}
	
	/**
	 * Called only after listOfCategory is refilled from the server, so exactly one placeholder is
	 * inserted at index 0 each time.
	 */
	private void setSpCategory(){
		List<String> arrCategory=new ArrayList<>();
		for (HashMap<String, String> hashMap : listOfCategory) {
			arrCategory.add(hashMap.get("Grade_Category_Name"));
		}
		HashMap<String, String> temp=new HashMap<>();
		temp.put("Grade_Category_Name", "Select Category");
		temp.put("Grade_Category_Identifier", "0");
		listOfCategory.add(0,temp);

		arrCategory.add(0, strCategory[0]);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, arrCategory);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
		spCategory.setAdapter(spinnerArrayAdapter);

	}

	/**
	 * Fetches this school's development rating options, adding the given value as class_id only
	 * when it is not blank, and redraws the legend from the response. Blank input, as with the
	 * classroom prompt row, requests the options without a class filter.
	 */
	private void getRating(String Grade_Level) {


		// The old legend is removed before the request, so a failed or unparsable response leaves
		// the legend empty.
		llratings.removeAllViews();

		String rating_url= Constant.URL + "child/development_rating?school_id=" + userprefences.getSchoolId();
		if(Grade_Level.trim().length()>0){
			rating_url=rating_url+"&class_id="+Grade_Level;
		}



		Map<String,String> urlParams=new HashMap<>();
		urlParams.put("url",rating_url);
		new ParseController(getActivity(), ParseController.HttpMethod.GET, urlParams, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

			@Override
			public void onSuccess(String result) {
				try {

					JSONArray jsonArray=new JSONArray(result);

					// Ratings are laid out in two columns: even entries left, odd entries right
					List<String> arrLeft=new ArrayList<>();
					List<String> arrRight=new ArrayList<>();

					LayoutInflater inflater=LayoutInflater.from(getActivity());
					for(int i=0;i<jsonArray.length();i++){
						JSONObject jsonObject= jsonArray.getJSONObject(i);

						HashMap<String,String> temp=new HashMap<>();
						temp.put("Rating_Option_Identifier", jsonObject.getString("Rating_Option_Identifier"));
						temp.put("Rating_Option_Code", jsonObject.getString("Rating_Option_Code"));
						temp.put("Rating_Option_Name", jsonObject.getString("Rating_Option_Name"));

						// Entries alternate between the columns; for five options, indexes 0, 2
						// and 4 go left and 1 and 3 go right, giving three rows whose last right
						// cell stays empty.
						if(i%2==0){
							arrLeft.add(jsonObject.getString("Rating_Option_Code")
									+" = "+jsonObject.getString("Rating_Option_Name"));
						}else{
							arrRight.add(jsonObject.getString("Rating_Option_Code")
									+" = "+jsonObject.getString("Rating_Option_Name"));
						}



					}

					// The row count follows the left column, which is never shorter than the right
					// because it receives the first entry of each pair.
					for(int i=0;i<arrLeft.size();i++){

						View view=inflater.inflate(R.layout.rowrating, llratings, false);
						TextView tv1=view.findViewById(R.id.tv1);
						TextView tv2=view.findViewById(R.id.tv2);

						tv1.setText("");
						tv2.setText("");

						tv1.setText(arrLeft.get(i));

						if(arrRight.size()>i){
							tv2.setText(arrRight.get(i));
						}
						llratings.addView(view);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}


			}


			@Override
			public void onFailed(String error) {}
		});

	}
	
}
