/*
 * Reads the bill row from the "map" argument, fills the header lines, and derives the amount paid
 * from the original amount and the amount still owed. It turns the pay button into Close and hides
 * the other actions. Last, getBillItems fetches the bill's line items and setBillItems adds one
 * rowbilldetails view per item. Both of these rely on listView, progressBar and strSymbol, which
 * onCreateView sets first.
 */
package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BillDetailsBeddebtsFragment : bill details for one row of the bad-debts report
 * (BadDebtsInvoicelReportFragment, request code 105). Like BillDetailsFragment it shows the
 * student, the bill's amounts, status and due date and loads the bill's charges, but a bad debt is
 * only looked at here: there is no pay, update or copy action. Sends no result back.
 */
public class BillDetailsBeddebtsFragment extends BaseDialogFragment {

    /**
     * The bill row received under the "map" argument. Keys read: Name, Classroom_Name,
     * General_Ledger_Identifier, Due_Date, Bill_Status, Original_Amount, Amount,
     * Transaction_Description, Created_By, Currency_Short_Symbol.
     */
    private HashMap<String, String> hashMap;
    /**
     * A plain LinearLayout: item rows are inflated and added straight into it, with no adapter.
     */
    private LinearLayout listView;
    /**
     * Visible only while the line items request is running.
     */
    private ProgressBar progressBar;
    /**
     * Read once from the row and put before every amount, the item rows' included; a missing
     * symbol gives "".
     */
    private String strSymbol;

    public static BillDetailsBeddebtsFragment newInstance() {
        BillDetailsBeddebtsFragment fragment = new BillDetailsBeddebtsFragment();
        // No title bar; the layout's tvname line heads the dialog.
        fragment.setStyle(STYLE_NO_TITLE, 0);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.billdetailsfragment, container, false);
        Bundle bundle = getArguments();
        // Without arguments, or without a "map" entry, this gives null and the dialog closes.
        hashMap = bundle == null ? null : (HashMap<String, String>) bundle.getSerializable("map");
        // Returning early skips getBillItems, which would otherwise read the
        // General_Ledger_Identifier of a null map.
        if (hashMap == null) {
            dismiss();
            return view;
        }
        progressBar = (ProgressBar) view.findViewById(R.id.pbar);
        listView = (LinearLayout) view.findViewById(R.id.lvdetails);
        strSymbol = getText(hashMap.get("Currency_Short_Symbol"));

        ((TextView) view.findViewById(R.id.tvname)).setText(getTextDesk(hashMap.get("Name")));
        ((TextView) view.findViewById(R.id.tvclassroom)).setText(getString(R.string.classroom) + ": "
                + getTextDesk(hashMap.get("Classroom_Name")));
        ((TextView) view.findViewById(R.id.tvGlId)).setText(getString(R.string.general_ledger_id) + ": "
                + getTextDesk(hashMap.get("General_Ledger_Identifier")));
        ((TextView) view.findViewById(R.id.tvduedate)).setText(getString(R.string.duedate) + ": "
                + getTextDesk(Utils.getFormatDateAPP(hashMap.get("Due_Date"))));
        ((TextView) view.findViewById(R.id.tvstatus)).setText(getString(R.string.status) + ": "
                + getTextDesk(hashMap.get("Bill_Status")));
        ((TextView) view.findViewById(R.id.tvdesc)).setText(getString(R.string.description) + ": "
                + getTextDesk(hashMap.get("Transaction_Description")));
        ((TextView) view.findViewById(R.id.tvcreatedby)).setText(getString(R.string.created_by) + ": "
                + getTextDesk(hashMap.get("Created_By")));

        // The original bill, what was paid against it and what is still owed, as BillDetailsFragment
        // shows them: paid is original minus owed.
        double owed = Double.valueOf(convertNullToZero(hashMap.get("Amount")));
        // Worked example: Amount "40" and Original_Amount "100" give original 100, paid 60 and
        // remaining 40.
        TextView tvOriginalAmount = (TextView) view.findViewById(R.id.tvoriginbill);
        TextView tvPaid = (TextView) view.findViewById(R.id.tvpaid);
        // When Original_Amount is blank, the paid line is hidden and the original line is never
        // made visible, so only the remaining amount is shown.
        if (getText(hashMap.get("Original_Amount")).trim().length() > 0) {
            double original = Double.valueOf(convertNullToZero(hashMap.get("Original_Amount")));
            tvOriginalAmount.setVisibility(View.VISIBLE);
            tvOriginalAmount.setText(getString(R.string.original_amout) + ": " + strSymbol + " " + Utils.dFormatter.format(original));
            tvPaid.setText(getString(R.string.amount_paid) + ": " + strSymbol + " " + Utils.dFormatter.format(original - owed));
        } else {
            tvPaid.setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.tvamount)).setText(getString(R.string.amount_remaining) + ": " + strSymbol + " "
                + Utils.dFormatter.format(owed));

        // View only: the single button closes, the bill actions of BillDetailsFragment are hidden.
        TextView btnClose = (TextView) view.findViewById(R.id.btnpaybill);
        // The layout's pay button is reused as the only action.
        btnClose.setText(getString(R.string.close));
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The cancel, edit and assign buttons are hidden, which leaves this dialog with no way to
        // change the bill.
        view.findViewById(R.id.btncancel).setVisibility(View.GONE);
        view.findViewById(R.id.btneditbill).setVisibility(View.GONE);
        view.findViewById(R.id.btnassignbill).setVisibility(View.GONE);
        // The image view also closes the dialog, the same as the Close button.
        view.findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Called last, after every field that setBillItems reads has been assigned.
        getBillItems();
        return view;
    }

    /**
     * Loads the charges of the bill (transaction/general_ledger_line_items) into the list below the
     * amounts.
     */
    private void getBillItems() {
        Map<String, String> requestMap = new HashMap<>();
        // The bill's General_Ledger_Identifier picks out which line items the server returns.
        requestMap.put("url", Constant.URL + "transaction/general_ledger_line_items?GL_id=" + hashMap.get("General_Ledger_Identifier"));
        progressBar.setVisibility(View.VISIBLE);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, requestMap, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                // Callbacks can arrive after the dialog is closed; the isAdded check keeps them
                // from touching its views.
                if (isAdded()) {
                    progressBar.setVisibility(View.GONE);
                    setBillItems(response);
                }
            }

            @Override
            public void onFailed(String reason) {
                if (isAdded()) {
                    progressBar.setVisibility(View.GONE);
                    displayErrorAlert(reason);
                }
            }
        });
    }

    private void setBillItems(String response) {
        // Clearing first means a second load replaces the rows instead of adding to them.
        listView.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        try {
            // The response must be a JSON array. Anything else throws, gets caught below, and
            // leaves the list empty.
            JSONArray array = new JSONArray(response);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                View row = inflater.inflate(R.layout.rowbilldetails, listView, false);
                ((TextView) row.findViewById(R.id.tvcharge)).setText(getTextDesk(object.optString("GL_Item_Name")));
                ((TextView) row.findViewById(R.id.tvamount)).setText(strSymbol + " "
                        + Utils.dFormatter.format(Double.valueOf(convertNullToZero(object.optString("GL_Item_Amount")))));
                ((TextView) row.findViewById(R.id.tvnotes)).setText(getTextDesk(object.optString("GL_Item_Description")));
                ((TextView) row.findViewById(R.id.tvstatus)).setText(getTextDesk(object.optString("Status")));
                listView.addView(row);
            }
        } catch (Exception e) {
            // A bad item stops the loop, but the rows added before it stay on screen.
            e.printStackTrace();
        }
    }
}
