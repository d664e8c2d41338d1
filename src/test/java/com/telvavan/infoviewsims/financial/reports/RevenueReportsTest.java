/*
 * Drives the school revenue, revenue summary and organisational revenue screens against the test
 * server. Each test posts canned rows to a report endpoint, opens the screen, fills the date
 * range, submits and idles so the fetched answer is laid out. It then reads the rows and totals,
 * or the records the screen posted back. The private builders make those canned rows as JSON text
 * through row, and line nests line items inside a revenue row. The export and reminder tests go on
 * to the dialog the screen opens and wait on the server's record count, because those requests
 * finish asynchronously.
 */
package com.telvavan.infoviewsims.financial.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.financial.OrganizationalRevenueReport;
import com.telvavan.infoviewsims.fragment.financial.SchoolRevenueReportFragment;
import com.telvavan.infoviewsims.fragment.financial.SchoolRevenueSummaryReport;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Revenue reports. */
public class RevenueReportsTest extends FinanceTestBase {

    /**
     * Builds one line-item object as raw JSON text where only the item name and amount vary and
     * every other field is fixed, so two lines with the same name count as the same revenue item
     * in the per-item view.
     */
    private static String line(String item, double amount) {
        return "{\"GL_Item_Name\":\"" + item + "\",\"GL_Item_Amount\":" + amount + ",\"General_Ledger_Identifier\":5,"
                + "\"Created_Datetime\":\"2026-10-01T00:00:00.000Z\",\"Updated_Datetime\":\"\",\"Bank_Account_Name\":\"\","
                + "\"Cheque_Number\":\"\",\"Payment_Mode\":\"Cash\",\"Currency_Short_Symbol\":\"GHS\"}";
    }

    /**
     * Wraps line-item objects into one revenue transaction: the listed fields go to row first, and
     * General_Ledger_Line_Items gets the lines joined by commas inside brackets, so revenue(a, b)
     * carries a two-element array.
     */
    private static String revenue(String... lines) {
        return row("School_Bank_Account_Identifier,Trasaction_Type,First_Name,Last_Name,Classroom_Name,Created_By,"
                + "Updated_By,Bank_Account_Number,Bill_Payment_Receipt_S3_URL,School_Identifier",
                "General_Ledger_Line_Items", "[" + String.join(",", lines) + "]");
    }

    /** Every line item of every revenue transaction is a row; the items are summed per revenue item. */
    @Test
    public void revenueReportSumsPerItem() throws Exception {
        // Three line items in two transactions: Tuition 1500 and Feeding 200 in the first, Tuition
        // 300 in the second.
        TestApp.post("transaction/revenue", arr(revenue(line("Tuition", 1500), line("Feeding", 200)), revenue(line("Tuition", 300))));
        report(R.id.btnschoolrevenuereport, SchoolRevenueReportFragment.class);
        ((EditText) view(R.id.etstartdate)).setText("01/09/2026");
        ((EditText) view(R.id.etenddate)).setText("31/12/2026");
        press(R.id.submit);
        idle();
        // Each line item becomes its own row, so 2 + 1 line items give 3 rows, not one row per
        // transaction.
        assertEquals(3, ((LinearLayout) view(R.id.linearlayout)).getChildCount());
        LinearLayout perItem = view(R.id.llviewoftype);
        // The per-item view groups rows by item name, so Tuition and Feeding give 2 entries.
        assertEquals(2, perItem.getChildCount());
        // The total adds every line, 1500 + 200 + 300 = 2000; the label text is passed as the
        // failure message so a wrong prefix or format is visible.
        assertTrue(text(R.id.tvtotalrevenue), text(R.id.tvtotalrevenue).endsWith("2000.00"));
    }

    /** After a period without revenue is fetched, the detail export sends none of the earlier period's rows. */
    @Test
    public void revenueReportExportFollowsEmptyPeriod() throws Exception {
        // A single transaction dated inside the first range with one Tuition line, so the first
        // fetch has exactly one row for the second fetch to replace.
        TestApp.post("transaction/revenue", arr(row("School_Bank_Account_Identifier,Trasaction_Type,First_Name,Last_Name,"
                + "Classroom_Name,Created_By,Updated_By,Bank_Account_Number,Bill_Payment_Receipt_S3_URL,School_Identifier",
                "Created_Datetime", "2026-10-01T00:00:00.000Z", "General_Ledger_Line_Items", "[" + line("Tuition", 1500) + "]")));
        report(R.id.btnschoolrevenuereport, SchoolRevenueReportFragment.class);
        ((EditText) view(R.id.etstartdate)).setText("01/09/2026");
        ((EditText) view(R.id.etenddate)).setText("31/12/2026");
        press(R.id.submit);
        idle();
        assertEquals(1, ((LinearLayout) view(R.id.linearlayout)).getChildCount());
        ((EditText) view(R.id.etstartdate)).setText("01/01/2027");
        ((EditText) view(R.id.etenddate)).setText("31/03/2027");
        // The second range holds no revenue, so the screen must drop the rows of the first fetch
        // rather than keep them.
        press(R.id.submit);
        idle();
        exportDetailReport();
        // No export request reaches the server, so the detail export did not reuse the October
        // row.
        assertEquals(0, TestApp.server.records("utility/export_data").size());
    }

