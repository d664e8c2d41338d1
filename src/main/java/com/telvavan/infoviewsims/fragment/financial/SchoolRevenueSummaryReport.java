/*
 * Builds a revenue summary screen: the user picks a date range, a currency and optionally a
 * creator or branch, and the fragment fetches matching transactions from the revenue_summary
 * endpoint. Each response row is normalized so that payment modes containing "bank" share one
 * column and other modes keep their first-seen spelling. setListOfPaymentModes fixes the column
 * order, setHeaders draws the header row and seeds totalMap, and setDisplayList groups rows by
 * item name before setDisplayData draws one card per item. The per-mode sums in totalMap feed both
 * the text totals and the bar chart, and the rows drawn for display are kept in listOfExportItem
 * for the email export posted by sendExport. The creator dropdown is filled asynchronously from a
 * separate endpoint, and its name list must stay index-aligned with the detail maps used to build
 * the query.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.Dialog;
import android.os.Bundle;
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
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.chart.barchart.MyAxisValueFormatter;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Report state lives in instance lists and maps that each fetch clears and rebuilds, so the table,
 * totals, chart and export rows are refilled together from the latest response.
 */
public class SchoolRevenueSummaryReport extends BaseFragment {
    private UserPreference pref;
    private AutoCompleteTextView spnCreatedBy, spBranch;
    private Spinner spCurrency;
    private EditText edtStartDate, edtEndDate;
    private String[] strCreatedBy;
    private LinearLayout llayout, llheaders, llTotals;
    /**
     * Groups thousands and keeps two decimals, so 1234.5 renders as 1,234.50 and 0 renders as
     * 0.00.
     */
    DecimalFormat formatter = new DecimalFormat("###,###,###,##0.00");
    /**
     * listOfData holds one map per response row, displayList one merged map per item name, and
     * listOfExportItem the rows sent on export. listOfBranch is copied from
     * SchoolBranch.listOfBranch when the fragment is created, and its positions must match
     * listBranch, because a branch name's index in one list is used to read the identifier from
     * the other.
     */
    private ArrayList<HashMap<String, String>> listOfCreatedBy = new ArrayList<>(), listOfData = new ArrayList<>(), displayList = new ArrayList<>(), listOfExportItem = new ArrayList<>(), listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    /**
     * Distinct payment modes in order of first appearance; this order fixes the column order of
     * the header, of every row and of the export fields.
     */
    private List<String> listOfPaymentModes = new ArrayList<>();
    /**
     * Branch display names, parallel by index to listOfBranch.
     */
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    /**
     * totalMap maps each payment mode to its grand total as a decimal string; totalRecordMap maps
     * item names to running row totals and is written only by setData.
     */
    private HashMap<String, String> totalMap = new HashMap<>(), totalRecordMap = new HashMap<>();
    private BarChart mChart;
    private RelativeLayout relBranch;
    /**
     * Creator display names built in getCreatedBy, parallel by index to listOfCreatedBy; it stays
     * empty until that request succeeds, so before then a typed name matches nothing and sends no
     * creator filter.
     */
    private List<String> listCreatedBy = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.revenue_summary, container, false);
        setTitle(getString(R.string.school_revenue_summary_report));
        pref = new UserPreference(getActivity());
        // initUI must run first because setBranch writes to views it looks up; getCreatedBy then
        // starts an async request whose result replaces the creator dropdown adapter later.
        initUI(view);
        setBranch();
        getCreatedBy();
        return view;
    }

    private void initUI(View v) {
        spnCreatedBy = (AutoCompleteTextView) v.findViewById(R.id.spcreatedby);
        spBranch = (AutoCompleteTextView) v.findViewById(R.id.spbranch);
        edtStartDate = (EditText) v.findViewById(R.id.edtstartdate);
        edtEndDate = (EditText) v.findViewById(R.id.edtenddate);
        mChart = (BarChart) v.findViewById(R.id.barchart);
        llheaders = (LinearLayout) v.findViewById(R.id.llheaders);
        llayout = (LinearLayout) v.findViewById(R.id.llayout);
        llTotals = (LinearLayout) v.findViewById(R.id.lltotals);
        relBranch = (RelativeLayout) v.findViewById(R.id.relbranch);
        // The creator dropdown starts with the resource array's entries; getCreatedBy swaps in
        // server names when its request succeeds, and only those server names can become a
        // created_by filter.
        strCreatedBy = getResources().getStringArray(R.array.array_payment_receiver);
        spnCreatedBy.setAdapter(spinnerAdap(strCreatedBy));
        // Both dates default to the value from Utils.getCurrentDateUI, so submitting straight away
        // asks for a single-day range.
        edtStartDate.setText(Utils.getCurrentDateUI());
        edtEndDate.setText(Utils.getCurrentDateUI());

        ImageView imgCreatedBy = (ImageView) v.findViewById(R.id.imgcreatedby);
        ImageView imgBranch = (ImageView) v.findViewById(R.id.imgbranch);

        setDropdownFilter(spnCreatedBy, imgCreatedBy, listCreatedBy);
        setDropdownFilter(spBranch, imgBranch, listBranch);

        // Currency selection
        spCurrency = (Spinner) v.findViewById(R.id.spcurrency);
        v.findViewById(R.id.imgcurrency).setOnClickListener(view -> spCurrency.performClick());
        // Spinner positions line up with SchoolCurrency.listCurrencyID, since getRevenueSummary
        // reads the currency identifier at the selected position; the initial selection is the
        // index of the base currency's identifier.
        spCurrency.setAdapter(defaultSpinner(SchoolCurrency.listShortCurrency));
        spCurrency.setSelection(SchoolCurrency.listCurrencyID.indexOf(SchoolCurrency.baseCurrencyMap.get("Currency_Identifier")));

        spCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Refetches only once a report has rows, so the selection callback a Spinner fires
                // after its first layout does not start a request on an empty screen.
                if (listOfData.size() > 0) {
                    getRevenueSummary();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        v.findViewById(R.id.imgstartdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap creates a fresh picker bound to edtStartDate through
                // setEditTextToDisplay; the end-date icon below does the same for edtEndDate.
                DatePickerFragment datePickerFragment = new DatePickerFragment();
                datePickerFragment.setEditTextToDisplay(edtStartDate);
                datePickerFragment.show(getChildFragmentManager(), null);
            }
        });

        v.findViewById(R.id.imgenddate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment datePickerFragment = new DatePickerFragment();
                datePickerFragment.setEditTextToDisplay(edtEndDate);
                datePickerFragment.show(getChildFragmentManager(), null);
            }
        });

        // Submit button
        v.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String startDate = edtStartDate.getText().toString().trim(), endDate = edtEndDate.getText().toString().trim();

                // Checks run in order: empty start, empty end, then the format of both via
                // Utils.chkUIDateIsValid; only after these pass is the range compared.
                if (startDate.length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.startdate));
                } else if (endDate.length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.enddate));
                } else {
                    if (Utils.chkUIDateIsValid(startDate) && Utils.chkUIDateIsValid(endDate)) {

                        try {
                            // Parses both fields with dd/MM/yyyy to compare them; an end date one
                            // day before the start shows the date error and stops. A parse failure
                            // is only printed, and the request still goes ahead.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                            Date dtStartDate = dateFormat.parse(startDate);

                            if (dateFormat.parse(endDate).before(dtStartDate)) {
                                Utils.showToast(getActivity(), getString(R.string.dateerror));
                                return;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Clears the table, headers, totals, export rows and chart before
                        // fetching, so nothing from the previous range stays visible while loading
                        // or after a failed request.
                        llayout.removeAllViews();
                        llheaders.removeAllViews();
                        llTotals.removeAllViews();
                        listOfExportItem.clear();
                        mChart.clear();
                        getRevenueSummary();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                    }
                }
            }
        });

        v.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Export is refused until a fetch has drawn rows, because listOfExportItem is
                // emptied at the start of every fetch and refilled only as cards are drawn; the
                // permission check comes second.
                if (listOfExportItem.size() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.fail_export));
                } else if (!pref.getPERMISSION_SCHOOLREVENUEEXPORT()) {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                } else {

                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.selectexportreporttypedialog);

                    final EditText edtReceiver = (EditText) dialog.findViewById(R.id.edtreceiver_email);

                    dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // The typed address is trimmed before it is passed on; sendExport
                            // falls back to the school email when it is blank.
                            sendExport(edtReceiver.getText().toString().trim());
                        }
                    });

                    dialog.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                    // Applied after show() so that the full-width, wrap-height size takes effect
                    // on the displayed dialog window.
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
        });
    }

    /**
     * Shows the branch selector only when branches are available, and pre-fills it when there is
     * exactly one, so that branch is sent as the filter without the user choosing it.
     */
    private void setBranch() {

        if (listOfBranch.size() > 0) {
            relBranch.setVisibility(View.VISIBLE);

            try {
                if (listBranch.size() == 1) {
                    spBranch.setText(listBranch.get(0));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets every piece of report state, builds the GET URL from school, dates, currency and at
     * most one of creator or branch, and on success parses the rows, then draws headers, grouped
     * rows, totals and chart in that order.
     */
    private void getRevenueSummary() {
        listOfData.clear();
        listOfPaymentModes.clear();
        totalMap.clear();
        totalRecordMap.clear();
        displayList.clear();
        listOfExportItem.clear();

        llayout.removeAllViews();
        llheaders.removeAllViews();
        llTotals.removeAllViews();

        // Reads the identifier rather than the short label at the spinner's position, relying on
        // the two SchoolCurrency lists being parallel.
        String currency = SchoolCurrency.listCurrencyID.get(spCurrency.getSelectedItemPosition());
        String strStartDate = edtStartDate.getText().toString().trim();
        String strEndDate = edtEndDate.getText().toString().trim();

        HashMap<String, String> map = new HashMap<>();
        String url = Constant.URL + "transaction/revenue_summary?school_id=" + pref.getSchoolId()
                + "&start_date=" + Utils.sendDateToApi(strStartDate)
                + "&end_date=" + Utils.sendDateToApi(strEndDate)
                + "&pref_curr=" + currency;

        // A creator filter takes precedence: when the field text exactly matches a loaded name,
        // that user's Created_By value is sent and the branch field is ignored. Otherwise an exact
        // branch name sends its Branch_Identifier, and with neither, users without access to all
        // branches are limited to their employee branch id.
        if (listCreatedBy.contains(spnCreatedBy.getText().toString())) {
            url = url + "&created_by=" + listOfCreatedBy.get(listCreatedBy.indexOf(spnCreatedBy.getText().toString())).get("Created_By");
        } else if (listBranch.contains(spBranch.getText().toString())) {
            url += "&branch_identifiers=" + listOfBranch.get(listBranch.indexOf(spBranch.getText().toString())).get("Branch_Identifier");
        } else {
            if (!SchoolBranch.hasAllBranches) {
                url = url + "&branch_identifiers=" + SchoolBranch.getEmployeeBranchId();
            }
        }

        map.put("url", url);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true,
                getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                // State is cleared again when the response arrives, so the parse below always
                // starts from empty lists and maps.
                listOfData.clear();
                listOfPaymentModes.clear();
                totalMap.clear();
                totalRecordMap.clear();
                listOfExportItem.clear();

                llayout.removeAllViews();
                llheaders.removeAllViews();
                llTotals.removeAllViews();

                try {

                    // The body must be a JSON array; a non-array body, or a row missing any key
                    // read with getString, throws, and the catch below only prints it, so whatever
                    // had not yet been drawn stays empty.
                    JSONArray jsonArray = new JSONArray(result);

                    if (jsonArray.length() > 0) {

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jobj = jsonArray.getJSONObject(i);

                            HashMap<String, String> mapObj = new HashMap<>();
                            // Total_Amount, when present, wins over Amount_Collected; either value
                            // is stored under Amount_Collected, the key every later step reads.
                            // optString yields an empty string when Amount_Collected is missing
                            // too.
                            if (jobj.has("Total_Amount")) {
                                mapObj.put("Amount_Collected", jobj.optString("Total_Amount"));
                            } else {
                                mapObj.put("Amount_Collected", jobj.optString("Amount_Collected"));
                            }
                            mapObj.put("GL_Item_Name", jobj.getString("GL_Item_Name"));
                            mapObj.put("School_Invoice_Item_Identifier", jobj.getString("School_Invoice_Item_Identifier"));
                            mapObj.put("Inventory_Item_Identifier", jobj.getString("Inventory_Item_Identifier"));
                            mapObj.put("Payment_Mode", jobj.getString("Payment_Mode"));
                            mapObj.put("Debit_Credit_Type", jobj.getString("Debit_Credit_Type"));
                            mapObj.put("GL_Account_Name", jobj.getString("GL_Account_Name"));
                            mapObj.put("Currency", jobj.getString("Currency"));
                            mapObj.put("TranDate", jobj.getString("TranDate"));

                            // Any payment mode containing "bank", in any case, is folded into one
                            // "Bank" column. Every other mode uses the first-seen spelling of its
                            // text, compared case-insensitively, as its column key.
                            if (jobj.getString("Payment_Mode").toLowerCase().contains("bank")) {
                                mapObj.put("Enhanced_Payment_Mode", "Bank");
                            } else {
                                mapObj.put("Enhanced_Payment_Mode", jobj.getString("Payment_Mode"));
                            }

                            // Registers the mode, then rewrites this row's mode to the stored
                            // spelling, because setDisplayList keys amounts by this exact string
                            // and setDisplayData looks them up by the header spelling. Example:
                            // rows with Cash and then CASH both end up keyed Cash, in one column.
                            setListOfPaymentModes(mapObj.get("Enhanced_Payment_Mode"));
                            for (String mode : listOfPaymentModes) {
                                if (mode.equalsIgnoreCase(mapObj.get("Enhanced_Payment_Mode"))) {
                                    mapObj.put("Enhanced_Payment_Mode", mode);
                                    break;
                                }
                            }
                            listOfData.add(mapObj);
                        }

                        // setHeaders must run before setDisplayList: it seeds totalMap with 0.00
                        // for every mode and calculateTotal then adds onto those entries, so
                        // running it afterwards would reset every total.
                        if (listOfPaymentModes.size() > 0) {
                            setHeaders();
                        }

                        if (listOfData.size() > 0) {
                            setDisplayList();
                        }

                        // totalMap gains a key for every mode the headers drew, so whenever rows
                        // were parsed, the totals and the chart follow the table.
                        if (totalMap.size() > 0) {
                            setTotals();
                            drawBarChart();
                        }

                    } else {
                        // An empty array only shows a toast; the views cleared above stay empty
                        // and export stays refused.
                        Utils.showToast(getActivity(), getString(R.string.fail_record));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result) {
                // On failure nothing is redrawn, so the cleared table stays empty and only the
                // message is shown.
                displayMessage(result);
            }
        });
    }

    /**
     * Draws cards straight from listOfData, adding a card for each row whose item name has no
     * earlier card and merging later rows of the same item into that card's cells. Per-mode sums
     * go into totalMap and per-item running totals into totalRecordMap, and every data row, merged
     * or not, records its own export map.
     */
    private void setData() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        // Cells are the item name, one per payment mode and a total, each with weight 1, so the
        // weight sum is the mode count plus two; with Cash and Bank that gives four equal columns.
        int columns = (listOfPaymentModes.size()) + 2;

        for (int position = 0; position < listOfData.size(); position++) {
            final View itemView = inflater.inflate(R.layout.row_blank_cardview, llayout, false);
            itemView.setTag(position);
            final LinearLayout lnLayout = (LinearLayout) itemView.findViewById(R.id.llblank);
            final HashMap<String, String> dataMap = listOfData.get(position);
            HashMap<String, String> exportMap = new HashMap<>();

            lnLayout.setWeightSum(columns);

            TextView tv = new TextView(getActivity());
            tv.setGravity(Gravity.CENTER);
            tv.setText(dataMap.get("GL_Item_Name"));
            tv.setTextColor(getResources().getColor(R.color.black));
            lnLayout.addView(tv, layoutParams);

            exportMap.put("Item", dataMap.get("GL_Item_Name"));

            if (position > 0) {
                boolean isFound = false;

                // Scans earlier rows for the same item name, ignoring case, and uses the card at
                // that same index in llayout.
                for (int j = 0; j < position; j++) {
                    HashMap<String, String> existingMap = listOfData.get(j);

                    if (dataMap.get("GL_Item_Name").equalsIgnoreCase(existingMap.get("GL_Item_Name"))) {
                        View childAt = llayout.getChildAt(j);

                        if (childAt != null) {
                            isFound = true;
                            final LinearLayout lnLayout2 = (LinearLayout) childAt.findViewById(R.id.llblank);

                            for (int k = 0; k < listOfPaymentModes.size(); k++) {

                                // Child k+1 is mode k's cell because child 0 holds the item name;
                                // the earlier card's cell text is set to this row's formatted
                                // amount.
                                if (listOfPaymentModes.get(k).equalsIgnoreCase(dataMap.get("Enhanced_Payment_Mode"))) {
                                    double amtCollected = Double.parseDouble(convertNullToZerp(dataMap.get("Amount_Collected")));
                                    String val = formatter.format(amtCollected);
                                    TextView textView = (TextView) lnLayout2.getChildAt(k + 1);
                                    textView.setText(val);

                                    double tAmount = Double.parseDouble(convertNullToZerp(totalMap.get(listOfPaymentModes.get(k))));
                                    tAmount = tAmount + amtCollected;
                                    totalMap.put(listOfPaymentModes.get(k), String.valueOf(tAmount));

                                    exportMap.put(listOfPaymentModes.get(k), dataMap.get("Amount_Collected"));
                                    break;
                                }
                            }

                            // The last child, at index modes+1, is the item total; it shows this
                            // row's amount added to the running total stored in totalRecordMap
                            // under the item name.
                            TextView textView = (TextView) lnLayout2.getChildAt(listOfPaymentModes.size() + 1);
                            double total = Double.parseDouble(convertNullToZerp(dataMap.get("Amount_Collected")));
                            total = total + Double.parseDouble(convertNullToZerp(totalRecordMap.get(dataMap.get("GL_Item_Name"))));
                            String strTotal = formatter.format(total);

                            if (textView != null) {
                                textView.setText(strTotal);
                            }

                            totalRecordMap.put(dataMap.get("GL_Item_Name"), String.valueOf(total));
                            break;
                        }
                    }
                }

                // No earlier card was found, so a new card gets this row's amount under its own
                // mode and a dash in every other mode column, with an empty export value for those
                // modes.
                if (!isFound) {

                    for (String str : listOfPaymentModes) {
                        TextView textView = new TextView(getActivity());
                        textView.setGravity(Gravity.CENTER);
                        textView.setTextColor(getResources().getColor(R.color.black));

                        if (str.equalsIgnoreCase(dataMap.get("Enhanced_Payment_Mode"))) {
                            double amountCollected = Double.parseDouble(convertNullToZerp(dataMap.get("Amount_Collected")));
                            String val = formatter.format(amountCollected);
                            textView.setText(val);

                            double totalAmount = Double.parseDouble(convertNullToZerp(totalMap.get(str)));
                            totalAmount = totalAmount + amountCollected;
                            totalMap.put(str, String.valueOf(totalAmount));

                            exportMap.put(str, dataMap.get("Amount_Collected"));
                        } else {
                            textView.setText("-");

                            exportMap.put(str, "");
                        }
                        lnLayout.addView(textView, layoutParams);

                    }

                    // The total cell starts as this row's own amount, which later rows of the same
                    // item add onto through totalRecordMap.
                    TextView textView = new TextView(getActivity());
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextColor(getResources().getColor(R.color.black));
                    double total = Double.parseDouble(convertNullToZerp(dataMap.get("Amount_Collected")));
                    String strTotal = formatter.format(total);
                    textView.setText(strTotal);

                    lnLayout.addView(textView, layoutParams);
                    totalRecordMap.put(dataMap.get("GL_Item_Name"), String.valueOf(total));

                    llayout.addView(itemView);
                }
            } else {

                for (String str : listOfPaymentModes) {
                    TextView textView = new TextView(getActivity());
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextColor(getResources().getColor(R.color.black));

                    if (str.equalsIgnoreCase(dataMap.get("Enhanced_Payment_Mode"))) {
                        double amountCollected = Double.parseDouble(convertNullToZerp(dataMap.get("Amount_Collected")));
                        String val = formatter.format(amountCollected);
                        textView.setText(val);

                        double totalAmount = Double.parseDouble(convertNullToZerp(totalMap.get(str)));
                        totalAmount = totalAmount + amountCollected;
                        totalMap.put(str, String.valueOf(totalAmount));

                        exportMap.put(str, dataMap.get("Amount_Collected"));
                    } else {
                        textView.setText("-");

                        exportMap.put(str, "");
                    }
                    lnLayout.addView(textView, layoutParams);

                }
                TextView textView = new TextView(getActivity());
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(getResources().getColor(R.color.black));
                double total = Double.parseDouble(convertNullToZerp(dataMap.get("Amount_Collected")));
                String strTotal = formatter.format(total);
                textView.setText(strTotal);

                lnLayout.addView(textView, layoutParams);

                totalRecordMap.put(dataMap.get("GL_Item_Name"), String.valueOf(total));

                llayout.addView(itemView);
            }

            // The export map carries this row's own item, currency and mode amount, so merged rows
            // still produce separate export entries.
            exportMap.put("Currency", dataMap.get("Currency"));
            listOfExportItem.add(exportMap);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) itemView.getTag();

                    final HashMap<String, String> resultMap = new HashMap<>();
                    LinearLayout lnLayout = (LinearLayout) v.findViewById(R.id.llblank);
                    TextView tv = (TextView) lnLayout.getChildAt(0);

                    // Finds the data by the card's item-name text rather than by position, taking
                    // the first case-insensitive match in listOfData.
                    for (HashMap<String, String> existingMap : listOfData) {
                        if (existingMap.get("GL_Item_Name").equalsIgnoreCase(tv.getText().toString())) {
                            resultMap.putAll(existingMap);
                            break;
                        }
                    }

                    // Opens the bill item payment history only when that row carries a non-empty
                    // invoice item identifier; the date range is passed along, and the creator
                    // only when the field matches a loaded name.
                    if (resultMap.size() > 0 && getText(resultMap.get("School_Invoice_Item_Identifier")).length() > 0) {
                        Bundle bundle = new Bundle();
                        bundle.putString("Bill Invoice ID", resultMap.get("School_Invoice_Item_Identifier"));
                        bundle.putString("Start Date", edtStartDate.getText().toString());
                        bundle.putString("End Date", edtEndDate.getText().toString());

                        if (listCreatedBy.contains(spnCreatedBy.getText().toString())) {
                            bundle.putString("Created By", spnCreatedBy.getText().toString());
                        }

                        BillItemPaymentHistoryFragment billItemPaymentHistoryFragment = new BillItemPaymentHistoryFragment();
                        billItemPaymentHistoryFragment.setArguments(bundle);
                        mCommitCallback.onFragmentCommit(billItemPaymentHistoryFragment, true);
                    }
                }
            });
        }
    }

    /**
     * Merges listOfData into one map per item name, compared case-insensitively; the first row of
     * an item is reused as that item's map and gains a key per payment mode holding that mode's
     * sum, plus a Total key. Example: Tuition Cash 100, Tuition Bank 50, Tuition Cash 20 yields
     * Cash 120.0, Bank 50 and Total 170.0, while totalMap's Cash and Bank grow by 120 and 50.
     */
    private void setDisplayList() {

        for (HashMap<String, String> dataMap : listOfData) {

            // The first row always starts a group; it is the same map object held in listOfData,
            // so the keys added here also appear in listOfData.
            if (displayList.size() == 0) {
                dataMap.put(dataMap.get("Enhanced_Payment_Mode"), dataMap.get("Amount_Collected"));
                dataMap.put("Total", dataMap.get("Amount_Collected"));
                displayList.add(dataMap);

                // Amount_Collected goes through Double.valueOf directly, so here it must hold a
                // parseable number; a throw ends the parse in onSuccess's catch.
                calculateTotal(dataMap.get("Enhanced_Payment_Mode"), Double.valueOf(dataMap.get("Amount_Collected")));
                continue;
            }

            boolean isFound = false;

            for (int j = 0; j < displayList.size(); j++) {
                HashMap<String, String> resultMap = displayList.get(j);

                if (resultMap.get("GL_Item_Name").equalsIgnoreCase(dataMap.get("GL_Item_Name"))) {
                    double total = Double.valueOf(convertNullToZerp(resultMap.get("Total")));
                    // A mode already in the group is summed with the new amount; a new mode stores
                    // the amount as received, and in both cases the amount is added to Total.
                    if (resultMap.containsKey(dataMap.get("Enhanced_Payment_Mode"))) {
                        double modeAmount = Double.valueOf(resultMap.get(dataMap.get("Enhanced_Payment_Mode")));
                        double addingAmount = Double.valueOf(dataMap.get("Amount_Collected"));
                        resultMap.put(dataMap.get("Enhanced_Payment_Mode"), String.valueOf(modeAmount + addingAmount));
                        resultMap.put("Total", String.valueOf(total + addingAmount));
                    } else {
                        resultMap.put(dataMap.get("Enhanced_Payment_Mode"), dataMap.get("Amount_Collected"));

                        double totalAmount = Double.valueOf(convertNullToZerp(resultMap.get(dataMap.get("Enhanced_Payment_Mode"))));
                        resultMap.put("Total", String.valueOf(total + totalAmount));
                    }

                    calculateTotal(dataMap.get("Enhanced_Payment_Mode"), Double.valueOf(dataMap.get("Amount_Collected")));
                    displayList.set(j, resultMap);
                    isFound = true;
                    break;
                }
            }

            if (!isFound) {
                dataMap.put(dataMap.get("Enhanced_Payment_Mode"), dataMap.get("Amount_Collected"));
                dataMap.put("Total", dataMap.get("Amount_Collected"));
                displayList.add(dataMap);

                calculateTotal(dataMap.get("Enhanced_Payment_Mode"), Double.valueOf(dataMap.get("Amount_Collected")));
            }
        }

        // Drawing happens only after every row is merged, so each card shows its final sums.
        setDisplayData();
    }

    /**
     * Adds an amount to the mode's running total in totalMap, passing the stored string through
     * convertNullToZerp before parsing; the sum is stored back with String.valueOf, so a seeded
     * 0.00 plus 100 is stored as 100.0.
     */
    private void calculateTotal(String strMode, Double collectedAmount) {
        double totalAmount = Double.parseDouble(convertNullToZerp(totalMap.get(strMode)));
        totalAmount = totalAmount + collectedAmount;
        totalMap.put(strMode, String.valueOf(totalAmount));
    }

    /**
     * Loads the users who recorded financial transactions, filters them with
     * SchoolBranch.filterBranch and rebuilds the creator dropdown from their names; a failed
     * request leaves the dropdown on its resource-array entries.
     */
    private void getCreatedBy() {
        listCreatedBy.clear();
        HashMap<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "school/financial_createdby?school_id=" + pref.getSchoolId());

        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                // The response can arrive after the fragment is detached; the isAdded check skips
                // work that needs the activity and its views.
                if (isAdded()) {
                    listOfCreatedBy.clear();
                    listCreatedBy.clear();

                    try {

                        JSONArray jsonArray = new JSONArray(result);

                        if (jsonArray.length() > 0) {

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jobj = jsonArray.getJSONObject(i);
                                HashMap<String, String> createdBy = new HashMap<>();
                                createdBy.put("Created_By", jobj.getString("Created_By"));
                                createdBy.put("User_Identifier", jobj.getString("User_Identifier"));
                                createdBy.put("Person_Identifier", jobj.getString("Person_Identifier"));
                                createdBy.put("Frist_Name", jobj.getString("Frist_Name"));
                                createdBy.put("Middle_Name", jobj.getString("Middle_Name"));
                                createdBy.put("Last_Name", jobj.getString("Last_Name"));
                                createdBy.put("Branch_Identifier", jobj.getString("Branch_Identifier"));
                                listOfCreatedBy.add(createdBy);
                            }
                        }

                        if (listOfCreatedBy.size() > 0) {

                            // Names are built only after filtering, from the filtered list, so
                            // entry i of listCreatedBy always names entry i of listOfCreatedBy,
                            // which getRevenueSummary relies on when it reads Created_By.
                            listOfCreatedBy = new ArrayList<>(SchoolBranch.filterBranch(listOfCreatedBy));

                            for (HashMap<String, String> createdBy : listOfCreatedBy) {
                                // Middle_Name passes through getText, while the first and last
                                // names are used as received.
                                String createdByName = createdBy.get("Frist_Name") + " " + getText(createdBy.get("Middle_Name")) + " " + createdBy.get("Last_Name");
                                listCreatedBy.add(createdByName);
                            }
                            spnCreatedBy.setAdapter(spinnerAdap2(listCreatedBy));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed(String result) {
            }
        });
    }

    /**
     * Draws the header as Item, one column per mode in listOfPaymentModes order, then Total
     * amount, with the same weights as the data cards so the columns line up, and seeds every
     * mode's total with 0.00.
     */
    private void setHeaders() {
        llheaders.removeAllViews();

        llheaders.setWeightSum(listOfPaymentModes.size() + 2);
        TextView tv = new TextView(getActivity());
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(getResources().getColor(R.color.whitecolor));
        tv.setText(getString(R.string.item));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;

        llheaders.addView(tv, layoutParams);

        for (String str : listOfPaymentModes) {
            TextView tv2 = new TextView(getActivity());
            tv2.setGravity(Gravity.CENTER);
            tv2.setTextColor(getResources().getColor(R.color.whitecolor));
            tv2.setText(str);
            llheaders.addView(tv2, layoutParams);
            totalMap.put(str, "0.00");
        }

        TextView tv3 = new TextView(getActivity());
        tv3.setGravity(Gravity.CENTER);
        tv3.setTextColor(getResources().getColor(R.color.whitecolor));
        tv3.setText(getString(R.string.total_amount));
        llheaders.addView(tv3, layoutParams);
    }

    /**
     * Writes one line per totalMap key, such as Total Cash : 120.00; the order follows HashMap
     * iteration, which need not match the header column order.
     */
    private void setTotals() {
        llTotals.removeAllViews();

        for (String str : totalMap.keySet()) {

            String strTotal = "Total " + str + " : " + formatter.format(Double.parseDouble(totalMap.get(str)));
            TextView tv = new TextView(getActivity());
            tv.setGravity(Gravity.LEFT);
            tv.setTextColor(getResources().getColor(R.color.black));
            tv.setText(strTotal);
            llTotals.addView(tv);
        }
    }

    /**
     * Draws one card per displayList entry with the header's column layout and builds that entry's
     * export map, so listOfExportItem ends with one map per item name.
     */
    private void setDisplayData() {
        llayout.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        int columns = (listOfPaymentModes.size()) + 2;

        for (int position = 0; position < displayList.size(); position++) {
            final View itemView = inflater.inflate(R.layout.row_blank_cardview, llayout, false);
            itemView.setTag(position);
            final LinearLayout lnLayout = (LinearLayout) itemView.findViewById(R.id.llblank);
            HashMap<String, String> dataMap = displayList.get(position);

            lnLayout.setWeightSum(columns);

            TextView tv = new TextView(getActivity());
            tv.setGravity(Gravity.CENTER);
            tv.setText(dataMap.get("GL_Item_Name"));
            tv.setTextColor(getResources().getColor(R.color.black));
            lnLayout.addView(tv, layoutParams);

            for (String mode : listOfPaymentModes) {
                TextView textView = new TextView(getActivity());
                textView.setGravity(Gravity.CENTER);

                // A mode the item never used has no key in its map; a present amount is formatted
                // with Utils.dFormatter, and a blank one is shown through getTextDesk instead.
                if (getText(dataMap.get(mode)).trim().length() > 0) {
                    String amount = Utils.dFormatter.format(Double.valueOf(dataMap.get(mode)));
                    textView.setText(amount);
                } else {
                    textView.setText(getTextDesk(dataMap.get(mode)));
                }
                textView.setTextColor(getResources().getColor(R.color.black));
                lnLayout.addView(textView, layoutParams);
            }

            TextView textView = new TextView(getActivity());
            textView.setGravity(Gravity.CENTER);
            // The total cell parses the merged Total after convertNullToZerp and formats it with
            // Utils.dFormatter.
            textView.setText(Utils.dFormatter.format(Double.valueOf(convertNullToZerp(dataMap.get("Total")))));
            textView.setTextColor(getResources().getColor(R.color.black));
            lnLayout.addView(textView, layoutParams);

            // Export values are the merged strings passed through getText, such as 120.0, rather
            // than the formatted cell text, with one key for every mode even when the item lacks
            // it.
            HashMap<String, String> exportMap = new HashMap<>();
            exportMap.put("Item", dataMap.get("GL_Item_Name"));
            for (String mode : listOfPaymentModes) {
                exportMap.put(mode, getText(dataMap.get(mode)));
            }
            // Currency comes from the first response row of the item, since that row's map became
            // the group's map.
            exportMap.put("Currency", dataMap.get("Currency"));
            listOfExportItem.add(exportMap);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) itemView.getTag();

                    final HashMap<String, String> resultMap = new HashMap<>();
                    LinearLayout lnLayout = (LinearLayout) v.findViewById(R.id.llblank);
                    TextView tv = (TextView) lnLayout.getChildAt(0);

                    for (HashMap<String, String> existingMap : displayList) {
                        // Looks up the group by the card's item-name text, taking the first
                        // case-insensitive match in displayList.
                        if (existingMap.get("GL_Item_Name").equalsIgnoreCase(tv.getText().toString())) {
                            resultMap.putAll(existingMap);
                            break;
                        }
                    }
                }
            });

            llayout.addView(itemView);
        }
    }

    /**
     * Plots one bar per totalMap entry at x positions 0, 1, 2 in the map's key iteration order,
     * and labels each position by reading the same key order when the axis is drawn.
     */
    private void drawBarChart() {
        mChart.clear();

        mChart.setPinchZoom(true);
        mChart.setDrawGridBackground(false);

        mChart.getDescription().setEnabled(false);
        mChart.getLegend().setEnabled(false);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(true);
        // Granularity 1 keeps labels on whole x positions, which are the bar indexes the formatter
        // maps back to mode names; the 80-degree rotation leaves room for long mode names.
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(listOfPaymentModes.size());
        xAxis.setLabelRotationAngle(80);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The label list is rebuilt from totalMap on every call, so labels match the bars
                // only while totalMap keeps the keys it had when the bars were built.
                Set<String> keySet = totalMap.keySet();
                List<String> listKey = new ArrayList<>(keySet);

                int position = (int) value;
                if (position < listKey.size()) {
                    return listKey.get(position);
                }
                return "";
            }
        });

        MyAxisValueFormatter myAxisValueFormatter = new MyAxisValueFormatter();

        YAxis yAxis = mChart.getAxisLeft();
        yAxis.setValueFormatter(myAxisValueFormatter);
        yAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        yAxis.setSpaceTop(15f);
        // Both axes start at zero and leave 15 percent headroom above the tallest bar.
        yAxis.setAxisMinimum(0f);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setValueFormatter(myAxisValueFormatter);
        rightAxis.setSpaceTop(15f);
        rightAxis.setAxisMinimum(0f);

        ArrayList<BarEntry> dataValue = new ArrayList<>();
        int count = 0;

        for (String str : totalMap.keySet()) {
            // Totals are stored as strings such as 120.0 and are parsed to float for the bar
            // height.
            BarEntry barEntry = new BarEntry(count, Float.valueOf(convertNullToZerp(totalMap.get(str))));
            dataValue.add(barEntry);
            count++;
        }

        // clear() at the top drops the chart's data, so getData() is null here and the else branch
        // builds a new data set on each draw.
        if (mChart.getData() != null && mChart.getData().getDataSetCount() > 0) {
            BarDataSet set1 = (BarDataSet) mChart.getData().getDataSetByIndex(1);
            set1.setValues(dataValue);
            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();
        } else {
            BarDataSet barDataSet = new BarDataSet(dataValue, "");
            barDataSet.setColors(ColorTemplate.JOYFUL_COLORS);

            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(barDataSet);

            BarData data = new BarData(dataSets);
            data.setValueTextSize(10f);
            // A bar width of 0.9 of each x unit leaves a small gap between bars; setFitBars pads
            // the x range so the first and last bars are shown whole.
            data.setBarWidth(0.9f);
            mChart.setData(data);
            mChart.setFitBars(true);
            mChart.invalidate();
        }
    }

    /**
     * Appends a mode only when no existing entry matches it ignoring case, so the first spelling
     * seen is kept and the columns follow order of first appearance; the empty-list branch simply
     * adds the first mode.
     */
    private void setListOfPaymentModes(String paymentMode) {
        if (listOfPaymentModes.size() != 0) {
            boolean isContained = false;

            for (String existingMode : listOfPaymentModes) {
                if (existingMode.equalsIgnoreCase(paymentMode)) {
                    isContained = true;
                    break;
                }
            }

            if (!isContained) {
                listOfPaymentModes.add(paymentMode);
            }
        } else {
            listOfPaymentModes.add(paymentMode);
        }
    }

    /**
     * Posts the export rows as JSON to the export_data endpoint along with the school details, a
     * recipient and a report title, and shows the returned text in a success or error alert.
     */
    private void sendExport(String recipientEmail) {
        try {

            JSONObject json = new JSONObject();
            // The school id must be numeric; otherwise Integer.valueOf throws and the outer catch
            // prints it without sending anything.
            json.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
            json.put("School_Name", pref.getSchoolName());
            json.put("School_Email", pref.getSchoolEmail());
            if (getText(recipientEmail).trim().length() > 0) {
                json.put("Recepient_Email", recipientEmail);
            } else {
                json.put("Recepient_Email", pref.getSchoolEmail());
            }

            // Any non-empty creator text titles the report with that text uppercased, even when it
            // is not a loaded name and so did not filter the query; otherwise the generic school
            // title is used. Both titles show the two date fields as typed.
            if (spnCreatedBy.getText().toString().length() > 0) {
                json.put("Report_Name", spnCreatedBy.getText().toString().toUpperCase() + "`s SUMMARY REVENUE REPORT FOR ("
                        + edtStartDate.getText().toString() + " - " + edtEndDate.getText().toString() + ")");
            } else {
                json.put("Report_Name", "SCHOOL REVENUE SUMMARY REPORT FOR ("
                        + edtStartDate.getText().toString() + " - " + edtEndDate.getText().toString() + ")");
            }

            JSONArray jsonArray = new JSONArray();

            for (int i = 0; i < listOfExportItem.size(); i++) {
                // Works on a copy, so removing Item and Currency leaves listOfExportItem
                // unchanged; the keys left over, the payment mode columns, each become a field of
                // the item object.
                HashMap<String, String> mapValue = new HashMap<>(listOfExportItem.get(i));
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Item", mapValue.get("Item"));
                jsonObject.put("Currency", mapValue.get("Currency"));
                mapValue.remove("Currency");
                mapValue.remove("Item");
                for (String key : mapValue.keySet()) {
                    jsonObject.put(key, mapValue.get(key));
                }
                jsonArray.put(jsonObject);
            }

            json.put("Items", jsonArray);

            HashMap<String, String> map = new HashMap<>();
            map.put("url", Constant.URL + "utility/export_data");
            String strJson = json.toString();
            map.put("body", strJson);
            new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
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

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
