package com.telvavan.infoviewsims.dialog;

import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Multi-select list of staff. The rows come in through listofStaff (the caller's list;
 * "ischecked" is written back into it). Done hands back "selectedstudent" (Staff_Identifier values
 * joined with ","), "selectedstudentname" and "selectednumber", the same extras the teacher list
 * uses.
 */
public class SelectStaffDialogFragment extends MultiSelectDialogFragment {

    public static ArrayList<HashMap<String, String>> listofStaff = new ArrayList<>();

    public static DialogFragment newInstance() {
        SelectStaffDialogFragment frag = new SelectStaffDialogFragment();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return frag;
    }

    @Override
    protected ArrayList<HashMap<String, String>> rows() {
        return listofStaff;
    }

    @Override
    protected String title() {
        return "Select Staff";
    }

    @Override
    protected String getLabel(HashMap<String, String> map) {
        return getText(map.get("Frist_Name")) + " " + getText(map.get("Last_Name"));
    }

    @Override
    protected void putResult(Intent intent) {
        intent.putExtra("selectedstudent", joinChecked("Staff_Identifier"));
        intent.putExtra("selectedstudentname", joinChecked(null));
        intent.putExtra("selectednumber", checkedRows().size());
    }
}
