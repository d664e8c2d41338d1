/*
 * Checks bulk payroll for employees picked together: running it posts one payroll bill per
 * employee and moves on to the period's summary report; an employee with no attendance is counted
 * absent on every weekday of the range; and an end date before the start date is refused. Helpers
 * from the shared payroll base define attributes, assign them, and open the bulk screen with a
 * date range.
 */
package com.telvavan.infoviewsims.payroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.payroll.PayrollSummaryReport_NNS;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Run payroll for the employees picked in SelectMultipleEmployees, as bills the stand-in calculates. */
public class BulkEmployeePayrollTest extends PayrollTestBase {

    @Test
    public void pickedEmployeesArePayrolledAsBillsAndSummarised() throws Exception {
        // One flat addition of 250, given to a single employee, so only that employee's net
        // differs from their base salary.
        defineAttributes(new String[]{"Transport", "Addition", "Amount", "250", "1"});
        giveAttributes("Kofi", "Transport");
        openWithEmployees("01/12/2026", "31/12/2026");
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the choice dialog starts the bulk run.
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the screen goes on to the period's summary report (the admin's is the external one)
        TestApp.waitUntil(() -> current() instanceof PayrollSummaryReport_NNS && current().getView() != null);
        View summary = current().getView();
        TestApp.pick(summary, R.id.sppayrollperiod, 0, "1. 01 Dec 2026 - 31 Dec 2026");
        LinearLayout rows = summary.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        // Total gross 8855.5 is the two nets added: 3730.00 for the employee with the 250 addition
        // plus 5125.50 for the other.
        assertTrue(TestApp.text(summary, R.id.tvtotalgross), TestApp.text(summary, R.id.tvtotalgross).endsWith(": 8855.5"));
        assertEquals("3730.00", TestApp.record("payroll/transacted_emplyee_payroll", "Teacher_Identifier", 1).get("Payroll_Total_Net_Amount").getAsString());
        JsonObject ama = TestApp.record("payroll/transacted_emplyee_payroll", "Staff_Identifier", 1);
        assertEquals("Payroll Bill", ama.get("Trasaction_Type").getAsString());
        assertEquals("5125.50", ama.get("Payroll_Total_Net_Amount").getAsString());
        assertEquals(2, ama.get("School_Bank_Account_Identifier").getAsInt());
    }

    /** No attendance in the range: the charge page lists the picked employee, absent on every weekday. */
    @Test
    public void pickedEmployeeWithoutAttendanceIsAbsentEveryWeekday() {
        makeDetails("Owusu, Kofi", "3480.00");
        View root = openPayroll(R.id.btnbulkemployeepayroll).getView();
        root.findViewById(R.id.btnemployee).performClick();
        pickAllEmployees();
        root.findViewById(R.id.imgnext).performClick();
        type(root, R.id.etstartdate, "01/12/2026");
        type(root, R.id.etenddate, "11/12/2026");
        root.findViewById(R.id.btnaddcharge).performClick();
        LinearLayout rows = root.findViewById(R.id.llcharge);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        // The eleven-day range holds nine weekdays; with no attendance, all nine count as absent.
        assertEquals("9", TestApp.text(root, R.id.tvdays));
        assertEquals("Kofi Owusu", TestApp.text(rows.getChildAt(0), R.id.tvname));
        assertEquals("9", TestApp.text(rows.getChildAt(0), R.id.tvabsent));
    }

    @Test
    public void endBeforeStartIsRefused() {
        openWithEmployees("30/11/2026", "01/11/2026");
        assertEquals(main.getString(R.string.dateerror), TestApp.toast());
        // A refused range must leave no mass_payroll record.
        assertEquals(0, records("mass_payroll").size());
    }
}
