/*
 * Lets the user move money between two school bank or mobile-money accounts, with an exchange rate
 * between their currencies, and posts the transfer to the server. getBankAccounts fetches the
 * accounts, fills both account dropdowns and installs their selection listeners. The three text
 * watchers keep the from amount, to amount and rate consistent, using each amount field's enabled
 * state to mark which amount the user typed and which one is computed. setAccountCurrency shows
 * estimated balances after the transfer. The submit click validates the form in a fixed order
 * before calling transfer, whose success refreshes the accounts and calls reset.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountTransferFragment extends BaseFragment {

	UserPreference pref;
	private ImageView imgModeOfPayment,
			imgAccountFrom, imgAccountTo, imgCurrency;
	private AutoCompleteTextView spAccountFrom, spAccountTo,
			spnModeOfPayment;
	private TextView tvAccountfrom, tvAccountTo,
			tvAccountFromBalance, tvAccountToBalance,
			tvCurrencyFrom, tvCurrencyTo,tvAccountFromBalanceAsAt, tvAccountToBalanceAsAt;

	private TextView tvAccountFromOBalance, tvAccountToOBalance;
	private EditText etDate, edtFromAmount, edtToAmount,
			edtExchangeRate, etDescription, etChequeNumber;
	private String[] strPaymentMode;
	private String[] strAccount;
	private String[] strCurrency;
	private Button btnSubmit;
	/**
	 * Each index points into listOfBankAccounts, and -1 means no account is selected; submit and
	 * transfer rely on both account indexes being valid before they read from the list.
	 */
	private int spnCurrencyIndex = -1, accountToIndex = -1, accountFromIndex = -1;
	/**
	 * Balances of the selected accounts as parsed from the server, used by setAccountCurrency to
	 * compute the estimated balances.
	 */
	Double accountFromBalance = 0.0, accountToBalance = 0.0;
	/**
	 * Server identifiers of the selected accounts; transfer passes them to Integer.parseInt.
	 */
	String accountFromId = " ", accountToId = " ";
	String strAccountTo = "", strAccountFrom = "", strCurrencyFrom, strCurrencyTo;
	String strDate = "";
 
	/**
	 * One map per account that passed the filter in getBankAccounts, kept in the same order as the
	 * names shown in both account dropdowns.
	 */
	private ArrayList<HashMap<String, String>> listOfBankAccounts = new ArrayList<>();
 	private ArrayList<HashMap<String, String>> listOfCurrencies = new ArrayList<>();


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.accounttransfer, container, false);
		setTitle(getString(R.string.account_transfer));
        // pref must be created before initUI, because setSpnCurrency and getBankAccounts read the
        // currency cache and school id from it.
        pref = new UserPreference(getActivity());
		strPaymentMode = getResources().getStringArray(
				R.array.selectmodeofpayment);
 		initUI(view);

		return view;
	}


	/**
	 * Initialize UI components.
	 */
	private void initUI(View view) {

		spAccountFrom = (AutoCompleteTextView) view
				.findViewById(R.id.spaccountfrom);
		spAccountTo = (AutoCompleteTextView) view
				.findViewById(R.id.spaccountto);
		spnModeOfPayment  = (AutoCompleteTextView) view
				.findViewById(R.id.spmodeofpayment);

		imgAccountFrom = (ImageView) view
				.findViewById(R.id.imgaccountfrom);
		imgAccountTo = (ImageView) view.findViewById(R.id.imgaccountto);
		imgCurrency = (ImageView) view.findViewById(R.id.imgcurrency);
		imgModeOfPayment = (ImageView) view
				.findViewById(R.id.imgmodeofpayment);

		tvAccountfrom = (TextView) view.findViewById(R.id.tvaccountfrom);
		tvAccountTo = (TextView) view.findViewById(R.id.tvaccountto);
 		tvAccountFromBalanceAsAt = (TextView) view.findViewById(R.id.tvaccountfrombalanceasat);
		tvAccountToBalanceAsAt = (TextView) view.findViewById(R.id.tvaccounttobalanceasat);
		tvAccountFromBalance = (TextView) view.findViewById(R.id.tvaccountfrombalance);
		tvAccountToBalance = (TextView) view.findViewById(R.id.tvaccounttobalance);

		tvAccountFromOBalance = (TextView) view.findViewById(R.id.tvaccountfromobalance);
		tvAccountToOBalance = (TextView) view.findViewById(R.id.tvaccounttoobalance);
		tvCurrencyFrom = (TextView) view.findViewById(R.id.tvfromcurrency);
		tvCurrencyTo = (TextView) view.findViewById(R.id.tvtocurrency);

		edtFromAmount = (EditText) view.findViewById(R.id.edtfromamt);
		edtToAmount = (EditText) view.findViewById(R.id.edttoamt);
		edtExchangeRate = (EditText) view.findViewById(R.id.edtexchangerate);
		etDate = (EditText) view.findViewById(R.id.edtdate);
		etDescription = (EditText) view.findViewById(R.id.edtdescription);
		etChequeNumber = (EditText) view.findViewById(R.id.etcheque);

		btnSubmit = (Button) view.findViewById(R.id.btnsubmit);

		strAccount = getResources().getStringArray(R.array.bankaccount);
		strCurrency = getResources().getStringArray(R.array.currency);

		setDropdownFilter2(spnModeOfPayment, imgModeOfPayment, strPaymentMode);
		strCurrency = getResources().getStringArray(R.array.currency);
		setSpnCurrency();
 		// Starts the network request; the account dropdowns and their listeners are only set up
 		// once the response arrives.
 		getBankAccounts();

		view.findViewById(R.id.btnsubmit).setOnClickListener(clickListener);
		view.findViewById(R.id.imgdate).setOnClickListener(clickListener);
		spnModeOfPayment  .setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
					
				// Shows the cheque number field only when the chosen mode's text contains
				// "Cheque"; for any other mode the field is cleared and hidden, so submit skips
				// the cheque check.
				if (spnModeOfPayment  .getText().toString()
						.contains("Cheque")){

					etChequeNumber.setVisibility(View.VISIBLE);
				}else{
					etChequeNumber.setText("");
					etChequeNumber.setVisibility(View.GONE);
				}
				 
				
			}
		});

		edtFromAmount.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Recomputes the to amount only while the from field is enabled, so a field that
				// another watcher disabled and filled does not push a value back. Text ending in
				// "." falls to the else branch and re-enables the to field without recomputing.
				if(s.toString().trim().length()>0 && edtFromAmount.isEnabled()
						&& !s.toString().endsWith(".")){
					double exchangerate = Double.parseDouble(convertNullToZerp(edtExchangeRate.getText().toString()));
					double fromamount = Double.parseDouble(convertNullToZerp(s.toString()));
					edtToAmount.setEnabled(false);
 					// Example: from 100 at rate 1.5 writes "150.0", which fires the to watcher;
 					// that field is now disabled, so its watcher only re-enables the from field
 					// and refreshes the estimates.
 					edtToAmount.setText(String.valueOf(fromamount * exchangerate)); 
 				}else{
					// Clearing the from amount hands control back, so the user can type into the
					// to amount again.
					edtToAmount.setEnabled(true);
				}

				setAccountCurrency();
			}
		});



		edtToAmount.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Mirror of the from watcher: an amount typed here drives the from amount through
				// division by the rate.
				if(s.toString().trim().length()>0 && edtToAmount.isEnabled()
						&& !s.toString().endsWith(".")){

					double exchangerate = Double.parseDouble(convertNullToZerp(edtExchangeRate.getText().toString()));
					double toamount = Double.parseDouble(convertNullToZerp(s.toString()));
					edtFromAmount.setEnabled(false);

					// A zero or empty rate would divide by zero, so the from amount is forced to
					// "0".
					if(exchangerate ==0){
						edtFromAmount.setText("0");

					}else {

						// Example: to 150 at rate 1.5 writes "100.0" into the disabled from field.
						edtFromAmount.setText(String.valueOf(toamount / exchangerate));
					}
				}else{
					edtFromAmount.setEnabled(true);
				}

				setAccountCurrency();
			}
		});

		edtExchangeRate.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// An empty rate or one ending in "." changes nothing, including the estimates.
				if(s.toString().trim().length()>0) {
					if(s.toString().endsWith("."))
						return;

					// With both amounts empty there is nothing to convert yet.
					if(edtFromAmount.getText().toString().trim().length()==0
							&& edtToAmount.getText().toString().trim().length()==0 ){
						return;
					}

					// The enabled amount field is the one the user is typing, so it stays fixed
					// and the other one is recomputed with the new rate.
					if (edtFromAmount.isEnabled())
					{
						double fromamount = Double.parseDouble(convertNullToZerp(edtFromAmount.getText().toString()));
						double exchangerate = Double.parseDouble(convertNullToZerp(s.toString()));
						edtToAmount.setEnabled(false);
						edtToAmount.setText(String.valueOf(fromamount * exchangerate));

					} else {


						double toamount = Double.parseDouble(convertNullToZerp(edtToAmount.getText().toString()));
						double exchangerate = Double.parseDouble(convertNullToZerp(s.toString()));

						edtFromAmount.setEnabled(false);
						// A zero on either side gives "0" directly and avoids dividing by a zero
						// rate.
						if (toamount == 0 || exchangerate == 0) {
							edtFromAmount.setText("0");
						} else {
							edtFromAmount.setText(String.valueOf(toamount / exchangerate));
						}
					}

					setAccountCurrency();
				}
			}
		});
 	}

	/**
	 * Shows each account's balance after the transfer using the current amount fields. Example:
	 * from balance 500 and from amount 100 show 400, while to balance 20 and to amount 150 show
	 * 170.
	 */
	private void setAccountCurrency(){
		double fromamount = Double.parseDouble(convertNullToZerp(edtFromAmount.getText().toString()));
		double toamount =  Double.parseDouble(convertNullToZerp(edtToAmount.getText().toString()));
		tvAccountFromBalance.setText("Estimated New Balance: " + Utils.dFormatter.format(accountFromBalance - fromamount));
		tvAccountToBalance.setText("Estimated New Balance: " + Utils.dFormatter.format(accountToBalance + toamount));
		tvAccountToBalance.setVisibility(View.VISIBLE);
		tvAccountFromBalance.setVisibility(View.VISIBLE);
	}

	/**
	 * Handle click events.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			int viewId = v.getId();
			
			// The date icon opens a picker that writes into etDate; submit later reads the date
			// back from that field.
			if (viewId == R.id.imgdate) {
				DatePickerFragment newFragment = new DatePickerFragment();
				newFragment.setEditTextToDisplay(etDate );
				newFragment.show(getChildFragmentManager(), null);
			} else if (viewId == R.id.btnsubmit) {

				try {

					// Stored in the strDate field because transfer reads it later to build
					// Created_Datetime.
					strDate = etDate.getText().toString().trim();
					Double fromAmount =  Double.parseDouble(convertNullToZerp(edtFromAmount.getText().toString()));
					Double toAmount =  Double.parseDouble(convertNullToZerp(edtToAmount.getText().toString()));

 					String toCountry = "", fromCountry = "";

					// The index checks guard the list lookups, because either account may still be
					// unselected when submit is pressed.
					if(accountToIndex > -1)
					toCountry = getText(listOfBankAccounts.get(accountToIndex).get("Currency_Identifier"));


					if(accountFromIndex > -1)
					fromCountry = getText(listOfBankAccounts.get(accountFromIndex).get("Currency_Identifier"));


 					// Checks run in order and only the first failure is shown as a toast; transfer
 					// runs only when none fail. The first entry of strAccount is used as the
 					// message for a missing account.
 					if (accountFromIndex == -1
							|| accountToIndex == -1) {
 						Utils.showToast(getActivity(), strAccount[0]);

					}  else if(toCountry.trim().length() ==0){
						Utils.showToast(getActivity(), "Targeted Account should have a currency");
					} else if(fromCountry.trim().length() ==0){
						Utils.showToast(getActivity(), "Transfer Account should have a currency");
					}else if(Double.parseDouble(convertNullToZerp(edtExchangeRate.getText().toString())) ==0){
						Utils.showToast(getActivity(), "Enter Exchange Rate");
					} else if(fromAmount ==0 || toAmount==0){
						Utils.showToast(getActivity(), "Please enter transfer amount");
					}else if (strDate.length() == 0) {
 						Utils.showToast(getActivity(), getString(R.string.datevaliderror));
 
					} else if (spnModeOfPayment  .getText().toString()
							.equalsIgnoreCase(strPaymentMode[0])
							|| spnModeOfPayment  .getText().toString()
							.length() <= 0) {
					 
						// The first payment-mode entry is treated as the unselected placeholder,
						// so choosing it counts as empty.
						Utils.showToast(getActivity(), strPaymentMode[0]);
 						spnModeOfPayment.requestFocus();

					}  else if (etChequeNumber.getVisibility() == View.VISIBLE
							&& etChequeNumber.getText().toString().trim()
							.length() == 0) {
						Utils.showToast(getActivity(),
								getString(R.string.enter) + " "
										+ getString(R.string.cheque_number));
					} 
					else {
						// At this point both indexes are valid, both accounts have a currency and
						// the rate and both amounts are non-zero.
						transfer();
					}
				} catch (Exception e) {
					e.printStackTrace();
 				}
			}
		}
	};

	/**
	 * Fill Currency Account details.
	 */
	private void setSpnCurrency() {
		try {

            // listOfCurrencies is copied from SchoolCurrency.listOfCurrency only when the cached
            // JSON array has at least one entry; a cache that fails to parse is caught and leaves
            // the list empty.
            JSONArray currencyList = new JSONArray(pref.getCurrencyCache());
			if(currencyList.length()>0){
				listOfCurrencies = new ArrayList<>(SchoolCurrency.listOfCurrency);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
  

	/**
	 * Loads the school's accounts with a GET request and rebuilds the dropdowns and their
	 * listeners each time a response arrives; transfer calls it again after success to refresh the
	 * balances.
	 */
	private void getBankAccounts() {
 		Map<String, String> param = new HashMap<>();
		param.put("url",  Constant.URL + "school/school_bank_account?school_id=" + pref.getSchoolId());
 		new ParseController(getActivity(),ParseController.HttpMethod.GET, param, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
			@Override
			public void onSuccess(String response) {
				// The list is cleared before parsing so that a refresh does not append duplicates.
				listOfBankAccounts.clear();
				try {
					// getString throws for any missing key, and the catch below then ends the
					// whole parse, leaving the dropdowns unchanged.
					JSONArray jsonArray = new JSONArray(response);
					for (int pos = 0; pos < jsonArray.length(); pos++) {
						HashMap<String, String> map = new HashMap<>();
 						JSONObject objJSON = jsonArray.getJSONObject(pos);
						map.put("School_Bank_Account_Identifier",
								objJSON.getString("School_Bank_Account_Identifier"));
						map.put("Bank_Account_Name",
								objJSON.getString("Bank_Account_Name"));
						map.put("Bank_Name",
								objJSON.getString("Bank_Name"));
						map.put("Account_Balance",
								objJSON.getString("Account_Balance"));
						map.put("Updated_Datetime",
								objJSON.getString("Updated_Datetime"));

						map.put("Currency_Identifier",
								objJSON.getString("Currency_Identifier"));

						// listCurrencyID and listShortCurrency are read at the same position, so
						// the symbol comes from the matching index; accounts whose currency id is
						// not found get no Currency_Short_Symbol entry.
						if(SchoolCurrency.listCurrencyID.contains(objJSON.getString("Currency_Identifier"))){
							int id = SchoolCurrency.listCurrencyID.indexOf(objJSON.getString("Currency_Identifier"));

							map.put("Currency_Short_Symbol",
									SchoolCurrency.listShortCurrency.get(id));
						
 						}

                        // A non-null Mobile_Money_Number marks the entry as a mobile account, and
                        // it is then kept only if both Bank_Name and Number are non-empty; other
                        // accounts need only a non-empty Bank_Name.
                        if(!objJSON.isNull("Mobile_Money_Number")) {
							map.put("Mobile_Account", "Yes");
							map.put("Number", objJSON.getString("Mobile_Money_Number"));
						}
						if(map.containsKey("Mobile_Account")) {

							if(map.get("Bank_Name").length() >0 && map.get("Number").length() >0)
								listOfBankAccounts.add(map);

						}else{
							if(map.get("Bank_Name").length() >0 )
							listOfBankAccounts.add(map);
						}
					}

					// Display names are built in the same order as listOfBankAccounts, so a name's
					// position is also its account's index. Mobile accounts show as "Bank_Name -
					// Number", the others as Bank_Account_Name.
					List<String> accountNames = new ArrayList<>();

					for (int i = 0; i< listOfBankAccounts.size();i++){
						HashMap<String, String> mapData = listOfBankAccounts.get(i);

						if(mapData.containsKey("Mobile_Account")) {
							accountNames.add(mapData.get("Bank_Name") + " - " + mapData.get("Number"));
						}
                        else accountNames.add(mapData.get("Bank_Account_Name"));
					}

					// The listeners look up indexes in this copy rather than in the list handed to
					// the dropdowns.
					final List<String> origSchoolBankAccountList = new ArrayList<>(accountNames);

 					setDropdownFilter(spAccountFrom, imgAccountFrom, accountNames);
					setDropdownFilter(spAccountTo, imgAccountTo, accountNames);


					spAccountFrom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
												int position, long id) {

							// The index is found by matching the selected text, so when two
							// accounts share a display name the first one is always chosen; text
							// that matches no name gives -1.
							accountFromIndex = origSchoolBankAccountList.indexOf(spAccountFrom.getText().toString());

							tvAccountFromOBalance.setText("");
							tvAccountFromBalance.setText("");
							tvAccountFromBalanceAsAt.setText("");
							tvAccountfrom.setText("");
							strCurrencyFrom = "";
							// The previous source details are cleared and the rate unlocked first,
							// so a new choice starts clean even if it is then rejected.
							edtExchangeRate.setEnabled(true);


							if(accountFromIndex!=-1) {
								 
								if (listOfBankAccounts.get(accountFromIndex).containsKey("Mobile_Account")) {

									strAccountFrom = getString(R.string.account_from) + " "
											+ listOfBankAccounts.get(accountFromIndex).get("Bank_Name") + "-" + listOfBankAccounts.get(accountFromIndex).get("Number");
								} else
									strAccountFrom = getString(R.string.account_from) + " "
											+ listOfBankAccounts.get(accountFromIndex).get("Bank_Account_Name");

								// Choosing the same account on both sides disables submit, shows
								// an alert and clears the whole form through reset, which sets
								// both indexes back to -1.
								if (accountFromIndex == accountToIndex) {
									btnSubmit.setEnabled(false);

									Utils.showAlert(getActivity(), "",
											String.format("You cannot transfer %s %s", strAccountTo, strAccountFrom));
									reset();
								} else {
									btnSubmit.setEnabled(true);

									// Only a valid, distinct choice updates the id, balance and
									// currency used by setAccountCurrency and transfer.
									accountFromId = listOfBankAccounts.get(accountFromIndex).get("School_Bank_Account_Identifier");
									accountFromBalance = Double.parseDouble(convertNullToZerp(listOfBankAccounts.get(accountFromIndex).get("Account_Balance")));
									String strTotal = Utils.dFormatter.format(Double.parseDouble(convertNullToZerp(listOfBankAccounts.get(accountFromIndex).get("Account_Balance"))));
									strCurrencyFrom = getText(listOfBankAccounts.get(accountFromIndex).get("Currency_Short_Symbol"));


									SimpleDateFormat postFormater = new SimpleDateFormat(
											"EEE, MMM dd, yyyy KK:mm a", Locale.getDefault());
									Date newDateObj = new Date();

									String strCURRENTDATE = getString(R.string.balance_as_at) + " "
											+ postFormater.format(newDateObj);

									tvCurrencyFrom.setText("Transfer Amount In " + strCurrencyFrom);
									tvAccountFromOBalance.setText(strCurrencyFrom + " " + strTotal);
									tvAccountFromBalance.setText(strCurrencyFrom + " " + strTotal);

									tvAccountFromBalanceAsAt.setText(strCURRENTDATE);
									tvAccountfrom.setText(strAccountFrom);
 								}

								// When both accounts use the same currency, the rate is fixed at 1
								// and locked. After reset strCurrencyTo is null, and
								// equalsIgnoreCase then returns false, so no lock happens.
								if (strCurrencyFrom.equalsIgnoreCase(strCurrencyTo) ) {

									edtExchangeRate.setText("1");
									edtExchangeRate.setEnabled(false);
                                }

							}

						}
					});
					spAccountTo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
												int position, long id) {

							// Same flow as the source listener, applied to the destination account
							// and its labels.
							accountToIndex = origSchoolBankAccountList.indexOf(spAccountTo.getText().toString());

							tvAccountTo.setText("");
							tvAccountToOBalance.setText("");
							tvAccountToBalance.setText("");
							tvAccountToBalanceAsAt.setText("");
							strCurrencyTo = "";
							edtExchangeRate.setEnabled(true);
 							if(accountToIndex!=-1) {

								if (listOfBankAccounts.get(accountToIndex).containsKey("Mobile_Account")) {
									strAccountTo = getString(R.string.account_to) + " " + listOfBankAccounts.get(accountToIndex).get("Bank_Name")
											+ "-"+listOfBankAccounts.get(accountToIndex).get("Number");
								} else
									strAccountTo = getString(R.string.account_to) + " " + listOfBankAccounts.get(accountToIndex).get("Bank_Account_Name");

								// The same-account rule is checked from this side too, so the
								// order in which the accounts are picked does not matter.
								if (accountToIndex == accountFromIndex) {
									btnSubmit.setEnabled(false);

									Utils.showAlert(getActivity(), "",String.format("You cannot transfer %s %s", strAccountTo, strAccountFrom));
									reset();
								} else {
									btnSubmit.setEnabled(true);

									accountToId = listOfBankAccounts.get(accountToIndex).get("School_Bank_Account_Identifier");
									accountToBalance = Double.parseDouble(convertNullToZerp(listOfBankAccounts.get(accountToIndex).get("Account_Balance")));
									String strTotal = Utils.dFormatter.format(Double.parseDouble(convertNullToZerp(listOfBankAccounts.get(accountToIndex).get("Account_Balance"))));

									strCurrencyTo = getText(listOfBankAccounts.get(accountToIndex).get("Currency_Short_Symbol"));

									SimpleDateFormat postFormater = new SimpleDateFormat(
											"EEE, MMM dd, yyyy KK:mm a", Locale.getDefault());
									Date newDateObj = new Date();
									String strCURRENTDATE = getString(R.string.balance_as_at) + " "
											+ postFormater.format(newDateObj);

									tvCurrencyTo.setText("Equivalent Amount " + strCurrencyTo);
									tvAccountTo.setText(strAccountTo);
									tvAccountToOBalance.setText(strCurrencyTo + " " + strTotal);
									tvAccountToBalance.setText(strCurrencyTo + " " + strTotal);
									tvAccountToBalanceAsAt.setText(strCURRENTDATE);

 								}

								// The source account may not have been chosen yet
								if (strCurrencyFrom != null && strCurrencyFrom.equalsIgnoreCase(strCurrencyTo) ) {
									 
									// Setting the rate fires the rate watcher, which recomputes
									// the amounts if one of them is already filled.
									edtExchangeRate.setText("1");
									edtExchangeRate.setEnabled(false);
								}
							}
						}
					});
				}catch(Exception e){
					e.printStackTrace();
				}
 			}

			@Override
			public void onFailed(String response) {
				Log.println(Log.ERROR, "Bank Api", response);

			}
		}) ;

	}
