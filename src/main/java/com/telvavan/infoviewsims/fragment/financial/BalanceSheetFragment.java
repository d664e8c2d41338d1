/*
 * Shows a school's balance sheet for a chosen date range and currency, and lets the user email it
 * as an export. initUI builds the term dropdown from the cached term list in UserPreference and
 * prefills the dates. Submit runs getData, which checks the dates, fetches the statement rows with
 * a GET request and keeps the rows that have a base-currency total. setAccountBalance then picks
 * each row's amount for the selected currency, and setData groups the rows into five sections,
 * sums them and writes the totals. listOfBalanceSheetData is the shared state: a currency change
 * re-runs setAccountBalance on it without a new request, and setData copies it into listOfExport
 * for the export dialog.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Built through newInstance; onCreateView inflates the layout, and all wiring then happens in
 * initUI.
 */
public class BalanceSheetFragment extends BaseFragment {

    /**
     * Currency chooser whose positions line up with SchoolCurrency.listCurrencyID, so a selected
     * position becomes a currency id by indexing that list.
     */
    private Spinner spCurrency;
    /**
     * Money format used for every amount: grouping commas and exactly two decimals, so 1234567.891
     * shows as 1,234,567.89. setData shows most negatives as the absolute value inside
     * parentheses, so -2500 becomes ( 2,500.00 ).
     */
    private DecimalFormat format;

    /**
     * Creates the fragment and sets the given Bundle as its arguments.
     */
    public static BalanceSheetFragment newInstance(Bundle data) {
        BalanceSheetFragment balanceSheetFragment = new BalanceSheetFragment();
        balanceSheetFragment.setArguments(data);
        return balanceSheetFragment;
    }

