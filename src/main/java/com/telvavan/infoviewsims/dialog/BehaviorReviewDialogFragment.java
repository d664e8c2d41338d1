package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;

/**
 * Shows one student-behaviour record for ReviewStudentBehaviorFragment (request code 101): the
 * behaviour, its points and details, and any disciplinary action. Read only: it sends no result
 * back.
 */
public class BehaviorReviewDialogFragment extends BaseDialogFragment {

    /**
     * The last tapped behaviour row, assigned by the caller before show(). Keys read:
     * Behavior_Type, Behavior_Datetime, Behavior_Point, Bahavior_Details, Disciplinary_Action,
     * Disciplinary_Datetime.
     */
    public static HashMap<String, String> map;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Callers create this dialog with its constructor, so the title bar is removed here.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gradereviewdialog, container, false);
        // Without a row there is nothing to show; the dialog closes at once.
        if (map == null || map.size() == 0) {
            dismiss();
            return view;
        }
        LinearLayout llItems = (LinearLayout) view.findViewById(R.id.llitemsrevenue);
        Button btnOk = (Button) view.findViewById(R.id.btnok);
        Button btnAction = (Button) view.findViewById(R.id.btneditgrade);
        addRow(inflater, llItems, "Behaviour", getTextDesk(map.get("Behavior_Type")));
        addRow(inflater, llItems, "Date", getTextDesk(Utils.getDateForAPP(map.get("Behavior_Datetime"))));
        addRow(inflater, llItems, "Points", getTextDesk(map.get("Behavior_Point")));
        addRow(inflater, llItems, "Details", getTextDesk(map.get("Bahavior_Details")));
        addRow(inflater, llItems, "Disciplinary action", getTextDesk(map.get("Disciplinary_Action")));
        addRow(inflater, llItems, "Action date", getTextDesk(Utils.getDateForAPP(map.get("Disciplinary_Datetime"))));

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
