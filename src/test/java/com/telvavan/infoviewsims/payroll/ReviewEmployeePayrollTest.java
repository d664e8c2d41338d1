/*
 * Drives the Review Employee Payroll screen and its update form through the payroll hub. The data
 * is either posted straight to the test server or built through the other payroll screens. Most
 * tests start from openPeriod, which posts a processed payroll, picks its employee and single
 * period, and asserts the shown totals before returning the screen; update then presses Update and
 * waits for the edit form. The correction test instead runs a payroll on Employee Payroll first,
 * so the review shows app-calculated values. It then edits the basic salary and checks both the
 * stored record and a fresh review against the same hand-computed PAYE figures.
 */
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

/** Review an employee's processed payroll of a pay period. */
public class ReviewEmployeePayrollTest extends PayrollTestBase {

    /** Ama Mensah's details made on their screen, and her November payroll as Employee Payroll posts it: gross 3300 with one addition and one deduction. */
    private void makeProcessedPayroll() {
        // Saves payroll details through the UI with a 3000 salary, the same basic as the Amount
        // posted below.
        makeDetails("Mensah, Ama", "3000");
        // Posts the bill directly: gross 3300 is the 3000 basic plus the 300 addition, and net
        // 2900 is 3300 less the 150 deduction and 250 tax; only the first line item has a
        // description.
        postPayroll("\"Staff_Identifier\":1,\"Amount\":3000,\"Transaction_Description\":\"November\",\"Payroll_Total_Gross_Amount\":3300,"
                + "\"Payroll_Total_Net_Amount\":2900,\"Total_Tax_Payable\":250,\"Taxable_Gross_Salary\":3300",
                "{\"Payroll_Addition_Deduction\":\"Addition\",\"Payroll_Attribute\":\"Transport\",\"Payroll_Attribute_Value\":\"300\",\"Payroll_Attribute_Identifier\":\"1\",\"GL_Item_Description\":\"Bus fare\"},"
                + "{\"Payroll_Addition_Deduction\":\"Deduction\",\"Payroll_Attribute\":\"SSNIT\",\"Payroll_Attribute_Value\":\"150\",\"Payroll_Attribute_Identifier\":\"2\",\"GL_Item_Description\":\"\"}");
    }

    @Test
    public void chosenPeriodShowsTotalsAndLineItems() throws Exception {
        // All checks live in openPeriod, which asserts the totals, the single SSNIT deduction row
        // and the enabled Update button.
        openPeriod();
    }

    /** Each line item shows its description beside its name and amount. */
    @Test
    public void lineItemsShowTheirDescriptions() throws Exception {
        View root = openPeriod();
        // Child 0 of llayout is the Transport addition row, whose posted GL_Item_Description must
        // appear in its tvdesc field.
        assertEquals("Bus fare", text(((LinearLayout) root.findViewById(R.id.llayout)).getChildAt(0), R.id.tvdesc));
    }

