/*
 * Runs the financial report screens against records posted to the test server and checks the
 * dialogs their rows and buttons open. Each test first seeds the server with TestApp.post and then
 * opens a report through the FinanceTestBase helpers. It waits until the report's list or dialog
 * has filled, then taps a row or button. It reads the dialog found under its fragment tag, through
 * Dialogs.lines for label/value pairs or Dialogs.shown for its view. Where the dialog sends
 * something, TestApp.server.records returns what the screen posted under that path, and the test
 * checks the fields it expects.
 */
package com.telvavan.infoviewsims.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.financial.reports.FinanceTestBase;
import com.telvavan.infoviewsims.fragment.financial.BadDebtsInvoicelReportFragment;
import com.telvavan.infoviewsims.fragment.financial.BillItemInvoiceBillReportFragment;
import com.telvavan.infoviewsims.fragment.financial.InvoiceBillReportFragment;
import com.telvavan.infoviewsims.fragment.financial.RegenerateBills;

import org.junit.Test;

import java.util.Map;

/** Dialogs of the invoice bill report's actions (Financial reports › Invoice bill report). */
public class BillDialogsTest extends FinanceTestBase {

    /** Regenerate › a bill row → RegenerateBillDialog: shows the bill, and Regenerate sends that one bill to resend_bill_receipt. */
    @Test
    public void regenerateDialogResendsItsBill() throws Exception {
        // The bill sets both Transaction_Type and Trasaction_Type because the payload checked
        // below is read through the Trasaction_Type key; its ledger identifier 501 is the value
        // expected back in Items.
        String bill = rec("General_Ledger_Identifier", 501, "Transaction_Type", "Student Bill", "Trasaction_Type", "Student Bill",
                "Student_Identifier", 1, "School_Identifier", 1, "Classroom_Identifier", 1, "Classroom_Name", "Basic 4",
                "Name", "Kwame Boateng", "Amount", "1500.0", "Original_Amount", "1500.0", "Due_Date", "2026-12-31",
                "Bill_Status", "Unpaid", "Status", "Active", "Payer_Payee", "Legal Guardian", "School_Term_Identifier", 1,
                "Transaction_Description", "Term 1 fees", "Currency_Identifier", 1, "Currency_Short_Symbol", "GHS",
                "GL_Account_Type_Identifier", 201, "Bill_Payment_Receipt_S3_URL", "", "Created_By", "Ama Mensah",
                "Created_Datetime", "2026-09-01T09:00:00.000Z");
        // The bill travels as a JSON array string under Students inside a Student Bill
        // transaction, so one posted transaction yields exactly one report row.
        TestApp.post("transaction", arr(rec("Transaction_Type", "Student Bill", "School_Identifier", 1, "Total_Amount", "1500.0",
                "Students", "[" + bill + "]")));
        // report opens the invoice bill report through its dashboard button and returns the
        // fragment, whose view must exist for the lookups that follow.
        View report = report(R.id.btninvoicebillreport, InvoiceBillReportFragment.class).requireView();
        // Submit sits inside the included filter layout, so it is found through R.id.include
        // rather than on the screen root.
        report.findViewById(R.id.include).findViewById(R.id.btnsubmit).performClick();
        // Rows arrive asynchronously; waiting for exactly one row ensures the seeded bill is
        // listed before the Regenerate screen is opened.
        TestApp.waitUntil(() -> ((LinearLayout) report.findViewById(R.id.linearlayout)).getChildCount() == 1);
        click(R.id.btnregenerate, RegenerateBills.class);
        ((LinearLayout) view(R.id.llayout)).getChildAt(0).performClick();
        // Dialogs.lines waits for the fragment tagged "dialog" and maps each label, with ": "
        // removed, to its value, plus the title under "title".
        Map<String, String> shown = Dialogs.lines(main, "dialog");
        assertEquals("Kwame Boateng", shown.get("title"));
        assertEquals("Term 1 fees", shown.get("Description"));
        // The dialog's Regenerate action is the btnupdate button of the fragment's view.
        main.getSupportFragmentManager().findFragmentByTag("dialog").requireView().findViewById(R.id.btnupdate).performClick();
        // The wait requires exactly one post, so a second resend from the same tap would keep the
        // wait from being met.
        TestApp.waitUntil(() -> TestApp.server.records("resend_bill_receipt").size() == 1);
        JsonObject sent = TestApp.server.records("resend_bill_receipt").get(0).getAsJsonObject();
        assertEquals("Student Bill", sent.get("Trasaction_Type").getAsString());
        JsonArray items = sent.getAsJsonArray("Items");
        assertEquals(1, items.size());
        // Only the tapped bill is sent; its ledger identifier comes back as the string "501" even
        // though it was seeded as a number.
        assertEquals("501", items.get(0).getAsJsonObject().get("General_Ledger_Identifier").getAsString());
    }

