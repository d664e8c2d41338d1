/*
 * Builds the payroll menu: fifteen buttons, each shown or hidden by its own UserPreference
 * permission flag and each opening one payroll screen through mCommitCallback. onCreateView
 * inflates the layout once, keeps it in view, creates pref and calls initUI, which wires every
 * button to the shared btnClickListener and sets its visibility. The listener switches on the
 * clicked view id, reads that button's flag again, and commits the new screen only when the flag
 * allows it. Adding a button takes three matching edits: the listener line, the visibility line
 * and a switch case.
 */
package com.telvavan.infoviewsims.fragment.payroll;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.utils.Utils;

/**
 * Payroll menu screen, opened from the drawer, the dashboard and the task search. Each button is
 * shown only when the permission flag the task search uses for the same screen is set, and each
 * click checks that flag again before opening the screen.
 */
public class PayrollManagement extends BaseFragment {
    private UserPreference pref;
    /**
     * Holds the inflated layout between onCreateView calls, so it can be handed back instead of
     * inflated again.
     */
    private View view;

    /**
     * args is passed straight to setArguments and may be null.
     */
    public static PayrollManagement newInstance(Bundle args) {
        PayrollManagement fragment = new PayrollManagement();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When setView returns non-null for the held view, that view is returned as it stands and
        // nothing below runs, so pref, listeners and button visibility keep what the first build
        // set.
        if (setView(this.view) != null) {
            return this.view;
        }
        this.view = inflater.inflate(R.layout.payrollmanagement, container, false);
        // Must come before initUI, which reads pref for every visibility check.
        this.pref = new UserPreference(getActivity());
        initUI(this.view);
        return this.view;
    }