    /** Ama's October payroll, run on Employee Payroll, is corrected to a new basic salary, recalculated and saved. */
    @Test
    public void reviewedPayrollIsCorrected() throws Exception {
        // Three attributes: a fixed 361 Transport addition, SSNIT at 5.5 percent, and a
        // non-taxable PAYE deduction of amount 0 whose trailing triples are tax bands 0 to 1000 at
        // 0, 1000 to 3000 at 10 and 3000 to 100000 at 17.5.
        defineAttributes(new String[]{"Transport", "Addition", "Amount", "361", "1"},
                new String[]{"SSNIT", "Deduction", "Percentage", "5.5", "1"},
                new String[]{"PAYE", "Deduction", "Amount", "0", "0", "0", "1000", "0", "1000", "3000", "10", "3000", "100000", "17.5"});
        // Rows are matched by a substring of their label, so the first name alone selects the
        // employee's row, where both attributes are ticked.
        giveAttributes("Ama", "Transport", "SSNIT");
        // Details are saved after the attributes are assigned; the 4200 salary is what
        // employeePayroll waits to see filled in.
        makeDetails("Mensah, Ama", "4200");
        View pay = employeePayroll("Mensah, Ama", "4200", "01/10/2026", "31/10/2026");
        pay.findViewById(R.id.btncalulate).performClick();
        // Worked check at 4200: gross 4561, SSNIT 231, taxable 4330, tax 200 + 1330 * 0.175 =
        // 432.75, so net 4561 - 231 - 432.75 = 3897.25.
        TestApp.waitUntil(() -> text(pay, R.id.tvnetsalary).endsWith("GHS 3897.25"));
        android.widget.AutoCompleteTextView bank = pay.findViewById(R.id.spnbankaccount);
        // Takes the first bank account the dropdown offers; Save then asks for confirmation, and
        // the wait below needs at least one stored payroll record.
        bank.setText(String.valueOf(bank.getAdapter().getItem(0)));
        pay.findViewById(R.id.btnsave).performClick();
        TestApp.confirm();
        String path = "payroll/transacted_emplyee_payroll";
        TestApp.waitUntil(() -> records(path).size() > 0);

        // The review now lists the period just saved rather than a posted one, so its figures come
        // from the app's own calculation.
        View root = openReview();
        root.findViewById(R.id.btnupdate).performClick();
        TestApp.waitUntil(() -> current() instanceof UpdateEmployeePayroll && current().getView() != null);
        TestApp.awaitNoLoadingDialog();
        View edit = current().getView();
        // Seeing the stored 4200 basic shows the update form has loaded the saved payroll before
        // it is edited.
        TestApp.waitUntil(() -> "4200".equals(text(edit, R.id.edtbasesalary)));
        assertTrue(text(edit, R.id.tvpayperiod).contains("2026"));
        type(edit, R.id.edtbasesalary, "4440");
        type(edit, R.id.edtdesc, "October corrected");
        edit.findViewById(R.id.btncalulate).performClick();
        // SSNIT (5.5% of basic) is relief; PAYE is 10% of the taxable gross from 1000 to 3000 and 17.5% above
        double gross = 4440 + 361, ssnit = 4440 * 0.055, taxable = gross - ssnit, tax = 2000 * 0.10 + (taxable - 3000) * 0.175;
        // With 4440: gross 4801, SSNIT 244.20, taxable 4556.80, tax 200 + 1556.80 * 0.175 =
        // 472.44, net 4084.36; Locale.US keeps the decimal separator a dot whatever the default
        // locale.
        String net = String.format(java.util.Locale.US, "%.2f", gross - ssnit - tax);
        TestApp.waitUntil(() -> text(edit, R.id.tvnetsalary).endsWith(net));
        edit.findViewById(R.id.btnsave).performClick();
        // Waits on the description because it is a field this save changes; record 0 is the
        // payroll saved above.
        TestApp.waitUntil(() -> "October corrected".equals(records(path).get(0).getAsJsonObject().get("Transaction_Description").getAsString()));
        TestApp.waitUntil(() -> !(current() instanceof UpdateEmployeePayroll)); // the save's reply closes the form
        // Record 0 now carries the new basic salary as its Amount and still belongs to staff 1.
        assertEquals(4440.0, records(path).get(0).getAsJsonObject().get("Amount").getAsDouble(), 1e-9);
        assertEquals(1, records(path).get(0).getAsJsonObject().get("Staff_Identifier").getAsInt());

        View review = openReview();
        TestApp.waitUntil(() -> text(review, R.id.tvnetsalary).endsWith(net));
        // Each label reads as a caption, a colon and a number; split(":")[1] takes the number and
        // parseDouble ignores surrounding spaces, so the review must show exactly the computed
        // gross, taxable gross and tax.
        assertEquals(gross, Double.parseDouble(text(review, R.id.tvtotalgross).split(":")[1]), 1e-9);
        assertEquals(taxable, Double.parseDouble(text(review, R.id.tvtotaltaxgross).split(":")[1]), 1e-9);
        assertEquals(tax, Double.parseDouble(text(review, R.id.tvpayabletax).split(":")[1]), 1e-9);
    }

