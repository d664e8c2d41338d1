/*
 * Runs a step-by-step form that creates ledger accounts for a school and then records their
 * opening balances. One container, llayout, is cleared and refilled by each step: account type,
 * then Parent or Sub, then (for Sub) a sub-account pick, then the account rows. Fields carry the
 * choices between steps, and listOfLedgerAccounts holds one map per account row, which row
 * listeners edit in place and submit reads back. Submit validates the rows, asks for confirmation
 * and POSTs the accounts. If the server returns created accounts, rows with a positive opening
 * balance are posted as transactions, and then everything is reset to the first step.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.LoginFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The step methods share state only through these fields, so any step can be redrawn from them at
 * any time, including after an asynchronous response arrives.
 */
public class CreateExpenseAccount extends BaseFragment {

    /**
     * Set from the activity in onCreateView; every step method inflates its cached step layout
     * through this field.
     */
    LayoutInflater inflater;
    /**
     * llayout holds whichever step is showing; llExpenseType is the row container inside the
     * create-account view and is re-bound each time setCreateAccount runs, so setData and resetUI
     * need that step to have been built first.
     */
    private LinearLayout llayout, llExpenseType;
    /**
     * Each step view is inflated once on first visit and reused afterwards, so the text it held
     * and the listeners added to it carry over between visits.
     */
    private View vSelectType, vParentSub, vSubAccount, vCreateAccount;
    private DatabaseHelper dbHelper;
    int spSubExpenseIndex = 0;
    private Spinner spSubExpense;
    private Button btnAdd, btnSubmit;
    private EditText etNewGroup;
    private String strSubExpense, returnResponse;
    private String[] strExpense;
    /**
     * Maps with GL_Account_Type_Identifier and GL_Account_Name from the ledger account response;
     * while a list is empty, entering the sub-account step for that type fetches it again.
     */
    private ArrayList<HashMap<String, String>> listOfSubExpense = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfSubRevenue = new ArrayList<>();
    /**
     * Plain names matching the map lists above, used as dropdown items and as the exact-match
     * check for the chosen sub-account.
     */
    private List<String> listSubExpense = new ArrayList<>();
    private List<String> listSubRevenue = new ArrayList<>();
    /**
     * Index k of listBankAccount is the label for the map at index k here; the bank dropdown turns
     * a picked label back into its identifier by relying on that pairing.
     */
    private ArrayList<HashMap<String, String>> listOfBankAccounts = new ArrayList<>();
    /**
     * The form's model: one map per account row, keyed by the same names that submit sends, with
     * flags stored as "1" or "0" strings.
     */
    private ArrayList<HashMap<String, String>> listOfLedgerAccounts = new ArrayList<>();
    private List<String> listBankAccount = new ArrayList<>();
    /**
     * Filled in onCreateView with two entries each; listAsstTypes is also the only set of values
     * submit accepts as an asset category.
     */
    private List<String> listEmpVendor = new ArrayList<>();
    private List<String> listAsstTypes = new ArrayList<>();
    UserPreference pref;

    /**
     * accountType holds one of the five type labels, parentSubAccount is "Parent", "Sub" or empty,
     * and subAccount is the sub-account name carried into the create step.
     */
    private String accountType = "", parentSubAccount = "", subAccount = "";
    /**
     * Labels are compared with equalsIgnoreCase everywhere; Equity has no field and uses a literal
     * in its button listener.
     */
    private String expenses = "Expenses", revenue = "Revenue", asset = "Asset", inventory = "Inventory";

