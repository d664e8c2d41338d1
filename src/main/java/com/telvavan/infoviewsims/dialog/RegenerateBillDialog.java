/*
 * Shows the static hashMap row in detailsdialog and lets the user ask the server to produce that
 * row's PDF again. The caller must assign hashMap before show(). onCreateView reads it for the
 * title, the rows and the PDF link, and regenerate reads it again at tap time, so replacing it
 * while the dialog is open changes what is sent. onCreateView also creates pref, which regenerate
 * needs for the user id in the activity log.
 */
package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * One bill or receipt row of RegenerateBills, from hashMap: its details, the current PDF when
 * Bill_Payment_Receipt_S3_URL is set, and Regenerate, which sends this one row to
 * resend_bill_receipt with the same body RegenerateBills sends for its selection.
 */
public class RegenerateBillDialog extends BaseDialogFragment {

    /**
     * The row to show and regenerate, shared by every instance; keys read include Name,
     * Classroom_Name, Amount, Currency_Short_Symbol, Trasaction_Type, Status, Created_Datetime,
     * General_Ledger_Identifier and Related_Transaction_To.
     */
    public static HashMap<String, String> hashMap;

    private UserPreference pref;

    public static RegenerateBillDialog newInstance() {
        RegenerateBillDialog frag = new RegenerateBillDialog();
        // The style is set before the dialog is shown, so its window has no title bar.
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        pref = new UserPreference(getActivity());
        View view = inflater.inflate(R.layout.detailsdialog, container, false);
        ((TextView) view.findViewById(R.id.tvtitle)).setText(getTextDesk(hashMap.get("Name")));

        LinearLayout llitems = view.findViewById(R.id.llitemsrevenue);
        addFilledRow(inflater, llitems, "Classroom", hashMap.get("Classroom_Name"));
        // Symbol and amount are joined with one space and the amount is shown as stored,
        // unformatted: "$" and "150.5" give "$ 150.5".
        addFilledRow(inflater, llitems, "Amount", getText(hashMap.get("Currency_Short_Symbol")) + " " + getText(hashMap.get("Amount")));
        addFilledRow(inflater, llitems, "Transaction Type", hashMap.get("Trasaction_Type"));
        addFilledRow(inflater, llitems, "Description", hashMap.get("Transaction_Description"));
        addFilledRow(inflater, llitems, "Status", hashMap.get("Status"));
        addFilledRow(inflater, llitems, "Date", Utils.getDateForAPP(hashMap.get("Created_Datetime")));

        showPdfLink(view, hashMap.get("Bill_Payment_Receipt_S3_URL"));

        view.findViewById(R.id.btnclose).setOnClickListener(v -> dismiss());
        // The layout's update button is reused here, relabelled Regenerate and made visible.
        Button btnRegenerate = view.findViewById(R.id.btnupdate);
        btnRegenerate.setText("Regenerate");
        btnRegenerate.setVisibility(View.VISIBLE);
        btnRegenerate.setOnClickListener(v -> regenerate());
        return view;
    }

    private void regenerate() {
        try {
            // The body holds one top-level Trasaction_Type and an Items array containing only this
            // row, so each tap regenerates one bill or receipt, sent with Notification_Type None.
            JSONObject model = new JSONObject();
            model.put("Trasaction_Type", hashMap.get("Trasaction_Type"));
            JSONArray array = new JSONArray();
            JSONObject itemObject = new JSONObject();
            itemObject.put("General_Ledger_Identifier", hashMap.get("General_Ledger_Identifier"));
            itemObject.put("Notification_Type", "None");
            itemObject.put("Status", hashMap.get("Status"));
            // Related_Transaction_To is added only for a Student Bill Payment, in any letter case;
            // other types send the item without that key.
            if (getText(hashMap.get("Trasaction_Type")).equalsIgnoreCase("Student Bill Payment"))
                itemObject.put("Related_Transaction_To", hashMap.get("Related_Transaction_To"));
            array.put(itemObject);
            model.put("Items", array);
            model.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Financial Management", "Regenerate Financial Notification"));

            HashMap<String, String> params = new HashMap<>();
            params.put("url", Constant.URL + "resend_bill_receipt");
            params.put("body", model.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject object = new JSONObject(result);
                        // The server's confirmation text for sent receipts is replaced by a
                        // shorter message. Any other message is shown as received, and a reply
                        // that is not JSON with a message is shown raw by the catch.
                        if (object.getString("message").equalsIgnoreCase("Student Bill receipt(s) sent."))
                            displaySuccessAlert("Bill/Receipt Pdf Generated Successfully");
                        else
                            displaySuccessAlert(object.getString("message"));
                    } catch (Exception e) {
                        displaySuccessAlert(result);
                        e.printStackTrace();
                    }
                    // The dialog closes after any reply that reaches onSuccess. On failure it
                    // stays open, so Regenerate can be tapped again.
                    dismiss();
                }

                @Override
                public void onFailed(String error) {
                    displayErrorAlert(error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