    /** A saved item whose amount is cleared counts as nought when the payroll is recalculated. */
    @Test
    public void clearedItemAmountIsRecalculated() throws Exception {
        View root = openPeriod();
        View edit = update(root);
        LinearLayout additions = edit.findViewById(R.id.llayout);
        // Reaching the success toast is the whole check: the calculation must finish with the
        // blank amount rather than reject it.
        type(additions.getChildAt(0), R.id.edtamount, "");
        edit.findViewById(R.id.btncalulate).performClick();
        TestApp.waitUntil(() -> "Payroll Calculated Successfully".equals(TestApp.toast()));
    }

    /** An item description with an ampersand is sent whole, so the items after it still count in the calculation. */
    @Test
    public void itemDescriptionWithAmpersandKeepsLaterItemsInTheCalculation() throws Exception {
        // Both attributes share priority and taxable fields; Transport is a fixed 300, SSNIT a
        // 0.05 rate with no fixed value, and the identifiers returned are reused in the bill's
        // line items.
        String list = "payroll/payroll_deduction_addition_list_scale", fields = "\"School_Identifier\":1,\"Payroll_Attribute_Priority\":\"1\","
                + "\"Payroll_Attribute_Sub_Priority\":\"1\",\"Deduction_Addition_Is_Taxable\":\"1\",";
        String transport = TestApp.post(list, "{" + fields + "\"Payroll_Attribute\":\"Transport\",\"Payroll_Attribute_Value\":\"300\","
                + "\"Percentage_Rate\":\"\",\"Payroll_Addition_Deduction\":\"Addition\"}");
        String ssnit = TestApp.post(list, "{" + fields + "\"Payroll_Attribute\":\"SSNIT\",\"Payroll_Attribute_Value\":\"\","
                + "\"Percentage_Rate\":\"0.05\",\"Payroll_Addition_Deduction\":\"Deduction\"}");
        makeDetails("Mensah, Ama", "3000");
        // The stored bill has net 3300 and a zero SSNIT line, so only a recalculation that
        // includes SSNIT can bring the net down.
        postPayroll("\"Staff_Identifier\":1,\"Amount\":3000,\"Transaction_Description\":\"November\",\"Payroll_Total_Gross_Amount\":3300,"
                + "\"Payroll_Total_Net_Amount\":3300,\"Total_Tax_Payable\":0,\"Taxable_Gross_Salary\":3300",
                "{\"Payroll_Addition_Deduction\":\"Addition\",\"Payroll_Attribute\":\"Transport\",\"Payroll_Attribute_Value\":\"300\",\"Payroll_Attribute_Identifier\":\"" + transport + "\",\"GL_Item_Description\":\"\"},"
                + "{\"Payroll_Addition_Deduction\":\"Deduction\",\"Payroll_Attribute\":\"SSNIT\",\"Payroll_Attribute_Value\":\"0\",\"Payroll_Attribute_Identifier\":\"" + ssnit + "\",\"GL_Item_Description\":\"\"}");
        View root = openPayroll(R.id.btnreviewemployeepayroll).getView();
        pick(root, R.id.spemployee, "Mensah, Ama");
        TestApp.pick(root, R.id.sppayrollperiod, 0, "1. 01 Nov 2026 - 30 Nov 2026");
        TestApp.waitUntil(() -> ((LinearLayout) root.findViewById(R.id.llayout)).getChildCount() == 1);
        View edit = update(root);
        LinearLayout additions = edit.findViewById(R.id.llayout);
        // The ampersand goes into the Transport row's description, ahead of the SSNIT item.
        type(additions.getChildAt(0), R.id.edtdesc, "Bus & taxi");
        edit.findViewById(R.id.btncalulate).performClick();
        TestApp.waitUntil(() -> "Payroll Calculated Successfully".equals(TestApp.toast()));
        // 3150.00 is gross 3300 less SSNIT 150, which is 0.05 of the 3000 basic; with no PAYE
        // attribute posted in this test, a net of 3300 would mean SSNIT was dropped.
        assertTrue(text(edit, R.id.tvnetsalary), text(edit, R.id.tvnetsalary).endsWith("3150.00"));
    }

