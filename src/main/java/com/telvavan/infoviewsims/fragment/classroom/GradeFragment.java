/*
 * Records grades for one classroom's students and posts them as JSON to the grade endpoint. The
 * user chooses term, classroom, teacher, subject, grade type and category, then enters a letter or
 * percentage per student in rows that setData rebuilds from arrStudent. Choosing a classroom or
 * subject starts the teacher, student, grade-category and course-category loads, and each loaded
 * list gets a prompt entry at index 0 so that spinner positions index the list directly. Up to
 * three forms can be staged in listOfJSON, with index marking the one on screen; submit posts each
 * staged form in its own request, or sends the current form alone when none is staged. The
 * signature bitmap and its flag live in static state on Constant.
 */
package com.telvavan.infoviewsims.fragment.classroom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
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
import com.telvavan.infoviewsims.restapi.ParseController.HttpMethod;
import com.telvavan.infoviewsims.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GradeFragment extends BaseFragment {

	/**
	 * Holds the inflated layout. onCreateView passes it to setView and reuses it instead of
	 * inflating again when that call returns non-null.
	 */
	View view;
	private LinearLayout llItems, llWeight;
	/**
	 * Students shown as grade rows. Row widgets write letter, percentage and comment values
	 * straight into these objects, and addToJSON, sendDataToServer and the validators read them
	 * back. checkStudentReponse and a classroom reset replace the list rather than clear it.
	 */
	private ArrayList<Student> arrStudent = new ArrayList<Student>();
	private Spinner spSchoolTerm, spClassroom, spTeacher, spType, spSubject,
			spCategory, spSubCategory;
	private EditText etDob, etTopic;
	private CheckBox chkSendNotification;
	private CheckedTextView chkVisible;

	private ImageView imgTeacherSign, imgdelete;
	/**
	 * Resource arrays that set the first adapters. Element 0 of each is both the spinner's prompt
	 * text and the toast validateData shows when that spinner is still on position 0.
	 */
	private String[] strClass, strTerm, strSubj, strType, strCategory,strTeacher;
	private TextView tvWeight;
	String userschoolid;
	/**
	 * Index into arrStudent whose documents field receives the base64 image built in
	 * onActivityResult.
	 */
	int documetnPostions;
	/**
	 * Grade-category name maps for spCategory. After setCategorySpinner the prompt entry sits at
	 * index 0, and displayUI searches this list by name.
	 */
	private ArrayList<HashMap<String, String>> listOfCategory = new ArrayList<HashMap<String, String>>();
	/**
	 * Course-category maps whose type is not final exams. Each has a prompt map at index 0, kept
	 * parallel to listClassCourseCategory, which feeds the spinner, so one spinner position
	 * indexes both lists.
	 */
	private ArrayList<HashMap<String, String>> listOfClassCourseCategory = new ArrayList<HashMap<String, String>>();
	/**
	 * Final-exams course-category maps, kept parallel to listFinalCourseCategory in the same way
	 * as the class-score lists.
	 */
	private ArrayList<HashMap<String, String>> listOfFinalCourseCategory = new ArrayList<HashMap<String, String>>();
	private UserPreference pref;
	private AttendanceFragment.myTeachersAdapter teacherAdapter;
	/**
	 * Teachers for the selected classroom. After setSpTeacher a prompt teacher with identifier "0"
	 * sits at index 0, so spTeacher's position indexes this list directly.
	 */
	private ArrayList<Teacher> teacherObj = new ArrayList<>();
	private Context context;
	private List<String> listClassCourseCategory = new ArrayList<String>();
	private List<String> listFinalCourseCategory = new ArrayList<String>();
	/**
	 * Staged grade forms built by addToJSON. index is the form on screen, and index equal to the
	 * list size means an unsaved new form.
	 */
	private ArrayList<JSONObject> listOfJSON = new ArrayList<JSONObject>();
	private ArrayList<ClassRoom> listofClassRoom = new ArrayList<ClassRoom>();
	private ArrayList<Course> listOfCourse = new ArrayList<Course>();
	/**
	 * Term maps from the preference cache. setSchoolTermSpinner adds a prompt map at index 0 with
	 * empty Begin_Date and End_Date, and validateData reads term dates from here by spinner
	 * position.
	 */
	private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<HashMap<String, String>>();
	/**
	 * Copy of ClassRoom.listOfClassRoom, used as the classroom list when the chosen term has no
	 * entry in SchoolTerm.mapOfTermClassroom.
	 */
	private ArrayList<ClassRoom> masterlistofClassTerm = new ArrayList<>();
	String picturePath = "";
	String imagebase64format = null;
	/**
	 * Set by setCourseCategory to "Final Exams Category" or "Class Score Category". It decides
	 * which course-category list supplies Course_Category_Percentage, and it is stored in each
	 * grade entry.
	 */
	String courseCateType = "";
	private DatabaseHelper dbHelper;
	/**
	 * countToPrompt counts successful posts of staged forms. Once it equals listOfJSON.size() the
	 * batch counts as done; both counters are reset before each submit.
	 */
	int count = 0;
	int countToPrompt = 0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(getString(R.string.grades));
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// On the reuse path the spinners still hold their data, so only the course categories are
		// fetched again. The position guard skips the fetch when listOfCourse is empty: with no
		// courses the spinner still shows one prompt row, and position 0 is not below size 0.
		if (setView(view) != null) {

			if (spSubject.getSelectedItemPosition() < listOfCourse.size())
				getCourseCategory(String.valueOf(listOfCourse.get(
						spSubject.getSelectedItemPosition()).getCourse_Identifier()),
						listofClassRoom.get(spClassroom.getSelectedItemPosition()).getClassroom_identifier());
			return view;
		}
		view = inflater.inflate(R.layout.studentgrade_screen, container, false);
		pref = new UserPreference(getActivity());
		userschoolid = pref.getSchoolId();
		dbHelper = new DatabaseHelper(getActivity());

		// initUI must run before getSubjectdetails, because the latter sets adapters and data on
		// the spinners that initUI looks up.
		initUI(view);

		getSubjectdetails();

		return view;
	}

	/**
	 * Looks up every widget, installs the resource-array adapters that serve until real data
	 * arrives, and registers the click and selection handlers that drive staging, submitting and
	 * data loading.
	 */
	private void initUI(View view) {

		Constant.setupUI(
				(RelativeLayout) view.findViewById(R.id.hideshowkeyboard),
				getActivity());

		llItems = (LinearLayout) view.findViewById(R.id.llitems);
		llWeight = (LinearLayout) view.findViewById(R.id.llweight);
		imgTeacherSign = (ImageView) view.findViewById(R.id.imgteachersign);
		imgdelete = (ImageView) view.findViewById(R.id.imgclearbtn);
		chkSendNotification = (CheckBox) view
				.findViewById(R.id.chksendnotification);
		chkVisible = (CheckedTextView) view.findViewById(R.id.chkvisible);
		// Clears the static signature so sendDataToServer and addToJSON, which both check
		// Constant.getSignature(), do not attach a bitmap left over from an earlier screen.
		Constant.setBitmapImage(null);
		Constant.setSignature(false);

		spSchoolTerm = (Spinner) view.findViewById(R.id.spschoolterm);
		spClassroom = (Spinner) view.findViewById(R.id.spclassroom);
		spTeacher = (Spinner) view.findViewById(R.id.spteacher);
		spType = (Spinner) view.findViewById(R.id.sptype);
		spSubject = (Spinner) view.findViewById(R.id.spsubject);
		spCategory = (Spinner) view.findViewById(R.id.spcategory);
		spSubCategory = (Spinner) view.findViewById(R.id.spcoursecategory);

		strTerm = getResources().getStringArray(R.array.schoolterm);
		strClass = getResources().getStringArray(R.array.classroom);
		strTeacher = getResources().getStringArray(R.array.selectteacher);
		strType = getResources().getStringArray(R.array.type);
		strSubj = getResources().getStringArray(R.array.selectsubject);
		strCategory = getResources().getStringArray(R.array.categories);

		spSchoolTerm.setAdapter(spinnerAdap(strTerm));
		spClassroom.setAdapter(spinnerAdap(strClass));
		spTeacher.setAdapter(spinnerAdap(strTeacher));

		spType.setAdapter(spinnerAdap(strType));
		spSubject.setAdapter(spinnerAdap(strSubj));
		spCategory.setAdapter(spinnerAdap(strCategory));
		tvWeight = (TextView) view.findViewById(R.id.tvweight);
		etTopic = (EditText) view.findViewById(R.id.edttopic);
		etDob = (EditText) view.findViewById(R.id.etdob);
		view.findViewById(R.id.imgdob).setOnClickListener(mShowDatePicker);

	

		// A different teacher voids the drawn signature: the flag is cleared and the preview is
		// blanked, so the new teacher must sign again.
		spTeacher.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView,
					int position, long id) {
				Constant.setSignature(false);
				imgTeacherSign.setBackgroundColor(Color.WHITE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// The click has already toggled the box, so the handler unchecks it at once and lets the
		// dialog decide. Yes checks it and also forces chkVisible checked and disabled; No leaves
		// it unchecked and re-enables chkVisible. Without the send-notification permission the box
		// stays unchecked and a toast explains why.
		chkSendNotification.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pref.getPERMISSION_SENDGRADENOTIFICATION()) {
					chkSendNotification.setChecked(false);
					chkVisible.setEnabled(true);
					AlertDialog.Builder alert = new Builder(getActivity());
					alert.setTitle(getString(R.string.notification));
					alert.setMessage(getResources().getString(R.string.pushmessage));
					alert.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									chkSendNotification.setChecked(true);
									chkVisible.setChecked(true);
									chkVisible.setEnabled(false);
								}
							});
					alert.setNegativeButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									chkSendNotification.setChecked(false);
									chkVisible.setEnabled(true);
								}
							});
					alert.show();
				} else {
					chkSendNotification.setChecked(false);
					Utils.showToast(getActivity(),
							getString(R.string.permissionmsg));
				}
			}
		});

		// A CheckedTextView does not toggle itself, so the first if/else flips it by hand. Going
		// from checked to unchecked is then reverted and a confirmation is shown, and only Yes
		// clears it; going from unchecked to checked needs no prompt.
		chkVisible.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (chkVisible.isChecked()) {
					chkVisible.setChecked(false);
				} else {
					chkVisible.setChecked(true);
				}
				if (!chkVisible.isChecked()) {
					chkVisible.setChecked(true);
					Builder alert = new AlertDialog.Builder(getActivity());
					alert.setTitle("Make Grades Visible To Parents");
					alert.setMessage("Unchecking this  option means that Parents would not be able to view the information you are recording in gBook. Are you sure you want to prevent the Parents from seeing this information?");
					alert.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									chkVisible.setChecked(false);
								}
							});
					alert.setNegativeButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									chkVisible.setChecked(true);
								}
							});
					alert.show();
				}
			}
		});

		imgTeacherSign.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Identifier "0" belongs to the prompt teacher added by setSpTeacher, so signing
				// needs a real teacher to be selected.
				if (teacherObj != null && teacherObj.size() > 0
						&& !(teacherObj.get(spTeacher.getSelectedItemPosition())
						.getTeacher_Identifier().equals("0")))
					openDialogForSignature();
				else {
					Utils.showToast(getActivity(),
							getString(R.string.select)
									+ " "
									+ getString(R.string.teacher));
				}
			}
		});

		view.findViewById(R.id.btnnext).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Refuses a new fourth form. With three staged and index at 3 (a new
						// form), 3 > 2, so the toast shows; a staged form can still be edited at
						// index 0 to 2.
						if (listOfJSON.size() >= 3
								&& index > (listOfJSON.size() - 1))
							Utils.showToast(getActivity(),
									getString(R.string.category_exceed));
						else if (validateData()) {

							// addToJSON replaces the form at index or appends it. After that,
							// index moves to the next staged form if there is one, or is set to
							// the list size to open a blank new form. For example, with two staged
							// at index 0, form 0 is saved and form 1 is shown; at index 1, form 1
							// is saved and index becomes 2.
							addToJSON();
							clearUI();
							if (index < listOfJSON.size() - 1) {
								index++;

								displayUI(listOfJSON.get(index));
								setData();

							} else
								index = listOfJSON.size();

						}
						// The delete icon is shown only while at least one form is staged.
						if (listOfJSON.size() > 0)
							imgdelete.setVisibility(View.VISIBLE);
						else
							imgdelete.setVisibility(View.GONE);
					}
				});

		view.findViewById(R.id.btnsubmit).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {

						// Reset before the batch so countToPrompt is compared only with this
						// submit's responses.
						count = 0;
						countToPrompt = 0;
						// With stored entries, the form on screen is validated and stored too,
						// unless it is a new form with no grade entered, then every entry is
						// posted in its own request. Without stored entries, the form is posted
						// as a single request.
						if (listOfJSON.size() > 0) {
							// A staged form being edited (index below size) is always validated
							// and staged again; only a blank form past the staged ones can skip
							// validation.
							boolean isNewForm = index >= listOfJSON.size();
							for (Student student : arrStudent)
								if (student.getLetter_Value().trim().length() > 0 || student.getPercentage_Value().trim().length() > 0)
									isNewForm = false;
							if (isNewForm || validateData()) {
								if (!isNewForm)
									addToJSON();
								// Requests are asynchronous and counted in sendJSONListToServer,
								// so success is reported only once every form in the batch has
								// returned ok.
								for (JSONObject object : listOfJSON) {
									sendJSONListToServer(object);

								}
							}
						}

						else {
							if (validateData()) {
								sendDataToServer();

							}
						}

					}
				});

		view.findViewById(R.id.btnback).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Going back needs a valid current form, so from a blank new form this
						// does nothing except show validateData's toast. For example, with size 2
						// and index 2 holding a filled form, addToJSON appends it as form 2 and
						// index drops to 1, which is then shown.
						if (index > 0 && validateData()) {
							addToJSON();
							clearUI();
							index--;
							JSONObject obj = listOfJSON.get(index);
							displayUI(obj);
							setData();

						}
						if (listOfJSON.size() > 0)
							imgdelete.setVisibility(View.VISIBLE);
						else
							imgdelete.setVisibility(View.GONE);
					}
				});
		// Removes the form on screen only when it is a staged one, then steps back. With size 3
		// and index 2, form 2 is removed and form 1 is shown. With size 2 and index 2 (a new
		// form), nothing is removed and form 1 is shown. With size 1 and index 0, the list empties
		// and the screen is cleared.
		imgdelete.setOnClickListener((View v) -> {

				if (listOfJSON.size() > 0) {
					if (index < listOfJSON.size())
						listOfJSON.remove(index);

					if (index > 0)
						index--;
					clearUI();
					if (listOfJSON.size() > 0) {
						displayUI(listOfJSON.get(index));
						setData();
					}
				}
				if (listOfJSON.size() > 0)
					imgdelete.setVisibility(View.VISIBLE);
				else
					imgdelete.setVisibility(View.GONE);

		});

		spClassroom.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView,
					int position, long id) {
				imgTeacherSign.setBackgroundColor(Color.WHITE);
				// Identifier "0" is the prompt classroom added by setSpClassRoom.
				if (listofClassRoom.size() > 0


					&& !(listofClassRoom.get(position)
					.getClassroom_identifier().equals("0"))) {
					if (Utils.isNetworkAvailable(getActivity())) {
						if (listofClassRoom != null
								&& listofClassRoom.size() > 0) {
							// Teachers are fetched for each real classroom, and teachersCall
							// rebuilds spTeacher when the reply arrives.
							teachersCall(
									userschoolid,
									listofClassRoom
											.get(spClassroom
													.getSelectedItemPosition())
											.getClassroom_identifier());
						}

						// Position 0 of spSubject is the prompt course with identifier 0. A real
						// subject fetches students for that course and its course categories,
						// while no subject reads the classroom's students through StudentsCalls'
						// course-0 path.
						if (spSubject.getSelectedItemPosition() > 0) {
							StudentsCalls(listofClassRoom.get(position)
									.getClassroom_identifier(), listOfCourse
									.get(spSubject.getSelectedItemPosition())
									.getCourse_Identifier());
							getCourseCategory(
									String.valueOf(listOfCourse.get(spSubject.getSelectedItemPosition())
											.getCourse_Identifier()),
									listofClassRoom.get(spClassroom.getSelectedItemPosition())
											.getClassroom_identifier());

						}

						else
							StudentsCalls(listofClassRoom.get(position)
									.getClassroom_identifier(), 0);
						// Grade categories depend on the classroom's grade level, so they are
						// refetched for every classroom chosen.
						String gradeLevel = listofClassRoom.get(position).getGrade_level();
						getCategorySpinner(gradeLevel);
					}else {
						// Offline with caching allowed, only the teachers are reloaded, from the
						// local database; students and categories keep their earlier values.
						if(pref.getCacheDataAllow()) {
							String classroom_id = listofClassRoom.get(position).getClassroom_identifier();
							teacherObj = dbHelper.getTeachersByClassId(classroom_id);
							setSpTeacher();
						}else
							internetError();

					}
				} else{
					// The prompt classroom empties the grade rows and rebuilds the teacher spinner
					// from teacherObj as it stands.
					arrStudent = new ArrayList<Student>();
					setSpTeacher();
					setData();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		spType.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView,
					int position, long id) {
				changeTypeInfo();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	};

	/**
	 * Position in listOfJSON of the form on screen; equal to listOfJSON.size() for a new, unstaged
	 * form.
	 */
	int index = 0;

	/**
	 * Restores a staged form into the widgets. Each spinner is set by searching its backing list
	 * for the stored identifier or name and is left unchanged when nothing matches, and each grade
	 * entry fills only the student with the same identifier. Callers run clearUI first, so
	 * students without an entry stay blank. A missing key throws, is printed, and leaves the later
	 * fields unset.
	 */
	private void displayUI(JSONObject obj) {
		try {
			String createdDate = Utils.getFormatDateAPP(obj
					.getString("Created_Datetime"));
			String type = obj.getString("Type");
			String category = obj.getString("Category");
			int course = obj.getInt("Course_Identifier");
			int sendNoti = obj.getInt("Send_Notification");
			int classRoom = obj.getInt("Classroom_Identifier");
			int teacher = obj.getInt("Teacher_Identifier");
			int term = obj.getInt("School_Term_Identifier");
			JSONArray grade = obj.getJSONArray("Grade");

			etDob.setText(createdDate);

			if (type.equals(strType[1]))
				spType.setSelection(1);
			else if (type.equals(strType[2]))
				spType.setSelection(2);

			// Matching by name only works after getCategorySpinner has filled listOfCategory for
			// the current classroom.
			for (int i = 0; i < listOfCategory.size(); i++) {
				if (listOfCategory.get(i).get("Grade_Category_Name")
						.equals(category)) {
					spCategory.setSelection(i);
					break;
				}
			}

			for (int i = 0; i < listOfCourse.size(); i++) {
				if (listOfCourse.get(i).getCourse_Identifier() == course) {
					spSubject.setSelection(i);
					break;
				}
			}

			if (sendNoti == 1) {
				chkSendNotification.setChecked(true);
			} else {
				chkSendNotification.setChecked(false);
			}

			for(int i = 0;i < listofClassRoom.size(); i++) {
				if (listofClassRoom.get(i).getClassroom_identifier().equals(String.valueOf(classRoom))) {
					spClassroom.setSelection(i);
					break;
				}
			}

			for (int i = 0; i < teacherObj.size();i++) {
				if (teacherObj.get(i).getTeacher_Identifier().equals(String.valueOf(teacher))) {
					spTeacher.setSelection(i);
					break;
				}
			}

			for (int i = 0; i < listOfSchoolTerm.size(); i++) {
				if (listOfSchoolTerm.get(i).get("School_Term_Identifier").equals(String.valueOf(term))) {
					spSchoolTerm.setSelection(i);
					break;
				}
			}

			etTopic.setText(obj.getString("Topic_Strand"));

			// addToJSON stores Course_Category_Type only when a subcategory was chosen, so forms
			// without one skip this. indexOf returns -1 when the stored name is not in the current
			// name list.
			if (obj.has("Course_Category_Type")) {
				if (getText(obj.getString("Course_Category_Type"))
						.equalsIgnoreCase("final exams category")) {
					spSubCategory.setSelection(listFinalCourseCategory.indexOf(obj.getString("Subject_Category")));
				} else if (getText(obj.getString("Course_Category_Type"))
						.equalsIgnoreCase("class score category")) {
					spSubCategory.setSelection(listClassCourseCategory.indexOf(obj.getString("Subject_Category")));
				}
			}

			// For a letter form the percentage is blanked, and for a percentage form the letter is
			// blanked, so the student keeps only the kind of grade that matches the restored type.
			for (int i = 0; i < grade.length(); i++) {
				JSONObject gradeInfo = grade.getJSONObject(i);
				for (int j = 0; j < arrStudent.size(); j++) {
					Student student = arrStudent.get(j);
					if (gradeInfo.has("Student_Identifier")) {
						if (type.equals(strType[1])) {
							if (student.getStudent_Identifier().equals(gradeInfo.getString("Student_Identifier"))) {
								student.setLetter_Value(gradeInfo.getString("Letter_Value"));
								student.setPercentage_Value("");
								student.setComment(gradeInfo.optString("Comments"));
							}
						}
						else if (type.equals(strType[2])) {
							if (student.getStudent_Identifier().equals(gradeInfo.getString("Student_Identifier"))) {
								student.setPercentage_Value(gradeInfo.getString("Percentage_Value"));
								student.setLetter_Value("");
								student.setComment(gradeInfo.optString("Comments"));
							}
						}
					}

					arrStudent.set(j, student);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns false when no usable grade is present. Type 1 needs at least one non-empty letter
	 * (not trimmed). Type 2 needs at least one non-blank percentage and fails at the first value
	 * above 100. For example, "", "85", "120" stops at "120" with percentagevalue_between in
	 * strMsg. Type 0 returns true, but validateData has already rejected it.
	 */
	private boolean ValidateGrages() {

		if (spType.getSelectedItemPosition() == 1) {
			boolean isAtleaseOneUploaded = false;
			for (int i = 0; i < arrStudent.size(); i++) {
				if (arrStudent.get(i).getLetter_Value().length() > 0) {
					isAtleaseOneUploaded = true;

				}
			}
			if (!isAtleaseOneUploaded)
				return false;
			else
				return true;
		}

		else if (spType.getSelectedItemPosition() == 2) {
			boolean isAtleaseOneUploaded = false;

			for (int i = 0; i < arrStudent.size(); i++) {
				if (arrStudent.get(i).getPercentage_Value().trim().length() > 0) {
					Log.d("TESt", arrStudent.get(i).getPercentage_Value());
					if (Double.parseDouble(arrStudent.get(i)
							.getPercentage_Value()) > 100) {
						// strMsg carries the reason back to validateData, which shows it for
						// percentage failures.
						strMsg = getString(R.string.percentagevalue_between);
						return false;
					} else
						isAtleaseOneUploaded = true;
				}
			}
			if (!isAtleaseOneUploaded) {
				strMsg = getString(R.string.enter_gradeonestudent);
				return false;
			}

			else
				strMsg = getString(R.string.percentagevalue_between);
			return true;
		}
		return true;
	}

	/**
	 * Pushes the selected type into every student and rebuilds the rows so each shows the letter
	 * spinner or the percentage box. Position 0 leaves rows as they are.
	 */
	void changeTypeInfo() {
		if (arrStudent.size() > 0 && spType.getSelectedItemPosition() != 0) {
			for (int i = 0; i < arrStudent.size(); i++) {
				arrStudent.get(i).setIntType(
						spType.getSelectedItemPosition());

			}
			setData();
		}
	}

	private String strMsg = "";

	/**
	 * Checks the spinners in order and toasts the first one still on its prompt, then the grades,
	 * then the date format, a future date, and whether the date lies within the chosen term. It
	 * returns true only when every check passes; each failing branch falls through to the final
	 * false.
	 */
	private boolean validateData() {

		String date = etDob.getText().toString();

		if (spSchoolTerm.getSelectedItemPosition() == 0)
			Utils.showToast(getActivity(), strTerm[0]);
		else if (spClassroom.getSelectedItemPosition() == 0)
			Utils.showToast(getActivity(), strClass[0]);
		else if (spTeacher.getSelectedItemPosition() == 0)
			Utils.showToast(getActivity(), strTeacher[0]);
		else if (spSubject.getSelectedItemPosition() == 0)
			Utils.showToast(getActivity(), strSubj[0]);
		else if (spType.getSelectedItemPosition() == 0)
			Utils.showToast(getActivity(), strType[0]);
		else if (spCategory.getSelectedItemPosition() == 0)
			Utils.showToast(getActivity(), strCategory[0]);
		else if (!ValidateGrages()) {
			if (spType.getSelectedItemPosition() == 1)
				Utils.showToast(getActivity(),
						getString(R.string.enter_gradeonestudent));
			else
				Utils.showToast(getActivity(), strMsg);

		} else if (!Utils.chkUIDateIsValid(date)) {

			Utils.showToast(getActivity(),
					getString(R.string.datevaliderror));
		} else {
			if (!Utils.chkDateInFuture(date)) {
				// The term spinner's position indexes listOfSchoolTerm because both start with the
				// prompt entry. Position 0, whose dates are empty, was already rejected above.
				String strStartTermDate = listOfSchoolTerm.get(spSchoolTerm.getSelectedItemPosition())
						.get("Begin_Date");
				String strEndTermDate = listOfSchoolTerm.get(spSchoolTerm.getSelectedItemPosition()).get("End_Date");
				if (!Utils.checkDateinBetween(strStartTermDate, strEndTermDate, date)) {
					Utils.showAlert(
									getActivity(),
									getString(R.string.invalid_date),
									getString(R.string.date_withinterm)
											+ Utils.getDateForAPI(strStartTermDate) + " and "
											+ Utils.getDateForAPI(strEndTermDate) + ")");
					// An out-of-term date shows an alert naming the term's begin and end dates and
					// moves focus to the date field before returning false.
					etDob.requestFocus();
					return false;
				} else
					return true;
			} else
				Utils.showToast(getActivity(), getString(R.string.datefuture));
		}

		return false;
	}

	/**
	 * Builds one grade form straight from the widgets and posts it to grade/async. The grade array
	 * is made the same way as in addToJSON, but the top level has no Course_Category_Type. An
	 * exception while building is printed and nothing is sent.
	 */
	private void sendDataToServer() {
		try {
			JSONObject json = new JSONObject();
			// The stored bitmap goes through Constant.getImageResize twice before base64 encoding;
			// without a signature the literal text "null" is sent.
			if (Constant.getSignature())
				json.put("Signature_Code", Constant.encodeTobase64(Constant
						.getImageResize(Constant.getImageResize(Constant
								.getBitmapImage()))));
			else
				json.put("Signature_Code", "null");
			if (chkSendNotification.isChecked())
				json.put("Send_Notification", 1);
			else
				json.put("Send_Notification", 0);
			Log.e("TEST >> ", Utils.sendDateToApi(etDob.getText().toString()));
			// Position 0 is the prompt subcategory. A real position indexes the final-exams or
			// class-score map list chosen by courseCateType, both of which run parallel to the
			// spinner's names.
			if(spSubCategory.getSelectedItemPosition()>0){
				json.put("Subject_Category", spSubCategory.getSelectedItem().toString());
				if (courseCateType.equalsIgnoreCase("final exams category")) {
					json.put("Course_Category_Percentage", listOfFinalCourseCategory.get(spSubCategory.getSelectedItemPosition()).get("Course_Category_Percentage"));
				} else
					json.put("Course_Category_Percentage",listOfClassCourseCategory.get(spSubCategory.getSelectedItemPosition()).get("Course_Category_Percentage"));
			}
			json.put("Topic_Strand", etTopic.getText().toString());
			json.put("Created_Datetime",
					Utils.sendDateToApi(etDob.getText().toString()));
			json.put("Course_Identifier",
					listOfCourse.get(spSubject.getSelectedItemPosition())
							.getCourse_Identifier());

			// parseInt on the term identifier; the prompt term with "0" never reaches here because
			// validateData rejects position 0.
			json.put("School_Term_Identifier", Integer.parseInt(listOfSchoolTerm.
					get(spSchoolTerm.getSelectedItemPosition()).get("School_Term_Identifier")));
			json.put("Updated_By", pref.getName());
			json.put("Created_By", pref.getName());
			if (spType.getSelectedItemPosition() == 1)
				json.put("Type", "Letter Grade");
			else if (spType.getSelectedItemPosition() == 2)
				json.put("Type", "Percentage Grade");
			json.put("Category", spCategory.getSelectedItem().toString());

			// Teacher_Identifier is left out when teacherObj is empty.
			if(teacherObj.size()>0)
				json.put(
					"Teacher_Identifier",
					Integer.parseInt(teacherObj.get(
							spTeacher.getSelectedItemPosition())
							.getTeacher_Identifier()));

			
			json.put(
					"Classroom_Identifier",
					Integer.parseInt(listofClassRoom.get(
							spClassroom.getSelectedItemPosition())
							.getClassroom_identifier()));

			// A student gets an entry only with a grade of the selected type. Type 1 sends the
			// letter; any other type sends the percentage parsed as a double.
			JSONArray array = new JSONArray();
			for (int i = 0; i < arrStudent.size(); i++) {
				JSONObject obj = new JSONObject();

				if (spType.getSelectedItemPosition() == 1) {
					if (arrStudent.get(i).getLetter_Value().trim().length() > 0) {
						obj.put("Student_Identifier", Integer.parseInt(arrStudent.get(i)
								.getStudent_Identifier()));
						obj.put("Letter_Value", arrStudent.get(i).getLetter_Value());

						if (chkVisible.isChecked()) {
							obj.put("Grade_Status", "Active");

						} else {
							obj.put("Grade_Status", "Inactive");
						}
						obj.put("Topic_Strand", etTopic.getText().toString());
						if (spSubCategory.getSelectedItemPosition() > 0) {
							obj.put("Subject_Category", spSubCategory.getSelectedItem().toString());
							if (courseCateType.equalsIgnoreCase("final exams category")) {
								obj.put("Course_Category_Percentage", listOfFinalCourseCategory.get(spSubCategory.getSelectedItemPosition()).get("Course_Category_Percentage"));
							} else
								obj.put("Course_Category_Percentage", listOfClassCourseCategory.get(spSubCategory.getSelectedItemPosition()).get("Course_Category_Percentage"));
							obj.put("Course_Category_Type", courseCateType);
						}

					}
				} else {
					if (arrStudent.get(i).getPercentage_Value().trim()
							.length() > 0) {
						obj.put(
								"Student_Identifier",
								Integer.parseInt(arrStudent.get(i)
										.getStudent_Identifier()));
						obj.put("Percentage_Value", Double
								.parseDouble(arrStudent.get(i)
										.getPercentage_Value()));
						if (chkVisible.isChecked()) {
							obj.put("Grade_Status", "Active");

						} else {
							obj.put("Grade_Status", "Inactive");
						}
						obj.put("Topic_Strand", etTopic.getText().toString());
						if (spSubCategory.getSelectedItemPosition() > 0) {
							obj.put("Subject_Category", spSubCategory.getSelectedItem().toString());
							if (courseCateType.equalsIgnoreCase("final exams category")) {
								obj.put("Course_Category_Percentage", listOfFinalCourseCategory.get(spSubCategory.getSelectedItemPosition()).get("Course_Category_Percentage"));
							} else
								obj.put("Course_Category_Percentage", listOfClassCourseCategory.get(spSubCategory.getSelectedItemPosition()).get("Course_Category_Percentage"));
							obj.put("Course_Category_Type", courseCateType);
						}

					}
				}
				// Any student with a comment gets Comments and a Grade_Status that follows
				// chkVisible. Only students with a grade are sent, as addToJSON does.
				if (getText(arrStudent.get(i).getComment().trim()).length() > 0) {
					obj.put("Comments", arrStudent.get(i).getComment());
					if (chkVisible.isChecked()) {
						obj.put("Grade_Status", "Active");

					} else {
						obj.put("Grade_Status", "Inactive");
					}
				}

				if (obj.has("Student_Identifier"))
					array.put(obj);
			}

			json.put("Grade", array);
			Log.v("Grade", json.toString());

			// Connectivity is checked only after the form is built, so offline the widgets are
			// left as entered and internetError is shown.
			if (Utils.isNetworkAvailable(getActivity())) {
				HashMap<String, String> params = new HashMap<>();
				params.put("url", Constant.URL
						+ "grade/async?user_id=" + pref.getUserId()
						+ "&app_module=Classroom%20Management&app_feature=Create%20Percentage%20Grade");
				params.put("body", json.toString());
				new ParseController(getActivity(), HttpMethod.POST,
						params, true, getString(R.string.loading),
						new AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String result) {
						try {
							JSONObject json = new JSONObject(
									result);
							// Only a JSON reply whose status is "ok" counts as success. Any other
							// JSON gives the fail_upload toast, and unparseable text is shown as
							// raw text.
							if (json.has("status") && json.getString("status")
									.equals("ok")) {
								Utils.showAlert(getActivity(), "Success",
										"Grades Uploaded successfully!");


								// Choosing the prompt classroom makes its listener empty
								// arrStudent and remove the rows, and the other resets return the
								// form to its start.
								spClassroom
										.setSelection(0);
								spSubject
										.setSelection(0);
								spCategory.setSelection(0);
								spType.setSelection(0);
								spTeacher.setSelection(0);
								spSubCategory.setSelection(0);

								chkSendNotification
										.setChecked(false);
								chkVisible.setChecked(true);
								chkVisible.setEnabled(true);
								etTopic.setText("");
								setData();
								etDob.setText("");
							}

							else
								Utils.showToast(
										getActivity(),
										getString(R.string.fail_upload));

						} catch (Exception e) {
							e.printStackTrace();
							Utils.showToast(getActivity(), result);
						}
					}

					// A failed request shows nothing from this callback.
					@Override
					public void onFailed(String result) {

					}
				});
			}else {
				internetError();
            }
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Posts one staged form. Each ok reply raises countToPrompt and resets the widgets; when the
	 * count reaches listOfJSON.size(), the success alert shows and the staged list and index are
	 * reset. A failed form shows an alert and is not counted, so the batch stays staged. For
	 * example, with three forms where two succeed, 2 ≠ 3 and all three remain in the list.
	 */
	private void sendJSONListToServer(JSONObject json) {
		try {

			if (Utils.isNetworkAvailable(getActivity())) {
				HashMap<String, String> params = new HashMap<>();
				params.put("url", Constant.URL
						+ "grade/async?user_id=" + pref.getUserId()
						+ "&app_module=Classroom%20Management&app_feature=Create%20Percentage%20Grade");
				params.put("body", json.toString());
				new ParseController(getActivity(), HttpMethod.POST,
						params, true, getString(R.string.loading),
						new AsyncTaskCompleteListener() {

							@Override
							public void onSuccess(String result) {
								try {
									JSONObject json = new JSONObject(
											result);
									if (json.has("status") && json.getString("status")
											.equals("ok")) {

										countToPrompt++;
										if(countToPrompt==listOfJSON.size()) {
											displaySuccessAlert(getString(R.string.grade_recorded));
											listOfJSON.clear();
											index = 0;
										}

										setData();
										spClassroom
												.setSelection(0);
										spSubject
												.setSelection(0);
										spCategory.setSelection(0);
										spType.setSelection(0);
										spTeacher.setSelection(0);
										spSubCategory.setSelection(0);

										chkSendNotification
												.setChecked(false);
										chkVisible.setChecked(true);
										chkVisible.setEnabled(true);
										etTopic.setText("");
										etDob.setText("");
										count++;


									}

									else
										Utils.showAlert(
												getActivity(),
												"Error",
												getString(R.string.fail_upload));

								} catch (Exception e) {
									e.printStackTrace();
									Utils.showToast(getActivity(), result);
								}
							}

							@Override
							public void onFailed(String result) {
								Utils.showAlert(getActivity(), "Error", result);

							}
						});
			} else
				internetError();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Snapshots the current form and stages it: with an empty list it is added, with index inside
	 * the list it replaces that entry, and otherwise it is appended. For example, size 2 and index
	 * 1 replaces form 1, while size 2 and index 2 appends form 2. Only JSONException is caught
	 * here, so other exceptions reach the calling click handler. The widgets are cleared
	 * afterwards.
	 */
	private void addToJSON() {
		try {

			JSONObject json = new JSONObject();
			if (Constant.getSignature())
				json.put("Signature_Code", Constant.encodeTobase64(Constant
						.getImageResize(Constant.getImageResize(Constant
								.getBitmapImage()))));
			else
				json.put("Signature_Code", "null");
			if (chkSendNotification.isChecked())
				json.put("Send_Notification", 1);
			else
				json.put("Send_Notification", 0);
			json.put("Created_Datetime",
					Utils.sendDateToApi(etDob.getText().toString()));
			json.put("Course_Identifier",
					listOfCourse.get(spSubject.getSelectedItemPosition())
							.getCourse_Identifier());
			if(spSubCategory.getSelectedItemPosition()>0){
				json.put("Subject_Category", spSubCategory.getSelectedItem().toString());
				if (courseCateType.equalsIgnoreCase("final exams category")) {
					json.put("Course_Category_Percentage", listOfFinalCourseCategory.get(spSubCategory.getSelectedItemPosition()).get("Course_Category_Percentage"));
				} else
					json.put("Course_Category_Percentage",listOfClassCourseCategory.get(spSubCategory.getSelectedItemPosition()).get("Course_Category_Percentage"));
				// Saved so displayUI can tell which course-category list to search when the form
				// is restored.
				json.put("Course_Category_Type", courseCateType);
			}

			json.put("Topic_Strand", etTopic.getText().toString());

			json.put("School_Term_Identifier", Integer.parseInt(listOfSchoolTerm.
					get(spSchoolTerm.getSelectedItemPosition()).get("School_Term_Identifier")));
			json.put("Updated_By", pref.getName());
			json.put("Created_By", pref.getName());
			if (spType.getSelectedItemPosition() == 1)
				json.put("Type", "Letter Grade");
			else if (spType.getSelectedItemPosition() == 2)
				json.put("Type", "Percentage Grade");
			json.put("Category", spCategory.getSelectedItem().toString());
			if(teacherObj.size()>0)
				json.put(
					"Teacher_Identifier",
					Integer.parseInt(teacherObj.get(
							spTeacher.getSelectedItemPosition())
							.getTeacher_Identifier()));

			
			json.put(
					"Classroom_Identifier",
					Integer.parseInt(listofClassRoom.get(
							spClassroom.getSelectedItemPosition())
							.getClassroom_identifier()));

			JSONArray array = new JSONArray();
			for (int i = 0; i < arrStudent.size(); i++) {
				JSONObject obj = new JSONObject();

				if (spType.getSelectedItemPosition() == 1) {
					if (arrStudent.get(i).getLetter_Value().trim().length() > 0) {
						obj.put("Student_Identifier", Integer.parseInt(arrStudent.get(i)
								.getStudent_Identifier()));
						obj.put("Letter_Value", arrStudent.get(i).getLetter_Value());
						// Unlike sendDataToServer, comments are attached only to students who also
						// have a grade, since each entry is built inside the graded branch.
						if (getText(arrStudent.get(i).getComment().trim()).length() > 0) {
							obj.put("Comments", arrStudent.get(i).getComment());
						}
						if (chkVisible.isChecked()) {
							obj.put("Grade_Status", "Active");

						} else {
							obj.put("Grade_Status", "Inactive");
						}
						obj.put("Topic_Strand", etTopic.getText().toString());
						if (spSubCategory.getSelectedItemPosition() > 0) {
							obj.put("Subject_Category", spSubCategory.getSelectedItem().toString());
							if (courseCateType.equalsIgnoreCase("final exams category")) {
								obj.put("Course_Category_Percentage", listOfFinalCourseCategory.get(spSubCategory.getSelectedItemPosition()).get("Course_Category_Percentage"));
							}else
								obj.put("Course_Category_Percentage", listOfClassCourseCategory.get(spSubCategory.getSelectedItemPosition()).get("Course_Category_Percentage"));
							obj.put("Course_Category_Type", courseCateType);
						}
						array.put(obj);
					}
				} else {
					if (arrStudent.get(i).getPercentage_Value().trim()
							.length() > 0) {
						obj.put(
								"Student_Identifier",
								Integer.parseInt(arrStudent.get(i)
										.getStudent_Identifier()));
						obj.put("Percentage_Value", Double
								.parseDouble(arrStudent.get(i)
										.getPercentage_Value()));
						if (getText(arrStudent.get(i).getComment().trim()).length() > 0) {
							obj.put("Comments", arrStudent.get(i).getComment());
						}
						if (chkVisible.isChecked()) {
							obj.put("Grade_Status", "Active");

						} else {
							obj.put("Grade_Status", "Inactive");
						}
						obj.put("Topic_Strand", etTopic.getText().toString());
						if (spSubCategory.getSelectedItemPosition() > 0) {
							obj.put("Subject_Category", spSubCategory.getSelectedItem().toString());
							if (courseCateType.equalsIgnoreCase("final exams category")) {
								obj.put("Course_Category_Percentage", listOfFinalCourseCategory.get(spSubCategory.getSelectedItemPosition()).get("Course_Category_Percentage"));
							}else
								obj.put("Course_Category_Percentage", listOfClassCourseCategory.get(spSubCategory.getSelectedItemPosition()).get("Course_Category_Percentage"));
							obj.put("Course_Category_Type", courseCateType);
						}
						array.put(obj);
					}
				}

			}

			json.put("Grade", array);
			if (listOfJSON.size() == 0)
				listOfJSON.add(json);
			else if (listOfJSON.size() - 1 >= index)
				listOfJSON.set(index, json);
			else
				listOfJSON.add(json);

			clearUI();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setSpSubject() {

		// With no courses the spinner shows only the prompt row, and listOfCourse stays empty
		// because the prompt course built here is added to a local list only.
		if (listOfCourse == null || listOfCourse.size() == 0) {
			ArrayList<Course> list = new ArrayList<>();
			Course course = new Course();
			course.setCourse_Identifier(0);
			course.setName("Select Subject");
			list.add(0, course);

			List<String> listSubj = new ArrayList<String>();
			listSubj.add(0, strSubj[0]);
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
					getActivity(), R.layout.spinner_item, listSubj);

			dataAdapter.setDropDownViewResource(R.layout.spinner_item);
			spSubject.setAdapter(dataAdapter);
			return;
		}
		// Sorted by trimmed name, ignoring case. The prompt course with identifier 0 is then put
		// at index 0 of both the course list and the name list, so spinner position equals course
		// index.
		Collections.sort(listOfCourse, new Comparator<Course>() {

			@Override
			public int compare(Course lhs, Course rhs) {

				return lhs.getName()
						.toLowerCase().trim()
						.compareTo(rhs.getName().toLowerCase().trim());
			}
		});
		List<String> listSubject = new ArrayList<String>();
		for (Course obj : listOfCourse) {
			listSubject.add(obj.getName());
		}
		Course course = new Course();
		course.setCourse_Identifier(0);
		course.setName("Select Subject");
		listOfCourse.add(0, course);
		listSubject.add(0, strSubj[0]);
		spSubject.setAdapter(spinnerAdap2(listSubject));

		spSubject.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView,
					int position, long id) {
				// A real subject reloads students and course categories only when a real classroom
				// is also chosen; otherwise the classroom listener makes these calls once a
				// classroom is picked.
				if (position > 0){

					if(spClassroom.getSelectedItemPosition()>0) {
						StudentsCalls(listofClassRoom.get(spClassroom.getSelectedItemPosition()).getClassroom_identifier(),
							listOfCourse.get(position).getCourse_Identifier());
						getCourseCategory(
								String.valueOf(listOfCourse.get(position).getCourse_Identifier()),
								listofClassRoom.get(spClassroom.getSelectedItemPosition()).getClassroom_identifier());

					}
					}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	/**
	 * Builds classrooms from the preference list, skipping its first entry, and keeps a copy of
	 * ClassRoom.listOfClassRoom for terms without their own classroom set. setSpClassRoom then
	 * sorts the list and adds the prompt entry.
	 */
	private void getClassRoomList() {

		ArrayList<HashMap<String, String>> arr = pref
				.getListOfClassroom();

		masterlistofClassTerm = new ArrayList<>(ClassRoom.listOfClassRoom);
		listofClassRoom.clear();
		listofClassRoom = new ArrayList<ClassRoom>();
		for (int i = 1; i < arr.size(); i++) {
			ClassRoom c = new ClassRoom();
			HashMap<String, String> map = arr.get(i);
			c.setClassroom_Name(map.get("Classroom_Name"));
			c.setClassroom_identifier(map.get("Classroom_Identifier"));
			c.setGrade_level(map.get("Grade_Level"));

			listofClassRoom.add(c);
		}
		setSpClassRoom();
	}

	/**
	 * Fetches the classroom's teachers and rebuilds spTeacher from the reply.
	 */
	public void teachersCall(String schoolID, String classID) {
		HashMap<String, String> params = new HashMap<>();
		params.put(
				"url",
				Constant.URL
						+ "teacher?school_id="
						+ schoolID
						+ "&classroom_id="
						+ classID);
		new ParseController(getActivity(), HttpMethod.GET, params, true,
				getString(R.string.loading), new AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String result) {
						try {
							// A fresh list drops the prompt teacher that the previous setSpTeacher
							// inserted, so it is not counted twice.
							teacherObj = new ArrayList<Teacher>();
							JSONArray jarr = new JSONArray(result);
							if (jarr.length() > 0) {
								for (int i = 0; i < jarr.length(); i++) {
									Teacher teacher = new Teacher();
									JSONObject jobj = jarr
											.getJSONObject(i);
									teacher.setFrist_Name(jobj
											.getString("Frist_Name"));
									teacher.setLast_Name(jobj
											.getString("Last_Name"));
									teacher.setTeacher_Identifier(jobj
											.getString("Teacher_Identifier"));
									teacher.setPerson_Identifier(jobj
											.getString("Person_Identifier"));
									teacher.setStatus(jobj.getString("Status"));

									// Teachers only see themselves
									if(pref.getRole().equalsIgnoreCase("Class Teacher")||pref.getRole().equalsIgnoreCase("Teacher")) {
										if(pref.getTeacherStaffIdentifier().equalsIgnoreCase(jobj.getString("Teacher_Identifier")))
											teacherObj.add(teacher);
									} else
										teacherObj.add(teacher);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// The spinner is rebuilt even when parsing fails part-way, showing the
							// teachers parsed before the error.
							setSpTeacher();
						}
					}

					@Override
					public void onFailed(String result) {

					}
				});
	}

	/**
	 * Course 0 means no subject is chosen: the classroom's students come synchronously from
	 * Student.getStudentClassroom. Otherwise students are fetched for classroom, school and
	 * course. Both paths end in checkStudentReponse; a failed request changes nothing.
	 */
	public void StudentsCalls(String classroomID, int courseID) {

		HashMap<String, String> params = new HashMap<>();
		if (courseID == 0) {
			String jsonStudentData = Student.getStudentClassroom(classroomID);
			checkStudentReponse(jsonStudentData);
		} else {
			params.put(
					"url",
					Constant.URL
							+ "student?class_id="
							+ classroomID
							+ "&school_id="
							+ userschoolid
							+ "&course_id=" + courseID);
			new ParseController(getActivity(), HttpMethod.GET, params, true,
					getString(R.string.loading), new AsyncTaskCompleteListener() {

						@Override
						public void onSuccess(String result) {
							checkStudentReponse(result);
						}

						@Override
						public void onFailed(String result) {

						}
					});
		}

	}

	/**
	 * Fetches course categories for a course and classroom. The URL also carries the activity-log
	 * query built by userActivityLogUrl. A reply that cannot be parsed is shown through
	 * displayMessage, and a failed request through displayErrorAlert.
	 */
	private void getCourseCategory(String courseIdentifier, String classroomIdentifier) {
		try {

			HashMap<String, String> params = new HashMap<>();
			params.put("url", Constant.URL
					+ "course_category_classroom?course_id="
					+ courseIdentifier + "&class_id="
					+ classroomIdentifier + "&"
					+ userActivityLogUrl(pref.getUserId(),
					"Course Management",
					"Assign Course Category"));
			new ParseController(getActivity(), HttpMethod.GET,
					params, true, getString(R.string.loading),
					new AsyncTaskCompleteListener() {

						@Override
						public void onSuccess(String result) {
							try {
								// All four lists are cleared together so the name lists and map
								// lists stay parallel.
								listClassCourseCategory.clear();
								listFinalCourseCategory.clear();
								listOfClassCourseCategory.clear();
								listOfFinalCourseCategory.clear();

								JSONArray jArr = new JSONArray(result);
								for (int i = 0; i < jArr.length(); i++) {
									JSONObject jobj = jArr.getJSONObject(i);
									HashMap<String, String> map = new HashMap<String, String>();
									map.put(
											"Course_Category_Classroom_Identifier",
											jobj.getString("Course_Category_Classroom_Identifier"));
									map.put(
											"Course_Category_Name",
											jobj.getString("Course_Category_Name"));
									map.put(
											"Course_Category_Type",
											jobj.getString("Course_Category_Type"));
									map.put(
											"Course_Category_Weight",
											jobj.getString("Course_Category_Weight"));
									map.put(
											"Course_Category_Percentage",
											jobj.getString("Course_Category_Percentage"));
									map.put(
											"Course_Identifier",
											jobj.getString("Course_Identifier"));
									map.put(
											"Classroom_Identifier",
											jobj.getString("Classroom_Identifier"));
									// The type is compared ignoring case; anything other than
									// final exams, including an unknown type, goes to the
									// class-score lists.
									if ("Final Exams Category"
											.equalsIgnoreCase(jobj
													.getString("Course_Category_Type"))) {
										listFinalCourseCategory.add(getText(map
												.get("Course_Category_Name")));
										listOfFinalCourseCategory.add(map);
									} else {
										listClassCourseCategory.add(getText(map
												.get("Course_Category_Name")));
										listOfClassCourseCategory.add(map);
									}

								}
								// The same prompt map is put at index 0 of both map lists, and its
								// name at index 0 of both name lists, so position 0 of the
								// subcategory spinner always means none chosen.
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("Course_Category_Name",
										"Select Course Category");
								map.put("Course_Category_Classroom_Identifier",
										"0");
								listOfClassCourseCategory.add(0, map);
								listOfFinalCourseCategory.add(0, map);
								listClassCourseCategory
										.add(0, map.get("Course_Category_Name"));
								listFinalCourseCategory
										.add(0, map.get("Course_Category_Name"));
								if (listOfFinalCourseCategory.size() > 0 || listOfClassCourseCategory.size() > 0) {
									setCourseCategory();
									spSubCategory.setVisibility(View.VISIBLE);
								} else
									spSubCategory.setVisibility(View.GONE);

							} catch (Exception e) {
								e.printStackTrace();
								displayMessage(result);
							}
						}

						@Override
						public void onFailed(String result) {
							displayErrorAlert(result);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Picks the subcategory list from the selected grade category. A name containing "final" or
	 * "exams", ignoring case, uses the final-exams list; anything else, or no category, uses the
	 * class-score list. For example, "Mid-Term Exams" contains "exams" and selects the final list.
	 * It also sets courseCateType and the weight row's handlers.
	 */
	private void setCourseCategory() {
		if (listOfFinalCourseCategory.size() == 0&&listOfClassCourseCategory.size()==0) {
			return;
		}

		if(spCategory.getSelectedItemPosition()>0){
			if(spCategory.getSelectedItem().toString().toLowerCase().contains("final")||
					spCategory.getSelectedItem().toString().toLowerCase().contains("exams")){
				courseCateType = "Final Exams Category";
				spSubCategory.setAdapter(spinnerAdap2(listFinalCourseCategory));
			}
			else{
				spSubCategory.setAdapter(spinnerAdap2(listClassCourseCategory));
				courseCateType = "Class Score Category";
			}
		}
		else{
			spSubCategory.setAdapter(spinnerAdap2(listClassCourseCategory));
			courseCateType = "Class Score Category";
		}



		spSubCategory.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView,
									   int position, long id) {
				String weight;
				// The weight row shows the chosen subcategory's Course_Category_Percentage and
				// hides again for the prompt entry.
				if (position > 0) {
					llWeight.setVisibility(View.VISIBLE);
					if (courseCateType.equalsIgnoreCase("final exams category")) {
						weight = listOfFinalCourseCategory.get(position).get(
								"Course_Category_Percentage");
					} else
						weight = listOfClassCourseCategory.get(position).get(
								"Course_Category_Percentage");
					tvWeight.setText("Percentage Weight: " + weight);
				} else {
					llWeight.setVisibility(View.GONE);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// With the assign-course-category permission, opens AssignCourseCategory with the shown
		// subject and classroom names and the current category type; otherwise a toast explains
		// the missing permission.
		llWeight.setOnClickListener((View view) -> {

				if (pref.
						getPERMISSION_ASSIGNCOURSECATEGORY()) {
					Fragment fragment = new AssignCourseCategory();
					Bundle bdl = new Bundle();
					bdl.putString("Course", spSubject.getSelectedItem()
							.toString());
					bdl.putString("Class", spClassroom.getSelectedItem()
							.toString());
					bdl.putString("Type", courseCateType);
					fragment.setArguments(bdl);
					mCommitCallback.onFragmentCommit(fragment, true);
				} else
					Utils.showToast(getActivity(),
							getString(R.string.permissionmsg));
		});
	}

	/**
	 * Empties arrStudent and the rows before parsing so rows from a previous classroom or course
	 * never remain. An empty array gives the fail_record toast. Each student is read with
	 * optString, so a missing field becomes an empty string, and the list is sorted by last name
	 * ignoring case. A parse failure leaves the list empty.
	 */
	private void checkStudentReponse(String result) {
		try {
			arrStudent = new ArrayList<Student>();
			setData();
			JSONArray jsnArr = new JSONArray(result);
			if (jsnArr instanceof JSONArray && jsnArr.length() == 0) {
				Utils.showToast(getActivity(), getString(R.string.fail_record));
			} else {
				try {
					arrStudent.clear();
					for (int i = 0; i < jsnArr.length(); i++) {
						JSONObject jsonStdntObj = jsnArr.getJSONObject(i);
						Student student = new Student();
						// Attendance fields are reset because Student also serves the attendance
						// screen; grade, letter and comment values are left as the constructor
						// sets them.
						student.setAttendance("");
						student.setIsAbsent(false);
						student.setIslate(false);
						student.setIspresent(false);
						student.setClassroom_Identifier(jsonStdntObj
								.optString("Classroom_Identifier"));
						student.setClassroom_Name(jsonStdntObj
								.optString("Classroom_Name"));
						student.setCreated_By(jsonStdntObj
								.optString("Created_By"));
						student.setCreated_Datetime(jsonStdntObj
								.optString("Created_Datetime"));
						student.setDate_Of_Birth(jsonStdntObj
								.optString("Date_Of_Birth"));
						student.setFrist_Name(jsonStdntObj
								.optString("Frist_Name"));
						student.setGender(jsonStdntObj.optString("Gender"));
						student.setLast_Name(jsonStdntObj
								.optString("Last_Name"));
						student.setMiddle_Name(jsonStdntObj
								.optString("Middle_Name"));
						student.setLegal_Guardian_Identifier(jsonStdntObj
								.optString("Legal_Guardian_Identifier"));
						student.setLegal_Guardian_Relationship(jsonStdntObj
								.optString("Legal_Guardian_Relationship"));
						student.setPerson_Identifier(jsonStdntObj
								.optString("Person_Identifier"));
						student.setStatus(jsonStdntObj.optString("Status"));
						student.setStudent_Identifier(jsonStdntObj
								.optString("Student_Identifier"));
						student.setUpdated_By(jsonStdntObj
								.optString("Updated_By"));
						student.setUpdated_Datetime(jsonStdntObj
								.optString("Updated_Datetime"));
						arrStudent.add(student);
					}
					if (arrStudent.size() > 0) {
						Collections.sort(arrStudent, new Comparator<Student>() {

							@Override
							public int compare(Student lhs, Student rhs) {
								return lhs.getLast_Name().toLowerCase()
										.compareTo(rhs.getLast_Name().toLowerCase());
							}
						});
						
						
						setData();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * When online, this reads courses and terms from the preference caches and makes no request
	 * itself. The finally block builds the subject spinner, rows and classroom list even if the
	 * course cache fails to parse, and a bad term cache gives the fail_term toast. Offline with
	 * caching allowed, courses and classrooms come from the database, and the term spinner keeps
	 * its resource adapter.
	 */
	public void getSubjectdetails() {

		if (Utils.isNetworkAvailable(getActivity())) {
			listOfCourse = new ArrayList<Course>();
			try {
				JSONArray jarr = new JSONArray(pref.getCOURSECACHE());
				if (jarr.length() > 0) {
					for (int i = 0; i < jarr.length(); i++) {
						JSONObject jobj = jarr.getJSONObject(i);
						Course course = new Course();
						course.setName(jobj.optString("Name"));
						course.setCourse_Identifier(jobj
								.optInt("Course_Identifier"));
						course.setCreated_By(jobj.optString("Created_By"));
						course.setCreated_Datetime(jobj
								.optString("Created_Datetime"));
						course.setUpdated_By(jobj.optString("Updated_By"));
						course.setTeacher_Identifier(jobj
								.optInt("Teacher_Identifier"));
						course.setSchool_Identifier(jobj
								.optInt("School_Identifier"));
						listOfCourse.add(course);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				setSpSubject();
				setData();
				getClassRoomList();
			}
			try {
				JSONArray jarr = new JSONArray(pref.getTermCache());
				// Cleared so a second call does not append the terms again.
				if (listOfSchoolTerm.size() > 0)
					listOfSchoolTerm.clear();
				for (int i = 0; i < jarr.length(); i++) {
					JSONObject jobj = jarr.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("School_Term_Identifier", jobj.getString("School_Term_Identifier"));
					map.put("Begin_Date", jobj.getString("Begin_Date"));
					map.put("End_Date", jobj.getString("End_Date"));
					map.put("Term_Name", jobj.getString("Term_Name"));
					map.put("Note_Comment", jobj.getString("Note_Comment"));
					map.put("Current_Term_Indicator", jobj.getString("Current_Term_Indicator"));
					listOfSchoolTerm.add(map);
				}
				setSchoolTermSpinner();
			} catch (Exception e) {
				Utils.showToast(getActivity(), getString(R.string.fail_term));
			}
		}else {
			if(pref.getCacheDataAllow()) {

				listOfCourse = dbHelper.getCourses();
				setSpSubject();
				setData();

				listofClassRoom = dbHelper.getClassRooms();
				setSpClassRoom();

				setSpTeacher();
			} else
				internetError();
		}
	}

	/**
	 * Opens a drawing dialog. Done saves a non-null bitmap to Constant, sets the signature flag
	 * and shows the bitmap as the preview; a null bitmap clears the flag and the preview. A
	 * previous signature is wiped from the view only when none is saved.
	 */
	void openDialogForSignature() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.signature_screen);
		dialog.setTitle(getString(R.string.signautre));
		dialog.show();

		final SignatureView mSignatureView = (SignatureView) dialog
				.findViewById(R.id.signatureView);
		Button clear = (Button) dialog.findViewById(R.id.clear);
		Button done = (Button) dialog.findViewById(R.id.done);

		clear.setOnClickListener((View view) -> {
				mSignatureView.clearSignature();
		});

		done.setOnClickListener((View view) ->{
				Bitmap mBitmap = mSignatureView.getImage();
				if(mBitmap!=null) {
					Constant.setBitmapImage(mBitmap);
					Constant.setSignature(true);
					BitmapDrawable mDrawable = new BitmapDrawable(mBitmap);
					imgTeacherSign.setBackgroundDrawable(mDrawable);
				} else {
					Constant.setSignature(false);
					Constant.setBitmapImage(mBitmap);
					imgTeacherSign.setBackgroundColor(Color.WHITE);
				}
				dialog.dismiss();
		});

		if (!Constant.getSignature())
			mSignatureView.clearSignature();
	}

	/**
	 * Rebuilds every row from arrStudent on each call, so anything typed is kept only through the
	 * student objects. Each row gets a letter spinner and a percentage box, shown by grade type
	 * (both when no type is chosen), and its index is stored as a tag that the listeners read to
	 * find their student.
	 */
	private void setData() {
		llItems.removeAllViews();
		if (arrStudent.size() == 0)
			return;
		LayoutInflater inflater = getActivity().getLayoutInflater();
		inflater = LayoutInflater.from(getActivity());
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				getActivity(), R.layout.spinner_item,
				getResources().getStringArray(R.array.grades));
		dataAdapter.setDropDownViewResource(R.layout.spinner_item);
		List<String> list = Arrays.asList(getResources().getStringArray(R.array.grades));
		for (int i = 0; i < arrStudent.size(); i++) {
			final View convertView = inflater.inflate(R.layout.studentgradelist, llItems, false);
			TextView tvName = (TextView) convertView .findViewById(R.id.tvstudentname);
			EditText etGrade = (EditText) convertView
					.findViewById(R.id.etgrade);
			etGrade.setFilters(new InputFilter[] { new Utils.DecimalDigitsInputFilter(4, 2) });
			Spinner spinner = (Spinner) convertView.findViewById(R.id.spgrade);

			spinner.setAdapter(spinnerAdap2(list));

			Button btnComment = (Button) convertView
					.findViewById(R.id.btncomment);
			final Student student = arrStudent.get(i);
			if (i == arrStudent.size() - 1)
				(etGrade).setImeOptions(EditorInfo.IME_ACTION_DONE);
			else
				(etGrade).setImeOptions(EditorInfo.IME_ACTION_NEXT);

			(etGrade).setText(student.getPercentage_Value());

			// An empty letter selects the prompt grade; indexOf gives -1 for a letter missing from
			// the grades array.
			if(student.getLetter_Value().equals(""))
				spinner.setSelection(0);
			else
				spinner.setSelection(list.indexOf(student.getLetter_Value()));
			if (spType.getSelectedItemPosition() == 1) {
				(spinner).setVisibility(View.VISIBLE);
				(etGrade).setVisibility(View.INVISIBLE);
			} else if (spType.getSelectedItemPosition() == 2) {
				(spinner).setVisibility(View.INVISIBLE);
				(etGrade).setVisibility(View.VISIBLE);
			} else {
				(spinner).setVisibility(View.VISIBLE);
				(etGrade).setVisibility(View.VISIBLE);
			}

			spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View itemView,
										   int position, long id) {
					// The tag is read when the callback runs rather than captured, and it is set
					// further down before the row is added, so it is in place by then. Position 0
					// clears the letter.
					int temp = (Integer) convertView.getTag();
					if (position != 0)
						arrStudent.get(temp).setLetter_Value(
								getResources().getStringArray(R.array.grades)[position]);
					else
						arrStudent.get(temp).setLetter_Value("");
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			// The percentage text was set before this watcher was attached, so only user edits are
			// copied into the student. The index exception is caught in case arrStudent shrank
			// while the row still existed.
			etGrade.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
										  int count) {
					if (arrStudent != null && arrStudent.size() > 0) {
						int temp = (Integer) convertView.getTag();
						try {
							arrStudent.get(temp).setPercentage_Value(
									s.toString());
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
						}
					}

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
											  int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}

			});

			// Comments need a subject because the remarks URL is built from the chosen course
			// identifier; the row index comes from the button's tag.
			btnComment.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (spSubject.getSelectedItemPosition() == 0)
						Utils.showToast(getActivity(), strSubj[0]);

					else {

						int course_identifier = listOfCourse.get(
								spSubject.getSelectedItemPosition())
								.getCourse_Identifier();

						int position = (Integer) btnComment.getTag();
						String url = Constant.URL
								+ "course/teacher_remarks?school_id="
								+ pref.getSchoolId() + "&course_id="
								+ course_identifier;

						showComments(url, position);
					}
				}
			});

			tvName.setText(getText(arrStudent.get(i).getLast_Name()) + " "
					+ getText(arrStudent.get(i).getFrist_Name()) + " "
					+ getText(arrStudent.get(i).getMiddle_Name()));

			btnComment.setTag(i);
			convertView.setTag(i);

			llItems.addView(convertView);
		}
	}

	/**
	 * Removes any fragment tagged "dialog", then shows CommentFragment with the remarks URL, the
	 * row position and the student. Request code 111 targets this fragment, so the edited comment
	 * returns through onActivityResult.
	 */
	private void showComments(String url, int pos) {

		FragmentTransaction ft = getActivity().getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getActivity().getSupportFragmentManager()
				.findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		Student student = arrStudent.get(pos);
		CommentFragment dFragment = CommentFragment.newInstance();
		Bundle bdl = new Bundle();
		bdl.putString("url", url);
		bdl.putInt("position", pos);
		bdl.putSerializable("student", student);
		bdl.putSerializable("comment", student.getComment());
		dFragment.setArguments(bdl);
		dFragment.setTargetFragment(GradeFragment.this, 111);
		dFragment.show(ft, "student");
	}

	/**
	 * Code 111 returns a comment and the row position from CommentFragment. Code 101 is a camera
	 * thumbnail saved to the media store, and code 102 a picked image URI. For an image, a file
	 * path is worked out, the file is loaded, resized and base64-encoded, and the result is stored
	 * on the student at documetnPostions. A non-comment result with no URI gives the fail_image
	 * toast.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri uri = null;
		if (requestCode == 101) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Bitmap photo = (Bitmap) data.getExtras().get("data");
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					photo.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
					String path = MediaStore.Images.Media.insertImage(
							getActivity().getContentResolver(), photo, "title",
							null);
					uri = Uri.parse(path);

				}
			}
		}
		if (requestCode == 102) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					uri = data.getData();
				}
			}
		}
		// The comment is written onto the student at the returned position, replacing any earlier
		// one.
		if (requestCode == 111) {
			String strComment = data.getStringExtra("comment");
			Log.e("strComment", strComment);
			int pos = data.getIntExtra("position", 0);
			Log.e("pos", pos + "");
			Student student = arrStudent.get(pos);
			student.setComment(strComment);
			arrStudent.set(pos, student);
		} else {
			if (uri != null) {

				// Before API 19 the path is read from the media DATA column of the URI.
				if (android.os.Build.VERSION.SDK_INT < 19) {

					try {

						String[] filePathColumn = { MediaStore.Images.Media.DATA };

						// Get the cursor
						Cursor cursor = getActivity().getContentResolver().query(
								uri, filePathColumn, null, null, null);
						// Move to first row
						cursor.moveToFirst();

						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						picturePath = cursor.getString(columnIndex);
						((MainActivity) getActivity()).imageLoader
								.loadImage("file://" + picturePath,
										new ImageLoadingListener() {

											@Override
											public void onLoadingStarted(
													String imageUri, View loadedView) {
											}

											@Override
											public void onLoadingFailed(
													String imageUri, View loadedView,
													FailReason failReason) {

											}

											@Override
											public void onLoadingComplete(
													String imageUri, View loadedView,
													Bitmap loadedImage) {
												imagebase64format = Constant
														.encodeTobase64(Constant
																.getImageResize(loadedImage));
												arrStudent.get(documetnPostions).setDocuments(imagebase64format);
												Log.e("documetnPostions", arrStudent.get(documetnPostions).getDocuments());
											}

											@Override
											public void onLoadingCancelled(
													String imageUri, View loadedView) {

											}
										});

						cursor.close();
					} catch (Exception e) {
						Utils.showToast(getActivity(), getString(R.string.fail_image));
					}

				} else {
					// From API 19 a picked image's path is resolved through getKitkatMediaPath,
					// while a camera image is decoded from its file descriptor and written as a
					// JPEG at quality 90 to a new media file, whose path is used.
					if (requestCode == 102)
						picturePath = getKitkatMediaPath(getActivity(), uri);

					else if (requestCode == 101) {
						ParcelFileDescriptor parcelFileDescriptor;
						try {
							parcelFileDescriptor = getActivity()
									.getContentResolver().openFileDescriptor(uri,
											"r");
							FileDescriptor fileDescriptor = parcelFileDescriptor
									.getFileDescriptor();
							Bitmap image = BitmapFactory
									.decodeFileDescriptor(fileDescriptor);
							parcelFileDescriptor.close();

							int fileType = 1;
							File mediaFile = Constant
									.getOutputMediaFile(fileType);
							picturePath = mediaFile.getPath();

							FileOutputStream out;
							try {
								out = new FileOutputStream(mediaFile);
								image.compress(Bitmap.CompressFormat.JPEG, 90,
										out);
								if (image != null) {
									image.recycle();
									image = null;
								}
								out.close();

							} catch (FileNotFoundException e1) {
								e1.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}

						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					((MainActivity) getActivity()).imageLoader.loadImage("file://"
							+ picturePath, new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View loadedView) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View loadedView,
													FailReason failReason) {

						}

						@Override
						public void onLoadingComplete(String imageUri, View loadedView,
													  Bitmap loadedImage) {
							{
								imagebase64format = Constant
										.encodeTobase64(Constant
												.getImageResize(loadedImage));
								arrStudent.get(documetnPostions).setDocuments(imagebase64format);
								Log.e("documetnPostions", arrStudent.get(documetnPostions).getDocuments());
							}
						}

						@Override
						public void onLoadingCancelled(String imageUri, View loadedView) {

						}
					});

				}

			} else {
				Utils.showToast(getActivity(), getString(R.string.fail_image));
			}
		}

	}

	/**
	 * Maps a URI to a file path. External-storage documents with a "primary" volume map to the
	 * external storage directory: "primary:DCIM/a.jpg" splits into "primary" and "DCIM/a.jpg",
	 * giving that directory plus "/DCIM/a.jpg". Downloads documents use their numeric id under the
	 * public downloads URI, and media documents query the images, video or audio collection by
	 * _id. Other content URIs read the DATA column, unless Constant.isGooglePhotosUri matches, in
	 * which case the last path segment is returned. File URIs return their path; anything else
	 * returns null.
	 */
	public static String getKitkatMediaPath(final Context context,
			final Uri uri) {
		// Check that the SDK version is KitKat or above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& DocumentsContract.isDocumentUri(context, uri)) {
			if (Constant.isExternalStorageDocument(uri)) {
				String wholeID = DocumentsContract.getDocumentId(uri);

				// Split at colon, use second item in the array
				String id[] = wholeID.split(":");

				if ("primary".equalsIgnoreCase(id[0])) {
					return Environment.getExternalStorageDirectory() + "/"
							+ id[1];
				}
			} else if (Constant.isDownloadsDocument(uri)) {
				final String id1 = DocumentsContract.getDocumentId(uri);
				final Uri contentUri = ContentUris.withAppendedId(
						Uri.parse("content://downloads/public_downloads"),
						Long.valueOf(id1));
				return Constant.getDataColumn(context, contentUri, null,
						null);
			} else if (Constant.isMediaDocument(uri)) {
				final String docID = DocumentsContract.getDocumentId(uri);
				final String[] split = docID.split(":");
				final String type = split[0];

				Uri content_uri = null;
				if ("image".equals(type)) {
					content_uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(type)) {
					content_uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(type)) {
					content_uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				final String selection = "_id=?";
				final String[] selectionArgs = new String[] { split[1] };

				return Constant.getDataColumn(context, content_uri,
						selection, selectionArgs);
			}
		} else if ("content".equalsIgnoreCase(uri.getScheme())) {

			if (Constant.isGooglePhotosUri(uri))
				return uri.getLastPathSegment();

			return Constant.getDataColumn(context, uri, null, null);
		}
		// File
		else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return null;

	}

	/**
	 * Shows the past-date picker in the child fragment manager; it writes into etDob only when the
	 * tapped view is the date icon.
	 */
	private View.OnClickListener mShowDatePicker = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			PastDatePickerDialog fragment = new PastDatePickerDialog();
			if(v.getId()== R.id.imgdob)
				fragment.setEditTextToDisplay(etDob);
			fragment.show(GradeFragment.this
					.getChildFragmentManager(), null);
		}
	};



	/**
	 * Clears the categories at once, then fetches the school's grade categories for the grade
	 * level and rebuilds spCategory. A reply that cannot be parsed is shown as a raw toast; a
	 * failed request changes nothing further.
	 */
	private void getCategorySpinner(String gradeLevel) {
		{
			listOfCategory.clear();

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("url", Constant.URL
					+ "school/grade_category?school_id="
					+ userschoolid + "&grade_level=" + gradeLevel);
			new ParseController(getActivity(), HttpMethod.GET, params, true,
					getString(R.string.loading), new AsyncTaskCompleteListener() {

				@Override
				public void onSuccess(String result) {
					try {
						JSONArray jsn = new JSONArray(result);
						listOfCategory.clear();
						for (int i = 0; i < jsn.length(); i++) {
							JSONObject jobj = jsn.getJSONObject(i);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("Grade_Category_Name",
									jobj.getString("Grade_Category_Name"));
							listOfCategory.add(map);
						}

						setCategorySpinner();
					} catch (Exception e) {
						Utils.showToast(getActivity(), result);
					}
				}

				@Override
				public void onFailed(String result) {

				}
			});
		}
	}

	/**
	 * Leaves the spinner as it is when the list is empty. Otherwise it sorts by trimmed name
	 * ignoring case and puts a prompt classroom with identifier "0" at index 0 of both the list
	 * and the names.
	 */
	private void setSpClassRoom() {
		if (listofClassRoom == null || listofClassRoom.size() == 0) {
			return;
		}
		Collections.sort(this.listofClassRoom, new Comparator<ClassRoom>() {

			@Override
			public int compare(ClassRoom lhs, ClassRoom rhs) {

				return lhs.getClassroom_Name()
						.toLowerCase().trim()
						.compareTo(rhs.getClassroom_Name().toLowerCase().trim());
			}
		});
		List<String> listClass = new ArrayList<String>();
		for (ClassRoom obj : listofClassRoom) {
			listClass.add(obj.getClassroom_Name());
		}
		ClassRoom classObj = new ClassRoom();
		classObj.setClassroom_identifier("0");
		classObj.setSchool_identifier("0");
		classObj.setClassroom_Name("Select Classroom");
		listofClassRoom.add(0, classObj);
		listClass.add(0, strClass[0]);
		spClassroom.setAdapter(spinnerAdap2(listClass));
	}

	/**
	 * Adds a prompt term with identifier "0" and empty dates at index 0. With no terms the spinner
	 * shows only that row; otherwise it lists term names and preselects the position returned by
	 * getCurrentTermIndex.
	 */
	private void setSchoolTermSpinner() {
		if (listOfSchoolTerm == null || listOfSchoolTerm.size() == 0) {
			HashMap<String, String> dates = new HashMap<>();
			dates.put("School_Term_Identifier", "0");
			dates.put("Begin_Date", "");
			dates.put("End_Date", "");
			dates.put("Term_Name", "");
			dates.put("Note_Comment", "");
			dates.put("Current_Term_Indicator", "");
			listOfSchoolTerm.add(0, dates);

			List<String> listSchoolTerm = new ArrayList<String>();
			listSchoolTerm.add(0, strTerm[0]);
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, listSchoolTerm);
			dataAdapter.setDropDownViewResource(R.layout.spinner_item);
			spSchoolTerm.setAdapter(dataAdapter);
		}
		else {
			List<String> listTerm = new ArrayList<String>();

			for (HashMap<String, String> map : listOfSchoolTerm) {
				listTerm.add(map.get("Term_Name"));
			}
			HashMap<String, String> dates = new HashMap<>();
			dates.put("School_Term_Identifier", "0");
			dates.put("Begin_Date", "");
			dates.put("End_Date", "");
			dates.put("Term_Name", "Select School Term");
			dates.put("Note_Comment", "");
			dates.put("Current_Term_Indicator", "");
			listOfSchoolTerm.add(0, dates);
			listTerm.add(0, strTerm[0]);

			spSchoolTerm.setAdapter(spinnerAdap2(listTerm));
			spSchoolTerm.setSelection(getCurrentTermIndex(listOfSchoolTerm));

			spSchoolTerm
					.setOnItemSelectedListener(new OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
												   View itemView, int position, long id) {
							// A real term narrows the classrooms to those mapped for its
							// identifier, or falls back to the master copy. New lists are made so
							// setSpClassRoom's sort and prompt insertion leave the source lists
							// unchanged.
							if (position > 0) {
								List<String> listClassRoom = SchoolTerm.mapOfTermClassroom.get(listOfSchoolTerm.get(position).get("School_Term_Identifier"));

								if (listClassRoom != null) {
									listofClassRoom = new ArrayList<>(ClassRoom.filterClassRoomTerm(listClassRoom));
								} else {
									listofClassRoom = new ArrayList<>(masterlistofClassTerm);
								}

								setSpClassRoom();
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {

						}
					});
		}
	}

	/**
	 * Adds the prompt category at index 0. Only a filled list gets the listener; a real category
	 * reruns setCourseCategory so the subcategory spinner switches between the final-exams and
	 * class-score lists.
	 */
	private void setCategorySpinner() {
		if (listOfCategory == null || listOfCategory.size() == 0) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("Grade_Category_Name", "Select Category");
			listOfCategory.add(0, map);
			List<String> listCategory = new ArrayList<String>();
			listCategory.add(0, strCategory[0]);
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
					getActivity(), R.layout.spinner_item, listCategory);

			dataAdapter.setDropDownViewResource(R.layout.spinner_item);
			spCategory.setAdapter(dataAdapter);
			return;
		}
		List<String> listCategory = new ArrayList<String>();
		for (HashMap<String, String> obj : listOfCategory) {
			listCategory.add(obj.get("Grade_Category_Name"));
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("Grade_Category_Name", "Select Category");
		listOfCategory.add(0, map);
		listCategory.add(0, strCategory[0]);
		spCategory.setAdapter(spinnerAdap2(listCategory));
		spCategory.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView,
					int position, long id) {
				if (position > 0) {
					setCourseCategory();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	/**
	 * With no teachers the spinner shows only the prompt row, and teacherObj is left unchanged.
	 * Otherwise teachers are sorted by first and last name ignoring case, a prompt teacher with
	 * identifier "0" is added at index 0, and the spinner is rebuilt.
	 */
	private void setSpTeacher() {

		if (teacherObj == null || teacherObj.size() == 0) {
			ArrayList<Teacher> list = new ArrayList<>();
			Teacher t = new Teacher();
			t.setFrist_Name("Select Teacher");
			t.setLast_Name("");
			t.setTeacher_Identifier("0");
			list.add(0,t);
			List<String> listTeacher = new ArrayList<String>();
			listTeacher.add(0, strTeacher[0]);
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, listTeacher);
			dataAdapter.setDropDownViewResource(R.layout.spinner_item);
			spTeacher.setAdapter(spinnerAdap2(listTeacher));

			return;
		}
		Collections.sort(teacherObj, new Comparator<Teacher>() {

			@Override
			public int compare(Teacher lhs, Teacher rhs) {
				return (lhs.getFrist_Name() + " " + lhs.getLast_Name())
						.toLowerCase()
						.trim()
						.compareTo(
								(rhs.getFrist_Name() + " " + rhs.getLast_Name())
										.toLowerCase().trim());
			}

		});
		List<String> listTeacher = new ArrayList<String>();
		for (Teacher obj : teacherObj) {
			listTeacher.add(obj.getFrist_Name() + " " + obj.getLast_Name());
		}
		Teacher t = new Teacher();
		t.setFrist_Name("Select Teacher");
		t.setLast_Name("");
		t.setTeacher_Identifier("0");
		teacherObj.add(0, t);
		listTeacher.add(0, strTeacher[0]);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, listTeacher);
		dataAdapter.setDropDownViewResource(R.layout.spinner_item);
		spTeacher.setAdapter(spinnerAdap2(listTeacher));
		// A single teacher is preselected and locked
		if(teacherObj.size()==2){
			spTeacher.setSelection(1);
			spTeacher.setEnabled(false);
		}else
			spTeacher.setEnabled(true);

	}

	/**
	 * Resets the fields that belong to one form: date, topic, notification, signature preview,
	 * category, and each student's grades and comments, then rebuilds the rows. Term, classroom,
	 * teacher, subject and type stay as chosen, and the signature flag on Constant is left
	 * unchanged, so the next form built still carries the stored signature.
	 */
	private void clearUI() {
		etDob.setText("");
		etTopic.setText("");
		chkSendNotification.setChecked(false);
		imgTeacherSign.setImageBitmap(null);
		spCategory.setSelection(0);
		for (Student student : arrStudent) {
			student.setLetter_Value("");
			student.setPercentage_Value("");
			student.setComment("");
		}
		setData();
	}

}
