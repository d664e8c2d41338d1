/*
 * Drives the class attendance review, the delete screen, the by-subject review and the summary
 * report against four seeded attendance records, and checks the counts and rows each one shows.
 * setUp posts the same records before login in every test. Each test then opens a screen through
 * Screens.search with a number, and query fills in its classroom and date range and presses
 * submit. Two Basic 4 students are seeded: the first has a Present and a Late class mark on two
 * days, plus a Present Mathematics mark on the later day; the second has one Absent class mark on
 * the earlier day.
 */
package com.telvavan.infoviewsims.classroom;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.classroom.AttendanceBySubjectReview;
import com.telvavan.infoviewsims.fragment.classroom.AttendanceDelete;
import com.telvavan.infoviewsims.fragment.classroom.AttendanceReviewFragment;
import com.telvavan.infoviewsims.fragment.classroom.AttendanceSummaryReportFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Review and delete class attendance, review attendance by subject, the summary report. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceReviewTest {

    private MainActivity main;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        // Three rows carry no course and count as class attendance; the fourth ties the first
        // student's later-day Present to course 1, which the subject review and the summary read
        // but the class screens leave out.
        mark(1, "Kwame", "Present", "2026-12-15", "null");
        mark(2, "Abena", "Absent", "2026-12-15", "null");
        mark(1, "Kwame", "Late", "2026-12-16", "null");
        mark(1, "Kwame", "Present", "2026-12-16", "1");
        main = TestApp.login();
    }

    /** An attendance row as the backend lists it (course "null": class attendance). */
    private static void mark(int student, String first, String value, String day, String course) throws Exception {
        // The course is spliced in unquoted, so "null" becomes a JSON null for both
        // Course_Identifier and Course_Name, while any other value gives a numeric identifier and
        // the name Mathematics. The records carry ISO timestamps at 08:00 UTC, while the screens
        // are queried with dd/MM/yyyy text.
        TestApp.post("attendance", "{\"School_Identifier\":1,\"Classroom_Identifier\":1,\"Classroom_Name\":\"Basic 4\","
                + "\"Student_Identifier\":" + student + ",\"Frist_Name\":\"" + first + "\",\"Middle_Name\":\"\","
                + "\"Last_Name\":\"Boateng\",\"Mobile_Phone_Number_1\":\"\",\"Email_Address_1\":\"\","
                + "\"Teacher_Identifier\":1,\"Teacher_First_Name\":\"Kofi\",\"Teacher_Last_Name\":\"Owusu\","
                + "\"Attendance_Value\":\"" + value + "\",\"Attendance_Datetime\":\"" + day + "T08:00:00.000Z\","
                + "\"Created_Datetime\":\"" + day + "T08:00:00.000Z\",\"Commnt\":\"\",\"Course_Identifier\":" + course
                + ",\"Course_Name\":" + ("null".equals(course) ? "null" : "\"Mathematics\"") + "}");
    }

    /** Picks Basic 4 and a date range on a review screen and presses its submit button. */
    private static void query(View v, String from, String to) {
        // The dates are typed straight into the fields as dd/MM/yyyy text, and submit is pressed
        // only after the classroom and both dates are set.
        Screens.pick((Spinner) v.findViewById(R.id.spclassroom), "Basic 4");
        ((EditText) v.findViewById(R.id.etstartdate)).setText(from);
        ((EditText) v.findViewById(R.id.etenddate)).setText(to);
        v.findViewById(R.id.submit).performClick();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void reviewCountsClassAttendanceAndDeletesARow() {
        // Number 89 opens the class review; a start after the end must be refused with the
        // dateerror toast before the valid range is tried.
        View v = Screens.search(main, 89, AttendanceReviewFragment.class).getView();
        query(v, "16/12/2026", "14/12/2026");
        assertEquals(main.getString(R.string.dateerror), TestApp.toast());
        query(v, "14/12/2026", "16/12/2026");
        // The counts fill in only after the backend answers, so the total is awaited first; two
        // students have class marks in range.
        TestApp.waitUntil(() -> text(v, R.id.tvtotalstudents).endsWith(": 2"));
        assertTrue(text(v, R.id.tvcount).endsWith(": 2"));
        assertTrue(text(v, R.id.tvcountpresent).endsWith(": 2"));
        assertTrue(text(v, R.id.tvcountabsent).endsWith(": 1"));

        // The delete screen lists three rows, one per class mark; the Mathematics record is not
        // among them.
        v.findViewById(R.id.btndelete).performClick();
        View d = Screens.await(main, AttendanceDelete.class).getView();
        ViewGroup rows = d.findViewById(R.id.llattendance);
        assertEquals(3, rows.getChildCount());
        // Deleting with nothing ticked must only show the no_deleteattendance toast.
        d.findViewById(R.id.btndelete).performClick();
        assertEquals(main.getString(R.string.no_deleteattendance), TestApp.toast());
        rows.getChildAt(0).findViewById(R.id.chkattendance).performClick();
        d.findViewById(R.id.btndelete).performClick();
        TestApp.confirm();
        // The server goes from four records to three, and the list then redraws with two rows.
        TestApp.waitUntil(() -> TestApp.server.records("attendance").size() == 3);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
    }

    @Test
    public void subjectReviewCountsOnlyThatSubject() {
        // Number 96 opens the subject review; with Mathematics chosen, only the one Mathematics
        // record is in range, so it counts one student, one present and zero absent.
        View v = Screens.search(main, 96, AttendanceBySubjectReview.class).getView();
        Screens.pick((Spinner) v.findViewById(R.id.spsubject), "Mathematics");
        query(v, "14/12/2026", "16/12/2026");
        TestApp.waitUntil(() -> text(v, R.id.tvtotalstudents).endsWith(": 1"));
        assertTrue(text(v, R.id.tvcountpresent).endsWith(": 1"));
        assertTrue(text(v, R.id.tvcountabsent).endsWith(": 0"));
    }

    @Test
    public void summaryCountsEachStudentsMarks() {
        // Number 90 opens the summary. An empty end date and no classroom first give the classroom
        // array's first entry as a toast, and then, with a classroom chosen, enter_startend_date.
        View v = Screens.search(main, 90, AttendanceSummaryReportFragment.class).getView();
        ((EditText) v.findViewById(R.id.etstartdate)).setText("14/12/2026");
        ((EditText) v.findViewById(R.id.etenddate)).setText("");
        v.findViewById(R.id.submit).performClick();
        assertEquals(main.getResources().getStringArray(R.array.classroom)[0], TestApp.toast());
        Screens.pick((Spinner) v.findViewById(R.id.spclassroom), "Basic 4");
        v.findViewById(R.id.submit).performClick();
        assertEquals(main.getString(R.string.enter_startend_date), TestApp.toast());
        query(v, "14/12/2026", "16/12/2026");
        ViewGroup rows = v.findViewById(R.id.llsummary);
        // Two rows appear, one per student, and two distinct days fall in range; the absent
        // student is at index 0 and the other student at index 1.
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        assertTrue(text(v, R.id.tvtotaldays).endsWith(": 2"));
        View kwame = rows.getChildAt(1);
        assertEquals("Boateng Kwame", text(kwame, R.id.tvname));
        // Present counts two, the earlier day's class mark and the Mathematics mark, so the
        // summary counts subject marks too; Late counts the one later-day class mark.
        assertEquals(main.getString(R.string.present) + ": 2", text(kwame, R.id.tvpresent));
        assertEquals(main.getString(R.string.late) + ": 1", text(kwame, R.id.tvlate));
        assertEquals(main.getString(R.string.absent) + ": 1", text(rows.getChildAt(0), R.id.tvabsent));
    }

    @Test
    public void subjectReviewRefusesAStartAfterTheEnd() {
        View v = Screens.search(main, 96, AttendanceBySubjectReview.class).getView();
        // The total is read before the refused query so the test can show it was not reloaded.
        String before = text(v, R.id.tvtotalstudents);
        query(v, "16/12/2026", "14/12/2026");
        assertEquals(main.getString(R.string.dateerror), TestApp.toast());
        // settle lets pending work run, so a request sent despite the error would have changed the
        // total by now.
        TestApp.settle();
        assertEquals(before, text(v, R.id.tvtotalstudents));
    }
}
