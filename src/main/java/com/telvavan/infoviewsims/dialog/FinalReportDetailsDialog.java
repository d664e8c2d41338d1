package com.telvavan.infoviewsims.dialog;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.HashMap;

/**
 * Shows one subject line of a final report: marks, grade, position, effort and the teacher's
 * remark. Used by the final-report screens (request code 120) and by FinalReportDetailsFragment
 * and SingleStudentRecordFragment (request code 10). Read only: none of them reads a result.
 */
public class FinalReportDetailsDialog extends RecordDetailsDialog {

    /**
     * The caller's own row map (not a copy), assigned before show(). Keys read: Course_Name,
     * Calculated_Classroom_Score, Calculated_Examination_Score, Calculated_Total_Marks,
     * Calculated_Letter_Grade, National_Grade_Score, Calculated_Subject_Position,
     * Student_Effort_Grade, Teacher_Remark, Additional_Comment, Topic_Strand, Teacher_Name.
     */
    public static HashMap<String, String> hashMap;

    public static FinalReportDetailsDialog newInstance() {
        return new FinalReportDetailsDialog();
    }

    @Override
    protected HashMap<String, String> record() {
        return hashMap;
    }

    @Override
    protected void addRows(LayoutInflater inflater, LinearLayout llItems) {
        addDetailRow(inflater, llItems, "Subject", getTextDesk(hashMap.get("Course_Name")));
        addDetailRow(inflater, llItems, "Class score", getTextDesk(hashMap.get("Calculated_Classroom_Score")));
        addDetailRow(inflater, llItems, "Exam score", getTextDesk(hashMap.get("Calculated_Examination_Score")));
        addDetailRow(inflater, llItems, "Total", getTextDesk(hashMap.get("Calculated_Total_Marks")));
        addDetailRow(inflater, llItems, "Grade", getTextDesk(hashMap.get("Calculated_Letter_Grade")));
        addDetailRow(inflater, llItems, "National grade", getTextDesk(hashMap.get("National_Grade_Score")));
        addDetailRow(inflater, llItems, "Position", getTextDesk(hashMap.get("Calculated_Subject_Position")));
        addDetailRow(inflater, llItems, "Effort", getTextDesk(hashMap.get("Student_Effort_Grade")));
        addDetailRow(inflater, llItems, "Teacher's remark", getTextDesk(hashMap.get("Teacher_Remark")));
        addDetailRow(inflater, llItems, "Additional comment", getTextDesk(hashMap.get("Additional_Comment")));
        addDetailRow(inflater, llItems, "Topic/Strand", getTextDesk(hashMap.get("Topic_Strand")));
        addDetailRow(inflater, llItems, "Teacher", getTextDesk(hashMap.get("Teacher_Name")));
    }
}