    /**
     * pref, dbHelper and the inflater field must be set before setSelectAccountType and
     * getBankAccount run, since both use them immediately.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.setupnewexpenseaccount, container, false);
        setTitle(getString(R.string.setupnewexpenseaccount));
        pref = new UserPreference(getActivity());
        dbHelper = new DatabaseHelper(getActivity());

        // Takes entries 1 and 2 and skips entry 0, so the resource array needs at least three
        // items or onCreateView throws ArrayIndexOutOfBoundsException.
        String[] array = getResources().getStringArray(R.array.emporvendor);
        listEmpVendor.add( array[1]);
        listEmpVendor.add( array[2]);

        // The first two asset types become the asset category choices for every row.
        String[] array2 = getResources().getStringArray(R.array.asset_types);
        listAsstTypes.add(array2[0]);
        listAsstTypes.add(array2[1]);

        // The field, not the method parameter, is what the step methods use later.
        this.inflater = LayoutInflater.from(getActivity());
        llayout = (LinearLayout) v.findViewById(R.id.llayout);
        // The first step is shown before bank accounts are parsed; the bank list is only read
        // later when setData builds rows.
        setSelectAccountType();
        getBankAccount();

        return v;
    }

    /**
     * Rebuilds both bank lists from the JSON array cached in preferences, keeping three keys per
     * entry and a display label for the dropdown.
     */
    private void getBankAccount() {

        // Clearing both lists together keeps them the same length and index-aligned on a repeat
        // call.
        listOfBankAccounts.clear();
        listBankAccount.clear();

        try {

            // If the cached text is not a JSON array, this throws before the loop and both lists
            // stay empty; a failure inside the loop keeps the entries already added.
            JSONArray jsonArray = new JSONArray(pref.getBankAccountCache());

            for (int i = 0; i < jsonArray.length(); i++) {
                HashMap<String, String> map = new HashMap<>();
                JSONObject ob = jsonArray.getJSONObject(i);

                map.put("School_Bank_Account_Identifier", ob.getString("School_Bank_Account_Identifier"));
                map.put("Bank_Account_Name", ob.getString("Bank_Account_Name"));
                map.put("Bank_Name", ob.getString("Bank_Name"));

                listOfBankAccounts.add(map);

                // The label is appended right after its map, so the bank dropdown can map a
                // label's index back to this map's identifier.
                listBankAccount.add(accountLabel(listBankAccount, map));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*
    @Title setSelectAccountType()
    @Desc 5 Button to choose = Expense, Revenue, Assets, Equities and Inventory
     */
    private void setSelectAccountType() {
        // Removes whatever step is currently shown before the type buttons are added back.
        llayout.removeAllViews();

        // Inflated only on the first call; the click listeners below are set on every call and
        // replace the previous ones.
        if (vSelectType == null) {
            vSelectType = inflater.inflate(R.layout.coa_select_type, llayout, false);
        }
        final Button btnExpense = (Button) vSelectType.findViewById(R.id.btnexpense);
        final Button btnRevenue = (Button) vSelectType.findViewById(R.id.btnrevenue);
        final Button btnAsset = (Button) vSelectType.findViewById(R.id.btnasset);
        final Button btnEquity = (Button) vSelectType.findViewById(R.id.btnequity);
        final Button btnInventory = (Button) vSelectType.findViewById(R.id.btninventory);

        // Each type button stores its label, highlights itself, un-highlights the other four and
        // moves on to the Parent or Sub step.
        btnExpense.setOnClickListener(v -> {
            accountType = expenses;
            selectUnSelectButton(true, btnExpense);
            selectUnSelectButton(false, btnRevenue);
            selectUnSelectButton(false, btnAsset);
            selectUnSelectButton(false, btnEquity);
            selectUnSelectButton(false, btnInventory);
            setChooseParentSub();
        });

        btnRevenue.setOnClickListener(v -> {
            accountType = revenue;
            selectUnSelectButton(true, btnRevenue);
            selectUnSelectButton(false, btnExpense);
            selectUnSelectButton(false, btnAsset);
            selectUnSelectButton(false, btnEquity);
            selectUnSelectButton(false, btnInventory);
            setChooseParentSub();
        });


        btnAsset.setOnClickListener(v -> {
            accountType = asset;
            selectUnSelectButton(true, btnAsset);
            selectUnSelectButton(false, btnRevenue);
            selectUnSelectButton(false, btnExpense);
            selectUnSelectButton(false, btnEquity);
            selectUnSelectButton(false, btnInventory);
            setChooseParentSub();
        });
        btnEquity.setOnClickListener(v -> {
            // Equity has no label field, so the stored text is this literal, which the later
            // equalsIgnoreCase checks never match against the other four labels.
            accountType = "Equity";
            selectUnSelectButton(true, btnEquity);
            selectUnSelectButton(false, btnRevenue);
            selectUnSelectButton(false, btnAsset);
            selectUnSelectButton(false, btnExpense);
            selectUnSelectButton(false, btnInventory);
            setChooseParentSub();
        });
        btnInventory.setOnClickListener(v -> {
            accountType = inventory;
            selectUnSelectButton(true, btnInventory);
            selectUnSelectButton(false, btnRevenue);
            selectUnSelectButton(false, btnAsset);
            selectUnSelectButton(false, btnEquity);
            selectUnSelectButton(false, btnExpense);
            setChooseParentSub();
        });
        llayout.addView(vSelectType);
    }

    /**
     * Builds the Parent or Sub step and sets up its back and next arrows for the type chosen in
     * the first step.
     */
    private void setChooseParentSub() {
        llayout.removeAllViews();

        if (vParentSub == null) {
            vParentSub = inflater.inflate(R.layout.coa_parent_sub_account, llayout, false);
        }
        final Button btnParent = (Button) vParentSub.findViewById(R.id.btnparent);
        final Button btnSub = (Button) vParentSub.findViewById(R.id.btnsub);

        // Inventory and Asset accounts can only be Parent: a stored Sub choice is dropped so the
        // next arrow cannot route to the sub-account step, and the Sub button is removed from the
        // layout.
        if(accountType.equalsIgnoreCase(inventory) || accountType.equalsIgnoreCase(asset)){
            if (parentSubAccount.equalsIgnoreCase("Sub")) parentSubAccount = "";
            btnSub.setVisibility(View.GONE);
            // INVISIBLE keeps the space of the two labels while hiding them, unlike the GONE used
            // for the button.
            vParentSub.findViewById(R.id.tv1).setVisibility(View.INVISIBLE);
            vParentSub.findViewById(R.id.tv2).setVisibility(View.INVISIBLE);
        }else{
            btnSub.setVisibility(View.VISIBLE);
            vParentSub.findViewById(R.id.tv1).setVisibility(View.VISIBLE);
            vParentSub.findViewById(R.id.tv2).setVisibility(View.VISIBLE);
        }

        // on back arrow click
        vParentSub.findViewById(R.id.imgsubback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // back to the select account type step
                setSelectAccountType();
            }
        });


        // on parent button click
        vParentSub.findViewById(R.id.btnparent).setOnClickListener(v -> {
            // Parent skips the sub-account step and opens the account form directly.
            parentSubAccount = "Parent";
            selectUnSelectButton(true, btnParent);
            selectUnSelectButton(false, btnSub);
            setCreateAccount();
        });

        // on sub button click
        vParentSub.findViewById(R.id.btnsub).setOnClickListener(v -> {
            // Sub needs a sub-account name first, so it opens the sub-account picker.
            parentSubAccount = "Sub";
            selectUnSelectButton(true, btnSub);
            selectUnSelectButton(false, btnParent);
            setSelectSubAccountType();
        });

        // on next btn click
        vParentSub.findViewById(R.id.imgsubnext).setOnClickListener(v -> {
            if (parentSubAccount.trim().length() > 0)
                //Parent goes to the create account step, Sub goes to the select sub-account step
                {
                if (parentSubAccount.equalsIgnoreCase("Parent")) {
                        setCreateAccount();
                } else {
                    setSelectSubAccountType();
                }
            } else
                Utils.showToast(getActivity(), "Please select from the given options");
        });


        llayout.addView(vParentSub);
    }

    /**
     * Shows the sub-account picker and only lets the user continue with a name that passes the
     * check below.
     */
    private void setSelectSubAccountType() {
        llayout.removeAllViews();
        // The earlier pick is cleared on every entry, and setText at the end empties the dropdown,
        // so a name must be chosen again each visit.
        subAccount = "";

        if (vSubAccount == null) {
            vSubAccount = inflater.inflate(R.layout.coa_select_subaccount, llayout, false);
        }


        // Fetches only when the list for this type is still empty; callWeb is asynchronous and
        // setSubAccount calls this method again once names arrive. Example: first Expenses visit
        // sends the request; the redraw after success finds a non-empty list and sends nothing
        // more. Other types send no request.
        if (accountType.equalsIgnoreCase(expenses) && listOfSubExpense.size() == 0) {
            callWeb(accountType, Constant.URL + "school/ledger_account?school_id=" + pref.getSchoolId() + "&main_account_type=expenses");
        } else if (accountType.equalsIgnoreCase(revenue) && listOfSubRevenue.size() == 0) {
            callWeb(accountType, Constant.URL + "school/ledger_account?school_id=" + pref.getSchoolId() + "&main_account_type=revenue");
        }


        final AutoCompleteTextView spSubAcc = (AutoCompleteTextView) vSubAccount.findViewById(R.id.spsubaccount);
        final EditText edtSubAccount = (EditText) vSubAccount.findViewById(R.id.edtsubaccount);
        final ImageView imgSubAccount = (ImageView) vSubAccount.findViewById(R.id.imgsubaccount);


        // Only Expenses and Revenue get a dropdown list; for the other types the dropdown has no
        // adapter set here.
        if (accountType.equalsIgnoreCase(expenses)) {
            spSubAcc.setAdapter(spinnerAdap2(listSubExpense));
            setDropdownFilter(spSubAcc, imgSubAccount, listSubExpense);
        } else if (accountType.equalsIgnoreCase(revenue)) {
            spSubAcc.setAdapter(spinnerAdap2(listSubRevenue));
            setDropdownFilter(spSubAcc, imgSubAccount, listSubRevenue);
        }
        spSubAcc.setText(subAccount);

        // Typing a name clears the dropdown and stores the typed text. Because the view is cached,
        // each visit adds another watcher to the same field.
        edtSubAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Only non-blank typing clears the dropdown, so deleting the typed text leaves any
                // dropdown text alone.
                if(s.toString().trim().length() > 0) spSubAcc.setText("");
                subAccount = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {}
        });

