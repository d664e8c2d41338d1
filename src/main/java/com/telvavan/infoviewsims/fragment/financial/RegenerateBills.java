/*
 * Shows the bills passed in the fragment's "list" argument as checkable rows, lets the user sort
 * them by name or select them all, and posts the checked ones to the server's resend_bill_receipt
 * endpoint. The list of maps is the shared state: each map's "ischecked" entry holds its
 * selection. Sorting and select-all change the maps first and then call setData, which rebuilds
 * every row from them. The regenerate button gathers the checked maps and calls regenerate.
 * Tapping a row opens a dialog for that row's map.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.RegenerateBillDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegenerateBills extends BaseFragment {

	private Button btnRegenerate;
	private CheckBox chkSelectAll;
	/**
	 * listOfBills is the argument list, reordered and changed in place; listOfSelected is refilled
	 * from it on each regenerate tap.
	 */
	private ArrayList<HashMap<String, String>> listOfBills, listOfSelected = new ArrayList<HashMap<String,String>>();
	private UserPreference pref;
	private LinearLayout linearLayout;
	/**
	 * Flipped before each sort, so successive header taps pass true, false, true and so on to
	 * Utils.sortString.
	 */
	private boolean asc_desc=false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.regeneratebills, container, false);
		
		Bundle bundle = getArguments();
		if(bundle != null && bundle.containsKey("list"))
			listOfBills = (ArrayList<HashMap<String, String>>)bundle.getSerializable("list");

		pref = new UserPreference(getActivity());
		chkSelectAll = (CheckBox)view.findViewById(R.id.chkselectall);
		btnRegenerate = (Button)view.findViewById(R.id.btnregenerate);
		linearLayout = (LinearLayout)view.findViewById(R.id.llayout);
		
		// Tapping the header toggles sorting by name
		((TextView)view.findViewById(R.id.tvheader1)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				asc_desc = !asc_desc;
				Collections.sort(listOfBills, new Comparator<HashMap<String,String>>() {

						@Override
						public int compare(HashMap<String,String> object1, HashMap<String,String> object2) {
							return Utils.sortString(object1.get("Name"), object2.get("Name"), asc_desc);
						}
					} );
				setData();
			}
		});
		
		chkSelectAll.setOnClickListener(clickListener);
		btnRegenerate.setOnClickListener(clickListener);
		
		setData();
		
		return view;
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnregenerate:
				
				// Cleared first so repeated taps do not add the same bill twice; only maps whose
				// "ischecked" text equals "true" are collected.
				listOfSelected.clear();
				for(int i = 0; i < listOfBills.size(); i++){
					HashMap<String, String> hashMap = listOfBills.get(i);
					if(getText(hashMap.get("ischecked")).equals("true"))
						listOfSelected.add(hashMap);
				}
				
				// With nothing checked, a toast is shown and no request is made.
				if(listOfSelected.size() > 0)
					regenerate();
				else
					Utils.showToast(getActivity(), getString(R.string.select_onestudent));
				break;

			case R.id.chkselectall:
				for(int i = 0; i < listOfBills.size(); i++){
					HashMap<String, String> hashMap = listOfBills.get(i);
					// Every map takes the select-all box's state, and the setData call below
					// redraws the rows so each checkbox matches it.
					if(chkSelectAll.isChecked())
						hashMap.put("ischecked", "true");
					else
						hashMap.put("ischecked", "false");
					listOfBills.set(i, hashMap);
				}
				setData();
				break;
			}
		}
	};
	
	private void regenerate(){
		try{
			JSONObject model = new JSONObject();
			
			// The transaction type comes from the first selected bill only and is used for every
			// item in the request.
			model.put("Trasaction_Type", listOfSelected.get(0).get("Trasaction_Type"));
			
			JSONArray array = new JSONArray();
			for(int i = 0; i < listOfSelected.size(); i++){
				JSONObject itemObject = new JSONObject();
				itemObject.put("General_Ledger_Identifier", listOfSelected.get(i).get("General_Ledger_Identifier"));
				itemObject.put("Notification_Type", "None");
				itemObject.put("Status", listOfSelected.get(i).get("Status"));
				// "Related_Transaction_To" is sent only when the type is "Student Bill Payment",
				// compared without regard to case.
				if(getText(model.getString("Trasaction_Type")).equalsIgnoreCase("Student Bill Payment"))
					itemObject.put("Related_Transaction_To", listOfSelected.get(i).get("Related_Transaction_To"));
				array.put(itemObject);
			}
			model.put("Items", array);
			model.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Financial Management", "Regenerate Financial Notification"));
			
			HashMap<String, String> hashMap = new HashMap<>();
			hashMap.put("url", Constant.URL+"resend_bill_receipt");
			hashMap.put("body", model.toString());
			
			new ParseController(getActivity(), ParseController.HttpMethod.POST, hashMap, true, getString(R.string.loading),  new ParseController.AsyncTaskCompleteListener() {

				@Override
				public void onSuccess(String result) {
					try{
						JSONObject object = new JSONObject(result);
						// The success alert appears only for this exact message, case aside; any
						// other message shows no alert. A reply that cannot be read as JSON is
						// shown as raw text instead. In every case the screen is then popped.
						if(object.getString("message").equalsIgnoreCase("Student Bill receipt(s) sent."))
							displaySuccessAlert("Bill/Receipt Pdf Generated Successfully");
					}catch (Exception e) {
						displaySuccessAlert(result);
						e.printStackTrace();
					}
					getActivity().getSupportFragmentManager().popBackStack();
				}

				@Override
				public void onFailed(String error) {
					// On failure the fragment stays open, so the selection is kept for another
					// attempt.
					displayErrorAlert(error);
				}
			});
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setData(){
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		// Old rows are removed before inflating, so a redraw after a sort or select-all does not
		// stack duplicate rows.
		linearLayout.removeAllViews();
		listOfSelected.clear();
		
		for(int i = 0; i < listOfBills.size(); i++){
			
			HashMap<String, String> hashMap = listOfBills.get(i);
			final View view = inflater.inflate(R.layout.rowregeneratebills, linearLayout, false);
			final CheckBox chkbox = (CheckBox)view.findViewById(R.id.checkbox);
			TextView tvStudent = (TextView)view.findViewById(R.id.tvstudent);
			TextView tvAmount = (TextView)view.findViewById(R.id.tvamount);
			TextView tvClassroom = (TextView)view.findViewById(R.id.tvclassroom);
			ImageView ivView = (ImageView)view.findViewById(R.id.tvlink);
			
			tvStudent.setText(hashMap.get("Name"));
			tvAmount.setText(hashMap.get("Currency_Short_Symbol")+" "+hashMap.get("Amount"));
			tvClassroom.setText(hashMap.get("Classroom_Name"));
			// The link icon is made visible only when the receipt URL has non-blank text.
			if(getText(hashMap.get("Bill_Payment_Receipt_S3_URL")).trim().length() > 0)
				ivView.setVisibility(View.VISIBLE);
			
			if(getText(hashMap.get("ischecked")).equals("true"))
				chkbox.setChecked(true);
			
			chkbox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The tag is the row's index into listOfBills, set below when the row is
					// drawn. It stays correct because every sort is followed by a full redraw.
					int tag = (Integer) view.getTag();
					HashMap<String, String> map = listOfBills.get(tag);
					
					if(chkbox.isChecked())
						map.put("ischecked", "true");
					else
						map.put("ischecked", "false");
							
					listOfBills.set(tag, map);
				}
			});
			view.setTag(i);
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int tag = (Integer) view.getTag();
					HashMap<String, String> map = listOfBills.get(tag);
					
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			        // Any dialog already shown under the "dialog" tag is removed in the same
			        // transaction, and the back stack entry lets the Back key close the new one.
			        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
			        if (prev != null) {
			            ft.remove(prev);
			        }
			        ft.addToBackStack(null);

			        RegenerateBillDialog newFragment = RegenerateBillDialog.newInstance();
			        // The dialog gets its bill through a static field, which must be set before
			        // show is called.
			        RegenerateBillDialog.hashMap = map;
			        newFragment.show(ft, "dialog");
				}
			});
			linearLayout.addView(view);
		}
	}
}
