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
 * Details of one row of the final-report and progress-report status lists (FinalReportStatus,
 * ProgressReportStatus; request code 100): the student, class, term, score and ranking, and a
 * link to the generated report when there is one. Sends no result back.
 */
public class FinalReportStatusDialog extends BaseDialogFragment {

    /**
     * The tapped status row, assigned by the caller before show(). Keys read: Student_Name,
     * Class, Term_Name, Total_Score, Classroom_Ranking, Updated_Datetime, Report_Lock_Status
     * (final reports only) and Student_Report_S3_URL.
     */
    public static HashMap<String, String> hashMap;

    public static FinalReportStatusDialog newInstance() {
        FinalReportStatusDialog dialog = new FinalReportStatusDialog();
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
        addRow(inflater, llItems, "Student", getTextDesk(hashMap.get("Student_Name")));
        addRow(inflater, llItems, "Class", getTextDesk(hashMap.get("Class")));
        addRow(inflater, llItems, "Term", getTextDesk(hashMap.get("Term_Name")));
        addRow(inflater, llItems, "Total score", getTextDesk(hashMap.get("Total_Score")));
        addRow(inflater, llItems, "Class ranking", getTextDesk(hashMap.get("Classroom_Ranking")));
        addRow(inflater, llItems, "Updated", getTextDesk(Utils.getDateForAPP(hashMap.get("Updated_Datetime"))));
        if (hashMap.containsKey("Report_Lock_Status")) {
            addRow(inflater, llItems, "Report lock", getTextDesk(hashMap.get("Report_Lock_Status")));
        }

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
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
