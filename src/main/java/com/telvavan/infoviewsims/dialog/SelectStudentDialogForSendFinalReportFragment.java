/*
 * Supplies the shared multi-select dialog with the report screen's own student list, uses the
 * class name as the title and uses the "selectall1" argument as the initial tick state. Its result
 * covers every row, split into ticked and unticked ids.
 */
package com.telvavan.infoviewsims.dialog;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.fragment.report.finalreport.SendFinalReportFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Student selection for sending final reports. The rows are SendFinalReportFragment.listofStudents
 * (the caller's loaded classroom; "ischecked" is written back into it) and strClassName is the
 * title. Done hands back "chkall" (every student ticked), "selectedstudent" and
 * "unselectedstudent" (Student_Identifier values joined with ",").
 */
public class SelectStudentDialogForSendFinalReportFragment extends MultiSelectDialogFragment {

    public static String strClassName = "";

    public static DialogFragment newInstance() {
        SelectStudentDialogForSendFinalReportFragment frag = new SelectStudentDialogForSendFinalReportFragment();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return frag;
    }

    @Override
    protected ArrayList<HashMap<String, String>> rows() {
        // The dialog keeps no list of its own: the rows and their written-back flags live in
        // SendFinalReportFragment.listofStudents.
        return SendFinalReportFragment.listofStudents;
    }

    @Override
    protected String title() {
        return getText(strClassName);
    }

    @Override
    protected boolean selectAllOnOpen() {
        Bundle args = getArguments();
        // Without arguments, or without the key, nothing is ticked on open.
        return args != null && args.getBoolean("selectall1", false);
    }

    @Override
    protected String getLabel(HashMap<String, String> map) {
        return getText(map.get("Frist_Name")) + " " + getText(map.get("Last_Name"));
    }

    @Override
    protected void putResult(Intent intent) {
        StringBuilder sbSelected = new StringBuilder(), sbUnselected = new StringBuilder();
        for (HashMap<String, String> map : SendFinalReportFragment.listofStudents) {
            // A row counts as ticked only if "ischecked" equals "true" in any case; a missing flag
            // puts it among the unticked.
            StringBuilder sb = "true".equalsIgnoreCase(map.get("ischecked")) ? sbSelected : sbUnselected;
            // Each builder adds a comma only after its first id. With A ticked, B not and C
            // ticked, the result is "A,C" and "B".
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(map.get("Student_Identifier"));
        }
        intent.putExtra("chkall", isAllChecked());
        intent.putExtra("selectedstudent", sbSelected.toString());
        intent.putExtra("unselectedstudent", sbUnselected.toString());
    }
}
