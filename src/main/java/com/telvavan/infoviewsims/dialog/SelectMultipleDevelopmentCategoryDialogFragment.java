package com.telvavan.infoviewsims.dialog;

import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Multi-select list of child-development categories for AssignClassCategory. The rows come in
 * through listofCategory1 (the caller's list; "ischecked" is written back into it). Done hands
 * back "Mark", the ticked rows.
 */
public class SelectMultipleDevelopmentCategoryDialogFragment extends MultiSelectDialogFragment {

    public static ArrayList<HashMap<String, String>> listofCategory1 = new ArrayList<>();

    public static DialogFragment newInstance() {
        SelectMultipleDevelopmentCategoryDialogFragment frag = new SelectMultipleDevelopmentCategoryDialogFragment();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return frag;
    }

    @Override
    protected ArrayList<HashMap<String, String>> rows() {
        return listofCategory1;
    }

    @Override
    protected String title() {
        return "Select Development Category";
    }

    @Override
    protected String getLabel(HashMap<String, String> map) {
        return getText(map.get("Development_Category_Name"));
    }

    @Override
    protected void putResult(Intent intent) {
        intent.putExtra("Mark", checkedRows());
    }
}
