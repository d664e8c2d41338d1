/*
 * Builds a menu of financial-management buttons from the financemng layout, hides each button
 * whose stored permission flag is off, and sends every click through one shared listener.
 * onCreateView creates the UserPreference before initUI, because initUI reads the flags to set
 * each button's visibility, combining two bill flags through canCreateBill. On a click, the
 * listener reads the same flag that set that button's visibility, then either builds the target
 * fragment or shows the permission toast. A built fragment is handed to mCommitCallback. The
 * preference object is the only state shared by setup and the click handler.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.administration.HouseHoldReport;
import com.telvavan.infoviewsims.utils.Utils;

/**
 * Financial management menu screen, opened from the drawer, the dashboard and the task search. It
 * opens the three financial sub-menus (reports, statements, account setup) and the billing,
 * payment, expense and revenue screens. Each button is shown only when the permission flag the
 * task search uses for the same screen is set, and a click checks that flag again.
 */
public class FinanceMngFragment extends BaseFragment {
    /**
     * Holds the permission flags. It is set in onCreateView, read by initUI when the layout is
     * built, and read again by onButtonClick on every click.
     */
    private UserPreference pref;

    /**
     * Attaches args as the fragment's arguments. This class never reads them, so callers here may
     * pass null.
     */
    public static FinanceMngFragment newInstance(Bundle args) {
        FinanceMngFragment fragment = new FinanceMngFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to container
        // itself; passing true would add it twice.
        View v = inflater.inflate(R.layout.financemng, container, false);
        // pref must exist before initUI, which reads the permission flags.
        pref = new UserPreference(getActivity());
        initUI(v);
        return v;
    }

