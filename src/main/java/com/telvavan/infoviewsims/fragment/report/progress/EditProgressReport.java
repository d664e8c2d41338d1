/*
 * Edits an existing student progress report and sends the changes to the server with a PUT
 * request. onCreateView reads the report map passed as the "map" argument and fills the header
 * fields. It then starts two GET requests: getCourselist loads the course line items and setData
 * draws them as rows, while getData loads suggested comments into five spinners. On submit,
 * callWebService joins typed text with the chosen suggestions and sends the ids of courses whose
 * checkbox was cleared. Edits set MainActivity.hasMadeChanges once isFirstLoad is false. Comment
 * dialogs return their results through onActivityResult, keyed by request codes 111 and 100.
 */
package com.telvavan.infoviewsims.fragment.report.progress;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.CommentFragment;
import com.telvavan.infoviewsims.dialog.ProgressReportDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditProgressReport extends BaseFragment
{


	/**
	 * Holds one inflated row per course entry in listOfCourse. setData rebuilds it completely each
	 * time it runs.
	 */
	private LinearLayout llItems;
	private TextView tvStudentName;
	private TextView tvClassName;
	private TextView tvGPA;
	private TextView tvTerm;
	private TextView tvDate;
	private EditText etOverallPosition;
	private EditText etAttendance;
	private EditText etTeacherRemarks;
	private EditText etHeadMasterComment;
	private EditText etInterest;
	private EditText etConduct ;
	private EditText etAttitude;
	private Spinner spHeadMasterComment;
	private Spinner spInterest;
	private Spinner spConduct;
	private Spinner spAttitude;
	private Spinner spTeacherRemarks;

	/**
	 * Id of the report whose courses are loaded. It is static and must be set before the view is
	 * created, because onCreateView calls trim() on it. An empty value skips loading the courses.
	 */
	public static String strID;
	/**
	 * One map per course line item, in row order. Its "ischecked" value ("true" or "false")
	 * follows the row checkbox. A row's tag is its index into this list.
	 */
	private ArrayList<HashMap<String, String>> listOfCourse = new ArrayList<>();
	private UserPreference pref;
	/**
	 * Report header read from the fragment arguments. It supplies the ids used in every request
	 * URL and the values that prefill the form.
	 */
	private HashMap<String, String> hashMap = null;
	/**
	 * Type labels from a resource array. setData compares a course "Type" against indexes 1, 2 and
	 * 3 to choose which grade text to show.
	 */
	private String[] strType;
	/**
	 * Suggested comments for each category. After getData runs, index 0 holds a placeholder, so a
	 * spinner position is also an index into its list.
	 */
	private ArrayList<HashMap<String,String>> listOfAttitude = new ArrayList<>();
	private ArrayList<HashMap<String,String>> listOfConduct = new ArrayList<>();
	private ArrayList<HashMap<String,String>> listOfInterest = new ArrayList<>();
	private ArrayList<HashMap<String,String>> listOfHeadMasterRemark = new ArrayList<>();
	private ArrayList<HashMap<String,String>> listOfTeacherRemark = new ArrayList<>();
	/**
	 * Resource arrays shown in the spinners until getData replaces the adapters. Element 0 of each
	 * also becomes that list's placeholder entry.
	 */
	private String[] strAttitude;
	private String[] strConduct;
	private String[] strInterest;
	private String[] strHMRemark;
	private String[] strTeacherRemark;
	/**
	 * Each checkbox sets the join order for one category in callWebService. When checked, the
	 * typed text comes first and the suggestion second; when clear, the order is reversed.
	 */
	private CheckBox chkflipComment;
	private CheckBox chkflipComment1;
	private CheckBox chkflipComment2;
	private CheckBox chkflipComment3;
	private CheckBox chkflipComment4;
	/**
	 * Stays true until setData has drawn the rows, and while true the listeners do not flag
	 * changes. If no courses load, setData never runs, so later edits never set hasMadeChanges.
	 */
	private boolean isFirstLoad = true;
	/**
	 * The last result Intent and position from onActivityResult. saveCommentData reads both later,
	 * after the user confirms the save prompt.
	 */
	private Intent intent;
	private int tag;

	/**
	 * Edit Progress Report Home
	 *
	 * @param savedInstanceState Save instance state
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// pref is created here and is first used only by click handlers (submit and comment),
		// which run after this point.
		super.onActivityCreated(savedInstanceState);
		setTitle(getString(R.string.edit_progress_report));
		pref = new UserPreference(getActivity());

	}

	/**
	 * Edit Progress Report Home
	 *
	 * @param inflater           LayoutInflater
	 * @param container          ViewGroup
	 * @param savedInstanceState Bundle
	 * @return View
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		// Attendance, attitude, conduct, interest and the GPA title are hidden below. The hidden
		// attitude, conduct and interest fields still receive their loaded text, and
		// callWebService sends that text back.
		final View v = inflater.inflate(R.layout.editprogressreport, container,
				false);
		Constant.setupUI(v.findViewById(R.id.hideshowkeyboard),getActivity());
		llItems =  v.findViewById(R.id.llitems);
		tvStudentName = v.findViewById(R.id.tvstudentname);
		tvClassName = v.findViewById(R.id.tvclassroomname);
		tvDate = v.findViewById(R.id.tvdate);
		tvTerm = v.findViewById(R.id.tvterm);
		tvGPA =  v.findViewById(R.id.tvgpa);
		TextView tvGPATitle = v.findViewById(R.id.tv24);
		tvGPATitle.setVisibility(View.INVISIBLE);

		etOverallPosition =  v.findViewById(R.id.etoverallposition);
		etAttitude =  v.findViewById(R.id.etattitude);
		etConduct =  v.findViewById(R.id.etconduct);
		etInterest =  v.findViewById(R.id.etinterest);

		etHeadMasterComment =  v.findViewById(R.id.etheadmastercomment);
		etAttendance =  v.findViewById(R.id.etattendance);
		etTeacherRemarks =  v.findViewById(R.id.etteachercomment);
		etAttendance.setVisibility(View.INVISIBLE);
		etAttitude.setVisibility(View.GONE);
		etConduct.setVisibility(View.GONE);
		etInterest.setVisibility(View.GONE);

		spAttitude =  v.findViewById(R.id.spattitude);
		spConduct =  v.findViewById(R.id.spconduct);
		spInterest =  v.findViewById(R.id.spinterest);
		spHeadMasterComment =  v.findViewById(R.id.spheadmastercomment);
		spTeacherRemarks =  v.findViewById(R.id.spteachercomment);
		spAttitude.setVisibility(View.GONE);
		spConduct.setVisibility(View.GONE);
		spInterest.setVisibility(View.GONE);

		chkflipComment =  v.findViewById(R.id.chkflipcomment);
		chkflipComment1 =  v.findViewById(R.id.chkflipcomment1);
		chkflipComment2 =  v.findViewById(R.id.chkflipcomment2);
		chkflipComment3 =  v.findViewById(R.id.chkflipcomment3);
		chkflipComment4 = v.findViewById(R.id.chkflipcomment4);

		strAttitude = getResources().getStringArray(R.array.selectattitude);
		strConduct = getResources().getStringArray(R.array.selectconduct);
		strInterest = getResources().getStringArray(R.array.selectinterest);
		strHMRemark = getResources().getStringArray(R.array.selectheadmastercomment);
		strTeacherRemark = getResources().getStringArray(R.array.selectteacherremark);

		strType = getResources().getStringArray(R.array.type2);

		// These adapters only hold the placeholder arrays until getData's response replaces them
		// with server suggestions.
		spAttitude.setAdapter(spinnerAdap(strAttitude));
		spConduct.setAdapter(spinnerAdap(strConduct));
		spInterest.setAdapter(spinnerAdap(strInterest));
		spHeadMasterComment.setAdapter(spinnerAdap(strHMRemark));
		spTeacherRemarks.setAdapter(spinnerAdap(strTeacherRemark));
		// Only the head-master and teacher spinners report selections, because the other three are
		// hidden.
		spHeadMasterComment.setOnItemSelectedListener(spinnerListner);
		spTeacherRemarks.setOnItemSelectedListener(spinnerListner);

		v.findViewById(R.id.btnsubmit).setOnClickListener(
				new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						callWebService();
					}
				});

		// A missing map closes the screen at once. No fields are filled and no request is made in
		// that case.
		hashMap = (HashMap<String, String>) getArguments().getSerializable(
				"map");
		if (hashMap == null)
		{
			getActivity().getSupportFragmentManager().popBackStack();
			return v;
		}
		else
		{
			isFirstLoad=true;
		}
		// The course request runs asynchronously. Its rows appear later through setData.
		if (strID.trim().length() > 0)
			getCourselist(strID);

		tvStudentName.setText("Name: "+getText(hashMap.get("Student_Name")));
		tvClassName.setText("Class: "+getText(hashMap.get("Class")));
		etOverallPosition.setText(getText(hashMap.get("Classroom_Ranking")));
		etTeacherRemarks.setText(getText(hashMap.get("Teacher_Remark")));
		tvDate.setText("Date: "+Utils.getDateForAPP(getText(hashMap.get("Created_Datetime"))));
		tvTerm.setText("Term: "+getText(hashMap.get("Term_Name")));

		etConduct.setText(getText(hashMap.get("Conduct")));
		etAttitude.setText(getText(hashMap.get("Attitude")));
		etInterest.setText(getText(hashMap.get("Interest")));
		etHeadMasterComment.setText(getText(hashMap.get("Head_Principal_Remark")));

		// The text listeners are added after the setText calls above. Because of that order,
		// prefilling the form does not mark it as changed.
		etHeadMasterComment.addTextChangedListener(textListener);
		etOverallPosition.addTextChangedListener(textListener);
		etTeacherRemarks.addTextChangedListener(textListener);
		getData(); // webservice calling for get the list of Attitude,Conduct,Interest,Headmaster Remark,Teacher Remark.
		return v;

	}

	/**
	 * Builds a one-element JSON array from the form fields and the cleared course ids, then sends
	 * it to the update endpoint with PUT. Any exception thrown while building the body shows a
	 * generic error, and nothing is sent.
	 */
	private void callWebService()
	{
		try {

			JSONArray requestBody = new JSONArray();
			JSONObject params = new JSONObject();

			// Each field is trimmed here. The spinner blocks below may then extend it with the
			// selected suggestion.
			String attitude = etAttitude.getText().toString().trim();
			String conduct = etConduct.getText().toString().trim();
			String interest = etInterest.getText().toString().trim();
			String headmastercomment = etHeadMasterComment.getText().toString().trim();
			String strTeacherRemakrs = etTeacherRemarks.getText().toString().trim();

			// Position 0 is the placeholder and leaves the text unchanged. Example: typed "Works
			// hard" with the suggestion "Polite" and the flip box checked gives "Works hard" +
			// separator + "Polite"; with the box clear it gives "Polite" + separator + "Works
			// hard"; empty typed text gives just "Polite". A position beyond the list size throws,
			// which happens if a spinner is used before getData returns, and the outer catch then
			// shows the error.
			if (spAttitude.getSelectedItemPosition() > 0) {
				String strCmt = listOfAttitude.get(spAttitude.getSelectedItemPosition()).get("Student_Report_Comment_Detail");
				if (chkflipComment.isChecked()) {
					if (attitude.trim().length() > 0) {
						attitude += getString(R.string.additional_attidude_comment) + strCmt;
					} else {
						attitude = strCmt;
					}
				} else {
					if (attitude.trim().length() > 0) {
						attitude = strCmt + getString(R.string.additional_attidude_comment)+attitude;
					} else {
						attitude = strCmt;
					}
				}
			}
				// Conduct follows the same join rule, using chkflipComment1 and its own separator
				// string.
				if (spConduct.getSelectedItemPosition() > 0) {
					String strCmt = listOfConduct.get(spConduct.getSelectedItemPosition()).get("Student_Report_Comment_Detail");
					if (chkflipComment1.isChecked()) {
						if (conduct.trim().length() > 0) {
							conduct += getString(R.string.additional_conduct_comment) + strCmt;
						} else {
							conduct = strCmt;
						}
					} else {
						if (conduct.trim().length() > 0) {
							conduct = strCmt + getString(R.string.additional_conduct_comment) + conduct;
						} else {
							conduct = strCmt;
						}
					}
				}

				// Interest follows the same join rule, using chkflipComment2.
				if (spInterest.getSelectedItemPosition() > 0) {
					String strCmt = listOfInterest.get(spInterest.getSelectedItemPosition()).get("Student_Report_Comment_Detail");
					if (chkflipComment2.isChecked()) {
						if (interest.trim().length() > 0) {
							interest += getString(R.string.additional_interest_comment) + strCmt;
						} else {
							interest = strCmt;
						}
					} else {
						if (interest.trim().length() > 0) {
							interest = strCmt + getString(R.string.additional_interest_comment) + interest;
						} else {
							interest = strCmt;
						}
					}
				}

				// Head-master remark follows the same join rule, using chkflipComment3.
				if (spHeadMasterComment.getSelectedItemPosition() > 0) {
					String strCmt = listOfHeadMasterRemark.get(spHeadMasterComment.getSelectedItemPosition()).get("Student_Report_Comment_Detail");
					if (chkflipComment3.isChecked()) {
						if (headmastercomment.trim().length() > 0) {
							headmastercomment += getString(R.string.additional_headM_comment) + strCmt;
						} else {
							headmastercomment = strCmt;
						}
					} else {
						if (headmastercomment.trim().length() > 0) {
							headmastercomment = strCmt + getString(R.string.additional_headM_comment) + headmastercomment;
						} else {
							headmastercomment = strCmt;
						}
					}
				}

				// Teacher remark follows the same join rule, using chkflipComment4.
				if (spTeacherRemarks.getSelectedItemPosition() > 0) {
					String strCmt = listOfTeacherRemark.get(spTeacherRemarks.getSelectedItemPosition()).get("Student_Report_Comment_Detail");
					if (chkflipComment4.isChecked()) {
						if (strTeacherRemakrs.trim().length() > 0) {
							strTeacherRemakrs += getString(R.string.additional_teacher_comment) + strCmt;
						} else {
							strTeacherRemakrs = strCmt;
						}
					} else {
						if (strTeacherRemakrs.trim().length() > 0) {
							strTeacherRemakrs = strCmt + getString(R.string.additional_teacher_comment) + strTeacherRemakrs;
						} else {
							strTeacherRemakrs = strCmt;
						}
					}

				}

			params.put("Attitude",attitude);
			params.put("Conduct",conduct);
			params.put("Interest",interest);
			params.put("Head_Principal_Remark",headmastercomment);
			params.put("Teacher_Remark",strTeacherRemakrs);

			// Both branches send the trimmed text. An empty field is sent as an empty string.
			String strOverallPosition = etOverallPosition.getText().toString().trim();
			if(strOverallPosition.length() > 0){
				params.put("Classroom_Ranking",strOverallPosition);
			}else{
				params.put("Classroom_Ranking","");
			}

			// The report id comes from the argument map, not from strID.
			params.put("Progress_Report_Identifier",hashMap.get("Progress_Report_Identifier"));

			JSONArray courseChild = new JSONArray();
			ArrayList<HashMap<String,String>> deleteList = new ArrayList<HashMap<String,String>>();

			// Only unchecked courses go into "Courses", each as an integer line-item id. A
			// non-numeric id throws, and the outer catch shows an error before any request is
			// made.
			for (int i = 0; i < listOfCourse.size(); i++)
			{
				HashMap<String,String> hashMap = listOfCourse.get(i);
				JSONObject lineItemIdentifierObj = new JSONObject();

				if(getText(hashMap.get("ischecked")).equals("false")){
					lineItemIdentifierObj.put("Student_Progress_Report_Line_Item_Identifier",Integer.valueOf(hashMap.get("Student_Progress_Report_Line_Item_Identifier")));
					courseChild.put(lineItemIdentifierObj);
					deleteList.add(hashMap);
				}
			}

			params.put("Courses",courseChild);
			requestBody.put(params);

			Map<String,String> requestParams = new HashMap<>();
			// The user id and feature name are sent in the query string. The JSON array travels as
			// the body.
			requestParams.put("url",Constant.URL+"student/progress_report/update?user_id="+pref.getUserId()+"&app_module=ProgressReportManagement&app_feature=EditProgressReport");
			requestParams.put("body",requestBody.toString());

			// On success, the unsaved-changes flag is cleared before the screen is popped, so
			// leaving does not prompt again.
			new ParseController(getActivity(), ParseController.HttpMethod.PUT, requestParams, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
				@Override
				public void onSuccess(String result) {
					MainActivity.hasMadeChanges = false;
					displaySuccessAlert(result);
					getActivity().getSupportFragmentManager().popBackStack();
				}

				@Override
				public void onFailed(String error) {
					displayErrorAlert(error);
				}
			});

		}catch (Exception e){
			displayMessage(getString(R.string.error));
		}
	}


	/**
	 * Fetches the comment suggestions for the report's classroom. It sorts them into the five
	 * category lists by case-insensitive category name, puts a placeholder at index 0 of each
	 * list, and rebuilds each spinner adapter from the "Student_Report_Comment_Detail" values.
	 */
	private void getData(){
		String strURL = Constant.URL + "student/final_report_comments_list?class_id="+hashMap.get("Classroom_Identifier");
		Map<String, String> params = new HashMap<>();
		params.put("url", strURL);

		new ParseController(getActivity(), ParseController.HttpMethod.GET, params, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String result) {
				// A response that arrives after the fragment is detached is ignored.
				if (isAdded()) {

					try {
						JSONArray objArray = new JSONArray(result);
						// Every item must have all three keys, or getString throws and the catch
						// shows an error. The lists then stay partly filled, and the spinners keep
						// their old adapters. Items with any other category are dropped.
						for (int i = 0; i < objArray.length(); i++) {
							JSONObject object = objArray.getJSONObject(i);
							HashMap<String, String> item = new HashMap<>();
							item.put("Student_Report_Comment_Category", object.getString("Student_Report_Comment_Category"));
							item.put("Student_Report_Comment_Detail", object.getString("Student_Report_Comment_Detail"));
							item.put("Positive_Negative_Comment", object.getString("Positive_Negative_Comment"));
							if (object.getString("Student_Report_Comment_Category").equalsIgnoreCase("Attitude")) {
								listOfAttitude.add(item);
							}
							if (object.getString("Student_Report_Comment_Category").equalsIgnoreCase("Conduct")) {
								listOfConduct.add(item);
							}
							if (object.getString("Student_Report_Comment_Category").equalsIgnoreCase("Interest")) {
								listOfInterest.add(item);
							}
							if (object.getString("Student_Report_Comment_Category").equalsIgnoreCase("Headmaster Remark")) {
								listOfHeadMasterRemark.add(item);
							}
							if (object.getString("Student_Report_Comment_Category").equalsIgnoreCase("Teacher Remarks")) {
								listOfTeacherRemark.add(item);
							}

						}

						// Inserting at index 0 after the loop keeps spinner position and list
						// index in step. Position 0 is the entry that callWebService and
						// spinnerListner skip.
						HashMap<String, String> item = new HashMap<>();
						item.put("Student_Report_Comment_Category", "Attitude");
						item.put("Student_Report_Comment_Detail", strAttitude[0]);
						item.put("Positive_Negative_Comment", "");
						listOfAttitude.add(0, item);
						List<String> subCatList = new ArrayList<>();
						for (HashMap<String, String> hMap : listOfAttitude) {
							subCatList.add(hMap.get("Student_Report_Comment_Detail"));
						}
						// Setting a new adapter resets the selection to position 0. spinnerListner
						// ignores position 0, so this does not flag a change.
						ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, subCatList);
						dataAdapter.setDropDownViewResource(R.layout.spinner_item);
						spAttitude.setAdapter(dataAdapter);

						item = new HashMap<>();
						item.put("Student_Report_Comment_Category", "Conduct");
						item.put("Student_Report_Comment_Detail", strConduct[0]);
						item.put("Positive_Negative_Comment", "");
						listOfConduct.add(0, item);
						subCatList = new ArrayList<>();
						for (HashMap<String, String> hMap : listOfConduct) {
							subCatList.add(hMap.get("Student_Report_Comment_Detail"));
						}
						dataAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, subCatList);
						dataAdapter.setDropDownViewResource(R.layout.spinner_item);
						spConduct.setAdapter(dataAdapter);

						item = new HashMap<>();
						item.put("Student_Report_Comment_Category", "Interest");
						item.put("Student_Report_Comment_Detail", strInterest[0]);
						item.put("Positive_Negative_Comment", "");
						listOfInterest.add(0, item);
						subCatList = new ArrayList<>();
						for (HashMap<String, String> hMap : listOfInterest) {
							subCatList.add(hMap.get("Student_Report_Comment_Detail"));
						}
						dataAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, subCatList);
						dataAdapter.setDropDownViewResource(R.layout.spinner_item);
						spInterest.setAdapter(dataAdapter);

						// Only the detail text of the placeholder is ever read, so its category
						// value has no effect.
						item = new HashMap<>();
						item.put("Student_Report_Comment_Category", "Interest");
						item.put("Student_Report_Comment_Detail", strHMRemark[0]);
						item.put("Positive_Negative_Comment", "");
						listOfHeadMasterRemark.add(0, item);
						subCatList = new ArrayList<>();
						for (HashMap<String, String> hMap : listOfHeadMasterRemark) {
							subCatList.add(hMap.get("Student_Report_Comment_Detail"));
						}
						dataAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, subCatList);
						dataAdapter.setDropDownViewResource(R.layout.spinner_item);
						spHeadMasterComment.setAdapter(dataAdapter);

						item = new HashMap<>();
						item.put("Student_Report_Comment_Category", "Interest");
						item.put("Student_Report_Comment_Detail", strTeacherRemark[0]);
						item.put("Positive_Negative_Comment", "");
						listOfTeacherRemark.add(0, item);
						subCatList = new ArrayList<>();
						for (HashMap<String, String> hMap : listOfTeacherRemark) {
							subCatList.add(hMap.get("Student_Report_Comment_Detail"));
						}
						dataAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, subCatList);
						dataAdapter.setDropDownViewResource(R.layout.spinner_item);
						spTeacherRemarks.setAdapter(dataAdapter);
					} catch (Exception e) {
						e.printStackTrace();
						displayMessage(getString(R.string.error));
					}
				}
			}

			@Override
			public void onFailed(String error) {
				displayErrorAlert(error);
			}
		});

	}

	/**
	 * To get the course list.
	 *
	 * @param strID String
	 */
	private void getCourselist(String strID)
	{

		// Old rows and entries are cleared before the request, so the list holds only this
		// response's courses.
		llItems.removeAllViews();
		listOfCourse.clear();

		String strURL = "student/progress_report?progress_report_id="+strID+"&term_id="+hashMap.get("School_Term_Identifier");
		HashMap<String, String> params = new HashMap<>();
		params.put("url", Constant.URL + strURL);

		// Only the "Courses" array of the first element in the response is used. Every course
		// starts with "ischecked" set to "true".
		new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String result) {
				if (isAdded()) {
					try {
						JSONArray jArry = new JSONArray(result);
						if (jArry.length() > 0) {
							HashMap<String, String> hashMap;

							hashMap = new HashMap<>();
							JSONObject object = jArry.getJSONObject(0);
							JSONArray courseArray = object.getJSONArray("Courses");
							if (courseArray.length() > 0) {
								for (int i = 0; i < courseArray.length(); i++) {
									hashMap = new HashMap<>();
									JSONObject obj = courseArray.getJSONObject(i);
									// Each key is read with getString. One missing field throws,
									// which discards the rest of the parse and shows an error.
									hashMap.put("Student_Progress_Report_Line_Item_Identifier", obj.getString("Student_Progress_Report_Line_Item_Identifier"));
									hashMap.put("Course_Identifier", obj.getString("Course_Identifier"));
									hashMap.put("Calculated_Subject_Position", obj.getString("Calculated_Subject_Position"));
									hashMap.put("Raw_Score_Value", obj.getString("Raw_Score_Value"));
									hashMap.put("Raw_Score_Maximum_Value", obj.getString("Raw_Score_Maximum_Value"));
									hashMap.put("Type", obj.getString("Type"));
									hashMap.put("Category", obj.getString("Category"));
									hashMap.put("Calculated_Total_Marks", obj.getString("Calculated_Total_Marks"));
									hashMap.put("Calculated_Letter_Grade", obj.getString("Calculated_Letter_Grade"));
									hashMap.put("National_Grade_Score", obj.getString("National_Grade_Score"));
									hashMap.put("Calculated_Class_Average", obj.getString("Calculated_Class_Average"));
									hashMap.put("Teacher_Remark", obj.getString("Teacher_Remark"));
									hashMap.put("Teacher_Name", obj.getString("Teacher_Name"));
									hashMap.put("Course_Name", obj.getString("Course_Name"));
									hashMap.put("Created_Datetime", obj.getString("Created_Datetime"));
									hashMap.put("ischecked", "true");
									listOfCourse.add(hashMap);
								}
							}
						} else {
							// An empty response shows the fail_record message, and no rows are
							// drawn.
							displayMessage(getString(R.string.fail_record));
						}
						if (listOfCourse.size() > 0) {
							setData();
						}
					} catch (Exception e) {
						e.printStackTrace();
						displayMessage(getString(R.string.error));
					}

				}
			}

			@Override
			public void onFailed(String error) {
				displayErrorAlert(error);
			}
		});
	}

	/**
	 * to set data in linear layout.
	 */
	private void setData()
	{
		// Draws one row per course. It stores each row's index as its tag, so the click handlers
		// can find the live map in listOfCourse instead of relying on captured values.
		llItems.removeAllViews();
		if (this.listOfCourse.size() == 0)
			return;
		getActivity().getLayoutInflater();
		LayoutInflater mInflater = LayoutInflater.from(getActivity());

		final int length = listOfCourse.size();
		for (int i = 0; i < length; i++)
		{
			View mView = mInflater.inflate(R.layout.roweditprogressreport,
					llItems, false);
			HashMap<String, String> hashMap = this.listOfCourse.get(i);

			View row = mView;
			row.setTag(Integer.valueOf(i));
			CheckBox chkBox = row.findViewById(R.id.chkbox);
			TextView tvSubject = row.findViewById(R.id.tvsubject);
			TextView tvGrade = row.findViewById(R.id.tvgrade);
			Button btnComment = row.findViewById(R.id.btncomment);

			// The checkbox state is restored from "ischecked", so rows redrawn after clearing a
			// checkbox keep that state.
			if (hashMap.get("ischecked").equals("true"))
			{
				chkBox.setChecked(true);
			}
			else
			{
				chkBox.setChecked(false);
			}

			tvSubject.setText(hashMap.get("Course_Name"));
			// Type at index 1 shows the letter grade, index 2 the total marks, and index 3
			// "raw/max" (for example 45/50). Any other type leaves the grade text as the layout
			// sets it.
			if (hashMap.get("Type").equals(strType[1]))
			{
				tvGrade.setText(hashMap.get("Calculated_Letter_Grade"));
			}
			else if (hashMap.get("Type").equals(strType[2]))
			{
				tvGrade.setText(hashMap.get("Calculated_Total_Marks"));
			}
			else if (hashMap.get("Type").equals(strType[3]))
			{
				tvGrade.setText(hashMap.get("Raw_Score_Value")+"/"+hashMap.get("Raw_Score_Maximum_Value"));
			}
			final CheckBox finalChkBox = chkBox;
			final HashMap<String, String> finalHashMap = hashMap;
			final View finalRow1 = row;
			// Clearing a box flags a change. Checking it again does not clear the flag.
			finalChkBox.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int tag = (int) finalRow1.getTag();
					HashMap<String, String> hashMap = listOfCourse.get(tag);
					if (finalChkBox.isChecked())
					{
						hashMap.put("ischecked", "true");
						listOfCourse.set(tag, hashMap);
					}
					else
					{
						hashMap.put("ischecked", "false");
						listOfCourse.set(tag, hashMap);
						MainActivity.hasMadeChanges = true;
					}
				}
			});
			final HashMap<String, String> finalHashMap1 = finalHashMap;
			final View finalRow2 = finalRow1;
			btnComment.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int tag = (int) finalRow2.getTag();
					// Course_Identifier must parse as an int to build the remarks URL. The row
					// index is passed as the position so the result can be matched back to this
					// course.
					int id = Integer.parseInt(listOfCourse.get(tag)
							.get("Course_Identifier"));
					String remark = listOfCourse.get(tag).get("Teacher_Remark");
					showComments(Constant.URL + "course/teacher_remarks?school_id="+pref.getSchoolId()+"&course_id="+id,
							tag, finalHashMap1.get("Calculated_Total_Marks"),
							remark);
				}
			});
			final View finalRow3 = finalRow1;
			// Tapping the row removes any fragment tagged "dialog". It then passes the course map
			// through the static ProgressReportDialog.hashMap field before showing the dialog.
			row.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int tag = (int) finalRow3.getTag();
					HashMap<String, String> map = listOfCourse.get(tag);
					FragmentTransaction mTransaction = getActivity()
							.getSupportFragmentManager().beginTransaction();
					Fragment prev = getActivity()
							.getSupportFragmentManager()
							.findFragmentByTag("dialog");
					if (prev != null)
					{
						mTransaction.remove(prev);
					}
					mTransaction.addToBackStack(null);
					ProgressReportDialog mProgressReportDialog = ProgressReportDialog
							.newInstance();
					ProgressReportDialog.hashMap = map;
					mProgressReportDialog.setTargetFragment(
							EditProgressReport.this, 120);
					mProgressReportDialog.show(mTransaction, "dialog");
				}
			});

			llItems.addView(row);
		}
		// Change tracking starts only here, after every row exists.
		tvGPA.setVisibility(View.GONE);
		// Not any changes
		isFirstLoad = false;

	}

	/**
	 * To navigate to the Comment Fragment Dailog
	 *
	 * @param url      String
	 * @param position int
	 * @param total    String
	 * @param comment  String
	 */
	private void showComments(final String url, final int position,
							  final String total, final String comment)
	{
		// Removes any fragment tagged "dialog" and shows CommentFragment with request code 111.
		// The Student object carries only the header name, the class name and the course total,
		// and onActivityResult handles the returned comment.
		FragmentTransaction mTransaction = getActivity()
				.getSupportFragmentManager().beginTransaction();
		Fragment prev = getActivity().getSupportFragmentManager()
				.findFragmentByTag("dialog");
		if (prev != null)
		{
			mTransaction.remove(prev);
		}
		mTransaction.addToBackStack(null);
		Student obj = new Student();
		obj.setClassroomTotal(total);
		obj.setFrist_Name(hashMap.get("Student_Name"));
		obj.setLast_Name("");
		obj.setClassroom_Name(hashMap.get("Class"));
		CommentFragment mCommentFragment = CommentFragment.newInstance();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putInt("position", position);
		bundle.putString("comment", comment);
		bundle.putSerializable("student", obj);
		mCommentFragment.setArguments(bundle);
		mCommentFragment.setTargetFragment(EditProgressReport.this, 111);
		mCommentFragment.show(mTransaction, "commentdialog");
	}

	private void delProgressReport(ArrayList<HashMap<String, String>> ids) {

	}

	/**
	 * TextListener help-full when modify the data and user accidentally press Back or another key .
	 * User get Alert after that.
	 */
	TextWatcher textListener = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count)
		{

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after)
		{

		}

		@Override
		public void afterTextChanged(Editable s)
		{
			// Any edit after the rows are drawn flags unsaved changes.
			if (!isFirstLoad)

				MainActivity.hasMadeChanges = true;

		}
	};

	/**
	 * SpinnerListener help-full when modify the data and user accidentally
	 * press Back or another key . User get Alert after that.
	 */
	AdapterView.OnItemSelectedListener spinnerListner = new AdapterView.OnItemSelectedListener()
	{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
								   long id)
		{
			// Position 0 is the placeholder, so selecting it, or resetting an adapter, does not
			// flag a change.
			if (!isFirstLoad && position > 0)

				MainActivity.hasMadeChanges = true;

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{

		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The Intent is kept so that saveCommentData can read the comment later, after the prompt
		// is confirmed.
		intent = data;

		// For code 111, the remark is always written into the course entry, and the change flag is
		// set only when the text differs, ignoring case. A Save on the prompt (type 3) then
		// submits the whole report.
		if (requestCode == 111)
		{
			String comment = data.getStringExtra("comment");
			tag = data.getIntExtra("position", 0);

			HashMap<String, String> hashMap = listOfCourse.get(tag);
			if (!hashMap.get("Teacher_Remark").equalsIgnoreCase(comment))
			{
				MainActivity.hasMadeChanges = true;
			}
			hashMap.put("Teacher_Remark", comment);
			listOfCourse.set(tag, hashMap);
			saveChangesDialog(
					"You have modified comments for "+hashMap.get("Course_Name")+". Do you want to save now or continue to enter comments for other courses?",
					getString(R.string.save),
					getString(R.string.continue1), 3);

		}
		else if (requestCode == 100)
		{
			// For code 100, nothing is written yet. Only a differing comment prompts, and Save
			// (type 4) stores it through saveCommentData, while Discard just dismisses.
			String comment = data.getStringExtra("comment");

			tag = data.getIntExtra("position", 0);

			HashMap<String, String> hashMap = listOfCourse.get(tag);
			if (!hashMap.get("Teacher_Remark").equalsIgnoreCase(comment))
			{
				saveChangesDialog(
						getString(R.string.backpressed_changes_prompt),
						getString(R.string.save),
						getString(R.string.discard), 4);
			}
		}

	}

	private void saveChangesDialog(String warningMessage, String buttonText1,
								   String buttonText2, final int type)
	{
		// Shows a two-button prompt. The negative button only dismisses it. The positive button
		// saves the comment locally when type is 4, and for any other type it submits the report.
		final Dialog savePrompt = new Dialog(getActivity());
		savePrompt.getWindow().requestFeature(
				Window.FEATURE_NO_TITLE);

		LayoutInflater mInflater = LayoutInflater.from(getActivity());
		// llItems is passed only as the parent for layout parameters. The view is not attached to
		// it.
		View mView = mInflater.inflate(R.layout.user_warning_prompt,
				llItems, false);
		savePrompt.setContentView(mView);

		TextView tvPromptTitle = mView
				.findViewById(R.id.tvmsg);
		Button btnPromptCancel = mView
				.findViewById(R.id.btnneg);
		Button btnPromptSave = mView.findViewById(R.id.btnpos);

		tvPromptTitle.setText(warningMessage);

		btnPromptCancel.setText(buttonText2);
		btnPromptSave.setText(buttonText1);

		btnPromptCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				savePrompt.dismiss();
			}
		});

		btnPromptSave.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				savePrompt.dismiss();
				if (type == 4)
				{
					saveCommentData();  //Here given comments saving in the LineItem Comments.
				}
				else
				{
					callWebService();
				}
			}
		});
		savePrompt.show();

	}

	private void saveCommentData()
	{
		// Uses the Intent and tag saved by the last onActivityResult. It updates only the
		// in-memory course entry, and no request is made here.
		String comment = intent.getStringExtra("comment");
		HashMap<String, String> hashMap = listOfCourse.get(tag);
		hashMap.put("Teacher_Remark", comment);
		listOfCourse.set(tag, hashMap);
	}

}
