/*
 * Runs single-employee payroll from calculation through posting, review, summary and payment, and
 * also checks refusals and how the form behaves between employees. Helpers define attributes and a
 * tax scale, assign them, create payroll details, and open Employee Payroll for a chosen employee
 * and date range. The main test works out the expected net in plain arithmetic, then follows the
 * posted bill through the review, summary and payment screens. Other tests cover the order of the
 * validation checks, the form reset after posting, rows not being carried from one employee to the
 * next, and attendance counts built from time-in and time-out records made on the attendance
 * screen.
 */
package com.telvavan.infoviewsims.payroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;

import org.junit.Test;

/** Run payroll for one employee: the stand-in calculates, the result is posted as a payroll bill. */
public class EmployeePayrollTest extends PayrollTestBase {

    /** Kofi Owusu's December 2026 payroll form, with additions/deductions and a tax scale made on their screens. */
    private View openForKofi() throws Exception {
        // Defines a flat 250 Transport addition, a 5.5 percent SSNIT deduction, and an Income Tax
        // row with scale values that the expected tax below relies on.
        defineAttributes(new String[]{"Transport", "Addition", "Amount", "250", "1"},
                new String[]{"SSNIT", "Deduction", "Percentage", "5.5", "1"},
                new String[]{"Income Tax", "Deduction", "Amount", "0", "0", "0", "1000", "0", "1000", "100000", "10"});
        // Only Transport and SSNIT are assigned, yet income tax still enters the calculation, as
        // the expected net shows.
        giveAttributes("Kofi", "Transport", "SSNIT");
        return openForm();
    }

    /** Kofi Owusu's payroll details made on their screen, then Employee Payroll for him for December 2026. */
    private View openForm() {
        makeDetails("Owusu, Kofi", "3480.00");
        return employeePayroll("Owusu, Kofi", "3480.00", "01/12/2026", "31/12/2026");
    }

