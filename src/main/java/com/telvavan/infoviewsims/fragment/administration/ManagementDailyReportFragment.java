/*
 * Requests the management daily report for one day. The view starts with today's date and the
 * school e-mail stored in preferences. The submit button runs generateReport, which checks both
 * fields, builds a JSON body with the school and user identifiers and POSTs it to the management
 * daily report endpoint. The server's reply text goes to the success or error alert.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Requests the management daily report for one day. Like the other report generators the server
 * renders the report and e-mails it to the given address (the school's e-mail by default); the
 * screen only shows the server's message.
 */
public class ManagementDailyReportFragment extends BaseFragment {
    private EditText etDate, etEmail;
    private UserPreference pref;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.managementdailyreport, container, false);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.managementdailyreport));
        etDate = view.findViewById(R.id.etdate);
        etEmail = view.findViewById(R.id.etemail);
        setDatePicker(etDate, (ImageView) view.findViewById(R.id.imgdate));
        etDate.setText(Utils.getCurrentDateUI());
        etEmail.setText(getText(pref.getSchoolEmail()));
        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateReport();
            }
        });
        return view;
    }

    private void generateReport() {
        String strDate = etDate.getText().toString().trim();
        String strEmail = etEmail.getText().toString().trim();
        // The date is checked before the e-mail. If both are bad, only the date toast shows and no
        // request is sent.
        if (!Utils.chkUIDateIsValid(strDate)) {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            return;
        }
        if (!Utils.isValidEmail(strEmail)) {
            Utils.showToast(getActivity(), getString(R.string.invalid_email));
            return;
        }
        try {
            JSONObject obj = new JSONObject();
            // Integer.parseInt throws on a school id that is not numeric. The catch below then
            // only prints the trace, so the user gets neither a request nor a message.
            obj.put("School_Identifier", Integer.parseInt(pref.getSchoolId()));
            // The date is sent in the form sendDateToApi makes from the on-screen text, not as it
            // was typed.
            obj.put("Report_Date", Utils.sendDateToApi(strDate));
            obj.put("Recepient_Email", strEmail);
            obj.put("User_Identifier", pref.getUserId());
            // The activity log entry names the menu and screen; it is built from the same user id
            // as User_Identifier.
            obj.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Administration", "Management Daily Report"));
            HashMap<String, String> params = new HashMap<>();
            params.put("url", Constant.URL + "school/management_daily_report");
            params.put("body", obj.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    // The reply is handed to the alert as a raw string; nothing here parses it.
                    displaySuccessAlert(result);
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
