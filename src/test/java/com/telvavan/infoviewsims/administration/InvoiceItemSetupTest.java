/*
 * Tests two invoice setup screens. On the classroom screen, items and amounts are chosen for a
 * classroom and then reviewed per student; on the student screen, items and discounts are set for
 * chosen students. Tests seed saved setups with TestApp.put, move through the screens with check
 * boxes and the next and back arrows, and submit. They then read the stored class rows and each
 * student's item list back through classItems, studentItems and item. The seeded data holds
 * classroom Basic 4 (id 1), students Kwame (id 1) and Abena (id 2), and items Tuition (id 1) and
 * Feeding (id 3). Refusal tests check the alert or toast text and that nothing stored has changed.
 */
package com.telvavan.infoviewsims.administration;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Classroom invoice items, a student's invoice items and discounts, and the rules they rest on. */
public class InvoiceItemSetupTest extends AdminTestBase {

    /**
     * These are the record paths for the classroom-level and student-level item rows, read through
     * records and TestApp.record.
     */
    private static final String CLASS_ITEMS = "transaction/school_invoice_items/class";
    private static final String STUDENT_ITEMS = "transaction/school_invoice_items/student";

    /** Basic 4 (class 1) is set up with Tuition (required) and Feeding (optional) by its PUT; no student has items yet. */
    private static void setUpBasic4() {
        // Optional 0 marks a required item and 1 an optional one, which matches what the tests
        // later read back from the stored class rows.
        TestApp.put("update_class_invoice_item", "{\"Classroom_Identifier\":[\"1\"],\"Class_Invoice_Data\":["
                + "{\"School_Invoice_Item_Identifier\":\"1\",\"Class_Amount\":1500,\"Optional\":0},"
                + "{\"School_Invoice_Item_Identifier\":\"3\",\"Class_Amount\":450,\"Optional\":1}]}");
    }

    /** The row of rows whose check box reads text, or null. */
    private static View find(ViewGroup rows, String text) {
        // Rows with no check box are skipped, and the first match is returned, so when two rows
        // share a label the earlier one wins.
        for (int i = 0; i < rows.getChildCount(); i++) {
            CheckBox c = rows.getChildAt(i).findViewById(R.id.checkbox);
            if (c != null && text.equals(c.getText().toString())) return rows.getChildAt(i);
        }
        return null;
    }

    /**
     * Works like find, but a missing row fails the test at once with the label in the message,
     * instead of causing a NullPointerException later.
     */
    private static View row(ViewGroup rows, String text) {
        View r = find(rows, text);
        if (r == null) throw new AssertionError("no row " + text);
        return r;
    }

    private static boolean checked(View row, int id) {
        // The cast assumes the id names a CheckBox inside the row; any other view type throws
        // ClassCastException.
        return ((CheckBox) row.findViewById(id)).isChecked();
    }

    /** The class-scope rows of classroom id the stand-in answers (one per item set up for it). */
    private static JsonArray classItems(int id) {
        // Filters every stored class row by Classroom_Identifier; an empty array means no items
        // are stored for that classroom.
        JsonArray out = new JsonArray();
        for (JsonElement e : records(CLASS_ITEMS)) {
            if (e.getAsJsonObject().get("Classroom_Identifier").getAsInt() == id) out.add(e);
        }
        return out;
    }

    /** The items the stand-in answers for student id (its Student_Invoice_Lists; none without a row). */
    private static JsonArray studentItems(int id) {
        // When the student has no stored record, an empty array is returned, so callers can check
        // size without a null test.
        JsonObject s = TestApp.record(STUDENT_ITEMS, "Student_Identifier", id);
        return s == null ? new JsonArray() : s.getAsJsonArray("Student_Invoice_Lists");
    }

    private static JsonObject item(JsonArray items, int id) {
        // Matches on the numeric item id; if nothing matches, the test fails and the message
        // prints the whole array.
        for (JsonElement e : items) {
            if (e.getAsJsonObject().get("School_Invoice_Item_Identifier").getAsInt() == id) return e.getAsJsonObject();
        }
        throw new AssertionError("no item " + id + " in " + items);
    }

