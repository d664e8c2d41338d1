package com.telvavan.infoviewsims.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Finds an existing parent/guardian through a student already enrolled, e.g. a sibling
 * (EnrollStudentFragment, request code 106). The user searches the school's students by name;
 * tapping a student lists that student's active guardians, and tapping a guardian sends the
 * guardian's record back as the "map" extra, as ParentSearchDialogFragment does. Closing sends
 * nothing.
 */
public class ParentSearchByStudent extends ParentSearchDialogFragment {

    public static ParentSearchByStudent newInstance() {
        ParentSearchByStudent dialog = new ParentSearchByStudent();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return dialog;
    }

    @Override
    protected String getHint() {
        return "Student name";
    }

    @Override
    protected void loadList() {
        filter("");
    }

    /**
     * Lists the students loaded for the school (Student.arrStudentlist) whose name contains the
     * text, ignoring case.
     */
    @Override
    protected void filter(String text) {
        String strFilter = text.trim().toLowerCase();
        llayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        int count = 0;
        for (final Student student : Student.arrStudentlist) {
            final String name = (getText(student.getFrist_Name()) + " " + getText(student.getMiddle_Name()) + " "
                    + getText(student.getLast_Name())).replace("  ", " ").trim();
            if (strFilter.length() > 0 && !name.toLowerCase().contains(strFilter)) {
                continue;
            }
            count++;
            View row = inflater.inflate(R.layout.rowparentsearch, llayout, false);
            ((TextView) row.findViewById(R.id.tvname)).setText(getTextDesk(name));
            ((TextView) row.findViewById(R.id.tvdetail)).setText(getTextDesk(student.getClassroom_Name()));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.hideSoftKeyboard(getActivity(), v);
                    getGuardians("student_id=" + student.getStudent_Identifier() + "&", name);
                }
            });
            llayout.addView(row);
        }
        tvTotal.setText("Students: " + count);
    }

    /**
     * Replaces the student list with the chosen student's guardians. Searching again brings the
     * students back.
     */
    @Override
    protected void showGuardians(String studentName, ArrayList<HashMap<String, String>> listOfGuardians) {
        llayout.removeAllViews();
        tvTotal.setText("Guardians of " + studentName + ": " + listOfGuardians.size());
        for (HashMap<String, String> guardian : listOfGuardians) {
            addGuardianRow(guardian);
        }
    }
}
