/*
 * Tests that tapping a row in each finance report opens a read-only detail dialog showing that
 * row's data. Each test first seeds the backend response for the report's endpoint with
 * TestApp.post, since the report only loads when its date range is submitted. It then opens the
 * screen with report, submits the range with search or submitTerm, and taps the first row with
 * openRow. openRow finds the dialog by its fragment tag on main and returns its label-to-value
 * map. The voucher and item-payment tests go one step further and wait for a list the dialog or
 * the next screen loads after it opens.
 */
package com.telvavan.infoviewsims.dialog;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.LinearLayout;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.financial.reports.FinanceTestBase;
import com.telvavan.infoviewsims.fragment.financial.BankAccountHistoryFragment;
import com.telvavan.infoviewsims.fragment.financial.BillItemPaymentHistoryForPaidFragment;
import com.telvavan.infoviewsims.fragment.financial.BillItemInvoiceBillReportFragment;
import com.telvavan.infoviewsims.fragment.financial.BillItemPaymentHistoryFragment;
import com.telvavan.infoviewsims.fragment.financial.FundsTransferReport;
import com.telvavan.infoviewsims.fragment.financial.SchoolRevenueReportFragment;
import com.telvavan.infoviewsims.fragment.financial.VoucherReport;

import org.junit.Test;

import java.util.Map;

/** The read-only detail dialogs of the finance reports: a tapped row's data, shown label by label. */
public class ReportDetailDialogsTest extends FinanceTestBase {

    /** FundsTransferReport row → FundsTransferReportDialog: source, destination, amount and mode of the transfer. */
    @Test
    public void fundsTransferRowShowsTransfer() throws Exception {
        // Payments is sent as a JSON array inside a string, and the To line is expected to come
        // from the Destination of its first element, not from a top-level field.
        TestApp.post("funds_transfer_report", row("General_Ledger_Identifier,Bank_Name,Bank_Account_Number,School_Bank_Account_Identifier,"
                        + "Account_Balance,Currency_Identifier,Cheque_Number,Created_By,Updated_By,Updated_Datetime,"
                        + "Created_Datetime,School_Identifier",
                "Source", "Operating", "Amount", 500, "Mode_of_Payment", "Cheque", "Description", "Float top-up",
                "Currency_Short_Symbol", "GHS", "Created_By", "Ama Mensah",
                "Payments", "[{\"Destination\":\"Cash Office\",\"School_Bank_Account_Identifier\":2}]"));
        // This screen keeps its dates in edtstartdate/edtenddate, so it is submitted with search
        // rather than submitTerm.
        report(R.id.btnfundstransferreport, FundsTransferReport.class);
        search();
        // Funds transfer rows sit in llitems and the dialog they open is tagged dialog1, so both
        // must be passed to openRow.
        Map<String, String> shown = openRow(R.id.llitems, "dialog1");
        assertEquals("Operating", shown.get("From"));
        assertEquals("Cash Office", shown.get("To"));
        // Amount 500 with Currency_Short_Symbol GHS is expected as the symbol, a space and two
        // decimals: "GHS 500.00".
        assertEquals("GHS 500.00", shown.get("Amount"));
        assertEquals("Cheque", shown.get("Mode of payment"));
        assertEquals("Float top-up", shown.get("Description"));
    }

    /** BankAccountHistoryFragment row → BankAccountHistoryDialog: payer, amount and balance of the entry. */
    @Test
    public void bankHistoryRowShowsEntry() throws Exception {
        // Payer_Payee is expected under the label "Payer/Payee", and Transaction_Description under
        // "Description".
        TestApp.post("bank_account_history", row("Inflow_Outflow,General_Ledger_Identifier,Created_By,Previous_General_Ledger_Balance,"
                        + "Transaction_Description,Trasaction_Type,GL_Account_Name,Bank_Account_Name,Bank_Account_Number,"
                        + "Updated_By,Updated_Datetime,Cheque_Number,Bill_Payment_Receipt_S3_URL,Created_Datetime",
                "School_Bank_Account_Identifier", 2, "Inflow_Outflow", "Inflow", "Amount", 500, "Account_Balance", 1500,
                "Payer_Payee", "Kofi Boateng", "Transaction_Description", "Fees", "Currency_Short_Symbol", "GHS"));
        report(R.id.btnbankaccounthistory, BankAccountHistoryFragment.class);
        search();
        // Bank history uses the same list id and dialog tag as the funds transfer report.
        Map<String, String> shown = openRow(R.id.llitems, "dialog1");
        assertEquals("Kofi Boateng", shown.get("Payer/Payee"));
        assertEquals("Fees", shown.get("Description"));
        assertEquals("GHS 500.00", shown.get("Amount"));
    }

