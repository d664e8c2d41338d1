/*
 * Builds a purchase report. After the vendor list loads, a tap on submit checks the dates and
 * vendor, fetches every school expense between the dates, and keeps only the rows whose
 * transaction type contains "inventory" and, when a vendor was picked, whose vendor id matches.
 * The kept rows go into listOfItems, which setData sorts by vendor name and draws as rows with a
 * total. listVendors holds the names for the dropdown and listOfVendors the matching id maps at
 * the same index; only getVendors fills them.
 */
package com.telvavan.infoviewsims.fragment.Inventory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Inventory purchases per vendor: the school's inventory expense lines (recorded with an
 * inventory item in Record Expense) in a date range, for one vendor or all, grouped by vendor
 * with the total.
 */
public class InventoryByVendor extends BaseFragment {
    private UserPreference pref;
    private AutoCompleteTextView spVendor;
    private EditText etStartDate, etEndDate;
    private LinearLayout llayout;
    private TextView tvTotal;
    /**
     * Parallel lists: listVendors.get(i) is the name of listOfVendors.get(i), so the index of a
     * name finds its id.
     */
    private ArrayList<HashMap<String, String>> listOfVendors = new ArrayList<>();
    private List<String> listVendors = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfItems = new ArrayList<>();
    /**
     * Two decimals with thousands groups: 1234.5 shows as "1,234.50" and 0 as "0.00".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("###,###,##0.00");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.inventorybyvendor, container, false);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.inventory_by_vendor));
        initUI(v);
        // getVendors clears and refills the same list object given to setDropdownFilter in initUI
        // rather than replacing it.
        getVendors();
        return v;
    }

    private void initUI(View v) {
        spVendor = (AutoCompleteTextView) v.findViewById(R.id.spvendor);
        etStartDate = (EditText) v.findViewById(R.id.etstartdate);
        etEndDate = (EditText) v.findViewById(R.id.etenddate);
        llayout = (LinearLayout) v.findViewById(R.id.llayout);
        tvTotal = (TextView) v.findViewById(R.id.tvtotal);
        setDropdownFilter(spVendor, (ImageView) v.findViewById(R.id.imgvendor), listVendors);
        setDatePicker(etStartDate, (ImageView) v.findViewById(R.id.imgstartdate));
        setDatePicker(etEndDate, (ImageView) v.findViewById(R.id.imgenddate));
        // The range starts filled from Utils.getFirstDateofMonth and Utils.getLastDateofMonth, so
        // submit works without picking dates.
        etStartDate.setText(Utils.getFirstDateofMonth());
        etEndDate.setText(Utils.getLastDateofMonth());
        v.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getInventoryPurchases();
            }
        });
    }

    private void getVendors() {
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "school/vendors?school_id=" + pref.getSchoolId());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, false, "", new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    // Clearing first keeps the two parallel lists in step if the vendors load
                    // again.
                    listOfVendors.clear();
                    listVendors.clear();
                    JSONArray array = new JSONArray(result);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("School_Vendor_Identifier", object.getString("School_Vendor_Identifier"));
                        map.put("Vendor_Name", object.getString("Vendor_Name"));
                        listOfVendors.add(map);
                        listVendors.add(object.getString("Vendor_Name"));
                    }
                    // The adapter gets its own copy of the names.
                    spVendor.setAdapter(spinnerAdap2(new ArrayList<>(listVendors)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result) {
            }
        });
    }

    /**
     * An empty vendor field means all vendors; any other text must be one of the listed vendors.
     */
    private void getInventoryPurchases() {
        String st1 = etStartDate.getText().toString().trim();
        String st2 = etEndDate.getText().toString().trim();
        final String vendor = spVendor.getText().toString().trim();
        // Checks stop at the first failure, in this order: both dates present, both valid, start
        // not after end, vendor known.
        if (st1.length() == 0 || st2.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter_startend_date));
            return;
        }
        if (!Utils.chkUIDateIsValid(st1) || !Utils.chkUIDateIsValid(st2)) {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            return;
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            // A same-day range is allowed; text that fails to parse is only logged, and the checks
            // go on.
            if (sdf.parse(st1).after(sdf.parse(st2))) {
                Utils.showToast(getActivity(), getString(R.string.dateerror));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The typed vendor must match a listed name exactly, case included; until the vendors
        // load, any typed name is refused.
        if (vendor.length() > 0 && !listVendors.contains(vendor)) {
            Utils.showToast(getActivity(), getString(R.string.select_vendor));
            return;
        }
        // With two vendors of the same name, indexOf picks the first one's id; an empty id means
        // no vendor filter.
        final String vendorID = vendor.length() > 0 ? listOfVendors.get(listVendors.indexOf(vendor)).get("School_Vendor_Identifier") : "";

        // The old report is cleared before the request, so a failed or empty answer leaves the
        // screen blank.
        listOfItems.clear();
        llayout.removeAllViews();
        tvTotal.setText("");
        Map<String, String> params = new HashMap<>();
        // The server filters only by school and dates; type and vendor are filtered below, row by
        // row.
        params.put("url", Constant.URL + "school/expenses?school_id=" + pref.getSchoolId()
                + "&start_date=" + Utils.sendDateToApi(st1) + "&end_date=" + Utils.sendDateToApi(st2));
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray array = new JSONArray(result);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        // Only inventory purchases: Record Expense marks them with this type.
                        if (!object.optString("Trasaction_Type").toLowerCase().contains("inventory"))
                            continue;
                        // When a vendor was chosen, rows with a different or missing vendor id are
                        // skipped.
                        if (vendorID.length() > 0 && !vendorID.equals(object.optString("School_Vendor_Identifier")))
                            continue;
                        HashMap<String, String> map = new HashMap<>();
                        map.put("Vendor_Name", getText(object.optString("Vendor_Name")));
                        String item = getText(object.optString("GL_Item_Name"));
                        // The item name falls back to the transaction description, and the amount
                        // from GL_Item_Amount to Amount, when the first value comes back empty
                        // through getText.
                        map.put("Item", item.length() > 0 ? item : getText(object.optString("Transaction_Description")));
                        String amount = getText(object.optString("GL_Item_Amount"));
                        // The amount passes through convertNullToZerp because setData parses it
                        // with Double.valueOf.
                        map.put("Amount", convertNullToZerp(amount.length() > 0 ? amount : object.optString("Amount")));
                        map.put("Created_Datetime", object.optString("Created_Datetime"));
                        listOfItems.add(map);
                    }
                    // No matching row, like a parse error, ends with the no-record toast.
                    if (listOfItems.size() > 0) {
                        setData();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.fail_record));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showToast(getActivity(), getString(R.string.fail_record));
                }
            }

            @Override
            public void onFailed(String result) {
                displayMessage(result);
            }
        });
    }

    /**
     * One row per purchase, sorted by vendor; the vendor name is shown on the first row of each
     * vendor only.
     */
    private void setData() {
        // Collections.sort is stable, so rows of one vendor keep the server's order; names compare
        // ignoring case, so "acme" and "Acme" group together.
        Collections.sort(listOfItems, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> a, HashMap<String, String> b) {
                return a.get("Vendor_Name").compareToIgnoreCase(b.get("Vendor_Name"));
            }
        });
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        double total = 0;
        String lastVendor = null;
        for (HashMap<String, String> map : listOfItems) {
            View row = inflater.inflate(R.layout.rowinventorybyvendor, llayout, false);
            TextView tvVendor = (TextView) row.findViewById(R.id.tvvendor);
            TextView tvItem = (TextView) row.findViewById(R.id.tvitem);
            TextView tvDate = (TextView) row.findViewById(R.id.tvdate);
            TextView tvAmount = (TextView) row.findViewById(R.id.tvamount);
            String vendorName = map.get("Vendor_Name");
            // The vendor shows only when it differs, ignoring case, from the row above; lastVendor
            // starts null, so the first row always shows it. Names A, a, B show as "A", "", "B".
            tvVendor.setText(vendorName.equalsIgnoreCase(lastVendor) ? "" : getTextDesk(vendorName));
            lastVendor = vendorName;
            tvItem.setText(getTextDesk(map.get("Item")));
            tvDate.setText(getTextDesk(Utils.getDateForAPP(map.get("Created_Datetime"))));
            // Each amount is added to the total before formatting: 100 and 250.5 give "Total:
            // 350.50".
            double amount = Double.valueOf(map.get("Amount"));
            total += amount;
            tvAmount.setText(decimalFormat.format(amount));
            llayout.addView(row);
        }
        tvTotal.setText("Total: " + decimalFormat.format(total));
    }
}
