/*
 * Builds a read-only list of detail rows from the bundle given to newInstance, then offers two
 * exits: OK closes, and Update hands the transcript's identifiers to the update screen through the
 * commit callback. All rows go into one LinearLayout in a fixed order: the transcript fields, then
 * one row per year record, then the optional file link. A missing transcript map closes the dialog
 * before any row is built. A missing year list only skips those rows.
 */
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
import com.telvavan.infoviewsims.fragment.student.UpdateIGCSETranscript;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Status of one IGCSE transcript row from StudentTranscriptStatus: the transcript's details and
 * its year-by-year records, with a link to the generated file. "Update" opens
 * UpdateIGCSETranscript for the transcript.
 */
public class IGCSEStudentTranscriptStatusDialog extends BaseDialogFragment {

    /**
     * The arguments are "hashmap" (the transcript row: Student_Name, Student_Identifier,
     * Student_Transcript_Identifier, Transcript_Category, Created_Datetime, Academic_Head_Name,
     * Academic_Head_Comments, S3_URLFile_Location), "Classroom_Name" (the class chosen on the
     * screen) and "listOfIGCSE" (the year records: Classroom_Name, Academic_Year, Year_Grade,
     * Academic_Year_Grade_Point_Average).
     */
    public static IGCSEStudentTranscriptStatusDialog newInstance(Bundle bundle) {
        IGCSEStudentTranscriptStatusDialog dialog = new IGCSEStudentTranscriptStatusDialog();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // The bundle is attached as the fragment's arguments, so onCreateView reads it through
        // getArguments and it is kept when the fragment is recreated.
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gradereviewdialog, container, false);
        Bundle bundle = getArguments();
        // Final so the Update listener can read it. It is null when there is no bundle or no
        // "hashmap" entry.
        final HashMap<String, String> hashMap = bundle == null ? null : (HashMap<String, String>) bundle.getSerializable("hashmap");
        if (hashMap == null) {
            // onCreateView must still return a view, so the empty inflated layout is returned
            // while the dialog closes.
            dismiss();
            return view;
        }
        // The year list is optional and is null-checked before the loop.
        ArrayList<HashMap<String, String>> listOfIGCSE = (ArrayList<HashMap<String, String>>) bundle.getSerializable("listOfIGCSE");

        LinearLayout llItems = (LinearLayout) view.findViewById(R.id.llitemsrevenue);
        addDetailRow(inflater, llItems, "Student", getTextDesk(hashMap.get("Student_Name")));
        // The classroom comes from the separate "Classroom_Name" argument, not from the transcript
        // row.
        addDetailRow(inflater, llItems, "Classroom", getTextDesk(bundle.getString("Classroom_Name")));
        addDetailRow(inflater, llItems, "Category", getTextDesk(hashMap.get("Transcript_Category")));
        addDetailRow(inflater, llItems, "Created on", getTextDesk(Utils.getDateForAPP(hashMap.get("Created_Datetime"))));
        addDetailRow(inflater, llItems, "Academic head", getTextDesk(hashMap.get("Academic_Head_Name")));
        addDetailRow(inflater, llItems, "Comments", getTextDesk(hashMap.get("Academic_Head_Comments")));

        // One line per school year, e.g. "Year 10 (2019/2020): A*, GPA 3.8".
        if (listOfIGCSE != null) {
            for (HashMap<String, String> year : listOfIGCSE) {
                addDetailRow(inflater, llItems, getText(year.get("Classroom_Name")) + " (" + getText(year.get("Academic_Year")) + ")",
                        getTextDesk(year.get("Year_Grade")) + ", GPA " + getTextDesk(year.get("Academic_Year_Grade_Point_Average")));
            }
        }

        // The generated transcript file, when there is one, opens in the PDF preview.
        final String strUrl = getText(hashMap.get("S3_URLFile_Location"));
        if (strUrl.trim().length() > 0) {
            // The link row reuses the detail-row layout. It is inflated against llItems for its
            // layout parameters but not attached, so the addView below attaches it exactly once.
            View row = inflater.inflate(R.layout.rowrevenuedialog, llItems, false);
            ((TextView) row.findViewById(R.id.tv1)).setText("Transcript: ");
            TextView tvLink = (TextView) row.findViewById(R.id.tvinfo);
            tvLink.setText("View PDF");
            tvLink.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
            // The link is only a tap target on the text view; the row's label stays plain.
            tvLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.previewPdf(getActivity(), strUrl);
                }
            });
            llItems.addView(row);
        }

        view.findViewById(R.id.btnok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The layout's grade-edit button is relabelled and reused to open the transcript update.
        Button btnUpdate = (Button) view.findViewById(R.id.btneditgrade);
        btnUpdate.setText("Update");
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the new screen is committed, so it does not stay
                // above UpdateIGCSETranscript.
                dismiss();
                // Only the student's name and the student and transcript identifiers are passed
                // on; the year records and file link are not.
                Bundle data = new Bundle();
                data.putString("Student_Name", hashMap.get("Student_Name"));
                data.putString("Student_Identifier", hashMap.get("Student_Identifier"));
                data.putString("Student_Transcript_Identifier", hashMap.get("Student_Transcript_Identifier"));
                mCommitCallback.onFragmentCommit(UpdateIGCSETranscript.newInstance(data), true);
            }
        });
        return view;
    }
}
