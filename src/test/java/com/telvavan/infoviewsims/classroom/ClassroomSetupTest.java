/*
 * Covers creating a classroom with a class teacher and moving a student into it, reviewing and
 * renaming a classroom, an update retried after a failed offline attempt, and the per-classroom
 * counts of students and teachers. Each test logs in and opens Classroom Management. Screens are
 * reached with Screens.tap, and their lists are awaited with TestApp.waitUntil. Results are
 * checked against the classroom, classroom_teacher and student records on the test server, where
 * two classrooms, Basic 4 and Basic 5, exist from the start.
 */
package com.telvavan.infoviewsims.classroom;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.classroom.ClassRoomManagement;
import com.telvavan.infoviewsims.fragment.classroom.ClassRoomReview;
import com.telvavan.infoviewsims.fragment.classroom.NewClassRoomSetupFragment;
import com.telvavan.infoviewsims.fragment.classroom.StudentsByClassroomFragment;
import com.telvavan.infoviewsims.fragment.classroom.UpdateClassroomFragment;
import com.telvavan.infoviewsims.fragment.student.MoveStudentsFragment;
import com.telvavan.infoviewsims.fragment.student.StudentMgtFragment;
import com.telvavan.infoviewsims.shell.Shell;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Create a classroom, review and update one, a classroom's teachers and students. */
@RunWith(RobolectricTestRunner.class)
public class ClassroomSetupTest {

