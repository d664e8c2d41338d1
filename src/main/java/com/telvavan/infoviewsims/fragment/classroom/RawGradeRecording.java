/*
 * Records raw scores for the students of one classroom and subject, and posts them as raw grade
 * entries to the server. Spinner choices cascade. The school term filters the classrooms, a
 * classroom loads its teachers and grade categories, and a classroom plus a subject load the
 * students and course categories. Each backing list keeps a placeholder at position 0, so a
 * spinner position indexes it directly. Scores live in arrStudent, which setData draws as editable
 * rows whose watchers write back by row tag. Forms can be kept in listOfJSON and browsed with
 * Next, Back and delete, with index marking the form on screen; Submit posts either the stored
 * entries one by one or the single form.
 */
package com.telvavan.infoviewsims.fragment.classroom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.dialog.CommentFragment;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.course.AssignCourseCategory;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.model.SignatureView;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.model.Teacher;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.restapi.ParseController.AsyncTaskCompleteListener;
import com.telvavan.infoviewsims.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on helpers inherited from BaseFragment, among them setView, spinnerAdap, spinnerAdap2,
 * getText, displayMessage, getCurrentTermIndex and mCommitCallback.
 */
public class RawGradeRecording extends BaseFragment{

	private Context 				context;
	private LinearLayout 			llItems,llWeight;
	private Spinner 				spCategory,spTeacher,spClassroom,spSubject,spSubCategory,spSchoolTerm;
	private TextView 				tvWeight;
	private EditText 				etDob,etTopic,etMainTotal;
	private CheckBox 				chkSendNotification;
	private CheckedTextView			chkVisible;
	private ImageView				imgdelete;
	private DatabaseHelper 			dbHelper;
	/**
	 * Prompt texts read from resources. Element 0 of each is shown as the spinner placeholder
	 * before real data arrives, and validateData reuses it as the toast for a missing choice.
	 */
	private String[] 				strClass,strCategory,strSubj,strTeacher,strTerm;
	/**
	 * Teachers offered by spTeacher, with a placeholder at index 0 after setSpTeacher, so a
	 * spinner position indexes it directly; null until a teachers response has been handled.
	 */
	private ArrayList<Teacher> 					teacherObj;
	private UserPreference 						pref;
	/**
	 * Students of the chosen classroom and subject, sorted by last name; each Student carries its
	 * own score, total and comment as strings. checkStudentResponse replaces the whole list, and
	 * setData draws one row per element.
	 */
	private ArrayList<Student> 					arrStudent = new ArrayList<Student>();
	/**
	 * Term maps read from UserPreference, with a placeholder at index 0 so positions match
	 * spSchoolTerm; validateData reads Begin_Date and End_Date from the selected map.
	 */
	private ArrayList<HashMap<String, String>> 	listOfSchoolTerm = new ArrayList<HashMap<String,String>>();
	/**
	 * Copy of every classroom taken before the placeholder is inserted; it restores
	 * listofClassRoom when a chosen term has no classroom mapping.
	 */
	private ArrayList<ClassRoom> 				masterlistofClassTerm = new ArrayList<ClassRoom>();
	/**
	 * Classrooms currently offered by spClassroom; after setSpClassRoom its element 0 is a
	 * placeholder whose identifier is "0".
	 */
	private ArrayList<ClassRoom> 				listofClassRoom;
	/**
	 * Courses for spSubject, sorted by name, with a placeholder of identifier 0 at index 0 after
	 * setSpSubject.
	 */
	private ArrayList<Course> 					listOfCourse;
	/**
	 * Grade category names for spCategory, placeholder first; displayUI searches it to restore a
	 * stored Category.
	 */
	private ArrayList<HashMap<String, String>> 	listOfCategory = new ArrayList<HashMap<String,String>>();
	/**
	 * Class score course categories as full maps, in the same order as the names in
	 * listClassCourseCategory, both starting with the shared placeholder.
	 */
	private ArrayList<HashMap<String, String>> 	listOfClassCourseCategory = new ArrayList<HashMap<String,String>>();
	/**
	 * Final exam course categories as full maps, in the same order as the names in
	 * listFinalCourseCategory, both starting with the shared placeholder.
	 */
	private ArrayList<HashMap<String, String>> 	listOfFinalCourseCategory = new ArrayList<HashMap<String,String>>();
	/**
	 * Name lists shown in spSubCategory; displayUI finds a stored Subject_Category in them with
	 * indexOf.
	 */
	private List<String> 						listClassCourseCategory = new ArrayList<String>();
	private List<String> 						listFinalCourseCategory = new ArrayList<String>();
	/**
	 * Grade entries stored by addToJSON, each a complete request body for grade/raw. index marks
	 * the form on screen: below the size it is a stored entry being edited, equal to the size it
	 * is a new, unsaved form.
	 */
	private ArrayList<JSONObject> listOfJSON = new ArrayList<JSONObject>();

	
	/**
	 * File path of the last picked or captured image, set in onActivityResult before the file is
	 * loaded through the image loader.
	 */
	String picturePath = "";
	/**
	 * courseCateType is set by setCourseCategory to Final Exams Category or Class Score Category
	 * and decides which map list supplies Course_Category_Percentage.
	 */
	String imagebase64format = null,courseCateType="";
	/**
	 * documetnPostions picks the student whose documents receive a loaded image; countToPrompt
	 * counts successful posts during one submit; index is the position of the on-screen form in
	 * listOfJSON.
	 */
	int documetnPostions,countToPrompt=0,index=0;
	/**
	 * When true, setData disables every row's total field, so all totals follow etMainTotal.
	 */
	boolean isAddClicked=false;
	String userschoolid;
	/**
	 * Inflated layout held across onCreateView calls so the same view can be handed back.
	 */
	View view; 
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(getString(R.string.rawgraderecording));
		dbHelper=new DatabaseHelper(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// When setView returns non-null for the retained view, that view is returned with its
		// widgets as they were, and only the course categories for the selected subject and
		// classroom are fetched again.
		if(setView(view) != null) {
			getCourseCategory(String.valueOf(listOfCourse.get(spSubject.getSelectedItemPosition()).getCourse_Identifier()),listofClassRoom.get(spClassroom.getSelectedItemPosition()).getClassroom_identifier());
			return view;
		}
		// On first creation: inflate, read the school id used in every request, wire the widgets,
		// then load subjects, classrooms and terms.
		view = inflater.inflate(R.layout.rawgraderecording, container, false);
		pref = new UserPreference(getActivity());
		userschoolid = pref.getSchoolId();
		initUI(view);
		getSubjectdetails();
		return view;
	}
	/**
	 * Initialise the UI.
	 * @param view
	 */
	private void initUI(final View view) {
		Constant.setupUI((RelativeLayout)view.findViewById(R.id.hideshowkeyboard), getActivity());
		llItems = (LinearLayout) view.findViewById(R.id.llitems);
		llWeight = (LinearLayout) view.findViewById(R.id.llweight);
		chkSendNotification = (CheckBox) view.findViewById(R.id.chksendnotification);
		chkVisible=(CheckedTextView)view.findViewById(R.id.chkvisible);
		imgdelete=(ImageView)view.findViewById(R.id.imgclearbtn);
		
		// Until data from the cache or server arrives, each spinner shows only these resource
		// arrays.
		strCategory = getResources().getStringArray(R.array.categories);
		strClass = getResources().getStringArray(R.array.classroom);
		strSubj = getResources().getStringArray(R.array.selectsubject);
		strTeacher = getResources().getStringArray(R.array.selectteacher);
		strTerm = getResources().getStringArray(R.array.schoolterm);

		spSchoolTerm = (Spinner) view.findViewById(R.id.spschoolterm);
		spClassroom = (Spinner)view.findViewById(R.id.spclassroom);
		spTeacher = (Spinner)view.findViewById(R.id.spteacher);
		spSubject = (Spinner)view.findViewById(R.id.spsubject);
		spCategory = (Spinner)view.findViewById(R.id.spcategory);
		spSubCategory = (Spinner) view.findViewById(R.id.spcoursecategory);
		
		spClassroom.setAdapter(spinnerAdap(strClass));
		spCategory.setAdapter(spinnerAdap(strCategory));
		spSchoolTerm.setAdapter(spinnerAdap(strTerm));
		spTeacher.setAdapter(spinnerAdap(strTeacher));
		spSubject.setAdapter(spinnerAdap(strSubj));
		
		// Tapping the name header opens a dialog built by displayStudentName and sortStudentName
		// over arrStudent; its submit button redraws the rows with setData so any change to the
		// list shows.
		view.findViewById(R.id.tvname).setOnClickListener(new OnClickListener() {
			@SuppressLint("InflateParams") 
			public void onClick(View view) {
				final Dialog dialog = new Dialog(getActivity());
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				// requestFeature has to come before setContentView, or the window throws.
				dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				final View v = inflater.inflate(R.layout.sort_and_display, llItems, false);
				dialog.setContentView(v);
				AutoCompleteTextView spdisplay = (AutoCompleteTextView) v.findViewById(R.id.spdisplay);
				AutoCompleteTextView spsort = (AutoCompleteTextView) v.findViewById(R.id.spsort);
				ImageView imgdisplay = (ImageView)v.findViewById(R.id.imgdisplay);
				ImageView imgsort = (ImageView)v.findViewById(R.id.imgsort);

				displayStudentName(arrStudent, spdisplay, imgdisplay);
				sortStudentName(arrStudent, spsort, imgsort);
				View btnSubmit = v.findViewById(R.id.btnsubmit);

				btnSubmit.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {  
						dialog.dismiss();
						setData();
					} 
				});       
				dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				dialog.show();
			} 
		});
		
		tvWeight=(TextView)view.findViewById(R.id.tvweight);
		etTopic = (EditText) view.findViewById(R.id.edttopic);
		etMainTotal = (EditText) view.findViewById(R.id.etmaintotal);
		// Each edit copies the main total into every student and redraws the rows. Example: typing
		// 20 gives every student the total "20" and, through isAddClicked, disables the row total
		// fields.
		etMainTotal.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,int arg3) {
			}
			@Override
			public void afterTextChanged(Editable arg0) {
				for(int i = 0;i < arrStudent.size();i++)
				{
					Student student = arrStudent.get(i);
					student.setTotal(etMainTotal.getText().toString());
					arrStudent.set(i, student);
				}
				
				// A blank or whitespace-only main total turns the lock off, so the row totals
				// become editable again.
				isAddClicked = arg0.toString().trim().length() > 0?true:false;
				setData();
			}
		});
		
		// Unlike the main total watcher, Add always locks the row totals, even when etMainTotal is
		// blank, which then gives every student an empty total.
		view.findViewById(R.id.btnadd).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isAddClicked = true;
				for(int i=0;i<arrStudent.size();i++)
				{
					Student student = arrStudent.get(i);
					student.setTotal(etMainTotal.getText().toString());
					arrStudent.set(i, student);
				}
				
				setData();
			}
		});
		
		// The box is unchecked first and only the Yes answer checks it, so dismissing the dialog
		// leaves it unchecked.
		chkSendNotification.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				if(pref.getPERMISSION_SENDRAWGRADENOTIFICATION()){
					chkSendNotification.setChecked(false);
					chkVisible.setEnabled(true);
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());          
					// Setting Dialog Title
					builder.setTitle(getString(R.string.notification));
					// Setting Dialog Message
					builder.setMessage(getResources().getString(R.string.pushmessage));
					// On pressing Yes button
					builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Yes also checks chkVisible and disables it, so while notification is
							// on, the visibility choice cannot be changed and grades go out as
							// Active.
							chkSendNotification.setChecked(true);
							chkVisible.setChecked(true);
							chkVisible.setEnabled(false);
						}
					});
					// On pressing No button
					builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// No leaves notification off and lets the visibility box be changed
							// again.
							chkSendNotification.setChecked(false);
							chkVisible.setEnabled(true);
						}
					});
					// Showing Alert Message
					builder.show();	
				}else{
					// Without the send permission the box stays unchecked and a permission alert
					// is shown instead.
					chkSendNotification.setChecked(false);
					Utils.showAlert(getActivity(),getString(R.string.permission),getString(R.string.permissionmsg));
				}
			}
		});
		
		// A CheckedTextView does not toggle itself when clicked, so the first block toggles it by
		// hand. Checking takes effect at once; unchecking is undone and put to a Yes or No dialog.
		chkVisible.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(chkVisible.isChecked()){
					chkVisible.setChecked(false);
				}else{
					chkVisible.setChecked(true);
				}
				if(!chkVisible.isChecked()){
					// The box is shown checked again while the question is open; only Yes leaves
					// it unchecked, making the grades Inactive.
					chkVisible.setChecked(true);
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());          
					// Setting Dialog Title
					builder.setTitle("Make Grades Visible To Parents");
					// Setting Dialog Message
					builder.setMessage("Unchecking this  option means that Parents would not be able to view the information you are recording in gBook. Are you sure you want to prevent the Parents from seeing this information?");
					// On pressing Yes button
					builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							chkVisible.setChecked(false);
						}
					});
					// On pressing No button
					builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							chkVisible.setChecked(true);
						}
					});
					// Showing Alert Message
					builder.show();	
				}
			}
		});
		
		view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Validation runs before addToJSON, so the form on screen is stored only when
				// valid. With stored entries, the form is stored at index, unless it is a new form
				// with no grades, and each entry is posted separately. Without any, the form alone
				// goes through sendDataToServer.
				if(listOfJSON.size() > 0)
				{
					// Example: two stored entries, index 2 and no grades typed: the blank new form
					// is skipped and both entries are posted. With index 0, the form on screen
					// must validate and replaces entry 0 first.
					if(index < listOfJSON.size() || ValidateGrades())
					{
						if(!validateData() || !addToJSON()) return;
					}
					// Reset before the posts start, so the success replies can be counted against
					// the number of stored entries.
					countToPrompt = 0;
					for(JSONObject obj : listOfJSON)
					{
						sendJSONListToServer(obj);
					}	
				}
				else {
					if(validateData())
						sendDataToServer();
				}
			}
		});
		
		view.findViewById(R.id.btnback).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Back moves only when there is an earlier entry. The on-screen form must validate
				// and is stored at index before stepping, so an invalid form blocks going back.
				if(index>0)
				{
					// An index past the last stored entry means a new form; once three entries are
					// stored, it is refused with a toast rather than stored as a fourth.
					if(listOfJSON.size() >= 3 && index > listOfJSON.size()-1)
					{
						Utils.showToast(getActivity(), getString(R.string.category_exceed));
					}
					else if(validateData())
					{
						if(!addToJSON()) return;
						clearUI();
						// Example: two stored entries and a valid new form at index 2: addToJSON
						// appends it as entry 2, then entry 1 is displayed.
						index--;
						JSONObject obj = listOfJSON.get(index);
						displayUI(obj);
						setData();
					}
				}
				
				// The delete icon is shown only while at least one entry is stored.
				if(listOfJSON.size()>0){
					imgdelete.setVisibility(View.VISIBLE);
				}else{
					imgdelete.setVisibility(View.GONE);
				}
			}
		});
		
		view.findViewById(R.id.btnnext).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same limit as Back: with three stored entries, a new form cannot be stored by
				// moving on.
				if(listOfJSON.size() >= 3 && (index > listOfJSON.size()-1))
				{
					Utils.showToast(getActivity(), getString(R.string.category_exceed));
				}
				else 
				{
					if(validateData())
					{
						if(!addToJSON()) return;
						clearUI();
						// Example starting empty: the first valid Next stores entry 0 and sets
						// index to 1, a blank new form. Two more give three entries with index 3,
						// after which Next shows the category_exceed toast.
						if(index < listOfJSON.size() - 1)
						{
							index++;
							JSONObject obj = listOfJSON.get(index);
							displayUI(obj);
							setData();
						}
						else {
							// Past the last stored entry the form stays blank and index equals the
							// size, which addToJSON treats as an append.
							index = listOfJSON.size();
						}
						
					}
				}
				
				if(listOfJSON.size()>0){
					imgdelete.setVisibility(View.VISIBLE);
				}else{
					imgdelete.setVisibility(View.GONE);
				}
			}
		});
		
		imgdelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the on-screen entry if it is a stored one, steps back one place and
				// shows the entry now at index. On a new form nothing is removed and the last
				// stored entry is shown. Example: three entries, index 2: entry 2 goes, index
				// becomes 1 and entry 1 is displayed.
				if(listOfJSON.size() > 0)
				{
					if(index < listOfJSON.size() ) {
						listOfJSON.remove(index);
					}
					// Removing entry 0 keeps index at 0, so the former entry 1, now first, is
					// shown if it exists.
					if(index>0)
					{
						index--;
					}
					// The form is cleared even when no entry is left to display.
					clearUI();
					if(listOfJSON.size() > 0) {
						JSONObject obj = listOfJSON.get(index);
						displayUI(obj);
						setData();
					}
					
				}

				if(listOfJSON.size() > 0){
					imgdelete.setVisibility(View.VISIBLE);
				}else{
					imgdelete.setVisibility(View.GONE);
				}
			}
		});
		
		spClassroom.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
				// The placeholder, with identifier "0", is ignored.
				if(listofClassRoom!=null && listofClassRoom.size()!=0){
					if(!listofClassRoom.get(arg2).getClassroom_identifier().equals("0")){
						// A real classroom loads its teachers and the grade categories for its
						// grade level. Once a subject is chosen, it also loads that class's
						// students and course categories.
						teachersCall(userschoolid, listofClassRoom.get(arg2).getClassroom_identifier());
						String grade =listofClassRoom.get(arg2).getGrade_level();
						getCategorySpinner(grade);
						if(spSubject.getSelectedItemPosition()>0){
							StudentsCalls(listofClassRoom.get(arg2).getClassroom_identifier(), listOfCourse.get(spSubject.getSelectedItemPosition()).getCourse_Identifier());
							getCourseCategory(String.valueOf(listOfCourse.get(spSubject.getSelectedItemPosition()).getCourse_Identifier()),listofClassRoom.get(arg2).getClassroom_identifier());
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		etDob = (EditText) view.findViewById(R.id.etdob);
		view.findViewById(R.id.imgdob).setOnClickListener(mShowDatePicker);//dob

	}
	
	/**
	 * True as soon as one student has both a score and a total, so at least one grade item will be
	 * sent. Example: scores "" and "8" with totals "10" and "10" return true at the second
	 * student.
	 */
	private boolean ValidateGrades()
	{
		for(int i = 0;i < arrStudent.size();i++)
		{
			if(arrStudent.get(i).getScore().length() > 0 && arrStudent.get(i).getTotal().length() > 0)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * False when a student with both values has a score numerically above the total, such as 12
	 * out of 10; students missing either value are skipped.
	 */
	private boolean ValidateGradesMORE()
	{
		for(int i = 0;i < arrStudent.size();i++)
		{
			if(arrStudent.get(i).getScore().trim().length() > 0 && arrStudent.get(i).getTotal().trim().length() > 0)
			{
				if(Double.parseDouble(arrStudent.get(i).getScore()) > Double.parseDouble(arrStudent.get(i).getTotal()))
				return false;
			}
		}
		return true;
	}
	
	/** Validate the data to send to Server */
	private boolean validateData() 
	{
		final String strDate = this.etDob.getText().toString();
		if (spSchoolTerm.getSelectedItemPosition() == 0)
			Utils.showToast(getActivity(), strTerm[0]);
		else if (spClassroom.getSelectedItemPosition() == 0)
			Utils.showToast(getActivity(), strClass[0]);
		else if (spTeacher.getSelectedItemPosition() == 0)
			Utils.showToast(getActivity(), strTeacher[0]);
		else if (spSubject.getSelectedItemPosition() == 0)
			Utils.showToast(getActivity(), strSubj[0]);
		else if (spCategory.getSelectedItemPosition() == 0)
			Utils.showToast(getActivity(), strCategory[0]);
		else if(!ValidateGrades())
			Utils.showToast(getActivity(), getString(R.string.add_grades_onestudent));
		else if(!ValidateGradesMORE())
			Utils.showToast(getActivity(), getString(R.string.score_notgreater));
		else if (!Utils.chkUIDateIsValid(strDate))
			Utils.showToast(getActivity(), getString(R.string.datevaliderror));
		else if (Utils.chkDateInFuture(strDate))
		{
			Utils.showToast(getActivity(), getString(R.string.datefuture));
			etDob.requestFocus();
		}
		else
		{
			// Position 0 was rejected above, so these are a real term's dates, not the
			// placeholder's empty strings.
			String BeginDate = listOfSchoolTerm.get(spSchoolTerm.getSelectedItemPosition()).get("Begin_Date");
			String EndDate = listOfSchoolTerm.get(spSchoolTerm.getSelectedItemPosition()).get("End_Date");
			if(!Utils.checkDateinBetween(BeginDate, EndDate, strDate))
			{
				Utils.showAlert(getActivity(), getString(R.string.invalid_date), getString(R.string.date_withinterm)+Utils.getDateForAPI(BeginDate)+" and "+ Utils.getDateForAPI(EndDate)+")");
				// Focus returns to the date so it can be corrected; the outer false is reached by
				// every other failed check.
				this.etDob.requestFocus();
				return false;
			}
			else{
				return true;
			}
		}
		return false;
	}

	/** Store the current form as a grade entry at the current index; false when nothing was stored */
	private boolean addToJSON() {
		 try {
			 // If building the entry throws, the catch below logs it and returns false. Nothing is
			 // stored and the form is not cleared.
			 JSONObject json = new JSONObject();
			 // The signature is the bitmap held in Constant when its flag is set, shrunk by
			 // getImageResize twice and base64 encoded; otherwise the literal string "null" is
			 // sent.
			 if(Constant.getSignature())
			 {
				 json.put("Signature_Code",
						 Constant.encodeTobase64(Constant.getImageResize(Constant
								 .getImageResize(Constant.getBitmapImage()))));
			 }
			 else{
				 json.put("Signature_Code", "null");
			 }

			 if(chkSendNotification.isChecked())
				{
					json.put("Send_Notification", 1);
				}
				else{
					json.put("Send_Notification", 0);
				}
			 
			 // Course category fields are added only for a real sub category. The percentage comes
			 // from the map list matching courseCateType at the same spinner position, which works
			 // because both lists start with the placeholder.
			 if(spSubCategory.getSelectedItemPosition() > 0)
			 {
				 json.put("Subject_Category",spSubCategory.getSelectedItem().toString());
				 if(courseCateType.equalsIgnoreCase("final exams category")){
					 json.put("Course_Category_Percentage",listOfFinalCourseCategory.get(spSubCategory.getSelectedItemPosition()).get("Course_Category_Percentage"));
				 }else{
					 json.put("Course_Category_Percentage",listOfClassCourseCategory.get(spSubCategory.getSelectedItemPosition()).get("Course_Category_Percentage"));
				 }
				 
				 // Only stored entries carry this key; displayUI uses it to pick the name list
				 // when restoring.
				 json.put("Course_Category_Type", courseCateType);
			 }
			 json.put("Topic_Strand", etTopic.getText().toString());
			 json.put("Created_Datetime", Utils.getDateTimeForAPI(etDob.getText().toString()));
			 json.put("Course_Identifier", listOfCourse.get(spSubject.getSelectedItemPosition()).getCourse_Identifier());
			
			 // Teacher_Identifier is left out when teacherObj holds no teachers.
			 if(teacherObj.size() > 0)
			 json.put("Teacher_Identifier", Integer.parseInt(teacherObj.get(spTeacher.getSelectedItemPosition()).getTeacher_Identifier()));
			 
			 json.put("School_Term_Identifier", Integer.parseInt(listOfSchoolTerm.get(spSchoolTerm.getSelectedItemPosition()).get("School_Term_Identifier")));
			 
			 json.put("Created_By", pref.getName());
			 json.put("Classroom_Identifier", Integer.parseInt(listofClassRoom
						.get(spClassroom.getSelectedItemPosition()).getClassroom_identifier()));
			 json.put("Type", "Raw Score");
			 json.put("Category", spCategory.getSelectedItem().toString().trim());
			 JSONArray jsonArray = new JSONArray();
			 // Only students with both a trimmed score and total become grade items.
			 // Percentage_Value and Letter_Value are fixed at 0 and "n", and Grade_Status follows
			 // chkVisible.
			 for(int i = 0;i < arrStudent.size();i++)
			 {
				 Student student = arrStudent.get(i);
				 if(student.getScore().trim().length() > 0 && student.getTotal().trim().length() > 0)
				 {
					 JSONObject jsonObject = new JSONObject();
					 jsonObject.put("Student_Identifier", Integer.parseInt(student.getStudent_Identifier()));
					 jsonObject.put("Percentage_Value", 0);
					 jsonObject.put("Letter_Value", "n");
					 
					 if(chkVisible.isChecked())
					 {
						 jsonObject.put("Grade_Status", "Active");
					 }
					 else{
						 jsonObject.put("Grade_Status", "Inactive");
					 }
					 
					 // parseDouble turns text such as "7.5" into a number. Stored entries keep the
					 // number, so displayUI later shows "7" as "7.0".
					 double score = Double.parseDouble(student.getScore());
					 double total = Double.parseDouble(student.getTotal());
					 
					 jsonObject.put("Raw_Score_Value", score);
					 jsonObject.put("Raw_Score_Maximum_Value", total);
					 // Comments are added only when getText of the trimmed comment is not empty.
					 if(getText(student.getComment().trim()).length() > 0)
					 jsonObject.put("Comments", student.getComment());
					 jsonArray.put(jsonObject);
				 }
			 }
			 json.put("Grade", jsonArray);
			 // Store rule: an empty list or an index past the end appends, and any other index
			 // replaces. Example: size 2 with index 1 replaces entry 1; size 2 with index 2
			 // appends entry 2.
			 if(listOfJSON.size() == 0) {
				 listOfJSON.add(json);
			 }
			 else {
				 if( listOfJSON.size()-1 >= index) {
					 
					 listOfJSON.set(index, json);
				 }
				 else {
					 listOfJSON.add(json);
				 }
			 }
			 
			 // Every successful store leaves a blank form; callers that then show another entry
			 // fill it through displayUI.
			 clearUI();
			 return true;
		 }catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		 
	}
	/** call the web services */
	private void sendDataToServer() {
		try {
			final JSONObject json = new JSONObject();
			 if(Constant.getSignature())
			 {
				 json.put("Signature_Code",
						 Constant.encodeTobase64(Constant.getImageResize(Constant
								 .getImageResize(Constant.getBitmapImage()))));
			 }
			 else{
				 json.put("Signature_Code", "null");
			 }
			 
			 if(chkSendNotification.isChecked())
			 {
				 json.put("Send_Notification", 1);
			 }
			 else{
				 json.put("Send_Notification", 0);
			 }
			 
			 if(spSubCategory.getSelectedItemPosition() > 0)
			 {
				 json.put("Subject_Category",spSubCategory.getSelectedItem().toString());
				 if(courseCateType.equalsIgnoreCase("final exams category")){
					 json.put("Course_Category_Percentage",listOfFinalCourseCategory.get(spSubCategory.getSelectedItemPosition()).get("Course_Category_Percentage"));
				 }else{
					 json.put("Course_Category_Percentage",listOfClassCourseCategory.get(spSubCategory.getSelectedItemPosition()).get("Course_Category_Percentage"));
				 }
				 
				 
			 }
			 json.put("Topic_Strand", etTopic.getText().toString());
			 json.put("Created_Datetime", Utils.getDateTimeForAPI(etDob.getText().toString()));
			 json.put("Course_Identifier", listOfCourse.get(spSubject.getSelectedItemPosition()).getCourse_Identifier());
			
			 if(teacherObj.size() > 0)
			 json.put("Teacher_Identifier", Integer.parseInt(teacherObj.get(spTeacher.getSelectedItemPosition()).getTeacher_Identifier()));
			 
			 json.put("School_Term_Identifier", Integer.parseInt(listOfSchoolTerm.get(spSchoolTerm.getSelectedItemPosition()).get("School_Term_Identifier")));
			 
			 json.put("Created_By", pref.getName());
			 json.put("Classroom_Identifier", Integer.parseInt(listofClassRoom
						.get(spClassroom.getSelectedItemPosition()).getClassroom_identifier()));
			 json.put("Type", "Raw Score");
			 json.put("Category", spCategory.getSelectedItem().toString().trim());
			 JSONArray jsonArray = new JSONArray();
			 for(int i = 0;i < arrStudent.size();i++)
			 {
				 Student student = arrStudent.get(i);
				 if(student.getScore().trim().length() > 0 && student.getTotal().trim().length() > 0)
				 {
					 JSONObject jsonObject = new JSONObject();
					 jsonObject.put("Student_Identifier", Integer.parseInt(student.getStudent_Identifier()));
					 jsonObject.put("Percentage_Value", 0);
					 jsonObject.put("Letter_Value", "n");
					 
					 if(chkVisible.isChecked())
					 {
						 jsonObject.put("Grade_Status", "Active");
					 }
					 else{
						 jsonObject.put("Grade_Status", "Inactive");
					 }
					 
					 double score = Double.parseDouble(student.getScore());
					 double total = Double.parseDouble(student.getTotal());
					 
					 jsonObject.put("Raw_Score_Value", score);
					 jsonObject.put("Raw_Score_Maximum_Value", total);
					 if(getText(student.getComment().trim()).length() > 0)
					 jsonObject.put("Comments", student.getComment());
					 jsonArray.put(jsonObject);
				 }
			 }
			 json.put("Grade", jsonArray);
			 Log.v("Grade", json.toString());
			 
			 if (Utils.isNetworkAvailable(getActivity()))
			 {
				 Map<String, String> map = new HashMap<String, String>();
				 // user_id and the URL-encoded app_module and app_feature values go in the query;
				 // the grade body is sent as the POST body.
				 map.put("url", Constant.URL + "grade/raw?user_id=" + pref.getUserId()+ "&app_module=Classroom%20Management&app_feature=Create%20Raw%20Grade");
				 map.put("body", json.toString());
				 new ParseController(getActivity(),
						 ParseController.HttpMethod.POST, map, true,
						 getString(R.string.loading),  
						 new AsyncTaskCompleteListener() {
					 @Override
					 public void onFailed(String positionArray) {
						 Utils.showAlert(getActivity(),"Error",positionArray);
					 }
					 @Override
					 public void onSuccess(String response) {
						 
						 try {
							 JSONObject object = new JSONObject(response);
							 // Only this exact reply message counts as success; any other JSON
							 // reply shows fail_upload, and a reply that is not JSON is shown as
							 // it is.
							 if(object.has("message") && object.getString("message").equals("Grade has been inserted."))
							{
								 Utils.showAlert(getActivity(), "Success", object.getString("message"));
								 // After success, classroom, subject, teacher and sub category go
								 // back to their placeholders and the students and typed values
								 // are dropped; the school term stays selected.
								 spClassroom.setSelection(0);
								 spSubject.setSelection(0);
								 spTeacher.setSelection(0);
								 spSubCategory.setSelection(0);
								 arrStudent.clear();
								 etMainTotal.setText("");
								 etTopic.setText("");
								 etDob.setText("");
								 isAddClicked = false;
								 // Clearing the category list before setCategorySpinner leaves
								 // spCategory with only its placeholder until a classroom is
								 // chosen again.
								 listOfCategory.clear();
								 chkSendNotification.setChecked(false);
								 chkVisible.setChecked(true);
								 chkVisible.setEnabled(true);
								 llItems.removeAllViews();
								 setCategorySpinner();
							}
							else 
							{
								 Utils.showAlert(getActivity(), "Error", getString(R.string.fail_upload));
							}
						}catch(Exception e) 
						{
							 e.printStackTrace();
							 Utils.showAlert(getActivity(), "Error", response);
						}
					 }
				 });
			 }
			 else internetError();
			 
		} catch (JSONException e) {
			e.printStackTrace(); 
		}
		
	}
	
	/**
	 * Posts one stored entry unchanged; submit calls it once for each entry after resetting
	 * countToPrompt.
	 */
	private void sendJSONListToServer(JSONObject json)
	{
		 try {
			 
			if (Utils.isNetworkAvailable(getActivity()))
			 {
				 Map<String, String> map = new HashMap<String, String>();
				 map.put("url", Constant.URL + "grade/raw?user_id=" + pref.getUserId()+ "&app_module=Classroom%20Management&app_feature=Create%20Raw%20Grade");
				 map.put("body", json.toString());
				 
				 new ParseController(getActivity(),
						 ParseController.HttpMethod.POST, map, true,
						 getString(R.string.loading),  
						 new AsyncTaskCompleteListener() {
					 @Override
					 public void onFailed(String positionArray) {
						 Utils.showAlert(getActivity(),"Error",positionArray);
					 }
					 @Override
					 public void onSuccess(String response) {
											 
						try {
							 JSONObject object = new JSONObject(response);
							 if(object.has("message") && object.getString("message").equals("Grade has been inserted."))
							{
								 
								 // Counts successful responses. The success alert and the clearing
								 // of listOfJSON happen only when the count equals the number of
								 // stored entries. onFailed shows the error, so a failed request adds
								 // nothing to the count.
								 countToPrompt ++;
								 
								 // Example with three stored entries: the first two successes only
								 // reset the form, and the third shows the success alert, empties
								 // listOfJSON and sets index back to 0.
								 if(countToPrompt == listOfJSON.size()) {
									 displaySuccessAlert(object.getString("message"));
									 listOfJSON.clear();
									 index = 0;
								 }
								 
								 // The form is reset on each success, not only the last one.
								 spClassroom.setSelection(0);
								 spSubject.setSelection(0);
								 spTeacher.setSelection(0);
								 spSubCategory.setSelection(0);
								 arrStudent.clear();
								 etMainTotal.setText("");
								 etTopic.setText("");
								 etDob.setText("");
								 isAddClicked = false;
								 listOfCategory.clear();
								 chkSendNotification.setChecked(false);
								 chkVisible.setChecked(true);
								 chkVisible.setEnabled(true);
								 llItems.removeAllViews();
								 setCategorySpinner();
							}
							else 
							{
								 // A different reply message, or a reply that is not JSON, is
								 // shown as a toast here, rather than as the alert that
								 // sendDataToServer uses.
								 Utils.showToast(getActivity(), getString(R.string.fail_upload));
									
							}
						}catch(Exception e) {
							 e.printStackTrace();
							 Utils.showToast(getActivity(),response);
						}
					 }
				 });
			 }
			 else internetError();
			
		}
		 catch(Exception e) {
			 
		 }
	}
	
	/** Restore a saved grade entry into the form */
	private void displayUI(JSONObject obj) {
		// Every required field is read before any widget changes, so a stored entry missing one,
		// such as Teacher_Identifier, throws, and the catch leaves the form as it was.
		try {
			 String Created_Datetime  = obj.getString("Created_Datetime");
			 String DateForDisplay = Utils.getFormatDateAPP(Created_Datetime);
			 
			 
			 obj.getString("Type");
			 String Category = obj.getString("Category");
			 int Course_Identifier = obj.getInt("Course_Identifier");
			 int Send_Notification = obj.getInt("Send_Notification");
			 int Classroom_Identifier = obj.getInt("Classroom_Identifier");
			 int Teacher_Identifier = obj.getInt("Teacher_Identifier");
			 int School_Term_Identifier = obj.getInt("School_Term_Identifier");
			 JSONArray garde = obj.getJSONArray("Grade");
			 
			 etDob.setText(DateForDisplay);
			 
			 // Each spinner is restored by searching its list for the stored value; with no match
			 // the spinner keeps its position.
			 for(int i=0;i<listOfCategory.size();i++)
			 {
				 HashMap<String, String> mapFrom = listOfCategory.get(i);
				 if(mapFrom.get("Grade_Category_Name").equals(Category)) {
					 spCategory.setSelection(i);
					 break;
				 }
			 }
			 for(int i=0;i<listOfCourse.size();i++)
			 {
				 Course course = listOfCourse.get(i);
				 if(course.getCourse_Identifier() == Course_Identifier) {
					 spSubject.setSelection(i);
					 break;
				 }
			 }
			 
			if(Send_Notification == 1)
			{
				chkSendNotification.setChecked(true);
			}
			else{
				chkSendNotification.setChecked(false);
			}
			 for(int i=0;i<listofClassRoom.size();i++)
			 {
				 ClassRoom classRoom = listofClassRoom.get(i);
				 // The lists hold identifiers as strings but the entry holds ints, so the int is
				 // converted with String.valueOf before comparing.
				 if(classRoom.getClassroom_identifier().equals(String.valueOf(Classroom_Identifier))) {
					 spClassroom.setSelection(i);
					 break;
				 }
			 }
			 for(int i=0;i<teacherObj.size();i++)
			 {
				 Teacher teacher = teacherObj.get(i);
				 if(teacher.getTeacher_Identifier().equals(String.valueOf(Teacher_Identifier))) {
					 spTeacher.setSelection(i);
					 break;
				 }
				 
			 } 
			 for(int i=0;i<listOfSchoolTerm.size();i++)
			 {
				 HashMap<String, String> mapFrom = listOfSchoolTerm.get(i);
				 if(mapFrom.get("School_Term_Identifier").equals(String.valueOf(School_Term_Identifier))) {
					 spSchoolTerm.setSelection(i);
					 break;
				 }
			 }
			 
			 etTopic.setText(obj.getString("Topic_Strand"));
			 // Entries saved without a sub category have no Course_Category_Type and leave
			 // spSubCategory as it is. The stored type, not the current courseCateType, picks the
			 // name list.
			 if(obj.has("Course_Category_Type"))
			 {
				 if(getText(obj.getString("Course_Category_Type")).equalsIgnoreCase("final exams category"))
				 {
					 spSubCategory.setSelection(listFinalCourseCategory.indexOf(obj.getString("Subject_Category")));
				 }
				 else if(getText(obj.getString("Course_Category_Type")).equalsIgnoreCase("class score category"))
				 {
					 spSubCategory.setSelection(listClassCourseCategory.indexOf(obj.getString("Subject_Category")));
				 }
			 }
			 
			
			// Scores are copied back only onto students whose identifier matches, as text such as
			// "7.0"; optString gives "" for an entry without a comment.
			for(int i=0;i<garde.length();i++)
			{
				JSONObject jsonObject = garde.getJSONObject(i);
				for(int j=0;j<arrStudent.size();j++)
				{
					Student student = arrStudent.get(j);
					if(student.getStudent_Identifier().equals(jsonObject.getString("Student_Identifier"))) {
						student.setScore(String.valueOf(jsonObject.getDouble("Raw_Score_Value")));
						student.setTotal(String.valueOf(jsonObject.getDouble("Raw_Score_Maximum_Value")));
						student.setComment(jsonObject.optString("Comments"));
					}
					arrStudent.set(j, student);
				}
			}
			
			
		 }catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** set the spinner Subject name */
	private void setSpSubject() {
		if (listOfCourse != null && listOfCourse.size() != 0) 
		{
			Collections.sort(listOfCourse, new Comparator<Course>() {
				@Override
				public int compare(Course lhs, Course rhs) {
					return lhs.getName().toLowerCase().trim()
							.compareTo(rhs.getName().toLowerCase().trim());
				}
			});

		List<String> name = new ArrayList<String>();
		for (Course student : listOfCourse)
			name.add(student.getName());
		
		Course setValue = new Course();
		setValue.setCourse_Identifier(0);
		setValue.setName("Select Subject");
		listOfCourse.add(0, setValue);
		name.add(0, strSubj[0]);
		
		spSubject.setAdapter(spinnerAdap2(name));
		spSubject.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				// Students and course categories load only when both a real subject and a real
				// classroom are chosen.
				if(arg2 > 0 && spClassroom.getSelectedItemPosition() > 0) {
					StudentsCalls(listofClassRoom.get(spClassroom.getSelectedItemPosition()).getClassroom_identifier(), listOfCourse.get(arg2).getCourse_Identifier());
					getCourseCategory(String.valueOf(listOfCourse.get(arg2).getCourse_Identifier()),listofClassRoom.get(spClassroom.getSelectedItemPosition()).getClassroom_identifier());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		}
		else
		{
			// With no courses the spinner shows only the prompt, and listOfCourse is not changed.
			ArrayList<Course> arrSubject = new ArrayList<Course>();
			Course setValue = new Course();
			setValue.setCourse_Identifier(0);
			setValue.setName("Select Subject");
			arrSubject.add(0, setValue);
			List<String> name = new ArrayList<String>();
			name.add(0, strSubj[0]);
			spSubject.setAdapter(spinnerAdap2(name));
		}
	}
	
	/**
	 * Clears the rows and students, then builds classrooms from the list in UserPreference
	 * starting at element 1, so its element 0 is not used.
	 */
	private void getClassRoomList() {
		llItems.removeAllViews();
		arrStudent.clear();
		ArrayList<HashMap<String, String>> list = pref.getListOfClassroom();
		listofClassRoom = new ArrayList<ClassRoom>();
		for(int i = 1;i < list.size();i++)
		{
            ClassRoom room = new ClassRoom();
            HashMap<String, String> map = list.get(i);
            room.setClassroom_Name(map.get("Classroom_Name"));
            room.setClassroom_identifier(map.get("Classroom_Identifier"));
            room.setGrade_level(map.get("Grade_Level"));
            listofClassRoom.add(room);
		}
		
		// Copied before setSpClassRoom sorts the list and inserts the placeholder, so the copy
		// holds only real classrooms.
		masterlistofClassTerm = new ArrayList<ClassRoom>(listofClassRoom);
		setSpClassRoom();
		setData();
	}
	
	
	/**
	 * Asks the server for the school's grade categories at one grade level and rebuilds spCategory
	 * from their names, placeholder first. A failed request is ignored; a reply that is not a JSON
	 * array goes to displayMessage.
	 */
	private void getCategorySpinner(String grade) {
		listOfCategory.clear();
		Map<String, String> map = new HashMap<String, String>();
		map.put("url", Constant.URL + "school/grade_category?school_id="
				+ userschoolid + "&grade_level=" + grade);
		new ParseController(getActivity(), ParseController.HttpMethod.GET, map,true, getString(R.string.loading),
				new AsyncTaskCompleteListener() {
					@Override
					public void onFailed(String positionArray) {
					}
					@Override
					public void onSuccess(String response) {
						try {
							JSONArray jsonArray = new JSONArray(response);
							listOfCategory.clear();
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								HashMap<String, String> hMap = new HashMap<String, String>();
								hMap.put("Grade_Category_Name",	jsonObject.getString("Grade_Category_Name"));
								listOfCategory.add(hMap);
							}
							
							setCategorySpinner();
						} catch (Exception jsonException) {
							displayMessage(response);
						}						
					}
				});
	}

	/** fetch the teachers of the classroom */  
	public void teachersCall(String schoolId,String classroomId) {
		Map<String, String> map_1 = new HashMap<String, String>();
		map_1.put("url", Constant.URL + "teacher?school_id="+ schoolId + "&classroom_id=" + classroomId); 
		new ParseController(getActivity(),ParseController.HttpMethod.GET, map_1, true,
				getString(R.string.loading),   
				new AsyncTaskCompleteListener() {
					@Override
					public void onFailed(String positionArray) {
					}
					@Override
					public void onSuccess(String response) {
						// The reply is dropped when the fragment is no longer added to its
						// activity.
						if(isAdded())
						{
							try {
								teacherObj = new ArrayList<Teacher>();
								JSONArray jsonArray = new JSONArray(response);
								if (jsonArray.length() > 0) {
									for (int i = 0; i < jsonArray.length(); i++) {
										Teacher teacher = new Teacher();
										JSONObject jsonObject = jsonArray.getJSONObject(i);
										teacher.setFrist_Name(jsonObject.getString("Frist_Name"));
										teacher.setLast_Name(jsonObject.getString("Last_Name"));
										teacher.setTeacher_Identifier(jsonObject.getString("Teacher_Identifier"));
										teacher.setPerson_Identifier(jsonObject.getString("Person_Identifier"));
										teacher.setStatus(jsonObject.getString("Status"));
										if(pref.getRole().equalsIgnoreCase("Class Teacher")
												|| pref.getRole().equalsIgnoreCase("Teacher"))
										{
											if(pref.getTeacherStaffIdentifier().equalsIgnoreCase(jsonObject.getString("Teacher_Identifier")))
											{
												teacherObj.add(teacher);
											}
										}else{
											teacherObj.add(teacher);
										}
									}
								}
							} catch (Exception jsonException) {
								jsonException.printStackTrace();
							}finally{
								// Runs in finally, so the spinner is rebuilt even after a parse
								// error, from whatever teachers were read.
								setSpTeacher();
							}
						}
					}
				});
	}

	/** fetch the students of the classroom */
	private void StudentsCalls(String classroomId,int course_id) {
		llItems.removeAllViews();
		String mUsername;
		Map<String, String> map = new HashMap<String, String>();
		if(course_id==0){
			String responce=Student.getStudentClassroom(classroomId);
			checkStudentResponse(responce);
		}else{
			mUsername = Constant.URL + "student?class_id=" + classroomId
					+ "&school_id=" + userschoolid + "&course_id="+course_id;
			map.put("url", mUsername);
			new ParseController(getActivity(),
					ParseController.HttpMethod.GET, map, true,
					getString(R.string.loading),
					new AsyncTaskCompleteListener() {
						@Override
						public void onFailed(String positionArray) {
						}
						@Override
						public void onSuccess(String response) {
							checkStudentResponse(response);
						}
					});
		}
	}
	
	/** fetch the course categories of the course and classroom */
	private void getCourseCategory(String CourseId,String ClassroomId){
		try{ 
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("url", Constant.URL
					+ "course_category_classroom?course_id=" + CourseId + "&class_id=" + ClassroomId+ "&"+userActivityLogUrl(pref.getUserId(),"Course Management","Assign Course Category"));
			new ParseController(getActivity(),
					ParseController.HttpMethod.GET, map, true,
					getString(R.string.loading),
					new AsyncTaskCompleteListener() {
						@Override
						public void onFailed(String positionArray) {
							// Unlike the other loaders, a failed request here is shown to the
							// user.
							displayErrorAlert(positionArray);
						}
						@Override
						public void onSuccess(String responce) {
							try {
								// All four lists are emptied first, so a new reply replaces the
								// categories of the previous subject or classroom.
								listClassCourseCategory.clear();
								listFinalCourseCategory.clear();
								listOfClassCourseCategory.clear();
								listOfFinalCourseCategory.clear();
								JSONArray jsonArray = new JSONArray(responce);
								for(int i=0; i < jsonArray.length(); i++){
									JSONObject jsonObject = jsonArray.getJSONObject(i);
									HashMap<String, String> hashMap = new HashMap<String, String>();
									hashMap.put("Course_Category_Classroom_Identifier",jsonObject.getString("Course_Category_Classroom_Identifier"));
									hashMap.put("Course_Category_Name",jsonObject.getString("Course_Category_Name"));
									hashMap.put("Course_Category_Type",jsonObject.getString("Course_Category_Type"));
									hashMap.put("Course_Category_Weight",jsonObject.getString("Course_Category_Weight"));
									hashMap.put("Course_Category_Percentage",jsonObject.getString("Course_Category_Percentage"));
									hashMap.put("Course_Identifier",jsonObject.getString("Course_Identifier"));
									hashMap.put("Classroom_Identifier", jsonObject.getString("Classroom_Identifier"));
									// Final Exams Category, compared ignoring case, goes to the
									// final lists; any other type goes to the class lists.
									if(String.valueOf("Final Exams Category").equalsIgnoreCase(jsonObject.getString("Course_Category_Type"))){
										listFinalCourseCategory.add(getText(hashMap.get("Course_Category_Name")));
										listOfFinalCourseCategory.add(hashMap);
									}else {
										listClassCourseCategory.add(getText(hashMap.get("Course_Category_Name")));
										listOfClassCourseCategory.add(hashMap);
									}			 
								}
								// One placeholder map is shared by both map lists and its name
								// heads both name lists, so position 0 means no sub category
								// everywhere and positions match spSubCategory.
								HashMap<String, String> hashMap = new HashMap<String, String>();
								hashMap.put("Course_Category_Name", "Select Course Category");
								hashMap.put("Course_Category_Classroom_Identifier", "0");
								listOfClassCourseCategory.add(0, hashMap);
								listOfFinalCourseCategory.add(0,hashMap);
								listClassCourseCategory.add(0,hashMap.get("Course_Category_Name"));
								listFinalCourseCategory.add(0,hashMap.get("Course_Category_Name"));
								
								if(listOfFinalCourseCategory.size() <= 0 && listOfClassCourseCategory.size() <= 0)
								{
									spSubCategory.setVisibility(View.GONE);
								}
								else{
									setCourseCategory();
									spSubCategory.setVisibility(View.VISIBLE);
								}
							
							} catch(Exception e) {
								e.printStackTrace();
								displayMessage(responce);
							}	 
						}
					});

		} catch(Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Picks the sub category list from the main category's name: one containing final or exams,
	 * ignoring case, takes the final exam list, and any other name, or no category, takes the
	 * class list. Example: a category named "Mid Term Exams" gets the final list.
	 */
	private void setCourseCategory() {
		if(listOfFinalCourseCategory.size()==0 && listOfClassCourseCategory.size()==0){
			return;
		}else{
			if(spCategory.getSelectedItemPosition()>0){
				if(spCategory.getSelectedItem().toString().toLowerCase().contains("final")||spCategory.getSelectedItem().toString().toLowerCase().contains("exams")){
					courseCateType="Final Exams Category";
					spSubCategory.setAdapter(spinnerAdap2(listFinalCourseCategory));
				}else{
					spSubCategory.setAdapter(spinnerAdap2(listClassCourseCategory));
					courseCateType="Class Score Category";
				}
			}else{
				spSubCategory.setAdapter(spinnerAdap2(listClassCourseCategory));
				courseCateType="Class Score Category";
			}
			
			spSubCategory.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
				// A real sub category shows its Course_Category_Percentage in the weight row; the
				// placeholder hides the row.
				if(arg2 > 0){
					llWeight.setVisibility(View.VISIBLE);
					String strWeight="";
					if(courseCateType.equalsIgnoreCase("final exams category")){
						strWeight=listOfFinalCourseCategory.get(arg2).get("Course_Category_Percentage");
					}else{
						strWeight=listOfClassCourseCategory.get(arg2).get("Course_Category_Percentage");
					}
					tvWeight.setText("Percentage Weight: "+strWeight);
				}else{
					llWeight.setVisibility(View.GONE);
				}
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				} 
			});
			
			// Tapping the weight row opens AssignCourseCategory with the current subject,
			// classroom and type, if the user may assign course categories.
			llWeight.setOnClickListener(new OnClickListener() 
			{ 
				@Override
				public void onClick(View v) { 
					if(pref.getPERMISSION_ASSIGNCOURSECATEGORY())
					{
						Fragment fr = new AssignCourseCategory(); 
						Bundle bundle = new Bundle();
						bundle.putString("Course", spSubject.getSelectedItem().toString());
						bundle.putString("Class", spClassroom.getSelectedItem().toString());
						bundle.putString("Type", courseCateType);
						fr.setArguments(bundle); 
						mCommitCallback.onFragmentCommit(fr, true); 
					}else{
						Utils.showToast(getActivity(), getString(R.string.permissionmsg));
					} 
				} 
			});
		}
	}
	
	/**
	 * Replaces arrStudent with a new list parsed from the reply. An empty array shows fail_record
	 * and leaves no students, and a reply that is not a JSON array is only logged, which also
	 * leaves the list empty.
	 */
	private void checkStudentResponse(String responce){
		try {
			arrStudent = new ArrayList<Student>();
			JSONArray jsonArray = new JSONArray(responce);
			if(jsonArray instanceof JSONArray && jsonArray.length() == 0){
				Utils.showToast(getActivity(), getString(R.string.fail_record));
			}else{
				try {
					arrStudent.clear();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						Student student = new Student();
						// Attendance fields are reset because the same Student type is shared with
						// other screens' data.
						student.setAttendance("");
						student.setIsAbsent(false);
						student.setIslate(false);
						student.setIspresent(false);
						student.setClassroom_Identifier(jsonObject.optString("Classroom_Identifier"));
						student.setClassroom_Name(jsonObject.optString("Classroom_Name"));
						student.setCreated_By(jsonObject.optString("Created_By"));
						student.setCreated_Datetime(jsonObject.optString("Created_Datetime"));
						student.setDate_Of_Birth(jsonObject.optString("Date_Of_Birth"));
						student.setFrist_Name(jsonObject.optString("Frist_Name"));
						student.setGender(jsonObject.optString("Gender"));
						student.setLast_Name(jsonObject.optString("Last_Name"));
						student.setMiddle_Name(jsonObject.optString("Middle_Name"));
						student.setLegal_Guardian_Identifier(jsonObject.optString("Legal_Guardian_Identifier"));
						student.setLegal_Guardian_Relationship(jsonObject
								.optString("Legal_Guardian_Relationship"));
						student.setPerson_Identifier(jsonObject.optString("Person_Identifier"));
						student.setStatus(jsonObject.optString("Status"));
						student.setStudent_Identifier(jsonObject.optString("Student_Identifier"));
						student.setUpdated_By(jsonObject.optString("Updated_By"));
						student.setUpdated_Datetime(jsonObject.optString("Updated_Datetime"));
						// The display name is first, middle and last name joined by single spaces,
						// each passed through getText.
						student.setStudentName(getText(student.getFrist_Name())+" "
								+ getText(student.getMiddle_Name()) + " "
								+ getText(student.getLast_Name()));
						arrStudent.add(student);
					}
					// Sorted by last name ignoring case, then drawn by setData.
					if (arrStudent.size() > 0) {
						Collections.sort(arrStudent, new Comparator<Student>() {
							@Override
							public int compare(Student lhs, Student rhs) 
							{
								return lhs.getLast_Name().toLowerCase().compareTo(rhs.getLast_Name().toLowerCase());
							}
						});
						setData();
					}
				} catch (Exception jsonException) {
					jsonException.printStackTrace();
				}
			}
		} catch (Exception jsonException) {
			jsonException.printStackTrace();
		}
	}

	/**
	 * Courses and terms are read from JSON strings held in UserPreference, not from a request made
	 * here. The network check decides between this path and the local database path.
	 */
	public void getSubjectdetails() {
		if (Utils.isNetworkAvailable(getActivity())) {
			listOfCourse = new ArrayList<Course>();
			try {
				JSONArray ja = new JSONArray(pref.getCOURSECACHE());
				if (ja.length() > 0) {
					// This loop variable hides the field index inside the loop; the field is not
					// touched.
					for (int index = 0; index < ja.length(); index++) {
						JSONObject json = ja.getJSONObject(index);
						Course sub = new Course();
						sub.setName(json.optString("Name"));
						sub.setCourse_Identifier(json.optInt("Course_Identifier"));
						sub.setCreated_By(json.optString("Created_By"));
						sub.setCreated_Datetime(json.optString("Created_Datetime"));
						sub.setUpdated_By(json.optString("Updated_By"));
						sub.setTeacher_Identifier(json.optInt("Teacher_Identifier"));
						sub.setSchool_Identifier(json.optInt("School_Identifier"));
						listOfCourse.add(sub);
					}
				}
			} catch (Exception jsonException) {
				jsonException.printStackTrace();
			}finally{
				// Runs in finally, so the subject spinner and classroom list are built even when
				// the course JSON fails to parse.
				setSpSubject();
				setData();
				getClassRoomList();
			}
			
			try {
				JSONArray jsonArray = new JSONArray(pref.getTermCache());
				listOfSchoolTerm.clear();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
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
				setSchoolTermSpinner();
			} catch (Exception e) { 
				// Any parse error in the terms shows fail_term and leaves spSchoolTerm on its
				// resource prompt.
				Utils.showToast(getActivity(), getString(R.string.fail_term));
			}
		} else {
			// Offline, courses and classrooms come from the local database only if caching is
			// allowed. No terms are loaded here, and the teacher spinner shows only its prompt.
			if(pref.getCacheDataAllow()) {
				listOfCourse = dbHelper.getCourses();
				setSpSubject();
				setData(); 
				listofClassRoom = dbHelper.getClassRooms();
				setSpClassRoom();
				setSpTeacher();
			}else{
				internetError();
			}
		}
	}
	
	/**
	 * The picker writes the chosen date into etDob when opened from imgdob, the only view given
	 * this listener.
	 */
	private OnClickListener mShowDatePicker = new OnClickListener() {
		public void onClick(View view) {
			PastDatePickerDialog pickerFragment = new PastDatePickerDialog();
			if(view.getId() == R.id.imgdob) {
			pickerFragment.setEditTextToDisplay(etDob);
			}
			pickerFragment.show(getChildFragmentManager(), null);
		}
	};

	/**
	 * Stores the drawn signature in Constant, where addToJSON and sendDataToServer read it. A
	 * non-null image sets the signature flag and a null image clears it.
	 */
	void openDialogForSignature() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.signature_screen);
		dialog.setTitle(getString(R.string.signautre));
		dialog.show();
		final SignatureView mSignatureView = (SignatureView) dialog.findViewById(R.id.signatureView);
		Button clear = (Button) dialog.findViewById(R.id.clear);
		clear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSignatureView.clearSignature();
			}
		});
		Button done = (Button) dialog.findViewById(R.id.done);
		done.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				Bitmap image = null;
				image = mSignatureView.getImage();
				if (image != null) {
					Constant.setBitmapImage(image);
					Constant.setSignature(true);
					BitmapDrawable drawable = null;
					drawable = new BitmapDrawable(image);
				} else {
					Constant.setSignature(false);
					Constant.setBitmapImage(image);
				}
				dialog.dismiss();
			}
		});
		// When no signature is held, the pad is wiped as the dialog opens.
		if(!Constant.getSignature())
		{
			mSignatureView.clearSignature();
		}
	}
	
	/**
	 * Rebuilds every student row from arrStudent, so it must run after any change to the list or
	 * to isAddClicked. Each row's position is stored as its tag, and the score and total watchers
	 * write into arrStudent at that position.
	 */
	private void setData() {
		llItems.removeAllViews();
		if (arrStudent.size() == 0) {
			return;
		} else {
			getActivity().getLayoutInflater();
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			for (int index = 0; index < arrStudent.size(); index++) 
			{
				final Student student = arrStudent.get(index);
				final View convertView = inflater.inflate(
						R.layout.rowrawgraderecording, llItems, false);
				
				final TextView tvstudentname = (TextView) convertView.findViewById(R.id.tvstudentname);
				final Button btncomment = (Button) convertView.findViewById(R.id.btncomment);
				final EditText etscore = (EditText) convertView.findViewById(R.id.etscore);
				final EditText etTotal = (EditText) convertView.findViewById(R.id.ettotal);
				
				// Filters are set before setText, so restored values are also filtered, since a
				// TextView applies its filters to setText.
				etscore.setFilters(new InputFilter[] {new Utils.DecimalDigitsInputFilter(4,2)});
				etTotal.setFilters(new InputFilter[] {new Utils.DecimalDigitsInputFilter(4,2)});
				// The total is set before its watcher is attached, so this write does not echo
				// back into arrStudent.
				etTotal.setText(student.getTotal());
				
				// The last row's keyboard action is Done; the other rows move to the next field.
				if(index == arrStudent.size()-1)
				{
					etscore.setImeOptions(EditorInfo.IME_ACTION_DONE);
				}
				else{
					etscore.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				}
				
				etscore.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before,int count) {
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,int after) {
					}
					@Override
					public void afterTextChanged(Editable s) {
							// The row tag, not the loop variable, identifies the student when the
							// text changes.
							int getPosition = (Integer) convertView.getTag();
							Student st = arrStudent.get(getPosition);
							st.setScore(s.toString());
							arrStudent.set(getPosition, st);
					}
				});
				
				etTotal.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before,int count) {
					
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,int after) {
					}
					@Override
					public void afterTextChanged(Editable s) {
							int getPosition = (Integer) convertView.getTag();
							Student student = arrStudent.get(getPosition);
							student.setTotal(s.toString());
							arrStudent.set(getPosition, student);
					}
				});
				btncomment.setOnClickListener (new OnClickListener() 
				{
					@Override
					public void onClick(View v) {
						
						// Comments need a chosen subject, because the remarks URL is built from
						// its course identifier.
						if(spSubject.getSelectedItemPosition() == 0)
						{
							Utils.showToast(getActivity(), strSubj[0]);
						}else
						{
							int Course_Id = listOfCourse.get(spSubject.getSelectedItemPosition()).getCourse_Identifier();
							// The button's tag gives the student position that showComments passes
							// on and that comes back with the result.
							int key = (Integer) btncomment.getTag();
							showComments(
									Constant.URL + "course/teacher_remarks?school_id="
											+ pref.getSchoolId() + "&course_id="
											+ Course_Id, key);
						}
				
					}});
				btncomment.setTag(index);
				tvstudentname.setText(arrStudent.get(index).getStudentName());
				etscore.setTag("score" + index);
				// This tag must be set before etscore.setText below, because that call fires the
				// score watcher, which casts the tag to Integer.
				convertView.setTag(index);
				etscore.setText(student.getScore());
				
				// While a shared total is in force, row totals are read-only and follow
				// etMainTotal.
				if(isAddClicked)
				{
					etTotal.setEnabled(false);
				}
				else{
					etTotal.setEnabled(true);
				}
				
				llItems.addView(convertView);
			}
		}
	}
	
	/**
	 * Opens CommentFragment for one student with the remarks URL, the student and the current
	 * comment. Request code 111 routes its result to onActivityResult, which stores the returned
	 * comment at the returned position.
	 */
	private void showComments(final String url, final int key) {

		FragmentTransaction	mFragTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		// A fragment already tagged dialog is removed in the same transaction before the new one
		// is shown.
		Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			mFragTransaction.remove(prev);
		}
		mFragTransaction.addToBackStack(null);
		final Student st = arrStudent.get(key);
		CommentFragment getCommentDialog = CommentFragment.newInstance();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putInt("position",key);
		bundle.putSerializable("student", st);
		bundle.putSerializable("comment", st.getComment());
		getCommentDialog.setArguments(bundle);
		getCommentDialog.setTargetFragment(this, 111);
		getCommentDialog.show(mFragTransaction,"student");
	}
		
	/**
	 * Code 111 stores a comment and returns at once. Codes 101 and 102 turn a captured or picked
	 * image into a Uri, resolve it to a file path, and load that file. The loaded image, resized
	 * and base64 encoded, becomes the documents of the student at documetnPostions.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Uri u = null;
		switch (requestCode) {
		case 101:
			if (resultCode == Activity.RESULT_OK && data != null) {
				// The bitmap from the data extra is saved into MediaStore to get a content Uri, so
				// the capture path continues like a picked image.
				Bitmap bmp = (Bitmap) data.getExtras().get("data");
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
				String mPath = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bmp, "title", null);
				u = Uri.parse(mPath);
			}
			break;
		case 102:
			if (resultCode == Activity.RESULT_OK && data != null) {
				u = data.getData();
			}
			break;
		case 111:
			String strComment = data.getStringExtra("comment");
			Log.e("strComment", strComment);
			// The position defaults to 0 when the extra is absent.
			int pos = data.getIntExtra("position", 0);
			Log.e("pos", pos + "");
			final Student st = arrStudent.get(pos);
			st.setComment(strComment);
			arrStudent.set(pos, st);
			return;
		}
		// A cancelled pick, or any other request code, leaves the Uri null and ends in the
		// fail_term toast.
		if (u != null) {
			// Below API 19 the path is read from the DATA column of the Uri.
			if (Build.VERSION.SDK_INT < 19) {
				try {
					String[] urlKit = { MediaStore.Images.Media.DATA };
					Cursor cursor = getActivity().getContentResolver().query(
							u, urlKit, null, null, null);
					cursor.moveToFirst();
					picturePath = cursor.getString(cursor
							.getColumnIndex(urlKit[0]));
					((MainActivity) getActivity()).imageLoader.loadImage("file://" + picturePath,
							new ImageLoadingListener() {
								@Override
								public void onLoadingStarted(String arg0, View arg1) {
								}
								@Override
								public void onLoadingFailed(String arg0, View arg1,FailReason arg2) {
								}
								@Override
								public void onLoadingComplete(String arg0, View arg1,Bitmap bitmap) {
									imagebase64format = Constant.encodeTobase64(Constant.getImageResize(bitmap));
									arrStudent.get(documetnPostions).setDocuments(imagebase64format);
									Log.e("documetnPostions",arrStudent.get(documetnPostions).getDocuments());
								}
								@Override
								public void onLoadingCancelled(String arg0, View arg1) {
									
								}
							});
					cursor.close();
				} catch (Exception e) 
				{
					Utils.showToast(getActivity(),getString(R.string.fail_image));
				}
			} else {
				// From API 19, a picked item is resolved by getKitkatMediaPath, while a captured
				// image is decoded and rewritten as a JPEG at quality 90 to a new file from
				// Constant.getOutputMediaFile.
				if (requestCode == 102) {
					picturePath = RawGradeRecording.getKitkatMediaPath(getActivity(),u);
				} else if (requestCode == 101) {
					try 
					{
						ParcelFileDescriptor parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(u, "r");
						FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
						Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
						parcelFileDescriptor.close();
						File mIncomingFileToBeSaved = Constant.getOutputMediaFile(1);
						picturePath = mIncomingFileToBeSaved.getPath();
						try 
						{
							FileOutputStream fout = new FileOutputStream(mIncomingFileToBeSaved);
							image.compress(Bitmap.CompressFormat.JPEG, 90, fout);
							if (image != null) image.recycle();
							fout.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				((MainActivity) getActivity()).imageLoader.loadImage("file://" + picturePath,
						new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String arg0, View arg1) { 
							} 
							@Override
							public void onLoadingFailed(String arg0, View arg1,FailReason arg2) {
							}
							@Override
							public void onLoadingComplete(String arg0, View arg1,Bitmap bitmap) {
								imagebase64format = Constant.encodeTobase64(Constant.getImageResize(bitmap));
								arrStudent.get(documetnPostions).setDocuments(imagebase64format);
								Log.e("documetnPostions",arrStudent.get(documetnPostions).getDocuments());
							}
							@Override
							public void onLoadingCancelled(String arg0, View arg1) {
								
							}
						});
			}
		} else {
			Utils.showToast(getActivity(),getString(R.string.fail_term));
		}
	}
	
	/**
	 * Resolves a Uri to a file path. Document Uris from API 19 are handled per provider. Other
	 * content Uris give the last path segment for Google Photos and the data column otherwise,
	 * file Uris give their path, and anything unmatched gives null.
	 */
	@SuppressLint("NewApi") 
	public static String getKitkatMediaPath(Context context, Uri uri) {
		Uri mediaUri = null;
		if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
			if (Constant.isExternalStorageDocument(uri)) {
				String docId = DocumentsContract.getDocumentId(uri);
				// Example: the document id "primary:DCIM/a.jpg" splits into "primary" and
				// "DCIM/a.jpg", giving the external storage directory followed by "/DCIM/a.jpg".
				String[] split = docId.split(":");
				String type = split[0];
				if ("primary".equalsIgnoreCase(type)) {
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}
			} else if (Constant.isDownloadsDocument(uri)) {
				// A downloads document id is a number appended to the public downloads content
				// Uri.
				final String id = DocumentsContract.getDocumentId(uri);
				final Uri contentUri = ContentUris.withAppendedId(
						Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
				return Constant.getDataColumn(context, contentUri, null,null);
			} else if (Constant.isMediaDocument(uri)) {
				final String docId = DocumentsContract.getDocumentId(uri);
				final String[] split = docId.split(":");
				final String type = split[0];
				if ("image".equals(type)) {
					mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(type)) {
					mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(type)) {
					mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				final String selection = "_id=?";
				// Example: "image:42" queries the images table with _id=42.
				final String[] selectionArgs = new String[] { split[1] };
				return Constant.getDataColumn(context, mediaUri, selection,selectionArgs);
			}
		} else {
			if ("content".equalsIgnoreCase(uri.getScheme())) {
				if (Constant.isGooglePhotosUri(uri)) {
					return uri.getLastPathSegment();
				}
				return Constant.getDataColumn(context, uri, null, null);
			} else if ("file".equalsIgnoreCase(uri.getScheme())) {
				return uri.getPath();
			}
		}
		return null;
	}
	
	/**
	 * Sorts by trimmed, case-insensitive name and inserts a placeholder with identifier "0", which
	 * the classroom listener ignores. With no classrooms the spinner keeps its earlier adapter.
	 */
	private void setSpClassRoom() {
		if (listofClassRoom != null&& listofClassRoom.size() != 0) {
			Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {
				@Override
				public int compare(ClassRoom lhs, ClassRoom rhs) {
					return lhs.getClassroom_Name().toLowerCase().trim()
							.compareTo(rhs.getClassroom_Name().toLowerCase().trim());
				}
			});
			
			List<String> name = new ArrayList<String>();
			for (ClassRoom cr : listofClassRoom) 
				name.add(cr.getClassroom_Name());
			
			ClassRoom l = new ClassRoom();
			l.setClassroom_identifier("0");
			l.setSchool_identifier("0");
			l.setClassroom_Name("Select Classroom");
			listofClassRoom.add(0, l);
			name.add(0, strClass[0]);
			
			ArrayAdapter<String> adp = new ArrayAdapter<String>(getActivity(),R.layout.spinner_item, name);
			adp.setDropDownViewResource(R.layout.spinner_item);
			spClassroom.setAdapter(adp);
		} 
	}
	
	/** set the School Term spinner */
	private void setSchoolTermSpinner() {
		// Terms keep the order they were read in, not sorted.
		if (listOfSchoolTerm != null && listOfSchoolTerm.size() != 0) {
			List<String> name = new ArrayList<String>();
			for (HashMap<String, String> sTerm : listOfSchoolTerm) 
				name.add(sTerm.get("Term_Name"));
			
			HashMap<String, String> schoolTerm = new HashMap<String, String>();
			schoolTerm.put("School_Term_Identifier", "0");
			schoolTerm.put("Begin_Date", "");
			schoolTerm.put("End_Date", "");
			schoolTerm.put("Term_Name", "Select School Term");
			schoolTerm.put("Note_Comment", "");
			schoolTerm.put("Current_Term_Indicator", "");
			listOfSchoolTerm.add(0, schoolTerm);
			
			name.add(0, strTerm[0]);
			spSchoolTerm.setAdapter(spinnerAdap2(name));
			// The placeholder is inserted before getCurrentTermIndex runs, so the position it
			// returns refers to the list with the placeholder.
			spSchoolTerm.setSelection(getCurrentTermIndex(listOfSchoolTerm));
			spSchoolTerm
					.setOnItemSelectedListener(new OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
							if (arg2 > 0) {
								// A real term narrows the classrooms to those mapped to it in
								// SchoolTerm.mapOfTermClassroom, or restores the full copy when
								// the term has no mapping, and then rebuilds spClassroom.
								List<String> listofClassTerm = SchoolTerm.mapOfTermClassroom.get(listOfSchoolTerm.get(arg2).get("School_Term_Identifier"));
								if(listofClassTerm!=null){
									listofClassRoom=new ArrayList<ClassRoom>(ClassRoom.filterClassRoomTerm(listofClassTerm));
								}else{
									listofClassRoom=new ArrayList<ClassRoom>(masterlistofClassTerm);
								}
								setSpClassRoom();
							}
						}
						
						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
		}
		else
		{
			// Without terms, one placeholder with empty dates is kept so position 0 still indexes
			// the list.
			HashMap<String, String> schoolTerm = new HashMap<String, String>();
			schoolTerm.put("School_Term_Identifier", "0");
			schoolTerm.put("Begin_Date", "");
			schoolTerm.put("End_Date", "");
			schoolTerm.put("Term_Name", "");
			schoolTerm.put("Note_Comment", "");
			schoolTerm.put("Current_Term_Indicator", "");
			listOfSchoolTerm.add(0, schoolTerm);
			
			List<String> name = new ArrayList<String>();
			name.add(0, strTerm[0]);
			ArrayAdapter<String> adp = new ArrayAdapter<String>(getActivity(),R.layout.spinner_item, name);
			adp.setDropDownViewResource(R.layout.spinner_item);
			spSchoolTerm.setAdapter(adp);
		}
	}
	
	/** set the Grade Category spinner */
	private void setCategorySpinner() {
		// The placeholder goes at index 0 so spinner positions index listOfCategory.
		if (listOfCategory != null && listOfCategory.size() != 0) {
			List<String> name = new ArrayList<String>();
			for (HashMap<String, String> sTerm : listOfCategory) 
				name.add(sTerm.get("Grade_Category_Name"));
			
			HashMap<String, String> schoolTerm = new HashMap<String, String>();
			schoolTerm.put("Grade_Category_Name", "Select Category");
			listOfCategory.add(0, schoolTerm);
			
			name.add(0, strCategory[0]);
			spCategory.setAdapter(spinnerAdap2(name));
			spCategory.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
					// Choosing a real category reselects the sub category list through
					// setCourseCategory.
					if (arg2 > 0) {
						setCourseCategory();
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}
		else
		{
			HashMap<String, String> schoolTerm = new HashMap<String, String>();
			schoolTerm.put("Grade_Category_Name", "Select Category");
			listOfCategory.add(0, schoolTerm);
			
			List<String> name = new ArrayList<String>();
			name.add(0, strCategory[0]);
			ArrayAdapter<String> adp = new ArrayAdapter<String>(getActivity(),R.layout.spinner_item, name);
			adp.setDropDownViewResource(R.layout.spinner_item);
			spCategory.setAdapter(adp);
		}
	}
	
	/** set the spinner Teacher name */
	private void setSpTeacher() {
		// Sorts teachers by lowercased first and last name and inserts a placeholder with
		// identifier "0".
		if (teacherObj != null && teacherObj.size() != 0) 
		{
			Collections.sort(teacherObj, new Comparator<Teacher>() {
				@Override
				public int compare(Teacher lhs, Teacher rhs) {
					return (lhs.getFrist_Name() + " " + lhs.getLast_Name())
							.toLowerCase()
							.trim()
							.compareTo(
									(rhs.getFrist_Name() + " "
											+ rhs.getLast_Name())
											.toLowerCase().trim());
				}
			});

			List<String> name = new ArrayList<String>();
			for (Teacher tName : teacherObj) 
				name.add(tName.getFrist_Name() + " " + tName.getLast_Name());
			
			Teacher setValue = new Teacher();
			setValue.setFrist_Name("Select Teacher");
			setValue.setLast_Name("");
			setValue.setTeacher_Identifier("0");
			teacherObj.add(0, setValue);
			name.add(0, strTeacher[0]);
			
			ArrayAdapter<String> teacher_Adap = new ArrayAdapter<String>(getActivity(),R.layout.spinner_item, name);
			teacher_Adap.setDropDownViewResource(R.layout.spinner_item);
			spTeacher.setAdapter(spinnerAdap2(name));
			// With exactly one real teacher, as when teachersCall keeps only the user's own entry,
			// that teacher is selected and the spinner locked.
			if (teacherObj.size() == 2) {
				spTeacher.setSelection(1);
				spTeacher.setEnabled(false);
			} else
				spTeacher.setEnabled(true);
		}
	else
	{
		// With no teachers the spinner shows only the prompt, and teacherObj is not changed.
		ArrayList<Teacher> arrTeacher = new ArrayList<Teacher>();
		Teacher setValue = new Teacher();
		setValue.setFrist_Name("Select Teacher");
		setValue.setLast_Name("");
		setValue.setTeacher_Identifier("0");
		arrTeacher.add(0, setValue);
		
		List<String> name = new ArrayList<String>();
		name.add(0, strTeacher[0]);
		ArrayAdapter<String> teacher_Adap = new ArrayAdapter<String>(getActivity(),R.layout.spinner_item, name);
		teacher_Adap.setDropDownViewResource(R.layout.spinner_item);
		spTeacher.setAdapter(spinnerAdap2(name));
	}
	}
	
	/**
	 * Resets the per-entry fields and every student's score, total and comment, but keeps the
	 * term, classroom, teacher and subject.
	 */
	private void clearUI()
	{
		etDob.setText("");
		chkSendNotification.setChecked(false);
		spCategory.setSelection(0);
		// Clearing the main total runs its watcher, which also blanks every total, resets
		// isAddClicked to false and redraws the rows.
		etMainTotal.setText("");
		etTopic.setText("");
		
		for(Student student : arrStudent){
			student.setTotal("");
			student.setScore("");
			student.setComment("");
		}
		setData();
	}
	
}
