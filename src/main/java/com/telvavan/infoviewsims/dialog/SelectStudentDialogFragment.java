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
 * Multi-select list of students for SelectiveOnDemand. The rows come in through listofStudents
 * (the caller's list; "ischecked" is written back into it), strClassName is shown as the title and
 * the "selectall1" argument, or isAllSelect, ticks every student when the dialog opens. Done hands
 * back "selectedstudent" and "selectedstudentname" (ids and names joined with ",") and
 * "selectednumber" (their count).
 */
public class SelectStudentDialogFragment extends BaseDialogFragment {

    /**
     * Ticks every row when the dialog opens. Set again on Done to whether every row is ticked.
     */
    public static boolean isAllSelect = false;
    public static ArrayList<HashMap<String, String>> listofStudents = new ArrayList<>();
    public static String strClassName = "";
    /**
     * Label put before the class name in the title ("Student Group" for group students). It is
     * cleared once read, since callers only set it for the group list.
     */
    public static String strGroupStudent = "";

    private CheckBox chkSelectAll;
    private LinearLayout llayout;

    public static DialogFragment newInstance() {
        SelectStudentDialogFragment frag = new SelectStudentDialogFragment();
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
        if (getText(strGroupStudent).trim().length() > 0) {
            title = strGroupStudent + ": " + title;
            strGroupStudent = "";
        }
        ((TextView) view.findViewById(R.id.tvtitle)).setText(title);
        Bundle args = getArguments();
        boolean selectAll = isAllSelect;
        if (args != null && args.containsKey("selectall1")) {
            selectAll = args.getBoolean("selectall1");
        }
        if (selectAll && savedInstanceState == null) {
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
        StringBuilder sbId = new StringBuilder(), sbName = new StringBuilder();
        int count = 0;
        for (HashMap<String, String> map : listofStudents) {
            if ("true".equalsIgnoreCase(map.get("ischecked"))) {
                if (count > 0) {
                    sbId.append(",");
                    sbName.append(",");
                }
                sbId.append(map.get("Student_Identifier"));
                sbName.append(getLabel(map));
                count++;
            }
        }
        isAllSelect = isAllChecked();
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