    private MainActivity main;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        main = TestApp.login();
        Screens.drawer(main, R.string.sims_dashboard_classroom_management, ClassRoomManagement.class);
    }

    @Test
    public void createClassroomWithItsTeacher() {
        // The drop-downs are filled by setting their text directly to entries of the app's arrays.
        View v = Screens.tap(main, R.id.btnnewclassroomsetup, NewClassRoomSetupFragment.class).getView();
        ((EditText) v.findViewById(R.id.classroom)).setText("Basic 6");
        ((EditText) v.findViewById(R.id.etclassroomcode)).setText("B6");
        ((TextView) v.findViewById(R.id.spgradelevel)).setText(main.getResources().getStringArray(R.array.gradelevel)[2]);
        ((TextView) v.findViewById(R.id.spgradelevelnum)).setText(main.getResources().getStringArray(R.array.grade_level_number)[0]);
        ((TextView) v.findViewById(R.id.spgradingscaletype)).setText(main.getResources().getStringArray(R.array.gradingscaletype)[1]);
        ((TextView) v.findViewById(R.id.spbranch)).setText("Main Campus");
        v.findViewById(R.id.createprofile).performClick();
        // With no teacher ticked, create is refused with the selectteacher array's first entry as
        // a toast.
        assertEquals(main.getResources().getStringArray(R.array.selectteacher)[0], TestApp.toast());
        ViewGroup teachers = v.findViewById(R.id.llayout);
        // Ticking the first teacher's class teacher box is enough for the create to go through.
        teachers.getChildAt(0).findViewById(R.id.chkclassteacher).performClick();
        v.findViewById(R.id.createprofile).performClick();
        // Two classrooms exist at the start, so three records means the new one was stored.
        TestApp.waitUntil(() -> TestApp.server.records("classroom").size() == 3);
        JsonObject room = TestApp.record("classroom", "Classroom_Name", "Basic 6");
        // Teacher_Identifier is an array of objects, each holding a teacher identifier and a class
        // teacher flag, which is 1 for the ticked teacher.
        assertEquals(1, room.getAsJsonArray("Teacher_Identifier").get(0).getAsJsonObject().get("Teacher_Identifier").getAsInt());
        assertEquals(1, room.getAsJsonArray("Teacher_Identifier").get(0).getAsJsonObject().get("Class_Teacher_Indicator").getAsInt());
        // Student Management › Move students: a pupil of Basic 4 moves into the new classroom
        Screens.await(main, ClassRoomManagement.class);
        // The create's loading dialog must be gone before the drawer is opened for Student
        // Management.
        TestApp.awaitNoLoadingDialog();
        Screens.drawer(main, R.string.sims_dashboard_student_management, StudentMgtFragment.class);
        View m = Screens.tap(main, R.id.btnmovestudents, MoveStudentsFragment.class).getView();
        Screens.choose(m.findViewById(R.id.spclassroomfrom), "Basic 4");
        // The first row's toggle is set directly to choose the first pupil listed from Basic 4.
        ViewGroup rows = m.findViewById(R.id.llitems);
        ((android.widget.ToggleButton) rows.getChildAt(0).findViewById(R.id.btnitems)).setChecked(true);
        Screens.choose(m.findViewById(R.id.spclassroomto), "Basic 6");
        m.findViewById(R.id.btnsubmit).performClick();
        TestApp.confirm();
        // The move is awaited by finding any student record whose Classroom_Name is now Basic 6.
        TestApp.waitUntil(() -> TestApp.record("student", "Classroom_Name", "Basic 6") != null);
        // Classroom Management › Students by classroom offers the new classroom, with Kwame in it
        Screens.drawer(main, R.string.sims_dashboard_classroom_management, ClassRoomManagement.class);
        View s = Screens.tap(main, R.id.btnstudentbyclassroom, StudentsByClassroomFragment.class).getView();
        Screens.choose(s.findViewById(R.id.spclassroom), "Basic 6");
        TextView students = s.findViewById(R.id.tvtotalstudents);
        // Only the moved student is counted in Basic 6.
        TestApp.waitUntil(() -> students.getText().toString().endsWith(": 1"));
    }

    @Test
    public void reviewClassroomsAndUpdateOne() {
        View v = Screens.tap(main, R.id.btnclassroomreview, ClassRoomReview.class).getView();
        ViewGroup rows = v.findViewById(R.id.layoutforclassroom);
        // There are two rows, one per classroom, with Basic 4 first; tapping it opens its update
        // screen.
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        assertEquals("Basic 4", ((TextView) rows.getChildAt(0).findViewById(R.id.tvclassroom)).getText().toString());
        rows.getChildAt(0).performClick();
        View u = Screens.await(main, UpdateClassroomFragment.class).getView();
        EditText name = u.findViewById(R.id.etclassroomname);
        // The name fills in after the classroom loads, so it is awaited before it is cleared.
        TestApp.waitUntil(() -> name.getText().length() > 0);
        name.setText("");
        u.findViewById(R.id.btnsubmit).performClick();
        // An empty name is refused first; a valid name then fails the grade level check.
        assertEquals(main.getString(R.string.enter) + " " + main.getString(R.string.classroomname), TestApp.toast());
        name.setText("Basic 4 Gold");
        u.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getResources().getStringArray(R.array.gradelevel)[0], TestApp.toast());
        // the seed's grade level, scale and curriculum are not among the screen's choices: pick them anew
        ((TextView) u.findViewById(R.id.spgradelevel)).setText("Primary");
        ((TextView) u.findViewById(R.id.spgradelevelnum)).setText("4");
        ((TextView) u.findViewById(R.id.spgradingscaletype)).setText("Percentage Grade");
        ((TextView) u.findViewById(R.id.spcurriculumtype)).setText("National");
        u.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.record("classroom", "Classroom_Name", "Basic 4 Gold") != null);
        JsonObject room = TestApp.record("classroom", "Classroom_Name", "Basic 4 Gold");
        // Identifier 1 shows the existing record was updated, and the count of two shows no new
        // record was added.
        assertEquals(1, room.get("Classroom_Identifier").getAsInt());
        // Level_Name joins the grade level and number with an underscore: Primary and 4 give
        // Primary_4.
        assertEquals("Primary_4", room.get("Level_Name").getAsString());
        assertEquals(2, TestApp.server.records("classroom").size());
    }

    @Test
    public void updateRetriedAfterGoingOfflineKeepsTheTickedTeacher() {
        // A class teacher link for classroom 1 is posted so the update screen shows a ticked
        // teacher.
        TestApp.post("classroom_teacher", "{\"Classroom_Identifier\":1,\"Teacher_Identifier\":1,\"Class_Teacher_Indicator\":\"1\"}");
        ViewGroup rows = Screens.tap(main, R.id.btnclassroomreview, ClassRoomReview.class).getView().findViewById(R.id.layoutforclassroom);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        rows.getChildAt(0).performClick();
        View u = Screens.await(main, UpdateClassroomFragment.class).getView();
        ViewGroup teachers = u.findViewById(R.id.llayout);
        // The single teacher row arrives after the screen opens, so the wait covers both the row
        // and its ticked box.
        TestApp.waitUntil(() -> teachers.getChildCount() == 1
                && ((CheckBox) teachers.getChildAt(0).findViewById(R.id.chkselect)).isChecked());
        TestApp.type(u, R.id.spgradelevel, "Primary");
        TestApp.type(u, R.id.spgradelevelnum, "4");
        TestApp.type(u, R.id.spgradingscaletype, "Percentage Grade");
        TestApp.type(u, R.id.spcurriculumtype, "National");
        // With Shell offline, the first submit must fail and show an alert; the second submit runs
        // online again.
        Shell.setOnline(false);
        u.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.alert() != null);
        Shell.setOnline(true);
        u.findViewById(R.id.btnsubmit).performClick();
        // the teacher, still ticked, is updated on the retry and not removed
        TestApp.waitUntil(() -> TestApp.record("classroom_teacher", "Teacher_Identifier", 1) == null
                || TestApp.record("classroom_teacher", "Teacher_Identifier", 1).has("Updated_By"));
        // The wait ends on either outcome, removed or updated, so these two asserts decide it: the
        // link must still exist and be the only one.
        assertNotNull(TestApp.record("classroom_teacher", "Teacher_Identifier", 1));
        assertEquals(1, TestApp.server.records("classroom_teacher").size());
    }

    @Test
    public void classroomShowsItsTeachersAndStudents() {
        View v = Screens.tap(main, R.id.btnstudentbyclassroom, StudentsByClassroomFragment.class).getView();
        Screens.choose((AutoCompleteTextView) v.findViewById(R.id.spclassroom), "Basic 4");
        TextView students = v.findViewById(R.id.tvtotalstudents);
        TextView teachers = v.findViewById(R.id.tvtotalteacher);
        // students and teachers come from two calls, answered in either order
        TestApp.waitUntil(() -> students.getText().toString().endsWith(": 2") && teachers.getText().toString().endsWith(": 1"));
        // Basic 4's two students are one male and one female.
        assertEquals("(M: 1 / F: 1)", ((TextView) v.findViewById(R.id.tvgenderstudentinfo)).getText().toString());
        // typed: "Basic 5" leaves one suggestion, which is tapped: Basic 5's one student, and no teacher
        AutoCompleteTextView box = v.findViewById(R.id.spclassroom);
        // Focus is taken as it would be for a user typing, then the text is set; the suggestions
        // narrow to Basic 5 alone.
        box.requestFocus();
        box.setText("Basic 5");
        TestApp.waitUntil(() -> box.getAdapter().getCount() == 1);
        assertEquals("Basic 5", box.getAdapter().getItem(0));
        // The item listener is called directly with position 0 in place of a tap on the
        // suggestion, with a null parent.
        box.getOnItemClickListener().onItemClick(null, box, 0, 0);
        TestApp.waitUntil(() -> students.getText().toString().endsWith(": 1"));
        assertEquals("(M: 1 / F: 0)", ((TextView) v.findViewById(R.id.tvgenderstudentinfo)).getText().toString());
        // Basic 5 has one male student and no teacher.
        assertTrue(teachers.getText().toString().endsWith(": 0"));
    }
}
