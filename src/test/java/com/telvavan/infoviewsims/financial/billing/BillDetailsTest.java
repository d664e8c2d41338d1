/*
 * Checks the details dialog of one student bill and the edit screen reached from it. setUp stores
 * one bill for student 1 with Tuition 1500.00 and Feeding 450.00, so its Amount is 1950.0. It then
 * opens Pay bill, searches for Kwame, taps the single bill row and keeps the view of the dialog
 * tagged "bill details". Tests read that dialog's rows, reopen it after the bill's currency
 * changes, or edit the bill and read the stored transaction back by its General_Ledger_Identifier.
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
import com.telvavan.infoviewsims.fragment.financial.EditBillFragment;
import com.telvavan.infoviewsims.fragment.financial.PayBillUIFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A bill's details (Pay bill › a student's bill) and editing it (details › Edit › EditBillFragment). */
@RunWith(RobolectricTestRunner.class)
public class BillDetailsTest {

    /**
     * Each test gets a fresh instance, so setUp sets these three fields anew before every test.
     */
    private MainActivity main;
    private View details;
    private String gl;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        // The ledger id that Bills.bill returns; the tests use it to find the stored record and to
        // check the dialog's id text.
        gl = Bills.bill(1, "Term 1 fees", "Tuition:1500.00", "Feeding:450.00");
        main = Fin.hub();
        View pay = Fin.open(main, R.id.btnpaybill, PayBillUIFragment.class).requireView();
        TestApp.findStudent(main, TestApp.screen(main).requireView(), "Kwame");
        LinearLayout bills = pay.findViewById(R.id.layoutforitems);
        // Exactly one row is expected because only one bill was stored; a second row would also
        // make getChildAt(0) ambiguous.
        TestApp.waitUntil(() -> bills.getChildCount() == 1);
        bills.getChildAt(0).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("bill details") != null);
        // The dialog is looked up again by its tag because the wait only proved it exists;
        // requireView throws if the dialog has no view yet.
        details = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("bill details")).requireView();
    }

    @Test
    public void detailsShowTheBillAndItsLineItems() {
        LinearLayout items = details.findViewById(R.id.lvdetails);
        // One row per stored line item, listed in the order Bills.bill posted them.
        TestApp.waitUntil(() -> items.getChildCount() == 2);
        assertEquals("Tuition", TestApp.text(items.getChildAt(0), R.id.tvcharge));
        assertEquals("Feeding", TestApp.text(items.getChildAt(1), R.id.tvcharge));
        assertTrue(TestApp.text(details, R.id.tvname).contains("Kwame"));
        assertTrue(TestApp.text(details, R.id.tvGlId).contains(gl));
    }

    /** A bill in a currency the school has not set up (EUR) opens on its details, its line items shown as sent. */
    @Test
    public void billInAnUnlistedCurrencyShowsItsLineItems() {
        // Sends a transaction body naming this bill's ledger id with Currency_Identifier 3 and the
        // symbol EUR.
        TestApp.put("transaction", "{\"General_Ledger_Identifier\":" + gl + ",\"Currency_Identifier\":3,\"Currency_Short_Symbol\":\"EUR\"}");
        View pay = TestApp.screen(main).requireView();
        TestApp.findStudent(main, pay, "Kwame");
        TestApp.settle();
        ((LinearLayout) pay.findViewById(R.id.layoutforitems)).getChildAt(0).performClick();
        // Waits for a dialog view other than the one captured in setUp, so the next lines read the
        // reopened dialog and not the stale one.
        TestApp.waitUntil(() -> ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("bill details")).getView() != details);
        LinearLayout items = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("bill details")).requireView().findViewById(R.id.lvdetails);
        TestApp.waitUntil(() -> items.getChildCount() == 2);
        // Tuition's 1500.00 is shown with grouping and without decimals.
        assertEquals("1,500", TestApp.text(items.getChildAt(0), R.id.tvamount));
    }

    /** Opens the bill's edit screen from its details and revises its term, description and dates. */
    private View editBill() {
        details.findViewById(R.id.btneditbill).performClick();
        // Waits for the edit fragment and its view, because requireView below would throw before
        // the view exists.
        TestApp.waitUntil(() -> TestApp.screen(main) instanceof EditBillFragment && TestApp.screen(main).getView() != null);
        View edit = TestApp.screen(main).requireView();
        LinearLayout items = edit.findViewById(R.id.layoutforitems);
        // The edit screen loads the bill's two line items as rows; typing into a row before then
        // would miss it.
        TestApp.waitUntil(() -> items.getChildCount() == 2);
        TestApp.pick(edit, R.id.spschoolterm, R.id.imgschoolterm, "Term 1");
        TestApp.type(edit, R.id.etcomment, "Term 1 fees, revised");
        TestApp.type(edit, R.id.etduedate, "15/01/2028");
        TestApp.type(edit, R.id.edtdate, "01/09/2026");
        return edit;
    }

    @Test
    public void editedBillIsSavedUnderItsLedgerId() {
        View edit = editBill();
        // Sets the second row, Feeding, to 400, so the saved Amount becomes 1500 + 400 = 1900.
        TestApp.type(((LinearLayout) edit.findViewById(R.id.layoutforitems)).getChildAt(1), R.id.etamount, "400");
        // Waits until the stored record's text differs from its text before the click, which
        // proves the update reached the server.
        Fin.submitUpdate(edit, R.id.btnupdate, "transaction", "General_Ledger_Identifier", gl);
        JsonObject bill = TestApp.record("transaction", "General_Ledger_Identifier", gl);
        assertEquals("Term 1 fees, revised", bill.get("Transaction_Description").getAsString());
        assertEquals(1900.0, bill.get("Amount").getAsDouble(), 0.001);
    }

    /** "Send notification" ticked, its question dismissed unanswered: the edited bill is saved without a notification. */
    @Test
    public void unconfirmedNotificationIsNotSent() {
        View edit = editBill();
        // Ticking the box raises a confirmation alert; cancel() closes it without pressing either
        // button.
        edit.findViewById(R.id.chksendnotification).performClick();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().cancel();
        TestApp.waitUntil(() -> true);
        Fin.submitUpdate(edit, R.id.btnupdate, "transaction", "General_Ledger_Identifier", gl);
        // Reads the stored record after the update and expects Send_Notification to be 0.
        assertEquals(0, TestApp.record("transaction", "General_Ledger_Identifier", gl).get("Send_Notification").getAsInt());
    }
}
