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

/** PAY-01: run payroll for one employee: the stand-in calculates, the result is posted as a payroll bill. */
public class EmployeePayrollTest extends PayrollTestBase {

    /** Kofi Owusu's December 2026 payroll form, with additions/deductions and a tax scale made on their screens. */
    private View openForKofi() throws Exception {
        defineAttributes(new String[]{"Transport", "Addition", "Amount", "250", "1"},
                new String[]{"SSNIT", "Deduction", "Percentage", "5.5", "1"},
                new String[]{"Income Tax", "Deduction", "Amount", "0", "0", "0", "1000", "0", "1000", "100000", "10"});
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
        String net = String.format(java.util.Locale.US, "%.2f", basic + 250 - ssnit - tax);
        TestApp.waitUntil(() -> text(root, R.id.tvnetsalary).endsWith("GHS " + net));
        assertTrue(text(root, R.id.tvpayabletax).endsWith(String.format(java.util.Locale.US, "GHS %.2f", tax)));
        // the gross and benefit totals are those of the rows the calculation filled
        assertEquals("Total Gross: GHS " + (basic + 250), text(root, R.id.tvtotalgross));
        assertEquals("Total Benefits: GHS " + 250.0, text(root, R.id.tvtotalbenefits));
        android.widget.AutoCompleteTextView bank = root.findViewById(R.id.spnbankaccount);
        bank.setText(String.valueOf(bank.getAdapter().getItem(0)));
        root.findViewById(R.id.btnsave).performClick();
        TestApp.confirm();
        String path = "payroll/transacted_emplyee_payroll";
        TestApp.waitUntil(() -> records(path).size() > 0);
        JsonObject r = TestApp.last(path);
        assertEquals(1, r.get("Teacher_Identifier").getAsInt());
        assertEquals("Payroll Bill", r.get("Trasaction_Type").getAsString());
        assertEquals(basic + 250, r.get("Payroll_Total_Gross_Amount").getAsDouble(), 1e-9);

        View review = openPayroll(R.id.btnreviewemployeepayroll).getView();
        pick(review, R.id.spemployee, "Owusu, Kofi");
        TestApp.pick(review, R.id.sppayrollperiod, 0, "1. 01 Dec 2026 - 31 Dec 2026");
        TestApp.waitUntil(() -> text(review, R.id.tvnetsalary).endsWith(net));
        assertEquals("SSNIT", text(((LinearLayout) review.findViewById(R.id.llayout2)).getChildAt(0), R.id.tvname));

        View summary = openPayroll(R.id.btnpayrollsummaryreport).getView();
        TestApp.pick(summary, R.id.sppayrollperiod, 0, "1. 01 Dec 2026 - 31 Dec 2026");
        LinearLayout rows = summary.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        assertEquals("Kofi Owusu", text(rows.getChildAt(0), R.id.tvname));
        assertEquals(net, text(rows.getChildAt(0), R.id.tvnetsalary));

        View payment = openPayroll(R.id.btnpayrollpayment).getView();
        TestApp.pick(payment, R.id.sppayrollperiod, 0, "01 Dec 2026 - 31 Dec 2026");
        LinearLayout unpaid = payment.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> unpaid.getChildCount() == 1);
        type(payment, R.id.spmodeofpayment, "Cash");
        type(payment, R.id.spbankaccount, "Cash Office");
        unpaid.getChildAt(0).findViewById(R.id.tbselect).performClick();
        clickAndAwaitRecords(payment.findViewById(R.id.btnsubmit), "payroll_payment", 0);
        assertEquals("Paid", records("payroll/payroll_summary_report").get(0).getAsJsonObject().get("Payroll_Status").getAsString());
    }

    @Test
    public void noEmployeeOrSaveBeforeCalculatingOrBadDateIsRefused() {
        View root = openForm();
        root.findViewById(R.id.btnsave).performClick();
        assertEquals(main.getString(R.string.cal_payroll_first), TestApp.toast());
        type(root, R.id.edtenddate, "31/02/2026x");
        root.findViewById(R.id.btncalulate).performClick();
        assertEquals(main.getString(R.string.datevaliderror), TestApp.toast());
        type(root, R.id.spemployee, "");
        root.findViewById(R.id.btncalulate).performClick();
        assertEquals(main.getResources().getStringArray(R.array.employee)[0], TestApp.toast());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
