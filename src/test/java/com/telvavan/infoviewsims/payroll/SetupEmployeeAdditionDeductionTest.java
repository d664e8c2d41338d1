/*
 * Exercises the employee additions and deductions screen. openAndPickAll posts one Transport
 * addition to the attribute list, opens the screen from the payroll hub, ticks every employee in
 * the picker and waits for the two employee rows. One test ticks a box and checks the stored
 * assignment; the other saves with nothing ticked and expects a refusal.
 */
package com.telvavan.infoviewsims.payroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;

import org.junit.Test;

/** Give additions/deductions to employees picked in SelectMultipleEmployees. */
public class SetupEmployeeAdditionDeductionTest extends PayrollTestBase {

    private View openAndPickAll() throws Exception {
        TestApp.post("payroll/payroll_deduction_addition_list_scale", "{\"School_Identifier\":1,\"Payroll_Attribute\":\"Transport\","
                + "\"Payroll_Attribute_Value\":\"200\",\"Percentage_Rate\":\"\",\"Payroll_Addition_Deduction\":\"Addition\","
                + "\"Payroll_Attribute_Priority\":\"1\",\"Payroll_Attribute_Sub_Priority\":\"1\",\"Deduction_Addition_Is_Taxable\":\"1\"}");
        View root = openPayroll(R.id.btnemployeeadditiondeduction).getView();
        root.findViewById(R.id.btnemployee).performClick();
        pickAllEmployees();
        LinearLayout rows = root.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        return root;
    }

    @Test
    public void checkedAdditionIsGivenToTheEmployee() throws Exception {
        View root = openAndPickAll();
        LinearLayout rows = root.findViewById(R.id.llayout);
        // The checkbox tagged chk0 in the first row is that employee's first attribute, here the
        // single Transport addition.
        rows.getChildAt(0).findViewWithTag("chk0").performClick();
        // Starting count 0, as in the base helpers, where the last argument is the record count
        // before the click.
        clickAndAwaitRecords(root.findViewById(R.id.btnsave), "school_employee_addition_deduction", 0);
        assertEquals(1, records("school_employee_addition_deduction").size());
        JsonObject r = TestApp.last("school_employee_addition_deduction");
        // The assignment must point at the identifier the server gave the posted attribute and at
        // staff 1, the first row's employee.
        assertEquals(TestApp.last("payroll/payroll_deduction_addition_list_scale").get("Payroll_Attribute_Identifier").getAsString(),
                r.get("Payroll_Attribute_Identifier").getAsString());
        assertEquals("1", r.get("Staff_Identifier").getAsString());
    }

    @Test
    public void nothingCheckedIsRefused() throws Exception {
        View root = openAndPickAll();
        root.findViewById(R.id.btnsave).performClick();
        // The alert's own text doubles as the failure message, and nothing may reach the
        // assignments endpoint.
        assertTrue(alert(), alert().contains("at least ONE employee"));
        assertEquals(0, records("school_employee_addition_deduction").size());
    }
}
