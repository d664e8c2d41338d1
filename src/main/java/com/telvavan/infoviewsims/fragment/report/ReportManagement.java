/*
 * Builds the report management menu: onCreateView inflates the layout and creates the
 * UserPreference, then initUI wires all nine buttons to the one shared listener and hides each
 * button whose permission flag is false. The shared listener maps the clicked view id to a new
 * report screen. It reads that button's flag again at click time, so a screen opens only if the
 * flag is true at that moment. A chosen screen is handed to mCommitCallback, while a denied click
 * only shows the permission toast. Adding a tool takes three steps: register its id for the
 * listener, set its visibility in initUI, and add a matching case in the switch.
 */
package com.telvavan.infoviewsims.fragment.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.administration.ManuallyGenerateFinalReportFragment;
import com.telvavan.infoviewsims.fragment.report.finalreport.FinalReportManagement;
import com.telvavan.infoviewsims.fragment.report.progress.ExportProgressReportData;
import com.telvavan.infoviewsims.fragment.report.progress.GenerateProgressReport;
import com.telvavan.infoviewsims.fragment.report.progress.ProgressReportGPA;
import com.telvavan.infoviewsims.fragment.report.progress.ProgressReportStatus;
import com.telvavan.infoviewsims.fragment.report.progress.ReviewProgressReport;
import com.telvavan.infoviewsims.fragment.report.progress.SendProgressReport;
import com.telvavan.infoviewsims.fragment.report.progress.ViewProgressReportFragment;
import com.telvavan.infoviewsims.utils.Utils;

/**
 * Report management menu (drawer, dashboard and task search entry 8). It opens the final-report
 * menu (FinalReportManagement, which lists the final-report tools itself), the screen that opens
 * one student's final report (ManuallyGenerateFinalReportFragment) and the progress-report tools.
 * Each button is shown only when its permission flag is set, and each click checks it again.
 */
public class ReportManagement extends BaseFragment {
    /**
     * Created in onCreateView and read both by initUI and by every click, so it is null until the
     * view has been built.
     */
    private UserPreference pref;

    /**
     * Only attaches the given bundle; the menu itself never reads these arguments.
     */
    public static ReportManagement newInstance(Bundle args) {
        ReportManagement fragment = new ReportManagement();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.reportmanagement, container, false);
        // pref must exist before initUI, which reads the permission flags.
        pref = new UserPreference(getActivity());
        initUI(v);
        return v;
    }

    /**
     * Runs once per view creation; a button's visibility therefore reflects its permission flags
     * as they were when the menu was built.
     */
    private void initUI(View view) {
        view.findViewById(R.id.btnfinalreportmanagement).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnmanuallygeneratefinalreport).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btngenerateprogressreport).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnreviewprogressreport).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnviewprogressreport).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnsendprogressreport).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnprogressreportstatus).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnexportprogressreportpdf).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnprogressreportgpa).setOnClickListener(onButtonClick);
        // The menu sets its own title each time its view is built, including when it is returned
        // to from a report screen.
        setTitle(getString(R.string.sims_dashboard_report_management));
        // GONE removes a button from the layout rather than leaving a gap, so the granted tools
        // close up in order; the same nine flags are checked again in the click listener.
        view.findViewById(R.id.btnfinalreportmanagement).setVisibility(pref.getPERMISSION_REPORTMANAGEMENT() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnmanuallygeneratefinalreport).setVisibility(pref.getPERMISSION_GENERATEMANUALFINALREPORT() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btngenerateprogressreport).setVisibility(pref.getPERMISSION_GENERATEPROGRESSREPORT() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnreviewprogressreport).setVisibility(pref.getPERMISSION_REVIEWPROGRESSREPORT() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnviewprogressreport).setVisibility(pref.getPERMISSION_VIEWPROGRESSREPORT() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnsendprogressreport).setVisibility(pref.getPERMISSION_SENDPROGRESSREPORT() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnprogressreportstatus).setVisibility(pref.getPERMISSION_PROGRESSREPORTSTATUS() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnexportprogressreportpdf).setVisibility(pref.getPERMISSION_EXPORTPROGRESSREPORTPDF() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnprogressreportgpa).setVisibility(pref.getPERMISSION_PROGRESSREPORTGPA() ? View.VISIBLE : View.GONE);
    }

    /**
     * A single listener instance is shared by all nine buttons and tells them apart by view id.
     */
    View.OnClickListener onButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Stays null when permission is denied, so nothing is committed.
            BaseFragment newFragment = null;
            // Any id without a case leaves newFragment null, so a click on it does nothing.
            switch (v.getId()) {

                // Opens the final-report menu, which offers its own tools, rather than a single
                // report.
                case R.id.btnfinalreportmanagement:
                    if (pref.getPERMISSION_REPORTMANAGEMENT())
                        newFragment = new FinalReportManagement();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                // The only tool built through a factory method; the others use their plain
                // constructors.
                case R.id.btnmanuallygeneratefinalreport:
                    if (pref.getPERMISSION_GENERATEMANUALFINALREPORT())
                        newFragment = ManuallyGenerateFinalReportFragment.newInstance();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btngenerateprogressreport:
                    if (pref.getPERMISSION_GENERATEPROGRESSREPORT())
                        newFragment = new GenerateProgressReport();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btnreviewprogressreport:
                    if (pref.getPERMISSION_REVIEWPROGRESSREPORT())
                        newFragment = new ReviewProgressReport();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btnviewprogressreport:
                    if (pref.getPERMISSION_VIEWPROGRESSREPORT())
                        newFragment = new ViewProgressReportFragment();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btnsendprogressreport:
                    if (pref.getPERMISSION_SENDPROGRESSREPORT())
                        newFragment = new SendProgressReport();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btnprogressreportstatus:
                    if (pref.getPERMISSION_PROGRESSREPORTSTATUS())
                        newFragment = new ProgressReportStatus();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btnexportprogressreportpdf:
                    if (pref.getPERMISSION_EXPORTPROGRESSREPORTPDF())
                        newFragment = new ExportProgressReportData();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btnprogressreportgpa:
                    if (pref.getPERMISSION_PROGRESSREPORTGPA())
                        newFragment = new ProgressReportGPA();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;
            }
            // Exactly one screen is committed per allowed click, with true passed as the second
            // argument for every tool.
            if (newFragment != null)
                mCommitCallback.onFragmentCommit(newFragment, true);
        }
    };

}
