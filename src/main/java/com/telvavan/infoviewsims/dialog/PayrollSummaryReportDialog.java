/*
 * Shows a payroll summary for one employee from the shared static map, which a caller must fill
 * before the dialog is created; a null or empty map dismisses it at once. initUI sorts the map's
 * keys into summary fields, which it collects into a second map, and remaining keys, which it
 * shows as label/value pay-item rows. setData then draws the summary map in a fixed label order,
 * or setData_NNS does when the user preference grants the NNS permission; the NNS version adds
 * allowance and relief rows and computes a net salary. Payslip links can be opened, copied or
 * previewed, and the update button fetches the ledger's payroll and hands it to an
 * UpdateEmployeePayroll fragment.
 */
package com.telvavan.infoviewsims.dialog;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.payroll.UpdateEmployeePayroll;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

public class PayrollSummaryReportDialog extends BaseDialogFragment{
	
	/**
	 * linear holds the fixed-order summary rows, and llPayItems holds one row per remaining map
	 * key.
	 */
	private LinearLayout linear,llPayItems;
/**
 * Static so the caller can set it before showing the dialog; every method here, including the
 * click listeners and the network callback, reads this same instance.
 */
public static HashMap<String, String> map;
	
	private UserPreference pref;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.payrollsummaryreportdialog, container, false);
		 getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		 pref=new UserPreference(getActivity());
		 // With nothing to show, the dialog dismisses itself and initUI is skipped, so none of the
		 // links or buttons are wired.
		 if(map!=null && map.size()>0){
		initUI(view);
		 }
		 else{
			 dismiss();
		 }
		
		return view;
	}

private void initUI(View view){
linear=(LinearLayout) view.findViewById(R.id.llitemsrevenue);	
llPayItems=(LinearLayout) view.findViewById(R.id.llpayrollitems);
		TextView tvLinkPdf=(TextView) view.findViewById(R.id.tvlinkpdf);
		TextView tvPreviewLink=(TextView) view.findViewById(R.id.tvpreviewlink);
		ImageView imgCopyPdf=(ImageView) view.findViewById(R.id.imgcopypdf);
		LinearLayout llPdf=(LinearLayout) view.findViewById(R.id.llpdf);
		Button btnOk=(Button) view.findViewById(R.id.btnok);
		Button btnUpdate=(Button) view.findViewById(R.id.btnupdate);
		
		 // getText turns a missing "from" into an empty string, so these comparisons never see
		 // null. For the payment and payslip screens the key is removed, which keeps it out of the
		 // pay-item rows built below, and updating is not offered.
		 if(getText(map.get("from")).equalsIgnoreCase("Payroll Payment") || getText(map.get("from")).equalsIgnoreCase("MyPayslip")){
			map.remove("from");
			btnUpdate.setVisibility(View.GONE);
		}
		else{
			btnUpdate.setVisibility(View.VISIBLE);
		}
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				
			}
		});
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updatePayroll();
			}
		});
		
		
	
	// The link section and preview link stay hidden unless a non-blank payslip URL is present.
	if(getText(map.get("Payslip_Url")).trim().length()>0){
		llPdf.setVisibility(View.VISIBLE);
		tvPreviewLink.setVisibility(View.VISIBLE);
	}

	tvLinkPdf.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(map.get("Payslip_Url")));
			startActivity(intent);
		}
	});
	imgCopyPdf.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		
			// The clipboard gets the URL after Utils.getUrlForPrinting, whereas opening and
			// previewing use the raw value.
			Utils.copyString(Utils.getUrlForPrinting(map.get("Payslip_Url")), getActivity());
			Utils.showToast(getActivity(), "Pdf Link Copied. \nOpen your browser and paste the link to view pdf and print");
		}
	});
	tvPreviewLink.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Utils.previewPdf(getActivity(), map.get("Payslip_Url"));
			
		}
	});
	
	LayoutInflater lInflater=LayoutInflater.from(getActivity());
	
	// Summary fields are collected for the header section; any other key is listed as a pay item
	HashMap<String, String> mapNNS = new HashMap<String, String>();