    /** Review Employee Payroll with Ama's October payroll chosen. */
    private View openReview() {
        // Unlike openPeriod, this picks the first period by index through TestApp.pick and waits
        // only for the single addition row; it expects a period already saved through Employee
        // Payroll.
        View root = openPayroll(R.id.btnreviewemployeepayroll).getView();
        pick(root, R.id.spemployee, "Mensah, Ama");
        TestApp.pick(root, R.id.sppayrollperiod, 0, "1. 01 Oct 2026 - 31 Oct 2026");
        TestApp.waitUntil(() -> ((LinearLayout) root.findViewById(R.id.llayout)).getChildCount() == 1);
        return root;
    }

    private View openPeriod() throws Exception {
        makeProcessedPayroll();
        // Registers a taxable Transport addition of 300 in the attribute list, matching the posted
        // bill's Transport line item.
        TestApp.post("payroll/payroll_deduction_addition_list_scale", "{\"School_Identifier\":1,\"Payroll_Attribute\":\"Transport\","
                + "\"Payroll_Attribute_Value\":\"300\",\"Percentage_Rate\":\"\",\"Payroll_Addition_Deduction\":\"Addition\","
                + "\"Payroll_Attribute_Priority\":\"1\",\"Payroll_Attribute_Sub_Priority\":\"1\",\"Deduction_Addition_Is_Taxable\":\"1\"}");
        View root = openPayroll(R.id.btnreviewemployeepayroll).getView();
        pick(root, R.id.spemployee, "Mensah, Ama");
        android.widget.AutoCompleteTextView period = root.findViewById(R.id.sppayrollperiod);
        // The period dropdown fills after the employee is picked; waiting for exactly one entry
        // with the expected label keeps the pick below from racing that load.
        TestApp.waitUntil(() -> period.getAdapter() != null && period.getAdapter().getCount() == 1
                && "1. 01 Nov 2026 - 30 Nov 2026".equals(String.valueOf(period.getAdapter().getItem(0))));
        pick(root, R.id.sppayrollperiod, "1. 01 Nov 2026 - 30 Nov 2026");
        LinearLayout additions = root.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> additions.getChildCount() == 1);
        // llayout holds the additions and llayout2 the deductions; the header totals are the
        // posted 3300 gross and 2900 net.
        assertTrue(text(root, R.id.tvtotalgross).endsWith("3300"));
        assertTrue(text(root, R.id.tvnetsalary).endsWith("2900"));
        assertEquals(1, ((LinearLayout) root.findViewById(R.id.llayout2)).getChildCount());
        assertEquals("SSNIT", text(((LinearLayout) root.findViewById(R.id.llayout2)).getChildAt(0), R.id.tvname));
        assertTrue(root.findViewById(R.id.btnupdate).isEnabled());
        return root;
    }

    /**
     * Casts without a check, so the id must name a TextView inside root; being static and
     * package-private, it is reachable from other classes in this package.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The period's Update pressed: the update screen, its one addition row shown. */
    private View update(View root) {
        // Waits for the form's fragment and its view, then for the loading dialog to close, before
        // counting the single addition row the caller edits.
        root.findViewById(R.id.btnupdate).performClick();
        TestApp.waitUntil(() -> current() instanceof UpdateEmployeePayroll && current().getView() != null);
        TestApp.awaitNoLoadingDialog();
        View edit = current().getView();
        TestApp.waitUntil(() -> ((LinearLayout) edit.findViewById(R.id.llayout)).getChildCount() == 1);
        return edit;
    }
}
