/*
 * Tests the Grades review screen, and the editors it opens, against two percentage grades posted
 * to grade/course before login. Student 1 has 80 and student 2 has 64, both Basic 4 Mathematics
 * under the Class Test category. setUp leaves each test on Grades review. list applies the
 * classroom, course and date filter and returns the two result rows, which the tests tick, click
 * or edit. Outcomes are read from the records the server holds, so the assertions check what the
 * screens sent.
 */
package com.telvavan.infoviewsims.classroom;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.classroom.BulkEditGrade;
import com.telvavan.infoviewsims.fragment.classroom.ClassRoomManagement;
import com.telvavan.infoviewsims.fragment.classroom.EditGradeFragment;
import com.telvavan.infoviewsims.fragment.classroom.GradesReviewFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Review grades (notify, delete, assign a category), bulk edit, edit one grade: Classroom Management › Grades review. */
@RunWith(RobolectricTestRunner.class)
public class GradeReviewTest {

    /**
     * Activity from login, used to find fragments by tag and to read resources for expected
     * toasts.
     */
    private MainActivity main;
    /**
     * View of the Grades review screen opened in setUp; list and every button tap act on it.
     */
    private View v;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    /**
     * The grades are posted before logging in, so they are already on the server when the review
     * screen searches.
     */
    @Before
    public void setUp() throws Exception {
        grade(1, "Kwame", "80");
        grade(2, "Abena", "64");
        main = TestApp.login();
        Screens.drawer(main, R.string.sims_dashboard_classroom_management, ClassRoomManagement.class);
        v = Screens.tap(main, R.id.btngradesreview, GradesReviewFragment.class).getView();
    }

    /**
     * Builds one grade/course record as a JSON string. Calls differ only in student id, first name
     * and percentage, and the percentage is sent as a JSON string rather than a number.
     */
    private static void grade(int student, String first, String percent) throws Exception {
        TestApp.post("grade/course", "{\"School_Identifier\":1,\"Classroom_Identifier\":1,\"Classroom_Name\":\"Basic 4\","
                + "\"Course_Identifier\":1,\"Name\":\"Mathematics\",\"School_Term_Identifier\":1,\"Student_Identifier\":" + student + ","
                + "\"Student_First_Name\":\"" + first + "\",\"Student_Last_Name\":\"Boateng\",\"Student_Middle_Name\":\"\","
                + "\"Teacher_Identifier\":1,\"Teacher_First_Name\":\"Kofi\",\"Teacher_Last_Name\":\"Owusu\","
                + "\"Type\":\"Percentage Grade\",\"Category\":\"Class Test\",\"Percentage_Value\":\"" + percent + "\","
                + "\"Letter_Value\":\"\",\"Topic_Strand\":\"Fractions\",\"Subject_Category\":\"\",\"Grade_Status\":\"Active\","
                + "\"Comments\":\"\",\"Created_Datetime\":\"2026-12-10T09:00:00.000Z\"}");
    }

