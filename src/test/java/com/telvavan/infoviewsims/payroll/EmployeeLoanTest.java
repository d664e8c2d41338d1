/*
 * Exercises loan repayment terms and then recording the loan. openTerms seeds a Staff Loan
 * deduction attribute and fills a 1200 principal, a rate of 10 and a duration of 12; submitTerms
 * adds a colleague as guarantor and waits for the employee_loan record. The tests check the
 * computed totals, how the guarantor pane's add, back and save buttons keep saved guarantors, how
 * typed guarantors and their phone numbers are sent, the submit validation, and that Record Loan
 * pays the loan out as an expense and then marks the terms released.
 */
package com.telvavan.infoviewsims.payroll;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;

import org.junit.Test;

/** Set up an employee's loan repayment terms (with a guarantor); record the loan. */
public class EmployeeLoanTest extends PayrollTestBase {

    /**
     * The Staff Loan attribute must exist as a deduction before the form opens, because the
     * attribute field is filled with its name.
     */
    private View openTerms() throws Exception {
        TestApp.post("payroll/payroll_deduction_addition_list_scale", "{\"School_Identifier\":1,\"Payroll_Attribute\":\"Staff Loan\","
                + "\"Payroll_Attribute_Value\":\"0\",\"Percentage_Rate\":\"\",\"Payroll_Addition_Deduction\":\"Deduction\","
                + "\"Payroll_Attribute_Priority\":\"1\",\"Payroll_Attribute_Sub_Priority\":\"1\",\"Deduction_Addition_Is_Taxable\":\"0\"}");
        View root = openPayroll(R.id.btnsetupemployeeloanterms).getView();
        type(root, R.id.spemployee, "Mensah,  Ama");
        type(root, R.id.sppayrollattribute, "Staff Loan");
        type(root, R.id.etloanamount, "1200");
        type(root, R.id.edtrate, "10");
        // With these values the form computes 1200 plus 10% interest, 1320.00, repaid over 12
        // cycles of 110.00.
        type(root, R.id.edtduration, "12");
        return root;
    }

    /** The terms of openTerms() with a colleague as guarantor, submitted. */
    private View submitTerms() throws Exception {
        View root = openTerms();
        // the guarantor is a colleague picked from the employee list: the profile fills the form
        pick(root, R.id.spgemployee, "Owusu,  Kofi");
        // Picking a colleague fills the guarantor form asynchronously, so Save is pressed only
        // after the first name has appeared.
        TestApp.waitUntil(() -> "Kofi".equals(text(root, R.id.etfname)));
        root.findViewById(R.id.btnsave).performClick();
        // Waits for an employee_loan record beyond the zero already present, so callers can read
        // it with last.
        clickAndAwaitRecords(root.findViewById(R.id.btnsubmit), "employee_loan", 0);
        return root;
    }

    @Test
    public void loanTermsWithAGuarantorAreStored() throws Exception {
        View root = openTerms();
        assertEquals("1320.00", text(root, R.id.ettotalpayable));
        assertEquals("110.00", text(root, R.id.etcycleamount));
        submitTerms();
        JsonObject r = TestApp.last("employee_loan");
        assertEquals("1", r.get("Staff_Identifier").getAsString());
        assertEquals(1320.0, r.get("Total_Amount_Payable").getAsDouble(), 1e-9);
        assertEquals(110.0, r.get("Deduction_Amount_Per_Cycle").getAsDouble(), 1e-9);
        // A guarantor picked from the employee list is sent by identifier in Person_Identifier; 11
        // is the identifier the test expects for that colleague.
        assertEquals(11, r.get("Person_Identifier").getAsJsonArray().get(0).getAsInt());
    }

    /** Add pressed twice on the guarantor pane, then back: the saved guarantor is shown again. */
    @Test
    public void backFromASecondBlankGuarantorShowsTheSavedOne() throws Exception {
        View root = openTerms();
        pick(root, R.id.spgemployee, "Owusu,  Kofi");
        TestApp.waitUntil(() -> "Kofi".equals(text(root, R.id.etfname)));
        root.findViewById(R.id.btnsave).performClick();
        // Two presses of add leave two new guarantor panes after the saved one; going back from
        // the last must still show the saved guarantor.
        root.findViewById(R.id.imgadd).performClick();
        root.findViewById(R.id.imgadd).performClick();
        root.findViewById(R.id.imgback1).performClick();
        assertEquals("Kofi", text(root, R.id.etfname));
    }

    /** Two guarantors saved, back to the first, then one more added: all three go with the terms. */
    @Test
    public void guarantorAddedAfterGoingBackIsKeptWithTheOthers() throws Exception {
        View root = openTerms();
        pick(root, R.id.spgemployee, "Owusu,  Kofi");
        TestApp.waitUntil(() -> "Kofi".equals(text(root, R.id.etfname)));
        root.findViewById(R.id.btnsave).performClick();
        root.findViewById(R.id.imgadd).performClick();
        typeGuarantor(root, "Yaw", "Boateng", "244000001");
        // Going back from the typed guarantor shows the picked colleague again; adding from there
        // must append a third guarantor, not replace the second.
        root.findViewById(R.id.imgback1).performClick();
        assertEquals("Kofi", text(root, R.id.etfname));
        root.findViewById(R.id.imgadd).performClick();
        typeGuarantor(root, "Efua", "Asante", "244000002");
        clickAndAwaitRecords(root.findViewById(R.id.btnsubmit), "employee_loan", 0);
        JsonObject r = TestApp.last("employee_loan");
        assertEquals(11, r.get("Person_Identifier").getAsJsonArray().get(0).getAsInt());
        com.google.gson.JsonArray typed = r.get("Person_Detail").getAsJsonArray();
        // Only the typed guarantors appear in Person_Detail, in the order they were added; the
        // picked colleague is counted in Person_Identifier instead.
        assertEquals(2, typed.size());
        assertEquals("Yaw", typed.get(0).getAsJsonObject().get("Frist_Name").getAsString());
        assertEquals("Efua", typed.get(1).getAsJsonObject().get("Frist_Name").getAsString());
    }