    /** SchoolRevenueReportFragment row → SchoolRevenueDialogFragment: payer as title, classroom, item account and amount. */
    @Test
    public void revenueRowShowsTransaction() throws Exception {
        // The revenue row's account and amount live only inside the first element of
        // General_Ledger_Line_Items, a JSON array sent as a string.
        TestApp.post("transaction/revenue", row("School_Bank_Account_Identifier,Trasaction_Type,Created_By,Updated_By,Bank_Account_Number,"
                        + "Bill_Payment_Receipt_S3_URL,School_Identifier", "First_Name", "Esi", "Last_Name", "Adjei",
                "Classroom_Name", "JHS 1", "General_Ledger_Line_Items", "[{\"GL_Item_Name\":\"Tuition\",\"GL_Item_Amount\":1500,"
                        + "\"General_Ledger_Identifier\":5,\"Created_Datetime\":\"2026-10-01T00:00:00.000Z\",\"Updated_Datetime\":\"\","
                        + "\"Bank_Account_Name\":\"\",\"Cheque_Number\":\"\",\"Payment_Mode\":\"Cash\",\"Currency_Short_Symbol\":\"GHS\"}]"));
        report(R.id.btnschoolrevenuereport, SchoolRevenueReportFragment.class);
        submitTerm(R.id.submit);
        // Revenue rows are in linearlayout and the dialog is tagged "dialog", unlike the other
        // finance reports here.
        Map<String, String> shown = openRow(R.id.linearlayout, "dialog");
        // The title is First_Name and Last_Name joined by one space.
        assertEquals("Esi Adjei", shown.get("title"));
        assertEquals("JHS 1", shown.get("Classroom"));
        assertEquals("Tuition", shown.get("Account Type"));
        // GL_Item_Amount 1500 shows a grouping separator: "GHS 1,500.00".
        assertEquals("GHS 1,500.00", shown.get("Amount"));
    }

    /** VoucherReport row → VoucherDetailsDialog: the voucher's fields, and the lines of its own expense bill loaded from the backend. */
    @Test
    public void voucherRowShowsVoucherAndItsBillLines() throws Exception {
        // The voucher's Expense_Bills names General_Ledger_Identifier 171, and that id is what the
        // dialog uses to pick its bill lines.
        TestApp.post("voucher", row("Transaction_Description,Bill_Payment_Receipt_S3_URL,First_Name,Last_Name,School_Identifier",
                "Expense_Voucher_Identifier", 71, "General_Ledger_Identifier", 71, "Voucher_Status", "Pending", "Amount", 300,
                "Transaction_Description", "Water bill", "Expense_Bills", "[{\"General_Ledger_Identifier\":171,\"Amount\":300}]"));
        String line = "GL_Item_Identifier,GL_Account_Type_Identifier,School_Identifier";
        // Two expense lines are served, 171 and 172; the assertions below expect only 171's line
        // in the dialog, so 172 must be filtered out.
        TestApp.post("school/expenses", arr(row(line, "General_Ledger_Identifier", 171, "GL_Item_Name", "Utilities", "GL_Item_Amount", 300,
                        "Bill_Line_Item_Status", "Unpaid", "Currency_Short_Symbol", "GHS"),
                row(line, "General_Ledger_Identifier", 172, "GL_Item_Name", "Stationery", "GL_Item_Amount", 50,
                        "Bill_Line_Item_Status", "Paid", "Currency_Short_Symbol", "GHS")));
        report(R.id.btnvoucherreport, VoucherReport.class);
        submitTerm(R.id.btnsubmit);
        Map<String, String> shown = openRow(R.id.llayout, "dialog1");
        assertEquals("71", shown.get("Voucher ID"));
        // The voucher amount is expected with two decimals but without a currency prefix.
        assertEquals("300.00", shown.get("Voucher Amount"));
        assertEquals("171", shown.get("Expense Receipt ID"));
        // lvdetails is filled by a second backend load after the dialog shows, so its rows are
        // waited for rather than read at once.
        LinearLayout lines = main.getSupportFragmentManager().findFragmentByTag("dialog1").requireView().findViewById(R.id.lvdetails);
        TestApp.waitUntil(() -> lines.getChildCount() > 0);
        assertEquals(1, lines.getChildCount());
        assertEquals("Utilities", TestApp.text(lines.getChildAt(0), R.id.tvaccount));
        assertEquals("300.00", TestApp.text(lines.getChildAt(0), R.id.tvamount));
    }

