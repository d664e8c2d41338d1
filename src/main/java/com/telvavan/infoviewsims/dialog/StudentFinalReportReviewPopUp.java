/*
 * Shows one subject line of a final report, read from the static hashMap. The subject becomes the
 * title, and the student, classroom, term, scores, grade and remark become label/value rows in the
 * shared details layout. The caller must set hashMap before the view is created.
 */
package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.R;

import java.util.HashMap;

/**
 * One subject line of a student's final report, from StudentFinalReportReview. The row comes in
 * through hashMap: Name, Class, School_Term, Subject, Classroom_Score, Examination_Score,
 * Total_Score, Grade (letter or numeric, as the list shows it) and Teacher_Remark.
 */
public class StudentFinalReportReviewPopUp extends BaseDialogFragment {

    /**
     * Read in onCreateView with no null check, so it must be set before the dialog is shown.
     */
    public static HashMap<String, String> hashMap;

    /**
     * Without the window title, the layout's tvtitle holds the subject as the heading.
     */
    public StudentFinalReportReviewPopUp() {
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Uses the same details layout as the other detail dialogs: a title, the llitemsrevenue
        // rows and a close button.
        View view = inflater.inflate(R.layout.detailsdialog, container, false);
        ((TextView) view.findViewById(R.id.tvtitle)).setText(getTextDesk(hashMap.get("Subject")));
        LinearLayout llitems = view.findViewById(R.id.llitemsrevenue);
        addFilledRow(inflater, llitems, "Student", hashMap.get("Name"));
        addFilledRow(inflater, llitems, "Classroom", hashMap.get("Class"));
        addFilledRow(inflater, llitems, "Term", hashMap.get("School_Term"));
        // The class score, exam score and total are shown as stored. Nothing is computed or summed
        // here.
        addFilledRow(inflater, llitems, "Class Score", hashMap.get("Classroom_Score"));
        addFilledRow(inflater, llitems, "Exam Score", hashMap.get("Examination_Score"));
        addFilledRow(inflater, llitems, "Total Score", hashMap.get("Total_Score"));
        // The grade is passed through unchanged, so a letter and a numeric grade display the same
        // way.
        addFilledRow(inflater, llitems, "Grade", hashMap.get("Grade"));
        addFilledRow(inflater, llitems, "Teacher's Remark", hashMap.get("Teacher_Remark"));

        view.findViewById(R.id.btnclose).setOnClickListener(v -> dismiss());
        return view;
    }
}
