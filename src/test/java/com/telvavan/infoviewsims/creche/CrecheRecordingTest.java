/*
 * Drives the Creche recording screens against the test server and checks the JSON records they
 * post. Assessment tests use CrecheTestBase's steps in order: pick term and classroom, choose
 * category and item, wait for rows, rate and comment, then submit and wait for the record count.
 * Grade tests go through recordGrades, which fills the grade form and posts two grade/course
 * records. Later grade tests build on those records, reload the form, or hold the server's student
 * reply to test the order in which replies arrive.
 */
package com.telvavan.infoviewsims.creche;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.creachenursery.CrecheNurseryManagement;

import org.junit.Test;

/** Creche › a class's and one child's development assessed, grades recorded and one edited. */
public class CrecheRecordingTest extends CrecheTestBase {

    /**
     * Class assessment gives one row per Basic 4 child for the chosen item; row 0 is Kwame and row
     * 1 is Abena.
     */
    @Test
    public void classAssessmentPostsEachChildsRatingAndComment() throws Exception {
        Fragment a = assessment(R.id.btnclassdevelopmentassessment);
        choose(a, R.id.imgcategory, "Motor Skills");
        choose(a, R.id.imgcategorylist, "Catches a ball");
        ViewGroup rows = view(a, R.id.layoutforitems);
        // Rows are added asynchronously after the item is chosen, so reading them before this wait
        // could find none.
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        assertEquals("Boateng Kwame", ((TextView) rows.getChildAt(0).findViewById(R.id.tvstudentname)).getText().toString().trim());
        // rate(rows, i, j) clicks option j in the radio group tagged "rbg"+i; option 0 for Kwame
        // and 1 for Abena come back below as code "E" and name "Good".
        rate(rows, 0, 0);
        rate(rows, 1, 1);
        comment(rows.getChildAt(0), "Shows steady progress");
        // finish returns once exactly 2 child/assessment records exist, one per rated child.
        finish(a, 2);
        // get(0) is the first stored record, Kwame's; TestApp.last below gives the latest one,
        // Abena's.
        JsonObject kwame = records("child/assessment").get(0).getAsJsonObject();
        assertEquals(1, kwame.get("Student_Identifier").getAsInt());
        assertEquals("E", kwame.get("Rating_Option_Code").getAsString());
        assertEquals("Shows steady progress", kwame.get("Teacher_Comment").getAsString());
        assertEquals(12, kwame.get("Development_Category_List_Identifier").getAsInt());
        assertEquals("Observation", kwame.get("Assessment_Type").getAsString());
        assertEquals(1, kwame.get("School_Term_Identifier").getAsInt());
        JsonObject abena = TestApp.last("child/assessment");
        assertEquals(2, abena.get("Student_Identifier").getAsInt());
        assertEquals("Good", abena.get("Rating_Option_Name").getAsString());
        // Abena got no comment, so the field is present but blank once trimmed.
        assertEquals("", abena.get("Teacher_Comment").getAsString().trim());
    }

    @Test
    public void childAssessmentPostsTheChildsItemRatingAndComment() throws Exception {
        // In the child assessment the rows are the chosen category's items for one child, so Motor
        // Skills gives a single row.
        Fragment a = assessment(R.id.btnchilddevelopmentassessment);
        // The student list is filled only after term and classroom have loaded; picking before the
        // adapter exists would find no entry.
        TestApp.waitUntil(() -> ((android.widget.AutoCompleteTextView) view(a, R.id.spstudent)).getAdapter() != null);
        pick(a.getView(), R.id.spstudent, "Abena Boateng");
        choose(a, R.id.imgcategory, "Motor Skills");
        ViewGroup rows = view(a, R.id.layoutforitems);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        // On this screen the tvstudentname view holds the item's name, not a child's.
        assertEquals("Catches a ball", ((TextView) rows.getChildAt(0).findViewById(R.id.tvstudentname)).getText().toString());
        rate(rows, 0, 0);
        comment(rows.getChildAt(0), "Shows steady progress");
        finish(a, 1);
        JsonObject stored = TestApp.last("child/assessment");
        assertEquals(2, stored.get("Student_Identifier").getAsInt());
        assertEquals(12, stored.get("Development_Category_List_Identifier").getAsInt());
        // Option 0 is read back as "Excellent", the name matching code "E" in the class test.
        assertEquals("Excellent", stored.get("Rating_Option_Name").getAsString());
        assertEquals("Shows steady progress", stored.get("Teacher_Comment").getAsString());
    }

