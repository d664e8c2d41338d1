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
 * Details of one course of the class performance report (ClassPerformanceReport, request code
 * 111): the class average and the students with the highest and the lowest mark. Read only: it
 * sends no result back.
 */
public class ClassPerformanceReportDetailsDialog extends BaseDialogFragment {

    /**
     * The merged course entry, assigned by the caller before show(). Keys read: Course_Name,
     * Term_Name, Grade_Category_Name, average, maximum, maxname, minimum, minname.
     */
    public static HashMap<String, String> hashMap;

    public static ClassPerformanceReportDetailsDialog newInstance() {
        ClassPerformanceReportDetailsDialog dialog = new ClassPerformanceReportDetailsDialog();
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
        addRow(inflater, llItems, "Course", getTextDesk(hashMap.get("Course_Name")));
        addRow(inflater, llItems, "Term", getTextDesk(hashMap.get("Term_Name")));
        addRow(inflater, llItems, "Category", getTextDesk(hashMap.get("Grade_Category_Name")));
        addRow(inflater, llItems, "Class average", getTextDesk(hashMap.get("average")));
        addRow(inflater, llItems, "Highest mark", getTextDesk(hashMap.get("maximum")));
        addRow(inflater, llItems, "Highest by", getTextDesk(hashMap.get("maxname")));
        addRow(inflater, llItems, "Lowest mark", getTextDesk(hashMap.get("minimum")));
        addRow(inflater, llItems, "Lowest by", getTextDesk(hashMap.get("minname")));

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
