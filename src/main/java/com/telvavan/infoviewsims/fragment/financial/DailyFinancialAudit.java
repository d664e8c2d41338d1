/*
 * Builds a daily financial audit screen: the user picks a date range, an optional creator, an
 * optional branch and a display currency, and a GET to the daily payments summary returns rows of
 * item, payment mode and amount. Those rows pass through setListOfPaymentModes, setHeaders,
 * setDisplayList and calculateSummaryTotal to produce a per-item table, a per-mode revenue,
 * expense and net table, and a grouped bar chart. These steps share the listOfPaymentModes,
 * displayList and totalMap fields, and the headers must be set before the rows are summed. Tapping
 * an item row opens either a revenue payment-history dialog or an expense transaction dialog; each
 * loads its own list and can open a details fragment. A separate export path fetches detailed rows
 * for one creator and posts them, with a recipient address, to an export endpoint.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.Dialog;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.chart.barchart.MyAxisValueFormatter;
import com.telvavan.infoviewsims.dialog.BillDetailsBillItemPaymentHistoryFragment;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.SchoolExpenseDetailsDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.model.Transaction;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a summary of the payment transactions for the selected date range,
 * grouped by item and payment mode, in the selected currency.
 */

public class DailyFinancialAudit extends BaseFragment {

    /**
     * spnCreatedBy and spBranch are free-text dropdowns, so their text counts as a filter only
     * when it exactly matches an entry of listCreatedBy or listBranch.
     */
    private AutoCompleteTextView spnCreatedBy, spBranch;
    private Spinner spCurrency;
    private EditText edtStartDate, edtEndDate;
    private TextView tvTotalTrans;
    /**
     * llheaders holds the mode column headers, llayout the per-item rows and llTotals the per-mode
     * summary table; linExpenseDialog and linRevenueDialog point at the list containers of
     * whichever drill-down dialog was opened last.
     */
    private LinearLayout llheaders, llayout, llTotals, linExpenseDialog, linRevenueDialog;
    private UserPreference pref;
    private RelativeLayout relBranch;
    /**
     * Two decimals with thousands grouping, used by setTotals; for example 1234567.5 is shown as
     * 1,234,567.50.
     */
    DecimalFormat formatter = new DecimalFormat("###,###,###,##0.00");
    /**
     * Creator records from the created-by endpoint. After loading, entry i matches the display
     * name at index i of listCreatedBy, and that index alignment is how a typed name is turned
     * back into its Created_By value.
     */
    private ArrayList<HashMap<String, String>> listOfCreatedBy = new ArrayList<>();
    /**
     * One map per row of the summary response; setDisplayList changes these maps in place and
     * moves the first map seen for each item into displayList.
     */
    private ArrayList<HashMap<String, String>> listOfData = new ArrayList<>();
    /**
     * One merged row per item name, holding one key per payment mode with its summed amount, plus
     * a Total key.
     */
    private ArrayList<HashMap<String, String>> displayList = new ArrayList<HashMap<String, String>>();
    /**
     * Copied from SchoolBranch when the fragment is created; it stays index-aligned with
     * listBranch, so a typed branch name maps back to its Branch_Identifier.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<HashMap<String, String>>(SchoolBranch.listOfBranch);
    /**
     * Filled by the expense drill-down: rows whose transaction type mentions payment go to the
     * cash list, and the rest go to the accrual list.
     */
    private List<Transaction> listofCashTransactions = new ArrayList<Transaction>();
    private List<Transaction> listofAccrualTransactions = new ArrayList<Transaction>();
    /**
     * Distinct payment modes in first-seen order, compared ignoring case; they fix the column
     * order of the item table and the keys of totalMap.
     */
    private List<String> listOfPaymentModes = new ArrayList<String>();
    private List<String> listBranch = new ArrayList<String>(SchoolBranch.listBranch);
    private BarChart mChart;
    private String[] strCreatedBy;
    /**
     * For each payment mode, a map with Revenue and Expense running sums stored as strings;
     * setHeaders seeds each with 0.00, and setTotals and drawBarChart read them.
     */
    private HashMap<String, HashMap<String, String>> totalMap = new HashMap<>();
    /**
     * Creator display names, index-aligned with listOfCreatedBy. The list is cleared and refilled
     * in place, so the reference handed to setDropdownFilter in initUI stays the one being filled.
     */
    private List<String> listCreatedBy = new ArrayList<String>();
    private SchoolCurrency schoolCurrency;


