/*
 * Reads one award row from its arguments, lists it in detailsdialog and offers Update. Update
 * closes this dialog and hands the same row to UpdateStudentAward through mCommitCallback.
 * newInstance is the intended way to create the dialog, since it both removes the title bar and
 * attaches the arguments that onCreateView requires.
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
import com.telvavan.infoviewsims.fragment.student.UpdateStudentAward;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;

/**
 * One student award from ReviewStudentAward (argument "hashmap": Name, Classroom_Name, Term_Name,
 * Award_Name, Award_Description, Award_Date, Awarded_by, Award_Comment, Terminal_Report_Indicator,
 * Created_By and the identifiers). Update opens UpdateStudentAward with the same row as its "map"
 * argument.
 */
public class ReviewStudentAwardDialog extends BaseDialogFragment {

    /**
     * Set from the arguments in onCreateView and read again by the Update click, so it holds the
     * row for the dialog's whole life.
     */
    private HashMap<String, String> hashMap;

    public static DialogFragment newInstance(Bundle args) {
        ReviewStudentAwardDialog frag = new ReviewStudentAwardDialog();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        frag.setArguments(args);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.detailsdialog, container, false);
        Bundle args = getArguments();
        // Without a "hashmap" argument the dialog closes at once and returns the empty inflated
        // layout, so no field below is read.
        if (args == null || !args.containsKey("hashmap")) {
            dismiss();
            return view;
        }
        hashMap = (HashMap<String, String>) args.getSerializable("hashmap");
        ((TextView) view.findViewById(R.id.tvtitle)).setText(getTextDesk(hashMap.get("Award_Name")));

        LinearLayout llitems = view.findViewById(R.id.llitemsrevenue);
        addFilledRow(inflater, llitems, "Student", hashMap.get("Name"));
        addFilledRow(inflater, llitems, "Classroom", hashMap.get("Classroom_Name"));
        addFilledRow(inflater, llitems, "Term", hashMap.get("Term_Name"));
        addFilledRow(inflater, llitems, "Award", hashMap.get("Award_Name"));
        addFilledRow(inflater, llitems, "Description", hashMap.get("Award_Description"));
        addFilledRow(inflater, llitems, "Award Date", Utils.getDateForAPP(hashMap.get("Award_Date")));
        addFilledRow(inflater, llitems, "Awarded By", hashMap.get("Awarded_by"));
        addFilledRow(inflater, llitems, "Comment", hashMap.get("Award_Comment"));
        // Only the exact string "1" shows Yes; "0", a missing key or any other value shows No.
        addFilledRow(inflater, llitems, "On Final Report", "1".equals(hashMap.get("Terminal_Report_Indicator")) ? "Yes" : "No");
        addFilledRow(inflater, llitems, "Created By", hashMap.get("Created_By"));

        view.findViewById(R.id.btnclose).setOnClickListener(v -> dismiss());
        Button btnUpdate = view.findViewById(R.id.btnupdate);
        btnUpdate.setVisibility(View.VISIBLE);
        btnUpdate.setOnClickListener(v -> {
            // The dialog is dismissed before the next screen is committed, so it does not stay
            // over UpdateStudentAward. The row is passed under the key "map", not "hashmap".
            dismiss();
            Bundle bundle = new Bundle();
            bundle.putSerializable("map", hashMap);
            UpdateStudentAward updateStudentAward = new UpdateStudentAward();
            updateStudentAward.setArguments(bundle);
            mCommitCallback.onFragmentCommit(updateStudentAward, true);
        });
        return view;
    }
}
