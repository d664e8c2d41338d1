/*
 * Walks from the hub to one unpaid bill's line items and checks what a line-item payment sends.
 * setUp seeds a bill with Tuition at 1500 and Feeding at 450 for student 1. It then picks a
 * classroom and student on the bill list, opens the single bill and waits until PayBillItem shows
 * both rows. Tests tick rows, type amounts and read the last "transaction/general_payment" record.
 */
package com.telvavan.infoviewsims.financial.billing;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.financial.PayBillItem;
import com.telvavan.infoviewsims.fragment.financial.SelectBillForLineITemPayment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pay chosen line items of one unpaid bill (hub › Pay bill item › a bill › PayBillItem). */
@RunWith(RobolectricTestRunner.class)
public class PayBillItemTest {

    private MainActivity main;
    private View view;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        Bills.bill(1, "Term 1 fees", "Tuition:1500.00", "Feeding:450.00");
        main = Fin.hub();
        View list = Fin.open(main, R.id.btnpaybillitem, SelectBillForLineITemPayment.class).requireView();
        TestApp.pick(list, R.id.spclassroom, R.id.imgclassroom, "Basic 4");
        TestApp.pick(list, R.id.spstudent, R.id.imgstudent, "Kwame  Boateng");
        list.findViewById(R.id.btnsubmit).performClick();
        LinearLayout bills = list.findViewById(R.id.linearlayout);
        TestApp.waitUntil(() -> bills.getChildCount() == 1);
        bills.getChildAt(0).performClick();
        // The screen swap and its view creation happen asynchronously, so both the screen type and
        // a non-null view are awaited before requireView.
        TestApp.waitUntil(() -> TestApp.screen(main) instanceof PayBillItem && TestApp.screen(main).getView() != null);
        view = TestApp.screen(main).requireView();
        LinearLayout items = view.findViewById(R.id.layoutforitems);
        // Two rows, one per seeded item; item(0) and item(1) rely on this count.
        TestApp.waitUntil(() -> items.getChildCount() == 2);
    }

    /**
     * Looks the container up again on each call, so it always returns the current row at that
     * index.
     */
    private View item(int i) {
        return ((LinearLayout) view.findViewById(R.id.layoutforitems)).getChildAt(i);
    }

    @Test
    public void paysCheckedItemsOfTheBill() {
        // Only the ticked row is paid: Feeding at a typed 200 in place of its 450, so the total,
        // Amount and the one Bill_Items entry all reflect that row alone.
        item(1).findViewById(R.id.chkbox).performClick();
        TestApp.type(item(1), R.id.etamount, "200");
        TestApp.pick(view, R.id.spmodeofpayment, R.id.imgmodeofpayment, "Cash");
        TestApp.type(view, R.id.etpaidby, "Efua Boateng");
        assertTrue(TestApp.text(view, R.id.tvtotalamount).endsWith("200.00"));
        view.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("transaction/general_payment").size() == 1);
        JsonObject pay = TestApp.last("transaction/general_payment");
        assertEquals(200.0, pay.get("Amount").getAsDouble(), 0.001);
        assertEquals("Efua Boateng", pay.get("Payer_Payee").getAsString());
        assertEquals(1, pay.getAsJsonArray("Bill_Items").size());
        assertEquals("Feeding", pay.getAsJsonArray("Bill_Items").get(0).getAsJsonObject().get("GL_Item_Name").getAsString());
    }

    @Test
    public void refusesIncompletePayments() {
        // Each refusal comes in turn: no item ticked, an amount of 0 on a ticked row (treated as
        // missing), no mode, no cheque number for Cheque, an unparseable date, and last the payer.
        assertEquals("Select the bill items to pay", Fin.clickForToast(view, R.id.btnsubmit));
        item(0).findViewById(R.id.chkbox).performClick();
        TestApp.type(item(0), R.id.etamount, "0");
        assertEquals("Enter the amount for all items", Fin.clickForToast(view, R.id.btnsubmit));
        TestApp.type(item(0), R.id.etamount, "100");
        assertEquals("Please select a mode of payment", Fin.clickForToast(view, R.id.btnsubmit));
        TestApp.pick(view, R.id.spmodeofpayment, R.id.imgmodeofpayment, "Cheque");
        assertEquals("Enter Cheque Number", Fin.clickForToast(view, R.id.btnsubmit));
        TestApp.type(view, R.id.etchequenumber, "000123");
        // The trailing character makes the date text invalid, so only the date check fails here.
        TestApp.type(view, R.id.etdateofpayment, "31/02/2026x");
        assertEquals("Please enter a valid date", Fin.clickForToast(view, R.id.btnsubmit));
        TestApp.type(view, R.id.etdateofpayment, "01/09/2026");
        assertEquals("Enter Payer", Fin.clickForToast(view, R.id.btnsubmit));
        // None of the refusals may reach the server.
        assertEquals(0, TestApp.server.records("transaction/general_payment").size());
    }

    /** Back on the bill list, the student's name typed with a trailing space still lists the student's bill. */
    @Test
    public void billListTakesPaddedStudentName() {
        // Going back from PayBillItem returns to the bill list, which is awaited before it is
        // used.
        main.onBackPressed();
        View list = TestApp.awaitScreen(main, SelectBillForLineITemPayment.class).requireView();
        // The name is typed into the student field rather than picked, so the text keeps its
        // trailing space instead of matching a list entry.
        TestApp.type(list, R.id.spstudent, "Kwame  Boateng ");
        list.findViewById(R.id.btnsubmit).performClick();
        LinearLayout bills = list.findViewById(R.id.linearlayout);
        TestApp.waitUntil(() -> bills.getChildCount() == 1);
    }
}
