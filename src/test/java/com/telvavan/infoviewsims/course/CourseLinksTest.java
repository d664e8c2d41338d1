/*
 * Robolectric tests on the course management hub check two flows against the test server's
 * records. The first links a teacher to a course through CourseTeacherLinkFragment's searchable
 * list and tick dialog; linked then reopens the dialog and reads back which items are ticked, from
 * either side of the link. The second assigns weighted grade categories to a course in a classroom
 * through AssignCourseCategory, where weigh fills one category row and the save checks that the
 * weights add up.
 */
package com.telvavan.infoviewsims.course;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.classroom.Screens;
import com.telvavan.infoviewsims.fragment.course.AssignCourseCategory;
import com.telvavan.infoviewsims.fragment.course.CourseMgtFragment;
import com.telvavan.infoviewsims.fragment.course.CourseTeacherLinkFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Link teachers to courses (the course's and the teacher's links reopened), weight a course's grade categories in a classroom. */
@RunWith(RobolectricTestRunner.class)
public class CourseLinksTest {

    private MainActivity main;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        // Every test starts on CourseMgtFragment, reached through the drawer after login.
        main = TestApp.login();
        Screens.drawer(main, R.string.sims_dashboard_coursemanagement, CourseMgtFragment.class);
    }

    @Test
    public void linkATeacherToACourse() {
        CourseTeacherLinkFragment screen = Screens.tap(main, R.id.btncourseteacherlink, CourseTeacherLinkFragment.class);
        ViewGroup rows = screen.getView().findViewById(R.id.llitems);
        ((EditText) screen.getView().findViewById(R.id.edtsearch)).setText("science");
        // Typing "science" narrows the list to a single course row, and that row's name is
        // asserted.
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        assertEquals("Integrated Science", ((TextView) rows.getChildAt(0).findViewById(R.id.tvname)).getText().toString());
        rows.getChildAt(0).performClick();
        // Tapping the course row opens a dialog that lists its candidate teachers in lladditems;
        // exactly one is expected.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup teachers = dialog.findViewById(R.id.lladditems);
        TestApp.waitUntil(() -> teachers.getChildCount() == 1);
        teachers.getChildAt(0).findViewById(R.id.checkbox).performClick();
        dialog.findViewById(R.id.submit).performClick();
        // The dialog closes once the submit has been handled, so waiting for it to close orders
        // the reopen below after the save.
        TestApp.waitUntil(() -> !dialog.isShowing());
        assertTrue(linked(rows, 1)[0]); // the course reopened: its teacher ticked
        // rb2 switches the list to teachers; the first row's dialog then lists three courses, all
        // ticked.
        screen.getView().findViewById(R.id.rb2).performClick();
        boolean[] courses = linked(rows, 3); // the teacher's courses: the seed's two and the new one
        assertTrue(courses[0] && courses[1] && courses[2]);
    }

    /** Opens the first row's link dialog; whether each of its n items is ticked. */
    private static boolean[] linked(ViewGroup rows, int n) {
        rows.getChildAt(0).performClick();
        ViewGroup items = ShadowDialog.getLatestDialog().findViewById(R.id.lladditems);
        // The test waits for exactly n items so that every index read in the loop exists.
        TestApp.waitUntil(() -> items.getChildCount() == n);
        boolean[] ticked = new boolean[n];
        // The ticked states are read in row order, so index i matches the dialog's i-th item.
        for (int i = 0; i < n; i++) ticked[i] = ((CheckBox) items.getChildAt(i).findViewById(R.id.checkbox)).isChecked();
        return ticked;
    }

    /**
     * Writes a category name and a percentage into the row-th row of llayout. The row must already
     * exist: row 0 is present from the start, and each imgadd tap adds the next one.
     */
    private void weigh(ViewGroup rows, int row, String name, String percent) {
        ((EditText) rows.getChildAt(row).findViewById(R.id.edtcategory)).setText(name);
        ((EditText) rows.getChildAt(row).findViewById(R.id.edtweight)).setText(percent);
    }

    @Test
    public void categoryWeightsMustTotalHundredAndAreStored() {
        AssignCourseCategory screen = Screens.tap(main, R.id.btnassigncoursecategory, AssignCourseCategory.class);
        View v = screen.getView();
        ((TextView) v.findViewById(R.id.spclassroom)).setText("Basic 4");
        ((TextView) v.findViewById(R.id.spsubject)).setText("Mathematics");
        ((TextView) v.findViewById(R.id.spcategorytype)).setText("Class Work Category");
        // The classroom, subject and category type are set as plain text instead of picked, before
        // any weights are entered.
        ViewGroup rows = v.findViewById(R.id.llayout);
        weigh(rows, 0, "Class work", "60");
        v.findViewById(R.id.imgadd).performClick();
        weigh(rows, 1, "Exams", "30");
        v.findViewById(R.id.btnsave).performClick();
        // The weights 60 + 30 total 90, so the save is refused with this toast; changing the
        // second row to 40 makes 100, and that save goes ahead.
        assertTrue(TestApp.toast().startsWith("Sorry, Total Weight must be 0 or 100."));
        weigh(rows, 1, "Exams", "40");
        v.findViewById(R.id.btnsave).performClick();
        // A valid save raises an AlertDialog; the test answers with the negative button, and two
        // records are then stored, one per category row.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("course_category_classroom").size() == 2);
        JsonArray stored = TestApp.server.records("course_category_classroom");
        JsonObject exams = TestApp.record("course_category_classroom", "Course_Category_Name", "Exams");
        // A weight entered as 40 is stored as 0.4, a percentage divided by 100, and is compared
        // with a 1e-9 tolerance.
        assertEquals(0.4, exams.get("Course_Category_Weight").getAsDouble(), 1e-9);
        assertEquals(1, exams.get("Classroom_Identifier").getAsInt());
        // The first stored record carries the category type chosen on the screen.
        assertEquals("Class Work Category", stored.get(0).getAsJsonObject().get("Course_Category_Type").getAsString());
    }

    @Test
    public void decimalWeightsTotallingHundredAreStored() {
        View v = Screens.tap(main, R.id.btnassigncoursecategory, AssignCourseCategory.class).getView();
        ((TextView) v.findViewById(R.id.spclassroom)).setText("Basic 4");
        ((TextView) v.findViewById(R.id.spsubject)).setText("Mathematics");
        ((TextView) v.findViewById(R.id.spcategorytype)).setText("Class Work Category");
        ViewGroup rows = v.findViewById(R.id.llayout);
        // The weights 10.1, 64.1 and 25.8 total 100 in decimal, but their binary floating-point
        // sum may not be exactly 100; the test expects the save to accept them and store three
        // records.
        weigh(rows, 0, "Class work", "10.1");
        v.findViewById(R.id.imgadd).performClick();
        weigh(rows, 1, "Tests", "64.1");
        v.findViewById(R.id.imgadd).performClick();
        weigh(rows, 2, "Exams", "25.8");
        v.findViewById(R.id.btnsave).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("course_category_classroom").size() == 3);
    }
}
