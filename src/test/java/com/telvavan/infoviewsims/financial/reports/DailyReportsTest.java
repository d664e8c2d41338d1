/*
 * Covers the daily audit, the daily summary and the daily fee reconciliation, each seeded through
 * TestApp.post and read back from the view tree after submit and idle(). collected builds
 * payment-summary rows in which a set invoice-item identifier marks revenue and an empty one marks
 * expense. cell reads one text child of a row layout, and txn builds dated revenue or expense
 * transactions for the summary. The reconciliation test also works the classroom picker, which it
 * finds by the "dialog" fragment tag once that fragment exists.
 */
package com.telvavan.infoviewsims.financial.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.dialog.SelectMultipleClassRoomDialogFragment;
import com.telvavan.infoviewsims.fragment.financial.DailyFeePaymentReconciliation;
import com.telvavan.infoviewsims.fragment.financial.DailyFinancialAudit;
import com.telvavan.infoviewsims.fragment.financial.DailyFinancialSummaryFragment;

import org.junit.Test;

/** The daily audit and the daily summary. */
public class DailyReportsTest extends FinanceTestBase {

    /**
     * invoiceItem is an Object so a test can pass a number or an empty string. The audit tests
     * below give revenue rows 1 or 3 and the expense row "".
     */
    private static String collected(String item, String mode, double amount, Object invoiceItem) {
        return row("GL_Account_Type_Identifier,Debit_Credit_Type,School_Identifier", "GL_Item_Name", item, "Payment_Mode", mode,
                "Amount_Collected", amount, "School_Invoice_Item_Identifier", invoiceItem, "Inventory_Item_Identifier", "");
    }

    /**
     * Casts child i to TextView, so a row with fewer children, or another view at that index,
     * fails the test here.
     */
    private static String cell(LinearLayout line, int i) {
        return ((TextView) line.getChildAt(i)).getText().toString();
    }

    /** Items merged per row; revenue (invoice items) and expense summed per mode and in all. */
    @Test
    public void dailyAuditTotalsRevenueAndExpense() throws Exception {
        // Two Tuition rows in different modes and one Utilities row give two item rows once
        // Tuition is merged.
        TestApp.post("transaction/daily_payments_summary", arr(collected("Tuition", "Cash", 300, 1),
                collected("Tuition", "Bank Deposit", 200, 1), collected("Utilities", "Cash", 120, "")));
        report(R.id.btndailyfinancialaudit, DailyFinancialAudit.class);
        press(R.id.btnsubmit);
        idle();
        assertEquals(2, ((LinearLayout) view(R.id.llayout)).getChildCount());
        assertTrue(text(R.id.tvtotaltrans).endsWith(": 2"));
        LinearLayout totals = view(R.id.lltotals);
        // The footer is the last child of the totals block. Cell 1 is revenue, 300 + 200 = 500;
        // cell 2 is the expense, 120; cell 3 is the net, 500 - 120 = 380.
        LinearLayout footer = (LinearLayout) totals.getChildAt(totals.getChildCount() - 1);
        assertEquals("500.00", cell(footer, 1));
        assertEquals("120.00", cell(footer, 2));
        assertEquals("380.00", cell(footer, 3));
    }

    /** The same payment mode spelt "Cash" and "cash" is one column, holding both amounts. */
    @Test
    public void dailyAuditJoinsModesSpeltInOtherCase() throws Exception {
        // The two modes differ only in letter case. Feeding's 200 must join Tuition's 300 in one
        // revenue column for the footer to read 500.
        TestApp.post("transaction/daily_payments_summary", arr(collected("Tuition", "Cash", 300, 1), collected("Feeding", "cash", 200, 3)));
        report(R.id.btndailyfinancialaudit, DailyFinancialAudit.class);
        press(R.id.btnsubmit);
        idle();
        LinearLayout rows = view(R.id.llayout);
        assertEquals(2, rows.getChildCount());
        // Row 1 is Feeding, the second item seeded. Its llblank layout holds the item name in cell
        // 0 and the amount in cell 1.
        LinearLayout feeding = rows.getChildAt(1).findViewById(R.id.llblank);
        assertEquals("Feeding 200.00", cell(feeding, 0) + " " + cell(feeding, 1));
        LinearLayout totals = view(R.id.lltotals);
        LinearLayout footer = (LinearLayout) totals.getChildAt(totals.getChildCount() - 1);
        assertEquals("500.00", cell(footer, 1));
    }

    private static String txn(String day, String type, double amount) {
        return row("Account_Name,Transaction_ID,Trasaction_Type,Payment_Mode,Cheque_Number,School_Identifier",
                "TranDate", day, "Revenue_Expense", type, "Amount", amount, "Currency", "GHS");
    }

