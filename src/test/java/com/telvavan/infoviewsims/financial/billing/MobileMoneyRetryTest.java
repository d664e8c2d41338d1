/*
 * Follows a stored mobile-money payment from the Bank activity report's online list into
 * MobileMoneyPaymentDialog and presses Pay. setUp posts one payment record and opens the hub; the
 * test waits for the single row, finds the dialog with dialog(), and checks the declined result
 * text, that Pay stays enabled, and that no paid_services or general-payment record was written.
 */
package com.telvavan.infoviewsims.financial.billing;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.MobileMoneyPaymentDialog;
import com.telvavan.infoviewsims.fragment.financial.BankActivityReport;
import com.telvavan.infoviewsims.fragment.financial.FinancialReportsFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A mobile-money payment sent again from Bank activity report › online › a payment › Pay
 * (MobileMoneyPaymentDialog): the stand-in's provider declines, the dialog says so and nothing is paid.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileMoneyRetryTest {

    private MainActivity main;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        // The single posted payment is the one row the online report is expected to list; its
        // identifiers and amounts are what the dialog works on.
        TestApp.post("mobile_payments", "{\"School_Identifier\": 1, \"External_Payment_Identifier\": 12, \"Student_Bill_General_Ledger_Identifier\": 41,"
                + " \"Payment_Service_Provider_Transaction_Identifier\": \"\", \"Payment_Mode\": \"MTN Mobile Money\", \"Student_Identifier\": 1,"
                + " \"Mobile_Money_Phone_Number\": \"+233244000030\", \"Client_Application_Name\": \"SIMS App\", \"Payer_Payee\": \"Efua Boateng\","
                + " \"Created_By\": \"Ama Mensah\", \"Created_Datetime\": \"2026-09-05T10:00:00.000Z\", \"Updated_By\": \"Ama Mensah\","
                + " \"Payment_Amount\": \"150.00\", \"Status_Code\": \"01\", \"Payment_Currency_Identifier\": 1, \"Transaction_Fee\": \"1.50\","
                + " \"Payment_Detail_Comment\": \"\"}");
        main = Fin.hub();
    }

    @Test
    public void declinedRetryIsShownAndNothingIsPaid() {
        Fin.open(main, R.id.btnfinancialreports, FinancialReportsFragment.class);
        View report = Fin.open(main, R.id.btnbankactivityreport, BankActivityReport.class).requireView();
        // The online radio is chosen before submit, and the wait then expects exactly the one
        // posted payment.
        report.findViewById(R.id.rbonline).performClick();
        report.findViewById(R.id.btnsubmit).performClick();
        LinearLayout rows = report.findViewById(R.id.llitems);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        // The dialog is added as a fragment after the row click, so the test waits for both the
        // fragment and its view.
        TestApp.waitUntil(() -> dialog() != null && dialog().getView() != null);
        View d = dialog().requireView();
        d.findViewById(R.id.btnpay).performClick();
        // The result text fills only after the payment attempt returns, so the assertions wait for
        // it to be non-empty.
        TestApp.waitUntil(() -> TestApp.text(d, R.id.tvresult).length() > 0);
        assertTrue(TestApp.text(d, R.id.tvresult), TestApp.text(d, R.id.tvresult).startsWith("Payment not started.\nStatus: declined"));
        // Pay stays enabled after the decline, so the payment can be tried again.
        assertTrue(d.findViewById(R.id.btnpay).isEnabled());
        // Neither paid_services nor transaction/general_payment may receive a record when the
        // payment did not start.
        assertEquals(0, TestApp.server.records("paid_services").size());
        assertEquals(0, TestApp.server.records("transaction/general_payment").size());
    }

    /**
     * Scans the activity's fragments and returns the first MobileMoneyPaymentDialog, or null while
     * none is added; waitUntil calls it repeatedly until it appears.
     */
    private Fragment dialog() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MobileMoneyPaymentDialog) return f;
        }
        return null;
    }
}
