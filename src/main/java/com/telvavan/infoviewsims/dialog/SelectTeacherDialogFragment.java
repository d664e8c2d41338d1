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
 * Multi-select list of teachers. The rows come in through listofTeacher (the caller's list;
 * "ischecked" is written back into it). Done hands back "selectedstudent" (Teacher_Identifier
 * values joined with ","), "selectedstudentname" (the names shown, joined with ",") and
 * "selectednumber".
 */
public class SelectTeacherDialogFragment extends BaseDialogFragment {

    public static ArrayList<HashMap<String, String>> listofTeacher = new ArrayList<>();

    private CheckBox chkSelectAll;
    private LinearLayout llayout;

    public static DialogFragment newInstance() {
        SelectTeacherDialogFragment frag = new SelectTeacherDialogFragment();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.selectmultipledialog, container, false);
        chkSelectAll = view.findViewById(R.id.chkselectall);
        llayout = view.findViewById(R.id.llayout);
        ((TextView) view.findViewById(R.id.tvtitle)).setText("Select Teacher(s)");
        chkSelectAll.setOnClickListener(v -> {
            for (HashMap<String, String> map : listofTeacher) {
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
        for (int i = 0; i < listofTeacher.size(); i++) {
            final HashMap<String, String> map = listofTeacher.get(i);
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
        if (getText(map.get("Teacher_Name")).trim().length() > 0) {
            return map.get("Teacher_Name");
        }
        return getText(map.get("Frist_Name")) + " " + getText(map.get("Last_Name"));
    }

    private boolean isAllChecked() {
        for (HashMap<String, String> map : listofTeacher) {
            if (!"true".equalsIgnoreCase(map.get("ischecked"))) {
                return false;
            }
        }
        return listofTeacher.size() > 0;
    }

    private void sendResult() {
        StringBuilder sbId = new StringBuilder(), sbName = new StringBuilder();
        int count = 0;
        for (HashMap<String, String> map : listofTeacher) {
            if ("true".equalsIgnoreCase(map.get("ischecked"))) {
                if (count > 0) {
                    sbId.append(",");
                    sbName.append(",");
                }
                sbId.append(map.get("Teacher_Identifier"));
                sbName.append(getLabel(map));
                count++;
            }
        }
        Intent intent = new Intent();
        intent.putExtra("selectedstudent", sbId.toString());
        intent.putExtra("selectedstudentname", sbName.toString());
        intent.putExtra("selectednumber", count);
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
        dismiss();
    }
}
