/*
 * Exercises the pay-bill screen: amounts per bill, a mode of payment, and what gets recorded or
 * refused. setUp starts the server and tearDown stops it, and setUp seeds a Tuition bill of 1500
 * for student 1. The identifier returned by Bills.bill is kept in gl and compared with
 * Related_Transaction_To in recorded "transaction/general_payment" bodies. The online-mode tests
 * wait for a decline alert and check that no payment records appear. answerTopAdvanceQuestion
 * clicks through the advance-payment dialogs raised by overpaid bills.
 */
package com.telvavan.infoviewsims.financial.billing;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.financial.PayBillUIFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Pay a student's bills (hub › Pay bill › find student › amounts per bill › mode › Submit). */
@RunWith(RobolectricTestRunner.class)
public class PayBillUITest {

    private MainActivity main;
    private View view;
    /**
     * Identifier of the setUp bill as returned by Bills.bill; recorded payments must point back to
     * it.
     */
    private String gl;

    @Before
    public void setUp() throws Exception {
        // Paired with stopServer in tearDown, which JUnit runs even when the test fails.
        TestApp.startServer();
        gl = Bills.bill(1, "Term 1 fees", "Tuition:1500.00");
        main = Fin.hub();
        view = Fin.open(main, R.id.btnpaybill, PayBillUIFragment.class).requireView();
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    /**
     * Waits for exactly one bill row and types the amount into it, so it suits only tests that
     * seed no second bill for the student.
     */
    private void chooseStudentAndPay(String amount) {
        TestApp.findStudent(main, TestApp.screen(main).requireView(), "Kwame");
        LinearLayout bills = view.findViewById(R.id.layoutforitems);
        TestApp.waitUntil(() -> bills.getChildCount() == 1);
        TestApp.type(bills.getChildAt(0), R.id.etamount, amount);
    }

    @Test
    public void cashPaymentIsRecordedAgainstTheBill() {
        chooseStudentAndPay("500");
        // The expected 1,000.00 equals the 1500 bill less the 500 typed.
        assertTrue(TestApp.text(view, R.id.tvpayinfo).endsWith("1,000.00"));
        TestApp.pick(view, R.id.spnmodeofpayment, R.id.imgmodeofpayment, "Cash");
        TestApp.type(view, R.id.etpaidby, "Efua Boateng");
        TestApp.type(view, R.id.etcomment, "First instalment");
        TestApp.type(view, R.id.etdateofpayment, "01/09/2026");
        view.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("transaction/general_payment").size() == 1);
        JsonObject pay = TestApp.last("transaction/general_payment");
        assertEquals(500.0, pay.get("Amount").getAsDouble(), 0.001);
        assertEquals("Cash", pay.get("Payment_Mode").getAsString());
        // The first related transaction ties the payment to the bill seeded in setUp.
        assertEquals(gl, pay.getAsJsonArray("GL_Related_Transactions").get(0).getAsJsonObject()
                .get("Related_Transaction_To").getAsString());
    }

    @Test
    public void declinedMobileMoneyShowsErrorAndStoresNothing() {
        chooseStudentAndPay("200");
        // The online mode is filled through edtpayerpayee and edtmobilemoneynum instead of the
        // etpaidby field used for cash.
        TestApp.pick(view, R.id.spnmodeofpayment, R.id.imgmodeofpayment, "MTN Mobile Money - ONLINE");
        TestApp.type(view, R.id.edtpayerpayee, "Efua Boateng");
        TestApp.type(view, R.id.edtmobilemoneynum, "0244000030");
        TestApp.type(view, R.id.etcomment, "Fees");
        view.findViewById(R.id.btnsubmit).performClick();
        // the first login's release notes are an alert too, shown before the decline
        TestApp.waitUntil(() -> String.valueOf(TestApp.alert()).startsWith("Payment declined"));
        // A decline must leave both the payment records and the "paid_services" records empty.
        assertEquals(0, TestApp.server.records("transaction/general_payment").size());
        assertEquals(0, TestApp.server.records("paid_services").size());
    }