    /**
     * Inflates the layout, wires the widgets, prefills the branch filter and starts the
     * asynchronous load of creator names; the report itself is fetched only when the user taps
     * submit.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dailyfinancialaudit,
                container, false);
        setTitle(getString(R.string.daily_financial_audit));

        // pref supplies the school id, school name and email, and the export permission flag used
        // later.
        pref = new UserPreference(getActivity());
        schoolCurrency = new SchoolCurrency();

        // initUI must run first, because setBranch uses the relBranch and spBranch fields that
        // initUI assigns.
        initUI(rootView);
        setBranch();
        getCreatedBy();

        return rootView;
    }

    private void initUI(View rootView) {

        spnCreatedBy = rootView.findViewById(R.id.spcreatedby);
        spBranch = rootView.findViewById(R.id.spbranch);
        edtStartDate = rootView.findViewById(R.id.edtstartdate);
        edtEndDate = rootView.findViewById(R.id.edtenddate);
        llheaders = rootView.findViewById(R.id.llheaders);
        llayout = rootView.findViewById(R.id.llayout);
        llTotals = rootView.findViewById(R.id.lltotals);
        relBranch = rootView.findViewById(R.id.relbranch);
        tvTotalTrans = rootView.findViewById(R.id.tvtotaltrans);
        mChart = rootView.findViewById(R.id.barchart);

        // Forces the main container to be at least the screen width in pixels, so a table with few
        // mode columns still spans the screen.
        LinearLayout llMain = rootView.findViewById(R.id.llmain);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        llMain.setMinimumWidth(width);

        // Only the first entry of this array is used: it is the message shown when export is
        // tapped without a known creator.
        strCreatedBy = getResources().getStringArray(R.array.array_payment_receiver);

        // Both dates start at today, so an immediate submit reports the current day.
        edtStartDate.setText(Utils.getCurrentDateUI());
        edtEndDate.setText(Utils.getCurrentDateUI());

        ImageView imgCreatedBy = rootView.findViewById(R.id.imgcreatedby);
        ImageView imgBranch = rootView.findViewById(R.id.imgbranch);

        // listCreatedBy is still empty here; getCreatedBy fills it later, when its response
        // arrives.
        setDropdownFilter(spnCreatedBy, imgCreatedBy, listCreatedBy);
        setDropdownFilter(spBranch, imgBranch, listBranch);

        spCurrency = rootView.findViewById(R.id.spcurrency);
        View imgCurrency = rootView.findViewById(R.id.imgcurrency);

        imgCurrency.setOnClickListener(v -> spCurrency.performClick());

        // The adapter shows listShortCurrency, while getDailyFinancialAudit reads listCurrencyID
        // at the selected position, so the two lists must stay index-aligned.
        spCurrency.setAdapter(defaultSpinner(SchoolCurrency.listShortCurrency));

        // Preselects the school's base currency by finding its identifier in listCurrencyID.
        spCurrency.setSelection(SchoolCurrency.listCurrencyID.indexOf(SchoolCurrency.baseCurrencyMap.get("Currency_Identifier")));

        spCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Any currency selection, including the first one after the adapter is set,
                // re-runs the report only if one is already shown, so no request is made before
                // the first submit.
                if (listOfData.size() > 0) {
                    getDailyFinancialAudit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Each picker writes into the EditText it is given; the text is validated only when submit
        // is tapped.
        rootView.findViewById(R.id.imgstartdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerFragment pickerFragment = new DatePickerFragment();
                pickerFragment.setEditTextToDisplay(edtStartDate);
                pickerFragment.show(getChildFragmentManager(), null);
            }
        });

        rootView.findViewById(R.id.imgenddate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerFragment pickerFragment = new DatePickerFragment();
                pickerFragment.setEditTextToDisplay(edtEndDate);
                pickerFragment.show(getChildFragmentManager(), null);
            }
        });

        rootView.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String startdate = edtStartDate.getText().toString().trim();
                String enddate = edtEndDate.getText().toString().trim();
                // The checks run in order: empty start, empty end, format through
                // Utils.chkUIDateIsValid, then end before start. The first failure shows a toast
                // and stops.
                if (startdate.length() == 0) {
                    Utils.showToast(getActivity(),getString(R.string.enter) + " " + getString(R.string.startdate));
                }else if (enddate.length() == 0) {
                    Utils.showToast(getActivity(),getString(R.string.enter) + " " + getString(R.string.enddate));
                }else if (!Utils.chkUIDateIsValid(startdate) || !Utils.chkUIDateIsValid(enddate)) {
                    Utils.showToast(getActivity(),getString(R.string.datevaliderror));
                }else {
                    try {
                        // Compares the dates as dd/MM/yyyy. An end day earlier than the start day
                        // stops here, while equal days pass. If parsing throws, the exception is
                        // only logged and the query still runs.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                        Date startdt = sdf.parse(startdate);
                        Date enddt = sdf.parse(enddate);
                        if (enddt.before(startdt)){
                            Utils.showToast(getActivity(),getString(R.string.dateerror));
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    llayout.removeAllViews();
                    llheaders.removeAllViews();
                    llTotals.removeAllViews();
                    getDailyFinancialAudit();
                }
            }
        });

        rootView.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Export needs a creator picked from the loaded list, because getExportData looks
                // the name up in listCreatedBy to get the Created_By value. Permission comes from
                // the stored PERMISSION_SCHOOLEXPENSEEXPORT flag.
                String createdby = spnCreatedBy.getText().toString();
                if (!listCreatedBy.contains(createdby)) {
                    Utils.showToast(getActivity(), strCreatedBy[0]);
                } else if (pref.getPERMISSION_SCHOOLEXPENSEEXPORT()){
                    Dialog reportDialog = new Dialog(getActivity());
                    reportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    reportDialog.setContentView(R.layout.selectexportreporttypedialog);

                    // The entered address is passed on as typed; sendExport falls back to the
                    // school email when it is blank.
                    final EditText edtReceiver = reportDialog.findViewById(R.id.edtreceiver_email);
                    reportDialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reportDialog.dismiss();
                            getExportData(edtReceiver.getText().toString());
                        }
                    });

                    reportDialog.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reportDialog.dismiss();
                        }
                    });

                    reportDialog.show();
                    // The layout is set after show so the dialog spans the screen width.
                    reportDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                } else {
                    Utils.showToast(getActivity(),getString(R.string.permissionmsg));
                }
            }
        });
    }

    /**
     * Resets all report state and the chart, builds the summary URL from the filters and, on
     * success, parses the rows and draws headers, item rows, totals and chart in that order.
     */
    private void getDailyFinancialAudit() {
        listOfData.clear();
        listOfPaymentModes.clear();
        totalMap.clear();
        llayout.removeAllViews();
        llheaders.removeAllViews();
        llTotals.removeAllViews();
        tvTotalTrans.setText("");
        displayList.clear();
        mChart.clear();

        // The currency identifier at the spinner position, sent as pref_curr.
        String pref_curr = SchoolCurrency.listCurrencyID.get(spCurrency.getSelectedItemPosition());
        String startdate = edtStartDate.getText().toString().trim();
        String enddate = edtEndDate.getText().toString().trim();

        HashMap<String, String> hashMap = new HashMap<>();
        String api_daily_audit = Constant.URL + "transaction/daily_payments_summary?school_id=" + pref.getSchoolId() +
                "&start_date=" + Utils.sendDateToApi(startdate) +
                "&end_date=" + Utils.sendDateToApi(enddate) +
                "&pref_curr=" + pref_curr;

        // Starts true and turns false when a creator is chosen; it decides only whether the
        // employee's own branch is forced when no branch is typed.
        boolean isAllBranch = true;

        // A creator filter is added only when the typed text exactly matches a loaded name; the
        // matching index into listOfCreatedBy gives the Created_By value.
        if (listCreatedBy.contains(spnCreatedBy.getText().toString())){
            api_daily_audit += "&created_by=" + listOfCreatedBy.get(listCreatedBy.indexOf(spnCreatedBy.getText().toString())).get("Created_By");
            isAllBranch = false;
        }

        // An exact branch match sends that branch. Otherwise, with no creator chosen and a user
        // without access to every branch, the request is limited to
        // SchoolBranch.getEmployeeBranchId(). With a creator chosen and no branch typed, no branch
        // parameter is sent at all.
        if (listBranch.contains(spBranch.getText().toString())){
            api_daily_audit += "&branch_identifiers=" + listOfBranch.get(listBranch.indexOf(spBranch.getText().toString())).get("Branch_Identifier");

        } else if (isAllBranch && !SchoolBranch.hasAllBranches) {
            api_daily_audit += "&branch_identifiers=" + SchoolBranch.getEmployeeBranchId();
        }

        hashMap.put("url", api_daily_audit);

        new ParseController(getActivity(), ParseController.HttpMethod.GET, hashMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                // State is cleared again when the response arrives, so the tables are rebuilt from
                // empty even if another request ran in between.
                listOfData.clear();
                listOfPaymentModes.clear();
                totalMap.clear();
                llayout.removeAllViews();
                llheaders.removeAllViews();
                llTotals.removeAllViews();
                displayList.clear();

                try {
                    JSONArray jsonResp = new JSONArray(response);
                    if (jsonResp.length() > 0) {
                        for (int i = 0; i < jsonResp.length(); i++) {
                            JSONObject json = jsonResp.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<String, String>();

                            map.put("Amount_Collected", json.getString("Amount_Collected"));
                            map.put("GL_Item_Name", json.getString("GL_Item_Name"));
                            map.put("School_Invoice_Item_Identifier", json.getString("School_Invoice_Item_Identifier"));
                            map.put("GL_Account_Type_Identifier", json.getString("GL_Account_Type_Identifier"));
                            map.put("Inventory_Item_Identifier", json.getString("Inventory_Item_Identifier"));
                            map.put("Payment_Mode", json.getString("Payment_Mode"));
                            map.put("Debit_Credit_Type", json.getString("Debit_Credit_Type"));
                            // Any mode whose name contains bank, in any case, is folded into one
                            // Bank column; for example Bank Transfer and bank deposit both become
                            // Bank, while Cash stays Cash.
                            if (json.getString("Payment_Mode").toLowerCase().contains("bank")) {
                                map.put("Enhanced_Payment_Mode", "Bank");
                            } else {
                                map.put("Enhanced_Payment_Mode", json.getString("Payment_Mode"));
                            }
                            // Collecting the modes while parsing lets setHeaders build every
                            // column before any row is summed.
                            setListOfPaymentModes(map.get("Enhanced_Payment_Mode"));
                            listOfData.add(map);
                        }

                        // setHeaders must run before setDisplayList: it creates the totalMap entry
                        // for each mode, and calculateSummaryTotal reads that entry without
                        // creating one.
                        if (listOfPaymentModes.size() > 0){
                            setHeaders();
                        }

                        if (listOfData.size() > 0){
                            setDisplayList();
                        }

                        // totalMap is non-empty only after setHeaders has run, so totals and chart
                        // are drawn only when at least one mode exists.
                        if (totalMap.size() > 0){
                            setTotals();
                            drawBarChart();
                        }

                    } else {
                        // An empty array shows the no-records toast; any exception while parsing
                        // or drawing is logged and shows the same toast.
                        Utils.showToast(getActivity(),getString(R.string.fail_record));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showToast(getActivity(),getString(R.string.fail_record));
                }
            }

            @Override
            public void onFailed(String result) {
                // Server or network failures show the returned message through displayMessage.
                displayMessage(result);
            }
        });
    }

    /**
     * Merges the raw rows into one row per item name, compared ignoring case, with one cell per
     * payment mode plus a Total, and adds each raw amount to the per-mode summary. Example: rows
     * (Tuition, Cash, 100), (Tuition, Bank, 50) and (tuition, cash, 25) with columns Cash and Bank
     * give one Tuition row with Cash 125.0, Bank 50 and Total 175.0. They also add 125 to the Cash
     * summary and 50 to the Bank summary.
     */
    private void setDisplayList() {
        for (HashMap<String, String> hashMap : listOfData) {
            // Use the column's spelling of the mode, since columns are merged ignoring case.
            for (String paymode : listOfPaymentModes) {
                if (paymode.equalsIgnoreCase(hashMap.get("Enhanced_Payment_Mode"))) {
                    hashMap.put("Enhanced_Payment_Mode", paymode);
                    break;
                }
            }
            // The first raw row becomes the first display row itself: the row map gains a key
            // named after its mode and a Total key, so maps in listOfData are changed in place.
            if (displayList.size() == 0) {
                hashMap.put(hashMap.get("Enhanced_Payment_Mode"), hashMap.get("Amount_Collected"));
                hashMap.put("Total", hashMap.get("Amount_Collected"));
                displayList.add(hashMap);
                calculateSummaryTotal(hashMap,hashMap.get("Enhanced_Payment_Mode"), Double.valueOf(hashMap.get("Amount_Collected")));
            } else {
                boolean blnmatch = false;
                for (int i = 0; i < displayList.size(); i++) {
                    HashMap<String, String> map = displayList.get(i);
                    // Grouping is by GL_Item_Name ignoring case, so two items whose names differ
                    // only in case share one row under the first spelling seen.
                    if (map.get("GL_Item_Name").equalsIgnoreCase(hashMap.get("GL_Item_Name"))) {
                        double totalamnt = Double.valueOf(convertNullToZerp(map.get("Total")));
                        // For a mode cell that already exists, the amount is added to that cell
                        // and to Total. Sums are written back with String.valueOf, so 100 + 25 is
                        // stored as 125.0.
                        if (map.containsKey(hashMap.get("Enhanced_Payment_Mode"))) {

                            double paymentamnt = Double.valueOf(map.get(hashMap.get("Enhanced_Payment_Mode")));
                            double currentamnt = Double.valueOf(hashMap.get("Amount_Collected"));
                            map.put(hashMap.get("Enhanced_Payment_Mode"), String.valueOf(paymentamnt + currentamnt));
                            map.put("Total", String.valueOf(totalamnt + currentamnt));

                        } else {
                            // For a mode this item has not had yet, the raw amount becomes the new
                            // cell and is added to Total.
                            map.put(hashMap.get("Enhanced_Payment_Mode"), hashMap.get("Amount_Collected"));
                            double paymentamnt = Double.valueOf(convertNullToZerp(map.get(hashMap.get("Enhanced_Payment_Mode"))));
                            map.put("Total", String.valueOf(totalamnt + paymentamnt));
                        }

                        // Only the identifiers of the incoming raw row decide whether its amount
                        // counts as revenue or expense; those of the merged row do not.
                        calculateSummaryTotal(hashMap,hashMap.get("Enhanced_Payment_Mode"), Double.valueOf(hashMap.get("Amount_Collected")));
                        displayList.set(i, map);
                        blnmatch = true;
                        break;
                    }
                }

                // No item matched, so this raw row becomes a new display row, as in the first-row
                // case.
                if (!blnmatch) {
                    hashMap.put(hashMap.get("Enhanced_Payment_Mode"), hashMap.get("Amount_Collected"));
                    hashMap.put("Total", hashMap.get("Amount_Collected"));
                    displayList.add(hashMap);
                    calculateSummaryTotal(hashMap,hashMap.get("Enhanced_Payment_Mode"), Double.valueOf(hashMap.get("Amount_Collected")));
                }
            }
        }

        // Rows are drawn once, after every raw row has been merged.
        setDisplayData();
    }

    /**
     * Draws one card per display row: the item name, one cell per mode in listOfPaymentModes
     * order, then Total. Each cell has weight 1, so the row lines up with the columns built by
     * setHeaders.
     */
    private void setDisplayData() {
        llayout.removeAllViews();
        tvTotalTrans.setText(getString(R.string.total_trans) + ": " + displayList.size());

        LayoutInflater vi = LayoutInflater.from(getActivity());
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        param.gravity = Gravity.CENTER_VERTICAL;
        // Mode columns plus the item and total columns; with Cash and Bank this is 4, matching the
        // header weight sum.
        int weightSum = listOfPaymentModes.size() + 2;
        for (int i = 0; i < displayList.size(); i++) {
            final View cardView = vi.inflate(R.layout.row_blank_cardview, llayout, false);
            cardView.setTag(i);
            LinearLayout linblank = cardView.findViewById(R.id.llblank);

            HashMap<String, String> hashMap = displayList.get(i);

            linblank.setWeightSum(weightSum);

            TextView item = new TextView(getActivity());
            item.setGravity(Gravity.CENTER);
            item.setText(hashMap.get("GL_Item_Name"));
            item.setTextColor(getResources().getColor(R.color.black));
            linblank.addView(item, param);

            for (String payment_mode : listOfPaymentModes) {
                TextView amount = new TextView(getActivity());
                amount.setGravity(Gravity.CENTER);

                // A mode this item never had has no key in the row map, so its cell is filled
                // through getTextDesk instead of being formatted as a number.
                if (getText(hashMap.get(payment_mode)).trim().length() > 0) {
                    amount.setText(Utils.dFormatter.format(Double.valueOf(hashMap.get(payment_mode))));
                } else {
                    amount.setText(getTextDesk(hashMap.get(payment_mode)));
                }

                amount.setTextColor(getResources().getColor(R.color.black));
                linblank.addView(amount, param);
            }

            TextView total = new TextView(getActivity());
            total.setGravity(Gravity.CENTER);
            // Total is passed through convertNullToZerp, parsed and formatted with
            // Utils.dFormatter.
            total.setText(Utils.dFormatter.format(Double.valueOf(convertNullToZerp(hashMap.get("Total")))));
            total.setTextColor(getResources().getColor(R.color.black));
            linblank.addView(total, param);

            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tapped row is found again by searching displayList for the item name
                    // shown in the first cell, ignoring case; the first match wins.
                    int pos = (Integer) cardView.getTag();
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    LinearLayout linblank = view.findViewById(R.id.llblank);
                    final TextView tvItem = ((TextView) linblank.getChildAt(0));
                    for (HashMap<String, String> mapitem : displayList) {
                        if (mapitem.get("GL_Item_Name").equalsIgnoreCase(tvItem.getText().toString())) {
                            hashMap = mapitem;
                            break;
                        }
                    }

                    // An invoice item identifier opens the revenue history. Otherwise, an account
                    // type without an inventory item opens the expense list. Rows with neither,
                    // including inventory rows without an invoice item, only get a note.
                    if (hashMap.size() > 0) {
                        if (getText(hashMap.get("School_Invoice_Item_Identifier")).trim().length() > 0) {
                            displayRevenueDialog(hashMap);
                        } else if (getText(hashMap.get("GL_Account_Type_Identifier")).trim().length() > 0 &&
                                getText(hashMap.get("Inventory_Item_Identifier")).trim().length() == 0) {
                            displayExpenseDialog(hashMap);
                        } else {
                            Utils.showAlert(getActivity(), "Note", "No details available for this record.");
                        }
                    }
                }
            });
            llayout.addView(cardView);
        }
    }

    /**
     * Adds itemtotal to the Revenue or Expense sum of the totalMap entry for item_mode. A row
     * counts as revenue when it has an invoice item or inventory item identifier, as expense when
     * it has only an account type, and is skipped otherwise. Example: a Cash Revenue of 0.00 plus
     * a 100 invoice row becomes 100.0. The entry must already exist, because setHeaders creates
     * it.
     */
    private void calculateSummaryTotal(HashMap<String, String> hashMap, String item_mode, double itemtotal) {

        HashMap<String, String> totalhashMap = totalMap.get(item_mode);

        if (getText(hashMap.get("School_Invoice_Item_Identifier")).trim().length() > 0 ||
                getText(hashMap.get("Inventory_Item_Identifier")).trim().length() > 0) {
            totalhashMap.put("Revenue", "" + (Double.parseDouble(convertNullToZerp(totalhashMap.get("Revenue"))) + itemtotal));
        } else if ((getText(hashMap.get("GL_Account_Type_Identifier")).trim().length() > 0) &&
                getText(hashMap.get("Inventory_Item_Identifier")).trim().length() == 0) {
            totalhashMap.put("Expense", "" + (Double.parseDouble(convertNullToZerp(totalhashMap.get("Expense"))) + itemtotal));
        }

        totalMap.put(item_mode, totalhashMap);
    }

    /**
     * Shows the branch filter only when branches are known, and fills it in when there is exactly
     * one, so a single-branch user gets that branch as the filter without typing.
     */
    private void setBranch() {
        if (listOfBranch.size() > 0){
            relBranch.setVisibility(View.VISIBLE);
            try {
                if (listBranch.size() == 1){
                    spBranch.setText(listBranch.get(0));
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the users who created financial records and passes them through
     * SchoolBranch.filterBranch. It then builds display names that stay index-aligned with the
     * kept records.
     */
    private void getCreatedBy() {
        listCreatedBy.clear();

        HashMap<String, String> hashMap = new HashMap<>();
        String api_filter_created_by = Constant.URL + "school/financial_createdby?school_id=" + pref.getSchoolId();
        hashMap.put("url", api_filter_created_by);

        new ParseController(getActivity(), ParseController.HttpMethod.GET, hashMap, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {

                // The response may arrive after the fragment is detached, so the lists are touched
                // only while the fragment is attached.
                if (isAdded()){
                    listOfCreatedBy.clear();
                    listCreatedBy.clear();

                    try {
                        JSONArray jsonResp = new JSONArray(response);
                        if (jsonResp.length() > 0) {
                            for (int i=0; i<jsonResp.length(); i++){
                                JSONObject json = jsonResp.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<>();
                                map.put("Created_By", json.getString("Created_By"));
                                map.put("User_Identifier", json.getString("User_Identifier"));
                                map.put("Person_Identifier", json.getString("Person_Identifier"));
                                map.put("Frist_Name", json.getString("Frist_Name"));
                                map.put("Middle_Name", json.getString("Middle_Name"));
                                map.put("Last_Name", json.getString("Last_Name"));
                                map.put("Branch_Identifier", json.getString("Branch_Identifier"));
                                listOfCreatedBy.add(map);
                            }
                        }

                        if (listOfCreatedBy.size() > 0) {
                            // listOfCreatedBy is replaced by the filtered copy before the names
                            // are built, so both lists keep the same order and length.
                            listOfCreatedBy = new ArrayList<>(SchoolBranch.filterBranch(listOfCreatedBy));
                            for (HashMap<String,String> hashMap : listOfCreatedBy){
                                // The name puts a space on each side of the middle name; the
                                // dropdown text must equal this joined string exactly to count as
                                // a filter.
                                String name = hashMap.get("Frist_Name") + " " + getText(hashMap.get("Middle_Name")) + " " + hashMap.get("Last_Name");
                                listCreatedBy.add(name);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Failures are ignored and leave the creator list empty, so no creator filter can
            // match and export stays blocked.
            @Override
            public void onFailed(String result) {
            }
        });
    }

    /**
     * Appends mode unless a mode equal to it, ignoring case, is already listed, so the first
     * spelling seen names the column; for example Cash followed by CASH leaves one Cash column.
     */
    private void setListOfPaymentModes(String mode) {
        if (listOfPaymentModes.size() != 0) {
            boolean blnExists = false;
            for (String paymode : listOfPaymentModes) {
                if (paymode.equalsIgnoreCase(mode)) {
                    blnExists = true;
                    break;
                }
            }
            if (!blnExists) {
                listOfPaymentModes.add(mode);
            }
        } else {
            listOfPaymentModes.add(mode);
        }
    }

    /**
     * Builds the header row with the same weights as the item rows (Item, one header per mode,
     * then Total) and resets totalMap to zeroed Revenue and Expense for every mode.
     */
    private void setHeaders() {
        llheaders.removeAllViews();
        llheaders.setWeightSum(listOfPaymentModes.size() + 2);

        TextView txthead = new TextView(getActivity());
        TextView txttotalhead = new TextView(getActivity());

        txthead.setGravity(Gravity.CENTER);
        txthead.setTextColor(getResources().getColor(R.color.whitecolor));
        txthead.setText(getString(R.string.item));

        txttotalhead.setGravity(Gravity.CENTER);
        txttotalhead.setTextColor(getResources().getColor(R.color.whitecolor));
        txttotalhead.setText(getString(R.string.total_amount));

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        param.gravity = Gravity.CENTER_VERTICAL;

        llheaders.addView(txthead, param);

        for (String paymode : listOfPaymentModes) {
            TextView tvhead = new TextView(getActivity());
            tvhead.setGravity(Gravity.CENTER);
            tvhead.setTextColor(getResources().getColor(R.color.whitecolor));
            tvhead.setText(paymode);
            llheaders.addView(tvhead, param);

            // This seeding is required: calculateSummaryTotal reads this entry and adds to it, so
            // every mode needs an entry before rows are summed.
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("Expense", "0.00");
            hashMap.put("Revenue", "0.00");
            totalMap.put(paymode, hashMap);
        }
        llheaders.addView(txttotalhead, param);
    }

    /**
     * Draws a four-column table: a header, one line per mode with revenue, expense and revenue
     * minus expense, then a bold footer with the sums. Example: Cash revenue 175 and expense 40
     * gives 135.00; adding Bank revenue 50 with no expense makes the footer 225.00, 40.00 and
     * 185.00.
     */
    private void setTotals() {
        llTotals.removeAllViews();
        Set<String> keyset = totalMap.keySet();

        LinearLayout headerll = new LinearLayout(getActivity());
        headerll.setOrientation(LinearLayout.HORIZONTAL);
        headerll.setWeightSum(4);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

        TextView tvpayhead = new TextView(getActivity());
        tvpayhead.setText(getString(R.string.payment_mode));
        tvpayhead.setGravity(Gravity.LEFT);
        tvpayhead.setTextColor(getResources().getColor(R.color.black));
        tvpayhead.setPaintFlags(tvpayhead.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        headerll.addView(tvpayhead, param);

        TextView tvtotrevenue = new TextView(getActivity());
        tvtotrevenue.setText(getString(R.string.revenue));
        tvtotrevenue.setGravity(Gravity.LEFT);
        tvtotrevenue.setTextColor(getResources().getColor(R.color.black));
        tvtotrevenue.setPaintFlags(tvtotrevenue.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        headerll.addView(tvtotrevenue, param);

        TextView tvtotexp = new TextView(getActivity());
        tvtotexp.setText(getString(R.string.expense));
        tvtotexp.setGravity(Gravity.LEFT);
        tvtotexp.setTextColor(getResources().getColor(R.color.black));
        tvtotexp.setPaintFlags(tvtotexp.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        headerll.addView(tvtotexp, param);

        TextView tvtot = new TextView(getActivity());
        tvtot.setText(getString(R.string.total));
        tvtot.setGravity(Gravity.LEFT);
        tvtot.setTextColor(getResources().getColor(R.color.black));
        tvtot.setPaintFlags(tvtot.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        headerll.addView(tvtot, param);
        llTotals.addView(headerll);

        double totrevenue = 0.00, totexpense = 0.00, nettotal = 0.00;
        // Lines follow totalMap's HashMap key order, which need not match the column order of the
        // item table.
        for (String key : keyset) {
            HashMap<String, String> hashMap = totalMap.get(key);

            LinearLayout ll = new LinearLayout(getActivity());
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setWeightSum(4);


            TextView tvpaymode = new TextView(getActivity());
            tvpaymode.setGravity(Gravity.LEFT);
            tvpaymode.setTextColor(getResources().getColor(R.color.black));
            tvpaymode.setText(key);
            ll.addView(tvpaymode, param);

            TextView tvrevenue = new TextView(getActivity());
            tvrevenue.setText(formatter.format(Double.parseDouble(hashMap.get("Revenue"))));
            tvrevenue.setGravity(Gravity.LEFT);
            tvrevenue.setTextColor(getResources().getColor(R.color.black));
            ll.addView(tvrevenue, param);
            totrevenue = totrevenue + Double.parseDouble(hashMap.get("Revenue"));

            TextView tvexpense = new TextView(getActivity());
            tvexpense.setText(formatter.format(Double.parseDouble(hashMap.get("Expense"))));
            tvexpense.setGravity(Gravity.LEFT);
            tvexpense.setTextColor(getResources().getColor(R.color.black));
            ll.addView(tvexpense, param);
            totexpense = totexpense + Double.parseDouble(hashMap.get("Expense"));

            TextView tvtotal = new TextView(getActivity());

            // The net for each mode is revenue minus expense, and the footer net is the sum of
            // these per-mode values.
            double total = Double.parseDouble(hashMap.get("Revenue")) - Double.parseDouble(hashMap.get("Expense"));
            tvtotal.setText(formatter.format(total));
            tvtotal.setGravity(Gravity.LEFT);
            tvtotal.setTextColor(getResources().getColor(R.color.black));
            ll.addView(tvtotal, param);
            nettotal = nettotal + total;

            llTotals.addView(ll);
        }

        LinearLayout llfooter = new LinearLayout(getActivity());
        llfooter.setOrientation(LinearLayout.HORIZONTAL);
        llfooter.setWeightSum(4);

        TextView tvtotal = new TextView(getActivity());
        tvtotal.setText(getString(R.string.total));
        tvtotal.setGravity(Gravity.LEFT);
        tvtotal.setTextColor(getResources().getColor(R.color.black));
        tvtotal.setPaintFlags(tvtotal.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
        llfooter.addView(tvtotal, param);

        TextView tvfootrevenue = new TextView(getActivity());
        tvfootrevenue.setText(formatter.format(totrevenue));
        tvfootrevenue.setGravity(Gravity.LEFT);
        tvfootrevenue.setTextColor(getResources().getColor(R.color.black));
        tvfootrevenue.setPaintFlags(tvfootrevenue.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
        llfooter.addView(tvfootrevenue, param);

        TextView tvfootexp = new TextView(getActivity());
        tvfootexp.setText(formatter.format(totexpense));
        tvfootexp.setGravity(Gravity.LEFT);
        tvfootexp.setTextColor(getResources().getColor(R.color.black));
        tvfootexp.setPaintFlags(tvfootexp.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
        llfooter.addView(tvfootexp, param);

        TextView tvfoottot = new TextView(getActivity());
        tvfoottot.setText(formatter.format(nettotal));
        tvfoottot.setGravity(Gravity.LEFT);
        tvfoottot.setTextColor(getResources().getColor(R.color.black));
        tvfoottot.setPaintFlags(tvfoottot.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
        llfooter.addView(tvfoottot, param);
        llTotals.addView(llfooter);
    }

    /**
     * Fetches the detailed rows for the chosen creator and date range, reshapes each into a flat
     * JSON object keyed by report column names and hands them to sendExport. Branch and currency
     * filters are not sent on this request.
     */
    private void getExportData(String receiver_email) {
        String startdate = edtStartDate.getText().toString().trim();
        String enddate = edtEndDate.getText().toString().trim();
        // Needs a creator from the list; the export button checks this before the dialog opens.
        String created_by = listOfCreatedBy.get(listCreatedBy.indexOf(spnCreatedBy.getText().toString())).get("Created_By");


        HashMap<String, String> hashMap = new HashMap<>();
        String api_daily_audit = Constant.URL + "transaction/daily_payments_summary?school_id=" + pref.getSchoolId() +
                "&start_date=" + Utils.sendDateToApi(startdate) +
                "&end_date=" + Utils.sendDateToApi(enddate) +
                "&created_by=" + created_by +
                "&detail=1";

        hashMap.put("url", api_daily_audit);

        new ParseController(getActivity(), ParseController.HttpMethod.GET, hashMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {

                try {
                    JSONArray jsonResp = new JSONArray(response);
                    JSONArray jsonItems = new JSONArray();
                    if (jsonResp.length() > 0) {
                        for (int i = 0; i < jsonResp.length(); i++) {
                            JSONObject json = jsonResp.getJSONObject(i);

                            JSONObject item = new JSONObject();
                            // Date and time both come from the same TranDate value, split by Utils
                            // helpers.
                            item.put("TransDate", Utils.getDateForAPP(json.getString("TranDate")));
                            item.put("TransTime", Utils.getTimeFromDate(json.getString("TranDate")));
                            item.put("Transaction ID", json.getString("Transaction_ID"));
                            item.put("Transaction", json.getString("Trasaction_Type"));
                            item.put("Payment Mode", json.getString("Payment_Mode"));
                            item.put("Account_Name", json.getString("Account_Name"));
                            item.put("Cheque Number", getTextDesk(json.getString("Cheque_Number")));
                            item.put("Transaction Description", json.getString("Transaction_Description"));
                            item.put("Student Name", getTextDesk(json.getString("Student_Name")));
                            item.put("Staff Name", getTextDesk(json.getString("Staff_Name")));
                            item.put("Teacher Name", getTextDesk(json.getString("Teacher_Name")));
                            item.put("Vendor", getTextDesk(json.getString("Vendor_Name")));

                            // Each row puts its amount under a column named by payment mode and
                            // currency joined by a space, so rows with different modes or
                            // currencies fill different columns.
                            String paymentColumn = json.getString("Payment_Mode") + " " + json.getString("Currency");

                            // Debits get a minus sign prefixed as text: a debit of 50 becomes -50,
                            // while a credit stays 50.
                            if (json.getString("Debit_Credit_Type").equalsIgnoreCase("debit")){
                                item.put(paymentColumn, "-" + json.getString("Amount"));
                            } else {
                                item.put(paymentColumn, json.getString("Amount"));
                            }

                            jsonItems.put(item);
                        }
                        // The items are sent only when at least one row came back; otherwise a
                        // note is shown.
                        sendExport(jsonItems, receiver_email);
                    } else {
                        Utils.showAlert(getActivity(), "Note", getString(R.string.fail_record));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse or reshape errors show the raw response through displayErrorAlert.
                    displayErrorAlert(response);
                }
            }

            @Override
            public void onFailed(String result) {
                displayErrorAlert(result);
            }
        });
    }

    /**
     * Wraps the items with school details, a recipient and a report name, and posts them to the
     * export endpoint; the result is shown with displaySuccessAlert or displayErrorAlert.
     */
    private void sendExport(JSONArray jsonItems, String receiver_email) {
        try {
            if (jsonItems.length() > 0) {
                JSONObject jsonobjFeilds = new JSONObject();
                jsonobjFeilds.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
                jsonobjFeilds.put("School_Name", pref.getSchoolName());
                jsonobjFeilds.put("School_Email", pref.getSchoolEmail());

                // A blank address falls back to the school's email.
                if (getText(receiver_email).trim().length() > 0) {
                    jsonobjFeilds.put("Recepient_Email", receiver_email);
                } else {
                    jsonobjFeilds.put("Recepient_Email", pref.getSchoolEmail());
                }

                String reportname;
                // The report name uses the creator text in upper case. When the start and end text
                // are equal, it names a single day; otherwise it gives the range in brackets.
                if (edtStartDate.getText().toString().equalsIgnoreCase(edtEndDate.getText().toString())) {
                    reportname = spnCreatedBy.getText().toString().toUpperCase() + "`s TRANSACTIONS FOR THE DAY " + edtStartDate.getText().toString();
                } else {
                    reportname = spnCreatedBy.getText().toString().toUpperCase() + "`s TRANSACTIONS FOR (" +
                            edtStartDate.getText().toString() + " - " + edtEndDate.getText().toString() + ")";
                }

                jsonobjFeilds.put("Report_Name", reportname);

                jsonobjFeilds.put("Items", jsonItems);
                HashMap<String, String> hashMap = new HashMap<String, String>();
                String api_export_data = Constant.URL + "utility/export_data";

                hashMap.put("url", api_export_data);
                hashMap.put("body", jsonobjFeilds.toString());
                new ParseController(getActivity(), ParseController.HttpMethod.POST, hashMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            displaySuccessAlert(result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String result) {
                        displayErrorAlert(result);
                    }
                });
            } else {
                Utils.showAlert(getActivity(), "Note", getString(R.string.fail_record));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* DISPLAY TRANSACTION FOR REVENUE FROM AUDIT REPORT */
    private void displayRevenueDialog(HashMap<String, String> hashMap) {

        // Opens a payment history dialog for the item's invoice item over the report's dates, with
        // its filters hidden, and fills it asynchronously; sortRevenueDialogData then orders the
        // rows newest first and setRevenueDialogData draws them.
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.billitempaymenthistory);
        dialog.setTitle(getString(R.string.billitempaymenthistory));

        dialog.findViewById(R.id.relbranch).setVisibility(View.GONE);
        dialog.findViewById(R.id.relterm).setVisibility(View.GONE);
        dialog.findViewById(R.id.relclass).setVisibility(View.GONE);
        dialog.findViewById(R.id.relstudent).setVisibility(View.GONE);
        dialog.findViewById(R.id.relbillitem).setVisibility(View.GONE);
        dialog.findViewById(R.id.relcreatedby).setVisibility(View.GONE);
        dialog.findViewById(R.id.rel1).setVisibility(View.GONE);
        dialog.findViewById(R.id.rel2).setVisibility(View.GONE);
        dialog.findViewById(R.id.btnsubmit).setVisibility(View.GONE);
        dialog.findViewById(R.id.btnexport).setVisibility(View.INVISIBLE);


        final TextView tvtotal = dialog.findViewById(R.id.tvtotal);
        tvtotal.setVisibility(View.GONE);
        final ProgressBar pbar = dialog.findViewById(R.id.pbar);
        // Stored in a field because setRevenueDialogData, which runs after the response, draws
        // into it.
        linRevenueDialog = dialog.findViewById(R.id.linearlayout);
        pbar.setVisibility(View.VISIBLE);

        final ArrayList<HashMap<String, String>> revenueData = new ArrayList<>();
        final List<String> amountkeys = new ArrayList<String>();

        // The currency chosen on the main screen is found by its short text in listShortCurrency2
        // and mapped to listCurrencyID2 at the same index; the dialog's own currency spinner is
        // hidden.
        final String exCurrencyID = SchoolCurrency.listCurrencyID2.get(SchoolCurrency.listShortCurrency2.indexOf(spCurrency.getSelectedItem().toString()));

        Spinner spcurrency = dialog.findViewById(R.id.spcurrency);
        spcurrency.setVisibility(View.GONE);
        dialog.findViewById(R.id.imgcurrency).setVisibility(View.GONE);

        final DecimalFormat formatter = new DecimalFormat("###,###,##0.00");
        dialog.show();

        String api_url = Constant.URL + "transaction/general_ledger_line_item_payment_history?school_id=" + pref.getSchoolId() +
                "&school_invoice_item_id=" + hashMap.get("School_Invoice_Item_Identifier") +
                "&date_from=" + Utils.sendDateToApi(edtStartDate.getText().toString()) +
                "&date_to=" + Utils.sendDateToApi(edtEndDate.getText().toString());

        String finalApi_url = api_url;
        // Adds the same creator filter as the summary request when the typed name matches a loaded
        // one; no branch filter is added here.
        if (listCreatedBy.contains(spnCreatedBy.getText().toString())){
            finalApi_url += "&created_by=" + listOfCreatedBy.get(listCreatedBy.indexOf(spnCreatedBy.getText().toString())).get("Created_By");
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("url", finalApi_url);

        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                pbar.setVisibility(View.GONE);

                if (isAdded()){
                    try {
                        JSONArray jsonResp = new JSONArray(response);
                        revenueData.clear();
                        amountkeys.clear();

                        // Expects an array whose first element holds Items and Totals; an empty
                        // array throws and ends in displayMessage with the raw response.
                        JSONArray json = jsonResp.getJSONObject(0).getJSONArray("Items");
                        JSONObject jsonTotals = jsonResp.getJSONObject(0).getJSONObject("Totals");

                        Iterator<String> iterator = jsonTotals.keys();
                        String totalText = "";

                        // Each total is prepended, so the text lists the keys in reverse of their
                        // iteration order, each written as | key: amount |.
                        while (iterator.hasNext()){
                            String key = iterator.next();
                            try {
                                double amount = Double.valueOf(convertNullToZerp(jsonTotals.getString(key)));
                                totalText = " | " + key + ": " + formatter.format(amount) + " | " + totalText;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // These keys name the amount fields that changeItemCurrency is given for
                        // each row, together with the selected currency.
                        amountkeys.add("GL_Item_Amount_Balance");
                        amountkeys.add("Amount_Paid");
                        tvtotal.setText(totalText);

                        for (int i = 0; i < json.length(); i++) {
                            JSONObject jsonobj = json.getJSONObject(i);
                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("GL_Item_Identifier", jsonobj.getString("GL_Item_Identifier"));
                            hashMap.put("General_Ledger_Identifier", jsonobj.getString("General_Ledger_Identifier"));
                            hashMap.put("GL_Item_Name", jsonobj.getString("GL_Item_Name"));
                            hashMap.put("GL_Item_Amount_Balance", jsonobj.getString("GL_Item_Amount_Balance"));
                            hashMap.put("Payer_Payee", jsonobj.getString("Payer_Payee"));
                            hashMap.put("Bill_Line_Item_Status", jsonobj.getString("Bill_Line_Item_Status"));
                            hashMap.put("Frist_Name", jsonobj.getString("Frist_Name"));
                            hashMap.put("Middle_Name", jsonobj.getString("Middle_Name"));
                            hashMap.put("Last_Name", jsonobj.getString("Last_Name"));
                            hashMap.put("Currency_Short_Symbol", jsonobj.getString("Currency_Short_Symbol"));

                            hashMap.put("Amount_Paid", jsonobj.getString("Amount_Paid"));
                            hashMap.put("Payment_Date", jsonobj.getString("Payment_Date"));
                            hashMap.put("Bill", jsonobj.getString("Bill"));
                            hashMap.put("Description", jsonobj.getString("Description"));
                            hashMap.put("Created_By", jsonobj.getString("Created_By"));

                            // optString is used for the exchange-rate fields, so a missing field
                            // becomes an empty string instead of stopping the parse; the getString
                            // fields above must all be present.
                            hashMap.put("Base_Currency_Identifier", jsonobj.optString("Base_Currency_Identifier"));
                            hashMap.put("Base_Currency_Exchange_Rate", jsonobj.optString("Base_Currency_Exchange_Rate"));
                            hashMap.put("Foreign_Currency_Identifier_1", jsonobj.optString("Foreign_Currency_Identifier_1"));
                            hashMap.put("Foreign_Currency_Identifier_1_Exchange_Rate", jsonobj.optString("Foreign_Currency_Identifier_1_Exchange_Rate"));
                            hashMap.put("Foreign_Currency_Identifier_2", jsonobj.optString("Foreign_Currency_Identifier_2"));
                            hashMap.put("Foreign_Currency_Identifier_2_Exchange_Rate", jsonobj.optString("Foreign_Currency_Identifier_2_Exchange_Rate"));
                            hashMap.put("Foreign_Currency_Identifier_3", jsonobj.optString("Foreign_Currency_Identifier_3"));
                            hashMap.put("Foreign_Currency_Identifier_3_Exchange_Rate", jsonobj.optString("Foreign_Currency_Identifier_3_Exchange_Rate"));

                            schoolCurrency.changeItemCurrency(hashMap, amountkeys, exCurrencyID);
                            revenueData.add(hashMap);
                        }

                        sortRevenueDialogData(revenueData);

                    } catch (Exception e) {
                        displayMessage(response);
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed(String result) {
                if (isAdded()){
                    displayMessage(result);
                }
            }
        });
    }

    /**
     * Sorts payments newest first by Payment_Date and places rows whose date is blank or the text
     * null after all dated rows. If a date fails to parse, the pair compares as equal.
     */
    private void sortRevenueDialogData(ArrayList<HashMap<String, String>> revenueData) {
        Collections.sort(revenueData, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> hashMap, HashMap<String, String> t1) {
                String d1 = hashMap.get("Payment_Date");
                String d2 = t1.get("Payment_Date");
                int comp = 0;

                try {
                    if ((d1.equals(null) || d1.trim().length() == 0 || d1.equalsIgnoreCase("null"))
                            && (d2.equals(null) || d2.trim().length() == 0 || d2.equalsIgnoreCase("null"))) {
                        comp = 0;
                    } else if (d1.equals(null) || d1.trim().length() == 0 || d1.equalsIgnoreCase("null")) {
                        comp = 1;
                    } else if (d2.equals(null) || d2.trim().length() == 0 || d2.equalsIgnoreCase("null")) {
                        comp = -1;
                    } else {
                        // The trailing Z is matched as a literal, so both dates are read in the
                        // device zone; their relative order is unaffected.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                        Date strDate1 = format.parse(d1);
                        Date strDate2 = format.parse(d2);
                        // The arguments are reversed so that later dates come first.
                        comp = strDate2.compareTo(strDate1);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return comp;
            }
        });

        setRevenueDialogData(revenueData);
    }

    /**
     * Draws one card per payment with name, item, payer, date and amount with currency symbol;
     * tapping a card opens the details fragment for that row.
     */
    private void setRevenueDialogData(final ArrayList<HashMap<String, String>> revenueData) {
        linRevenueDialog.removeAllViews();
        // Keeps a copy of the drawn rows in listOfExport.
        listOfExport = new ArrayList<HashMap<String, String>>(revenueData);

        LayoutInflater vi = LayoutInflater.from(getActivity());
        for (int i = 0; i < revenueData.size(); i++) {
            View cardView = vi.inflate(R.layout.rowbillitempaymenthistory, linRevenueDialog, false);

            TextView tvstudentName = cardView.findViewById(R.id.tvname);
            TextView tvbankName = cardView.findViewById(R.id.tvtype);
            TextView tvamount = cardView.findViewById(R.id.tvamount);
            TextView tvpaymentDate = cardView.findViewById(R.id.tvdate);
            TextView tvcheckNumber = cardView.findViewById(R.id.tvpayer);

            HashMap<String, String> hashMap = revenueData.get(i);
            String studentName = getText(hashMap.get("Frist_Name")) + " " +
                    getText(hashMap.get("Middle_Name")) + " " + getText(hashMap.get("Last_Name"));

            tvstudentName.setText(getTextDesk(studentName));
            tvamount.setText(hashMap.get("Currency_Short_Symbol") + " " + getTextDesk(hashMap.get("Amount_Paid")));
            tvpaymentDate.setText(Utils.getDateForAPP(hashMap.get("Payment_Date")));

            tvbankName.setText(getTextDesk(hashMap.get("GL_Item_Name")));
            tvcheckNumber.setText(getText(hashMap.get("Payer_Payee")));

            final int position = i;
            cardView.setTag(position);
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the row index into revenueData, the sorted list captured by
                    // this listener.
                    int pos = (Integer) v.getTag();
                    HashMap<String, String> hashMap = revenueData.get(pos);
                    showRevenueDetailsDialog(hashMap);
                }
            });
            linRevenueDialog.addView(cardView);
        }
    }

    private void showRevenueDetailsDialog(HashMap<String, String> hashMap) {
        // Removes any fragment tagged dialog, then shows the bill details fragment on the back
        // stack with request code 105. Its input goes through the static
        // BillDetailsBillItemPaymentHistoryFragment.hashMap, set to a copy before show, so only
        // one details view's data is held at a time.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        BillDetailsBillItemPaymentHistoryFragment billitemHistoryDialog = new BillDetailsBillItemPaymentHistoryFragment();
        BillDetailsBillItemPaymentHistoryFragment.hashMap = new HashMap<>(hashMap);
        billitemHistoryDialog.setTargetFragment(DailyFinancialAudit.this, 105);
        billitemHistoryDialog.show(ft, "bill details");
    }

    /*DISPLAY TRANSACTIONS FOR EXPENSES FROM AUDIT REPORT*/

    private void displayExpenseDialog(HashMap<String, String> hashMap) {
        // Opens the expense report dialog with its filters hidden and loads expenses for the
        // item's account type over the report's dates. It splits them into cash and accrual
        // transactions converted to the selected currency, and setExpenseDialogData draws them.
        final Dialog expensetransdialog = new Dialog(getActivity());
        expensetransdialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        expensetransdialog.setContentView(R.layout.expensereport);
        expensetransdialog.setTitle(getString(R.string.expensereport));

        expensetransdialog.findViewById(R.id.relbranch).setVisibility(View.GONE);
        expensetransdialog.findViewById(R.id.relterm).setVisibility(View.GONE);
        expensetransdialog.findViewById(R.id.relaccount).setVisibility(View.GONE);
        expensetransdialog.findViewById(R.id.relemployee).setVisibility(View.GONE);
        expensetransdialog.findViewById(R.id.relbank).setVisibility(View.GONE);
        expensetransdialog.findViewById(R.id.relstartdate).setVisibility(View.GONE);
        expensetransdialog.findViewById(R.id.relenddate).setVisibility(View.GONE);
        expensetransdialog.findViewById(R.id.submit).setVisibility(View.GONE);
        expensetransdialog.findViewById(R.id.lintab).setVisibility(View.GONE);
        expensetransdialog.findViewById(R.id.llbtn).setVisibility(View.GONE);


        final ProgressBar pbar = expensetransdialog.findViewById(R.id.pbar);
        // Stored in a field because setExpenseDialogData draws into it after the response.
        linExpenseDialog = expensetransdialog.findViewById(R.id.linearlayout);
        pbar.setVisibility(View.VISIBLE);

        final List<String> amountkeys = new ArrayList<String>();

        final String exCurrencyID = SchoolCurrency.listCurrencyID2.get(SchoolCurrency.listShortCurrency2.indexOf(spCurrency.getSelectedItem().toString()));

        Spinner spcurrency = expensetransdialog.findViewById(R.id.spcurrency);
        spcurrency.setVisibility(View.GONE);
        expensetransdialog.findViewById(R.id.imgcurrency).setVisibility(View.GONE);

        expensetransdialog.show();

        final String api_account_transaction = Constant.URL + "school/expenses?school_id=" + pref.getSchoolId() +
                "&start_date=" + Utils.sendDateToApi(edtStartDate.getText().toString()) +
                "&end_date=" + Utils.sendDateToApi(edtEndDate.getText().toString()) +
                "&account_type_id=" + hashMap.get("GL_Account_Type_Identifier");

        String finalApi_url = api_account_transaction;
        if (listCreatedBy.contains(spnCreatedBy.getText().toString())){
            finalApi_url += "&created_by=" + listOfCreatedBy.get(listCreatedBy.indexOf(spnCreatedBy.getText().toString())).get("Created_By");
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("url", finalApi_url);

        // The dialog's own progress bar, shown above and hidden when a response arrives, marks
        // loading for this request.
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, "", new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                pbar.setVisibility(View.GONE);

                if (isAdded()){
                    try {
                        // The two lists are fields shared with setExpenseDialogData and are
                        // cleared on each response, so only the latest dialog's rows remain.
                        listofAccrualTransactions.clear();
                        listofCashTransactions.clear();

                        JSONArray jsonResp = new JSONArray(response);

                        if (jsonResp.length() > 0) {
                            // The amount keys are added only when rows exist; they name the
                            // amounts that changeTransItem is given.
                            amountkeys.add("GL_Item_Amount");
                            amountkeys.add("GL_Item_Amount_Balance");

                            for (int i = 0; i < jsonResp.length(); i++) {
                                JSONObject jsonobjTrans = jsonResp.getJSONObject(i);
                                String transactionType = jsonobjTrans.optString("Trasaction_Type");
                                double amount = jsonobjTrans.optDouble("GL_Item_Amount", 0.00);
                                double amountBalance = jsonobjTrans.optDouble("GL_Item_Amount_Balance", 0.00);

                                String vendorName = "";

                                if (jsonobjTrans.has("Vendor_Name")) {
                                    vendorName = jsonobjTrans.optString("Vendor_Name");
                                }

                                String currencySymbol = jsonobjTrans.optString("Currency_Short_Symbol");

                                // Any type containing payment, in any case, is a cash transaction;
                                // everything else is accrual. A non-numeric
                                // General_Ledger_Identifier or a missing getString field throws,
                                // so no rows are drawn and the raw response is shown as a toast.
                                if (transactionType.toLowerCase().contains("payment")) {
                                    Transaction cashTrans = new Transaction();
                                    cashTrans.setId(Integer.parseInt(
                                            jsonobjTrans.get("General_Ledger_Identifier").toString()));
                                    cashTrans.setTransactiontype(transactionType);
                                    cashTrans.setTransactionAccountName(jsonobjTrans.getString("GL_Item_Name"));
                                    cashTrans.setCreateddate(jsonobjTrans.getString("Created_Datetime"));
                                    cashTrans.setUpdatedDate(jsonobjTrans.getString("Updated_Datetime"));
                                    // The vendor name is stored in the Classroom_Name field;
                                    // setExpenseDialogData shows it in the status cell.
                                    cashTrans.setClassroom_Name(vendorName);
                                    cashTrans.setAmount(amount);
                                    cashTrans.setStatus(jsonobjTrans.getString("Bill_Line_Item_Status"));
                                    cashTrans.setDesc(jsonobjTrans.getString("Transaction_Description"));
                                    cashTrans.setCurrencySymbol(currencySymbol);
                                    cashTrans.setPayer_Payee(jsonobjTrans.getString("Payer_Payee"));
                                    cashTrans.setCreatedBy(jsonobjTrans.getString("Created_By"));
                                    cashTrans.setUpdatedBy(jsonobjTrans.getString("Updated_By"));
                                    cashTrans.setPaymentMode(jsonobjTrans.optString("Payment_Mode", " "));
                                    cashTrans.setAccountName(jsonobjTrans.optString("Bank_Account_Name", " "));
                                    cashTrans.setBankAccountNumber(jsonobjTrans.getString("Bank_Account_Number"));
                                    cashTrans.setChequeNumber(jsonobjTrans.getString("Cheque_Number"));

                                    cashTrans.setBaseCurrencyID(jsonobjTrans.optString("Base_Currency_Identifier"));
                                    cashTrans.setBaseCurrencyRate(jsonobjTrans.optString("Base_Currency_Exchange_Rate"));
                                    cashTrans.setExCurrencyID_1(jsonobjTrans.optString("Foreign_Currency_Identifier_1"));
                                    cashTrans.setExCurrencyRate_1(jsonobjTrans.optString("Foreign_Currency_Identifier_1_Exchange_Rate"));
                                    cashTrans.setExCurrencyID_2(jsonobjTrans.optString("Foreign_Currency_Identifier_2"));
                                    cashTrans.setExCurrencyRate_2(jsonobjTrans.optString("Foreign_Currency_Identifier_2_Exchange_Rate"));
                                    cashTrans.setExCurrencyID_3(jsonobjTrans.optString("Foreign_Currency_Identifier_3"));
                                    cashTrans.setExCurrencyRate_3(jsonobjTrans.optString("Foreign_Currency_Identifier_3_Exchange_Rate"));

                                    // Teacher names take priority over staff names when both pairs
                                    // are present; with neither pair, no name is set.
                                    if (jsonobjTrans.has("Teacher_First_Name") && jsonobjTrans.has("Teacher_Last_Name")) {
                                        cashTrans.setTeacherName(
                                                jsonobjTrans.getString("Teacher_First_Name") + " " +
                                                        jsonobjTrans.getString("Teacher_Last_Name"));
                                    } else if (jsonobjTrans.has("Staff_First_Name") && jsonobjTrans.has("Staff_Last_Name")) {
                                        cashTrans.setTeacherName(
                                                jsonobjTrans.getString("Staff_First_Name") + " " +
                                                        jsonobjTrans.getString("Staff_Last_Name"));
                                    }
                                    // Converted with the currency chosen on the main screen before
                                    // being stored.
                                    schoolCurrency.changeTransItem(cashTrans, amountkeys, exCurrencyID);
                                    listofCashTransactions.add(cashTrans);
                                } else {
                                    Transaction accuralTrans = new Transaction();
                                    accuralTrans.setId(Integer.parseInt(
                                            jsonobjTrans.get("General_Ledger_Identifier").toString()));
                                    accuralTrans.setTransactiontype(transactionType);
                                    accuralTrans.setTransactionAccountName(jsonobjTrans.getString("GL_Item_Name"));
                                    accuralTrans.setCreateddate(jsonobjTrans.getString("Created_Datetime"));
                                    accuralTrans.setUpdatedDate(jsonobjTrans.getString("Updated_Datetime"));
                                    accuralTrans.setClassroom_Name(vendorName);
                                    accuralTrans.setStatus(jsonobjTrans.getString("Bill_Line_Item_Status"));
                                    accuralTrans.setDesc(jsonobjTrans.getString("Transaction_Description"));
                                    accuralTrans.setCurrencySymbol(currencySymbol);
                                    accuralTrans.setPayer_Payee(jsonobjTrans.getString("Payer_Payee"));
                                    accuralTrans.setCreatedBy(jsonobjTrans.getString("Created_By"));
                                    accuralTrans.setUpdatedBy(jsonobjTrans.getString("Updated_By"));
                                    accuralTrans.setPaymentMode(jsonobjTrans.optString("Payment_Mode", " "));
                                    accuralTrans.setAccountName(jsonobjTrans.optString("Bank_Account_Name", " "));
                                    accuralTrans.setBankAccountNumber(jsonobjTrans.getString("Bank_Account_Number"));

                                    accuralTrans.setCurrencyID(jsonobjTrans.optString("Currency_Identifier"));
                                    accuralTrans.setBaseCurrencyID(jsonobjTrans.optString("Base_Currency_Identifier"));
                                    accuralTrans.setBaseCurrencyRate(jsonobjTrans.optString("Base_Currency_Exchange_Rate"));
                                    accuralTrans.setExCurrencyID_1(jsonobjTrans.optString("Foreign_Currency_Identifier_1"));
                                    accuralTrans.setExCurrencyRate_1(jsonobjTrans.optString("Foreign_Currency_Identifier_1_Exchange_Rate"));
                                    accuralTrans.setExCurrencyID_2(jsonobjTrans.optString("Foreign_Currency_Identifier_2"));
                                    accuralTrans.setExCurrencyRate_2(jsonobjTrans.optString("Foreign_Currency_Identifier_2_Exchange_Rate"));
                                    accuralTrans.setExCurrencyID_3(jsonobjTrans.optString("Foreign_Currency_Identifier_3"));
                                    accuralTrans.setExCurrencyRate_3(jsonobjTrans.optString("Foreign_Currency_Identifier_3_Exchange_Rate"));

                                    // A paid accrual line has its balance forced to 0.00;
                                    // otherwise the server's balance is kept. The amount is the
                                    // same in both cases.
                                    if (jsonobjTrans.getString("Bill_Line_Item_Status").equalsIgnoreCase("paid")) {
                                        accuralTrans.setItemAmountBalance("0.00");
                                        accuralTrans.setAmount(amount);
                                    } else {
                                        accuralTrans.setItemAmountBalance(String.valueOf(amountBalance));
                                        accuralTrans.setAmount(amount);
                                    }

                                    if (jsonobjTrans.has("Teacher_First_Name") && jsonobjTrans.has("Teacher_Last_Name")) {
                                        accuralTrans.setTeacherName(
                                                jsonobjTrans.getString("Teacher_First_Name") + " " +
                                                        jsonobjTrans.getString("Teacher_Last_Name"));
                                    } else if (jsonobjTrans.has("Staff_First_Name") && jsonobjTrans.has("Staff_Last_Name")) {
                                        accuralTrans.setTeacherName(
                                                jsonobjTrans.getString("Staff_First_Name") + " " +
                                                        jsonobjTrans.getString("Staff_Last_Name"));
                                    }

                                    boolean isBillPaid = false;
                                    if (getText(jsonobjTrans.getString("Bill_Status")).trim().length() > 0) {
                                        isBillPaid = !jsonobjTrans.getString("Bill_Status").equalsIgnoreCase("Unpaid");
                                    }

                                    schoolCurrency.changeTransItem(accuralTrans, amountkeys, exCurrencyID);
                                    listofAccrualTransactions.add(accuralTrans);
                                }
                            }
                            setExpenseDialogData();
                        } else {
                            Utils.showToast(getActivity(), getString(R.string.fail_record));
                        }
                    } catch (Exception e) {
                        // Any exception here shows the raw response as a toast.
                        Utils.showToast(getActivity(), response);
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed(String result) {
                if (isAdded()){
                    displayMessage(result);
                    // On failure the dialog is closed after the message is shown.
                    expensetransdialog.dismiss();
                }
            }
        });

    }

    private void setExpenseDialogData() {

        // Only one kind is shown: cash transactions when there are any, and accrual ones only when
        // there are no cash ones.
        List<Transaction> listofTransactions = new ArrayList<Transaction>();
        // condition to know which transaction we have to show
        if (listofCashTransactions.size() > 0) {
            listofTransactions.addAll(listofCashTransactions);
        } else if (listofAccrualTransactions.size() > 0) {
            listofTransactions.addAll(listofAccrualTransactions);
        }

        linExpenseDialog.removeAllViews();
        Log.d("listofTransactions ", "" + listofTransactions.size());

        if (listofTransactions.size() > 0) {
            LayoutInflater vi = LayoutInflater.from(getActivity());
            for (int i = 0; i < listofTransactions.size(); i++) {
                final View cardView = vi.inflate(
                        R.layout.rowexpensereport,
                        linExpenseDialog, false);

                TextView tvstatus = cardView.findViewById(R.id.tvstatus);
                TextView tvdate = cardView.findViewById(R.id.tvdate);
                TextView tvamount = cardView.findViewById(R.id.tvamount);
                TextView tvtrantype = cardView.findViewById(R.id.tvtranstype);
                TextView tvteacher = cardView.findViewById(R.id.tvteacher);

                Transaction transaction = listofTransactions.get(i);
                tvtrantype.setText(getTextDesk(transaction.getTransactionAccountName()));

                // Partially paid items show the remaining balance; every other status shows the
                // full amount.
                if (transaction.getStatus().equalsIgnoreCase("partially paid")) {
                    String amount = getTextDesk(
                            transaction.getCurrencySymbol()) + " " +
                            getTextDesk(transaction.getItemAmountBalance() +"");
                    tvamount.setText(amount);
                } else {
                    String amount = getTextDesk(
                            transaction.getCurrencySymbol()) + " " +
                            getTextDesk(transaction.getAmount() + "");
                    tvamount.setText(amount);
                }

                tvdate.setText(getTextDesk(Utils.getFormatDateAPP(transaction.getCreateddate())));
                // The status cell shows the vendor name stored in Classroom_Name, not the status.
                tvstatus.setText(getTextDesk(transaction.getClassroom_Name()));
                tvteacher.setText(getTextDesk(transaction.getTeacherName()));

                final int position1 = i;
                cardView.setTag(position1);

                cardView.setOnClickListener(view -> {

                    int position = (Integer) view.getTag();
                    Transaction transaction1 = listofTransactions.get(position);
                    HashMap<String, String> hashMap = new HashMap<String, String>();

                    // The details name is the teacher or staff name when set; otherwise it is the
                    // vendor name, when the status is non-blank.
                    if (transaction1.getTeacherName().trim().length() > 0) {
                        hashMap.put("name", transaction1.getTeacherName());
                    } else if (transaction1.getStatus().trim().length() > 0) {
                        hashMap.put("name", transaction1.getClassroom_Name());
                    }

                    hashMap.put("Id", Integer.toString(transaction1.getId()));
                    hashMap.put("amount", transaction1.getCurrencySymbol() + " " + transaction1.getAmount());
                    hashMap.put("Payer_Payee", transaction1.getPayer_Payee());
                    hashMap.put("Trasaction_Type", transaction1.getTransactiontype());
                    hashMap.put("Transaction_Account_Type", transaction1.getTransactionAccountName());
                    hashMap.put("Transaction_Description", transaction1.getDesc());
                    hashMap.put("Created_Datetime", transaction1.getCreateddate());
                    hashMap.put("Status", transaction1.getStatus());
                    hashMap.put("Created_By", transaction1.getCreatedBy());
                    hashMap.put("Payment_Mode", transaction1.getPaymentMode());
                    hashMap.put("Account_Name", transaction1.getAccountName());

                    // Item_Balance is added only for partially paid items, matching the amount
                    // rule used on the card.
                    if (transaction1.getStatus().equalsIgnoreCase("partially paid")) {
                        hashMap.put("Item_Balance", transaction1.getCurrencySymbol()
                                + " " + transaction1.getItemAmountBalance());
                    }

                    hashMap.put("Cheque_Number", transaction1.getChequeNumber());
                    displayExpenseDetailsDialog(hashMap);
                });

                linExpenseDialog.addView(cardView);
            }
        } else {
            Utils.showToast(getActivity(), getString(R.string.fail_record));
        }

    }

    private void displayExpenseDetailsDialog(HashMap<String, String> hashMap) {
        // Shows SchoolExpenseDetailsDialog under the tag dialog with request code 8, after
        // removing any fragment already under that tag, so repeated taps replace the previous
        // details. Its input goes through the static SchoolExpenseDetailsDialog.hashMap, set
        // before show. The activity must be a MainActivity for the casts to succeed.
        FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
        Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DialogFragment expenseDetailsDialog = SchoolExpenseDetailsDialog.newInstance();
        SchoolExpenseDetailsDialog.hashMap = hashMap;
        expenseDetailsDialog.setTargetFragment(DailyFinancialAudit.this, 8);
        expenseDetailsDialog.show(ft, "dialog");
    }

    /*DRAW BAR CHART BASED ON THE AUDIT RECORD */

    private void drawBarChart() {
        // Draws two grouped bar sets, expense in red and revenue in green, with one group per
        // totalMap key, and labels each group with that key.
        mChart.clear();
        mChart.setPinchZoom(true);
        mChart.setDrawGridBackground(false);
        mChart.getDescription().setEnabled(false);

        XAxis xl = mChart.getXAxis();
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        xl.setDrawGridLines(false);
        xl.setDrawLabels(true);
        xl.setGranularity(1f);
        // One label per mode, rotated 80 degrees and centered on the bar groups.
        xl.setLabelCount(listOfPaymentModes.size());
        xl.setLabelRotationAngle(80);
        xl.setCenterAxisLabels(true);

        // label each group with its payment mode
        xl.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Labels and bar positions both iterate totalMap.keySet(), so while the map keeps
                // its keys, group i is labeled with the i-th key. Positions outside the key list
                // get an empty label.
                Set<String> hashMap = totalMap.keySet();
                List<String> listkeys = new ArrayList<String>(hashMap);
                return value > -1 && (int) value < listkeys.size() ? listkeys.get((int) value) : "";
            }
        });

        MyAxisValueFormatter amounfFormatter = new MyAxisValueFormatter();

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setValueFormatter(amounfFormatter);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(15f);
        // Both Y axes start at zero.
        leftAxis.setAxisMinimum(0f);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setValueFormatter(amounfFormatter);
        rightAxis.setSpaceTop(15f);
        rightAxis.setAxisMinimum(0f);

        ArrayList<BarEntry> expenseBarEntry = new ArrayList<>();
        ArrayList<BarEntry> revenueBarEntry = new ArrayList<>();
        // pos counts from 0 and gives each mode one x position, shared by its expense and revenue
        // entries.
        int pos = 0;
        for (String key : totalMap.keySet()) {
            HashMap<String, String> hashMap = totalMap.get(key);

            expenseBarEntry.add(new BarEntry(pos, Float.valueOf(convertNullToZerp(hashMap.get("Expense")))));
            revenueBarEntry.add(new BarEntry(pos, Float.valueOf(convertNullToZerp(hashMap.get("Revenue")))));
            pos++;
        }

        // mChart.clear() above drops any previous data, so the branch that builds new data sets
        // runs here; the update branch applies only to a chart that still holds two sets.
        if (mChart.getData() != null && mChart.getData().getDataSetCount() > 0) {

            BarDataSet set1 = (BarDataSet) mChart.getData().getDataSetByIndex(0);
            BarDataSet set2 = (BarDataSet) mChart.getData().getDataSetByIndex(1);

            set1.setValues(expenseBarEntry);
            set2.setValues(revenueBarEntry);

            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();

        } else {

            BarDataSet set1 = new BarDataSet(expenseBarEntry, "Expense");
            set1.setColors(new int[] {getResources().getColor(R.color.red)});

            BarDataSet set2 = new BarDataSet(revenueBarEntry, "Revenue");
            set2.setColors(new int[] {getResources().getColor(R.color.green2)});

            BarData BarData = new BarData(set1, set2);
            BarData.setValueTextSize(10);

            // Each group has two bars of 0.45 with no bar space and a group space of 0.06, so it
            // is (0.45 + 0) × 2 + 0.06 = 0.96 wide, just under one x unit.
            float barWidth = 0.45f;

            BarData.setBarWidth(barWidth);
            mChart.setData(BarData);
            // groupBars starts at x 0 and places the bars of the two sets side by side, which is
            // why the labels are centered.
            mChart.groupBars(0f, 0.06f, 0f);

            xl.setAxisMinimum(0f);
            // The x axis runs from 0 to the number of modes plus 0.1; with three modes that is
            // 3.1.
            xl.setAxisMaximum(expenseBarEntry.size() + 0.1f);

            mChart.setFitBars(true);
            mChart.invalidate();
        }
    }

}