    /** A guarantor typed in with only a first phone number is sent with no second or third number. */
    @Test
    public void typedGuarantorWithOnePhoneIsSentWithoutOthers() throws Exception {
        View root = openTerms();
        typeGuarantor(root, "Yaw", "Boateng", "244000001");
        clickAndAwaitRecords(root.findViewById(R.id.btnsubmit), "employee_loan", 0);
        JsonObject yaw = TestApp.last("employee_loan").get("Person_Detail").getAsJsonArray().get(0).getAsJsonObject();
        // The country code chosen for the first phone is joined to the number, and the unused
        // second and third numbers go out as empty strings.
        assertEquals("+233244000001", yaw.get("Mobile_Phone_Number_1").getAsString());
        assertEquals("", yaw.get("Mobile_Phone_Number_2").getAsString());
        assertEquals("", yaw.get("Mobile_Phone_Number_3").getAsString());
    }

    /** A guarantor typed in on the guarantor pane, then Save. */
    private static void typeGuarantor(View root, String first, String last, String phone) {
        type(root, R.id.etfname, first);
        type(root, R.id.etlname, last);
        type(root, R.id.spmobileno1, "+233");
        type(root, R.id.etmobile1, phone);
        type(root, R.id.etemail1, first.toLowerCase() + "@example.com");
        type(root, R.id.spgender, "Male");
        type(root, R.id.etdob, "01/01/1980");
        root.findViewById(R.id.btnsave).performClick();
    }

    @Test
    public void termsWithoutGuarantorOrAmountAreRefused() throws Exception {
        View root = openTerms();
        // With no guarantor yet, submit opens the guarantor pane instead of posting.
        root.findViewById(R.id.btnsubmit).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.scrollguarantor).getVisibility());
        // With the principal cleared, the next submit stops at the loan amount check, whose toast
        // joins two resource strings.
        type(root, R.id.etloanamount, "");
        root.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.enter) + " " + main.getString(R.string.loan_amount), TestApp.toast());
        TestApp.waitUntil(() -> true);
        // Neither refused submit may post an employee_loan record.
        assertEquals(0, records("employee_loan").size());
    }

    @Test
    public void loanOnTermsIsPaidOutAndItsTermReleased() throws Exception {
        // the terms just set up, on Record Loan (the terms screen's "Record loan?" offer)
        submitTerms();
        // Accepts the terms screen's offer to record the loan, which opens Record Loan.
        TestApp.confirm();
        View root = TestApp.awaitScreen(main, com.telvavan.infoviewsims.fragment.payroll.RecordLoan.class).getView();
        // Record Loan loads the terms' principal asynchronously; the check only needs the text to
        // start with 1200, whatever decimals follow.
        TestApp.waitUntil(() -> text(root, R.id.etloanamount).startsWith("1200"));
        assertEquals("Ama Mensah", text(root, R.id.etname));
        type(root, R.id.spaccounttype, "Salaries");
        type(root, R.id.spcurrency, "GHS");
        android.widget.AutoCompleteTextView account = root.findViewById(R.id.spfinancialaccount);
        // Chooses the financial account entry that starts with Cash; if several do, the last one
        // wins.
        for (int i = 0; i < account.getAdapter().getCount(); i++) {
            if (String.valueOf(account.getAdapter().getItem(i)).startsWith("Cash")) account.setText(String.valueOf(account.getAdapter().getItem(i)));
        }
        type(root, R.id.spmodeofpayment, "Cash");
        // Month 13 is invalid, so the first submit must be refused with the date error before any
        // expense is posted.
        type(root, R.id.etdate, "31/13/2026");
        root.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.datevaliderror), TestApp.toast());
        type(root, R.id.etdate, "02/11/2026");
        clickAndAwaitRecords(root.findViewById(R.id.btnsubmit), "transaction/expense", 0);
        JsonObject expense = TestApp.last("transaction/expense");
        assertEquals("1200", expense.getAsJsonObject("Invoice_Details").get("Amount").getAsString());
        assertEquals(1, expense.getAsJsonObject("Payment_Details").get("Staff_Identifier").getAsInt());
        assertEquals("2", expense.getAsJsonObject("Payment_Details").get("School_Bank_Account_Identifier").getAsString());
        // After the expense posts, the loan record's release flag turns to 1 asynchronously, so
        // the test waits for it.
        TestApp.waitUntil(() -> "1".equals(TestApp.last("employee_loan").get("Expense_Payment_Released").getAsString()));
    }

    /** Record Loan shows the terms' interest, the total payable less the principal. */
    @Test
    public void recordLoanShowsTheInterestOfTheTerms() throws Exception {
        submitTerms();
        TestApp.confirm();
        View root = TestApp.awaitScreen(main, com.telvavan.infoviewsims.fragment.payroll.RecordLoan.class).getView();
        TestApp.waitUntil(() -> text(root, R.id.etloanamount).startsWith("1200"));
        // 1320 payable on a 1200 principal leaves 120.
        assertEquals(120.0, Double.parseDouble(text(root, R.id.etinterest)), 1e-9);
    }

    /**
     * Reads the text of the view under root with this id; the form's autocomplete fields are
     * TextViews too, so it serves for them as well.
     */
    static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }
}