    private EditText edtStartDate, edtEndDate;
    private AutoCompleteTextView spnSchoolTerm;
    private Button btnSubmit, btnExport;
    /**
     * Each of the five group containers takes one row per account in that group; llBalanceSheet
     * wraps the whole report and is hidden while a request runs.
     */
    private LinearLayout llBalanceSheet, llFixedAsset, llCashandCashEquivalent, llAccountReceivables, llOtherCurrentAssets,
            llCurrentLiability;
    /**
     * Totals area; setData writes the formatted figures here after all rows are summed.
     */
    private TextView tvTotalFixedAssets, tvTotalCurrentAssets, tvTotalCurrentLiabilities, tvEquity, tvNetCurrentAsset, tvNetAsset;
    private ImageButton imgStartDate, imgEndDate;
    /**
     * One map per cached school term, with seven string keys. Its order is the order of the term
     * dropdown, so termIndex indexes both.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<HashMap<String, String>>();
    /**
     * Rows from the last successful request whose Total_Base_Currency was not null.
     * setAccountBalance adds Account_Balance and Currency_Sym to these same maps, so they change
     * in place on each currency change.
     */
    private ArrayList<HashMap<String, String>> listOfBalanceSheetData = new ArrayList<HashMap<String, String>>();
    /**
     * Index into listOfSchoolTerm of the term whose dates were last copied into the date fields.
     */
    private int termIndex = 0;
    private UserPreference pref;
    ImageView imgSchoolTerm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // pref is set before initUI because initUI reads the term cache from it, and the export
        // button later reads the permission from it.
        View view = inflater.inflate(R.layout.balance_sheet, container, false);
        pref = new UserPreference(getActivity());
        initUI(view);
        return view;
    }

    /**
     * Finds the views, fills the term list and default dates, sets up the currency spinner, and
     * wires the date pickers, Submit and Export. No request is made until Submit is pressed.
     */
    private void initUI(View view) {
        setTitle(getString(R.string.balancesheet));
        format = new DecimalFormat("###,###,##0.00");
        spnSchoolTerm = (AutoCompleteTextView) view.findViewById(R.id.spterm);
        edtStartDate = (EditText) view.findViewById(R.id.edtstartdate);
        edtEndDate = (EditText) view.findViewById(R.id.edtenddate);
        imgSchoolTerm = (ImageView) view.findViewById(R.id.imgterm);
        imgStartDate = (ImageButton) view.findViewById(R.id.imgstartdate);
        imgEndDate = (ImageButton) view.findViewById(R.id.imgenddate);
        btnSubmit = (Button) view.findViewById(R.id.btnsubmit);
        btnExport = (Button) view.findViewById(R.id.btnexport);
        llBalanceSheet = (LinearLayout) view.findViewById(R.id.llbalancesheet);
        llFixedAsset = (LinearLayout) view.findViewById(R.id.llfixedassets);
        llCashandCashEquivalent = (LinearLayout) view.findViewById(R.id.llcashandcashequivalent);
        llAccountReceivables = (LinearLayout) view.findViewById(R.id.llaccountreceivables);
        llOtherCurrentAssets = (LinearLayout) view.findViewById(R.id.llothercurrentassets);
        llCurrentLiability = (LinearLayout) view.findViewById(R.id.llcurrentliabilities);
        tvTotalFixedAssets = (TextView) view.findViewById(R.id.tvfixedassetstotalvalue);
        tvTotalCurrentAssets = (TextView) view.findViewById(R.id.tvcurrentassetstotalvalue);
        tvTotalCurrentLiabilities = (TextView) view.findViewById(R.id.tvcurrentliabilitiestotalvalue);
        tvEquity = (TextView) view.findViewById(R.id.tvequityamount);
        tvNetCurrentAsset = (TextView) view.findViewById(R.id.tvnetcurrentassetamount);
        tvNetAsset = (TextView) view.findViewById(R.id.tvnetassetamount);
        // Cleared first because the list is a field that outlives the view, so a recreated view
        // calling initUI again does not append every term twice.
        listOfSchoolTerm.clear();
        try {
            // If a term object lacks any of the seven keys, getString throws. The catch below then
            // ends the loop, keeps the terms added so far and skips setSpSchoolTerm.
            JSONArray arr = new JSONArray(pref.getTermCache());
            for (int index = 0; index < arr.length(); index++) {
                JSONObject jsonObj = arr.getJSONObject(index);
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("School_Term_Identifier", jsonObj.getString("School_Term_Identifier"));
                data.put("Begin_Date", jsonObj.getString("Begin_Date"));
                data.put("End_Date", jsonObj.getString("End_Date"));
                data.put("Term_Name", jsonObj.getString("Term_Name"));
                data.put("Note_Comment", jsonObj.getString("Note_Comment"));
                data.put("Current_Term_Indicator", jsonObj.getString("Current_Term_Indicator"));
                data.put("Next_Term_Begin_Date", jsonObj.getString("Next_Term_Begin_Date"));
                listOfSchoolTerm.add(data);
                //get default data
                if (jsonObj.getString("Current_Term_Indicator").equals("1")) {
                    String startDate = jsonObj.getString("Begin_Date");
                    String endDate = jsonObj.getString("End_Date");
                    edtStartDate.setText(Utils.getDateForAPP(jsonObj.getString("Begin_Date")));
                    edtEndDate.setText(Utils.getDateForAPP(jsonObj.getString("End_Date")));
                }

            }
            // Called only when the cache had entries; setSpSchoolTerm also returns early on an
            // empty list.
            if (arr.length() > 0)
                setSpSchoolTerm();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The picker is handed the start EditText; getData reads dates only from that text, so
        // typed and picked dates go through the same checks.
        imgStartDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DatePickerFragment dp = new DatePickerFragment();
                dp.setEditTextToDisplay(edtStartDate);
                dp.show(getChildFragmentManager(), null);
            }
        });
        imgEndDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DatePickerFragment dp = new DatePickerFragment();
                dp.setEditTextToDisplay(edtEndDate);
                dp.show(getChildFragmentManager(), null);
            }
        });
        spCurrency = (Spinner) view.findViewById(R.id.spcurrency);
        // The icon beside the spinner opens it by forwarding the click.
        view.findViewById(R.id.imgcurrency).setOnClickListener(v -> spCurrency.performClick());
        spCurrency.setAdapter(defaultSpinner(SchoolCurrency.listShortCurrency));
        // Starts on the base currency: the id from SchoolCurrency.baseCurrencyMap is looked up in
        // listCurrencyID to find its spinner position.
        spCurrency.setSelection(SchoolCurrency.listCurrencyID.indexOf(SchoolCurrency.baseCurrencyMap.get("Currency_Identifier")));
        spCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Before any data is loaded there is nothing to recompute. After a load, a change
                // re-splits the stored rows for the new currency without a network call.
                if (listOfBalanceSheetData.size() > 0)
                    setAccountBalance(SchoolCurrency.listCurrencyID.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Submit is the only control here that starts a data request.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData();
            }
        });
        btnExport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // setData fills listOfExport, and getData resets it to empty when a request
                // returns no rows; while it is empty the button does nothing.
                if (listOfExport.size() == 0)
                    return;
                // Without the export permission only a toast appears; otherwise a dialog asks for
                // the receiver's email.
                if (pref.getPERMISSION_EXPORTDATA()) {
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.selectexportreporttypedialog);
                    Button btntitle = (Button) dialog.findViewById(R.id.btntitle);
                    btntitle.setText(getString(R.string.enter_email));
                    final EditText edtReceiverEmail = (EditText) dialog.findViewById(R.id.edtreceiver_email);
                    View btnsubmint = dialog.findViewById(R.id.btnsubmit);
                    btnsubmint.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The email is passed exactly as typed, and the dialog closes as soon
                            // as exportData has been called.
                            exportData(pref, getString(R.string.balancesheet), edtReceiverEmail.getText().toString());
                            dialog.dismiss();
                        }
                    });
                    View clscamerabtn = dialog.findViewById(R.id.btnclose);
                    clscamerabtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    // After show(), the dialog window is stretched to full width, and its height
                    // wraps the content.
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));

            }
        });
    }

    /**
     * Fills the term dropdown, chooses a starting term and copies that term's begin and end dates
     * into the date fields.
     */
    private void setSpSchoolTerm() {
        if (listOfSchoolTerm == null || listOfSchoolTerm.size() == 0)
            return;
        List<String> termnameList = new ArrayList<String>();
        for (HashMap<String, String> term : listOfSchoolTerm) {
            termnameList.add(term.get("Term_Name"));
        }
        // Name lookups use this separate copy, so they do not depend on what setDropdownFilter
        // does with the list it is given.
        List<String> scTermNameList = new ArrayList<String>(termnameList);
        setDropdownFilter(spnSchoolTerm, imgSchoolTerm, termnameList);
        // getCurrentTermIndex picks the starting term; its dates replace whatever the
        // Current_Term_Indicator loop put in the fields.
        termIndex = getCurrentTermIndex(listOfSchoolTerm);
        spnSchoolTerm.setText(scTermNameList.get(termIndex));
        edtStartDate.setText(Utils.getDateForAPP(listOfSchoolTerm.get(termIndex).get("Begin_Date")));
        edtEndDate.setText(Utils.getDateForAPP(listOfSchoolTerm.get(termIndex).get("End_Date")));
        spnSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id1) {
                // The index comes from the chosen text, not from position, because a filtered
                // dropdown's position counts only the items still shown. With duplicate term
                // names, indexOf returns the first match.
                termIndex = scTermNameList.indexOf(spnSchoolTerm.getText().toString());
                edtStartDate.setText(Utils.getDateForAPP(listOfSchoolTerm.get(termIndex).get("Begin_Date")));
                edtEndDate.setText(Utils.getDateForAPP(listOfSchoolTerm.get(termIndex).get("End_Date")));
            }
        });
    }

    /**
     * Checks the date range, requests the balance sheet for it and hands the kept rows to
     * setAccountBalance.
     */
    private void getData() {
        // Local parser for the date text in the UI; inside this method it hides the DecimalFormat
        // field of the same name.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        if (Utils.chkUIDateIsValid(edtStartDate.getText().toString().trim()) && Utils.chkUIDateIsValid(edtEndDate.getText().toString().trim())) {
            try {
                // The start date must not be after the end date; equal dates pass because after()
                // is strict.
                if (format.parse(edtStartDate.getText().toString().trim()).after(format.parse(edtEndDate.getText().toString().trim()))) {
                    Utils.showToast(getActivity(), getString(R.string.date_order_check));
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            return;
        }
        // Hidden so old figures are not shown against the new range; setData makes it visible
        // again only when rows arrive.
        llBalanceSheet.setVisibility(View.GONE);
        HashMap<String, String> map = new HashMap<>();
        // Both dates are converted by Utils.sendDateToApi for the query string, and the school id
        // comes from the stored preference.
        map.put("url", Constant.URL + "balance_sheet_statement?school_id=" + pref.getSchoolId() + "&start_date=" + Utils.sendDateToApi(edtStartDate.getText().toString().trim()) + "&end_date=" +
                Utils.sendDateToApi(edtEndDate.getText().toString().trim()));
        // Sent as a GET through ParseController with the loading text; the outcome arrives in one
        // of the two callbacks below.
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

            @Override
            public void onSuccess(String result) {
                try {
                    // Rows from any earlier request are dropped before parsing, so the list holds
                    // only this response.
                    listOfBalanceSheetData.clear();
                    try {

                        // The response must be a JSON array. Anything else throws and is only
                        // logged, leaving the list empty and the panel hidden.
                        JSONArray arr = new JSONArray(result);
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject data = arr.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            // Rows whose base-currency total is null are skipped, so they are
                            // neither shown nor counted in any total.
                            if (!data.isNull("Total_Base_Currency")) {
                                map.put("B/S Main", String.valueOf(data.getString("B/S Main")));
                                map.put("B/S Section", String.valueOf(data.getString("B/S Section")));
                                map.put("B/S Sub-Section", String.valueOf(data.getString("B/S Sub-Section")));
                                map.put("Total_Base_Currency", String.valueOf(data.getString("Total_Base_Currency")));
                                map.put("Base_Currency_Identifier", String.valueOf(data.getString("Base_Currency_Identifier")));
                                map.put("Total_Foreign_Currency_Identifier_1", String.valueOf(data.getString("Total_Foreign_Currency_Identifier_1")));
                                map.put("Foreign_Currency_Identifier_1", String.valueOf(data.getString("Foreign_Currency_Identifier_1")));
                                map.put("Total_Foreign_Currency_Identifier_2", String.valueOf(data.getString("Total_Foreign_Currency_Identifier_2")));
                                map.put("Foreign_Currency_Identifier_2", String.valueOf(data.getString("Foreign_Currency_Identifier_2")));
                                map.put("Total_Foreign_Currency_Identifier_3", String.valueOf(data.getString("Total_Foreign_Currency_Identifier_3")));
                                map.put("Foreign_Currency_Identifier_3", String.valueOf(data.getString("Foreign_Currency_Identifier_3")));
                                listOfBalanceSheetData.add(map);
                            }
                        }
                        // Amounts are picked for whichever currency the spinner shows at this
                        // moment.
                        if (listOfBalanceSheetData.size() > 0)
                            setAccountBalance(SchoolCurrency.listCurrencyID.get(spCurrency.getSelectedItemPosition()));
                        else {
                            // An empty list makes the export button return early; the report stays
                            // hidden because it was hidden before the request.
                            listOfExport = new ArrayList<>();
                            Utils.showToast(getActivity(), getString(R.string.fail_record));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result) {
                // The failure text is shown through displayMessage, and the report stays hidden.
                displayMessage(result);
            }
        });

    }

    //set Account Balance
    private void setAccountBalance(String currenctId) {
        // Writes each row's amount for the given currency id into Account_Balance. The id is
        // compared, ignoring case, with the base id and then foreign ids 1 to 3, and the first
        // match chooses which total is read; with no match the balance stays 0. For example, id
        // "3" with base "1" and Foreign_Currency_Identifier_1 "3" reads
        // Total_Foreign_Currency_Identifier_1. Each total passes through convertNullToZerp before
        // parsing.
        for (HashMap<String, String> data : listOfBalanceSheetData) {
            double balance = 0;
            if (currenctId.equalsIgnoreCase(data.get("Base_Currency_Identifier")))
                balance = Double.parseDouble(convertNullToZerp(data.get("Total_Base_Currency")));
            else if (currenctId.equalsIgnoreCase(data.get("Foreign_Currency_Identifier_1")))
                balance = Double.parseDouble(convertNullToZerp(data.get("Total_Foreign_Currency_Identifier_1")));
            else if (currenctId.equalsIgnoreCase(data.get("Foreign_Currency_Identifier_2")))
                balance = Double.parseDouble(convertNullToZerp(data.get("Total_Foreign_Currency_Identifier_2")));
            else if (currenctId.equalsIgnoreCase(data.get("Foreign_Currency_Identifier_3")))
                balance = Double.parseDouble(convertNullToZerp(data.get("Total_Foreign_Currency_Identifier_3")));
            // Stored as a string because the rows are string maps; setData parses it back.
            data.put("Account_Balance", String.valueOf(balance));
            // The spinner's display text goes into every row, so the same maps in listOfExport
            // carry the currency label too.
            data.put("Currency_Sym", spCurrency.getSelectedItem().toString());
        }
        setData();
    }

    //set Data
    private void setData() {
        // The containers are emptied first because setData runs again on every currency change;
        // without this, the rows would pile up.
        llFixedAsset.removeAllViews();
        llCashandCashEquivalent.removeAllViews();
        llAccountReceivables.removeAllViews();
        llOtherCurrentAssets.removeAllViews();
        llCurrentLiability.removeAllViews();
        // Running sums: Bad Debts is subtracted from current assets, and every other shown row is
        // added to its group's total.
        Double fixedAssetTotal = 0.0, currentAssetTotal = 0.0, currentLiabilityTotal = 0.0;
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        View view;
        if (listOfBalanceSheetData.size() > 0) {
            // A new list holding the same row maps, which the export button reads later.
            listOfExport = new ArrayList<>(listOfBalanceSheetData);
            llBalanceSheet.setVisibility(View.VISIBLE);
            for (int i = 0; i < listOfBalanceSheetData.size(); i++) {
                // Rows are routed by their B/S Section text, compared ignoring case. A section
                // that matches none of the tests below is neither shown nor summed.
                if (listOfBalanceSheetData.get(i).get("B/S Section").equalsIgnoreCase("Fixed / Long Term Asset")) {
                    view = mInflater.inflate(R.layout.rowbalancesheet, llFixedAsset, false);
                    TextView tv1 = (TextView) view.findViewById(R.id.tv1);
                    TextView tv2 = (TextView) view.findViewById(R.id.tv2);
                    if (listOfBalanceSheetData.get(i).get("Account_Balance") != null) {
                        // A negative balance is shown as its absolute value in parentheses, so
                        // -2500 gives ( 2,500.00 ); the same display rule repeats for the groups
                        // and totals below.
                        if (Double.parseDouble(listOfBalanceSheetData.get(i).get("Account_Balance")) < 0)
                            tv2.setText("( " + format.format(Math.abs(Double.parseDouble(listOfBalanceSheetData.get(i).get("Account_Balance")))) + " )");
                        else
                            tv2.setText(format.format(Double.parseDouble(listOfBalanceSheetData.get(i).get("Account_Balance"))));
                        tv1.setText(listOfBalanceSheetData.get(i).get("B/S Sub-Section").toString());
                        fixedAssetTotal = fixedAssetTotal +
                                Double.parseDouble(listOfBalanceSheetData.get(i).get("Account_Balance"));
                        llFixedAsset.addView(view);
                    }
                }
                // Cash, receivables and other current assets all add into currentAssetTotal.
                if (listOfBalanceSheetData.get(i).get("B/S Section").equalsIgnoreCase("Current Asset: Cash and Cash Equivalent")) {
                    view = mInflater.inflate(R.layout.rowbalancesheet, llCashandCashEquivalent, false);
                    TextView tv1 = (TextView) view.findViewById(R.id.tv1);
                    TextView tv2 = (TextView) view.findViewById(R.id.tv2);
                    if (listOfBalanceSheetData.get(i).get("Account_Balance") != null) {
                        if (Double.parseDouble(listOfBalanceSheetData.get(i).get("Account_Balance")) < 0)
                            tv2.setText("( " + format.format(Math.abs(Double.parseDouble(listOfBalanceSheetData.get(i).get("Account_Balance")))) + " )");
                        else
                            tv2.setText(format.format(Double.parseDouble(listOfBalanceSheetData.get(i).get("Account_Balance"))));
                        tv1.setText(listOfBalanceSheetData.get(i).get("B/S Sub-Section").toString());
                        currentAssetTotal = currentAssetTotal +
                                Double.parseDouble(listOfBalanceSheetData.get(i).get("Account_Balance"));
                        llCashandCashEquivalent.addView(view);
                    }
                }
                if (listOfBalanceSheetData.get(i).get("B/S Section").equalsIgnoreCase("Current Asset: Account Receivables")) {
                    view = mInflater.inflate(R.layout.rowbalancesheet, llAccountReceivables, false);
                    TextView tv1 = (TextView) view.findViewById(R.id.tv1);
                    TextView tv2 = (TextView) view.findViewById(R.id.tv2);
                    if (listOfBalanceSheetData.get(i).get("Account_Balance") != null) {
                        // Bad Debts is always shown in parentheses and subtracted. For example,
                        // cash 2000, receivables 1500, Bad Debts 500 and other assets 0 give a
                        // current-asset total of 3000.
                        if (listOfBalanceSheetData.get(i).get("B/S Sub-Section").equalsIgnoreCase("Bad Debts")) {
                            tv1.setText(listOfBalanceSheetData.get(i).get("B/S Sub-Section").toString());
                            tv2.setText("( " + format.format(Double.parseDouble(listOfBalanceSheetData.get(i).get("Account_Balance"))) + " )");
                            currentAssetTotal = currentAssetTotal -
                                    Double.parseDouble(listOfBalanceSheetData.get(i).get("Account_Balance"));
                        } else {
                            if (Double.parseDouble(listOfBalanceSheetData.get(i).get("Account_Balance")) < 0)
                                tv2.setText("( " + format.format(Math.abs(Double.parseDouble(listOfBalanceSheetData.get(i).get("Account_Balance")))) + " )");
                            else
                                tv2.setText(format.format(Double.parseDouble(listOfBalanceSheetData.get(i).get("Account_Balance"))));
                            tv1.setText(listOfBalanceSheetData.get(i).get("B/S Sub-Section").toString());
                            currentAssetTotal = currentAssetTotal +
                                    Double.parseDouble(listOfBalanceSheetData.get(i).get("Account_Balance"));
                        }
                        llAccountReceivables.addView(view);
                    }

                }
                if (listOfBalanceSheetData.get(i).get("B/S Section").equalsIgnoreCase("Current Asset: Other Assets")) {
                    view = mInflater.inflate(R.layout.rowbalancesheet, llOtherCurrentAssets, false);
                    TextView tv1 = (TextView) view.findViewById(R.id.tv1);
                    TextView tv2 = (TextView) view.findViewById(R.id.tv2);
                    if (listOfBalanceSheetData.get(i).get("Account_Balance") != null) {
                        if (Double.parseDouble(listOfBalanceSheetData.get(i).get("Account_Balance")) < 0)
                            tv2.setText("( " + format.format(Math.abs(Double.parseDouble(listOfBalanceSheetData.get(i).get("Account_Balance")))) + " )");
                        else
                            tv2.setText(format.format(Double.parseDouble(listOfBalanceSheetData.get(i).get("Account_Balance"))));
                        tv1.setText(listOfBalanceSheetData.get(i).get("B/S Sub-Section").toString());
                        currentAssetTotal = currentAssetTotal +
                                Double.parseDouble(listOfBalanceSheetData.get(i).get("Account_Balance"));
                        llOtherCurrentAssets.addView(view);
                    }

                }
                // Two section names with different wording share one liabilities container and
                // total; each must match the response text apart from case.
                if (listOfBalanceSheetData.get(i).get("B/S Section").equalsIgnoreCase("Current Liabilities: Accounts Payables") ||
                        listOfBalanceSheetData.get(i).get("B/S Section").equalsIgnoreCase("Current Liability: Other Liabilities")) {
                    view = mInflater.inflate(R.layout.rowbalancesheet, llCurrentLiability, false);
                    TextView tv1 = (TextView) view.findViewById(R.id.tv1);
                    TextView tv2 = (TextView) view.findViewById(R.id.tv2);
                    if (listOfBalanceSheetData.get(i).get("Account_Balance") != null) {
                        if (Double.parseDouble(listOfBalanceSheetData.get(i).get("Account_Balance")) < 0)
                            tv2.setText("( " + format.format(Math.abs(Double.parseDouble(listOfBalanceSheetData.get(i).get("Account_Balance")))) + " )");
                        else
                            tv2.setText(format.format(Double.parseDouble(listOfBalanceSheetData.get(i).get("Account_Balance"))));
                        tv1.setText(listOfBalanceSheetData.get(i).get("B/S Sub-Section").toString());
                        currentLiabilityTotal = currentLiabilityTotal +
                                Double.parseDouble(listOfBalanceSheetData.get(i).get("Account_Balance"));
                        llCurrentLiability.addView(view);
                    }
                }
            }
            // The totals are written only after every row has been summed.
            if (fixedAssetTotal < 0)
                tvTotalFixedAssets.setText("( " + format.format(Math.abs(fixedAssetTotal)) + " )");
            else
                tvTotalFixedAssets.setText(format.format(fixedAssetTotal));
            if (currentAssetTotal < 0)
                tvTotalCurrentAssets.setText("( " + format.format(Math.abs(currentAssetTotal)) + " )");
            else
                tvTotalCurrentAssets.setText(format.format(currentAssetTotal));
            if (currentLiabilityTotal < 0)
                tvTotalCurrentLiabilities.setText("( " + format.format(Math.abs(currentLiabilityTotal)) + " )");
            else
                tvTotalCurrentLiabilities.setText(format.format(currentLiabilityTotal));
            // Equity is fixed assets plus current assets minus current liabilities. For example,
            // fixed 5000, current 3000 and liabilities 4000 give 4000, shown as 4,000.00.
            if (((fixedAssetTotal + currentAssetTotal) - currentLiabilityTotal) < 0)
                tvEquity.setText("( " + format.format(Math.abs((fixedAssetTotal + currentAssetTotal) - currentLiabilityTotal)) + " )");
            else
                tvEquity.setText(format.format((fixedAssetTotal + currentAssetTotal) - currentLiabilityTotal));
            // Net assets uses the same formula as equity, so both fields show the same figure.
            if (((fixedAssetTotal + currentAssetTotal) - currentLiabilityTotal) < 0)
                tvNetAsset.setText("( " + format.format(Math.abs((fixedAssetTotal + currentAssetTotal) - currentLiabilityTotal)) + " )");
            else
                tvNetAsset.setText(format.format((fixedAssetTotal + currentAssetTotal) - currentLiabilityTotal));
            // Net current assets leaves out fixed assets: with the numbers above, 3000 - 4000 =
            // -1000, shown as ( 1,000.00 ).
            if ((currentAssetTotal - currentLiabilityTotal) < 0)
                tvNetCurrentAsset.setText("( " + format.format(Math.abs(currentAssetTotal - currentLiabilityTotal)) + " )");
            else
                tvNetCurrentAsset.setText(format.format(currentAssetTotal - currentLiabilityTotal));

        }
    }
}
