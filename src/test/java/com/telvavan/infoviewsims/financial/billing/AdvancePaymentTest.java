/*
 * Applies an unused advance payment to an open bill through the PayBillAdvance dialog and checks
 * what the dialog sends and what it refuses. Setup creates a tuition bill for student 1 and posts
 * one unpaid advance of 200.00 on general ledger 900 for the same student. It then walks Financial
 * reports to the advance payment report and opens the dialog from its row. The bill id and the
 * dialog's view are kept in fields, so each test works on the dialog its own setup opened.
 */
package com.telvavan.infoviewsims.financial.billing;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.financial.AdvancePaymentReport;
import com.telvavan.infoviewsims.fragment.financial.FinancialReportsFragment;
import com.telvavan.infoviewsims.fragment.financial.PayBillAdvance;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Apply a student's advance payment to a bill. Financial reports › Advance payment report › Submit ›
 * an unused advance › Apply to bills › PayBillAdvance.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvancePaymentTest {

    private MainActivity main;
    private View view;
    /**
     * Id returned when the bill is created; the payment request must name it as the bill the
     * advance goes to.
     */
    private String bill;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        bill = Bills.bill(1, "Term 1 fees", "Tuition:1500.00");
        TestApp.post("transaction/general_ledger_line_item_payment_history", "[{\"School_Identifier\": 1, \"Items\": [{\"GL_Item_Identifier\": 901,"
                + " \"General_Ledger_Identifier\": 900, \"Student_Identifier\": 1, \"GL_Item_Name\": \"Advance Payment\","
                + " \"Payer_Payee\": \"Efua Boateng\", \"Description\": \"Paid ahead\", \"General_Ledger_Description\": \"Advance\","
                + " \"Payment_Mode\": \"Cash\", \"School_Bank_Account_Identifier\": 2, \"Bill_Line_Item_Status\": \"Unpaid\","
                + " \"GL_Item_Amount_Balance\": \"200.00\", \"Frist_Name\": \"Kwame\", \"Middle_Name\": \"\", \"Last_Name\": \"Boateng\","
                + " \"Currency_Short_Symbol\": \"GHS\", \"Amount_Paid\": \"200.00\", \"Payment_Date\": \"2026-09-02T00:00:00.000Z\","
                + " \"Created_By\": \"Ama Mensah\"}]}]");
        main = Fin.hub();
        Fin.open(main, R.id.btnfinancialreports, FinancialReportsFragment.class);
        View report = Fin.open(main, R.id.btnadvancepaymentreport, AdvancePaymentReport.class).requireView();
        report.findViewById(R.id.btnsubmit).performClick();
        // Fin.applyToBills starts from the listed advance in the report's layout and returns the
        // view of the dialog tagged dialog1.
        view = Fin.applyToBills(main, report.findViewById(R.id.linearlayout), "dialog1", PayBillAdvance.class);
    }

    @Test
    public void advanceIsAppliedToTheChosenBill() {
        ((LinearLayout) view.findViewById(R.id.layoutforitems)).getChildAt(0).findViewById(R.id.btnselect).performClick();
        TestApp.type(view, R.id.etcomment, "Use advance");
        TestApp.type(view, R.id.etdateofpayment, "10/09/2026");
        // Fin.submit presses the submit button and returns the JSON the server received on
        // transaction/advance_payment.
        JsonObject sent = Fin.submit(view, R.id.btnsubmit, "transaction/advance_payment");
        assertEquals(bill, sent.get("Bill_Gl_Id").getAsString());
        // 900 is the advance's General_Ledger_Identifier from the posted history, not its item id
        // 901.
        assertEquals(900, sent.get("Advance_Payment_Gl_Id").getAsInt());
        assertEquals("Use advance", sent.get("Comment").getAsString());
    }

    @Test
    public void needsABillAndAComment() {
        // With no bill selected the first refusal is the bill message; the comment is checked only
        // after a bill is chosen.
        assertEquals(main.getString(R.string.select_bill), Fin.clickForToast(view, R.id.btnsubmit));
        ((LinearLayout) view.findViewById(R.id.layoutforitems)).getChildAt(0).findViewById(R.id.btnselect).performClick();
        TestApp.type(view, R.id.etcomment, "");
        assertEquals("Enter " + main.getString(R.string.comments), Fin.clickForToast(view, R.id.btnsubmit));
        // No request reached the server, so both refusals stop before anything is sent.
        assertEquals(0, TestApp.server.records("transaction/advance_payment").size());
    }
}
