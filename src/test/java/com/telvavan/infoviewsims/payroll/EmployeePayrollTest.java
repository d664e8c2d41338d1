package com.telvavan.infoviewsims.payroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;

import org.junit.Test;

/** PAY-01: run payroll for one employee: the server calculates, the result is posted as a payroll bill. */
public class EmployeePayrollTest extends PayrollTestBase {

    private View openForAma() throws Exception {
        seedEmployeeDetail();
        TestApp.post("payroll/calculated_list", "{\"Employee_Identifier\":1,\"Currency_Identifier\":1,\"gross_salary\":\"3000\",\"net_salary\":\"2750\","
                + "\"taxable_gross_salary\":\"3000\",\"total_tax_payable\":\"250\",\"taxable_allowance\":\"0\",\"non_taxable_allowance\":\"0\","
                + "\"total_deduction_noincometax\":\"0\",\"net_income\":\"2750\",\"total_relief\":\"0\",\"payroll_line_items\":[]}");
        View root = openPayroll(R.id.btnemployeepayroll).getView();
        pick(root, R.id.spemployee, "Mensah, Ama");
        TestApp.waitUntil(() -> "3000".equals(text(root, R.id.edtbasesalary)));
        TestApp.awaitNoLoadingDialog();
        type(root, R.id.spcurrency, "GHS");
        type(root, R.id.edtstartdate, "01/11/2026");
        type(root, R.id.edtenddate, "30/11/2026");
        return root;
    }

    @Test
    public void calculatedPayrollIsPostedAsABill() throws Exception {
        View root = openForAma();
        root.findViewById(R.id.btncalulate).performClick();
        TestApp.waitUntil(() -> text(root, R.id.tvnetsalary).endsWith("2750"));
        assertTrue(text(root, R.id.tvpayabletax).endsWith("GHS 250"));
        android.widget.AutoCompleteTextView bank = root.findViewById(R.id.spnbankaccount);
        bank.setText(String.valueOf(bank.getAdapter().getItem(0)));
        root.findViewById(R.id.btnsave).performClick();
        TestApp.confirm();
        String path = "payroll/transacted_emplyee_payroll";
        TestApp.waitUntil(() -> records(path).size() > 0);
        JsonObject r = TestApp.last(path);
        assertEquals(1, r.get("Staff_Identifier").getAsInt());
        assertEquals("Payroll Bill", r.get("Trasaction_Type").getAsString());
        assertEquals(3000.0, r.get("Payroll_Total_Gross_Amount").getAsDouble(), 1e-9);
        assertEquals(2750.0, r.get("Payroll_Total_Net_Amount").getAsDouble(), 1e-9);
    }

    @Test
    public void saveBeforeCalculatingOrBadDateIsRefused() throws Exception {
        View root = openForAma();
        root.findViewById(R.id.btnsave).performClick();
        assertEquals(main.getString(R.string.cal_payroll_first), TestApp.toast());
        type(root, R.id.edtenddate, "31/02/2026x");
        root.findViewById(R.id.btncalulate).performClick();
        assertEquals(main.getString(R.string.datevaliderror), TestApp.toast());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