    @Test
    public void calculatedPayrollIsReviewedSummarisedAndPaid() throws Exception {
        View root = openForKofi();
        root.findViewById(R.id.btncalulate).performClick();
        // SSNIT (5.5% of basic) is relief; income tax is 10% of the taxable gross above 1000
        double basic = 3480, ssnit = basic * 0.055, taxable = basic + 250 - ssnit, tax = (taxable - 1000) * 0.10;
        // Worked through: SSNIT 191.40, taxable 3480 + 250 - 191.40 = 3538.60, tax (3538.60 -
        // 1000) x 0.10 = 253.86, net 3730 - 191.40 - 253.86 = 3284.74.
        String net = String.format(java.util.Locale.US, "%.2f", basic + 250 - ssnit - tax);
        // The calculation finishes asynchronously, so the net is awaited, and only the suffix is
        // matched, which ignores the label in front of it.
        TestApp.waitUntil(() -> text(root, R.id.tvnetsalary).endsWith("GHS " + net));
        assertTrue(text(root, R.id.tvpayabletax).endsWith(String.format(java.util.Locale.US, "GHS %.2f", tax)));
        // the gross and benefit totals are those of the rows the calculation filled
        assertEquals("Total Gross: GHS " + (basic + 250), text(root, R.id.tvtotalgross));
        assertEquals("Total Benefits: GHS " + 250.0, text(root, R.id.tvtotalbenefits));
        android.widget.AutoCompleteTextView bank = root.findViewById(R.id.spnbankaccount);
        // Picks the first bank account entry before saving.
        bank.setText(String.valueOf(bank.getAdapter().getItem(0)));
        root.findViewById(R.id.btnsave).performClick();
        // Save asks for confirmation, and the bill is posted only after it is given.
        TestApp.confirm();
        String path = "payroll/transacted_emplyee_payroll";
        TestApp.waitUntil(() -> records(path).size() > 0);
        JsonObject r = TestApp.last(path);
        assertEquals(1, r.get("Teacher_Identifier").getAsInt());
        assertEquals("Payroll Bill", r.get("Trasaction_Type").getAsString());
        assertEquals(basic + 250, r.get("Payroll_Total_Gross_Amount").getAsDouble(), 1e-9);

        View review = openPayroll(R.id.btnreviewemployeepayroll).getView();
        pick(review, R.id.spemployee, "Owusu, Kofi");
        // The review and summary screens list numbered periods, while the payment screen lists the
        // bare range.
        TestApp.pick(review, R.id.sppayrollperiod, 0, "1. 01 Dec 2026 - 31 Dec 2026");
        TestApp.waitUntil(() -> text(review, R.id.tvnetsalary).endsWith(net));
        // SSNIT is the first row of the deductions list in the review.
        assertEquals("SSNIT", text(((LinearLayout) review.findViewById(R.id.llayout2)).getChildAt(0), R.id.tvname));

        View summary = openPayroll(R.id.btnpayrollsummaryreport).getView();
        TestApp.pick(summary, R.id.sppayrollperiod, 0, "1. 01 Dec 2026 - 31 Dec 2026");
        LinearLayout rows = summary.findViewById(R.id.llayout);
        // Only one employee was payrolled, so the summary has exactly one row.
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        assertEquals("Kofi Owusu", text(rows.getChildAt(0), R.id.tvname));
        assertEquals(net, text(rows.getChildAt(0), R.id.tvnetsalary));

        View payment = openPayroll(R.id.btnpayrollpayment).getView();
        TestApp.pick(payment, R.id.sppayrollperiod, 0, "01 Dec 2026 - 31 Dec 2026");
        LinearLayout unpaid = payment.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> unpaid.getChildCount() == 1);
        type(payment, R.id.spmodeofpayment, "Cash");
        type(payment, R.id.spbankaccount, "Cash Office");
        // Selecting the unpaid row marks it for payment; submit then posts a payroll_payment
        // record, and the summary status becomes Paid.
        unpaid.getChildAt(0).findViewById(R.id.tbselect).performClick();
        clickAndAwaitRecords(payment.findViewById(R.id.btnsubmit), "payroll_payment", 0);
        assertEquals("Paid", records("payroll/payroll_summary_report").get(0).getAsJsonObject().get("Payroll_Status").getAsString());
    }

    @Test
    public void noEmployeeOrSaveBeforeCalculatingOrBadDateIsRefused() {
        View root = openForm();
        // Save before any calculation is refused first.
        root.findViewById(R.id.btnsave).performClick();
        assertEquals(main.getString(R.string.cal_payroll_first), TestApp.toast());
        // An unparseable end date is caught when calculating, before the employee check runs.
        type(root, R.id.edtenddate, "31/02/2026x");
        root.findViewById(R.id.btncalulate).performClick();
        assertEquals(main.getString(R.string.datevaliderror), TestApp.toast());
        type(root, R.id.spemployee, "");
        root.findViewById(R.id.btncalulate).performClick();
        // With the employee cleared, the refusal text is the first entry of the employee string
        // array.
        assertEquals(main.getResources().getStringArray(R.array.employee)[0], TestApp.toast());
    }

    /** After a payroll is posted the form is reset; the same employee picked again brings back their base salary. */
    @Test
    public void employeePickedAgainAfterAPostHasTheirDetails() {
        View root = openForm();
        root.findViewById(R.id.btncalulate).performClick();
        // Save is tried only after the calculation reports success.
        TestApp.waitUntil(() -> "Payroll Calculated Successfully".equals(TestApp.toast()));
        android.widget.AutoCompleteTextView bank = root.findViewById(R.id.spnbankaccount);
        bank.setText(String.valueOf(bank.getAdapter().getItem(0)));
        root.findViewById(R.id.btnsave).performClick();
        TestApp.confirm();
        // Waits both for the posted bill and for the reset that empties the employee field.
        TestApp.waitUntil(() -> records("payroll/transacted_emplyee_payroll").size() > 0 && text(root, R.id.spemployee).isEmpty());
        pick(root, R.id.spemployee, "Owusu, Kofi");
        // Picking the employee again reloads the stored base salary into the reset form.
        assertEquals("3480.00", text(root, R.id.edtbasesalary));
    }

    /** Kofi's configured Transport row is not carried over to Ama, who has no additions or deductions of her own. */
    @Test
    public void nextEmployeeDoesNotGetThePreviousEmployeesRows() throws Exception {
        defineAttributes(new String[]{"Bonus", "Addition", "Amount", "100", "1"}, new String[]{"Transport", "Addition", "Amount", "250", "1"});
        giveAttributes("Kofi", "Transport");
        // The second employee gets payroll details but no attributes.
        makeDetails("Mensah, Ama", "5125.50");
        View root = openForm();
        LinearLayout additions = root.findViewById(R.id.llayout);
        // The first employee's form shows only the one assigned addition, not the unassigned
        // Bonus.
        TestApp.waitUntil(() -> additions.getChildCount() == 1 && "Transport".equals(text(additions.getChildAt(0), R.id.spdeductadd)));
        pick(root, R.id.spemployee, "Mensah, Ama");
        TestApp.waitUntil(() -> "5125.50".equals(text(root, R.id.edtbasesalary)));
        // The row count is checked only after the loading dialog closes, once the switch of
        // employee has finished.
        TestApp.awaitNoLoadingDialog();
        assertEquals(0, additions.getChildCount());
    }

    /** Kofi clocked in and out on 10 December 2026: his attendance for that day shows no absence. */
    @Test
    public void timeInAndOutOfADayCountNoAbsence() {
        // Index 0 records a time in and index 1 a time out, both for the same day.
        recordAttendance(0);
        recordAttendance(1);
        makeDetails("Owusu, Kofi", "3480.00");
        View root = employeePayroll("Owusu, Kofi", "3480.00", "10/12/2026", "10/12/2026");
        root.findViewById(R.id.btnattendance).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Two records on a single day give one day with no absence; each count is read through the
        // root view of its own field.
        TestApp.waitUntil(() -> "2".equals(text(dialog.findViewById(R.id.tvtotal).getRootView(), R.id.tvtotal)));
        assertEquals("1", text(dialog.findViewById(R.id.tvdays).getRootView(), R.id.tvdays));
        assertEquals("0", text(dialog.findViewById(R.id.tvabsent).getRootView(), R.id.tvabsent));
    }

    /** Record Staff/Teacher Attendance: Kofi Owusu's time in (0) or time out (1) at school on 10 December 2026. */
    private void recordAttendance(int value) {
        com.telvavan.infoviewsims.UserPreference pref = new com.telvavan.infoviewsims.UserPreference(main);
        // Waits until both the employee and teacher caches are non-empty before navigating to the
        // attendance screen.
        TestApp.waitUntil(() -> pref.getEmployeeCache().length() > 0 && pref.getTeacherCache().length() > 0);
        TestApp.openDrawerRow(main, main.getString(R.string.sims_dashboard_teacher_management));
        TestApp.waitUntil(() -> current().getView() != null && current().getView().findViewById(R.id.btnemployeeattendance) != null);
        current().getView().findViewById(R.id.btnemployeeattendance).performClick();
        View screen = TestApp.awaitScreen(main, com.telvavan.infoviewsims.fragment.teacher.RecordTeachersAttendance.class).getView();
        ((android.widget.EditText) screen.findViewById(R.id.etstartdate)).setText("10/12/2026");
        ((android.widget.RadioButton) screen.findViewById(R.id.rbschool)).setChecked(true);
        android.widget.AutoCompleteTextView employee = screen.findViewById(R.id.spteacher);
        // setText with filtering off does not fire the item click, so the listener is called by
        // hand with the matching position; pos stays 0 if nothing matches.
        employee.setText("Kofi Owusu", false);
        int pos = 0;
        for (int i = 0; i < employee.getAdapter().getCount(); i++) {
            if ("Kofi Owusu".equals(String.valueOf(employee.getAdapter().getItem(i)))) pos = i;
        }
        if (employee.getOnItemClickListener() != null) employee.getOnItemClickListener().onItemClick(null, employee, pos, pos);
        ((android.widget.RadioButton) ((android.widget.RadioGroup) screen.findViewById(R.id.segmented)).getChildAt(value)).setChecked(true);
        // Waits for the record count to grow past its current size, so a second call also waits
        // for its own new record.
        clickAndAwaitRecords(screen.findViewById(R.id.btnsubmit), "teacher/attendance", records("teacher/attendance").size());
    }

    /**
     * The same TextView reader as in the loan tests, kept local to this class.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