        // A dropdown pick overwrites whatever was typed in the free-text box.
        spSubAcc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                subAccount = spSubAcc.getText().toString();
            }
        });


        // For Expenses and Revenue the name must exactly equal a loaded name, since List.contains
        // uses equals: with ["Utilities"] loaded, "utilities" is rejected. Other types pass with
        // any value, including an empty one.
        vSubAccount.findViewById(R.id.imgsubnext).setOnClickListener(v -> {
            if (accountType.equalsIgnoreCase(expenses) && !listSubExpense.contains(subAccount)) {
                Utils.showToast(getActivity(),"Select Sub Account");

            } else if (accountType.equalsIgnoreCase(revenue) && !listSubRevenue.contains(subAccount)) {
                Utils.showToast(getActivity(),"Select Sub Account");
            }else{
                setCreateAccount();
            }
        });

        vSubAccount.findViewById(R.id.imgsubback).setOnClickListener(v -> {
            // back to the parent / sub step
            setChooseParentSub();
        });

        llayout.addView(vSubAccount);
    }

    /**
     * Builds the account form for the current type and Parent or Sub choice, then draws the rows
     * from the model.
     */
    private void setCreateAccount() {
        llayout.removeAllViews();

        if (vCreateAccount == null) {
            vCreateAccount = inflater.inflate(R.layout.coa_creat_accounts, llayout, false);
        }
        final TextView tvAccountType = (TextView) vCreateAccount.findViewById(R.id.tvaccountype);
        final TextView tvSubAccount = (TextView) vCreateAccount.findViewById(R.id.tvsubaccount);
        final ImageView imgArrow = (ImageView) vCreateAccount.findViewById(R.id.imgarrow);
        final ImageView imgAdd = (ImageView) vCreateAccount.findViewById(R.id.imgadd);
        final TextView tvDetails = (TextView) vCreateAccount.findViewById(R.id.tvdetails);
        // Re-bound on every call to the cached view's row container, which setData, the add button
        // and resetUI all write into.
        llExpenseType = (LinearLayout) vCreateAccount.findViewById(R.id.llayout);

        tvAccountType.setText(accountType);
        // Parent mode describes a single account, so the sub-account label, arrow and add button
        // are hidden; Sub mode shows the chosen sub-account and lets rows be added.
        if (parentSubAccount.equalsIgnoreCase("Parent")) {
            tvSubAccount.setVisibility(View.GONE);
            imgArrow.setVisibility(View.GONE);
            imgAdd.setVisibility(View.GONE);
            tvDetails.setText(getString(R.string.enter_account_details));
        } else {
            tvSubAccount.setText(subAccount);
            tvSubAccount.setVisibility(View.VISIBLE);
            imgArrow.setVisibility(View.VISIBLE);
            imgAdd.setVisibility(View.VISIBLE);
            tvDetails.setText("Create Account");
        }

        // On entry the model always holds at least one row: an empty list gets a blank map, and in
        // Parent mode extra rows left from a Sub visit are cut back to the first. Example: three
        // rows from Sub, then Parent, keeps only row 0 with its entered values.
        if (listOfLedgerAccounts.size() == 0) {
            HashMap<String, String> map = new HashMap<>();
            listOfLedgerAccounts.add(map);
        } else if (parentSubAccount.equalsIgnoreCase("Parent")) {
             HashMap<String, String> map = listOfLedgerAccounts.get(0);
            listOfLedgerAccounts.clear();
            listOfLedgerAccounts.add( map);
        }

        // The rows are drawn from the model, so values typed earlier show up again.
        setData();

        // Appends a blank map and rebuilds every row; existing rows keep their text because each
        // is redrawn from its map.
        imgAdd.setOnClickListener(v -> {
            HashMap<String, String> map = new HashMap<>();
            listOfLedgerAccounts.add(map);
            setData();
        });

        // on back arrow click
        vCreateAccount.findViewById(R.id.imgaccback).setOnClickListener(v -> {
            // back to the parent / sub step or to the select sub-account step
            if (parentSubAccount.equalsIgnoreCase("Parent"))
                setChooseParentSub();
            else
                setSelectSubAccountType();
        });

        // on submit click
        vCreateAccount.findViewById(R.id.btnsubmit).setOnClickListener(submitListener);


        // The form goes in last, after all its listeners and rows are in place.
        llayout.addView(vCreateAccount);
    }

    /**
     * Reads the model and choice fields at click time, builds the request body, and shows a
     * confirmation dialog; any failed check shows a toast and returns before the dialog.
     */
    View.OnClickListener submitListener = v -> {
        // The row count is checked first so the per-row loops always have a row to read.
        if (listOfLedgerAccounts.size() < 1) {
            Utils.showToast(getActivity(), "Please add at least 1 account");
            return;
        }

        JSONArray array = new JSONArray();
        JSONObject json = new JSONObject();
        try {

            json.put("School_Identifier", pref.getSchoolId());
            json.put("Account_Type", accountType);


            // Revenue_Expense mapping: Revenue and Inventory send "Revenue", Asset sends "Asset",
            // and Expenses and Equity fall through to "Expense".
            if (accountType.equalsIgnoreCase(revenue) || accountType.equalsIgnoreCase(inventory)) {
                json.put("Revenue_Expense", "Revenue");
            } else if (accountType.equalsIgnoreCase(asset)){
                json.put("Revenue_Expense", "Asset");
            }
            else {
                json.put("Revenue_Expense", "Expense");
            }

            // Parent mode sends only row 0, flattened into the top-level object with its name as
            // Sub_Account_Type; checks run in order name, description, employee or vendor, bank,
            // then asset category.
            if (parentSubAccount.equalsIgnoreCase("Parent")) {
                HashMap<String, String> map = listOfLedgerAccounts.get(0);

                if (getText(map.get("GL_Account_Name")).trim().length() > 0) {
                    json.put("Sub_Account_Type", map.get("GL_Account_Name"));
                } else {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.accountname));
                    return;
                }
                if (getText(map.get("GL_Account_Description")).trim().length() > 0) {
                    json.put("GL_Account_Description", map.get("GL_Account_Description"));
                } else {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.description));
                    return;
                }

                if (getText(map.get("Employee_Vendor")).trim().length() > 0) {
                    json.put("Employee_Vendor", map.get("Employee_Vendor"));
                } else {
                    Utils.showToast(getActivity(), getString(R.string.select) + " " + getString(R.string.employee) + " " + getString(R.string.or)
                            + " " + getString(R.string.vendor));
                    return;
                }

                if (getText(map.get("School_Bank_Account_Identifier")).trim().length() > 0) {
                    // Integer.valueOf throws on a non-numeric identifier; the outer catch then
                    // ends the submit with no dialog and no toast.
                    json.put("School_Bank_Account_Identifier", Integer.valueOf(map.get("School_Bank_Account_Identifier")));
                } else {
                    Utils.showToast(getActivity(), getString(R.string.selectbankaccount));
                    return;
                }

                // An Asset row must carry exactly one of the two asset types; other types send a
                // category only when it is non-blank.
                if (accountType.equalsIgnoreCase(asset) && !listAsstTypes.contains(getText(map.get("Balance_Sheet_Category_Section")))) {
                    Utils.showToast(getActivity(),"Select Asset Category");
                    return;
                } else if (getText(map.get("Balance_Sheet_Category_Section")).trim().length() > 0) {
                    json.put("Balance_Sheet_Category_Section", map.get("Balance_Sheet_Category_Section"));
                }

                if (getText(map.get("Balance_Sheet_Category_Sub_Section")).trim().length() > 0) {
                    json.put("Balance_Sheet_Category_Sub_Section", map.get("Balance_Sheet_Category_Sub_Section"));
                }


                // The default-revenue flag is sent only for Revenue and the voucher limit only for
                // Expenses; a limit such as "abc" makes Float.valueOf throw, which ends the submit
                // in the outer catch.
                if (accountType.equalsIgnoreCase(revenue)) {
                    if(getText(map.get("Default_Revenue_Account_Indicator")).equalsIgnoreCase("1")){
                        json.put("Default_Revenue_Account_Indicator", 1);
                    }else{
                        json.put("Default_Revenue_Account_Indicator", 0);
                    }
                } else if (accountType.equalsIgnoreCase(expenses)) {
                    if (getText(map.get("Expense_Voucher_Limit")).trim().length() > 0)
                        json.put("Expense_Voucher_Limit", Float.valueOf(map.get("Expense_Voucher_Limit")));
                }
                // Only the stored string "1" sends 1; an absent key or any other value sends 0.
                if(getText(map.get("Account_Visible_Indicator")).equalsIgnoreCase("1")) {
                    json.put("Account_Visible_Indicator", 1);
                }else{
                    json.put("Account_Visible_Indicator", 0);
                }


                if(getText(map.get("Profit_And_Loss_Indicator")).equalsIgnoreCase("1")) {
                    json.put("Profit_And_Loss_Indicator", 1);
                }else{
                    json.put("Profit_And_Loss_Indicator", 0);
                }

            } else {
                // Sub mode puts the chosen sub-account at the top level and one object per row in
                // the Accounts array.
                json.put("Sub_Account_Type", subAccount);
                for (int i = 0; i < listOfLedgerAccounts.size(); i++) {

                    JSONObject obj = new JSONObject();

                    // Name and description must each be present and non-empty; entries are
                    // numbered from 1, so a blank name on the second row reports "on entry 2".
                    if (listOfLedgerAccounts.get(i).containsKey("GL_Account_Name")) {
                        if (getText(listOfLedgerAccounts.get(i).get("GL_Account_Name")).length() != 0)
                            obj.put("GL_Account_Name", listOfLedgerAccounts.get(i).get("GL_Account_Name"));
                        else {
                            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.accountname)
                                    + " on entry " + Integer.toString(i + 1));
                            return;
                        }
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.accountname)
                                + " on entry " + Integer.toString(i + 1));
                        return;
                    }
                    if (listOfLedgerAccounts.get(i).containsKey("GL_Account_Description")) {
                        if (getText(listOfLedgerAccounts.get(i).get("GL_Account_Description")).length() != 0)
                            obj.put("GL_Account_Description", listOfLedgerAccounts.get(i).get("GL_Account_Description"));
                        else {
                            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.description)
                                    + " on entry " + Integer.toString(i + 1));
                            return;
                        }
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.description)
                                + " on entry " + Integer.toString(i + 1));
                        return;
                    }


                    // Employee or vendor is required per row, and the bank, category and flag
                    // fields are only read inside this branch, so a row without it fails before
                    // any of them are checked.
                    if (listOfLedgerAccounts.get(i).containsKey("Employee_Vendor")
                            && listOfLedgerAccounts.get(i).get("Employee_Vendor").trim().length() != 0) {
                        if (getText(listOfLedgerAccounts.get(i).get("School_Bank_Account_Identifier")).trim().length() <= 0) {
                            Utils.showToast(getActivity(), getString(R.string.selectbankaccount)
                                    + " on entry " + Integer.toString(i + 1));
                            return;
                        } else {
                            obj.put("School_Bank_Account_Identifier", Integer.valueOf(listOfLedgerAccounts.get(i).get("School_Bank_Account_Identifier")));

                            if (accountType.equalsIgnoreCase(asset) && !listAsstTypes.contains(getText(listOfLedgerAccounts.get(i).get("Balance_Sheet_Category_Section")))) {
                                Utils.showToast(getActivity(),"Select Asset Category on entry " + (i + 1));
                                return;
                            } else if (getText(listOfLedgerAccounts.get(i).get("Balance_Sheet_Category_Section")).trim().length() > 0) {
                                obj.put("Balance_Sheet_Category_Section", listOfLedgerAccounts.get(i).get("Balance_Sheet_Category_Section"));
                            }

                            if (getText(listOfLedgerAccounts.get(i).get("Balance_Sheet_Category_Sub_Section")).trim().length() > 0) {
                                obj.put("Balance_Sheet_Category_Sub_Section", listOfLedgerAccounts.get(i).get("Balance_Sheet_Category_Sub_Section"));
                            }

                            if (accountType.equalsIgnoreCase(revenue)) {
                                if(getText(listOfLedgerAccounts.get(i).get("Default_Revenue_Account_Indicator")).equalsIgnoreCase("1")){
                                    obj.put("Default_Revenue_Account_Indicator", 1);
                                }else{
                                    obj.put("Default_Revenue_Account_Indicator", 0);
                                }
                            } else if (accountType.equalsIgnoreCase(expenses)) {
                                if (getText(listOfLedgerAccounts.get(i).get("Expense_Voucher_Limit")).trim().length() > 0)
                                    obj.put("Expense_Voucher_Limit", Float.valueOf(listOfLedgerAccounts.get(i).get("Expense_Voucher_Limit")));
                            }

                            if(getText(listOfLedgerAccounts.get(i).get("Account_Visible_Indicator")).equalsIgnoreCase("1")) {
                                obj.put("Account_Visible_Indicator", 1);
                            }else{
                                obj.put("Account_Visible_Indicator", 0);
                            }


                            if(getText(listOfLedgerAccounts.get(i).get("Profit_And_Loss_Indicator")).equalsIgnoreCase("1")) {
                                obj.put("Profit_And_Loss_Indicator", 1);
                            }else{
                                obj.put("Profit_And_Loss_Indicator", 0);
                            }

                            // Unlike Parent mode, each row object in Sub mode also carries its own
                            // Revenue_Expense, using the same mapping as the top level.
                            if (accountType.equalsIgnoreCase(revenue) || accountType.equalsIgnoreCase(inventory)) {
                                obj.put("Revenue_Expense", "Revenue");
                            } else if (accountType.equalsIgnoreCase(asset)){
                                obj.put("Revenue_Expense", "Asset");
                            }
                            else {
                                obj.put("Revenue_Expense", "Expense");
                            }
                        }

                    } else {
                        Utils.showToast(getActivity(), getString(R.string.select) + " " + getString(R.string.employee) + " " + getString(R.string.or)
                                + " " + getString(R.string.vendor) + " on entry " + Integer.toString(i + 1));
                        return;
                    }


                    // Added after all checks for this row have passed.
                    obj.put("Employee_Vendor", listOfLedgerAccounts.get(i).get("Employee_Vendor"));

                    // Any failing row returns from the listener, so when the loop finishes the
                    // indices 0 to n-1 are filled in order.
                    array.put(i, obj);
                }


                json.put("Accounts", array);
            }

            // Created_By is added in both modes after the mode-specific fields and just before
            // confirmation.
            json.put("Created_By", pref.getName());
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.createexpenseaccountconfirmationstring);
            builder.setPositiveButton(getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                final DialogInterface dialog,
                                final int whichButton) {
                            // Only Yes sends the request; No closes the dialog and leaves the form
                            // and model as they are.
                            postData("school/ledger_account", json);
                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton(getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            // Exceptions while building the body, such as number parsing, are only printed; the
            // user gets no message and the form stays as it is.
            e.printStackTrace();
        }
    };

    /**
     * Selected buttons get the filled background with white text, and unselected ones get the
     * bordered background with blue text.
     */
    private void selectUnSelectButton(boolean isSelect, Button btn) {
        if (isSelect) {
            btn.setBackground(getResources().getDrawable(R.drawable.bg_back_normal));
            btn.setTextColor(getResources().getColor(R.color.whitecolor));
        } else {
            btn.setBackground(getResources().getDrawable(R.drawable.bg_blue_border));
            btn.setTextColor(getResources().getColor(R.color.head_bottom_blue_color));
        }
    }

    /**
     * Parses the ledger account response for the given type into id and name maps, appends them to
     * that type's map list, then appends every map's name to the matching name list.
     */
    private void setSubAccount(String accountName, String response) {

        try {

            JSONArray jsonArray = new JSONArray(response);

            boolean flag = false;
            for (int i = 0; i < jsonArray.length(); i++) {
                // flag is set only when the response has at least one object; an empty array
                // leaves the list empty, so the next visit fetches again.
                flag = true;

                JSONObject ob = jsonArray.getJSONObject(i);

                HashMap<String, String> map = new HashMap<>();
                map.put("GL_Account_Type_Identifier", ob.get("GL_Account_Type_Identifier").toString());
                map.put("GL_Account_Name", ob.get("GL_Account_Name").toString());

                // The type captured when the request was made decides the target list, even if the
                // user has since changed accountType.
                if (accountName.equalsIgnoreCase(expenses)) {
                    listOfSubExpense.add(map);
                } else if (accountName.equalsIgnoreCase(revenue)) {
                    listOfSubRevenue.add(map);
                }
            }


            if (accountName.equalsIgnoreCase(expenses)) {
                for (HashMap<String, String> map : listOfSubExpense) {
                    listSubExpense.add(map.get("GL_Account_Name"));
                }
            } else if (accountName.equalsIgnoreCase(revenue)) {
                for (HashMap<String, String> map : listOfSubRevenue) {
                    listSubRevenue.add(map.get("GL_Account_Name"));
                }
            }

            // Redraws the sub-account step so its adapter picks up the new names; the list is now
            // non-empty, so the redraw sends no new request.
            if (flag)
                setSelectSubAccountType();

        } catch (Exception e) {
            // A parse failure partway keeps the maps already added but skips building the name
            // lists and the redraw.
            e.printStackTrace();
        }
    }

    /**
     * Sends a GET through ParseController with the url and an api name; on success the raw
     * response is cached in the database under the user id before it is parsed.
     */
    private void callWeb(final String accountName, String url) {
        HashMap<String, String> map = new HashMap<>();
        map.put("url", url);
        map.put("apiName", "getSchoolLedgerAccount");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                dbHelper.saveCachedAPIs(pref.getUserId(), "getSchoolLedgerAccount", result);
                setSubAccount(accountName, result);
            }

            @Override
            public void onFailed(String result) {
                // A failed fetch only shows the message and leaves the step on screen with
                // whatever list it already had.
                displayMessage(result);
            }
        });
    }

    /**
     * Rebuilds every row from listOfLedgerAccounts; each row's listeners write back into the map
     * at that row's index, which is why every add or remove calls this method again.
     */
    private void setData() {
        llExpenseType.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfLedgerAccounts.size(); i++) {

            final HashMap<String, String> map = listOfLedgerAccounts.get(i);

            final View row = inflater.inflate(R.layout.rowcreateexpenseaccount, llExpenseType, false);

            final EditText etNewLedger = (EditText) row.findViewById(R.id.etnewledger);
            final EditText etLedgerDescription = (EditText) row.findViewById(R.id.etledgerdescription);
            final EditText edtOpenBal = (EditText) row.findViewById(R.id.edtopenbal);
            final ImageView imgClearBtn = (ImageView) row.findViewById(R.id.imgclearbtn);
            final AutoCompleteTextView spEmpVendor = (AutoCompleteTextView) row.findViewById(R.id.spempvendor);
            final AutoCompleteTextView spBankAccount = (AutoCompleteTextView) row.findViewById(R.id.spbankaccount);
            final CheckBox chkProfitAndLoss = (CheckBox) row.findViewById(R.id.chkprofitandloss);
            final ImageView imgBankAccount = (ImageView) row.findViewById(R.id.imgbankaccount);
            final ImageView imgEmpVendor = (ImageView) row.findViewById(R.id.imgempvendor);

            // Fields are filled before any listener is attached, so loading values from the map
            // does not fire the watchers and write back.
            etNewLedger.setText(getText(map.get("GL_Account_Name")));
            etLedgerDescription.setText(getText(map.get("GL_Account_Description")));
            spEmpVendor.setText(getText(map.get("Employee_Vendor")));
            // The bank field shows the stored label; the identifier that submit needs is stored
            // next to it by the bank dropdown listener.
            spBankAccount.setText(getText(map.get("School_Bank_Account")));
            edtOpenBal.setText(getText(map.get("Opening_Balance")));

            if (getText(map.get("Profit_And_Loss_Indicator")).equalsIgnoreCase("1")) {
                chkProfitAndLoss.setChecked(true);
            } else {
                chkProfitAndLoss.setChecked(false);
            }

            spEmpVendor.setAdapter(spinnerAdap2(listEmpVendor));
            spBankAccount.setAdapter(spinnerAdap2(listBankAccount));

            setDropdownFilter(spEmpVendor, imgEmpVendor, listEmpVendor);
            setDropdownFilter(spBankAccount, imgBankAccount, listBankAccount);

            // The index copies are effectively final for the lambdas and stay valid only until the
            // list changes, which always triggers a full rebuild.
            int empVendorIndex = i;
            // The choice is stored only when the picked text is one of the two employee or vendor
            // options.
            spEmpVendor.setOnItemClickListener((parent, view, position, id) -> {

                String emp = spEmpVendor.getText().toString();
                if(listEmpVendor.contains(emp)){
                    listOfLedgerAccounts.get(empVendorIndex).put("Employee_Vendor", spEmpVendor.getText().toString());
                }
            });

            // In Parent mode the single row cannot be removed.
            if (parentSubAccount.equalsIgnoreCase("parent")) {
                imgClearBtn.setVisibility(View.GONE);

            }
            int rowIndex = i;
            // A picked label gives its position in listBankAccount, and the same position in
            // listOfBankAccounts gives the identifier. Example: the label at index 2 stores
            // listOfBankAccounts.get(2)'s identifier and the label itself.
            spBankAccount.setOnItemClickListener((parent, view, position, id) -> {
                if(listBankAccount.contains(spBankAccount.getText().toString())){
                    String bankId = listOfBankAccounts.get( listBankAccount.indexOf(spBankAccount.getText().toString())).get("School_Bank_Account_Identifier");
                    listOfLedgerAccounts.get(rowIndex).put("School_Bank_Account_Identifier", bankId);
                    listOfLedgerAccounts.get(rowIndex).put("School_Bank_Account", spBankAccount.getText().toString());
                }

            });

            // Only a fully blank field clears the stored bank; partly edited text keeps the
            // earlier identifier, which submit will still send.
            spBankAccount.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // cleared text clears the selection
                    if (s.toString().trim().length() == 0) {
                        listOfLedgerAccounts.get(rowIndex).put("School_Bank_Account_Identifier", "");
                        listOfLedgerAccounts.get(rowIndex).put("School_Bank_Account", "");
                    }
                }
            });

            spEmpVendor.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // cleared text clears the selection
                    if (s.toString().trim().length() == 0) {
                        listOfLedgerAccounts.get(rowIndex).put("Employee_Vendor", "");
                    }
                }
            });

            etNewLedger.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                // Name and description are stored trimmed, so the submit checks see the trimmed
                // text.
                @Override
                public void afterTextChanged(Editable s) {
                    String str = etNewLedger.getText().toString().trim();
                    listOfLedgerAccounts.get(rowIndex).put("GL_Account_Name", str);
                }
            });

            etLedgerDescription.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String str = etLedgerDescription.getText().toString().trim();
                    listOfLedgerAccounts.get(rowIndex).put("GL_Account_Description", str);
                }
            });

            edtOpenBal.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Stored as typed; createOpeningBalance parses it only after the accounts are
                    // created.
                    listOfLedgerAccounts.get(rowIndex).put("Opening_Balance", s.toString());
                }
            });


            chkProfitAndLoss.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    listOfLedgerAccounts.get(rowIndex).put("Profit_And_Loss_Indicator", "1");
                } else {
                    listOfLedgerAccounts.get(rowIndex).put("Profit_And_Loss_Indicator", "0");
                }
            });

            // Removes both the view and its map, then rebuilds so the rows after it get new
            // indices. Example: removing row 1 of three makes the former row 2 into row 1.
            imgClearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    llExpenseType.removeView(row);
                    listOfLedgerAccounts.remove(rowIndex);
                    setData();
                }
            });


            // Each row gets its own freshly inflated section for category, sub category, voucher
            // limit and flags, so the visibility and hint changes below always start from the
            // layout's defaults. This local llayout hides the field of the same name.
            LinearLayout llayout = (LinearLayout) row.findViewById(R.id.llayout);
            View v = inflater.inflate(R.layout.coa_other_sections, llayout, false);

            final AutoCompleteTextView spFixAsset = (AutoCompleteTextView) v.findViewById(R.id.spfixasset);
            final EditText edtAssetSub = (EditText) v.findViewById(R.id.edtassetsub);
            EditText edtVoucherLimit = (EditText) v.findViewById(R.id.edtvoucherlimit);
            CheckBox chkDefaultRevenue = (CheckBox) v.findViewById(R.id.chkdefaultrevenue);
            final CheckBox chkVisibleAccount = (CheckBox) v.findViewById(R.id.chkvisibleaccount);

            final ImageView imgFixAsset = (ImageView) v.findViewById(R.id.imgfixasset);

            spFixAsset.setAdapter(spinnerAdap2(listAsstTypes));

            setDropdownFilter(spFixAsset, imgFixAsset, listAsstTypes);

            // Expenses hides the default-revenue box, Revenue hides the voucher limit, Asset and
            // Inventory hide both, and Equity hides neither; Revenue reuses the expense hints and
            // Asset keeps the layout's own hints.
            if (accountType.equalsIgnoreCase(expenses)) {
                spFixAsset.setHint("Select Expense Category");
                edtAssetSub.setHint("Enter Expense Sub Category");
                chkDefaultRevenue.setVisibility(View.GONE);
            } else if (accountType.equalsIgnoreCase(revenue)) {
                spFixAsset.setHint("Select Expense Category");
                edtAssetSub.setHint("Enter Expense Sub Category");
                edtVoucherLimit.setVisibility(View.GONE);
            } else if (accountType.equalsIgnoreCase(asset)){
                edtVoucherLimit.setVisibility(View.GONE);
                chkDefaultRevenue.setVisibility(View.GONE);
            }
            else if (accountType.equalsIgnoreCase(inventory)) {
                spFixAsset.setHint("Select Inventory Category");
                edtAssetSub.setHint("Enter Inventory Sub Category");
                chkDefaultRevenue.setVisibility(View.GONE);
                edtVoucherLimit.setVisibility(View.GONE);
            }

            // As with the row fields, values are restored before the listeners are attached.
            edtVoucherLimit.setText(getText(map.get("Expense_Voucher_Limit")));
            spFixAsset.setText(getText(map.get("Balance_Sheet_Category_Section")));
            edtAssetSub.setText(getText(map.get("Balance_Sheet_Category_Sub_Section")));

            if (getText(map.get("Default_Revenue_Account_Indicator")).equalsIgnoreCase("1")) {
                chkDefaultRevenue.setChecked(true);
            } else {
                chkDefaultRevenue.setChecked(false);
            }

            if (getText(map.get("Account_Visible_Indicator")).equalsIgnoreCase("1")) {
                chkVisibleAccount.setChecked(true);
            } else {
                chkVisibleAccount.setChecked(false);
            }


            int sectionIndex = i;
            edtVoucherLimit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    listOfLedgerAccounts.get(sectionIndex).put("Expense_Voucher_Limit", s.toString());
                }
            });

            chkDefaultRevenue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        listOfLedgerAccounts.get(sectionIndex).put("Default_Revenue_Account_Indicator", "1");
                    }else{
                        listOfLedgerAccounts.get(sectionIndex).put("Default_Revenue_Account_Indicator", "0");
                    }
                }
            });

            chkVisibleAccount.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    listOfLedgerAccounts.get(sectionIndex).put("Account_Visible_Indicator", "1");
                } else {
                    listOfLedgerAccounts.get(sectionIndex).put("Account_Visible_Indicator", "0");
                }
            });

            // The category is stored only through a dropdown pick; typed text is never written to
            // the map.
            spFixAsset.setOnItemClickListener((parent, view, position, id) ->
                listOfLedgerAccounts.get(sectionIndex).put("Balance_Sheet_Category_Section", spFixAsset.getText().toString())
            );



            edtAssetSub.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Stored as typed; submit trims it only to check for emptiness and sends the
                    // stored value.
                    listOfLedgerAccounts.get(sectionIndex).put("Balance_Sheet_Category_Sub_Section", s.toString());
                }
            });


            // The section goes into its row, and the row goes into the container in model order.
            llayout.addView(v);

            llExpenseType.addView(row);
        }
    }

    /**
     * When etNewGroup holds non-blank text, stores the trimmed text in strSubExpense and returns
     * true; otherwise shows a toast and returns false.
     */
    private boolean etNewGroupGetText() {
        if (etNewGroup.getText().toString().trim().length() > 0) {
            strSubExpense = etNewGroup.getText().toString().trim();
            return true;
        } else {
            Utils.showToast(getActivity(), getString(R.string.expensesubname));
            return false;
        }
    }

    /**
     * POSTs the body to the given path under Constant.URL and routes the response either to the
     * opening balance step or straight to a reset.
     */
    private void postData(String url, JSONObject body) {

        HashMap<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + url);
        map.put("body", body.toString());
        new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {

                // The server's message is shown first, whatever follows.
                displayMessage(result);

                try {
                    JSONObject object = new JSONObject(result);

                    // A non-empty Accounts array in the response leads to the opening balance
                    // step; otherwise the form resets at once.
                    if(object.has("Accounts") && object.getJSONArray("Accounts").length() > 0){
                        JSONArray arrayOfAccounts = object.getJSONArray("Accounts");
                        createOpeningBalance(arrayOfAccounts);
                    }
                    else{
                        resetUI();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result) {
                // A failed create keeps the form and model so the user can change them and submit
                // again.
                Utils.showToast(getActivity(), result);
            }
        });

    }

    /**
     * Matches each row to a returned account by name, ignoring case, and posts an opening balance
     * transaction for each row whose balance is above zero.
     */
    private void createOpeningBalance(JSONArray arrayOfAccounts) {
        JSONArray array = new JSONArray();

        try {
            for (HashMap<String, String> map : listOfLedgerAccounts) {
                for (int i = 0; i < arrayOfAccounts.length(); i++) {
                    JSONObject object = arrayOfAccounts.getJSONObject(i);

                    // Example: row "Rent" with balance "500" matches the returned {GL_Account_Name
                    // "rent", GL_Account_Type_Identifier "42"} and adds one transaction with
                    // identifier 42 and Amount 500.0.
                    if (getText(map.get("GL_Account_Name")).equalsIgnoreCase(object.getString("GL_Account_Name"))) {
                        // convertNullToZerp turns an empty or non-numeric balance into "0", so
                        // that row is skipped and the remaining rows are still built.
                        if (Double.valueOf(convertNullToZerp(map.get("Opening_Balance"))) > 0) {
                            JSONObject ob = new JSONObject();
                            ob.put("GL_Account_Type_Identifier", Integer.valueOf(object.getString("GL_Account_Type_Identifier")));
                            ob.put("Trasaction_Type", "Opening Balance");
                            ob.put("Amount", Double.valueOf(map.get("Opening_Balance")));
                            ob.put("Created_Datetime", Utils.getCurrentTimeAndDate2());
                            ob.put("Transaction_Description", "Opening Balance for " + map.get("GL_Account_Name"));
                            ob.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
                            ob.put("Created_By", pref.getName());
                            ob.put("User_Identifier", pref.getUserId());

                            array.put(ob);
                            // Once an entry is added for a row, the remaining returned accounts
                            // are not checked for that row.
                            break;
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The form is reset after a successful post, after a failed one, and when there is nothing
        // to post, so a created account is never submitted twice from the same form.
        if (array.length() > 0) {

            HashMap<String, String> map = new HashMap<>();
            map.put("url", Constant.URL + "transaction/opening_balance");
            map.put("body", array.toString());
            map.put("title", "Opening Balance");
            new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    displaySuccessAlert(result);
                    resetUI();
                }

                @Override
                public void onFailed(String result) {
                    Utils.showToast(getActivity(), result);
                    resetUI();
                }
            });
        } else {
            resetUI();
        }
    }

    /**
     * Refreshes account data through LoginFragment, cuts the model back to one blank row, redraws
     * it in the create view's container, and returns to the first step; accountType,
     * parentSubAccount and subAccount keep their old values until the user chooses again.
     */
    private void resetUI() {
        LoginFragment.getExpenseAccountType(pref.getSchoolId(), getActivity(), pref);
        // llExpenseType is already set here, because resetUI runs only after a submit from the
        // create step.
        llExpenseType.removeAllViews();
        listOfLedgerAccounts.clear();
        HashMap<String, String> map = new HashMap<>();
        listOfLedgerAccounts.add(map);
        setData();
        setSelectAccountType();
    }
}