    /** The term typed in full rather than picked from its list: the child's rating is stored under that term. */
    @Test
    public void childAssessmentTakesATypedTerm() throws Exception {
        hub(main.getString(R.string.creachnurserymng), CrecheNurseryManagement.class);
        Fragment a = tap(R.id.btnchilddevelopmentassessment);
        // The term is typed rather than picked, so the screen itself must turn the text "Term 1"
        // into identifier 1; assessment() is not used because it picks the term.
        type(a.getView(), R.id.spschoolterm, "Term 1");
        pick(a.getView(), R.id.spclassroom, "Basic 4");
        TestApp.waitUntil(() -> ((android.widget.AutoCompleteTextView) view(a, R.id.spstudent)).getAdapter() != null);
        pick(a.getView(), R.id.spstudent, "Kwame Boateng");
        choose(a, R.id.imgcategory, "Motor Skills");
        ViewGroup rows = view(a, R.id.layoutforitems);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        rate(rows, 0, 1);
        finish(a, 1);
        assertEquals(1, TestApp.last("child/assessment").get("School_Term_Identifier").getAsInt());
    }

    /** Opens the hub's screen (the grade categories, ratings and course remarks are the seed's). */
    private Fragment grades(int buttonId) throws Exception {
        hub(main.getString(R.string.creachnurserymng), CrecheNurseryManagement.class);
        return tap(buttonId);
    }

    /**
     * Sets the spinner to the entry whose text equals item, waits out any loading dialog, then
     * asserts the selection held.
     */
    private void select(Fragment f, int spinnerId, String item) {
        Spinner s = view(f, spinnerId);
        // Requiring more than one entry treats a spinner that holds only a single entry as not yet
        // loaded.
        TestApp.waitUntil(() -> s.getAdapter() != null && s.getAdapter().getCount() > 1);
        for (int i = 0; i < s.getAdapter().getCount(); i++) {
            // There is no break, so if several entries match, the last one ends up selected.
            if (item.equals(String.valueOf(s.getAdapter().getItem(i)))) s.setSelection(i);
        }
        // A selection starts dependent loads; waiting here keeps the next select from reading a
        // spinner that is still being refilled.
        TestApp.awaitNoLoadingDialog();
        assertEquals(item, String.valueOf(s.getSelectedItem()));
    }

    /** NC grade recording of Mid Term Mathematics for Basic 4: Kwame rated E, Abena G with a remark. */
    private void recordGrades() throws Exception {
        Fragment g = grades(R.id.btnncgraderecording);
        select(g, R.id.spterm, "Term 1");
        select(g, R.id.spclassroom, "Basic 4");
        select(g, R.id.spcategory, "Mid Term");
        select(g, R.id.spsubject, "Mathematics");
        select(g, R.id.spteacher, "Kofi Owusu");
        type(g.getView(), R.id.etrecorddate, "15/09/2026");
        ViewGroup rows = view(g, R.id.llayout);
        // Waits both for the two rows and for row 1's rating group to hold its 4 options, since
        // rows can appear before their ratings are filled.
        TestApp.waitUntil(() -> rows.getChildCount() == 2 && ((RadioGroup) rows.getChildAt(1).findViewWithTag("rbg1")).getChildCount() == 4);
        rate(rows, 0, 0);
        rate(rows, 1, 1);
        // Only row 1, Abena, gets a remark; Kwame's record carries none.
        comment(rows.getChildAt(1), "Works hard and shows steady progress");
        // Submits and waits on the grade/course store; the test after it asserts exactly 2
        // records, one per row.
        clickAndAwaitRecords(view(g, R.id.btnsubmit), "grade/course", 0);
    }

    @Test
    public void gradeRecordingPostsEachChildsRatingAndRemark() throws Exception {
        recordGrades();
        assertEquals(2, records("grade/course").size());
        // Kwame is stored first; option 0 maps to letter "E", and Course 1 and Teacher 1 are the
        // Mathematics and Kofi Owusu selected above.
        JsonObject kwame = records("grade/course").get(0).getAsJsonObject();
        assertEquals(1, kwame.get("Student_Identifier").getAsInt());
        assertEquals("E", kwame.get("Letter_Value").getAsString());
        assertEquals("Mid Term", kwame.get("Category").getAsString());
        assertEquals(1, kwame.get("Course_Identifier").getAsInt());
        assertEquals(1, kwame.get("Teacher_Identifier").getAsInt());
        JsonObject abena = TestApp.last("grade/course");
        assertEquals("G", abena.get("Letter_Value").getAsString());
        assertEquals("Works hard and shows steady progress", abena.get("Teacher_Remark").getAsString());
    }

