/*
 * Shows a menu of financial report buttons and opens the report the user picks, gated by per-user
 * permission flags. onCreateView inflates the layout once and caches it, creates the
 * UserPreference, then calls initUI. initUI attaches one shared click listener to every button and
 * hides each button whose permission flag is false. On a click, the listener maps the button id to
 * a new report fragment and checks the same flag again. It shows a permission toast when the flag
 * is false, and otherwise hands the fragment to mCommitCallback. Both steps read the pref field,
 * so it has to be set before initUI runs.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.utils.Utils;

/**
 * Holds no report data itself; each button only leads to a separate report fragment, so adding a
 * report means adding a layout button, a listener registration, a visibility line and a switch
 * case.
 */
public class FinancialReportsFragment extends BaseFragment {

    /**
     * Built in onCreateView just before initUI; the click listener is only attached inside initUI,
     * so pref is already set whenever onClick reads it.
     */
    private UserPreference pref;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them, and
     * newInstance uses it too.
     */
    public FinancialReportsFragment() {
    }

    /**
     * Inflated root kept across onCreateView calls; it is null until the first inflate, and after
     * that a reused view keeps the listeners and visibility set by that first initUI run.
     */
    private View  view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reuse the already inflated view when the base class allows it
        if(setView(view)!=null){   return view;  }
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself; passing true would give the view a parent before the framework tries to add it.
        view = inflater.inflate(R.layout.financialreportsfragment, container, false);
        // Must come before initUI, which reads every permission flag from pref.
        pref=new UserPreference(getActivity());
        initUI(view);
        return view;
    }

    /**
     * Passes args through setArguments, so they are kept when the framework re-creates the
     * fragment; args may be null, as in the calls to the other report factories below.
     */
    public static FinancialReportsFragment newInstance(Bundle args) {
        FinancialReportsFragment fragment = new FinancialReportsFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Works in two passes over the same 24 button ids: first every button gets btnClickListener,
     * then each button's visibility is set from its permission flag. Both passes look buttons up
     * in v, so every id used here must exist in the financialreportsfragment layout, or
     * findViewById returns null and the call throws.
     */
    private void initUI(View v) {
        v.findViewById(R.id.btninvoicebillreport).setOnClickListener(btnClickListener);
        v.findViewById(R.id.btnunbilledstudentreport).setOnClickListener(btnClickListener);
        v.findViewById(R.id.btnmultiplestudentsbal).setOnClickListener(btnClickListener);
        v.findViewById(R.id.btnschoolrevenuereport).setOnClickListener(btnClickListener);
        v.findViewById(R.id.btnschoolrevenuesummaryreport).setOnClickListener(btnClickListener);
        v.findViewById(R.id.btnschoolexpensereport).setOnClickListener(btnClickListener);
        v.findViewById(R.id.btnbankaccounthistory).setOnClickListener(btnClickListener);
        v.findViewById(R.id.btnbankaccountbalance).setOnClickListener(btnClickListener);
        v.findViewById(R.id.btnpaymenthistory).setOnClickListener(btnClickListener);
        v.findViewById(R.id.btnbaddebtsinvoicebillreport).setOnClickListener(btnClickListener);
        v.findViewById(R.id.btnbilliteminvoicebillreport).setOnClickListener(btnClickListener);
        v.findViewById(R.id.btnbillitempaymenthistory).setOnClickListener(btnClickListener);
        v.findViewById(R.id.btnbankactivityreport).setOnClickListener(btnClickListener);
        v.findViewById(R.id.btnfundstransferreport).setOnClickListener(btnClickListener);
        v.findViewById(R.id.btndailyfinancialsummary).setOnClickListener(btnClickListener);
        v.findViewById(R.id.btnadvancepaymentreport).setOnClickListener(btnClickListener);
        v.findViewById(R.id.btndailyfeepaymentrecon).setOnClickListener(btnClickListener);
        v.findViewById(R.id.btndailyfinancialaudit).setOnClickListener(btnClickListener);
        v.findViewById(R.id.btnvoucherreport).setOnClickListener(btnClickListener);
        v.findViewById(R.id.btnfixedassetreport).setOnClickListener(btnClickListener);
        v.findViewById(R.id.btndepreciationschedule).setOnClickListener(btnClickListener);
        v.findViewById(R.id.btnaccountpayablerepport).setOnClickListener(btnClickListener);
        v.findViewById(R.id.btndiscountreport).setOnClickListener(btnClickListener);
        v.findViewById(R.id.btninvoicebillagereport).setOnClickListener(btnClickListener);
        setTitle(getString(R.string.financialreportfragment));
        // Each flag maps to VISIBLE when true and GONE when false, and GONE also frees the
        // button's space. For example, with getPERMISSION_VOUCHERREPORT() false, the voucher
        // button vanishes and takes no room in the layout.
        v.findViewById(R.id.btninvoicebillreport).setVisibility(pref.getPERMISSION_INVOICEBILLREPORT() ? View.VISIBLE :View.GONE);
        v.findViewById(R.id.btninvoicebillagereport).setVisibility(pref.getPERMISSION_INVOICEBILLAGEREPORT() ? View.VISIBLE :View.GONE);
        v.findViewById(R.id.btnunbilledstudentreport).setVisibility(pref.getPERMISSION_UNBILLEDSTUDENTS() ?  View.VISIBLE :View.GONE);
        v.findViewById(R.id.btnschoolrevenuereport).setVisibility(pref.getPERMISSION_SCHOOLREVENUEREPORT() ?  View.VISIBLE :View.GONE);
        v.findViewById(R.id.btnschoolrevenuesummaryreport).setVisibility(pref.getPERMISSION_SCHOOLREVENUESUMMARYREPORT() ?  View.VISIBLE :View.GONE);
        v.findViewById(R.id.btnschoolexpensereport).setVisibility(pref.getPERMISSION_SCHOOLEXPENSEREPORT() ?  View.VISIBLE :View.GONE);
        v.findViewById(R.id.btnpaymenthistory).setVisibility(pref.getPERMISSION_PAYMENTHISTORY() ?  View.VISIBLE :View.GONE);
        v.findViewById(R.id.btnbaddebtsinvoicebillreport).setVisibility(pref.getPERMISSION_BADDEBTSREPORT() ?  View.VISIBLE :View.GONE);
        v.findViewById(R.id.btnbilliteminvoicebillreport).setVisibility(pref.getPERMISSION_BILLITEMINVOICEBILLREPORT() ?  View.VISIBLE :View.GONE);
        v.findViewById(R.id.btnbillitempaymenthistory).setVisibility(pref.getPERMISSION_BILLITEMPAYMENTHISTORY() ?  View.VISIBLE :View.GONE);
        v.findViewById(R.id.btnbankactivityreport).setVisibility(pref.getPERMISSION_BANKACTIVITYREPORT() ?  View.VISIBLE :View.GONE);
        v.findViewById(R.id.btnadvancepaymentreport).setVisibility(pref.getPERMISSION_ADVANCEPAYMENTREPORT() ?  View.VISIBLE :View.GONE);
        v.findViewById(R.id.btndailyfeepaymentrecon).setVisibility(pref.getPERMISSION_DAILYFEERECON() ?  View.VISIBLE :View.GONE);
        // Some flags differ in name from their buttons: the bank account history and balance
        // buttons use the FINANCIALACCOUNT flags, and the daily financial audit button uses
        // DAILYTRANSACTIONREPORT. The switch in btnClickListener checks the same flags for these
        // buttons.
        v.findViewById(R.id.btnbankaccounthistory).setVisibility(pref.getPERMISSION_FINANCIALACCOUNTHISTORY() ?  View.VISIBLE :View.GONE);
        v.findViewById(R.id.btnbankaccountbalance).setVisibility(pref.getPERMISSION_FINANCIALACCOUNTBALANCE() ?  View.VISIBLE :View.GONE);
        v.findViewById(R.id.btndailyfinancialaudit).setVisibility(pref.getPERMISSION_DAILYTRANSACTIONREPORT() ?  View.VISIBLE :View.GONE);
        v.findViewById(R.id.btnfundstransferreport).setVisibility(pref.getPERMISSION_FUNDSTRANSFERREPORT() ?  View.VISIBLE :View.GONE);
        v.findViewById(R.id.btndailyfinancialsummary).setVisibility(pref.getPERMISSION_DAILYFINANCIALSUMMARY() ?  View.VISIBLE :View.GONE);
        v.findViewById(R.id.btnvoucherreport).setVisibility(pref.getPERMISSION_VOUCHERREPORT() ?  View.VISIBLE :View.GONE);
        v.findViewById(R.id.btnmultiplestudentsbal).setVisibility(pref.getPERMISSION_STUDENTBALANCES() ?  View.VISIBLE :View.GONE);
        v.findViewById(R.id.btnfixedassetreport).setVisibility(pref.getPERMISSION_FIXEDASSETREPORT() ?  View.VISIBLE :View.GONE);
        v.findViewById(R.id.btndepreciationschedule).setVisibility(pref.getPERMISSION_DEPRECIATIONSCHEDULE() ?  View.VISIBLE :View.GONE);
        v.findViewById(R.id.btnaccountpayablerepport).setVisibility(pref.getPERMISSION_ACCOUNTPAYABLEREPORT() ?  View.VISIBLE :View.GONE);
        // The discount report button is always hidden
        v.findViewById(R.id.btndiscountreport).setVisibility(View.GONE);

    }

    /**
     * One listener serves all report buttons and tells them apart by view id. It is a field
     * initializer, so it already exists when initUI passes it to setOnClickListener.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // Stays null when the permission check fails or the id matches no case, and a null
            // fragment means nothing is committed.
            BaseFragment fragment =null;
            // Every case ends in break, so exactly one branch runs per click and the case order
            // does not matter.
            switch (v.getId()) {
                case R.id.btnfixedassetreport:
                    // The flag is checked again at click time with the same getter that set the
                    // button's visibility; when it is false, the user gets the permissionmsg toast
                    // and no report opens.
                    if (pref.getPERMISSION_FIXEDASSETREPORT()) {
                        fragment =new FixedAssetReport();
                    }else { Utils.showToast(getActivity(), getString(R.string.permissionmsg)); }
                    break;
                case R.id.btndepreciationschedule:
                    if (pref.getPERMISSION_DEPRECIATIONSCHEDULE()) {
                        fragment =new DepreciationSchedule();
                    }else { Utils.showToast(getActivity(), getString(R.string.permissionmsg)); }
                    break;
                case R.id.btnvoucherreport:
                    if (pref.getPERMISSION_VOUCHERREPORT()) {
                        fragment =new VoucherReport();
                    }else { Utils.showToast(getActivity(), getString(R.string.permissionmsg)); }
                    break;
                case R.id.btndailyfinancialaudit:
                    if (pref.getPERMISSION_DAILYTRANSACTIONREPORT()) {
                        fragment =new DailyFinancialAudit();
                    }else { Utils.showToast(getActivity(), getString(R.string.permissionmsg)); }
                    break;
                case R.id.btndailyfeepaymentrecon:
                    if (pref.getPERMISSION_DAILYFEERECON()) {
                        fragment =new DailyFeePaymentReconciliation();
                    }else { Utils.showToast(getActivity(), getString(R.string.permissionmsg)); }
                    break;
                case R.id.btnadvancepaymentreport:
                    if (pref.getPERMISSION_ADVANCEPAYMENTREPORT()) {
                        fragment =new AdvancePaymentReport();
                    }else { Utils.showToast(getActivity(), getString(R.string.permissionmsg)); }
                    break;
                case R.id.btndailyfinancialsummary:
                    if (pref.getPERMISSION_DAILYFINANCIALSUMMARY()) {
                        fragment =new DailyFinancialSummaryFragment();
                    }else { Utils.showToast(getActivity(), getString(R.string.permissionmsg)); }
                    break;
                case R.id.btnfundstransferreport:
                    if (pref.getPERMISSION_FUNDSTRANSFERREPORT()) {
                        fragment =new FundsTransferReport();
                    }else { Utils.showToast(getActivity(), getString(R.string.permissionmsg)); }
                    break;
                case R.id.btnbankactivityreport:
                    if (pref.getPERMISSION_BANKACTIVITYREPORT()) {
                        fragment =new BankActivityReport();
                    }else { Utils.showToast(getActivity(), getString(R.string.permissionmsg)); }
                    break;
                case R.id.btnbillitempaymenthistory:
                    if (pref.getPERMISSION_BILLITEMPAYMENTHISTORY()) {
                        fragment =new BillItemPaymentHistoryFragment();
                    }else { Utils.showToast(getActivity(), getString(R.string.permissionmsg)); }
                    break;
                case R.id.btnbilliteminvoicebillreport:
                    if (pref.getPERMISSION_BILLITEMINVOICEBILLREPORT()) {
                        fragment =new BillItemInvoiceBillReportFragment();
                    }else { Utils.showToast(getActivity(), getString(R.string.permissionmsg)); }
                    break;
                case R.id.btnbaddebtsinvoicebillreport:
                    if (pref.getPERMISSION_BADDEBTSREPORT()) {
                        fragment =new BadDebtsInvoicelReportFragment();
                    }else { Utils.showToast(getActivity(), getString(R.string.permissionmsg)); }
                    break;
                case R.id.btnschoolexpensereport:
                    if (pref.getPERMISSION_SCHOOLEXPENSEREPORT()) {
                        // The expense, revenue and payment history reports are built through their
                        // newInstance factories with null arguments, while the other cases call
                        // constructors directly.
                        fragment =ExpenseReportFragment.newInstance(null);
                    }else { Utils.showToast(getActivity(), getString(R.string.permissionmsg)); }
                    break;
                case R.id.btnschoolrevenuereport:
                    if (pref.getPERMISSION_SCHOOLREVENUEREPORT()) {
                        fragment =SchoolRevenueReportFragment.newInstance(null);
                    }else { Utils.showToast(getActivity(), getString(R.string.permissionmsg)); }
                    break;
                case R.id.btnschoolrevenuesummaryreport:
                    if (pref.getPERMISSION_SCHOOLREVENUESUMMARYREPORT()) {
                        fragment =new SchoolRevenueSummaryReport();
                    }else { Utils.showToast(getActivity(), getString(R.string.permissionmsg)); }
                    break;
                case R.id.btnpaymenthistory:
                    if (pref.getPERMISSION_PAYMENTHISTORY()) {
                        fragment =PaymentHistoryFragment.newInstance(null);
                    }else { Utils.showToast(getActivity(), getString(R.string.permissionmsg)); }
                    break;
                case R.id.btnunbilledstudentreport:
                    if (pref.getPERMISSION_UNBILLEDSTUDENTS()) {
                        fragment =new UnbilledStudentReportFragment();
                    }else { Utils.showToast(getActivity(), getString(R.string.permissionmsg)); }
                    break;
                case R.id.btnbankaccountbalance:
                    if (pref.getPERMISSION_FINANCIALACCOUNTBALANCE()) {
                        fragment =new FinancialAccountBalance();
                    }else { Utils.showToast(getActivity(), getString(R.string.permissionmsg)); }
                    break;
                case R.id.btnbankaccounthistory:
                    if (pref.getPERMISSION_FINANCIALACCOUNTHISTORY()) {
                        fragment =new BankAccountHistoryFragment();
                    }else { Utils.showToast(getActivity(), getString(R.string.permissionmsg)); }
                    break;
                case R.id.btnaccountpayablerepport:
                    if (pref.getPERMISSION_ACCOUNTPAYABLEREPORT()) {
                        fragment =new AccountPayableReport();
                    }else { Utils.showToast(getActivity(), getString(R.string.permissionmsg)); }
                    break;
                case R.id.btninvoicebillagereport:
                    if (pref.getPERMISSION_INVOICEBILLAGEREPORT()) {
                        fragment =new InvoiceBillAgeReport();
                    }else { Utils.showToast(getActivity(), getString(R.string.permissionmsg)); }
                    break;
                case R.id.btndiscountreport:
                    if (pref.getPERMISSION_ACCOUNTPAYABLEREPORT()) {
                        fragment =new BillDiscountReport();
                    }else { Utils.showToast(getActivity(), getString(R.string.permissionmsg)); }
                    break;
                case R.id.btninvoicebillreport:
                    if (pref.getPERMISSION_INVOICEBILLREPORT()) {
                        fragment =new InvoiceBillReportFragment();
                    }else { Utils.showToast(getActivity(), getString(R.string.permissionmsg)); }
                    break;
                case R.id.btnmultiplestudentsbal:
                    if (pref.getPERMISSION_STUDENTBALANCES()) {
                        fragment =new MultipleStudentsBalanceFragment();
                    }else { Utils.showToast(getActivity(), getString(R.string.permissionmsg)); }
                    break;

            }
            // Only a fragment that passed its check reaches mCommitCallback, and the second
            // argument is always true here.
            if(null!=fragment){   mCommitCallback.onFragmentCommit(fragment,true); }
        }
    };
}
