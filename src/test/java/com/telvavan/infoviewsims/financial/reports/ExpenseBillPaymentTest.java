/*
 * Pays one expense bill from the account payable report and checks the body that reaches
 * transaction/expense. payDialog seeds one partly paid bill, runs the search and opens the bill's
 * details dialog, then its payment dialog. At each step it waits for the fragment tagged "dialog"
 * to be of the expected type and to have a view. The tests then type an amount, submit, and read
 * what the test server recorded.
 */
package com.telvavan.infoviewsims.financial.reports;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.dialog.RecordExpenseBillPaymentDialog;
import com.telvavan.infoviewsims.dialog.SchoolExpenseDetailsDialog;
import com.telvavan.infoviewsims.fragment.financial.AccountPayableReport;

import org.junit.Test;

/**
 * Pay one expense bill. Financial reports › Account payable › a bill › details › Pay
 * (RecordExpenseBillPaymentDialog, for what is left of the bill) › amount › Submit.
 */
public class ExpenseBillPaymentTest extends FinanceTestBase {

    /** A partly paid vendor bill of 500 (GHS) with 200 left; returns the payment dialog's view. */
    private View payDialog() throws Exception {
        // The bill comes from ExpenseReportsTest.expense and is parsed into a JsonObject so fields
        // can be added before it is posted.
        JsonObject bill = com.google.gson.JsonParser.parseString(
                ExpenseReportsTest.expense("Expense Bill", "Stationery", "Partially Paid", 500, 200)).getAsJsonObject();
        // The currency and vendor set here are the values the payment is later expected to carry.
        bill.addProperty("Currency_Identifier", 1);
        bill.addProperty("School_Vendor_Identifier", 3);
        TestApp.post("school/expenses", bill.toString());
        report(R.id.btnaccountpayablerepport, AccountPayableReport.class);
        ((EditText) view(R.id.etstartdate)).setText("01/09/2026");
        ((EditText) view(R.id.etenddate)).setText("31/12/2026");
        press(R.id.submit);
        idle();
        ((LinearLayout) view(R.id.linearlayout)).getChildAt(0).performClick();
        // Both dialogs share the "dialog" tag, so waiting for the type as well as the view avoids
        // reading the wrong one or one not yet built.
        TestApp.waitUntil(() -> dialog() instanceof SchoolExpenseDetailsDialog && dialog().getView() != null);
        dialog().requireView().findViewById(R.id.btnpay).performClick();
        TestApp.waitUntil(() -> dialog() instanceof RecordExpenseBillPaymentDialog && dialog().getView() != null);
        return dialog().requireView();
    }

    /**
     * Returns whichever fragment currently holds the "dialog" tag, or null if none does.
     */
    private Fragment dialog() {
        return main.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    @Test
    public void paymentIsRecordedAgainstTheBill() throws Exception {
        View pay = payDialog();
        ((EditText) pay.findViewById(R.id.edtamount)).setText("150.50");
        pay.findViewById(R.id.btnsubmit).performClick();
        // The post can land after the click returns, so the test waits for exactly one record.
        TestApp.waitUntil(() -> TestApp.server.records("transaction/expense").size() == 1);
        JsonObject sent = TestApp.server.records("transaction/expense").get(0).getAsJsonObject();
        // The amount goes out as typed, the string "150.50". The invoice amount is the 200 still
        // owed, not the bill's 500.
        assertEquals("150.50", sent.getAsJsonObject("Payment_Details").get("Amount").getAsString());
        assertEquals(200.0, sent.getAsJsonObject("Invoice_Details").get("Amount").getAsDouble(), 0.001);
        assertEquals("Expense Bill", sent.getAsJsonObject("Invoice_Details").get("Trasaction_Type").getAsString());
        assertEquals(1, sent.get("Currency_Identifier").getAsInt());
        assertEquals("Vendor", sent.getAsJsonObject("Invoice_Details").get("Transaction_Scope").getAsString());
        assertEquals(3, sent.getAsJsonObject("Invoice_Details").get("School_Vendor_Identifier").getAsInt());
    }

    /** Rules: no amount, or more than is left of the bill, sends nothing. */
    @Test
    public void emptyOrTooLargeAmountIsRefused() throws Exception {
        View pay = payDialog();
        // With the field empty the dialog asks for an amount. The next try, 200.01, is one cent
        // above the 200 left on the bill.
        pay.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.enter) + " " + main.getString(R.string.amount), TestApp.toast());
        ((EditText) pay.findViewById(R.id.edtamount)).setText("200.01");
        pay.findViewById(R.id.btnsubmit).performClick();
        assertEquals("Payment amount is more than bill amount", TestApp.toast());
        idle();
        // Neither refusal may post anything. The count is read after idle so that any queued post
        // would already be counted.
        assertEquals(0, TestApp.server.records("transaction/expense").size());
    }
}
