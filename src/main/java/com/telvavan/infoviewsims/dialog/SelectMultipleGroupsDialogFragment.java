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
 * Multi-select list of student groups for SelectiveOnDemand. The rows come in through
 * listOfGroups (the caller's list; "ischecked" is written back into it). Done hands back
 * "selectedgroupid" and "selectedgroupname" (School_Group_Identifier values and Group_Name values
 * joined with ",") and "size" (their count).
 */
public class SelectMultipleGroupsDialogFragment extends BaseDialogFragment {

    public static ArrayList<HashMap<String, String>> listOfGroups = new ArrayList<>();

    private CheckBox chkSelectAll;
    private LinearLayout llayout;

    public static DialogFragment newInstance() {
        SelectMultipleGroupsDialogFragment frag = new SelectMultipleGroupsDialogFragment();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.selectmultipledialog, container, false);
        chkSelectAll = view.findViewById(R.id.chkselectall);
        llayout = view.findViewById(R.id.llayout);
        ((TextView) view.findViewById(R.id.tvtitle)).setText("Select Group(s)");
        chkSelectAll.setOnClickListener(v -> {
            for (HashMap<String, String> map : listOfGroups) {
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
        for (int i = 0; i < listOfGroups.size(); i++) {
            final HashMap<String, String> map = listOfGroups.get(i);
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
        return getText(map.get("Group_Name"));
    }

    private boolean isAllChecked() {
        for (HashMap<String, String> map : listOfGroups) {
            if (!"true".equalsIgnoreCase(map.get("ischecked"))) {
                return false;
            }
        }
        return listOfGroups.size() > 0;
    }

    private void sendResult() {
        StringBuilder sbId = new StringBuilder(), sbName = new StringBuilder();
        int count = 0;
        for (HashMap<String, String> map : listOfGroups) {
            if ("true".equalsIgnoreCase(map.get("ischecked"))) {
                if (count > 0) {
                    sbId.append(",");
                    sbName.append(",");
                }
                sbId.append(map.get("School_Group_Identifier"));
                sbName.append(map.get("Group_Name"));
                count++;
            }
        }
        Intent intent = new Intent();
        intent.putExtra("selectedgroupid", sbId.toString());
        intent.putExtra("selectedgroupname", sbName.toString());
        intent.putExtra("size", count);
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
        dismiss();
    }
}
