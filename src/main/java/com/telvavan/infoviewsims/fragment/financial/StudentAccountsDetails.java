/*
 * Shows one student's account statement inside a fragment. The header is filled from the caller's
 * account map, and the ledger rows are fetched from the server in the currency picked on a
 * spinner. onCreateView builds the UI and sets the spinner to the passed currency position.
 * onActivityCreated then calls getAccountHistory, which records that position in loadedPosition,
 * requests the statement, filters and sorts the rows into listOfItems, and hands them to setData
 * to draw. Later currency changes reload through the same path, a tap on the id header re-sorts
 * and redraws, and a tap on a row opens a bill report, a payment history or a detail dialog.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.NewTransaction;
import com.telvavan.infoviewsims.dialog.StudentAccountDetailsDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentAccountsDetails extends BaseFragment {

	/**
	 * Student record passed in through the "accountMap" argument; it supplies the names, class,
	 * identifiers and opening balance shown in the header.
	 */
	private HashMap<String, String> accountMap;
	
	private Spinner spCurrency;
	private LinearLayout llayout;
	private TextView tvBalance,tvCredit;
	/**
	 * Statement rows left after filtering, in display order; it is cleared on each load, and row
	 * views find their entry through the index stored in their tag.
	 */
	private ArrayList<HashMap<String, String>> listOfItems = new ArrayList<HashMap<String,String>>();
	
	private DecimalFormat formatter;
	
	/**
	 * Sort direction handed to Utils.sortDouble; getAccountHistory resets it to false, and each
	 * tap on the id header flips it.
	 */
	private boolean desc=true;
	/**
	 * Spinner position whose statement was last requested; it stays -1 until onCreateView or
	 * getAccountHistory sets it, and the spinner listener compares against it to skip duplicate
	 * loads.
	 */
	private int loadedPosition = -1;
	private UserPreference pref;
	
	public StudentAccountsDetails() {
		
		// Groups thousands and keeps two decimals, for example 1234567.5 becomes "1,234,567.50"
		// and 0 becomes "0.00".
		formatter = new DecimalFormat("###,###,###,##0.00");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		pref=new UserPreference(getActivity());
		
		// Runs after onCreateView, so the spinner and row container exist and the spinner already
		// holds the caller's currency position when the first request is built.
		getAccountHistory();
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int currencyId = 0;
		View v = inflater.inflate(R.layout.studentaccountdetails, container, false);
		
		setTitle(getString(R.string.student_fin_history));
		
		final Bundle bundle = getArguments();
		if(bundle != null && bundle.containsKey("accountMap")){
			accountMap = (HashMap<String, String>) bundle.getSerializable("accountMap");
			currencyId = bundle.getInt("Currency_Pos");
		}else{
			getActivity().getSupportFragmentManager().popBackStack();
		}
		
		initUI(v);
		// Overrides the base-currency selection made in initUI with the position passed in by the
		// caller. onActivityCreated loads the statement in this currency, so the spinner's report
		// of it does not load it again.
		loadedPosition = currencyId;
		spCurrency.setSelection(currencyId);
		return v;
	}
	
	private void initUI(View v){
		llayout=(LinearLayout)v.findViewById(R.id.llayout);
		
		TextView tvNewTrans = (TextView) v.findViewById(R.id.tvnewtrans);
		TextView tvInvoice = (TextView) v.findViewById(R.id.tvinvoice);
		TextView tvPaymentHistory = (TextView) v.findViewById(R.id.tvpaymenthistory);
		TextView tvAdvancePayment = (TextView) v.findViewById(R.id.tvadvancepayment);
		TextView tvStudent = (TextView) v.findViewById(R.id.tvstudent);
		TextView tvClassroom = (TextView) v.findViewById(R.id.tvclassroom);
		tvBalance=(TextView)v.findViewById(R.id.tvbalance);
		tvCredit=(TextView)v.findViewById(R.id.tvcredit);
		TextView tvId=(TextView)v.findViewById(R.id.tvid);
		
		// Joins the three name parts with single spaces; the same string is rebuilt when a row is
		// tapped.
		String student =  getText(accountMap.get("First_Name")) + " "
				+ getText(accountMap.get("Middle_Name")) + " "
				+ getText(accountMap.get("Last_Name"));
		
		tvStudent.setText(student);
		tvClassroom.setText(accountMap.get("Class_Name"));

		// These header totals come from the account map at first; a statement response that
		// carries a Summary object replaces them.
		tvBalance.setText("Balance: "+ formatter.format(Double.valueOf(convertNullToZerp(accountMap.get("Balance")))));
		tvCredit.setText("Credit: "+ formatter.format(Double.valueOf(convertNullToZerp(accountMap.get("Advanced_Payment")))));

		tvNewTrans.setPaintFlags(tvNewTrans.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		tvInvoice.setPaintFlags(tvInvoice.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		tvPaymentHistory.setPaintFlags(tvPaymentHistory.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);
		
		tvAdvancePayment.setPaintFlags(tvAdvancePayment.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		
		spCurrency = (Spinner) v.findViewById(R.id.spcurrency);
		
		// Tapping the currency icon opens the spinner's dropdown just as tapping the spinner
		// itself would.
		v.findViewById(R.id.imgcurrency).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				spCurrency.performClick();
			}
		});
		
		spCurrency.setAdapter(defaultSpinner(SchoolCurrency.listShortCurrency));
		
		// Starts on the base currency's position within the identifier list, which shares its
		// order with the short-name list used as the spinner's items.
		spCurrency.setSelection(SchoolCurrency.listCurrencyID.indexOf(SchoolCurrency.baseCurrencyMap.get("Currency_Identifier")));
		
		spCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// reload the statement in the newly selected currency
				if(position != loadedPosition){
					getAccountHistory();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		tvNewTrans.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentTransaction ft = getActivity().getSupportFragmentManager()
						.beginTransaction();
				// Any dialog already shown under the "dialog1" tag is removed in the same
				// transaction, and the back-stack entry lets Back dismiss the new one.
				Fragment prev = getActivity().getSupportFragmentManager()
						.findFragmentByTag("dialog1");
				
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);
				
				Bundle bundle = new Bundle();
				bundle.putSerializable("accountMap", accountMap);
				
				NewTransaction newTransaction = new NewTransaction();
				newTransaction.setArguments(bundle);
				newTransaction.show(ft, "dialog1");
			}
		});
		
		tvInvoice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				final Bundle bundle = new Bundle();
				// A null term, together with the class and student identifiers, is passed to the
				// invoice report.
				bundle.putString("term", null);
				bundle.putString("class", accountMap.get("Class_Identifier"));
				bundle.putString("student", accountMap.get("Student_Identifier"));
				
				InvoiceBillReportFragment invoiceBillReportFragment = new InvoiceBillReportFragment();
				invoiceBillReportFragment.setArguments(bundle);
				
				mCommitCallback.onFragmentCommit(invoiceBillReportFragment, true);
			}
		});
		
		tvPaymentHistory.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Bundle bundle = new Bundle();
				bundle.putString("term", null);
				bundle.putString("class", accountMap.get("Class_Identifier"));
				bundle.putString("student", accountMap.get("Student_Identifier"));
				
				PaymentHistoryFragment paymentHistoryFragment = PaymentHistoryFragment.newInstance(bundle);
				
				mCommitCallback.onFragmentCommit(paymentHistoryFragment, true);
			}
		});
		
		tvAdvancePayment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("Student_Identifier", accountMap.get("Student_Identifier"));
				bundle.putString("Classroom_Identifier", accountMap.get("Class_Identifier"));
				// The "From" value tells the advance payment report which screen opened it.
				bundle.putString("From", "StudentAccounts");
				
				AdvancePaymentReport advancePaymentReport = new AdvancePaymentReport();
				advancePaymentReport.setArguments(bundle);
				
				mCommitCallback.onFragmentCommit(advancePaymentReport, true);
			}
		});

		// toggles the sort order of the rows by ledger id
		tvId.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The direction is flipped before sorting, so after a fresh load (desc false) the
				// first tap sorts with desc true. The rows are redrawn so that their tags match
				// the new order.
				desc=!desc;
				Collections.sort(listOfItems,new Comparator<HashMap<String,String>>() {

					@Override
					public int compare(HashMap<String, String> o1,HashMap<String, String> o2) {
						return Utils.sortDouble(Double.valueOf(o1.get("General_Ledger_ID")),Double.valueOf(o2.get("General_Ledger_ID")),desc);
					}
					 
				 });
				setData();
			}
		});
	}
	
	private void getAccountHistory(){
		// Old rows and views are cleared before the request is made, so the screen stays empty if
		// the request fails or returns nothing usable.
		listOfItems.clear();
		llayout.removeAllViews();
		desc=false;
		
		// The spinner's current position is recorded before the request, so the selection callback
		// that follows does not start a second load.
		loadedPosition = spCurrency.getSelectedItemPosition();
		String currencyIdentifier = SchoolCurrency.listCurrencyID.get(loadedPosition);
		
		HashMap<String, String> param = new HashMap<String, String>();
		// The statement is requested for the student's identifier in the currency whose identifier
		// sits at the selected spinner position.
		String url =  Constant.URL + "student/student_transaction_statement?student_id="+accountMap.get("Student_Identifier")+"&pref_curr="+currencyIdentifier;
		param.put("url", url);
		
		new ParseController(getActivity(), ParseController.HttpMethod.GET, param, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
			
			@Override
			public void onSuccess(String result) {
				// Any parsing error, such as a missing key or a non-numeric amount, jumps to the
				// catch before setData runs, so no rows are drawn for that response.
				try {
					JSONArray jsonArray = new JSONArray(result);
					for (int i = 0; i < jsonArray.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						map.put("General_Ledger_ID", jsonObject.getString("General_Ledger_ID"));
						map.put("Amount_Bill", jsonObject.getString("Amount_Bill"));
						map.put("Amount_Paid", jsonObject.getString("Amount_Paid"));
						map.put("Amount_Advanced", jsonObject.getString("Amount_Advanced"));
						map.put("Amount_Owing", jsonObject.getString("Amount_Owing"));
						map.put("Transaction_Date", jsonObject.getString("Transaction_Date"));
						map.put("Created_By", jsonObject.getString("Created_By"));
						map.put("Transaction_Description", jsonObject.getString("Transaction_Description"));
						map.put("URL", jsonObject.getString("URL"));
						map.put("Trasaction_Type", jsonObject.getString("Trasaction_Type"));

						// Any array element may carry a Summary, and each one overwrites the
						// header, so the last one in the array wins. These values are formatted
						// with Utils.dFormatter instead of this fragment's formatter.
						if(jsonObject.has("Summary")){
							double bill = Double.parseDouble(convertNullToZerp(jsonObject.getJSONObject("Summary").getString("Total_Unpaid_Bill")));
							double credit = Double.parseDouble(convertNullToZerp(jsonObject.getJSONObject("Summary").getString("Advance_Payment")));
							tvBalance.setText("Balance: "+ Utils.dFormatter.format(bill));
							tvCredit.setText("Credit: "+ Utils.dFormatter.format(credit));
						}
						
						// bills are always listed, other transactions only when something was paid
						if(getText(map.get("Trasaction_Type")).equalsIgnoreCase("Student Bill")){
							listOfItems.add(map);
						}else{
							// A non-bill entry is kept only when its paid amount is positive, for
							// example "150.00" is kept and "0" is dropped.
							if(Double.parseDouble(convertNullToZerp(map.get("Amount_Paid"))) > 0) {
								listOfItems.add(map);
							}
						}
					}
					
					// With no rows left, neither the sort nor setData runs, and the container
					// stays empty from the earlier clear.
					if(listOfItems.size()>0){
				        Collections.sort(listOfItems,new Comparator<HashMap<String,String>>() {

							@Override
							public int compare(HashMap<String, String> o1,HashMap<String, String> o2) {
								// The ledger id is compared as a number, so "10" sorts after "9"
								// instead of between "1" and "2".
								return Utils.sortDouble(Double.parseDouble(o1.get("General_Ledger_ID")),Double.parseDouble(o2.get("General_Ledger_ID")),desc);
							}
						 });
				        setData();
			        }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailed(String result) {
				displayErrorAlert(result);
			}
		});
	}
	
	
	private void setData(){
		llayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Numbers the rows counting down, so with three rows the labels read 3, 2, 1 from top to
        // bottom whatever the sort direction.
        int i = listOfItems.size();
        for (int k = 0; k < listOfItems.size(); k++) {
            final View v = inflater.inflate(R.layout.rowstudentaccountdetails,llayout, false);
           
            // The row's index into listOfItems is stored in its tag so the click handler can look
            // up its entry; the tag stays valid because every re-sort rebuilds all rows.
            v.setTag( Integer.valueOf(k) );
            HashMap<String, String> map = listOfItems.get(k);
            TextView tvId=(TextView)v.findViewById(R.id.tvid);
            TextView tvDate=(TextView)v.findViewById(R.id.tvdate);
            TextView tvBill=(TextView)v.findViewById(R.id.tvbill);
            TextView tvDebit=(TextView)v.findViewById(R.id.tvdebit);
            TextView tvCredit=(TextView)v.findViewById(R.id.tvcredit);
            TextView tvBalance=(TextView)v.findViewById(R.id.tvbalance);
            
            tvId.setText(String.valueOf(i));
            tvDate.setText(Utils.getDateForAPP(map.get("Transaction_Date")));
            tvBill.setText(getText(map.get("Transaction_Description")));
            Double amountBill = Double.valueOf(convertNullToZerp(map.get("Amount_Bill")));
            tvDebit.setText(formatter.format(amountBill));
            
            // The credit column shows the paid amount when it is non-blank, otherwise the advanced
            // amount, otherwise "-". Neither value goes through convertNullToZerp here.
            if(getText(map.get("Amount_Paid")).trim().length() > 0){
            	Double amountPaid = Double.valueOf(map.get("Amount_Paid"));
            	tvCredit.setText(formatter.format(amountPaid));
            }else if(getText(map.get("Amount_Advanced")).trim().length() > 0){
            	Double amountAdvanced = Double.valueOf(map.get("Amount_Advanced"));
            	tvCredit.setText(formatter.format(amountAdvanced));
            }else{
            	tvCredit.setText("-");
            }
            
            Double amountOwing = Double.valueOf(convertNullToZerp(map.get("Amount_Owing")));
            tvBalance.setText(formatter.format(amountOwing));
            
            
            tvBill.setTag(k);
            
            // Only descriptions that have a URL are coloured and underlined, and the click handler
            // below previews a PDF only in that same case.
            if(getText(map.get("URL")).trim().length() > 0){
            	tvBill.setTextColor(getResources().getColor(R.color.head_bottom_blue_color));
            	tvBill.setPaintFlags(tvBill.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
            
            tvBill.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int position = Integer.parseInt(v.getTag().toString());
					HashMap<String, String> map = listOfItems.get(position);
					if(getText(map.get("URL")).trim().length() > 0){
						Utils.previewPdf(getActivity(), map.get("URL"));
					}
				}
			});
      
            v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int position = Integer.parseInt(v.getTag().toString());
					HashMap<String, String> map = listOfItems.get(position);
					
					String name = getText(accountMap.get("First_Name")) + " "
							+ getText(accountMap.get("Middle_Name")) + " "
							+ getText(accountMap.get("Last_Name"));
					// Name is written into the row's own map inside listOfItems, so the value
					// stays on that entry after the tap.
					map.put("Name", name);
					
					final Bundle bundle = new Bundle();
					bundle.putString("Id", map.get("General_Ledger_ID"));
					
					// Transaction types are matched case-insensitively: "Student Bill" opens the
					// invoice report, "Student Bill Payment" opens the payment history, and any
					// other type opens the detail dialog. The first two get only the ledger id.
					if(getText(map.get("Trasaction_Type")).equalsIgnoreCase("Student Bill")){
						InvoiceBillReportFragment invoiceBillReportFragment = new InvoiceBillReportFragment();
						invoiceBillReportFragment.setArguments(bundle);
							
						mCommitCallback.onFragmentCommit(invoiceBillReportFragment, true);
					}else if(getText(map.get("Trasaction_Type")).equalsIgnoreCase("Student Bill Payment")){
						PaymentHistoryFragment paymentHistoryFragment = PaymentHistoryFragment.newInstance(bundle);
						mCommitCallback.onFragmentCommit(paymentHistoryFragment, true);
					}else{
						FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
						Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog1");
						if (prev != null) {
							ft.remove(prev);
						}
						ft.addToBackStack(null);
						StudentAccountDetailsDialog studentDialog = new StudentAccountDetailsDialog();
						// The row map reaches the dialog through a static field, not through
						// arguments, so each tap replaces the value every instance sees.
						StudentAccountDetailsDialog.map=map;
						studentDialog.show(ft, "dialog1");
					}
				}
			});
            
            llayout.addView(v);
            // Counts the displayed number down by one for the next row.
            i--;
        }
	}
}
