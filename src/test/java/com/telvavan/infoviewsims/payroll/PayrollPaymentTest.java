/*
 * Pays the rows of the period seeded by PayrollSummaryReportTest.seedPeriod. openPeriod opens the
 * payment screen, picks the period, waits for both rows, and sets Cash as the payment mode and
 * Cash Office as the account. One test checks both rows, submits, and reads the payroll_payment
 * record, then reopens the screen to find nothing left to pay. The other submits with no row
 * checked, then with Cheque but no cheque number.
 */
package com.telvavan.infoviewsims.payroll;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;

import org.junit.Test;

/** Pay the processed payrolls of a pay period, which then has no unpaid rows left. */
public class PayrollPaymentTest extends PayrollTestBase {

    private View openPeriod() throws Exception {
        PayrollSummaryReportTest.seedPeriod();
        View root = openPayroll(R.id.btnpayrollpayment).getView();
        // This screen lists the period without the leading "1. " that the summary screens show.
        pick(root, R.id.sppayrollperiod, "01 Nov 2026 - 30 Nov 2026");
        LinearLayout rows = root.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        type(root, R.id.spmodeofpayment, "Cash");
        type(root, R.id.spbankaccount, "Cash Office");
        return root;
    }

    @Test
    public void checkedRowsArePaidFromTheChosenAccount() throws Exception {
        View root = openPeriod();
        LinearLayout rows = root.findViewById(R.id.llayout);
        rows.getChildAt(0).findViewById(R.id.tbselect).performClick();
        rows.getChildAt(1).findViewById(R.id.tbselect).performClick();
        clickAndAwaitRecords(root.findViewById(R.id.btnsubmit), "payroll_payment", 0);
        // GL_ID joins the paid rows' identifiers with '|', so two checked rows give two parts.
        assertEquals(2, TestApp.last("payroll_payment").get("GL_ID").getAsString().split("\\|").length);
        // The Cash Office account is stored as bank account identifier 2.
        assertEquals("2", TestApp.last("payroll_payment").get("School_Bank_Account_Identifier").getAsString());
        assertEquals("Cash", TestApp.last("payroll_payment").get("Payment_Mode").getAsString());
        // both rows are now Paid: the period offers nothing more to pay
        View again = openPayroll(R.id.btnpayrollpayment).getView();
        pick(again, R.id.sppayrollperiod, "01 Nov 2026 - 30 Nov 2026");
        // Paid rows are no longer offered, so picking the period shows this alert and draws no
        // rows.
        TestApp.waitUntil(() -> "There are no unpaid payroll records for this pay period".equals(TestApp.alert()));
        assertEquals(0, ((LinearLayout) again.findViewById(R.id.llayout)).getChildCount());
    }

    @Test
    public void noCheckedRowOrChequeWithoutNumberIsRefused() throws Exception {
        View root = openPeriod();
        // With no row checked, submit is refused before anything is posted.
        root.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.select_at_least_employee), TestApp.toast());
        type(root, R.id.spmodeofpayment, "Cheque");
        root.findViewById(R.id.btnsubmit).performClick();
        // A cheque payment needs a cheque number; the toast is the enter string, a space, then the
        // cheque number label.
        assertEquals(main.getString(R.string.enter) + " " + main.getString(R.string.cheque_number), TestApp.toast());
        TestApp.waitUntil(() -> true);
        // Neither refused submit posted a payment.
        assertEquals(0, records("payroll_payment").size());
    }
}
