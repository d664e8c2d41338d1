/*
 * Lets a user browse, edit and add a school's bank and mobile-money accounts on one screen, then
 * saves them back to the server. On creation it fetches the school's accounts with a GET request
 * into listOfBankAccounts, a list of JSON objects that every handler reads and changes in place.
 * loadBankAccount copies the entry at a given index into the form and records that index in
 * trackPosition. The back, next and new-account controls first write the form back into the
 * current entry, then move to another index or open a blank entry form. Adding an account appends
 * a new object, shows it, and clicks the submit button, which writes the form into the entry at
 * trackPosition and calls submitBankAccounts; that method sends entries with a
 * School_Bank_Account_Identifier by PUT and the rest by POST.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FinancialAccountDetails  extends BaseFragment {

    /**
     * Form fields for both account kinds: an entry with no Mobile_Money_Number is a bank account
     * and is edited through etBank, etAccountNumber, etBankBranch and etAccountBalance, while a
     * mobile-money entry uses etMobileNumber, etMobileNetwork and etMMAccountBalance; name, type
     * and swift fields are written for both.
     */
    private EditText etBank,etAccountName,etAccountType,etAccountNumber,etAccountSwiftNumber,etMobileNetwork,etMobileNumber,etAccountBalance,etMMAccountBalance,
            etBankBranch;
    private Button btnSubmit2,btnAdd,btnCancel;
    private ImageView imgBack,imgNext;
    /**
     * ll7 is shown while a new account is being entered and ll6 while an existing entry is shown;
     * llbank and llmm are switched by the account type spinner.
     */
    private LinearLayout ll6,ll7,llbank,llmm;
    private TextView tvNewAccount;

    private AutoCompleteTextView spCurrency;
    private Spinner spAccountType;

    /**
     * Every account on screen, in display order: entries parsed from the GET response, followed by
     * any appended by Add. loadBankAccount and all handlers index into it, and submitBankAccounts
     * removes the entries that lack a School_Bank_Account_Identifier.
     */
    private ArrayList<JSONObject> listOfBankAccounts = new ArrayList<>();
    /**
     * Filled only by submitBankAccounts with the entries that lack a
     * School_Bank_Account_Identifier, and cleared at the start of each submit.
     */
    private ArrayList<JSONObject> listOfNewBankAccounts = new ArrayList<>();
    private UserPreference pref;
    /**
     * Index into listOfBankAccounts of the entry currently in the form; set by loadBankAccount and
     * read by the submit button.
     */
    private int trackPosition;
    /**
     * Labels of the account type spinner; the handlers treat index 0 as a prompt, 1 as a bank
     * account and 2 as mobile money.
     */
    private String[] strAccountType;

    /** Currency symbols and their identifiers, matched by index. */
    private List<String> listCurrencySym = new ArrayList<>(SchoolCurrency.listShortCurrency);
    private List<String> listCurrencyID = new ArrayList<>(SchoolCurrency.listCurrencyID);
    private ImageView imgSchoolLogo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.financialaccountdetails, container, false);

        setTitle(getString(R.string.bankaccount));

        pref = new UserPreference(getActivity());
        initUI(v);

        getBankAccounts();

        return v;
    }

    private void initUI(final View v) {

        etBank = v.findViewById(R.id.etbank);
        etAccountName = v.findViewById(R.id.etaccountname);
        etAccountType = v.findViewById(R.id.etaccounttype);
        etAccountNumber = v.findViewById(R.id.etaccountnumber);
        etAccountSwiftNumber = v.findViewById(R.id.etaccountswiftnumber);
        etMobileNetwork = v.findViewById(R.id.etmobilenetwork);
        etMobileNumber = v.findViewById(R.id.etmobileno);
        etAccountBalance = v.findViewById(R.id.etaccountbalance);
        etBankBranch = v.findViewById(R.id.etbranch);
        etMMAccountBalance = v.findViewById(R.id.etmobilemoneybalance);
        spCurrency = v.findViewById(R.id.spcurrency);
        btnSubmit2 = v.findViewById(R.id.btnsubmit1);
        btnAdd = v.findViewById(R.id.btnadd);
        btnCancel = v.findViewById(R.id.btncancel);
        imgBack = v.findViewById(R.id.imgback);
        imgNext = v.findViewById(R.id.imgnext);
        ImageView imgCurrency = v.findViewById(R.id.imgcurrency);
        tvNewAccount = v.findViewById(R.id.tvnewaccount);
        ll6 = v.findViewById(R.id.ll6);
        ll7 = v.findViewById(R.id.ll7);
        llbank = v.findViewById(R.id.llbank);
        llmm = v.findViewById(R.id.llmm);

        strAccountType = getResources().getStringArray(R.array.accounttype);
        spAccountType = v.findViewById(R.id.spaccounttype);

        spAccountType.setAdapter(spinnerAdap(strAccountType));

        // The currency box lists symbols only; a chosen symbol is turned into an identifier by
        // taking the same index in listCurrencyID, e.g. a symbol at index 3 maps to
        // listCurrencyID.get(3).
        spCurrency.setAdapter(spinnerAdap2(listCurrencySym));
        setDropdownFilter(spCurrency, imgCurrency, listCurrencySym);

        spAccountType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is the prompt and leaves both groups as they were.
                if (position == 1){
                    llbank.setVisibility(View.VISIBLE);
                    llmm.setVisibility(View.GONE);
                }else if (position == 2){
                    llbank.setVisibility(View.GONE);
                    llmm.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in this order and only the first failing one is reported. The
                // mobile-network check applies whenever a mobile number is typed, whatever type is
                // chosen.
                if (spAccountType.getSelectedItemPosition() == 0) {
                    Utils.showToast(getActivity(), strAccountType[0]);
                }else if (spAccountType.getSelectedItemPosition() == 2 && etMobileNumber.getText().toString().trim().length() == 0) {
                    Utils.showToast(getActivity(),
                            getString(R.string.enter) + " " + getString(R.string.mobile_money_number));
                }
                else if ((etMobileNetwork.getText().toString().trim().length() == 0) && (etMobileNumber.getText().toString().trim().length() > 0)) {
                    Utils.showToast(getActivity(),
                            getString(R.string.enter) + " " + getString(R.string.mobile_network));
                }
                else if (spAccountType.getSelectedItemPosition() == 1 && etAccountNumber.getText().toString().trim().length() == 0) {
                    Utils.showToast(getActivity(),
                            getString(R.string.enter) + " " + getString(R.string.account_number));
                } else if (spAccountType.getSelectedItemPosition() == 1 && etBank.getText().toString().trim().length() == 0) {
                        Utils.showToast(getActivity(),
                                getString(R.string.enter) + " " + getString(R.string.bank_name));
                }
                else if (!listCurrencySym.contains(spCurrency.getText().toString())) {
                    // The typed text must match a listed symbol exactly; passing this check also
                    // guarantees indexOf below never returns -1.
                    Utils.showToast(getActivity(),
                            getString(R.string.select_currency));
                }  else {
                    // The new entry has no School_Bank_Account_Identifier, which makes
                    // submitBankAccounts send it by POST.
                    JSONObject banks = new JSONObject();
                    String currencySymbol = spCurrency.getText().toString();
                    try {
                        // Type 2 builds a mobile-money entry, storing the network name under
                        // Bank_Name, the same key a bank entry uses for the bank; type 1 builds a
                        // bank entry.
                        if (spAccountType.getSelectedItemPosition() == 2){
                            banks.put("Mobile_Money_Number", etMobileNumber.getText().toString().trim());
                            banks.put("Bank_Name", etMobileNetwork.getText().toString().trim());
                            banks.put("Account_Balance", etMMAccountBalance.getText().toString().trim());
                            banks.put("Bank_Account_Name", "");
                            banks.put("Bank_Account_Type", "");
                            banks.put("Bank_Swift_Number", "");
                            // Putting null with org.json removes the key, so a mobile-money entry
                            // has no Bank_Account_Number and a bank entry has no
                            // Mobile_Money_Number; isNull on Mobile_Money_Number is how the other
                            // methods tell the two kinds apart.
                            banks.put("Bank_Account_Number", null);
                            banks.put("Currency_Identifier", listCurrencyID.get(listCurrencySym.indexOf(currencySymbol)));
                        }else{
                            banks.put("Bank_Account_Number", etAccountNumber.getText().toString().trim());
                            banks.put("Bank_Name", etBank.getText().toString().trim());
                            banks.put("Bank_Account_Name", etAccountName.getText().toString().trim());
                            banks.put("Bank_Account_Type", etAccountType.getText().toString().trim());
                            banks.put("Bank_Swift_Number", etAccountSwiftNumber.getText().toString().trim());
                            banks.put("Account_Balance", etAccountBalance.getText().toString().trim());
                            banks.put("Bank_Branch", etBankBranch.getText().toString().trim());
                            banks.put("Mobile_Money_Number", null);
                            banks.put("Currency_Identifier", listCurrencyID.get(listCurrencySym.indexOf(currencySymbol)));
                        }

                        // Appending and then loading the last index makes trackPosition point at
                        // the new entry.
                        listOfBankAccounts.add(banks);
                        ll7.setVisibility(View.GONE);
                        ll6.setVisibility(View.VISIBLE);
                        loadBankAccount(listOfBankAccounts.size() - 1);
                        // The programmatic click writes the form, just loaded from this entry,
                        // back into it and sends every account, so adding also saves the whole
                        // list.
                        btnSubmit2.performClick();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no accounts there is nothing to return to, so Cancel does nothing and the
                // new-account form stays open.
                if (listOfBankAccounts.size() > 0) {
                    loadBankAccount(listOfBankAccounts.size() - 1);
                    // A loaded entry's kind is fixed by its keys, so the type spinner is locked
                    // while one is shown.
                    spAccountType.setEnabled(false);

                    ll7.setVisibility(View.GONE);
                    ll6.setVisibility(View.VISIBLE);
                }
            }
        });

        btnSubmit2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Uses the same key mapping as the back and next handlers; the kind is decided
                    // by whether the entry already holds a Mobile_Money_Number.
                    if (listOfBankAccounts.get(trackPosition).isNull("Mobile_Money_Number")){
                        listOfBankAccounts.get(trackPosition).put("Bank_Account_Number", etAccountNumber.getText().toString().trim());
                        listOfBankAccounts.get(trackPosition).put("Bank_Name", etBank.getText().toString().trim());
                        listOfBankAccounts.get(trackPosition).put("Bank_Branch", etBankBranch.getText().toString().trim());
                        listOfBankAccounts.get(trackPosition).put("Account_Balance", etAccountBalance.getText().toString().trim());
                    }else {
                        listOfBankAccounts.get(trackPosition).put("Mobile_Money_Number", etMobileNumber.getText().toString().trim());
                        listOfBankAccounts.get(trackPosition).put("Bank_Name", etMobileNetwork.getText().toString().trim());
                        listOfBankAccounts.get(trackPosition).put("Account_Balance", etMMAccountBalance.getText().toString().trim());
                    }
                    // These three keys are written for both kinds, so a mobile-money entry gets
                    // whatever those boxes hold.
                    listOfBankAccounts.get(trackPosition).put("Bank_Account_Name", etAccountName.getText().toString().trim());
                    listOfBankAccounts.get(trackPosition).put("Bank_Account_Type", etAccountType.getText().toString().trim());
                    listOfBankAccounts.get(trackPosition).put("Bank_Swift_Number", etAccountSwiftNumber.getText().toString().trim());

                    // Text that matches no symbol leaves the stored Currency_Identifier as it was
                    // instead of failing.
                    String currencySymbol = spCurrency.getText().toString();
                    if(listCurrencySym.contains(currencySymbol)) {
                        listOfBankAccounts.get(trackPosition).put("Currency_Identifier", listCurrencyID.get(listCurrencySym.indexOf(currencySymbol)));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // In finally so the accounts are still sent when copying fails, for example
                    // when the list is empty and get throws IndexOutOfBoundsException.
                    submitBankAccounts();
                }
            }
        });
    }

    /**
     * Loads the school's accounts and decides whether the screen opens on the first account or on
     * the new-account form.
     */
    private void getBankAccounts(){
        Map<String, Object> params = new HashMap<>();
        // The school id from UserPreference is passed as a query parameter.
        params.put("url", Constant.URL + "school/school_bank_account" + "?school_id=" + pref.getSchoolId());

        new ParseController(getActivity(), ParseController.HttpMethod.GET,
                params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String jsonString) {
                // Clearing first makes a repeated response replace the list instead of adding to
                // it.
                listOfBankAccounts.clear();
                try {
                    // The response must be a JSON array of account objects; if parsing fails
                    // midway, the entries read before the failure remain in the list.
                    JSONArray busInfoObj = new JSONArray(jsonString);
                    for (int i = 0; i < busInfoObj.length(); i++) {
                        listOfBankAccounts.add(busInfoObj.getJSONObject(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // In finally so the screen is set up even when parsing fails: with entries,
                    // the type spinner is locked and entry 0 is shown; with none, the new-account
                    // form opens with the spinner enabled.
                    if (listOfBankAccounts.size() > 0) {
                        spAccountType.setEnabled(false);
                        ll6.setVisibility(View.VISIBLE);
                        loadBankAccount(0);
                    } else {
                        spAccountType.setEnabled(true);
                        ll6.setVisibility(View.INVISIBLE);
                        ll7.setVisibility(View.VISIBLE);
                    }
                }
            }

            // A failed request leaves the list and both layouts as they were.
            @Override
            public void onFailed(String r) {
            }
        });
    }

    /**
     * Shows the entry at position and rebinds the back, next and new-account handlers to that
     * position. An index outside the list makes get throw inside the try, so only a toast appears,
     * though trackPosition still takes the value.
     */
    private void loadBankAccount(final int position) {
        // Every field is blanked first so nothing from the previously shown entry stays in a field
        // the new entry does not fill.
        etBank.setText("");
        etAccountName.setText("");
        etAccountType.setText("");
        etAccountNumber.setText("");
        etAccountSwiftNumber.setText("");
        etMobileNumber.setText("");
        etMobileNetwork.setText("");
        etAccountBalance.setText("");
        etMMAccountBalance.setText("");
        etBankBranch.setText("");
        spCurrency.setText("");

        trackPosition = position;

        // The last entry hides the next arrow and offers the new-account link instead; with 3
        // entries, position 2 gives 2 + 1 >= 3.
        if (position + 1 >= listOfBankAccounts.size()) {
            imgNext.setVisibility(View.GONE);
            tvNewAccount.setVisibility(View.VISIBLE);
        } else {
            imgNext.setVisibility(View.VISIBLE);
            btnSubmit2.setVisibility(View.VISIBLE);
            tvNewAccount.setVisibility(View.GONE);
        }

        // The back arrow is hidden on the first entry; INVISIBLE keeps its space in the layout,
        // unlike GONE.
        if (position <= 0) {
            imgBack.setVisibility(View.INVISIBLE);
            btnSubmit2.setVisibility(View.VISIBLE);
        } else {
            imgBack.setVisibility(View.VISIBLE);
            btnSubmit2.setVisibility(View.VISIBLE);
        }

        try {
            JSONObject bankAccounts = listOfBankAccounts.get(position);
            // Setting the spinner to the entry's kind lets its listener show the matching field
            // group.
            if (listOfBankAccounts.get(position).isNull("Mobile_Money_Number")){
                spAccountType.setSelection(1);
                // getString throws when a key is missing, so an entry lacking one of these keys
                // stops filling at that point and the toast below is shown; optString gives an
                // empty string for a missing balance or branch instead.
                etAccountNumber.setText(getText(bankAccounts.getString("Bank_Account_Number")));
                etBank.setText(getText(bankAccounts.getString("Bank_Name")));
                etAccountBalance.setText(getText(bankAccounts.optString("Account_Balance")));
                etBankBranch.setText(getText(bankAccounts.optString("Bank_Branch")));
            }else {
                spAccountType.setSelection(2);
                etMobileNumber.setText(getText(bankAccounts.getString("Mobile_Money_Number")));
                etMobileNetwork.setText(getText(bankAccounts.getString("Bank_Name")));
                etMMAccountBalance.setText(getText(bankAccounts.optString("Account_Balance")));
            }
            etAccountName.setText(getText(bankAccounts.getString("Bank_Account_Name")));
            etAccountType.setText(getText(bankAccounts.getString("Bank_Account_Type")));
            etAccountSwiftNumber.setText(getText(bankAccounts.getString("Bank_Swift_Number")));

            // The currency box is filled only when the stored identifier is known; otherwise it
            // stays blank from the reset above.
            if(listCurrencyID.contains(bankAccounts.getString("Currency_Identifier")))
                spCurrency.setText(listCurrencySym.get(listCurrencyID.indexOf(bankAccounts.getString("Currency_Identifier"))));

        } catch (Exception e) {
            Utils.showToast(getActivity(),getString(R.string.failed_to_load_accounts));
        }

        // These handlers capture position rather than reading trackPosition, which is why they are
        // rebuilt on every load. Back saves the form into the current entry, then shows the
        // previous one.
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spAccountType.setEnabled(false);
                try {
                    if (listOfBankAccounts.get(position).isNull("Mobile_Money_Number")) {
                        listOfBankAccounts.get(position).put("Bank_Account_Number", etAccountNumber.getText().toString().trim());
                        listOfBankAccounts.get(position).put("Bank_Name", etBank.getText().toString().trim());
                        listOfBankAccounts.get(position).put("Account_Balance", etAccountBalance.getText().toString().trim());
                        listOfBankAccounts.get(position).put("Bank_Branch", etBankBranch.getText().toString().trim());
                    }else {
                        listOfBankAccounts.get(position).put("Mobile_Money_Number", etMobileNumber.getText().toString().trim());
                        listOfBankAccounts.get(position).put("Bank_Name", etMobileNetwork.getText().toString().trim());
                        listOfBankAccounts.get(position).put("Account_Balance", etMMAccountBalance.getText().toString().trim());
                    }

                    listOfBankAccounts.get(position).put("Bank_Account_Name", etAccountName.getText().toString().trim());
                    listOfBankAccounts.get(position).put("Bank_Account_Type", etAccountType.getText().toString().trim());
                    listOfBankAccounts.get(position).put("Bank_Swift_Number", etAccountSwiftNumber.getText().toString().trim());
                    String currencySymbol = spCurrency.getText().toString();
                    if(listCurrencySym.contains(currencySymbol)) {
                        listOfBankAccounts.get(position).put("Currency_Identifier", listCurrencyID.get(listCurrencySym.indexOf(currencySymbol)));
                    }
                    loadBankAccount(position - 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Same save as Back, then shows the following entry; the arrow is only visible when one
        // exists.
        imgNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spAccountType.setEnabled(false);
                try {
                    if (listOfBankAccounts.get(position).isNull("Mobile_Money_Number")) {
                        listOfBankAccounts.get(position).put("Bank_Account_Number", etAccountNumber.getText().toString().trim());
                        listOfBankAccounts.get(position).put("Bank_Name", etBank.getText().toString().trim());
                        listOfBankAccounts.get(position).put("Account_Balance", etAccountBalance.getText().toString().trim());
                        listOfBankAccounts.get(position).put("Bank_Branch", etBankBranch.getText().toString().trim());
                    }else {
                        listOfBankAccounts.get(position).put("Mobile_Money_Number", etMobileNumber.getText().toString().trim());
                        listOfBankAccounts.get(position).put("Bank_Name", etMobileNetwork.getText().toString().trim());
                        listOfBankAccounts.get(position).put("Account_Balance", etMMAccountBalance.getText().toString().trim());
                    }
                    listOfBankAccounts.get(position).put("Bank_Account_Name", etAccountName.getText().toString().trim());
                    listOfBankAccounts.get(position).put("Bank_Account_Type", etAccountType.getText().toString().trim());
                    listOfBankAccounts.get(position).put("Bank_Swift_Number", etAccountSwiftNumber.getText().toString().trim());
                    String currencySymbol = spCurrency.getText().toString();
                    if(listCurrencySym.contains(currencySymbol)) {
                        listOfBankAccounts.get(position).put("Currency_Identifier", listCurrencyID.get(listCurrencySym.indexOf(currencySymbol)));
                    }
                    loadBankAccount(position + 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Saves the form into the current entry, then clears the fields and opens the new-account
        // form. The type spinner is unlocked so the new entry's kind can be chosen; it still shows
        // the kind of the entry last loaded.
        tvNewAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spAccountType.setEnabled(true);
                try {
                    if (listOfBankAccounts.get(position).isNull("Mobile_Money_Number")) {
                        listOfBankAccounts.get(position).put("Bank_Account_Number", etAccountNumber.getText().toString().trim());
                        listOfBankAccounts.get(position).put("Bank_Name", etBank.getText().toString().trim());
                        listOfBankAccounts.get(position).put("Account_Balance", etAccountBalance.getText().toString().trim());
                        listOfBankAccounts.get(position).put("Bank_Branch", etBankBranch.getText().toString().trim());
                    }else {
                        listOfBankAccounts.get(position).put("Mobile_Money_Number", etMobileNumber.getText().toString().trim());
                        listOfBankAccounts.get(position).put("Bank_Name", etMobileNetwork.getText().toString().trim());
                        listOfBankAccounts.get(position).put("Account_Balance", etMMAccountBalance.getText().toString().trim());
                    }
                    listOfBankAccounts.get(position).put("Bank_Account_Name", etAccountName.getText().toString().trim());
                    listOfBankAccounts.get(position).put("Bank_Account_Type", etAccountType.getText().toString().trim());
                    listOfBankAccounts.get(position).put("Bank_Swift_Number", etAccountSwiftNumber.getText().toString().trim());
                    String currencySymbol = spCurrency.getText().toString();
                    if(listCurrencySym.contains(currencySymbol)) {
                        listOfBankAccounts.get(position).put("Currency_Identifier", listCurrencyID.get(listCurrencySym.indexOf(currencySymbol)));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Unlike loadBankAccount, this clearing leaves trackPosition on the entry that was
                // shown before.
                etBank.setText("");
                etAccountName.setText("");
                etAccountType.setText("");
                etAccountNumber.setText("");
                etAccountSwiftNumber.setText("");
                etMobileNumber.setText("");
                etMobileNetwork.setText("");
                etAccountBalance.setText("");
                etMMAccountBalance.setText("");
                etBankBranch.setText("");
                spCurrency.setText("");

                ll6.setVisibility(View.INVISIBLE);
                ll7.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Sends the bank accounts to the API: existing accounts are updated via a PUT request,
     * new accounts are added via a POST request.
     * */
    private void submitBankAccounts() {

        // Clear old data
        listOfNewBankAccounts.clear();

        /** Create two JSONArrays: one for data to be updated with a PUT request, one for data to be inserted with a POST request **/
        JSONArray updateDataArray = new JSONArray();
        JSONArray insertDataArray = new JSONArray();

        /** An item that has School_Bank_Account_Identifier is updated;
         * any other item is created as a new account.
         */

        try {

            // Sort data into two different lists
            for(int i = 0; i < listOfBankAccounts.size(); i++) {
                // Two passes: the first copies each entry lacking a School_Bank_Account_Identifier
                // into listOfNewBankAccounts, the second removes those same entries, so
                // listOfBankAccounts ends up holding only entries with an identifier. Example:
                // [A(id), B, C(id)] leaves [A, C] for PUT and [B] for POST.
                JSONObject obj = listOfBankAccounts.get(i);
                if (!obj.has("School_Bank_Account_Identifier"))
                    listOfNewBankAccounts.add(obj);
            }

            // Now remove all new entries from listOfBankAccounts.
            for(Iterator<JSONObject> iterator = listOfBankAccounts.iterator(); iterator.hasNext(); ) {
                // Removing through the iterator avoids the ConcurrentModificationException that
                // removing through the list during iteration would raise.
                JSONObject object = iterator.next();
                if (!object.has("School_Bank_Account_Identifier"))
                    iterator.remove();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Send a PUT request only if there are items to be added to updateDataArray.
        if(listOfBankAccounts.size() > 0) {

            // Each entry is stamped with the user's name as creator and updater and with the
            // school id; the stamps change the objects held in listOfBankAccounts themselves,
            // since the array receives those same references.
            try {
                for (int i = 0; i < listOfBankAccounts.size(); i++) {

                    JSONObject bankAccounts = new JSONObject();

                    bankAccounts = listOfBankAccounts.get(i);
                    bankAccounts.put("Created_By", pref.getName());
                    bankAccounts.put("Updated_By", pref.getName());
                    bankAccounts.put("School_Identifier", pref.getSchoolId());
                    // i runs from 0 upward, so put(i, ...) fills the array in list order.
                    updateDataArray.put(i, bankAccounts);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Map<String, Object> params = new HashMap<>();
            // The PUT path has no school segment, unlike the GET and POST paths.
            params.put("url", Constant.URL + "school_bank_account");
            params.put("body", updateDataArray.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.PUT,
                    params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String jsonString) {
                    // After a successful update the fragment is popped off the back stack, closing
                    // the screen.
                    displaySuccessAlert(jsonString);
                    getActivity().getSupportFragmentManager().popBackStack();
                }

                @Override
                public void onFailed(String errorJson) {
                    displayErrorAlert(errorJson);
                }
            });
        }

        // Submit new entry via POST request
        if(listOfNewBankAccounts.size() > 0) {
            // The POST is sent separately from the PUT and both can be in flight at once; when
            // only new entries exist no PUT is sent, so the screen stays open after the POST.
            try {
                for (int j = 0; j < listOfNewBankAccounts.size(); j++) {

                    JSONObject bankAccounts = new JSONObject();
                    bankAccounts = listOfNewBankAccounts.get(j);

                    bankAccounts.put("Created_By", pref.getName());
                    bankAccounts.put("Updated_By", pref.getName());
                    bankAccounts.put("School_Identifier", pref.getSchoolId());
                    insertDataArray.put(j, bankAccounts);
                }
                } catch(Exception e){
                    e.printStackTrace();
                }

                Map<String, Object> params = new HashMap<>();
                params.put("url", Constant.URL + "school/school_bank_account");
                params.put("body", insertDataArray.toString());

                new ParseController(getActivity(), ParseController.HttpMethod.POST,
                        params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String jsonString) {
                        // isAdded keeps these callbacks from calling displayMessage after the PUT
                        // success has already popped this fragment.
                        if(isAdded())
                            displayMessage(jsonString);
                    }

                    @Override
                    public void onFailed(String errorObj) {
                        if(isAdded())
                            displayMessage(errorObj);
                    }
                });
            }
    }
}