    /** One line per day with its revenue, (expense) and balance. */
    @Test
    public void dailySummaryGroupsByDay() throws Exception {
        // Dates arrive as year-month-day and are shown as day/month/year. On 5 October, revenue is
        // 500 + 250 = 750 and expense is 100, so the balance is 650. On 6 October there is only
        // the 300 expense, so the balance is negative and shown in brackets.
        TestApp.post("transaction/financial_summary", arr(txn("2026-10-05", "Revenue", 500), txn("2026-10-05", "Revenue", 250),
                txn("2026-10-05", "Expense", 100), txn("2026-10-06", "Expense", 300)));
        seedCreator();
        report(R.id.btndailyfinancialsummary, DailyFinancialSummaryFragment.class);
        ((EditText) view(R.id.edtstartdate)).setText("01/10/2026");
        ((EditText) view(R.id.edtenddate)).setText("31/10/2026");
        // The first submit, with no employee, only raises the alert. The second submit, after the
        // field is filled, runs the search.
        press(R.id.btnsubmit);
        assertEquals("Select employee", TestApp.alert());
        ((EditText) view(R.id.spcreatedby)).setText("Ama  Mensah");
        press(R.id.btnsubmit);
        idle();
        LinearLayout days = view(R.id.llitems);
        assertEquals(2, days.getChildCount());
        StringBuilder shown = new StringBuilder();
        // Joins each day's four fields into one bar-ended string, so the check below holds in
        // whatever order the day rows are laid out.
        for (int i = 0; i < days.getChildCount(); i++) {
            View d = days.getChildAt(i);
            shown.append(((TextView) d.findViewById(R.id.tvday)).getText()).append(' ')
                    .append(((TextView) d.findViewById(R.id.tvrevenueamount)).getText()).append(' ')
                    .append(((TextView) d.findViewById(R.id.tvexpenseamount)).getText()).append(' ')
                    .append(((TextView) d.findViewById(R.id.tvbalance)).getText()).append('|');
        }
        String s = shown.toString();
        assertTrue(s, s.contains("05/10/2026 750.00 (100.00) 650.00|") && s.contains("06/10/2026 0.00 (300.00) (300.00)|"));
    }

    /** For Basic 4 (two students) at 10 each, 10 was paid: expected 20, remaining 10, unpaid students shown. */
    @Test
    public void feeReconciliationComparesPaidWithExpected() throws Exception {
        // One payment row: student 1 paid 10. Every other listed field is present but left empty.
        TestApp.post("transaction/general_ledger_line_item_payment_history", "[{\"School_Identifier\":1,\"Totals\":{},\"Items\":["
                + row("GL_Item_Identifier,General_Ledger_Identifier,GL_Item_Name,GL_Item_Amount_Balance,Payer_Payee,"
                        + "Bill_Line_Item_Status,Frist_Name,Middle_Name,Last_Name,Currency_Short_Symbol,Payment_Date,Bill,"
                        + "Description,Created_By", "Student_Identifier", 1, "Amount_Paid", 10) + "]}]");
        report(R.id.btndailyfeepaymentrecon, DailyFeePaymentReconciliation.class);
        press(R.id.btnsubmit);
        // Submitting before a classroom is chosen shows the first entry of the classroom array as
        // the message.
        assertEquals(main.getResources().getStringArray(R.array.classroom)[0], TestApp.toast());
        press(R.id.btnclassroom);
        // The picker may not exist when the click returns, so the test waits until the fragment
        // tagged "dialog" is the classroom picker before reading its view.
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof SelectMultipleClassRoomDialogFragment);
        View picker = main.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        ((LinearLayout) picker.findViewById(R.id.llayout)).getChildAt(0).findViewById(R.id.chkitem).performClick();
        picker.findViewById(R.id.btndone).performClick();
        idle();
        ((EditText) view(R.id.spbillitemtype)).setText("Tuition");
        ((EditText) view(R.id.edtprice)).setText("10");
        press(R.id.btnsubmit);
        idle();
        // Collected is the 10 paid. Expected is two students at a price of 10, so 20. Remaining is
        // 20 - 10 = 10, and with money still owed the not-paid label is shown.
        assertEquals("10.00", text(R.id.tvtotalamountcollected));
        assertEquals("20.00", text(R.id.tvtotalamountexpected));
        assertEquals("10.00", text(R.id.tvtotalamountremaining));
        assertTrue(TestApp.shown(view(R.id.tvnotpaidstudent)));
    }
}
