/*
 * Tests the addition/deduction report screen against the period that
 * PayrollSummaryReportTest.seedPeriod posts. open seeds that period, opens the screen, types the
 * report name and the period label, and submits. The tests check the Payroll Summary table, the
 * refusal to export after switching reports, and the refusals for an unset tier and a name that is
 * not a report.
 */
package com.telvavan.infoviewsims.payroll;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;

import org.junit.Test;

/** The payroll reports of a pay period (Payroll Summary, statutory tiers). */
public class PayrollAdditionDeductionReportTest extends PayrollTestBase {

    /**
     * Submits straight away and returns the screen. Callers either wait for the drawn result or
     * read the toast the submit produced.
     */
    private View open(String report) throws Exception {
        PayrollSummaryReportTest.seedPeriod();
        View root = openPayroll(R.id.btnpayrolladditiondeductionreport).getView();
        type(root, R.id.spadditiondeduction, report);
        type(root, R.id.sppayrollperiod, "1. 01 Nov 2026 - 30 Nov 2026");
        root.findViewById(R.id.btnsubmit).performClick();
        return root;
    }

    @Test
    public void payrollSummaryListsThePeriodsBills() throws Exception {
        View root = open("Payroll Summary");
        TestApp.waitUntil(() -> root.findViewById(R.id.hsvsummarynns).getVisibility() == View.VISIBLE);
        LinearLayout nns = root.findViewById(R.id.llayoutnns);
        assertEquals(2, nns.getChildCount());
        // Row order is not fixed, so Ama Mensah's row is found by name.
        View ama = "Ama Mensah".equals(PayrollSummaryReportTest.text(nns.getChildAt(0), R.id.tvname)) ? nns.getChildAt(0) : nns.getChildAt(1);
        assertEquals("Ama Mensah", PayrollSummaryReportTest.text(ama, R.id.tvname));
        // From the seeded staff payroll: gross 3000 appears with no grouping separator, while net
        // 3000 − 500 tax = 2500 appears as "2,500".
        assertEquals("3000", PayrollSummaryReportTest.text(ama, R.id.tvgrosssalary));
        assertEquals("2,500", PayrollSummaryReportTest.text(ama, R.id.tvnetsalary));
    }

    /** Another report chosen after the summary is drawn: Export sends nothing until it is submitted. */
    @Test
    public void exportAfterChoosingAnotherReportIsRefused() throws Exception {
        View root = open("Payroll Summary");
        TestApp.waitUntil(() -> root.findViewById(R.id.hsvsummarynns).getVisibility() == View.VISIBLE);
        // Switching to Tier 1 leaves the Payroll Summary drawn but not resubmitted.
        pick(root, R.id.spadditiondeduction, "Tier 1");
        root.findViewById(R.id.btnexport).performClick();
        assertEquals(main.getString(R.string.fail_export), TestApp.toast());
    }

    @Test
    public void reportWithoutSetupOrChoiceIsRefused() throws Exception {
        // Tier 2 has no setup, so submitting it gives this literal message.
        open("Tier 2");
        assertEquals("Sorry, Cannot export tier 2 report. Please contact admin for setup.", TestApp.toast());
        View root = current().getView();
        // "Bonus list" is not one of the listed reports; submitting it is refused with the
        // attribute prompt.
        type(root, R.id.spadditiondeduction, "Bonus list");
        root.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.select_payroll_attribute), TestApp.toast());
    }
}
