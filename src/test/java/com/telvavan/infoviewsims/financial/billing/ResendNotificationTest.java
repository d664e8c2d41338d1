/*
 * Covers the two resend screens, one for bills and one for payments, which share a flow. The user
 * picks a classroom and a date range, lists rows with Submit, ticks rows or sets a route, then
 * presses Send. september fills the classroom and range and waits for one row. resendFirst adds
 * the tick and the send and returns the body recorded under "resend_bill_receipt" for either
 * screen. Bill tests seed a bill with Bills.bill; payment tests post a payment history record with
 * ledger identifier 77.
 */
package com.telvavan.infoviewsims.financial.billing;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.financial.ResendBillNotification;
import com.telvavan.infoviewsims.fragment.financial.ResendPaymentNotification;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Resend bill notifications and resend payment notifications (hub buttons). */
@RunWith(RobolectricTestRunner.class)
public class ResendNotificationTest {

    private MainActivity main;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        // Only the hub is shared; each test opens the resend screen it needs.
        main = Fin.hub();
    }

    /** Classroom and dates, Submit, tick the first row found, Send: returns the stored request. */
    private JsonObject resendFirst(View view) {
        LinearLayout rows = september(view, "Basic 4");
        rows.getChildAt(0).findViewById(R.id.tbSelect).performClick();
        // Both screens record their send under the same "resend_bill_receipt" name, so this helper
        // serves both.
        return Fin.submit(view, R.id.btnsendnotification, "resend_bill_receipt");
    }

    @Test
    public void resendsTheChosenBill() {
        String gl = Bills.bill(1, "Term 1 fees", "Tuition:1500.00");
        View view = Fin.open(main, R.id.btnresendbillnotification, ResendBillNotification.class).requireView();
        JsonObject sent = resendFirst(view);
        // Trasaction_Type is spelled the way the request carries it; the payment screen sends
        // "Student Bill Payment" under the same key.
        assertEquals("Student Bill", sent.get("Trasaction_Type").getAsString());
        assertEquals(gl, sent.getAsJsonArray("Items").get(0).getAsJsonObject().get("General_Ledger_Identifier").getAsString());
    }

    @Test
    public void resendsTheChosenPayment() {
        // Posted before the screen opens, with a created time inside the range that september
        // searches, so the payment screen lists this one row.
        TestApp.post("transaction/payment_history", "{\"School_Identifier\": 1, \"Classroom_Identifier\": 1, \"Student_Identifier\": 2,"
                + " \"Name\": \"Abena Boateng\", \"General_Ledger_Identifier\": 77, \"Created_Datetime\": \"2026-09-10T10:00:00.000Z\","
                + " \"Transaction_Description\": \"Fees\", \"Original_Amount\": \"300.00\", \"Amount\": \"300.00\","
                + " \"Bill_Status\": \"Paid\", \"Currency_Short_Symbol\": \"GHS\", \"Related_Transaction_To\": 70}");
        View view = Fin.open(main, R.id.btnresendpaymentnotification, ResendPaymentNotification.class).requireView();
        JsonObject sent = resendFirst(view);
        assertEquals("Student Bill Payment", sent.get("Trasaction_Type").getAsString());
        // 77 is the General_Ledger_Identifier of the posted history record.
        assertEquals("77", sent.getAsJsonArray("Items").get(0).getAsJsonObject().get("General_Ledger_Identifier").getAsString());
    }

    @Test
    public void needsClassroomDatesAndABill() {
        Bills.bill(1, "Term 1 fees", "Tuition:1500.00");
        View view = Fin.open(main, R.id.btnresendbillnotification, ResendBillNotification.class).requireView();
        // Refusals come in order: no classroom (the toast is the classroom array's first entry),
        // no start date, a start date after the end date, and, once rows are listed, no ticked
        // bill on Send.
        assertEquals(main.getResources().getStringArray(R.array.classroom)[0], Fin.clickForToast(view, R.id.btnsubmit));
        TestApp.pick(view, R.id.spclassroom, R.id.imgclassroom, "Basic 4");
        assertEquals("Enter " + main.getString(R.string.start_date), Fin.clickForToast(view, R.id.btnsubmit));
        TestApp.type(view, R.id.etstartdate, "30/09/2026");
        // The start date is set after the end date to raise dateerror; the two dates are then put
        // in order.
        TestApp.type(view, R.id.etenddate, "01/09/2026");
        assertEquals(main.getString(R.string.dateerror), Fin.clickForToast(view, R.id.btnsubmit));
        TestApp.type(view, R.id.etstartdate, "01/09/2026");
        TestApp.type(view, R.id.etenddate, "30/09/2026");
        view.findViewById(R.id.btnsubmit).performClick();
        LinearLayout rows = view.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        assertEquals(main.getString(R.string.select_bill), Fin.clickForToast(view, R.id.btnsendnotification));
        // None of the refusals may send a request.
        assertEquals(0, TestApp.server.records("resend_bill_receipt").size());
    }

    /** A student picked in one classroom is dropped when another classroom is picked; its bills are listed. */
    @Test
    public void otherClassroomDropsPickedStudent() {
        Bills.bill(3, "Term 1 fees", "Tuition:1500.00");
        View view = Fin.open(main, R.id.btnresendbillnotification, ResendBillNotification.class).requireView();
        TestApp.pick(view, R.id.spclassroom, R.id.imgclassroom, "Basic 4");
        // The student is picked from Basic 4's list; september then switches to Basic 5 and must
        // list the bill seeded for student 3.
        TestApp.pick(view, R.id.spstudent, R.id.imgstudent, "Kwame Boateng");
        LinearLayout rows = september(view, "Basic 5");
        assertEquals("Term 1 fees", TestApp.text(rows.getChildAt(0), R.id.tvcomment));
    }

    /** The route chosen for a bill is kept when all bills are then ticked, and is sent. */
    @Test
    public void selectAllKeepsChosenRoute() {
        Bills.bill(1, "Term 1 fees", "Tuition:1500.00");
        View view = Fin.open(main, R.id.btnresendbillnotification, ResendBillNotification.class).requireView();
        LinearLayout rows = september(view, "Basic 4");
        // The route is set on the single row before the select-all click, which must leave that
        // route in place.
        Fin.choose(rows.getChildAt(0), R.id.sproute, "SMS");
        view.findViewById(R.id.tvselect).performClick();
        // The condition always holds, so the wait returns at the helper's first check.
        TestApp.waitUntil(() -> true);
        JsonObject sent = Fin.submit(view, R.id.btnsendnotification, "resend_bill_receipt");
        assertEquals("SMS", sent.getAsJsonArray("Items").get(0).getAsJsonObject().get("Notification_Type").getAsString());
    }

    /** The route chosen for a payment is kept when all payments are then ticked, and is sent. */
    @Test
    public void selectAllKeepsChosenPaymentRoute() {
        TestApp.post("transaction/payment_history", "{\"School_Identifier\": 1, \"Classroom_Identifier\": 1, \"Student_Identifier\": 2,"
                + " \"Name\": \"Abena Boateng\", \"General_Ledger_Identifier\": 77, \"Created_Datetime\": \"2026-09-10T10:00:00.000Z\","
                + " \"Transaction_Description\": \"Fees\", \"Original_Amount\": \"300.00\", \"Amount\": \"300.00\","
                + " \"Bill_Status\": \"Paid\", \"Currency_Short_Symbol\": \"GHS\", \"Related_Transaction_To\": 70}");
        View view = Fin.open(main, R.id.btnresendpaymentnotification, ResendPaymentNotification.class).requireView();
        LinearLayout rows = september(view, "Basic 4");
        Fin.choose(rows.getChildAt(0), R.id.sproute, "Email");
        view.findViewById(R.id.tvselect).performClick();
        TestApp.waitUntil(() -> true);
        // The payment screen records its send under the same name as the bill screen.
        JsonObject sent = Fin.submit(view, R.id.btnsendnotification, "resend_bill_receipt");
        assertEquals("Email", sent.getAsJsonArray("Items").get(0).getAsJsonObject().get("Notification_Type").getAsString());
    }

    /** Lists the classroom's September bills or payments on the open screen and waits for the one row. */
    private static LinearLayout september(View view, String classroom) {
        TestApp.pick(view, R.id.spclassroom, R.id.imgclassroom, classroom);
        TestApp.type(view, R.id.etstartdate, "01/09/2026");
        TestApp.type(view, R.id.etenddate, "30/09/2026");
        view.findViewById(R.id.btnsubmit).performClick();
        LinearLayout rows = view.findViewById(R.id.llayout);
        // Exactly one row is awaited, so each caller seeds a single bill or payment in the range;
        // more rows would keep this wait from ending.
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        return rows;
    }
}