    /** The card provider's start is refused by the stand-in: the decline is shown and nothing is paid. */
    @Test
    public void declinedCardPaymentShowsDeclineAndStoresNothing() {
        chooseStudentAndPay("200");
        TestApp.pick(view, R.id.spnmodeofpayment, R.id.imgmodeofpayment, "Visa Card - ONLINE");
        // Choosing the card mode must reveal the llcard section before its fields are typed.
        assertEquals(View.VISIBLE, view.findViewById(R.id.llcard).getVisibility());
        TestApp.type(view, R.id.edtname, "Efua Boateng");
        TestApp.type(view, R.id.edtcardphonenum, "+233244000030");
        TestApp.type(view, R.id.edtcard, "4111111111111111");
        TestApp.type(view, R.id.edtmonth, "12");
        TestApp.type(view, R.id.edtyear, "2028");
        TestApp.type(view, R.id.edtcvv, "123");
        TestApp.type(view, R.id.etcomment, "Fees");
        view.findViewById(R.id.btnsubmit).performClick();
        // the first login's release notes are an alert too, shown before the decline
        TestApp.waitUntil(() -> String.valueOf(TestApp.alert()).startsWith("Payment declined"));
        assertEquals(0, TestApp.server.records("transaction/general_payment").size());
        assertEquals(0, TestApp.server.records("paid_service_cardpaymentcc").size());
    }

    @Test
    public void refusesPaymentWithoutStudentModeOrComment() {
        // Refusals follow in order: no student, then no mode, then, with mode and paid-by filled,
        // the missing comment.
        assertEquals(main.getString(R.string.selectstudent), Fin.clickForToast(view, R.id.btnsubmit));
        chooseStudentAndPay("100");
        assertEquals(main.getString(R.string.select_modeofpayment), Fin.clickForToast(view, R.id.btnsubmit));
        TestApp.pick(view, R.id.spnmodeofpayment, R.id.imgmodeofpayment, "Cash");
        TestApp.type(view, R.id.etpaidby, "Efua Boateng");
        assertEquals("Enter " + main.getString(R.string.comments), Fin.clickForToast(view, R.id.btnsubmit));
        assertEquals(0, TestApp.server.records("transaction/general_payment").size());
    }

    /** Amounts typed on two bills, then another payment account chosen and one bill typed again: only that bill is paid. */
    @Test
    public void changingAccountDropsAmountsNoLongerShown() {
        Bills.bill(1, "Term 1 books", "Books:300.00");
        TestApp.findStudent(main, TestApp.screen(main).requireView(), "Kwame");
        LinearLayout bills = view.findViewById(R.id.layoutforitems);
        // Two rows now: the setUp Tuition bill and the Books bill at 300.
        TestApp.waitUntil(() -> bills.getChildCount() == 2);
        TestApp.type(bills.getChildAt(0), R.id.etamount, "200");
        TestApp.type(bills.getChildAt(1), R.id.etamount, "100");
        // After the account change only the first row is typed again, so the 100 typed earlier on
        // the second row must not be paid.
        TestApp.pick(view, R.id.spbankaccount, R.id.imgbankaccount, "Riverside Operating Account");
        TestApp.type(bills.getChildAt(0), R.id.etamount, "200");
        TestApp.pick(view, R.id.spnmodeofpayment, R.id.imgmodeofpayment, "Cash");
        TestApp.type(view, R.id.etpaidby, "Efua Boateng");
        TestApp.type(view, R.id.etcomment, "First instalment");
        TestApp.type(view, R.id.etdateofpayment, "01/09/2026");
        view.findViewById(R.id.btnsubmit).performClick();
        // Waiting for at least one record and then settling gives any second payment time to
        // arrive before the count is checked, so the exact count of one has meaning; the payment
        // left is the 200.
        TestApp.waitUntil(() -> TestApp.server.records("transaction/general_payment").size() >= 1);
        TestApp.settle();
        assertEquals(1, TestApp.server.records("transaction/general_payment").size());
        assertEquals(200.0, TestApp.last("transaction/general_payment").get("Amount").getAsDouble(), 0.001);
    }

