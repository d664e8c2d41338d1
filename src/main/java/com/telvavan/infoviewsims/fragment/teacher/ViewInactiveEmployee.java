/*
 * Loads the school's inactive teachers and staff from a GET endpoint and shows them as tappable
 * rows filtered by three radio buttons. The success handler keeps only records whose Status is
 * "inactive" and tags each one as "Teacher" or "Staff". Each record is put into the combined list
 * and into one of the per-role lists, and the lists share the same map objects. setData rebuilds
 * the row container from whichever list is selected, sorted by last name. Tapping a row opens
 * UpdateStaff or UpdateTeacher with that row's map.
 */
package com.telvavan.infoviewsims.fragment.teacher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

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

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewInactiveEmployee extends BaseFragment {
	/**
	 * The three buttons act as one group: each click handler unchecks the other two itself before
	 * rendering its own list.
	 */
	private RadioButton rbTeacher, rbStaff, rbBoth;
	private LinearLayout linearLayout;
	private UserPreference pref;
	/**
	 * Holds every kept record, teachers first, then staff; the same map instances also sit in
	 * listOfTeacher or listOfStaff.
	 */
	private ArrayList<HashMap<String, String>> listOfEmployee = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> listOfTeacher = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> listOfStaff = new ArrayList<HashMap<String, String>>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.viewinactiveemployee, container, false);
		pref = new UserPreference(getActivity());
		initUI(view);
		setTitle(getString(R.string.view_inactive_employees));
		// Must run after initUI, because the success handler writes to rbBoth and linearLayout.
		getEmployee();
		return view;
	}

	private void initUI(View view) {
		linearLayout = (LinearLayout) view.findViewById(R.id.llayout);
		rbTeacher = (RadioButton) view.findViewById(R.id.rbteacher);
		rbStaff = (RadioButton) view.findViewById(R.id.rbstaff);
		rbBoth = (RadioButton) view.findViewById(R.id.rbboth);
		// A click re-renders only when the button ends up checked; otherwise the rows already
		// shown stay as they are.
		rbBoth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				rbStaff.setChecked(false);
				rbTeacher.setChecked(false);
				if (rbBoth.isChecked()) {
					setData(listOfEmployee);
				}
			}
		});
		rbTeacher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				rbStaff.setChecked(false);
				rbBoth.setChecked(false);
				if (rbTeacher.isChecked()) {
					setData(listOfTeacher);
				}
			}
		});
		rbStaff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				rbBoth.setChecked(false);
				rbTeacher.setChecked(false);
				if (rbStaff.isChecked()) {
					setData(listOfStaff);
				}
			}
		});

	}

	private void getEmployee() {
		// Clearing first means a repeated fetch replaces the lists instead of appending
		// duplicates.
		listOfEmployee.clear();
		listOfStaff.clear();
		listOfTeacher.clear();
		HashMap map = new HashMap<>();
		map.put("url", Constant.URL + "school/employees?school_id=" + pref.getSchoolId() + "&status=inactive");
		new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					// An empty response object shows the failure toast, and the lists stay empty,
					// so nothing is rendered below.
					if (jsonObject.length() > 0) {
						JSONArray teacherArray = jsonObject.optJSONArray("Teachers");
						JSONArray staffArray = jsonObject.optJSONArray("Staff");
						// optJSONArray gives null when "Teachers" or "Staff" is absent; that
						// array is then skipped and the other one is still shown.
						for (int i = 0; teacherArray != null && i < teacherArray.length(); i++) {
							HashMap<String, String> hash = new HashMap<>();
							JSONObject obj = teacherArray.getJSONObject(i);
							// Each getString throws JSONException if its key is absent; that jumps
							// to the catch, skipping the size check, so no rows are rendered even
							// though earlier records are already in the lists.
							if (obj.getString("Status").equalsIgnoreCase("inactive")) {
								hash.put("Person_Identifier", obj.getString("Person_Identifier"));
								hash.put("Frist_Name", obj.getString("Frist_Name"));
								hash.put("Middle_Name", obj.getString("Middle_Name"));
								hash.put("Last_Name", obj.getString("Last_Name"));
								hash.put("Mobile_Phone_Number_1", obj.getString("Mobile_Phone_Number_1"));
								hash.put("Email_Address_1", obj.getString("Email_Address_1"));
								hash.put("Teacher_Identifier", obj.getString("Teacher_Identifier"));
								hash.put("Role_Name", obj.getString("Role_Name"));
								hash.put("Status", obj.getString("Status"));
								// This tag, not the source array, is what the row click later
								// reads to choose the update screen.
								hash.put("Staff_Teacher", "Teacher");
								listOfEmployee.add(hash);
								listOfTeacher.add(hash);
							}
						}
						for (int i = 0; staffArray != null && i < staffArray.length(); i++) {
							HashMap<String, String> hash = new HashMap<>();
							JSONObject obj = staffArray.getJSONObject(i);
							if (obj.getString("Status").equalsIgnoreCase("inactive")) {
								hash.put("Person_Identifier", obj.getString("Person_Identifier"));
								hash.put("Frist_Name", obj.getString("Frist_Name"));
								hash.put("Middle_Name", obj.getString("Middle_Name"));
								hash.put("Last_Name", obj.getString("Last_Name"));
								hash.put("Mobile_Phone_Number_1", obj.getString("Mobile_Phone_Number_1"));
								hash.put("Email_Address_1", obj.getString("Email_Address_1"));
								hash.put("Staff_Identifier", obj.getString("Staff_Identifier"));
								hash.put("Role_Name", obj.getString("Role_Name"));
								hash.put("Status", obj.getString("Status"));
								hash.put("Staff_Teacher", "Staff");
								listOfEmployee.add(hash);
								listOfStaff.add(hash);
							}
						}
					} else {
						Utils.showToast(getActivity(), getString(R.string.fail_record));
					}
					// With no kept records, rbBoth is not checked and the container is left
					// untouched.
					if (listOfEmployee.size() > 0) {
						rbBoth.setChecked(true);
						setData(listOfEmployee);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Utils.showToast(getActivity(), getString(R.string.fail_record));
				}
			}

			@Override
			public void onFailed(String error) {
			}
		});
	}

	/**
	 * Empties the container and returns at once for an empty list; otherwise sorts the passed list
	 * in place (so the field list itself is reordered) and inflates one row per entry.
	 */
	private void setData(final ArrayList<HashMap<String, String>> list) {
		linearLayout.removeAllViews();
		if (list.size() == 0) {
			return;
		}
		Collections.sort(list, new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
				// String.compareTo is case-sensitive: "Brown" sorts before "adams" because 'B'
				// (66) is less than 'a' (97).
				return lhs.get("Last_Name").compareTo(rhs.get("Last_Name"));
			}
		});
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		for (int i = 0; i < list.size(); i++) {
			final View view = inflater.inflate(R.layout.rowinactiveemployee, linearLayout, false);
			// The tag is the row's position in the sorted list, which the click handler uses to
			// fetch the same map back.
			view.setTag(i);
			HashMap<String, String> map = list.get(i);
			TextView tvName = (TextView) view.findViewById(R.id.tvemployeename);
			TextView tvContact = (TextView) view.findViewById(R.id.tvcontactnumber);
			TextView tvRole = (TextView) view.findViewById(R.id.tvrole);

			// Name is shown as last, first, then the middle name passed through getText.
			tvName.setText(map.get("Last_Name") + " " + map.get("Frist_Name") + " " + getText(map.get("Middle_Name")));
			tvContact.setText(getTextDesk(map.get("Mobile_Phone_Number_1")));
			tvRole.setText(getTextDesk(map.get("Role_Name")));

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int pos = (Integer) view.getTag();
					HashMap<String, String> map = list.get(pos);
					// Any tag other than "Staff" opens UpdateTeacher; the fragment receives the
					// row's map object itself through its map field.
					if (map.get("Staff_Teacher").equalsIgnoreCase("Staff")) {
						UpdateStaff fragment = new UpdateStaff();
						fragment.map = map;
						mCommitCallback.onFragmentCommit(fragment, true);
					} else {
						UpdateTeacher fragment = new UpdateTeacher();
						fragment.map = map;
						mCommitCallback.onFragmentCommit(fragment, true);
					}
				}
			});

			linearLayout.addView(view);
		}

	}
}
