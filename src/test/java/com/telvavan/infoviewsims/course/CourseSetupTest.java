/*
 * Robolectric tests cover course creation, course validation, a failed server call, and listing
 * and renaming courses from the course management hub. Each test logs in, opens its screen itself,
 * and checks the toasts, dialogs and server records that follow. The assertions rely on the seeded
 * store holding three courses and two teacher-course links, so each count is checked against those
 * numbers.
 */
package com.telvavan.infoviewsims.course;

import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.classroom.Screens;
import com.telvavan.infoviewsims.fragment.course.CourseMgtFragment;
import com.telvavan.infoviewsims.fragment.course.NewCourseSetup;
import com.telvavan.infoviewsims.fragment.course.ShowAvailableCourseFrg;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** Create a course, list courses and edit one: Course Management hub from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class CourseSetupTest {

    private MainActivity main;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() {
        // setUp only logs in; each test navigates on its own, some through openNewCourse.
        main = TestApp.login();
    }

    private NewCourseSetup openNewCourse() {
        Screens.drawer(main, R.string.sims_dashboard_coursemanagement, CourseMgtFragment.class);
        return Screens.tap(main, R.id.btnnewcoursesetup, NewCourseSetup.class);
    }

    /**
     * Overwrites the name and both times as text, then picks the teacher and weekday. It can be
     * called again on the same screen to replace earlier values.
     */
    private void fill(NewCourseSetup screen, String name, String start, String end) {
        ((EditText) screen.getView().findViewById(R.id.etcoursename)).setText(name);
        ((EditText) screen.getView().findViewById(R.id.etstarttime)).setText(start);
        ((EditText) screen.getView().findViewById(R.id.etendtime)).setText(end);
        Screens.pick((Spinner) screen.getView().findViewById(R.id.teachersspinner), "Kofi Owusu");
        Screens.pick((Spinner) screen.getView().findViewById(R.id.spnweekday), "Tuesday");
    }

    @Test
    public void createCourseStoresItAndLinksTheTeacher() {
        NewCourseSetup screen = openNewCourse();
        fill(screen, "History", "10:00 AM", "11:00 AM");
        screen.getView().findViewById(R.id.btnsubmit).performClick();
        // Creating a course also posts a teacher link, so a third link record (index 2) marks the
        // end of the save; the new course is the fourth course record (index 3).
        TestApp.waitUntil(() -> TestApp.server.records("teacher/course_link").size() == 3);
        JsonObject course = TestApp.server.records("course").get(3).getAsJsonObject();
        assertEquals("History", course.get("Name").getAsString());
        assertEquals("Tuesday", course.get("Weekdays").getAsString());
        assertEquals(1, course.get("Teacher_Identifier").getAsInt());
        JsonObject link = TestApp.server.records("teacher/course_link").get(2).getAsJsonObject();
        // The new link must point at the identifier given to the new course.
        assertEquals(course.get("Course_Identifier").getAsInt(), link.get("Course_Identifier").getAsInt());
        // Show available courses lists it with the others
        Screens.drawer(main, R.string.sims_dashboard_coursemanagement, CourseMgtFragment.class);
        ListView list = Screens.tap(main, R.id.btnshowavailablecourse, ShowAvailableCourseFrg.class).getView()
                .findViewById(R.id.listviewcourse);
        // Four courses are listed: the three seeded ones plus the new one.
        TestApp.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
    }

    @Test
    public void newCourseRulesStopBeforeSending() {
        NewCourseSetup screen = openNewCourse();
        // An empty name fails first, with a toast made of the enter and coursename strings joined
        // by a space.
        fill(screen, "", "10:00 AM", "11:00 AM");
        screen.getView().findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.enter) + " " + main.getString(R.string.coursename), TestApp.toast());
        // A start of 11:00 AM after an end of 10:00 AM gives timeerror; "25:00" is not a valid
        // time and gives timevaliderror.
        fill(screen, "History", "11:00 AM", "10:00 AM");
        screen.getView().findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.timeerror), TestApp.toast());
        fill(screen, "History", "25:00", "10:00 AM");
        screen.getView().findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.timevaliderror), TestApp.toast());
        // The course count is still three, so none of the rejected forms reached the server.
        assertEquals(3, TestApp.server.records("course").size());
    }

    @Test
    public void aFailedCallShowsTheErrorAndKeepsTheForm() {
        NewCourseSetup screen = openNewCourse();
        fill(screen, "History", "10:00 AM", "11:00 AM");
        // The server is stopped before submitting so that the call fails.
        TestApp.stopServer();
        screen.getView().findViewById(R.id.btnsubmit).performClick();
        // ProgressDialog is an AlertDialog subclass, so the wait skips it and holds out for a
        // showing alert that is not the progress one, the error alert titled "Error".
        TestApp.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Error", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // After the failure the same screen stays current and keeps the typed name.
        assertSame(screen, TestApp.screen(main));
        assertEquals("History", ((EditText) screen.getView().findViewById(R.id.etcoursename)).getText().toString());
    }

    @Test
    public void listCoursesAndRenameOne() {
        Screens.drawer(main, R.string.sims_dashboard_coursemanagement, CourseMgtFragment.class);
        ShowAvailableCourseFrg screen = Screens.tap(main, R.id.btnshowavailablecourse, ShowAvailableCourseFrg.class);
        ListView list = screen.getView().findViewById(R.id.listviewcourse);
        TestApp.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Clicking position 0 opens a DialogFragment tagged "dialog"; both the fragment and its
        // view appear asynchronously, hence the two waits.
        list.performItemClick(null, 0, 0);
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        TestApp.waitUntil(() -> dialog.getView() != null);
        TextView name = dialog.getView().findViewById(R.id.coursename);
        // An empty name must be refused with a toast before the rename is sent.
        name.setText("");
        dialog.getView().findViewById(R.id.update).performClick();
        assertEquals("Enter Course Name", TestApp.toast());
        name.setText("Further Mathematics");
        dialog.getView().findViewById(R.id.update).performClick();
        TestApp.waitUntil(() -> "Successfully Updated".equals(TestApp.toast()));
        assertNotNull(TestApp.record("course", "Name", "Further Mathematics"));
        // The rename leaves three courses, so the update changed a record and added none.
        assertEquals(3, TestApp.server.records("course").size());
    }
}
