/*
 * Robolectric tests cover listing students by course, removing a student, assigning courses to a
 * whole classroom, and moving students between courses, all from the course management hub.
 * studentsByCourse is the shared check: it opens the students-by-course screen for a classroom and
 * an optional course, and asserts the number of rows. The other tests use it to confirm what their
 * own actions changed.
 */
package com.telvavan.infoviewsims.course;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.classroom.Screens;
import com.telvavan.infoviewsims.fragment.course.AssignStudentCourse;
import com.telvavan.infoviewsims.fragment.course.CourseMgtFragment;
import com.telvavan.infoviewsims.fragment.course.MoveStudentCourse;
import com.telvavan.infoviewsims.fragment.course.StudentsByCourse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Students by course and removal, assign students to courses, move them. */
@RunWith(RobolectricTestRunner.class)
public class CourseStudentsTest {

    private MainActivity main;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        main = TestApp.login();
        Screens.drawer(main, R.string.sims_dashboard_coursemanagement, CourseMgtFragment.class);
    }

    @Test
    public void studentsOfACourseAreListedAndOneRemoved() {
        // The screen opens for the classroom and course with two student rows.
        View v = studentsByCourse("Basic 4", "Mathematics", 2);
        ViewGroup rows = v.findViewById(R.id.llayout);
        // Removing with no student ticked must show select_onestudent.
        v.findViewById(R.id.btnremove).performClick();
        assertEquals(main.getString(R.string.select_onestudent), TestApp.toast());
        rows.getChildAt(0).findViewById(R.id.chkbox).performClick();
        v.findViewById(R.id.btnremove).performClick();
        // After removing the ticked first row, one row remains, and its student name is asserted.
        TestApp.waitUntil(() -> rows.getChildCount() == 1); // the list reloaded without the removed student
        assertEquals("Boateng Abena", student(rows, 0));
    }

    /**
     * Returns the tvstudent text of the given row.
     */
    private static String student(ViewGroup rows, int row) {
        return ((TextView) rows.getChildAt(row).findViewById(R.id.tvstudent)).getText().toString();
    }

    /** Hub › Students by course › the classroom (and the course): the screen, showing n rows. */
    private View studentsByCourse(String classroom, String course, int n) {
        Screens.drawer(main, R.string.sims_dashboard_coursemanagement, CourseMgtFragment.class);
        View v = Screens.tap(main, R.id.btnstudentsbycourse, StudentsByCourse.class).getView();
        Screens.pick((Spinner) v.findViewById(R.id.spclassroom), classroom);
        TestApp.awaitNoLoadingDialog(); // the classroom's students are in before the course is picked
        TestApp.settle();
        // A null course leaves the subject unpicked, so the classroom's students are listed with
        // their course names; the assign test reads those.
        if (course != null) Screens.pick((Spinner) v.findViewById(R.id.spsubject), course);
        ViewGroup rows = v.findViewById(R.id.llayout);
        // With n = 0 the wait is skipped, since an empty list never changes count. The later
        // settle and exact assertion still catch rows that arrive late.
        TestApp.waitUntil(() -> n == 0 || rows.getChildCount() == n); // an answer may come after the pool looked idle
        TestApp.settle();
        assertEquals(n, rows.getChildCount());
        return v;
    }

    @Test
    public void assignAllCoursesToAWholeClassroom() {
        AssignStudentCourse screen = Screens.tap(main, R.id.btnassignstudentcourse, AssignStudentCourse.class);
        // Submitting with no course ticked must show select_onesubject.
        screen.getView().findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.select_onesubject), TestApp.toast());
        // Select-all ticks every course; the submit then opens a dialog where rbclassroom chooses
        // assignment by classroom.
        screen.getView().findViewById(R.id.chkselectall).performClick();
        screen.getView().findViewById(R.id.btnsubmit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rbclassroom).performClick();
        dialog.findViewById(R.id.btndone).performClick();
        // Done with no classroom ticked must show select_oneclass; ticking the first classroom
        // then lets the assignment go through.
        assertEquals(main.getString(R.string.select_oneclass), TestApp.toast());
        ViewGroup classes = dialog.findViewById(R.id.llayout);
        classes.getChildAt(0).findViewById(R.id.chktext).performClick();
        dialog.findViewById(R.id.btndone).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("student/assign_course").size() == 6); // 2 students x 3 courses
        ViewGroup rows = studentsByCourse("Basic 4", null, 2).findViewById(R.id.llayout);
        // Each of the two students' tvsubject text must name all three seeded courses.
        for (int i = 0; i < 2; i++) {
            String courses = ((TextView) rows.getChildAt(i).findViewById(R.id.tvsubject)).getText().toString();
            assertTrue(courses, courses.contains("Mathematics") && courses.contains("English Language") && courses.contains("Integrated Science"));
        }
    }

    @Test
    public void moveCheckedStudentsToAnotherCourse() {
        MoveStudentCourse screen = Screens.tap(main, R.id.btnmovestudentcourse, MoveStudentCourse.class);
        View v = screen.getView();
        Screens.pick((Spinner) v.findViewById(R.id.spclassroom), "Basic 4");
        Screens.pick((Spinner) v.findViewById(R.id.spcoursefrom), "Mathematics");
        // The same course as both source and target must be refused with group_fromto.
        Screens.pick((Spinner) v.findViewById(R.id.spcourseto), "Mathematics");
        v.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.group_fromto), TestApp.toast());
        Screens.pick((Spinner) v.findViewById(R.id.spcourseto), "English");
        ViewGroup rows = v.findViewById(R.id.llitems);
        // Once the target differs, the source course's two students are listed for moving.
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        v.findViewById(R.id.chkselectall).performClick();
        v.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> rows.getChildCount() == 0); // moved: the form cleared
        // The moved students now show under English; the first row's name is asserted.
        assertEquals("Boateng Kwame", student(studentsByCourse("Basic 4", "English", 2).findViewById(R.id.llayout), 0));
        // Mathematics now has no students, so n = 0, and the screen answers with the fail_record
        // alert.
        studentsByCourse("Basic 4", "Mathematics", 0);
        TestApp.waitUntil(() -> main.getString(R.string.fail_record).equals(TestApp.alert())); // none left in Mathematics
    }
}
