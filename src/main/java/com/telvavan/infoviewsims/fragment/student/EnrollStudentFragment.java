/*
 * Runs the enrol-a-student screen: the form gathers student details, one or more legal guardians
 * kept in listOfLG, a classroom filtered by branch and an optional photo, then submitData
 * validates everything and asks the server whether the student already exists. A no-match answer,
 * a failed lookup or any No in the verification wizard leads to enrollStudent, while five Yes
 * answers lead to moving the existing record, after a shared-network check and, when the schools
 * share a network, an unpaid-balance check. After a record is created the flow chains dialogs:
 * optional gBook accounts for hand-entered guardians, medical conditions, pick-up persons and
 * finally course assignment. Reference data (classrooms, courses, current networks) comes from
 * cached JSON in UserPreference, while medical conditions and roles are fetched when the activity
 * is created. Many steps share fields such as studentID, studentName, lgCount and LGid, so they
 * depend on the order in which the dialogs call one another.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.dialog.ParentSearchByStudent;
import com.telvavan.infoviewsims.dialog.ParentSearchDialogFragment;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.restapi.ParseController.AsyncTaskCompleteListener;
import com.telvavan.infoviewsims.restapi.ParseController.HttpMethod;
import com.telvavan.infoviewsims.utils.ImageUtility;
import com.telvavan.infoviewsims.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks so that storage permission results asked for by the
 * camera and gallery actions come back to onPermissionsGranted and onPermissionsDenied.
 */
