/*
 * Reads the billable-items cache from the preferences and inflates one tappable row per item in
 * cache order, skipping the "Advance Payment" entry. Each row's click listener captures that
 * item's id and name, sends them to the target fragment and closes the dialog. A tap on a row is
 * the only way to choose; Cancel closes without a result.
 */
package com.telvavan.infoviewsims.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picks the bill item an advance payment is applied to, from the cached billable items (the
 * "Advance Payment" item itself is left out). The item whose id equals invoiceID is marked as the
 * current choice. The pick goes to the target fragment as "invoiceID" and "invoiceName".
 */
public class SelectSingleInvoiceItem extends BaseDialogFragment {

    /**
     * The School_Invoice_Item_Identifier already chosen for the row, or null/empty. Set before
     * show().
     */
    public static String invoiceID;

    /**
     * The no-title style is set on the new instance, so the layout's own title text is the only
     * heading.
     */
    public static DialogFragment newInstance() {
        SelectSingleInvoiceItem frag = new SelectSingleInvoiceItem();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.selectsingledialog, container, false);
        ((TextView) view.findViewById(R.id.tvtitle)).setText("Select Bill Item");
        LinearLayout llayout = view.findViewById(R.id.llayout);
        UserPreference pref = new UserPreference(getActivity());

        try {
            // If the cache is not a JSON array, or an entry lacks either key, the loop stops and
            // only the rows built so far are shown.
            JSONArray jsonArray = new JSONArray(pref.getbillabeItemsCache());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                final String itemId = object.getString("School_Invoice_Item_Identifier");
                final String itemName = object.getString("School_Invoice_Item_Name");
                // Compared without regard to case, so the advance item gets no row in any
                // spelling.
                if (itemName.equalsIgnoreCase("Advance Payment")) {
                    continue;
                }
                View row = inflater.inflate(R.layout.rowselectsingle, llayout, false);
                TextView tvItem = row.findViewById(R.id.tvitem);
                tvItem.setText(itemName);
                // Because equals is called on the item id, a null invoiceID matches nothing and no
                // row is bolded.
                if (itemId.equals(invoiceID)) {
                    tvItem.setTypeface(null, android.graphics.Typeface.BOLD);
                }
                row.setOnClickListener(v -> {
                    Intent intent = new Intent();
                    intent.putExtra("invoiceID", itemId);
                    intent.putExtra("invoiceName", itemName);
                    // Without a target fragment the choice is lost, though the dialog still
                    // closes.
                    if (getTargetFragment() != null) {
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                    }
                    dismiss();
                });
                llayout.addView(row);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        view.findViewById(R.id.btncancel).setOnClickListener(v -> dismiss());
        return view;
    }
}
