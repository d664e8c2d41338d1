/*
 * Lists a school's bulk PDF file requests, optionally filtered to one employee, and opens a detail
 * dialog for a tapped row. On creation the employee dropdown is filled from the employee JSON
 * cached in preferences, or from a GET to the employees endpoint when the cache yields nobody. A
 * placeholder sits at position 0 of both the dropdown and listOfEmployees so their positions line
 * up. The submit button calls getData, which fetches the requests, sorts them by request time, and
 * setData inflates one row per item into llayout; each row keeps its list position as a tag, which
 * the click handler uses to hand the item to BulkPdfStatusDialog through a static field.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.BulkPdfStatusDialog;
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

public class BulkPdfStatus extends BaseFragment {
	private LinearLayout llayout;
	private Spinner spEmployee;
	private UserPreference pref;
	/**
	 * Its first entry labels the placeholder at dropdown position 0.
	 */
	private String[] strEmployee;
	/**
	 * After setEmployee, index 0 is the placeholder and the rest are sorted by name; getData
	 * indexes it by spinner position.
	 */
	private ArrayList<HashMap<String, String>> listOfEmployees = new ArrayList<HashMap<String, String>>();
	/**
	 * Request rows in display order; each row view's tag is its index here.
	 */
	private ArrayList<HashMap<String, String>> listOfItems = new ArrayList<HashMap<String, String>>();
	
	public static BulkPdfStatus newInstance(Bundle bundle) {
		BulkPdfStatus fragment = new BulkPdfStatus();
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View aView = inflater.inflate(R.layout.bulkpdfstatus, container, false);
		pref = new UserPreference(getActivity());
		
		// initUI runs first because getEmployee leads to setEmployee, which needs spEmployee and
		// strEmployee.
		initUI(aView);
		setTitle(getString(R.string.bulk_pdf_status));
		getEmployee();
		return aView;
	}

	private void initUI(View aView) {
		llayout = (LinearLayout) aView.findViewById(R.id.llayout);

		spEmployee = (Spinner) aView.findViewById(R.id.spemployee);
		strEmployee = getResources().getStringArray(R.array.selectemployee);
		// Until employees load, the dropdown shows only the resource entries.
		spEmployee.setAdapter(spinnerAdap(strEmployee));
		
		aView.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getData();
			}
		});
	}
	
	private void getData() {
		listOfItems.clear();
		// Cleared so that repeated submits do not stack old rows under new ones.
		llayout.removeAllViews();
		String strUrl = "utility/bulk_pdf_file_request?school_id=" + pref.getSchoolId();
		// Position 0 is the placeholder, so no user filter is added. Because the placeholder was
		// inserted at 0 in both lists, spinner position 3 maps to listOfEmployees.get(3).
		if (spEmployee.getSelectedItemPosition() > 0) strUrl += "&user_id=" + listOfEmployees.get(spEmployee.getSelectedItemPosition()).get("User_Identifier");
		Map<String, String> obj = new HashMap<String, String>();
		obj.put("url", Constant.URL + strUrl);
		new ParseController(getActivity(), ParseController.HttpMethod.GET, obj, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String result) {
				try {
					JSONArray array = new JSONArray(result);
					if (array.length() > 0)
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							HashMap<String, String> hashMap = new HashMap<String, String>();
							// getString throws for a missing key among these first seven; the
							// catch only prints it, so no rows are shown, though items parsed
							// before it stay in listOfItems. The optString fields below give an
							// empty string instead.
							hashMap.put("File_Format", object.getString("File_Format"));
							hashMap.put("Delivery_Status", object.getString("Delivery_Status"));
							hashMap.put("Transaction_Type", object.getString("Transaction_Type"));
							hashMap.put("Request_Datetime", object.getString("Request_Datetime"));
							hashMap.put("Client_SMS_Number", object.getString("Client_SMS_Number"));
							hashMap.put("Client_Email_Address", object.getString("Client_Email_Address"));
							hashMap.put("File_Expiration_Datetime", object.getString("File_Expiration_Datetime"));
							hashMap.put("User_Name", object.optString("User_Name"));
							hashMap.put("Frist_Name", object.optString("Frist_Name"));
							hashMap.put("Middle_Name", object.optString("Middle_Name"));
							hashMap.put("Last_Name", object.optString("Last_Name"));
							hashMap.put("S3_URL_Location", object.optString("S3_URL_Location"));
							
							listOfItems.add(hashMap);
						}
					if (listOfItems.size() > 0) {
						Collections.sort(listOfItems, new Comparator<HashMap<String, String>>() {
							@Override
							public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
								// Items are ordered by parsed Request_Datetime through
								// Utils.sortDate; its false flag chooses the direction inside that
								// helper.
								return Utils.sortDate(Utils.getFormatDateAPP(lhs.get("Request_Datetime")), Utils.getFormatDateAPP(rhs.get("Request_Datetime")), false);
							}
						});
						setData();
					} else Utils.showToast(getActivity(), getString(R.string.fail_record));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailed(String result) {
			}
		});
	}

	private void getEmployee() {
		listOfEmployees.clear();
		try {
			// If the cached text is not a JSON object, the constructor throws, the catch prints
			// it, and neither the fallback request nor setEmployee runs.
			JSONObject object = new JSONObject(pref.getEmployeeCache());
			fillEmployeeList(object);
			// The network request is a fallback used only when the cache gives no employee with a
			// User_Identifier.
			if (listOfEmployees.size() <= 0) {
				Map<String, String> obj = new HashMap<String, String>();
				obj.put("url", Constant.URL + "school/employees?school_id=" + pref.getSchoolId());
				new ParseController(getActivity(), ParseController.HttpMethod.GET, obj, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
					@Override
					public void onSuccess(String result) {
						try {
							JSONObject object = new JSONObject(result);
							fillEmployeeList(object);
							setEmployee();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onFailed(String result) {
					}
				});
			} else setEmployee();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void fillEmployeeList(JSONObject object) {
		try {
			// Teachers are read first, then Staff. A missing Staff key throws after the teachers
			// are added, and the catch keeps them.
			JSONArray array = object.getJSONArray("Teachers");
			if (array.length() > 0)
				for (int i = 0; i < array.length(); i++) {
					HashMap<String, String> hashMap = new HashMap<String, String>();
					JSONObject obj = array.getJSONObject(i);
					// Entries with a blank User_Identifier are skipped, since getData uses that
					// value for the user_id filter.
					if (getText(obj.getString("User_Identifier")).trim().length() > 0) {
						hashMap.put("Frist_Name", obj.getString("Frist_Name"));
						hashMap.put("Middle_Name", obj.getString("Middle_Name"));
						hashMap.put("Last_Name", obj.getString("Last_Name"));
						hashMap.put("Teacher_Identifier", obj.getString("Teacher_Identifier"));
						hashMap.put("Person_Identifier", obj.getString("Person_Identifier"));
						hashMap.put("Staff_Identifier", obj.getString("Staff_Identifier"));
						hashMap.put("User_Identifier", obj.getString("User_Identifier"));
						
						listOfEmployees.add(hashMap);
					}
				}
			
			array = object.getJSONArray("Staff");
			if (array.length() > 0)
				for (int i = 0; i < array.length(); i++) {
					HashMap<String, String> hashMap = new HashMap<String, String>();
					JSONObject obj = array.getJSONObject(i);
					if (getText(obj.getString("User_Identifier")).trim().length() > 0) {
						hashMap.put("Frist_Name", obj.getString("Frist_Name"));
						hashMap.put("Middle_Name", obj.getString("Middle_Name"));
						hashMap.put("Last_Name", obj.getString("Last_Name"));
						hashMap.put("Teacher_Identifier", obj.getString("Teacher_Identifier"));
						hashMap.put("Person_Identifier", obj.getString("Person_Identifier"));
						hashMap.put("Staff_Identifier", obj.getString("Staff_Identifier"));
						hashMap.put("User_Identifier", obj.getString("User_Identifier"));
						
						listOfEmployees.add(hashMap);
					}
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setEmployee() {
		Collections.sort(listOfEmployees, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                // Sorted by first plus last name, lowercased and trimmed, so case does not affect
                // the order.
                return (lhs.get("Frist_Name") + " " + lhs.get("Last_Name")).toLowerCase().trim().compareTo((rhs.get("Frist_Name") + " " + rhs.get("Last_Name")).toLowerCase().trim());
            }
        });
		
		List<String> list = new ArrayList<String>();
		// Labels are built after sorting so label p and listOfEmployees.get(p) are the same
		// person.
		for (HashMap<String, String> hashMap : listOfEmployees) list.add(hashMap.get("Frist_Name") + " " + hashMap.get("Last_Name"));
		
		// placeholder entry at position 0
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("Frist_Name", "Select Employee");
		map.put("Last_Name", "");
		map.put("Teacher_Identifier", "0");
		
		// Both inserts at 0 keep the two lists aligned. The placeholder has no User_Identifier,
		// which the position > 0 check in getData relies on.
		listOfEmployees.add(0, map);
		list.add(0, strEmployee[0]);
		spEmployee.setAdapter(spinnerAdap2(list));
	}
	
	private void setData() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		for (int i = 0; i < listOfItems.size(); i++) {
			View row = inflater.inflate(R.layout.rowbulkpdfstatus, llayout, false);
			// The tag is the item's index in listOfItems, read back by the click handler.
			row.setTag(i);
			HashMap<String, String> hashMap = listOfItems.get(i);
			
			TextView tvname = (TextView) row.findViewById(R.id.tvname);
			TextView tvemail = (TextView) row.findViewById(R.id.tvemail);
			TextView tvtype = (TextView) row.findViewById(R.id.tvtype);
			TextView tvrequesttime = (TextView) row.findViewById(R.id.tvrequesttime);
			TextView tvexpiretime = (TextView) row.findViewById(R.id.tvexpiretime);
			
			// All three parts are joined with single spaces, so an empty middle name leaves a
			// double space.
			tvname.setText(getText(hashMap.get("Frist_Name")) + " " + getText(hashMap.get("Middle_Name")) + " " + getText(hashMap.get("Last_Name")));
			tvemail.setText(hashMap.get("Client_Email_Address"));
			tvtype.setText(hashMap.get("Transaction_Type"));
			
			// Shown as the date, then " : ", then the time of the same timestamp.
			String strDate1 = Utils.getDateForAPP(hashMap.get("Request_Datetime")) + " : " + Utils.getTimeFromDate(hashMap.get("Request_Datetime"));
			String strDate2 = Utils.getDateForAPP(hashMap.get("File_Expiration_Datetime")) + " : " + Utils.getTimeFromDate(hashMap.get("File_Expiration_Datetime"));
			tvrequesttime.setText(strDate1);
			tvexpiretime.setText(strDate2);
			
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					int id = (Integer) row.getTag();
					HashMap<String, String> listItem = listOfItems.get(id);
					FragmentTransaction fragmentTransaction = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
					// Any fragment already tagged "dialog" is removed in the same transaction, so
					// only one detail dialog is shown; addToBackStack lets Back undo the change.
					Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) fragmentTransaction.remove(prev);
                    fragmentTransaction.addToBackStack(null);
                    // The selected item is handed to the dialog through a static field set just
                    // before show.
                    BulkPdfStatusDialog.hashMap = listItem;
                    BulkPdfStatusDialog.newInstance().show(fragmentTransaction, "dialog");
				}
			});
			llayout.addView(row);
		}
	}
}
