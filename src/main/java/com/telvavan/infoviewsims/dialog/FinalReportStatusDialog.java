package com.telvavan.infoviewsims.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;

/**
 * Details of one row of the final-report and progress-report status lists (FinalReportStatus,
 * ProgressReportStatus; request code 100): the student, class, term, score and ranking, and a
 * link to the generated report when there is one. Sends no result back.
 */
public class FinalReportStatusDialog extends RecordDetailsDialog {

    /**
     * The tapped status row, assigned by the caller before show(). Keys read: Student_Name,
     * Class, Term_Name, Total_Score, Classroom_Ranking, Updated_Datetime, Report_Lock_Status
     * (final reports only) and Student_Report_S3_URL.
     */
    public static HashMap<String, String> hashMap;

    public static FinalReportStatusDialog newInstance() {
        return new FinalReportStatusDialog();
    }

    @Override
    protected HashMap<String, String> record() {
        return hashMap;
    }

    @Override
    protected void addRows(LayoutInflater inflater, LinearLayout llItems) {
        addDetailRow(inflater, llItems, "Student", getTextDesk(hashMap.get("Student_Name")));
        addDetailRow(inflater, llItems, "Class", getTextDesk(hashMap.get("Class")));
        addDetailRow(inflater, llItems, "Term", getTextDesk(hashMap.get("Term_Name")));
        addDetailRow(inflater, llItems, "Total score", getTextDesk(hashMap.get("Total_Score")));
        addDetailRow(inflater, llItems, "Class ranking", getTextDesk(hashMap.get("Classroom_Ranking")));
        addDetailRow(inflater, llItems, "Updated", getTextDesk(Utils.getDateForAPP(hashMap.get("Updated_Datetime"))));
        if (hashMap.containsKey("Report_Lock_Status")) {
            addDetailRow(inflater, llItems, "Report lock", getTextDesk(hashMap.get("Report_Lock_Status")));
        }
    }

    @Override
    protected void setAction(Button btnAction) {
        // The report link is offered only once a report file has been generated for the row.
        final String strReportUrl = getText(hashMap.get("Student_Report_S3_URL"));
        if (strReportUrl.trim().length() > 0) {
            btnAction.setText("View report");
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.previewPdf(getActivity(), strReportUrl);
                }
            });
        } else {
            btnAction.setVisibility(View.GONE);
        }
    }
}
