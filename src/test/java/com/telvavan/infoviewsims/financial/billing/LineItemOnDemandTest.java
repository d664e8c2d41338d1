/*
 * Exercises the line-item-on-demand screen for one classroom: setUp opens it through
 * Fin.openPaymentScreen, picks the classroom and waits for its two student rows, and student(i)
 * returns a row by index. Tests set the invoice item, currency, payment mode, payer and due date,
 * tick students with amounts, then read the bodies sent to transaction/double or the refusal
 * toasts.
 */
package com.telvavan.infoviewsims.financial.billing;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.financial.LineItemOnDemandPayment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bill a classroom's students on demand, item by item (hub › Line item on demand). */
@RunWith(RobolectricTestRunner.class)
public class LineItemOnDemandTest {

    private MainActivity main;
    /**
     * Root view of the payment screen, set in setUp and read by student(i) and every test.
     */
    private View view;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        main = Fin.hub();
        view = Fin.openPaymentScreen(main, R.id.btnlineitemondemand, LineItemOnDemandPayment.class);
        TestApp.pick(view, R.id.spclassroom, R.id.imgclassroom, "Basic 4");
        LinearLayout students = view.findViewById(R.id.layoutforitems);
        // Picking the classroom loads its students; the wait for exactly two rows underlies the
        // indexes 0 and 1 used by the tests.
        TestApp.waitUntil(() -> students.getChildCount() == 2);
    }

    private View student(int i) {
        // Looks the layout up again on each call, so it returns the row currently at index i.
        return ((LinearLayout) view.findViewById(R.id.layoutforitems)).getChildAt(i);
    }

    @Test
    public void billsEachTickedStudentWithTheirAmount() {
        TestApp.pick(view, R.id.spschoolinvoice, R.id.imgschoolinvoice, "Feeding");
        TestApp.pick(view, R.id.spcurrency, R.id.imgcurrency, "GHS");
        TestApp.pick(view, R.id.spmodeofpayment, R.id.imgmodeofpayment, "Cash");
        TestApp.type(view, R.id.etpayername, "Efua Boateng");
        TestApp.type(view, R.id.etduedate, "30/09/2026");
        // Only the first student is ticked and given 120, so the single bill's Amount must be 120.
        student(0).findViewById(R.id.chkbox).performClick();
        TestApp.type(student(0), R.id.etamount, "120");
        // Fin.submit is used as clicking submit and returning the body sent to transaction/double.
        JsonObject bill = Fin.submit(view, R.id.btnsubmit, "transaction/double");
        assertEquals(120.0, bill.get("Amount").getAsDouble(), 0.001);
        assertEquals(1, bill.get("School_Term_Identifier").getAsInt());
        assertEquals("Feeding", bill.getAsJsonArray("Bill_Items").get(0).getAsJsonObject().get("GL_Item_Name").getAsString());
        // Exactly one record: the unticked second student is not billed.
        assertEquals(1, TestApp.server.records("transaction/double").size());
    }

    @Test
    public void formResetsWhenTheLastTickedStudentHasNoAmount() {
        TestApp.pick(view, R.id.spschoolinvoice, R.id.imgschoolinvoice, "Feeding");
        TestApp.pick(view, R.id.spcurrency, R.id.imgcurrency, "GHS");
        TestApp.pick(view, R.id.spmodeofpayment, R.id.imgmodeofpayment, "Cash");
        TestApp.type(view, R.id.etpayername, "Efua Boateng");
        TestApp.type(view, R.id.etduedate, "30/09/2026");
        student(0).findViewById(R.id.chkbox).performClick();
        TestApp.type(student(0), R.id.etamount, "120");
        // The second student is ticked but left without an amount; the first student's bill is
        // still expected.
        student(1).findViewById(R.id.chkbox).performClick();
        TestApp.type(student(1), R.id.etamount, "");
        Fin.submit(view, R.id.btnsubmit, "transaction/double");
        // The reset is observed through the payer name clearing, and one record must have been
        // sent before it.
        TestApp.waitUntil(() -> TestApp.text(view, R.id.etpayername).isEmpty());
        assertEquals(1, TestApp.server.records("transaction/double").size());
    }

    @Test
    public void refusesWithoutPayerModeOrAmount() {
        // Each step fills one more field, so the toasts fix the order of checks: payer name, then
        // payment mode, then an amount above zero.
        assertEquals(main.getString(R.string.no_payername), Fin.clickForToast(view, R.id.btnsubmit));
        TestApp.type(view, R.id.etpayername, "Efua Boateng");
        assertEquals(main.getString(R.string.select_modeofpayment), Fin.clickForToast(view, R.id.btnsubmit));
        TestApp.pick(view, R.id.spmodeofpayment, R.id.imgmodeofpayment, "Cash");
        TestApp.pick(view, R.id.spcurrency, R.id.imgcurrency, "GHS");
        TestApp.type(view, R.id.etduedate, "30/09/2026");
        TestApp.pick(view, R.id.spschoolinvoice, R.id.imgschoolinvoice, "Feeding");
        // No student is ticked and no amount typed, so the total is not above zero and
        // bill_less_zero is shown without any request.
        assertEquals(main.getString(R.string.bill_less_zero), Fin.clickForToast(view, R.id.btnsubmit));
        assertEquals(0, TestApp.server.records("transaction/double").size());
    }
}
