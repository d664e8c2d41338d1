/*
 * Shows one transcript row passed in the arguments, with a PDF link and an Update button.
 * onCreateView reads the row from "hashmap" and the classroom from the separate "Classroom_Name"
 * argument, then fills the title, the label/value rows and the link to S3_URLFile_Location. Update
 * closes the dialog and commits UpdateStudentTranscript through mCommitCallback, with the
 * transcript id, student id, student name and classroom.
 */
package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.fragment.student.UpdateStudentTranscript;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;

/**
 * One (non-IGCSE) transcript row of StudentTranscriptStatus: arguments "hashmap" (the row:
 * Student_Transcript_Identifier, Student_Identifier, Student_Name, Transcript_Format_Type,
 * Transcript_Category, Academic_Head_Name, Academic_Head_Comments, S3_URLFile_Location,
 * Created_Datetime ...) and "Classroom_Name". The PDF opens from the link when one is stored;
 * Update opens UpdateStudentTranscript for this transcript.
 */
public class StudentTranscriptStatusDialog extends BaseDialogFragment {

    /**
     * The row and the classroom travel as fragment arguments rather than static fields, so they
     * are stored with the fragment's arguments.
     */
    public static StudentTranscriptStatusDialog newInstance(Bundle args) {
        StudentTranscriptStatusDialog frag = new StudentTranscriptStatusDialog();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        frag.setArguments(args);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.detailsdialog, container, false);
        Bundle args = getArguments();
        // Without the row there is nothing to show, so the dialog closes. The inflated view is
        // returned because one is required.
        if (args == null || !args.containsKey("hashmap")) {
            dismiss();
            return view;
        }
        final HashMap<String, String> hashMap = (HashMap<String, String>) args.getSerializable("hashmap");
        // The classroom comes from its own argument, not from the row, and is final so that the
        // Update listener can capture it.
        final String classroomName = getText(args.getString("Classroom_Name"));
        ((TextView) view.findViewById(R.id.tvtitle)).setText(getTextDesk(hashMap.get("Student_Name")));

        LinearLayout llitems = view.findViewById(R.id.llitemsrevenue);
        addFilledRow(inflater, llitems, "Classroom", classroomName);
        addFilledRow(inflater, llitems, "Transcript Format", hashMap.get("Transcript_Format_Type"));
        addFilledRow(inflater, llitems, "Category", hashMap.get("Transcript_Category"));
        // The Ghanaian language and BDT rows show the sub-subjects stored on the transcript.
        addFilledRow(inflater, llitems, "Ghanaian Language", hashMap.get("Ghanaian_Language_Sub_Subject"));
        addFilledRow(inflater, llitems, "BDT", hashMap.get("BDT_Sub_Subject"));
        addFilledRow(inflater, llitems, "Academic Head", hashMap.get("Academic_Head_Name"));
        addFilledRow(inflater, llitems, "Comments", hashMap.get("Academic_Head_Comments"));
        addFilledRow(inflater, llitems, "Created On", Utils.getDateForAPP(hashMap.get("Created_Datetime")));

        // The link is built from the stored file location, when the row has one.
        showPdfLink(view, hashMap.get("S3_URLFile_Location"));

        view.findViewById(R.id.btnclose).setOnClickListener(v -> dismiss());
        Button btnUpdate = view.findViewById(R.id.btnupdate);
        // Made visible here because this dialog offers an update for the transcript it shows.
        btnUpdate.setVisibility(View.VISIBLE);
        btnUpdate.setOnClickListener(v -> {
            // Closes the dialog before the next screen is committed, so it does not stay above the
            // update screen.
            dismiss();
            Bundle bundle = new Bundle();
            // Only these four values go to the update screen. It receives identifiers and display
            // text, not the whole row.
            bundle.putString("Student_Transcript_Identifier", hashMap.get("Student_Transcript_Identifier"));
            bundle.putString("Student_Identifier", hashMap.get("Student_Identifier"));
            bundle.putString("Student_Name", hashMap.get("Student_Name"));
            bundle.putString("Classroom_Name", classroomName);
            mCommitCallback.onFragmentCommit(UpdateStudentTranscript.newInstance(bundle), true);
        });
        return view;
    }
}
