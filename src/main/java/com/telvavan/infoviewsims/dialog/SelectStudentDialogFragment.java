package com.telvavan.infoviewsims.dialog;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Multi-select list of students for SelectiveOnDemand. The rows come in through listofStudents
 * (the caller's list; "ischecked" is written back into it), strClassName is shown as the title and
 * the "selectall1" argument, or isAllSelect, ticks every student when the dialog opens. Done hands
 * back "selectedstudent" and "selectedstudentname" (ids and names joined with ",") and
 * "selectednumber" (their count).
 */
public class SelectStudentDialogFragment extends MultiSelectDialogFragment {

    /**
     * Ticks every row when the dialog opens. Set again on Done to whether every row is ticked.
     */
    public static boolean isAllSelect = false;
    public static ArrayList<HashMap<String, String>> listofStudents = new ArrayList<>();
    public static String strClassName = "";
    /**
     * Label put before the class name in the title ("Student Group" for group students). It is
     * cleared once read, since callers only set it for the group list.
     */
    public static String strGroupStudent = "";

    public static DialogFragment newInstance() {
        SelectStudentDialogFragment frag = new SelectStudentDialogFragment();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return frag;
    }

    @Override
    protected ArrayList<HashMap<String, String>> rows() {
        return listofStudents;
    }

    @Override
    protected String title() {
        String title = getText(strClassName);
        if (getText(strGroupStudent).trim().length() > 0) {
            title = strGroupStudent + ": " + title;
            strGroupStudent = "";
        }
        return title;
    }

    @Override
    protected boolean selectAllOnOpen() {
        Bundle args = getArguments();
        if (args != null && args.containsKey("selectall1")) {
            return args.getBoolean("selectall1");
        }
        return isAllSelect;
    }

    @Override
    protected String getLabel(HashMap<String, String> map) {
        return getText(map.get("Frist_Name")) + " " + getText(map.get("Last_Name"));
    }

    @Override
    protected void putResult(Intent intent) {
        isAllSelect = isAllChecked();
        intent.putExtra("selectedstudent", joinChecked("Student_Identifier"));
        intent.putExtra("selectedstudentname", joinChecked(null));
        intent.putExtra("selectednumber", checkedRows().size());
    }
}
