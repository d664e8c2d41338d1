package com.telvavan.infoviewsims.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telvavan.infoviewsims.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the multi-select lists (selectmultipledialog): one check box per row of the caller's
 * list, a select-all box, Cancel and Done. Ticking a row sets its "ischecked" flag in the caller's
 * own list; Done hands the dialog's result to the target fragment under its request code.
 */
public abstract class MultiSelectDialogFragment extends BaseDialogFragment {

    private CheckBox chkSelectAll;
    private LinearLayout llayout;

    /**
     * The caller's rows, set before show(). The "ischecked" flags are written back into them.
     */
    protected abstract ArrayList<HashMap<String, String>> rows();

    /**
     * The title, read once when the dialog is built.
     */
    protected abstract String title();

    /**
     * The text of a row's check box.
     */
    protected abstract String getLabel(HashMap<String, String> map);

    /**
     * Puts the selection into the result Done sends.
     */
    protected abstract void putResult(Intent intent);

    /**
     * Whether every row is ticked when the dialog opens. By default none is.
     */
    protected boolean selectAllOnOpen() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.selectmultipledialog, container, false);
        chkSelectAll = view.findViewById(R.id.chkselectall);
        llayout = view.findViewById(R.id.llayout);
        ((TextView) view.findViewById(R.id.tvtitle)).setText(title());
        if (selectAllOnOpen() && savedInstanceState == null) {
            for (HashMap<String, String> map : rows()) {
                map.put("ischecked", "true");
            }
        }
        chkSelectAll.setOnClickListener(v -> {
            for (HashMap<String, String> map : rows()) {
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
        for (int i = 0; i < rows().size(); i++) {
            final HashMap<String, String> map = rows().get(i);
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

    protected boolean isAllChecked() {
        for (HashMap<String, String> map : rows()) {
            if (!"true".equalsIgnoreCase(map.get("ischecked"))) {
                return false;
            }
        }
        return rows().size() > 0;
    }

    /**
     * The ticked rows, in list order.
     */
    protected ArrayList<HashMap<String, String>> checkedRows() {
        ArrayList<HashMap<String, String>> listOfChecked = new ArrayList<>();
        for (HashMap<String, String> map : rows()) {
            if ("true".equalsIgnoreCase(map.get("ischecked"))) {
                listOfChecked.add(map);
            }
        }
        return listOfChecked;
    }

    /**
     * The ticked rows' values under key joined with ","; with key null, their labels.
     */
    protected String joinChecked(String key) {
        ArrayList<String> values = new ArrayList<>();
        for (HashMap<String, String> map : checkedRows()) {
            values.add(key == null ? getLabel(map) : map.get(key));
        }
        return TextUtils.join(",", values);
    }

    private void sendResult() {
        Intent intent = new Intent();
        putResult(intent);
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
        dismiss();
    }
}
