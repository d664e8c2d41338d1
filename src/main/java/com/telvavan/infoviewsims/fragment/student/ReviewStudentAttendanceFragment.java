package com.telvavan.infoviewsims.fragment.student;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One student's attendance over a date range: a count per attendance value and one row per
 * record. Opened from the student dashboard with the dashboard's arguments (student_id, classid).
 */
public class ReviewStudentAttendanceFragment extends BaseFragment {

    private EditText etFromDate, etToDate;
    private LinearLayout llAttendance;
    private TextView tvSummary;
    private String mStudentID;
    private String mClassID;
    private ArrayList<HashMap<String, String>> listOfAttendance = new ArrayList<>();

    public static ReviewStudentAttendanceFragment getInstance(Bundle args) {
        ReviewStudentAttendanceFragment f = new ReviewStudentAttendanceFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.reviewstudentattendance, container, false);
        mContext = getActivity();
        Bundle bundle = getArguments();
        if (bundle != null) {
            mStudentID = bundle.getString("student_id");
            mClassID = bundle.getString("classid");
        }
        initUI(v);
        return v;
    }

    private void initUI(View v) {
        etFromDate = (EditText) v.findViewById(R.id.etstartdate);
        etToDate = (EditText) v.findViewById(R.id.etenddate);
        llAttendance = (LinearLayout) v.findViewById(R.id.llattendance);
        tvSummary = (TextView) v.findViewById(R.id.tvsummary);

        v.findViewById(R.id.imgstartdate).setOnClickListener(mShowDatePicker);
        v.findViewById(R.id.imgenddate).setOnClickListener(mShowDatePicker);
        v.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
        setTitle(getString(R.string.attendancereview));
    }

    private View.OnClickListener mShowDatePicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PastDatePickerDialog dialog = new PastDatePickerDialog();
            if (v.getId() == R.id.imgstartdate)
                dialog.setEditTextToDisplay(etFromDate);
            else
                dialog.setEditTextToDisplay(etToDate);
            dialog.show(getChildFragmentManager(), null);
        }
    };

    private void submit() {
        if (mStudentID == null || mStudentID.isEmpty()) {
            Utils.showToast(mContext, getString(R.string.error) + " " + getString(R.string.studentid));
            return;
        }
        String strFrom = etFromDate.getText().toString().trim();
        String strTo = etToDate.getText().toString().trim();
        if (strFrom.isEmpty()) {
            Utils.showToast(mContext, getString(R.string.enter) + " " + getString(R.string.start_date));
            return;
        }
        if (!Utils.chkUIDateIsValid(strFrom)) {
            Utils.showToast(mContext, getString(R.string.datevaliderror));
            return;
        }
        if (strTo.isEmpty()) {
            Utils.showToast(mContext, getString(R.string.enter) + " " + getString(R.string.end_date));
            return;
        }
        if (!Utils.chkUIDateIsValid(strTo)) {
            Utils.showToast(mContext, getString(R.string.datevaliderror));
            return;
        }
        if (Utils.isEndDateBefore(strFrom, strTo)) {
            Utils.showToast(mContext, getString(R.string.dateerror));
            return;
        }

        // Rows and counts from an earlier search are cleared before the request.
        llAttendance.removeAllViews();
        tvSummary.setText("");
        listOfAttendance.clear();

        Map<String, String> data = new HashMap<>();
        data.put("url", Constant.URL + "attendance?class_id=" + mClassID + "&student_id=" + mStudentID
                + "&date_from=" + Utils.sendDateToApi(strFrom) + "&date_to=" + Utils.sendDateToApi(strTo));
        new ParseController(getActivity(), ParseController.HttpMethod.GET, data, true,
                getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                if (!isAdded())
                    return;
                try {
                    JSONArray array = new JSONArray(result);
                    listOfAttendance.clear();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("Attendance_Datetime", item.getString("Attendance_Datetime"));
                        map.put("Attendance_Value", item.getString("Attendance_Value"));
                        map.put("Course_Name", item.optString("Course_Name"));
                        map.put("Commnt", item.optString("Commnt"));
                        listOfAttendance.add(map);
                    }
                    if (listOfAttendance.size() > 0)
                        setData();
                    else
                        Utils.showToast(getActivity(), getString(R.string.fail_record));
                } catch (Exception e) {
                    e.printStackTrace();
                    displayMessage(result);
                }
            }

            @Override
            public void onFailed(String result) {
                displayErrorAlert(result);
            }
        });
    }

    /**
     * Counts keep the order in which values first appear, e.g. "Present: 18   Absent: 2".
     */
    private void setData() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (HashMap<String, String> item : listOfAttendance) {
            View row = inflater.inflate(R.layout.rowreviewstudentattendance, llAttendance, false);
            ((TextView) row.findViewById(R.id.tvdate)).setText(Utils.getDateForAPP(item.get("Attendance_Datetime")));
            ((TextView) row.findViewById(R.id.tvsubject)).setText(getText(item.get("Course_Name")));
            ((TextView) row.findViewById(R.id.tvattendance)).setText(item.get("Attendance_Value"));
            ((TextView) row.findViewById(R.id.tvcomment)).setText(getText(item.get("Commnt")));
            llAttendance.addView(row);

            String value = item.get("Attendance_Value");
            counts.put(value, counts.containsKey(value) ? counts.get(value) + 1 : 1);
        }
        StringBuilder summary = new StringBuilder();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (summary.length() > 0)
                summary.append("   ");
            summary.append(entry.getKey()).append(": ").append(entry.getValue());
        }
        tvSummary.setText(summary.toString());
    }
}
