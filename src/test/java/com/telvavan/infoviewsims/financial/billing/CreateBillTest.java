/*
 * Checks the create bill screen opened from the finance hub. Fin.openPaymentScreen returns only
 * after the revenue account spinner has text, and setUp also waits for the single starting item
 * row. Each test picks a classroom and currency, sets the due date and comment, then either reads
 * the newest "transaction" record that Fin.submit returns or reads the toast each refused click
 * raises.
 */
package com.telvavan.infoviewsims.financial.billing;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.financial.CreateSelectiveBill;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Create a bill for a classroom or a student (hub › Create bill › CreateSelectiveBill). */
@RunWith(RobolectricTestRunner.class)
public class CreateBillTest {

    /**
     * Each test gets a fresh instance, so setUp sets both fields anew before every test.
     */
    private MainActivity main;
    private View view;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        main = Fin.hub();
        view = Fin.openPaymentScreen(main, R.id.btncreatebill, CreateSelectiveBill.class);
        LinearLayout items = view.findViewById(R.id.layoutforitems);
        // The tests fill or rely on this one starting row, item(0).
        TestApp.waitUntil(() -> items.getChildCount() == 1);
    }

    /**
     * Looks the row list up again on each call, so it returns the row that is currently shown.
     */
    private View item(int i) {
        return ((LinearLayout) view.findViewById(R.id.layoutforitems)).getChildAt(i);
    }

    @Test
    public void classroomBillIsPostedWithItsItems() {
        TestApp.pick(view, R.id.spclassroom, R.id.imgclassroom, "Basic 4");
        TestApp.pick(view, R.id.spcurrency, R.id.imgcurrency, "GHS");
        // Fin.choose also calls the spinner's selection listener itself, so the row takes the item
        // as if a user had picked it.
        Fin.choose(item(0), R.id.spitem, "Tuition");
        TestApp.type(view, R.id.etduedate, "31/12/2027");
        TestApp.type(view, R.id.etcomment, "Term 2 fees");
        // Fin.submit waits until one more record exists under "transaction" and returns the newest
        // one.
        JsonObject bill = Fin.submit(view, R.id.btnsubmit, "transaction");
        assertEquals("Student Bill", bill.get("Trasaction_Type").getAsString());
        // A classroom bill: scope "classroom" and Basic 4's identifier 1.
        assertEquals("classroom", bill.get("Transaction_Scope").getAsString());
        assertEquals(1, bill.get("Classroom_Identifier").getAsInt());
        assertEquals(201, bill.get("GL_Account_Type_Identifier").getAsInt());
        // The Amount equals Tuition's single row, 1500.
        assertEquals(1500.0, bill.get("Amount").getAsDouble(), 0.001);
        JsonArray items = bill.getAsJsonArray("items");
        assertEquals(1, items.size());
        assertEquals("Tuition", items.get(0).getAsJsonObject().get("GL_Item_Name").getAsString());
    }

    /** The first item row offers the first billable item with its amount; left as offered, that item is billed. */
    @Test
    public void billsTheItemTheFirstRowShows() {
        TestApp.pick(view, R.id.spclassroom, R.id.imgclassroom, "Basic 4");
        TestApp.pick(view, R.id.spcurrency, R.id.imgcurrency, "GHS");
        TestApp.type(view, R.id.etduedate, "31/12/2027");
        TestApp.type(view, R.id.etcomment, "Term 2 fees");
        // No item is chosen here, so the bill carries the item and amount the first row offered.
        JsonObject bill = Fin.submit(view, R.id.btnsubmit, "transaction");
        assertEquals("Tuition", bill.getAsJsonArray("items").get(0).getAsJsonObject().get("GL_Item_Name").getAsString());
        assertEquals(1500.0, bill.get("Amount").getAsDouble(), 0.001);
    }

    @Test
    public void refusesBillWithoutClassroomPastDueDateOrComment() {
        // With no classroom picked, the toast is the first entry of the classroom array.
        assertEquals(main.getResources().getStringArray(R.array.classroom)[0], Fin.clickForToast(view, R.id.btnsubmit));
        TestApp.pick(view, R.id.spclassroom, R.id.imgclassroom, "Basic 4");
        TestApp.pick(view, R.id.spcurrency, R.id.imgcurrency, "GHS");
        Fin.choose(item(0), R.id.spitem, "Tuition");
        // A due date in 2020 is refused as already passed.
        TestApp.type(view, R.id.etduedate, "01/01/2020");
        assertEquals(main.getString(R.string.date_passed), Fin.clickForToast(view, R.id.btnsubmit));
        // A future date moves the check on to the missing comment.
        TestApp.type(view, R.id.etduedate, "31/12/2027");
        assertEquals("Enter " + main.getString(R.string.comments), Fin.clickForToast(view, R.id.btnsubmit));
        // Every click above was refused, so nothing was stored.
        assertEquals(0, TestApp.server.records("transaction").size());
    }
}
