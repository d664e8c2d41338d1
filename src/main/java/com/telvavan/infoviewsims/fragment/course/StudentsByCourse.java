/*
 * Lets a user pick a classroom and, optionally, a course, lists the matching students with
 * checkboxes, and posts the checked ones to the student/move_course endpoint. Classrooms and
 * courses come from cached JSON in UserPreference, or from the server when the cache is an empty
 * array, and each list fills a spinner whose position 0 is a prompt entry. Choosing in either
 * spinner calls getData, which clears the shared lists and fetches students in one of two shapes:
 * per student with their courses, or per course with its students. setData draws rows from those
 * lists, checkbox clicks write an ischecked flag back into them, and the remove button reads those
 * flags to build the request.
 */
package com.telvavan.infoviewsims.fragment.course;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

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

public class StudentsByCourse extends BaseFragment {
	private Spinner spnClassroom, spnSubject;
	private LinearLayout llayout;
	private TextView tvTotalStudents;

	/**
	 * Sorted classrooms with a placeholder at index 0, so a spinner position indexes straight into
	 * this list.
	 */
	private ArrayList<ClassRoom> listOfClassroom = new ArrayList<>();
	/**
	 * Sorted courses with a placeholder at index 0 whose identifier is 0, indexed by the subject
	 * spinner position.
	 */
	private ArrayList<Course> listOfSubjects = new ArrayList<>();
	/**
	 * Row sources from the last getData. In classroom mode each entry is a student map tagged with
	 * a Courses key. In course mode each entry is a course map tagged with a Students key. Element
	 * 0's key decides which mode the remove button and removeStudents follow.
	 */
	private ArrayList<HashMap<String, String>> listOfItems = new ArrayList<>();
	/**
	 * Per-student course maps from classroom mode, keyed Course_Name_n, Course_Identifier_n and
	 * Student_Identifier; rows and removeStudents find a student's map by matching
	 * Student_Identifier.
	 */
	private ArrayList<HashMap<String, String>> mapCourse = new ArrayList<>();
	/**
	 * Students of the chosen course in course mode, each map carrying its own ischecked flag.
	 */
	private ArrayList<HashMap<String, String>> mapStudents = new ArrayList<>();
	/**
	 * Element 0 of each resource array is the prompt text, reused as the spinner placeholder and,
	 * for classrooms, as the toast when none is picked.
	 */
	private String[] strClass, strSubject;
	private UserPreference pref;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onCreateView has already run, so the spinners found by initUI exist when the cached
		// lists fill them synchronously below.
		pref = new UserPreference(getActivity());
		setTitle(getString(R.string.students_by_course));
		getClassroom();
		getSubject();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.studentsbycourse, container, false);
		initUI(view);
		return view;
	}

	private void initUI(View view) {
		spnClassroom = view.findViewById(R.id.spclassroom);
		spnSubject = view.findViewById(R.id.spsubject);
		llayout = view.findViewById(R.id.llayout);
		tvTotalStudents = view.findViewById(R.id.tvtotalstudents);
		strClass = getResources().getStringArray(R.array.classroom);
		strSubject = getResources().getStringArray(R.array.selectsubject);
		// These adapters show only the resource strings until setClassroom and setSubjects replace
		// them with loaded names.
		spnClassroom.setAdapter(spinnerAdap(strClass));
		spnSubject.setAdapter(spinnerAdap(strSubject));

		view.findViewById(R.id.btnremove).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (pref.getPERMISSION_REMOVESTUDENTCOURSE()) {
					// Position 0 is the placeholder, so there is no classroom to act on yet.
					if (spnClassroom.getSelectedItemPosition() == 0) {
						Utils.showToast(getActivity(), strClass[0]);
					} else {
						// With no loaded rows the click does nothing.
						if (listOfItems.size() > 0) {
							ArrayList<HashMap<String, String>> moveStudents = new ArrayList<>();
							// The mode is read from element 0 alone: Courses means the checked
							// flags live in listOfItems, Students means they live in mapStudents.
							HashMap<String, String> mapItem = listOfItems.get(0);
							if (mapItem.containsKey("Courses")) {
								for (int i = 0; i < listOfItems.size(); i++) {
									HashMap<String, String> hm = listOfItems.get(i);
									if (hm.get("ischecked").equals("true")) {
										moveStudents.add(hm);
									}
								}
							} else if (mapItem.containsKey("Students")) {
								for (int i = 0; i < mapStudents.size(); i++) {
									HashMap<String, String> hm = mapStudents.get(i);
									if (hm.get("ischecked").equals("true")) {
										moveStudents.add(hm);
									}
								}
							}
							if (moveStudents.size() > 0) {
								removeStudents(moveStudents);
							} else {
								Utils.showToast(getActivity(), getString(R.string.select_onestudent));
							}
						}
					}
				} else {
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				}
			}
		});
	}

	/**
	 * Uses the cached classroom JSON when it parses to a non-empty array, otherwise fetches from
	 * the server when online. A cache string that is not a JSON array throws and is only printed,
	 * leaving the spinner with its resource entries.
	 */
	private void getClassroom() {
		try {
			JSONArray json = new JSONArray(pref.getClassroomCache());
			if (json.length() > 0) {
				fillClassroom(pref.getClassroomCache());
			} else {
				if (Utils.isNetworkAvailable(getActivity())) {
					HashMap<String, String> map = new HashMap<>();
					map.put("url", Constant.URL + "classroom?school_id=" + pref.getSchoolId());
					new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading),
							new ParseController.AsyncTaskCompleteListener() {
								@Override
								public void onSuccess(String result) {
									fillClassroom(result);
								}

								@Override
								public void onFailed(String result) {
									displayErrorAlert(result);
								}
							});
				} else {
					internetError();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same cache-then-network order as getClassroom, applied to the course list.
	 */
	private void getSubject() {
		try {
			JSONArray json = new JSONArray(pref.getCOURSECACHE());
			if (json.length() > 0) {
				fillCourse(pref.getCOURSECACHE());
			} else {
				if (Utils.isNetworkAvailable(getActivity())) {
					HashMap<String, String> map = new HashMap<>();
					map.put("url", Constant.URL + "course?school_id=" + pref.getSchoolId());
					new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading),
							new ParseController.AsyncTaskCompleteListener() {
								@Override
								public void onSuccess(String result) {
									fillCourse(result);
								}

								@Override
								public void onFailed(String result) {
									displayErrorAlert(result);
								}
							});
				} else {
					internetError();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds listOfClassroom from an array of objects with Classroom_Name and
	 * Classroom_Identifier. A missing key or bad JSON ends in the generic error toast, and the
	 * spinner is refreshed only when at least one classroom was read.
	 */
	private void fillClassroom(String result) {
		listOfClassroom.clear();
		try {
			JSONArray json = new JSONArray(result);
			if (json.length() > 0) {
				for (int i = 0; i < json.length(); i++) {
					JSONObject obj = json.getJSONObject(i);
					ClassRoom c = new ClassRoom();
					c.setClassroom_Name(obj.getString("Classroom_Name"));
					c.setClassroom_identifier(obj.getString("Classroom_Identifier"));
					listOfClassroom.add(c);
				}
			} else {
				Utils.showToast(getActivity(), getString(R.string.fail_classroom));
			}
			if (listOfClassroom.size() > 0) {
				setClassroom();
			}
		} catch (Exception e) {
			Utils.showToast(getActivity(), getString(R.string.error));
		}
	}

	/**
	 * Like fillClassroom, but Course_Identifier is read as an int, so a non-numeric value lands in
	 * the error toast.
	 */
	private void fillCourse(String result) {
		listOfSubjects.clear();
		try {
			JSONArray json = new JSONArray(result);
			if (json.length() > 0) {
				for (int i = 0; i < json.length(); i++) {
					JSONObject obj = json.getJSONObject(i);
					Course c = new Course();
					c.setCourse_Identifier(obj.getInt("Course_Identifier"));
					c.setName(obj.getString("Name"));
					listOfSubjects.add(c);
				}
			} else {
				Utils.showToast(getActivity(), getString(R.string.fail_record));
			}
			if (listOfSubjects.size() > 0) {
				setSubjects();
			}
		} catch (Exception e) {
			Utils.showToast(getActivity(), getString(R.string.error));
		}
	}

	/**
	 * Sorts by name before inserting the placeholder, so labels and list stay aligned position for
	 * position; loaded Math and Art become [prompt, Art, Math], and position 2 selects Math.
	 */
	private void setSubjects() {
		Collections.sort(listOfSubjects, new Comparator<Course>() {
			@Override
			public int compare(Course lhs, Course rhs) {
				return lhs.getName().compareTo(rhs.getName());
			}
		});
		List<String> list = new ArrayList<>();
		for (Course c : listOfSubjects) {
			list.add(c.getName());
		}
		Course c = new Course();
		c.setName(strSubject[0]);
		c.setCourse_Identifier(0);
		listOfSubjects.add(0, c);
		list.add(0, strSubject[0]);
		spnSubject.setAdapter(spinnerAdap2(list));

		// Every position, the placeholder included, calls getData. getData fetches only when a
		// classroom is chosen, using course mode for positions above 0 and classroom mode for 0.
		spnSubject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				getData();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void setClassroom() {
		Collections.sort(listOfClassroom, new Comparator<ClassRoom>() {
			@Override
			public int compare(ClassRoom lhs, ClassRoom rhs) {
				return lhs.getClassroom_Name().compareTo(rhs.getClassroom_Name());
			}
		});
		List<String> list = new ArrayList<>();
		for (ClassRoom c : listOfClassroom) {
			list.add(c.getClassroom_Name());
		}
		// The empty identifier is never sent, because getData requires a classroom position above
		// 0.
		ClassRoom c = new ClassRoom();
		c.setClassroom_Name(strClass[0]);
		c.setClassroom_identifier("");
		listOfClassroom.add(0, c);
		list.add(0, strClass[0]);
		spnClassroom.setAdapter(spinnerAdap2(list));

		spnClassroom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Choosing the placeholder leaves the current rows untouched.
				if (position > 0) {
					getData();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Clears the rows, all three lists and the total before any request, so results from an
	 * earlier selection never mix with new ones. With no classroom chosen it stops after the
	 * clearing.
	 */
	private void getData() {
		llayout.removeAllViews();
		listOfItems.clear();
		mapCourse.clear();
		mapStudents.clear();
		tvTotalStudents.setText(getString(R.string.total_student) + ": " + 0);
		String url = Constant.URL + "student/get_course?school_id=" + pref.getSchoolId();
		HashMap<String, String> map = new HashMap<>();
		// Classroom mode: all students of the class, each with the courses it is enrolled in.
		if (spnClassroom.getSelectedItemPosition() > 0 && spnSubject.getSelectedItemPosition() == 0) {
			map.put("url", url + "&class_id=" + listOfClassroom.get(spnClassroom.getSelectedItemPosition()).getClassroom_identifier());
			new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading),
					new ParseController.AsyncTaskCompleteListener() {

						@Override
						public void onSuccess(final String result) {
							try {
								JSONArray json = new JSONArray(result);
								if (json.length() > 0) {
									for (int i = 0; i < json.length(); i++) {
										HashMap<String, String> hm = new HashMap<>();
										JSONObject obj = json.getJSONObject(i);
										hm.put("Student_Identifier", obj.getString("Student_Identifier"));
										hm.put("Frist_Name", obj.getString("Frist_Name"));
										hm.put("Middle_Name", obj.getString("Middle_Name"));
										hm.put("Last_Name", obj.getString("Last_Name"));
										hm.put("Classroom_Name", obj.getString("Classroom_Name"));
										// A student without a Courses field throws here; the catch
										// below passes the raw response to displaySuccessAlert.
										JSONArray jsonC = obj.getJSONArray("Courses");
										if (jsonC.length() > 0) {
											HashMap<String, String> hmC = new HashMap<>();
											for (int j = 0; j < jsonC.length(); j++) {
												JSONObject objC = jsonC.getJSONObject(j);
												if (getText(objC.getString("Course_Name")).trim().length() > 0) {
													// Each kept course adds two keys, and the first also
													// adds Student_Identifier, so sizes go 0, 3, 5… and
													// n runs 0, 1, 2…; after two courses the map holds 5
													// keys.
													int n = hmC.size() / 2;
													hmC.put("Course_Name_" + n, objC.getString("Course_Name"));
													hmC.put("Course_Identifier_" + n, objC.getString("Course_Identifier"));
													hmC.put("Student_Identifier", obj.getString("Student_Identifier"));
												}
											}
											// The map is added even if every name was blank and
											// skipped, leaving it empty. The student still gets
											// the Courses tag because the array itself had
											// entries.
											mapCourse.add(hmC);
											Log.w("mp", String.valueOf(hmC.size()));
											hm.put("Courses", "mapCourse");
										}
										// Flags are kept as the strings "true" and "false", which
										// the remove button compares against.
										hm.put("ischecked", "false");
										listOfItems.add(hm);
									}
								} else {
									displayMessage(getString(R.string.fail_record));
								}
								if (listOfItems.size() > 0) {
									// Here the total is the number of student maps, including
									// students whose Courses array was empty and who therefore get
									// no row.
									tvTotalStudents.setText(getString(R.string.total_student) + ": " + listOfItems.size());
									setData();
								}
							} catch (Exception e) {
								displaySuccessAlert(result);
							}
						}

						@Override
						public void onFailed(String result) {
							displayErrorAlert(result);
						}
					});
		} else if (spnClassroom.getSelectedItemPosition() > 0 && spnSubject.getSelectedItemPosition() > 0) {
			String class_id = listOfClassroom.get(spnClassroom.getSelectedItemPosition()).getClassroom_identifier();
			map.put("url", url + "&course_id=" + listOfSubjects.get(spnSubject.getSelectedItemPosition()).getCourse_Identifier() + "&class_id=" + class_id);
			new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading),
					new ParseController.AsyncTaskCompleteListener() {

						@Override
						public void onSuccess(final String result) {
							try {
								JSONArray json = new JSONArray(result);
								if (json.length() > 0) {
									for (int i = 0; i < json.length(); i++) {
										HashMap<String, String> hm = new HashMap<>();
										JSONObject obj = json.getJSONObject(i);
										hm.put("Course_Name", obj.getString("Course_Name"));
										hm.put("Course_Identifier", obj.getString("Course_Identifier"));
										JSONArray jsonC = obj.getJSONArray("Students");
										if (jsonC.length() > 0) {
											// mapStudents is cleared here when a course has
											// students, and getData also clears it before each
											// request.
											mapStudents.clear();
											for (int j = 0; j < jsonC.length(); j++) {
												HashMap<String, String> hmC = new HashMap<>();
												JSONObject objC = jsonC.getJSONObject(j);
												hmC.put("Student_Identifier", objC.getString("Student_Identifier"));
												hmC.put("Frist_Name", objC.getString("Frist_Name"));
												hmC.put("Middle_Name", objC.getString("Middle_Name"));
												hmC.put("Last_Name", objC.getString("Last_Name"));
												hmC.put("Classroom_Name", objC.getString("Classroom_Name"));
												hmC.put("ischecked", "false");
												mapStudents.add(hmC);
											}
										}
										// Every course map gets the Students tag, even when its
										// Students array is empty.
										hm.put("Students", "mapStudents");
										listOfItems.add(hm);
									}
								} else {
									displayMessage(getString(R.string.fail_record));
								}
								if (listOfItems.size() > 0) {
									// Each item here is a course, so the total counts mapStudents
									// instead.
									tvTotalStudents.setText(getString(R.string.total_student) + ": " + mapStudents.size());
									setData();
								}

							} catch (Exception e) {
								e.printStackTrace();
								displaySuccessAlert(result);
							}
						}

						@Override
						public void onFailed(String result) {
							displayErrorAlert(result);
						}
					});
		}
	}

	/**
	 * Rebuilds every row from the current lists; an item with neither tag produces no row.
	 */
	private void setData() {
		llayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (int j = 0; j < listOfItems.size(); j++) {
			HashMap<String, String> mapItter = listOfItems.get(j);
			if (mapItter.containsKey("Courses")) {
				View view = inflater.inflate(R.layout.rowstudentsbycourse, llayout, false);
				// The tag is the index into listOfItems, so the click listener updates the flag of
				// the right student map.
				view.setTag(j);
				final CheckBox chkBox = view.findViewById(R.id.chkbox);
				final TextView tvStudent = view.findViewById(R.id.tvstudent);
				TextView tvSubject = view.findViewById(R.id.tvsubject);
				tvStudent.setText(mapItter.get("Last_Name") + " " + mapItter.get("Frist_Name"));
				StringBuilder coursesName = new StringBuilder();
				// Finds the student's course map. A map with m courses has 1 + 2m keys, so (size -
				// 1) / 2 gives m; for example, size 5 gives k = 0 and 1. An empty map gives (0 -
				// 1) / 2, which is 0 under Java's truncating division, so nothing is appended.
				for (int m = 0; m < mapCourse.size(); m++) {
					HashMap<String, String> mapItter2 = mapCourse.get(m);
					if (mapItter.get("Student_Identifier").equals(mapItter2.get("Student_Identifier"))) {
						Log.w("x", String.valueOf(mapItter2.size()));
						for (int k = 0; k < (mapItter2.size() - 1) / 2; k++) {
							coursesName.append(mapItter2.get("Course_Name_" + k)).append(" / ");
						}
						break;
					}
				}
				// No courses were appended when the student has no named course
				if (coursesName.length() >= 2) {
					// Removes the slash of the trailing " / ", so "Math / Art / " becomes "Math /
					// Art  " with both spaces kept.
					coursesName.deleteCharAt(coursesName.length() - 2);
				}
				tvSubject.setText(coursesName);
				chkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int pos = (int) view.getTag();
						HashMap<String, String> hm = listOfItems.get(pos);
						if (chkBox.isChecked()) {
							hm.put("ischecked", "true");
						} else {
							hm.put("ischecked", "false");
						}
						listOfItems.set(pos, hm);
					}
				});
				llayout.addView(view);
			} else if (mapItter.containsKey("Students")) {
				// Each course item draws the whole mapStudents list under that item's Course_Name,
				// so the tag here indexes mapStudents, not listOfItems.
				for (int i = 0; i < mapStudents.size(); i++) {
					View view = inflater.inflate(R.layout.rowstudentsbycourse, llayout, false);
					view.setTag(i);
					final CheckBox chkBox = view.findViewById(R.id.chkbox);
					final TextView tvStudent = view.findViewById(R.id.tvstudent);
					TextView tvSubject = view.findViewById(R.id.tvsubject);
					HashMap<String, String> hm = mapStudents.get(i);
					tvStudent.setText(hm.get("Last_Name") + " " + hm.get("Frist_Name"));
					tvSubject.setText(mapItter.get("Course_Name"));
					chkBox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int pos = (int) view.getTag();
							HashMap<String, String> hm = mapStudents.get(pos);
							if (chkBox.isChecked()) {
								hm.put("ischecked", "true");
							} else {
								hm.put("ischecked", "false");
							}
							mapStudents.set(pos, hm);
						}
					});
					llayout.addView(view);
				}
			}
		}
	}

	/**
	 * Sends a body of the form {"Created_By", "Items": [{"Student_Identifier", "From_Courses":
	 * [ids]}]}. The mode again comes from element 0 of listOfItems, matching the branch the remove
	 * button used to collect the list.
	 */
	private void removeStudents(ArrayList<HashMap<String, String>> list) {
		try {
			JSONObject json = new JSONObject();
			json.put("Created_By", pref.getName());
			JSONArray studentsArray = new JSONArray();
			HashMap<String, String> map = listOfItems.get(0);
			for (int j = 0; j < list.size(); j++) {
				HashMap<String, String> hm = list.get(j);
				JSONObject objStudent = new JSONObject();
				if (map.containsKey("Courses")) {
					objStudent.put("Student_Identifier", hm.get("Student_Identifier"));
					JSONArray coursesArray = new JSONArray();
					for (int i = 0; i < mapCourse.size(); i++) {
						HashMap<String, String> mapItter = mapCourse.get(i);
						if (hm.get("Student_Identifier").equals(mapItter.get("Student_Identifier"))) {
							// In classroom mode From_Courses holds every course identifier
							// recorded for that student, parsed to Integer. A non-numeric
							// identifier throws and reaches the generic error message below.
							for (int k = 0; k < (mapItter.size() - 1) / 2; k++) {
								coursesArray.put(Integer.valueOf(mapItter.get("Course_Identifier_" + k)));
							}
							break;
						}
					}
					objStudent.put("From_Courses", coursesArray);
					studentsArray.put(objStudent);
				} else if (map.containsKey("Students")) {
					objStudent.put("Student_Identifier", hm.get("Student_Identifier"));
					JSONArray coursesArray = new JSONArray();
					// In course mode every student is removed from the course of listOfItems
					// element 0.
					coursesArray.put(Integer.valueOf(map.get("Course_Identifier")));
					objStudent.put("From_Courses", coursesArray);
					studentsArray.put(objStudent);
				}
				// Each pass stores the same growing array under Items, so after the loop it holds
				// all collected students.
				json.put("Items", studentsArray);
			}

			HashMap<String, String> map1 = new HashMap<>();
			map1.put("url", Constant.URL + "student/move_course");
			map1.put("body", json.toString());
			new ParseController(getActivity(), ParseController.HttpMethod.POST, map1, true, getString(R.string.loading),
					new ParseController.AsyncTaskCompleteListener() {

						@Override
						public void onSuccess(final String result) {
							try {
								JSONObject json = new JSONObject(result);
								// Only a response with a message field counts as success. It is
								// shown, then getData reloads the same selection so the rows
								// reflect the change; other JSON responses show nothing.
								if (json.has("message")) {
									displaySuccessAlert(result);
									getData();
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
			// JSON building or number parsing failures end here without any request being sent.
			e.printStackTrace();
			displayMessage(getString(R.string.error));
		}
	}
}
