/*
 * Shows one daily-activity record read from the static hashMap as a title plus label/value rows in
 * the shared details layout. The title joins the first, middle and last names, dropping a middle
 * name stored as the text "null" and collapsing the extra spaces this leaves. Each row goes
 * through BaseDialogFragment's addFilledRow with a fixed label, and the close button only
 * dismisses the dialog. The caller must assign hashMap before the dialog's view is created,
 * because onCreateView reads it with no check.
 */
package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;

/**
 * Details of one daily-activity record from ReviewStudentDailyActivity. The row comes in through
 * hashMap: First_Name, Middle_Name, Last_Name, Staff_Teacher (employee records only),
 * Classroom_Name, Term_Name, Activity_Type, Activity_Date, Created_By and the identifiers.
 */
public class StudentDailyActivityDialog extends BaseDialogFragment {

    /**
     * Shared by every instance and read in onCreateView, so it must hold the record to show before
     * the dialog is displayed; a null here makes onCreateView throw.
     */
    public static HashMap<String, String> hashMap;

    public StudentDailyActivityDialog() {
        // Removes the window's own title, so the tvtitle view in the layout is the only heading.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.detailsdialog, container, false);
        // A missing middle name can arrive as the literal text "null", which is dropped here
        // rather than shown in the title.
        String middle = getText(hashMap.get("Middle_Name"));
        if (middle.equalsIgnoreCase("null")) {
            middle = "";
        }
        // For example, First_Name "Ama", Middle_Name "null" and Last_Name "Mensah" give "Ama
        // Mensah", and the whitespace collapse turns it into "Ama Mensah". The trim covers an
        // empty first or last name.
        String name = (getText(hashMap.get("First_Name")) + " " + middle + " " + getText(hashMap.get("Last_Name")))
                .replaceAll("\\s+", " ").trim();
        ((TextView) view.findViewById(R.id.tvtitle)).setText(name);

        LinearLayout llitems = view.findViewById(R.id.llitemsrevenue);
        // The rows appear in call order. Employee comes first because only employee records carry
        // Staff_Teacher.
        addFilledRow(inflater, llitems, "Employee", hashMap.get("Staff_Teacher"));
        addFilledRow(inflater, llitems, "Classroom", hashMap.get("Classroom_Name"));
        addFilledRow(inflater, llitems, "Term", hashMap.get("Term_Name"));
        addFilledRow(inflater, llitems, "Activity", hashMap.get("Activity_Type"));
        // The raw date goes through Utils.getDateForAPP before display, so only the converted form
        // is shown.
        addFilledRow(inflater, llitems, "Date", Utils.getDateForAPP(hashMap.get("Activity_Date")));
        addFilledRow(inflater, llitems, "Recorded By", hashMap.get("Created_By"));
        // The bill that this activity is linked to, taken from its general-ledger identifier.
        addFilledRow(inflater, llitems, "Bill ID", hashMap.get("General_Ledger_Identifier"));

        view.findViewById(R.id.btnclose).setOnClickListener(v -> dismiss());
        return view;
    }
}
