/*
 * Edits one existing grade record held in the static hashMap and sends it back with a PUT to the
 * grade endpoint. The user can change the term, classroom, category, subject, teacher, rating and
 * remark. Terms, classrooms and courses come from cached JSON in UserPreference, and categories
 * and teachers come from two GET requests. Each spinner setter puts a placeholder at index 0 of
 * both the display list and the backing list, so spinner positions equal list indexes, and then
 * preselects the entry whose identifier matches the record. Finding the record's classroom starts
 * a rating fetch, which draws the legend and the single student row of radio buttons, and the
 * comment dialog returns its text into strComment for submit.
 */
package com.telvavan.infoviewsims.fragment.creachenursery;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.CrecheCommentFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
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

public class EditNCRecordingGradeFragment extends BaseFragment {
	private Spinner spTerm, spClassroom, spSubject, spCategory, spTeacher;
	private LinearLayout llItems, llRating;
	/**
	 * Resource arrays shown before any data arrives; element 0 of each is both the spinner's
	 * prompt and the toast text used when that spinner is left on its prompt.
	 */
	private String[] strTerm, strClass, strCateory, strSubj, strTeacher;
	private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<HashMap<String, String>>(),
			listofCategory = new ArrayList<HashMap<String, String>>();
	private ArrayList<Course> listOfCourse = new ArrayList<Course>();
	private ArrayList<HashMap<String, String>> listOfRating =
			new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<HashMap<String, String>>();
	/**
	 * Record being edited, keyed by server field names. It must be set before onCreateView reads
	 * Teacher_Remark from it, and the setters, setData and the submit listener all read it. Being
	 * static, it is shared by every instance of this fragment.
	 */
	public static HashMap<String, String> hashMap;
	private UserPreference pref;
	private ArrayList<Teacher> listofTeacher = new ArrayList<Teacher>();
	/**
	 * Remark sent as Teacher_Remark: it starts as the record's remark and is replaced by the
	 * comment dialog's result.
	 */
	private String strComment = "";

	public static EditNCRecordingGradeFragment getInstance(Bundle bundle) {
		EditNCRecordingGradeFragment fragment =
				new EditNCRecordingGradeFragment();
		fragment.setArguments(bundle);
		return fragment;
	}



	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// pref must exist before getDetails, which reads every cache and the school id through it;
		// onCreateView has already run, so the spinners being filled are bound.
		pref = new UserPreference(getActivity());

