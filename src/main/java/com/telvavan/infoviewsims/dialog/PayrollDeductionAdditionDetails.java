/*
 * Displays one payroll addition or deduction from the static map and loads its rate scale from the
 * server. onCreateView dismisses at once when map is null; otherwise initUI fills the fixed fields
 * and starts getScaleData, whose response fills listOfScale, after which setScaleData draws one
 * row per scale entry. The edit button hands both map and listOfScale to
 * UpdatePayrollDeductionAddition through its static fields, so the edit screen gets whatever scale
 * rows have loaded by the time it is tapped.
 */
package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.payroll.UpdatePayrollDeductionAddition;
import com.telvavan.infoviewsims.restapi.ParseController;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayrollDeductionAdditionDetails extends BaseDialogFragment {

    /**
     * Set by the caller before the dialog is shown; null makes the dialog close immediately.
     */
    public static HashMap<String, String> map;
    private UserPreference pref;
    private LinearLayout llayout;
    /**
     * Filled only by the scale request; this same list object is handed to the edit screen.
     */
    private ArrayList<HashMap<String, String>> listOfScale = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.payrolladditiondeductiondetails, container, false);
        // Must be requested before the dialog's content is set, which happens after onCreateView
        // returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        pref = new UserPreference(getActivity());
        if (map != null)
            initUI(v);
        else
            dismiss();
        return v;
    }

    private void initUI(View v) {

        llayout = v.findViewById(R.id.llayout);
        TextView tvPayrollAttribute = v.findViewById(R.id.tvpayrollattribute);
        TextView tvAttributeValue = v.findViewById(R.id.tvattributevalue);
        TextView tvAttributeRate = v.findViewById(R.id.tvattributerate);
        TextView tvAttributeType = v.findViewById(R.id.tvattributetype);
        TextView tvTaxPriority = v.findViewById(R.id.tvtaxpriority);
        TextView tvTypePriority = v.findViewById(R.id.tvtypepriority);
        TextView tvTaxStatus = v.findViewById(R.id.tvtaxstatus);

        // Attribute, type and priority are shown raw; only value and rate pass through
        // getTextDesk.
        tvPayrollAttribute.setText(map.get("Payroll_Attribute"));
        tvAttributeValue.setText(getTextDesk(map.get("Payroll_Attribute_Value")));
        tvAttributeRate.setText(getTextDesk(map.get("Percentage_Rate")));
        tvAttributeType.setText(map.get("Payroll_Addition_Deduction"));
        tvTaxPriority.setText(map.get("Payroll_Attribute_Priority"));
        tvTypePriority.setText(map.get("Payroll_Attribute_Sub_Priority"));

        // Only "1", compared ignoring case, counts as taxable; any other value, e.g. "0", shows
        // not taxable.
        if (map.get("Deduction_Addition_Is_Taxable").equalsIgnoreCase("1"))
            tvTaxStatus.setText(getString(R.string.taxable));
        else
            tvTaxStatus.setText(getString(R.string.not_taxable));

        // The request reports back through its listener, and scale rows are drawn by setScaleData
        // only when it succeeds with at least one entry.
        getScaleData(map.get("Payroll_Attribute_Identifier"));
        Button btnOk = v.findViewById(R.id.btnok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button btnEdit = v.findViewById(R.id.btnedit);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                UpdatePayrollDeductionAddition fragment = new UpdatePayrollDeductionAddition();
                // Data is passed by reference through static fields rather than fragment
                // arguments.
                UpdatePayrollDeductionAddition.map = map;
                UpdatePayrollDeductionAddition.scaleItems = listOfScale;
                mCommitCallback.onFragmentCommit(fragment, true);

            }
        });

    }

    private void getScaleData(String key) {
        // Cleared first so a repeated load does not append to rows from an earlier one.
        listOfScale.clear();
        HashMap<String, String> hashMap = new HashMap<>();
        // Scales are requested per school id from preferences and per attribute identifier.
        hashMap.put("url", Constant.URL + "payroll/payroll_deduction_addition_list_scale?school_id=" + pref.getSchoolId() + "&payroll_attribute_id=" + key);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, hashMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                // A malformed response shows the fail_record message as an error, and nothing is
                // drawn. Rows parsed before the error are discarded from listOfScale.
                try {
                    JSONArray jArr = new JSONArray(result);
                    // The response must be an array whose first object holds the
                    // School_Payroll_Deduction_Addition_Scales array; any other shape throws into
                    // the catch below.
                    JSONArray jRows = jArr.getJSONObject(0).getJSONArray("School_Payroll_Deduction_Addition_Scales");
                    if (jRows.length() > 0) {
                        for (int i = 0; i < jRows.length(); i++) {
                            JSONObject jo = jRows.getJSONObject(i);
                            // This local map shadows the static field; each scale entry gets its
                            // own map.
                            HashMap<String, String> map = new HashMap<>();
                            map.put("Payroll_Attribute_Identifier", jo.getString("Payroll_Attribute_Identifier"));
                            map.put("Lower_Boundary_Value", jo.getString("Lower_Boundary_Value"));
                            map.put("Upper_Boundary_Value", jo.getString("Upper_Boundary_Value"));
                            map.put("Boundary_Description", jo.getString("Boundary_Description"));
                            map.put("Boundary_Percentage_Rate", jo.getString("Boundary_Percentage_Rate"));
                            map.put("Scale_Priority", jo.getString("Scale_Priority"));
                            listOfScale.add(map);
                        }
                    } else {
                        // An empty scale list is reported through the success alert with the
                        // fail_record text, and no rows are drawn.
                        displaySuccessAlert(getString(R.string.fail_record));
                    }
                    if (listOfScale.size() > 0) {
                        setScaleData();
                    }
                } catch (Exception e) {
                    listOfScale.clear();
                    displayErrorAlert(getString(R.string.fail_record));
                }
            }

            @Override
            public void onFailed(String result) {
                displayErrorAlert(result);
            }
        });

    }

    private void setScaleData() {
        // Old rows are removed so the rows on screen match listOfScale exactly.
        llayout.removeAllViews();
        LayoutInflater vi = LayoutInflater.from(getActivity());
        int count = listOfScale.size();
        for (int i = 0; i < count; i++) {
            View rowView = vi.inflate(R.layout.rowpayrolladditiondeductiondetails, llayout, false);
            HashMap<String, String> hash = listOfScale.get(i);

            TextView tvLBound = rowView.findViewById(R.id.tvlowerboundary);
            TextView tvUBound = rowView.findViewById(R.id.tvupperboundary);
            TextView tvDesc = rowView.findViewById(R.id.tvdesc);
            TextView tvRate = rowView.findViewById(R.id.tvboundaryrate);
            TextView tvPriority = rowView.findViewById(R.id.tvpriority);

            // Values are shown as received, with no number formatting or empty-value fallback.
            tvLBound.setText(hash.get("Lower_Boundary_Value"));
            tvUBound.setText(hash.get("Upper_Boundary_Value"));
            tvRate.setText(hash.get("Boundary_Percentage_Rate"));
            tvDesc.setText(hash.get("Boundary_Description"));
            tvPriority.setText(hash.get("Scale_Priority"));
            llayout.addView(rowView);
        }
    }

}
