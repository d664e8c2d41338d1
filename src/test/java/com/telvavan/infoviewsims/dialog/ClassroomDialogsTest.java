/*
 * Runs the classroom screens of a logged-in MainActivity under Robolectric and checks the dialogs
 * they open and what they send. Before each test, setUp clears MainActivity's static change flag
 * and starts the test server, and tearDown stops it after. Each test seeds the server, logs in,
 * walks to a screen with the Screens helpers and waits for its lists to load before picking
 * values. It then reads a dialog through Dialogs or through Robolectric's shadow dialogs, and
 * checks the posted payload through TestApp.server.records. Two helpers bring shared starting
 * states: the final report screen with a term, classroom and student picked, and a class notice
 * with one student selected.
 */
package com.telvavan.infoviewsims.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.classroom.Screens;
import com.telvavan.infoviewsims.fragment.classroom.ClassPerformanceReport;
import com.telvavan.infoviewsims.fragment.classroom.ClassRoomManagement;
import com.telvavan.infoviewsims.fragment.classroom.ClassRoomNotification;
import com.telvavan.infoviewsims.fragment.classroom.StudentFinalReportReview;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** Dialogs of the classroom screens. */
@RunWith(RobolectricTestRunner.class)
public class ClassroomDialogsTest {

    /**
     * Assigned by TestApp.login inside each test or helper rather than in setUp, so each test
     * posts its records before logging in.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        MainActivity.hasMadeChanges = false; // static: an edit screen of an earlier test would make the drawer ask first
        TestApp.startServer();
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    /**
     * Posts one Mathematics class-test result for term 1 and classroom 1; pos is "Max", "Min" or
     * "Avg" in the calls below, and percent is sent as a string.
     */
    private static void mark(String pos, int student, String first, String percent) throws Exception {
        TestApp.post("classroom/performance", "{\"School_Term_Identifier\":1,\"Classroom_Identifier\":1,\"Pos\":\"" + pos + "\","
                + "\"Student_Identifier\":" + student + ",\"Frist_Name\":\"" + first + "\",\"Middle_Name\":\"\","
                + "\"Last_Name\":\"Boateng\",\"Percentage_Value\":\"" + percent + "\",\"Category\":\"Class Test\","
                + "\"Course_Name\":\"Mathematics\",\"Course_Identifier\":1}");
    }

    /** ClassPerformanceReport row → ClassPerformanceReportDetailsDialog: average, and who had the highest and lowest mark. */
    @Test
    public void performanceRowShowsBestAndWeakest() throws Exception {
        // Highest mark 95 and lowest 40; the Avg record has no student (identifier 0, empty first
        // name) and carries only the class average 67.5.
        mark("Max", 1, "Kwame", "95");
        mark("Min", 2, "Abena", "40");
        mark("Avg", 0, "", "67.5");
        // Login comes after seeding, so the marks are on the server when the report first loads.
        main = TestApp.login();
        Screens.drawer(main, R.string.sims_dashboard_classroom_management, ClassRoomManagement.class);
        View v = Screens.tap(main, R.id.btnclassperformancereport, ClassPerformanceReport.class).getView();
        Spinner term = v.findViewById(R.id.spschoolterm);
        Spinner room = v.findViewById(R.id.spclassroom);
        // The spinners fill asynchronously; picking before each holds more than one entry could
        // find no "Term 1" or "Basic 4" to pick.
        TestApp.waitUntil(() -> term.getCount() > 1 && room.getCount() > 1);
        Screens.pick(term, "Term 1");
        Screens.pick((Spinner) v.findViewById(R.id.spsubject), "Mathematics");
        Screens.pick(room, "Basic 4");
        ViewGroup rows = v.findViewById(R.id.llitems);
        // The three posted records yield one report row for the course.
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        Map<String, String> shown = Dialogs.lines(main, "student");
        assertEquals("Mathematics", shown.get("Course"));
        assertEquals("67.5", shown.get("Class average"));
        assertEquals("95", shown.get("Highest mark"));
        // startsWith is used because the shown name can carry more than the first name; the
        // assertion message is the shown value, to help when it fails.
        assertTrue(shown.get("Highest by"), shown.get("Highest by").startsWith("Kwame"));
        assertTrue(shown.get("Lowest by"), shown.get("Lowest by").startsWith("Abena"));
    }

    /** StudentFinalReportReview (search) row → StudentFinalReportReviewPopUp: the subject's scores and grade for the chosen student. */
    @Test
    public void finalReportRowShowsSubjectScores() throws Exception {
        // Score keys are the subject name joined by "_" to a score label; the dialog shows the
        // subject as its title and the four values under the labels asserted below.
        TestApp.post("student/final_mark_review", "{\"Final_Report_Identifier\":501,\"Student_Identifier\":1,"
                + "\"School_Term_Identifier\":1,\"Class\":\"Basic 4\",\"Student\":\"Kwame Boateng\","
                + "\"Mathematics_Classroom Score\":\"30\",\"Mathematics_Examination Score\":\"45\","
                + "\"Mathematics_Total Score\":\"75\",\"Mathematics_Letter Grade\":\"B\"}");
        View v = finalReportForKwame();
        v.findViewById(R.id.btnsubmit).performClick();
        ViewGroup rows = v.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        Map<String, String> shown = Dialogs.lines(main, "dialog");
        assertEquals("Mathematics", shown.get("title"));
        assertTrue(shown.get("Student"), shown.get("Student").startsWith("Kwame"));
        assertEquals("30", shown.get("Class Score"));
        assertEquals("45", shown.get("Exam Score"));
        assertEquals("75", shown.get("Total Score"));
        assertEquals("B", shown.get("Grade"));
    }

