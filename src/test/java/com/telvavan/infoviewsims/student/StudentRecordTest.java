/*
 * Drives the behaviour and grade forms opened from a student's dashboard under Robolectric: it
 * fills their spinners and text boxes, submits, and checks what the in-memory server stored or
 * which toast appeared. Every test starts from fromDashboard of the base class. The static select
 * helper is shared with the transcript tests, which call it for their own spinners. Lists that
 * load asynchronously are awaited by their item counts before a row is chosen, so that positions
 * refer to loaded items.
 */
package com.telvavan.infoviewsims.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;

import org.junit.Test;

/** From the student dashboard: record behaviour, record grades. */
public class StudentRecordTest extends StudentTestBase {

    /** Chooses a spinner row; the spinner tells its listener on its next layout, so the clock is moved a frame on. */
    static void select(Spinner s, int pos) {
        s.setSelection(pos);
        // setSelection alone only records the position. Running the main looper for 100 ms lets
        // the pending layout pass run, which is when the selection listener fires.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The test goes on only once getSelectedItemPosition reports pos, so a listener that moves
        // the selection elsewhere holds the test here.
        TestApp.waitUntil(() -> s.getSelectedItemPosition() == pos);
    }

    private Fragment recordBehaviour() throws Exception {
        Fragment f = fromDashboard("Kwame", R.id.btnrecordbehavior);
        Spinner type = view(f, R.id.behavior_Spinner_RecordBehaviorFragment);
        // Three rows means the behaviour types are in: the tests pick types at positions 1 and 2,
        // with position 0 never chosen as a type.
        TestApp.waitUntil(() -> type.getCount() == 3);
        return f;
    }

    @Test
    public void behaviourIsStoredForTheStudent() throws Exception {
        Fragment f = recordBehaviour();
        select(view(f, R.id.spschoolterm), 1);
        Spinner type = view(f, R.id.behavior_Spinner_RecordBehaviorFragment);
        // The order of the two types is not assumed. If position 1 reads Negative it is used,
        // otherwise position 2.
        int negative = type.getItemAtPosition(1).equals("Negative") ? 1 : 2;
        select(type, negative);
        Spinner detail = view(f, R.id.behaviorDetails_Spinner_RecordBehaviorFragment);
        // Choosing a type fills the detail spinner. Waiting for three rows means that type's
        // details are loaded before row 1 is picked.
        TestApp.waitUntil(() -> detail.getCount() == 3);
        select(detail, 1);
        ((EditText) view(f, R.id.date_EditText_RecordBehaviorFragment)).setText("10/09/2026");
        ((EditText) view(f, R.id.etdisciplinaryaction)).setText("Warning");
        view(f, R.id.submit_Button_RecordBehaviorFragment).performClick();
        // The save is asynchronous, so the store is polled for a record whose Disciplinary_Action
        // is the typed text. It is then read once more for the assertions.
        TestApp.waitUntil(() -> TestApp.record("behavior_discipline", "Disciplinary_Action", "Warning") != null);
        JsonObject r = TestApp.record("behavior_discipline", "Disciplinary_Action", "Warning");
        // The stored identifiers tie the record to the dashboard's student (1) and to the term
        // chosen at row 1 (1).
        assertEquals(1, r.get("Student_Identifier").getAsInt());
        assertEquals("Negative", r.get("Behavior_Type").getAsString());
        // Only the prefix of the detail is checked: row 1 of the detail list is known only to
        // begin with Late.
        assertTrue(r.get("Bahavior_Details").getAsString().startsWith("Late"));
        assertEquals(1, r.get("School_Term_Identifier").getAsInt());
    }

    @Test
    public void behaviourNeedsATermTypeAndAPastDate() throws Exception {
        Fragment f = recordBehaviour();
        // With nothing chosen, the toast is the first entry of the schoolterm array, so the term
        // is the first thing checked.
        view(f, R.id.submit_Button_RecordBehaviorFragment).performClick();
        assertEquals(main.getResources().getStringArray(R.array.schoolterm)[0], TestApp.toast());
        select(view(f, R.id.spschoolterm), 1);
        select(view(f, R.id.behavior_Spinner_RecordBehaviorFragment), 1);
        Spinner detail = view(f, R.id.behaviorDetails_Spinner_RecordBehaviorFragment);
        TestApp.waitUntil(() -> detail.getCount() == 3);
        select(detail, 1);
        ((EditText) view(f, R.id.date_EditText_RecordBehaviorFragment)).setText("10/09/2099");
        view(f, R.id.submit_Button_RecordBehaviorFragment).performClick();
        assertEquals(str(R.string.datefuture), TestApp.toast());
        // Neither refused submit reached the server: no behavior_discipline record exists.
        assertEquals(0, TestApp.server.records("behavior_discipline").size());
    }

