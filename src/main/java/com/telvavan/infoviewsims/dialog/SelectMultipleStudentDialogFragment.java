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

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Multi-select list of students. The caller's rows come in through listofStudents and ticking a
 * row sets its "ischecked" flag in that same list. Done hands the ticked students to the target
 * fragment as JSON array strings: "studentid" (Student_Identifier values) and "studentname".
 */
public class SelectMultipleStudentDialogFragment extends BaseDialogFragment {

    /**
     * The caller's own list, set before show(). The "ischecked" flags are written back into it.
     */
    public static ArrayList<HashMap<String, String>> listofStudents = new ArrayList<>();

    private CheckBox chkSelectAll;
    private LinearLayout llayout;

    public static SelectMultipleStudentDialogFragment newInstance() {
        SelectMultipleStudentDialogFragment frag = new SelectMultipleStudentDialogFragment();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.selectmultipledialog, container, false);
        chkSelectAll = view.findViewById(R.id.chkselectall);
        llayout = view.findViewById(R.id.llayout);
        ((TextView) view.findViewById(R.id.tvtitle)).setText(getString(R.string.selectstudent));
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
        JSONArray arrId = new JSONArray(), arrName = new JSONArray();
        for (HashMap<String, String> map : listofStudents) {
            if ("true".equalsIgnoreCase(map.get("ischecked"))) {
                arrId.put(map.get("Student_Identifier"));
                arrName.put(getLabel(map));
            }
        }
        Intent intent = new Intent();
        intent.putExtra("studentid", arrId.toString());
        intent.putExtra("studentname", arrName.toString());
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
        dismiss();
    }
}
