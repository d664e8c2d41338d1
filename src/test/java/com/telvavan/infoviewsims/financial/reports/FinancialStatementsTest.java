/*
 * Checks the balance sheet, chart-of-account balances, cash-flow statement and profit-and-loss
 * screens reached through the financial statements hub. Each test posts the records the server
 * should return, opens the statement, and for most of them fills the period and submits. It then
 * compares the formatted totals the screen shows with sums worked out by hand from the seeded
 * amounts. The last tests edit the profit-and-loss revenue by hand and check that the export
 * carries the value shown on screen.
 */
package com.telvavan.infoviewsims.financial.reports;

import com.telvavan.infoviewsims.TestApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.dialog.ProfitAndLossAddRow;
import com.telvavan.infoviewsims.fragment.financial.BalanceSheetFragment;
import com.telvavan.infoviewsims.fragment.financial.CashFlowStatementFragment;
import com.telvavan.infoviewsims.fragment.financial.ChartOfAccountBalance;
import com.telvavan.infoviewsims.fragment.financial.ProfitAndLossFragment;

import org.junit.Test;

/** The statements reached through Financial Management › Financial statements. */
public class FinancialStatementsTest extends FinanceTestBase {

    /**
     * Built with rec() rather than row(), so the record has only these keys. Every row carries
     * "Assets" as its main category, which leaves the section to decide the group. The foreign
     * totals are all 0.
     */
    private static String bs(String section, String sub, double total) {
        return rec("B/S Main", "Assets", "B/S Section", section, "B/S Sub-Section", sub, "Total_Base_Currency", total,
                "Base_Currency_Identifier", 1, "Total_Foreign_Currency_Identifier_1", 0, "Foreign_Currency_Identifier_1", 2,
                "Total_Foreign_Currency_Identifier_2", 0, "Foreign_Currency_Identifier_2", "",
                "Total_Foreign_Currency_Identifier_3", 0, "Foreign_Currency_Identifier_3", "", "School_Identifier", 1);
    }

    /**
     * These screens use edtstartdate and edtenddate, unlike the report screens' etstartdate.
     */
    private void dates(String from, String to) {
        ((EditText) view(R.id.edtstartdate)).setText(from);
        ((EditText) view(R.id.edtenddate)).setText(to);
    }

    /** Hub › Financial statements › the statement, for the period, submitted and answered. */
    private void submitStatement(int buttonId, Class<? extends androidx.fragment.app.Fragment> screen, String from, String to) {
        // The steps must run in this order: open the screen, fill the dates, submit, then idle()
        // until the answer is drawn.
        statement(buttonId, screen);
        dates(from, to);
        press(R.id.btnsubmit);
        idle();
    }

    /** Sections are summed; bad debts reduce current assets; equity = assets - liabilities. */
    @Test
    public void balanceSheetTotalsSections() throws Exception {
        TestApp.post("balance_sheet_statement", arr(bs("Fixed / Long Term Asset", "Buildings", 5000),
                bs("Current Asset: Cash and Cash Equivalent", "Bank", 2000),
                bs("Current Asset: Account Receivables", "Bad Debts", 300),
                bs("Current Liabilities: Accounts Payables", "Vendors", 1000)));
        submitStatement(R.id.btnbalancesheet, BalanceSheetFragment.class, "01/09/2026", "31/12/2026");
        // Fixed assets hold only Buildings, 5,000.00.
        assertEquals("5,000.00", text(R.id.tvfixedassetstotalvalue));
        // Current assets are the bank less the bad debts: 2000 - 300 = 1,700.00.
        assertEquals("1,700.00", text(R.id.tvcurrentassetstotalvalue));
        assertEquals("1,000.00", text(R.id.tvcurrentliabilitiestotalvalue));
        // Equity is 5000 + 1700 - 1000 = 5,700.00.
        assertEquals("5,700.00", text(R.id.tvequityamount));
        // Net current assets are 1700 - 1000 = 700.00.
        assertEquals("700.00", text(R.id.tvnetcurrentassetamount));
        assertEquals(1, ((LinearLayout) view(R.id.llfixedassets)).getChildCount());
    }

    /** Rules: a bad date or a start after the end sends nothing. */
    @Test
    public void balanceSheetRejectsBadDates() {
        statement(R.id.btnbalancesheet, BalanceSheetFragment.class);
        // The year holds a letter, so the date check fails before the order check is reached.
        dates("31/02/20x6", "31/12/2026");
        press(R.id.btnsubmit);
        assertEquals(main.getString(R.string.datevaliderror), TestApp.toast());
        // These two dates are valid but in reverse order, so the second, different error is
        // expected.
        dates("31/12/2026", "01/09/2026");
        press(R.id.btnsubmit);
        assertEquals(main.getString(R.string.date_order_check), TestApp.toast());
    }

