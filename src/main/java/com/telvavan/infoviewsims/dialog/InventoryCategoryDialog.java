/*
 * Lets the user pick one inventory category from radio-button rows and returns the choice to the
 * target fragment. The rows come from a copy of SearchAllInventoryItems.listOfCategories, with a
 * "None" entry added first. Each entry's "isChecked" value is the selection state. setCategory
 * rebuilds every row from those values and records the checked entry in selectedMap. The back
 * image sends the name and identifier with request code 102, then dismisses.
 */
package com.telvavan.infoviewsims.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.fragment.Inventory.SearchAllInventoryItems;

import java.util.ArrayList;
import java.util.HashMap;

public class InventoryCategoryDialog extends BaseDialogFragment {
    private LinearLayout llayout;
    private ArrayList<HashMap<String, String>> listOfCategory;
    private HashMap<String, String> selectedMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.inventorycategorydialog, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        initUI(v);

        // The new list only copies references, so the maps are the same objects as in the source
        // list. Any "isChecked" value set here stays on the source entries, and a previous choice
        // is shown checked when the dialog opens again.
        if (SearchAllInventoryItems.listOfCategories != null) {
            listOfCategory = new ArrayList<>(SearchAllInventoryItems.listOfCategories);
        } else {
            listOfCategory = new ArrayList<>();
        }

        // The "None" entry is a fresh map added at index 0 on each creation. It is never
        // pre-checked, and it uses identifier "0".
        HashMap<String, String> map1 = new HashMap<>();
        map1.put("Inventory_Category_Identifier", "0");
        map1.put("Category_Name", "None");
        map1.put("isChecked", "false");
        listOfCategory.add(0, map1);

        setCategory();

        return v;
    }

    private void initUI(View v) {
        llayout = v.findViewById(R.id.llayout);

        v.findViewById(R.id.btncategory).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        v.findViewById(R.id.imgback).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent i = new Intent();

                // If no row is checked, this falls back to "Select Category".
                // Both that and "None" send identifier "0".
                if (selectedMap != null) {
                    i.putExtra("Category_Name", selectedMap.get("Category_Name"));
                    i.putExtra("Inventory_Category_Identifier", selectedMap.get("Inventory_Category_Identifier"));
                } else {
                    i.putExtra("Category_Name", "Select Category");
                    i.putExtra("Inventory_Category_Identifier", "0");
                }

                // Request code 102 is what the target fragment must match in its onActivityResult,
                // and getTargetFragment must have been set by the caller.
                getTargetFragment().onActivityResult(102, Activity.RESULT_OK, i);
                dismiss();
            }
        });
    }

    private void setCategory() {
        // Every call drops all rows and rebuilds them, so a click changes only the "isChecked"
        // values and then redraws the list.
        llayout.removeAllViews();
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfCategory.size(); i++) {

            View vi = layoutInflater.inflate(R.layout.rowinventorycategorydialog, llayout, false);
            // The row's position is kept as its tag, so the click handlers below find their entry
            // in listOfCategory.
            vi.setTag(i);

            HashMap<String, String> map = listOfCategory.get(i);

            TextView tvCategory = vi.findViewById(R.id.tvcategory);
            RadioButton rdSelect = vi.findViewById(R.id.rbchk);
            View topview = vi.findViewById(R.id.topview);
            // Only the first row, "None", shows the top divider view.
            if (i == 0) {
                topview.setVisibility(View.VISIBLE);
            } else {
                topview.setVisibility(View.GONE);
            }

            tvCategory.setText(map.get("Category_Name"));
            // If more than one entry were marked "true", the last one in list order would end up
            // in selectedMap.
            if (map.containsKey("isChecked") && map.get("isChecked").equalsIgnoreCase("true")) {
                rdSelect.setChecked(true);
                selectedMap = map;
            } else {
                rdSelect.setChecked(false);
            }

            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (Integer) vi.getTag();

                    // Marks only the tapped position as checked and clears every other entry.
                    // Tapping row 2 of 4 leaves the flags false, false, true, false, and
                    // selectedMap is that row's map.
                    for (int i = 0; i < listOfCategory.size(); i++) {
                        HashMap<String, String> mapTemp = listOfCategory.get(i);

                        if (pos == i) {
                            mapTemp.put("isChecked", "true");
                            selectedMap = mapTemp;
                        } else {
                            mapTemp.put("isChecked", "false");
                        }
                        listOfCategory.set(i, mapTemp);
                    }
                    setCategory();
                }
            });

            // Tapping the radio button itself runs the same update as tapping the row, so both
            // lead to a single checked entry.
            rdSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (Integer) vi.getTag();

                    for (int i = 0; i < listOfCategory.size(); i++) {
                        HashMap<String, String> mapTemp = listOfCategory.get(i);

                        if (pos == i) {
                            mapTemp.put("isChecked", "true");
                            selectedMap = mapTemp;
                        } else {
                            mapTemp.put("isChecked", "false");
                        }
                        listOfCategory.set(i, mapTemp);
                    }
                    setCategory();
                }
            });
            llayout.addView(vi);
        }
    }
}
