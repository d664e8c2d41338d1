/*
 * Tests the selective on-demand screen, which charges chosen classrooms rather than one student.
 * setUp opens the screen. pickFirstClassroom ticks one classroom in the picker dialog. fillPayment
 * fills the payer, mode, currency, due date, comment and one Feeding item at 80. Fin.submit
 * returns the "transaction/double" body for the assertions, and the refusal tests count those
 * records to show nothing extra was sent.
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
import com.telvavan.infoviewsims.fragment.financial.SelectiveOnDemand;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bill and collect on demand for chosen classrooms (hub › Selective on demand › classroom picker). */
@RunWith(RobolectricTestRunner.class)
public class SelectiveOnDemandTest {

    private MainActivity main;
    private View view;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        main = Fin.hub();
        view = Fin.openPaymentScreen(main, R.id.btnselectiveondemand, SelectiveOnDemand.class);
    }

    private void fillPayment() {
        TestApp.type(view, R.id.etpayername, "Efua Boateng");
        TestApp.pick(view, R.id.spmodeofpayment, R.id.imgmodeofpayment, "Cash");
        TestApp.pick(view, R.id.spcurrency, R.id.imgcurrency, "GHS");
        TestApp.type(view, R.id.etduedate, "30/09/2026");
        TestApp.type(view, R.id.etcomment, "Excursion");
        // The one Feeding row at 80 is why 80 is the expected Amount when a charge is sent.
        Fin.firstItem(view, "Feeding", "80");
    }

    /** Ticks the first of the two classrooms in the picker. */
    private void pickFirstClassroom() {
        view.findViewById(R.id.btnselectclassroomorstudent).performClick();
        // The picker is a DialogFragment found by its "dialog" tag; both it and its view are
        // awaited before its rows are read.
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null
                && main.getSupportFragmentManager().findFragmentByTag("dialog").getView() != null);
        View picker = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).requireView();
        LinearLayout rows = picker.findViewById(R.id.llayout);
        // Two classrooms are expected in the picker, and only the first is ticked.
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        rows.getChildAt(0).findViewById(R.id.chkitem).performClick();
        picker.findViewById(R.id.btndone).performClick();
        // The condition always holds, so the wait returns at the helper's first check after Done.
        TestApp.waitUntil(() -> true);
    }

    @Test
    public void chargesTheChosenClassrooms() {
        pickFirstClassroom();
        fillPayment();
        JsonObject sent = Fin.submit(view, R.id.btnsubmit, "transaction/double");
        assertEquals("On Demand Payment", sent.get("Trasaction_Type").getAsString());
        assertEquals("School", sent.get("Transaction_Scope").getAsString());
        // toString gives the raw JSON, so "[1]" is an array holding the single chosen classroom's
        // identifier, 1.
        assertEquals("[1]", sent.get("Classroom_Identifier").toString());
        assertEquals(80.0, sent.get("Amount").getAsDouble(), 0.001);
    }

    /** After a charge the emptied currency field must be filled again: the next charge is not sent in the last one's currency. */
    @Test
    public void nextChargeNeedsTheCurrencyAgain() {
        pickFirstClassroom();
        fillPayment();
        Fin.submit(view, R.id.btnsubmit, "transaction/double");
        // Waits for the form to reset after the first charge; the currency field is then expected
        // to be empty.
        TestApp.waitUntil(() -> TestApp.text(view, R.id.etpayername).isEmpty());
        assertEquals("", TestApp.text(view, R.id.spcurrency));
        TestApp.type(view, R.id.etpayername, "Kofi Owusu");
        TestApp.pick(view, R.id.spmodeofpayment, R.id.imgmodeofpayment, "Cash");
        TestApp.type(view, R.id.etduedate, "30/09/2026");
        TestApp.type(view, R.id.etcomment, "Excursion");
        Fin.firstItem(view, "Feeding", "80");
        // Everything except the currency is filled again, so the refusal is the currency prompt
        // (the currency array's first entry), and the record count stays at the first charge's 1.
        assertEquals(main.getResources().getStringArray(R.array.currency)[0], Fin.clickForToast(view, R.id.btnsubmit));
        assertEquals(1, TestApp.server.records("transaction/double").size());
    }

    /** A Discount item set up with a negative default (-20) is charged as that discount; its minus is not doubled. */
    @Test
    public void chargesADiscountWithANegativeDefault() {
        TestApp.post("school/invoice_item", "{\"Invoice_Item_Details\":{\"School_Identifier\":1,\"School_Invoice_Item_Name\":\"Discount\","
                + "\"School_Invoice_Item_Description\":\"Sibling discount\",\"Default_Amount\":\"-20.00\",\"Priority\":\"3\",\"Status\":\"Active\"}}");
        // Reopened after the post, because the screen from setUp was built before the Discount
        // item existed.
        main = Fin.hub();
        view = Fin.openPaymentScreen(main, R.id.btnselectiveondemand, SelectiveOnDemand.class);
        pickFirstClassroom();
        fillPayment();
        LinearLayout items = view.findViewById(R.id.layoutforitems);
        view.findViewById(R.id.btnadditem).performClick();
        // The new row must exist before the Discount is picked into it.
        TestApp.waitUntil(() -> items.getChildCount() == 2);
        TestApp.pick(items.getChildAt(1), R.id.spitem, R.id.imgitem, "Discount");
        JsonObject sent = Fin.submit(view, R.id.btnsubmit, "transaction/double");
        // Index 1 is the Discount row with no typed amount, so -20 is its default; index 0 is the
        // Feeding row at 80.
        assertEquals(-20.0, sent.getAsJsonArray("Bill_Items").get(1).getAsJsonObject().get("GL_Item_Amount").getAsDouble(), 0.001);
    }

    @Test
    public void needsAClassroomAndAPayer() {
        // With nothing filled, the payer name is reported first; after fillPayment, the missing
        // classroom comes next, shown as the classroom array's first entry.
        assertEquals(main.getString(R.string.no_payername), Fin.clickForToast(view, R.id.btnsubmit));
        fillPayment();
        assertEquals(main.getResources().getStringArray(R.array.classroom)[0], Fin.clickForToast(view, R.id.btnsubmit));
        assertEquals(0, TestApp.server.records("transaction/double").size());
    }
}
