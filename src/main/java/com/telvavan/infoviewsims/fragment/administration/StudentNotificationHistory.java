/*
 * Loads the outbound message history of one student and draws it as tappable rows with a total
 * count. The select button opens StudentSearchDialogFragment with this fragment as target and
 * request code 1; onActivityResult stores the chosen id and name and loads at once, while the
 * submit button reloads with the current date fields. getHistory validates, builds the URL, clears
 * the previous result and sends the GET; onSuccess fills listOfData and setData draws it.
 * studentId is the shared state: while it is 0, nothing is requested.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.content.Intent;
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
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.StudentSearchDialogFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SMS and e-mail notifications sent about one student. The student is picked with the
 * student search dialog; an optional date range (both dates or neither) narrows the list. Tapping
 * a row shows the message text.
 */
public class StudentNotificationHistory extends BaseFragment {
    private ArrayList<HashMap<String, String>> listOfData = new ArrayList<>();
    private LinearLayout llayout;
    private TextView tvStudentName, tvTotal;
    private EditText etStartDate, etEndDate;
    /**
     * 0 means no student chosen yet; getHistory shows a toast and stops while it is 0.
     */
    private int studentId = 0;
    private UserPreference pref;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.studentnotificationhistory, container, false);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.student_notification_history));
        llayout = view.findViewById(R.id.llayout);
        tvStudentName = view.findViewById(R.id.tvstudentname);
        tvTotal = view.findViewById(R.id.tvtotal);
        etStartDate = view.findViewById(R.id.etstartdate);
        etEndDate = view.findViewById(R.id.etenddate);
        setDatePicker(etStartDate, (ImageView) view.findViewById(R.id.imgstartdate));
        setDatePicker(etEndDate, (ImageView) view.findViewById(R.id.imgenddate));

        view.findViewById(R.id.btnselectstudent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any earlier dialog tagged "dialog" is removed in the same transaction, so a
                // second tap does not stack two search dialogs.
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                // Adding the transaction to the back stack lets the back key close the dialog
                // instead of leaving this screen.
                ft.addToBackStack(null);
                DialogFragment dialogFragment = StudentSearchDialogFragment.newInstance();
                // Request code 1 is the value onActivityResult checks before reading the student
                // extras.
                dialogFragment.setTargetFragment(StudentNotificationHistory.this, 1);
                dialogFragment.show(ft, "dialog");
            }
        });
        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHistory();
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null intent is ignored; resultCode is not checked, so any non-null result with request
        // code 1 replaces the chosen student.
        if (requestCode == 1 && data != null) {
            // A result without "studentid" yields 0, which getHistory then treats as no student
            // chosen.
            studentId = data.getIntExtra("studentid", 0);
            tvStudentName.setText(data.getStringExtra("studentname"));
            // Picking a student loads right away, using whatever dates are in the fields at that
            // moment.
            getHistory();
        }
    }

    private void getHistory() {
        if (studentId == 0) {
            Utils.showToast(getActivity(), getString(R.string.selectstudent));
            return;
        }
        String url = Constant.URL + "school/outbound_message_report?school_id=" + pref.getSchoolId() + "&student_id=" + studentId;
        String strStartDate = etStartDate.getText().toString().trim();
        String strEndDate = etEndDate.getText().toString().trim();
        // As soon as either field has text, both are checked by chkUIDateIsValid and a range is
        // added; with both empty no date filter is sent.
        if (strStartDate.length() > 0 || strEndDate.length() > 0) {
            if (!Utils.chkUIDateIsValid(strStartDate) || !Utils.chkUIDateIsValid(strEndDate)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                return;
            }
            try {
                SimpleDateFormat simpleFormat = new SimpleDateFormat("dd/MM/yyyy");
                // A start date later than the end date, for example one day after it, stops here
                // with a toast.
                if (simpleFormat.parse(strStartDate).compareTo(simpleFormat.parse(strEndDate)) > 0) {
                    Utils.showToast(getActivity(), getString(R.string.dateerror));
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Dates are typed as dd/MM/yyyy and converted by sendDateToApi before going into the
            // query string.
            url += "&date_from=" + Utils.sendDateToApi(strStartDate) + "&date_to=" + Utils.sendDateToApi(strEndDate);
        }
        // Cleared before the request, so a failed or empty search leaves no rows from the previous
        // student on screen.
        listOfData.clear();
        llayout.removeAllViews();
        tvTotal.setText("");
        HashMap<String, String> param = new HashMap<>();
        param.put("url", url);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, param, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray array = new JSONArray(result);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        // Every field is read with getString, so one record missing a field
                        // throws; the raw response is then shown and nothing is drawn, even for
                        // records parsed before it.
                        map.put("Transaction_Type", obj.getString("Transaction_Type"));
                        map.put("Message_Channel", obj.getString("Message_Channel"));
                        map.put("Date_Created", obj.getString("Date_Created"));
                        map.put("Receiver", obj.getString("Receiver"));
                        map.put("Message_Detail", obj.getString("Message_Detail"));
                        map.put("Notification_Status", obj.getString("Notification_Status"));
                        listOfData.add(map);
                    }
                    if (listOfData.size() > 0)
                        setData();
                    else
                        Utils.showToast(getActivity(), getString(R.string.fail_record));
                } catch (Exception e) {
                    displayErrorAlert(result);
                }
            }

            @Override
            public void onFailed(String result) {
                displayErrorAlert(result);
            }
        });
    }

    private void setData() {
        llayout.removeAllViews();
        LayoutInflater minflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfData.size(); i++) {
            final View view = minflater.inflate(R.layout.rowstudentnotificationhistory, llayout, false);
            HashMap<String, String> map = listOfData.get(i);
            // The index lets the click handler find this row's map in listOfData.
            view.setTag(i);
            ((TextView) view.findViewById(R.id.tvdate)).setText(Utils.getDateForAPP(map.get("Date_Created")));
            ((TextView) view.findViewById(R.id.tvtype)).setText(getText(map.get("Transaction_Type")));
            ((TextView) view.findViewById(R.id.tvchannel)).setText(getText(map.get("Message_Channel")));
            ((TextView) view.findViewById(R.id.tvreceive)).setText(getText(map.get("Receiver")));
            ((TextView) view.findViewById(R.id.tvstatus)).setText(getText(map.get("Notification_Status")));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Message_Detail is not shown in the row; it only appears here, in an alert
                    // titled with the row's Transaction_Type.
                    HashMap<String, String> row = listOfData.get((int) view.getTag());
                    Utils.showAlert(getActivity(), getText(row.get("Transaction_Type")), getText(row.get("Message_Detail")));
                }
            });
            llayout.addView(view);
        }
        // The total is the number of records drawn, written after the loop.
        tvTotal.setText(getString(R.string.total) + ": " + listOfData.size());
    }
}
