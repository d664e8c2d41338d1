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
 * Shows one course row of a progress report for EditProgressReport (request code 120, which the
 * caller does not handle). Read only: it sends no result back.
 */
public class ProgressReportDialog extends BaseDialogFragment {

    /**
     * The tapped course row, assigned by the caller before show(). Keys read: Course_Name,
     * Category, Type, Raw_Score_Value, Raw_Score_Maximum_Value, Calculated_Total_Marks,
     * Calculated_Letter_Grade, Calculated_Class_Average, Calculated_Subject_Position,
     * Teacher_Remark, Teacher_Name.
     */
    public static HashMap<String, String> hashMap;

    public static ProgressReportDialog newInstance() {
        ProgressReportDialog dialog = new ProgressReportDialog();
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
        addRow(inflater, llItems, "Category", getTextDesk(hashMap.get("Category")));
        addRow(inflater, llItems, "Type", getTextDesk(hashMap.get("Type")));
        addRow(inflater, llItems, "Raw score", getTextDesk(hashMap.get("Raw_Score_Value")));
        addRow(inflater, llItems, "Maximum", getTextDesk(hashMap.get("Raw_Score_Maximum_Value")));
        addRow(inflater, llItems, "Total", getTextDesk(hashMap.get("Calculated_Total_Marks")));
        addRow(inflater, llItems, "Grade", getTextDesk(hashMap.get("Calculated_Letter_Grade")));
        addRow(inflater, llItems, "Class average", getTextDesk(hashMap.get("Calculated_Class_Average")));
        addRow(inflater, llItems, "Position", getTextDesk(hashMap.get("Calculated_Subject_Position")));
        addRow(inflater, llItems, "Teacher's remark", getTextDesk(hashMap.get("Teacher_Remark")));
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
