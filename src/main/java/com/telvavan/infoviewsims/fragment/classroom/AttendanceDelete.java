package com.telvavan.infoviewsims.fragment.classroom;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the attendance records handed over by AttendanceReviewFragment or AttendanceBySubjectReview
 * with a checkbox each, and deletes the checked ones after confirmation.
 */
public class AttendanceDelete extends BaseFragment {

    /**
     * Set by the review screens before this screen is committed. Each map holds Name, Date,
     * Attendance, Attendance_Identifier, Teacher and isChecked ("true"/"false").
     */
    public static ArrayList<HashMap<String, String>> listOfDeleteAttendance = new ArrayList<>();

    private LinearLayout llAttendance;
    private CheckBox chkSelectAll;
    private UserPreference pref;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.attendancedelete, container, false);
        pref = new UserPreference(getActivity());
        llAttendance = (LinearLayout) view.findViewById(R.id.llattendance);
        chkSelectAll = (CheckBox) view.findViewById(R.id.chkselectall);
        setTitle(getString(R.string.remove) + " " + getString(R.string.attendance));

        chkSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                for (HashMap<String, String> map : listOfDeleteAttendance) {
                    map.put("isChecked", String.valueOf(isChecked));
                }
                setData();
            }
        });

        view.findViewById(R.id.btndelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });

        setData();
        return view;
    }

    /**
     * One row per record. Each row's checkbox writes isChecked back into its map.
     */
    private void setData() {
        llAttendance.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfDeleteAttendance.size(); i++) {
            final HashMap<String, String> map = listOfDeleteAttendance.get(i);
            View row = inflater.inflate(R.layout.rowattendancedelete, llAttendance, false);
            TextView tvName = (TextView) row.findViewById(R.id.tvname);
            TextView tvDate = (TextView) row.findViewById(R.id.tvdate);
            TextView tvAttendance = (TextView) row.findViewById(R.id.tvattendance);
            TextView tvTeacher = (TextView) row.findViewById(R.id.tvteacher);
            CheckBox chkAttendance = (CheckBox) row.findViewById(R.id.chkattendance);

            tvName.setText(map.get("Name"));
            tvDate.setText(Utils.getDateForAPP(map.get("Date")));
            tvAttendance.setText(getText(map.get("Attendance")));
            tvTeacher.setText(map.get("Teacher"));
            chkAttendance.setChecked("true".equalsIgnoreCase(map.get("isChecked")));
            chkAttendance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    map.put("isChecked", String.valueOf(isChecked));
                }
            });
            llAttendance.addView(row);
        }
    }

    private void confirmDelete() {
        final ArrayList<String> listOfIds = new ArrayList<>();
        for (HashMap<String, String> map : listOfDeleteAttendance) {
            if ("true".equalsIgnoreCase(map.get("isChecked")))
                listOfIds.add(map.get("Attendance_Identifier"));
        }
        if (listOfIds.size() == 0) {
            Utils.showToast(getActivity(), getString(R.string.no_deleteattendance));
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.alert));
        builder.setMessage("You are about to delete the selected attendance record(s).\nAre you sure you want to delete these records?");
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                deleteAttendance(listOfIds);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Body sent as, for example, {"Attendance_Identifier":[12,15]}. Deleted rows are removed from
     * the list once the server answers.
     */
    private void deleteAttendance(final ArrayList<String> listOfIds) {
        try {
            JSONArray arrIds = new JSONArray();
            for (String id : listOfIds) {
                arrIds.put(Integer.valueOf(id));
            }
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("Attendance_Identifier", arrIds);

            Map<String, String> map = new HashMap<>();
            map.put("url", Constant.URL + "attendance?" + userActivityLogUrl(pref.getUserId(), "Classroom%20Management", "Delete%20Attendance"));
            map.put("body", jsonBody.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.DELETE, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    displaySuccessAlert(result);
                    if (isAdded()) {
                        Iterator<HashMap<String, String>> iterator = listOfDeleteAttendance.iterator();
                        while (iterator.hasNext()) {
                            if (listOfIds.contains(iterator.next().get("Attendance_Identifier")))
                                iterator.remove();
                        }
                        setData();
                    }
                }

                @Override
                public void onFailed(String result) {
                    displayErrorAlert(result);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
