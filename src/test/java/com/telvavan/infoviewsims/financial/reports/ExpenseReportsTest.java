/*
 * Drives the expense, accounts-payable and voucher report screens end to end: each test seeds
 * records on the test server with TestApp.post, walks from the finance hub into the report, fills
 * the period and submits. It then checks the rows, totals, toasts and dialogs the screen shows, or
 * the records the server holds after an approve, update or export. The seed helpers build their
 * records with row(), which gives every listed field a default and lets the given pairs override
 * it. The same four expenses back the cash-basis and accrual-basis tests, so the two reports can
 * be checked against each other.
 */
package com.telvavan.infoviewsims.financial.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.dialog.SchoolExpenseDetailsDialog;
import com.telvavan.infoviewsims.fragment.financial.AccountPayableReport;
import com.telvavan.infoviewsims.fragment.financial.ExpenseReportFragment;
import com.telvavan.infoviewsims.fragment.financial.UpdateExpense;
import com.telvavan.infoviewsims.fragment.financial.VoucherReport;

import org.junit.Test;

/** Expense reports reached through Financial Management › Financial reports. */
public class ExpenseReportsTest extends FinanceTestBase {

    /**
     * Field names handed to row(), which fills them with defaults: fields ending in "Identifier"
     * get 1, both datetimes get the fixed date row() uses, the balance gets 0 and the rest get
     * empty text.
     */
    static final String EXPENSE = "General_Ledger_Identifier,GL_Item_Name,Created_Datetime,Updated_Datetime,"
            + "Bill_Line_Item_Status,Transaction_Description,Payer_Payee,Created_By,Updated_By,Bank_Account_Number,"
            + "Cheque_Number,Bill_Status,GL_Item_Amount_Balance,Vendor_Name,School_Identifier";

    /**
     * A pair given here replaces the default for a listed field in its original position, so
     * Bill_Line_Item_Status and Bill_Status both end up equal to status; GL_Item_Amount is not in
     * EXPENSE and is added at the end.
     */
    static String expense(String type, String item, String status, double amount, double balance) {
        return row(EXPENSE, "Trasaction_Type", type, "GL_Item_Name", item, "Bill_Line_Item_Status", status,
                "Bill_Status", status, "GL_Item_Amount", amount, "GL_Item_Amount_Balance", balance, "Currency_Short_Symbol", "GHS");
    }

    /** Two payments (cash basis) and two open bills (accrual basis). */
    static void seedExpenses() throws Exception {
        // The cash basis should pick up only the two payments, 250 + 1000 = 1,250.00. The accrual
        // basis should pick up only the two bills by their balances, 400 + 200 = 600.00, not 400 +
        // 500.
        TestApp.post("school/expenses", arr(expense("Expense Payment", "Utilities", "Paid", 250, 0),
                expense("Expense Payment", "Stationery", "Paid", 1000, 0),
                expense("Expense Bill", "Utilities", "Unpaid", 400, 400),
                expense("Expense Bill", "Stationery", "Partially Paid", 500, 200)));
    }

    /**
     * The period wraps the fixed date row() gives every datetime, so the seeded records fall
     * inside it.
     */
    private void dates() {
        ((EditText) view(R.id.etstartdate)).setText("01/09/2026");
        ((EditText) view(R.id.etenddate)).setText("31/12/2026");
    }

    /** The cash basis lists the payments and totals them; a row opens the expense details. */
    @Test
    public void expenseReportListsPayments() throws Exception {
        seedExpenses();
        report(R.id.btnschoolexpensereport, ExpenseReportFragment.class);
        dates();
        // Submitting starts the screen's server call; idle() then waits for the answer before the
        // list is read.
        press(R.id.submit);
        idle();
        LinearLayout rows = view(R.id.linearlayout);
        // Two children means the two bills were left out of the cash-basis list.
        assertEquals(2, rows.getChildCount());
        assertTrue(text(R.id.tvtotaltrans).endsWith(": 2"));
        assertTrue(text(R.id.tvtotalrevenue), text(R.id.tvtotalrevenue).endsWith("1,250.00"));
        rows.getChildAt(0).performClick();
        idle();
        // The details dialog is looked up by its "dialog" tag, so this only passes after idle()
        // has let the fragment transaction run.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof SchoolExpenseDetailsDialog);
    }

    /** After a period without expenses is fetched, the detail export sends none of the earlier period's rows. */
    @Test
    public void expenseReportExportFollowsEmptyPeriod() throws Exception {
        seedExpenses();
        report(R.id.btnschoolexpensereport, ExpenseReportFragment.class);
        dates();
        press(R.id.submit);
        idle();
        assertEquals(2, ((LinearLayout) view(R.id.linearlayout)).getChildCount());
        ((EditText) view(R.id.etstartdate)).setText("01/01/2027");
        ((EditText) view(R.id.etenddate)).setText("31/03/2027");
        // The second period does not wrap the seeded dates, so this answer should leave the screen
        // with no rows.
        press(R.id.submit);
        idle();
        exportDetailReport();
        // Zero export records shows the export kept none of the first period's rows.
        assertEquals(0, TestApp.server.records("utility/export_data").size());
    }

