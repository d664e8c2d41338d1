/*
 * Drives household billing through the app's own screens. setUp posts one guardian's household of
 * three students in two classrooms, opens the household report from the hub and clicks its single
 * row to reach the HouseHold screen. From there, billing() opens HouseHoldBilling and waits for
 * its revenue account, fill() sets every required field except the item row, and review() returns
 * the per-student dialog that submit shows. Bills are read back from TestApp.server.records under
 * BILLS, one record per student. The last test opens SetupStudentInvoiceItems instead and checks
 * the saved per-student invoice items.
 */
package com.telvavan.infoviewsims.financial.billing;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.administration.HouseHold;
import com.telvavan.infoviewsims.fragment.administration.HouseHoldReport;
import com.telvavan.infoviewsims.fragment.administration.SetupStudentInvoiceItems;
import com.telvavan.infoviewsims.fragment.financial.HouseHoldBilling;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Bill a household, and the household's student invoice items: hub › Household billing ›
 * the household report › a household › Billing / Invoice items.
 */
@RunWith(RobolectricTestRunner.class)
public class HouseHoldBillingTest {

    /**
     * Server path under which the submitted bills are counted and inspected; the form sends one
     * record per billed student.
     */
    private static final String BILLS = "transaction/student_selective_billing";
    /**
     * Activity hosting the hub; set in setUp and used by the helpers to open screens and read
     * string resources.
     */
    private MainActivity main;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        // guardian 1's household: the seed's three students, in two classrooms (a bare array:
        // Students is a wrapper key of the stand-in, so an object body would be split into rows)
        TestApp.post("householding_report", "[{\"Legal_Guardian_Identifier\": 1, \"Legal_Guardian_First_Name\": \"Efua\","
                + " \"Legal_Guardian_Last_Name\": \"Boateng\", \"School_Identifier\": 1, \"Students\": ["
                + student(1, "Kwame", 1, "Basic 4") + ", " + student(2, "Abena", 1, "Basic 4") + ", " + student(3, "Yaw", 2, "Basic 5") + "]}]");
        main = Fin.hub();
        HouseHoldReport report = Fin.open(main, R.id.btnhouseholdbilling, HouseHoldReport.class);
        ViewGroup rows = report.requireView().findViewById(R.id.llayout);
        // With one household posted, the report should list exactly one row, and the test waits
        // for it before clicking.
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        // The click navigates asynchronously, so setUp waits until the current screen is a
        // HouseHold with a view; the Billing and Invoice items buttons are reached from that
        // screen.
        TestApp.waitUntil(() -> TestApp.screen(main) instanceof HouseHold && TestApp.screen(main).getView() != null);
    }

    /**
     * Builds one student's JSON for the household's Students array; the key Frist_Name is kept
     * exactly as written, and the empty middle name matches the double space the review dialog
     * shows.
     */
    private static String student(int id, String first, int classroom, String classroomName) {
        return "{\"Student_Identifier\": " + id + ", \"Frist_Name\": \"" + first + "\", \"Middle_Name\": \"\", \"Last_Name\": \"Boateng\","
                + " \"Classroom_Identifier\": " + classroom + ", \"Classroom_Name\": \"" + classroomName + "\"}";
    }

    /** Household › Billing; the form once its revenue account has arrived. */
    private View billing() {
        // The revenue-account field is filled after the screen opens, so the helper returns only
        // once its text is non-empty.
        View view = Fin.open(main, R.id.btnbilling, HouseHoldBilling.class).requireView();
        TestApp.waitUntil(() -> TestApp.text(view, R.id.sprevenueaccounttype).length() > 0);
        return view;
    }

    private static View item(View view) {
        // Returns the first item row; after a row is deleted, index 0 is whichever row moved up
        // into its place.
        return ((LinearLayout) view.findViewById(R.id.layoutforitems)).getChildAt(0);
    }

    /** Everything the form needs but the item. */
    private void fill(View view) {
        // Each pick selects by visible text through the spinner and its opener image; the bill
        // type is the first entry of the bill_type array, so it follows the resources rather than
        // a literal.
        TestApp.pick(view, R.id.spschoolterm, R.id.imgschoolterm, "Term 1");
        TestApp.pick(view, R.id.spbilltype, R.id.imgbilltype, main.getResources().getStringArray(R.array.bill_type)[0]);
        TestApp.pick(view, R.id.spcurrency, R.id.imgcurrency, "GHS");
        // The due date lies well after the created date, so only the refusal test, which moves the
        // dates, trips the date check.
        TestApp.type(view, R.id.etduedate, "31/12/2027");
        TestApp.type(view, R.id.etcomment, "Term 1 fees");
    }

    /** The per-student review dialog the form's submit shows. */
    private static Dialog review() {
        // Requiring imgnext in the latest showing dialog tells the review dialog apart from any
        // dialog shown earlier.
        TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.imgnext) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void billsEachStudentOfTheHousehold() {
        View view = billing();
        // All three students posted in setUp come preselected, and the button text carries that
        // count.
        assertEquals("3 students selected", TestApp.text(view, R.id.btnselectstudents));
        fill(view);
        // No amount is typed, yet each bill carries 1500 below, so the amount arrives with the
        // picked item.
        TestApp.pick(item(view), R.id.spitem, R.id.imgitem, "Tuition");
        view.findViewById(R.id.btnsubmit).performClick();
        Dialog review = review();
        // The review starts on the first student; the two spaces fall between the first name and
        // the empty middle name.
        assertEquals("Kwame  Boateng", ((android.widget.TextView) review.findViewById(R.id.tvname)).getText().toString());
        // Confirming the review sends one bill per student, so the wait is for three records, not
        // one.
        review.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records(BILLS).size() == 3);
        JsonArray students = new JsonArray();
        for (JsonElement e : TestApp.server.records(BILLS)) {
            JsonObject bill = e.getAsJsonObject();
            // Identifiers from all bills are pooled so the checks after the loop can require
            // students 1 to 3 each exactly once: three entries that contain all three ids.
            students.addAll(bill.getAsJsonArray("Student_Identifiers"));
            assertEquals("Student Bill", bill.get("Trasaction_Type").getAsString());
            // Picking Term 1 in fill() must come through as school term identifier 1.
            assertEquals(1, bill.get("School_Term_Identifier").getAsInt());
            assertEquals(1500.0, bill.get("Amount").getAsDouble(), 0.001);
            JsonArray items = bill.getAsJsonArray("items");
            assertEquals(1, items.size());
            assertEquals("Tuition", items.get(0).getAsJsonObject().get("GL_Item_Name").getAsString());
            assertEquals(1500.0, items.get(0).getAsJsonObject().get("GL_Item_Amount").getAsDouble(), 0.001);
        }
        assertEquals(3, students.size());
        for (int id = 1; id <= 3; id++) assertTrue(students.toString(), students.contains(new com.google.gson.JsonPrimitive(id)));
    }

    @Test
    public void refusesDueDateBeforeCreatedDateNoItemAndTheAdvancePaymentItem() {
        View view = billing();
        fill(view);
        // a due date before the bill's own (edited) created date
        view.findViewById(R.id.imgedit).performClick();
        // imgedit makes the created date editable; the due date is then set before it, which the
        // form must refuse with date_passed.
        TestApp.type(view, R.id.edtdate, "15/10/2026");
        TestApp.type(view, R.id.etduedate, "01/10/2026");
        // Fin.clickForToast is used as returning the toast text shown after the click, compared
        // here to the resource string.
        assertEquals(main.getString(R.string.date_passed), Fin.clickForToast(view, R.id.btnsubmit));
        // A valid due date is restored so the next submit reaches the item checks instead of the
        // date check.
        TestApp.type(view, R.id.etduedate, "31/12/2027");
        // "Advance Payment" can't be billed
        TestApp.pick(item(view), R.id.spitem, R.id.imgitem, "Advance Payment");
        TestApp.type(item(view), R.id.etamount, "200");
        view.findViewById(R.id.btnsubmit).performClick();
        // Toasts are reset after the form's submit so TestApp.toast() reads only what the review's
        // own submit shows: the refusal to bill Advance Payment.
        org.robolectric.shadows.ShadowToast.reset();
        review().findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.create_advancepayment), TestApp.toast());
        // Deleting the only item row leaves none, which the form refuses with add_one_bill before
        // any review appears.
        item(view).findViewById(R.id.imgdelete).performClick();
        assertEquals(main.getString(R.string.add_one_bill), Fin.clickForToast(view, R.id.btnsubmit));
        // A wait whose condition already holds, placed before the count so queued work gets a turn
        // before zero bills is asserted.
        TestApp.waitUntil(() -> true);
        assertEquals(0, TestApp.server.records(BILLS).size());
    }

    @Test
    public void rowAfterADeletedRowBillsItsOwnItem() {
        View view = billing();
        fill(view);
        // A second item row is added and given Feeding; deleting the first row then moves the
        // Feeding row to index 0.
        view.findViewById(R.id.btnadditem).performClick();
        LinearLayout rows = view.findViewById(R.id.layoutforitems);
        TestApp.pick(rows.getChildAt(1), R.id.spitem, R.id.imgitem, "Feeding");
        rows.getChildAt(0).findViewById(R.id.imgdelete).performClick();
        // The amount goes into the row now at index 0; if the form kept stale row positions after
        // the deletion, the bills below would not show Feeding at 400.
        TestApp.type(item(view), R.id.etamount, "400");
        view.findViewById(R.id.btnsubmit).performClick();
        review().findViewById(R.id.btnsubmit).performClick();
        // One bill per household student is still expected, each carrying only the surviving row.
        TestApp.waitUntil(() -> TestApp.server.records(BILLS).size() == 3);
        for (JsonElement e : TestApp.server.records(BILLS)) {
            JsonArray items = e.getAsJsonObject().getAsJsonArray("items");
            // Each bill must hold exactly one item, the surviving Feeding row with the typed 400.
            assertEquals(1, items.size());
            assertEquals("Feeding", items.get(0).getAsJsonObject().get("GL_Item_Name").getAsString());
            assertEquals(400.0, items.get(0).getAsJsonObject().get("GL_Item_Amount").getAsDouble(), 0.001);
        }
    }

    @Test
    public void invoiceItemsOfTheHouseholdStudentsAreSaved() {
        // the items each classroom offers, and the students' current (empty) item setup
        TestApp.post("update_class_invoice_item", "[{\"School_Invoice_Item_Identifier\": 1, \"School_Invoice_Item_Name\": \"Tuition\", \"Default_Amount\": \"1500.00\", \"Classroom_Identifier\": 1, \"School_Identifier\": 1},"
                + " {\"School_Invoice_Item_Identifier\": 1, \"School_Invoice_Item_Name\": \"Tuition\", \"Default_Amount\": \"1600.00\", \"Classroom_Identifier\": 2, \"School_Identifier\": 1},"
                + " {\"School_Invoice_Item_Identifier\": 3, \"School_Invoice_Item_Name\": \"Feeding\", \"Default_Amount\": \"450.00\", \"Classroom_Identifier\": 2, \"School_Identifier\": 1}]");
        // Each student's record starts with an empty Student_Invoice_Lists; student 3 sits in
        // classroom 2 and the other two in classroom 1.
        for (int id = 1; id <= 3; id++) {
            TestApp.post("update_student_invoice_item", "{\"Student_Identifier\": " + id + ", \"First_Name\": \"" + (id == 1 ? "Kwame" : id == 2 ? "Abena" : "Yaw")
                    + "\", \"Middle_Name\": \"\", \"Last_Name\": \"Boateng\", \"Classroom_Identifier\": " + (id == 3 ? 2 : 1)
                    + ", \"School_Identifier\": 1, \"Student_Invoice_Lists\": []}");
        }
        View view = Fin.open(main, R.id.btninvoiceitems, SetupStudentInvoiceItems.class).requireView();
        LinearLayout rows = view.findViewById(R.id.llstudents);
        // One row per household student in posting order; the indexes 0 and 2 used below depend on
        // that order.
        TestApp.waitUntil(() -> rows.getChildCount() == 3);
        // Yaw (Basic 5) gets his classroom's two items: Feeding, with an amount discount
        View yaw = rows.getChildAt(2);
        ViewGroup boxes = yaw.findViewById(R.id.llayout);
        // The third student's row holds three children; clicking index 2 ticks Feeding, which the
        // saved record must show as item 3.
        assertEquals(3, boxes.getChildCount());
        boxes.getChildAt(2).performClick();
        // Clicking the student row opens the discount dialog, whose first item row belongs to the
        // ticked Feeding item.
        yaw.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        View row = ((ViewGroup) d.findViewById(R.id.llinvoiceitems)).getChildAt(0);
        // Choosing the amount radio makes the typed 50 a flat Discount_Amount, as the saved record
        // checks below.
        row.findViewById(R.id.rbamount).performClick();
        TestApp.type(row, R.id.itemdiscount, "50");
        d.findViewById(R.id.btnok).performClick();
        // Kwame (Basic 4): Tuition
        ((ViewGroup) rows.getChildAt(0).findViewById(R.id.llayout)).getChildAt(1).performClick();
        // Fin.submitUpdate is given the update path and the third student's key and value, so the
        // test proceeds only once that record is stored.
        Fin.submitUpdate(view, R.id.btnsubmit, "update_student_invoice_item", "Student_Identifier", "3");
        // TestApp.record fetches the stored update record whose Student_Identifier equals the
        // given value.
        JsonArray yawItems = TestApp.record("update_student_invoice_item", "Student_Identifier", "3").getAsJsonArray("Student_Invoice_Lists");
        assertEquals(1, yawItems.size());
        assertEquals(3, yawItems.get(0).getAsJsonObject().get("School_Invoice_Item_Identifier").getAsInt());
        assertEquals(50.0, yawItems.get(0).getAsJsonObject().get("Discount_Amount").getAsDouble(), 0.001);
        JsonArray kwameItems = TestApp.record("update_student_invoice_item", "Student_Identifier", "1").getAsJsonArray("Student_Invoice_Lists");
        assertEquals(1, kwameItems.get(0).getAsJsonObject().get("School_Invoice_Item_Identifier").getAsInt());
        // The second student was never ticked, so their saved list must be empty.
        assertEquals(0, TestApp.record("update_student_invoice_item", "Student_Identifier", "2").getAsJsonArray("Student_Invoice_Lists").size());
    }
}