    @Test
    public void setClassroomItemsAndAmounts() throws Exception {
        View v = open(R.id.btnsetupclassroominvoice).getView();
        ViewGroup rows = v.findViewById(R.id.llinvoiceitems);
        // Ticking Basic 4 on the first page chooses the classroom, and imgnext then fills the same
        // rows container with item rows.
        row(rows, "Basic 4").findViewById(R.id.checkbox).performClick();
        v.findViewById(R.id.imgnext).performClick();
        View tuition = row(rows, "Tuition");
        tuition.findViewById(R.id.checkbox).performClick();
        tuition.findViewById(R.id.chkrequired).performClick();
        // The amount is typed with a thousands separator, and it must be stored as 1500.0, so the
        // grouped digits are parsed.
        type(tuition, R.id.edtamount, "1,500");
        // Feeding is ticked but chkrequired is left off, so it is stored with Optional 1.
        row(rows, "Feeding").findViewById(R.id.checkbox).performClick();
        // the student table: the required Tuition is ticked for each student of Basic 4
        v.findViewById(R.id.imgnext).performClick();
        // No student is edited, so submit saves the class rows together with the students' default
        // rows.
        v.findViewById(R.id.btnsubmit).performClick();
        // the students' items follow the classroom's once it is stored: Kwame's and Abena's first rows
        TestApp.waitUntil(() -> studentItems(2).size() > 0);
        assertEquals("Record has been updated.", alert());
        JsonArray cls = classItems(1);
        // There is exactly one class row for each ticked item.
        assertEquals(2, cls.size());
        assertEquals(1500.0, item(cls, 1).get("Class_Amount").getAsDouble(), 0.001);
        assertEquals(0, item(cls, 1).get("Optional").getAsInt());
        assertEquals(450.0, item(cls, 3).get("Class_Amount").getAsDouble(), 0.001);
        assertEquals(1, item(cls, 3).get("Optional").getAsInt());
        JsonArray kwame = studentItems(1);
        // Kwame gets only the required Tuition (id 1), because the optional Feeding was never
        // ticked for him in the student table.
        assertEquals(1, kwame.size());
        assertEquals(1, kwame.get(0).getAsJsonObject().get("School_Invoice_Item_Identifier").getAsInt());
        // The student record carries the student's name, which confirms that id 2 is Abena.
        assertEquals("Abena", TestApp.record(STUDENT_ITEMS, "Student_Identifier", 2).get("First_Name").getAsString());
    }

    @Test
    public void classroomPickedInDropdownThenStudentDialogAndSave() throws Exception {
        View v = open(R.id.btnsetupclassroominvoice).getView();
        ViewGroup rows = v.findViewById(R.id.llinvoiceitems);
        row(rows, "Basic 4").findViewById(R.id.checkbox).performClick();
        // After the check box, the classroom is also chosen in the spinner; the single class row
        // stored at the end shows the flow still ran for Basic 4 alone.
        pick(v, R.id.spclassroom, "Basic 4");
        v.findViewById(R.id.imgnext).performClick();
        // Only the optional Feeding is ticked, and chkrequired stays off.
        row(rows, "Feeding").findViewById(R.id.checkbox).performClick();
        v.findViewById(R.id.imgnext).performClick();
        // Kwame's row (after the header): Feeding is not ticked for him, so his dialog lists no item
        ((ViewGroup) v.findViewById(R.id.llstudents)).getChildAt(1).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog lists only the items ticked for that student, so an optional item that was
        // never ticked leaves it empty.
        assertEquals(0, ((ViewGroup) d.findViewById(R.id.llinvoiceitems)).getChildCount());
        d.findViewById(R.id.btnok).performClick();
        v.findViewById(R.id.btnsubmit).performClick();
        // Exactly one class row, Feeding, is stored, and it keeps Optional 1.
        TestApp.waitUntil(() -> classItems(1).size() == 1);
        assertEquals(1, item(classItems(1), 3).get("Optional").getAsInt());
    }

