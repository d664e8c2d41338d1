package com.telvavan.infoviewsims.payroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;

import com.telvavan.infoviewsims.fragment.payroll.UpdateEmployeePayroll;

import org.junit.Test;

/** PAY-03: review an employee's processed payroll of a pay period. */
public class ReviewEmployeePayrollTest extends PayrollTestBase {

    /** Ama Mensah's details made on their screen, and her November payroll as Employee Payroll posts it: gross 3300 with one addition and one deduction. */
    private void makeProcessedPayroll() {
        makeDetails("Mensah, Ama", "3000");
        postPayroll("\"Staff_Identifier\":1,\"Amount\":3000,\"Transaction_Description\":\"November\",\"Payroll_Total_Gross_Amount\":3300,"
                + "\"Payroll_Total_Net_Amount\":2900,\"Total_Tax_Payable\":250,\"Taxable_Gross_Salary\":3300",
                "{\"Payroll_Addition_Deduction\":\"Addition\",\"Payroll_Attribute\":\"Transport\",\"Payroll_Attribute_Value\":\"300\",\"Payroll_Attribute_Identifier\":\"1\",\"GL_Item_Description\":\"\"},"
                + "{\"Payroll_Addition_Deduction\":\"Deduction\",\"Payroll_Attribute\":\"SSNIT\",\"Payroll_Attribute_Value\":\"150\",\"Payroll_Attribute_Identifier\":\"2\",\"GL_Item_Description\":\"\"}");
    }

    @Test
    public void chosenPeriodShowsTotalsAndLineItems() throws Exception {
        openPeriod();
    }

    /** PAY-04: the reviewed payroll is corrected in UpdateEmployeePayroll and saved. */
    @Test
    public void reviewedPayrollIsCorrected() throws Exception {
        View root = openPeriod();
        root.findViewById(R.id.btnupdate).performClick();
        TestApp.waitUntil(() -> current() instanceof UpdateEmployeePayroll && current().getView() != null);
        TestApp.awaitNoLoadingDialog();
        View edit = current().getView();
        TestApp.waitUntil(() -> "3000".equals(text(edit, R.id.edtbasesalary)));
        assertTrue(text(edit, R.id.tvpayperiod).contains("2026"));
        type(edit, R.id.edtbasesalary, "3100");
        type(edit, R.id.edtdesc, "November corrected");
        edit.findViewById(R.id.btnsave).performClick();
        String path = "payroll/transacted_emplyee_payroll";
        TestApp.waitUntil(() -> "November corrected".equals(records(path).get(0).getAsJsonObject().get("Transaction_Description").getAsString()));
        assertEquals(3100.0, records(path).get(0).getAsJsonObject().get("Amount").getAsDouble(), 1e-9);
        assertEquals(1, records(path).get(0).getAsJsonObject().get("Staff_Identifier").getAsInt());
    }

    private View openPeriod() throws Exception {
        makeProcessedPayroll();
        TestApp.post("payroll/payroll_deduction_addition_list_scale", "{\"School_Identifier\":1,\"Payroll_Attribute\":\"Transport\","
                + "\"Payroll_Attribute_Value\":\"300\",\"Percentage_Rate\":\"\",\"Payroll_Addition_Deduction\":\"Addition\","
                + "\"Payroll_Attribute_Priority\":\"1\",\"Payroll_Attribute_Sub_Priority\":\"1\",\"Deduction_Addition_Is_Taxable\":\"1\"}");
        View root = openPayroll(R.id.btnreviewemployeepayroll).getView();
        pick(root, R.id.spemployee, "Mensah, Ama");
        android.widget.AutoCompleteTextView period = root.findViewById(R.id.sppayrollperiod);
        TestApp.waitUntil(() -> period.getAdapter() != null && period.getAdapter().getCount() == 1
                && "1. 01 Nov 2026 - 30 Nov 2026".equals(String.valueOf(period.getAdapter().getItem(0))));
        pick(root, R.id.sppayrollperiod, "1. 01 Nov 2026 - 30 Nov 2026");
        LinearLayout additions = root.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> additions.getChildCount() == 1);
        assertTrue(text(root, R.id.tvtotalgross).endsWith("3300"));
        assertTrue(text(root, R.id.tvnetsalary).endsWith("2900"));
        assertEquals(1, ((LinearLayout) root.findViewById(R.id.llayout2)).getChildCount());
        assertEquals("SSNIT", text(((LinearLayout) root.findViewById(R.id.llayout2)).getChildAt(0), R.id.tvname));
        assertTrue(root.findViewById(R.id.btnupdate).isEnabled());
        return root;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
