package com.telvavan.infoviewsims.fragment.classroom;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.fragment.DeleteRecordsFragment;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the attendance records handed over by AttendanceReviewFragment or AttendanceBySubjectReview
 * with a checkbox each, and deletes the checked ones after confirmation.
 */
public class AttendanceDelete extends DeleteRecordsFragment {

    /**
     * Set by the review screens before this screen is committed. Each map holds Name, Date,
     * Attendance, Attendance_Identifier, Teacher and isChecked ("true"/"false").
     */
    public static ArrayList<HashMap<String, String>> listOfDeleteAttendance = new ArrayList<>();

    public AttendanceDelete() {
        super(R.layout.attendancedelete, R.id.llattendance, R.layout.rowattendancedelete, "isChecked",
                "Attendance_Identifier", "Attendance_Identifier", R.string.no_deleteattendance);
    }

    @Override
    protected ArrayList<HashMap<String, String>> getRecords() {
        return listOfDeleteAttendance;
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.remove) + " " + getString(R.string.attendance);
    }

    @Override
    protected CheckBox setRow(View row, HashMap<String, String> map) {
        ((TextView) row.findViewById(R.id.tvname)).setText(map.get("Name"));
        ((TextView) row.findViewById(R.id.tvdate)).setText(Utils.getDateForAPP(map.get("Date")));
        ((TextView) row.findViewById(R.id.tvattendance)).setText(getText(map.get("Attendance")));
        ((TextView) row.findViewById(R.id.tvteacher)).setText(map.get("Teacher"));
        return (CheckBox) row.findViewById(R.id.chkattendance);
    }

    @Override
    protected String getConfirmMessage(int count) {
        return "You are about to delete the selected attendance record(s).\nAre you sure you want to delete these records?";
    }

    /** Body sent as, for example, {"Attendance_Identifier":[12,15]}. */
    @Override
    protected String getDeleteUrl() {
        return Constant.URL + "attendance?" + userActivityLogUrl(pref.getUserId(), "Classroom%20Management", "Delete%20Attendance");
    }
}
