/*
 * Shows a menu of financial statement buttons, hides those the user lacks permission for, and
 * opens the chosen statement. onCreateView inflates a fresh layout on each call, creates the
 * UserPreference, then runs initUI, which wires all six buttons to one listener and sets their
 * visibility. The listener rechecks the flag and shows a toast if it is false; otherwise it passes
 * the new fragment to mCommitCallback. A separate helper shows a FutureVersionDialog with a given
 * title.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.FutureVersionDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.utils.Utils;

public class FinancialStatementsFragment extends BaseFragment {

    private UserPreference pref;

    public FinancialStatementsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // No view is cached, so each call inflates anew and initUI recomputes visibility from the
        // current permission flags.
        View view = inflater.inflate(R.layout.financialstatementsfragment, container, false);
        pref=new UserPreference(getActivity());
        initUI(view);
        return view;
    }

    public static FinancialStatementsFragment newInstance(Bundle args) {
        FinancialStatementsFragment fragment = new FinancialStatementsFragment();
        fragment.setArguments(args);
        return fragment;
    }


    private void initUI(View v) {
        v.findViewById(R.id.btncashflowstatement).setOnClickListener(btnClickListener);
        v.findViewById(R.id.btnbalancesheet).setOnClickListener(btnClickListener);
        v.findViewById(R.id.btnprofitlossstatement).setOnClickListener(btnClickListener);
        v.findViewById(R.id.btnstudentaccount).setOnClickListener(btnClickListener);
        v.findViewById(R.id.btnchartofaccounts).setOnClickListener(btnClickListener);
        v.findViewById(R.id.btnstudentfinancialstatement).setOnClickListener(btnClickListener);

        setTitle(getString(R.string.financialstatementfragment));

        v.findViewById(R.id.btncashflowstatement).setVisibility(pref.getPERMISSION_CASHFLOWSSTATEMENT() ?  View.VISIBLE :View.GONE);
        v.findViewById(R.id.btnbalancesheet).setVisibility(pref.getPERMISSION_BALANCESHEET() ?  View.VISIBLE :View.GONE);
        // The student account and student financial statement buttons share the
        // STUDENTFINANCIALSTATEMENT flag, so both appear or hide together, and the listener checks
        // that same flag for both.
        v.findViewById(R.id.btnstudentaccount).setVisibility(pref.getPERMISSION_STUDENTFINANCIALSTATEMENT() ?  View.VISIBLE :View.GONE);
        v.findViewById(R.id.btnprofitlossstatement).setVisibility(pref.getPERMISSION_PROFITLESSSTATEMENT() ?  View.VISIBLE :View.GONE);
        v.findViewById(R.id.btnchartofaccounts).setVisibility(pref.getPERMISSION_CHARTOFACCOUNTBALANCE() ?  View.VISIBLE :View.GONE);
        v.findViewById(R.id.btnstudentfinancialstatement).setVisibility(pref.getPERMISSION_STUDENTFINANCIALSTATEMENT() ?  View.VISIBLE :View.GONE);

    }

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // Null after the switch means the check failed or the id matched no case, so nothing
            // is committed.
            BaseFragment fragment=null;
            switch (v.getId()) {
                case R.id.btncashflowstatement:
                    if (pref.getPERMISSION_CASHFLOWSSTATEMENT()) {
                        // Cash flow, balance sheet and profit and loss statements are built
                        // through newInstance(null), while the other cases use constructors.
                        fragment=CashFlowStatementFragment.newInstance(null);
                    } else {    Utils.showToast(getActivity(),  getString(R.string.permissionmsg)); }
                    break;
                case R.id.btnbalancesheet:
                    if (pref.getPERMISSION_BALANCESHEET()) {
                        fragment=BalanceSheetFragment.newInstance(null);
                    } else {    Utils.showToast(getActivity(),  getString(R.string.permissionmsg)); }
                    break;
                case R.id.btnstudentaccount:
                    if (pref.getPERMISSION_STUDENTFINANCIALSTATEMENT()) {
                        fragment=new StudentAccounts();
                    } else {    Utils.showToast(getActivity(),  getString(R.string.permissionmsg)); }
                    break;
                case R.id.btnstudentfinancialstatement:
                    if (pref.getPERMISSION_STUDENTFINANCIALSTATEMENT()) {
                        fragment=new StudentFinancialStatement();
                    } else {    Utils.showToast(getActivity(),  getString(R.string.permissionmsg)); }
                    break;
                case R.id.btnprofitlossstatement:
                    if (pref.getPERMISSION_PROFITLESSSTATEMENT()) {
                        fragment=ProfitAndLossFragment.newInstance(null);
                    } else {    Utils.showToast(getActivity(),  getString(R.string.permissionmsg)); }
                    break;
                case R.id.btnchartofaccounts:
                    if (pref.getPERMISSION_CHARTOFACCOUNTBALANCE()) {
                        fragment=new ChartOfAccountBalance();
                    } else {    Utils.showToast(getActivity(),  getString(R.string.permissionmsg)); }
                    break;

            }
            if(null!=fragment){   mCommitCallback.onFragmentCommit(fragment,true); }
        }
    };

    /**
     * Shows a FutureVersionDialog titled from the argument, inside one transaction that first
     * removes any fragment tagged dialog and adds itself to the back stack. The host activity must
     * be a MainActivity, because both lookups cast getActivity() to it.
     */
    private void showPreviousDialog(String title) {

        FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
        Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);
        DialogFragment newFragment = FutureVersionDialog.newInstance();
        Bundle args = new Bundle();
        args.putString("title", title);
        newFragment.setArguments(args);
        newFragment.setTargetFragment(FinancialStatementsFragment.this, 105);
        // show adds the dialog to ft under the tag FutureVersionDialog and commits ft, so the
        // earlier remove and back-stack entry take effect in that same commit.
        newFragment.show(ft, "FutureVersionDialog");
    }


}
