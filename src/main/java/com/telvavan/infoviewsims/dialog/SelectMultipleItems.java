package com.telvavan.infoviewsims.dialog;

import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Generic multi-select list: rows (labelled by "Item_Name") come in through listOfItems and the
 * caller's title through title. Ticking a row sets its "ischecked" flag in the caller's list. Done
 * hands back "selectedResults", the ticked rows.
 */
public class SelectMultipleItems extends MultiSelectDialogFragment {

    public static ArrayList<HashMap<String, String>> listOfItems = new ArrayList<>();
    public static String title = "";

    public static DialogFragment newInstance() {
        SelectMultipleItems frag = new SelectMultipleItems();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return frag;
    }

    @Override
    protected ArrayList<HashMap<String, String>> rows() {
        return listOfItems;
    }

    @Override
    protected String title() {
        return getText(title);
    }

    @Override
    protected String getLabel(HashMap<String, String> map) {
        return getText(map.get("Item_Name"));
    }

    @Override
    protected void putResult(Intent intent) {
        intent.putExtra("selectedResults", checkedRows());
    }
}
