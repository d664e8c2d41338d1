/*
 * Builds the whole dialog in onCreateView. It parses the excess from the arguments, turns the
 * cached billable items into listOfItems, and inflates one checkbox-and-amount row per item in
 * that same order. Each checkbox writes its state into its item's map, while the typed amount
 * stays in the row's EditText until Done. Done walks listOfItems by index, reads each ticked row's
 * amount, and posts a result only when every ticked amount is positive and their sum matches the
 * excess.
 */
package com.telvavan.infoviewsims.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Splits the excess of an overpaid bill over bill items. The arguments carry "amount" (the excess)
 * and "currency" (shown beside it). The items are the cached billable items, without the
 * "Advance Payment" item itself. The ticked items and their amounts, which must add up to the
 * excess, go to the target fragment as "invoiceIDs": a list of maps with invoiceID, invoiceName and
 * amount.
 */
public class SelectMultipleInvoiceItem extends BaseDialogFragment {

    /**
     * Item maps in row order, so index i here is child i of llayout; Done relies on this to find
     * each amount.
     */
    private final ArrayList<HashMap<String, String>> listOfItems = new ArrayList<>();
    /**
     * The excess to be split. It stays 0 when the "amount" argument is absent or will not parse.
     */
    private double advanceAmount = 0;

    public static DialogFragment newInstance(Bundle args) {
        SelectMultipleInvoiceItem frag = new SelectMultipleInvoiceItem();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        frag.setArguments(args);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.selectmultipleinvoiceitem, container, false);
        TextView tvAmount = view.findViewById(R.id.tvamount);
        LinearLayout llayout = view.findViewById(R.id.llayout);

        Bundle args = getArguments();
        String currency = "";
        if (args != null) {
            try {
                // Thousands separators are stripped before parsing, so "1,250.50" becomes 1250.5.
                advanceAmount = Double.parseDouble(convertNullToZero(args.getString("amount")).replace(",", ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
            currency = getText(args.getString("currency"));
        }
        tvAmount.setText("Advance Amount: " + currency + " " + String.format("%.2f", advanceAmount));

        // Cleared so that a second onCreateView on the same instance does not append every item
        // twice.
        listOfItems.clear();
        try {
            JSONArray jsonArray = new JSONArray(new UserPreference(getActivity()).getbillabeItemsCache());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                // The "Advance Payment" item is skipped in any letter case, so it never gets a
                // row.
                if (object.getString("School_Invoice_Item_Name").equalsIgnoreCase("Advance Payment")) {
                    continue;
                }
                HashMap<String, String> map = new HashMap<>();
                map.put("invoiceID", object.getString("School_Invoice_Item_Identifier"));
                map.put("invoiceName", object.getString("School_Invoice_Item_Name"));
                map.put("amount", "");
                map.put("ischecked", "false");
                listOfItems.add(map);
            }
        } catch (Exception e) {
            // A malformed cache, or an item missing either key, stops the loop; items read before
            // it keep their rows.
            e.printStackTrace();
        }

        for (final HashMap<String, String> map : listOfItems) {
            View row = inflater.inflate(R.layout.rowselectmultipleinvoiceitem, llayout, false);
            final CheckBox chkItem = row.findViewById(R.id.chkitem);
            final EditText etAmount = row.findViewById(R.id.etamount);
            chkItem.setText(map.get("invoiceName"));
            // The flag is written on every click, so the map matches the checkbox whenever Done
            // runs.
            chkItem.setOnClickListener(v -> map.put("ischecked", chkItem.isChecked() ? "true" : "false"));
            // The row's EditText is kept on the map's row view through its tag, read on Done.
            row.setTag(etAmount);
            llayout.addView(row);
        }

        view.findViewById(R.id.btncancel).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.btndone).setOnClickListener(v -> {
            ArrayList<HashMap<String, String>> listOfSelected = new ArrayList<>();
            double total = 0;
            for (int i = 0; i < listOfItems.size(); i++) {
                HashMap<String, String> map = listOfItems.get(i);
                if (!"true".equals(map.get("ischecked"))) {
                    continue;
                }
                // Child i matches item i because every item got exactly one row, and the rows were
                // added in list order.
                EditText etAmount = (EditText) llayout.getChildAt(i).getTag();
                String amount = etAmount.getText().toString().trim();
                double value;
                try {
                    value = Double.parseDouble(amount);
                } catch (Exception e) {
                    value = 0;
                }
                // A blank or non-numeric entry has become 0 and fails here along with negatives;
                // the first such ticked item stops Done and leaves the dialog open.
                if (value <= 0) {
                    Utils.showToast(getActivity(), "Enter an amount for " + map.get("invoiceName"));
                    return;
                }
                total += value;
                HashMap<String, String> selected = new HashMap<>();
                selected.put("invoiceID", map.get("invoiceID"));
                selected.put("invoiceName", map.get("invoiceName"));
                selected.put("amount", String.valueOf(value));
                listOfSelected.add(selected);
            }
            // This is checked after the loop, so an empty selection reports itself rather than a
            // sum mismatch.
            if (listOfSelected.size() == 0) {
                Utils.showToast(getActivity(), "Select at least one bill item");
                return;
            }
            // The 0.009 tolerance absorbs floating-point drift in the sum. For an excess of
            // 100.00, 60 + 40.004 passes (off by 0.004), but 60 + 40.01 is refused (off by 0.01).
            if (Math.abs(total - advanceAmount) > 0.009) {
                Utils.showToast(getActivity(), "The amounts must add up to " + String.format("%.2f", advanceAmount));
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("invoiceIDs", listOfSelected);
            // Without a target fragment the result is dropped, but the dialog still closes.
            if (getTargetFragment() != null) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            }
            dismiss();
        });
        return view;
    }
}