    /** A bill line in a currency the school has not set up (EUR) is still listed as sent, and so is the line after it. */
    @Test
    public void voucherLinesInAnUnlistedCurrencyAreShown() throws Exception {
        // Same voucher as the previous test; only the expense lines differ.
        TestApp.post("voucher", row("Transaction_Description,Bill_Payment_Receipt_S3_URL,First_Name,Last_Name,School_Identifier",
                "Expense_Voucher_Identifier", 71, "General_Ledger_Identifier", 71, "Voucher_Status", "Pending", "Amount", 300,
                "Transaction_Description", "Water bill", "Expense_Bills", "[{\"General_Ledger_Identifier\":171,\"Amount\":300}]"));
        String line = "GL_Item_Identifier,GL_Account_Type_Identifier,School_Identifier";
        // Both lines carry General_Ledger_Identifier 171, so both belong to the voucher; the first
        // uses EUR.
        TestApp.post("school/expenses", arr(row(line, "General_Ledger_Identifier", 171, "GL_Item_Name", "Utilities", "GL_Item_Amount", 300,
                        "Bill_Line_Item_Status", "Unpaid", "Currency_Short_Symbol", "EUR"),
                row(line, "General_Ledger_Identifier", 171, "GL_Item_Name", "Stationery", "GL_Item_Amount", 50,
                        "Bill_Line_Item_Status", "Paid", "Currency_Short_Symbol", "GHS")));
        report(R.id.btnvoucherreport, VoucherReport.class);
        submitTerm(R.id.btnsubmit);
        openRow(R.id.llayout, "dialog1");
        LinearLayout lines = main.getSupportFragmentManager().findFragmentByTag("dialog1").requireView().findViewById(R.id.lvdetails);
        // The count is read only after settling, so a list that stopped at the EUR line would show
        // one row and fail here.
        TestApp.settle();
        assertEquals(2, lines.getChildCount());
        // The EUR line still shows its amount as "300.00".
        assertEquals("300.00", TestApp.text(lines.getChildAt(0), R.id.tvamount));
        assertEquals("Stationery", TestApp.text(lines.getChildAt(1), R.id.tvaccount));
    }

    /** BillItemPaymentHistoryFragment row → BillDetailsBillItemPaymentHistoryFragment: the item payment; its button opens that line's payments, listed. */
    @Test
    public void itemPaymentRowShowsPaymentAndOpensItsHistory() throws Exception {
        // The history response is an array of per-school objects, each holding a Totals map by
        // currency and an Items array of line items.
        TestApp.post("transaction/general_ledger_line_item_payment_history",
                "[{\"School_Identifier\":1,\"Totals\":{\"GHS\":300},\"Items\":[" + lineItem() + "]}]");
        report(R.id.btnbillitempaymenthistory, BillItemPaymentHistoryFragment.class);
        submitTerm(R.id.btnsubmit);
        // Both bill-item reports open their detail dialog under the tag "bill details".
        Map<String, String> shown = openRow(R.id.linearlayout, "bill details");
        assertEquals("Kwame Boateng", shown.get("Student"));
        assertEquals("Tuition", shown.get("Bill item"));
        assertEquals("Efua Boateng", shown.get("Paid by"));
        assertEquals("GHS 300.00", shown.get("Amount paid"));
        // btneditgrade on this dialog opens the payment history of the shown bill line.
        main.getSupportFragmentManager().findFragmentByTag("bill details").requireView().findViewById(R.id.btneditgrade).performClick();
        TestApp.waitUntil(() -> current() instanceof BillItemPaymentHistoryForPaidFragment);
        // The history screen gets the line's GL_Item_Identifier, 4401, as the string argument
        // "glid".
        assertEquals("4401", current().getArguments().getString("glid"));
        LinearLayout payments = view(R.id.linearlayout);
        // The history list loads after the screen opens; exactly one payment is expected for the
        // line.
        TestApp.waitUntil(() -> payments.getChildCount() == 1);
        assertEquals("Efua Boateng", TestApp.text(payments.getChildAt(0), R.id.tvpayer));
        // Unlike the dialog, this list shows the amount without decimals: "GHS 300".
        assertEquals("GHS 300", TestApp.text(payments.getChildAt(0), R.id.tvamount));
        assertEquals("Tuition", TestApp.text(payments.getChildAt(0), R.id.tvtype));
    }

