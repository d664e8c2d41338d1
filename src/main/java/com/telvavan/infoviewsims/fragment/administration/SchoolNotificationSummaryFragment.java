/*
 * Summarises outbound notifications for a date range. On submit, getSummary checks both dates and
 * their order, then GETs the message log for the range. setSummary tallies the returned rows per
 * Transaction_Type, adds one row view for each type and writes a totals line. The figures are
 * counted here, from the log rows. llayout and tvTotal are cleared before each request, so a new
 * range never shows the old figures.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Summary of the school's outbound notifications between two dates: one line per message type
 * with the SMS sent, the SMS not sent and the e-mails, and the totals. It reads the same message
 * log as the school notification report and counts it the same way: an SMS is sent when its
 * status is "no error" (any case), every e-mail row counts as sent.
 */
public class SchoolNotificationSummaryFragment extends BaseFragment {
    private EditText etStartDate, etEndDate;
    private LinearLayout llayout;
    private TextView tvTotal;
    private UserPreference pref;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.schoolnotificationsummary, container, false);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.schoolnotificationsummary));
        etStartDate = view.findViewById(R.id.etstartdate);
        etEndDate = view.findViewById(R.id.etenddate);
        llayout = view.findViewById(R.id.llayout);
        tvTotal = view.findViewById(R.id.tvtotal);
        setDatePicker(etStartDate, (ImageView) view.findViewById(R.id.imgstartdate));
        setDatePicker(etEndDate, (ImageView) view.findViewById(R.id.imgenddate));
        // Opens on today's messages.
        etStartDate.setText(Utils.getCurrentDateUI());
        etEndDate.setText(Utils.getCurrentDateUI());
        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSummary();
            }
        });
        return view;
    }

    private void getSummary() {
        String strStartDate = etStartDate.getText().toString().trim();
        String strEndDate = etEndDate.getText().toString().trim();
        // The start date is checked first, and focus moves to whichever field failed.
        if (!Utils.chkUIDateIsValid(strStartDate)) {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            etStartDate.requestFocus();
            return;
        }
        if (!Utils.chkUIDateIsValid(strEndDate)) {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            etEndDate.requestFocus();
            return;
        }
        try {
            // The pattern is dd/MM/yyyy. If either date fails to parse, the exception is only
            // printed and the request below still runs.
            SimpleDateFormat simpleFormat = new SimpleDateFormat("dd/MM/yyyy");
            // Equal dates pass, so a one-day range is allowed. A start after the end stops with a
            // toast.
            if (simpleFormat.parse(strStartDate).compareTo(simpleFormat.parse(strEndDate)) > 0) {
                Utils.showToast(getActivity(), getString(R.string.dateerror));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        llayout.removeAllViews();
        tvTotal.setText("");
        java.util.HashMap<String, String> param = new java.util.HashMap<>();
        // Both bounds are converted with sendDateToApi before they go into the query string.
        param.put("url", Constant.URL + "school/outbound_message_report?school_id=" + pref.getSchoolId()
                + "&date_from=" + Utils.sendDateToApi(strStartDate) + "&date_to=" + Utils.sendDateToApi(strEndDate));
        new ParseController(getActivity(), ParseController.HttpMethod.GET, param, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    setSummary(new JSONArray(result));
                } catch (Exception e) {
                    // This catches a reply that is not an array, and also any exception thrown by
                    // setSummary, such as a row missing Transaction_Type. Counting finishes before
                    // any view is added, so such a failure leaves the list empty.
                    displayErrorAlert(result);
                }
            }

            @Override
            public void onFailed(String result) {
                displayErrorAlert(result);
            }
        });
    }

    private void setSummary(JSONArray array) throws Exception {
        // An empty range shows a toast. No rows are added and the total stays blank.
        if (array.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.fail_record));
            return;
        }
        // Per message type: [SMS sent, SMS not sent, e-mail], in order of first appearance.
        LinkedHashMap<String, int[]> summary = new LinkedHashMap<>();
        // These are totals across all types, kept beside the per-type arrays so the footer needs
        // no second pass.
        int smsSent = 0, smsNotSent = 0, email = 0;
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            // getString throws when a row lacks the field, which ends the whole summary in the
            // caller's catch.
            String type = getText(obj.getString("Transaction_Type"));
            String channel = getText(obj.getString("Message_Channel"));
            int[] counts = summary.get(type);
            if (counts == null) {
                counts = new int[3];
                summary.put(type, counts);
            }
            // The channel is compared case-insensitively. A row on any other channel still creates
            // its type entry but adds to no count, so a type seen only there shows 0, 0, 0.
            if (channel.equalsIgnoreCase("sms")) {
                // Any status other than "no error", including an empty one, counts as not sent.
                if (getText(obj.getString("Notification_Status")).equalsIgnoreCase("no error")) {
                    counts[0]++;
                    smsSent++;
                } else {
                    counts[1]++;
                    smsNotSent++;
                }
            } else if (channel.equalsIgnoreCase("email")) {
                counts[2]++;
                email++;
            }
        }
        LayoutInflater minflater = LayoutInflater.from(getActivity());
        // Rows follow the order in which each type first appeared in the reply, as kept by the
        // LinkedHashMap.
        for (String type : new ArrayList<>(summary.keySet())) {
            int[] counts = summary.get(type);
            View view = minflater.inflate(R.layout.rowschoolnotificationsummary, llayout, false);
            ((TextView) view.findViewById(R.id.tvtype)).setText(type);
            ((TextView) view.findViewById(R.id.tvsmssent)).setText(String.valueOf(counts[0]));
            ((TextView) view.findViewById(R.id.tvsmsnotsent)).setText(String.valueOf(counts[1]));
            ((TextView) view.findViewById(R.id.tvemail)).setText(String.valueOf(counts[2]));
            llayout.addView(view);
        }
        // For example, 7 sent, 2 not sent and 4 e-mails give the SMS label with "9 (7/2)",
        // followed by the e-mail label with "4".
        tvTotal.setText(getString(R.string.total_sms) + ": " + (smsSent + smsNotSent) + " (" + smsSent + "/" + smsNotSent + ")        "
                + getString(R.string.total_email) + ": " + email);
    }
}
