/*
 * Lets the user move checked staff or teacher members from one school group to another. When the
 * view is created, the cached group list from preferences is parsed, and every group whose type is
 * not "Student" is kept. Picking a group type filters those groups into listOfStaffTeacherGroup,
 * which feeds both group spinners. Picking a source group fetches its members over GET and draws
 * one toggle row per member, and each toggle writes "true" or "false" into that member's isChecked
 * entry. Submit checks the spinners and POSTs the checked identifiers. Spinner positions are used
 * directly as indices into listOfStaffTeacherGroup, so setGroupSpinner must have run before a
 * source is picked or a move is built.
 */
package com.telvavan.infoviewsims.fragment.teacher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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

public class MoveStaffTeacherGroup extends BaseFragment {
	
	private UserPreference pref;
	
	private Spinner spnGroupType;
	private Spinner spnGroupFrom;
	private Spinner spnGroupTo;
	private Button btnSubmit;
	/**
	 * Element 0 of each array is the hint shown at spinner position 0, and the same text is shown
	 * as a toast when that hint is still selected on submit.
	 */
	private String[] strGroupType;
	private String[] strGroupFrom;
	private String[] strGroupTo;
	private CheckBox chkAll;
	private TextView tvTotalSelected;
	private LinearLayout llitems;
	