    private static String coa(String name, String type, double amount) {
        // The base amount equals Balance, and currency 1 carries a tenth of it; Revenue_Expense is
        // what splits the rows into revenue and expense.
        return rec("Balance", amount, "Balance_Base_Currency_Amt", amount, "Base_Currency_Identifier", 1,
                "Balance_Currency_1_Amt", amount / 10, "Foreign_Currency_Identifier_1", 2, "Balance_Currency_2_Amt", 0,
                "Foreign_Currency_Identifier_2", "", "Balance_Currency_3_Amt", 0, "GL_Account_Type_Identifier", 900,
                "GL_Account_Type_Parent_Identifier", 0, "GL_Account_Name", name, "Revenue_Expense", type,
                "Balance_Sheet_Main_Category", "Income", "Balance_Sheet_Category_Section", "Operating",
                "Balance_Sheet_Category_Sub_Section", "", "School_Bank_Account_Identifier", "",
                "Account_Visible_Indicator", 1, "School_Identifier", 1);
    }

    /** Revenue accounts are listed with their total; the expense rows stay apart. */
    @Test
    public void chartOfAccountBalancesShowRevenueTotal() throws Exception {
        TestApp.post("chart_of_accounts_summary", arr(coa("Tuition Fees", "Revenue", 1500), coa("Feeding Fees", "Revenue", 250.5),
                coa("Utilities", "Expense", 99)));
        // No dates or submit are needed, because this screen loads its data when it opens.
        statement(R.id.btnchartofaccounts, ChartOfAccountBalance.class);
        idle();
        assertEquals(2, ((LinearLayout) view(R.id.llayout)).getChildCount());
        // Only the two revenue accounts are summed: 1500 + 250.5 = 1,750.50. The 99 expense is
        // left out.
        assertEquals("Total Amount: 1,750.50", text(R.id.tvtotal));
    }

    private static String flow(String category, String field, double amount) {
        // row() fills the foreign amounts with 0 and the foreign currency ids and
        // School_Identifier with 1.
        return row("CashFlow_Foreign_Currency_1_Amount,CashFlow_Foreign_Currency_2_Amount,CashFlow_Foreign_Currency_3_Amount,"
                        + "Foreign_Currency_Identifier_1,Foreign_Currency_Identifier_2,Foreign_Currency_Identifier_3,School_Identifier",
                "CashFlow_Category", category, "CashFlow_Field", field, "CashFlow_BaseCurrency_Amount", amount,
                "Base_Currency_Identifier", 1);
    }

    /** Operating plus (negated) adjustments, minus investing, plus opening cash gives closing cash. */
    @Test
    public void cashFlowStatementComputesNetCash() throws Exception {
        TestApp.post("transaction/cashflow_statement", arr(flow("Operating Activities", "Fees received", 5000),
                flow("Operating Activities", "Salaries paid", -2000), flow("Adjustments for non-cash items", "Depreciation", 300),
                flow("Investing Activities", "Equipment", 1000), flow("Opening", "Cash And Cash Equivalent", 800)));
        submitStatement(R.id.btncashflowstatement, CashFlowStatementFragment.class, "01/09/2026", "31/12/2026");
        // Operating is 5000 - 2000 = 3000, and the 300 adjustment is subtracted: 3000 - 300 =
        // 2,700.00.
        assertEquals("2,700.00", text(R.id.tvnetcashoperate));
        // The 1000 spent on equipment is shown as an outflow.
        assertEquals("-1,000.00", text(R.id.tvnetcashinvest));
        // 2700 - 1000 = 1,700.00.
        assertEquals("1,700.00", text(R.id.tvnetincreasedecrease));
        assertEquals("800.00", text(R.id.tvcashbegin));
        // Closing cash is the net change plus the opening cash: 1700 + 800 = 2,500.00.
        assertEquals("2,500.00", text(R.id.tvnetcash));
    }

    /** The statement for the term, submitted and answered (revenue 2,000.00, expense 1,500.50). */
    private void profitAndLoss() throws Exception {
        // The answer is one JSON object rather than an array. Its expense items add up to its
        // total, 1000.5 + 500 = 1500.5.
        TestApp.post("transaction/PnL_statement", "{\"total_revenue\":2000,\"total_expense\":1500.5,\"School_Identifier\":1,"
                + "\"revenue_items\":[{\"item_name\":\"Tuition\",\"amount\":2000,\"School_Invoice_Item_Identifier\":1,"
                + "\"Inventory_Item_Identifier\":\"\"}],\"expense_items\":[{\"item_name\":\"Utilities\",\"amount\":1000.5,"
                + "\"GL_Account_Type_Identifier\":101},{\"item_name\":\"Salaries\",\"amount\":500,\"GL_Account_Type_Identifier\":103}]}");
        // This screen has its own ids: etstart_date, etend_date and btnSubmit.
        statement(R.id.btnprofitlossstatement, ProfitAndLossFragment.class);
        ((EditText) view(R.id.etstart_date)).setText("01/09/2026");
        ((EditText) view(R.id.etend_date)).setText("31/12/2026");
        press(R.id.btnSubmit);
        idle();
    }

