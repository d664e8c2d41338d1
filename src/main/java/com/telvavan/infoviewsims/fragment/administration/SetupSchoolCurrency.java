/*
 * Lets an administrator view, add, edit and delete the school's currencies, and optionally apply a
 * new exchange rate to existing financial records. Opening the view copies SchoolCurrency's static
 * lists, draws one row per currency and fetches the full currency catalogue for the create picker.
 * Saving from the edit dialog builds a one-element jsonArray, then asks whether to apply the rate.
 * Answering no sends it straight to update or create; answering yes goes through transaction
 * selection to applyExchangeRate, which saves only after the rate call succeeds. The updateCreate
 * and jsonArray fields carry state across these dialogs, and each successful write ends in reset.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetupSchoolCurrency extends BaseFragment {

	private LinearLayout llayout;
	/**
	 * Working copy of SchoolCurrency's currency maps, keyed by API field names such as
	 * "Currency_Identifier" and "Default_School_Currency". Row tags in setCurency are indexes into
	 * this list, and reset replaces it with a fresh copy.
	 */
	private ArrayList<HashMap<String, String>> listOfCurrency= new ArrayList<HashMap<String, String>>(SchoolCurrency.listOfCurrency);
	/**
	 * Full currency catalogue filled by getAllCurrency and used only in create mode.
	 * listAllCurrency is appended in the same loop, so a name's index in listAllCurrency is the
	 * index of its map here.
	 */
	private ArrayList<HashMap<String, String>> listOfAllCurrency= new ArrayList<HashMap<String, String>>();
	/**
	 * School terms for the date-range picker. The term handler finds a term's map by the index of
	 * its name in listSchoolTerm.
	 */
	private ArrayList<HashMap<String, String>> listOfSchoolTerm= new ArrayList<HashMap<String, String>>(SchoolTerm.listOfSchoolTerm);
	/**
	 * Names offered in update mode. The save handler uses a name's position here as the index into
	 * listOfCurrency, so the two lists must stay in the same order.
	 */
	private List<String> listCurrency = new ArrayList<String>(SchoolCurrency.listNameCurrency);
	private List<String> listAllCurrency = new ArrayList<String>();
	private List<String> listSchoolTerm= new ArrayList<String>(SchoolTerm.listSchoolTerm);
	private UserPreference pref;
	/**
	 * updateCreate holds "Update" or "Create", set when the edit dialog opens. The later prompts
	 * read it to choose between update (PUT) and create (POST).
	 */
	private String baseC, defaultC, updateCreate;
	/**
	 * The edit dialog currently open. update, create and applyExchangeRate dismiss it on success.
	 * The other dialogs use local variables of the same name.
	 */
	private Dialog dialog;
	/**
	 * Set to listOfCurrency's size on each render. The add button compares it against the limit of
	 * 4.
	 */
	private int itemCount = 0;
	private FloatingActionButton fbAdd;
	/**
	 * Holds the single currency object built by the save button. update and create send it whole,
	 * and applyExchangeRate reads element 0.
	 */
	private JSONArray jsonArray;
	/**
	 * The selected list is never cleared here, so ticks from an earlier pass are shown checked
	 * again the next time the transaction dialog opens.
	 */
	private List<String> transactionTypes = new ArrayList<String>();
	private List<String> selectedTransactions = new ArrayList<String>();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.school_currency, container,false);
		setTitle(getString(R.string.setup_school_currency));
		pref = new UserPreference(getActivity());
		// init must run first because setCurency writes into llayout and shows or hides fbAdd, and
		// both are assigned there.
		init(view);
		setCurency();
		// The fetch is asynchronous. Until it succeeds, listAllCurrency is empty and the create
		// dialog's save check rejects every name.
		getAllCurrency();
		setTransactionTypes();
		return view;
	}
	
	private void init(View v){
		llayout = (LinearLayout) v.findViewById(R.id.llayout);
		fbAdd = (FloatingActionButton) v.findViewById(R.id.fabadd);
		
		fbAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(itemCount < 4){
					// Passing -1 opens the edit dialog in create mode with empty fields.
					addUpdateDialog(-1);
				}else{
					Utils.showToast(getActivity(), "You cannot have more than 4 currencies");
				}
			}
		});
	}
	
	/**
	 * These labels are shown as checkbox rows and are also matched by exact text in
	 * applyExchangeRate to set the API flags. Renaming a label means changing both places.
	 */
	private void setTransactionTypes(){
		transactionTypes.clear();
		transactionTypes.add("Student Bill");
		transactionTypes.add("Student Payments");
		transactionTypes.add("Expense Bill");
		transactionTypes.add("Expense Payment");
		transactionTypes.add("Payroll Bill");
		transactionTypes.add("Payroll Payment");
		transactionTypes.add("Inventory Bill");
		transactionTypes.add("Inventory Payment");
		transactionTypes.add("Expense Voucher");
		transactionTypes.add("Fixed Asset Bill");
		transactionTypes.add("Fixed Asset Payment");
		transactionTypes.add("OnDemand Payment");
		transactionTypes.add("OnDemand Bill");		
	}
	
	/**
	 * Rebuilds every row from listOfCurrency. Each row is tagged with its list index, which the
	 * delete and edit handlers read back. The add button is hidden once four or more currencies
	 * exist.
	 */
	private void setCurency() {
		llayout.removeAllViews();
		itemCount = listOfCurrency.size();
		
		if(itemCount >= 4){
			fbAdd.hide();
		}else{
			fbAdd.show();
		}
		
		for (int i = 0; i < listOfCurrency.size(); i++) {
			final View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.row_school_currency, llayout,false);
			itemView.setTag(i);
			HashMap<String, String> map = listOfCurrency.get(i);
			
			TextView tvcurr = (TextView) itemView.findViewById(R.id.tvcurr);
			TextView tvexchange = (TextView) itemView.findViewById(R.id.tvexchange);
			TextView tvdefault = (TextView)itemView.findViewById(R.id.tvdefault);
			TextView tvBase  = (TextView)itemView.findViewById(R.id.tvbase);
			ImageView imgdelete = (ImageView)itemView.findViewById(R.id.imgdelete);
			
			// Example: a map with name "Dollar" and symbol "USD" shows "Dollar (USD)". The rate
			// line has the form "1 : rate symbol", where the symbol is the base currency's short
			// symbol.
			String currName = map.get("Currency_Name")+" ("+map.get("Currency_Short_Symbol")+")";
			String exchangeRate = "1 : "+
			  getTextDesk(map.get("Currency_Base_Currency_Exchange_Rate"))+" "+
			  getTextDesk(SchoolCurrency.baseCurrencyMap.get("Currency_Short_Symbol"));
			
			tvcurr.setText(currName);
			tvexchange.setText(exchangeRate);
			
			// Rows are freshly inflated on each render, so the default and base markers turn
			// visible only through these checks. The default marker needs the flag "1"; the base
			// marker needs the row's identifier to match the base currency's.
			if (getText(map.get("Default_School_Currency")).equalsIgnoreCase("1")){
				tvdefault.setVisibility(View.VISIBLE);
			}
			
			if (getText(map.get("Currency_Identifier")).equalsIgnoreCase(SchoolCurrency.baseCurrencyMap.get("Currency_Identifier"))){
				tvBase.setVisibility(View.VISIBLE);
			}
			
			imgdelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// At least one currency must remain. Otherwise the row's tag gives the index
					// that delete reads.
					if(listOfCurrency.size()==1){
						Utils.showToast(getActivity(), "You need to have at least one currency item.");
					}else{
						int tag = (Integer)itemView.getTag();
						delete(tag);
					}
				}
			});
			
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addUpdateDialog((Integer)itemView.getTag());
				}
			});
			
			llayout.addView(itemView);
		}
		
	}
	
	/**
	 * Confirms, then sends a DELETE to multi_currency. Example: identifier "7" and school id "3"
	 * give the body {"Currency_Identifier":[7],"School_Identifier":3}. A non-numeric value makes
	 * Integer.valueOf throw; the exception is printed and no request is sent.
	 */
	private void delete(final int tag){
		final Dialog dialog = new Dialog(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View newView = inflater.inflate(R.layout.user_warning_prompt, llayout, false);
		dialog.setContentView(newView);
		TextView tvmsg = (TextView)newView.findViewById(R.id.tvmsg);
	    Button btnneg  = (Button)newView.findViewById(R.id.btnneg);
	    Button btnpos = (Button)newView.findViewById(R.id.btnpos);
	    Button btnHeader = (Button)newView.findViewById(R.id.btnheader);
	    
	    btnHeader.setText("Note");
	    tvmsg.setText("This delete process will only be successful if there are no transactions recorded against this currency.");
	    btnpos.setText(getString(R.string.proceed));
	    btnneg.setText(getString(R.string.cancel));
	    
	    btnpos.setOnClickListener(new View.OnClickListener() {
		@Override
			public void onClick(View v) {
				dialog.dismiss();
				try {
					JSONArray arr = new JSONArray();
					JSONObject obj = new JSONObject();
					HashMap<String, String> map = listOfCurrency.get(tag);
					// The API takes the identifier as an array of integers, even for a single
					// currency.
					arr.put(Integer.valueOf(map.get("Currency_Identifier")));
					
					obj.put("Currency_Identifier", arr);
					obj.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));

					HashMap<String, String> map2 = new HashMap<String, String>();
					map2.put("url", Constant.URL+"multi_currency");
					map2.put("body", obj.toString());
					
					new ParseController(getActivity(), ParseController.HttpMethod.DELETE, map2, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
						@Override
						public void onSuccess(String result) {
							// A delete that the server rejects, for example because transactions
							// exist, arrives through onFailed and leaves the list unchanged.
							displaySuccessAlert(result);
							reset();
						}
						@Override
						public void onFailed(String result) {
							displayErrorAlert(result);
						}	
					});
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			}
		});
		
	    btnneg.setOnClickListener(new View.OnClickListener() {
		@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		// The user must pick proceed or cancel; back and outside taps do not close the warning.
		dialog.setCancelable(false);
		dialog.show();
	}
	
	/**
	 * A position of -1 means create, with an empty map; any other position edits a copy of that
	 * row's map. The same dialog layout serves both modes, with a different picker source and
	 * button text.
	 */
	private void addUpdateDialog(final int position){
		HashMap<String, String> map;
		if(position > -1){
			 updateCreate = "Update";
			 map = new HashMap<String, String>(listOfCurrency.get(position));
		}else{
			 updateCreate = "Create";
			 map = new HashMap<String, String>();
		}
		
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		// The screen width becomes the dialog content's minimum width, so the dialog spans the
		// display.
		display.getSize(size);
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View newView = inflater.inflate(R.layout.school_currency_update, llayout, false);
		newView.setMinimumWidth(size.x);
		
		dialog = new Dialog(getActivity());
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(newView);
		dialog.getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON, 0);
		
		final AutoCompleteTextView spcurrency = (AutoCompleteTextView) dialog.findViewById(R.id.spcurrency);
		final ImageView imgcurrency = (ImageView) dialog.findViewById(R.id.imgcurrency);
		final EditText edtexchangerate = (EditText) dialog.findViewById(R.id.edtexchangerate);
		final TextView tvbase = (TextView) dialog.findViewById(R.id.tvbase);
		final CheckBox chkdefaultcurr = (CheckBox) dialog.findViewById(R.id.chkdefaultcurrency);
		final CheckBox chkbasecurr = (CheckBox) dialog.findViewById(R.id.chkbasecurrency);
		Button btnupdate = (Button) dialog.findViewById(R.id.btnupdate);
		
		// Update mode offers only the school's existing currencies; create mode offers the whole
		// fetched catalogue.
		if(position > -1){
			spcurrency.setAdapter(spinnerAdap2(listCurrency));
			setDropdownFilter(spcurrency, imgcurrency, listCurrency);
			btnupdate.setText(getString(R.string.update));
		}else{
			spcurrency.setAdapter(spinnerAdap2(listAllCurrency));
			setDropdownFilter(spcurrency, imgcurrency, listAllCurrency);
			btnupdate.setText(getString(R.string.submit));
		}
		spcurrency.setText(getText(map.get("Currency_Name")));
		edtexchangerate.setText(getText(map.get("Currency_Base_Currency_Exchange_Rate")));
		tvbase.setText(getText(SchoolCurrency.baseCurrencyMap.get("Currency_Short_Symbol")));
		
		if (getText(map.get("Default_School_Currency")).equalsIgnoreCase("1")){
			chkdefaultcurr.setChecked(true);
		}
		
		// When the edited currency is the base, its rate to itself is fixed at 1 and the field is
		// locked.
		if (getText(map.get("Currency_Identifier")).equalsIgnoreCase(
				SchoolCurrency.baseCurrencyMap.get("Currency_Identifier"))){
			chkbasecurr.setChecked(true);
			edtexchangerate.setText("1");
			edtexchangerate.setEnabled(false);
		}
		
		// When a base currency exists, the base checkbox is disabled for every other currency. In
		// create mode the map has no identifier, so the comparison is false and the box is locked
		// too. With no base yet, the box stays open.
		if (getText(SchoolCurrency.baseCurrencyMap.get("Currency_Identifier")).trim().length() > 0){
			if(!getText(SchoolCurrency.baseCurrencyMap.get("Currency_Identifier")).equalsIgnoreCase(map.get("Currency_Identifier"))){
				chkbasecurr.setEnabled(false);
			}
		}
		
		// Same rule for the default flag. Only the current default currency, or any currency when
		// no default exists, can change the default checkbox.
		if (getText(SchoolCurrency.defaultCurrency).trim().length() > 0){
			if(!getText(SchoolCurrency.defaultCurrency).equalsIgnoreCase(map.get("Currency_Identifier"))){
				chkdefaultcurr.setEnabled(false);
			}
		}
		
		// Ticking base forces a rate of 1. Unticking clears the field, so the user must type a new
		// rate before saving.
		chkbasecurr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if(isChecked){
					edtexchangerate.setText("1");
					edtexchangerate.setEnabled(false);
				}else{
					edtexchangerate.setText("");
					edtexchangerate.setEnabled(true);
				}
				
			}
		});
		
		btnupdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The typed text must exactly match a name from the current mode's list, compared
				// case-sensitively. The rate only has to be non-blank; it is not checked as a
				// number here.
				if(!listCurrency.contains(spcurrency.getText().toString()) && position > -1){
					Utils.showToast(getActivity(), getString(R.string.select_currency));
				}else if(!listAllCurrency.contains(spcurrency.getText().toString()) && position == -1){
					Utils.showToast(getActivity(), getString(R.string.select_currency));
				}else if(getText(edtexchangerate.getText().toString()).trim().length()==0){
					Utils.showToast(getActivity(), getString(R.string.enter_exchange_rate));
				}else{
					try {
						JSONObject obj = new JSONObject();
						
						// Identifier, symbol and name come from the map that matches the chosen
						// name, not from the row that was tapped, so a user can pick a different
						// existing currency in update mode.
						if(position > -1){
							obj.put("Currency_Identifier", 
									listOfCurrency.get(listCurrency.indexOf(spcurrency.getText().toString()))
									.get("Currency_Identifier"));
							obj.put("Currency_Short_Symbol", 
									listOfCurrency.get(listCurrency.indexOf(spcurrency.getText().toString()))
									.get("Currency_Short_Symbol"));
							obj.put("Currency_Name", 
									listOfCurrency.get(listCurrency.indexOf(spcurrency.getText().toString()))
									.get("Currency_Name"));
							obj.put("Updated_By", pref.getName());
						}else{
							obj.put("Currency_Identifier", 
									listOfAllCurrency.get(listAllCurrency.indexOf(spcurrency.getText().toString()))
									.get("Currency_Identifier"));
							obj.put("Currency_Short_Symbol", 
									listOfAllCurrency.get(listAllCurrency.indexOf(spcurrency.getText().toString()))
									.get("Currency_Short_Symbol"));
							obj.put("Currency_Name", 
									listOfAllCurrency.get(listAllCurrency.indexOf(spcurrency.getText().toString()))
									.get("Currency_Name"));
							obj.put("Created_By", pref.getName());
						}
						
						obj.put("School_Identifier", pref.getSchoolId());
						// Example: with default ticked and base unticked, the object carries
						// "Default_School_Currency":"1", "Base_Currency_Indicator":"0", and the
						// Base_Currency_Identifier entry from baseCurrencyMap.
						obj.put("Default_School_Currency", 
								chkdefaultcurr.isChecked() ? "1" : "0");
						// When base is ticked, the currency names itself as base. The identifier
						// is read back from obj, so it must have been put above.
						obj.put("Base_Currency_Identifier", 
								chkbasecurr.isChecked() ? obj.getString("Currency_Identifier"):
								SchoolCurrency.baseCurrencyMap.get("Base_Currency_Identifier"));
						obj.put("Base_Currency_Indicator", 
								chkbasecurr.isChecked() ? "1" : "0");
						obj.put("Currency_Base_Currency_Exchange_Rate", 
								edtexchangerate.getText().toString().trim());

						// A fresh one-element array replaces any earlier one, so each save sends
						// only this currency.
						jsonArray = new JSONArray();
						jsonArray.put(obj);
						// The apply prompt comes next in either mode. updateCreate, set when the
						// dialog opened, later decides between PUT and POST.
						if(position > -1){
							applyExchangeRateDialog();
						}else{
							applyExchangeRateDialog();
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * Sends jsonArray with PUT to multi_currency. On success it closes the edit dialog and reloads
	 * the list; on failure the edit dialog stays open so the user can try again.
	 */
	private void update(){
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("url", Constant.URL+"multi_currency");
		map.put("body", jsonArray.toString());
		map.put("title", getString(R.string.setup_school_currency));
		
		new ParseController(getActivity(), ParseController.HttpMethod.PUT, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String result) {
				dialog.dismiss();
				displaySuccessAlert(result);
				reset();
			}
			@Override
			public void onFailed(String result) {
				displayErrorAlert(result);
			}	
		});
	}
	
	/**
	 * Same as update but with POST, for a currency new to the school.
	 */
	private void create(){
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("url", Constant.URL+"multi_currency");
		map.put("body", jsonArray.toString());
		map.put("title", getString(R.string.setup_school_currency));
		
		new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String result) {
				dialog.dismiss();
				displaySuccessAlert(result);
				reset();
			}
			@Override
			public void onFailed(String result) {
				displayErrorAlert(result);
			}	
		});
	}
	
	/**
	 * Asks whether to apply the rate to past records. Yes defers the save until applyExchangeRate
	 * succeeds; no saves at once. The dialog keeps the default cancelable behaviour, so back
	 * closes it and nothing is sent.
	 */
	private void applyExchangeRateDialog(){
		final Dialog dialog = new Dialog(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View newView = inflater.inflate(R.layout.user_warning_prompt, llayout, false);
		dialog.setContentView(newView);
		TextView tvmsg = (TextView)newView.findViewById(R.id.tvmsg);
	    Button btnneg  = (Button)newView.findViewById(R.id.btnneg);
	    Button btnpos = (Button)newView.findViewById(R.id.btnpos);
	    Button btnHeader = (Button)newView.findViewById(R.id.btnheader);
	    
	    btnHeader.setText("Apply Exchange Rate");
	    tvmsg.setText("Do you want to apply this exchange rate to existing financial records?");
	    btnpos.setText(getString(R.string.yes));
	    btnneg.setText(getString(R.string.no));
	    
	    btnpos.setOnClickListener(new View.OnClickListener() {
		@Override
			public void onClick(View v) {
				dialog.dismiss();
				setTransactionTypeDialog();
			}
		});
		
	    btnneg.setOnClickListener(new View.OnClickListener() {
		@Override
			public void onClick(View v) {
				dialog.dismiss();
				if(updateCreate.equalsIgnoreCase("Update")){
					update();
				}else{
					create();
				}
			}
		});
		
		dialog.show();
		
	}
	
	/**
	 * Two-step dialog: a checklist of transaction types, then a date range that can be typed,
	 * picked, or filled from a school term. The arrow moves between the steps, and the apply
	 * button is shown only on the date step.
	 */
	private void setTransactionTypeDialog(){
		final Dialog dialog = new Dialog(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.select_financial_transaction_type);
		
		final TextView tv = (TextView)dialog.findViewById(R.id.tvquestion);
		// This local llayout shadows the field, so the rows added below go into the dialog's
		// checklist, not the currency list.
		final LinearLayout llayout = (LinearLayout)dialog.findViewById(R.id.llayout);
		final LinearLayout lldates = (LinearLayout)dialog.findViewById(R.id.lldates);
		final ImageView imgarrow = (ImageView)dialog.findViewById(R.id.imgarrow);
		final Button btnapply = (Button)dialog.findViewById(R.id.btnapply);

		final EditText edtstartdate = (EditText)dialog.findViewById(R.id.etstartdate);
		final EditText edtenddate = (EditText)dialog.findViewById(R.id.etenddate);
		final AutoCompleteTextView spschoolterm = (AutoCompleteTextView) dialog.findViewById(R.id.spschoolterm);
		final ImageView imgschoolterm = (ImageView) dialog.findViewById(R.id.imgschoolterm);
		
		spschoolterm.setAdapter(spinnerAdap2(listSchoolTerm));
		setDropdownFilter(spschoolterm, imgschoolterm, listSchoolTerm);
		
		dialog.findViewById(R.id.imgcancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.findViewById(R.id.imgstartdate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerFragment fragment = new DatePickerFragment();
				// The picker writes its chosen date into the given field, which the apply handler
				// reads later.
				fragment.setEditTextToDisplay(edtstartdate);
				fragment.show(getChildFragmentManager(), null);
			}
		});
		
		dialog.findViewById(R.id.imgenddate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerFragment fragment = new DatePickerFragment();
				fragment.setEditTextToDisplay(edtenddate);
				fragment.show(getChildFragmentManager(), null);
			}
		});
		
		spschoolterm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The selected term is found by matching its name in listSchoolTerm. Its
				// Begin_Date and End_Date are converted by Utils.getDateForAPP into the format the
				// date fields expect.
				int selectedSchoolTermIndex = listSchoolTerm.indexOf(spschoolterm.getText().toString());
				String fromDate = listOfSchoolTerm.get(selectedSchoolTermIndex).get("Begin_Date");
				String toDate = listOfSchoolTerm.get(selectedSchoolTermIndex).get("End_Date");

				String dateFrom = Utils.getDateForAPP(fromDate);
				String dateTo = Utils.getDateForAPP(toDate);

			    edtstartdate.setText(dateFrom);
				edtenddate.setText(dateTo);
				
			}
		});
		
		// The opening prompt follows whichever section the layout shows first.
		if(llayout.getVisibility()==View.VISIBLE){
			tv.setText("Choose financial transactions to apply new exchange rate");
		}else{
			tv.setText("Choose the date range to apply new exchange rate");
		}
		
		// Toggles between the transaction list and the date range step
		imgarrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(llayout.getVisibility()==View.VISIBLE){
					llayout.setVisibility(View.GONE);
					lldates.setVisibility(View.VISIBLE);
					btnapply.setVisibility(View.VISIBLE);
					imgarrow.setImageDrawable(getResources().getDrawable(R.drawable.blue_back));
					tv.setText("Choose the date range to apply new exchange rate");
				}else if(lldates.getVisibility()==View.VISIBLE){
					llayout.setVisibility(View.VISIBLE);
					lldates.setVisibility(View.GONE);
					btnapply.setVisibility(View.INVISIBLE);
					imgarrow.setImageDrawable(getResources().getDrawable(R.drawable.blue_next));
					tv.setText("Choose financial transactions to apply new exchange rate");
				}
			}
		});
		
		// Each row is tagged with its index in transactionTypes, which maps a tap back to its
		// label. Rows already in selectedTransactions start checked.
		for (int i = 0; i < transactionTypes.size(); i++) {
			final String text = transactionTypes.get(i);
			final View itemview = inflater.inflate(R.layout.row_checked_textview, llayout,false);
			itemview.setTag(i);
			
			final CheckedTextView ct = (CheckedTextView)itemview.findViewById(R.id.chktext);
			ct.setText(text);
	
			if (selectedTransactions.contains(text)) {
				ct.setChecked(true);
			}
	
			ct.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	                int position = (Integer)itemview.getTag();
	                // CheckedTextView does not toggle itself on click, so the state is flipped by
	                // hand. The contains check keeps a label from being added twice.
	                if (ct.isChecked()) {
	                    ct.setChecked(false);
	                    selectedTransactions.remove(transactionTypes.get(position));
	                } else {          
	                    ct.setChecked(true);
	                  	if (!selectedTransactions.contains(transactionTypes.get(position))) {
	                  		selectedTransactions.add(transactionTypes.get(position));
	    				}
	                }       
	            }
	        });
			
			llayout.addView(itemview);
		}
		
		btnapply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// At least one type must be selected. If either date field is empty, the tap does
				// nothing and the dialog stays open.
				if(selectedTransactions.size()==0){
					Utils.showToast(getActivity(), "Select At Least One Transaction Type");
				}else{
					String startDate = edtstartdate.getText().toString();
					String endDate = edtenddate.getText().toString();
					
					if(startDate.length() > 0 && endDate.length() > 0){
						// Dates are first checked with Utils.chkUIDateIsValid, then parsed as
						// dd/MM/yyyy. A start date later than the end date, for example day 20 to
						// day 5 of the same month, is rejected with a toast.
						if (!Utils.chkUIDateIsValid(startDate)) {
							Utils.showToast(getActivity(), getString(R.string.datevaliderror));
							edtstartdate.requestFocus();
							return;
						}else if (!Utils.chkUIDateIsValid(endDate)) {
							Utils.showToast(getActivity(), getString(R.string.datevaliderror));
							edtenddate.requestFocus();
							return;
						} 
						
						SimpleDateFormat dateFormatDropdown = new SimpleDateFormat("dd/MM/yyyy");
						try {
							Date startDate2 = dateFormatDropdown.parse(startDate);
							Date toDate2 = dateFormatDropdown.parse(endDate);
							
							if(startDate2.compareTo(toDate2)>0){
								Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Dates are converted to the API format before sending. The dialog closes
						// as soon as the request starts, not when it finishes.
						startDate = Utils.sendDateToApi(startDate);
						endDate = Utils.sendDateToApi(endDate);
						applyExchangeRate(startDate,endDate);	
						dialog.dismiss();
					}
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * Posts the rate change to update_school_currency. The request carries the date range, the
	 * user, a 0 or 1 flag for each of the thirteen transaction labels, and a numbered list of
	 * currencies with rates. Only after success does it call update or create to save the currency
	 * itself. A JSON error is printed and stops before any request.
	 */
	private void applyExchangeRate(final String startDate, final String endDate){
		try {
			JSONObject currencyJson = jsonArray.getJSONObject(0);
			JSONObject obj = new JSONObject();
			
			obj.put("School_ID", pref.getSchoolId());
			obj.put("Start_Date", startDate);
			obj.put("End_Date", endDate);
			obj.put("User_ID", pref.getUserId());
			
			// The API keys do not always match the labels. For example, "Student Payments" sets
			// Student_Bill_Payment and "Expense Payment" sets Expense_Bill_Payment.
			if(selectedTransactions.contains("Student Bill")){
				obj.put("Student_Bill", 1);
			}else {
				obj.put("Student_Bill", 0);
			}
			
			if(selectedTransactions.contains("Student Payments")){
				obj.put("Student_Bill_Payment", 1);
			}else {
				obj.put("Student_Bill_Payment", 0);
			}
			
			if(selectedTransactions.contains("Expense Bill")){
				obj.put("Expense_Bill", 1);
			}else {
				obj.put("Expense_Bill", 0);
			}
			
			if(selectedTransactions.contains("Expense Payment")){
				obj.put("Expense_Bill_Payment", 1);
			}else {
				obj.put("Expense_Bill_Payment", 0);
			}
			
			if(selectedTransactions.contains("Payroll Bill")){
				obj.put("Payroll_Bill", 1);
			}else {
				obj.put("Payroll_Bill", 0);
			}
			
			if(selectedTransactions.contains("Payroll Payment")){
				obj.put("Payroll_Payment", 1);
			}else {
				obj.put("Payroll_Payment", 0);
			}
			
			if(selectedTransactions.contains("Inventory Bill")){
				obj.put("Inventory_Bill", 1);
			}else {
				obj.put("Inventory_Bill", 0);
			}

			if(selectedTransactions.contains("Inventory Payment")){
				obj.put("Inventory_Payment", 1);
			}else {
				obj.put("Inventory_Payment", 0);
			}
			
			if(selectedTransactions.contains("Inventory Payment")){
				obj.put("Inventory_Payment", 1);
			}else {
				obj.put("Inventory_Payment", 0);
			}
			
			if(selectedTransactions.contains("Expense Voucher")){
				obj.put("Expense_Voucher", 1);
			}else {
				obj.put("Expense_Voucher", 0);
			}
			
			if(selectedTransactions.contains("Fixed Asset Bill")){
				obj.put("Fixed_Asset_Bill", 1);
			}else {
				obj.put("Fixed_Asset_Bill", 0);
			}
			
			if(selectedTransactions.contains("Fixed Asset Payment")){
				obj.put("Fixed_Asset_Payment", 1);
			}else {
				obj.put("Fixed_Asset_Payment", 0);
			}
			
			if(selectedTransactions.contains("OnDemand Payment")){
				obj.put("OnDemand_Payment", 1);
			}else {
				obj.put("OnDemand_Payment", 0);
			}

			if(selectedTransactions.contains("OnDemand Bill")){
				obj.put("OnDemand_Bill", 1);
			}else {
				obj.put("OnDemand_Bill", 0);
			}
			// The base currency is always sent with rate "1", taken from the
			// Base_Currency_Identifier of the object being saved.
			obj.put("Base_Currency_ID", currencyJson.getString("Base_Currency_Identifier"));
			obj.put("Base_Currency_Rate", "1");
			
			// addedCurrencies keeps any currency from being listed twice. Example: base B, editing
			// X at a new rate of 2, school currencies [B, X, Y at 3]. This gives Base B at 1,
			// Foreign_1 X at 2, and Foreign_2 Y at 3; the loop skips B and X, so X keeps its new
			// rate rather than its stored one.
			List<String> addedCurrencies = new ArrayList<String>();
			addedCurrencies.add(obj.getString("Base_Currency_ID"));
			int currencyCount=2;
			
			if(!currencyJson.getString("Base_Currency_Indicator").equalsIgnoreCase("1")){
				obj.put("Foreign_Currency_Identifier_"+1, currencyJson.getString("Currency_Identifier"));
				obj.put("Foreign_Currency_Identifier_"+1+"_Exchange_Rate", 
						currencyJson.getString("Currency_Base_Currency_Exchange_Rate"));
			
				addedCurrencies.add(obj.getString("Foreign_Currency_Identifier_"+1));
				currencyCount=2;
			}else{
				// When the edited currency is the base, no Foreign_1 entry is written here, so
				// numbering for the other school currencies starts at 1.
				currencyCount = 1;
			}
			
			// Reads SchoolCurrency's static list directly, not the fragment's copy.
			for (HashMap<String, String> map : SchoolCurrency.listOfCurrency) {
				if(!addedCurrencies.contains(map.get("Currency_Identifier"))){
					obj.put("Foreign_Currency_Identifier_"+currencyCount, map.get("Currency_Identifier"));
					obj.put("Foreign_Currency_Identifier_"+currencyCount+"_Exchange_Rate", 
							map.get("Currency_Base_Currency_Exchange_Rate"));
					currencyCount++;
					addedCurrencies.add(map.get("Currency_Identifier"));
				}
			}
			Log.w("obj", obj.toString());
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("url", Constant.URL+"update_school_currency");
			map.put("body", obj.toString());
			new ParseController(getActivity(),ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
				@Override
				public void onSuccess(String result) {
					// Closes the edit dialog, then update or create sends the saved jsonArray.
					dialog.dismiss();
					if(updateCreate.equalsIgnoreCase("Update")){
						update();
					}else{
						create();
					}
				}
				
				@Override
				public void onFailed(String result) {
					displayErrorAlert(result);
				}	
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches the full currency catalogue for create mode. Both lists are cleared before the
	 * request, so a repeated call does not duplicate entries.
	 */
	private void getAllCurrency() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("url", Constant.URL + "transaction/currencies?all_curr=1");
		map.put("apiName", "getAllCurrency");
		listOfAllCurrency.clear();
		listAllCurrency.clear();

		new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, "",
				new ParseController.AsyncTaskCompleteListener() {
					@Override
					public void onSuccess(String result) {
						// isAdded skips the work if the fragment has been detached while the
						// request ran, since getActivity would then be unusable.
						if (isAdded()) {
							try {
								JSONArray jsonArray = new JSONArray(result);
								if (jsonArray.length() > 0) {
									for (int i = 0; i < jsonArray.length(); i++) {
										HashMap<String, String> map = new HashMap<String, String>();
										JSONObject obj = jsonArray.getJSONObject(i);

										// getString throws when Currency_Identifier,
										// Currency_Short_Symbol or Currency_Name is missing. That
										// stops parsing, but entries already added stay.
										// School_Identifier uses optString, so its absence does
										// not interrupt the loop.
										map.put("Currency_Identifier",
												obj.getString("Currency_Identifier"));
										map.put("Currency_Short_Symbol",
												obj.getString("Currency_Short_Symbol"));
										map.put("Currency_Name",
												obj.getString("Currency_Name"));
										map.put("School_Identifier",
												obj.optString("School_Identifier"));

										listOfAllCurrency.add(map);
										listAllCurrency.add(map.get("Currency_Name"));
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailed(String result) {
						if (isAdded()) {
							displayErrorAlert(result);
						}
					}  
				});
	}

	/**
	 * Calls SchoolCurrency.getCurrency, then shows a non-cancelable progress dialog for a fixed
	 * 3000 ms. After that it copies SchoolCurrency's static lists into the working lists and
	 * redraws. The copies reflect whatever those lists hold when the delay ends.
	 */
	private void reset(){
		SchoolCurrency.getCurrency(pref.getSchoolId(), getActivity(), pref, false);
		final ProgressDialog pbarDialog = new ProgressDialog(getActivity());
		pbarDialog.setMessage(getString(R.string.loading));
		pbarDialog.setCancelable(false);
		pbarDialog.show();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				pbarDialog.dismiss();
				// New copies replace the fields rather than being filled in place. The edit dialog
				// reads these fields each time it opens, so it sees the refreshed data.
				listOfCurrency = new ArrayList<HashMap<String,String>>(SchoolCurrency.listOfCurrency);
				listCurrency  = new ArrayList<String>(SchoolCurrency.listNameCurrency);
				
				setCurency();
			}
		}, 3000);
	}
}
