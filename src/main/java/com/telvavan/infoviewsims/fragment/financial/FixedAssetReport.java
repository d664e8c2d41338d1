/*
 * Shows a fixed asset depreciation report and prepares the same rows for CSV export. onCreateView
 * wires the views in initUI, fills the term dates in setSchoolTerm and builds the asset filter in
 * getAsset; the submit button calls getData, whose response fills listOfData and then setData
 * draws one row per asset. setData, calculateYearsLeft and calculateDepValue share the running
 * total tBalance, which setData resets and calculateDepValue adds to. The currency spinner
 * converts the loaded rows in place and calls setData again, which rebuilds the rows, the total
 * and exportArray.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.FixedAssetReportDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FixedAssetReport extends BaseFragment {
    private AutoCompleteTextView spAsset, spSchoolTerm;
    /**
     * listOfSchoolTerm is copied from SchoolTerm.listOfSchoolTerm when the fragment is built.
     * listOfAsset holds only the fixed asset account maps. listOfData holds one map per fetched
     * depreciation record, later extended with Balance_Remaining and Years_Left.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm), listOfAsset = new ArrayList<>(), listOfData = new ArrayList<>();
    /**
     * Each name list matches its map list index for index, so indexOf on a name gives the position
     * of the matching map; setAsset keeps listAsset and listOfAsset in that order.
     */
    private List<String> listSchoolTerm = new ArrayList<>(), listAsset = new ArrayList<>();
    private LinearLayout llayout;
    private UserPreference pref;
    private TextView tvTotalBalance, tvTotalTrans;
    private EditText edtStartDate, edtEndDate;
    private Spinner spCurrency;
    private SchoolCurrency schoolCurrency;
    /**
     * Keys of listOfData whose values changeListCurrency converts; filled only when a fetch
     * returns rows and cleared before each fetch, so no key is added twice.
     */
    private List<String> amtKeys = new ArrayList<>();
    /**
     * Stays null until setData has run for the current data; the export button refuses to export
     * while it is null.
     */
    private JSONArray exportArray = null;
    private DecimalFormat formatter = new DecimalFormat("###,###,##0.00");
    /**
     * Sum of the remaining balances of the rows drawn so far; only calculateDepValue adds to it,
     * so it is correct only when reset at the start of setData.
     */
    private double tBalance = 0.00;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fixed_asset_report, container, false);
        pref = new UserPreference(getActivity());
        schoolCurrency = new SchoolCurrency();
        setTitle(getString(R.string.fixed_asset_report));
        // initUI must run first, because setSchoolTerm writes into the date fields and term box
        // that initUI looks up. getAsset fills listAsset in place, so the list handed to
        // setDropdownFilter is the one that gets the names.
        initUI(contentView);
        setSchoolTerm();
        getAsset();
        return contentView;
    }


    private void initUI(View contentView) {
        spAsset = contentView.findViewById(R.id.spasset);
        spSchoolTerm = contentView.findViewById(R.id.spschoolterm);
        edtEndDate = contentView.findViewById(R.id.etenddate);
        edtStartDate = contentView.findViewById(R.id.etstartdate);
        tvTotalBalance = contentView.findViewById(R.id.tvtotalbalance);
        tvTotalTrans = contentView.findViewById(R.id.tvtotaltrans);
        ImageView img_spschoolterm = contentView.findViewById(R.id.imgschoolterm);
        ImageView img_spasset = contentView.findViewById(R.id.imgasset);
        setDropdownFilter(spAsset, img_spasset, listAsset);
        setDropdownFilter(spSchoolTerm, img_spschoolterm, listSchoolTerm);


        llayout = contentView.findViewById(R.id.llayout);

        spCurrency = contentView.findViewById(R.id.spcurrency);
        contentView.findViewById(R.id.imgcurrency).setOnClickListener(v -> spCurrency.performClick());
        spCurrency.setAdapter(defaultSpinner(SchoolCurrency.listShortCurrency2));
        spCurrency.setSelection(0);
        spCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The ID list is read at the same position as the short-name list given to the
                // adapter, so both lists must stay in the same order.
                String curID = SchoolCurrency.listCurrencyID2.get(position);
                // Position 0 hides the total balance line; every other choice shows it.
                if (position == 0) {
                    tvTotalBalance.setVisibility(View.INVISIBLE);
                } else {
                    tvTotalBalance.setVisibility(View.VISIBLE);
                }
                // Conversion runs only when rows are loaded; setData then redraws the rows and
                // rebuilds the total and exportArray from the converted values.
                if (listOfData.size() > 0) {

                    listOfData = schoolCurrency.changeListCurrency(listOfData, amtKeys, curID);
                    setData();


                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        contentView.findViewById(R.id.imgstartdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DatePickerFragment pickerFragment = new DatePickerFragment();
                pickerFragment.setEditTextToDisplay(edtStartDate);
                pickerFragment.show(getChildFragmentManager(), null);
            }
        });

        contentView.findViewById(R.id.imgenddate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment pickerFragment = new DatePickerFragment();
                pickerFragment.setEditTextToDisplay(edtEndDate);
                pickerFragment.show(getChildFragmentManager(), null);
            }
        });

        contentView.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getData();
            }
        });

        contentView.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (pref.getPERMISSION_EXPORTDATA()) {

                    // Both the rows and exportArray are required; the export title uses the date
                    // text exactly as shown in the two fields.
                    if (listOfData.size() > 0 && exportArray != null) {
                        String tempString = "Fixed Asset Report for ( " + edtStartDate.getText().toString() + " to " + edtEndDate.getText().toString() + " )";
                        normalCSVExportDialog(tempString, pref.getSchoolId(), pref.getSchoolName(), pref.getSchoolEmail(), exportArray);

                    } else {
                        Utils.showToast(getActivity(), getString(R.string.fail_export));
                    }

                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }


            }
        });

    }

    private void getData() {
        // Clearing rows, export data, totals and amtKeys first means a failed or empty fetch
        // leaves nothing from the previous report on screen.
        listOfData.clear();
        exportArray = null;
        llayout.removeAllViews();

        tvTotalTrans.setText("");
        tvTotalBalance.setText("");
        amtKeys.clear();
        String strStartDate = edtStartDate.getText().toString();
        String strEndDate = edtEndDate.getText().toString();
        String url = Constant.URL + "school_asset_deprecation?school_id=" + pref.getSchoolId();
        // The account filter is added only when the typed text exactly matches a known asset name;
        // any other text sends the request without gl_account_id.
        if (listAsset.contains(spAsset.getText().toString())) {
            int index = listAsset.indexOf(spAsset.getText().toString());
            url = url + "&gl_account_id=" + listOfAsset.get(index).get("GL_Account_Type_Identifier");
        }
        // A blank start or end date leaves that parameter out of the request.
        if (getText(strStartDate).trim().length() > 0) {
            url = url + "&start_date=" + Utils.sendDateToApi(strStartDate);

        }
        if (getText(strEndDate).trim().length() > 0) {
            url = url + "&end_date=" + Utils.sendDateToApi(strEndDate);

        }


        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("url", url);

        // Sends a GET for the built URL, passed under the "url" key, and shows the loading
        // message; the result comes back in one of the two callbacks below.
        new ParseController(getActivity(), ParseController.HttpMethod.GET, hashMap, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {

                        try {

                            JSONArray obj = new JSONArray(result);
                            if (obj.length() > 0) {
                                // These two keys are added once per non-empty response, before the
                                // rows, so a later currency change converts both amounts.
                                amtKeys.add("Amount");
                                amtKeys.add("Original_Amount");
                                for (int i = 0; i < obj.length(); i++) {
                                    JSONObject j = obj.getJSONObject(i);
                                    HashMap<String, String> hmp1 = new HashMap<>();
                                    // getString throws when a key is missing, which sends the
                                    // whole response to the catch block below; the currency and
                                    // exchange-rate fields use optString, which gives an empty
                                    // string when the key is absent.
                                    hmp1.put("School_Asset_Depreciation_Identifier", j.getString("School_Asset_Depreciation_Identifier"));
                                    hmp1.put("Depreciation_Rate", j.getString("Depreciation_Rate"));
                                    hmp1.put("Asset_Description", j.getString("Asset_Description"));
                                    hmp1.put("Asset_Useful_Life", j.getString("Asset_Useful_Life"));
                                    hmp1.put("Calculation_Basis", j.getString("Calculation_Basis"));
                                    hmp1.put("Begin_Date", j.getString("Begin_Date"));
                                    hmp1.put("Asset_Name", j.getString("Asset_Name"));
                                    hmp1.put("Asset_Number", j.getString("Asset_Number"));
                                    hmp1.put("Asset_Depreciation_Status", j.getString("Asset_Depreciation_Status"));
                                    hmp1.put("Depreciation_Method", j.getString("Depreciation_Method"));
                                    hmp1.put("Asset_Location", j.getString("Asset_Location"));

                                    hmp1.put("Created_By", j.getString("Created_By"));
                                    hmp1.put("Updated_By", j.getString("Updated_By"));
                                    hmp1.put("General_Ledger_Identifier", j.getString("General_Ledger_Identifier"));
                                    hmp1.put("GL_Account_Type_Identifier", j.getString("GL_Account_Type_Identifier"));
                                    hmp1.put("GL_Account_Name", j.getString("GL_Account_Name"));

                                    hmp1.put("Amount", j.getString("Amount"));
                                    hmp1.put("Currency_Identifier", j.getString("Currency_Identifier"));
                                    hmp1.put("Currency_Short_Symbol", j.getString("Currency_Short_Symbol"));
                                    hmp1.put("Base_Currency_Identifier", j.optString("Base_Currency_Identifier"));
                                    hmp1.put("Base_Currency_Exchange_Rate", j.optString("Base_Currency_Exchange_Rate"));
                                    hmp1.put("Foreign_Currency_Identifier_1", j.optString("Foreign_Currency_Identifier_1"));
                                    hmp1.put("Foreign_Currency_Identifier_1_Exchange_Rate", j.optString("Foreign_Currency_Identifier_1_Exchange_Rate"));
                                    hmp1.put("Foreign_Currency_Identifier_2", j.optString("Foreign_Currency_Identifier_2"));
                                    hmp1.put("Foreign_Currency_Identifier_2_Exchange_Rate", j.optString("Foreign_Currency_Identifier_2_Exchange_Rate"));
                                    hmp1.put("Foreign_Currency_Identifier_3", j.optString("Foreign_Currency_Identifier_3"));
                                    hmp1.put("Foreign_Currency_Identifier_3_Exchange_Rate", j.optString("Foreign_Currency_Identifier_3_Exchange_Rate"));
                                    listOfData.add(hmp1);

                                }
                                // New rows arrive as the server sent them, so the spinner is set
                                // back to its first entry to match.
                                spCurrency.setSelection(0);
                                if (listOfData.size() > 0) {
                                    setData();
                                }


                            } else {
                                // An empty array is not an error; it shows the no-records message.
                                displaySuccessAlert(getString(R.string.fail_record));

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any parse failure shows the raw response text as the error.
                            displayErrorAlert(result);
                        }

                    }

                    @Override
                    public void onFailed(String statusCode) {
                        displayErrorAlert(statusCode);
                    }


                });

    }

    private void setSchoolTerm() {

        listSchoolTerm.clear();
        for (HashMap<String, String> hmp : listOfSchoolTerm) {

            listSchoolTerm.add(hmp.get("Term_Name"));
        }


        // When a current term is known, its name and its begin and end dates are filled in before
        // the user chooses anything.
        if (SchoolTerm.currentTermIndex > -1) {
            spSchoolTerm.setText(listSchoolTerm.get(SchoolTerm.currentTermIndex));
            edtStartDate.setText(Utils.getDateForAPP(listOfSchoolTerm.get(SchoolTerm.currentTermIndex).get("Begin_Date")));
            edtEndDate.setText(Utils.getDateForAPP(listOfSchoolTerm.get(SchoolTerm.currentTermIndex).get("End_Date")));

        }

        spSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, android.view.View arg1, int position, long arg3) {
                // The term is found by its selected text, not by the click position, so the index
                // always points into the full listOfSchoolTerm.
                if (listSchoolTerm.contains(spSchoolTerm.getText().toString())) {
                    int index = listSchoolTerm.indexOf(spSchoolTerm.getText().toString());
                    edtStartDate.setText(Utils.getDateForAPP(listOfSchoolTerm.get(index).get("Begin_Date")));
                    edtEndDate.setText(Utils.getDateForAPP(listOfSchoolTerm.get(index).get("End_Date")));
                }

            }
        });


    }

    private void getAsset() {

        try {

            listOfAsset.clear();
            listAsset.clear();

            // The account types come from a cached JSON string. If parsing fails or a key is
            // missing, the catch block is reached before setAsset, so listAsset stays empty.
            JSONArray obj = new JSONArray(pref.getAccountTypeCache());

            if (obj.length() > 0) {
                for (int i = 0; i < obj.length(); i++) {

                    HashMap<String, String> hmp1 = new HashMap<>();
                    JSONObject j = obj.getJSONObject(i);
                    hmp1.put("GL_Account_Type_Identifier", j.getString("GL_Account_Type_Identifier"));
                    hmp1.put("GL_Account_Type_Parent_Identifier", j.getString("GL_Account_Type_Parent_Identifier"));
                    hmp1.put("GL_Account_Name", j.getString("GL_Account_Name"));
                    hmp1.put("GL_Account_Description", j.getString("GL_Account_Description"));
                    hmp1.put("Revenue_Expense", j.getString("Revenue_Expense"));
                    hmp1.put("Employee_Vendor", j.getString("Employee_Vendor"));
                    hmp1.put("Expense_Voucher_Limit", j.getString("Expense_Voucher_Limit"));
                    hmp1.put("Balance_Sheet_Category_Section", j.getString("Balance_Sheet_Category_Section"));
                    // only fixed asset accounts are offered for filtering
                    if (hmp1.get("Balance_Sheet_Category_Section").equalsIgnoreCase("Fixed Asset") ||
                            hmp1.get("Balance_Sheet_Category_Section").equalsIgnoreCase("Fixed / Long Term Asset")) {
                        listOfAsset.add(hmp1);
                    }
                }
                // setAsset runs only when the cache holds at least one account type.
                setAsset();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setAsset() {
        listAsset.clear();
        if (listOfAsset.size() > 0) {

            // Sorts by GL_Account_Name with case-sensitive compareTo, so "Zeta" comes before
            // "apple"; the names are then rebuilt in that same order.
            Collections.sort(listOfAsset, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> mapping, HashMap<String, String> mapping2) {
                    return mapping.get("GL_Account_Name").compareTo(mapping2.get("GL_Account_Name"));
                }
            });
            for (HashMap<String, String> hmp : listOfAsset) {

                listAsset.add(hmp.get("GL_Account_Name"));
            }

        }

    }

    private void setData() {
        // The rows, export array and total are rebuilt from scratch, so a second call after a
        // currency change does not add to the old values.
        llayout.removeAllViews();
        exportArray = new JSONArray();
        tBalance = 0.00;
        LayoutInflater layoutInflater = LayoutInflater
                .from(getActivity());
        for (int i = 0; i < listOfData.size(); i++) {
            final View addView = layoutInflater.inflate(
                    R.layout.row_fixed_asset_report, llayout, false);

            // The tag holds the row index, which the click handler uses to read that row's map
            // from listOfData.
            addView.setTag(i);

            HashMap<String, String> tempDataHash = listOfData.get(i);
            TextView tv1 = addView.findViewById(R.id.tvasset);
            TextView tv2 = addView.findViewById(R.id.tvamount);
            TextView tv5 = addView.findViewById(R.id.tvdate);
            TextView tv3 = addView.findViewById(R.id.tvbalance);
            TextView tv4 = addView.findViewById(R.id.tvyear);

            // Years left comes from the begin date and useful life; calculateDepValue computes it
            // again on its own.
            String year = calculateYearsLeft(Utils.getDateForAPP(tempDataHash.get("Begin_Date")), tempDataHash.get("Asset_Useful_Life"));
            String dep = calculateDepValue(tempDataHash);

            tv1.setText(getText(tempDataHash.get("Asset_Name")));
            tv2.setText(getText(tempDataHash.get("Amount")));
            tv4.setText(year);
            tv3.setText(dep);
            tv5.setText(Utils.getDateForAPP(tempDataHash.get("Begin_Date")));

            // The computed balance and years left are written back into the row map, so the detail
            // dialog and the export read the same values as the screen.
            tempDataHash.put("Balance_Remaining", dep);
            tempDataHash.put("Years_Left", year);

            listOfData.set(i, tempDataHash);
            addView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) addView.getTag();
                    HashMap<String, String> tempHash = listOfData.get(pos);

                    // Any dialog already shown under "dialog1" is removed before the new one is
                    // shown. The cast needs the host activity to be MainActivity.
                    FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                    Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog1");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    // The row map reaches the dialog through the static
                    // FixedAssetReportDialog.hashMap, so it must be set before the dialog is
                    // created and shown.
                    FixedAssetReportDialog.hashMap = tempHash;
                    DialogFragment newFragment = FixedAssetReportDialog.newInstance();

                    newFragment.setTargetFragment(FixedAssetReport.this, 12);
                    newFragment.show(ft, "dialog1");

                }
            });

            llayout.addView(addView);

            try {
                JSONObject jsonObject = new JSONObject();

                // The export keys are the column headers that appear in the CSV.
                jsonObject.put("Asset Name", getTextDesk(tempDataHash.get("Asset_Name")));
                jsonObject.put("Depreciation Rate", getTextDesk(tempDataHash.get("Depreciation_Rate")));
                jsonObject.put("Purchase Amount", getTextDesk(tempDataHash.get("Amount")));
                jsonObject.put("Balance", getTextDesk(tempDataHash.get("Balance_Remaining")));
                jsonObject.put("Purchase Date", getTextDesk(Utils.getDateForAPP(tempDataHash.get("Begin_Date"))));
                jsonObject.put("Depreciation Years", getTextDesk(tempDataHash.get("Asset_Useful_Life")));
                jsonObject.put("Years Left", getTextDesk(tempDataHash.get("Years_Left")));
                jsonObject.put("Asset Number", getTextDesk(tempDataHash.get("Asset_Number")));
                jsonObject.put("Asset Location", getTextDesk(tempDataHash.get("Asset_Location")));
                jsonObject.put("Depreciation Method", getTextDesk(tempDataHash.get("Depreciation_Method")));

                exportArray.put(jsonObject);

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        String tempStr = getString(R.string.total) + " " + getString(R.string.balance);
        // The pattern always gives two decimals and groups thousands, e.g. 1234567.891 is shown as
        // 1,234,567.89.
        tvTotalBalance.setText(tempStr + ": " + formatter.format(tBalance));
        tvTotalTrans.setText(getString(R.string.total_trans) + ": " + listOfData.size());


    }

    private String calculateYearsLeft(String date1, String useFulLife) {
        try {

            // Both the current date and the begin date are parsed as day/month/year. A parse
            // failure falls into the catch block, and the useful life is then returned unchanged.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

            Date currentdate = sdf.parse(Utils.getCurrentDateUI());
            Date bdate = sdf.parse(date1);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentdate);

            Calendar dob = Calendar.getInstance();
            dob.setTime(bdate);

            // whole years elapsed since the begin date
            int year = calendar.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
            // The year difference drops by one while this year's anniversary has not been reached,
            // e.g. begin 15/08/2020 and today 10/03/2024 give 4 and then 3.
            if ((dob.get(Calendar.MONTH) > calendar.get(Calendar.MONTH)) || (dob.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) && dob.get(Calendar.DAY_OF_MONTH) > calendar.get(Calendar.DAY_OF_MONTH))) {
                year--;
            }
            // This difference skips the anniversary adjustment. With a useful life of 5 and begin
            // year 2018, a current year of 2024 gives 6 > 5 and returns "0"; with 3 whole years
            // passed it returns 5 - 3 as "2.0".
            int dateCompare = calendar.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

            if (dateCompare > (Double.valueOf(convertNullToZerp(useFulLife)))) {
                return "0";
            } else {

                double retValue = (Double.valueOf(convertNullToZerp(useFulLife))) - (double) year;

                return (String.valueOf(retValue));
            }


        } catch (Exception e) {

            e.printStackTrace();
        }

        return useFulLife;
    }

    private String calculateDepValue(HashMap<String, String> data) {

        double amt = Double.valueOf(convertNullToZerp(data.get("Amount")));
        double rate = Double.valueOf(convertNullToZerp(data.get("Depreciation_Rate")));
        // The periods elapsed are the useful life minus years left: life 5 with "2.0" left gives
        // 3, and "0" left gives the full life. If calculateYearsLeft fails it returns the life
        // itself, so the period is 0 and the full amount remains.
        double period = Double.valueOf(convertNullToZerp(calculateYearsLeft(Utils.getDateForAPP(data.get("Begin_Date")), data.get("Asset_Useful_Life"))));
        period = Double.valueOf(convertNullToZerp(data.get("Asset_Useful_Life"))) - period;

        // On a "Month" basis the period is counted in months and the rate is spread per month,
        // e.g. 3 years elapsed and a rate of 12 become 36 and 1.
        if (data.get("Calculation_Basis").equalsIgnoreCase("Month")) {

            period = period * 12;
            rate = rate / 12.00;
        }
        // Declining balance amt × (1 − rate/100)^period, e.g. 10000 at rate 20 over 3 years gives
        // 10000 × 0.8³ = 5120.00. On a month basis, rate 12 over 36 months gives about 6964.
        if (amt > 0) {
            // Each call adds its result to tBalance, so calculateDepValue must only be called from
            // setData after the total is reset.
            double returnAmt = amt * Math.pow(1 - rate / 100.00, period);
            tBalance = tBalance + returnAmt;

            return formatter.format(returnAmt);

        }
        tBalance = tBalance + 0.00;

        // A zero or negative amount adds nothing to the total and returns "0.0", which does not go
        // through the formatter.
        return String.valueOf(0.00);
    }

}