    /** "Add item" › ProfitAndLossAddRow: a revenue line added with its name and amount. */
    private void addRevenueLine(String name, String amount) {
        press(R.id.update_new_item);
        // The dialog fragment is added asynchronously, so the test waits for both the fragment and
        // its view.
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ProfitAndLossAddRow
                && main.getSupportFragmentManager().findFragmentByTag("dialog").getView() != null);
        View d = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).requireView();
        ((EditText) d.findViewById(R.id.etitemname)).setText(name);
        ((EditText) d.findViewById(R.id.etamount)).setText(amount);
        d.findViewById(R.id.btnsubmit).performClick();
        idle();
    }

    /** Export: the e-mailed statement's net cash from operating activities is the one shown, adjustments included. */
    @Test
    public void cashFlowExportCarriesTheShownNetOperatingCash() throws Exception {
        TestApp.post("transaction/cashflow_statement", arr(flow("Operating Activities", "Fees received", 5000),
                flow("Adjustments for non-cash items", "Depreciation", 300)));
        submitStatement(R.id.btncashflowstatement, CashFlowStatementFragment.class, "01/09/2026", "31/12/2026");
        // Same rule as in the net cash test: 5000 - 300 = 4,700.00.
        assertEquals("4,700.00", text(R.id.tvnetcashoperate));
        press(R.id.btnexport);
        // The export dialog is submitted without ticking anything, unlike exportDetailReport.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("utility/export_data").size() == 1);
        double net = 0;
        for (com.google.gson.JsonElement e : TestApp.last("utility/export_data").getAsJsonArray("Items")) {
            com.google.gson.JsonObject line = e.getAsJsonObject();
            if (line.has("Category") && "Net Cash from Operating activities".equals(line.get("Category").getAsString())) {
                // The label is removed so that the first remaining entry is the amount; net stays
                // 0 if no line matches, which fails the assertion.
                line.remove("Category");
                net = line.entrySet().iterator().next().getValue().getAsDouble();
            }
        }
        assertEquals(4700.0, net, 0.001);
    }

    /** Revenue and expense items are listed with their totals; the difference is the net profit. */
    @Test
    public void profitAndLossShowsNetProfit() throws Exception {
        profitAndLoss();
        assertEquals("2,000.00", text(R.id.tvtotalrevenueamount));
        assertEquals("1,500.50", text(R.id.tvtotalexpenseamount));
        assertEquals("Net Profit", text(R.id.tvnetpnl));
        // 2000 - 1500.5 = 499.50; the label reads Net Profit because the result is positive.
        assertEquals("499.50", text(R.id.tvnetamount));
    }

    /** Two lines added by hand each count once in the revenue total and the net profit. */
    @Test
    public void addedRevenueLinesCountOnce() throws Exception {
        profitAndLoss();
        addRevenueLine("Donations", "100");
        addRevenueLine("Book sales", "50");
        // 2000 + 100 + 50 = 2,150.00.
        assertEquals("2,150.00", text(R.id.tvtotalrevenueamount));
        // 2150 - 1500.5 = 649.50.
        assertEquals("649.50", text(R.id.tvnetamount));
    }

    /** Lines added by hand and removed one after the other leave the fetched revenue total. */
    @Test
    public void addedRevenueLinesCanBeRemoved() throws Exception {
        profitAndLoss();
        addRevenueLine("Donations", "100");
        addRevenueLine("Book sales", "50");
        LinearLayout lines = view(R.id.other_revenue_table_content);
        lines.getChildAt(0).findViewById(R.id.revenueRemoveItem).performClick();
        // The first removal shifts the other added line into position 0, so the same index is
        // clicked twice.
        lines.getChildAt(0).findViewById(R.id.revenueRemoveItem).performClick();
        assertEquals(1, lines.getChildCount());
        assertEquals("2,000.00", text(R.id.tvtotalrevenueamount));
        // With both added lines gone, the totals return to 2,000.00 and 2000 - 1500.5 = 499.50.
        assertEquals("499.50", text(R.id.tvnetamount));
    }
}
