/*
 * Covers defining a payroll addition or deduction, and editing one from the review list. fill
 * types every field of the define form. Tests then either read the record posted under PATH, or
 * check a refusal toast and that nothing was stored. openEdit goes from the review list through
 * the single row's detail dialog to the edit screen, and returns once the type choices have
 * loaded. Each edit test first seeds exactly one record with TestApp.post, so the review list has
 * one row.
 */
package com.telvavan.infoviewsims.payroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;

import com.telvavan.infoviewsims.dialog.PayrollDeductionAdditionDetails;
import com.telvavan.infoviewsims.fragment.payroll.UpdatePayrollDeductionAddition;

import org.junit.Test;

/** Define a payroll addition or deduction; review and edit one. */
public class PayrollDeductionAdditionTest extends PayrollTestBase {

    /**
     * Used both as the path the screens post to and as the key for reading back TestApp's stored
     * records.
     */
    private static final String PATH = "payroll/payroll_deduction_addition_list_scale";

    private Fragment openDefine() throws Exception {
        return openPayroll(R.id.btnpayrolldeductionaddition);
    }

    /**
     * Every form field is set here, so each test changes only the field it is checking. Value type
     * is Percentage, so the typed value is a percent.
     */
    private static void fill(View root, String attribute, String value) {
        type(root, R.id.edtpayrollattri, attribute);
        type(root, R.id.edtvaluetype, value);
        type(root, R.id.spvaluetype, "Percentage");
        type(root, R.id.sptaxpriority, "1");
        type(root, R.id.sptype, "2");
        type(root, R.id.spattributetype, "Addition");
        type(root, R.id.spadddeduct, "Allowance");
    }

    @Test
    public void definedAdditionIsStoredWithPercentageAsFraction() throws Exception {
        Fragment f = openDefine();
        View root = f.getView();
        fill(root, "Transport", "12.5");
        TestApp.settle();
        // Submits and waits for the definition to be recorded under PATH.
        clickAndAwaitRecords(root.findViewById(R.id.btnsubmit), PATH, 0);
        JsonObject r = TestApp.last(PATH);
        assertEquals("Transport", r.get("Payroll_Attribute").getAsString());
        // A percentage value of 12.5 is stored as the fraction 12.5 / 100 = 0.125.
        assertEquals(0.125, r.get("Percentage_Rate").getAsDouble(), 1e-9);
        assertEquals("Addition", r.get("Payroll_Addition_Deduction").getAsString());
        assertEquals("Allowance", r.get("Deduction_Addition_Type").getAsString());
    }

    @Test
    public void missingNameOrUnknownTypeIsRefused() throws Exception {
        Fragment f = openDefine();
        View root = f.getView();
        // An empty attribute name is refused; the toast contains the attribute label string.
        fill(root, "", "10");
        root.findViewById(R.id.btnsubmit).performClick();
        assertTrue(TestApp.toast(), TestApp.toast().contains(main.getString(R.string.payroll_attribute)));
        fill(root, "Transport", "10");
        // "Bonus" is not among the addition/deduction types, so submitting is refused even though
        // everything else is filled.
        type(root, R.id.spadddeduct, "Bonus");
        root.findViewById(R.id.btnsubmit).performClick();
        assertEquals("Select Addition/Deduction Type", TestApp.toast());
        TestApp.waitUntil(() -> true);
        // Neither refused submit stored anything.
        assertEquals(0, records(PATH).size());
    }

    /** Review screen › the only row's detail dialog › Edit; returns the edit screen's view. */
    private View openEdit() {
        View root = openPayroll(R.id.btnreviewpayrolldeductionaddition).getView();
        root.findViewById(R.id.btnsubmit).performClick();
        android.widget.LinearLayout rows = root.findViewById(R.id.llayout);
        // Exactly one row is expected, since each edit test seeds a single record.
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof PayrollDeductionAdditionDetails);
        // The Edit button is clicked only after loading ends.
        TestApp.awaitNoLoadingDialog();
        androidx.fragment.app.DialogFragment d = (androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        d.getDialog().findViewById(R.id.btnedit).performClick();
        TestApp.waitUntil(() -> current() instanceof UpdatePayrollDeductionAddition && current().getView() != null);
        TestApp.awaitNoLoadingDialog();
        android.widget.AutoCompleteTextView kind = current().getView().findViewById(R.id.spadddeduct);
        // submit stops until the types have come back
        TestApp.waitUntil(() -> kind.getAdapter() != null && kind.getAdapter().getCount() > 0);
        return current().getView();
    }

    @Test
    public void reviewedAdditionIsEditedThroughItsDetailDialog() throws Exception {
        // A fixed-amount addition: its value is 200 and its percentage rate is empty.
        TestApp.post(PATH, "{\"School_Identifier\":1,\"Payroll_Attribute\":\"Transport\",\"Payroll_Attribute_Value\":\"200\","
                + "\"Percentage_Rate\":\"\",\"Payroll_Addition_Deduction\":\"Addition\",\"Payroll_Attribute_Priority\":\"1\","
                + "\"Payroll_Attribute_Sub_Priority\":\"1\",\"Deduction_Addition_Is_Taxable\":\"1\",\"Deduction_Addition_Type\":\"Allowance\"}");
        View edit = openEdit();
        assertEquals("Transport", ((android.widget.TextView) edit.findViewById(R.id.edtpayrollattri)).getText().toString());
        type(edit, R.id.edtpayrollattri, "Transport Allowance");
        edit.findViewById(R.id.btnsubmit).performClick();
        // The edit renames the seeded record in place: the first record carries the new name and
        // the count stays one.
        TestApp.waitUntil(() -> "Transport Allowance".equals(records(PATH).get(0).getAsJsonObject().get("Payroll_Attribute").getAsString()));
        assertEquals(1, records(PATH).size());
    }

    @Test
    public void editedScaleRowWithoutUpperBoundTellsTheUser() throws Exception {
        TestApp.post(PATH, "{\"School_Identifier\":1,\"Payroll_Attribute\":\"Income Tax\",\"Payroll_Attribute_Value\":\"0\","
                + "\"Percentage_Rate\":\"\",\"Payroll_Addition_Deduction\":\"Deduction\",\"Payroll_Attribute_Priority\":\"1\","
                + "\"Payroll_Attribute_Sub_Priority\":\"1\",\"Deduction_Addition_Is_Taxable\":\"0\",\"Deduction_Addition_Type\":\"Tax\"}");
        View edit = openEdit();
        // Turns on scales and adds one band, filling its lower bound and rate but leaving its
        // upper bound empty.
        edit.findViewById(R.id.chkscales).performClick();
        edit.findViewById(R.id.btnadd).performClick();
        android.widget.LinearLayout bands = edit.findViewById(R.id.llayout);
        type(bands.getChildAt(0), R.id.edtlower, "0");
        type(bands.getChildAt(0), R.id.edtrate, "5");
        edit.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> true);
        // A band without an upper bound is refused with the enter-value toast.
        assertEquals(main.getString(R.string.enter_value), TestApp.toast());
    }
}
