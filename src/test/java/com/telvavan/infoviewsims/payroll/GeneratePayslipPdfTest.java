/*
 * Drives the payslip flow from start to finish. openPeriod bills November 2026 for two employees,
 * confirms, and waits for the summary report. It then opens the payslip screen and picks that
 * period until both rows are drawn. generate checks each row, types a signatory and submits, then
 * waits for the generate request's records and for both rows' link icons. Every test runs
 * openPeriod then generate in that order. Each test then checks one place the generated links
 * appear: the send request, the summary report's row dialog, or the My payslip list.
 */
package com.telvavan.infoviewsims.payroll;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.dialog.PayrollSummaryReportDialog;
import com.telvavan.infoviewsims.fragment.payroll.PayrollSummaryReport_NNS;

import org.junit.Test;

/** Generate the payslips of a pay period for the checked employees, then send them. */
public class GeneratePayslipPdfTest extends PayrollTestBase {

    /** November 2026 billed for Kofi Owusu and Ama Mensah (Bulk Employee Payroll), then Generate Payslip PDF for it. */
    private View openPeriod() {
        openWithEmployees("01/11/2026", "30/11/2026");
        TestApp.confirm();
        // the bills made, the screen goes on to the period's summary report
        TestApp.waitUntil(() -> current() instanceof PayrollSummaryReport_NNS && current().getView() != null);
        View root = openPayroll(R.id.btngeneratepayslippdf).getView();
        // The period is chosen by its exact label text, so that text must match what the picker
        // lists for 01/11/2026–30/11/2026.
        pick(root, R.id.sppayrollperiod, "1. 01 Nov 2026 - 30 Nov 2026");
        LinearLayout rows = root.findViewById(R.id.llayout);
        // The period lists one row per billed employee; callers index rows 0 and 1, so the count
        // must reach two before returning.
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        return root;
    }

    /**
     * Clicks each row's select control once. The tests call it only on unchecked rows: first on
     * the freshly loaded period, then after generate's reload has cleared the checks.
     */
    private static void checkAll(LinearLayout rows) {
        for (int i = 0; i < rows.getChildCount(); i++) rows.getChildAt(i).findViewById(R.id.tbselect).performClick();
    }

    /** The period's payslips generated for both employees; the period reloads with each payslip's link. */
    private void generate(View root, LinearLayout rows) {
        checkAll(rows);
        type(root, R.id.spauthorisedsignature, "Ama Mensah");
        // Submits and waits until the generate request has been recorded under its path.
        clickAndAwaitRecords(root.findViewById(R.id.btngeneratelink), "payroll/generate_pay_slip", 0);
        // The request alone is not enough: the rows are rebuilt after it, and only the rebuilt
        // rows show the link icon.
        TestApp.waitUntil(() -> rows.getChildCount() == 2 && rows.getChildAt(0).findViewById(R.id.imglink).getVisibility() == View.VISIBLE
                && rows.getChildAt(1).findViewById(R.id.imglink).getVisibility() == View.VISIBLE);
    }

    @Test
    public void generatedPayslipsAreSent() {
        View root = openPeriod();
        LinearLayout rows = root.findViewById(R.id.llayout);
        generate(root, rows);
        // the reload unchecks them: nothing checked is not sent
        root.findViewById(R.id.btnsendpayslip).performClick();
        // With no row checked, the screen shows this toast instead of sending a request.
        assertEquals(main.getString(R.string.one_record), TestApp.toast());
        checkAll(rows);
        clickAndAwaitRecords(root.findViewById(R.id.btnsendpayslip), "payroll/send_pay_slip", 0);
        // The last send request carries an Items array with one entry per checked row, so two rows
        // give two items.
        JsonArray items = TestApp.last("payroll/send_pay_slip").getAsJsonArray("Items");
        assertEquals(2, items.size());
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            // Each item names its employee under either a staff or a teacher key. Both seeded
            // employees have identifier 1, so the key name, not the value, tells them apart.
            String employee = item.has("Staff_Identifier") ? "Staff_Identifier" : "Teacher_Identifier";
            // Each item's ledger identifier must equal the one on that employee's transacted
            // payroll record.
            assertEquals(TestApp.record("payroll/transacted_emplyee_payroll", employee, 1).get("General_Ledger_Identifier").getAsString(),
                    item.get("General_Ledger_Identifier").getAsString());
        }
    }

    /** A generated payslip opens from its row's dialog on the period's summary report. */
    @Test
    public void generatedPayslipIsPreviewedFromTheSummaryReport() throws Exception {
        View root = openPeriod();
        generate(root, root.findViewById(R.id.llayout));
        View summary = openPayroll(R.id.btnpayrollsummaryreport).getView();
        pick(summary, R.id.sppayrollperiod, "1. 01 Nov 2026 - 30 Nov 2026");
        LinearLayout rows = summary.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        // Opens the first row's detail dialog; which employee it is does not matter, since the
        // expected link is looked up from the dialog's own ledger identifier.
        rows.getChildAt(0).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof PayrollSummaryReportDialog);
        View dialog = main.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        // The preview link stays hidden until the dialog has its data, so it is clicked only once
        // visible.
        TestApp.waitUntil(() -> dialog.findViewById(R.id.tvpreviewlink).getVisibility() == View.VISIBLE);
        dialog.findViewById(R.id.tvpreviewlink).performClick();
        // Clicking the link starts an activity; its data string is the payslip URL that was
        // opened.
        String link = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity().getDataString();
        assertEquals(TestApp.record("payroll/transacted_emplyee_payroll", "General_Ledger_Identifier",
                PayrollSummaryReportDialog.map.get("General_Ledger_Identifier")).get("Url").getAsString(), link);
        // The opened link must also resolve to a PDF, not just match the stored Url.
        TestApp.assertPdf(link);
    }

    /** The logged-in employee's (Ama Mensah's) generated payslip is listed under Settings › My payslip, its link a PDF. */
    @Test
    public void generatedPayslipIsListedInMyPayslip() throws Exception {
        View root = openPeriod();
        generate(root, root.findViewById(R.id.llayout));
        TestApp.openDrawerRow(main, main.getString(R.string.sims_dashboard_settings));
        TestApp.waitUntil(() -> current() instanceof com.telvavan.infoviewsims.fragment.settings.SettingsFragment);
        current().getView().findViewById(R.id.mypayslip).performClick();
        TestApp.waitUntil(() -> current() instanceof com.telvavan.infoviewsims.fragment.settings.MyPayslip && current().getView() != null);
        View mine = current().getView();
        // The payslip list stays empty until submit is clicked.
        mine.findViewById(R.id.btnsubmit).performClick();
        LinearLayout rows = mine.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        // The count is read only after loading ends, so a row added late would still be counted.
        TestApp.awaitNoLoadingDialog();
        // Only the logged-in employee's payslip is listed, not the other employee's, even though
        // both were generated.
        assertEquals(1, rows.getChildCount());
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.imglink).getVisibility());
        rows.getChildAt(0).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof PayrollSummaryReportDialog);
        // The logged-in employee is the staff record with identifier 1; its Url must be the
        // dialog's Payslip_Url.
        assertEquals(TestApp.record("payroll/transacted_emplyee_payroll", "Staff_Identifier", 1).get("Url").getAsString(),
                PayrollSummaryReportDialog.map.get("Payslip_Url"));
        TestApp.assertPdf(PayrollSummaryReportDialog.map.get("Payslip_Url"));
    }
}
