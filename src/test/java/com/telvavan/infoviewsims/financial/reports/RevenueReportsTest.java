package com.telvavan.infoviewsims.financial.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.financial.OrganizationalRevenueReport;
import com.telvavan.infoviewsims.fragment.financial.SchoolRevenueReportFragment;
import com.telvavan.infoviewsims.fragment.financial.SchoolRevenueSummaryReport;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** FIN-35, FIN-36, FIN-60: revenue reports. */
public class RevenueReportsTest extends FinanceTestBase {

    private static String line(String item, double amount) {
        return "{\"GL_Item_Name\":\"" + item + "\",\"GL_Item_Amount\":" + amount + ",\"General_Ledger_Identifier\":5,"
                + "\"Created_Datetime\":\"2026-10-01T00:00:00.000Z\",\"Updated_Datetime\":\"\",\"Bank_Account_Name\":\"\","
                + "\"Cheque_Number\":\"\",\"Payment_Mode\":\"Cash\",\"Currency_Short_Symbol\":\"GHS\"}";
    }

    private static String revenue(String... lines) {
        return row("School_Bank_Account_Identifier,Trasaction_Type,First_Name,Last_Name,Classroom_Name,Created_By,"
                + "Updated_By,Bank_Account_Number,Bill_Payment_Receipt_S3_URL,School_Identifier",
                "General_Ledger_Line_Items", "[" + String.join(",", lines) + "]");
    }

    /** FIN-35: every line item of every revenue transaction is a row; the items are summed per revenue item. */
    @Test
    public void revenueReportSumsPerItem() throws Exception {
        TestApp.post("transaction/revenue", arr(revenue(line("Tuition", 1500), line("Feeding", 200)), revenue(line("Tuition", 300))));
        report(R.id.btnschoolrevenuereport, SchoolRevenueReportFragment.class);
        ((EditText) view(R.id.etstartdate)).setText("01/09/2026");
        ((EditText) view(R.id.etenddate)).setText("31/12/2026");
        press(R.id.submit);
        idle();
        assertEquals(3, ((LinearLayout) view(R.id.linearlayout)).getChildCount());
        LinearLayout perItem = view(R.id.llviewoftype);
        assertEquals(2, perItem.getChildCount());
        assertTrue(text(R.id.tvtotalrevenue), text(R.id.tvtotalrevenue).endsWith("2000.00"));
    }

    private static String collected(String item, String mode, double amount) {
        return row("School_Invoice_Item_Identifier,Inventory_Item_Identifier,Debit_Credit_Type,GL_Account_Name,Currency,"
                + "TranDate,School_Identifier", "GL_Item_Name", item, "Payment_Mode", mode, "Amount_Collected", amount);
    }

    /** FIN-36: one row per item, one column per payment mode (bank modes merged), totals per mode. */
    @Test
    public void revenueSummaryTotalsPerPaymentMode() throws Exception {
        TestApp.post("transaction/revenue_summary", arr(collected("Tuition", "Cash", 100), collected("Tuition", "Bank Deposit", 200),
                collected("Feeding", "Cash", 50), collected("Feeding", "Bank Transfer", 25)));
        report(R.id.btnschoolrevenuesummaryreport, SchoolRevenueSummaryReport.class);
        ((EditText) view(R.id.edtstartdate)).setText("01/10/2026");
        ((EditText) view(R.id.edtenddate)).setText("31/10/2026");
        press(R.id.btnsubmit);
        idle();
        assertEquals(2, ((LinearLayout) view(R.id.llayout)).getChildCount());
        assertEquals(4, ((LinearLayout) view(R.id.llheaders)).getChildCount());
        LinearLayout totals = view(R.id.lltotals);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < totals.getChildCount(); i++) all.append(((TextView) totals.getChildAt(i)).getText()).append('|');
        assertTrue(all.toString(), all.toString().contains("Total Cash : 150.00") && all.toString().contains("Total Bank : 225.00"));
    }

    private static String orgBill(int org, String name, String status, double original, double open) {
        return row("General_Ledger_Identifier,Trasaction_Type,Transaction_Description,Currency_Short_Symbol,School_Identifier,"
                        + "Payer_Payee,Created_By,GL_Account_Type_Identifier,GL_Account_Name,Created_Datetime",
                "General_Ledger_Identifier", org, "Organization_Identifier", org, "Organization_Name", name, "Bill_Status", status,
                "Original_Amount", original, "Amount", open);
    }

    /** FIN-60: hub › organisational revenue: bills listed and totalled; balances sent to the ticked organisation. */
    @Test
    public void organizationalRevenueSendsBalances() throws Exception {
        TestApp.post("school_revenue", arr(orgBill(41, "Church Choir", "Unpaid", 300, 300), orgBill(42, "PTA", "Paid", 500, 0)));
        fromHub(R.id.btnorganizationalrevenuereport, OrganizationalRevenueReport.class);
        ((EditText) view(R.id.etstart_date)).setText("01/09/2026");
        ((EditText) view(R.id.etend_date)).setText("31/12/2026");
        press(R.id.btnsubmit);
        idle();
        LinearLayout rows = view(R.id.linearlayout);
        assertEquals(2, rows.getChildCount());
        assertTrue(text(R.id.tvtotal).endsWith(": 800.00"));
        press(R.id.tvsendreminder);
        assertEquals(main.getString(R.string.select_onerecord), TestApp.toast());
        ((CheckBox) rows.getChildAt(0).findViewById(R.id.chkselect)).performClick();
        press(R.id.tvsendreminder);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btnpos).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("organization_ondemand_account_balance").size() == 1);
    }
}
