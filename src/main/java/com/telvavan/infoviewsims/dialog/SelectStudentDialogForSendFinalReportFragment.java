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
import com.telvavan.infoviewsims.fragment.report.finalreport.SendFinalReportFragment;


import java.util.ArrayList;
import java.util.HashMap;

/**
 * Student selection for sending final reports. The rows are SendFinalReportFragment.listofStudents
 * (the caller's loaded classroom; "ischecked" is written back into it) and strClassName is the
 * title. Done hands back "chkall" (every student ticked), "selectedstudent" and
 * "unselectedstudent" (Student_Identifier values joined with ",").
 */
public class SelectStudentDialogForSendFinalReportFragment extends BaseDialogFragment {

    public static String strClassName = "";

    private CheckBox chkSelectAll;
    private LinearLayout llayout;

    public static DialogFragment newInstance() {
        SelectStudentDialogForSendFinalReportFragment frag = new SelectStudentDialogForSendFinalReportFragment();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.selectmultipledialog, container, false);
        chkSelectAll = view.findViewById(R.id.chkselectall);
        llayout = view.findViewById(R.id.llayout);
        ((TextView) view.findViewById(R.id.tvtitle)).setText(getText(strClassName));
        Bundle args = getArguments();
        if (args != null && args.getBoolean("selectall1", false) && savedInstanceState == null) {
            for (HashMap<String, String> map : SendFinalReportFragment.listofStudents) {
                map.put("ischecked", "true");
            }
        }
        chkSelectAll.setOnClickListener(v -> {
            for (HashMap<String, String> map : SendFinalReportFragment.listofStudents) {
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
        for (int i = 0; i < SendFinalReportFragment.listofStudents.size(); i++) {
            final HashMap<String, String> map = SendFinalReportFragment.listofStudents.get(i);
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
        for (HashMap<String, String> map : SendFinalReportFragment.listofStudents) {
            if (!"true".equalsIgnoreCase(map.get("ischecked"))) {
                return false;
            }
        }
        return SendFinalReportFragment.listofStudents.size() > 0;
    }

    private void sendResult() {
        StringBuilder sbSelected = new StringBuilder(), sbUnselected = new StringBuilder();
        for (HashMap<String, String> map : SendFinalReportFragment.listofStudents) {
            StringBuilder sb = "true".equalsIgnoreCase(map.get("ischecked")) ? sbSelected : sbUnselected;
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(map.get("Student_Identifier"));
        }
        Intent intent = new Intent();
        intent.putExtra("chkall", isAllChecked());
        intent.putExtra("selectedstudent", sbSelected.toString());
        intent.putExtra("unselectedstudent", sbUnselected.toString());
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
        dismiss();
    }
}
