/*
 * Shows a funds transfer report for a chosen date range and an optional branch. The user picks a
 * school term, which fills the start and end dates, or edits the dates by hand, then submits; the
 * fragment fetches matching transfers, turns each JSON record into a string map, and draws them as
 * rows plus a pie chart of transfers per creator. Three lists share the loaded rows:
 * listOfReportItems keeps server order and feeds the source and destination filters,
 * listOfTReportItems is the date-sorted copy drawn first, and listOfDisplayItems is whatever
 * setData last drew, which column sorts and currency changes act on. setData also rebuilds the
 * JSON array used by the e-mail export, so an export follows the rows on screen. Tapping a row
 * opens a detail dialog whose result makes the report load again.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.FundsTransferReportDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FundsTransferReport extends BaseFragment {

    /**
     * Header views; tvDate, tvFrom and tvTo are the column titles that sort the rows when tapped,
     * and tvTotal shows the row count set by setData.
     */
    private TextView tvTotal, tvDate, tvFrom, tvTo;
    private PieChart piechart;
    /**
     * Running sum of the Amount values of the rows drawn by setData; reset to zero before each
     * load and at the start of each redraw.
     */
    private Double total = 0.0;
    private LinearLayout llItems, llMain;
    private AutoCompleteTextView spnSchoolTerm, spBranch;
    private ImageView imgterm, imgBranch;
    private String[] strTerm;
    private EditText etStartDate, etEndDate;
    private RelativeLayout relBranch;
    private SecureRandom random = new SecureRandom();
    /**
     * Sort direction toggles for the three column titles: false means the next tap sorts
     * ascending, true means it sorts and then reverses to descending.
     */
    private boolean dateAsc = false, toAsc = false, fromAsc = false;
    private UserPreference pref;
    private AutoCompleteTextView atvSource, atvDestination;
    /**
     * Parsed term cache, then the report rows in server order, the same rows sorted by date, the
     * rows currently drawn, and the user's branches copied from SchoolBranch at creation; after a
     * load the first two report lists hold the same map objects.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>(), listOfReportItems = new ArrayList<>(),
            listOfTReportItems = new ArrayList<>(), listOfDisplayItems = new ArrayList<>(), listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    /**
     * amtKeys names the map keys whose values the currency spinner converts and stays empty until
     * a report loads; listBranch holds branch names at the same positions as listOfBranch, which
     * the branch lookup in the request relies on.
     */
    private List<String> amtKeys = new ArrayList<>(), listBranch = new ArrayList<>(SchoolBranch.listBranch);
    private SchoolCurrency schoolCurrency;
    private Spinner spCurrency;
    /**
     * Export rows for the e-mail export, rebuilt by setData in the same order as the drawn rows.
     */
    private JSONArray exportArray = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.funds_transfer_report, container, false);
        setTitle(getString(R.string.funds_transfer_report));
        pref = new UserPreference(getActivity());
        schoolCurrency = new SchoolCurrency();
        // initUI must run first because setBranch and getTerm write into the views it looks up.
        initUI(root);
        setBranch();
        getTerm();
        return root;
    }

    private void initUI(View root) {
        spnSchoolTerm = root.findViewById(R.id.spschoolterm);
        spBranch = root.findViewById(R.id.spbranch);
        etStartDate = root.findViewById(R.id.edtstartdate);
        etEndDate = root.findViewById(R.id.edtenddate);
        tvTotal = root.findViewById(R.id.tvtotal);
        tvDate = root.findViewById(R.id.tvcreateddate);
        tvFrom = root.findViewById(R.id.tvsource);
        tvTo = root.findViewById(R.id.tvdestination);
        atvSource = root.findViewById(R.id.atvsource);
        atvDestination = root.findViewById(R.id.atvdestination);
        llMain = root.findViewById(R.id.llmain);
        llItems = root.findViewById(R.id.llitems);
        relBranch = root.findViewById(R.id.relbranch);
        piechart = root.findViewById(R.id.piechart);
        strTerm = getResources().getStringArray(R.array.schoolterm);
        root.findViewById(R.id.imgstartdate).setOnClickListener(clickListener);
        root.findViewById(R.id.imgenddate).setOnClickListener(clickListener);
        root.findViewById(R.id.imgsource).setOnClickListener(clickListener);
        root.findViewById(R.id.imgdestination).setOnClickListener(clickListener);
        root.findViewById(R.id.btnsubmit).setOnClickListener(clickListener);
        root.findViewById(R.id.btnexport).setOnClickListener(clickListener);
        root.findViewById(R.id.tvcreateddate).setOnClickListener(clickListener);
        root.findViewById(R.id.tvsource).setOnClickListener(clickListener);
        root.findViewById(R.id.tvdestination).setOnClickListener(clickListener);
        root.findViewById(R.id.btnclear).setOnClickListener(clickListener);
        imgterm = root.findViewById(R.id.imgschoolterm);
        imgBranch = root.findViewById(R.id.imgbranch);
        spCurrency = root.findViewById(R.id.spcurrency);
        // The icon beside the currency spinner only opens the spinner's list.
        root.findViewById(R.id.imgcurrency).setOnClickListener(view -> spCurrency.performClick());
        // The spinner's positions line up with SchoolCurrency.listCurrencyID2, which the selection
        // handler indexes with the same position.
        spCurrency.setAdapter(defaultSpinner(SchoolCurrency.listShortCurrency2));
        spCurrency.setSelection(0);
        spCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String strCurrencyID = SchoolCurrency.listCurrencyID2.get(position);
                // With no report loaded all three lists are empty, so a selection at that point
                // changes nothing.
                if (listOfTReportItems.size() > 0 || listOfReportItems.size() > 0) {
                    // Each list is converted for the keys in amtKeys (Amount and Account_Balance)
                    // into the chosen currency, and the converted display list is then redrawn so
                    // any filter stays in place.
                    listOfTReportItems = schoolCurrency.changeListCurrency(listOfTReportItems, amtKeys, strCurrencyID);
                    listOfReportItems = schoolCurrency.changeListCurrency(listOfReportItems, amtKeys, strCurrencyID);
                    listOfDisplayItems = schoolCurrency.changeListCurrency(listOfDisplayItems, amtKeys, strCurrencyID);
                    setData(listOfDisplayItems);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        atvSource.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Filtering always starts from the full server-order list, so picking a source
                // replaces any earlier destination filter instead of narrowing it; the match
                // ignores case, so "cash" matches a row whose Source is "Cash".
                String source = atvSource.getText().toString().trim();
                listOfDisplayItems = new ArrayList<>();
                for (HashMap<String, String> sReportItems : listOfReportItems) {
                    if (sReportItems.get("Source").equalsIgnoreCase(source)) {
                        listOfDisplayItems.add(sReportItems);
                    }
                }
                setData(listOfDisplayItems);
            }
        });

        atvDestination.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Works like the source filter, on each row's Destination, and likewise replaces
                // any earlier source filter.
                String destination = atvDestination.getText().toString().trim();
                listOfDisplayItems = new ArrayList<>();
                for (HashMap<String, String> sReportItems : listOfReportItems) {
                    if (sReportItems.get("Destination").equalsIgnoreCase(destination)) {
                        listOfDisplayItems.add(sReportItems);
                    }
                }
                setData(listOfDisplayItems);
            }
        });
    }

    private void setBranch() {
        // The branch row stays hidden when the user has no branches; with exactly one branch its
        // name is filled in, so the report request filters to that branch.
        if (listOfBranch.size() > 0) {
            relBranch.setVisibility(View.VISIBLE);
            try {
                setDropdownFilter(spBranch, imgBranch, listBranch);
                if (listBranch.size() == 1) {
                    spBranch.setText(listBranch.get(0));
                }
            } catch (Exception e) {
                // A failure while wiring the dropdown is only logged and leaves the branch field
                // empty.
                e.printStackTrace();
            }
        }
    }

    private void getTerm() {
        // Clearing first keeps the term list from growing if this runs again.
        listOfSchoolTerm.clear();
        try {
            // Terms come from the cached JSON in preferences, not from the server; every key below
            // is read with getString, so a record missing any of them throws, ends the loop and
            // leaves the term dropdown unset.
            JSONArray array = new JSONArray(pref.getTermCache());
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("School_Term_Identifier", jsonObject.getString("School_Term_Identifier"));
                hashMap.put("Begin_Date", jsonObject.getString("Begin_Date"));
                hashMap.put("End_Date", jsonObject.getString("End_Date"));
                hashMap.put("Term_Name", jsonObject.getString("Term_Name"));
                hashMap.put("Note_Comment", jsonObject.getString("Note_Comment"));
                hashMap.put("Current_Term_Indicator", jsonObject.getString("Current_Term_Indicator"));
                hashMap.put("Next_Term_Begin_Date", jsonObject.getString("Next_Term_Begin_Date"));
                listOfSchoolTerm.add(hashMap);
            }
            // With no cached terms the dropdown and date fields stay untouched and the user enters
            // dates by hand.
            if (listOfSchoolTerm.size() > 0) {
                setSpSchoolTerm();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setSpSchoolTerm() {
        // Term names are collected in the same order as listOfSchoolTerm, so a name's index finds
        // its term map.
        final List<String> list = new ArrayList<>();
        for (HashMap<String, String> map : listOfSchoolTerm) {
            list.add(map.get("Term_Name"));
        }
        setDropdownFilter(spnSchoolTerm, imgterm, list);
        // The default term comes from the inherited getCurrentTermIndex, and its begin and end
        // dates are converted for display into the two date fields.
        spnSchoolTerm.setText(list.get(getCurrentTermIndex(listOfSchoolTerm)));
        // This check guards the indexOf below against text that is not a term name.
        if (list.contains(spnSchoolTerm.getText().toString())) {
            int termIndex = list.indexOf(spnSchoolTerm.getText().toString());
            etStartDate.setText(Utils.getDateForAPP(listOfSchoolTerm.get(termIndex).get("Begin_Date")));
            etEndDate.setText(Utils.getDateForAPP(listOfSchoolTerm.get(termIndex).get("End_Date")));
        }

        spnSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The index comes from the field's text, not the click position, so with duplicate
                // term names the first matching term's dates are used.
                int index = list.indexOf(spnSchoolTerm.getText().toString());
                String start = listOfSchoolTerm.get(index).get("Begin_Date");
                String end = listOfSchoolTerm.get(index).get("End_Date");
                String startterm = Utils.getDateForAPP(start);
                String endterm = Utils.getDateForAPP(end);
                etStartDate.setText(startterm);
                etEndDate.setText(endterm);
            }
        });
    }



    /*-------------------------Click handling-------------------------*/

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A new picker is made on every click but is shown only for the two calendar icons.
            DatePickerFragment myDate = new DatePickerFragment();
            Dialog dialog;
            switch (view.getId()) {
                case R.id.imgstartdate:
                    // The picker writes the chosen date into the field given here.
                    myDate.setEditTextToDisplay(etStartDate);
                    myDate.show(getChildFragmentManager(), null);
                    break;

                case R.id.imgenddate:
                    myDate.setEditTextToDisplay(etEndDate);
                    myDate.show(getChildFragmentManager(), null);
                    break;

                case R.id.btnsubmit:
                    // Old results are cleared and hidden before validation, so a rejected
                    // submission leaves an empty report on screen.
                    total = 0.0;
                    tvTotal.setText("");
                    llMain.setVisibility(View.GONE);
                    listOfReportItems.clear();
                    listOfDisplayItems.clear();
                    try {
                        // Dates are expected as dd/MM/yyyy; checks run in order (start empty, end
                        // empty, start invalid, end invalid, start after end) and only the first
                        // one that fails is reported.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                        String start_date = etStartDate.getText().toString();
                        String end_date = etEndDate.getText().toString();
                        if (start_date.length() == 0) {
                            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.start_date));
                        } else if (end_date.length() == 0) {
                            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.end_date));
                        } else if (!Utils.chkUIDateIsValid(start_date)) {
                            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                        } else if (!Utils.chkUIDateIsValid(end_date)) {
                            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                        } else {
                            Date sDate = sdf.parse(start_date);
                            Date eDate = sdf.parse(end_date);
                            // Equal dates pass, so a one-day range is allowed; a start on the 10th
                            // and an end on the 1st of the same month give compareTo > 0 and only
                            // a toast.
                            if (sDate.compareTo(eDate) > 0) {
                                Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                            } else {
                                getFundsTransferReport();
                            }
                        }
                    } catch (Exception e) {
                        // A parse failure is only logged and no request is sent.
                        e.printStackTrace();
                    }
                    break;
                case R.id.btnexport:
                    // Export is gated by the cash flow export permission stored in preferences.
                    if (pref.getPERMISSION_CASHFLOWEXPORT()) {
                        dialog = new Dialog(getActivity());
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.selectexportreporttypedialog);
                        Button btnTitle = dialog.findViewById(R.id.btntitle);
                        btnTitle.setText(getString(R.string.enter_email));
                        final EditText edtReceiverEmail = dialog.findViewById(R.id.edtreceiver_email);
                        dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The title names the period with both dates in API format;
                                // exportArray holds the rows from the latest setData, in on-screen
                                // order, and is passed with the typed address to the inherited
                                // export call.
                                String title = getString(R.string.funds_transfer_report) + " for the period " + Utils.sendDateToApi(etStartDate.getText().toString().trim()) + " to " + Utils.sendDateToApi(etEndDate.getText().toString().trim());
                                exportArray(pref, title, edtReceiverEmail.getText().toString(), exportArray);
                                dialog.dismiss();
                            }
                        });
                        dialog.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        // The layout is set after show so the dialog spans the screen width.
                        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.imgsource:
                    // The icons open the suggestion lists that setAtvSource and setAtvDestination
                    // build after each load.
                    atvSource.showDropDown();
                    break;
                case R.id.imgdestination:
                    atvDestination.showDropDown();
                    break;
                case R.id.btnclear:
                    // Clearing the text fields alone does not change the rows; redrawing
                    // listOfReportItems restores every loaded row in server order, and
                    // listOfDisplayItems then refers to that same list.
                    atvDestination.setText("");
                    atvSource.setText("");
                    setData(listOfReportItems);
                    break;
                case R.id.tvcreateddate:
                    // Sorting acts on listOfDisplayItems in place, so the list setData last drew
                    // is reordered, including listOfReportItems after a clear; dates are compared
                    // as the stored strings from Utils.getFormatDateAPP.
                    Collections.sort(listOfDisplayItems, new Comparator<HashMap<String, String>>() {
                        @Override
                        public int compare(HashMap<String, String> stringStringHashMap, HashMap<String, String> t1) {
                            return stringStringHashMap.get("Date").compareTo(t1.get("Date"));
                        }
                    });
                    // First tap: the flag is false, so the order stays ascending; the flag then
                    // flips, so the next tap reverses to descending, and so on.
                    if (dateAsc) {
                        Collections.reverse(listOfDisplayItems);
                    }
                    setData(listOfDisplayItems);
                    dateAsc = !dateAsc;
                    break;
                case R.id.tvsource:
                    Collections.sort(listOfDisplayItems, new Comparator<HashMap<String, String>>() {
                        @Override
                        public int compare(HashMap<String, String> stringStringHashMap, HashMap<String, String> t1) {
                            // Source names are compared case-sensitively here, while the filters
                            // ignore case.
                            return stringStringHashMap.get("Source").compareTo(t1.get("Source"));
                        }
                    });
                    if (fromAsc) {
                        Collections.reverse(listOfDisplayItems);
                    }
                    setData(listOfDisplayItems);
                    fromAsc = !fromAsc;
                    break;
                case R.id.tvdestination:
                    Collections.sort(listOfDisplayItems, new Comparator<HashMap<String, String>>() {
                        @Override
                        public int compare(HashMap<String, String> stringStringHashMap, HashMap<String, String> t1) {
                            return stringStringHashMap.get("Destination").compareTo(t1.get("Destination"));
                        }
                    });
                    if (toAsc) {
                        Collections.reverse(listOfDisplayItems);
                    }
                    setData(listOfDisplayItems);
                    toAsc = !toAsc;
                    break;
            }
        }
    };

    /*-------------------------Autocomplete Text View-------------------------*/


    private void setAtvSource() {
        // Names are deduplicated through a HashSet, so each source appears once and the suggestion
        // order is not defined.
        List<String> list = new ArrayList<>();
        for (HashMap<String, String> i : listOfReportItems) {
            list.add(i.get("Source"));
        }
        Set<String> set = new HashSet<>(list);
        list.clear();
        for (String s : set) {
            list.add(s);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_dropdown, list);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        atvSource.setAdapter(adapter);
    }

    private void setAtvDestination() {
        // Built as for sources, from the Destination taken from each row's first payment.
        List<String> list = new ArrayList<>();
        for (HashMap<String, String> i : listOfReportItems) {
            list.add(i.get("Destination"));
        }
        Set<String> set = new HashSet<>(list);
        list.clear();
        for (String s : set) {
            list.add(s);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_dropdown, list);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        atvDestination.setAdapter(adapter);
    }

    /*-------------------------API-------------------------*/

    private void getFundsTransferReport() {
        // State is reset here as well because a reload from onActivityResult does not pass through
        // the submit handler.
        total = 0.0;
        tvTotal.setText("");
        llMain.setVisibility(View.GONE);
        listOfReportItems.clear();
        listOfDisplayItems.clear();
        listOfTReportItems.clear();
        amtKeys.clear();
        // The field dates are converted to the API format before going into the query string.
        String reportDateFrom = Utils.sendDateToApi(etStartDate.getText().toString().trim());
        String reportDateTo = Utils.sendDateToApi(etEndDate.getText().toString().trim());
        String query = "funds_transfer_report?school_id=" + pref.getSchoolId() +
                "&start_date=" + reportDateFrom + "&end_date=" + reportDateTo;
        // A branch name that matches a listBranch entry selects the identifier at the same index
        // in listOfBranch; otherwise users without access to all branches are limited to their own
        // branch, and users with that access send no branch parameter.
        if (listBranch.contains(spBranch.getText().toString())) {
            query += "&branch_identifiers=" + listOfBranch.get(listBranch.indexOf(spBranch.getText().toString())).get("Branch_Identifier");
        } else {
            if (!SchoolBranch.hasAllBranches)
                query += "&branch_identifiers=" + SchoolBranch.getEmployeeBranchId();
        }
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + query);
        // ParseController sends a GET to Constant.URL plus the query, with the loading string as
        // its message, and calls back with the response text.
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray array = new JSONArray(result);
                    // An empty array shows the no-record message and leaves the report hidden.
                    if (array.length() > 0) {
                        llMain.setVisibility(View.VISIBLE);
                        // These are the keys the currency spinner converts; amtKeys was cleared
                        // above, so each load adds them once.
                        amtKeys.add("Amount");
                        amtKeys.add("Account_Balance");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            // Required fields use getString, so a missing one throws, ends parsing
                            // and keeps only the rows added before it; the currency and
                            // exchange-rate fields use optString and become empty strings when
                            // absent.
                            map.put("General_Ledger_Identifier", jsonObject.getString("General_Ledger_Identifier"));
                            map.put("Bank_Name", jsonObject.getString("Bank_Name"));
                            map.put("Bank_Account_Number", jsonObject.getString("Bank_Account_Number"));
                            map.put("School_Bank_Account_Identifier", jsonObject.getString("School_Bank_Account_Identifier"));
                            map.put("Account_Balance", jsonObject.getString("Account_Balance"));
                            map.put("Source", jsonObject.getString("Source"));
                            map.put("Currency_Short_Symbol", jsonObject.getString("Currency_Short_Symbol"));
                            map.put("Currency_Identifier", jsonObject.getString("Currency_Identifier"));
                            map.put("Amount", jsonObject.getString("Amount"));
                            map.put("Cheque_Number", jsonObject.getString("Cheque_Number"));
                            // The server key Mode_of_Payment is stored as Mode_Of_Payment.
                            map.put("Mode_Of_Payment", jsonObject.getString("Mode_of_Payment"));
                            map.put("Created_By", jsonObject.getString("Created_By"));
                            map.put("Updated_By", jsonObject.getString("Updated_By"));
                            map.put("Updated_Datetime", jsonObject.getString("Updated_Datetime"));
                            map.put("Description", jsonObject.getString("Description"));
                            String createdDate = jsonObject.getString("Created_Datetime");
                            // Created_Datetime is split into a display date, which the Date column
                            // and the date sorts use, and a time that goes to the export.
                            map.put("Date", Utils.getFormatDateAPP(createdDate));
                            map.put("Time", Utils.getTimeFromDate(createdDate));
                            map.put("Base_Currency_Identifier", jsonObject.optString("Base_Currency_Identifier"));
                            map.put("Base_Currency_Exchange_Rate", jsonObject.optString("Base_Currency_Exchange_Rate"));
                            map.put("Foreign_Currency_Identifier_1", jsonObject.optString("Foreign_Currency_Identifier_1"));
                            map.put("Foreign_Currency_Identifier_1_Exchange_Rate", jsonObject.optString("Foreign_Currency_Identifier_1_Exchange_Rate"));
                            map.put("Foreign_Currency_Identifier_2", jsonObject.optString("Foreign_Currency_Identifier_2"));
                            map.put("Foreign_Currency_Identifier_2_Exchange_Rate", jsonObject.optString("Foreign_Currency_Identifier_2_Exchange_Rate"));
                            map.put("Foreign_Currency_Identifier_3", jsonObject.optString("Foreign_Currency_Identifier_3"));
                            map.put("Foreign_Currency_Identifier_3_Exchange_Rate", jsonObject.optString("Foreign_Currency_Identifier_3_Exchange_Rate"));
                            // Only the first payment supplies Destination and its account; a
                            // record with an empty Payments array throws here.
                            JSONArray paymentArray = jsonObject.getJSONArray("Payments");
                            map.put("Destination", paymentArray.getJSONObject(0).getString("Destination"));
                            map.put("Destination_Account_Identifier", paymentArray.getJSONObject(0).getString("School_Bank_Account_Identifier"));
                            // The same map goes into both lists, so a change made to a map through
                            // one list shows through the other.
                            listOfReportItems.add(map);
                            listOfTReportItems.add(map);
                        }
                        // The currency spinner returns to its first entry for each new load.
                        spCurrency.setSelection(0);
                        // Only the date-sorted copy is sorted; listOfReportItems keeps server
                        // order for the filters and the clear button.
                        Collections.sort(listOfTReportItems, new Comparator<HashMap<String, String>>() {
                            @Override
                            public int compare(HashMap<String, String> stringStringHashMap, HashMap<String, String> t1) {
                                return stringStringHashMap.get("Date").compareTo(t1.get("Date"));
                            }
                        });
                        setAtvSource();
                        setAtvDestination();
                        setData(listOfTReportItems);
                    } else {
                        displayMessage(getString(R.string.fail_record));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result) {
                // Failures are only logged; the report stays cleared and hidden.
                Log.println(Log.ERROR, "Funds_Transfer_Report", result);
            }
        });
    }

    private void setData(ArrayList<HashMap<String, String>> list) {
        // The pie chart is built from the same list as the rows, so both describe the same rows.
        setPiechart(list);
        llItems.removeAllViews();
        // Both fields are pointed at the passed list itself, not a copy, so later sorts of
        // listOfDisplayItems also reorder the list the caller passed.
        listOfExport = list;
        listOfDisplayItems = list;
        total = 0.0;
        // The export array is rebuilt from scratch so it holds only the rows drawn now.
        exportArray = null;
        exportArray = new JSONArray();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < list.size(); i++) {
            View row = inflater.inflate(R.layout.row_funds_transfer_report, llItems, false);
            // The tag holds the row's index in list, which the click handler uses to find its map.
            row.setTag(i);
            HashMap<String, String> map = list.get(i);
            TextView tvDate = row.findViewById(R.id.tvdate);
            TextView tvFrom = row.findViewById(R.id.tvsource);
            TextView tvTo = row.findViewById(R.id.tvdestination);
            TextView tvAmt = row.findViewById(R.id.tvamount);
            TextView tvCreatedBy = row.findViewById(R.id.tvcreatedby);
            String date = map.get("Date");
            tvDate.setText(getTextDesk(date));
            tvFrom.setText(map.get("Source"));
            tvTo.setText(map.get("Destination"));
            // Amount must parse as a number; the pattern groups thousands and keeps two decimals,
            // so 1234567.5 shows as 1,234,567.50 after the currency symbol.
            tvAmt.setText(map.get("Currency_Short_Symbol") + " " + new DecimalFormat("#,###,##0.00").format(Double.parseDouble(map.get("Amount"))));
            tvCreatedBy.setText(map.get("Created_By"));
            // Amounts are added as stored, in whatever currency the last spinner change left them.
            total += Double.parseDouble(map.get("Amount"));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The lookup uses the list captured for this redraw, so if that list is
                    // reordered without a redraw the tag points at whichever map now sits at that
                    // index.
                    int tag = (Integer) v.getTag();
                    HashMap<String, String> map = list.get(tag);
                    FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                    // Any dialog already shown under the tag dialog1 is removed first so only one
                    // detail dialog is open, and the back-stack entry lets Back close it.
                    Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog1");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    // The dialog reads its row from a static field and gets a copy, so changes to
                    // that map leave this row's map unchanged.
                    FundsTransferReportDialog.hashMap = new HashMap<>(map);
                    DialogFragment newFragment = new FundsTransferReportDialog();
                    // Request code 12 ties the dialog to the reload in onActivityResult.
                    newFragment.setTargetFragment(FundsTransferReport.this, 12);
                    newFragment.show(ft, "dialog1");
                }
            });
            llItems.addView(row);
            try {
                JSONObject object = new JSONObject();
                // The updated datetime is split into a display date and a time for the export,
                // while the created date and time reuse the values parsed at load.
                String date1 = map.get("Updated_Datetime");
                String date2 = Utils.getDateForAPP(date1);
                object.put("Transaction ID", map.get("General_Ledger_Identifier"));
                object.put("Created Date", map.get("Date"));
                object.put("Created Time", map.get("Time"));
                object.put("Updated Date", date2);
                object.put("Updated Time", Utils.getTimeFromDate(date1));
                object.put("Created By", map.get("Created_By"));
                object.put("Updated By", map.get("Updated_By"));
                object.put("Bank Name", map.get("Bank_Name"));
                object.put("Bank Account Number", getText(map.get("Bank_Account_Number")));
                object.put("Amount Transferred", map.get("Amount"));
                object.put("Balance", map.get("Account_Balance"));
                object.put("From", map.get("Source"));
                object.put("To", map.get("Destination"));
                object.put("Currency", map.get("Currency_Short_Symbol"));
                object.put("Description", map.get("Description"));
                // A row whose export fields fail is left out of the export but stays on screen.
                exportArray.put(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The label shows the number of rows drawn, so three rows give the total-transactions
        // string followed by ": 3"; the summed amounts stay in total.
        tvTotal.setText(getString(R.string.total_trans) + ": " + list.size());
    }

    private void setPiechart(ArrayList<HashMap<String, String>> list) {
        // Counts rows per creator: distinct Created_By names are gathered through a HashSet, so
        // slice order is not defined, and each row adds one to every name it matches ignoring
        // case; creators A, B, A give slices A = 2 and B = 1.
        List<String> listPerson = new ArrayList<>();
        for (HashMap<String, String> map : list) {
            listPerson.add(map.get("Created_By"));
        }
        Set<String> eCreatedBy = new HashSet<>(listPerson);
        float[] noOfTrans = new float[eCreatedBy.size()];
        String[] eCreatedByArr = new String[eCreatedBy.size()];
        Iterator<String> iterator = eCreatedBy.iterator();

        // i is reused below as the index of the entry loop.
        int i = 0;
        while (iterator.hasNext()) {
            eCreatedByArr[i] = iterator.next();
            i++;
        }
        for (HashMap<String, String> map : list) {
            for (int j = 0; j < eCreatedByArr.length; j++) {
                if (map.get("Created_By").equalsIgnoreCase(eCreatedByArr[j])) {
                    noOfTrans[j] += 1;
                }
            }
        }
        Log.e("Pie Chart", "Building Pie Chart");
        piechart.setDrawHoleEnabled(false);
        piechart.setHoleRadius(20f);
        piechart.setHoleColor(Color.WHITE);
        piechart.setTransparentCircleRadius(41f);
        // The one-second Y animation replays on every rebuild, which happens on every setData
        // call.
        piechart.animateY(1000, Easing.EasingOption.EaseInOutCubic);
        // Names are not drawn on the slices; only the counts are, in black at size 13.
        piechart.setDrawEntryLabels(false);
        piechart.setEntryLabelColor(Color.WHITE);
        piechart.getDescription().setEnabled(false);
        ArrayList<PieEntry> yVals = new ArrayList<>();
        for (i = 0; i < noOfTrans.length; i++) {
            float val = noOfTrans[i];
            yVals.add(new PieEntry(val, eCreatedByArr[i]));
        }
        // The data set's label is the transfers-per-person string.
        PieDataSet dataSet = new PieDataSet(yVals, getString(R.string.transfer_per_person));
        // COLORFUL_COLORS is a fixed palette that the slices draw their colors from.
        dataSet.setColors(ColorTemplate.COLORFUL_COLORS);
        dataSet.setSliceSpace(1f);
        dataSet.setSelectionShift(5f);
        PieData data = new PieData(dataSet);
        data.setValueTextSize(13f);
        data.setValueTextColor(Color.BLACK);
        piechart.setData(data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the detail dialog's code 12 triggers a reload, which re-reads the current date and
        // branch fields rather than the values last submitted.
        if (requestCode == 12) {
            getFundsTransferReport();
        }
    }
}