    private void initUI(View view) {
        // All twenty buttons share the one onButtonClick listener, which tells them apart by view
        // id. A new button needs a listener line here, a visibility line below and a case in the
        // switch, or it shows but does nothing when clicked.
        view.findViewById(R.id.btnfinancialreports).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnfinancialstatements).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnsetupfinancialaccounts).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btncreatebill).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnbulkstudentbilling).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnhouseholdbilling).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnresendbillnotification).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnresendpaymentnotification).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnpaybill).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnpaybillitem).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnondemandpayment).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnselectiveondemand).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnlineitemondemand).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnrecordexpense).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnpayexpense).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnrecordrevenue).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnpayrevenue).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnaccounttransfer).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnorganizationalrevenuereport).setOnClickListener(onButtonClick);
        view.findViewById(R.id.btnfinancialreportsearch).setOnClickListener(onButtonClick);
        setTitle(getString(R.string.sims_dashboard_financial_management));
        // GONE rather than INVISIBLE, so buttons the user has no permission for take no space.
        view.findViewById(R.id.btnfinancialreports).setVisibility(pref.getPERMISSION_FINANCIALMANAGEMENT() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnfinancialstatements).setVisibility(pref.getPERMISSION_FINANCIALMANAGEMENT() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnsetupfinancialaccounts).setVisibility(pref.getPERMISSION_FINANCIALMANAGEMENT() ? View.VISIBLE : View.GONE);
        // Uses canCreateBill, the same check the click case uses, so the visibility and the click
        // rule for the bill screen stay the same.
        view.findViewById(R.id.btncreatebill).setVisibility(canCreateBill() ? View.VISIBLE : View.GONE);
        // Bulk billing needs CREATEINVOICEBILL alone, so a user holding only the selective bill
        // flag sees Create bill but not this button.
        view.findViewById(R.id.btnbulkstudentbilling).setVisibility(pref.getPERMISSION_CREATEINVOICEBILL() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnhouseholdbilling).setVisibility(pref.getPERMISSION_HOUSEHOLDBILLING() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnresendbillnotification).setVisibility(pref.getPERMISSION_RESENDBILLNOTIFICATION() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnresendpaymentnotification).setVisibility(pref.getPERMISSION_RESENDPAYMENTNOTIFICATION() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnpaybill).setVisibility(pref.getPERMISSION_PAYINVOICEBILL() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnpaybillitem).setVisibility(pref.getPERMISSION_PAYINVOICEBILLITEM() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnondemandpayment).setVisibility(pref.getPERMISSION_ONDEMANDPAYMENT() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnselectiveondemand).setVisibility(pref.getPERMISSION_SELECTIVEONDEMANDPAYMENT() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnlineitemondemand).setVisibility(pref.getPERMISSION_LINEITEMONDEMANDPAYMENT() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnrecordexpense).setVisibility(pref.getPERMISSION_RECORDEXPENSE() ? View.VISIBLE : View.GONE);
        // Pay expense is gated by the record-expense flag, the same flag as btnrecordexpense, so
        // both expense buttons appear or hide together.
        view.findViewById(R.id.btnpayexpense).setVisibility(pref.getPERMISSION_RECORDEXPENSE() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnrecordrevenue).setVisibility(pref.getPERMISSION_RECORDREVENUE() ? View.VISIBLE : View.GONE);
        // Pay revenue uses RECEIVEREVENUE, a flag separate from RECORDREVENUE, so the two revenue
        // buttons can be shown independently.
        view.findViewById(R.id.btnpayrevenue).setVisibility(pref.getPERMISSION_RECEIVEREVENUE() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnaccounttransfer).setVisibility(pref.getPERMISSION_FUNDSTRANSFER() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnorganizationalrevenuereport).setVisibility(pref.getPERMISSION_SCHOOLREVENUEREPORT() ? View.VISIBLE : View.GONE);
        // The report search shares FINANCIALMANAGEMENT with the first three sub-menu buttons, so
        // those four always show or hide together.
        view.findViewById(R.id.btnfinancialreportsearch).setVisibility(pref.getPERMISSION_FINANCIALMANAGEMENT() ? View.VISIBLE : View.GONE);
    }

    /**
     * The task search opens the bill screen from two rows, "create bill" and "create selective
     * invoice bill item", each with its own flag; either flag allows it here.
     */
    private boolean canCreateBill() {
        // For example, CREATEINVOICEBILL false and CREATESELECTIVEINVOICEBILL true gives true, so
        // the button shows and a click opens CreateSelectiveBill. Only both flags false hides it.
        return pref.getPERMISSION_CREATEINVOICEBILL() || pref.getPERMISSION_CREATESELECTIVEINVOICEBILL();
    }

    /**
     * Kept as a field so the one instance can be attached to every button in initUI. It reads pref
     * at click time rather than relying on the button having been visible.
     */
    View.OnClickListener onButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Stays null when the permission is denied or the id matches no case. Nothing is
            // committed then.
            Fragment newFragment = null;
            // Resource ids in case labels must be compile-time constants, which they are for R in
            // an application module.
            switch (v.getId()) {
                case R.id.btnfinancialreports:
                    // Every case follows the same pattern. If the flag is set, the screen is
                    // built. If not, the permissionmsg toast is shown and newFragment stays null.
                    if (pref.getPERMISSION_FINANCIALMANAGEMENT())
                        newFragment = FinancialReportsFragment.newInstance(null);
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btnfinancialstatements:
                    if (pref.getPERMISSION_FINANCIALMANAGEMENT())
                        newFragment = FinancialStatementsFragment.newInstance(null);
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btnsetupfinancialaccounts:
                    if (pref.getPERMISSION_FINANCIALMANAGEMENT())
                        newFragment = new SetupFinancialAccountsFragment();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                // canCreateBill accepts either bill flag, but the screen opened is always
                // CreateSelectiveBill, whichever flag granted it.
                case R.id.btncreatebill:
                    if (canCreateBill())
                        newFragment = CreateSelectiveBill.newInstance(null);
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btnbulkstudentbilling:
                    if (pref.getPERMISSION_CREATEINVOICEBILL())
                        newFragment = new BulkStudentBillingFragment();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btnhouseholdbilling:
                    // HouseHoldBilling needs a household's students: it is opened from a
                    // household of the household report.
                    if (pref.getPERMISSION_HOUSEHOLDBILLING())
                        newFragment = new HouseHoldReport();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btnresendbillnotification:
                    if (pref.getPERMISSION_RESENDBILLNOTIFICATION())
                        newFragment = new ResendBillNotification();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btnresendpaymentnotification:
                    if (pref.getPERMISSION_RESENDPAYMENTNOTIFICATION())
                        newFragment = new ResendPaymentNotification();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btnpaybill:
                    if (pref.getPERMISSION_PAYINVOICEBILL())
                        newFragment = PayBillUIFragment.newInstance(null);
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btnpaybillitem:
                    if (pref.getPERMISSION_PAYINVOICEBILLITEM())
                        newFragment = new SelectBillForLineITemPayment();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btnondemandpayment:
                    if (pref.getPERMISSION_ONDEMANDPAYMENT())
                        newFragment = OnDemandPaymentFragment.newInstance(null);
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btnselectiveondemand:
                    if (pref.getPERMISSION_SELECTIVEONDEMANDPAYMENT())
                        newFragment = SelectiveOnDemand.newInstance(null);
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btnlineitemondemand:
                    if (pref.getPERMISSION_LINEITEMONDEMANDPAYMENT())
                        newFragment = LineItemOnDemandPayment.newInstance(null);
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btnrecordexpense:
                    if (pref.getPERMISSION_RECORDEXPENSE())
                        newFragment = RecordExpenseFragment.newInstance(null);
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                // Rechecks the record-expense flag, matching the flag that controls this button's
                // visibility.
                case R.id.btnpayexpense:
                    if (pref.getPERMISSION_RECORDEXPENSE())
                        newFragment = new PayExpense();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btnrecordrevenue:
                    if (pref.getPERMISSION_RECORDREVENUE())
                        newFragment = new RecordRevenueFragment();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btnpayrevenue:
                    if (pref.getPERMISSION_RECEIVEREVENUE())
                        newFragment = new PayRevenueFragment();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btnaccounttransfer:
                    if (pref.getPERMISSION_FUNDSTRANSFER())
                        newFragment = new AccountTransferFragment();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btnorganizationalrevenuereport:
                    if (pref.getPERMISSION_SCHOOLREVENUEREPORT())
                        newFragment = new OrganizationalRevenueReport();
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;

                case R.id.btnfinancialreportsearch:
                    if (pref.getPERMISSION_FINANCIALMANAGEMENT())
                        newFragment = FinancialReportSearchFragment.newInstance(null);
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    break;
            }
            // Every case that built a screen reaches this single commit, which passes true as the
            // second argument in all cases.
            if (newFragment != null)
                mCommitCallback.onFragmentCommit(newFragment, true);
        }
    };

}
