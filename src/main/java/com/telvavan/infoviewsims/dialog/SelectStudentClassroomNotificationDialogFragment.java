package com.telvavan.infoviewsims.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Student selection for a classroom (or student group) notification. The rows come in through
 * listofStudents (the caller's list; "ischecked" is written back into it). The title is
 * strGroupName when the caller set one, otherwise strClassName. Done hands back "selectedstudent"
 * (Student_Identifier values joined with ","), "selectednumber" and "chkall" (every student
 * ticked, which the caller sends as an "all" notification).
 */
public class SelectStudentClassroomNotificationDialogFragment extends BaseDialogFragment {

    public static ArrayList<HashMap<String, String>> listofStudents = new ArrayList<>();
    public static String strClassName = "";
    /**
     * Wins over strClassName. Cleared once read, because the caller sets it only when a group is
     * chosen.
     */
    public static String strGroupName = "";

    private CheckBox chkSelectAll;
    private LinearLayout llayout;

    public static DialogFragment newInstance() {
        SelectStudentClassroomNotificationDialogFragment frag = new SelectStudentClassroomNotificationDialogFragment();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.selectmultipledialog, container, false);
        chkSelectAll = view.findViewById(R.id.chkselectall);
        llayout = view.findViewById(R.id.llayout);
        String title = getText(strClassName);
        if (getText(strGroupName).trim().length() > 0) {
            title = strGroupName;
            strGroupName = "";
        }
        ((TextView) view.findViewById(R.id.tvtitle)).setText(title);
        Bundle args = getArguments();
        if (args != null && args.getBoolean("selectall1", false) && savedInstanceState == null) {
            for (HashMap<String, String> map : listofStudents) {
                map.put("ischecked", "true");
            }
        }
        chkSelectAll.setOnClickListener(v -> {
            for (HashMap<String, String> map : listofStudents) {
                map.put("ischecked", chkSelectAll.isChecked() ? "true" : "false");
            }
            setData();
        });
        view.findViewById(R.id.btncancel).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.btndone).setOnClickListener(v -> sendResult());
        setData();
        return view;
    }

    private void setData() {
        llayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listofStudents.size(); i++) {
            final HashMap<String, String> map = listofStudents.get(i);
            View row = inflater.inflate(R.layout.rowselectmultiple, llayout, false);
            final CheckBox chkItem = row.findViewById(R.id.chkitem);
            chkItem.setText(getLabel(map));
            chkItem.setChecked("true".equalsIgnoreCase(map.get("ischecked")));
            chkItem.setOnClickListener(v -> {
                map.put("ischecked", chkItem.isChecked() ? "true" : "false");
                chkSelectAll.setChecked(isAllChecked());
            });
            llayout.addView(row);
        }
        chkSelectAll.setChecked(isAllChecked());
    }

    private String getLabel(HashMap<String, String> map) {
        return getText(map.get("Frist_Name")) + " " + getText(map.get("Last_Name"));
    }

    private boolean isAllChecked() {
        for (HashMap<String, String> map : listofStudents) {
            if (!"true".equalsIgnoreCase(map.get("ischecked"))) {
                return false;
            }
        }
        return listofStudents.size() > 0;
    }

    private void sendResult() {
        StringBuilder sbId = new StringBuilder();
        int count = 0;
        for (HashMap<String, String> map : listofStudents) {
            if ("true".equalsIgnoreCase(map.get("ischecked"))) {
                if (count > 0) {
                    sbId.append(",");
                }
                sbId.append(map.get("Student_Identifier"));
                count++;
            }
        }
        Intent intent = new Intent();
        intent.putExtra("selectedstudent", sbId.toString());
        intent.putExtra("selectednumber", count);
        intent.putExtra("chkall", isAllChecked());
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
        dismiss();
    }
}
