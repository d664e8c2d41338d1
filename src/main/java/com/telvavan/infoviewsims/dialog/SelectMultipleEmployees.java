package com.telvavan.infoviewsims.dialog;

import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Multi-select list of employees for payroll screens. The rows come in through listOfEmployee,
 * the caller's list; ticking a row sets its "ischecked" flag in that list, and the caller reads
 * the selection back from this same static list when Done reports to it (the Intent carries only
 * the count, "selectednumber").
 */
public class SelectMultipleEmployees extends MultiSelectDialogFragment {

    public static ArrayList<HashMap<String, String>> listOfEmployee = new ArrayList<>();

    public static DialogFragment newInstance() {
        SelectMultipleEmployees frag = new SelectMultipleEmployees();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return frag;
    }

    @Override
    protected ArrayList<HashMap<String, String>> rows() {
        return listOfEmployee;
    }

    @Override
    protected String title() {
        return "Select Employee(s)";
    }

    @Override
    protected String getLabel(HashMap<String, String> map) {
        // The payroll screens key the names as fname/lname; employee cache rows as Frist_Name/Last_Name.
        if (map.containsKey("fname")) {
            return getText(map.get("fname")) + " " + getText(map.get("lname"));
        }
        return getText(map.get("Frist_Name")) + " " + getText(map.get("Last_Name"));
    }

    @Override
    protected void putResult(Intent intent) {
        intent.putExtra("selectednumber", checkedRows().size());
    }
}
