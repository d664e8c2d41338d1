/*
 * Drives the on-demand payment screen through its UI and checks the request it sends. setUp opens
 * the screen, and each test finds a student and fills the form. Fin.submit then clicks Submit and
 * returns the JsonObject recorded under "transaction/double", which the assertions read. The
 * discount test replaces both main and view after posting a new invoice item. The refusal test
 * counts the server's records to show nothing was sent.
 */
package com.telvavan.infoviewsims.financial.billing;

import static org.junit.Assert.*;

import android.view.View;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.financial.OnDemandPaymentFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Take an on-demand payment for one student (hub › On-demand payment). */
@RunWith(RobolectricTestRunner.class)
public class OnDemandPaymentTest {

    private MainActivity main;
    private View view;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        // The payment screen is reached by clicking the hub's btnondemandpayment button, so the
        // hub activity is opened first; view is the root of that payment screen.
        main = Fin.hub();
        view = Fin.openPaymentScreen(main, R.id.btnondemandpayment, OnDemandPaymentFragment.class);
    }

    @Test
    public void cashPaymentForAnItemIsRecorded() {
        // The student search runs on whatever screen is current, hence TestApp.screen(main) rather
        // than view; without a student, Submit stops at the select-student message.
        TestApp.findStudent(main, TestApp.screen(main).requireView(), "Abena");
        TestApp.pick(view, R.id.spmodeofpayment, R.id.imgmodeofpayment, "Cash");
        TestApp.type(view, R.id.etpayername, "Efua Boateng");
        TestApp.type(view, R.id.etdesc, "Uniform and feeding");
        TestApp.type(view, R.id.etduedate, "30/09/2026");
        // The only item row is Feeding at 450, so the Amount asserted below is that row's 450.
        Fin.firstItem(view, "Feeding", "450");
        JsonObject pay = Fin.submit(view, R.id.btnsubmit, "transaction/double");
        assertEquals(2, pay.get("Student_Identifier").getAsInt());
        assertEquals(450.0, pay.get("Amount").getAsDouble(), 0.001);
        // settle comes before reading the alert, because the alert only appears once the reply to
        // the submission has been handled.
        TestApp.settle();
        assertEquals("Successfully sent", TestApp.alert()); // a bill payment, not an item sale
    }

    @Test
    public void rowAfterADeletedRowIsPaid() {
        TestApp.findStudent(main, TestApp.screen(main).requireView(), "Abena");
        TestApp.pick(view, R.id.spmodeofpayment, R.id.imgmodeofpayment, "Cash");
        TestApp.type(view, R.id.etpayername, "Efua Boateng");
        TestApp.type(view, R.id.etdesc, "Feeding");
        TestApp.type(view, R.id.etduedate, "30/09/2026");
        Fin.firstItem(view, "Tuition", "1500");
        // Rows are read by position in this container, so the indexes below shift as rows are
        // added or removed.
        android.widget.LinearLayout items = view.findViewById(R.id.layoutforitems);
        view.findViewById(R.id.btnadditem).performClick();
        TestApp.pick(items.getChildAt(1), R.id.spitem, R.id.imgitem, "Feeding");
        // Deleting row 0 (Tuition at 1500) moves the Feeding row up to index 0, which is why 400
        // is typed into getChildAt(0); the request must then hold that one row, Feeding at 400.
        items.getChildAt(0).findViewById(R.id.imgdelete).performClick();
        TestApp.type(items.getChildAt(0), R.id.etamount, "400");
        JsonObject pay = Fin.submit(view, R.id.btnsubmit, "transaction/double");
        assertEquals(1, pay.getAsJsonArray("Bill_Items").size());
        JsonObject item = pay.getAsJsonArray("Bill_Items").get(0).getAsJsonObject();
        assertEquals("Feeding", item.get("GL_Item_Name").getAsString());
        assertEquals(400.0, item.get("GL_Item_Amount").getAsDouble(), 0.001);
    }

    @Test
    public void nextPaymentCarriesNoCountryCodeOfTheLast() {
        TestApp.findStudent(main, TestApp.screen(main).requireView(), "Abena");
        TestApp.pick(view, R.id.spmodeofpayment, R.id.imgmodeofpayment, "Cash");
        TestApp.type(view, R.id.etpayername, "Efua Boateng");
        TestApp.type(view, R.id.etdesc, "Feeding");
        TestApp.type(view, R.id.etduedate, "30/09/2026");
        TestApp.pick(view, R.id.spmobileno, R.id.imgmobileno, "Ghana (+233)");
        TestApp.type(view, R.id.etmobile, "241234567");
        Fin.firstItem(view, "Feeding", "450");
        Fin.submit(view, R.id.btnsubmit, "transaction/double");
        // Waits for the form to clear after the first payment; the second payment picks no country
        // code and types a number with a leading zero.
        TestApp.waitUntil(() -> TestApp.text(view, R.id.etpayername).isEmpty());
        TestApp.pick(view, R.id.spmodeofpayment, R.id.imgmodeofpayment, "Cash");
        TestApp.type(view, R.id.etpayername, "Kofi Mensah");
        TestApp.type(view, R.id.etdesc, "Feeding");
        TestApp.type(view, R.id.etmobile, "0201234567");
        Fin.firstItem(view, "Feeding", "200");
        JsonObject pay = Fin.submit(view, R.id.btnsubmit, "transaction/double");
        // An exact match means the first payment's country code was not added to the second
        // number.
        assertEquals("0201234567", pay.get("Payer_Mobile_Phone_Number").getAsString());
    }

    /** A Discount item set up with a negative default (-20) is paid as that discount; its minus is not doubled. */
    @Test
    public void paysADiscountWithANegativeDefault() {
        TestApp.post("school/invoice_item", "{\"Invoice_Item_Details\":{\"School_Identifier\":1,\"School_Invoice_Item_Name\":\"Discount\","
                + "\"School_Invoice_Item_Description\":\"Sibling discount\",\"Default_Amount\":\"-20.00\",\"Priority\":\"3\",\"Status\":\"Active\"}}");
        // The screen from setUp was built before the Discount item was posted, so the hub and the
        // screen are opened again.
        main = Fin.hub();
        view = Fin.openPaymentScreen(main, R.id.btnondemandpayment, OnDemandPaymentFragment.class);
        TestApp.findStudent(main, TestApp.screen(main).requireView(), "Abena");
        TestApp.pick(view, R.id.spmodeofpayment, R.id.imgmodeofpayment, "Cash");
        TestApp.type(view, R.id.etpayername, "Efua Boateng");
        TestApp.type(view, R.id.etdesc, "Feeding");
        TestApp.type(view, R.id.etduedate, "30/09/2026");
        Fin.firstItem(view, "Feeding", "450");
        android.widget.LinearLayout items = view.findViewById(R.id.layoutforitems);
        view.findViewById(R.id.btnadditem).performClick();
        // No amount is typed on this row, so the -20 expected at index 1 comes from the item's
        // default; index 0 is the Feeding row at 450.
        TestApp.pick(items.getChildAt(1), R.id.spitem, R.id.imgitem, "Discount");
        JsonObject pay = Fin.submit(view, R.id.btnsubmit, "transaction/double");
        assertEquals(-20.0, pay.getAsJsonArray("Bill_Items").get(1).getAsJsonObject().get("GL_Item_Amount").getAsDouble(), 0.001);
    }

    @Test
    public void refusesWithoutStudentOrPayer() {
        // The refusals come in a fixed order: first the missing student, then, once a student is
        // found, the missing payer name.
        assertEquals(main.getString(R.string.selectstudent), Fin.clickForToast(view, R.id.btnsubmit));
        TestApp.findStudent(main, TestApp.screen(main).requireView(), "Abena");
        assertEquals(main.getString(R.string.no_payername), Fin.clickForToast(view, R.id.btnsubmit));
        assertEquals(0, TestApp.server.records("transaction/double").size());
    }
}
