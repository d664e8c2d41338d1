/*
 * Lists the payments made against one bill and lets the user open any one of them. onCreateView
 * reads the bill row from the "map" argument, shows the bill's description and original amount,
 * and then calls getPayments. That method sends a GET to transaction/payment_history and, in its
 * callback, builds one tappable row per payment in llitems. Tapping a row calls showPayment, which
 * closes this dialog and shows PaymentHistoryDialogFragment under the tag "dialog", handing it the
 * payment through that class's static hashMap. The inflater and llitems are kept in fields because
 * the network callback uses them after onCreateView has returned.
 */
package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Payment history of one paid bill, opened from BillDetailsFragment's Update on a paid bill.
 * Arguments: "map" (the bill row: General_Ledger_Identifier, Student_Identifier, Name ...) and
 * "type". The bill's payments come from transaction/payment_history; tapping one opens
 * PaymentHistoryDialogFragment with that payment, where it can be reviewed and edited.
 */
public class StudentFinancialHistoryFragment extends BaseDialogFragment {

    /**
     * The container for the payment rows. It is filled only when the payment_history response
     * arrives.
     */
    private LinearLayout llitems;
    /**
     * Kept from onCreateView so that the asynchronous onSuccess can inflate rows later.
     */
    private LayoutInflater inflater;
    /**
     * Supplies the school id for the request URL.
     */
    private UserPreference pref;

    public static StudentFinancialHistoryFragment newInstance() {
        StudentFinancialHistoryFragment frag = new StudentFinancialHistoryFragment();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Stored before anything else because getPayments' callback inflates rows with it.
        this.inflater = inflater;
        pref = new UserPreference(getActivity());
        View view = inflater.inflate(R.layout.detailsdialog, container, false);
        llitems = view.findViewById(R.id.llitemsrevenue);
        view.findViewById(R.id.btnclose).setOnClickListener(v -> dismiss());

        // Without the bill row there is nothing to load, so the dialog closes at once. A view is
        // still returned because onCreateView must return one.
        Bundle args = getArguments();
        if (args == null || args.getSerializable("map") == null) {
            dismiss();
            return view;
        }
        HashMap<String, String> hashMap = (HashMap<String, String>) args.getSerializable("map");
        ((TextView) view.findViewById(R.id.tvtitle)).setText(getTextDesk(hashMap.get("Name")));
        TextView tvMessage = view.findViewById(R.id.tvmessage);
        tvMessage.setVisibility(View.VISIBLE);
        // Two lines, for example Transaction_Description "Tuition" with "$" and Original_Amount
        // "500" gives "Tuition" followed by "$ 500".
        tvMessage.setText(getTextDesk(hashMap.get("Transaction_Description")) + "\n"
                + getText(hashMap.get("Currency_Short_Symbol")) + " " + getText(hashMap.get("Original_Amount")));

        // The ledger identifier picks the bill and the student identifier picks the account. Both
        // go into the query.
        getPayments(hashMap.get("General_Ledger_Identifier"), hashMap.get("Student_Identifier"));
        return view;
    }

    private void getPayments(String glId, String studentId) {
        HashMap<String, String> params = new HashMap<>();
        // All three filters travel as query parameters of a single GET.
        params.put("url", Constant.URL + "transaction/payment_history?school_id=" + pref.getSchoolId()
                + "&student_id=" + getText(studentId) + "&GL_id=" + getText(glId));
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                // The response can arrive after the dialog is gone. Without this check, getString
                // and getActivity would fail on a detached fragment.
                if (!isAdded()) {
                    return;
                }
                // Clears earlier rows so that a repeated response does not duplicate the list.
                llitems.removeAllViews();
                try {
                    JSONObject object = new JSONObject(result);
                    // A response with a "message" key or with no "Students" array is treated as
                    // having no payments, and only a toast is shown.
                    if (object.has("message") || !object.has("Students")) {
                        Utils.showToast(getActivity(), getString(R.string.fail_record));
                        return;
                    }
                    // The payments arrive under the "Students" key.
                    JSONArray jsonArray = object.getJSONArray("Students");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject payment = jsonArray.getJSONObject(i);
                        final HashMap<String, String> map = new HashMap<>();
                        // Every field of the payment is copied as a string, so the map handed to
                        // the next dialog carries all of them, not only the ones shown here.
                        Iterator<String> keys = payment.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            map.put(key, payment.optString(key));
                        }
                        // For example, a row reads "<date>: " followed by "$ 200  Cash", built
                        // from Created_Datetime, the currency symbol, Amount and Payment_Mode.
                        View row = inflater.inflate(R.layout.rowrevenuedialog, llitems, false);
                        ((TextView) row.findViewById(R.id.tv1)).setText(Utils.getDateForAPP(map.get("Created_Datetime")) + ": ");
                        ((TextView) row.findViewById(R.id.tvinfo)).setText(getText(map.get("Currency_Short_Symbol")) + " "
                                + getText(map.get("Amount")) + "  " + getTextDesk(map.get("Payment_Mode")));
                        // The map is final and created per iteration, so each row opens its own
                        // payment.
                        row.setOnClickListener(v -> showPayment(map));
                        llitems.addView(row);
                    }
                } catch (Exception e) {
                    // A response that is not the expected JSON is shown to the user as an error,
                    // with the raw text.
                    e.printStackTrace();
                    displayErrorAlert(result);
                }
            }

            @Override
            public void onFailed(String error) {
                displayErrorAlert(error);
            }
        });
    }

    private void showPayment(HashMap<String, String> map) {
        // Closes this list first, so that only the payment dialog stays on screen.
        dismiss();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Any fragment already shown under "dialog" is removed in the same transaction, so two
        // dialogs never stack under that tag.
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // The payment is handed over through the static field before show, so it is in place when
        // the new dialog builds its view.
        PaymentHistoryDialogFragment.hashMap = map;
        PaymentHistoryDialogFragment.newInstance().show(ft, "dialog");
    }
}
