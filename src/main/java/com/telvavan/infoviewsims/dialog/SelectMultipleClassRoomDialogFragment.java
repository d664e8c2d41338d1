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
 * Multi-select list of classrooms. The caller's rows (Classroom_Name, Classroom_Identifier and an
 * "ischecked" flag) come in through listofClassRoom1; ticking a row sets its flag in that same
 * list. Done hands the selection to the target fragment under its request code: "Mark" (the ticked
 * rows), "selectedcnumber"/"selectednumber" (their count), "selectedclassroom" and
 * "selectedclassroomname" (ids and names joined with ","), and "classid"/"classname" (the same as
 * JSON array strings, ids as numbers).
 */
public class SelectMultipleClassRoomDialogFragment extends BaseDialogFragment {

    /**
     * The caller's own list, set before show(). The "ischecked" flags are written back into it.
     */
    public static ArrayList<HashMap<String, String>> listofClassRoom1 = new ArrayList<>();

    private CheckBox chkSelectAll;
    private LinearLayout llayout;

    public static SelectMultipleClassRoomDialogFragment newInstance() {
        SelectMultipleClassRoomDialogFragment frag = new SelectMultipleClassRoomDialogFragment();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.selectmultipledialog, container, false);
        ((TextView) view.findViewById(R.id.tvtitle)).setText(getString(R.string.selectclassroom));
        chkSelectAll = view.findViewById(R.id.chkselectall);
        llayout = view.findViewById(R.id.llayout);

        chkSelectAll.setOnClickListener(v -> {
            for (HashMap<String, String> map : listofClassRoom1) {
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
        boolean allChecked = listofClassRoom1.size() > 0;
        for (int i = 0; i < listofClassRoom1.size(); i++) {
            final HashMap<String, String> map = listofClassRoom1.get(i);
            View row = inflater.inflate(R.layout.rowselectmultiple, llayout, false);
            final CheckBox chkItem = row.findViewById(R.id.chkitem);
            chkItem.setText(getText(map.get("Classroom_Name")));
            boolean checked = "true".equalsIgnoreCase(map.get("ischecked"));
            chkItem.setChecked(checked);
            if (!checked) {
                allChecked = false;
            }
            chkItem.setOnClickListener(v -> {
                map.put("ischecked", chkItem.isChecked() ? "true" : "false");
                chkSelectAll.setChecked(isAllChecked());
            });
            llayout.addView(row);
        }
        chkSelectAll.setChecked(allChecked);
    }

    private boolean isAllChecked() {
        for (HashMap<String, String> map : listofClassRoom1) {
            if (!"true".equalsIgnoreCase(map.get("ischecked"))) {
                return false;
            }
        }
        return listofClassRoom1.size() > 0;
    }

    private void sendResult() {
        ArrayList<HashMap<String, String>> listOfMark = new ArrayList<>();
        StringBuilder sbId = new StringBuilder(), sbName = new StringBuilder();
        JSONArray arrId = new JSONArray(), arrName = new JSONArray();
        for (HashMap<String, String> map : listofClassRoom1) {
            if ("true".equalsIgnoreCase(map.get("ischecked"))) {
                listOfMark.add(map);
                if (sbId.length() > 0) {
                    sbId.append(",");
                    sbName.append(",");
                }
                sbId.append(map.get("Classroom_Identifier"));
                sbName.append(map.get("Classroom_Name"));
                try {
                    arrId.put(Integer.parseInt(map.get("Classroom_Identifier")));
                } catch (Exception e) {
                    arrId.put(map.get("Classroom_Identifier"));
                }
                arrName.put(map.get("Classroom_Name"));
            }
        }

        Intent intent = new Intent();
        intent.putExtra("Mark", listOfMark);
        intent.putExtra("selectedcnumber", listOfMark.size());
        intent.putExtra("selectednumber", listOfMark.size());
        intent.putExtra("selectedclassroom", sbId.toString());
        intent.putExtra("selectedclassroomname", sbName.toString());
        intent.putExtra("classid", arrId.toString());
        intent.putExtra("classname", arrName.toString());
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
        dismiss();
    }
}
