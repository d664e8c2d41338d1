/*
 * Checks applying an external bank payment to a student bill. setUp stores a 300.00 GHS bill for
 * Kwame and a pending 300.00 bank deposit with external id 77. It then goes through Financial
 * reports › Bank activity report, submits, switches to the second list and uses Fin.applyToBills
 * to open PayBillExternalPayment listing the one bill. Tests select that bill and submit a general
 * payment, or read the toasts for a missing bill and a bad date.
 */
package com.telvavan.infoviewsims.financial.billing;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.financial.BankActivityReport;
import com.telvavan.infoviewsims.fragment.financial.FinancialReportsFragment;
import com.telvavan.infoviewsims.fragment.financial.PayBillExternalPayment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Apply an external bank payment to a student's bill. Financial reports › Bank activity report ›
 * Submit › pending › a payment › Apply to bills › PayBillExternalPayment.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalPaymentTest {

    /**
     * Each test gets a fresh instance, so setUp sets these fields anew before every test.
     */
    private MainActivity main;
    private View view;
    /**
     * The bill's ledger id; the payment's related transaction must point to it.
     */
    private String bill;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        // The bill's 300.00 equals the deposit's Amount, so the payment covers the whole bill.
        bill = Bills.bill(1, "Term 1 fees", "Tuition:300.00");
        // The bill and payment ledger ids are empty, and the status is Pending.
        TestApp.post("transaction/external_payment_report", "{\"School_Identifier\": 1, \"Ext_General_Ledger_Transaction_Identifier\": 77,"
                + " \"Bill_General_Ledger_Identifier\": \"\", \"Payment_General_Ledger_Identifier\": \"\", \"Name\": \"Kwame Boateng\","
                + " \"Student_Identifier\": 1, \"Classroom_Name\": \"Basic 4\", \"Classroom_Identifier\": 1, \"Transaction_Type\": \"Bank Deposit\","
                + " \"Transaction_Description\": \"Fees at bank\", \"Payer_Payee\": \"Efua Boateng\", \"Created_By\": \"Bank\","
                + " \"Created_Datetime\": \"2026-09-05T10:00:00.000Z\", \"Payment_Datetime\": \"2026-09-05T10:00:00.000Z\", \"Amount\": \"300.00\","
                + " \"Currency_Identifier\": 1, \"Currency_Short_Symbol\": \"GHS\", \"Transaction_Status\": \"Pending\"}");
        main = Fin.hub();
        // Fin.open clicks a button on the screen currently shown, so the reports screen must be
        // open before the bank report button can be found.
        Fin.open(main, R.id.btnfinancialreports, FinancialReportsFragment.class);
        View report = Fin.open(main, R.id.btnbankactivityreport, BankActivityReport.class).requireView();
        report.findViewById(R.id.rbbank).performClick();
        report.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> true);
        // The second option lists the pending deposits; the stored deposit is the single row
        // applyToBills waits for.
        report.findViewById(R.id.rb2).performClick();
        // Taps that row, presses Apply to bills in the dialog tagged "bill details", and returns
        // the view once it lists one bill.
        view = Fin.applyToBills(main, report.findViewById(R.id.llitems), "bill details", PayBillExternalPayment.class);
    }

    @Test
    public void bankPaymentSettlesTheChosenBill() {
        ((LinearLayout) view.findViewById(R.id.layoutforitems)).getChildAt(0).findViewById(R.id.btnselect).performClick();
        TestApp.type(view, R.id.etdateofpayment, "05/09/2026");
        // Fin.submit returns the newest record under transaction/general_payment once one more is
        // stored.
        JsonObject pay = Fin.submit(view, R.id.btnsubmit, "transaction/general_payment");
        // The whole 300.00 is applied.
        assertEquals(300.0, pay.get("Amount").getAsDouble(), 0.001);
        // The payment carries the deposit's external id, 77.
        assertEquals(77, pay.get("Ext_General_Ledger_Transaction_Identifier").getAsInt());
        // The first related transaction points to the stored bill's ledger id.
        assertEquals(bill, pay.getAsJsonArray("GL_Related_Transactions").get(0).getAsJsonObject()
                .get("Related_Transaction_To").getAsString());
    }

    @Test
    public void needsABillAndAValidDate() {
        // With no bill selected, submitting gives the bill_less_zero toast.
        assertEquals(main.getString(R.string.bill_less_zero), Fin.clickForToast(view, R.id.btnsubmit));
        ((LinearLayout) view.findViewById(R.id.layoutforitems)).getChildAt(0).findViewById(R.id.btnselect).performClick();
        // Day 45 and month 13 make the date invalid.
        TestApp.type(view, R.id.etdateofpayment, "45/13/2026");
        assertEquals(main.getString(R.string.invalid_date), Fin.clickForToast(view, R.id.btnsubmit));
        // Both clicks were refused, so no payment was stored.
        assertEquals(0, TestApp.server.records("transaction/general_payment").size());
    }
}
