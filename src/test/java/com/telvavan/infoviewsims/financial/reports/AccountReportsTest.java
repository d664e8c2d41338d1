/*
 * Each test posts records to an endpoint with TestApp.post, opens one financial report screen
 * through the FinanceTestBase helpers, and presses its submit button. It then waits with idle and
 * checks row counts, totals and number formatting. The builders asset, transfer, history, external
 * and online each pass a field list and the name/value pairs a test cares about to row, and arr
 * groups several records into one post. Screens read posted data only when they fetch, so every
 * post comes before its report is opened or submitted. The last test points the shared
 * Constant.URL at an unreachable address to exercise the error path.
 */
package com.telvavan.infoviewsims.financial.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.telvavan.infoviewsims.fragment.financial.BankAccountHistoryFragment;
import com.telvavan.infoviewsims.fragment.financial.BankActivityReport;
import com.telvavan.infoviewsims.fragment.financial.DepreciationSchedule;
import com.telvavan.infoviewsims.fragment.financial.FinancialReportSearchFragment;
import com.telvavan.infoviewsims.fragment.financial.FinancialAccountBalance;
import com.telvavan.infoviewsims.fragment.financial.FixedAssetReport;
import com.telvavan.infoviewsims.fragment.financial.FundsTransferReport;

import org.junit.Test;

/** Account reports reached through Financial Management › Financial reports. */
public class AccountReportsTest extends FinanceTestBase {

    /** Every school account is listed and balances are summed per currency. */
    @Test
    public void accountBalancesTotalPerCurrency() throws Exception {
        // Adds an account in currency 2 with a balance of 40.25. Three rows are expected, so two
        // other accounts are also listed, and their GHS balances make up the 13,300.00 total.
        TestApp.post("school/school_bank_account", rec("Bank_Name", "MTN", "Mobile_Money_Number", "0244000111",
                "Currency_Identifier", 2, "Account_Balance", "40.25", "School_Identifier", 1));
        report(R.id.btnbankaccountbalance, FinancialAccountBalance.class);
        idle();
        LinearLayout rows = view(R.id.llayout);
        assertEquals(3, rows.getChildCount());
        // The count label ends with the number of accounts listed.
        assertTrue(text(R.id.tvtotaltrans).endsWith(": 3"));
        String total = text(R.id.tvtotal);
        // The total label holds one sum per currency, so both amounts must appear in it; the label
        // text serves as the failure message.
        assertTrue(total, total.contains("GHS 13,300.00") && total.contains("USD 40.25"));
    }

    /**
     * Field names passed to row for every asset record. Callers override only the values that the
     * depreciation depends on.
     */
    private static final String ASSET = "School_Asset_Depreciation_Identifier,Depreciation_Rate,Asset_Description,"
            + "Asset_Useful_Life,Calculation_Basis,Begin_Date,Asset_Name,Asset_Number,Asset_Depreciation_Status,"
            + "Depreciation_Method,Asset_Location,Created_By,Updated_By,General_Ledger_Identifier,"
            + "GL_Account_Type_Identifier,GL_Account_Name,Amount,Currency_Identifier,Currency_Short_Symbol,School_Identifier";

    /**
     * Builds an asset depreciated at 20% a year over 2 years, counted by year, from a begin date
     * far enough back that its whole useful life has passed.
     */
    private static String asset(String name, double amount) {
        return row(ASSET, "Asset_Name", name, "Amount", amount, "Depreciation_Rate", 20, "Asset_Useful_Life", 2,
                "Calculation_Basis", "Year", "Begin_Date", "2020-01-01T00:00:00.000Z", "Currency_Short_Symbol", "GHS");
    }

