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
 * Multi-select list of employees for payroll screens. The rows come in through listOfEmployee,
 * the caller's list; ticking a row sets its "ischecked" flag in that list, and the caller reads
 * the selection back from this same static list when Done reports to it (the Intent carries only
 * the count, "selectednumber").
 */
public class SelectMultipleEmployees extends BaseDialogFragment {

    public static ArrayList<HashMap<String, String>> listOfEmployee = new ArrayList<>();

    private CheckBox chkSelectAll;
    private LinearLayout llayout;

    public static DialogFragment newInstance() {
        SelectMultipleEmployees frag = new SelectMultipleEmployees();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.selectmultipledialog, container, false);
        chkSelectAll = view.findViewById(R.id.chkselectall);
        llayout = view.findViewById(R.id.llayout);
        ((TextView) view.findViewById(R.id.tvtitle)).setText("Select Employee(s)");
        chkSelectAll.setOnClickListener(v -> {
            for (HashMap<String, String> map : listOfEmployee) {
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
        for (int i = 0; i < listOfEmployee.size(); i++) {
            final HashMap<String, String> map = listOfEmployee.get(i);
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
        // The payroll screens key the names as fname/lname; employee cache rows as Frist_Name/Last_Name.
        if (map.containsKey("fname")) {
            return getText(map.get("fname")) + " " + getText(map.get("lname"));
        }
        return getText(map.get("Frist_Name")) + " " + getText(map.get("Last_Name"));
    }

    private boolean isAllChecked() {
        for (HashMap<String, String> map : listOfEmployee) {
            if (!"true".equalsIgnoreCase(map.get("ischecked"))) {
                return false;
            }
        }
        return listOfEmployee.size() > 0;
    }

    private void sendResult() {
        int count = 0;
        for (HashMap<String, String> map : listOfEmployee) {
            if ("true".equalsIgnoreCase(map.get("ischecked"))) {
                count++;
            }
        }
        Intent intent = new Intent();
        intent.putExtra("selectednumber", count);
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
        dismiss();
    }
}