// HashMap iteration has no defined order, so the pay-item rows can appear in any order. A row is
// inflated for every key but attached only for keys that fall through all three branches.
for (String string : map.keySet()) {

				View llPayrollItems=lInflater.inflate(R.layout.rowrevenuedialog, llPayItems,false);
				TextView tv1=(TextView) llPayrollItems.findViewById(R.id.tv1);
				TextView tvInfo=(TextView) llPayrollItems.findViewById(R.id.tvinfo);
				
				// Keys are matched ignoring case. Both of the first two branches copy the entry
				// into mapNNS; the split only groups the keys that feed the header rows.
				if(string.equalsIgnoreCase("Employee_Full_Name") || string.equalsIgnoreCase("Social_Security_Number") || string.equalsIgnoreCase("Tax_Number")||
						string.equalsIgnoreCase("Payroll_Begin_Date")||string.equalsIgnoreCase("Payroll_End_Date") || string.equalsIgnoreCase("Payroll_Total_Gross_Amount") ||
						string.equalsIgnoreCase("Payroll_Total_Net_Amount") || string.equalsIgnoreCase("Total_Tax_Payable") || string.equalsIgnoreCase("Taxable_Gross_Salary")) {
					
					mapNNS.put(string, map.get(string));
					
					continue;

				}
				else if (string.equalsIgnoreCase("Payslip_Url") || string.equalsIgnoreCase("Basic_Salary") || string.equalsIgnoreCase("Teacher_Identifier")
						|| string.equalsIgnoreCase("Staff_Identifier")|| string.equalsIgnoreCase("Payroll_Status") || string.equalsIgnoreCase("Trasaction_Type")
						|| string.equalsIgnoreCase("Employee_Type") || string.equalsIgnoreCase("School_Generated_Identifier") || string.equalsIgnoreCase("Taxable_Allowance")
						||string.equalsIgnoreCase("Tax_Relief") ||string.equalsIgnoreCase("Non_Tax_Allowance") ||string.equalsIgnoreCase("Net_Income") || string.equalsIgnoreCase("Total_Deductions_noIncomeTax")) {
					
					mapNNS.put(string, map.get(string));
					
					continue;
				}
				else if(string.equalsIgnoreCase("General_Ledger_Identifier") || string.equalsIgnoreCase("isSelected")) {
					continue;
				}
				
				tv1.setText(string);
				tvInfo.setText(map.get(string));

				llPayItems.addView(llPayrollItems);
		
	}
	
	// The NNS layout shows up to 18 header rows, the other layout up to 13.
	if(pref.getPERMISSION_PAYROLLSUMMARRYREPORT_NNS())
		setData_NNS(mapNNS);
	else
		setData(mapNNS);


}

/**
 * Draws up to 13 header rows into linear in a fixed label order. The loop count comes from the
 * size of the map, not from which keys exist: index i picks the label, so with 10 collected
 * entries only the first 10 labels appear, from Employee ID through net salary.
 */
