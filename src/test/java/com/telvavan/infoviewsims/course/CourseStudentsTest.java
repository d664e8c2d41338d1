package com.telvavan.infoviewsims.course;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.google.gson.JsonObject;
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

/** CRS-03 students by course and removal, CRS-04 assign students to courses, CRS-05 move them. */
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

    private static JsonObject firstItem(String path) {
        return TestApp.server.records(path).get(0).getAsJsonObject().getAsJsonArray("Items").get(0).getAsJsonObject();
    }

    @Test
    public void studentsOfACourseAreListedAndOneRemoved() {
        StudentsByCourse screen = Screens.tap(main, R.id.btnstudentsbycourse, StudentsByCourse.class);
        View v = screen.getView();
        Screens.pick((Spinner) v.findViewById(R.id.spclassroom), "Basic 4");
        Screens.pick((Spinner) v.findViewById(R.id.spsubject), "Mathematics");
        ViewGroup rows = v.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        v.findViewById(R.id.btnremove).performClick();
        assertEquals(main.getString(R.string.select_onestudent), TestApp.toast());
        rows.getChildAt(0).findViewById(R.id.chkbox).performClick();
        v.findViewById(R.id.btnremove).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("student/move_course").size() == 1);
        JsonObject item = firstItem("student/move_course");
        assertEquals(1, item.getAsJsonArray("From_Courses").get(0).getAsInt());
        assertFalse(item.has("To_Courses"));
    }

    @Test
    public void assignAllCoursesToAWholeClassroom() {
        AssignStudentCourse screen = Screens.tap(main, R.id.btnassignstudentcourse, AssignStudentCourse.class);
        screen.getView().findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.select_onesubject), TestApp.toast());
        screen.getView().findViewById(R.id.chkselectall).performClick();
        screen.getView().findViewById(R.id.btnsubmit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rbclassroom).performClick();
        dialog.findViewById(R.id.btndone).performClick();
        assertEquals(main.getString(R.string.select_oneclass), TestApp.toast());
        ViewGroup classes = dialog.findViewById(R.id.llayout);
        classes.getChildAt(0).findViewById(R.id.chktext).performClick();
        dialog.findViewById(R.id.btndone).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("student/assign_course").size() == 1);
        JsonObject body = TestApp.server.records("student/assign_course").get(0).getAsJsonObject();
        assertEquals(2, body.getAsJsonArray("Items").size());
        assertEquals(3, body.getAsJsonArray("Items").get(0).getAsJsonObject().getAsJsonArray("Courses").size());
    }

    @Test
    public void moveCheckedStudentsToAnotherCourse() {
        MoveStudentCourse screen = Screens.tap(main, R.id.btnmovestudentcourse, MoveStudentCourse.class);
        View v = screen.getView();
        Screens.pick((Spinner) v.findViewById(R.id.spclassroom), "Basic 4");
        Screens.pick((Spinner) v.findViewById(R.id.spcoursefrom), "Mathematics");
        Screens.pick((Spinner) v.findViewById(R.id.spcourseto), "Mathematics");
        v.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.group_fromto), TestApp.toast());
        Screens.pick((Spinner) v.findViewById(R.id.spcourseto), "English");
        ViewGroup rows = v.findViewById(R.id.llitems);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        v.findViewById(R.id.chkselectall).performClick();
        v.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("student/move_course").size() == 1);
        JsonObject item = firstItem("student/move_course");
        assertEquals(1, item.getAsJsonArray("From_Courses").get(0).getAsInt());
        assertEquals(2, item.getAsJsonArray("To_Courses").get(0).getAsInt());
        assertEquals(2, TestApp.server.records("student/move_course").get(0).getAsJsonObject().getAsJsonArray("Items").size());
    }
}
