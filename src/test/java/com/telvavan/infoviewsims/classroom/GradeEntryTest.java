/*
 * Drives the grade entry screens of Classroom Management under Robolectric. Each test fills the
 * shared header (term, classroom, teacher, subject, category), types marks into the per-student
 * rows and submits. It then reads back what reached grade/course through TestApp.server and
 * TestApp.record. Out-of-range marks are tried first, so the rejection toast is checked before the
 * corrected form is posted. Two tests keep entries with Next and post them together from Submit.
 * The first test also follows its grades into Grades review through GradeReviewTest.list, so that
 * helper's filter must match what is posted here.
 */
package com.telvavan.infoviewsims.classroom;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.classroom.ClassRoomManagement;
import com.telvavan.infoviewsims.fragment.classroom.GradeFragment;
import com.telvavan.infoviewsims.fragment.classroom.GradesReviewFragment;
import com.telvavan.infoviewsims.fragment.classroom.RawGradeRecording;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Percentage grades for a class (Classroom Management › Grades, with the comment dialog), raw scores. */
@RunWith(RobolectricTestRunner.class)
public class GradeEntryTest {

    /**
     * Typed into the etdob field of every form in this class. The first test later finds its
     * grades through GradeReviewTest.list's date span, so this day must stay inside that span.
     */
    static final String DAY = "15/12/2026";
    /**
     * Activity returned by TestApp.login in setUp; each test starts on it with the Classroom
     * Management hub already open, which is where the btngrades and btnrawgraderecording buttons
     * are tapped.
     */
    private MainActivity main;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        main = TestApp.login();
        Screens.drawer(main, R.string.sims_dashboard_classroom_management, ClassRoomManagement.class);
    }

    /** Term (current), Basic 4, its teacher, a subject and the grade category on a grade entry screen. */
    public static void header(View v, String subject) {
        // The spinners load in stages. The term must be selected and more than one classroom
        // listed before the classroom can be picked. Only after that pick does the second wait
        // require teacher and category lists of more than one entry, so a spinner holding just its
        // first entry counts as not yet loaded.
        Spinner term = v.findViewById(R.id.spschoolterm);
        Spinner room = v.findViewById(R.id.spclassroom);
        TestApp.waitUntil(() -> term.getSelectedItemPosition() > 0 && room.getCount() > 1);
        Screens.pick(room, "Basic 4");
        Spinner teacher = v.findViewById(R.id.spteacher);
        Spinner category = v.findViewById(R.id.spcategory);
        TestApp.waitUntil(() -> teacher.getCount() > 1 && category.getCount() > 1);
        // Screens.pick matches by substring, so the first entry containing the text is chosen; the
        // subject is picked before the category.
        Screens.pick(teacher, "Kofi");
        Screens.pick((Spinner) v.findViewById(R.id.spsubject), subject);
        Screens.pick(category, "Class Test");
    }

    @Test
    public void percentageGradesWithACommentArePosted() {
        // Percentage is chosen in sptype before any row is filled; exactly two rows are expected,
        // and the later assertions show row 0 belongs to student 1 and row 1 to student 2.
        View v = Screens.tap(main, R.id.btngrades, GradeFragment.class).getView();
        header(v, "Mathematics");
        Screens.pick((Spinner) v.findViewById(R.id.sptype), "Percentage");
        ((EditText) v.findViewById(R.id.etdob)).setText(DAY);
        ((EditText) v.findViewById(R.id.edttopic)).setText("Fractions");
        ViewGroup rows = v.findViewById(R.id.llitems);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        ((EditText) rows.getChildAt(0).findViewById(R.id.etgrade)).setText("85");
        ((EditText) rows.getChildAt(1).findViewById(R.id.etgrade)).setText("101");
        // Row 1 holds 101, so this Submit must show the percentagevalue_between toast; the row is
        // then corrected to 72.
        v.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.percentagevalue_between), TestApp.toast());
        ((EditText) rows.getChildAt(1).findViewById(R.id.etgrade)).setText("72");

        // The comment button opens a dialog fragment tagged student; the test waits first for the
        // fragment and then for its view, which is created after the fragment is added.
        rows.getChildAt(0).findViewById(R.id.btncomment).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("student") != null);
        DialogFragment comment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("student");
        TestApp.waitUntil(() -> comment.getView() != null);
        ((EditText) comment.getView().findViewById(R.id.etcomment)).setText("Well done");
        // Submitting the dialog attaches the comment to row 0, which is why student 1's record is
        // expected to carry it.
        comment.getView().findViewById(R.id.btnsubmit).performClick();

        // Second Submit with both values in range; the wait for two grade/course records must pass
        // before any record is looked up by Student_Identifier.
        v.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("grade/course").size() == 2);
        // Values are compared with getAsDouble within 1e-9, so a stored 85 or 85.0 both pass,
        // whether sent as a number or a numeric string.
        JsonObject kwame = TestApp.record("grade/course", "Student_Identifier", "1");
        assertEquals(85.0, kwame.get("Percentage_Value").getAsDouble(), 1e-9);
        assertEquals("Well done", kwame.get("Comments").getAsString());
        assertEquals("Fractions", kwame.get("Topic_Strand").getAsString());
        assertEquals(72.0, TestApp.record("grade/course", "Student_Identifier", "2").get("Percentage_Value").getAsDouble(), 1e-9);

        // The grades entered in the seed's category "Class Test" are listed in Grades review
        Screens.drawer(main, R.string.sims_dashboard_classroom_management, ClassRoomManagement.class);
        // GradeReviewTest.list filters the Basic 4 classroom and Mathematics over a span that
        // includes DAY, and it waits for exactly two rows; both rows must then show the Class Test
        // category in tvtype.
        ViewGroup grades = GradeReviewTest.list(Screens.tap(main, R.id.btngradesreview, GradesReviewFragment.class).getView());
        assertEquals("Class Test", TestApp.text(grades.getChildAt(0), R.id.tvtype));
        assertEquals("Class Test", TestApp.text(grades.getChildAt(1), R.id.tvtype));
    }

    /**
     * Raw score entry, where etmaintotal sets the maximum every row's score is checked against.
     */
    @Test
    public void rawScoresOutOfTheMaximumArePosted() {
        View v = Screens.tap(main, R.id.btnrawgraderecording, RawGradeRecording.class).getView();
        header(v, "English");
        ((EditText) v.findViewById(R.id.etdob)).setText(DAY);
        ViewGroup rows = v.findViewById(R.id.llitems);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        ((EditText) v.findViewById(R.id.etmaintotal)).setText("20");
        ((EditText) rows.getChildAt(0).findViewById(R.id.etscore)).setText("18");
        ((EditText) rows.getChildAt(1).findViewById(R.id.etscore)).setText("25");
        // With a maximum of 20, row 1's 25 exceeds it, so score_notgreater is expected; the row is
        // then reset to 12.
        v.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.score_notgreater), TestApp.toast());
        ((EditText) rows.getChildAt(1).findViewById(R.id.etscore)).setText("12");
        v.findViewById(R.id.btnsubmit).performClick();
        // Row 1 is student 2, whose record keeps both the score and the maximum (12 of 20); the
        // English subject picked in header is posted as Course_Identifier 2.
        TestApp.waitUntil(() -> TestApp.server.records("grade/course").size() == 2);
        JsonObject abena = TestApp.record("grade/course", "Student_Identifier", "2");
        assertEquals(12.0, abena.get("Raw_Score_Value").getAsDouble(), 1e-9);
        assertEquals(20.0, abena.get("Raw_Score_Maximum_Value").getAsDouble(), 1e-9);
        assertEquals(2, abena.get("Course_Identifier").getAsInt());
    }

    /** Two percentage entries kept with Next are posted by Submit on the empty form, once a grade typed there is taken out. */
    @Test
    public void percentageEntriesKeptWithNextArePostedFromTheEmptyForm() {
        View v = Screens.tap(main, R.id.btngrades, GradeFragment.class).getView();
        header(v, "Mathematics");
        Screens.pick((Spinner) v.findViewById(R.id.sptype), "Percentage");
        ViewGroup rows = v.findViewById(R.id.llitems);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        // Each pass fills one row and presses Next to keep it. Pass 0 keeps row 0 at 80 under
        // Class Test; pass 1 switches the category to Mid Term and keeps row 1 at 81. The date is
        // retyped on each pass because Next leaves an empty form.
        for (int i = 0; i < 2; i++) {
            if (i > 0) Screens.pick((Spinner) v.findViewById(R.id.spcategory), "Mid Term");
            ((EditText) v.findViewById(R.id.etdob)).setText(DAY);
            ((EditText) rows.getChildAt(i).findViewById(R.id.etgrade)).setText(String.valueOf(80 + i));
            v.findViewById(R.id.btnnext).performClick();
        }
        ((EditText) rows.getChildAt(0).findViewById(R.id.etgrade)).setText("150");
        // A stray 150 typed on the emptied form makes Submit fail, with the first entry of the
        // categories array as its toast. Once that grade is blanked, Submit posts the two kept
        // entries.
        v.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getResources().getStringArray(R.array.categories)[0], TestApp.toast());
        ((EditText) rows.getChildAt(0).findViewById(R.id.etgrade)).setText("");
        v.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("grade/course").size() == 2);
        // Pass 1 stored 80 + 1 = 81 in row 1, which belongs to student 2.
        assertEquals(81.0, TestApp.record("grade/course", "Student_Identifier", "2").get("Percentage_Value").getAsDouble(), 1e-9);
    }

    /** Two raw score entries kept with Next are posted by Submit on the empty form; then Back on a new form has nothing to go back to. */
    @Test
    public void entriesKeptWithNextArePostedFromTheEmptyForm() {
        View v = Screens.tap(main, R.id.btnrawgraderecording, RawGradeRecording.class).getView();
        header(v, "English");
        ViewGroup rows = v.findViewById(R.id.llitems);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        // Pass i sets the maximum to 20 and row i's score to 15 + i, so the kept entries are 15
        // for student 1 and 16 for student 2; pass 1 also switches the category to Mid Term.
        for (int i = 0; i < 2; i++) {
            if (i > 0) Screens.pick((Spinner) v.findViewById(R.id.spcategory), "Mid Term");
            ((EditText) v.findViewById(R.id.etdob)).setText(DAY);
            ((EditText) v.findViewById(R.id.etmaintotal)).setText("20");
            ((EditText) rows.getChildAt(i).findViewById(R.id.etscore)).setText(String.valueOf(15 + i));
            v.findViewById(R.id.btnnext).performClick();
        }
        // Submit on the emptied form posts both kept entries at once.
        v.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("grade/course").size() == 2);
        TestApp.awaitNoLoadingDialog(); // both answers are handled before the next form is filled
        assertEquals(16.0, TestApp.record("grade/course", "Student_Identifier", "2").get("Raw_Score_Value").getAsDouble(), 1e-9);

        // A fresh form is filled on the same view with a single score of 9, but nothing is kept
        // with Next.
        header(v, "English");
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        ((EditText) v.findViewById(R.id.etdob)).setText(DAY);
        ((EditText) v.findViewById(R.id.etmaintotal)).setText("20");
        ((EditText) rows.getChildAt(0).findViewById(R.id.etscore)).setText("9");
        // Back has no kept entry to return to, so the typed 9 stays in row 0 and the record count
        // stays at the two posted earlier.
        v.findViewById(R.id.btnback).performClick();
        assertEquals("9", TestApp.text(rows.getChildAt(0), R.id.etscore));
        assertEquals(2, TestApp.server.records("grade/course").size());
    }
}
