/*
 * Shows one student's attendance between two dates on top of StudentDateRangeReview, which
 * validates the dates, sends the request and hands each JSON record to parseRecord. Unlike the
 * grade screen, parseRecord requires Attendance_Datetime and Attendance_Value. If either is
 * missing, it throws a JSONException, which the base class catches and shows the raw answer
 * instead of rows. setData builds the rows and tallies each attendance value in one pass, then
 * joins the tallies into the summary line.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One student's attendance over a date range: a count per attendance value and one row per
 * record. Opened from the student dashboard with the dashboard's arguments (student_id, classid).
 */
public class ReviewStudentAttendanceFragment extends StudentDateRangeReview {

    /**
     * The base class reads student_id and classid from these arguments when the view is created.
     */
    public static ReviewStudentAttendanceFragment getInstance(Bundle args) {
        ReviewStudentAttendanceFragment f = new ReviewStudentAttendanceFragment();
        f.setArguments(args);
        return f;
    }

    public ReviewStudentAttendanceFragment() {
        // The base class inflates this layout, fills the llattendance container and sets the
        // attendancereview title.
        super(R.layout.reviewstudentattendance, R.id.llattendance, R.string.attendancereview);
    }

    @Override
    protected String getUrl(String apiFrom, String apiTo) {
        // The dates are already in the API's form; this endpoint takes date_from/date_to.
        return Constant.URL + "attendance?class_id=" + mClassID + "&student_id=" + mStudentID
                + "&date_from=" + apiFrom + "&date_to=" + apiTo;
    }

    @Override
    protected HashMap<String, String> parseRecord(JSONObject item) throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        // getString here, unlike optString below, makes a record without a date or value abort the
        // whole parse.
        map.put("Attendance_Datetime", item.getString("Attendance_Datetime"));
        map.put("Attendance_Value", item.getString("Attendance_Value"));
        map.put("Course_Name", item.optString("Course_Name"));
        map.put("Commnt", item.optString("Commnt"));
        return map;
    }

    /**
     * Counts keep the order in which values first appear, e.g. "Present: 18   Absent: 2".
     */
    @Override
    protected void setData() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (HashMap<String, String> item : listOfRecords) {
            View row = inflater.inflate(R.layout.rowreviewstudentattendance, llRecords, false);
            ((TextView) row.findViewById(R.id.tvdate)).setText(Utils.getDateForAPP(item.get("Attendance_Datetime")));
            ((TextView) row.findViewById(R.id.tvsubject)).setText(getText(item.get("Course_Name")));
            ((TextView) row.findViewById(R.id.tvattendance)).setText(item.get("Attendance_Value"));
            ((TextView) row.findViewById(R.id.tvcomment)).setText(getText(item.get("Commnt")));
            // Each row is added before its value is counted, so the summary matches exactly the
            // rows shown.
            llRecords.addView(row);

            String value = item.get("Attendance_Value");
            // Values are compared exactly, so "Present" and "present" are counted separately. For
            // example, Present, Absent, Present gives Present=1, then Absent=1, then Present=2,
            // and Present stays first in the map.
            counts.put(value, counts.containsKey(value) ? counts.get(value) + 1 : 1);
        }
        StringBuilder summary = new StringBuilder();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            // The three-space separator goes only between entries, so the line has no leading gap,
            // e.g. "Present: 2   Absent: 1".
            if (summary.length() > 0)
                summary.append("   ");
            summary.append(entry.getKey()).append(": ").append(entry.getValue());
        }
        // Without this line the summary would stay empty, because the base class cleared it before
        // the request.
        tvSummary.setText(summary.toString());
    }
}
