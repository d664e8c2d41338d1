/*
 * Presents a menu of financial setup screens, each opened by a button whose visibility and click
 * handling depend on a permission flag. onCreateView inflates the layout, creates the
 * UserPreference, and then calls initUI, in that order, because initUI reads the permission flags.
 * initUI sends every button to one shared listener, which checks the same flag again when clicked.
 * If the flag is set, the listener builds the target fragment and passes it to mCommitCallback;
 * otherwise it shows the permission message.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.administration.ChartOfAccountsFragment;
import com.telvavan.infoviewsims.fragment.administration.CreateExpenseAccount;
import com.telvavan.infoviewsims.fragment.administration.CreateNewVendorFragment;
import com.telvavan.infoviewsims.fragment.administration.CreateOrganization;
import com.telvavan.infoviewsims.fragment.administration.ReviewOrganization;
import com.telvavan.infoviewsims.fragment.administration.SchoolInvoiceItemReviewFragment;
import com.telvavan.infoviewsims.fragment.administration.SetupClassroomInvoiceItemFragment;
import com.telvavan.infoviewsims.fragment.administration.SetupInvoiceItemBillFragment;
import com.telvavan.infoviewsims.fragment.administration.SetupSchoolCurrency;
import com.telvavan.infoviewsims.fragment.administration.SetupStudentInvoiceItems;
import com.telvavan.infoviewsims.utils.Utils;

public class SetupFinancialAccountsFragment extends BaseFragment {

    /**
     * Assigned in onCreateView before initUI runs. The click listener reads it again on each
     * click, so a flag that changes after the buttons are laid out decides what a later click
     * does.
     */
    private UserPreference pref;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves the inflated tree detached. The fragment framework
        // attaches the returned view to the container itself.
        View view = inflater.inflate(R.layout.setupfinancialaccounts, container, false);
        view.setBackgroundColor(Color.WHITE);
        // Must be assigned before initUI, which reads the permission getters straight away. A null
        // pref would fail on the first setVisibility call.
        pref = new UserPreference(getActivity());
        initUI(view);
        return view;
    }

    private void initUI(View view) {
        // All eleven buttons share btnClickListener, which tells them apart by view id. A new
        // button needs both a line here and a case in the listener's switch, or clicking it does
        // nothing.
        view.findViewById(R.id.btnsetupnewinvoicebillbillitem).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnsetupnewvendor).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnsetupnewexpenseaccount).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnchartofaccounts).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnsetupclassroominvoice).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnsetupstudentinvoice).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnreviewschoolinvoiceitem).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btncreateorganization).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnrevieworganization).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnaddupdatefinaccounts).setOnClickListener(btnClickListener);
        view.findViewById(R.id.btnsetupschoolcurrency).setOnClickListener(btnClickListener);
        setTitle(getString(R.string.setupfinancialaccounts));


        // Each button is shown only when its flag is true. GONE, unlike INVISIBLE, also removes
        // the button's space from the layout, so hidden buttons leave no gaps. For example, if
        // getPERMISSION_SETUPSCHOOLCURRENCY() returns false, the currency button disappears and
        // the buttons around it close up.
        view.findViewById(R.id.btnsetupschoolcurrency).setVisibility(pref.getPERMISSION_SETUPSCHOOLCURRENCY()? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnsetupnewinvoicebillbillitem).setVisibility(pref.getPERMISSION_SETUPNEWINVOICE()? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnreviewschoolinvoiceitem).setVisibility(pref.getPERMISSION_REVIEWSCHOOLINVOICEITEMS()? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnsetupclassroominvoice).setVisibility(pref.getPERMISSION_SETUPCLASSROOMINVOICEITEMS()? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnsetupstudentinvoice).setVisibility(pref.getPERMISSION_SETUPSTUDENTINVOICEITEMS()? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnsetupnewexpenseaccount).setVisibility(pref.getPERMISSION_SETUPNEWEXPENSEACCOUNT()? View.VISIBLE : View.GONE);
        // The chart-of-accounts button is gated by the expense-account flag, the same one as the
        // line above. The two buttons therefore always appear or vanish together, and the
        // listener's chart case checks that same flag.
        view.findViewById(R.id.btnchartofaccounts).setVisibility(pref.getPERMISSION_SETUPNEWEXPENSEACCOUNT()? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btncreateorganization).setVisibility(pref.getPERMISSION_CREATEORGANIZATION()? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnrevieworganization).setVisibility(pref.getPERMISSION_REVIEWORGANIZATION()? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnsetupnewvendor).setVisibility(pref.getPERMISSION_SETUPNEWVENDOR()? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnaddupdatefinaccounts).setVisibility(pref.getPERMISSION_SCHOOLFINANCIALACCOUNT()? View.VISIBLE : View.GONE);


    }

    /**
     * Built when the fragment is constructed, but it only reads pref when a click arrives. Clicks
     * can only come from views made in onCreateView, so pref is set by then.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stays null when permission is denied or the id matches no case. Only a non-null
            // value is committed after the switch.
            BaseFragment fragment = null;
            switch (v.getId()) {
                case R.id.btnaddupdatefinaccounts:
                    // The flag is checked again here even though initUI already hid the button
                    // when it was false. The value read at click time decides whether the screen
                    // opens.
                    if(pref.getPERMISSION_SCHOOLFINANCIALACCOUNT()) {
                        fragment = new FinancialAccountDetails();
                    }else{
                        fragment = null;
                        // This branch reports the denial through displayMessage from BaseFragment,
                        // while every other case uses Utils.showToast. Both show the same
                        // permissionmsg string.
                        displayMessage(getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.btnsetupnewvendor:
                    if(pref.getPERMISSION_SETUPNEWVENDOR()) {
                        fragment = new CreateNewVendorFragment();
                    } else {
                     fragment = null;
                     // Utils.showToast receives the hosting activity as its context, together with
                     // the same denial text used in the other cases.
                     Utils.showToast(getActivity(),  getString(R.string.permissionmsg));
                     }
                    break;
                case R.id.btnsetupschoolcurrency:
                    if(pref.getPERMISSION_SETUPSCHOOLCURRENCY()) {
                        fragment = new SetupSchoolCurrency();
                    } else {
                        fragment = null;
                        Utils.showToast(getActivity(),  getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.btnsetupnewexpenseaccount:
                    if(pref.getPERMISSION_SETUPNEWEXPENSEACCOUNT()) {
                        fragment = new CreateExpenseAccount();
                    } else {
                        fragment = null;
                        Utils.showToast(getActivity(),  getString(R.string.permissionmsg));
                    }

                    break;
                case R.id.btnsetupstudentinvoice:
                    if(pref.getPERMISSION_SETUPSTUDENTINVOICEITEMS()) {
                        fragment = new SetupStudentInvoiceItems();
                    }else{
                    fragment = null;
                    Utils.showToast(getActivity(),  getString(R.string.permissionmsg));
                    }
                    break;

                case R.id.btnsetupclassroominvoice:
                    if(pref.getPERMISSION_SETUPCLASSROOMINVOICEITEMS()) {
                            fragment = new SetupClassroomInvoiceItemFragment();
                     } else{
                    fragment = null;
                     Utils.showToast(getActivity(),  getString(R.string.permissionmsg));
                    }
                    break;

                case R.id.btnsetupnewinvoicebillbillitem:
                    if(pref.getPERMISSION_SETUPNEWINVOICE()) {
                        fragment = new SetupInvoiceItemBillFragment();
                    } else {
                        fragment = null;
                        Utils.showToast(getActivity(),  getString(R.string.permissionmsg));
                    }
                    break;

                case R.id.btnreviewschoolinvoiceitem:
                    if(pref.getPERMISSION_REVIEWSCHOOLINVOICEITEMS()) {
                        fragment = new SchoolInvoiceItemReviewFragment();
                    }else{
                    fragment = null;
                    Utils.showToast(getActivity(),  getString(R.string.permissionmsg));
                }
                    break;
                case R.id.btncreateorganization:
                    if(pref.getPERMISSION_CREATEORGANIZATION()) {
                        fragment = new CreateOrganization();
                    }else {
                        fragment = null;
                        Utils.showToast(getActivity(),  getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.btnrevieworganization:
                        // The review-organization screen has its own flag, separate from the
                        // create-organization flag above. A user may be allowed one of these two
                        // screens without the other.
                        if(pref.getPERMISSION_REVIEWORGANIZATION()) {
                            fragment = new ReviewOrganization();
                        }else {
                            fragment = null;
                            Utils.showToast(getActivity(),  getString(R.string.permissionmsg));
                            }
                    break;
                case R.id.btnchartofaccounts:
                    // The unbraced if controls only the next statement, the assignment. The else
                    // block holds both the reset to null and the toast.
                    if(pref.getPERMISSION_SETUPNEWEXPENSEACCOUNT())
                        fragment = new ChartOfAccountsFragment();
                    else{
                        fragment = null;
                        Utils.showToast(getActivity(),  getString(R.string.permissionmsg));
                    }
                    break;

            }
            // A null fragment means either permission was denied or no case matched, so nothing is
            // committed and the current screen stays.
            if (fragment != null) {
                // A new fragment instance is built on every allowed click and handed to the
                // BaseFragment commit callback. Two quick clicks on the same button therefore
                // commit two separate instances.
                mCommitCallback.onFragmentCommit(fragment, true);
            }
        }
    };
}