private void setData(HashMap<String, String> map){

	LayoutInflater lInflater=LayoutInflater.from(getActivity());
	int position=0;
	for(int i=0; i<map.size(); i++){
	View llPayrollItems=lInflater.inflate(R.layout.rowrevenuedialog, linear,false);
	TextView tv1=(TextView) llPayrollItems.findViewById(R.id.tv1);
	TextView tvInfo=(TextView) llPayrollItems.findViewById(R.id.tvinfo);
	
	switch (i) {
	case 0:
		position=i;
		tv1.setText("Employee ID: ");
		tvInfo.setText(getTextDesk(map.get("School_Generated_Identifier")));
		break;
	case 1:
		position=i;
		tv1.setText(getString(R.string.employee_name)+": ");
		tvInfo.setText(getTextDesk(map.get("Employee_Full_Name")));
		break;
	case 2:
		position=i;
		tv1.setText(getString(R.string.employee_type)+": ");
		tvInfo.setText(getTextDesk(map.get("Employee_Type")));
		break;
	case 3:
		position=i;
		tv1.setText(getString(R.string.sss_number)+": ");
		tvInfo.setText(getTextDesk(map.get("Social_Security_Number")));
		break;
	case 4:
		position=i;
		tv1.setText(getString(R.string.tax_id)+": ");
		tvInfo.setText(getTextDesk(map.get("Tax_Number")));
		break;
	case 5:
		position=i;
		tv1.setText(getString(R.string.payroll_begin_date)+": ");
		tvInfo.setText(Utils.getDateForAPP(map.get("Payroll_Begin_Date")));
		break;
	case 6:
		position=i;
		tv1.setText(getString(R.string.payroll_end_date)+": ");
		tvInfo.setText(Utils.getDateForAPP(map.get("Payroll_End_Date")));
		break;
	case 7:
		position=i;
		tv1.setText(getString(R.string.base_salary)+": ");
		tvInfo.setText(getTextDesk(map.get("Basic_Salary")));
		break;
	case 8:
		position=i;
		tv1.setText(getString(R.string.gross_salary)+": ");
		tvInfo.setText(getTextDesk(map.get("Payroll_Total_Gross_Amount")));
		break;
	
	case 9:
		position=i;
		tv1.setText(getString(R.string.net_salary)+": ");
		tvInfo.setText(getTextDesk(map.get("Payroll_Total_Net_Amount")));
		break;
	case 10:
		position=i;
		tv1.setText(getString(R.string.total_payable_tax)+": ");
		tvInfo.setText(getTextDesk(map.get("Total_Tax_Payable")));
		break;
	case 11:
		position=i;
		tv1.setText(getString(R.string.total_taxable_gross)+": ");
		tvInfo.setText(getTextDesk(map.get("Taxable_Gross_Salary")));
		break;
	case 12:
		position=i;
		tv1.setText(getString(R.string.status)+": ");
		tvInfo.setText(getTextDesk(map.get("Payroll_Status")));
		break;
	default:
		break;
	}
	// position only moves to i inside a case, so for an index past case 12 it keeps its old value
	// and the inflated row is dropped; with 15 entries, indexes 13 and 14 add nothing.
	if(position==i)
	linear.addView(llPayrollItems);
}

}

/**
 * Uses the same scheme as setData with 18 labels. It adds taxable allowance, tax relief,
 * non-taxable allowance, deductions and net income, and labels the taxable gross and tax payable
 * values as taxable income and income tax.
 */
private void setData_NNS(HashMap<String, String> map){

	LayoutInflater lInflater=LayoutInflater.from(getActivity());
	int position=0;
	
	for(int i=0;i<map.size(); i++) {
		View llPayrollItems=lInflater.inflate(R.layout.rowrevenuedialog, linear,false);
		TextView tv1=(TextView) llPayrollItems.findViewById(R.id.tv1);
		TextView tvInfo=(TextView) llPayrollItems.findViewById(R.id.tvinfo);
		
		switch (i) {
		case 0:
			position=i;
			tv1.setText("Employee ID: ");
			tvInfo.setText(getTextDesk(map.get("School_Generated_Identifier")));
			break;
		case 1:
			position=i;
			tv1.setText(getString(R.string.employee_name)+": ");
			tvInfo.setText(getTextDesk(map.get("Employee_Full_Name")));
			break;
		case 2:
			position=i;
			tv1.setText(getString(R.string.employee_type)+": ");
			tvInfo.setText(getTextDesk(map.get("Employee_Type")));
			break;
		case 3:
			position=i;
			tv1.setText(getString(R.string.sss_number)+": ");
			tvInfo.setText(getTextDesk(map.get("Social_Security_Number")));
			break;
		case 4:
			position=i;
			tv1.setText(getString(R.string.tax_id)+": ");
			tvInfo.setText(getTextDesk(map.get("Tax_Number")));
			break;
		case 5:
			position=i;
			tv1.setText(getString(R.string.payroll_begin_date)+": ");
			tvInfo.setText(Utils.getDateForAPP(map.get("Payroll_Begin_Date")));
			break;
		case 6:
			position=i;
			tv1.setText(getString(R.string.payroll_end_date)+": ");
			tvInfo.setText(Utils.getDateForAPP(map.get("Payroll_End_Date")));
			break;
		case 7:
			position=i;
			tv1.setText(getString(R.string.base_salary)+": ");
			tvInfo.setText(getTextDesk(map.get("Basic_Salary")));
			break;
		case 8:
			position=i;
			tv1.setText(getString(R.string.taxable_allowance)+": ");
			tvInfo.setText(getTextDesk(map.get("Taxable_Allowance")));
			break;
		case 9:
			position=i;
			tv1.setText(getString(R.string.gross_salary)+": ");
			tvInfo.setText(getTextDesk(map.get("Payroll_Total_Gross_Amount")));
			break;
		case 10:
			position=i;
			tv1.setText(getString(R.string.tax_relief)+": ");
			tvInfo.setText(getTextDesk(map.get("Tax_Relief")));
			break;
		case 11:
			position=i;
			tv1.setText(getString(R.string.taxable_income)+": ");
			tvInfo.setText(getTextDesk(map.get("Taxable_Gross_Salary")));
			break;
		case 12:
			position=i;
			tv1.setText(getString(R.string.income_tax)+": ");
			tvInfo.setText(getTextDesk(map.get("Total_Tax_Payable")));
			break;
		case 13:
			position=i;
			// Net salary is not read from the map but derived as taxable gross minus tax payable,
			// both read from the static map, which holds the same values as the parameter for
			// these keys. For 5000 and 750 the result 4250.0 is formatted with US grouping as
			// "4,250".
			double net_salary=Double.valueOf(convertNullToZero(PayrollSummaryReportDialog.map.get("Taxable_Gross_Salary"))) - Double.valueOf(convertNullToZero(PayrollSummaryReportDialog.map.get("Total_Tax_Payable")));
			String net_salaryStr=	NumberFormat.getNumberInstance(Locale.US).format(net_salary);
		
			tv1.setText(getString(R.string.net_salary)+": ");
			tvInfo.setText(getTextDesk(net_salaryStr));
			break;
		case 14:
			position=i;
			tv1.setText(getString(R.string.non_tax_allowance)+": ");
			tvInfo.setText(getTextDesk(map.get("Non_Tax_Allowance")));
			break;
		case 15:
			position=i;
			tv1.setText(getString(R.string.deductions)+": ");
			tvInfo.setText(getTextDesk(map.get("Total_Deductions_noIncomeTax")));
			break;
		case 16:
			position=i;
			tv1.setText(getString(R.string.net_income)+": ");
			tvInfo.setText(getTextDesk(map.get("Net_Income")));
			break;
		case 17:
			position=i;
			tv1.setText(getString(R.string.status)+": ");
			tvInfo.setText(getTextDesk(map.get("Payroll_Status")));
			break;
		default:
			break;
		}
		// As in setData, indexes beyond case 17 leave position behind and add no row.
		if(position==i)
			linear.addView(llPayrollItems);
	}

}


