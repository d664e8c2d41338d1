package com.telvavan.infoviewsims.dialog;

import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Multi-select list of teachers. The rows come in through listofTeacher (the caller's list;
 * "ischecked" is written back into it). Done hands back "selectedstudent" (Teacher_Identifier
 * values joined with ","), "selectedstudentname" (the names shown, joined with ",") and
 * "selectednumber".
 */
public class SelectTeacherDialogFragment extends MultiSelectDialogFragment {

    public static ArrayList<HashMap<String, String>> listofTeacher = new ArrayList<>();

    public static DialogFragment newInstance() {
        SelectTeacherDialogFragment frag = new SelectTeacherDialogFragment();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return frag;
    }

    @Override
    protected ArrayList<HashMap<String, String>> rows() {
        return listofTeacher;
    }

    @Override
    protected String title() {
        return "Select Teacher(s)";
    }

    @Override
    protected String getLabel(HashMap<String, String> map) {
        if (getText(map.get("Teacher_Name")).trim().length() > 0) {
            return map.get("Teacher_Name");
        }
        return getText(map.get("Frist_Name")) + " " + getText(map.get("Last_Name"));
    }

    @Override
    protected void putResult(Intent intent) {
        intent.putExtra("selectedstudent", joinChecked("Teacher_Identifier"));
        intent.putExtra("selectedstudentname", joinChecked(null));
        intent.putExtra("selectednumber", checkedRows().size());
    }
}