    /**
     * Builds one summary row, the amount collected for an item under one payment mode; the listed
     * fields go to row first.
     */
    private static String collected(String item, String mode, double amount) {
        return row("School_Invoice_Item_Identifier,Inventory_Item_Identifier,Debit_Credit_Type,GL_Account_Name,Currency,"
                + "TranDate,School_Identifier", "GL_Item_Name", item, "Payment_Mode", mode, "Amount_Collected", amount);
    }

    /** One row per item, one column per payment mode (bank modes merged), totals per mode. */
    @Test
    public void revenueSummaryTotalsPerPaymentMode() throws Exception {
        // Two items, each collected once in cash and once through a bank mode; Bank Deposit and
        // Bank Transfer are expected to fall into one bank column.
        TestApp.post("transaction/revenue_summary", arr(collected("Tuition", "Cash", 100), collected("Tuition", "Bank Deposit", 200),
                collected("Feeding", "Cash", 50), collected("Feeding", "Bank Transfer", 25)));
        report(R.id.btnschoolrevenuesummaryreport, SchoolRevenueSummaryReport.class);
        ((EditText) view(R.id.edtstartdate)).setText("01/10/2026");
        ((EditText) view(R.id.edtenddate)).setText("31/10/2026");
        press(R.id.btnsubmit);
        idle();
        // One row per item name, so four summary rows collapse to 2.
        assertEquals(2, ((LinearLayout) view(R.id.llayout)).getChildCount());
        assertEquals(4, ((LinearLayout) view(R.id.llheaders)).getChildCount());
        LinearLayout totals = view(R.id.lltotals);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < totals.getChildCount(); i++) all.append(((TextView) totals.getChildAt(i)).getText()).append('|');
        // Cash sums 100 + 50 = 150 and the two bank modes sum 200 + 25 = 225; contains is used so
        // the order of the total labels does not matter.
        assertTrue(all.toString(), all.toString().contains("Total Cash : 150.00") && all.toString().contains("Total Bank : 225.00"));
    }

    /** The loaded summary is exported by e-mail, one line per item with its amount per payment mode. */
    @Test
    public void revenueSummaryIsExported() throws Exception {
        // Only Tuition is loaded, so the export must carry a single item with Cash 100 and Bank
        // 200.
        TestApp.post("transaction/revenue_summary", arr(collected("Tuition", "Cash", 100), collected("Tuition", "Bank Deposit", 200)));
        report(R.id.btnschoolrevenuesummaryreport, SchoolRevenueSummaryReport.class);
        ((EditText) view(R.id.edtstartdate)).setText("01/10/2026");
        ((EditText) view(R.id.edtenddate)).setText("31/10/2026");
        press(R.id.btnsubmit);
        idle();
        press(R.id.btnexport);
        // The export dialog is the latest one shown after pressing export; its e-mail field and
        // submit button are reached through it.
        Dialog export = ShadowDialog.getLatestDialog();
        ((EditText) export.findViewById(R.id.edtreceiver_email)).setText("bursar@example.com");
        export.findViewById(R.id.btnsubmit).performClick();
        // Export is asynchronous, so the test waits until the server holds exactly one export
        // record.
        TestApp.waitUntil(() -> TestApp.server.records("utility/export_data").size() == 1);
        JsonObject sent = TestApp.last("utility/export_data");
        // The request spells the recipient key Recepient_Email, and the assertion uses that key
        // exactly.
        assertEquals("bursar@example.com", sent.get("Recepient_Email").getAsString());
        assertEquals(1, sent.getAsJsonArray("Items").size());
        JsonObject item = sent.getAsJsonArray("Items").get(0).getAsJsonObject();
        assertEquals("Tuition", item.get("Item").getAsString());
        assertEquals(100.0, item.get("Cash").getAsDouble(), 0.001);
        assertEquals(200.0, item.get("Bank").getAsDouble(), 0.001);
    }

    /** The summary exported a second time still names each item. */
    @Test
    public void revenueSummaryExportedAgainKeepsItems() throws Exception {
        TestApp.post("transaction/revenue_summary", arr(collected("Tuition", "Cash", 100)));
        report(R.id.btnschoolrevenuesummaryreport, SchoolRevenueSummaryReport.class);
        ((EditText) view(R.id.edtstartdate)).setText("01/10/2026");
        ((EditText) view(R.id.edtenddate)).setText("31/10/2026");
        press(R.id.btnsubmit);
        idle();
        // Exports twice from the same loaded report; waiting for count n means the second export
        // is checked only after the first has landed.
        for (int n = 1; n <= 2; n++) {
            // Copied into an effectively final local so the lambda passed to waitUntil can read
            // the loop count.
            final int sent = n;
            press(R.id.btnexport);
            ShadowDialog.getLatestDialog().findViewById(R.id.btnsubmit).performClick();
            TestApp.waitUntil(() -> TestApp.server.records("utility/export_data").size() == sent);
            idle();
        }
        // The last export must still carry the item name, so the first export must not strip Item
        // from data the second one reuses.
        JsonObject item = TestApp.last("utility/export_data").getAsJsonArray("Items").get(0).getAsJsonObject();
        assertTrue(item.toString(), item.has("Item") && item.get("Item").getAsString().equals("Tuition"));
    }

    /**
     * Builds one organisation bill. org fills both the ledger identifier and the organisation
     * identifier, so each bill made here is its own ledger entry tied to that organisation.
     */
    private static String orgBill(int org, String name, String status, double original, double open) {
        return row("General_Ledger_Identifier,Trasaction_Type,Transaction_Description,Currency_Short_Symbol,School_Identifier,"
                        + "Payer_Payee,Created_By,GL_Account_Type_Identifier,GL_Account_Name,Created_Datetime",
                "General_Ledger_Identifier", org, "Organization_Identifier", org, "Organization_Name", name, "Bill_Status", status,
                "Original_Amount", original, "Amount", open);
    }

    /** Hub › organisational revenue: bills listed and totalled; balances sent to the ticked organisation. */
    @Test
    public void organizationalRevenueSendsBalances() throws Exception {
        // One unpaid bill of 300, and one paid bill whose original 500 is now 0.
        TestApp.post("school_revenue", arr(orgBill(41, "Church Choir", "Unpaid", 300, 300), orgBill(42, "PTA", "Paid", 500, 0)));
        fromHub(R.id.btnorganizationalrevenuereport, OrganizationalRevenueReport.class);
        ((EditText) view(R.id.etstart_date)).setText("01/09/2026");
        ((EditText) view(R.id.etend_date)).setText("31/12/2026");
        press(R.id.btnsubmit);
        idle();
        LinearLayout rows = view(R.id.linearlayout);
        assertEquals(2, rows.getChildCount());
        // The total adds original amounts, 300 + 500 = 800; the open amounts would give only 300.
        assertTrue(text(R.id.tvtotal).endsWith(": 800.00"));
        // Sending with nothing ticked must be refused with the select-one-record toast.
        press(R.id.tvsendreminder);
        assertEquals(main.getString(R.string.select_onerecord), TestApp.toast());
        ((CheckBox) rows.getChildAt(0).findViewById(R.id.chkselect)).performClick();
        press(R.id.tvsendreminder);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirm dialog's positive button sends the request, and the test waits for exactly
        // one balance record.
        confirm.findViewById(R.id.btnpos).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("organization_ondemand_account_balance").size() == 1);
    }

    /** Both unpaid bills of one organisation ticked, then one unticked: its balance is still sent. */
    @Test
    public void organisationWithABillStillTickedGetsItsBalance() throws Exception {
        // A second unpaid bill of 150 with its own ledger identifier 43 but the same organisation
        // 41 as the bill from orgBill.
        String second = row("Trasaction_Type,Transaction_Description,Currency_Short_Symbol,School_Identifier,"
                        + "Payer_Payee,Created_By,GL_Account_Type_Identifier,GL_Account_Name,Created_Datetime",
                "General_Ledger_Identifier", 43, "Organization_Identifier", 41, "Organization_Name", "Church Choir",
                "Bill_Status", "Unpaid", "Original_Amount", 150, "Amount", 150);
        TestApp.post("school_revenue", arr(orgBill(41, "Church Choir", "Unpaid", 300, 300), second));
        fromHub(R.id.btnorganizationalrevenuereport, OrganizationalRevenueReport.class);
        ((EditText) view(R.id.etstart_date)).setText("01/09/2026");
        ((EditText) view(R.id.etend_date)).setText("31/12/2026");
        press(R.id.btnsubmit);
        idle();
        LinearLayout rows = view(R.id.linearlayout);
        assertEquals(2, rows.getChildCount());
        ((CheckBox) rows.getChildAt(0).findViewById(R.id.chkselect)).performClick();
        ((CheckBox) rows.getChildAt(1).findViewById(R.id.chkselect)).performClick();
        ((CheckBox) rows.getChildAt(0).findViewById(R.id.chkselect)).performClick();
        // The ticks went row 0, then row 1, then row 0 again, which leaves only the second bill
        // ticked; its organisation must still count as selected.
        press(R.id.tvsendreminder);
        // The select-one-record toast must not appear, because one bill of the organisation is
        // still ticked.
        assertNotEquals(main.getString(R.string.select_onerecord), TestApp.toast());
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btnpos).performClick();
        // Both bills belong to one organisation, so one balance request is expected.
        TestApp.waitUntil(() -> TestApp.server.records("organization_ondemand_account_balance").size() == 1);
    }
}
