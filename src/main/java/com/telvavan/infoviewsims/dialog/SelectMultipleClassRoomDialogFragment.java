package com.telvavan.infoviewsims.dialog;

import android.content.Intent;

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
public class SelectMultipleClassRoomDialogFragment extends MultiSelectDialogFragment {

    /**
     * The caller's own list, set before show(). The "ischecked" flags are written back into it.
     */
    public static ArrayList<HashMap<String, String>> listofClassRoom1 = new ArrayList<>();

    public static SelectMultipleClassRoomDialogFragment newInstance() {
        SelectMultipleClassRoomDialogFragment frag = new SelectMultipleClassRoomDialogFragment();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return frag;
    }

    @Override
    protected ArrayList<HashMap<String, String>> rows() {
        return listofClassRoom1;
    }

    @Override
    protected String title() {
        return getString(R.string.selectclassroom);
    }

    @Override
    protected String getLabel(HashMap<String, String> map) {
        return getText(map.get("Classroom_Name"));
    }

    @Override
    protected void putResult(Intent intent) {
        ArrayList<HashMap<String, String>> listOfMark = checkedRows();
        StringBuilder sbId = new StringBuilder(), sbName = new StringBuilder();
        JSONArray arrId = new JSONArray(), arrName = new JSONArray();
        for (HashMap<String, String> map : listOfMark) {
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
        intent.putExtra("Mark", listOfMark);
        intent.putExtra("selectedcnumber", listOfMark.size());
        intent.putExtra("selectednumber", listOfMark.size());
        intent.putExtra("selectedclassroom", sbId.toString());
        intent.putExtra("selectedclassroomname", sbName.toString());
        intent.putExtra("classid", arrId.toString());
        intent.putExtra("classname", arrName.toString());
    }
}