    /** BillItemInvoiceBillReportFragment row → BillDetailsBillItemInvoiceFragment: the bill line's amount, paid and balance. */
    @Test
    public void billLineRowShowsTheLine() throws Exception {
        // The invoice report uses the same response shape as the payment history, minus Totals.
        TestApp.post("transaction/general_ledger_line_item_report", "[{\"School_Identifier\":1,\"Items\":[" + lineItem() + "]}]");
        report(R.id.btnbilliteminvoicebillreport, BillItemInvoiceBillReportFragment.class);
        submitTerm(R.id.btnsubmit);
        Map<String, String> shown = openRow(R.id.linearlayout, "bill details");
        assertEquals("Kwame Boateng", shown.get("Student"));
        assertEquals("Tuition", shown.get("Bill item"));
        // Amount is GL_Item_Amount (500) and Balance is GL_Item_Amount_Balance (200); Amount_Paid
        // (300) is not checked here.
        assertEquals("GHS 500.00", shown.get("Amount"));
        assertEquals("GHS 200.00", shown.get("Balance"));
    }

    /** One partly paid Tuition line of Kwame's bill: 500 billed, 300 paid by Efua, 200 left. */
    private static String lineItem() {
        // The student's first name is sent under Frist_Name, and both bill-item dialogs are
        // expected to show it together with Last_Name as the Student line.
        return row("General_Ledger_Identifier,Student_Identifier,Description,General_Ledger_Description,Payment_Mode,"
                        + "School_Bank_Account_Identifier,Middle_Name,Payment_Date,Bill,Created_By,GL_Item_Description,"
                        + "School_Invoice_Item_Identifier,Created_Date", "GL_Item_Identifier", 4401, "GL_Item_Name", "Tuition",
                "Frist_Name", "Kwame", "Last_Name", "Boateng", "Payer_Payee", "Efua Boateng", "Bill_Line_Item_Status", "Partially Paid",
                "Amount_Paid", 300, "GL_Item_Amount_Balance", 200, "GL_Item_Amount", 500, "Currency_Short_Symbol", "GHS");
    }

    /** The report's period 01/09/2026 - 31/12/2026 in its start and end date fields, then its submit button. */
    private void submitTerm(int submitId) {
        ((EditText) view(R.id.etstartdate)).setText("01/09/2026");
        ((EditText) view(R.id.etenddate)).setText("31/12/2026");
        // Reports submitted this way keep their dates in etstartdate/etenddate; which submit
        // button to press varies by screen and is passed in.
        press(submitId);
        // idle lets the report's load and list build finish before a row is tapped.
        idle();
    }

    /**
     * Fills the same period as submitTerm, but into the edtstartdate/edtenddate fields, then
     * presses btnsubmit.
     */
    private void search() {
        ((EditText) view(R.id.edtstartdate)).setText("01/09/2026");
        ((EditText) view(R.id.edtenddate)).setText("31/12/2026");
        press(R.id.btnsubmit);
        idle();
    }

    /** Taps the first row of the list and returns what the dialog it opens (under tag) shows. */
    private Map<String, String> openRow(int listId, String tag) {
        ((LinearLayout) view(listId)).getChildAt(0).performClick();
        // The click shows the dialog through the fragment manager, so idle is needed before the
        // dialog can be found by its tag.
        idle();
        // The map is read from main's dialog under the given tag, so a wrong tag fails the read
        // rather than an assertion.
        return Dialogs.lines(main, tag);
    }
}