    @Test
    public void reviewShowsTheSavedSetupAndSavesAnEdit() throws Exception {
        // a saved setup: Basic 4 has Tuition (required, 1,800) and Feeding (optional, 450); Kwame has Tuition with a discount
        TestApp.put("update_class_invoice_item", "{\"Classroom_Identifier\":[\"1\"],\"Class_Invoice_Data\":["
                + "{\"School_Invoice_Item_Identifier\":\"1\",\"Class_Amount\":1800,\"Optional\":0},"
                + "{\"School_Invoice_Item_Identifier\":\"3\",\"Class_Amount\":450,\"Optional\":1}]}");
        // Kwame's saved Tuition carries an amount discount and its description, and the edit below
        // must keep both.
        TestApp.put("update_student_invoice_item", "[{\"Student_Identifier\":\"1\",\"Student_Invoice_Data\":[{\"Student_Identifier\":\"1\","
                + "\"School_Invoice_Item_Identifier\":1,\"Optional\":0,\"Discount_Amount\":100,\"Discount_Description\":\"Bursary\"}]}]");
        View v = open(R.id.btnsetupclassroominvoice).getView();
        ViewGroup rows = v.findViewById(R.id.llinvoiceitems);
        // rb2 switches the screen to review, where ticking a classroom loads its saved items
        // already checked and priced.
        v.findViewById(R.id.rb2).performClick();
        row(rows, "Basic 4").findViewById(R.id.checkbox).performClick();
        v.findViewById(R.id.imgnext).performClick();
        // In review, item labels have the classroom name appended and the rows arrive
        // asynchronously, so the test waits for them.
        TestApp.waitUntil(() -> find(rows, "Tuition - Basic 4") != null);
        View tuition = row(rows, "Tuition - Basic 4");
        View feeding = row(rows, "Feeding - Basic 4");
        assertTrue(checked(tuition, R.id.checkbox) && checked(tuition, R.id.chkrequired));
        // Saved amounts are shown with thousands separators and two decimals, so 1800 appears as
        // 1,800.00.
        assertEquals("1,800.00", TestApp.text(tuition, R.id.edtamount));
        assertTrue(checked(feeding, R.id.checkbox) && !checked(feeding, R.id.chkrequired));
        assertEquals("450.00", TestApp.text(feeding, R.id.edtamount));
        // the edit: Tuition at 2,000, Feeding dropped; the student table shows Kwame's saved Tuition
        type(tuition, R.id.edtamount, "2,000");
        // Unticking Feeding removes it, and after the save only Tuition remains for the classroom.
        feeding.findViewById(R.id.checkbox).performClick();
        v.findViewById(R.id.imgnext).performClick();
        // Submit is pressed only after tvadd shows this prompt, which marks the student table as
        // ready.
        TestApp.waitUntil(() -> "Tap on student to add details to items".equals(TestApp.text(v, R.id.tvadd)));
        v.findViewById(R.id.btnsubmit).performClick();
        // After a successful save the screen returns to the classroom list, so seeing Basic 4
        // again means the save finished.
        TestApp.waitUntil(() -> find(rows, "Basic 4") != null);
        JsonArray cls = classItems(1);
        assertEquals(1, cls.size());
        assertEquals(2000.0, item(cls, 1).get("Class_Amount").getAsDouble(), 0.001);
        assertEquals(0, item(cls, 1).get("Optional").getAsInt());
        JsonObject kwame = item(studentItems(1), 1);
        assertTrue(kwame.has("Updated_By")); // sent by the review's save, not the first setup
        // The discount amount and its description pass through the review save unchanged.
        assertEquals(100.0, kwame.get("Discount_Amount").getAsDouble(), 0.001);
        assertEquals("Bursary", kwame.get("Discount_Description").getAsString());
    }