    /** Grades recorded, the form resets: the ratings it reloads bring back no rows of the children just graded. */
    @Test
    public void recordedGradesLeaveNoRowsBehind() throws Exception {
        recordGrades();
        // settle lets the post-submit reset and the reloads it starts finish before the rows are
        // counted.
        TestApp.settle();
        assertEquals(0, ((ViewGroup) view(current(), R.id.llayout)).getChildCount());
    }

    /** Basic 5 with no children chosen after Basic 4: its ratings, answering before its (no) children, bring back no rows of Basic 4. */
    @Test
    public void aClassWithNoChildrenShowsNoRowsOfTheClassBefore() throws Exception {
        // Done before the screen opens, so the classroom's student fetch already sees the changed
        // record.
        TestApp.put("student", "{\"Student_Identifier\":3,\"Classroom_Identifier\":9}"); // Yaw leaves Basic 5
        Fragment g = grades(R.id.btnncgraderecording);
        select(g, R.id.spclassroom, "Basic 4");
        ViewGroup rows = view(g, R.id.llayout);
        // Basic 4's two children are shown first, so there are rows that could wrongly outlive the
        // switch.
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        // The latch holds the server's next student reply, so the new classroom's ratings are
        // answered before its children.
        java.util.concurrent.CountDownLatch children = new java.util.concurrent.CountDownLatch(1);
        TestApp.server.held.put("student", children);
        ((Spinner) view(g, R.id.spclassroom)).setSelection(2);
        ViewGroup ratings = view(g, R.id.llrating);
        // Ratings arriving here proves their reply came ahead of the held children's reply.
        TestApp.waitUntil(() -> ratings.getChildCount() > 0);
        // Releases the held student reply; settle drains it, and the row list must then be empty.
        children.countDown();
        TestApp.settle();
        assertEquals(0, rows.getChildCount());
    }

    /** The recorded grade's edit form shows its category and saves the new rating. */
    @Test
    public void gradeReviewOpensTheGradeAndSavesItsNewRating() throws Exception {
        // The review needs the two grades recordGrades posts.
        recordGrades();
        Fragment r = grades(R.id.btngraderecordingreview);
        select(r, R.id.spclassroom, "Basic 4");
        select(r, R.id.spsubject, "Mathematics");
        // The range 01/09/2026 to 30/09/2026 covers the record date 15/09/2026 typed in
        // recordGrades.
        type(r.getView(), R.id.etstartdate, "01/09/2026");
        type(r.getView(), R.id.etenddate, "30/09/2026");
        view(r, R.id.submit).performClick();
        ViewGroup rows = view(r, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        assertEquals("E", ((TextView) rows.getChildAt(0).findViewById(R.id.tvrating)).getText().toString());
        // Tapping a row opens a dialog tagged "dialog", whose edit button leads to the edit
        // fragment.
        rows.getChildAt(0).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(R.id.btneditgrade).performClick();
        TestApp.waitUntil(() -> current() instanceof com.telvavan.infoviewsims.fragment.creachenursery.EditNCRecordingGradeFragment);
        TestApp.awaitNoLoadingDialog();
        Fragment e = current();
        ViewGroup edit = view(e, R.id.llayout);
        // The edit form shows one row whose group tag is plain "rbg", with no row index as on the
        // recording screen.
        TestApp.waitUntil(() -> edit.getChildCount() == 1 && ((RadioGroup) edit.getChildAt(0).findViewWithTag("rbg")).getChildCount() == 4);
        assertEquals("Kofi Owusu", String.valueOf(((Spinner) view(e, R.id.spteacher)).getSelectedItem()));
        assertEquals("Mid Term", String.valueOf(((Spinner) view(e, R.id.spcategory)).getSelectedItem()));
        // Option 1 is "G", so the wait below watches Kwame's Letter_Value change from "E" to "G".
        rate(edit.getChildAt(0), "rbg", 1);
        view(e, R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> "G".equals(TestApp.record("grade/course", "Student_Identifier", 1).get("Letter_Value").getAsString()));
        // Still 2 records: the edit changed Kwame's record in place rather than adding one.
        assertEquals(2, records("grade/course").size());
        assertEquals("Mid Term", TestApp.record("grade/course", "Student_Identifier", 1).get("Category").getAsString());
        // The update keeps the record's category and its "Letter Grade" type.
        assertEquals("Letter Grade", TestApp.record("grade/course", "Student_Identifier", 1).get("Type").getAsString());
    }
}
