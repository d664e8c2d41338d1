package com.telvavan.infoviewsims.dialog;

import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Multi-select list of student groups for SelectiveOnDemand. The rows come in through
 * listOfGroups (the caller's list; "ischecked" is written back into it). Done hands back
 * "selectedgroupid" and "selectedgroupname" (School_Group_Identifier values and Group_Name values
 * joined with ",") and "size" (their count).
 */
public class SelectMultipleGroupsDialogFragment extends MultiSelectDialogFragment {

    public static ArrayList<HashMap<String, String>> listOfGroups = new ArrayList<>();

    public static DialogFragment newInstance() {
        SelectMultipleGroupsDialogFragment frag = new SelectMultipleGroupsDialogFragment();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return frag;
    }

    @Override
    protected ArrayList<HashMap<String, String>> rows() {
        return listOfGroups;
    }

    @Override
    protected String title() {
        return "Select Group(s)";
    }

    @Override
    protected String getLabel(HashMap<String, String> map) {
        return getText(map.get("Group_Name"));
    }

    @Override
    protected void putResult(Intent intent) {
        intent.putExtra("selectedgroupid", joinChecked("School_Group_Identifier"));
        intent.putExtra("selectedgroupname", joinChecked("Group_Name"));
        intent.putExtra("size", checkedRows().size());
    }
}
