/*
 * Reaches ModifyPaidPaymentFragment through the invoice bill report and checks the pay_reversal
 * request it sends. setUp creates a bill, marks it Paid with a zero amount, posts one payment
 * history entry for it, then walks report row › bill details › its payment › edit, using
 * dialog(tag) to wait for each DialogFragment by tag. Tests fill the amount, bank account, reason
 * and sometimes the date, then read either the submitted body or the validation toast.
 */
package com.telvavan.infoviewsims.financial.billing;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.financial.FinancialReportsFragment;
import com.telvavan.infoviewsims.fragment.financial.InvoiceBillReportFragment;
import com.telvavan.infoviewsims.fragment.financial.ModifyPaidPaymentFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Correct a recorded payment. Invoice bill report › a paid bill › details › Update › the bill's
 * payments › a payment › edit › ModifyPaidPaymentFragment.
 */
@RunWith(RobolectricTestRunner.class)
public class ModifyPaymentTest {

    private MainActivity main;
    /**
     * Root view of the modify screen, taken from the current screen at the end of setUp.
     */
    private View view;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        // Bills.bill returns the new bill's ledger identifier, which the following posts use as
        // its transaction path and history key.
        String gl = Bills.bill(1, "Term 1 fees", "Tuition:300.00");
        // The bill's transaction record is given Paid status and an Amount of 0, the state of a
        // fully paid bill.
        TestApp.post("transaction/" + gl, "{\"Bill_Status\": \"Paid\", \"Amount\": \"0\"}");
        Bills.report();
        // One 300 cash payment against that bill, into the Cash Office account the tests pick
        // again, with the payer the reversal must carry.
        TestApp.post("transaction/payment_history", "{\"School_Identifier\": 1, \"Student_Identifier\": 1, \"General_Ledger_Identifier\": " + gl + ","
                + " \"Name\": \"Kwame Boateng\", \"Classroom_Name\": \"Basic 4\", \"Created_Datetime\": \"2026-09-10T10:00:00.000Z\","
                + " \"Transaction_Description\": \"Fees paid\", \"Original_Amount\": \"300.00\", \"Amount\": \"300.00\", \"Bill_Amount\": \"0\","
                + " \"Bill_Original_Amount\": \"300.00\", \"Currency_Identifier\": 1, \"Currency_Short_Symbol\": \"GHS\", \"Payment_Mode\": \"Cash\","
                + " \"Payer_Payee\": \"Efua Boateng\", \"School_Bank_Account_Identifier\": 2, \"Bill_Status\": \"Paid\","
                + " \"Bill_Payment_Receipt_S3_URL\": \"\", \"Cheque_Number\": \"\", \"Bank_Account_Name\": \"Cash Office\", \"Created_By\": \"Ama Mensah\"}");
        main = Fin.hub();
        Fin.open(main, R.id.btnfinancialreports, FinancialReportsFragment.class);
        View report = Fin.open(main, R.id.btninvoicebillreport, InvoiceBillReportFragment.class).requireView();
        // The report's filter submit loads the bills; with one bill posted the wait is for a
        // single row.
        report.findViewById(R.id.include).findViewById(R.id.btnsubmit).performClick();
        LinearLayout bills = report.findViewById(R.id.linearlayout);
        TestApp.waitUntil(() -> bills.getChildCount() == 1);
        bills.getChildAt(0).performClick();
        // The test expects the bill details dialog to stay open after btncancel and then show the
        // bill's payments under llitemsrevenue.
        dialog("bill details").findViewById(R.id.btncancel).performClick();
        LinearLayout payments = dialog("bill details").findViewById(R.id.llitemsrevenue);
        TestApp.waitUntil(() -> payments.getChildCount() == 1);
        payments.getChildAt(0).performClick();
        // Picking the payment opens a dialog tagged dialog; its edit button replaces the main
        // screen with ModifyPaidPaymentFragment, which setUp then waits for.
        dialog("dialog").findViewById(R.id.btneditpayment).performClick();
        TestApp.waitUntil(() -> TestApp.screen(main) instanceof ModifyPaidPaymentFragment && TestApp.screen(main).getView() != null);
        view = TestApp.screen(main).requireView();
    }

    /**
     * Waits until a fragment with the tag exists and has a view, then returns that view; the cast
     * assumes the tagged fragment is a DialogFragment.
     */
    private View dialog(String tag) {
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
                && main.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).requireView();
    }

    @Test
    public void reversalCarriesTheNewAmountAndReason() {
        TestApp.type(view, R.id.etamountcollected, "250");
        TestApp.pick(view, R.id.spbankaccount, R.id.imgbankaccount, "Cash Office");
        TestApp.type(view, R.id.etreasonforchange, "Miscounted cash");
        // The body must carry the typed amount as New_Amount, the reason as trans_desc and the
        // payer from the payment history.
        JsonObject sent = Fin.submit(view, R.id.btnsubmit, "transaction/pay_reversal");
        assertEquals(250.0, sent.get("New_Amount").getAsDouble(), 0.001);
        assertEquals("Miscounted cash", sent.get("trans_desc").getAsString());
        assertEquals("Efua Boateng", sent.get("payer_payee").getAsString());
    }

    @Test
    public void reversalCarriesTheChosenDate() {
        TestApp.type(view, R.id.etamountcollected, "250");
        TestApp.pick(view, R.id.spbankaccount, R.id.imgbankaccount, "Cash Office");
        TestApp.type(view, R.id.etreasonforchange, "Miscounted cash");
        // The date is typed as day/month/year and must arrive in updated_datetime as
        // year-month-day.
        TestApp.type(view, R.id.etupdateddate, "12/09/2026");
        JsonObject sent = Fin.submit(view, R.id.btnsubmit, "transaction/pay_reversal");
        assertEquals("2026-09-12", sent.get("updated_datetime").getAsString());
    }

    @Test
    public void needsAmountAndReason() {
        // An empty amount is refused first; then, with amount and account set, an empty reason is
        // refused; neither case sends a reversal.
        TestApp.type(view, R.id.etamountcollected, "");
        assertEquals("Enter " + main.getString(R.string.amount1), Fin.clickForToast(view, R.id.btnsubmit));
        TestApp.type(view, R.id.etamountcollected, "250");
        TestApp.pick(view, R.id.spbankaccount, R.id.imgbankaccount, "Cash Office");
        TestApp.type(view, R.id.etreasonforchange, "");
        assertEquals("Enter " + main.getString(R.string.comments), Fin.clickForToast(view, R.id.btnsubmit));
        assertEquals(0, TestApp.server.records("transaction/pay_reversal").size());
    }

    @Test
    public void loneDecimalPointAsksForTheAmount() {
        // A lone decimal point counts as no amount and gets the same prompt as an empty field,
        // with no reversal sent.
        TestApp.type(view, R.id.etamountcollected, ".");
        TestApp.pick(view, R.id.spbankaccount, R.id.imgbankaccount, "Cash Office");
        TestApp.type(view, R.id.etreasonforchange, "Miscounted cash");
        assertEquals("Enter " + main.getString(R.string.amount1), Fin.clickForToast(view, R.id.btnsubmit));
        assertEquals(0, TestApp.server.records("transaction/pay_reversal").size());
    }
}
