package com.telvavan.infoviewsims.dialog;

import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.R;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Multi-select list of students. The caller's rows come in through listofStudents and ticking a
 * row sets its "ischecked" flag in that same list. Done hands the ticked students to the target
 * fragment as JSON array strings: "studentid" (Student_Identifier values) and "studentname".
 */
public class SelectMultipleStudentDialogFragment extends MultiSelectDialogFragment {

    /**
     * The caller's own list, set before show(). The "ischecked" flags are written back into it.
     */
    public static ArrayList<HashMap<String, String>> listofStudents = new ArrayList<>();

    public static SelectMultipleStudentDialogFragment newInstance() {
        SelectMultipleStudentDialogFragment frag = new SelectMultipleStudentDialogFragment();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return frag;
    }

    @Override
    protected ArrayList<HashMap<String, String>> rows() {
        return listofStudents;
    }

    @Override
    protected String title() {
        return getString(R.string.selectstudent);
    }

    @Override
    protected String getLabel(HashMap<String, String> map) {
        return getText(map.get("Frist_Name")) + " " + getText(map.get("Last_Name"));
    }

    @Override
    protected void putResult(Intent intent) {
        JSONArray arrId = new JSONArray(), arrName = new JSONArray();
        for (HashMap<String, String> map : checkedRows()) {
            arrId.put(map.get("Student_Identifier"));
            arrName.put(getLabel(map));
        }
        intent.putExtra("studentid", arrId.toString());
        intent.putExtra("studentname", arrName.toString());
    }
}
