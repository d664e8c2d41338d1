package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.fragment.report.GuidedReport;

/**
 * Asks whether the user wants to be guided in preparing the final report, as
 * FinalReportManagement's own prompt does. Yes opens the step-by-step GuidedReport screen; No
 * closes. Opened by BaseFragment.guidedReportDialog().
 */
public class GuidedFinalReportDialog extends BaseDialogFragment {

    public static GuidedFinalReportDialog newInstance() {
        GuidedFinalReportDialog dialog = new GuidedFinalReportDialog();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.guidedfinalreportdialog, container, false);

        view.findViewById(R.id.btnpos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first so the dialog does not stay over the guided report.
                dismiss();
                mCommitCallback.onFragmentCommit(new GuidedReport(), true);
            }
        });

        view.findViewById(R.id.btnneg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
