/*
 * Builds an editable list of bill line items from the rows passed in the fragment arguments, lets
 * the user tick rows and type new amounts, and sends the ticked rows in one PUT to the
 * bill_line_item endpoint. onCreateView copies the rows into listOfData, and setData draws one
 * view per entry; each view's checkbox and amount field write back into that entry's map.
 * onClickSubmit reads only listOfData, checks each ticked row, builds the JSON body and holds
 * isCalling set until either callback runs.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Changes the amount of several bill line items at once. BillItemInvoiceBillReportFragment hands
 * in its unpaid report rows as a serializable list under "listOfData". Each row gets a checkbox
 * and a new amount that starts at the item's current amount; the checked rows are sent in one
 * update. An amount below what was already paid on the item is refused.
 */
public class UpdateBillItem extends BaseFragment {

    private UserPreference pref;
    private LinearLayout layoutForItems;
    private CheckBox chkSelectAll;
    /**
     * The report rows. "ischecked" and "new_amount" follow each row's checkbox and amount field.
     */
    private ArrayList<HashMap<String, String>> listOfData = new ArrayList<>();
    private boolean isCalling = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.updatebillitem, container, false);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.update_bill_item));
        // getArguments() must not be null here; a bundle without listOfData just leaves the list
        // empty.
        ArrayList<HashMap<String, String>> list =
                (ArrayList<HashMap<String, String>>) getArguments().getSerializable("listOfData");
        if (list != null) {
            for (HashMap<String, String> row : list) {
                // Each row is copied, so the two extra keys and later edits change only this
                // screen's maps and not the caller's list. new_amount starts from GL_Item_Amount,
                // so a ticked but untouched row resends its current amount.
                HashMap<String, String> map = new HashMap<>(row);
                map.put("ischecked", "false");
                map.put("new_amount", convertNullToZerp(row.get("GL_Item_Amount")));
                listOfData.add(map);
            }
        }
        layoutForItems = view.findViewById(R.id.layoutforitems);
        chkSelectAll = view.findViewById(R.id.chkselectall);
        // Select-all writes its state into every map and then redraws, because the row checkboxes
        // already on screen read ischecked only when setData builds them.
        chkSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (HashMap<String, String> map : listOfData) {
                    map.put("ischecked", String.valueOf(chkSelectAll.isChecked()));
                }
                setData();
            }
        });
        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSubmit();
            }
        });
        // An empty list still builds the screen; the toast is the only notice, and a later submit
        // reports that nothing is selected.
        if (listOfData.size() == 0) {
            Utils.showToast(getActivity(), getString(R.string.fail_record));
        }
        setData();
        return view;
    }

    /**
     * Rebuilds every row from scratch, so it can run whenever the maps change; typed amounts
     * survive because each row's watcher has already stored them in new_amount.
     */
    private void setData() {
        layoutForItems.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfData.size(); i++) {
            final HashMap<String, String> map = listOfData.get(i);
            View row = inflater.inflate(R.layout.rowupdatebillitem, layoutForItems, false);
            final CheckBox chkBox = row.findViewById(R.id.chkbox);
            TextView tvName = row.findViewById(R.id.tvname);
            TextView tvItem = row.findViewById(R.id.tvitem);
            EditText etAmount = row.findViewById(R.id.etamount);
            tvName.setText(getTextDesk(map.get("Frist_Name")) + " " + getText(map.get("Middle_Name")) + " "
                    + getTextDesk(map.get("Last_Name")));
            // Example: "Tuition  GHS 500 (balance GHS 200)".
            tvItem.setText(getTextDesk(map.get("GL_Item_Name")) + "  " + map.get("Currency_Short_Symbol") + " "
                    + getTextDesk(map.get("GL_Item_Amount")) + " (balance " + map.get("Currency_Short_Symbol") + " "
                    + getTextDesk(map.get("GL_Item_Amount_Balance")) + ")");
            // The checkbox and text are filled before the listeners are attached, so filling them
            // writes nothing back into the map.
            chkBox.setChecked(map.get("ischecked").equals("true"));
            etAmount.setText(map.get("new_amount"));
            // Each listener closes over its own row's map, so toggles and edits land in the
            // matching listOfData entry.
            chkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    map.put("ischecked", String.valueOf(chkBox.isChecked()));
                }
            });
            etAmount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Stored trimmed, so a field holding only spaces becomes an empty string,
                    // which submit rejects.
                    map.put("new_amount", s.toString().trim());
                }
            });
            layoutForItems.addView(row);
        }
    }

    private void onClickSubmit() {
        JSONArray items = new JSONArray();
        try {
            for (HashMap<String, String> map : listOfData) {
                // Unticked rows are skipped entirely, even when their amount text would not parse.
                if (!map.get("ischecked").equals("true")) continue;
                String strAmount = map.get("new_amount");
                // One ticked row with an empty amount stops the whole submit, so nothing is sent
                // until every ticked row has a value.
                if (strAmount.length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter_amountall));
                    return;
                }
                double newAmount = Double.parseDouble(convertNullToZerp(strAmount));
                // Already paid = amount - balance, e.g. 500 with a balance of 200 has 300 paid.
                double paid = Double.parseDouble(convertNullToZerp(map.get("GL_Item_Amount")))
                        - Double.parseDouble(convertNullToZerp(map.get("GL_Item_Amount_Balance")));
                // An amount equal to what was paid is allowed: with 300 paid, 300 passes and
                // 299.99 is refused. The first refused row ends the submit and nothing is sent.
                if (newAmount < paid) {
                    Utils.showToast(getActivity(), getTextDesk(map.get("GL_Item_Name"))
                            + ": the amount cannot be less than the " + Utils.dFormatter.format(paid) + " already paid");
                    return;
                }
                JSONObject item = new JSONObject();
                // Integer.parseInt throws on a missing or non-numeric identifier; the outer catch
                // then shows the enter-amount toast and nothing is sent.
                item.put("GL_Item_Identifier", Integer.parseInt(map.get("GL_Item_Identifier")));
                item.put("General_Ledger_Identifier", Integer.parseInt(map.get("General_Ledger_Identifier")));
                item.put("GL_Item_Name", map.get("GL_Item_Name"));
                item.put("GL_Item_Amount", newAmount);
                item.put("GL_Item_Description", getText(map.get("GL_Item_Description")));
                item.put("School_Invoice_Item_Identifier", getIntValue(map.get("School_Invoice_Item_Identifier")));
                items.put(item);
            }
            if (items.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.select) + " " + getString(R.string.update_bill_item));
                return;
            }
            JSONObject body = new JSONObject();
            body.put("Updated_By", pref.getName());
            body.put("GL_Items", items);
            body.put("Activity_Log_Data",
                    userActivityLog(pref.getUserId(), "Financial Management", "Update Bill Item"));

            // Blocks a second send while one is in flight; both callbacks clear it.
            if (isCalling) return;
            // Set only after every row has passed its checks, so a repeated tap during a request
            // runs the checks again and then stops at the guard above.
            isCalling = true;
            Map<String, String> params = new HashMap<>();
            params.put("url", Constant.URL + "transaction/bill_line_item");
            params.put("body", body.toString());
            // Sends a PUT with the url and JSON body in params; the reply arrives in one of the
            // two callbacks below.
            new ParseController(getActivity(), ParseController.HttpMethod.PUT, params, true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String result) {
                            isCalling = false;
                            try {
                                JSONObject object = new JSONObject(result);
                                // Only a status of ok, in any letter case, counts as success; any
                                // other reply, and a reply that is not JSON, goes to
                                // displayMessage.
                                if (object.optString("status").equalsIgnoreCase("ok")) {
                                    displaySuccessAlert(result);
                                    // Back to the report, which shows the new amounts when run again.
                                    getActivity().getSupportFragmentManager().popBackStack();
                                } else {
                                    displayMessage(result);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                displayMessage(result);
                            }
                        }

                        @Override
                        public void onFailed(String result) {
                            isCalling = false;
                            displayErrorAlert(result);
                        }
                    });
        } catch (Exception e) {
            // A JSON or number-parsing error in the rows lands here before isCalling is set, shows
            // the enter-amount toast and sends nothing.
            e.printStackTrace();
            Utils.showToast(getActivity(), getString(R.string.enter_amountall));
        }
    }
}
