/*
 * Moves checked students from one course to another within a chosen classroom. On activity
 * creation it loads courses and classrooms, taking the JSON cached in UserPreference when it is a
 * non-empty array and otherwise fetching it by GET. Each list fills a spinner whose index 0 is a
 * prompt. Once both the classroom and source-course spinners are past the prompt, it fetches the
 * students and draws one toggle row per student, keeping the selection as an "ischecked" string in
 * each student's map. Submit validates the spinners, POSTs the checked students, and resets the
 * form when the expected success message comes back.
 */
package com.telvavan.infoviewsims.fragment.course;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.Course;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment to move Student from one course to another
 *
 */
public class MoveStudentCourse extends BaseFragment {


	private Spinner spCourseFrom, spCourseTo, spClassroom;


	private UserPreference pref;

	/**
	 * After setSubjects runs, index 0 holds a placeholder course with identifier 0, so a course
	 * spinner position is also an index into this list.
	 */
	private ArrayList<Course> listOfSubjects = new ArrayList<Course>();
	/**
	 * Each map holds the student's identifier, name parts and classroom name, plus "ischecked" set
	 * to "true" or "false". Row tags and toggle callbacks index into this list.
	 */
	private ArrayList<HashMap<String, String>> listOfStudents = new ArrayList<HashMap<String, String>>();
	/**
	 * After setClassroom runs, index 0 holds a placeholder with an empty identifier, matching the
	 * prompt at spinner position 0.
	 */
	private ArrayList<ClassRoom> listOfClassroom = new ArrayList<ClassRoom>();

	private TextView tvTotalSelectedStudents;
	private LinearLayout llItems;

	private CheckBox chkSelectAll;

	/**
	 * Element 0 of each array is the prompt text. It is reused as the course spinners' first entry
	 * and as the toast shown when a spinner is left on it.
	 */
	private String[] strCourseFrom, strCourseTo, strClass;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		pref = new UserPreference(getActivity());

		setTitle(getString(R.string.move_students_from_course));

