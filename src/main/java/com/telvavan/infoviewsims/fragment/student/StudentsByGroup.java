/*
 * Lists the students of a chosen student-type school group and lets the user narrow them by branch
 * and classroom, open one student's dashboard, export the rows, or remove checked students from
 * the group. Groups and classrooms come from cached JSON in UserPreference: getSchoolGroup fills
 * the group dropdown and getClassroom builds the classroom list, both called from
 * onActivityCreated after onCreateView has bound the views they touch. Picking a group calls
 * getData, which fetches the members, keeps those whose classroom is in the current classroom list
 * via setClassRoom, and hands them to setData to draw rows and rebuild the export array. The drawn
 * rows and listOfStudents share the same Student objects, so a checkbox's state is what the delete
 * button reads.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentsByGroup extends BaseFragment {

	private RelativeLayout relBranch, relClass;
	private LinearLayout linearLayout;
	private AutoCompleteTextView spBranch, spClassroom,
			spSchoolGroup;
	/**
	 * Copied from SchoolBranch's static lists when the fragment is built; listBranch holds display
	 * names and listOfBranch the matching maps at the same index, so indexOf on a name finds its
	 * Branch_Identifier.
	 */
	private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
	private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
	private JSONArray jsonArray;
	/**
	 * masterListOfClass keeps the full classroom list from getClassroom so that clearing the
	 * branch can restore it; listOfSchoolGroup holds the student-type groups, index-aligned with
	 * the names in listSchoolGroup.
	 */
	private ArrayList<HashMap<String, String>> masterListOfClass = new ArrayList<>(), listOfSchoolGroup = new ArrayList<>();
	/**
	 * The classroom list currently in force: when a group loads, only students whose
	 * Classroom_Identifier appears here are kept.
	 */
	private ArrayList<HashMap<String, String>> listofClass = new ArrayList<>();
	/**
	 * listOfGroupClass holds the distinct classroom names of the loaded students and backs the
	 * classroom dropdown.
	 */
	private List<String> listOfGroupClass = new ArrayList<>(), listClass = new ArrayList<>(),listSchoolGroup = new ArrayList<>();
	/**
	 * Members of the loaded group that passed the classroom check; their checked flags drive
	 * removal.
	 */
	private ArrayList<Student> listOfStudents = new ArrayList<>();
	private UserPreference pref;
	/**
	 * strClass fills the classroom dropdown when no student classrooms were collected.
	 */
	private String[] strGroup, strClass;
	private String strGroupName = "";
	/**
	 * groupIndex of -1 means no group has been picked yet; classIndex is the picked classroom's
	 * position in listOfGroupClass.
	 */
	private int groupIndex = -1, classIndex = 0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTitle(getString(R.string.studentsbygroup));
		pref = new UserPreference(getActivity());
		// Neither loader depends on the other; the classroom list is read only later, when a
		// group's members arrive.
		getSchoolGroup();
		getClassroom();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.viewschoolgroup, container, false);

		relBranch = (RelativeLayout) view.findViewById(R.id.relbranch);
		relClass = (RelativeLayout) view.findViewById(R.id.relclassroom);
		spBranch = view.findViewById(R.id.spbranch);
		ImageView imgBranch= view.findViewById(R.id.imgbranch);
		spSchoolGroup = (AutoCompleteTextView) view
				.findViewById(R.id.spnselectgroup);
		ImageView imgSchoolGroup= view.findViewById(R.id.imgselectgroup);
		spClassroom = view.findViewById(R.id.spclassroom);
		ImageView imgClassroom = view.findViewById(R.id.imgclassroom);
		setDropdown(spBranch,imgBranch);
		setDropdown(spClassroom,imgClassroom);
		setDropdown(spSchoolGroup,imgSchoolGroup);
		linearLayout = (LinearLayout) view.findViewById(R.id.llayout);
		relClass.setVisibility(View.VISIBLE);
		view.findViewById(R.id.btndelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (pref.getPERMISSION_REMOVESTUDENTFROMGROUP()) {
					// With no rows, or with no checked student, the button does nothing.
					if (listOfStudents.size() > 0) {
						final ArrayList<Student> listOfSelectedStudent = new ArrayList<>();
						for (int i = 0; i < listOfStudents.size(); i++) {
							Student student = listOfStudents.get(i);
							if (student.getIsChecked()) {
								listOfSelectedStudent.add(student);
							}
						}
						if (listOfSelectedStudent.size() > 0) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setMessage("Are you sure you want to remove the selected student(s) from this group?".toUpperCase())
									.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// The checked students are captured before the dialog
											// opens, so the confirmed request removes exactly
											// those.
											removeStudents(listOfSelectedStudent);
										}
									})
									.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});
							builder.create().show();
						}
					}
				} else {
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				}
			}
		});

		setTitle(getString(R.string.studentsbygroup));
		strGroup = getResources().getStringArray(R.array.studentgroup);
		strClass = getResources().getStringArray(R.array.classroom);


		// The branch row stays hidden unless branches exist.
		if (listOfBranch.size() > 0) {
			relBranch.setVisibility(View.VISIBLE);
		}
		spBranch.setAdapter(spinnerAdap2(listBranch));
		// A single branch is prefilled; setText does not fire the item listener, so the classroom
		// list stays unrestricted.
		if (listBranch.size() == 1) {
			spBranch.setText(listBranch.get(0));
		}
		spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clearing the group text forces a new group pick, and that reload then uses the
				// branch-filtered classroom list.
				spClassroom.setText("");
				spSchoolGroup.setText("");
				String strbranchName = spBranch.getText().toString();
				// The branch name is mapped to its identifier through the index-aligned listBranch
				// and listOfBranch.
				String branchIdentifier = listOfBranch.get(listBranch.indexOf(strbranchName)).get("Branch_Identifier");

				// Restrict the classroom list to the selected branch
				if (listBranch.contains(strbranchName)) {
					listofClass.clear();
					for (HashMap<String, String> classitem : masterListOfClass) {
						String b_id = classitem.get("Branch_Identifier");
						if (branchIdentifier.equalsIgnoreCase(b_id)) {
							listofClass.add(classitem);
						}
					}
				}
			}
		});

		spBranch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Emptying the branch field restores every classroom from the master copy.
				if (s.toString().trim().length() == 0) {
					listofClass.clear();
					listofClass = new ArrayList<>(masterListOfClass);
				}
			}
		});

		view.findViewById(R.id.tvexport).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// jsonArray is null while a group is loading and is filled by setData, so export
				// is refused until rows are drawn.
				if (jsonArray != null && jsonArray.length() != 0) {

					String title = "Students In " + spSchoolGroup.getText().toString();
					normalCSVExportDialog(title, pref.getSchoolId(), pref.getSchoolName(), pref.getSchoolEmail(), jsonArray);

				}else{
					Utils.showToast(getActivity(), getString(R.string.fail_export));
				}
			}
		});

		return view;
	}

	/**
	 * Builds a move-member request for the current group from the checked students and, on a reply
	 * carrying a message, reloads the group.
	 */
	private void removeStudents(ArrayList<Student> listOfSelectedStudent){

		try {
				JSONObject objJson = new JSONObject();
				objJson.put("From_Group_Type", "Student");
				// The current group text is looked up in listSchoolGroup and the same index is
				// read from listOfSchoolGroup; text that matches no name gives -1, and get throws
				// into the outer catch.
				objJson.put("From_School_Group_Identifier", listOfSchoolGroup.get(listSchoolGroup.indexOf(spSchoolGroup.getText().toString())).get("School_Group_Identifier"));

			JSONArray student = new JSONArray();

			for (Student s : listOfSelectedStudent) {
				boolean selected = s.getIsChecked();
				if (selected) {
					// A non-numeric identifier throws NumberFormatException. The outer catch then
					// reports the failure without sending anything.
					student.put(Integer.parseInt(s.getStudent_Identifier()));
				}
			}
			// Sending an empty member list is avoided; the user is asked to select a student
			// instead.
			if (student.length() == 0) {

				Utils.showToast(getActivity(), getString(R.string.select_onestudent));
				return;
			}
			objJson.put("Member_Identifier", student);
			objJson.put("Created_By", pref.getName());
			objJson.put("Created_Datetime", Utils.getCurrentTimeAndDate());

				HashMap<String,String> map = new HashMap<>();
				map.put("url",Constant.URL + "school/move_member_from_group");
				map.put("body",objJson.toString());
				new ParseController(getActivity(), ParseController.HttpMethod.POST,map,true,getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
					@Override
					public void onSuccess(String result) {
						try {
							JSONObject object = new JSONObject(result);
							// Only a reply with a "message" key clears the rows and refetches the
							// group; other JSON replies change nothing.
							if (object.has("message")) {
								Utils.showToast(getActivity(), object.getString("message"));
								// Clearing first keeps removed students and their checked flags
								// out of the reloaded list.
								listOfStudents.clear();
								linearLayout.removeAllViews();
								getData();
							}
						} catch (Exception e) {
							// A reply that is not JSON is shown raw.
							Utils.showAlert(getActivity(), "Failed", result);
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(String result) {
						Utils.showToast(getActivity(), result);
					}
				});
		}catch (Exception e){
			e.printStackTrace();
			Utils.showAlert(getActivity(), "Failed", String.valueOf(e.getMessage()));
		}
	}

	/**
	 * Reads the cached groups, keeps those whose Group_Type is "Student" in any letter case, and
	 * fills the dropdown if any remain.
	 */
	private void getSchoolGroup() {
		listOfSchoolGroup.clear();
		try {
			// A cache that is not a JSON array throws here and is only logged, leaving the
			// dropdown unset.
			JSONArray jArr = new JSONArray(pref.getGroupCache());
			if (jArr.length() > 0) {
				for (int i = 0; i < jArr.length(); i++) {
					HashMap<String, String> map = new HashMap<>();
					JSONObject obj = jArr.getJSONObject(i);
					String groupType = obj.getString("Group_Type");
					if (groupType.equalsIgnoreCase("Student")) {

						// getString throws on a missing key, which abandons the rest of the loop
						// and skips setSchoolGroup.
						map.put("School_Group_Identifier", obj.getString("School_Group_Identifier"));
						map.put("Group_Name", obj.getString("Group_Name"));
						map.put("Group_Type", obj.getString("Group_Type"));
						map.put("Group_Description", obj.getString("Group_Description"));

						listOfSchoolGroup.add(map);
					}
				}
			}else{
				Utils.showToast(getActivity(), getString(R.string.fail_group));
			}

			if (listOfSchoolGroup.size()>0){
				setSchoolGroup();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setSchoolGroup(){
		listSchoolGroup.clear();

		for (HashMap<String,String> mappp : listOfSchoolGroup){

			// Names are added in the order of listOfSchoolGroup, keeping both lists aligned by
			// index; with duplicate names, indexOf always resolves to the first.
			listSchoolGroup.add(mappp.get("Group_Name"));
		}

		List<String> listGroup = new ArrayList<>(listSchoolGroup);

		spSchoolGroup.setAdapter(spinnerAdap2(listGroup));
		// Restores the previously chosen group when the view is rebuilt.
		if (groupIndex >= 0) {

			spSchoolGroup.setText(listSchoolGroup.get(groupIndex));
		}
		spSchoolGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Classroom names from the previous group are dropped before the new group is
				// fetched.
				listOfGroupClass.clear();
				spClassroom.setText("");
				// The index comes from the text, not from the adapter position, because the
				// adapter may show a filtered subset.
				groupIndex = listSchoolGroup.indexOf(spSchoolGroup.getText().toString());


				if (groupIndex > -1) {
					strGroupName = spSchoolGroup.getText().toString();
					getData();
				}
			}
		});
	}

	/**
	 * Parses the cached classrooms into maps, passes them through the branch filter when the
	 * employee has branches, and keeps a master copy.
	 */
	private void getClassroom() {
		try {
			listofClass.clear();
			masterListOfClass.clear();

			JSONArray jsonArray = new JSONArray(pref.getClassroomCache());
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject object = jsonArray.optJSONObject(i);
				HashMap<String, String> map = new HashMap<>();
				map.put("Classroom_Name", object.optString("Classroom_Name"));
				map.put("Classroom_Identifier", object.optString("Classroom_Identifier"));
				// These two keys use getString, so a missing one throws; the catch then leaves a
				// partial listofClass and an empty master copy, because the copy below is never
				// made.
				map.put("Grade_Level", object.getString("Grade_Level"));
				map.put("Grading_Scale_Type", object.getString("Grading_Scale_Type"));
				map.put("Branch_Identifier", object.optString("Branch_Identifier"));
				listofClass.add(map);
			}
			if (SchoolBranch.totalEmployeeBranches > 0) {
				listofClass = new ArrayList<>(SchoolBranch.filterBranch(listofClass));
			}

			// Branch selection rebuilds listofClass from this copy.
			masterListOfClass = new ArrayList<>(listofClass);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// flag 0: collect a student and its classroom; otherwise fill the classroom dropdown
	private void setClassRoom(Student student, int flag) {

		// For example, a first student whose classroom matches adds its name to the empty list; a
		// later student in another listed classroom finds its name absent, so it is appended after
		// the loop, while a student whose classroom is not listed is dropped.
		if (flag == 0) {
			if (listofClass.size() > 0) {
				boolean nstatusnotexists = true;
				boolean istatusexists = false;
				for (HashMap<String, String> map : listofClass) {
					if (map.get("Classroom_Identifier")
							.equals(student.getClassroom_Identifier())) {

						if (listOfGroupClass.size() == 0) {

							listOfGroupClass
									.add(student.getClassroom_Name());
						}
						// The student is added once for each matching classroom entry.
						listOfStudents.add(student);
						istatusexists = true;
						// Only the last matching entry decides whether the name is still missing.
						nstatusnotexists = !listOfGroupClass
								.contains(map.get("Classroom_Name"));
					}
				}

				if (nstatusnotexists) {
					if (istatusexists) {
						listOfGroupClass.add(student.getClassroom_Name());

					}
				}
			}
		} else {
			if (listOfGroupClass.size() > 0) {
				spClassroom.setAdapter(spinnerAdap2(listOfGroupClass));
			} else {
				// Falls back to the fixed classroom array when no student classrooms were
				// collected.
				spClassroom.setAdapter(spinnerAdap(strClass));
			}
		}

		// The listener is registered again on every call; each registration replaces the previous
		// one.
		spClassroom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				classIndex = listOfGroupClass.indexOf(spClassroom
						.getText().toString());
				// A classroom name not in the list shows every loaded student.
				if (classIndex > -1) {
					ArrayList<Student> listOfStudent = new ArrayList<>();

					for (Student s : listOfStudents) {
						if (s.getClassroom_Name().equals(spClassroom.getText().toString())) {
							listOfStudent.add(s);
						}
					}
					setData(listOfStudent);
				} else {
					setData(listOfStudents);
				}
			}
		});

	}

	/**
	 * Fetches the members of the group named in the dropdown, then rebuilds the student list,
	 * classroom dropdown and rows.
	 */
	private void getData() {
		HashMap<String,String> map = new HashMap<>();
		String groupIdentifier = listOfSchoolGroup.get(listSchoolGroup.indexOf(spSchoolGroup.getText().toString())).get("School_Group_Identifier");
		map.put("url",Constant.URL + "school/groups?group_id=" + groupIdentifier + "&class_school_id=" + pref.getSchoolId());
		// Clears the export array and rows before the request, so stale data cannot be exported
		// while loading.
		jsonArray = null;
		linearLayout.removeAllViews();
		new ParseController(getActivity(), ParseController.HttpMethod.GET,map,true,getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String result) {

				try {
					listOfStudents.clear();
					listOfGroupClass.clear();
					JSONObject parentObj = new JSONObject(result);
					JSONArray jArr = parentObj.getJSONArray("Students");
					if (jArr.length() > 0) {
						for (int i = 0; i < jArr.length(); i++) {

							Student student = new Student();
							JSONObject obj = jArr.getJSONObject(i);
							// A missing key throws into the catch, which shows the raw reply and
							// leaves the students parsed so far undrawn.
							student.setLast_Name(obj.getString("Last_Name"));
							student.setFrist_Name(obj.getString("Frist_Name"));
							student.setMiddle_Name(obj.getString("Middle_Name"));
							student.setClassroom_Name(obj.getString("Classroom_Name"));
							student.setStudent_Identifier(obj.getString("Student_Identifier"));
							student.setClassroom_Identifier(obj
									.getString("Classroom_Identifier"));
							student.setSchoolGeneratedId(obj.getString("School_Generated_Id"));

							// setClassRoom decides whether this student is kept and records its
							// classroom name.
							setClassRoom(student, 0);

						}
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.fail_studentgroup));
					}

					if (listOfStudents.size() > 0) {
						setData(listOfStudents);
						// The dropdown is built only after every student is processed, from the
						// complete set of classroom names.
						setClassRoom(new Student(), 1);
					} else {
						displayMessage(getString(R.string.fail_record));
					}

				} catch (Exception e) {
					e.printStackTrace();
					Utils.showToast(getActivity(), result);
				}
			}

			@Override
			public void onFailed(String result) {
				Utils.showToast(getActivity(), result);
			}
		});
	}

	/**
	 * Draws one row per student, sorted by last name, and rebuilds jsonArray with one export
	 * record per row.
	 */
	private void setData(final ArrayList<Student> listOfStudents) {

		jsonArray = new JSONArray();
		linearLayout.removeAllViews();
		if (listOfStudents.size() > 0) {
			// The sort reorders the passed list in place, so row tags below index the sorted
			// order.
			Collections.sort(listOfStudents, new Comparator<Student>() {
				public int compare(Student v1, Student v2) {
					return v1.getLast_Name().compareTo(v2.getLast_Name());
				}
			});

			LayoutInflater inflater = LayoutInflater.from(getActivity());

			for (int i = 0; i < listOfStudents.size(); i++) {
				View view_row = inflater.inflate(R.layout.rowstudentgroup,linearLayout, false);


				final Student student = listOfStudents.get(i);
				// The tag is the row's index in the passed list, used by the click handler to find
				// its student.
				view_row.setTag(i);
				TextView studentname = (TextView) view_row
						.findViewById(R.id.tvstudentname);
				TextView tvClassroom = (TextView) view_row.findViewById(R.id.tvclassroom);
				final CheckBox chkBox = (CheckBox) view_row.findViewById(R.id.chkbox);
				String strstudentname = getText(student.getFrist_Name()) + " "
						+ getText(student.getMiddle_Name()) + " " + getText(student.getLast_Name());
				studentname.setText(strstudentname);
				tvClassroom.setText(getTextDesk(student.getClassroom_Name()));
				chkBox.setTag(i);

				chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// The checkbox tag holds the same index, and the flag is set on the shared
						// Student object that the delete button later reads.
						int getPosition = (Integer) chkBox.getTag();

						Student s = listOfStudents.get(getPosition);

						s.setIsChecked(isChecked);
					}
				});

				view_row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						int position = (Integer) arg0.getTag();

						Student item = listOfStudents.get(position);
						((MainActivity) getActivity()).studentId = item
								.getStudent_Identifier();
						StudentDashboardFragment detailFragment;

						Bundle bundle = new Bundle();
						bundle.putString("student_id",
								item.getStudent_Identifier());
						bundle.putString("student_name",
								item.getFrist_Name() + " "
										+ item.getLast_Name());
						bundle.putString("classid",
								item.getClassroom_Identifier());
						bundle.putString("School_Generated_Id",
								item.getSchoolGeneratedId());

						detailFragment = StudentDashboardFragment
								.getInstance(bundle);
						// The dashboard fragment is handed to mCommitCallback to be shown.
						mCommitCallback
								.onFragmentCommit(detailFragment, true);
					}
				});

				linearLayout.addView(view_row);

				try {
					JSONObject obb = new JSONObject();
					obb.put("Student", strstudentname);
					obb.put("Classroom", student.getClassroom_Name());
					// Each export record takes the group name from the dropdown text at the time
					// the rows are drawn.
					obb.put("Group", spSchoolGroup.getText().toString());
					jsonArray.put(obb);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
	}
}