	/**
	 * Filled once from the cache in onCreateView. The type filters read it but never change it.
	 */
	private ArrayList<HashMap<String, String>> listOfGroup = new ArrayList<HashMap<String,String>>();
	/**
	 * Holds the members of the selected source group, and each entry always has an isChecked
	 * string. An entry's index equals the tag given to its row toggle in setData.
	 */
	private ArrayList<HashMap<String, String>> listOfGroupMembers = new ArrayList<HashMap<String,String>>();
	/**
	 * After setGroupSpinner this starts with a blank placeholder, so spinner position n maps to
	 * entry n in both spinners.
	 */
	private ArrayList<HashMap<String, String>> listOfStaffTeacherGroup = new ArrayList<HashMap<String,String>>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.movestaffteachergroup, container, false);
		setTitle(getString(R.string.movestaffteachergroup));
		pref = new UserPreference(getActivity());
		// getGroup only uses pref and listOfGroup, so it can run before initUI has found any
		// views.
		getGroup();
		initUI(view);
		return view;
	}
	
	private void initUI(View view) {
		spnGroupType = (Spinner) view.findViewById(R.id.spngrouptype);
		spnGroupFrom = (Spinner) view.findViewById(R.id.spgroupfrom);
		spnGroupTo = (Spinner) view.findViewById(R.id.spgroupto);
		btnSubmit = (Button) view.findViewById(R.id.btnsubmit);
		chkAll = (CheckBox) view.findViewById(R.id.chkselectall);
		tvTotalSelected = (TextView) view.findViewById(R.id.tvtotalselected);
		// The select-all box stays hidden, but setData still reads its checked state to decide
		// whether rows are enabled.
		chkAll.setVisibility(View.GONE);
		llitems = (LinearLayout) view.findViewById(R.id.llitems);
		strGroupType = getResources().getStringArray(R.array.grouptype);
		strGroupFrom = getResources().getStringArray(R.array.groupfrom);
		strGroupTo = getResources().getStringArray(R.array.groupto);
		spnGroupType.setAdapter(spinnerAdap(strGroupType));
		spnGroupFrom.setAdapter(spinnerAdap(strGroupFrom));
		spnGroupTo.setAdapter(spinnerAdap(strGroupTo));
		// Position 0 is the hint, which clears the members and rows and restores hint-only
		// spinners. Position 1 filters for teacher groups and position 2 for staff groups.
		spnGroupType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The selected label is itself the filter value. It is compared case-insensitively
				// with Group_Type here and case-sensitively with "Staff" and "Teacher" in move.
				String strGroupType = spnGroupType.getSelectedItem().toString();
				if(position == 0) {
					listOfGroupMembers.clear();
					llitems.removeAllViews();
					spnGroupFrom.setAdapter(spinnerAdap(strGroupFrom));
					spnGroupTo.setAdapter(spinnerAdap(strGroupTo));
				} else if(position == 1) {
					llitems.removeAllViews();
					getTeacherGroup(strGroupType);
				} else if(position == 2) {
					llitems.removeAllViews();
					getStaffGroup(strGroupType);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A source and target are both required. Comparing positions is enough to detect
				// the same group, because both spinners list the same sorted names after one hint.
				// If no members have been loaded, the click does nothing.
				if(spnGroupFrom.getSelectedItemPosition() == 0) {
					Utils.showToast(getActivity(), strGroupFrom[0]);
				} else if(spnGroupTo.getSelectedItemPosition() == 0) {
					Utils.showToast(getActivity(), strGroupTo[0]);
				} else if (spnGroupFrom.getSelectedItemPosition() == spnGroupTo.getSelectedItemPosition()){
					Utils.showToast(getActivity(), getString(R.string.group_fromto));
				} else if(listOfGroupMembers.size() > 0) {
					move(listOfGroupMembers);
				}
			}
		});
	}
	
	/**
	 * Copies the four group fields of each matching cached group into a new map. For example, a
	 * cache holding Staff, Teacher and Staff groups, filtered with "staff", yields two entries. An
	 * empty cache list shows fail_group and then also no_staff_group.
	 */
	private void getStaffGroup(String groupType) {
		listOfStaffTeacherGroup.clear();
		if(listOfGroup.size() > 0) {
			for(int i = 0; i < listOfGroup.size(); i++) {
				HashMap<String, String> hash =  listOfGroup.get(i);
				HashMap<String, String> map = new HashMap<String, String>();
				// getGroup stores Group_Type for every entry it keeps, so this get does not return
				// null.
				if(hash.get("Group_Type").equalsIgnoreCase(groupType)) {
					map.put("School_Group_Identifier", hash.get("School_Group_Identifier"));
					map.put("Group_Name", hash.get("Group_Name"));
					map.put("Group_Type", hash.get("Group_Type"));
					map.put("Group_Description", hash.get("Group_Description"));
					listOfStaffTeacherGroup.add(map);
				}
			}
		} else {
			Utils.showToast(getActivity(), getString(R.string.fail_group));
		}
		if(listOfStaffTeacherGroup.size() > 0) {
			setGroupSpinner();
		} else {
			// With no matches, both spinners go back to hint-only adapters, so groups from the
			// previous type can no longer be picked.
			spnGroupFrom.setAdapter(spinnerAdap(strGroupFrom));
			spnGroupTo.setAdapter(spinnerAdap(strGroupTo));
			Utils.showToast(getActivity(), getString(R.string.no_staff_group));
		}
	}
	
	/**
	 * Same filtering as getStaffGroup. Only the toast for an empty result differs.
	 */
	private void getTeacherGroup(String groupType) {
		listOfStaffTeacherGroup.clear();
		if(listOfGroup.size() > 0) {
			for(int i = 0; i < listOfGroup.size(); i++) {
				HashMap<String, String> hash =  listOfGroup.get(i);
				HashMap<String, String> map = new HashMap<String, String>();
				if(hash.get("Group_Type").equalsIgnoreCase(groupType)) {
					map.put("School_Group_Identifier", hash.get("School_Group_Identifier"));
					map.put("Group_Name", hash.get("Group_Name"));
					map.put("Group_Type", hash.get("Group_Type"));
					map.put("Group_Description", hash.get("Group_Description"));
					listOfStaffTeacherGroup.add(map);
				}
			}
		} else {
			Utils.showToast(getActivity(), getString(R.string.fail_group));
		}
		if(listOfStaffTeacherGroup.size() > 0) {
			setGroupSpinner();
		} else {
			spnGroupFrom.setAdapter(spinnerAdap(strGroupFrom));
			spnGroupTo.setAdapter(spinnerAdap(strGroupTo));
			Utils.showToast(getActivity(), getString(R.string.no_teacher_group));
		}
	}
	
	private void setGroupSpinner() {
		// String.compareTo orders names case-sensitively, so uppercase initials sort before
		// lowercase ones.
		Collections.sort(listOfStaffTeacherGroup, new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
				return lhs.get("Group_Name").compareTo(rhs.get("Group_Name"));
			}
		});
		// Names are collected before the placeholder is inserted, so its empty name never appears
		// in either spinner. For example, groups "B" and "A" become the list [blank, A, B] and the
		// spinner [hint, A, B], so position 2 selects B.
		List<String> list = new ArrayList<String>();
		for(HashMap<String, String> listmap : listOfStaffTeacherGroup) {
			String strGroupName =  listmap.get("Group_Name");
			list.add(strGroupName);
		}
		// Placeholder entry so list indices line up with the spinners' hint item at position 0
		HashMap<String, String> listmap = new HashMap<String, String>();
		listmap.put("School_Group_Identifier", "");
		listmap.put("Group_Name", "");
		listmap.put("Group_Type", "");
		listmap.put("Group_Description", "");
		listOfStaffTeacherGroup.add(0,listmap);
		
		// Each spinner gets its own copy, because each one has a different hint at index 0.
		List<String> groupFrom = new ArrayList<String>(list);
		groupFrom.add(0, strGroupFrom[0]);
		List<String> groupTo = new ArrayList<String>(list);
		groupTo.add(0, strGroupTo[0]);
		
		ArrayAdapter<String> dataadapter1 = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, groupFrom);
		dataadapter1.setDropDownViewResource(R.layout.spinner_item);
		spnGroupFrom.setAdapter(dataadapter1);
		
		ArrayAdapter<String> dataadapter2 = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, groupTo);
		dataadapter2.setDropDownViewResource(R.layout.spinner_item);
		spnGroupTo.setAdapter(dataadapter2);
		
		// Only the source spinner loads members, and this listener is installed again on each
		// call. Position 0 is ignored, so selecting the hint leaves the current rows in place.
		spnGroupFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(position != 0) {
					getMembersByGroup();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	/**
	 * Clears the old members and rows, then requests the selected group's members with a loading
	 * message. The reply's "Staff" array is checked first and "Teachers" only if it is absent.
	 * Staff members are keyed by Staff_Identifier and teachers by Teacher_Identifier, which move
	 * reads according to the group type.
	 */
	private void getMembersByGroup() {
		listOfGroupMembers.clear();
		llitems.removeAllViews();
		Map<String, String> map = new HashMap<String, String>();
		// The selected position indexes listOfStaffTeacherGroup directly, and the placeholder at
		// index 0 is never requested because position 0 is ignored.
		String strSchoolGroupId = listOfStaffTeacherGroup.get(spnGroupFrom.getSelectedItemPosition()).get("School_Group_Identifier");
		map.put("url", Constant.URL+"school/groups?group_id="+strSchoolGroupId);
		new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener(){
			
			@Override
			public void onSuccess(String str) {
				try {
					JSONObject json = new JSONObject(str);
					if(json.has("Staff")) {
						JSONArray staff = json.getJSONArray("Staff");
						if(staff.length() > 0) {
							for(int i = 0; i < staff.length(); i++) {
								HashMap<String, String> returnmap = new HashMap<String, String>();
								JSONObject temp = staff.getJSONObject(i);
								returnmap.put("Staff_Identifier", temp.getString("Staff_Identifier"));
								returnmap.put("Frist_Name", temp.getString("Frist_Name"));
								returnmap.put("Middle_Name", temp.getString("Middle_Name"));
								returnmap.put("Last_Name", temp.getString("Last_Name"));
								// Every member starts unchecked, which totalCheckedStudents and
								// move rely on when they read isChecked.
								returnmap.put("isChecked", "false");
								listOfGroupMembers.add(returnmap);
							}
						} else {
							Utils.showToast(getActivity(), getString(R.string.fail_staffgroup));
						}
					} else if(json.has("Teachers")) {
						JSONArray teacher = json.getJSONArray("Teachers");
						if(teacher.length() > 0) {
							for(int i = 0; i < teacher.length(); i++) {
								HashMap<String, String> returnmap = new HashMap<String, String>();
								JSONObject temp = teacher.getJSONObject(i);
								returnmap.put("Teacher_Identifier", temp.getString("Teacher_Identifier"));
								returnmap.put("Frist_Name", temp.getString("Frist_Name"));
								returnmap.put("Middle_Name", temp.getString("Middle_Name"));
								returnmap.put("Last_Name", temp.getString("Last_Name"));
								returnmap.put("isChecked", "false");
								listOfGroupMembers.add(returnmap);
							}
						} else {
							Utils.showToast(getActivity(), getString(R.string.fail_teachergroup));
						}
					}
					// If the reply has neither array, nothing is added and no rows are drawn.
					if(listOfGroupMembers.size() > 0) {
						setData();
					}
				} catch(Exception e) {
					e.printStackTrace();
					displayErrorAlert(str);
				}
			}
			
			@Override
			public void onFailed(String message) {
				displayErrorAlert(message);
			}
		});
	}
	
	/**
	 * Rebuilds one row per member. Each row shows the first and last name only, and its toggle is
	 * tagged with the member's list index.
	 */
	private void setData() {
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		llitems.removeAllViews();
		for(int i = 0 ; i < listOfGroupMembers.size() ; i++) {
			HashMap<String, String> map = listOfGroupMembers.get(i);
			View view = inflater.inflate(R.layout.rowmovestudent, llitems, false);
			TextView tvclassroomname = (TextView) view.findViewById(R.id.tvstudentname);
			final ToggleButton btnItems = (ToggleButton) view.findViewById(R.id.btnitems);
			CheckBox chkClassroom = (CheckBox) view.findViewById(R.id.chkclassroom);
			chkClassroom.setVisibility(View.INVISIBLE);
			String strname = map.get("Frist_Name") + " "+map.get("Last_Name");
			tvclassroomname.setText(strname);
			btnItems.setTextOff(getString(R.string.select));
			btnItems.setTextOn(getString(R.string.select));
			btnItems.setText(getString(R.string.select));
			
			// The counter is reset to zero on every row, which matches a freshly loaded list where
			// every member is unchecked.
			tvTotalSelected.setText(getString(R.string.total)+": 0");
			
			// The initial state is set before the listener is attached, so building rows never
			// triggers a change callback or a recount.
			if(map.containsKey("isChecked") && map.get("isChecked").equals("true")) {
				btnItems.setChecked(true);
			} else {
				btnItems.setChecked(false);
			}
			btnItems.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					// The tag, set below before the row is added, leads back to the member map, so
					// one listener body serves every row.
					int position = (Integer) button.getTag();
					HashMap<String, String> map = listOfGroupMembers.get(position);
					map.put("isChecked", isChecked+"");
					listOfGroupMembers.set(position, map);
					totalCheckedStudents();
				}
			});
			// While the select-all box is checked, the rows are drawn disabled.
			if(chkAll.isChecked()) {
				btnItems.setEnabled(false);
			} else {
				btnItems.setEnabled(true);
			}
			view.setTag(i);
			btnItems.setTag(i);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((Integer) view.getTag()).intValue();
				}
			});
			llitems.addView(view);
		}
	}
	
	/**
	 * Counts the members whose isChecked is "true". For example, three members with two toggled on
	 * show the total prefix followed by ": 2".
	 */
	private void totalCheckedStudents() {
		int total = 0;
		for(HashMap<String, String> map : listOfGroupMembers) {
			if(map.get("isChecked").equals("true")) {
				total++;
			}
		}
		tvTotalSelected.setText(getString(R.string.total)+": "+total);
	}
	
	private void getGroup() {
		listOfGroup.clear();
		try {
			// The cache must be a JSON array of group objects. Any parse failure is only printed,
			// and groups added before it remain in the list.
			JSONArray main = new JSONArray(pref.getGroupCache());
			if(main.length() > 0) {
				for(int i = 0; i < main.length(); i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					JSONObject json = main.getJSONObject(i);
					String type = json.getString("Group_Type");
					// Student groups are dropped ignoring case, so "student" and "STUDENT" are
					// skipped as well.
					if(!type.equalsIgnoreCase("Student")) {
						map.put("School_Group_Identifier", json.getString("School_Group_Identifier"));
						map.put("Group_Name", json.getString("Group_Name"));
						map.put("Group_Type", json.getString("Group_Type"));
						map.put("Group_Description", json.getString("Group_Description"));
						listOfGroup.add(map);
					}
				}
			} else {
				Utils.showToast(getActivity(), getString(R.string.fail_group));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the move body from the group types, the source and target identifiers (looked up by
	 * spinner position), the checked member identifiers as integers, the user's name and the
	 * current date and time.
	 */
	private void move(ArrayList<HashMap<String, String>> list) {
		try {
			
			JSONObject result = new JSONObject();
			JSONArray temp = new JSONArray();
			if(spnGroupType.getSelectedItem().toString().equals("Staff")) {
				result.put("From_Group_Type", "Staff");
				result.put("From_School_Group_Identifier", listOfStaffTeacherGroup.get(spnGroupFrom.getSelectedItemPosition()).get("School_Group_Identifier"));
				result.put("To_Group_Type", "Staff");
				result.put("To_School_Group_Identifier", listOfStaffTeacherGroup.get(spnGroupTo.getSelectedItemPosition()).get("School_Group_Identifier"));
				
				for(HashMap<String, String> map : list) {
					if(map.get("isChecked").equals("true")) {
						// A non-numeric identifier throws here and ends in the outer catch, so no
						// request is sent and an error is shown.
						temp.put(Integer.parseInt(map.get("Staff_Identifier")));
					}
				}
				// At least one member must be checked, and the method returns before any request
				// is sent.
				if(temp.length() == 0) {
					Utils.showToast(getActivity(), getString(R.string.select_onestaff));
					return;
				}
			} else if(spnGroupType.getSelectedItem().toString().equals("Teacher")) {
				result.put("From_Group_Type", "Teacher");
				result.put("From_School_Group_Identifier", listOfStaffTeacherGroup.get(spnGroupFrom.getSelectedItemPosition()).get("School_Group_Identifier"));
				result.put("To_Group_Type", "Teacher");
				result.put("To_School_Group_Identifier", listOfStaffTeacherGroup.get(spnGroupTo.getSelectedItemPosition()).get("School_Group_Identifier"));
				
				for(HashMap<String, String> map : list) {
					if(map.get("isChecked").equals("true")) {
						// Teacher identifiers are parsed the same way, so a non-numeric value ends
						// in the outer catch.
						temp.put(Integer.parseInt(map.get("Teacher_Identifier")));
					}
				}
				if(temp.length() == 0) {
					Utils.showToast(getActivity(), getString(R.string.select_oneteacher));
					return;
				}
			}
			
			result.put("Member_Identifier", temp);
			result.put("Created_By", pref.getName());
			result.put("Created_Datetime", Utils.getCurrentTimeAndDate());
			
			Map<String, String> map = new HashMap<String, String>();
			map.put("url", Constant.URL+"school/move_member_from_group");
			map.put("body", result.toString());
			new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
				@Override
				public void onSuccess(String json) {
					try {
						JSONObject main = new JSONObject(json);
						// A reply is treated as success only if it contains "message". Then the
						// screen is reset, and setting the source spinner to 0 reaches a listener
						// that ignores that position. A reply without a message leaves the screen
						// unchanged.
						if(main.has("message")) {
							Utils.showToast(getActivity(), main.getString("message"));
							listOfGroupMembers.clear();
							llitems.removeAllViews();
							spnGroupFrom.setSelection(0);
							spnGroupTo.setSelection(0);
							tvTotalSelected.setText(getString(R.string.total)+": 0");
						}
					} catch(Exception e) {
						displayErrorAlert(json);
						e.printStackTrace();
					}
				}
				@Override
				public void onFailed(String message) {
					displayErrorAlert(message);
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
			displayErrorAlert(e.toString());
		}
	}
}