		// onCreateView has already run initUI, so the spinners and the prompt arrays used by
		// fillCourse and fillClassroom exist before these loads start.
		getSubject();
		getClassroom();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.movestudentcourse, container, false);

		initUI(v);

		return v;
	}

	/**
	 * Initialise all instances and assign data to UI
	 */
	private void initUI(View v) {

		spCourseFrom = (Spinner)v.findViewById(R.id.spcoursefrom);
		spCourseTo = (Spinner)v.findViewById(R.id.spcourseto);

		spClassroom = (Spinner)v.findViewById(R.id.spclassroom);

		spClassroom.setVisibility(View.VISIBLE);

		llItems = (LinearLayout)v.findViewById(R.id.llitems);

		tvTotalSelectedStudents = (TextView)v.findViewById(R.id.tvtotalselectedstudents);

		// Until the server or cache data arrives, each spinner shows only these resource arrays.
		strClass = getResources().getStringArray(R.array.classroom);
		strCourseFrom = getResources().getStringArray(R.array.from_course);
		strCourseTo = getResources().getStringArray(R.array.to_course);


		spClassroom.setAdapter(spinnerAdap(strClass));

		spCourseTo.setAdapter(spinnerAdap(strCourseTo));
		spCourseFrom.setAdapter(spinnerAdap(strCourseFrom));


		chkSelectAll = (CheckBox)v.findViewById(R.id.chkselectall);

		// Writes the same flag into every student map and then rebuilds the rows. setData disables
		// each toggle while this box is checked, so single rows cannot be changed during
		// select-all.
		chkSelectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, String> hmpValues;
				if(((CheckBox)v).isChecked()){
					for (int i = 0; i < listOfStudents.size(); i++) {
						hmpValues = listOfStudents.get(i);
						hmpValues.put("ischecked", "true");
						listOfStudents.set(i, hmpValues);
					}
				}else{
					for (int i = 0; i < listOfStudents.size(); i++) {
						hmpValues = listOfStudents.get(i);
						hmpValues.put("ischecked", "false");
						listOfStudents.set(i, hmpValues);
					}
				}
				// setData writes 0 into the counter, so totalCheckedStudents must run afterwards
				// to show the real count.
				setData();
				totalCheckedStudents();
			}
		});

		v.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The checks run in order, so only the first spinner still on its prompt is
				// reported, using that spinner's own prompt text.
				if(spClassroom.getSelectedItemPosition()==0){
					Utils.showToast(getActivity(), strClass[0]);
				}
				else if(spCourseFrom.getSelectedItemPosition() == 0){
					Utils.showToast(getActivity(), strCourseFrom[0]);
				}else if(spCourseTo.getSelectedItemPosition() == 0){
					Utils.showToast(getActivity(), strCourseTo[0]);
				}
				else if(spCourseTo.getSelectedItemPosition() == spCourseFrom.getSelectedItemPosition()){
					Utils.showToast(getActivity(), getString(R.string.group_fromto));
				}
				else{
					ArrayList<HashMap<String, String>> listOfChecked = new ArrayList<HashMap<String,String>>();
					for (int i = 0; i < listOfStudents.size(); i++) {
						HashMap<String, String> hmpValues = listOfStudents.get(i);

						// Every map built in getData has "ischecked", so this lookup finds a value
						// for each student.
						if(hmpValues.get("ischecked").equals("true")){
							listOfChecked.add(hmpValues);
						}
					}
					if(listOfChecked.size()>0){
						sendData(listOfChecked);
					}else{
						Utils.showToast(getActivity(), getString(R.string.select_onestudent));
					}
				}
			}
		});
	}

	/**
	 * method to get all courses from cache or server
	 */
	private void getSubject() {
		try {
			// If the cached string does not parse as a JSON array, the exception is only printed
			// and no courses load.
			JSONArray mArray = new JSONArray(pref.getCOURSECACHE());

			if(mArray.length()>0){
				fillCourse(pref.getCOURSECACHE());
			}else{

				if(Utils.isNetworkAvailable(getActivity())){
					String mUrl = Constant.URL + "course?school_id=" +pref.getSchoolId();
					HashMap<String, String> mParameters = new HashMap<String, String>();
					mParameters.put("url", mUrl);


					// The callbacks run with the server's response text, so fillCourse parses the
					// same format as the cache.
					new ParseController(getActivity(), ParseController.HttpMethod.GET, mParameters,
							true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

								@Override
								public void onSuccess(String result) {
									fillCourse(result);
								}

								@Override
								public void onFailed(String result) {
									displayErrorAlert(result);
								}
							});
				}else{
					internetError();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * method to get all classroom from cache or server
	 */
	private void getClassroom() {
		try {
			// If the cached classroom string does not parse, the exception is only printed and the
			// classroom spinner keeps its resource entries.
			JSONArray mArray = new JSONArray(pref.getClassroomCache());

			if(mArray.length()>0){
				fillClassroom(pref.getClassroomCache());
			}else{

				if(Utils.isNetworkAvailable(getActivity())){
					String mUrl = Constant.URL + "classroom?school_id=" +pref.getSchoolId();
					HashMap<String, String> mParameters = new HashMap<String, String>();
					mParameters.put("url", mUrl);


					new ParseController(getActivity(), ParseController.HttpMethod.GET, mParameters,
							true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

								@Override
								public void onSuccess(String result) {
									fillClassroom(result);
								}

								@Override
								public void onFailed(String result) {
									displayErrorAlert(result);
								}
							});
				}else{
					internetError();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parse the json response of all Classroom and stored in Arraylist
	 */
	private void fillClassroom(String result) {
		// Clearing first keeps a repeated load from appending duplicates.
		listOfClassroom.clear();
		try {
			JSONArray mArray = new JSONArray(result);
			if(mArray.length()>0){
				for (int i = 0; i < mArray.length(); i++) {
					JSONObject mOjsonObject = mArray.getJSONObject(i);
					ClassRoom mClassRoom = new ClassRoom();

					mClassRoom.setClassroom_Name(mOjsonObject.getString("Classroom_Name"));
					// A classroom identifier is kept as a string, while course identifiers are
					// read with getInt.
					mClassRoom.setClassroom_identifier(mOjsonObject.getString("Classroom_Identifier"));

					listOfClassroom.add(mClassRoom);
				}
			}else{
				Utils.showToast(getActivity(), getString(R.string.fail_classroom));
			}

			// With no classrooms, or after a parse error, setClassroom is skipped and the spinner
			// keeps the resource array.
			if(listOfClassroom.size()>0){
				setClassroom();
			}
		} catch (Exception e) {
			Utils.showToast(getActivity(), getString(R.string.error));
		}
	}

	/**
	 * Parse the json response of all course and stored in Arraylist
	 */
	private void fillCourse(String result) {
		// Clearing first keeps a repeated load from appending duplicates.
		listOfSubjects.clear();
		try {
			JSONArray mArray = new JSONArray(result);
			if(mArray.length()>0){
				for (int i = 0; i < mArray.length(); i++) {
					JSONObject mOjsonObject = mArray.getJSONObject(i);
					Course mCourse = new Course();

					mCourse.setCourse_Identifier(mOjsonObject.getInt("Course_Identifier"));
					mCourse.setName(mOjsonObject.getString("Name"));

					listOfSubjects.add(mCourse);
				}
			}else{
				Utils.showToast(getActivity(), getString(R.string.fail_record));
			}

			// A missing key throws before this point. A partly filled list then never reaches the
			// spinners and only the error toast is shown.
			if(listOfSubjects.size()>0){
				setSubjects();
			}
		} catch (Exception e) {
			Utils.showToast(getActivity(), getString(R.string.error));
		}
	}

	/**
	 * Method to set SubjectName in spinner
	 */
	private void setSubjects() {
		// Sorting comes before the placeholder is inserted. For example, "Math", "Art" becomes
		// [placeholder, Art, Math] alongside the spinner entries [prompt, Art, Math], so position
		// 2 maps to Math.
		Collections.sort(listOfSubjects,new Comparator<Course>() {
			public int compare(Course v1, Course v2) {
				return v1.getName().compareTo(v2.getName());
			}
		});


		List<String> mListOfSubject = new ArrayList<String>();
		// The two spinners need separate lists because their prompts differ: strCourseFrom[0]
		// versus strCourseTo[0].
		List<String> mListOfSubject2 = new ArrayList<String>();

		for (Course course : listOfSubjects) {
			mListOfSubject.add(course.getName());
			mListOfSubject2.add(course.getName());
		}
		Course course = new Course();
		course.setName("");
		course.setCourse_Identifier(0);

		listOfSubjects.add(0,course);

		mListOfSubject.add(0,strCourseFrom[0]);
		mListOfSubject2.add(0,strCourseTo[0]);

		spCourseFrom.setAdapter(spinnerAdap2(mListOfSubject));
		spCourseTo.setAdapter(spinnerAdap2(mListOfSubject2));

		// Only the source course triggers a reload; changing the target course does not refetch
		// students. Position 0, the prompt, is ignored, including any selection event fired when
		// the adapter is set.
		spCourseFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				if(position>0){
					if(spClassroom.getSelectedItemPosition()>0){
						getData();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Method to set classroom in spinner
	 */
	private void setClassroom() {
		Collections.sort(listOfClassroom,new Comparator<ClassRoom>() {
			public int compare(ClassRoom v1, ClassRoom v2) {
				return v1.getClassroom_Name().compareTo(v2.getClassroom_Name());
			}
		});


		List<String> mListOfSubject = new ArrayList<String>();

		for (ClassRoom course : listOfClassroom) {
			mListOfSubject.add(course.getClassroom_Name());
		}
		ClassRoom course = new ClassRoom();
		course.setClassroom_Name(strClass[0]);
		course.setClassroom_identifier("");

		listOfClassroom.add(0,course);

		mListOfSubject.add(0,strClass[0]);

		spClassroom.setAdapter(spinnerAdap2(mListOfSubject));

		// Mirrors the course listener, so the student list loads once both the classroom and
		// source course are chosen, in whichever order they are picked.
		spClassroom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				if(position>0){
					if(spCourseFrom.getSelectedItemPosition()>0){
						getData();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Method to get data from server
	 */
	private void getData() {
		// Old rows, maps and the select-all state are cleared before the request, so a changed
		// selection never shows students from the previous query.
		llItems.removeAllViews();
		listOfStudents.clear();
		chkSelectAll.setChecked(false);
		String mUrl = Constant.URL + "student/get_course?school_id=" + pref.getSchoolId();

		HashMap<String, String> mParameters = new HashMap<String, String>();
		if(spClassroom.getSelectedItemPosition()>0) {
			if (spCourseFrom.getSelectedItemPosition() > 0) {
				// Both positions index lists that start with a placeholder. For example, classroom
				// position 3 and course position 2 add that course's integer identifier and that
				// classroom's string identifier as query parameters.
				String mClassId = listOfClassroom.get(spClassroom.getSelectedItemPosition()).getClassroom_identifier();
				mUrl += "&course_id=" + listOfSubjects.get(spCourseFrom.getSelectedItemPosition()).
						getCourse_Identifier() + "&class_id=" +mClassId;
				mParameters.put("url", mUrl);

				new ParseController(getActivity(), ParseController.HttpMethod.GET, mParameters,
						true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String result) {

						try {
							// The response is an array of objects, each with a "Students" array.
							// Students from all of them are flattened into one list.
							JSONArray mArray = new JSONArray(result);
							if (mArray.length() > 0) {
								for (int i = 0; i < mArray.length(); i++) {
									JSONObject mJsonCourse = mArray.getJSONObject(i);
									JSONArray mJsonArray = mJsonCourse.getJSONArray("Students");
									if (mJsonArray.length() > 0) {
										for (int j = 0; j < mJsonArray.length(); j++) {
											HashMap<String, String> mHmp = new HashMap<String, String>();
											JSONObject JsonStudents = mJsonArray.getJSONObject(j);

											mHmp.put("Student_Identifier", JsonStudents.getString("Student_Identifier"));
											mHmp.put("Frist_Name", JsonStudents.getString("Frist_Name"));
											mHmp.put("Middle_Name", JsonStudents.getString("Middle_Name"));
											mHmp.put("Last_Name", JsonStudents.getString("Last_Name"));
											mHmp.put("Classroom_Name", JsonStudents.getString("Classroom_Name"));
											// Every fetched student starts unchecked, which
											// matches the select-all box being cleared above.
											mHmp.put("ischecked", "false");

											listOfStudents.add(mHmp);

										}
									}
								}

							} else {
								displayMessage(getString(R.string.fail_record));
							}

							// The rows are drawn only when students were found. The counter is not
							// refreshed here, but every flag is "false", so 0 is correct.
							if (listOfStudents.size() > 0) {
								setData();
							}
						} catch (Exception e) {
							e.printStackTrace();
							displayErrorAlert(result);
						}
					}

					@Override
					public void onFailed(String result) {
						displayErrorAlert(result);
					}
				});
			}
		}
	}

	/**
	 * Set data of the students in linearlayout
	 */
	private void setData() {
		// All rows are rebuilt from listOfStudents on each call, so the toggles always reflect the
		// maps.
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		llItems.removeAllViews();

		for (int i = 0; i < listOfStudents.size(); i++) {
			HashMap<String, String> mHmp = listOfStudents.get(i);
			View mInflateView = inflater.inflate(R.layout.rowmovestudent, llItems, false);
			TextView tvStudentName = (TextView) mInflateView.findViewById(R.id.tvstudentname);
			ToggleButton btnitems = (ToggleButton) mInflateView.findViewById(R.id.btnitems);
			CheckBox chkclassroom = (CheckBox) mInflateView.findViewById(R.id.chkclassroom);

			chkclassroom.setVisibility(View.INVISIBLE);
			tvStudentName.setText(mHmp.get("Frist_Name") + " " + mHmp.get("Last_Name"));
			btnitems.setText(getString(R.string.select));


			// This resets the counter to 0 on each row. Callers that change flags call
			// totalCheckedStudents after this method.
			tvTotalSelectedStudents.setText(getString(R.string.total_selectedstudents) + ": 0");

			// The checked state is restored before the change listener is attached, so drawing a
			// row never writes back into the map or recounts.
			if (mHmp.containsKey("ischecked") && mHmp.get("ischecked").equals("true")) {
				btnitems.setChecked(true);
			} else {
				btnitems.setChecked(false);
			}

			btnitems.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					// The tag is the row's list index, set below before the row is added, so it is
					// present by the time the user can toggle.
					int position = (Integer) buttonView.getTag();
					HashMap<String, String> mValues = listOfStudents.get(position);
					// The boolean is stored as the string "true" or "false", the form every reader
					// of "ischecked" compares against.
					mValues.put("ischecked","" + isChecked);
					listOfStudents.set(position, mValues);
					totalCheckedStudents();
				}
			});

			if(chkSelectAll.isChecked()){
				btnitems.setEnabled(false);
			}else{
				btnitems.setEnabled(true);
			}

			mInflateView.setTag(i);
			btnitems.setTag(i);

			mInflateView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int p = (Integer) v.getTag();
				}
			});

			llItems.addView(mInflateView);
		}

	}

	/**
	 * Total number of the students selected
	 */
	private void totalCheckedStudents() {
		// Counts maps whose flag is the string "true". An empty list shows 0.
		int count = 0;
		for (HashMap<String, String> hmp : listOfStudents) {
			if(hmp.get("ischecked").equals("true")){
				count++;
			}
		}

		tvTotalSelectedStudents.setText(getString(R.string.total_selectedstudents) + ": " + count);
	}

	/**
	 * Method to send data to server
	 *
	 */
	private void sendData(ArrayList<HashMap<String, String>> mArrayList) {
		try {
			JSONObject object = new JSONObject();
			// Builds a body of the form {"Created_By": name, "Items": [{"Student_Identifier": id,
			// "From_Courses": [fromId], "To_Courses": [toId]}, ...]}.
			object.put("Created_By", pref.getName());
			JSONArray mItems = new JSONArray();
			for (int i = 0; i < mArrayList.size(); i++) {
				HashMap<String, String> mHmp = mArrayList.get(i);

				JSONObject mStudentIds = new JSONObject();
				JSONArray mJsFrom = new JSONArray();
				JSONArray mJsTo = new JSONArray();

				mStudentIds.put("Student_Identifier", mHmp.get("Student_Identifier"));

				// Course identifiers are read from the spinners at send time. Submit has already
				// checked that both spinners are past the prompt and differ.
				mJsFrom.put(listOfSubjects.get(spCourseFrom.getSelectedItemPosition()).getCourse_Identifier());
				mJsTo.put(listOfSubjects.get(spCourseTo.getSelectedItemPosition()).getCourse_Identifier());

				mStudentIds.put("From_Courses", mJsFrom);
				mStudentIds.put("To_Courses", mJsTo);

				mItems.put(mStudentIds);
			}
			object.put("Items", mItems);

			String mUrl = Constant.URL + "student/move_course";

			HashMap<String, String> mParameters = new HashMap<String, String>();
			mParameters.put("url", mUrl);
			mParameters.put("body", object.toString());

			new ParseController(getActivity(), ParseController.HttpMethod.POST, mParameters,
					true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

						@Override
						public void onSuccess(String result) {

							try {
								JSONObject json = new JSONObject(result);
								if (json.has("message")) {
									// Only this exact message leads to the success alert and the
									// reset. Any other message, or none, produces no alert and
									// leaves the form as it is.
									if (json.getString("message").equals("Students have been moved / removed successfully from Course.")) {
										displaySuccessAlert(result);
										clearField();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								displayMessage(getString(R.string.error));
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
	 * Clear all fields in the UI
	 */
	private void clearField() {
		// Returning each spinner to position 0 does not refetch, because the selection listeners
		// ignore the prompt position.
		spClassroom.setSelection(0);
		spCourseTo.setSelection(0);
		spCourseFrom.setSelection(0);
		llItems.removeAllViews();
		listOfStudents.clear();
		chkSelectAll.setChecked(false);
		tvTotalSelectedStudents.setText(getString(R.string.total_selectedstudents) + ": 0");
	}
}