    /** Basic 4, Mathematics, 01/12/2026 to 16/12/2026, then submit on the Grades review screen v; waits for the two rows. */
    static ViewGroup list(View v) {
        // The classroom is chosen through its drop-down listener before btnselectcourse is tapped.
        // The course dialog is then taken from ShadowDialog as the latest one shown.
        Screens.choose((AutoCompleteTextView) v.findViewById(R.id.spclassroom), "Basic 4");
        v.findViewById(R.id.btnselectcourse).performClick();
        Dialog courses = ShadowDialog.getLatestDialog();
        ViewGroup rows = courses.findViewById(R.id.llstudent);
        // Ticks every course row whose label contains Mathematics, then confirms the dialog.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView box = rows.getChildAt(i).findViewById(R.id.checkbox);
            if (box.getText().toString().contains("Mathematics")) box.performClick();
        }
        courses.findViewById(R.id.btnsubmit).performClick();
        ((EditText) v.findViewById(R.id.startDate_EditText_StudentGradesFragment)).setText("01/12/2026");
        ((EditText) v.findViewById(R.id.endDate_EditText_StudentGradesFragment)).setText("16/12/2026");
        // Runs the search; the wait needs exactly two rows in llayout, so every caller must have
        // exactly two matching grades on the server.
        v.findViewById(R.id.submit_Button_StudentGradesFragment).performClick();
        ViewGroup grades = v.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> grades.getChildCount() == 2);
        return grades;
    }

    @Test
    public void reviewNotifiesParentsAndDeletesAGrade() {
        // Submitting before any classroom is chosen toasts the first entry of the classroom array.
        v.findViewById(R.id.submit_Button_StudentGradesFragment).performClick();
        assertEquals(main.getResources().getStringArray(R.array.classroom)[0], TestApp.toast());
        ViewGroup grades = list(v);
        // The total label ends with the row count, here 2.
        assertTrue(((TextView) v.findViewById(R.id.tvtotalgradecount)).getText().toString().endsWith(": 2"));
        // Delete with nothing ticked is refused with select_onestudent.
        v.findViewById(R.id.btndelete).performClick();
        assertEquals(main.getString(R.string.select_onestudent), TestApp.toast());
        grades.getChildAt(0).findViewById(R.id.chkitem).performClick();
        // The notification covers only the ticked first row. The first element of the recorded
        // request's Grade_Identifier array is kept as id for the delete check.
        v.findViewById(R.id.btnsendnotification).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("grade/send_notification").size() == 1);
        String id = TestApp.server.records("grade/send_notification").get(0).getAsJsonObject()
                .getAsJsonArray("Grade_Identifier").get(0).getAsString();
        // once sent, the rows are drawn again unticked
        TestApp.waitUntil(() -> !((CheckBox) grades.getChildAt(0).findViewById(R.id.chkitem)).isChecked());
        // The first row is ticked again and deleted once TestApp.confirm accepts the prompt; one
        // record must remain, and none may carry the notified id.
        grades.getChildAt(0).findViewById(R.id.chkitem).performClick();
        v.findViewById(R.id.btndelete).performClick();
        TestApp.confirm();
        TestApp.waitUntil(() -> TestApp.server.records("grade/course").size() == 1);
        assertNull(TestApp.record("grade/course", "Grade_Identifier", id));
    }

    @Test
    public void assignCheckedGradesToAnotherCategory() {
        ViewGroup grades = list(v);
        v.findViewById(R.id.btnassigngrade).performClick();
        assertEquals(main.getString(R.string.select_onestudent), TestApp.toast());
        // Only the second row, student 2, is ticked.
        grades.getChildAt(1).findViewById(R.id.chkitem).performClick();
        v.findViewById(R.id.btnassigngrade).performClick();
        // The assign dialog is found by the tag dialog; submitting it before a category is chosen
        // toasts Select Category.
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment assign = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        TestApp.waitUntil(() -> assign.getView() != null);
        assign.getView().findViewById(R.id.btnsubmit).performClick();
        assertEquals("Select Category", TestApp.toast());
        Screens.pick((Spinner) assign.getView().findViewById(R.id.spcategory), "Mid Term");
        assign.getView().findViewById(R.id.btnsubmit).performClick();
        // Student 2 moves to Mid Term while student 1 stays on Class Test, so only ticked rows are
        // reassigned.
        TestApp.waitUntil(() -> "Mid Term".equals(TestApp.record("grade/course", "Student_Identifier", "2").get("Category").getAsString()));
        assertEquals("Class Test", TestApp.record("grade/course", "Student_Identifier", "1").get("Category").getAsString());
    }

    @Test
    public void editOneGradeFromItsDetail() {
        ViewGroup grades = list(v);
        // A row click opens its detail as a fragment tagged dialog; its edit button brings up
        // EditGradeFragment.
        grades.getChildAt(0).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment detail = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        TestApp.waitUntil(() -> detail.getView() != null);
        detail.getView().findViewById(R.id.btneditgrade).performClick();
        View e = Screens.await(main, EditGradeFragment.class).getView();
        EditText score = e.findViewById(R.id.etscore);
        // Waits until the form shows the grade's score and has a teacher and category selected, so
        // the edits below start from a filled form.
        TestApp.waitUntil(() -> score.getText().length() > 0
                && ((Spinner) e.findViewById(R.id.spteacher)).getSelectedItemPosition() > 0
                && ((Spinner) e.findViewById(R.id.spcategory)).getSelectedItemPosition() > 0);
        // Three submits trace validation: an empty score gives enter_grade, 120 gives
        // percentagevalue_between, and 91 is accepted.
        score.setText("");
        e.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.enter_grade), TestApp.toast());
        score.setText("120");
        e.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.percentagevalue_between), TestApp.toast());
        score.setText("91");
        e.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> "Grades Updated successfully!".equals(TestApp.toast()));
        // Row 0 is student 1, whose percentage goes from 80 to 91; a count of two shows the record
        // was updated, not added.
        JsonObject kwame = TestApp.record("grade/course", "Student_Identifier", "1");
        assertEquals(91.0, kwame.get("Percentage_Value").getAsDouble(), 1e-9);
        assertEquals(2, TestApp.server.records("grade/course").size());
    }

    @Test
    public void bulkEditStoresEveryRowAsRawScore() {
        list(v);
        // btnedit opens BulkEditGrade with one row per listed grade, row 0 being student 1.
        v.findViewById(R.id.btnedit).performClick();
        View b = Screens.await(main, BulkEditGrade.class).getView();
        ViewGroup rows = b.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.tvstudent)).getText().toString().startsWith("Kwame"));
        EditText score = rows.getChildAt(0).findViewById(R.id.etscore);
        // An empty score is refused with a message naming the record by its 1-based position.
        score.setText("");
        b.findViewById(R.id.btnupdate).performClick();
        assertEquals("Enter Score for record number 1", TestApp.toast());
        score.setText("70");
        b.findViewById(R.id.btnupdate).performClick();
        // Update stores every row as Raw Score. Student 1 gets the new 70, and student 2's
        // untouched 64 is kept with a maximum of 100, so the percentage becomes a raw score out of
        // 100.
        TestApp.waitUntil(() -> "Raw Score".equals(TestApp.record("grade/course", "Student_Identifier", "1").get("Type").getAsString()));
        assertEquals("70", TestApp.record("grade/course", "Student_Identifier", "1").get("Raw_Score_Value").getAsString());
        assertEquals("64", TestApp.record("grade/course", "Student_Identifier", "2").get("Raw_Score_Value").getAsString());
        assertEquals("100", TestApp.record("grade/course", "Student_Identifier", "2").get("Raw_Score_Maximum_Value").getAsString());
    }

    @Test
    public void bulkEditSendsAChangedDate() {
        list(v);
        v.findViewById(R.id.btnedit).performClick();
        View b = Screens.await(main, BulkEditGrade.class).getView();
        ViewGroup rows = b.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        ((EditText) rows.getChildAt(0).findViewById(R.id.etdate)).setText("14/12/2026");
        b.findViewById(R.id.btnupdate).performClick();
        TestApp.waitUntil(() -> "Raw Score".equals(TestApp.record("grade/course", "Student_Identifier", "1").get("Type").getAsString()));
        // The date typed as day/month/year is sent as year-month-day, while student 2's untouched
        // row keeps its full seeded timestamp.
        assertEquals("2026-12-14", TestApp.record("grade/course", "Student_Identifier", "1").get("Created_Datetime").getAsString());
        assertEquals("2026-12-10T09:00:00.000Z", TestApp.record("grade/course", "Student_Identifier", "2").get("Created_Datetime").getAsString());
    }

    /** The classroom field emptied after a search: bulk edit and a row's detail ask for a classroom instead of crashing. */
    @Test
    public void emptiedClassroomAsksForOneBeforeBulkEditOrDetail() {
        // After a successful search the classroom field is cleared. Bulk edit and a row click must
        // then both toast the classroom prompt and leave Grades review on screen.
        ViewGroup grades = list(v);
        ((AutoCompleteTextView) v.findViewById(R.id.spclassroom)).setText("");
        String prompt = main.getResources().getStringArray(R.array.classroom)[0];
        v.findViewById(R.id.btnedit).performClick();
        assertEquals(prompt, TestApp.toast());
        grades.getChildAt(0).performClick();
        assertEquals(prompt, TestApp.toast());
        assertTrue(TestApp.screen(main) instanceof GradesReviewFragment);
    }
}
