package com.telvavan.infoviewsims.dialog;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Student selection for a classroom (or student group) notification. The rows come in through
 * listofStudents (the caller's list; "ischecked" is written back into it). The title is
 * strGroupName when the caller set one, otherwise strClassName. Done hands back "selectedstudent"
 * (Student_Identifier values joined with ","), "selectednumber" and "chkall" (every student
 * ticked, which the caller sends as an "all" notification).
 */
public class SelectStudentClassroomNotificationDialogFragment extends MultiSelectDialogFragment {

    public static ArrayList<HashMap<String, String>> listofStudents = new ArrayList<>();
    public static String strClassName = "";
    /**
     * Wins over strClassName. Cleared once read, because the caller sets it only when a group is
     * chosen.
     */
    public static String strGroupName = "";

    public static DialogFragment newInstance() {
        SelectStudentClassroomNotificationDialogFragment frag = new SelectStudentClassroomNotificationDialogFragment();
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
        if (getText(strGroupName).trim().length() > 0) {
            title = strGroupName;
            strGroupName = "";
        }
        return title;
    }

    @Override
    protected boolean selectAllOnOpen() {
        Bundle args = getArguments();
        return args != null && args.getBoolean("selectall1", false);
    }

    @Override
    protected String getLabel(HashMap<String, String> map) {
        return getText(map.get("Frist_Name")) + " " + getText(map.get("Last_Name"));
    }

    @Override
    protected void putResult(Intent intent) {
        intent.putExtra("selectedstudent", joinChecked("Student_Identifier"));
        intent.putExtra("selectednumber", checkedRows().size());
        intent.putExtra("chkall", isAllChecked());
    }
}