    /** Each subject's grade is a grade of the student, listed with its subject and score in Review grade. */
    @Test
    public void gradeIsStoredPerSubjectAndCategory() throws Exception {
        Fragment f = fromDashboard("Kwame", R.id.btnrecordgrade);
        select(view(f, R.id.spclassroom), 1);
        select(view(f, R.id.spteacher), 1);
        ((EditText) view(f, R.id.etdob)).setText("15/09/2026");
        TestApp.settle(); // a new item row takes the subjects and categories loaded so far
        LinearLayout items = view(f, R.id.llitems);
        // Two item rows are added. Row i gets subject i + 1, so the two grades fall on different
        // subjects, and both get category 1.
        for (int i = 0; i < 2; i++) {
            view(f, R.id.btnadditem).performClick();
            Spinner category = items.getChildAt(i).findViewById(R.id.spcategory);
            // Four rows in the new row's category spinner mean the loaded categories were copied
            // in before a choice is made.
            TestApp.waitUntil(() -> category.getCount() == 4);
            select(items.getChildAt(i).findViewById(R.id.spsubject), i + 1);
            select(category, 1);
        }
        ((EditText) items.getChildAt(0).findViewById(R.id.etpvalue)).setText("85");
        view(f, R.id.btnsubmit).performClick();
        // With only the first row's percentage filled, submit is refused with
        // enter_percent_allitems, so every item row needs a value.
        assertEquals(str(R.string.enter_percent_allitems), TestApp.toast());
        ((EditText) items.getChildAt(1).findViewById(R.id.etpvalue)).setText("70");
        view(f, R.id.btnsubmit).performClick();
        // Both conditions are awaited together: two grade/course records, and a screen other than
        // the grade form being shown.
        TestApp.waitUntil(() -> TestApp.server.records("grade/course").size() == 2 && current() != f);
        Fragment review = tap(view(current(), R.id.btnreviewgrade), current()); // back on the dashboard
        // The review period is chosen to contain the date typed into etdob, so both grades fall
        // inside it.
        TestApp.submitPeriod(review.getView(), "01/09/2026", "30/09/2026");
        LinearLayout rows = view(review, R.id.llgrades);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        // Rows follow item order: row 0 carries item 0's subject, category and 85%, and row 1
        // carries item 1's 70%.
        assertEquals("English Language", TestApp.text(rows.getChildAt(0), R.id.tvsubject));
        assertEquals("Class Test", TestApp.text(rows.getChildAt(0), R.id.tvcategory));
        assertEquals("85%", TestApp.text(rows.getChildAt(0), R.id.tvscore));
        assertEquals("70%", TestApp.text(rows.getChildAt(1), R.id.tvscore));
    }

    @Test
    public void gradeAbove100IsRefused() throws Exception {
        Fragment f = fromDashboard("Kwame", R.id.btnrecordgrade);
        select(view(f, R.id.spclassroom), 1);
        select(view(f, R.id.spteacher), 1);
        ((EditText) view(f, R.id.etdob)).setText("15/09/2026");
        TestApp.settle();
        LinearLayout items = view(f, R.id.llitems);
        view(f, R.id.btnadditem).performClick();
        Spinner category = items.getChildAt(0).findViewById(R.id.spcategory);
        TestApp.waitUntil(() -> category.getCount() == 4);
        select(items.getChildAt(0).findViewById(R.id.spsubject), 1);
        select(category, 1);
        ((EditText) items.getChildAt(0).findViewById(R.id.etpvalue)).setText("150");
        view(f, R.id.btnsubmit).performClick();
        // Settling and waiting out any loading dialog gives a request time to go out, so an empty
        // grade/course store shows refusal rather than a pending send.
        TestApp.settle();
        TestApp.awaitNoLoadingDialog();
        assertEquals(0, TestApp.server.records("grade/course").size());
    }
}