/**
 * Builds the JSON transfer request and posts it. It expects both account indexes to be valid,
 * which the submit checks ensure before calling it.
 */
private void transfer(){

	// The currency ids are read again from the selected accounts; the submit checks have already
	// required a non-empty Currency_Identifier for both.
	String toCurrencyId = listOfBankAccounts
			.get(accountToIndex).get(
					"Currency_Identifier");

	String fromCurrencyId = listOfBankAccounts
			.get(accountFromIndex).get(
					"Currency_Identifier");

	Double transferAmountFrom =  Double.parseDouble(convertNullToZerp(edtFromAmount.getText().toString()));
	Double transferAmountTo =  Double.parseDouble(convertNullToZerp(edtToAmount.getText().toString()));
	Double exchangeRate =  Double.parseDouble(convertNullToZerp(edtExchangeRate.getText().toString()));
 
// Any parse failure below, such as a non-numeric identifier given to Integer.parseInt, is caught
// at the end and no request is sent.
try {

	JSONObject jObjRequest = new JSONObject();
	jObjRequest
			.put("Currency_Identifier_To",
					Integer.parseInt(toCurrencyId));

	jObjRequest
			.put("Currency_Identifier_From",
					Integer.parseInt(fromCurrencyId));

	// The Exchange_Currency fields hold the same two ids in swapped order: the to side gets the
	// source currency and the from side gets the target currency.
	jObjRequest
			.put("Exchange_Currency_Identifier_To",
					Integer.parseInt(fromCurrencyId));

	jObjRequest
			.put("Exchange_Currency_Identifier_From",
					Integer.parseInt(toCurrencyId));

	jObjRequest
			.put("Account_From_Identifier",
					Integer.parseInt(accountFromId));
	jObjRequest
			.put("Account_To_Identifier",
					Integer.parseInt(accountToId));

	// Both amounts are sent as they stand in the fields rather than recomputed here.
	jObjRequest.put("Transfer_Amount_From", transferAmountFrom);

	jObjRequest.put("Transfer_Amount_To", transferAmountTo);

	jObjRequest.put("Exchange_Rate_From",  exchangeRate);
	// The reverse rate is the reciprocal; for example a rate of 1.5 sends about 0.6667. Submit has
	// already rejected a zero rate.
	jObjRequest.put("Exchange_Rate_To",  1 / exchangeRate);

	jObjRequest.put("Payment_Mode", spnModeOfPayment  
			.getText().toString().trim());
	jObjRequest.put("Cheque_Number",
			etChequeNumber.getText().toString());

	jObjRequest
			.put("School_Identifier",
					Integer.parseInt(pref.getSchoolId()));

	// strDate was stored by the submit handler just before transfer was called.
	jObjRequest.put("Created_Datetime",
			Utils.getFormatDateAPI(strDate));


	jObjRequest
			.put("User_Identifier",
					pref.getUserId());

	jObjRequest.put("Created_By", pref.getName());
	jObjRequest.put("Updated_By", pref.getName());



	jObjRequest.put("Transaction_Description",
			etDescription.getText().toString().trim());

	jObjRequest.put("Activity_Log_Data",
			userActivityLog(pref.getUserId(), "Financial Management", "Funds Transfer"));


		Map<String, String> map = new HashMap<>();
		map.put("url", Constant.URL + "bank_account_transfer");
		map.put("body",jObjRequest.toString());
	// The body is the serialized JSON request, sent as a POST with the loading text shown while it
	// runs.
	new ParseController(getActivity(),ParseController.HttpMethod.POST, map,true,getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
		@Override
		public void onSuccess(String response) {
			try{
				JSONObject jObjXML = new JSONObject(response);

				// The form is refreshed and cleared only when the response contains
				// Account_From_Name; a success without it leaves the form as it is.
				if (jObjXML.has("Account_From_Name")) {
					// Example text: "Current Main balance : 400" followed by a blank line and the
					// destination line when Account_To_Name is present.
					String strdetails = "Current "+jObjXML.getString("Account_From_Name")+" balance : "+jObjXML.getString("Account_From_Balance")+"\n\n";
					if (jObjXML.has("Account_To_Name")) {
						strdetails = strdetails+"Current "+jObjXML.getString("Account_To_Name")+" balance : "+jObjXML.getString("Account_To_Balance");
					}

					// The accounts are fetched again so the dropdowns and balances show the new
					// figures.
					getBankAccounts();
					reset();
					displaySuccessAlert(strdetails);
				}

 			}catch(Exception e){
				e.printStackTrace();
			}
		}

		@Override
		public void onFailed(String response) {
			// Server failures are passed to displayErrorAlert, and the form keeps its input.
			displayErrorAlert(response);
		}
	});

} catch (
Exception e)
{
	e.printStackTrace();
}
}
	/**
 * Handle activity reset
 */
