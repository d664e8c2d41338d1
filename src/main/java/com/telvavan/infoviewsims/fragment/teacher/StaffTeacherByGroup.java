/*
 * Shows the staff or teacher members of one school group and lets the user remove checked members
 * from it. Groups are read from a cached JSON string in preferences into two lists, each headed by
 * a placeholder so that spinner position and list index line up. Picking a type fills the group
 * spinner, and picking a group fetches its members over HTTP into listOfData. setData draws one
 * row per map, and the checkboxes, the remove button and the name sort all work on those same
 * maps. A successful removal reloads the members with getData.
 */
package com.telvavan.infoviewsims.fragment.teacher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.restapi.ParseController.AsyncTaskCompleteListener;
import com.telvavan.infoviewsims.restapi.ParseController.HttpMethod;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StaffTeacherByGroup extends BaseFragment {
	private Spinner spnGroup, spnGroupType;
	private LinearLayout llayout;
	private String[] strGroup, strGroupType;
	private Button btnRemove;
	private UserPreference pref;
	/**
	 * Members of the selected group, one map per row; the "isChecked" value, "true" or "false",
	 * holds each row's checkbox state so it survives redraws and sorting.
	 */
	private ArrayList<HashMap<String, String>> listOfData = new ArrayList<HashMap<String, String>>();
	/**
	 * Teacher and staff groups from the cache, each list with a placeholder at index 0 that stands
	 * for the spinner's hint item.
	 */
	private ArrayList<HashMap<String, String>> listOfTeacher = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> listOfStaff = new ArrayList<HashMap<String, String>>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.staffteacherbygroup, container, false);
		pref = new UserPreference(getActivity());
		// set title
		setTitle(getString(R.string.staffteacherbygroup));
		// init ui
		initUI(view);
		// get school group
		getSchoolGroup();
		return view;
	}

	private void initUI(View view) {
		// Initiate the view
		spnGroup = (Spinner) view.findViewById(R.id.spngroup);
		spnGroupType = (Spinner) view.findViewById(R.id.spngrouptype);
		strGroup = getResources().getStringArray(R.array.selectgroup);
		spnGroup.setAdapter(spinnerAdap(strGroup));
		btnRemove = (Button) view.findViewById(R.id.btnremove);
		llayout = (LinearLayout) view.findViewById(R.id.llayout);

		// set group type
		String[] grouptype = getResources()
				.getStringArray(R.array.grouptype);
		// Only the first three entries are used: index 0 is the hint, 1 the teacher type and 2 the
		// staff type, as remove and getData treat them.
		strGroupType = new String[3];
		strGroupType[0] = grouptype[0];
		strGroupType[1] = grouptype[1];
		strGroupType[2] = grouptype[2];
		spnGroupType.setAdapter(spinnerAdap(strGroupType));
		spnGroupType
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0,
							View arg1, int arg2, long arg3) {
						// Position 0 is the hint, so it resets the group spinner to its default
						// entries instead of loading groups. The type match here uses the staff
						// and teacher strings, while the other methods compare against
						// strGroupType, so both must hold the same text.
						if (arg2 > 0) {
							String selectedType = spnGroupType
									.getSelectedItem().toString();
							if (selectedType
									.equalsIgnoreCase(getString(R.string.staff))) {
								setSchoolGroup(listOfStaff);
							} else if (selectedType
									.equalsIgnoreCase(getString(R.string.teacher))) {
								setSchoolGroup(listOfTeacher);
							}
						} else {
							spnGroup.setAdapter(spinnerAdap(getResources()
									.getStringArray(R.array.selectgroup)));
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});
		btnRemove.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (pref.getPERMISSION_REMOVESTAFFTEACHERGROUP()) {
					if (listOfData.size() > 0) {
						ArrayList<HashMap<String, String>> listOfRemoveData = new ArrayList<HashMap<String, String>>();
						for (int i = 0; i < listOfData.size(); i++) {
							HashMap<String, String> map = listOfData.get(i);
							// Only rows whose checkbox was ticked go into the request; if none
							// are, nothing is sent.
							if ((map.get("isChecked")).equals("true")) {
								listOfRemoveData.add(map);
							}
						}
						if (listOfRemoveData.size() > 0) {
							// call API
							remove(listOfRemoveData);
						}
					}
				} else {
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				}

			}

		});
		view.findViewById(R.id.stbg_name).setOnClickListener(sortListner);

	}

	/**
	 * Posts the chosen members' identifiers with the current group as the source. The group
	 * identifier comes from the list at the group spinner's position, which lines up because index
	 * 0 of each list is the placeholder matching the hint. Identifiers are sent as integers, so a
	 * non-numeric identifier throws and ends in the outer catch's error alert.
	 */
	private void remove(ArrayList<HashMap<String, String>> listOfData) {
		try {
			// build the remove request body in json format
			JSONObject jObj = new JSONObject();
			JSONArray jArray = new JSONArray();
			if (spnGroupType.getSelectedItem().toString()
					.equals(strGroupType[2])) {
				jObj.put("From_Group_Type", "Staff");
				jObj.put("From_School_Group_Identifier",
						listOfStaff
								.get(spnGroup.getSelectedItemPosition())
								.get("School_Group_Identifier"));
				for (HashMap<String, String> map : listOfData) {
					if ((map.get("isChecked")).equals("true")) {
						jArray.put(Integer.parseInt(map
								.get("Staff_Identifier")));
					}
				}
				if (jArray.length() == 0) {
					Utils.showToast(getActivity(), getString(R.string.select_onestaff));
					return;
				}
			} else if (spnGroupType.getSelectedItem().toString()
					.equals(strGroupType[1])) {
				jObj.put("From_Group_Type", "Teacher");
				jObj.put("From_School_Group_Identifier",
						listOfTeacher
								.get(spnGroup.getSelectedItemPosition())
								.get("School_Group_Identifier"));
				for (HashMap<String, String> map : listOfData) {
					if ((map.get("isChecked")).equals("true")) {
						jArray.put(Integer.parseInt(map
								.get("Teacher_Identifier")));
					}
				}
				if (jArray.length() == 0) {
					Utils.showToast(getActivity(), getString(R.string.select_oneteacher));
					return;
				}
			}
			// Added after the type branch so both types share the member array and the creator
			// fields.
			jObj.put("Member_Identifier", jArray);
			jObj.put("Created_By", pref.getName());
			jObj.put("Created_Datetime", Utils.getCurrentTimeAndDate());
			Map<String, String> params = new HashMap<String, String>();
			params.put("url", Constant.URL + "school/move_member_from_group");
			params.put("body", jObj.toString());
			new ParseController(getActivity(),
					ParseController.HttpMethod.POST, params, true, getString(R.string.loading),
					new AsyncTaskCompleteListener() {

						@Override
						public void onSuccess(String result) {
							try {
								JSONObject object = new JSONObject(result);
								// Only a reply carrying a message counts as done; then the rows
								// are cleared and reloaded so removed members disappear. A reply
								// without it leaves the list as it was.
								if (object.has("message")) {
									Utils.showToast(getActivity(), object.getString("message"));
									listOfData.clear();
									llayout.removeAllViews();
									getData();
								}
							} catch (Exception e) {
								displayErrorAlert(result);
								e.printStackTrace();
							}
						}

						@Override
						public void onFailed(String result) {
							displayErrorAlert(result);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			displayErrorAlert(e.toString());
		}
	}

	/**
	 * If the cached string is not valid JSON, the outer catch leaves both lists empty without
	 * placeholders, and setSchoolGroup then falls back to the default group entries.
	 */
	private void getSchoolGroup() {
		listOfTeacher.clear();
		listOfStaff.clear();
		try {
			// Groups come from the cached JSON in preferences, not from the network. An entry with
			// a missing field is skipped.
			JSONArray jArray = new JSONArray(pref.getGroupCache());
			if (jArray.length() > 0) {
				for (int i = 0; i < jArray.length(); i++) {
					try {
					HashMap<String, String> map = new HashMap<String, String>();
					JSONObject object = jArray.getJSONObject(i);
					map.put("School_Group_Identifier",
							object.getString("School_Group_Identifier"));
					map.put("Group_Name", object.getString("Group_Name"));
					map.put("Group_Type", object.getString("Group_Type"));
					map.put("Group_Description",
							object.getString("Group_Description"));
					// add staff group to listOfStaff
					if (map.get("Group_Type").equalsIgnoreCase(strGroupType[2])) {
						listOfStaff.add(map);
					}
					// add teacher group to listOfTeacher
					else if (map.get("Group_Type").equalsIgnoreCase(
							strGroupType[1])) {
						listOfTeacher.add(map);
					}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				Utils.showToast(getActivity(), getString(R.string.fail_group));
			}
			// placeholder entry matching the spinner's hint item at position 0
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("School_Group_Identifier", "0");
			map.put("Group_Name", "");
			map.put("Group_Type", "");
			map.put("Group_Description", "");
			// The same placeholder map is inserted at index 0 of both lists.
			listOfStaff.add(0, map);
			listOfTeacher.add(0, map);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the group spinner from one type's list. The placeholder is removed before the names
	 * are gathered and a fresh one is re-added afterwards, so index i of the list matches spinner
	 * position i. For example, groups A and B give the list [placeholder, A, B] and the spinner
	 * [hint, A, B], and position 2 selects B. Since this runs on every type change, removing first
	 * keeps placeholders from piling up.
	 */
	private void setSchoolGroup(ArrayList<HashMap<String, String>> listofgroup) {
		if (listofgroup.size() == 0) {
			spnGroup.setAdapter(spinnerAdap(strGroup));
		} else {
			listofgroup.remove(0);
			List<String> listSpinner = new ArrayList<String>();
			for (HashMap<String, String> map : listofgroup) {
				listSpinner.add(map.get("Group_Name"));
			}
			listSpinner.add(0, strGroup[0]);
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("School_Group_Identifier", "0");
			map.put("Group_Name", "");
			map.put("Group_Type", "");
			map.put("Group_Description", "");
			listofgroup.add(0, map);
			spnGroup.setAdapter(spinnerAdap2(listSpinner));
			spnGroup.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// A real group loads its members only when a type is also chosen; the hint
					// clears the rows.
					if (arg2 > 0) {
						if (spnGroupType.getSelectedItemPosition() > 0) {
							getData();
						}
					} else {
						listOfData.clear();
						llayout.removeAllViews();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});
		}
	}

	/**
	 * Looks up the group identifier at the spinner's position in the list for the selected type,
	 * then fetches its members. Rows are cleared before the request so old members are not shown
	 * while it runs.
	 */
	private void getData() {
		Map<String, String> params = new HashMap<String, String>();
		String url = "";
		String groupId = "";
		if (spnGroupType.getSelectedItem().toString()
				.equalsIgnoreCase(strGroupType[2])) {
			groupId = listOfStaff.get(spnGroup.getSelectedItemPosition())
					.get("School_Group_Identifier");
		} else if (spnGroupType.getSelectedItem().toString()
				.equalsIgnoreCase(strGroupType[1])) {
			groupId = listOfTeacher.get(spnGroup.getSelectedItemPosition())
					.get("School_Group_Identifier");
		}
		// If neither type matches, groupId stays empty and the request is still sent.
		url = Constant.URL + "school/groups?group_id=" + groupId;
		params.put("url", url);
		listOfData.clear();
		llayout.removeAllViews();
		new ParseController(getActivity(), HttpMethod.GET, params, true, getString(R.string.loading),
				new AsyncTaskCompleteListener() {

					@Override
					public void onSuccess(String result) {
						try {
							JSONObject jObject = new JSONObject(result);
							// The reply is read as staff if it has a Staff key, otherwise as
							// teachers; each row starts unchecked. A missing field in any entry
							// throws, so the error alert appears and setData is skipped even for
							// entries already parsed.
							if (jObject.has("Staff")) {
								JSONArray jArray = jObject.getJSONArray("Staff");
								if (jArray.length() > 0) {
									for (int i = 0; i < jArray.length(); i++) {
										HashMap<String, String> map = new HashMap<String, String>();
										JSONObject object = jArray
												.getJSONObject(i);
										map.put("Staff_Identifier",
												object.getString("Staff_Identifier"));
										map.put("Frist_Name", object.getString("Frist_Name"));
										map.put("Middle_Name", object.getString("Middle_Name"));
										map.put("Last_Name", object.getString("Last_Name"));
										map.put("isChecked", "false");
										listOfData.add(map);
									}
								} else {
									Utils.showToast(getActivity(),
											getString(R.string.no_staff_group));
								}
							} else if (jObject.has("Teachers")) {
								JSONArray jArray = jObject
										.getJSONArray("Teachers");
								if (jArray.length() > 0) {
									for (int i = 0; i < jArray.length(); i++) {
										HashMap<String, String> map = new HashMap<String, String>();
										JSONObject object = jArray
												.getJSONObject(i);
										map.put("Teacher_Identifier",
												object.getString("Teacher_Identifier"));
										map.put("Frist_Name", object.getString("Frist_Name"));
										map.put("Middle_Name", object.getString("Middle_Name"));
										map.put("Last_Name", object.getString("Last_Name"));
										map.put("isChecked", "false");
										listOfData.add(map);
									}
								} else {
									Utils.showToast(getActivity(),
											getString(R.string.no_teacher_group));
								}
							}
							if (listOfData.size() > 0) {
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

	/**
	 * Rebuilds every row from listOfData, tagging each row and its checkbox with its index so the
	 * listeners find the right map after sorting or reloading.
	 */
	private void setData() {
		llayout.removeAllViews();
		LayoutInflater mInflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < listOfData.size(); i++) {
			final View view = mInflater.inflate(R.layout.rowstaffteacherbygroup, llayout, false);
			HashMap<String, String> map = listOfData.get(i);
			view.setTag(i);
			final CheckBox chk = (CheckBox) view.findViewById(R.id.checkbox);
			TextView tv = (TextView) view.findViewById(R.id.tvname);
			// The checkbox state is set before its listener is attached, so restoring it does not
			// fire the listener.
			if (map.get("isChecked").equals("true")) {
				chk.setChecked(true);
			} else {
				chk.setChecked(false);
			}
			// set name
			tv.setText(map.get("Frist_Name") + " "
					+ getText(map.get("Middle_Name")) + " "
					+ map.get("Last_Name"));
			chk.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton arg0,
						boolean arg1) {
					// The tag is set further down, after this listener is attached, but before any
					// tap can reach it.
					int pos = (Integer) chk.getTag();
					HashMap<String, String> map = listOfData.get(pos);
					if (arg1) {
						map.put("isChecked", "true");
					} else {
						map.put("isChecked", "false");
					}
					listOfData.set(pos, map);
				}
			});
			// Tapping a row opens the staff or teacher edit screen, chosen by which identifier key
			// the map holds, and hands it the map itself.
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					int i = (Integer) view.getTag();
					HashMap<String, String> map = listOfData.get(i);
					if (map.containsKey("Staff_Identifier")) {
						UpdateStaff fragment = new UpdateStaff();
						fragment.map = map;
						mCommitCallback.onFragmentCommit(fragment, true);
					} else if (map.containsKey("Teacher_Identifier")) {
						UpdateTeacher fragment = new UpdateTeacher();
						fragment.map = map;
						mCommitCallback.onFragmentCommit(fragment, true);
					}
				}
			});
			chk.setTag(i);
			llayout.addView(view);
		}
	}
	
	/**
	 * Sort direction for the next name sort; it flips after each sort so repeated taps alternate.
	 */
	private boolean asc_desc = true;
	
	private OnClickListener sortListner = new OnClickListener() {

		@Override
		public void onClick(View paramView) {
			// With no rows it returns before flipping the direction. Sorting moves the maps along
			// with their isChecked values, and setData re-tags the rows so indexes match the new
			// order.
			if (listOfData != null) {
				if (listOfData.size() == 0) {
					return;
				}
				sortStringData("Last_Name");
			}
			asc_desc = !asc_desc;
			setData();
		}
	};
	
	/**
	 * Sorts listOfData in place by one field, passing the current direction flag to
	 * Utils.sortString for each comparison.
	 */
	private void sortStringData(
			final String strField) {
		Collections.sort(listOfData, new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> emp1,
					HashMap<String, String> emp2) {
				return Utils.sortString(emp1.get(strField),
						emp2.get(strField), asc_desc);
			}
		});
	}

}
