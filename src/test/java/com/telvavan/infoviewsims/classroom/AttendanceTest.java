/*
 * Checks marking attendance for a whole class and for a subject, and the input rules of the daily
 * attendance screen, against the records posted to the test server. Both screens go through
 * pickClass, which waits for the term and classroom lists and then picks Basic 4 and its teacher.
 * The daily screen is reached through the drawer and Classroom Management, and the subject screen
 * through Screens.search with 82. Posted marks are read back from TestApp.server, and one test
 * also confirms them on the review screen.
 */
package com.telvavan.infoviewsims.classroom;

import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.Spinner;

import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.classroom.AttendanceBySubjectFragment;
import com.telvavan.infoviewsims.fragment.classroom.AttendanceFragment;
import com.telvavan.infoviewsims.fragment.classroom.AttendanceReviewFragment;
import com.telvavan.infoviewsims.fragment.classroom.ClassRoomManagement;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Daily attendance (Classroom Management › Attendance), attendance by subject (task search), and their rules. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {

    /**
     * Formatted once when the class loads, from the device clock in the default time zone, in the
     * dd/MM/yyyy form the date fields take; the screen accepts this value where a far future date
     * is refused.
     */
    static final String TODAY = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
    private MainActivity main;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        main = TestApp.login();
    }

    /** Opens the daily attendance and picks the current term, Basic 4 and its teacher. */
    private AttendanceFragment open() {
        Screens.drawer(main, R.string.sims_dashboard_classroom_management, ClassRoomManagement.class);
        AttendanceFragment screen = Screens.tap(main, R.id.btnattendance1, AttendanceFragment.class);
        pickClass(screen);
        return screen;
    }

    private static void pickClass(Fragment screen) {
        Spinner term = screen.getView().findViewById(R.id.spschoolterm);
        Spinner room = screen.getView().findViewById(R.id.spclassroom);
        Spinner teacher = screen.getView().findViewById(R.id.spteacher);
        // A selection past position 0 and more than one classroom entry show that both lists have
        // loaded.
        TestApp.waitUntil(() -> term.getSelectedItemPosition() > 0 && room.getCount() > 1);
        Screens.pick(room, "Basic 4");
        // The teacher list fills only after a classroom is chosen, so it is awaited separately.
        TestApp.waitUntil(() -> teacher.getCount() > 1);
        Screens.pick(teacher, "Kofi");
    }

    @Test
    public void markWholeClassPresentPostsOneMarkPerStudent() {
        AttendanceFragment screen = open();
        ((EditText) screen.getView().findViewById(R.id.etdob)).setText(TODAY);
        // Ticking all students marks both Basic 4 students Present, which posts one record each.
        screen.getView().findViewById(R.id.chkallstudents).performClick();
        screen.getView().findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("attendance").size() == 2);
        JsonArray rows = TestApp.server.records("attendance");
        // Each record carries classroom 1 and teacher 1, from the choices made in pickClass.
        for (int i = 0; i < 2; i++) {
            assertEquals("Present", rows.get(i).getAsJsonObject().get("Attendance_Value").getAsString());
            assertEquals(1, rows.get(i).getAsJsonObject().get("Classroom_Identifier").getAsInt());
            assertEquals(1, rows.get(i).getAsJsonObject().get("Teacher_Identifier").getAsInt());
        }
        // the attendance review of Basic 4 counts both present today
        android.view.View v = Screens.search(main, 89, AttendanceReviewFragment.class).getView();
        // Using today as both ends of the range limits the review to the marks just posted.
        Screens.pick((Spinner) v.findViewById(R.id.spclassroom), "Basic 4");
        ((EditText) v.findViewById(R.id.etstartdate)).setText(TODAY);
        ((EditText) v.findViewById(R.id.etenddate)).setText(TODAY);
        v.findViewById(R.id.submit).performClick();
        android.widget.TextView present = v.findViewById(R.id.tvcountpresent);
        TestApp.waitUntil(() -> present.getText().toString().endsWith(": 2"));
    }

    @Test
    public void subjectAttendancePostsMarksWithTheCourse() {
        AttendanceBySubjectFragment screen = Screens.search(main, 82, AttendanceBySubjectFragment.class);
        pickClass(screen);
        ((EditText) screen.getView().findViewById(R.id.etdob)).setText(TODAY);
        // Submitting before a subject is chosen must show the selectsubject array's first entry as
        // a toast.
        screen.getView().findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getResources().getStringArray(R.array.selectsubject)[0], TestApp.toast());
        Screens.pick((Spinner) screen.getView().findViewById(R.id.spsubject), "English");
        ListView students = screen.getView().findViewById(R.id.lvStudent);
        // The student list loads only once a subject is chosen; two students are expected.
        TestApp.waitUntil(() -> students.getAdapter().getCount() == 2);
        screen.getView().findViewById(R.id.chkallstudents).performClick();
        screen.getView().findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("attendance").size() == 2);
        // Only the first record is checked; English is course 2.
        JsonObject mark = TestApp.server.records("attendance").get(0).getAsJsonObject();
        assertEquals(2, mark.get("Course_Identifier").getAsInt());
        assertEquals("Present", mark.get("Attendance_Value").getAsString());
    }

    @Test
    public void attendanceNeedsAValidPastDateAndMarks() {
        AttendanceFragment screen = open();
        EditText date = screen.getView().findViewById(R.id.etdob);
        // Each invalid date gets its own toast, in this order: empty, malformed, in the future,
        // and then a valid date with no student marked.
        date.setText("");
        screen.getView().findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.enter) + " " + main.getString(R.string.date), TestApp.toast());
        date.setText("31/02/2026x");
        screen.getView().findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.datevaliderror), TestApp.toast());
        date.setText("01/01/2099");
        screen.getView().findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.datefuture), TestApp.toast());
        date.setText(TODAY);
        screen.getView().findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.select_attendance), TestApp.toast());
        // None of the four attempts may post a record.
        assertEquals(0, TestApp.server.records("attendance").size());
    }

    @Test
    public void notificationPromptDismissedLeavesTheBoxUnchecked() {
        AttendanceFragment screen = open();
        android.widget.CheckBox notify = screen.getView().findViewById(R.id.chksendnotification);
        // Ticking the box asks for confirmation with the pushmessage_attendance alert.
        notify.performClick();
        assertEquals(main.getString(R.string.pushmessage_attendance), TestApp.alert());
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().cancel();
        // waitUntil, given a condition that is already true, is called here for the queued work it
        // lets run, so the cancel is handled before the box is read.
        TestApp.waitUntil(() -> true);
        // Dismissing the prompt must leave the box unchecked.
        assertFalse(notify.isChecked());
    }
}