public class EnrollStudentFragment extends BaseFragment implements
		EasyPermissions.PermissionCallbacks {
	private EditText etFname, etMname, etLname, etSchoolGenerateId,
			etAdmissionDate, etMobileNo1, etMobileNo2, etMobileNo3, etEmail1,
			etEmail2, etEmail3, etDob;
	private DatabaseHelper dbHelper;
	private UserPreference pref;
	private String userschoolid,schoolname;
	private AutoCompleteTextView spnGender, spnClassroom,spBranch;
	private AutoCompleteTextView spnMobileNo1, spnMobileNo2, spnMobileNo3;
	/**
	 * Copies of the branch lists held by SchoolBranch: listBranch holds the display names and
	 * listOfBranch the matching maps at the same index, which the branch click listener relies on
	 * when it reads Branch_Identifier for a picked name.
	 */
	private ArrayList<HashMap<String,String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
	private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
	private RelativeLayout relBranch;
	/**
	 * strGenders is the source of listOfGenders; strClass is read only for its first entry, which
	 * serves as the toast text when no valid classroom is chosen.
	 */
	private String[] strGenders, strClass;
	private LinearLayout llenroll, llverify;
	private ImageView imgPicture,imgViewGDOB;
	private TextView tvCount;
	/**
	 * Set from the chosen picture: picturePath is the local file shown through the image loader,
	 * and imagebase64format, filled only when that load completes, is what enrollStudent sends as
	 * Student_Image; it stays null until a picture has loaded.
	 */
	private String picturePath = "";
	private String imagebase64format = null;
	/**
	 * Set to a new MediaStore entry each time the camera is launched, from selectImage or after
	 * the storage permission is granted.
	 */
	private Uri imageUri = null;
	private CheckBox chkAddress;
	
	/**
	 * studentID and studentName carry the record being processed through the post-enrol chain of
	 * medical conditions, pick-up persons and course assignment; enrollStudent and
	 * moveStudentToNewSchool set them before that chain starts.
	 */
	private String studentID;
	private String studentName;
	/**
	 * The guardian map returned by either search dialog, read by setParentData under the keys the
	 * search results use.
	 */
	private HashMap<String, String> hashMapParent;
	/**
	 * Genders from R.array.genders without its first entry; validation accepts only exact members
	 * of this list, and setParentData maps female to index 0 and anything else to index 1, so the
	 * order of that array matters.
	 */
	private ArrayList<String> listOfGenders;

	/** Start legal guardian info */
	private EditText etGFname, etGLname, etGMobileNo1, etGMobileNo2,
			etGMobileNo3, etGEmail1, etGEmail2, etGEmail3, etGDob, etGAddress,
			etGCity, etGCountry, etGStateProvince;
	private RelativeLayout relMG1, relMG2, relMG3, rGgender;
	private ImageView imgExpand, imgCollapse, imgLGGender, imgLGRelation,
			imgMobileG1, imgMobileG2, imgMobileG3;
	private AutoCompleteTextView spnGgender, spnMobileNoG1, spnMobileNoG2,
			spnMobileNoG3, spnGrelationship;
	private LinearLayout llContactDetails, llMobileNoG1, llMobileNoG2,
			llMobileNoG3;
	/**
	 * Relationship names without the array's first entry; the guardian relationship dropdown must
	 * hold exactly one of these to pass validation.
	 */
	private ArrayList<String> listOfGuardianRelationships;
	/**
	 * Request code used when asking for phone-state permission before gBook accounts are created.
	 */
	private int REQUEST_TELEPHONE = 22;
	/** End legal guardian info */

	/******************* Initiate current school and previous school network Start **********************************/
	private ArrayList<HashMap<String, String>> listOfCurrentSchoolNetwork = new ArrayList<HashMap<String, String>>(), listOfSchoolMedicalConditions = new ArrayList<HashMap<String, String>>(), listOfPreviousSchoolNetwork = new ArrayList<HashMap<String, String>>();
	/******************* Initiate current school and previous school network End **********************************/

	/******************** Initiate Classroom info Start ******************************************************/
	private ArrayList<ClassRoom> listofClassRoom, masterListOfClassroom = new ArrayList<ClassRoom>();
	/**
	 * Display names of listofClassRoom, rebuilt in the same sorted order every time that list
	 * changes, so index i here names listofClassRoom.get(i); enrollStudent and
	 * moveStudentToNewSchool find the classroom identifier this way. masterListOfClassroom keeps
	 * the unfiltered set that the branch filters start from.
	 */
	private ArrayList<String> listOfClassroom = new ArrayList<String>();
	/******************** Initiate Classroom info End ******************************************************/

	private ArrayList<HashMap<String, String>> listOfLG = new ArrayList<HashMap<String, String>>();
	/**
	 * Storage permission request codes: 9 resumes the camera and 19 resumes the gallery picker in
	 * onPermissionsGranted, and onPermissionsDenied asks again under the same code.
	 */
	private int REQUEST_WRITE_EXTERNAL_MEMORY = 9;
	private int REQUEST_WRITE_EXTERNAL_MEMORY_2 = 19;

	/**
	 * LGid is 0 while the guardian form holds a hand-entered guardian and holds the picked
	 * guardian's identifier once one comes from a search dialog; validateLG and submitData skip
	 * contact, date and address checks when it is not 0. parentRoleId is the identifier of the
	 * school's Parent role found by getSchoolRoles.
	 */
	private int LGid = 0, parentRoleId = 0;
	/**
	 * Set when the roles list ends without any Parent role; the gBook user request then sends role
	 * 2 instead of parentRoleId.
	 */
	private boolean noParentRole;
	/**
	 * Index in listOfLG of the guardian currently shown in the form; tvCount shows it one-based
	 * over the list size.
	 */
	private int lgCount = 0;
	
	/**
	 * Courses read from the course cache; assignStudentCourse assigns every one of them to the new
	 * student.
	 */
	private ArrayList<Course> listOfSubjects = new ArrayList<Course>() ;
	
	/**
	 * Starts true; picking an existing guardian sets it false, while clearing the guardian form or
	 * sending a hand-entered guardian in enrollStudent sets it true again. autoCreategBookAccount
	 * offers gBook accounts only while it is true.
	 */
	private boolean isNotExistingParent = true;

	/**
	 * Loads reference data once the activity exists. Two network requests (medical conditions and
	 * roles) run in the background without a progress dialog, while classrooms, courses and
	 * current networks are read from cached preferences. pref must be set before the loaders
	 * because each of them reads it, and getClassRoomList fills spnClassroom, which initUI has
	 * already bound in onCreateView earlier in the fragment lifecycle.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		dbHelper = new DatabaseHelper(getActivity());
		pref = new UserPreference(getActivity());
		userschoolid = pref.getSchoolId();
		schoolname = pref.getSchoolName();
		getSchoolMedicalCondition();
		getSchoolRoles();
		getClassRoomList();
		getSubject();
		currentSchoolNetwork();
	}

	/**
	 * Inflates the form, lets taps on the hidekeyboardui root close the keyboard through
	 * Constant.setupUI, wires every control in initUI and sets the screen title.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.enrollstudent, container,
				false);
		Constant.setupUI(rootView.findViewById(R.id.hidekeyboardui), getActivity());
		initUI(rootView);

		setTitle(getString(R.string.enrollstudent));
		return rootView;
	}

	/**
	 * Binds every view, builds the dropdown sources (genders, relationships, country names and
	 * codes, classrooms, branches) and registers all listeners. Country names and dialling codes
	 * come from two parallel string arrays, and the later lookups turn a chosen country name into
	 * its code by using the same index in both lists.
	 */
	private void initUI(View view) {
		relBranch = (RelativeLayout) view.findViewById(R.id.relbranch);
		spBranch = (AutoCompleteTextView) view.findViewById(R.id.spbranch);
		ImageView imgBranch = (ImageView) view.findViewById(R.id.imgbranch);
		
		llMobileNoG1 = (LinearLayout) view.findViewById(R.id.llmobilenog1);
		llMobileNoG2 = (LinearLayout) view.findViewById(R.id.llmobilenog2);
		llMobileNoG3 = (LinearLayout) view.findViewById(R.id.llmobilenog3);

		llContactDetails = (LinearLayout) view.findViewById(R.id.llcontact);
		relMG1 = (RelativeLayout) view.findViewById(R.id.relmobilenog1);
		relMG2 = (RelativeLayout) view.findViewById(R.id.relmobilenog2);
		relMG3 = (RelativeLayout) view.findViewById(R.id.relmobilenog3);
		rGgender = (RelativeLayout) view.findViewById(R.id.relggender);

		etFname = (EditText) view.findViewById(R.id.etfname);
		etMname = (EditText) view.findViewById(R.id.etmname);
		etLname = (EditText) view.findViewById(R.id.etlname);
		etSchoolGenerateId = (EditText) view.findViewById(R.id.etschoolganerateid);
		etAdmissionDate = (EditText) view.findViewById(R.id.etadmissiondate);
		etMobileNo1 = (EditText) view.findViewById(R.id.etmobile1);
		etMobileNo2 = (EditText) view.findViewById(R.id.etmobile2);
		etMobileNo3 = (EditText) view.findViewById(R.id.etmobile3);
		etEmail1 = (EditText) view.findViewById(R.id.etemail1);
		etEmail2 = (EditText) view.findViewById(R.id.etemail2);
		etEmail3 = (EditText) view.findViewById(R.id.etemail3);
		etDob = (EditText) view.findViewById(R.id.etdob);
		spnGender = (AutoCompleteTextView) view.findViewById(R.id.spgender);
		tvCount = (TextView) view.findViewById(R.id.tvcount);
		spnClassroom = (AutoCompleteTextView) view.findViewById(R.id.spclassroom);
		spnGrelationship = (AutoCompleteTextView) view.findViewById(R.id.spguardianrelationship);
		spnGgender = (AutoCompleteTextView) view.findViewById(R.id.spggender);
		imgLGGender = (ImageView) view.findViewById(R.id.imgggender);

		imgExpand = (ImageView) view.findViewById(R.id.imgexpandcollapse);
		imgCollapse = (ImageView) view.findViewById(R.id.imgcollapse);
		ImageView imgGender = (ImageView) view.findViewById(R.id.imggender);
		ImageView imgClassroom = (ImageView) view.findViewById(R.id.imgclassroom);

		imgPicture = (ImageView) view.findViewById(R.id.imgpic);
		imgLGRelation = (ImageView) view.findViewById(R.id.imgguardianrelationship);
		
		ImageView imgColAcd = (ImageView) view.findViewById(R.id.imgcollapseacd);
		ImageView imgExpAcd = (ImageView) view.findViewById(R.id.imgexpandacd);
		LinearLayout llAcd = (LinearLayout) view.findViewById(R.id.llacd);
		chkAddress = (CheckBox) view.findViewById(R.id.chkaddress);

		// The admission date starts as today's date in the UI format that Utils.chkUIDateIsValid
		// accepts.
		etAdmissionDate.setText(Utils.getCurrentDateUI());

		strGenders = getResources().getStringArray(R.array.genders);
		listOfGenders = new ArrayList<String>(Arrays.asList(strGenders));
		// Drops the first array entry, so only the remaining genders count as valid; both the
		// student and guardian gender checks use indexOf on this list.
		listOfGenders.remove(0);
		
		setDropdownFilter(spnClassroom, imgClassroom, listOfClassroom);
		setDropdownFilter(spnGgender, imgLGGender, listOfGenders);
		setDropdownFilter(spnGender, imgGender, listOfGenders);
		setDropdownFilter(spBranch, imgBranch, listBranch);
		
		etGFname = (EditText) view.findViewById(R.id.etgfname);
		etGLname = (EditText) view.findViewById(R.id.etglname);
		etGMobileNo1 = (EditText) view.findViewById(R.id.etmobileg1);
		etGMobileNo2 = (EditText) view.findViewById(R.id.etmobileg2);
		etGMobileNo3 = (EditText) view.findViewById(R.id.etmobileg3);
		etGEmail1 = (EditText) view.findViewById(R.id.etgemail1);
		etGEmail2 = (EditText) view.findViewById(R.id.etgemail2);
		etGEmail3 = (EditText) view.findViewById(R.id.etgemail3);
		etGDob = (EditText) view.findViewById(R.id.etgdob);
		etGAddress = (EditText) view.findViewById(R.id.etgaddress);
		etGStateProvince = (EditText) view.findViewById(R.id.etgstateprovince);
		etGCity = (EditText) view.findViewById(R.id.etgcity);
		etGCountry = (EditText) view.findViewById(R.id.etgcountry);

		llenroll = (LinearLayout) view.findViewById(R.id.llenroll);
		llverify = (LinearLayout) view.findViewById(R.id.llverify);

		strClass = getResources().getStringArray(R.array.classroom);

		/** Start legal guardian info */

		String[] relationshipArray = mContext.getResources().getStringArray(R.array.relationship);
		listOfGuardianRelationships = new ArrayList<String>(Arrays.asList(relationshipArray));
		// Same rule as for genders: the first relationship entry is removed and validation accepts
		// only exact members of what remains.
		listOfGuardianRelationships.remove(0);

		spnMobileNo1 = (AutoCompleteTextView) view.findViewById(R.id.spmobileno1);
		ImageView imgMobileNo1 = (ImageView) view.findViewById(R.id.imgmobileno1);
		spnMobileNo2 = (AutoCompleteTextView) view.findViewById(R.id.spmobileno2);
		ImageView imgMobileNo2 = (ImageView) view.findViewById(R.id.imgmobileno2);
		spnMobileNo3 = (AutoCompleteTextView) view.findViewById(R.id.spmobileno3);
		ImageView imgMobileNo3 = (ImageView) view.findViewById(R.id.imgmobileno3);

		spnMobileNoG1 = (AutoCompleteTextView) view.findViewById(R.id.spmobilenog1);
		imgMobileG1 = (ImageView) view.findViewById(R.id.imgmobilenog1);
		spnMobileNoG2 = (AutoCompleteTextView) view.findViewById(R.id.spmobilenog2);
		imgMobileG2 = (ImageView) view.findViewById(R.id.imgmobilenog2);
		spnMobileNoG3 = (AutoCompleteTextView) view.findViewById(R.id.spmobilenog3);
		imgMobileG3 = (ImageView) view.findViewById(R.id.imgmobilenog3);

		String[] countryNameArray = mContext.getResources().getStringArray(R.array.countrycode);
		String[] countryCodeArray = mContext.getResources().getStringArray(R.array.countrycodearray);

		listofCountryName1 = new ArrayList<String>(Arrays.asList(countryNameArray));
		listofCountryCode1 = new ArrayList<String>(Arrays.asList(countryCodeArray));

		// Both lists lose their first entry together so listofCountryCode1.get(i) stays the
		// dialling code for listofCountryName1.get(i); the prefix lookups in checkExistingStudents
		// and enrollStudent depend on this alignment.
		listofCountryName1.remove(0);
		listofCountryCode1.remove(0);

		spnMobileNoG1 = (AutoCompleteTextView) view.findViewById(R.id.spmobilenog1);
		spnMobileNoG2 = (AutoCompleteTextView) view.findViewById(R.id.spmobilenog2);
		spnMobileNoG3 = (AutoCompleteTextView) view.findViewById(R.id.spmobilenog3);
		setDropdownFilter(spnGrelationship, imgLGRelation,
				listOfGuardianRelationships);
		setDropdownFilter(spnMobileNo1, imgMobileNo1, listofCountryName1);
		setDropdownFilter(spnMobileNo2, imgMobileNo2, listofCountryName1);
		setDropdownFilter(spnMobileNo3, imgMobileNo3, listofCountryName1);
		setDropdownFilter(spnMobileNoG1, imgMobileG1, listofCountryName1);
		setDropdownFilter(spnMobileNoG2, imgMobileG2, listofCountryName1);
		setDropdownFilter(spnMobileNoG3, imgMobileG3, listofCountryName1);
		
		imgViewGDOB = (ImageView) view.findViewById(R.id.imggdob);
		// The guardian date icon uses the same picker listener as the student and admission date
		// icons; setParentData and loadLG disable it for a guardian picked from search.
		imgViewGDOB.setOnClickListener(mShowDatePicker);
		
		spnGrelationship
				.setAdapter(spinnerAdap2(listOfGuardianRelationships));
		spnMobileNo1.setAdapter(spinnerAdap2(listofCountryName1));
		spnMobileNo2.setAdapter(spinnerAdap2(listofCountryName1));
		spnMobileNo3.setAdapter(spinnerAdap2(listofCountryName1));
		spnMobileNoG1.setAdapter(spinnerAdap2(listofCountryName1));
		spnMobileNoG2.setAdapter(spinnerAdap2(listofCountryName1));
		spnMobileNoG3.setAdapter(spinnerAdap2(listofCountryName1));
		
		// One date-picker listener serves all three calendar icons and chooses the field to fill
		// by the clicked view's id.
		view.findViewById(R.id.imgdob).setOnClickListener(mShowDatePicker);
		view.findViewById(R.id.imgadmission).setOnClickListener(mShowDatePicker);
		view.findViewById(R.id.btnpicture).setOnClickListener(btnClickListener);
		view.findViewById(R.id.btncancel).setOnClickListener(btnClickListener);
		view.findViewById(R.id.btnsubmit).setOnClickListener(btnClickListener);
		view.findViewById(R.id.btnselectparent).setOnClickListener(btnClickListener);
		view.findViewById(R.id.btnclear).setOnClickListener(btnClickListener);
		view.findViewById(R.id.btnselectsibling).setOnClickListener(btnClickListener);
		// These four icons page through the guardians kept in listOfLG; see navigationListener.
		view.findViewById(R.id.imgadd).setOnClickListener(navigationListener);
		view.findViewById(R.id.imgdelete).setOnClickListener(navigationListener);
		view.findViewById(R.id.imgnext).setOnClickListener(navigationListener);
		view.findViewById(R.id.imgback).setOnClickListener(navigationListener);

		// The expand and collapse icons swap visibility with each other and animate the guardian
		// contact section open or closed; the academic section below works the same way with its
		// own pair.
		imgExpand.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				imgExpand.setVisibility(View.GONE);
				imgCollapse.setVisibility(View.VISIBLE);

				Utils.animateViewUp(llContactDetails); // set controls visible
														// with animation.
			}
		});

		imgCollapse.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				imgCollapse.setVisibility(View.GONE);
				imgExpand.setVisibility(View.VISIBLE);

				Utils.animateViewDown(llContactDetails);
			}
		});
		
		imgColAcd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				imgColAcd.setVisibility(View.GONE);
				imgExpAcd.setVisibility(View.VISIBLE);

				Utils.animateViewDown(llAcd);
			}
		});

		imgExpAcd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				imgColAcd.setVisibility(View.VISIBLE);
				imgExpAcd.setVisibility(View.GONE);

				Utils.animateViewUp(llAcd);
			}
		});
		// Every change to the student's date of birth, typed or picked, overwrites the guardian
		// date of birth with the derived value; emptying the student field leaves the guardian
		// date as it was.
		etDob.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// default the guardian's date of birth from the student's
				if(s.toString().trim().length() > 0){
					etGDob.setText(Utils.subtract30Years(etDob.getText().toString()));
				}
			}
		});
		
		// The branch row is shown only when branch maps exist, and a single branch is typed in
		// directly so the user need not pick it.
		if(listOfBranch.size()>0){
			relBranch.setVisibility(View.VISIBLE);
		}
		spBranch.setAdapter(spinnerAdap2(listBranch));
		if(listBranch.size()==1){
			spBranch.setText(listBranch.get(0));
		}
		// Picking a branch empties the classroom text, keeps only master classrooms whose branch
		// identifier matches ignoring case, sorts them by lowercase trimmed name and rebuilds both
		// classroom lists in that order. The adapter receives temp, a copy, which later clears of
		// listOfClassroom leave untouched. Example: choosing the entry at index 2 of listBranch
		// reads Branch_Identifier from listOfBranch.get(2).
		spBranch.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				spnClassroom.setText("");
				String branchName = spBranch.getText().toString();
				// Item clicks come from the dropdown, whose entries are listBranch values, so i is
				// a valid index into the parallel listOfBranch here.
				int i = listBranch.indexOf(branchName);
				String branchIdentifier = listOfBranch.get(i).get("Branch_Identifier");
				if(listBranch.contains(branchName)){
					// Both classroom lists are cleared together so they stay the same length and
					// order after the refill below.
					listofClassRoom.clear();
					listOfClassroom.clear();
					for(ClassRoom c:masterListOfClassroom){
						if(branchIdentifier.equalsIgnoreCase(c.getBranch_identifier())){
							listofClassRoom.add(c);
						}
					}
					Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {
						@Override
						public int compare(ClassRoom lhs, ClassRoom rhs) {
							return lhs.getClassroom_Name().toLowerCase().trim().compareTo(rhs.getClassroom_Name().toLowerCase().trim());
						}
					});
					for(ClassRoom c:listofClassRoom){
						listOfClassroom.add(c.getClassroom_Name());
					}
					ArrayList<String>temp = new ArrayList<String>(listOfClassroom);
					if (isAdded()){
						spnClassroom.setAdapter(spinnerAdap2(temp));
					}
				}
			}
		});
		// Emptying the branch text restores the whole master classroom list, sorted the same way;
		// any non-empty text keeps the current filter until an item is picked.
		spBranch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(s.toString().trim().length()==0){
					listofClassRoom.clear();
					listOfClassroom.clear();
					// Replacing listofClassRoom with a fresh copy of the master list keeps the
					// master itself untouched by later clears and sorts.
					listofClassRoom = new ArrayList<ClassRoom>(masterListOfClassroom);
					Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {
						@Override
						public int compare(ClassRoom lhs, ClassRoom rhs) {
							return lhs.getClassroom_Name().toLowerCase().trim().compareTo(rhs.getClassroom_Name().toLowerCase().trim());
						}
					});
					for(ClassRoom c:listofClassRoom){
						listOfClassroom.add(c.getClassroom_Name());
					}
					ArrayList<String> temp = new ArrayList<String>(listOfClassroom);
					if (isAdded()){
						spnClassroom.setAdapter(spinnerAdap2(temp));
					}
				}
			}
		});
	
	}

	/**
	 * Dispatches the form buttons by view id; the parent search buttons and the picture button
	 * open dialogs whose results come back through onActivityResult.
	 */
	OnClickListener btnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.btnpicture:
				selectImage();
				break;

			case R.id.btnselectparent:
				selectParent();
				break;
			// Clear resets the guardian form to a new, editable guardian and marks the flow as
			// involving a hand-entered guardian again.
			case R.id.btnclear:
				clearParentData();
				isNotExistingParent = true;
				break;

			case R.id.btnselectsibling:
				selectParentByStudent();
				break;

			case R.id.btnsubmit:
				// Submit runs the full validation and, when it passes, starts the
				// duplicate-student check.
				submitData();
				break;
			case R.id.btncancel:
				getActivity().getSupportFragmentManager().popBackStack();
				break;
			}
		}
	};
	
	/**
	 * Pages through the guardians in listOfLG. Add, Back and Next first validate and save the form
	 * into slot lgCount and only then clear and reload it, so the shown guardian is written back
	 * before another one appears. After any action the counter shows lgCount+1 over the list size,
	 * or over 1 when the list is empty.
	 */
	OnClickListener navigationListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Example: with an empty list and lgCount 0, Add saves the form as entry 0, appends an
			// empty map as entry 1 and sets lgCount to 1, so the counter reads 2/2 and the form is
			// blank for the next guardian.
			case R.id.imgadd:
				if(validateLG()){
					saveLG(lgCount);
					HashMap<String,String> map = new HashMap<String, String>();
					listOfLG.add(map);
					
					lgCount = listOfLG.size()-1;
					clearParentData();
				}
				break;
			case R.id.imgback:
				// Back needs a previous entry and a valid form. clearParentData runs before loadLG
				// because clearing resets LGid to 0 and re-enables the fields, which loadLG then
				// locks again only for a guardian picked from search.
				if(lgCount>0 && validateLG()){
					saveLG(lgCount);
					clearParentData();
					lgCount--;
					loadLG(lgCount);
				}
				break;
			case R.id.imgdelete:
				// Delete removes the shown entry without validation and then returns to entry 0,
				// reloading it when any entries remain. Example: with three entries and lgCount 2,
				// the list drops to two and the form shows entry 0 as 1/2.
				if(listOfLG.size()>0){
					listOfLG.remove(lgCount);
					if(lgCount>0){
						lgCount=0;
					}
					clearParentData();
					if(listOfLG.size()>0){
						loadLG(lgCount);
					}
				}
				break;
			case R.id.imgnext:
				// Next saves and, unless this is already the last entry, moves one on before
				// reloading; on the last entry it reloads the same guardian. Example: with two
				// entries and lgCount 1, the form stays on 2/2.
				if(validateLG()){
					if(lgCount<listOfLG.size()){
						saveLG(lgCount);
						clearParentData();
						if(lgCount<listOfLG.size()-1){
							lgCount++;
						}
						loadLG(lgCount);
					}
				}
				break;

			default:
				break;
			}
			// An empty list still shows one slot, so the counter reads 1/1 rather than 1/0 before
			// the first save.
			int total = 1;
			if(listOfLG.size()>0){
				total = listOfLG.size();
			}
			tvCount.setText((lgCount+1)+"/"+total);
			imgLGRelation.requestFocus();
		}
	};
	
	/**
	 * Checks the guardian form and reports the first failing field with a toast, returning true
	 * only when every check passes. Checks guarded by LGid==0 apply only to a hand-entered
	 * guardian; a guardian picked from search needs just a relationship, both names and a gender.
	 * The student's first mobile number is checked here too: when one is given, its country must
	 * be one of the listed names.
	 */
	private boolean validateLG(){
		String strgfname = etGFname.getText().toString().trim();
		String strglname = etGLname.getText().toString().trim();
		String strgmobileno1 = etGMobileNo1.getText().toString().trim();
		String strgemail1 = etGEmail1.getText().toString().trim();
		String strgdob = etGDob.getText().toString().trim();
		String strgaddress = etGAddress.getText().toString().trim();
		String strgcity = etGCity.getText().toString().trim();
		String strgcountry = etGCountry.getText().toString().trim();
		String strgstate = etGStateProvince.getText().toString().trim();

		String strmobileno1 = etMobileNo1.getText().toString().trim();
		
		// indexOf returning -1 means the typed text is not exactly one of the listed
		// relationships, so free text left in the dropdown is rejected.
		if (listOfGuardianRelationships.indexOf(spnGrelationship.getText()
				.toString()) <= -1) {
			Utils.showToast(getActivity(), getString(R.string.select) + " "
					+ getString(R.string.guardianrelationship));

		} else if (strgfname.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.enter) + " "
					+ getString(R.string.guardianfname));
			etGFname.requestFocus();

		} else if (strglname.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.enter) + " "
					+ getString(R.string.guardianfname));
			etGLname.requestFocus();

		} else if (LGid==0 && strgmobileno1.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.enter) + " "
					+ getString(R.string.phonenumber));
			etGMobileNo1.requestFocus();

		} else if (LGid==0 && listofCountryName1.indexOf(spnMobileNoG1.getText()
				.toString()) <= -1) {
			Utils.showToast(getActivity(), getString(R.string.selectcountryerror));
			etGMobileNo1.requestFocus();

		}  else if (LGid==0 && strgemail1.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.enter) + " "
					+ getString(R.string.guardianemail));
			etGEmail1.requestFocus();

		} else if (listOfGenders.indexOf(spnGgender.getText().toString()) <= -1) {
			Utils.showToast(getActivity(), getString(R.string.enter) + " "
					+ getString(R.string.guardiangender));
		} else if (LGid==0 && strgdob.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.enter) + " "
					+ getString(R.string.guardiandob));
			etGDob.requestFocus();
		} else if (LGid==0 && strgaddress.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.enter) + " "
					+ getString(R.string.address));
			etGAddress.requestFocus();

		}  else if (LGid==0 && strgstate.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.enter) + " "
					+ getString(R.string.stateprovice));
			etGStateProvince.requestFocus();

		} else if (LGid==0 && strgcity.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.enter) + " "
					+ getString(R.string.city));
			etGCity.requestFocus();

		}  else if (LGid==0 && strgcountry.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.enter) + " "
					+ getString(R.string.country));
			etGCountry.requestFocus();

		} else if ((strmobileno1.trim().length() > 0)
				&& (listofCountryName1.indexOf(spnMobileNo1.getText()
						.toString()) <= -1)) {
			Utils.showToast(getActivity(),
					getString(R.string.selectcountryerror));
			etMobileNo1.requestFocus();

		} else if (LGid==0 && !Utils.chkUIDateIsValid(etGDob.getText().toString())) {
			Utils.showToast(getActivity(), getString(R.string.datevaliderror));
			etGDob.requestFocus();

		} else if (LGid==0 && Utils.chkDateInFuture(etGDob.getText().toString())) {
			Utils.showToast(getActivity(), getString(R.string.datevaliderror));
			etGDob.requestFocus();
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Snapshots the guardian form into a new map keyed by field names, with LG_ID holding the
	 * current LGid. On an empty list it appends, so the first save creates entry 0 whatever
	 * position is; otherwise it replaces the entry at position, which must already exist. loadLG,
	 * enrollStudent and selectParentForgBook read these same keys back.
	 */
	private void saveLG(int position){
		HashMap<String,String> map =  new HashMap<String, String>();
		map.put("LG_ID",String.valueOf(LGid));
		map.put("etGFname",etGFname.getText().toString());
		map.put("etGLname",etGLname.getText().toString());
		map.put("etGMobileNo1",etGMobileNo1.getText().toString());
		map.put("etGMobileNo2",etGMobileNo2.getText().toString());
		map.put("etGMobileNo3",etGMobileNo3.getText().toString());
		map.put("etGEmail1",etGEmail1.getText().toString());
		map.put("etGEmail2",etGEmail2.getText().toString());
		map.put("etGEmail3",etGEmail3.getText().toString());
		map.put("spnGgender",spnGgender.getText().toString());
		map.put("etGDob",etGDob.getText().toString());
		map.put("etGAddress",etGAddress.getText().toString());
		map.put("etGCity",etGCity.getText().toString());
		map.put("etGCountry",etGCountry.getText().toString());
		map.put("etGStateProvince",etGStateProvince.getText().toString());
		map.put("spnMobileNoG1",spnMobileNoG1.getText().toString());
		map.put("spnMobileNoG2",spnMobileNoG2.getText().toString());
		map.put("spnMobileNoG3",spnMobileNoG3.getText().toString());
		map.put("spnGrelationship",spnGrelationship.getText().toString());
		// A fresh map replaces the old entry rather than updating it, so no key from an earlier
		// snapshot survives.
		if(listOfLG.size()>0){
			listOfLG.set(position, map);
		}else {
			listOfLG.add(map);
		}
	}
	
	/**
	 * Fills the form from entry position. An LG_ID above 0 marks a guardian picked from search:
	 * LGid is restored from it and the fields are locked. For a hand-entered entry neither LGid
	 * nor the enabled state is touched, so callers clear the form first to reset both.
	 */
	private void loadLG(int position){
		HashMap<String,String> map = listOfLG.get(position);
		if(map.containsKey("LG_ID") && Integer.valueOf(map.get("LG_ID"))>0){
			LGid = Integer.valueOf(map.get("LG_ID"));
			etGFname.setEnabled(false);
			etGLname.setEnabled(false);
			etGMobileNo1.setEnabled(false);
			etGMobileNo2.setEnabled(false);
			etGMobileNo3.setEnabled(false);
			etGEmail1.setEnabled(false);
			etGEmail2.setEnabled(false);
			etGEmail3.setEnabled(false);
			rGgender.setEnabled(false);
			etGDob.setEnabled(false);
			etGAddress.setEnabled(false);
			etGCity.setEnabled(false);
			etGCountry.setEnabled(false);
			etGStateProvince.setEnabled(false);
			relMG1.setEnabled(false);
			relMG2.setEnabled(false);
			relMG3.setEnabled(false);
			imgViewGDOB.setEnabled(false);
			imgMobileG1.setEnabled(false);
			imgMobileG2.setEnabled(false);
			imgMobileG3.setEnabled(false);
			imgLGGender.setEnabled(false);
		}
		etGFname.setText(map.get("etGFname"));
		etGLname.setText(map.get("etGLname"));
		etGMobileNo1.setText(map.get("etGMobileNo1"));
		etGMobileNo2.setText(map.get("etGMobileNo2"));
		etGMobileNo3.setText(map.get("etGMobileNo3"));
		etGEmail1.setText(map.get("etGEmail1"));
		etGEmail2.setText(map.get("etGEmail2"));
		etGEmail3.setText(map.get("etGEmail3"));
		spnGgender.setText(map.get("spnGgender"));
		etGDob.setText(map.get("etGDob"));
		etGAddress.setText(map.get("etGAddress"));
		etGCity.setText(map.get("etGCity"));
		etGCountry.setText(map.get("etGCountry"));
		etGStateProvince.setText(map.get("etGStateProvince"));
		spnMobileNoG1.setText(map.get("spnMobileNoG1"));
		spnMobileNoG2.setText(map.get("spnMobileNoG2"));
		spnMobileNoG3.setText(map.get("spnMobileNoG3"));
		spnGrelationship.setText(map.get("spnGrelationship"));
	}
	
	/**
	 * Runs the full validation, student fields first and then the same guardian checks as
	 * validateLG, stopping at the first failure with a toast and focus on the field. The student's
	 * email is optional but must be valid when present, and the classroom text must be one of
	 * listOfClassroom. Only when everything passes is the shown guardian saved and the duplicate
	 * check started.
	 */
	private void submitData(){
		String strfname = etFname.getText().toString().trim();
		String strlname = etLname.getText().toString().trim();
		String straadmissiondate = etAdmissionDate.getText().toString().trim();

		String strmobileno1 = etMobileNo1.getText().toString().trim();
		String stremail1 = etEmail1.getText().toString().trim();
		String strdob = etDob.getText().toString().trim();
		String strgfname = etGFname.getText().toString().trim();
		String strglname = etGLname.getText().toString().trim();
		String strgmobileno1 = etGMobileNo1.getText().toString().trim();
		String strgemail1 = etGEmail1.getText().toString().trim();
		String strgdob = etGDob.getText().toString().trim();
		String strgaddress = etGAddress.getText().toString().trim();
		String strgcity = etGCity.getText().toString().trim();
		String strgcountry = etGCountry.getText().toString().trim();
		String strgstate = etGStateProvince.getText().toString().trim();
	
		if (strfname.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.enter) + " "
					+ getString(R.string.studentfname));
			etFname.requestFocus();

		} else if (strlname.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.enter) + " "
					+ getString(R.string.studentlname));
			etLname.requestFocus();
		} else if (!Utils.chkUIDateIsValid(straadmissiondate)) {
			Utils.showToast(getActivity(), getString(R.string.datevaliderror));
			etAdmissionDate.requestFocus();
		} else if (listOfGenders.indexOf(spnGender.getText().toString()) <= -1){
			Utils.showToast(getActivity(),getString(R.string.select_studentgender));
		} else if (strdob.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.select_dob));
			etDob.requestFocus();
		} else if (!Utils.chkUIDateIsValid(strdob)) {
			Utils.showToast(getActivity(), getString(R.string.datevaliderror));
			etDob.requestFocus();
		}  else if (Utils.chkDateInFuture(strdob)) {
			Utils.showToast(getActivity(), getString(R.string.datefuture));
			etDob.requestFocus();
		} else if (stremail1.length() > 0
				&& !Utils.isValidEmail(stremail1)) {
			Utils.showToast(getActivity(), getString(R.string.invalid_email));
			etEmail1.requestFocus();
		} else if (listOfClassroom.indexOf(spnClassroom.getText().toString()) <= -1){
			Utils.showToast(getActivity(),strClass[0]);
		} else if (listOfGuardianRelationships.indexOf(spnGrelationship.getText()
				.toString()) <= -1) {
			Utils.showToast(getActivity(), getString(R.string.select) + " "
					+ getString(R.string.guardianrelationship));

		} else if (strgfname.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.enter) + " "
					+ getString(R.string.guardianfname));
			etGFname.requestFocus();

		} else if (strglname.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.enter) + " "
					+ getString(R.string.guardianfname));
			etGLname.requestFocus();

		} else if (LGid==0 && strgmobileno1.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.enter) + " "
					+ getString(R.string.phonenumber));
			etGMobileNo1.requestFocus();

		} else if (LGid==0 && listofCountryName1.indexOf(spnMobileNoG1.getText()
				.toString()) <= -1) {
			Utils.showToast(getActivity(), getString(R.string.selectcountryerror));
			etGMobileNo1.requestFocus();

		}  else if (LGid==0 && strgemail1.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.enter) + " "
					+ getString(R.string.guardianemail));
			etGEmail1.requestFocus();

		} else if (listOfGenders.indexOf(spnGgender.getText().toString()) <= -1) {
			Utils.showToast(getActivity(), getString(R.string.enter) + " "
					+ getString(R.string.guardiangender));
		} else if (LGid==0 && strgdob.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.enter) + " "
					+ getString(R.string.guardiandob));
			etGDob.requestFocus();
		} else if (LGid==0 && strgaddress.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.enter) + " "
					+ getString(R.string.address));
			etGAddress.requestFocus();

		}  else if (LGid==0 && strgstate.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.enter) + " "
					+ getString(R.string.stateprovice));
			etGStateProvince.requestFocus();

		} else if (LGid==0 && strgcity.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.enter) + " "
					+ getString(R.string.city));
			etGCity.requestFocus();

		}  else if (LGid==0 && strgcountry.length() == 0) {
			Utils.showToast(getActivity(), getString(R.string.enter) + " "
					+ getString(R.string.country));
			etGCountry.requestFocus();
		} else if ((strmobileno1.trim().length() > 0)
				&& (listofCountryName1.indexOf(spnMobileNo1.getText()
						.toString()) <= -1)) {
			Utils.showToast(getActivity(),
					getString(R.string.selectcountryerror));
			etMobileNo1.requestFocus();

		} else if (LGid==0 && !Utils.chkUIDateIsValid(etGDob.getText().toString())) {
			Utils.showToast(getActivity(), getString(R.string.datevaliderror));
			etGDob.requestFocus();

		} else if (LGid==0 && Utils.chkDateInFuture(etGDob.getText().toString())) {
			Utils.showToast(getActivity(), getString(R.string.datevaliderror));
			etGDob.requestFocus();
		} else {
			// Saving here makes sure the guardian still on screen is in listOfLG before
			// enrollStudent builds its guardian arrays from that list.
			saveLG(lgCount);
			checkExistingStudents();
		}
	}
	
	/**
	 * Asks the verification endpoint whether a student with this first name, last name, birth date
	 * and first guardian mobile number already exists. Names are lowercased and URI-encoded, and
	 * the mobile number gets its dialling code prefixed when a listed country is chosen. A
	 * No_Match key leads straight to enrollStudent, and so do a failed request and a response that
	 * cannot be parsed; any other response is treated as a match and handed to verifyStudent.
	 */
	private void checkExistingStudents() {
		String strfname = etFname.getText().toString().trim();
		String strlname = etLname.getText().toString().trim();
		String strdob = etDob.getText().toString().trim();
		String strgmobileno1 = etGMobileNo1.getText().toString().trim();

		if(strgmobileno1.length() > 0){
			if (listofCountryName1.indexOf(spnMobileNoG1.getText()
					.toString()) > -1) {
				strgmobileno1 = listofCountryCode1.get(listofCountryName1
						.indexOf(spnMobileNoG1.getText().toString()))
						+ strgmobileno1;
			}
		}
		
		// URLDecoder turns any plus sign into a space, and the replace below writes every space as
		// %2B, the encoded plus, so a dialling code with a leading plus reaches the server inside
		// the query string. Example: code +1 and number 5551234 give +15551234, then " 15551234",
		// then %2B15551234. A decoding error leaves the number as it was.
		try {
			strgmobileno1 = URLDecoder.decode(strgmobileno1, "utf-8");
		} catch (Exception e) {
		}
		strgmobileno1 = strgmobileno1.replaceAll(" ", "%2B");
		Log.w("Mobile Phone", strgmobileno1);
		HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("url",
					Constant.URL
							+ "student/verification?first_name="
							+ Uri.encode(strfname.toLowerCase())
							+ "&last_name="
							+ Uri.encode(strlname.toLowerCase())
							+ "&date_of_birth="
							+ Utils.sendDateToApi(strdob)
							+ "&lg_mobile_number=" +strgmobileno1);
			// The request shows a progress dialog with the loading text while it runs.
			new ParseController(getActivity(), HttpMethod.GET, map, true,
					getString(R.string.loading),
					new AsyncTaskCompleteListener() {
						@Override
						public void onSuccess(String response) {
							try {
								JSONObject jsonObjectResult = new JSONObject(response);
								// The server answers with a No_Match key when nothing matches; any
								// other object must carry every field read below, or the parse
								// error drops to the catch and the student is enrolled as new.
								if (jsonObjectResult.has("No_Match")) {
									enrollStudent();
								} else {
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("School_Identifier", jsonObjectResult
											.getString("School_Identifier"));
									map.put("School_Name", jsonObjectResult
											.getString("School_Name"));
									map.put("Frist_Name", jsonObjectResult
											.getString("Frist_Name"));
									map.put("Middle_Name", jsonObjectResult
											.getString("Middle_Name"));
									map.put("Last_Name", jsonObjectResult
											.getString("Last_Name"));
									// The match's birth date is converted to the app's display
									// format, since it is shown as-is in a wizard question.
									map.put("Date_Of_Birth", Utils
											.getDateForAPP(jsonObjectResult
													.getString("Date_Of_Birth")));
									map.put("Mobile_Phone_Number_1", jsonObjectResult
											.getString("Mobile_Phone_Number_1"));
									map.put("Student_First_Name", jsonObjectResult
											.getString("Student_First_Name"));
									map.put("Student_Middle_Name", jsonObjectResult
											.getString("Student_Middle_Name"));
									map.put("Student_Last_Name", jsonObjectResult
											.getString("Student_Last_Name"));
									map.put("Student_Identifier", jsonObjectResult
											.getString("Student_Identifier"));

									// Every field the wizard and the move, balance and medical
									// steps need travels in this map.
									verifyStudent(map);


								}
							} catch (Exception e) {
									e.printStackTrace();
								enrollStudent();
							}
						}
						@Override
						public void onFailed(String error) {
							enrollStudent();
						}
					});
	}

	/**
	 * Replaces the enrol form with a five-card wizard asking the user to confirm the match:
	 * student name, previous school, birth date, a guardian name and a guardian phone. Each Yes
	 * hides its card, shows the next, reveals the back arrow and ticks that step's radio button;
	 * each No shows a note, brings back the form and enrolls the student as new. The final Yes
	 * chooses between an unpaid-balance check and an immediate move.
	 */
	private void verifyStudent(final HashMap<String, String> map) {
		// The previous school's networks, for the shared-network check of the last Yes.
		previousSchoolNetwork(map.get("School_Identifier"));
		// Any earlier wizard view is removed before a fresh one is inflated, so only one wizard
		// sits in llverify at a time.
		llverify.removeAllViews();
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.verify_existing_student, llverify, false);
		llverify.addView(view);
		llenroll.setVisibility(View.GONE);
		llverify.setVisibility(View.VISIBLE);
		
		// This local name, built from the form, shadows the studentName field, which is only set
		// later by enrollStudent or moveStudentToNewSchool. Example: first name A, an empty middle
		// name and last name B give "A  B" with two spaces.
		final String studentName = etFname.getText().toString()+" "+etMname.getText().toString()+" "+etLname.getText().toString();
		// The matched student's and guardian's names come from the server record; getText is
		// applied to the middle names, which may be absent.
		String sname = map.get("Student_First_Name")+" "+getText(map.get("Student_Middle_Name"))+" "+map.get("Student_Last_Name");
		String lgname = map.get("Frist_Name")+" "+getText(map.get("Middle_Name"))+" "+map.get("Last_Name");
		String dob = map.get("Date_Of_Birth");
		final LinearLayout cvName = (LinearLayout) view.findViewById(R.id.llname);
		final LinearLayout cvSchool = (LinearLayout) view.findViewById(R.id.cvschool);
		final LinearLayout cvDob = (LinearLayout) view.findViewById(R.id.cvdob);
		final LinearLayout cvLGName = (LinearLayout) view.findViewById(R.id.cvlgname);
		final LinearLayout cvPhone = (LinearLayout) view.findViewById(R.id.cvphone);
		ImageView imgBack = (ImageView) view.findViewById(R.id.imgback);
		final RadioButton rb1 = (RadioButton) view.findViewById(R.id.rb1);
		final RadioButton rb2 = (RadioButton) view.findViewById(R.id.rb2);
		final RadioButton rb3 = (RadioButton) view.findViewById(R.id.rb3);
		RadioButton rb4 = (RadioButton) view.findViewById(R.id.rb4);
		RadioButton rb5 = (RadioButton) view.findViewById(R.id.rb5);
		final TextView tvNameYes = (TextView) view.findViewById(R.id.tvnameyes);
		final TextView tvNameNo = (TextView) view.findViewById(R.id.tvnameno);
		final TextView tvSchoolYes = (TextView) view.findViewById(R.id.tvschoolyes);
		final TextView tvSchoolNo = (TextView) view.findViewById(R.id.tvschoolno);
		TextView tvDobYes = (TextView) view.findViewById(R.id.tvdobyes);
		TextView tvDobNo = (TextView) view.findViewById(R.id.tvdobno);
		TextView tvLgYes = (TextView) view.findViewById(R.id.tvlgyes);
		TextView tvLgNo = (TextView) view.findViewById(R.id.tvlgno);
		TextView tvLgPhoneYes = (TextView) view.findViewById(R.id.tvlgphoneyes);
		TextView tvLgPhoneNo = (TextView) view.findViewById(R.id.tvlgphoneno);
		TextView tvQname = (TextView) view.findViewById(R.id.tvqname);
		TextView tvQschool = (TextView) view.findViewById(R.id.tvqschool);
		TextView tvQdob = (TextView) view.findViewById(R.id.tvqdob);
		TextView tvQlgname = (TextView) view.findViewById(R.id.tvqlgname);
		TextView tvQlgphone = (TextView) view.findViewById(R.id.tvqlgphone);
		final TextView tvHeader = (TextView) view.findViewById(R.id.tv1);
		
		// Steps one card back and unticks the radio buttons of the card left and the card returned
		// to, so the ticks match the answers still standing. On the first card it only hides
		// itself, and returning to the first card hides it too since nothing lies before it.
		imgBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(cvName.getVisibility()==View.VISIBLE){
					v.setVisibility(View.INVISIBLE);
				}else if(cvSchool.getVisibility()==View.VISIBLE){
					cvSchool.setVisibility(View.GONE);
					cvName.setVisibility(View.VISIBLE);
					v.setVisibility(View.INVISIBLE);
					rb2.setChecked(false);
					rb1.setChecked(false);
				}else if(cvDob.getVisibility()==View.VISIBLE){
					cvDob.setVisibility(View.GONE);
					cvSchool.setVisibility(View.VISIBLE);
					rb3.setChecked(false);
					rb2.setChecked(false);
				}else if(cvLGName.getVisibility()==View.VISIBLE){
					cvLGName.setVisibility(View.GONE);
					cvDob.setVisibility(View.VISIBLE);
					rb4.setChecked(false);
					rb3.setChecked(false);
				}else if(cvPhone.getVisibility()==View.VISIBLE){
					cvPhone.setVisibility(View.GONE);
					cvLGName.setVisibility(View.VISIBLE);
					rb5.setChecked(false);
					rb4.setChecked(false);
				}
			}
		});
		
		// Yes on the name card moves to the school card; the later Yes handlers follow the same
		// pattern one card further each.
		tvNameYes.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cvName.setVisibility(View.GONE);
				cvSchool.setVisibility(View.VISIBLE);
				imgBack.setVisibility(View.VISIBLE);
				rb1.setChecked(true);
			}
		});
		
		// A No on any card ends the wizard: the note is shown, the form comes back and the student
		// is enrolled as a new record with the data already entered.
		tvNameNo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.showAlert(getActivity(), "Note","Thanks for the feedback. "+studentName+" is being enrolled/registered to you school.");
				llverify.setVisibility(View.GONE);
				llenroll.setVisibility(View.VISIBLE);
				enrollStudent();
			}
		});
		
		tvSchoolYes.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cvSchool.setVisibility(View.GONE);
				cvDob.setVisibility(View.VISIBLE);
				imgBack.setVisibility(View.VISIBLE);
				rb2.setChecked(true);
			}
		});
		
		tvSchoolNo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.showAlert(getActivity(), "Note","Thanks for the feedback. "+studentName+" is being enrolled/registered to you school.");
				llverify.setVisibility(View.GONE);
				llenroll.setVisibility(View.VISIBLE);
				enrollStudent();
			}
		});
		
		tvDobYes.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cvDob.setVisibility(View.GONE);
				cvLGName.setVisibility(View.VISIBLE);
				imgBack.setVisibility(View.VISIBLE);
				rb3.setChecked(true);
			}
		});
		
		tvDobNo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.showAlert(getActivity(), "Note","Thanks for the feedback. "+studentName+" is being enrolled/registered to you school.");
				llverify.setVisibility(View.GONE);
				llenroll.setVisibility(View.VISIBLE);
				enrollStudent();
			}
		});
		
		tvLgYes.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cvLGName.setVisibility(View.GONE);
				cvPhone.setVisibility(View.VISIBLE);
				imgBack.setVisibility(View.VISIBLE);
				rb4.setChecked(true);
			}
		});
		
		tvLgNo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.showAlert(getActivity(), "Note","Thanks for the feedback. "+studentName+" is being enrolled/registered to you school.");
				llverify.setVisibility(View.GONE);
				llenroll.setVisibility(View.VISIBLE);
				enrollStudent();
			}
		});
		
		// The last Yes confirms the match. hasSchoolNetworks compares this school's active
		// networks with those previousSchoolNetwork loaded in the background; if that request has
		// not finished yet, the previous list may still be empty, the check returns false and the
		// move happens directly.
		tvLgPhoneYes.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rb5.setChecked(true);
				llverify.setVisibility(View.GONE);
				llenroll.setVisibility(View.VISIBLE);
				if (hasSchoolNetworks()) {
					studentFinancialHistory(map);
				} else {
					Utils.showAlert(getActivity(), "Note","Based on your answers provided, we have confirmed that "+studentName+" has records from another school in our system. \n We have moved the records of the student from the previous school to your school for continuation of the student academic records");
					moveStudentToNewSchool(map);
				}
			}
		});
		
		tvLgPhoneNo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.showAlert(getActivity(), "Note","Thanks for the feedback. "+studentName+" is being enrolled/registered to you school.");
				llverify.setVisibility(View.GONE);
				llenroll.setVisibility(View.VISIBLE);
				enrollStudent();
			}
		});
		
		// The header wording depends on whether the matched record already belongs to the
		// logged-in school, compared ignoring case.
		if(map.get("School_Identifier").equalsIgnoreCase(pref.getSchoolId())){
			tvHeader.setText("Based on the information entered, it appears that "+studentName+" already has records in your school. Please Verify the following information. ");	
		}else{
			tvHeader.setText("Based on the information entered, it appears that "+studentName+" has records in another school within our system. Please Verify the following information. ");
		}
		// Each question embeds the server's values next to the name typed in the form, so the user
		// compares the two side by side.
		tvQname.setText("Is " + sname+" the correct full name of the student?");
		tvQschool.setText("Has "+studentName+" attended "+map.get("School_Name")+" before?");
		tvQdob.setText("Is "+dob+" the correct date of birth for "+studentName+" ?");
		tvQlgname.setText("Any of "+studentName+" parents or legal guardians have the name of "+lgname+" ?");
		tvQlgphone.setText("Any of "+studentName+" parents or legal guardians have this phone number: "+map.get("Mobile_Phone_Number_1")+" ?");
	}

	/**
	 * Looks up the matched student's unpaid bills at its previous school. A Total_Amount above
	 * zero asks whether to enroll anyway: Yes moves the student, No discards the whole form. Zero,
	 * a missing amount or a response that cannot be parsed go to noBalance. Example: "0.00" parses
	 * to 0 and shows the no-balance note, while "12.50" shows the question.
	 */
	private void studentFinancialHistory(final HashMap<String, String> map) {
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("url", Constant.URL + "transaction/students_inactive_unpaid_bill?"+"school_id="+map.get("School_Identifier")+"&student_id="+map.get("Student_Identifier")+"&status="+"active");
		new ParseController(getActivity(), HttpMethod.GET, hashMap, true,
				getString(R.string.loading),
				new AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							if(jsonObject.has("Total_Amount")){
								double totalAmount = Double.parseDouble(jsonObject.getString("Total_Amount"));
								// The name in the message is rebuilt from the form fields,
								// including the middle name field.
								String studentName = etFname.getText().toString()+" "+etMname.getText().toString()+" "+etLname.getText().toString();
								if(totalAmount>0){
									AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
									alertDialog.setTitle("Note");
									alertDialog.setMessage("Based on your answers provided, we have confirmed that "+studentName+" has records at "+map.get("School_Name")+". We also noticed that "+studentName+" has an unpaid balance left at the previous school.\n\nDo you still want to admit / enroll this student in your school?");
									alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											moveStudentToNewSchool(map);
										}
									});
									alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// No resets the student and guardian inputs, drops
											// every saved guardian, the counter and the encoded
											// picture, so the next enrolment starts from an empty
											// form.
											dialog.dismiss();
											Utils.showAlert(getActivity(), "Note", "You have indicated that you do not want to enroll the student. The student was not registered/enroll within your school.");
											clearParentData();
											listOfLG.clear();
											lgCount = 0;
											imagebase64format = null;
											etFname.setText("");
											etMname.setText("");
											etLname.setText("");
											etSchoolGenerateId.setText("");
											etDob.setText("");
											spnGender.setText("");
											imgPicture.setImageResource(R.drawable.defaultpic);
											etEmail1.setText("");
											etEmail2.setText("");
											etEmail3.setText("");
											etAdmissionDate.setText("");
											etGDob.setText("");
											etMobileNo1.setText("");
											etMobileNo2.setText("");
											etMobileNo3.setText("");
											
											etGMobileNo1.setText("");
											etGMobileNo2.setText("");
											etGMobileNo3.setText("");
											etGEmail1.setText("");
											etGEmail2.setText("");
											etGEmail3.setText("");
											spnClassroom.setText("");
										}
									});
									alertDialog.create().show();
								}else{
									noBalance(map);
								}
							}else {
								noBalance(map);
							}
						} catch (Exception e) {
							e.printStackTrace();
							noBalance(map);
						}
					}

					@Override
					public void onFailed(final String error) {
						// A failed balance request is logged and shown. The flow stops here, with
						// neither a move nor an enrolment.
						Log.w("Message", error);
						displayMessage(error);
					}
				});
	}
	
	/**
	 * Tells the user the previous school reports no balance and moves the student only when Enroll
	 * is pressed; the dialog offers no other button, so closing it any other way moves nothing.
	 */
	private void noBalance(HashMap<String, String> map) {
		String studentName = etFname.getText().toString()+" "+etMname.getText().toString()+" "+etLname.getText().toString();
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setTitle("Note");
		alertDialog.setMessage("Based on your answers provided, we have confirmed that "+studentName+" has records at "+map.get("School_Name")+". We have also notice that "+studentName+" had no financial issues at the previous school");
		alertDialog.setPositiveButton("Enroll", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				moveStudentToNewSchool(map);
			}
		});
		alertDialog.create().show();
	}
	
	/**
	 * Sends a PUT that moves the matched student into the selected classroom of this school. The
	 * classroom identifier comes from the shared index of listOfClassroom and listofClassRoom, and
	 * submitData has already required the classroom text to be in listOfClassroom. Success is
	 * recognised only by the exact message Record updated successfully, compared ignoring case.
	 */
	private void moveStudentToNewSchool(final HashMap<String, String> map){
		try {
			String classroomId = listofClassRoom.get(listOfClassroom.indexOf(spnClassroom.getText().toString())).getClassroom_identifier();
			JSONObject jsonObject = new JSONObject();
			// A classroom identifier that does not parse as an int throws here, and the outer
			// catch ends the move without any request.
			jsonObject.put("Classroom_Identifier", Integer.parseInt(classroomId));
			jsonObject.put("Student_Identifier", map.get("Student_Identifier"));
			jsonObject.put("Updated_By", pref.getName());
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("url", Constant.URL + "move_student");
			hashMap.put("body", jsonObject.toString());
			new ParseController(getActivity(), HttpMethod.PUT, hashMap, true,
					getString(R.string.loading),
					new AsyncTaskCompleteListener() {

						@Override
						public void onSuccess(String response) {
							try {

								JSONObject jsonObjectResult = new JSONObject(
										response);
								String message = jsonObjectResult.getString("message");
								if (message.equalsIgnoreCase("Record updated successfully")) {
									Utils.showAlert(getActivity(), "Success",jsonObjectResult.getString("message"));
									// A student from another school continues to the medical step
									// with studentID and studentName set from the match; a student
									// already in this school only has the form reset, with no
									// further dialogs.
									if (!map.get("School_Identifier").equalsIgnoreCase(pref.getSchoolId())) {
										String sname = map.get("Student_First_Name")+" "+getText(map.get("Student_Middle_Name"))+" "+map.get("Student_Last_Name");		
										studentID = map.get("Student_Identifier");
										studentName = sname;
										studentMedicalConditionsDialog(map.get("Student_Identifier"),sname);
									} else {
										clearParentData();
										listOfLG.clear();
										lgCount = 0;
										imagebase64format = null;
										etFname.setText("");
										etMname.setText("");
										etLname.setText("");
										etSchoolGenerateId.setText("");
										etDob.setText("");
										spnGender.setText("");
										imgPicture.setImageResource(R.drawable.defaultpic);
										etEmail1.setText("");
										etEmail2.setText("");
										etEmail3.setText("");
										etAdmissionDate.setText("");
										etGDob.setText("");
										etMobileNo1.setText("");
										etMobileNo2.setText("");
										etMobileNo3.setText("");
										
										etGMobileNo1.setText("");
										etGMobileNo2.setText("");
										etGMobileNo3.setText("");
										etGEmail1.setText("");
										etGEmail2.setText("");
										etGEmail3.setText("");
										spnClassroom.setText("");
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailed(String error) {
							displayMessage(error);
						}

					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the active networks of the school the matched student comes from.
	 */
	private void previousSchoolNetwork(String schoolId){
		// The list is emptied at once, so until the response arrives hasSchoolNetworks sees no
		// previous networks. The request runs without a progress dialog, and a failed request
		// leaves the list empty.
		listOfPreviousSchoolNetwork.clear();
		HashMap<String, Object> map = new HashMap<>();
		map.put("url", Constant.URL +"school/school_network?school_id="+schoolId);
		map.put("apiName", "getSchoolNetwork");
		new ParseController(getActivity(), HttpMethod.GET, map, false,
						getString(R.string.loading),
						new AsyncTaskCompleteListener() {

							@Override
							public void onSuccess(String response) {
								// The response is ignored once the fragment is detached, since
								// there is nothing left to update.
								if (isAdded()) {
									try {

										JSONArray jarrayResult = new JSONArray(
												response);
										if (jarrayResult.length() > 0) {
											for (int i = 0; i < jarrayResult
													.length(); i++) {
												JSONObject jObject = jarrayResult
														.getJSONObject(i);
												HashMap<String, String> hashMap = new HashMap<>();
												hashMap.put(
														"Network_Identifier",
														jObject.getString("Network_Identifier"));
												hashMap.put(
														"School_Network_Identifier",
														jObject.getString("School_Network_Identifier"));
												hashMap.put(
														"School_Name",
														jObject.getString("School_Name"));
												hashMap.put("City",jObject.getString("City"));
												hashMap.put("School_Network_Status",jObject.getString("School_Network_Status"));
												hashMap.put("Join_Leave", "Joined");
												// Only networks whose status is active, in any case,
												// are kept; Join_Leave is fixed to Joined for every
												// entry.
												if (hashMap.get("School_Network_Status").equalsIgnoreCase("active")) {
													listOfPreviousSchoolNetwork.add(hashMap);
												}
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
							@Override
							public void onFailed(String error) {
							}
						});
	}
	
	/**
	 * Parses the cached network JSON of the logged-in school with the same rules as
	 * previousSchoolNetwork, keeping only active entries. A blank cache leaves the list empty, and
	 * a parse error keeps the entries added before it.
	 */
	private void currentSchoolNetwork(){
		listOfCurrentSchoolNetwork.clear();
		if (pref.getSchoolNetworkCache().trim().length() > 0) {
			try {
				JSONArray jarrayResult = new JSONArray(pref.getSchoolNetworkCache());
				if (jarrayResult.length() > 0) {
					for (int i = 0; i < jarrayResult.length(); i++) {
						JSONObject jObject = jarrayResult.getJSONObject(i);
						HashMap<String, String> hashMap = new HashMap<>();
						hashMap.put("Network_Identifier",jObject.getString("Network_Identifier"));
						hashMap.put("School_Network_Identifier",jObject.getString("School_Network_Identifier"));
						hashMap.put("School_Name",jObject.getString("School_Name"));
						hashMap.put("City",jObject.getString("City"));
						hashMap.put("School_Network_Status",jObject.getString("School_Network_Status"));
						hashMap.put("Join_Leave", "Joined");
						if (hashMap.get("School_Network_Status").equalsIgnoreCase("active")) {
							listOfCurrentSchoolNetwork.add(hashMap);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns true as soon as one current network and one previous network share a
	 * Network_Identifier, compared ignoring case; with either list empty the loops do not run and
	 * the result is false. Example: current identifiers 3 and 7 against a previous identifier 7
	 * return true on the second outer pass.
	 */
	private boolean hasSchoolNetworks(){
		for(HashMap<String, String> current : listOfCurrentSchoolNetwork){
			for(HashMap<String, String> previous : listOfPreviousSchoolNetwork){
				if(current.get("Network_Identifier").equalsIgnoreCase(previous.get("Network_Identifier"))){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Builds and posts the new-student record: classroom, optional school-generated id, the
	 * relationship of the guardian currently in the form, picture, admission date, the student's
	 * person details and the guardians from listOfLG. Every phone number gets the dialling code of
	 * its chosen country prefixed. A response with a non-blank Student_Identifier starts the
	 * post-enrol chain through autoCreategBookAccount; anything else shows the raw response or
	 * error in an alert.
	 */
	private void enrollStudent() {
		String strfname = etFname.getText().toString().trim();
		String strmname = etMname.getText().toString().trim();
		String strlname = etLname.getText().toString().trim();
		String straadmissiondate = etAdmissionDate.getText().toString().trim();
		String strgender = spnGender.getText().toString().trim();
		String strmobileno1 = etMobileNo1.getText().toString().trim();
		String strmobileno2 = etMobileNo2.getText().toString().trim();
		String strmobileno3 = etMobileNo3.getText().toString().trim();
		String stremail1 = etEmail1.getText().toString().trim();
		String stremail2 = etEmail2.getText().toString().trim();
		String stremail3 = etEmail3.getText().toString().trim();
		String strdob = etDob.getText().toString().trim();
		String strglrelation = spnGrelationship.getText().toString().trim();
		String strgemail1 = etGEmail1.getText().toString().trim();

		// Example: a number 5551234 with the country at index k chosen becomes
		// listofCountryCode1.get(k) followed by 5551234; when the chosen text is not a listed
		// country the number is sent bare.
		if (strmobileno1.length() > 0) {
			if (listofCountryName1.indexOf(spnMobileNo1.getText()
					.toString()) > -1) {
				strmobileno1 = listofCountryCode1.get(listofCountryName1
						.indexOf(spnMobileNo1.getText().toString()))
						+ strmobileno1;
			}
		}
		if (strmobileno2.length() > 0) {
			if (listofCountryName1.indexOf(spnMobileNo2.getText()
					.toString()) > -1) {
				strmobileno2 = listofCountryCode1.get(listofCountryName1
						.indexOf(spnMobileNo2.getText().toString()))
						+ strmobileno2;
			}
		}
		if (strmobileno3.length() > 0) {
			if (listofCountryName1.indexOf(spnMobileNo3.getText()
					.toString()) > -1) {
				strmobileno3 = listofCountryCode1.get(listofCountryName1
						.indexOf(spnMobileNo3.getText().toString()))
						+ strmobileno3;
			}
		}
		try {
			// submitData has already required the classroom text to be a listed name, so indexOf
			// finds a row whose position matches listofClassRoom.
			String classroomId = listofClassRoom.get(listOfClassroom.indexOf(spnClassroom.getText().toString())).getClassroom_identifier();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("Classroom_Identifier", Integer.parseInt(classroomId));
			String School_Generated_Id = etSchoolGenerateId.getText().toString().trim();
			// The school-generated id is sent only when something is typed, so the key is absent
			// rather than empty.
			if(School_Generated_Id.trim().length()>0){
				jsonObject.put("School_Generated_Id",School_Generated_Id);
			}
			jsonObject.put("Status","Active");
			jsonObject.put("Legal_Guardian_Relationship", strglrelation);
			// With no picture loaded imagebase64format is null, and Android's JSONObject.put
			// removes the key for a null value, so Student_Image is left out of the body.
			jsonObject.put("Student_Image", imagebase64format);
			jsonObject.put("Admission_Date", Utils.sendDateToApi(straadmissiondate));
			jsonObject.put("Created_By", pref.getName());
			jsonObject.put("Updated_By", pref.getName());
			jsonObject.put("Course_Identifier", 1);
			
			/**** Person details **/
			JSONObject person_details = new JSONObject();
			// The field studentName gets first and last name only; the later dialogs and the
			// payment screen's arguments use this value.
			studentName = strfname+" "+strlname;
			person_details.put("Frist_Name", strfname);
			person_details.put("Last_Name", strlname);
			if(strmname.length()>0){
				person_details.put("Middle_Name", strmname);
			}
			// Mobile_Phone_Number_1 is always present, possibly as an empty string, while the
			// second and third numbers are added only when filled.
			person_details.put("Mobile_Phone_Number_1", strmobileno1);
			if(strmobileno2.length()>0){
				person_details.put("Mobile_Phone_Number_2", strmobileno2);
			}
			if(strmobileno3.length()>0){
				person_details.put("Mobile_Phone_Number_3", strmobileno3);
			}
			// The student's first email falls back to the first guardian email shown in the form
			// when the student has none.
			person_details.put("Email_Address_1",stremail1.length()>0 ? stremail1 : strgemail1);
			if(stremail2.length()>0){
				person_details.put("Email_Address_2",stremail2);
			}
			if(stremail3.length()>0){
				person_details.put("Email_Address_3",stremail3);
			}
			
			person_details.put("Gender", strgender);
			// The UI birth date is reformatted for the API here, the same conversion the guardian
			// dates use below.
			person_details.put("Date_Of_Birth", Utils.getFormatDateAPI(strdob));
			jsonObject.put("Person_Details", person_details);
			
			/******* Legal guardian details ******/
			JSONArray jarray_LG_ids = new JSONArray() ;
			JSONArray jarrayLGDetails = new JSONArray();
			
			// Guardians picked from search (LG_ID above 0) are sent by identifier only;
			// hand-entered ones are sent in full with person details and address. Each array is
			// added to the body only when it has entries.
			for (int i = 0; i < listOfLG.size(); i++) {
				HashMap<String, String> hashMap = listOfLG.get(i);
				if(hashMap.containsKey("LG_ID") && Integer.valueOf(hashMap.get("LG_ID"))>0){
					jarray_LG_ids.put(Integer.valueOf(hashMap.get("LG_ID")));
				}else{
					JSONObject jObject = new JSONObject();
					jObject.put("Relationship_Type", hashMap.get("spnGrelationship"));
					jObject.put("Student_Legal_Guardian_Status","Active");
					jObject.put("Profession","Unknown");

					JSONObject jObjectPersonDetails = new JSONObject();
					jObjectPersonDetails.put("Frist_Name", hashMap.get("etGFname"));
					jObjectPersonDetails.put("Last_Name", hashMap.get("etGLname"));
					
					String mobileNo1 = hashMap.get("etGMobileNo1");
					String mobileNo2 = hashMap.get("etGMobileNo2");
					String mobileNo3 = hashMap.get("etGMobileNo3");
					
					String code1 = hashMap.get("spnMobileNoG1");
					String code2 = hashMap.get("spnMobileNoG2");
					String code3 = hashMap.get("spnMobileNoG3");
					
					// Guardian numbers get their dialling codes the same way as the student's,
					// using the country names saved in the entry rather than the dropdowns now on
					// screen.
					if (mobileNo1.length() > 0) {
						if (listofCountryName1.indexOf(code1) > -1) {
							mobileNo1 = listofCountryCode1.get(listofCountryName1
									.indexOf(code1))
									+ mobileNo1;
						}
					}
					if (mobileNo2.length() > 0) {
						if (listofCountryName1.indexOf(code2) > -1) {
							mobileNo2 = listofCountryCode1.get(listofCountryName1
									.indexOf(code2))
									+ mobileNo2;
						}
					}
					if (mobileNo3.length() > 0) {
						if (listofCountryName1.indexOf(code3) > -1) {
							mobileNo3 = listofCountryCode1.get(listofCountryName1
									.indexOf(code3))
									+ mobileNo3;
						}
					}
					
					jObjectPersonDetails.put("Mobile_Phone_Number_1", mobileNo1);
					if (mobileNo2.length() > 0){
						jObjectPersonDetails.put("Mobile_Phone_Number_2", mobileNo2);
					}
					if (mobileNo3.length() > 0){
						jObjectPersonDetails.put("Mobile_Phone_Number_3", mobileNo3);
					}
					jObjectPersonDetails.put("Email_Address_1",hashMap.get("etGEmail1"));
					jObjectPersonDetails.put("Email_Address_2",hashMap.get("etGEmail2"));
					jObjectPersonDetails.put("Email_Address_3",hashMap.get("etGEmail3"));
					jObjectPersonDetails.put("Gender",hashMap.get("spnGgender"));
					jObjectPersonDetails.put("Date_Of_Birth",Utils.getFormatDateAPI(hashMap.get("etGDob")));
					
					jObject.put("Person_Details", jObjectPersonDetails);

					JSONObject jObjectAddress = new JSONObject();
					jObjectAddress.put("Address_Line_1", hashMap.get("etGAddress"));
					jObjectAddress.put("City", hashMap.get("etGCity"));
					jObjectAddress.put("Country", hashMap.get("etGCountry"));
					jObjectAddress.put("State_Provice_Region",hashMap.get("etGStateProvince"));
					
					jObject.put("Address", jObjectAddress);
					
					jarrayLGDetails.put(jObject);
					// Sending at least one hand-entered guardian sets the flag that makes
					// autoCreategBookAccount offer gBook accounts.
					isNotExistingParent = true;
				}
			}
			if(jarray_LG_ids.length()>0){
				jsonObject.put("Legal_Guardian_Identifiers", jarray_LG_ids);
			}
			if(jarrayLGDetails.length()>0){
				jsonObject.put("Legal_Guardian_Details", jarrayLGDetails);
			}
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("url", Constant.URL + "student");
			hashMap.put("body", jsonObject.toString());
			new ParseController(getActivity(), HttpMethod.POST, hashMap, true,
					getString(R.string.loading),
					new AsyncTaskCompleteListener() {

						@Override
						public void onSuccess(String response) {
							try {

								JSONObject jsonObjectResult = new JSONObject(
										response);

								// Success is judged by a non-blank Student_Identifier in the
								// response, not by the status of the request alone.
								if (jsonObjectResult
										.has("Student_Identifier")
										&& jsonObjectResult.getString(
												"Student_Identifier").trim()
												.length() > 0) {

									studentID = jsonObjectResult.getString("Student_Identifier");
									autoCreategBookAccount(studentID,studentName);
								} else {
									Utils.showAlert(getActivity(),
											"Error", response);
								}
							} catch (Exception e) {
								Utils.showAlert(getActivity(),
										"Error", response);
							}
						}

						@Override
						public void onFailed(String error) {
							Utils.showAlert(getActivity(),
									"Error", error);
						}

					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Fills listOfSubjects from the cached course JSON with each course's name and identifier. An
	 * empty array shows the fail_course toast, and a blank or invalid cache is caught and leaves
	 * the list empty.
	 */
	private void getSubject() {
		listOfSubjects.clear();
		try {
				JSONArray jaaray_response = new JSONArray(pref.getCOURSECACHE());
				if (jaaray_response.length() > 0) {
					for (int i = 0; i < jaaray_response.length(); i++) {
						JSONObject jsonObject = jaaray_response.getJSONObject(i);
						Course course = new Course();
						course.setName(jsonObject.getString("Name"));
						course.setCourse_Identifier(jsonObject.getInt("Course_Identifier"));
						listOfSubjects.add(course);
					}
				} else {
					Utils.showToast(getActivity(),getString(R.string.fail_course));
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Last step of the post-enrol chain. With courses loaded, one request assigns every cached
	 * course to the student through a single Items entry, and its success shows the closing
	 * question; with none loaded the question appears at once. Yes opens
	 * OnDemandPaymentEnrollStudentFragment with the student id parsed as an int and the name, and
	 * No pops this screen off the back stack.
	 */
	private void assignStudentCourse(final String studentId,final String strName){
		try {
			if (listOfSubjects.size() > 0) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("Created_By", pref.getName());
				JSONArray jsonArray = new JSONArray();
				JSONObject jObject = new JSONObject();
				JSONArray jArraySubjects = new JSONArray();
				jObject.put("Student_Identifier", studentId);
				// Example: cached courses with identifiers 4 and 9 produce Items
				// [{Student_Identifier, Courses [4, 9]}].
				for (int i = 0; i < listOfSubjects.size(); i++) {
					jArraySubjects.put(listOfSubjects.get(i).getCourse_Identifier());
				}
				jObject.put("Courses", jArraySubjects);
				jsonArray.put(jObject);
				jsonObject.put("Items", jsonArray);

				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("url", Constant.URL + "student/assign_course");
				map.put("body", jsonObject.toString());
				new ParseController(getActivity(), HttpMethod.POST, map, true,
						getString(R.string.loading),
						new AsyncTaskCompleteListener() {

							@Override
							public void onSuccess(String response) {
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
								alertDialog.setMessage(R.string.pushmsg_createstudent);
								alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										getActivity().getSupportFragmentManager().popBackStack();
										Fragment fragment = new OnDemandPaymentEnrollStudentFragment();
										Bundle bundle = new Bundle();
										// studentId must be numeric text here, since parseInt
										// would throw inside the click handler otherwise.
										bundle.putInt("studentid", Integer.parseInt(studentId));
										bundle.putString("studentname", strName);
										fragment.setArguments(bundle);
										mCommitCallback.onFragmentCommit(fragment, true);
									}
								});
								alertDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,int which) {
										dialog.dismiss();
										getActivity().getSupportFragmentManager().popBackStack();
									}
								});
								alertDialog.create().show();
							}

							@Override
							public void onFailed(String error) {
							}
						});
			} else {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
				alertDialog.setMessage(R.string.pushmsg_createstudent);
				alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Fragment fragment = new OnDemandPaymentEnrollStudentFragment();
						Bundle bundle = new Bundle();
						bundle.putInt("studentid", Integer.parseInt(studentId));
						bundle.putString("studentname", strName);
						fragment.setArguments(bundle);
						mCommitCallback.onFragmentCommit(fragment, true);
					}
				});
				alertDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
						getActivity().getSupportFragmentManager().popBackStack();
					}
				});
				alertDialog.create().show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sorts listofClassRoom by lowercase trimmed name, appends each name to listOfClassroom in
	 * that order and gives the dropdown a copy. It appends without clearing, so it relies on
	 * listOfClassroom starting empty, as it does when getClassRoomList calls it at start. Example:
	 * names "b Room" and "A room" sort to "A room", "b Room".
	 */
	private void setSpClassRoom() {
		if (listofClassRoom != null && listofClassRoom.size() != 0) {
			Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {
				@Override
				public int compare(ClassRoom lhs, ClassRoom rhs) {
					return lhs.getClassroom_Name().toLowerCase().trim().compareTo(rhs.getClassroom_Name().toLowerCase().trim());
				}
			});
			
			for(ClassRoom c:listofClassRoom){
				listOfClassroom.add(c.getClassroom_Name());
			}
			ArrayList<String>temp = new ArrayList<String>(listOfClassroom);
		
			if (isAdded()){
				spnClassroom.setAdapter(spinnerAdap2(temp));
			}
		}
	}

	/**
	 * Starts from the shared ClassRoom.listOfClassRoom and narrows it by branch when
	 * SchoolBranch.totalEmployeeBranches is above zero, keeping the result as
	 * masterListOfClassroom for the branch filters. The master copy is taken only when the cached
	 * classroom JSON is non-empty, and the finally block fills the dropdown even when parsing that
	 * cache fails.
	 */
	private void getClassRoomList() {
		try {
			listofClassRoom = new ArrayList<ClassRoom>(ClassRoom.listOfClassRoom);
			JSONArray jaaray_response = new JSONArray(pref.getClassroomCache());
			if (jaaray_response.length() > 0) {
				if(SchoolBranch.totalEmployeeBranches>0){
					listofClassRoom = new ArrayList<ClassRoom>(ClassRoom.filterBranch(listOfBranch));
				}
				masterListOfClassroom = new ArrayList<ClassRoom>(listofClassRoom);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			setSpClassRoom();
		}
	}

	/**
	 * Handles three result sources: the camera (101), the gallery (102) and the guardian search
	 * dialogs, which report with request code 106. Camera and gallery results need a storage
	 * permission, and when it is missing the permission is requested and this result goes unused.
	 * A resolved image Uri becomes a file path, is displayed through MainActivity's image loader
	 * and is encoded to base64 only when loading completes; no Uri gives the fail_image toast.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri selectedImageUri = null;
		switch (requestCode) {
		case SELECT_CAMERA:
			if (resultCode == Activity.RESULT_OK && null != data) {
				if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					// A capture intent without an output Uri returns only a small bitmap in the
					// data extra; inserting it into MediaStore yields a content Uri that the code
					// below handles like a gallery pick.
					Bitmap photo = (Bitmap) data.getExtras().get("data");
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					photo.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
					selectedImageUri = Uri.parse(MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), photo, "title", null));
				} else {
					// This request uses code 101, which neither storage branch of
					// onPermissionsGranted matches, so nothing is retried and the photo has to be
					// taken again once access is granted.
					requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, SELECT_CAMERA);
				}
			}
			break;
		case SELECT_GALLERY:
			if (resultCode == Activity.RESULT_OK && null != data) {
					if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
						selectedImageUri = data.getData();
					}else
						requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_MEMORY_2);
			}
				// setParentData runs for gallery results too; an image intent carries no map
				// extra, so getSerializableExtra returns null and nothing in the guardian form
				// changes.
				setParentData(data);
			break;

		case 106:
			setParentData(data);
			break;
		default:
			break;
		}
		// Both image paths end in the same display step; only the way picturePath is found differs
		// by platform level.
		if (requestCode == SELECT_CAMERA || requestCode == SELECT_GALLERY) {
			if (selectedImageUri != null) {
			
				// Before KitKat the file path is read from the DATA column of the media provider.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					try {
						String[] filePathColumn = { MediaStore.MediaColumns.DATA };

						Cursor cursor = getActivity().getContentResolver().query(
								selectedImageUri, filePathColumn, null, null, null);
						cursor.moveToFirst();
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						picturePath = cursor.getString(columnIndex);

						((MainActivity) getActivity()).imageLoader.displayImage(
								"file://" + picturePath, imgPicture,
								((MainActivity) getActivity()).options,
								new ImageLoadingListener() {

									@Override
									public void onLoadingStarted(String imageUri,
											View view) {
									}

									@Override
									public void onLoadingFailed(String imageUri,
											View view, FailReason failReason) {
									}

									@Override
									public void onLoadingComplete(String imageUri,
											View view, Bitmap loadedImage) {
										// The base64 value is taken from the bitmap the loader
										// produced, so it reflects the loader's display options
										// rather than the raw file.
										imagebase64format = Constant
												.encodeTobase64(loadedImage);
									}

									@Override
									public void onLoadingCancelled(String imageUri,
											View view) {
									}
								});
						cursor.close();
					} catch (Exception e) {
						Utils.showToast(getActivity(), getString(R.string.fail_image));
					}
				} else {
					// From KitKat on, a gallery pick is resolved to a path through ImageUtility,
					// while a camera image is decoded from its descriptor and written as a JPEG at
					// quality 90 to a new media file, whose path is then displayed.
					if (requestCode == SELECT_GALLERY) {
						if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
							String videoPath = ImageUtility.getKitkatMediaPath(getActivity(), selectedImageUri);
							picturePath = videoPath;
						} else
							requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_MEMORY_2);

					} else if (requestCode == SELECT_CAMERA) {
						try {
							ParcelFileDescriptor parcelFileDescriptor = getActivity()
									.getContentResolver()
									.openFileDescriptor(selectedImageUri, "r");

							FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
							Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);

							parcelFileDescriptor.close();

							File mediaFile = Constant.getOutputMediaFile(1);
							picturePath = mediaFile.getPath();

							FileOutputStream out;
							try {
								out = new FileOutputStream(mediaFile);
								// The bitmap is recycled right after compressing, since only the
								// written file is used from here on.
								bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
								if (bitmap != null) {
									bitmap.recycle();
								}
								out.close();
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

					((MainActivity) getActivity()).imageLoader.displayImage(
							"file://" + picturePath, imgPicture,
							((MainActivity) getActivity()).options,
							new ImageLoadingListener() {

								@Override
								public void onLoadingStarted(String imageUri,
										View view) {
								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									imagebase64format = Constant
											.encodeTobase64(loadedImage);
								}

								@Override
								public void onLoadingCancelled(String imageUri,
										View view) {
								}
							});
				}
			} else {
				Utils.showToast(getActivity(), getString(R.string.fail_image));
			}
		}
	}
	
	/**
	 * Offers camera, gallery or cancel. The camera needs WRITE_EXTERNAL_STORAGE through
	 * EasyPermissions; without it a rationale request with code 9 is made and onPermissionsGranted
	 * launches the camera once granted. The gallery opens at once with a chooser for image
	 * content.
	 */
	private void selectImage() {
		final CharSequence[] options = { getString(R.string.takephoto),
				getString(R.string.select_gallery), getString(R.string.cancel) };
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.addphoto));
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// The choice is matched by its displayed text, so the three labels must stay
				// distinct.
				if (options[item].equals(getString(R.string.takephoto))) {
					values.put(MediaStore.Images.Media.TITLE, "Camera_Example.jpg");
					values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
					if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						imageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), SELECT_CAMERA);
					} else {
						EasyPermissions.requestPermissions(getActivity(), getString(R.string.rationale_memory), REQUEST_WRITE_EXTERNAL_MEMORY, Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}
				} else if (options[item].equals(getString(R.string.select_gallery))) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)),SELECT_GALLERY);
				} else if (options[item].equals(getString(R.string.cancel))) {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}
	
	/**
	 * Shows the guardian search dialog with this fragment as its target and request code 106, so
	 * the pick returns through onActivityResult to setParentData. Any fragment tagged dialog is
	 * removed first and the transaction goes on the back stack.
	 */
	private void selectParent() {
		FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
		Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		DialogFragment newFragment = ParentSearchDialogFragment.newInstance();
		Bundle bundle = new Bundle();
		newFragment.setArguments(bundle);
		newFragment.setTargetFragment(this, 106);
		newFragment.show(ft, "changeparentsearchdialog");
	}
	
	/**
	 * Same as selectParent but with the search that finds a guardian through another student; its
	 * result arrives under the same code 106.
	 */
	private void selectParentByStudent() {
		FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
		Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		DialogFragment newFragment = ParentSearchByStudent.newInstance();
		Bundle bundle = new Bundle();
		newFragment.setArguments(bundle);
		newFragment.setTargetFragment(this,106);
		newFragment.show(ft, "parentsearchbystudent");
	}

	/**
	 * Loads a guardian chosen in a search dialog into the form and locks it. LGid takes
	 * Legal_Guardian_Identifier, which must parse as an int. Each phone is split by
	 * separateCountryCode into the bare number and its country name in the matching dropdown, and
	 * the two address lines are joined with a space. The filled form is saved into listOfLG at
	 * lgCount and isNotExistingParent becomes false.
	 */
	@SuppressWarnings({ "unchecked" })
	private void setParentData(Intent data){
		if(data!=null){
				hashMapParent = (HashMap<String, String>)data.getSerializableExtra("map");
				if(hashMapParent!=null){
					LGid = Integer.parseInt(hashMapParent.get("Legal_Guardian_Identifier"));
					etGFname.setText(getText(hashMapParent.get("Frist_Name")));
					etGLname.setText(getText(hashMapParent.get("Last_Name")));
					etGMobileNo1.setText(separateCountryCode(getText(hashMapParent.get("Mobile_Phone_Number_1")),spnMobileNoG1));
					etGMobileNo2.setText(separateCountryCode(getText(hashMapParent.get("Mobile_Phone_Number_2")),spnMobileNoG2));
					etGMobileNo3.setText(separateCountryCode(getText(hashMapParent.get("Mobile_Phone_Number_3")),spnMobileNoG3));
					etGEmail1.setText(getText(hashMapParent.get("Email_Address_1")));
					etGEmail2.setText(getText(hashMapParent.get("Email_Address_2")));
					etGEmail3.setText(getText(hashMapParent.get("Email_Address_3")));
					String gender = getText(hashMapParent.get("Gender"));
					// Female maps to the first listed gender and any other non-empty value to the
					// second; an empty value leaves the dropdown as it was.
					if(gender.length()>0){
						if (gender.equalsIgnoreCase("female")) {
							spnGgender.setText(listOfGenders.get(0));
	
						} else {
							spnGgender.setText(listOfGenders.get(1));
						}
					}
					// The birth date is shown as the search result holds it, without the
					// conversion the other server dates get.
					etGDob.setText(getText(hashMapParent.get("Date_Of_Birth")));
					String street_line_1 = getText(hashMapParent.get("Address_Line_1"));
					String street_line_2 = getText(hashMapParent.get("Address_Line_2"));
					street_line_1 = street_line_1+" "+street_line_2;
					etGAddress.setText(street_line_1);
					etGCity.setText(getText(hashMapParent.get("City")));
					etGCountry.setText(getText(hashMapParent.get("Country")));
					etGStateProvince.setText(getText(hashMapParent.get("State_Provice_Region")));
					etGFname.setEnabled(false);
					etGLname.setEnabled(false);
					etGMobileNo1.setEnabled(false);
					etGMobileNo2.setEnabled(false);
					etGMobileNo3.setEnabled(false);
					etGEmail1.setEnabled(false);
					etGEmail2.setEnabled(false);
					etGEmail3.setEnabled(false);
					rGgender.setEnabled(false);
					etGDob.setEnabled(false);
					etGAddress.setEnabled(false);
					etGCity.setEnabled(false);
					etGCountry.setEnabled(false);
					etGStateProvince.setEnabled(false);
					relMG1.setEnabled(false);
					relMG2.setEnabled(false);
					relMG3.setEnabled(false);
					imgViewGDOB.setEnabled(false);
					imgMobileG1.setEnabled(false);
					imgMobileG2.setEnabled(false);
					imgMobileG3.setEnabled(false);
					imgLGGender.setEnabled(false);
					
					isNotExistingParent = false;
					// Saving at once stores the picked guardian with its LG_ID, so enrollStudent
					// sends it by identifier even if the user never pages away.
					saveLG(lgCount);
				}
			}
	}
		
	/**
	 * Returns the guardian form to a new, editable guardian: LGid becomes 0, every field and icon
	 * is enabled and the names, phones, emails, gender and relationship are emptied. While
	 * chkAddress is ticked the birth date and address fields are kept, so the next guardian starts
	 * with the same values.
	 */
	private void clearParentData(){
		LGid = 0;
		etGFname.setEnabled(true);
		etGLname.setEnabled(true);
		etGMobileNo1.setEnabled(true);
		etGMobileNo2.setEnabled(true);
		etGMobileNo3.setEnabled(true);
		etGEmail1.setEnabled(true);
		etGEmail2.setEnabled(true);
		etGEmail3.setEnabled(true);
		rGgender.setEnabled(true);
		etGDob.setEnabled(true);
		etGAddress.setEnabled(true);
		etGCity.setEnabled(true);
		etGCountry.setEnabled(true);
		etGStateProvince.setEnabled(true);
		relMG1.setEnabled(true);
		relMG2.setEnabled(true);
		relMG3.setEnabled(true);
		imgViewGDOB.setEnabled(true);
		imgMobileG1.setEnabled(true);
		imgMobileG2.setEnabled(true);
		imgMobileG3.setEnabled(true);
		imgLGGender.setEnabled(true);
		imgLGRelation.setEnabled(true);
		etGFname.setText("");
		etGLname.setText("");
		etGMobileNo1.setText("");
		etGMobileNo2.setText("");
		etGMobileNo3.setText("");
		etGEmail1.setText("");
		etGEmail2.setText("");
		etGEmail3.setText("");
		spnGgender.setText("");
		spnMobileNoG1.setText("");
		spnMobileNoG2.setText("");
		spnMobileNoG3.setText("");
		spnGrelationship.setText("");
		if(!chkAddress.isChecked()){
			etGDob.setText("");
			etGAddress.setText("");
			etGCity.setText("");
			etGCountry.setText("");
			etGStateProvince.setText("");
		}
	}

	/**
	 * EasyPermissions turns the raw result into onPermissionsGranted or onPermissionsDenied for
	 * this fragment.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	/**
	 * Resumes the action that needed storage: code 9 creates a MediaStore entry from values and
	 * opens the camera, code 19 opens the gallery picker.
	 */
	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		if (requestCode == REQUEST_WRITE_EXTERNAL_MEMORY) {
			imageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_CAMERA);
		}
		if (requestCode == REQUEST_WRITE_EXTERNAL_MEMORY_2){
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent,"Select Picture"),SELECT_GALLERY);
		}
	}

	/**
	 * For a storage request, asks again with the rationale under the same code. If the user chose
	 * never to be asked again, the app-settings dialog is shown instead.
	 */
	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			new AppSettingsDialog.Builder(this).build().show();
		} else if (requestCode == REQUEST_WRITE_EXTERNAL_MEMORY || requestCode == REQUEST_WRITE_EXTERNAL_MEMORY_2) {
			EasyPermissions.requestPermissions(getActivity(),getString(R.string.rationale_memory),requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}

	/**
	 * A new PastDatePickerDialog is made per click and writes its date into the field tied to the
	 * clicked icon; it is shown on the child fragment manager.
	 */
	private OnClickListener mShowDatePicker = new OnClickListener() {
		@Override
		public void onClick(View v) {
			PastDatePickerDialog datePickerDialog = new PastDatePickerDialog();
			switch (v.getId()) {

			case R.id.imgdob:
				datePickerDialog.setEditTextToDisplay(etDob);
				break;
			case R.id.imggdob:
				datePickerDialog.setEditTextToDisplay(etGDob);
				break;
			case R.id.imgadmission:
				datePickerDialog.setEditTextToDisplay(etAdmissionDate);
				break;
			}
			datePickerDialog.show(getChildFragmentManager(), null);
		}
	};
	
	/**
	 * Strips a dialling code from a stored number and shows its country in sptext. Every code
	 * found anywhere in the number, ignoring case, is removed and sets the dropdown to its
	 * country, so when several match, the last one in list order decides the country. Example:
	 * with code C at index i, C followed by 5551234 becomes 5551234 and sptext shows name i. A
	 * null number is returned as null.
	 */
	private String separateCountryCode(String number, AutoCompleteTextView sptext){
		if(number!=null){
			for(int i=0;i<listofCountryCode.size();i++){
				if (number.toLowerCase().contains(listofCountryCode.get(i).toLowerCase()) ) {
					sptext.setText(listofCountryName.get(i));
					number = number.replace(listofCountryCode.get(i), "");
				}
			}
		}
		return number;
	}

	/**_________________________________Student Medical Questionnaire _________________________________**/
	
	private void getSchoolMedicalCondition() {
		// Loads the school's medical conditions flagged for enrolment, with the user activity log
		// parameters appended to the same query. Each condition keeps its identifier, name and
		// type, and the medical dialog later writes its answers into these same maps. A failure is
		// silent and leaves the list as it was.
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("url", Constant.URL + "medical_condition?school_id="+pref.getSchoolId() + "&enrollment_ind=1&"+userActivityLogUrl(pref.getUserId(),"Student Management","Student Profile"));
		new ParseController(getActivity(), HttpMethod.GET, hashMap, false,
				getString(R.string.loading),
				new AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String response) {
						// The list is cleared only once a response arrives, so a late answer
						// replaces the conditions rather than adding to them.
						if (isAdded()) {
							try {
								listOfSchoolMedicalConditions.clear();
								JSONArray jaaray_response = new JSONArray(response);
								for (int i = 0; i < jaaray_response.length(); i++) {
									JSONObject jsonObject = jaaray_response.getJSONObject(i);
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("Medical_Condition_Identifier",jsonObject.getString("Medical_Condition_Identifier"));
									map.put("Health_Condition",jsonObject.getString("Health_Condition"));
									map.put("Medical_Condition_Type",jsonObject.getString("Medical_Condition_Type"));
									listOfSchoolMedicalConditions.add(map);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailed(String error) {
					}
				});
	}

	/**
	 * Finds the school's Parent role, matched ignoring case, and stores its identifier.
	 * noParentRole is set only when the last role is reached, is not Parent and no Parent role was
	 * seen before; an empty list sets neither field. Example: roles Admin, Teacher set
	 * noParentRole; roles Parent, Teacher set parentRoleId from the first.
	 */
	private void getSchoolRoles() {
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("url",Constant.URL + "role?school_id=" + pref.getSchoolId());
		hashMap.put("apiName", "getSchoolRole");
		new ParseController(getActivity(), HttpMethod.GET, hashMap, false,
				getString(R.string.loading),
				new AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String response) {
						if (isAdded()) {
						try {
							JSONArray jaaray_response = new JSONArray(response);
							for (int i = 0; i < jaaray_response.length(); i++) {
								JSONObject jsonObject = jaaray_response.getJSONObject(i);
								if (jsonObject.get("Role_Name").toString().equalsIgnoreCase("Parent")) {
									parentRoleId = Integer.parseInt(jsonObject.get("Role_Identifier").toString());
								}else if(i==jaaray_response.length()-1 && parentRoleId==0){
									noParentRole = true;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					}

					@Override
					public void onFailed(String error) {
						if (isAdded())
							Utils.showToast(getActivity(), error);
					}
				});
	}
	
	/**
	 * Asks whether to record medical conditions. Yes builds one row per school condition in a
	 * custom dialog whose listeners write into the shared condition maps; Submit sends them and
	 * cancelling the dialog skips to the pick-up question. No goes straight to the pick-up
	 * question, which reads the field studentID that the create and move paths set before calling
	 * here.
	 */
	private void studentMedicalConditionsDialog(final String studentId,final String strName){
		for(HashMap<String, String> map:listOfSchoolMedicalConditions){
			map.put("ischecked", "false");
		}
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setMessage("Record medical conditions");
		alertDialog.setCancelable(false);
		alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				final Dialog dialogMedicalCondition = new Dialog(getActivity());
				dialogMedicalCondition.setContentView(R.layout.blanklayout);
				dialogMedicalCondition.setTitle("Student Medical Conditions");
				TextView tvHeader = (TextView) dialogMedicalCondition.findViewById(R.id.btnheader);
				Button btnSubmit = (Button) dialogMedicalCondition.findViewById(R.id.btnsubmit);
				LinearLayout llmainpage = (LinearLayout) dialogMedicalCondition.findViewById(R.id.mainpage);
				llmainpage.setBackgroundColor(getResources().getColor(R.color.gray1));

				tvHeader.setVisibility(View.VISIBLE);
				tvHeader.setText("Enter Student Medical Information");
				btnSubmit.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialogMedicalCondition.dismiss();
						sendStudentMedicalConditions(studentId,strName);
					}
				});
				llmainpage.removeAllViews();
				final LayoutInflater inflater = LayoutInflater.from(getActivity());
				for (int i = 0; i < listOfSchoolMedicalConditions.size(); i++) {
					// Each row is tagged with its index, which the listeners below use to find the
					// condition map the row edits.
					final View rowView = inflater.inflate(R.layout.rowstudentmedicalcondition, llmainpage,false);  
					rowView.setTag(i);
					
					final HashMap<String, String> mapHealthCondition = listOfSchoolMedicalConditions.get(i);
					TextView tvMedicalCondition = (TextView) rowView.findViewById(R.id.tvmedicalcondition);
					TextView tvClear = (TextView) rowView.findViewById(R.id.tvclear);
					final CheckBox chkYes = (CheckBox) rowView.findViewById(R.id.chkyes);
					final CheckBox chkNo = (CheckBox) rowView.findViewById(R.id.chkno);
					final EditText etDate = (EditText) rowView.findViewById(R.id.etdate);
					ImageView imgDate = (ImageView) rowView.findViewById(R.id.imgdate);
					final EditText etMedic = (EditText) rowView.findViewById(R.id.etmedic);
					final EditText etParentInstruct = (EditText) rowView.findViewById(R.id.etparentinstruct);
					
					tvMedicalCondition.setText(mapHealthCondition.get("Health_Condition"));
					// Earlier answers kept in the shared maps are shown again, so reopening the
					// dialog keeps what was entered.
					etMedic.setText(getText(mapHealthCondition.get("Medical_Condition_Details")));
					etParentInstruct.setText(getText(mapHealthCondition.get("Parent_Instruction")));
					etDate.setText(getText(mapHealthCondition.get("Medical_Condition_Date")));
					
					String medicalConditionType = getText(mapHealthCondition.get("Medical_Condition_Type"));
					// Conditions of type illness show a single Present ? box with an incident
					// date; every other type shows both boxes with a vaccination date and starts
					// ticked when Immunization_Indicator is 1.
					if (medicalConditionType.equalsIgnoreCase("illness")) {
						chkYes.setText("Present ?");
						chkNo.setVisibility(View.GONE);
						etDate.setHint("Incident Date");
						String checked = getText(mapHealthCondition.get("Condition_Present"));
						if (checked.equalsIgnoreCase("yes")) {
							chkYes.setChecked(true);
						}
					} else {
						etDate.setHint("Vaccination Date");
						String checked = getText(mapHealthCondition.get("Immunization_Indicator"));
						
						if (checked.equalsIgnoreCase("1")) {
							chkYes.setChecked(true);
						}else{
							chkNo.setChecked(false);
						}
					}
					
					imgDate.setOnClickListener(v->{
						PastDatePickerDialog datePickerDialog = new PastDatePickerDialog();
						datePickerDialog.setEditTextToDisplay(etDate);
						datePickerDialog.show(getChildFragmentManager(), null);
					});
					
					// Clear empties the row and marks it isCleared true, which keeps it out of the
					// request until the user edits it again.
					tvClear.setOnClickListener( v-> {
						chkYes.setChecked(false);
						chkNo.setChecked(false);
						etDate.setText("");
						etMedic.setText("");
						etParentInstruct.setText("");
						int position = (Integer) rowView.getTag();
						listOfSchoolMedicalConditions.get(position).put("Condition_Present", "No");
						listOfSchoolMedicalConditions.get(position).put("Immunization_Indicator", "0");
						listOfSchoolMedicalConditions.get(position).put("Medical_Condition_Date","");
						listOfSchoolMedicalConditions.get(position).put("Medical_Condition_Details","");
						listOfSchoolMedicalConditions.get(position).put("isCleared", "true");
					});
					
					// Ticking Yes unticks No and records both Condition_Present and
					// Immunization_Indicator, since the send step picks one of them by type. A
					// tick on either box, or non-blank text in a field, marks the row isCleared
					// false, which is what makes sendStudentMedicalConditions include it.
					chkYes.setOnClickListener(v->  {
						int position = (Integer) rowView.getTag();
						if(chkYes.isChecked()) {
							chkNo.setChecked(false);
							listOfSchoolMedicalConditions.get(position).put("Condition_Present", "Yes");
							listOfSchoolMedicalConditions.get(position).put("Immunization_Indicator", "1");
						}else{
							listOfSchoolMedicalConditions.get(position).put("Condition_Present", "No");
							listOfSchoolMedicalConditions.get(position).put("Immunization_Indicator", "0");
						}
						listOfSchoolMedicalConditions.get(position).put("isCleared", "false");
					});
					
					chkNo.setOnClickListener(v->  {
						int position = (Integer) rowView.getTag();
						if(chkNo.isChecked()) {
							chkYes.setChecked(false);
						}
						listOfSchoolMedicalConditions.get(position).put("Condition_Present", "No");
						listOfSchoolMedicalConditions.get(position).put("Immunization_Indicator", "0");
						listOfSchoolMedicalConditions.get(position).put("isCleared", "false");
					});
					
					// The date is stored in UI format and converted for the API only when sending.
					etDate.addTextChangedListener(new TextWatcher() {
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count,int after) {
						}
						
						@Override
						public void afterTextChanged(Editable s) {
							int position = (Integer) rowView.getTag();
							listOfSchoolMedicalConditions.get(position).put("Medical_Condition_Date", s.toString());
							if(getText(s.toString()).trim().length()>0){
								listOfSchoolMedicalConditions.get(position).put("isCleared", "false");
							}
						}
					});
					
					etMedic.addTextChangedListener(new TextWatcher() {
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count,int after) {
						}
						
						@Override
						public void afterTextChanged(Editable s) {
							int position = (Integer) rowView.getTag();
							listOfSchoolMedicalConditions.get(position).put("Medical_Condition_Details", s.toString());
							if(getText(s.toString()).trim().length()>0){
								listOfSchoolMedicalConditions.get(position).put("isCleared", "false");
							}
						}
					});
					
					etParentInstruct.addTextChangedListener(new TextWatcher() {
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count,int after) {
						}
						
						@Override
						public void afterTextChanged(Editable s) {
							int position = (Integer) rowView.getTag();
							listOfSchoolMedicalConditions.get(position).put("Parent_Instruction", s.toString());
							if(getText(s.toString()).trim().length()>0){
								listOfSchoolMedicalConditions.get(position).put("isCleared", "false");
							}
						}
					});
					llmainpage.addView(rowView);
				}
				dialogMedicalCondition.setOnCancelListener(new OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						setPickUpDropOff(studentID);
					}
				});
				dialogMedicalCondition.show();
			}
		});
		alertDialog.setNegativeButton(getString(R.string.no), new  DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				setPickUpDropOff(studentID);
			}
		});
		alertDialog.create().show();
	}
	
	/**
	 * Sends only rows whose isCleared is false, that is rows the user touched since the last
	 * Clear. Vaccination rows send the immunization flag and a blank Condition_Present, other
	 * types the opposite. With nothing to send, and after the request succeeds or fails, the flow
	 * goes on to the pick-up question.
	 */
	private void sendStudentMedicalConditions(final String studentId,final String strName) {
		try {
			JSONArray jsonArray = new JSONArray();
			for (HashMap<String, String> map : listOfSchoolMedicalConditions) {
				String isCleared = getText(map.get("isCleared"));
				if (isCleared.equalsIgnoreCase("false")) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("Student_Identifier",Integer.valueOf(studentId));
					jsonObject.put("Medical_Condition_Identifier", Integer.valueOf(map.get("Medical_Condition_Identifier")));
					jsonObject.put("Parent_Instruction", map.get("Parent_Instruction"));
					jsonObject.put("Student_Medical_Status","Active");
					
					String medicalConditionType = getText(map.get("Medical_Condition_Type"));
					if (medicalConditionType.equalsIgnoreCase("Vaccination")) {
						jsonObject.put("Immunization_Indicator", map.get("Immunization_Indicator"));
						jsonObject.put("Condition_Present", " ");
					} else {
						jsonObject.put("Condition_Present", map.get("Condition_Present"));
						jsonObject.put("Immunization_Indicator", " ");
					}
					jsonObject.put("Medical_Condition_Date", Utils.sendDateToApi(map.get("Medical_Condition_Date")));
					jsonObject.put("Medical_Condition_Details", map.get("Medical_Condition_Details"));
					jsonObject.put("Created_User_Identifier",pref.getUserId());
					jsonObject.put("Created_By", pref.getName());
					jsonObject.put("Updated_By", pref.getName());
					jsonArray.put(jsonObject);
				}
			}
			for (HashMap<String, String> map : listOfSchoolMedicalConditions) {
				map.put("ischecked", "false");
			}
			// An empty array skips the request entirely rather than posting an empty list.
			if (jsonArray.length() > 0) {
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("url", Constant.URL + "student/medical_condition");
				hashMap.put("body",jsonArray.toString());
				new ParseController(getActivity(),HttpMethod.POST, hashMap, true,
						getString(R.string.loading),new AsyncTaskCompleteListener() {

							@Override
							public void onSuccess(String response) {
								setPickUpDropOff(studentID);
							}

							@Override
							public void onFailed(String error) {
								displayMessage(error);
								setPickUpDropOff(studentID);
							}

						});
			} else {
				setPickUpDropOff(studentID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A non-cancellable question: Yes fetches the student's guardians for pick-up setup, No goes
	 * straight to course assignment, so one of the two always continues the chain.
	 */
	private void setPickUpDropOff(final String studentID){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setCancelable(false);
		alertDialog.setTitle("");
		alertDialog.setMessage("Do you want to setup Legal Guardian(s) as pick up person for the student?");
		alertDialog.setCancelable(false);
		alertDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				assignStudentCourse(studentID,studentName);
			}
		});
		alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				getStudentLG(studentID);
			}
		});
		alertDialog.create().show();
	}
	
	/**
	 * Fetches the student's active guardians at this school; each becomes a map of identifier,
	 * names, phone, email and gender. With guardians it opens the pick-up dialog, while no
	 * guardians, a parse error or a failed request continue to course assignment.
	 */
	private void getStudentLG(final String studentID) {

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("url", Constant.URL + "legal_guardian?student_id="+studentID+ "&school_id="+pref.getSchoolId()+"&status=Active");
		final ArrayList<HashMap<String, String>> listofLGs = new ArrayList<HashMap<String, String>>();

		new ParseController(getActivity(), HttpMethod.GET, map, true,
				getString(R.string.loading),
				new AsyncTaskCompleteListener() {
					@Override
					public void onSuccess(String response) {
						try {
							JSONArray jsonArray = new JSONArray(response);
							for(int i=0;i<jsonArray.length();i++){
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("Legal_Guardian_Identifier",jsonObject.getString("Legal_Guardian_Identifier"));
								map.put("Frist_Name",jsonObject.getString("Frist_Name"));
								map.put("Middle_Name",jsonObject.getString("Middle_Name"));
								map.put("Last_Name",jsonObject.getString("Last_Name"));
								map.put("Mobile_Phone_Number_1",jsonObject.getString("Mobile_Phone_Number_1"));
								map.put("Email_Address_1",jsonObject.getString("Email_Address_1"));
								map.put("Gender",jsonObject.getString("Gender"));
								listofLGs.add(map);
							}
							if(listofLGs.size()>0){
								setPickUpDrop(listofLGs);
							} else {
								assignStudentCourse(studentID,studentName);
							}
						} catch (Exception e) {
							e.printStackTrace();
							assignStudentCourse(studentID,studentName);
						}
					}
				
					@Override
					public void onFailed(String error) {
						displayMessage(error);
						assignStudentCourse(studentID,studentName);
					}
				});
	}
	
	/**
	 * Shows one row per guardian, added in list order so child i of llmainpage is guardian i.
	 * Submit takes every guardian whose card type and card number are both non-blank, requires at
	 * least one, then closes and sends them; cancelling continues to course assignment.
	 */
	private void setPickUpDrop(final ArrayList<HashMap<String, String>> listofLGs){
		final Dialog dialogPickDrop = new Dialog(getActivity());
		dialogPickDrop.setContentView(R.layout.blanklayout);
		final LinearLayout llmainpage = (LinearLayout) dialogPickDrop.findViewById(R.id.mainpage);
		Button btnSubmit = (Button) dialogPickDrop.findViewById(R.id.btnsubmit);
		final ArrayList<HashMap<String,String>> finalListOfLG = new ArrayList<HashMap<String,String>>();
		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < listofLGs.size(); i++) {
			final View rowView = inflater.inflate(R.layout.enrolverifydetails, llmainpage,false);
			rowView.setTag(i);
			HashMap<String, String> map = listofLGs.get(i);
			
			TextView tvname = (TextView) rowView.findViewById(R.id.tvname);
			String fname = map.get("Frist_Name") + " "+ getText(map.get("Middle_Name")) + " "+ map.get("Last_Name");
			tvname.setText(fname);
			llmainpage.addView(rowView);
		}
		
		btnSubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < listofLGs.size(); i++) {
					HashMap<String, String> map = listofLGs.get(i);
					// Reading the row by position works because rows were added in the same order
					// as listofLGs and nothing else is added to llmainpage.
					View rowView = llmainpage.getChildAt(i);

					EditText etCardType = (EditText) rowView.findViewById(R.id.etcardtype);
					EditText etCardNumber = (EditText) rowView.findViewById(R.id.etcardnumber);
					
					String pictureID = etCardType.getText().toString();
					String pickUpCardNumber = etCardNumber.getText().toString();
					
					if (getText(pictureID).trim().length() > 0 && getText(pickUpCardNumber).trim().length() > 0) {
						map.put("Responsible_Person_Card",pickUpCardNumber);
						map.put("Responsible_Person_Card_Type", pictureID);
						finalListOfLG.add(map);
					}
				}
				if (finalListOfLG.size() > 0) {
					dialogPickDrop.dismiss();
					sendPickupPerson(finalListOfLG);
				} else {
					Utils.showToast(getActivity(),"Enter Identification card details for at least one person.");
				}
			}
		});
		
		dialogPickDrop.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				assignStudentCourse(studentID,studentName);
			}
		});
		
		dialogPickDrop.show();
	}
	
	/**
	 * Posts one pick-up record per selected guardian, of type Both with pick-up allowed. Only the
	 * callback of the last request, on success or failure, continues to assignStudentCourse; the
	 * others end silently, and since responses can arrive in any order, that callback may run
	 * before earlier ones return.
	 */
	private void sendPickupPerson(final ArrayList<HashMap<String, String>> finalListOfLG) {
		for (int i = 0; i < finalListOfLG.size(); i++) {
			try {
				JSONObject jsonObject = new JSONObject();
				HashMap<String,String> map = finalListOfLG.get(i);
				jsonObject.put("Student_Identifier", studentID);
				jsonObject.put("Legal_Guardian_Identifier",map.get("Legal_Guardian_Identifier"));
				jsonObject.put("School_Identifier",pref.getSchoolId());
				jsonObject.put("Pick_Up_Drop_Off_Type","Both");
				// Android's JSONObject.put removes the key for a null value, so
				// Responsible_Person_Picture is left out of the body.
				jsonObject.put("Responsible_Person_Picture", (Object) null);
				jsonObject.put("Responsible_Person_Card",map.get("Responsible_Person_Card"));
				jsonObject.put("Responsible_Person_Card_Type",map.get("Responsible_Person_Card_Type"));
				jsonObject.put("Pick_Up_Allowed", 1);
				jsonObject.put("Responsible_Person_Status", "Active");
				jsonObject.put("Created_By",pref.getName());
				jsonObject.put("Updated_By",pref.getName());
				
				JSONArray personDetail = new JSONArray();
				JSONObject jsonObjectPerson = new JSONObject();
				jsonObjectPerson.put("Frist_Name",map.get("Frist_Name"));
				jsonObjectPerson.put("Middle_Name",map.get("Middle_Name"));
				jsonObjectPerson.put("Last_Name",map.get("Last_Name"));
				jsonObjectPerson.put("Gender",map.get("Gender"));
				jsonObjectPerson.put("Mobile_Phone_Number_1",map.get("Mobile_Phone_Number_1"));
				jsonObjectPerson.put("Email_Address_1",map.get("Email_Address_1"));
				personDetail.put(jsonObjectPerson);
				
				jsonObject.put("Person_Detail",personDetail);
				HashMap<String, Object> hashMap = new HashMap<>();
				hashMap.put("url", Constant.URL + "pick_up_drop_off");
				hashMap.put("body",jsonObject.toString());
				
				// The loop index is copied into a final local so each callback knows whether it
				// belongs to the last request.
				final int a = i;
				new ParseController(getActivity(),HttpMethod.POST, hashMap, true,getString(R.string.loading),
						new AsyncTaskCompleteListener() {
					@Override
					public void onSuccess(String response) {
						if(a==finalListOfLG.size()-1){
							assignStudentCourse(studentID,studentName);
						}
					}
					@Override
					public void onFailed(String error) {
						if(a==finalListOfLG.size()-1){
							assignStudentCourse(studentID,studentName);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Dialling codes and country names in matching order, filled in initUI after both drop their
	 * first entry.
	 */
	private ArrayList<String> listofCountryCode1 = new ArrayList<String>();
	private ArrayList<String> listofCountryName1 = new ArrayList<String>();
	
	/**
	 * selectImage sets the title and description on these values before the first insert, and the
	 * insert after a permission grant reuses them.
	 */
	ContentValues values = new ContentValues();
	/**
	 * Request codes that onActivityResult uses to tell a camera result from a gallery result.
	 */
	public static final int SELECT_CAMERA = 101;
	public static final int SELECT_GALLERY = 102;
	
	/**
	 * Builds a 16-character password, each character drawn with SecureRandom from the 56-character
	 * alphabet below, so each character carries about 5.8 bits and the whole password about 93
	 * bits.
	 */
	private static String generateInitialPassword() {
		final String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder(16);
		for (int i = 0; i < 16; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}

	/**
	 * Offers gBook accounts only while isNotExistingParent is true, that is when a hand-entered
	 * guardian is involved; otherwise, and after No, it goes straight to the medical step.
	 */
	private void autoCreategBookAccount(final String studentId,final String strName){
		if (isNotExistingParent) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
			alertDialog.setCancelable(false);
			alertDialog.setTitle("");
			alertDialog.setMessage("You have created legal guardian(s) for a student. Do you want to create a gbook account for the legal guardian(s)?");
			alertDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					studentMedicalConditionsDialog(studentId, strName);
				}
			});
			alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					selectParentForgBook(studentId,strName);
				}
			});
			alertDialog.create().show();
		}else{
			studentMedicalConditionsDialog(studentId, strName);
		}
	}
	
	/**
	 * Lists the guardians entered by hand in this form (no LG_ID, or 0) with a checkbox each. OK
	 * needs READ_PHONE_STATE; once granted, it posts one user per checked guardian with the first
	 * guardian email as user name, a generated password, the student's details, device details and
	 * the role. Only the response to the last checked guardian resets the form and moves on;
	 * Cancel resets the form and moves on without creating accounts.
	 */
	private void selectParentForgBook(final String studentId,final String strName) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.selectmultiplelegalguardians);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		ImageView imgCancel = (ImageView) dialog.findViewById(R.id.imgcancel);
		TextView tv1 = (TextView) dialog.findViewById(R.id.tv1);
		final LinearLayout llmainpage = (LinearLayout) dialog.findViewById(R.id.lllg);
		Button btnok = (Button) dialog.findViewById(R.id.btnok);
		tv1.setText("Create gBook Account");
		final ArrayList<HashMap<String, String>> listLG = new ArrayList<HashMap<String, String>>();
		// only guardians newly entered in this form, not existing ones
		for(HashMap<String, String> map:listOfLG){
			// Each listed entry gets ischecked false first, so every map read by the OK handler
			// has that key.
			if(!map.containsKey("LG_ID") || Integer.valueOf(map.get("LG_ID"))==0){
				map.put("ischecked", "false");
				listLG.add(map);
			}
		}
		final LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listLG.size(); i++) {
            final View rowView = inflater.inflate(R.layout.rowselectstudent, llmainpage,false);
            rowView.setTag(i);
            final CheckBox chkLG = (CheckBox) rowView.findViewById(R.id.checkbox);
            HashMap<String, String> mapHealthCondition = listLG.get(i);
            String strLGName = mapHealthCondition.get("etGFname") + " "+ mapHealthCondition.get("etGLname");
            chkLG.setText(strLGName);
            chkLG.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                	// The row tag gives the index into listLG, the filtered list, not into
                	// listOfLG.
                	int i = (Integer) rowView.getTag();
                	HashMap<String, String> map = listLG.get(i);
                    if(chkLG.isChecked()){ 
                       map.put("ischecked", "true");
                    }else{
                       map.put("ischecked", "false");
                    }
                    listLG.set(i, map);
                 }
            });
            llmainpage.addView(rowView);
        }
		
		btnok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE)==PackageManager.PERMISSION_GRANTED){
					// Example: ticks on rows 0 and 2 of three give last 2; with none ticked last
					// stays -1, no request is sent and the dialog stays open.
					int lastChecked = -1;
					for(int j=0;j<listLG.size();j++){
						if(listLG.get(j).get("ischecked").equalsIgnoreCase("true")){
							lastChecked = j;
						}
					}
					final int last = lastChecked;
					for(int i=0;i<listLG.size();i++){
						HashMap<String, String> map = listLG.get(i);
						if(map.get("ischecked").equalsIgnoreCase("true")){
							try {
								JSONObject jsonObject = new JSONObject();
						        jsonObject.put("User_Name",map.get("etGEmail1"));
								jsonObject.put("Email_Address",map.get("etGEmail1"));
								jsonObject.put("Pssword",generateInitialPassword());
								jsonObject.put("Created_By", pref.getName());
								jsonObject.put("Updated_By", pref.getName());
								
								JSONObject Student_Details = new JSONObject();
								Student_Details.put("School_Name", pref.getSchoolName());
								Student_Details.put("First_Name", etFname.getText().toString());

								Student_Details.put("Last_Name", etLname.getText().toString());
								// The student's UI birth date is converted for the API, as in
								// enrollStudent.
								Student_Details.put("Date_Of_Birth", Utils.sendDateToApi(etDob.getText().toString()));
								TelephonyManager tManager = (TelephonyManager) getActivity() .getSystemService(Context.TELEPHONY_SERVICE);

								JSONObject Endpoint_Device_Details = new JSONObject();
								Endpoint_Device_Details.put("Operating_System", "Android");
								Endpoint_Device_Details.put("Operating_System_Version", String.valueOf(Build.VERSION.SDK_INT));
								Endpoint_Device_Details.put("Location", pref.strGetLocation());
								Endpoint_Device_Details.put("IMEI_Number", "");

								JSONArray jsonArray_Roles = new JSONArray();
								// With no Parent role found the fixed role 2 is sent; otherwise
								// the school's Parent role identifier.
								if(noParentRole){
									jsonArray_Roles.put(2);
								}else{
									jsonArray_Roles.put(parentRoleId);
								}

								jsonObject.put("Student_Details", Student_Details);
								jsonObject.put("Endpoint_Device_Details", Endpoint_Device_Details);
								jsonObject.put("User_Roles", jsonArray_Roles);

								
								HashMap<String, Object> hashMap = new HashMap<String, Object>();
								hashMap.put("url", Constant.URL + "user");
								hashMap.put("body",jsonObject.toString());

								final int a=i;
								new ParseController(getActivity(), HttpMethod.POST, hashMap, true,
										getString(R.string.loading),
										new AsyncTaskCompleteListener() {

											@Override
											public void onSuccess(String response) {
												
												// Only the response for the last checked guardian in
												// listLG clears the form, closes the dialog and moves to
												// the medical step, and only when that response
												// carries an identifier.
												if(a==last){
											try {
												JSONObject jsonObject = new JSONObject(response);
												if (jsonObject.has("identifier")) {
													clearParentData();
													etFname.setText("");
													etMname.setText("");
													etLname.setText("");
													etSchoolGenerateId.setText("");
													etDob.setText("");
													spnGender.setText("");
													imgPicture.setImageResource(R.drawable.defaultpic);
													etEmail1.setText("");
													etEmail2.setText("");
													etEmail3.setText("");
													etAdmissionDate.setText("");
													etGDob.setText("");
													etMobileNo1.setText("");
													etMobileNo2.setText("");
													etMobileNo3.setText("");
													
													etGMobileNo1.setText("");
													etGMobileNo2.setText("");
													etGMobileNo3.setText("");
													etGEmail1.setText("");
													etGEmail2.setText("");
													etGEmail3.setText("");
													spnClassroom.setText("");
													dialog.dismiss();
													studentMedicalConditionsDialog(studentId, strName);
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
														}
											}

											// A failure keeps the dialog open; an error mentioning
											// exist is shown as User Already Exist, anything else
											// as the server sent it.
											@Override
											public void onFailed(String error) {
												if (error.toLowerCase().contains("exist")) {
													displayErrorAlert("User Already Exist");	
												}else{
													displayErrorAlert(error);
												}
												
											}
										});
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}else{
					// Without phone-state permission the request is made and nothing is sent; OK
					// has to be pressed again after granting.
					requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_TELEPHONE);
				}
			
			}
		});

		// Cancel closes the dialog without creating accounts, resets the student and guardian
		// inputs and continues to the medical step.
		imgCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				clearParentData();
				etFname.setText("");
				etMname.setText("");
				etLname.setText("");
				etSchoolGenerateId.setText("");
				etDob.setText("");
				spnGender.setText("");
				imgPicture.setImageResource(R.drawable.defaultpic);
				etEmail1.setText("");
				etEmail2.setText("");
				etEmail3.setText("");
				etAdmissionDate.setText("");
				etGDob.setText("");
				etMobileNo1.setText("");
				etMobileNo2.setText("");
				etMobileNo3.setText("");
				
				etGMobileNo1.setText("");
				etGMobileNo2.setText("");
				etGMobileNo3.setText("");
				etGEmail1.setText("");
				etGEmail2.setText("");
				etGEmail3.setText("");
				spnClassroom.setText("");
				studentMedicalConditionsDialog(studentId, strName);
			}
		});

		dialog.show();
	}
}
