/*
 * Drives three bill line-item reports through the finance screens against seeded server answers,
 * then checks the rows and totals each one shows. Each test seeds an endpoint with TestApp.post,
 * opens the report with report(button, fragment class), fills the date range and presses submit.
 * It then waits with idle() before reading views, so the seed must be posted before submit. The
 * item helpers build one row per line item, giving its status, amount paid, balance and billed
 * amount, all in GHS. The last test presses update on a report that was never searched.
 */
package com.telvavan.infoviewsims.financial.reports;

import com.telvavan.infoviewsims.TestApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.LinearLayout;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.fragment.financial.AdvancePaymentReport;
import com.telvavan.infoviewsims.fragment.financial.BillItemInvoiceBillReportFragment;
import com.telvavan.infoviewsims.fragment.financial.BillItemPaymentHistoryFragment;

import org.junit.Test;

/** Reports over bill line-item payments (transaction/general_ledger_line_item_payment_history). */
public class BillItemReportsTest extends FinanceTestBase {

    /**
     * Overload for the reports that never read the billed amount; it passes 0 as GL_Item_Amount.
     */
    private static String item(int id, String status, double paid, double balance) {
        return item(id, status, paid, balance, 0);
    }

    private static String item(int id, String status, double paid, double balance, double amount) {
        // The first argument lists the fields each item carries, and the name/value pairs after it
        // set the ones these tests check. Every item is in GHS, so each total asserted below is in
        // that one currency.
        return row("GL_Item_Identifier,General_Ledger_Identifier,Student_Identifier,GL_Item_Name,Payer_Payee,Description,"
                        + "General_Ledger_Description,Payment_Mode,School_Bank_Account_Identifier,Frist_Name,Middle_Name,"
                        + "Last_Name,Payment_Date,Bill,Created_By,GL_Item_Description,School_Invoice_Item_Identifier,"
                        + "Created_Date", "GL_Item_Identifier", id, "Bill_Line_Item_Status", status,
                "Amount_Paid", paid, "GL_Item_Amount_Balance", balance, "GL_Item_Amount", amount, "Currency_Short_Symbol", "GHS");
    }

    /** The report answer: one record holding the items and the per-currency totals. */
    private static void seedItems(String... items) throws Exception {
        // The answer is a single record whose Items array holds the rows. Its Totals map is fixed
        // at GHS 1000 whatever items are passed.
        TestApp.post("transaction/general_ledger_line_item_payment_history",
                "[{\"School_Identifier\":1,\"Totals\":{\"GHS\":1000},\"Items\":" + arr(items) + "}]");
    }

    /**
     * Both payment reports read their range from these two fields, which take the date as
     * day/month/year text.
     */
    private void dates() {
        ((EditText) view(R.id.etstartdate)).setText("01/09/2026");
        ((EditText) view(R.id.etenddate)).setText("31/12/2026");
    }

    /** Each item payment is a row; the amounts paid are summed in the chosen currency. */
    @Test
    public void billItemPaymentHistorySumsPaid() throws Exception {
        // 700 paid plus 300 paid gives 1,000, which is also the seeded GHS total, so the footer
        // asserted below holds whether the fragment sums the rows or reads Totals.
        seedItems(item(1, "Paid", 700, 0), item(2, "Partially Paid", 300, 200));
        report(R.id.btnbillitempaymenthistory, BillItemPaymentHistoryFragment.class);
        dates();
        press(R.id.btnsubmit);
        idle();
        // One child per item: the paid and the partly paid row are both listed.
        assertEquals(2, ((LinearLayout) view(R.id.linearlayout)).getChildCount());
        assertEquals(main.getString(R.string.total_trans) + " 2", text(R.id.tvtotaltrans));
        assertTrue(text(R.id.tvtotal), text(R.id.tvtotal).endsWith(" 1,000.00"));
    }

    /** Advance payments with money left are listed; unpaid ones count what was paid, others their balance. */
    @Test
    public void advancePaymentReportTotalsBalances() throws Exception {
        // Only items 1 and 2 have a balance left, so two rows are listed. The total is the 400
        // paid on the unpaid item plus the 120 left on the partial one: 400 + 120 = 520. The paid
        // item is dropped.
        seedItems(item(1, "Unpaid", 400, 400), item(2, "Partially Paid", 300, 120), item(3, "Paid", 500, 0));
        report(R.id.btnadvancepaymentreport, AdvancePaymentReport.class);
        dates();
        press(R.id.btnsubmit);
        idle();
        assertEquals(2, ((LinearLayout) view(R.id.linearlayout)).getChildCount());
        // This report writes its count and total after a colon with no grouping or decimals,
        // unlike the payment history above, which uses a space and two decimals.
        assertEquals(main.getString(R.string.total_trans) + ": 2", text(R.id.tvtotaltrans));
        assertEquals(main.getString(R.string.total_amount) + ": 520", text(R.id.tvtotal));
    }

    /** Every bill line is listed with the billed total; "not paid" keeps open lines and sums what remains. */
    @Test
    public void billLineReportSumsRemaining() throws Exception {
        // This endpoint's answer has no Totals, so the billed total must come from the items: 400
        // + 500 + 450 = 1,350.
        TestApp.post("transaction/general_ledger_line_item_report", "[{\"School_Identifier\":1,\"Items\":"
                + arr(item(1, "Unpaid", 0, 400, 400), item(2, "Partially Paid", 300, 200, 500), item(3, "Paid", 450, 0, 450)) + "}]");
        report(R.id.btnbilliteminvoicebillreport, BillItemInvoiceBillReportFragment.class);
        dates();
        press(R.id.btnsubmit);
        idle();
        assertEquals(3, ((LinearLayout) view(R.id.linearlayout)).getChildCount());
        assertEquals("Total Amt.: 1,350", text(R.id.tvtotal));
        // Choosing rb4 refilters the lines already loaded, with no new submit. The paid line goes,
        // leaving 400 + 200 = 600 still owed on the other two.
        press(R.id.rb4);
        assertEquals(2, ((LinearLayout) view(R.id.linearlayout)).getChildCount());
        assertEquals("Total Remaining Balance: 600", text(R.id.tvtotal));
    }

    /** "Update" pressed before any search finds no lines to update. */
    @Test
    public void billLineUpdateBeforeSearchFindsNothing() throws Exception {
        // No search runs first, so the report holds no lines when update is pressed, and the
        // failure message is the only result.
        report(R.id.btnbilliteminvoicebillreport, BillItemInvoiceBillReportFragment.class);
        press(R.id.btnupdate);
        assertEquals(main.getString(R.string.fail_record), TestApp.toast());
    }
}