    /** Without the date picker the payment date is today's again after a payment whose receipt was looked up, so the next payment is made. */
    @Test
    public void nextPaymentWithoutDatePickerIsMade() throws Exception {
        // The role is removed before the hub and screen are reopened, so the screen built by setUp
        // with the role is replaced.
        TestApp.withoutRole("Pay Bill Date Picker");
        main = Fin.hub();
        view = Fin.open(main, R.id.btnpaybill, PayBillUIFragment.class).requireView();
        for (int n = 1; n <= 2; n++) {
            chooseStudentAndPay("100");
            TestApp.pick(view, R.id.spnmodeofpayment, R.id.imgmodeofpayment, "Cash");
            TestApp.type(view, R.id.etpaidby, "Efua Boateng");
            TestApp.type(view, R.id.etcomment, "Instalment");
            // Only the first pass asks for the receipt; the second pass then shows whether a
            // payment still goes through after that lookup.
            if (n == 1) view.findViewById(R.id.chkviewreceipt).performClick();
            view.findViewById(R.id.btnsubmit).performClick();
            TestApp.settle();
            // the receipt is looked up 7 s after the payment
            org.robolectric.shadows.ShadowLooper.idleMainLooper(7, java.util.concurrent.TimeUnit.SECONDS);
            TestApp.settle();
        }
        // Each of the two passes must have posted one payment.
        assertEquals(2, TestApp.server.records("transaction/general_payment").size());
    }

    /** The advance question on top: its bill's "Yes, Pay Bill and Create Advance Payment", then "No" to splitting. */
    private static void answerTopAdvanceQuestion() {
        // Clicks the positive button on the dialog on top, then the negative button on whichever
        // dialog is on top after that.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Walks the shown dialogs from the newest backwards, so the dialog on top is answered
            // first.
            for (int i = shown.size() - 1; i >= 0; i--) {
                // ProgressDialog is a subclass of AlertDialog, so it has to be excluded by name;
                // dialogs no longer showing are skipped.
                if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog) && shown.get(i).isShowing()) {
                    ((AlertDialog) shown.get(i)).getButton(button).performClick();
                    // One click per button: the loop stops at the first matching dialog.
                    break;
                }
            }
            // The condition always holds, so the wait returns at the helper's first check before
            // the next dialog is searched.
            TestApp.waitUntil(() -> true);
        }
    }

    /** Two bills overpaid and both advance questions answered, the one on top first: each payment carries its own bill's excess. */
    @Test
    public void eachOverpaidBillCarriesItsOwnExcess() {
        // A second bill, Books at 300, gives the student two bills to overpay.
        String books = Bills.bill(1, "Term 1 books", "Books:300.00");
        TestApp.findStudent(main, TestApp.screen(main).requireView(), "Kwame");
        LinearLayout bills = view.findViewById(R.id.layoutforitems);
        TestApp.waitUntil(() -> bills.getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            View row = bills.getChildAt(i);
            // Row order is not relied on: the Books row gets 400, which is 100 over its 300, and
            // the Tuition row gets 1750, which is 250 over its 1500.
            TestApp.type(row, R.id.etamount, TestApp.text(row, R.id.tvcomment).equals("Term 1 books") ? "400" : "1750");
        }
        TestApp.pick(view, R.id.spnmodeofpayment, R.id.imgmodeofpayment, "Cash");
        TestApp.type(view, R.id.etpaidby, "Efua Boateng");
        TestApp.type(view, R.id.etcomment, "Fees and books");
        TestApp.type(view, R.id.etdateofpayment, "01/09/2026");
        view.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> true);
        // Called once for each overpaid bill, because each bill raises its own question.
        answerTopAdvanceQuestion();
        answerTopAdvanceQuestion();
        TestApp.waitUntil(() -> TestApp.server.records("transaction/general_payment").size() == 2);
        for (com.google.gson.JsonElement e : TestApp.server.records("transaction/general_payment")) {
            JsonObject pay = e.getAsJsonObject();
            // The bill each record points to decides the excess expected: 100 for Books, 250 for
            // Tuition.
            boolean forBooks = books.equals(pay.getAsJsonArray("GL_Related_Transactions").get(0).getAsJsonObject()
                    .get("Related_Transaction_To").getAsString());
            assertEquals(forBooks ? 100.0 : 250.0, pay.get("Advance_Payment").getAsDouble(), 0.001);
        }
    }
}
