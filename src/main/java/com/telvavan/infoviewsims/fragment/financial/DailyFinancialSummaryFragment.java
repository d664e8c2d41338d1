/*
 * Builds a daily revenue and expense summary for one employee over a date range. The Submit
 * handler checks the form and calls getData, which fetches transactions. sortData then groups them
 * by day into days and sorts the day keys into daysArray, and setData draws one row per day and
 * rebuilds exportArray. Tapping a day row opens itemDialog with that day's transactions, and
 * tapping a transaction opens transactionDialog, which fetches its line items. Changing the
 * currency converts listOfItems and runs the grouping again, so every total follows the selected
 * currency.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailyFinancialSummaryFragment extends BaseFragment {
	/**
	 * Day keys of days, sorted by sortData; position i matches the row tagged "day"+i in setData.
	 */
	private String[] daysArray;
	private Button btnSubmit;
	private EditText etEndDate,etStartDate;
	private LinearLayout llItems;
	/**
	 * Maps each TranDate to a map that can hold Expense_Transactions and Revenue_Transactions
	 * (lists of rows) and Expense_Total and Revenue_Total (Doubles). A day only gets the keys for
	 * the kinds of transaction it has.
	 */
	private  HashMap<String, HashMap<String, Object>> days=new HashMap<>();
	private AutoCompleteTextView spnCreatedBy,spBranch;
	/**
	 * listOfCreatedBy holds the employee records and listOfItems the fetched transaction rows.
	 * listOfBranch starts as a copy of SchoolBranch.listOfBranch.
	 */
	private ArrayList<HashMap<String, String>> listOfCreatedBy=new ArrayList<>(),
			listOfBranch=new ArrayList<>(SchoolBranch.listOfBranch),listOfItems=new ArrayList<>();
	/**
	 * Display names are looked up by indexOf and that index is used on listOfCreatedBy or
	 * listOfBranch, so each pair must keep the same order.
	 */
	private List<String> listCreatedBy= new ArrayList<>(),listBranch=new ArrayList<>(SchoolBranch.listBranch);
	private Spinner spCurrency;
	private SchoolCurrency schoolCurrency;
	private RelativeLayout relBranch;
	/**
	 * Field names in each transaction map that the currency conversion rewrites; getData fills it
	 * with "Amount".
	 */
	private List<String> amtKeys=new ArrayList<>();
	private UserPreference pref;
	/**
	 * Rows written by setData in the same text shown on screen, and used by the export button.
	 */
	private JSONArray exportArray;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view= inflater.inflate(R.layout.dailyfinancialsummary, 
				container, false);
		// The preference and currency helpers are created before initUI, because the listeners set
		// up there use them.
		pref=new UserPreference(getActivity());
		schoolCurrency=new SchoolCurrency();
		setTitle(getString(R.string.daily_financial_summary));
		// initUI must run first, since setBranch writes to relBranch and spBranch, which initUI
		// looks up.
		initUI(view);
		setBranch();
		// Starts the employee list request; the Submit button rejects any name that is not in this
		// list.
		getCreatedBy();
		return view;
	}
	
	private void initUI(View vi){
		etStartDate=vi.findViewById(R.id.edtstartdate);
		etEndDate=vi.findViewById(R.id.edtenddate);
		btnSubmit=vi.findViewById(R.id.btnsubmit);
		spnCreatedBy=vi.findViewById(R.id.spcreatedby);
		spBranch=vi.findViewById(R.id.spbranch);
		relBranch=vi.findViewById(R.id.relbranch);
		llItems=vi.findViewById(R.id.llitems);

		ImageView layCreatedBy = vi.findViewById(R.id.imgcreatedby);
		ImageView imgBranch = vi.findViewById(R.id.imgbranch);
		setDropdownFilter(spBranch, imgBranch, listBranch);
		setDropdownFilter(spnCreatedBy,layCreatedBy,listCreatedBy);
		
		vi.findViewById(R.id.imgstartdate).setOnClickListener(listener);
		vi.findViewById(R.id.imgenddate).setOnClickListener(listener);
		btnSubmit.setOnClickListener(listener);

		spCurrency=vi.findViewById(R.id.spcurrency);
		// The currency icon opens the spinner's own dropdown.
		vi.findViewById(R.id.imgcurrency).setOnClickListener(v-> spCurrency.performClick());
		
		spCurrency.setAdapter(defaultSpinner(SchoolCurrency.listShortCurrency2));
		spCurrency.setSelection(0);
		spCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner position indexes listCurrencyID2, so that list must be ordered like
				// listShortCurrency2, which fills the adapter.
				String symbol= SchoolCurrency.listCurrencyID2.get(position);
				// Before any data is loaded there is nothing to convert. Otherwise the converted
				// list replaces listOfItems, and sortData recomputes every day total in the new
				// currency.
				if (listOfItems.size()>0){
					listOfItems=schoolCurrency.changeListCurrency(listOfItems,amtKeys,symbol);
					sortData();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		vi.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (pref.getPERMISSION_EXPORTDATA()) {
					// Export needs a finished summary: a non-empty daysArray and days. Pressing
					// Submit clears both, so an export never mixes old and new results.
					if(daysArray!=null && daysArray.length>0 && days.size()>0)
					{
						// The file name is built from the employee name and the two date fields as
						// typed.
						String fileName = "Financial Summary for " +spnCreatedBy.getText().toString()+
								"( "+etStartDate.getText().toString()+
								" - "+etEndDate.getText().toString()
								+" )";

						normalCSVExportDialog(fileName,pref.getSchoolId(),pref.getSchoolName(),pref.getSchoolEmail(),exportArray);

					}
					else{
						Utils.showToast(getActivity(), getString(R.string.fail_export));
					}

				}
				else{
					Utils.showToast(getActivity(), getString(R.string.permissionmsg));
				}

			}
		});

		
	}

	private void setBranch(){
		// The branch picker stays in its default visibility when there are no branches. When there
		// is exactly one branch, it is filled in so that getData sends its identifier.
		if (listOfBranch.size()>0){
			relBranch.setVisibility(View.VISIBLE);
			try{
				if (listBranch.size()==1){
					spBranch.setText(listBranch.get(0));
				}
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	private void getData(){
		// The UI dates are converted to the API format. The Submit handler has already checked
		// that both are present and valid.
		String stDate=Utils.sendDateToApi(etStartDate.getText().toString().trim());
		String endDate=Utils.sendDateToApi(etEndDate.getText().toString().trim());
		String createdBy=spnCreatedBy.getText().toString();
		
		String url= "transaction/financial_summary?school_id="+pref.getSchoolId()+
				"&start_date="+stDate+"&end_date="+endDate;
		// Because indexOf returns the first match, two employees with the same full name both
		// resolve to the first one's Created_By.
		if (listCreatedBy.contains(createdBy)) {
			url += "&created_by=" + listOfCreatedBy.get(listCreatedBy.indexOf(createdBy)).get("Created_By");
		}
		// A branch typed into the field is sent only if it exactly matches a listed name.
		// Otherwise, a user without all-branch access is limited to their own branch id, and a
		// user with it gets no branch filter.
		if (listBranch.contains(spBranch.getText().toString())) {
			url= url+"&branch_identifiers="+listOfBranch.get(listBranch.indexOf(spBranch.getText().toString())).get("Branch_Identifier");
		}
		else if (!SchoolBranch.hasAllBranches){
			url= url+"&branch_identifiers="+ SchoolBranch.getEmployeeBranchId();
		}

		HashMap<String, String> params = new HashMap<>();
		params.put("url",Constant.URL+url);
		new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true,
				getString(R.string.loading),new ParseController.AsyncTaskCompleteListener() {
			
			@Override
			public void onSuccess(String result) {
				// Old results are dropped before parsing, so a failed parse leaves an empty
				// summary rather than stale data.
				days=new HashMap<>();
				listOfItems.clear();
				amtKeys.clear();
				try
				{
					JSONArray array=new JSONArray(result);
					if(array!=null && array.length()>0)
					{
						amtKeys.add("Amount");

						for(int i=0;i<array.length();i++)
						{
							JSONObject obj=array.getJSONObject(i);
							// Rows with a null Revenue_Expense are skipped, so each stored row has
							// a type that sortData can test.
							if ((obj.isNull("Revenue_Expense")==false)){
								HashMap<String, String> map=new HashMap<>();
								map.put("Amount", obj.optString("Amount"));
								map.put("Revenue_Expense", obj.optString("Revenue_Expense"));
								map.put("TranDate", obj.optString("TranDate"));
								map.put("Account_Name", obj.optString("Account_Name"));
								map.put("Id", obj.optString("Transaction_ID"));
								map.put("Transaction_Type", obj.optString("Trasaction_Type"));
								map.put("Payment_Mode", obj.optString("Payment_Mode"));
								map.put("Cheque", obj.optString("Cheque_Number"));
								map.put("Currency_Short_Symbol", obj.optString("Currency"));
								// The currency is kept twice. Currency_Short_Symbol can be changed
								// by conversion, while Original_Currency_Short_Symbol stays as the
								// source currency that transactionDialog gives to each line item.
								map.put("Original_Currency_Short_Symbol", obj.optString("Currency"));
								map.put("Base_Currency_Identifier", obj.optString("Base_Currency_Identifier"));
								map.put("Base_Currency_Exchange_Rate", obj.optString("Base_Currency_Exchange_Rate"));
								map.put("Foreign_Currency_Identifier_1", obj.optString("Foreign_Currency_Identifier_1"));
								map.put("Foreign_Currency_Identifier_1_Exchange_Rate", obj.optString("Foreign_Currency_Identifier_1_Exchange_Rate"));
								map.put("Foreign_Currency_Identifier_2", obj.optString("Foreign_Currency_Identifier_2"));
								map.put("Foreign_Currency_Identifier_2_Exchange_Rate", obj.optString("Foreign_Currency_Identifier_2_Exchange_Rate"));
								map.put("Foreign_Currency_Identifier_3", obj.optString("Foreign_Currency_Identifier_3"));
								map.put("Foreign_Currency_Identifier_3_Exchange_Rate", obj.optString("Foreign_Currency_Identifier_3_Exchange_Rate"));
								listOfItems.add(map);
							}

						}
						// The currency picker is reset to its first entry before the fetched rows
						// are grouped.
						spCurrency.setSelection(0);
						sortData();
					}
					else {
						displayMessage(getString(R.string.fail_record));
					}
					
				}
				catch (Exception e) {
					displayMessage(getString(R.string.error));
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void onFailed(String result) {
				Log.println(Log.ERROR,"MultiStudentBalanceApi", result);
			}
		});
	}

	private void sortData(){
		// Regrouping starts from scratch, so running it again after a currency change gives totals
		// from the converted amounts only.
		days.clear();
		for(int i=0;i<listOfItems.size();i++)
		{
			
			HashMap<String, String> map=listOfItems.get(i);
			String transDate= map.get("TranDate");
			// Every row creates its day entry, even if its type is neither Expense nor Revenue.
			// Such a day is still listed, with 0.00 for every figure.
			if (days.containsKey(transDate)==false) {
				HashMap<String, Object> listMap = new HashMap<String, Object>();
				days.put(transDate, listMap);
			}
			if (map.get("Revenue_Expense").equalsIgnoreCase("Expense")) {

				if (days.get(transDate).containsKey("Expense_Transactions")==false) {
					ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
					list.add(map);
					days.get(transDate).put("Expense_Transactions", list);
					// The first row of a kind on a day starts the total. Later rows add to it; for
					// example, expense amounts 100.50 and 50 on one day give an Expense_Total of
					// 150.50.
					days.get(transDate).put("Expense_Total",Double.parseDouble(map.get("Amount")));
				}
				else
				{

					ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) days.get(transDate).get("Expense_Transactions");
					list.add(map);
					// The list is changed in place, so putting it back only stores the same
					// reference again.
					days.get(transDate).put("Expense_Transactions", list);
					Double totalAmount = (Double) days.get(transDate).get("Expense_Total")+Double.parseDouble(map.get("Amount"));
					days.get(transDate).put("Expense_Total",totalAmount);
				}
			}

			else if(map.get("Revenue_Expense").equalsIgnoreCase("Revenue")){

				if (days.get(transDate).containsKey("Revenue_Transactions")==false) {
					ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
					list.add(map);
					days.get(transDate).put("Revenue_Transactions", list);
					days.get(transDate).put("Revenue_Total",Double.parseDouble(map.get("Amount")));
				}
				else{

					ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) days.get(transDate).get("Revenue_Transactions");
					list.add(map);
					days.get(transDate).put("Revenue_Transactions", list);
					Double totalAmount = (Double) days.get(transDate).get("Revenue_Total")+Double.parseDouble(map.get("Amount"));
					days.get(transDate).put("Revenue_Total",totalAmount);
				}
			}


		}
		
		// The array is sized to the number of distinct days. Zero days means no Revenue or Expense
		// rows, and a message is shown.
		daysArray=new String[days.size()];
		if (daysArray.length<=0){
			displayMessage("No revenue or expense records");
			return;
		}
		
			int ind=0;
			for (Map.Entry<String, HashMap<String, Object>> entry : days.entrySet()) {
	            daysArray[ind] = entry.getKey().toString();
	            ind++;
	        }
			// setData reads each key as yyyy-MM-dd, so a plain string sort puts the days in date
			// order.
			Arrays.sort(daysArray);
			setData();
			
		
		
	}
	
	private View.OnClickListener listener=new View.OnClickListener() {
		
		@Override
		public void onClick( View v) {
			DatePickerFragment date=new DatePickerFragment();
			int id = v.getId();
			// One listener serves the two date icons and Submit, and picks the action by view id.
			if (id == R.id.imgstartdate) {
				date.setEditTextToDisplay(etStartDate);
				date.show(getChildFragmentManager(), null);
			}
			else if (id == R.id.imgenddate) {
				date.setEditTextToDisplay(etEndDate);
				date.show(getChildFragmentManager(), null);
			}
			else if (id == R.id.btnsubmit) {
				try {
					// Earlier results and rows are cleared before checking the form, so a rejected
					// submit also leaves an empty screen and export has nothing to send.
					daysArray=new String[] {};
					days=new HashMap<>();
					llItems.removeAllViews();
					listOfItems.clear();

					DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
					String stDate=etStartDate.getText().toString().trim();
					String endDate=etEndDate.getText().toString().trim();
		            // Checks run in order: both dates present, both in a valid format, then an
		            // employee chosen from the list. Only the first failure is reported.
		            if(stDate.length()<=0)
		            {
		            	Utils.showToast(getActivity(), getString(R.string.enter)+" "+getString(R.string.start_date));
		            }
		            else if(endDate.length()<=0)
		            {
		            	Utils.showToast(getActivity(), getString(R.string.enter)+" "+getString(R.string.end_date));
		            }
					else if(Utils.chkUIDateIsValid(stDate)==false)
					{
						Utils.showToast(getActivity(), getString(R.string.datevaliderror));
					}
					else if(Utils.chkUIDateIsValid(endDate)==false)
					{
						Utils.showToast(getActivity(), getString(R.string.datevaliderror));
					}
					else if (!listCreatedBy.contains(spnCreatedBy.getText().toString())) {
						spnCreatedBy.requestFocus();
						displayMessage("Select employee");
					}
		            else
		            {
		            	Date strtDate =formatter.parse(stDate);
        		        Date nwEndDate=formatter.parse(endDate);    
        		        // A start date after the end date is rejected; a start date equal to the
        		        // end date is allowed, giving a one-day range.
        		        if(strtDate.compareTo(nwEndDate)>0)
        		        {
        		        	Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
        		        	return;
        		        }
        		        getData();
		            } 
				} catch (Exception e) {
					// Any exception, such as a parse failure, is only printed, and no request is
					// sent.
					e.printStackTrace();
				}
			}
		}
	};

	private void getCreatedBy(){
		listCreatedBy.clear();
		HashMap<String, String> param = new HashMap<>();
		param.put("url",Constant.URL+"school/financial_createdby?school_id="+pref.getSchoolId());
		new ParseController(getActivity(), ParseController.HttpMethod.GET, param, false,
				getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String result) {
				// The response is ignored once the fragment is no longer attached, so nothing
				// touches a detached view.
				if (isAdded()) {
					listOfCreatedBy.clear();
					listCreatedBy.clear();
					try							
					{
						JSONArray array=new JSONArray(result);

						if(array.length()>0)
						{
							for(int i=0;i<array.length();i++)
							{
								JSONObject obj=array.getJSONObject(i);
								
								HashMap<String, String> map=new HashMap<>();
								
								// getString throws if a field is missing. The catch then keeps
								// listCreatedBy empty and the adapter unchanged, and Submit then
								// rejects any name.
								map.put("Created_By", obj.getString("Created_By"));
								map.put("User_Identifier", obj.getString("User_Identifier"));
								map.put("Person_Identifier", obj.getString("Person_Identifier"));
								map.put("Frist_Name", obj.getString("Frist_Name"));
								map.put("Middle_Name", obj.getString("Middle_Name"));
								map.put("Last_Name", obj.getString("Last_Name"));
								map.put("Branch_Identifier", obj.getString("Branch_Identifier"));
								listOfCreatedBy.add(map);
							}
						}

						if (listOfCreatedBy.size()>0){
							// The records are filtered by branch before the names are built, so
							// names and records stay in the same order.
							listOfCreatedBy=new ArrayList<>(SchoolBranch.filterBranch(listOfCreatedBy));
							for (HashMap<String, String> m: listOfCreatedBy){
								// A full name is first, middle and last name separated by spaces;
								// the middle name goes through getText first.
								String name=m.get("Frist_Name")+" "+getText(m.get("Middle_Name"))+" "+m.get("Last_Name");
								listCreatedBy.add(name);
							}
							spnCreatedBy.setAdapter(spinnerAdap2(listCreatedBy));
							
						}

					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailed(String result) {

			}
		});
	}
	
	private void setData(){
		llItems.removeAllViews();

		// The export rows are rebuilt along with the views, so they always match the day rows on
		// screen.
		exportArray = null;
		exportArray=new JSONArray();

		LayoutInflater inflater=LayoutInflater.from(getActivity());
		for(int i=0;i<daysArray.length;i++)
		{
			View vi= inflater.inflate(R.layout.rowdailyfinancialsummary, llItems,false);
			// The click handler reads the row index back from this tag.
			vi.setTag("day"+i);

			final HashMap<String, Object> displayMap = days.get(daysArray[i]);
			
			TextView tvday=vi.findViewById(R.id.tvday);
			TextView tvExpenseAmount=vi.findViewById(R.id.tvexpenseamount);
			TextView tvRevenueAmount=vi.findViewById(R.id.tvrevenueamount);
			TextView tvBalance=vi.findViewById(R.id.tvbalance);

			DateFormat dform=new SimpleDateFormat("EEE, dd/MM/yyyy");
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			try {
				// If the key is not in yyyy-MM-dd format, the error is printed and the day label
				// is left empty.
				tvday.setText(dform.format(formatter.parse(daysArray[i])));
			} catch (Exception e) {
				e.printStackTrace();
			}
			Double expenseAmount,revenueAmount;
			expenseAmount=0.00;
			revenueAmount=0.00;
			Double balance=0.00;
			if(displayMap.containsKey("Expense_Total") && displayMap.get("Expense_Total")!=null )
			{
				expenseAmount=(Double) displayMap.get("Expense_Total");
				tvExpenseAmount.setText("("+new DecimalFormat("#,###,##0.00").format(expenseAmount)+")");
				// Balance is revenue minus expense. For example, revenue 200 and expense 250 give
				// -50, shown as "(50.00)". Expenses are always shown in parentheses.
				balance=balance-expenseAmount;
			}
			else{
				tvExpenseAmount.setText("("+new DecimalFormat("#,###,##0.00").format(0.00)+")");
			}

			if(displayMap.containsKey("Revenue_Total") && displayMap.get("Revenue_Total")!=null )
			{
				revenueAmount=(Double) displayMap.get("Revenue_Total");
				tvRevenueAmount.setText(new DecimalFormat("#,###,##0.00").format(revenueAmount));
				balance=balance+revenueAmount;
			}
			else
			{
				tvRevenueAmount.setText(new DecimalFormat("#,###,##0.00").format(0.00));
			}


			if(balance<0){
				tvBalance.setText("("+new DecimalFormat("#,###,##0.00").format(Math.abs(balance))+")");
			}else{
				tvBalance.setText(new DecimalFormat("#,###,##0.00").format(balance));
			}

			vi.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick( View v) {
					// tag is "day" followed by the row index
					String key=(String) v.getTag();
					// The first three characters, "day", are removed; the rest is the index into
					// daysArray.
					key=key.substring(3,key.length());
					int index=Integer.parseInt(key);
					
					ArrayList<HashMap<String, String>> listOfRevenue= new ArrayList<>();
					ArrayList<HashMap<String, String>> listOfExpense=new ArrayList<>();
					// Each list stays empty unless that kind of transaction exists for the day, so
					// itemDialog gets empty lists and never null.
					if(days.get(daysArray[index])!=null)
					{
						if(displayMap.containsKey("Revenue_Transactions"))
						{
							listOfRevenue= (ArrayList<HashMap<String, String>>) (days.get(daysArray[index])).get("Revenue_Transactions");
						}
						if(displayMap.containsKey("Expense_Transactions"))
						{
							listOfExpense= (ArrayList<HashMap<String, String>>) (days.get(daysArray[index])).get("Expense_Transactions");
						}
					}
					itemDialog(listOfRevenue,listOfExpense);
				}
			});

			llItems.addView(vi);

			try{
				JSONObject object=new JSONObject();
				// The export stores the displayed strings, including the parentheses, rather than
				// raw numbers.
				object.put("Date",tvday.getText().toString());
				object.put("Revenue Amount",tvRevenueAmount.getText().toString());
				object.put("Expense Amount",tvExpenseAmount.getText().toString());
				object.put("Balance",tvBalance.getText().toString());

				exportArray.put(object);
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	private void itemDialog(final ArrayList<HashMap<String, String>> listOfRevenue, final ArrayList<HashMap<String, String>> listOfExpense){
		final Dialog dialog=new Dialog(getActivity());
		dialog.setContentView(R.layout.dailyfinancialsummarydialog);
		dialog.setTitle("Transactions");
		
		LinearLayout llRevenue=dialog.findViewById(R.id.llrevenue);
		LinearLayout llExpense=dialog.findViewById(R.id.llexpense);
		Button btnClose = dialog.findViewById(R.id.close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick( View v) {
				dialog.dismiss();
			}
		});
		LayoutInflater inflater= LayoutInflater.from(getActivity());
		// Revenue rows are tagged 0 to n-1, where n is the number of revenue rows.
		if(listOfRevenue!=null){
			for(int i=0;i<listOfRevenue.size();i++)
			{
				View vi= inflater.inflate(R.layout.rowdailyfinancialsummarydialog, llRevenue,false);
				
				final HashMap<String, String> map=listOfRevenue.get(i);
				
				TextView tvid=vi.findViewById(R.id.tvid);
				TextView tvtype=vi.findViewById(R.id.tvtype);
				TextView tv=vi.findViewById(R.id.tvamount);
				
				
				tvid.setText(map.get("Id"));
				tvtype.setText(getTextDesk(map.get("Transaction_Type")));
				// The amount is reformatted from the row's Amount string, which is already in the
				// selected currency after any conversion.
				tv.setText(new DecimalFormat("#,###,##0.00").format(Double.parseDouble(map.get("Amount"))));

				vi.setTag(i);
				vi.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int pos= (int) v.getTag();
						HashMap<String, String> idMap=listOfRevenue.get(pos);
						transactionDialog(idMap);
					}
				});

				llRevenue.addView(vi);
			}
		}

		if(listOfExpense!=null)
		{
			for(int i=0;i<listOfExpense.size();i++)
			{
				View vi= inflater.inflate(R.layout.rowdailyfinancialsummarydialog, llExpense,false);
				
				final HashMap<String, String> map=listOfExpense.get(i);
				
				TextView tvid=vi.findViewById(R.id.tvid);
				TextView tvtype=vi.findViewById(R.id.tvtype);
				TextView tvamount=vi.findViewById(R.id.tvamount);
				
				tvid.setText(map.get("Id"));
				tvtype.setText(getTextDesk(map.get("Transaction_Type")));
				tvamount.setText(new DecimalFormat("#,###,##0.00").format(Double.parseDouble(map.get("Amount"))));

				// expense row tags continue after the revenue rows
				int pos=i;
				// Expense tags start after the revenue tags. With 3 revenue rows, the second
				// expense row gets tag 1+3=4.
				if(listOfRevenue!=null)
					pos+=listOfRevenue.size();

				vi.setTag(pos);
				vi.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int pos= (int) v.getTag();
						if (listOfRevenue!=null) {
							// The revenue count is subtracted to recover the expense index; for
							// example, tag 4 minus 3 gives 1.
							pos = pos - listOfRevenue.size();
						}
						HashMap<String, String> idMap=listOfExpense.get(pos);
						transactionDialog(idMap);
					}
				});

				llExpense.addView(vi);
			}
		}

		dialog.show();
	}
	
	private void transactionDialog(HashMap<String, String> idMap){
		// The local listOfItems and amtKeys hide the fields of the same names, so loading line
		// items never changes the summary's data.
		final ArrayList<HashMap<String, String>> listOfItems=new ArrayList<>();
		final Dialog dialog=new Dialog(getActivity());
		dialog.setContentView(R.layout.dailyfinancialsummarydialogtransactiondialog);
		dialog.setTitle("Transaction Details");
		LinearLayout llItems=dialog.findViewById(R.id.llitems);
		Button btnClose=dialog.findViewById(R.id.close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick( View v) {
				dialog.dismiss();
			}
		});

		final List<String> amtKeys=new ArrayList<>();
		amtKeys.add("Amount");
		HashMap<String, String> param = new HashMap<>();
		// The transaction's Id is sent as GL_id, together with the user id and fixed module and
		// feature names.
		param.put("url",Constant.URL+"transaction/general_ledger_line_items?GL_id="+idMap.get("Id")
				+"&user_id="+pref.getUserId()+
				"&client_application_module=Financials&client_application_feature=Daily Financial Summary");
		new ParseController(getActivity(), ParseController.HttpMethod.GET, param, true,
				getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String result) {
				if (isAdded()) {
					try							
					{
						JSONArray array=new JSONArray(result);
						if(array.length()>0)
						{
							for(int i=0;i<array.length();i++)
							{
								JSONObject obj=array.getJSONObject(i);
								HashMap<String, String> map=new HashMap<>();
								map.put("Amount",obj.optString("GL_Item_Amount"));
								map.put("Name",obj.optString("GL_Item_Name"));
								map.put("Status", obj.optString("Status"));
								// Name, amount and status default when missing, but the currency
								// fields use getString. A missing currency field goes to the catch
								// and shows the error message.
								map.put("Base_Currency_Identifier", obj.getString("Base_Currency_Identifier"));
								map.put("Base_Currency_Exchange_Rate", obj.getString("Base_Currency_Exchange_Rate"));
								map.put("Foreign_Currency_Identifier_1", obj.getString("Foreign_Currency_Identifier_1"));
								map.put("Foreign_Currency_Identifier_1_Exchange_Rate", obj.getString("Foreign_Currency_Identifier_1_Exchange_Rate"));
								map.put("Foreign_Currency_Identifier_2", obj.getString("Foreign_Currency_Identifier_2"));
								map.put("Foreign_Currency_Identifier_2_Exchange_Rate", obj.getString("Foreign_Currency_Identifier_2_Exchange_Rate"));
								map.put("Foreign_Currency_Identifier_3", obj.getString("Foreign_Currency_Identifier_3"));
								map.put("Foreign_Currency_Identifier_3_Exchange_Rate", obj.getString("Foreign_Currency_Identifier_3_Exchange_Rate"));
								// Each line item is given the transaction's original currency,
								// then converted to the currency currently selected in the
								// spinner, so it matches the amounts shown in the summary.
								map.put("Currency_Short_Symbol", idMap.get("Original_Currency_Short_Symbol"));

								schoolCurrency.changeItemCurrency(map,amtKeys,
										SchoolCurrency.listCurrencyID2.get(spCurrency.getSelectedItemPosition()));

								listOfItems.add(map);

							}

							LayoutInflater inflater=LayoutInflater.from(getActivity());
							for(int i=0;i<listOfItems.size();i++)
							{
								View vi=inflater.inflate(R.layout.rowdailyfinancialsummarydialogtransactiondialog, llItems,false);

								HashMap<String, String> map=listOfItems.get(i);

								TextView tvitem=vi.findViewById(R.id.tvitem);
								TextView tvstatus=vi.findViewById(R.id.tvstatus);
								TextView tvamount=vi.findViewById(R.id.tvamount);

								tvitem.setText(map.get("Name"));
								tvstatus.setText(getTextDesk(map.get("Status")));
								tvamount.setText(new DecimalFormat("#,###,##0.00").format(Double.parseDouble(map.get("Amount"))));

								vi.setTag(i);
								llItems.addView(vi);
							}

						}
						else {
							displayMessage(getString(R.string.fail_record));
						}

					}
					catch (Exception e) {
						displayMessage(getString(R.string.error));
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailed(String result) {
				Log.println(Log.ERROR,"MultiStudentBalanceApi", result);
			}
		});
		// The dialog is shown at once, and the line item rows are added when the response arrives.
		dialog.show();
	}

}