		getDetails();
		setTitle(getString(R.string.editgraderecording));

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView =
				inflater.inflate(R.layout.ncgraderecording, container, false);
		initUI(rootView);
		mContext = getActivity();
		// Seeding the remark here means a submit made without opening the comment dialog resends
		// the stored remark.
		strComment = hashMap.get("Teacher_Remark");
		return rootView;
	}

	private void initUI(View v) {
		spTerm = (Spinner) v.findViewById(R.id.spterm);
		spClassroom = (Spinner) v.findViewById(R.id.spclassroom);
		spSubject = (Spinner) v.findViewById(R.id.spsubject);
		spCategory = (Spinner) v.findViewById(R.id.spcategory);
		spTeacher = (Spinner) v.findViewById(R.id.spteacher);
		// These default adapters stay in place when a cache or request gives no entries, because
		// each setter runs only for a non-empty list.
		strTerm = getResources().getStringArray(R.array.schoolterm);
		strClass = getResources().getStringArray(R.array.classroom);
		strCateory = getResources().getStringArray(R.array.selectcategory);
		strSubj = getResources().getStringArray(R.array.selectsubject);
		strTeacher = getResources().getStringArray(R.array.selectteacher);
		spTerm.setAdapter(spinnerAdap(strTerm));
		spCategory.setAdapter(spinnerAdap(strCateory));
		spClassroom.setAdapter(spinnerAdap(strClass));
		spSubject.setAdapter(spinnerAdap(strSubj));
		spTeacher.setAdapter(spinnerAdap(strTeacher));
		llRating = (LinearLayout) v.findViewById(R.id.llrating);
		llItems = (LinearLayout) v.findViewById(R.id.llayout);
		((EditText) v.findViewById(R.id.etrecorddate)).setVisibility(View.GONE);
		v.findViewById(R.id.imgrecorddate)
				.setVisibility(View.GONE);
		v.findViewById(R.id.btnsubmit).setOnClickListener(btnSubmitListener);
		((CheckBox)v.findViewById(R.id.chksendnotification)).setVisibility(View.GONE);
		((TextView)v.findViewById(R.id.tvsn)).setVisibility(View.GONE);
	}

	private void getDetails() {
		try {
			// Terms are read with getString, so a term missing any of the seven keys throws. The
			// catch then skips the rest, and setSpSchoolTerm is not reached because it runs only
			// after the loop.
			JSONArray array = new JSONArray(pref.getTermCache());
			JSONObject object;
			HashMap<String, String> map;
			for (int i = 0; i < array.length(); i++) {
				object = array.getJSONObject(i);
				map = new HashMap<String, String>();
				map.put("School_Term_Identifier",
						object.getString("School_Term_Identifier"));
				map.put("Begin_Date", object.getString("Begin_Date"));
				map.put("End_Date", object.getString("End_Date"));
				map.put("Term_Name", object.getString("Term_Name"));
				map.put("Note_Comment", object.getString("Note_Comment"));
				map.put("Current_Term_Indicator",
						object.getString("Current_Term_Indicator"));
				map.put("Next_Term_Begin_Date",
						object.getString("Next_Term_Begin_Date"));
				listOfSchoolTerm.add(map);
			}
			if (array.length() > 0 && listOfSchoolTerm.size() > 0)
				setSpSchoolTerm();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			listOfClassroom.clear();
			JSONArray jArray = new JSONArray(pref.getClassroomCache());
			JSONObject jsonObject;
			HashMap<String, String> hashMap;
			for (int i = 0; i < jArray.length(); i++) {
				// optJSONObject gives null for a non-object entry, and the getString call on it
				// then throws, ending classroom loading.
				jsonObject = jArray.optJSONObject(i);
				hashMap = new HashMap<String, String>();
				hashMap.put("Classroom_Name",
						jsonObject.getString("Classroom_Name"));
				hashMap.put("Classroom_Identifier",
						jsonObject.getString("Classroom_Identifier"));
				listOfClassroom.add(hashMap);
			}
			if (jArray.length() > 0 && listOfClassroom.size() > 0)
				setSpClassroom();
		} catch (Exception e) {
			e.printStackTrace();
		}
		listOfCourse = new ArrayList<Course>();
		try {
			JSONArray array = new JSONArray(pref.getCOURSECACHE());
			JSONObject jsonObject;
			Course course;
			if (array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					jsonObject = array.getJSONObject(i);
					course = new Course();
					// optString and optInt fall back to empty text and 0, so a course with missing
					// fields still loads instead of throwing.
					course.setName(jsonObject.optString("Name"));
					course.setCourse_Identifier(jsonObject
							.optInt("Course_Identifier"));
					course.setCreated_By(jsonObject.optString("Created_By"));
					course.setCreated_Datetime(jsonObject
							.optString("Created_Datetime"));
					course.setUpdated_By(jsonObject.optString("Updated_By"));
					course.setTeacher_Identifier(jsonObject
							.optInt("Teacher_Identifier"));
					course.setSchool_Identifier(jsonObject
							.optInt("School_Identifier"));
					listOfCourse.add(course);

				}
			}
			if (listOfCourse.size() > 0)
				setSpSubject();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Map<String, String> map = new HashMap<String, String>();
		// The category request is narrowed by the school id and the record's Grade_Level.
		map.put("url", Constant.URL
				+ "school/grade_category?school_id=" + pref.getSchoolId()
				+ "&grade_level=" + hashMap.get("Grade_Level"));
		new ParseController(getActivity(), ParseController.HttpMethod.GET, map,
				false, getString(R.string.loading),
				new ParseController.AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String success) {
						try {
							JSONArray jsonArray = new JSONArray(success);
							JSONObject jsonObject2;
							HashMap<String, String> hashMap1;
							// Cleared before parsing so the list holds only this response's
							// categories.
							listofCategory.clear();
							for (int i = 0; i < jsonArray.length(); i++) {
								jsonObject2 = jsonArray.getJSONObject(i);
								hashMap1 = new HashMap<String, String>();
								hashMap1.put("Grade_Category_Name",
										jsonObject2.getString("Grade_Category_Name"));
								// The identifier is optional. An entry without one can never match
								// the record's Grade_Category_Identifier, so it is listed but
								// never preselected.
								if (jsonObject2.has("Grade_Category_Identifier"))
									hashMap1.put("Grade_Category_Identifier",
											jsonObject2.getString("Grade_Category_Identifier"));
								listofCategory.add(hashMap1);
							}
							if (listofCategory.size() > 0)
								setSpCategory();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(String result) {
						Utils.showToast(getActivity(),
								getString(R.string.fail_record));
					}
				});


		Map<String, String> map1 = new HashMap<String, String>();
		map1.put("url", Constant.URL + "teacher?school_id="
				+ pref.getSchoolId());
		new ParseController(getActivity(), ParseController.HttpMethod.GET,
				map1, true, getString(R.string.loading),
				new ParseController.AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String success) {
						try {

							JSONArray jArray = new JSONArray(success);
							JSONObject jObject = null;

							// A teacher missing any of the five keys throws. Teachers parsed
							// before it stay in the list, but setSpTeacher is skipped.
							Teacher teacher;
							if (jArray.length() > 0) {
								for (int i = 0; i < jArray.length(); i++) {
									teacher = new Teacher();
									jObject = jArray.getJSONObject(i);
									teacher.setFrist_Name(jObject
											.getString("Frist_Name"));
									teacher.setLast_Name(jObject
											.getString("Last_Name"));
									teacher.setTeacher_Identifier(jObject
											.getString("Teacher_Identifier"));
									teacher.setPerson_Identifier(jObject
											.getString("Person_Identifier"));
									teacher.setStatus(jObject
											.getString("Status"));
									listofTeacher.add(teacher);
								}
							}
							if (listofTeacher.size() > 0 && jArray.length() > 0) {
								setSpTeacher();
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(String result) {
					}
				});
	}

	/**
	 * Terms keep their cached order. The placeholder's identifier "0" means a record whose term id
	 * is "0" selects the prompt, which submit then rejects.
	 */
	private void setSpSchoolTerm() {
		List<String> spList = new ArrayList<String>();
		for (HashMap<String, String> map : listOfSchoolTerm) {
			spList.add(map.get("Term_Name"));
		}
		// The visible prompt comes from strTerm[0]; the placeholder map's Term_Name text is never
		// displayed.
		spList.add(0, strTerm[0]);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("School_Term_Identifier", "0");
		map.put("Begin_Date", "0");
		map.put("End_Date", "0");
		map.put("Term_Name", "Select School Term");
		map.put("Note_Comment", "");
		map.put("Current_Term_Indicator", "");
		map.put("Next_Term_Begin_Date", "");
		listOfSchoolTerm.add(0, map);
		ArrayAdapter<String> spAdapter =
				new ArrayAdapter<String>(getActivity(),
						R.layout.spinner_item, spList);
		spAdapter.setDropDownViewResource(R.layout.spinner_item);
		spTerm.setAdapter(spAdapter);
		// Example: cached terms with ids 7 and 9 sit at indexes 1 and 2 after the placeholder, so
		// a record with term 9 selects position 2. With no match the spinner stays at position 0.
		for (int i = 0; i < listOfSchoolTerm.size(); i++) {
			if (hashMap.get("School_Term_Identifier").equals(
					listOfSchoolTerm.get(i).get("School_Term_Identifier"))) {
				spTerm.setSelection(i);
				break;
			}
		}
	}

	private void setSpClassroom() {
		if (listOfClassroom.size() > 0) {
			// String.compareTo is case-sensitive, so for ASCII names every uppercase initial sorts
			// before any lowercase one. Sorting happens before the placeholder is added, so the
			// placeholder stays first.
			Collections.sort(listOfClassroom,
					new Comparator<HashMap<String, String>>() {

						@Override
						public int compare(HashMap<String, String> o1,
								HashMap<String, String> o2) {

							return o1
									.get("Classroom_Name")
									.compareTo(
											o2.get("Classroom_Name"));
						}
					});
		}
		List<String> spList = new ArrayList<String>();
		for (HashMap<String, String> map : listOfClassroom) {
			spList.add(map.get("Classroom_Name"));

		}
		spList.add(0, strClass[0]);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("Classroom_Name", "");
		map.put("Classroom_Identifier", "0");
		// Placeholder with identifier "0", which lines the backing list up with the prompt
		// inserted into spList.
		listOfClassroom.add(0, map);
		ArrayAdapter<String> spAdapter =
				new ArrayAdapter<String>(getActivity(),
						R.layout.spinner_item, spList);
		spAdapter.setDropDownViewResource(R.layout.spinner_item);
		spClassroom.setAdapter(spAdapter);
		for (int i = 0; i < listOfClassroom.size(); i++) {
			if (hashMap.get("Classroom_Identifier").equals(
					listOfClassroom.get(i).get("Classroom_Identifier"))) {
				spClassroom.setSelection(i);
				// The rating fetch starts only when the record's classroom is found. With no
				// match, no rating legend and no student row are built.
				getRating(hashMap.get("Classroom_Identifier"));
				break;
			}
		}
	}

	private void setSpSubject() {
		// Sorts by lower-cased, trimmed name, so unlike the classroom sort, case and edge spaces
		// do not affect order.
		Collections.sort(listOfCourse, new Comparator<Course>() {
			public int compare(Course v1, Course v2) {
				return v1.getName().toLowerCase().trim()
						.compareTo(v2.getName().toLowerCase().trim());
			}
		});
		List<String> spList = new ArrayList<String>();
		for (Course course : listOfCourse) {
			spList.add(course.getName());
		}
		Course course = new Course();
		course.setCourse_Identifier(0);
		course.setName("Select Subject");
		listOfCourse.add(0, course);
		spList.add(0, strSubj[0]);
		ArrayAdapter<String> spAdapter =
				new ArrayAdapter<String>(getActivity(),
						R.layout.spinner_item, spList);
		spAdapter.setDropDownViewResource(R.layout.spinner_item);
		spSubject.setAdapter(spAdapter);
		for (int i = 0; i < listOfCourse.size(); i++) {
			// Course ids are ints, so each is turned into a string to compare with the record's
			// text value.
			if (hashMap.get("Course_Identifier").equals(
					String.valueOf(listOfCourse.get(i).getCourse_Identifier()))) {
				spSubject.setSelection(i);
				break;
			}
		}
	}

	private void setSpCategory() {

		List<String> spList = new ArrayList<String>();
		for (HashMap<String, String> map : listofCategory) {
			spList.add(map.get("Grade_Category_Name"));
		}
		// Placeholder category with identifier "0", aligned with strCateory[0] at spinner position
		// 0.
		HashMap<String,String> hashMap1 = new HashMap<String, String>();
		hashMap1.put("Grade_Category_Name", "Select Category");
		hashMap1.put("Grade_Category_Identifier","0");
		listofCategory.add(0, hashMap1);
		spList.add(0, strCateory[0]);
		ArrayAdapter<String> spAdapter =
				new ArrayAdapter<String>(getActivity(),
						R.layout.spinner_item, spList);
		spAdapter.setDropDownViewResource(R.layout.spinner_item);
		spCategory.setAdapter(spAdapter);
		for (int i = 0; i < listofCategory.size(); i++) {
			if (hashMap.get("Grade_Category_Identifier").equals(
					listofCategory.get(i).get("Grade_Category_Identifier"))) {
				spCategory.setSelection(i);
				break;
			}
		}
	}

	private void setSpTeacher() {
		// With no teachers the spinner gets only the prompt entry; otherwise teachers are sorted
		// by lower-cased full name and the prompt is placed first.
		if (listofTeacher == null || listofTeacher.size() == 0) {
			ArrayList tList = new ArrayList<Teacher>();
			Teacher teacher = new Teacher();
			teacher.setFrist_Name("Select Teacher");
			teacher.setLast_Name("");
			teacher.setTeacher_Identifier("0");
			tList.add(0, teacher);
			List<String> spList = new ArrayList<String>();
			spList.add(0, strTeacher[0]);
			ArrayAdapter<String> spAdapter =
					new ArrayAdapter<String>(getActivity(),
							R.layout.spinner_item, spList);
			spAdapter.setDropDownViewResource(R.layout.spinner_item);
			spTeacher.setAdapter(spAdapter);

		} else {
			Collections.sort(listofTeacher, new Comparator<Teacher>() {
				public int compare(Teacher v1, Teacher v2) {
					String str1 = (v1.getFrist_Name() + " " + v1.getLast_Name()).toLowerCase().trim();
					String str2 = (v2.getFrist_Name() + " " + v2.getLast_Name()).toLowerCase().trim();
					return str1.compareTo(str2);
				}
			});
			List<String> spList = new ArrayList<String>();
			for (Teacher teacher : listofTeacher) {
				spList.add(teacher.getFrist_Name() + " "
						+ teacher.getLast_Name());
			}
			Teacher teacher = new Teacher();
			teacher.setFrist_Name("Select Teacher");
			teacher.setLast_Name("");
			teacher.setTeacher_Identifier("0");
			listofTeacher.add(0, teacher);
			spList.add(0, strTeacher[0]);
			ArrayAdapter<String> spAdapter =
					new ArrayAdapter<String>(getActivity(),
							R.layout.spinner_item, spList);
			spAdapter.setDropDownViewResource(R.layout.spinner_item);
			spTeacher.setAdapter(spAdapter);

			for (int i = 0; i < listofTeacher.size(); i++) {
				// Teacher ids are kept as strings and compared directly; submit later converts the
				// selected one with Integer.valueOf.
				if (hashMap.get("Teacher_Identifier").equals(
						listofTeacher.get(i).getTeacher_Identifier())) {
					spTeacher.setSelection(i);
					break;
				}
			}
		}

	}

	/**
	 * Clears the old legend and options, then fetches the school's rating options, adding class_id
	 * only when the given id is not blank after trimming.
	 */
	private void getRating(String strClassId) {
		llRating.removeAllViews();
		listOfRating.clear();
		String strUrl =
				Constant.URL + "child/development_rating?school_id="
						+ pref.getSchoolId();
		if (strClassId.trim().length() > 0) {
			strUrl += "&class_id=" + strClassId;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("url", strUrl);
		listOfRating.clear();
		new ParseController(getActivity(), ParseController.HttpMethod.GET, map,
				true, getString(R.string.loading),
				new ParseController.AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String success) {
						try {
							JSONArray jArray = new JSONArray(success);
							JSONObject jsonObject;
							HashMap<String, String> hashMap;
							List<String> list1 = new ArrayList<String>();
							List<String> list2 = new ArrayList<String>();
							LayoutInflater inflater =
									LayoutInflater.from(getActivity());
							for (int i = 0; i < jArray.length(); i++) {
								jsonObject = jArray.getJSONObject(i);
								hashMap = new HashMap<String, String>();
								hashMap.put("Rating_Option_Identifier",
										jsonObject
												.getString("Rating_Option_Identifier"));
								hashMap.put("Rating_Option_Code", jsonObject
										.getString("Rating_Option_Code"));
								hashMap.put("Rating_Option_Name", jsonObject
										.getString("Rating_Option_Name"));
								listOfRating.add(hashMap);
								// Options alternate between two columns, with even indexes on the
								// left and odd on the right. Example: five options give list1 = 0,
								// 2, 4 and list2 = 1, 3, so three rows are drawn and the third has
								// an empty right cell.
								if (i % 2 == 0) {
									list1.add(jsonObject
											.getString("Rating_Option_Code")
											+ " = "
											+ jsonObject
													.getString("Rating_Option_Name"));
								} else {
									list2.add(jsonObject
											.getString("Rating_Option_Code")
											+ " = "
											+ jsonObject
													.getString("Rating_Option_Name"));
								}
							}
							for (int i = 0; i < list1.size(); i++) {
								View view =
										inflater.inflate(R.layout.rowrating,
												llRating, false);
								TextView tv1 = (TextView) view
										.findViewById(R.id.tv1);
								TextView tv2 = (TextView) view
										.findViewById(R.id.tv2);
								tv1.setText("");
								tv2.setText("");
								tv1.setText(list1.get(i));
								// list2 is never longer than list1 and is one shorter when the
								// option count is odd.
								if (list2.size() > i) {
									tv2.setText(list2.get(i));
								}

								llRating.addView(view);
									// setData runs once per legend row. Each run clears llItems
									// first, so exactly one student row remains, built from
									// listOfRating, which is complete before this loop.
									setData();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(String result) {

					}
				});

	}

	/**
	 * Builds the one student row: the name, one radio button per rating option, and a comment icon
	 * that opens the remarks dialog.
	 */
	private void setData() {

		llItems.removeAllViews();
		LayoutInflater layoutInflater =
				LayoutInflater.from(getActivity());
		View view =
				layoutInflater.inflate(R.layout.rowchilddevelopassessment,
						llItems, false);
		TextView tvStudentName = (TextView) view
				.findViewById(R.id.tvstudentname);
		LinearLayout llRatings =
				(LinearLayout) view.findViewById(R.id.llratings);
		ImageView imgComment =
				(ImageView) view.findViewById(R.id.imgcomment);

		tvStudentName.setText(getText(hashMap.get("Student_Last_Name"))
				+ ", " + getText(hashMap.get("Student_First_Name")) + " "
				+ getText(hashMap.get("Student_Middle_Name")));
		RadioButton radioButton;
		RadioGroup radioGroup = new RadioGroup(getActivity());
		// The tag "rbg" is how the submit listener finds this group. Buttons are added in
		// listOfRating order, so a button's child index equals its option's index in that list.
		radioGroup.setId(0);
		radioGroup.setTag("rbg");
		radioGroup.setOrientation(LinearLayout.HORIZONTAL);
		HashMap<String, String> hashMap;
		for (int i = 0; i < listOfRating.size(); i++) {
			hashMap = listOfRating.get(i);
			radioButton = new RadioButton(getActivity());
			radioButton.setTag("rb" + i);
			radioButton.setText(hashMap.get("Rating_Option_Code"));
			radioButton.setTextColor(Color.BLACK);

			radioGroup.addView(radioButton);
			// this.hashMap is the record, shadowed here by the local hashMap. The button whose
			// code equals the stored Letter_Value starts checked; if none match, none is checked.
			if (this.hashMap.get("Letter_Value").equals(
					hashMap.get("Rating_Option_Code"))) {
				radioButton.setChecked(true);
			}
		}
		llRatings.addView(radioGroup);

		imgComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A subject is required because the remarks URL needs its course id; position 0 is
				// the placeholder.
				if (spSubject.getSelectedItemPosition() == 0) {
					Utils.showToast(getActivity(), strSubj[0]);
				} else {
					// The position indexes listOfCourse directly because setSpSubject inserted its
					// placeholder at index 0 of both lists.
					int subjectIdentifier =listOfCourse.get(spSubject.getSelectedItemPosition()).getCourse_Identifier();
					showComments(Constant.URL + "course/teacher_remarks?school_id=" + pref.getSchoolId() + "&course_id="
							+ subjectIdentifier, 0);
				}

			}
		});
		llItems.addView(view);
	}

	/**
	 * Opens the comment dialog under the tag "student". Any earlier fragment with that tag is
	 * removed in the same transaction, so only one is shown.
	 */
	private void showComments(String url, int position) {
		FragmentTransaction fragTransQues =
				getActivity().getSupportFragmentManager()
						.beginTransaction();
		Fragment prev =
				getActivity().getSupportFragmentManager()
						.findFragmentByTag("student");
		if (prev != null) {
			fragTransQues.remove(prev);
		}
		fragTransQues.addToBackStack(null);
		// The dialog receives only the student's first and last name, taken from the record.
		Student student = new Student();
		student.setFrist_Name(hashMap.get("Student_First_Name"));
		student.setLast_Name(hashMap.get("Student_Last_Name"));
		CrecheCommentFragment crecheCommentFragment =
				CrecheCommentFragment.newInstance();
		Bundle b = new Bundle();
		b.putString("url", url);
		b.putInt("position", position);
		b.putSerializable("student", student);
		b.putSerializable("comment", strComment);
		crecheCommentFragment.setArguments(b);
		// Request code 101 is the one onActivityResult checks to take the returned comment.
		crecheCommentFragment.setTargetFragment(this, 101);
		crecheCommentFragment.show(fragTransQues, "student");

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 101) {
			// Replaces the remark with the dialog's "comment" extra; the new text is sent only
			// with the next submit.
			strComment = data.getStringExtra("comment");
		}

	}

	private View.OnClickListener btnSubmitListener =
			new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Checks run in a fixed order and stop at the first spinner still on its
					// placeholder, showing that spinner's prompt as the message.
					if (spTerm.getSelectedItemPosition() == 0) {
						Utils.showToast(getActivity(), strTerm[0]);
					} else if (spClassroom.getSelectedItemPosition() == 0) {
						Utils.showToast(getActivity(), strClass[0]);
					} else if (spCategory.getSelectedItemPosition() == 0) {
						Utils.showToast(getActivity(), strCateory[0]);
					}
					else if (spSubject.getSelectedItemPosition() == 0) {
						Utils.showToast(getActivity(), strSubj[0]);
					} else if (spTeacher.getSelectedItemPosition() == 0) {
						Utils.showToast(getActivity(), strTeacher[0]);
					} else {
						try {
							JSONObject json = new JSONObject();
							// Classroom, student and term ids come from the stored record rather
							// than the spinners; the term and classroom spinners are only checked
							// for a non-placeholder choice.
							json.put("Classroom_Identifier",
									Integer.valueOf(hashMap
											.get("Classroom_Identifier")));
							json.put("Student_Identifier", Integer.valueOf(hashMap
									.get("Student_Identifier")));
							json.put("Type", "Letter Grade");
							// The category is sent as the selected display text, not as its
							// identifier.
							json.put("Category",
									spCategory.getSelectedItem().toString());
							json.put(
									"Course_Identifier",
									listOfCourse.get(spSubject
											.getSelectedItemPosition())
											.getCourse_Identifier());
							// Integer.valueOf throws NumberFormatException on a non-numeric id,
							// and the outer catch turns that into the upload-failure toast.
							json.put(
									"Teacher_Identifier",
									Integer.valueOf(listofTeacher.get(
											spTeacher.getSelectedItemPosition())
											.getTeacher_Identifier()));
							json.put("Updated_By", pref.getName());
							json.put("School_Term_Identifier", Integer
									.parseInt(hashMap
											.get("School_Term_Identifier")));
							json.put("Teacher_Remark", strComment);
							View view = llItems.getChildAt(0);
							RadioGroup radioGroup =
									(RadioGroup) view.findViewWithTag("rbg");
							// With no option checked, the checked id is -1, the view lookup gives
							// null, the index is -1 and listOfRating.get throws. The catch below
							// reports it, so no request is made.
							int index =
									radioGroup.indexOfChild(view
											.findViewById(radioGroup
													.getCheckedRadioButtonId()));
							// The checked button's child index is used as the listOfRating index,
							// which works because setData adds buttons in list order.
							json.put("Letter_Value",
									listOfRating.get(index).get(
											"Rating_Option_Code"));

							// Without a network, internetError is shown and nothing is sent.
							if (Utils
									.isNetworkAvailable(getActivity())) {
								Map<String, String> map = new HashMap<String, String>();
								// The PUT targets the record's Grade_Identifier, with the built
								// JSON as the body.
								map.put("url", Constant.URL + "grade/" + hashMap.get("Grade_Identifier"));
								map.put("body", json.toString());
								new ParseController(getActivity(),
										ParseController.HttpMethod.PUT, map,
										true, getString(R.string.loading),
										new ParseController.AsyncTaskCompleteListener() {

											@Override
											public void onSuccess(
													String success) {
												try {
													JSONObject jsonObject = new JSONObject(
															success);
													// Only a JSON reply whose status is "ok" counts as
													// success; it shows a toast and closes this screen
													// by popping the back stack.
													if (jsonObject.has("status")
															&& jsonObject
																	.getString(
																			"status")
																	.equals("ok")) {
														Utils.showToast(
																getActivity(),
																"Grades Updated successfully!");
														getActivity()
																.getSupportFragmentManager()
																.popBackStack();
													} else {
														Utils.showToast(
																getActivity(),
																getString(R.string.fail_upload));
													}
												} catch (Exception e) {
													e.printStackTrace();
													// A reply that cannot be parsed as JSON is shown to
													// the user as-is.
													Utils.showToast(
															getActivity(),
															success);
												}
											}

											@Override
											public void onFailed(
													String result) {

											}
										});

							} else {
								internetError();
							}

						} catch (Exception e) {
							e.printStackTrace();
							Utils.showToast(getActivity(),
									getString(R.string.fail_upload));
						}

					}

				}
			};
}