    @Test
    public void reviewSaveKeepsAStudentsPercentageDiscount() throws Exception {
        setUpBasic4();
        // This discount is a percentage held in Item_Discount, and there is no Discount_Amount.
        TestApp.put("update_student_invoice_item", "[{\"Student_Identifier\":\"1\",\"Student_Invoice_Data\":[{\"Student_Identifier\":\"1\","
                + "\"School_Invoice_Item_Identifier\":1,\"Optional\":0,\"Item_Discount\":10,\"Discount_Description\":\"Staff child\"}]}]");
        View v = open(R.id.btnsetupclassroominvoice).getView();
        ViewGroup rows = v.findViewById(R.id.llinvoiceitems);
        v.findViewById(R.id.rb2).performClick();
        row(rows, "Basic 4").findViewById(R.id.checkbox).performClick();
        v.findViewById(R.id.imgnext).performClick();
        TestApp.waitUntil(() -> find(rows, "Tuition - Basic 4") != null);
        // Nothing on the item page is changed; the test only moves on to the student table and
        // saves.
        v.findViewById(R.id.imgnext).performClick();
        TestApp.waitUntil(() -> "Tap on student to add details to items".equals(TestApp.text(v, R.id.tvadd)));
        v.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> find(rows, "Basic 4") != null);
        JsonObject kwame = item(studentItems(1), 1);
        assertTrue(kwame.has("Updated_By")); // sent by the review's save
        // The percentage must be sent back as 10, unchanged.
        assertEquals(10.0, kwame.get("Item_Discount").getAsDouble(), 0.001);
    }

    @Test
    public void studentItemWithAmountDiscount() throws Exception {
        setUpBasic4();
        View v = open(R.id.btnsetupstudentinvoice).getView();
        // btnfindstudent opens the student search, and pickStudent chooses Abena there, so only
        // her row is listed.
        v.findViewById(R.id.btnfindstudent).performClick();
        pickStudent("Abena");
        ViewGroup students = v.findViewById(R.id.llstudents);
        TestApp.waitUntil(() -> students.getChildCount() == 1);
        View abena = students.getChildAt(0);
        ViewGroup cells = abena.findViewById(R.id.llayout);
        // The first cell of a student row holds the name, with two spaces between the first and
        // last names.
        assertEquals("Abena  Boateng", ((TextView) cells.getChildAt(0)).getText().toString());
        // Every cell after the name is an item toggle, so clicking all of them gives Abena both
        // Tuition and Feeding.
        for (int i = 1; i < cells.getChildCount(); i++) cells.getChildAt(i).performClick();
        abena.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog rows follow the order of the ticked items, so index 1 is Feeding.
        View feeding = ((ViewGroup) d.findViewById(R.id.llinvoiceitems)).getChildAt(1);
        assertEquals("Feeding", TestApp.text(feeding, R.id.itemname));
        type(feeding, R.id.itemdiscount, "50");
        // rbamount marks 50 as a fixed amount, so it is stored in Discount_Amount and
        // Item_Discount is left null.
        feeding.findViewById(R.id.rbamount).performClick();
        type(feeding, R.id.edtdiscountdesc, "Sibling discount");
        d.findViewById(R.id.btnok).performClick();
        v.findViewById(R.id.btnsubmit).performClick();
        // Abena's first row: both items, on her student record
        TestApp.waitUntil(() -> studentItems(2).size() > 0);
        JsonArray stored = studentItems(2);
        assertEquals(2, stored.size());
        // Each stored student item embeds its item record, and the name is read from there.
        assertEquals("Tuition", item(stored, 1).getAsJsonObject("School_Invoice_Item_List").get("School_Invoice_Item_Name").getAsString());
        JsonObject f = item(stored, 3);
        assertEquals(50.0, f.get("Discount_Amount").getAsDouble(), 0.001);
        assertTrue(f.get("Item_Discount").isJsonNull());
        assertEquals("Sibling discount", f.get("Discount_Description").getAsString());
        // Abena's stored record is tied to classroom 1.
        assertEquals(1, TestApp.record(STUDENT_ITEMS, "Student_Identifier", 2).get("Classroom_Identifier").getAsInt());
        // A successful save empties the student table.
        assertEquals(0, students.getChildCount());
    }

    @Test
    public void refusesWithoutClassroomItemOrAmount() throws Exception {
        setUpBasic4();
        View v = open(R.id.btnsetupclassroominvoice).getView();
        ViewGroup rows = v.findViewById(R.id.llinvoiceitems);
        View submit = v.findViewById(R.id.btnsubmit);
        // The next arrow works with no classroom ticked; the check only happens at submit.
        v.findViewById(R.id.imgnext).performClick();
        submit.performClick();
        assertEquals(main.getString(R.string.selectclassroom), alert());
        // imgback returns the container to the classroom rows so that Basic 4 can be ticked.
        v.findViewById(R.id.imgback).performClick();
        row(rows, "Basic 4").findViewById(R.id.checkbox).performClick();
        v.findViewById(R.id.imgnext).performClick();
        submit.performClick();
        // With a classroom chosen but no item ticked, the alert asks for an item.
        assertEquals("select at least one item", alert());
        View tuition = row(rows, "Tuition");
        tuition.findViewById(R.id.checkbox).performClick();
        // When a ticked item's amount is cleared, the alert names that item.
        type(tuition, R.id.edtamount, "");
        submit.performClick();
        assertEquals("Enter amount for Tuition", alert());
        // Class_Amount is still 1500 from setUpBasic4, which shows that none of the refused
        // submits reached the server.
        assertEquals(1500.0, item(classItems(1), 1).get("Class_Amount").getAsDouble(), 0.001);
    }

    @Test
    public void refusesWithoutStudentItemOrDiscountTypeAndShowsFailedSave() throws Exception {
        setUpBasic4();
        View v = open(R.id.btnsetupstudentinvoice).getView();
        View submit = v.findViewById(R.id.btnsubmit);
        // While no student is listed, submit is refused before any item is checked.
        submit.performClick();
        assertEquals(main.getString(R.string.select_onestudent), alert());
        pick(v, R.id.spclassroom, "Basic 4");
        ViewGroup students = v.findViewById(R.id.llstudents);
        // Choosing Basic 4 in the spinner loads both of its students.
        TestApp.waitUntil(() -> students.getChildCount() == 2);
        submit.performClick();
        // The students are listed, but none of them has an item yet.
        assertEquals("Select an item for at least a student", alert());
        View kwame = students.getChildAt(0);
        ((ViewGroup) kwame.findViewById(R.id.llayout)).getChildAt(1).performClick();
        kwame.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        View tuition = ((ViewGroup) d.findViewById(R.id.llinvoiceitems)).getChildAt(0);
        // A discount entered without a type is refused when OK is pressed, and the dialog stays
        // open.
        type(tuition, R.id.itemdiscount, "10");
        d.findViewById(R.id.btnok).performClick();
        assertEquals("Check discount type for Tuition", TestApp.toast());
        assertTrue(d.isShowing());
        // Choosing percentage satisfies the check, so OK now closes the dialog.
        tuition.findViewById(R.id.rbpercentage).performClick();
        d.findViewById(R.id.btnok).performClick();
        assertFalse(d.isShowing());
        TestApp.stopServer();
        submit.performClick();
        // The loading dialog going away marks that the failed request has been handled; the alert
        // then shows ParseController.EMPTY_RESPONSE.
        TestApp.awaitNoLoadingDialog();
        assertEquals(com.telvavan.infoviewsims.restapi.ParseController.EMPTY_RESPONSE, alert());
        // the failed save keeps the students and their edits on screen
        assertEquals(2, students.getChildCount());
    }

    @Test
    public void classroomAfterACancelledSearchLoadsItsStudents() throws Exception {
        setUpBasic4();
        View v = open(R.id.btnsetupstudentinvoice).getView();
        v.findViewById(R.id.btnfindstudent).performClick();
        // The search opens as a dialog fragment tagged dialog, so the test waits for it before
        // cancelling it.
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        ((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().cancel();
        // The test waits for the fragment to be removed, so the spinner pick below runs against
        // the screen alone.
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") == null);
        pick(v, R.id.spclassroom, "Basic 4");
        ViewGroup students = v.findViewById(R.id.llstudents);
        // Both students must still load after the cancelled search.
        TestApp.waitUntil(() -> students.getChildCount() == 2);
    }

    @Test
    public void savePromptKeepsTheNewlyPickedClassroom() throws Exception {
        setUpBasic4();
        View v = open(R.id.btnsetupstudentinvoice).getView();
        pick(v, R.id.spclassroom, "Basic 4");
        ViewGroup students = v.findViewById(R.id.llstudents);
        TestApp.waitUntil(() -> students.getChildCount() == 2);
        ((ViewGroup) students.getChildAt(0).findViewById(R.id.llayout)).getChildAt(1).performClick();
        // Toggling an item left a change unsaved, so picking a classroom raises the
        // unsaved-changes prompt.
        pick(v, R.id.spclassroom, "Basic 4");
        assertEquals("You haven't submitted your changes", alert());
        // Confirming saves the pending change, and Kwame's stored items appear once the save
        // lands.
        TestApp.confirm();
        TestApp.waitUntil(() -> studentItems(1).size() > 0);
        // settle lets the screen finish reacting to the save before its spinner and list are read.
        TestApp.settle();
        assertEquals("Basic 4", TestApp.text(v, R.id.spclassroom));
        // After the save, the chosen classroom stays selected and both of its students remain
        // listed.
        assertEquals(2, students.getChildCount());
    }
}
