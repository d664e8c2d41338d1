package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;

/**
 * Shows one subject line of a final report: marks, grade, position, effort and the teacher's
 * remark. Used by the final-report screens (request code 120) and by FinalReportDetailsFragment
 * and SingleStudentRecordFragment (request code 10). Read only: none of them reads a result.
 */
public class FinalReportDetailsDialog extends BaseDialogFragment {

    /**
     * The caller's own row map (not a copy), assigned before show(). Keys read: Course_Name,
     * Calculated_Classroom_Score, Calculated_Examination_Score, Calculated_Total_Marks,
     * Calculated_Letter_Grade, National_Grade_Score, Calculated_Subject_Position,
     * Student_Effort_Grade, Teacher_Remark, Additional_Comment, Topic_Strand, Teacher_Name.
     */
    public static HashMap<String, String> hashMap;

    public static FinalReportDetailsDialog newInstance() {
        FinalReportDetailsDialog dialog = new FinalReportDetailsDialog();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gradereviewdialog, container, false);
        // Without a row there is nothing to show; the dialog closes at once.
        if (hashMap == null || hashMap.size() == 0) {
            dismiss();
            return view;
        }
        LinearLayout llItems = (LinearLayout) view.findViewById(R.id.llitemsrevenue);
        Button btnOk = (Button) view.findViewById(R.id.btnok);
        Button btnAction = (Button) view.findViewById(R.id.btneditgrade);
        addRow(inflater, llItems, "Subject", getTextDesk(hashMap.get("Course_Name")));
        addRow(inflater, llItems, "Class score", getTextDesk(hashMap.get("Calculated_Classroom_Score")));
        addRow(inflater, llItems, "Exam score", getTextDesk(hashMap.get("Calculated_Examination_Score")));
        addRow(inflater, llItems, "Total", getTextDesk(hashMap.get("Calculated_Total_Marks")));
        addRow(inflater, llItems, "Grade", getTextDesk(hashMap.get("Calculated_Letter_Grade")));
        addRow(inflater, llItems, "National grade", getTextDesk(hashMap.get("National_Grade_Score")));
        addRow(inflater, llItems, "Position", getTextDesk(hashMap.get("Calculated_Subject_Position")));
        addRow(inflater, llItems, "Effort", getTextDesk(hashMap.get("Student_Effort_Grade")));
        addRow(inflater, llItems, "Teacher's remark", getTextDesk(hashMap.get("Teacher_Remark")));
        addRow(inflater, llItems, "Additional comment", getTextDesk(hashMap.get("Additional_Comment")));
        addRow(inflater, llItems, "Topic/Strand", getTextDesk(hashMap.get("Topic_Strand")));
        addRow(inflater, llItems, "Teacher", getTextDesk(hashMap.get("Teacher_Name")));

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // This dialog only shows the row; there is no second action.
        btnAction.setVisibility(View.GONE);
        return view;
    }

    /**
     * Adds one "label: value" line.
     */
    private void addRow(LayoutInflater inflater, LinearLayout llItems, String label, String value) {
        View row = inflater.inflate(R.layout.rowrevenuedialog, llItems, false);
        TextView tvLabel = (TextView) row.findViewById(R.id.tv1);
        TextView tvInfo = (TextView) row.findViewById(R.id.tvinfo);
        tvLabel.setText(label + ": ");
        tvInfo.setText(value);
        llItems.addView(row);
    }
}