    private void initUI(View view) {
        // All fifteen buttons share one listener that tells them apart by view id, so every id
        // wired here needs a matching case in btnClickListener.
        view.findViewById(R.id.btnemployeepayroll).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnreviewemployeepayroll).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btngeneratepayslippdf).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnpayrollsummaryreport).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnpayrollemployeedetails).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnreviewpayrollemployeedetails).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnpayrolldeductionaddition).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnreviewpayrolldeductionaddition).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnbulkemployeepayroll).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnemployeeadditiondeduction).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnrecordloan).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnsetupemployeeloanterms).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnpayrollpayment).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnpayrollsummaryreportnns).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnpayrolladditiondeductionreport).setOnClickListener(btnClickListener);
        setTitle(getString(R.string.sims_dashboard_payroll_management));
        // Visibility is set once, when the view is built; a flag that changes afterwards is caught
        // only by the check in the click listener.
        view.findViewById(R.id.btnemployeepayroll).setVisibility(pref.getPERMISSION_CREATEEMPLOYEEPAYROLL() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnreviewemployeepayroll).setVisibility(pref.getPERMISSION_REVIEWEMPLOYEEPAYROLL() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btngeneratepayslippdf).setVisibility(pref.getPERMISSION_GENERATEPAYSLIPPDF() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnpayrollsummaryreport).setVisibility(pref.getPERMISSION_PAYROLLSUMMARRYREPORT() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnpayrollemployeedetails).setVisibility(pref.getPERMISSION_CREATEEMPLOYEEPAYROLLDETAILS() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnreviewpayrollemployeedetails).setVisibility(pref.getPERMISSION_REVIEWEMPLOYEEPAYROLLDETAILS() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnpayrolldeductionaddition).setVisibility(pref.getPERMISSION_CREATEPAYROLLDEDUCTADD() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnreviewpayrolldeductionaddition).setVisibility(pref.getPERMISSION_REVIEWPAYROLLDEDUCTADD() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnbulkemployeepayroll).setVisibility(pref.getPERMISSION_BULKPAYROLLPROCESSING() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnemployeeadditiondeduction).setVisibility(pref.getPERMISSION_EMPLOYEEADDITIONDEDUCTION() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnrecordloan).setVisibility(pref.getPERMISSION_RECORDLOAN() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnsetupemployeeloanterms).setVisibility(pref.getPERMISSION_SETUPEMPLOYEELOANTERMS() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnpayrollpayment).setVisibility(pref.getPERMISSION_PAYROLLPAYMENT() ? View.VISIBLE : View.GONE);
        // The two summary reports use separate flags, PAYROLLSUMMARRYREPORT and
        // PAYROLLSUMMARRYREPORT_NNS, so either button can show without the other.
        view.findViewById(R.id.btnpayrollsummaryreportnns).setVisibility(pref.getPERMISSION_PAYROLLSUMMARRYREPORT_NNS() ? View.VISIBLE : View.GONE);
        // The addition/deduction report button is gated by PAYROLLREPORTSEXPORT, a flag not named
        // after the report, and the click case below checks the same flag.
        view.findViewById(R.id.btnpayrolladditiondeductionreport).setVisibility(pref.getPERMISSION_PAYROLLREPORTSEXPORT() ? View.VISIBLE : View.GONE);
    }

    /**
     * Each case reads the permission at click time and shows permissionmsg when it is denied.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stays null when permission is denied, so nothing is committed.
            BaseFragment fragment = null;
            // An id with no case leaves fragment null, so nothing opens and no toast is shown.
            switch (v.getId()) {
                case R.id.btnemployeepayroll:
                    // The flag read in each case must be the same one initUI uses for that
                    // button's visibility; otherwise a visible button could refuse to open, or a
                    // hidden one could open.
                    if (pref.getPERMISSION_CREATEEMPLOYEEPAYROLL()) {
                        fragment = new EmployeePayroll();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.btnreviewemployeepayroll:
                    if (pref.getPERMISSION_REVIEWEMPLOYEEPAYROLL()) {
                        fragment = new ReviewEmployeePayroll();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.btngeneratepayslippdf:
                    if (pref.getPERMISSION_GENERATEPAYSLIPPDF()) {
                        fragment = new GeneratePayslipPdf();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.btnpayrollsummaryreport:
                    if (pref.getPERMISSION_PAYROLLSUMMARRYREPORT()) {
                        fragment = new PayrollSummaryReport();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.btnpayrollemployeedetails:
                    if (pref.getPERMISSION_CREATEEMPLOYEEPAYROLLDETAILS()) {
                        fragment = new PayrollEmployeeDetails();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.btnreviewpayrollemployeedetails:
                    if (pref.getPERMISSION_REVIEWEMPLOYEEPAYROLLDETAILS()) {
                        fragment = new ReviewPayrollEmployeeDetails();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.btnpayrolldeductionaddition:
                    if (pref.getPERMISSION_CREATEPAYROLLDEDUCTADD()) {
                        fragment = new PayrollDeductionAddition();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                // The pairing is by id: btnpayrolldeductionaddition opens
                // PayrollDeductionAddition, while its review button opens
                // ReviewPayrollAdditionDeduction, whose name has the words in the other order.
                case R.id.btnreviewpayrolldeductionaddition:
                    if (pref.getPERMISSION_REVIEWPAYROLLDEDUCTADD()) {
                        fragment = new ReviewPayrollAdditionDeduction();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.btnbulkemployeepayroll:
                    if (pref.getPERMISSION_BULKPAYROLLPROCESSING()) {
                        fragment = new BulkEmployeePayroll();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                // This button opens SetupEmployeeAdditionDeduction under the
                // EMPLOYEEADDITIONDEDUCTION flag, which is separate from the two PAYROLLDEDUCTADD
                // flags above.
                case R.id.btnemployeeadditiondeduction:
                    if (pref.getPERMISSION_EMPLOYEEADDITIONDEDUCTION()) {
                        fragment = new SetupEmployeeAdditionDeduction();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.btnrecordloan:
                    if (pref.getPERMISSION_RECORDLOAN()) {
                        fragment = new RecordLoan();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.btnsetupemployeeloanterms:
                    if (pref.getPERMISSION_SETUPEMPLOYEELOANTERMS()) {
                        fragment = new SetupEmployeeLoanTerms();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.btnpayrollpayment:
                    if (pref.getPERMISSION_PAYROLLPAYMENT()) {
                        fragment = new PayrollPayment();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                // Follows the same pattern as the plain summary report but opens its own class,
                // PayrollSummaryReport_NNS, under its own flag.
                case R.id.btnpayrollsummaryreportnns:
                    if (pref.getPERMISSION_PAYROLLSUMMARRYREPORT_NNS()) {
                        fragment = new PayrollSummaryReport_NNS();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.btnpayrolladditiondeductionreport:
                    if (pref.getPERMISSION_PAYROLLREPORTSEXPORT()) {
                        fragment = new PayrollAdditionDeductionReport();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
            }
            if (fragment != null) {
                // Every allowed click builds a new screen instance and passes it with true to
                // onFragmentCommit; a denied click has already shown its toast and commits
                // nothing.
                mCommitCallback.onFragmentCommit(fragment, true);
            }
        }
    };
}
