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
 * Generic multi-select list: rows (labelled by "Item_Name") come in through listOfItems and the
 * caller's title through title. Ticking a row sets its "ischecked" flag in the caller's list. Done
 * hands back "selectedResults", the ticked rows.
 */
public class SelectMultipleItems extends BaseDialogFragment {

    public static ArrayList<HashMap<String, String>> listOfItems = new ArrayList<>();
    public static String title = "";

    private CheckBox chkSelectAll;
    private LinearLayout llayout;

    public static DialogFragment newInstance() {
        SelectMultipleItems frag = new SelectMultipleItems();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.selectmultipledialog, container, false);
        chkSelectAll = view.findViewById(R.id.chkselectall);
        llayout = view.findViewById(R.id.llayout);
        ((TextView) view.findViewById(R.id.tvtitle)).setText(getText(title));
        chkSelectAll.setOnClickListener(v -> {
            for (HashMap<String, String> map : listOfItems) {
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
        for (int i = 0; i < listOfItems.size(); i++) {
            final HashMap<String, String> map = listOfItems.get(i);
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
        return getText(map.get("Item_Name"));
    }

    private boolean isAllChecked() {
        for (HashMap<String, String> map : listOfItems) {
            if (!"true".equalsIgnoreCase(map.get("ischecked"))) {
                return false;
            }
        }
        return listOfItems.size() > 0;
    }

    private void sendResult() {
        ArrayList<HashMap<String, String>> listOfSelected = new ArrayList<>();
        for (HashMap<String, String> map : listOfItems) {
            if ("true".equalsIgnoreCase(map.get("ischecked"))) {
                listOfSelected.add(map);
            }
        }
        Intent intent = new Intent();
        intent.putExtra("selectedResults", listOfSelected);
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
        dismiss();
    }
}
