/*
 * Checks the payroll summary reports of a seeded period and their row dialogs. seedPeriod posts
 * two payrolls through postPayroll, and the payment and addition/deduction report tests reuse it.
 * The tests open either the summary or the NNS summary, pick the period, and wait for rows. They
 * then compare the totals, one row's net salary, the chart's visibility, and the row dialog's
 * content. text reads a TextView's text and is shared with PayrollAdditionDeductionReportTest.
 */
package com.telvavan.infoviewsims.payroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.dialog.PayrollSummaryReportDialog;

import org.junit.Test;

/** The payroll summary report of a pay period, and a row's detail dialog. */
public class PayrollSummaryReportTest extends PayrollTestBase {

    /** One pay period with two payrolls, as Employee Payroll posts them. */
    static void seedPeriod() {
        // Staff 1: gross 3000, taxable 3000, tax 500, net 3000 − 500 = 2500.
        postPayroll("\"Staff_Identifier\":1,\"Amount\":3000,\"Payroll_Total_Gross_Amount\":3000,\"Taxable_Gross_Salary\":3000,"
                + "\"Total_Tax_Payable\":500,\"Payroll_Total_Net_Amount\":2500", "");
        // Teacher 1: gross 1500.50, net 1300, with no tax fields. The period's total gross is 3000
        // + 1500.50 = 4500.50.
        postPayroll("\"Teacher_Identifier\":1,\"Amount\":1500.50,\"Payroll_Total_Gross_Amount\":1500.50,\"Payroll_Total_Net_Amount\":1300", "");
    }

    @Test
    public void periodShowsRowsTotalGrossChartAndRowDetail() throws Exception {
        seedPeriod();
        Fragment f = openPayroll(R.id.btnpayrollsummaryreport);
        View root = f.getView();
        pick(root, R.id.sppayrollperiod, "1. 01 Nov 2026 - 30 Nov 2026");
        LinearLayout rows = root.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        // The summary shows the total with grouping and two decimals, after a label, hence
        // endsWith.
        assertTrue(text(root, R.id.tvtotalgross), text(root, R.id.tvtotalgross).endsWith("4,500.50"));
        // One transaction per seeded payroll, so two.
        assertTrue(text(root, R.id.tvtotaltrans), text(root, R.id.tvtotaltrans).endsWith(": 2"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.barchart).getVisibility());

        rows.getChildAt(0).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof PayrollSummaryReportDialog);
        // The row's detail is read from the dialog's static map, which holds the clicked row's
        // fields.
        assertTrue(PayrollSummaryReportDialog.map.get("Employee_Full_Name").length() > 0);
    }

    /** The external (NNS) summary of the same period; net salary is taxable gross less tax. */
    @Test
    public void externalSummaryShowsRowsTotalAndNetSalary() throws Exception {
        seedPeriod();
        View root = openPayroll(R.id.btnpayrollsummaryreportnns).getView();
        pick(root, R.id.sppayrollperiod, "1. 01 Nov 2026 - 30 Nov 2026");
        LinearLayout rows = root.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        // The NNS summary shows the same 4500.50 total as "4500.5": no grouping and no trailing
        // zero.
        assertTrue(text(root, R.id.tvtotalgross), text(root, R.id.tvtotalgross).endsWith(": 4500.5"));
        View ama = "Ama Mensah".equals(text(rows.getChildAt(0), R.id.tvname)) ? rows.getChildAt(0) : rows.getChildAt(1);
        // Taxable gross 3000 less tax 500 gives 2500, shown as "2,500". Rows are matched by name
        // because their order is not fixed.
        assertEquals("2,500", text(ama, R.id.tvnetsalary));
        assertEquals(View.VISIBLE, root.findViewById(R.id.barchart).getVisibility());
    }

    /** An external summary row's detail lists the payroll's deductions. */
    @Test
    public void externalSummaryRowDetailShowsDeductions() throws Exception {
        // A single payroll, not seedPeriod: 3000 gross, 500 tax and 165 other deductions give 3000
        // − 500 − 165 = 2335 net.
        postPayroll("\"Staff_Identifier\":1,\"Amount\":3000,\"Basic_Salary\":3000,\"Taxable_Allowance\":0,\"Payroll_Total_Gross_Amount\":3000,"
                + "\"Tax_Relief\":0,\"Taxable_Gross_Salary\":3000,\"Total_Tax_Payable\":500,\"Non_Tax_Allowance\":0,"
                + "\"Total_Deductions_noIncomeTax\":165,\"Net_Income\":2335,\"Payroll_Total_Net_Amount\":2335", "");
        View root = openPayroll(R.id.btnpayrollsummaryreportnns).getView();
        pick(root, R.id.sppayrollperiod, "1. 01 Nov 2026 - 30 Nov 2026");
        LinearLayout rows = root.findViewById(R.id.llayout);
        // One row, since only this payroll is in the period.
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof PayrollSummaryReportDialog);
        LinearLayout summary = ((PayrollSummaryReportDialog) main.getSupportFragmentManager().findFragmentByTag("dialog"))
                .getDialog().findViewById(R.id.llitemsrevenue);
        // Joins each item's label and value, ending each item with '|'. That way the check must
        // match a whole item, so a longer value such as 1650 would not pass.
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < summary.getChildCount(); i++) {
            shown.append(text(summary.getChildAt(i), R.id.tv1)).append(text(summary.getChildAt(i), R.id.tvinfo)).append('|');
        }
        assertTrue(shown.toString(), shown.toString().contains(main.getString(R.string.deductions) + ": 165|"));
    }

    /**
     * Casts the found view to TextView, so id must name a TextView inside root.
     */
    static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }
}
