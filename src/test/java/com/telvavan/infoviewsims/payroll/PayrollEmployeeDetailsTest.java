/*
 * Tests the employee payroll details form and its review-and-edit path. fill sets the employee by
 * a "Last, First" label, plus the employee type, salary type, identifiers, base salary and
 * round-off. Tests either read the last record stored at PATH, or check a refusal toast and that
 * PATH stays empty. One test seeds an addition so the benefits list has a row, and checks the
 * amount saved for it. Another creates details with makeDetails and edits them through the review
 * dialog.
 */
package com.telvavan.infoviewsims.payroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;

import com.telvavan.infoviewsims.dialog.ReviewPayrollEmployeeDialog;
import com.telvavan.infoviewsims.fragment.payroll.UpdatePayrollEmployeeDetails;

import org.junit.Test;

/** Set up an employee's payroll details; review and edit them. */
public class PayrollEmployeeDetailsTest extends PayrollTestBase {

    private static final String PATH = "payroll/employee_detail";

    /**
     * The employee is chosen by last name, a comma, then first name. Callers change single fields
     * after calling fill.
     */
    private static void fill(View root, String employee) {
        type(root, R.id.spemployee, employee);
        type(root, R.id.spemployeetype, "PAYE");
        type(root, R.id.spsalarytype, "Monthly");
        type(root, R.id.edtssn, "SSN-1");
        type(root, R.id.edttaxid, "TAX-1");
        type(root, R.id.edtretireacc, "RET-1");
        type(root, R.id.edtbasesalary, "3000");
        type(root, R.id.edtroundoff, "0");
    }

    @Test
    public void detailsAreStoredForTheChosenEmployee() {
        View root = openPayroll(R.id.btnpayrollemployeedetails).getView();
        fill(root, "Mensah, Ama");
        clickAndAwaitRecords(root.findViewById(R.id.btnsubmit), PATH, 0);
        JsonObject r = TestApp.last(PATH);
        // Choosing "Mensah, Ama" stores staff identifier 1, with the last name in its own field.
        assertEquals("1", r.get("Staff_Identifier").getAsString());
        assertEquals("3000", r.get("Base_Monthly_Salary").getAsString());
        assertEquals("PAYE", r.get("PAYE_Withholder").getAsString());
        assertEquals("Mensah", r.get("Staff_Last_Name").getAsString());
    }

    @Test
    public void unknownEmployeeOrMissingSalaryIsRefused() {
        View root = openPayroll(R.id.btnpayrollemployeedetails).getView();
        // A name that matches no employee is refused; the toast contains the "or" string.
        fill(root, "Nobody, Here");
        root.findViewById(R.id.btnsubmit).performClick();
        assertTrue(TestApp.toast(), TestApp.toast().contains(main.getString(R.string.or)));
        fill(root, "Mensah, Ama");
        // A blank base salary is refused as well, with its own toast.
        type(root, R.id.edtbasesalary, "");
        root.findViewById(R.id.btnsubmit).performClick();
        assertTrue(TestApp.toast(), TestApp.toast().contains(main.getString(R.string.base_salary)));
        TestApp.waitUntil(() -> true);
        // Neither refused submit stored a record.
        assertEquals(0, records(PATH).size());
    }

    @Test
    public void decimalRoundOffIsRefusedWithAMessage() {
        View root = openPayroll(R.id.btnpayrollemployeedetails).getView();
        fill(root, "Mensah, Ama");
        // The round-off value must be a whole number; 1.5 is refused with this message.
        type(root, R.id.edtroundoff, "1.5");
        root.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.enter) + " Net Salary Round Off Value", TestApp.toast());
        TestApp.waitUntil(() -> true);
        assertEquals(0, records(PATH).size());
    }

    @Test
    public void amountBegunWithADecimalPointIsTypedOn() throws Exception {
        // Seeds one addition, so the benefits list on the details form shows exactly one row.
        TestApp.post("payroll/payroll_deduction_addition_list_scale", "{\"School_Identifier\":1,\"Payroll_Attribute\":\"Transport\","
                + "\"Payroll_Attribute_Value\":\"300\",\"Percentage_Rate\":\"\",\"Payroll_Addition_Deduction\":\"Addition\","
                + "\"Payroll_Attribute_Priority\":\"1\",\"Payroll_Attribute_Sub_Priority\":\"1\",\"Deduction_Addition_Is_Taxable\":\"1\"}");
        View root = openPayroll(R.id.btnpayrollemployeedetails).getView();
        android.widget.LinearLayout rows = root.findViewById(R.id.llayoutbenefits);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        fill(root, "Mensah, Ama");
        // The row is checked before its amount is typed.
        rows.getChildAt(0).findViewById(R.id.checkbox).performClick();
        // A lone "." is typed first, then ".5", which is saved as 0.5.
        type(rows.getChildAt(0), R.id.edtamount, ".");
        type(rows.getChildAt(0), R.id.edtamount, ".5");
        // The benefit amount goes to its own path, not PATH, so the wait and the check use that
        // path.
        clickAndAwaitRecords(root.findViewById(R.id.btnsubmit), "school_employee_addition_deduction", 0);
        assertEquals(0.5, TestApp.last("school_employee_addition_deduction").get("Amount").getAsDouble(), 1e-9);
    }

    @Test
    public void reviewedDetailsAreEditedThroughTheDetailDialog() throws Exception {
        makeDetails("Mensah, Ama", "3000");
        View root = openPayroll(R.id.btnreviewpayrollemployeedetails).getView();
        root.findViewById(R.id.btnsubmit).performClick();
        android.widget.LinearLayout rows = root.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ReviewPayrollEmployeeDialog);
        ((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog"))
                .getDialog().findViewById(R.id.btneditgrade).performClick();
        TestApp.waitUntil(() -> current() instanceof UpdatePayrollEmployeeDetails && current().getView() != null);
        TestApp.awaitNoLoadingDialog();
        View edit = current().getView();
        assertEquals("Monthly", ((android.widget.TextView) edit.findViewById(R.id.spsalarytype)).getText().toString());
        type(edit, R.id.edtbasesalary, "3200");
        edit.findViewById(R.id.btnsubmit).performClick();
        // The base salary is updated in place from 3000 to 3200, and no second record is added.
        TestApp.waitUntil(() -> "3200".equals(records(PATH).get(0).getAsJsonObject().get("Base_Monthly_Salary").getAsString()));
        assertEquals(1, records(PATH).size());
    }
}