private void reset() {
 
 // Clearing both account texts and setting the indexes to -1 means submit will fail the account
 // check until new accounts are chosen.
 spAccountFrom.setText("");
	accountFromIndex=-1;

 spAccountTo.setText("");
	accountToIndex=-1;

	spnCurrencyIndex =-1 ;
	// strCurrencyTo becomes null, while the source listener sets strCurrencyFrom to "" on each
	// selection; the same-currency checks handle both values without throwing.
	strCurrencyTo = null;
 spnModeOfPayment  .setText("");
tvAccountTo.setText(getString(R.string.account_to));
tvAccountfrom.setText(getString(R.string.account_from));
	tvAccountToOBalance.setText("");
	tvAccountToBalance.setText("");
	tvAccountToBalanceAsAt.setText("");
	tvAccountFromOBalance.setText("");
	tvAccountFromBalance.setText("");
	tvAccountFromBalanceAsAt.setText("");
	// Clearing the amount and rate fields fires their watchers; an empty amount re-enables the
	// other amount field.
	edtToAmount.setText("");
	edtExchangeRate.setText("");
	edtFromAmount.setText("");
	etDate.setText("");
	etChequeNumber.setText("");
	etDescription.setText("");
	// The estimate labels are hidden until setAccountCurrency shows them again.
	tvAccountFromBalance .setVisibility(View.INVISIBLE);
	tvAccountToBalance .setVisibility(View.INVISIBLE);

}
}