    /** The assets are listed and counted; a row opens its detail dialog with that asset's data. */
    @Test
    public void fixedAssetReportListsAssets() throws Exception {
        // Two assets are posted as one array; the test does not rely on the order the screen lists
        // them in.
        TestApp.post("school_asset_deprecation", arr(asset("School bus", 80000), asset("Server", 10000)));
        report(R.id.btnfixedassetreport, FixedAssetReport.class);
        press(R.id.btnsubmit);
        idle();
        LinearLayout rows = view(R.id.llayout);
        assertEquals(2, rows.getChildCount());
        assertTrue(text(R.id.tvtotaltrans).endsWith(": 2"));
        // Clicking the first row opens the detail dialog under the tag dialog1, whose label/value
        // lines are then read through Dialogs.lines.
        rows.getChildAt(0).performClick();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("dialog1")
                instanceof com.telvavan.infoviewsims.dialog.FixedAssetReportDialog);
        java.util.Map<String, String> shown = com.telvavan.infoviewsims.dialog.Dialogs.lines(main, "dialog1");
        // The expected amount is chosen from the name shown in the first row, so the check holds
        // in either listing order: 10,000.00 for Server, 80,000.00 otherwise.
        String name = ((android.widget.TextView) rows.getChildAt(0).findViewById(R.id.tvasset)).getText().toString();
        assertEquals(name, shown.get("Asset"));
        assertEquals("GHS " + (name.equals("Server") ? "10,000.00" : "80,000.00"), shown.get("Amount"));
        assertEquals("20", shown.get("Depreciation rate"));
        // The dialog's remaining balance is the row's balance text with the currency symbol in
        // front.
        assertEquals("GHS " + ((android.widget.TextView) rows.getChildAt(0).findViewById(R.id.tvbalance)).getText(),
                shown.get("Balance remaining"));
    }

    /** An asset past its useful life shows its value after 20% a year over its 2 years: 6,400.00. */
    @Test
    public void fixedAssetReportShowsDepreciatedBalance() throws Exception {
        TestApp.post("school_asset_deprecation", asset("Server", 10000));
        report(R.id.btnfixedassetreport, FixedAssetReport.class);
        press(R.id.btnsubmit);
        idle();
        LinearLayout rows = view(R.id.llayout);
        // Two years at 20% on the remaining value: 10,000 × 0.8 = 8,000, then 8,000 × 0.8 = 6,400.
        assertEquals("6,400.00", ((android.widget.TextView) rows.getChildAt(0).findViewById(R.id.tvbalance)).getText().toString());
    }

    /** A yearly schedule at 20% on the remaining value: 2,000 then 1,600, 3,600 in all. */
    @Test
    public void depreciationScheduleComputesYearlyValues() throws Exception {
        TestApp.post("school_asset_deprecation", asset("Server", 10000));
        report(R.id.btndepreciationschedule, DepreciationSchedule.class);
        AutoCompleteTextView assets = view(R.id.spasset);
        // The text names the asset the way the list shows it, with its number in front.
        assets.setText("1. Server");
        // The item listener is called directly with a null parent and view at position 0, so the
        // screen's handler must work from the position or the typed text alone.
        assets.getOnItemClickListener().onItemClick(null, null, 0, 0);
        LinearLayout rows = view(R.id.llayout);
        // There is one row per year of the 2-year life, and the second row's balance is 10,000 −
        // 2,000 − 1,600 = 6,400.
        assertEquals(2, rows.getChildCount());
        assertEquals("6,400.00", ((android.widget.TextView) rows.getChildAt(1).findViewById(R.id.tvbalance)).getText().toString());
        assertEquals("Accumulated Dep. Value : 3,600.00", text(R.id.tvtotal));
    }

    /** A yearly schedule over 1.25 years ends a quarter year after its first full year, in April 2021. */
    @Test
    public void depreciationScheduleEndsWithTheUsefulLife() throws Exception {
        // Same asset with a useful life of 1.25 years, which is one full year plus three months;
        // that gives the two rows checked below.
        TestApp.post("school_asset_deprecation", row(ASSET, "Asset_Name", "Server", "Amount", 10000, "Depreciation_Rate", 20,
                "Asset_Useful_Life", 1.25, "Calculation_Basis", "Year", "Begin_Date", "2020-01-01T00:00:00.000Z", "Currency_Short_Symbol", "GHS"));
        report(R.id.btndepreciationschedule, DepreciationSchedule.class);
        AutoCompleteTextView assets = view(R.id.spasset);
        assets.setText("1. Server");
        assets.getOnItemClickListener().onItemClick(null, null, 0, 0);
        LinearLayout rows = view(R.id.llayout);
        assertEquals(2, rows.getChildCount());
        android.view.View last = rows.getChildAt(1);
        // The last row's month and year labels are joined with a space for the comparison.
        assertEquals("Apr 2021", ((android.widget.TextView) last.findViewById(R.id.tvmonth)).getText() + " "
                + ((android.widget.TextView) last.findViewById(R.id.tvyear)).getText());
    }

    /**
     * Builds a transfer from the named source. Its Payments field is JSON text holding one entry
     * with the destination name and account id 2.
     */
    private static String transfer(String from, String to, double amount) {
        return row("General_Ledger_Identifier,Bank_Name,Bank_Account_Number,School_Bank_Account_Identifier,Account_Balance,"
                        + "Currency_Short_Symbol,Currency_Identifier,Amount,Cheque_Number,Mode_of_Payment,Created_By,"
                        + "Updated_By,Updated_Datetime,Description,Created_Datetime,School_Identifier",
                "Source", from, "Amount", amount, "Created_By", "Ama Mensah",
                "Payments", "[{\"Destination\":\"" + to + "\",\"School_Bank_Account_Identifier\":2}]");
    }

    /** Transfers in the date range are listed with their count; rules: both dates, in order. */
    @Test
    public void fundsTransferReportListsTransfers() throws Exception {
        TestApp.post("funds_transfer_report", arr(transfer("Operating", "Cash Office", 500), transfer("Cash Office", "Operating", 75)));
        report(R.id.btnfundstransferreport, FundsTransferReport.class);
        EditText from = view(R.id.edtstartdate), to = view(R.id.edtenddate);
        // A blank start date gives the enter start date toast first.
        from.setText("");
        press(R.id.btnsubmit);
        assertEquals(main.getString(R.string.enter) + " " + main.getString(R.string.start_date), TestApp.toast());
        // A start date later than the end date gives the date error toast instead.
        from.setText("31/12/2026");
        to.setText("01/09/2026");
        press(R.id.btnsubmit);
        assertEquals(main.getString(R.string.dateerror), TestApp.toast());
        from.setText("01/09/2026");
        to.setText("31/12/2026");
        press(R.id.btnsubmit);
        idle();
        // Both transfers fall within the range, and the total label ends with their count.
        assertEquals(2, ((LinearLayout) view(R.id.llitems)).getChildCount());
        assertTrue(text(R.id.tvtotal).endsWith(": 2"));
    }

    /** After Clear, picking a source shows that source's transfers. */
    @Test
    public void fundsTransferSourceFilterAfterClear() throws Exception {
        TestApp.post("funds_transfer_report", arr(transfer("Operating", "Cash Office", 500), transfer("Cash Office", "Operating", 75)));
        report(R.id.btnfundstransferreport, FundsTransferReport.class);
        ((EditText) view(R.id.edtstartdate)).setText("01/09/2026");
        ((EditText) view(R.id.edtenddate)).setText("31/12/2026");
        press(R.id.btnsubmit);
        idle();
        // Clear is pressed once the two transfers are loaded. The source pick that follows must
        // still bring back only the transfer from that source.
        press(R.id.btnclear);
        AutoCompleteTextView source = view(R.id.atvsource);
        source.setText("Operating");
        // The listener is called directly, as for the asset picker. Only the first transfer has
        // Operating as its source, so one row is expected even though the second one goes to
        // Operating.
        source.getOnItemClickListener().onItemClick(null, null, 0, 0);
        LinearLayout rows = view(R.id.llitems);
        assertEquals(1, rows.getChildCount());
        assertEquals("Operating", TestApp.text(rows.getChildAt(0), R.id.tvsource));
    }

    /**
     * Builds a history entry for a bank account id with a flow direction and an amount.
     */
    private static String history(int account, String flow, double amount) {
        return row("Inflow_Outflow,General_Ledger_Identifier,Created_By,Account_Balance,Previous_General_Ledger_Balance,"
                        + "Transaction_Description,Amount,Trasaction_Type,GL_Account_Name,Payer_Payee,Bank_Account_Name,"
                        + "Bank_Account_Number,Updated_By,Updated_Datetime,Cheque_Number,Bill_Payment_Receipt_S3_URL,"
                        + "Currency_Short_Symbol",
                "School_Bank_Account_Identifier", account, "Inflow_Outflow", flow, "Amount", amount);
    }

    /** The chosen account's (Cash Office) inflows and outflows are totalled, the net is their difference. */
    @Test
    public void bankAccountHistoryTotalsFlows() throws Exception {
        // Two entries belong to account 2 and one to account 1. Two rows and totals of 500 in, 120
        // out and 500 − 120 = 380 net show that the 999 entry of account 1 is left out.
        TestApp.post("bank_account_history", arr(history(2, "Inflow", 500), history(2, "Outflow", 120), history(1, "Inflow", 999)));
        report(R.id.btnbankaccounthistory, BankAccountHistoryFragment.class);
        ((EditText) view(R.id.edtstartdate)).setText("01/09/2026");
        ((EditText) view(R.id.edtenddate)).setText("31/12/2026");
        press(R.id.btnsubmit);
        idle();
        assertEquals(2, ((LinearLayout) view(R.id.llitems)).getChildCount());
        assertTrue(text(R.id.tvtinflow).endsWith(": 500.00"));
        assertTrue(text(R.id.tvtoutflow).endsWith(": 120.00"));
        assertTrue(text(R.id.tvtbal).endsWith(": 380.00"));
    }

    /** Hub › transaction search lists the bill and payment transactions of the range; a search type is required. */
    @Test
    public void transactionSearchListsBillsAndPayments() throws Exception {
        String f = "Amount,Payer_Payee,Due_Date,School_Identifier";
        // Posts two bill-type transactions and one Expense, which has no Amount override.
        TestApp.post("transaction", arr(row(f, "Transaction_Type", "Student Bill", "Amount", 1500),
                row(f, "Transaction_Type", "Student Bill Payment", "Amount", 700), row(f, "Transaction_Type", "Expense")));
        fromHub(R.id.btnfinancialreportsearch, FinancialReportSearchFragment.class);
        ((EditText) view(R.id.etstartdate)).setText("01/09/2026");
        ((EditText) view(R.id.etenddate)).setText("31/12/2026");
        press(R.id.submit);
        // Submitting before a search type is chosen gives the select search type toast.
        assertEquals(main.getString(R.string.select) + " " + main.getString(R.string.searchtype), TestApp.toast());
        ((android.widget.Spinner) view(R.id.searchval)).setSelection(1);
        // With the search type at position 1, two rows come back, so the Expense transaction is
        // left out.
        press(R.id.submit);
        idle();
        assertEquals(2, ((LinearLayout) view(R.id.linearlayout)).getChildCount());
    }

    private static String external(String status, double amount) {
        // Builds an external payment with a status text and an amount in GHS.
        return row("Ext_General_Ledger_Transaction_Identifier,Bill_General_Ledger_Identifier,Payment_General_Ledger_Identifier,"
                        + "Name,Student_Identifier,Classroom_Name,Classroom_Identifier,Transaction_Type,Payer_Payee,Created_By,"
                        + "Created_Datetime,Payment_Datetime,Currency_Identifier,School_Identifier",
                "Transaction_Status", status, "Amount", amount, "Currency_Short_Symbol", "GHS");
    }

    /** Bank payments split into reconciled / pending / error tabs, each counted and totalled. */
    @Test
    public void bankActivitySplitsByReconciliation() throws Exception {
        // The inserted and reconciled statuses both land in the first tab (500 + 250 = 750 over 2
        // rows). Pending lands in the second tab. The error record appears in neither of the tabs
        // checked.
        TestApp.post("transaction/external_payment_report", arr(external("inserted", 500),
                external("Payment transaction successfully reconciled", 250), external("Pending", 100), external("error: no bill", 40)));
        report(R.id.btnbankactivityreport, BankActivityReport.class);
        ((EditText) view(R.id.etstartdate)).setText("01/09/2026");
        ((EditText) view(R.id.etenddate)).setText("31/12/2026");
        press(R.id.btnsubmit);
        idle();
        assertEquals(2, ((LinearLayout) view(R.id.llitems)).getChildCount());
        assertTrue(text(R.id.tvtotalamount), text(R.id.tvtotalamount).endsWith(": 750.00"));
        // rb2 shows the one Pending payment of 100.
        press(R.id.rb2);
        assertEquals(1, ((LinearLayout) view(R.id.llitems)).getChildCount());
        assertTrue(text(R.id.tvtotalamount).endsWith(": 100.00"));
    }

    private static String online(int student, double amount) {
        // Builds a mobile money payment for a student id and amount; every record gets the same
        // status code and currency.
        return row("External_Payment_Identifier,Student_Bill_General_Ledger_Identifier,Payment_Service_Provider_Transaction_Identifier,"
                        + "Mobile_Money_Phone_Number,Client_Application_Name,Payer_Payee,Created_By,Created_Datetime,Updated_By,"
                        + "Transaction_Fee,Payment_Detail_Comment,School_Identifier", "Student_Identifier", student,
                "Payment_Mode", "MTN Mobile Money", "Payment_Amount", amount, "Status_Code", "01", "Payment_Currency_Identifier", 1);
    }

    /** Online payments of the student chosen in a classroom, asked for twice, are that student's both times. */
    @Test
    public void onlinePaymentsStayThoseOfTheChosenStudent() throws Exception {
        // Posts payments for students 1 and 2; only student 1's payment may show after the
        // classroom and that student are picked.
        TestApp.post("mobile_payments", arr(online(1, 150), online(2, 80)));
        BankActivityReport screen = report(R.id.btnbankactivityreport, BankActivityReport.class);
        press(R.id.rbonline);
        TestApp.pick(screen.requireView(), R.id.spclassroom, R.id.imgclassroom, "Basic 4");
        TestApp.pick(screen.requireView(), R.id.spstudent, R.id.imgstudent, "Kwame Boateng");
        // rows is looked up once, so both runs check the same container.
        LinearLayout rows = view(R.id.llitems);
        // Submits twice in a row. After the second submit the list must still hold just the chosen
        // student's one payment, neither the other student's payment nor a doubled row.
        for (int run = 0; run < 2; run++) {
            press(R.id.btnsubmit);
            idle();
            assertEquals(1, rows.getChildCount());
            assertEquals("Kwame Boateng", TestApp.text(rows.getChildAt(0), R.id.tvstudent));
        }
    }

    /** A failed call: with the backend unreachable the account list stays empty and the error is shown. */
    @Test
    public void accountBalancesReportFailedCall() {
        openHub();
        click(R.id.btnfinancialreports, com.telvavan.infoviewsims.fragment.financial.FinancialReportsFragment.class);
        // The URL is changed only after the reports screen is open, so the hub and the reports
        // screen load normally and just the account balance request fails.
        com.telvavan.infoviewsims.Constant.URL = "http://127.0.0.1:1/";
        click(R.id.btnbankaccountbalance, FinancialAccountBalance.class);
        // Waits until the alert shows ParseController.EMPTY_RESPONSE, the text the failed request
        // produces.
        TestApp.waitUntil(() -> com.telvavan.infoviewsims.restapi.ParseController.EMPTY_RESPONSE.equals(TestApp.alert()));
        // No rows are added when the call fails.
        assertEquals(0, ((LinearLayout) view(R.id.llayout)).getChildCount());
    }
}
