package com.telvavan.infoviewsims.dialog;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.telvavan.infoviewsims.R;

import org.json.JSONObject;

/**
 * Parent-advisor details of one subject of the BECE forecast (BECE_Forcaster): the predicted
 * score and grade and the averages they were predicted from (Primary 6, JHS 1 to 3 and the mock
 * exams). Shown as a popup over the forecaster screen, whose container is only used as the
 * parent for inflating the rows.
 */
public class Parent_advisor_detail {

    /**
     * @param activity   the host activity
     * @param container  the forecaster's container
     * @param gesRecords the subject's GES transcript record as JSON text (Course_Name,
     *                   Primary_6_Avg_Calculated_Total_Marks, JHS_1_Avg_Calculated_Total_Marks,
     *                   JHS_2_Avg_Calculated_Total_Marks, JHS_3_Avg_Calculated_Total_Marks,
     *                   Average_Mock)
     * @param score      the predicted score
     * @param grade      the predicted grade
     */
    public static void showDetail(FragmentActivity activity, LinearLayout container, String gesRecords, String score, String grade) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.gradereviewdialog, container, false);
        LinearLayout llItems = (LinearLayout) view.findViewById(R.id.llitemsrevenue);

        // An unreadable record still shows the prediction, without the subject's history.
        JSONObject gesObject = new JSONObject();
        try {
            gesObject = new JSONObject(gesRecords);
        } catch (Exception e) {
            e.printStackTrace();
        }
        addRow(inflater, llItems, "Subject", gesObject.optString("Course_Name", "-"));
        addRow(inflater, llItems, "Predicted score", value(score));
        addRow(inflater, llItems, "Predicted grade", value(grade));
        addRow(inflater, llItems, "Primary 6 average", value(gesObject.optString("Primary_6_Avg_Calculated_Total_Marks")));
        addRow(inflater, llItems, "JHS 1 average", value(gesObject.optString("JHS_1_Avg_Calculated_Total_Marks")));
        addRow(inflater, llItems, "JHS 2 average", value(gesObject.optString("JHS_2_Avg_Calculated_Total_Marks")));
        addRow(inflater, llItems, "JHS 3 average", value(gesObject.optString("JHS_3_Avg_Calculated_Total_Marks")));
        addRow(inflater, llItems, "Mock average", value(gesObject.optString("Average_Mock")));

        Button btnOk = (Button) view.findViewById(R.id.btnok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.btneditgrade).setVisibility(View.GONE);

        dialog.setContentView(view);
        dialog.show();
    }

    private static void addRow(LayoutInflater inflater, LinearLayout llItems, String label, String value) {
        View row = inflater.inflate(R.layout.rowrevenuedialog, llItems, false);
        ((TextView) row.findViewById(R.id.tv1)).setText(label + ": ");
        ((TextView) row.findViewById(R.id.tvinfo)).setText(value);
        llItems.addView(row);
    }

    /**
     * Null, "null" and blank values show as "-".
     */
    private static String value(String text) {
        return text == null || text.equalsIgnoreCase("null") || text.trim().length() == 0 ? "-" : text;
    }
}