    /** Invoice bill report › a paid bill → BillDetailsFragment › Update → StudentFinancialHistoryFragment: the bill's payments, one line each. */
    @Test
    public void paidBillUpdateListsItsPayments() throws Exception {
        // Amount 0 against Original_Amount 500.00 with status Paid makes a fully paid bill; its
        // ledger identifier 502 is what both payments below name in Related_Transaction_To.
        String bill = row("Due_Date,Transaction_Type,Trasaction_Type,Payer_Payee,Classroom_Name,Bill_Payment_Receipt_S3_URL,Created_By,"
                        + "School_Term_Identifier", "General_Ledger_Identifier", 502, "Student_Identifier", 1, "Name", "Kwame Boateng",
                "Amount", "0", "Original_Amount", "500.00", "Bill_Status", "Paid", "Transaction_Description", "Term 1 fees",
                "Currency_Identifier", 1, "Currency_Short_Symbol", "GHS", "Created_Datetime", "2026-09-01T09:00:00.000Z");
        // Total_Amount "0" matches the bill's outstanding amount.
        TestApp.post("transaction", arr(rec("Transaction_Type", "Student Bill", "School_Identifier", 1, "Total_Amount", "0", "Students", "[" + bill + "]")));
        // One key list shared by both payment rows built below.
        String payment = "Amount,Currency_Short_Symbol,Payment_Mode,Created_Datetime,Related_Transaction_To";
        // The two payments, 300.00 in cash and 200.00 by cheque, add up to the bill's original
        // 500.00.
        TestApp.post("transaction/payment_history", arr(rec("School_Identifier", 1, "Students", arr(
                row(payment, "General_Ledger_Identifier", 511, "Amount", "300.00", "Currency_Short_Symbol", "GHS", "Payment_Mode", "Cash",
                        "Created_Datetime", "2026-09-05T10:00:00.000Z", "Related_Transaction_To", 502),
                row(payment, "General_Ledger_Identifier", 512, "Amount", "200.00", "Currency_Short_Symbol", "GHS", "Payment_Mode", "Cheque",
                        "Created_Datetime", "2026-10-02T10:00:00.000Z", "Related_Transaction_To", 502)))));
        View report = report(R.id.btninvoicebillreport, InvoiceBillReportFragment.class).requireView();
        report.findViewById(R.id.include).findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> ((LinearLayout) report.findViewById(R.id.linearlayout)).getChildCount() == 1);
        ((LinearLayout) report.findViewById(R.id.linearlayout)).getChildAt(0).performClick();
        // Tapping the row opens BillDetailsFragment under the tag "bill details"; its Update
        // action is the btncancel button.
        Dialogs.shown(main, "bill details", BillDetailsFragment.class).findViewById(R.id.btncancel).performClick();
        // The same tag now holds StudentFinancialHistoryFragment, so Dialogs.shown waits for the
        // fragment type to change, not only for the tag.
        LinearLayout lines = Dialogs.shown(main, "bill details", StudentFinancialHistoryFragment.class).findViewById(R.id.llitemsrevenue);
        // Payment lines load after the dialog appears, so reading them earlier would see an empty
        // list.
        TestApp.waitUntil(() -> lines.getChildCount() > 0);
        Map<String, String> shown = Dialogs.lines(main, "bill details");
        assertEquals("Kwame Boateng", shown.get("title"));
        // Three entries: one per payment plus the title.
        assertEquals(3, shown.size());
        // Each key is a payment date as dd/MM/yyyy, and each value joins symbol, amount and
        // payment mode, with two spaces before the mode.
        assertEquals("GHS 300.00  Cash", shown.get("05/09/2026"));
        assertEquals("GHS 200.00  Cheque", shown.get("02/10/2026"));
    }

    /** Bill item invoice report › billable items → SelectMultipleItems: the ticked item comes back to the report's filter. */
    @Test
    public void chosenBillableItemComesBackToTheReport() {
        // Nothing is posted first, so the billable items listed come from what the test server
        // already serves.
        report(R.id.btnbilliteminvoicebillreport, BillItemInvoiceBillReportFragment.class);
        press(R.id.btnselectbillitems);
        // The fragment can be registered under "dialog" before its view exists, so the wait checks
        // both its type and its view.
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof SelectMultipleItems
                && main.getSupportFragmentManager().findFragmentByTag("dialog").getView() != null);
        View d = main.getSupportFragmentManager().findFragmentByTag("dialog").requireView();
        LinearLayout rows = d.findViewById(R.id.llayout);
        // Every row whose checkbox text contains "Feeding" is ticked; the label checked at the end
        // proves exactly one matched.
        for (int i = 0; i < rows.getChildCount(); i++) {
            android.widget.CheckBox c = rows.getChildAt(i).findViewById(R.id.chkitem);
            if (c.getText().toString().contains("Feeding")) c.performClick();
        }
        // Done hands the ticked items back to the report; idle lets the main looper run so the
        // button's label is updated before it is read.
        d.findViewById(R.id.btndone).performClick();
        idle();
        assertEquals("1 Items Selected", text(R.id.btnselectbillitems));
    }

    /** Bad debts report row → BillDetailsBeddebtsFragment: paid = original - owed, and the bill's own lines loaded from the backend. */
    @Test
    public void badDebtRowShowsBillAndItsLines() throws Exception {
        // The bill owes Amount 120 of Original_Amount 200 and is Partially Paid, so the paid
        // figure expected in the dialog is 200 - 120 = 80.
        String bill = row("Name,Created_Datetime,Due_Date,Transaction_Type,Transaction_Description,Payer_Payee,Currency_Identifier,"
                        + "Classroom_Name,Bill_Payment_Receipt_S3_URL,Created_By,Bank_Account_Identifier,Cheque_Number,Bill_Amount,"
                        + "Bill_Original_Amount", "General_Ledger_Identifier", 601, "Student_Identifier", 3, "Name", "Yaw Boateng",
                "Amount", 120, "Original_Amount", 200, "Bill_Status", "Partially Paid", "Currency_Short_Symbol", "GHS");
        // Raw JSON with the bill inside Students; Total_Amount equals the 120 still owed.
        TestApp.post("transaction/students_inactive_unpaid_bill", "[{\"Total_Amount\":\"120\",\"School_Identifier\":1,\"Students\":[" + bill + "]}]");
        String line = "GL_Item_Description,Discount,School_Invoice_Item_Identifier";
        // One line belongs to bill 601 (Tuition) and one to bill 602 (Feeding); only the tapped
        // bill's own line should appear in the dialog.
        TestApp.post("transaction/general_ledger_line_items", arr(
                row(line, "GL_Item_Identifier", 6010, "General_Ledger_Identifier", 601, "GL_Item_Name", "Tuition", "GL_Item_Amount", 200, "Status", "Partially Paid"),
                row(line, "GL_Item_Identifier", 6020, "General_Ledger_Identifier", 602, "GL_Item_Name", "Feeding", "GL_Item_Amount", 50, "Status", "Unpaid")));
        // The report is filtered by the date range typed straight into the start and end fields.
        report(R.id.btnbaddebtsinvoicebillreport, BadDebtsInvoicelReportFragment.class);
        ((android.widget.EditText) view(R.id.etstartdate)).setText("01/09/2026");
        ((android.widget.EditText) view(R.id.etenddate)).setText("31/12/2026");
        // idle after Submit lets the rows be built before the first one is tapped.
        press(R.id.btnsubmit);
        idle();
        ((LinearLayout) view(R.id.linearlayout)).getChildAt(0).performClick();
        // The dialog under "bill details" must be BillDetailsBeddebtsFragment and have its view
        // before its fields are read.
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("bill details") instanceof BillDetailsBeddebtsFragment
                && main.getSupportFragmentManager().findFragmentByTag("bill details").getView() != null);
        View d = main.getSupportFragmentManager().findFragmentByTag("bill details").requireView();
        assertEquals("Yaw Boateng", ((android.widget.TextView) d.findViewById(R.id.tvname)).getText().toString());
        // endsWith allows for a label before the amount; "GHS 80.00" is 200 - 120 formatted with
        // the bill's currency symbol.
        assertTrue(((android.widget.TextView) d.findViewById(R.id.tvpaid)).getText().toString().endsWith("GHS 80.00"));
        LinearLayout lines = d.findViewById(R.id.lvdetails);
        // Line items load after the dialog opens, so the count is awaited before it is asserted.
        TestApp.waitUntil(() -> lines.getChildCount() > 0);
        // One line: the Feeding line of bill 602 is left out because its ledger identifier differs
        // from the tapped bill's 601.
        assertEquals(1, lines.getChildCount());
        assertEquals("Tuition", ((android.widget.TextView) lines.getChildAt(0).findViewById(R.id.tvcharge)).getText().toString());
    }
}
