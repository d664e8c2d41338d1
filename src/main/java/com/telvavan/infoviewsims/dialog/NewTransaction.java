/*
 * Shows one student's new-transaction menu. onCreateView reads the account row from the fragment
 * arguments, builds the student's full name once and wires five choice buttons. Each button checks
 * its own permission flag in UserPreference. When the flag is set, it packs the student's class
 * and identifiers into a Bundle, closes this dialog and hands the target screen to
 * mCommitCallback. Otherwise it shows the permission toast and the dialog stays open for another
 * choice.
 */
package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.financial.BulkStudentBillingFragment;
import com.telvavan.infoviewsims.fragment.financial.CreateSelectiveBill;
import com.telvavan.infoviewsims.fragment.financial.OnDemandPaymentFragment;
import com.telvavan.infoviewsims.fragment.financial.PayBillUIFragment;
import com.telvavan.infoviewsims.fragment.financial.SelectBillForLineITemPayment;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;

/**
 * New transaction for one student account, opened from StudentAccountsDetails: the same choices
 * as StudentAccounts' own transaction dialog (create a bill, bulk billing, pay bills, pay bill
 * items, on-demand payment), each behind its permission and opened for this student.
 */
public class NewTransaction extends BaseDialogFragment {

    /**
     * The student's account row from the "accountMap" argument (a StudentAccounts row): First_Name,
     * Middle_Name, Last_Name, Student_Identifier, Class_Identifier, Class_Name.
     */
    private HashMap<String, String> accountMap;
    /**
     * Created in onCreateView and queried by each choice's listener only when that button is
     * tapped.
     */
    private UserPreference pref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller creates this dialog with its constructor, so the title bar is removed here.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.newtransactiondialog, container, false);
        pref = new UserPreference(getActivity());
        // A missing arguments bundle or "accountMap" entry leaves accountMap null. The dialog then
        // dismisses itself and returns the layout with no button wired, so no listener below ever
        // runs with a null map.
        accountMap = getArguments() == null ? null : (HashMap<String, String>) getArguments().getSerializable("accountMap");
        if (accountMap == null) {
            dismiss();
            return view;
        }
        // Built once and captured by the listeners. The three parts are joined with single spaces
        // and nothing is trimmed or collapsed here, unlike the names built in
        // ParentSearchByStudent.
        final String name = getText(accountMap.get("First_Name")) + " " + getText(accountMap.get("Middle_Name")) + " "
                + getText(accountMap.get("Last_Name"));

        view.findViewById(R.id.imgcancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Create a bill: the target comes from CreateSelectiveBill.newInstance and gets the keys
        // class_id, student_id and student_name.
        view.findViewById(R.id.btncreatebill).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pref.getPERMISSION_CREATEINVOICEBILL()) {
                    Bundle b = new Bundle();
                    b.putString("class_id", accountMap.get("Class_Identifier"));
                    b.putString("student_id", accountMap.get("Student_Identifier"));
                    b.putString("student_name", name);
                    // The dialog is closed before the next screen is committed, and every button
                    // below keeps the same order.
                    dismiss();
                    mCommitCallback.onFragmentCommit(CreateSelectiveBill.newInstance(b), true);
                } else
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
            }
        });

        // Bulk billing is the only choice that also receives Class_Name, under "className". It
        // tags its origin as From_UI "StudentAccounts".
        view.findViewById(R.id.btnbulkstudentbilling).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pref.getPERMISSION_BULKSTUDENTBILLING()) {
                    Bundle b = new Bundle();
                    b.putString("class_id", accountMap.get("Class_Identifier"));
                    b.putString("student_id", accountMap.get("Student_Identifier"));
                    b.putString("className", accountMap.get("Class_Name"));
                    b.putString("From_UI", "StudentAccounts");
                    BulkStudentBillingFragment f = new BulkStudentBillingFragment();
                    f.setArguments(b);
                    dismiss();
                    mCommitCallback.onFragmentCommit(f, true);
                } else
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
            }
        });

        // Pay bills uses the keys name, class and student. It tags its origin under "fromUI" with
        // the spaced value "Student Accounts", while the other buttons send "From_UI" with
        // "StudentAccounts". Each spelling differs per button, so keep them as they are.
        view.findViewById(R.id.btnpaybill).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pref.getPERMISSION_PAYINVOICEBILL()) {
                    Bundle b = new Bundle();
                    b.putString("name", name);
                    b.putString("class", accountMap.get("Class_Identifier"));
                    b.putString("student", accountMap.get("Student_Identifier"));
                    b.putString("fromUI", "Student Accounts");
                    PayBillUIFragment f = new PayBillUIFragment();
                    f.setArguments(b);
                    dismiss();
                    mCommitCallback.onFragmentCommit(f, true);
                } else
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
            }
        });

        // Pay bill items shares the name, class and student keys with pay bills but sends the
        // From_UI "StudentAccounts" tag.
        view.findViewById(R.id.btnpaybillitem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pref.getPERMISSION_PAYINVOICEBILLITEM()) {
                    Bundle b = new Bundle();
                    b.putString("name", name);
                    b.putString("class", accountMap.get("Class_Identifier"));
                    b.putString("student", accountMap.get("Student_Identifier"));
                    b.putString("From_UI", "StudentAccounts");
                    SelectBillForLineITemPayment f = new SelectBillForLineITemPayment();
                    f.setArguments(b);
                    dismiss();
                    mCommitCallback.onFragmentCommit(f, true);
                } else
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
            }
        });

        // On-demand payment sends the name and id under studentname and studentid, keeping only
        // the class key in the form the pay-bill buttons use.
        view.findViewById(R.id.btnondemandpayment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pref.getPERMISSION_ONDEMANDPAYMENT()) {
                    Bundle b = new Bundle();
                    b.putString("studentname", name);
                    b.putString("class", accountMap.get("Class_Identifier"));
                    b.putString("studentid", accountMap.get("Student_Identifier"));
                    b.putString("From_UI", "StudentAccounts");
                    OnDemandPaymentFragment f = new OnDemandPaymentFragment();
                    f.setArguments(b);
                    dismiss();
                    mCommitCallback.onFragmentCommit(f, true);
                } else
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
            }
        });
        // Reached only with a non-null accountMap, after all six listeners (close plus the five
        // choices) are set.
        return view;
    }
}
