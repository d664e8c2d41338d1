package com.telvavan.infoviewsims.dialog;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.HashMap;

/**
 * Shows one course row of a progress report for EditProgressReport (request code 120, which the
 * caller does not handle). Read only: it sends no result back.
 */
public class ProgressReportDialog extends RecordDetailsDialog {

    /**
     * The tapped course row, assigned by the caller before show(). Keys read: Course_Name,
     * Category, Type, Raw_Score_Value, Raw_Score_Maximum_Value, Calculated_Total_Marks,
     * Calculated_Letter_Grade, Calculated_Class_Average, Calculated_Subject_Position,
     * Teacher_Remark, Teacher_Name.
     */
    public static HashMap<String, String> hashMap;

    public static ProgressReportDialog newInstance() {
        return new ProgressReportDialog();
    }

    @Override
    protected HashMap<String, String> record() {
        return hashMap;
    }

    @Override
    protected void addRows(LayoutInflater inflater, LinearLayout llItems) {
        addDetailRow(inflater, llItems, "Subject", getTextDesk(hashMap.get("Course_Name")));
        addDetailRow(inflater, llItems, "Category", getTextDesk(hashMap.get("Category")));
        addDetailRow(inflater, llItems, "Type", getTextDesk(hashMap.get("Type")));
        addDetailRow(inflater, llItems, "Raw score", getTextDesk(hashMap.get("Raw_Score_Value")));
        addDetailRow(inflater, llItems, "Maximum", getTextDesk(hashMap.get("Raw_Score_Maximum_Value")));
        addDetailRow(inflater, llItems, "Total", getTextDesk(hashMap.get("Calculated_Total_Marks")));
        addDetailRow(inflater, llItems, "Grade", getTextDesk(hashMap.get("Calculated_Letter_Grade")));
        addDetailRow(inflater, llItems, "Class average", getTextDesk(hashMap.get("Calculated_Class_Average")));
        addDetailRow(inflater, llItems, "Position", getTextDesk(hashMap.get("Calculated_Subject_Position")));
        addDetailRow(inflater, llItems, "Teacher's remark", getTextDesk(hashMap.get("Teacher_Remark")));
        addDetailRow(inflater, llItems, "Teacher", getTextDesk(hashMap.get("Teacher_Name")));
    }
}
