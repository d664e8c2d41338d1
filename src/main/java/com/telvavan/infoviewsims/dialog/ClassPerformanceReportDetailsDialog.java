package com.telvavan.infoviewsims.dialog;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.HashMap;

/**
 * Details of one course of the class performance report (ClassPerformanceReport, request code
 * 111): the class average and the students with the highest and the lowest mark. Read only: it
 * sends no result back.
 */
public class ClassPerformanceReportDetailsDialog extends RecordDetailsDialog {

    /**
     * The merged course entry, assigned by the caller before show(). Keys read: Course_Name,
     * Term_Name, Grade_Category_Name, average, maximum, maxname, minimum, minname.
     */
    public static HashMap<String, String> hashMap;

    public static ClassPerformanceReportDetailsDialog newInstance() {
        return new ClassPerformanceReportDetailsDialog();
    }

    @Override
    protected HashMap<String, String> record() {
        return hashMap;
    }

    @Override
    protected void addRows(LayoutInflater inflater, LinearLayout llItems) {
        addDetailRow(inflater, llItems, "Course", getTextDesk(hashMap.get("Course_Name")));
        addDetailRow(inflater, llItems, "Term", getTextDesk(hashMap.get("Term_Name")));
        addDetailRow(inflater, llItems, "Category", getTextDesk(hashMap.get("Grade_Category_Name")));
        addDetailRow(inflater, llItems, "Class average", getTextDesk(hashMap.get("average")));
        addDetailRow(inflater, llItems, "Highest mark", getTextDesk(hashMap.get("maximum")));
        addDetailRow(inflater, llItems, "Highest by", getTextDesk(hashMap.get("maxname")));
        addDetailRow(inflater, llItems, "Lowest mark", getTextDesk(hashMap.get("minimum")));
        addDetailRow(inflater, llItems, "Lowest by", getTextDesk(hashMap.get("minname")));
    }
}