    /** Search › StudentFinalReportReview with Term 1, Basic 4 and Kwame picked; returns the screen. */
    private View finalReportForKwame() throws Exception {
        main = TestApp.login();
        // Screens.search opens StudentFinalReportReview from the search screen.
        View v = Screens.search(main, 99, StudentFinalReportReview.class).getView();
        Spinner term = v.findViewById(R.id.spschoolterm);
        Spinner room = v.findViewById(R.id.spclassroom);
        TestApp.waitUntil(() -> term.getCount() > 1 && room.getCount() > 1);
        Screens.pick(term, "Term 1");
        Screens.pick(room, "Basic 4");
        Spinner student = v.findViewById(R.id.spstudent);
        // The student spinner loads only once term and classroom are picked, so it needs its own
        // wait.
        TestApp.waitUntil(() -> student.getCount() > 1);
        Screens.pick(student, "Kwame");
        return v;
    }

    /** Class notice for Basic 4, type Homework, with its first student picked; returns the screen. */
    private View noticeForOneStudent() throws Exception {
        main = TestApp.login();
        Screens.drawer(main, R.string.sims_dashboard_classroom_management, ClassRoomManagement.class);
        View v = Screens.tap(main, R.id.btnnotification, ClassRoomNotification.class).getView();
        AutoCompleteTextView type = v.findViewById(R.id.spnotificationtype);
        // The notification type list is ready once its adapter holds exactly two types.
        TestApp.waitUntil(() -> type.getAdapter() != null && type.getAdapter().getCount() == 2);
        Screens.choose((AutoCompleteTextView) v.findViewById(R.id.spclassroom), "Basic 4");
        Screens.choose(type, "Homework");
        v.findViewById(R.id.btnselectstudent).performClick();
        // The student picker is registered under "selectstudentclass" and may appear before its
        // view, so both are awaited.
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("selectstudentclass") != null
                && main.getSupportFragmentManager().findFragmentByTag("selectstudentclass").getView() != null);
        View students = main.getSupportFragmentManager().findFragmentByTag("selectstudentclass").requireView();
        ((ViewGroup) students.findViewById(R.id.llayout)).getChildAt(0).findViewById(R.id.chkitem).performClick();
        students.findViewById(R.id.btndone).performClick();
        return v;
    }

    /** Class notice › additional details → CommentClassFragmentFragment: the entered comment shows on the notice and is sent with it. */
    @Test
    public void additionalDetailsAreSentWithTheNotice() throws Exception {
        View v = noticeForOneStudent();
        v.findViewById(R.id.btnadditionaldetails).performClick();
        View d = Dialogs.shown(main, "commentclassfragment", CommentClassFragmentFragment.class);
        ((EditText) d.findViewById(R.id.etcomment)).setText(" Bring a ruler ");
        d.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> true);
        assertEquals("Bring a ruler", TestApp.text(v, R.id.etcomment));
        v.findViewById(R.id.btnsend).performClick();
        // Send asks for confirmation in an alert; its positive button lets the notice be posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("legal_guardian/classroom_notification").size() == 1);
        // The sent comment matches the trimmed text shown on the notice.
        assertEquals("Bring a ruler", TestApp.server.records("legal_guardian/classroom_notification").get(0)
                .getAsJsonObject().get("Detail_Text").getAsString());
    }

    /** Class notice › a subject's due-date calendar → DatePickerForDay: the field shows weekday and date, the date alone is sent. */
    @Test
    public void subjectDueDateShowsItsWeekday() throws Exception {
        View v = noticeForOneStudent();
        // Adding a subject creates the first row of the subject list, with its own course field
        // and due-date calendar.
        v.findViewById(R.id.btnaddsubject).performClick();
        View row = ((ViewGroup) v.findViewById(R.id.llclassroomnotification)).getChildAt(0);
        Screens.choose((AutoCompleteTextView) row.findViewById(R.id.spcourse), "Mathematics");
        row.findViewById(R.id.imgduedate).performClick();
        TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument of updateDate is zero-based, so 8 picks the ninth month, which shows
        // as 09 in the field.
        picker.updateDate(2026, 8, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditText due = row.findViewById(R.id.etduedate);
        TestApp.waitUntil(() -> due.length() > 0);
        // The field shows the weekday name, then the date as dd/MM/yyyy.
        assertEquals("Wednesday 30/09/2026", due.getText().toString());
        v.findViewById(R.id.btnsend).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("legal_guardian/classroom_notification").size() == 1);
        JsonObject course = TestApp.server.records("legal_guardian/classroom_notification").get(0).getAsJsonObject()
                .getAsJsonArray("Courses").get(0).getAsJsonObject();
        assertEquals("Mathematics", course.get("Course_Name").getAsString());
        // The payload carries the date alone, as yyyy-MM-dd, without the weekday.
        assertEquals("2026-09-30", course.get("Due_Date").getAsString());
    }

    /** StudentFinalReportReview: Kwame picked, then a classroom with no students: submit asks for a student again. */
    @Test
    public void finalReportAsksForAStudentAfterAnEmptyClassroom() throws Exception {
        // Done before the helper logs in, so the classroom and student lists load with the move
        // already in place.
        TestApp.put("student", "{\"Student_Identifier\":3,\"Classroom_Identifier\":1}"); // Yaw moved up: Basic 5 has no students
        View v = finalReportForKwame();
        // Switching to a classroom with no students after a student was picked leaves no student
        // chosen.
        Screens.pick((Spinner) v.findViewById(R.id.spclassroom), "Basic 5");
        v.findViewById(R.id.btnsubmit).performClick();
        // The warning is compared with the first entry of the studentarray resource rather than
        // with a literal text.
        assertEquals(main.getResources().getStringArray(R.array.studentarray)[0], TestApp.toast());
    }
}