    /** On a phone whose decimal separator is a comma, choosing the report currency converts the amounts. */
    @Test
    public void expenseReportCurrencyWithCommaDecimals() throws Exception {
        // The old default is saved so the finally block can put it back; otherwise every later
        // test would format numbers with German separators.
        java.util.Locale locale = java.util.Locale.getDefault();
        // The locale is changed before the screen opens, so both the formatting and any parsing of
        // amounts on the screen use a comma decimal and dot grouping.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            seedExpenses();
            report(R.id.btnschoolexpensereport, ExpenseReportFragment.class);
            dates();
            press(R.id.submit);
            idle();
            ((android.widget.Spinner) view(R.id.spcurrency)).setSelection(1);
            idle();
            assertEquals(2, ((LinearLayout) view(R.id.linearlayout)).getChildCount());
            // 1,250.00 in the German format is "1.250,00"; the row count check before it shows the
            // reselection rebuilt the list with both payments.
            assertTrue(text(R.id.tvtotalrevenue), text(R.id.tvtotalrevenue).endsWith("1.250,00"));
        } finally {
            java.util.Locale.setDefault(locale);
        }
    }

    /** Rules: an end date before the start sends nothing. */
    @Test
    public void expenseReportRejectsReversedDates() {
        report(R.id.btnschoolexpensereport, ExpenseReportFragment.class);
        ((EditText) view(R.id.etstartdate)).setText("31/12/2026");
        ((EditText) view(R.id.etenddate)).setText("01/09/2026");
        press(R.id.submit);
        // No idle() is needed: the date check fails at once and raises its toast before any
        // request is made.
        assertEquals(main.getString(R.string.dateerror), TestApp.toast());
    }

    /** Only open bills count, a partly paid bill with its balance: 400 + 200. */
    @Test
    public void accountsPayableTotalsOpenBills() throws Exception {
        seedExpenses();
        report(R.id.btnaccountpayablerepport, AccountPayableReport.class);
        dates();
        press(R.id.submit);
        idle();
        assertEquals(2, ((LinearLayout) view(R.id.linearlayout)).getChildCount());
        // Only the two bills count, by their balance: 400 + 200 = 600.00.
        assertTrue(text(R.id.tvtotalrevenue), text(R.id.tvtotalrevenue).endsWith(": 600.00"));
    }

    /** The phone turned while the payables report loads: the answer meant for the screen it replaced does not stop the app. */
    @Test
    public void accountsPayableAnswerAfterTurningIsDropped() throws Exception {
        seedExpenses();
        report(R.id.btnaccountpayablerepport, AccountPayableReport.class);
        dates();
        // Putting the latch under the endpoint makes the server hold its answer to school/expenses
        // until the latch reaches zero.
        java.util.concurrent.CountDownLatch answer = new java.util.concurrent.CountDownLatch(1);
        TestApp.server.held.put("school/expenses", answer);
        press(R.id.submit);
        // The activity is rebuilt while the request is still pending, so the answer later arrives
        // for a fragment that is gone.
        main.recreate();
        answer.countDown();
        // settle() lets the held answer be delivered; the test passes as long as nothing throws,
        // so it has no assertion.
        TestApp.settle();
    }

    private static String voucher(int id, String status, double amount) {
        // A value starting with "[" is parsed by rec() as a JSON array, so Expense_Bills becomes
        // one bill object with id + 100, not text.
        return row("Transaction_Description,Bill_Payment_Receipt_S3_URL,First_Name,Last_Name,School_Identifier",
                "Expense_Voucher_Identifier", id, "General_Ledger_Identifier", id, "Voucher_Status", status,
                "Amount", amount, "Transaction_Description", "Voucher " + id,
                "Expense_Bills", "[{\"General_Ledger_Identifier\":" + (id + 100) + ",\"Amount\":" + amount + "}]");
    }

    /** Pending vouchers are listed; ticking one and choosing the signer approves it (PUT voucher). */
    @Test
    public void voucherReportApprovesSelectedVoucher() throws Exception {
        // Two pending vouchers and one approved one; the pending list should show 71 and 72 only.
        TestApp.post("voucher", arr(voucher(71, "Pending", 300), voucher(72, "Pending", 45.5), voucher(73, "Approved", 10)));
        report(R.id.btnvoucherreport, VoucherReport.class);
        dates();
        press(R.id.btnsubmit);
        idle();
        LinearLayout rows = view(R.id.llayout);
        assertEquals(2, rows.getChildCount());
        // The total counts only the pending vouchers: 300 + 45.5 = 345.50.
        assertTrue(text(R.id.tvtotalamount).endsWith(": 345.50"));
        press(R.id.btnapprove);
        // Approving with nothing ticked only gives this toast; neither voucher changes status.
        assertEquals("Select a voucher to be approved", TestApp.toast());
        CheckBox tick = rows.getChildAt(0).findViewById(R.id.btnselect);
        tick.performClick();
        ((AutoCompleteTextView) view(R.id.spauthorisedsignature)).setText("Ama Mensah");
        press(R.id.btnapprove);
        // The approve request is sent off the main thread, so the test polls the server record for
        // the new status.
        TestApp.waitUntil(() -> status(71).equals("Approved"));
        // Voucher 72 was not ticked, so it must stay pending.
        assertEquals("Pending", status(72));
    }

    /** A ticked voucher still shows ticked after a look at the approved tab, as it is still to be approved. */
    @Test
    public void tickedVoucherStaysTickedAfterTabSwitch() throws Exception {
        TestApp.post("voucher", arr(voucher(71, "Pending", 300), voucher(72, "Pending", 45.5), voucher(73, "Approved", 10)));
        report(R.id.btnvoucherreport, VoucherReport.class);
        dates();
        press(R.id.btnsubmit);
        idle();
        LinearLayout rows = view(R.id.llayout);
        rows.getChildAt(0).findViewById(R.id.btnselect).performClick();
        // The approved tab fills the same container with voucher 73 alone, which is why rows now
        // has one child.
        press(R.id.rb2);
        assertEquals(1, rows.getChildCount());
        press(R.id.rb1);
        // Back on the pending tab the rows are built again, and the tick on voucher 71 has to
        // survive that rebuild.
        assertTrue(((CheckBox) rows.getChildAt(0).findViewById(R.id.btnselect)).isChecked());
        assertFalse(((CheckBox) rows.getChildAt(1).findViewById(R.id.btnselect)).isChecked());
    }

    private static String status(int id) {
        // The server records are scanned for the voucher's id; if none matches, "" is returned, so
        // a waitUntil on it keeps waiting.
        for (com.google.gson.JsonElement e : TestApp.server.records("voucher")) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("Expense_Voucher_Identifier").getAsInt() == id) return o.get("Voucher_Status").getAsString();
        }
        return "";
    }

    /** An open bill's details (expense report, accrual) offer Update; the changed amount is stored on the expense line. */
    @Test
    public void expenseBillIsUpdatedFromItsDetails() throws Exception {
        // This list repeats Cheque_Number; row() stores fields in a map, so the repeated name
        // becomes one key. The Teacher pairs are added after the listed fields.
        TestApp.post("school/expenses", row(EXPENSE + ",GL_Item_Identifier,GL_Account_Type_Identifier,Cheque_Number,Amount,"
                        + "Original_Amount,School_Vendor_Identifier,Branch_Identifier,Voucher_Status,Due_Date",
                "General_Ledger_Identifier", 801, "Trasaction_Type", "Expense Bill", "GL_Item_Name", "Utilities",
                "Bill_Line_Item_Status", "Unpaid", "Bill_Status", "Unpaid", "GL_Item_Amount", 400, "Amount", 400,
                "Currency_Short_Symbol", "GHS", "Payer_Payee", "Kofi Owusu", "Teacher_Identifier", 1,
                "Teacher_First_Name", "Kofi", "Teacher_Last_Name", "Owusu"));
        report(R.id.btnschoolexpensereport, ExpenseReportFragment.class);
        dates();
        press(R.id.submit);
        idle();
        ((LinearLayout) view(R.id.linearlayout)).getChildAt(0).performClick();
        idle();
        SchoolExpenseDetailsDialog details = (SchoolExpenseDetailsDialog) main.getSupportFragmentManager().findFragmentByTag("dialog");
        // Update is pressed on the dialog's own view, because view() only searches the current
        // screen.
        details.getView().findViewById(R.id.btnupdate).performClick();
        // The wait needs the view as well as the screen, because the fields are read straight
        // away.
        TestApp.waitUntil(() -> current() instanceof UpdateExpense && current().getView() != null);
        idle();
        // The employee field should show the payer of the bill.
        assertEquals("Kofi Owusu", text(R.id.spemployee));
        LinearLayout items = view(R.id.llayout);
        assertEquals(1, items.getChildCount());
        ((EditText) items.getChildAt(0).findViewById(R.id.etamount)).setText("450");
        press(R.id.submit);
        TestApp.waitUntil(() -> "Expense Record Updated Successfully".equals(TestApp.toast()));
        JsonObject line = TestApp.record("school/expenses", "General_Ledger_Identifier", 801);
        // GL_Item_Amount is compared as text, so the stored value has to print as "450". Amount is
        // compared as a number with zero tolerance.
        assertEquals("450", line.get("GL_Item_Amount").getAsString());
        assertEquals(450, line.get("Amount").getAsDouble(), 0);
    }
}