/**
 * Fetches the transacted payroll for this entry's general ledger id; the response is not parsed
 * here but passed on unchanged to UpdateEmployeePayroll.
 */
private void updatePayroll(){
	HashMap<String,String> params = new HashMap<String,String>();
	
	params.put("url", Constant.URL+"payroll/transacted_emplyee_payroll?general_ledger_id="+map.get("General_Ledger_Identifier"));
	
	new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading),new ParseController.AsyncTaskCompleteListener() {
		
		@Override
		public void onSuccess(String response) {
			// The dialog is dismissed first; the static map can still be read afterwards, so the
			// identifiers below are taken from it.
			dismiss();
			String Employee_ID="",Staff_Teacher="";
			// A non-blank teacher id marks a teacher; otherwise the staff id is used and Staff is
			// assumed.
			if (map.containsKey("Teacher_Identifier") && getText(map.get("Teacher_Identifier")).trim().length()>0) {
				Employee_ID=map.get("Teacher_Identifier");
				Staff_Teacher="Teacher";
			}
			else{
				Employee_ID=map.get("Staff_Identifier");
				Staff_Teacher="Staff";
			}
			UpdateEmployeePayroll updatePayroll=null;
			Bundle bundle=new Bundle();
			bundle.putString("response", response);
			bundle.putString("Employee_ID", Employee_ID);
			bundle.putString("Staff_Teacher", Staff_Teacher);
			updatePayroll=UpdateEmployeePayroll.newInstance(bundle);

			// Hands the new fragment to the host through the inherited mCommitCallback.
			mCommitCallback.onFragmentCommit(updatePayroll, true);
			
		}
		
		@Override
		public void onFailed(String error) {
			displayErrorAlert(error);
		}
	});
}
/**
 * Treats null, the literal text "null" in any case, and blank strings alike: null, "NULL" and "  "
 * all give "", and anything else is returned unchanged and untrimmed.
 */
@Override
protected String getText(String object) {
	if(object==null || object.equalsIgnoreCase("null") || object.trim().length()==0)
	return "";
	else
		return object;
}
}
