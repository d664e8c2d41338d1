/*
 * Shows one payroll employee's details as thirteen label and value rows taken from the static map.
 * An OK button closes the dialog, and an Edit button opens the update screen. onCreateView
 * dismisses straight away when the map is null or empty; otherwise initUI wires both buttons and
 * builds the rows. The getText override turns null, the text "null" and blank strings into an
 * empty string, and both the row values and the fallback checks for name and salary rely on that.
 */
package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.fragment.payroll.UpdatePayrollEmployeeDetails;

import java.util.HashMap;

public class ReviewPayrollEmployeeDialog extends BaseDialogFragment {

	/**
	 * Must be assigned before the dialog is shown; it is also handed by reference to the update
	 * screen.
	 */
	public static HashMap<String, String> map;
	private LinearLayout linear;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.gradereviewdialog, container, false);
		// The no-title feature is requested on the dialog's window here, before the dialog sets
		// its content, as Android requires for requestFeature.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		if (map != null && map.size() > 0) {
			initUI(v);
		} else {
			// The inflated view is still returned after dismissing, with no rows filled.
			dismiss();
		}

		return v;
	}

	private void initUI(final View view) {

		linear = (LinearLayout) view.findViewById(R.id.llitemsrevenue);
		final Button btnEditGrade = (Button) view.findViewById(R.id.btneditgrade);
		
		final Button btnOk = (Button) view.findViewById(R.id.btnok);

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		btnEditGrade.setText(getString(R.string.edit));
		btnEditGrade.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dismiss();
				UpdatePayrollEmployeeDetails fragment = new UpdatePayrollEmployeeDetails();
				// The map goes through a static field of the update screen rather than fragment
				// arguments, so both screens refer to the same map object.
				UpdatePayrollEmployeeDetails.map = map;
				mCommitCallback.onFragmentCommit(fragment, true);
			}
		});
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// One row is added for each of the 13 cases, whatever the map's size.
		for (int i = 0; i < 13; i++) {
			View child = inflater.inflate(R.layout.rowrevenuedialog, linear, false);
			TextView tv1 = (TextView) child.findViewById(R.id.tv1);
			TextView tvinfo = (TextView) child.findViewById(R.id.tvinfo);

			switch (i) {
			case 0:
				tv1.setText(getString(R.string.employee_name)+": ");
				// The teacher name is used when Teacher_Identifier has text; otherwise the staff
				// name is used. If neither id has text, the value is left unset, and an id of
				// "null" counts as empty.
				if (getText(map.get("Teacher_Identifier")).trim().length()>0) {
					tvinfo.setText(map.get("Teacher_Frist_Name")+ " " + map.get("Teacher_Last_Name"));
				} else if (getText(map.get("Staff_Identifier")).trim().length()>0) {
					tvinfo.setText(map.get("Staff_Frist_Name")+ " " + map.get("Staff_Last_Name"));
				}
				break;
			case 1:
				tv1.setText(getString(R.string.employee_type)+": ");
				tvinfo.setText(getText(map.get("PAYE_Withholder")));
				break;
			case 2:
				tv1.setText(getString(R.string.base_salary)+": ");
				// Shows the first non-blank of the monthly, hourly and daily rates with its unit.
				// For example, an empty monthly value and an hourly rate of 12.5 give 12.5
				// followed by a slash and the hour string.
				if (getText(map.get("Base_Monthly_Salary")).trim().length()>0) {
					tvinfo.setText(map.get("Base_Monthly_Salary")+"/"+getString(R.string.month));
				} else if (getText(map.get("Base_Hourly_Salary_Rate")).trim().length()>0) {
					tvinfo.setText(map.get("Base_Hourly_Salary_Rate")+"/"+getString(R.string.hour));
				} else if (getText(map.get("Base_Daily_Salary_Rate")).trim().length()>0) {
					tvinfo.setText(map.get("Base_Daily_Salary_Rate")+"/"+getString(R.string.day));
				}
				break;
			case 3:
				tv1.setText(getString(R.string.tax_id)+": ");
				tvinfo.setText(getText(map.get("Tax_Identifier")));
				break;
			case 4:
				tv1.setText(getString(R.string.ssn)+": ");
				tvinfo.setText(getText(map.get("Social_Security_Number")));
				break;
			case 5:
				tv1.setText(getString(R.string.retirement_account_id)+": ");
				tvinfo.setText(getText(map.get("Retirement_Account_Identifier")));
				break;
			case 6:
				tv1.setText(getString(R.string.bank_name)+": ");
				tvinfo.setText(getText(map.get("Bank_Name")));
				break;
			case 7:
				tv1.setText(getString(R.string.bank_branch)+": ");
				tvinfo.setText(getText(map.get("Branch_Name")));
				break;
			case 8:
				tv1.setText(getString(R.string.account_number)+": ");
				tvinfo.setText(getText(map.get("Account_Number")));
				break;
			case 9:
				tv1.setText(getString(R.string.swift_code)+": ");
				tvinfo.setText(getText(map.get("Bank_Swift_Code")));
				break;
			case 10:
				tv1.setText(getString(R.string.mobile_network)+": ");
				tvinfo.setText(getText(map.get("Mobile_Money_Network")));
				break;
			case 11:
				tv1.setText(getString(R.string.mobile_money_number)+": ");
				tvinfo.setText(getText(map.get("Mobile_Money_Number")));
				break;
			case 12:
				tv1.setText(getString(R.string.payment_mode)+": ");
				tvinfo.setText(getText(map.get("Employee_Payment_Mode")));
				break;
			}
			linear.addView(child);
		}
	}

	/**
	 * Returns the text unchanged and untrimmed when it is non-null, not "null" in any letter case,
	 * and not all whitespace; otherwise returns an empty string. So "NULL" and "   " both become
	 * "" while " 42 " stays as is.
	 */
	@Override
	protected String getText(String text) {
		if (text!=null && !(text.equalsIgnoreCase("null")) && text.trim().length()!=0) {
			return text;
		} else {
			return "";
		}
	}
}
