/*
 * Drives each screen reached from Kwame's student dashboard and checks what it shows, saves or
 * refuses. Each test posts the records it needs through TestApp.post and opens one screen through
 * fromDashboard. It then fills or clicks that screen's views and waits with TestApp.waitUntil
 * until a view or a server record reaches the expected state before asserting. Validation checks
 * read the refusal from TestApp.toast and compare it with the app's own string resources through
 * str, so they follow those resources rather than fixed English text.
 */
package com.telvavan.infoviewsims.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.student.BehaviourDelete;

import org.junit.Test;

/** From the student dashboard: profile, attendance, grades, final grades, behaviour. */
public class StudentDashboardScreensTest extends StudentTestBase {

    /**
     * Reads a TextView from the fragment's view as a plain String. It needs getView to be
     * non-null, so it works only once the fragment's view exists.
     */
    static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsTheStudentAndSavesAnEditedName() {
        Fragment f = fromDashboard("Kwame", R.id.btnrecordstudentprofile);
        EditText first = view(f, R.id.etfirstname);
        // The profile fills in after loading, so an edit made before the loaded name arrives could
        // be overwritten by the load.
        TestApp.waitUntil(() -> first.getText().toString().equals("Kwame"));
        assertEquals("Basic 4", text(f, R.id.tvclassroom));
        assertEquals("Efua Boateng", text(f, R.id.tvguardianname));
        first.setText("Kwamena");
        view(f, R.id.btnsave).performClick();
        // Saving is asynchronous, so the wait ends only once a student record with the new first
        // name exists on the server.
        TestApp.waitUntil(() -> TestApp.record("student", "Frist_Name", "Kwamena") != null);
        // Identifier 1 shows that the edit updated Kwame's existing record instead of adding a new
        // student.
        assertEquals(1, TestApp.record("student", "Frist_Name", "Kwamena").get("Student_Identifier").getAsInt());
    }

    @Test
    public void profileRefusesEmptyNameNoGenderAndAFutureBirthDate() {
        Fragment f = fromDashboard("Kwame", R.id.btnrecordstudentprofile);
        EditText first = view(f, R.id.etfirstname);
        // Any loaded name will do here, since the form only needs to be populated before it is
        // cleared.
        TestApp.waitUntil(() -> first.getText().length() > 0);
        first.setText("");
        view(f, R.id.btnsave).performClick();
        assertEquals(str(R.string.enter_fname), TestApp.toast());
        first.setText("Kwame");
        ((Spinner) view(f, R.id.spgender)).setSelection(0);
        view(f, R.id.btnsave).performClick();
        assertEquals(str(R.string.select_gender), TestApp.toast());
        ((Spinner) view(f, R.id.spgender)).setSelection(1);
        ((EditText) view(f, R.id.etdob)).setText("01/01/2099");
        view(f, R.id.btnsave).performClick();
        assertEquals(str(R.string.datefuture), TestApp.toast());
        // The lookup uses year-month-day form. Finding no record with that birth date shows the
        // click saved nothing.
        assertNull(TestApp.record("student", "Date_Of_Birth", "2099-01-01"));
    }

    @Test
    public void attendanceReviewListsDaysAndCountsThem() throws Exception {
        // Three rows belong to student 1 (two Present, one Absent) and one belongs to student 2.
        // The screen must list only Kwame's three rows and count 2 and 1.
        TestApp.post("attendance", "[{\"Student_Identifier\":1,\"Classroom_Identifier\":1,\"Attendance_Datetime\":\"2026-09-08T00:00:00.000Z\",\"Attendance_Value\":\"Present\"},"
                + "{\"Student_Identifier\":1,\"Classroom_Identifier\":1,\"Attendance_Datetime\":\"2026-09-09T00:00:00.000Z\",\"Attendance_Value\":\"Absent\"},"
                + "{\"Student_Identifier\":1,\"Classroom_Identifier\":1,\"Attendance_Datetime\":\"2026-09-10T00:00:00.000Z\",\"Attendance_Value\":\"Present\"},"
                + "{\"Student_Identifier\":2,\"Classroom_Identifier\":1,\"Attendance_Datetime\":\"2026-09-10T00:00:00.000Z\",\"Attendance_Value\":\"Absent\"}]");
        Fragment f = fromDashboard("Kwame", R.id.btnreviewattendance);
        // All four rows fall within the submitted period, so the row left out is dropped because
        // of its student, not its date.
        TestApp.submitPeriod(f.getView(), "01/09/2026", "30/09/2026");
        LinearLayout rows = view(f, R.id.llattendance);
        TestApp.waitUntil(() -> rows.getChildCount() == 3);
        assertEquals("Present: 2   Absent: 1", text(f, R.id.tvsummary));
    }

    @Test
    public void attendanceReviewChecksItsDates() {
        Fragment f = fromDashboard("Kwame", R.id.btnreviewattendance);
        EditText start = view(f, R.id.etstartdate);
        EditText end = view(f, R.id.etenddate);
        // Clicking with both dates empty must first complain about the start date, before any
        // format or order check runs.
        view(f, R.id.btnsubmit).performClick();
        assertEquals(str(R.string.enter) + " " + str(R.string.start_date), TestApp.toast());
        // A year-month-day value is refused with datevaliderror, so the field expects
        // day/month/year.
        start.setText("2026-09-01");
        view(f, R.id.btnsubmit).performClick();
        assertEquals(str(R.string.datevaliderror), TestApp.toast());
        // Both dates are now well formed, but the start lies after the end, which leaves only the
        // order rule to fail.
        start.setText("30/09/2026");
        end.setText("01/09/2026");
        view(f, R.id.btnsubmit).performClick();
        assertEquals(str(R.string.dateerror), TestApp.toast());
    }

    @Test
    public void gradeReviewShowsRawAndPercentageScores() throws Exception {
        // Mathematics has a raw score of 18 out of a maximum of 20 and no percentage. English has
        // only Percentage_Value 75, so each row exercises one display form.
        TestApp.post("grade/course", "[{\"Student_Identifier\":1,\"Classroom_Identifier\":1,\"Created_Datetime\":\"2026-09-15T00:00:00.000Z\",\"Name\":\"Mathematics\","
                + "\"Category\":\"Quiz\",\"Raw_Score_Value\":\"18\",\"Raw_Score_Maximum_Value\":\"20\",\"Letter_Value\":\"A\"},"
                + "{\"Student_Identifier\":1,\"Classroom_Identifier\":1,\"Created_Datetime\":\"2026-09-20T00:00:00.000Z\",\"Name\":\"English\","
                + "\"Category\":\"Test\",\"Percentage_Value\":\"75\",\"Letter_Value\":\"B\"}]");
        Fragment f = fromDashboard("Kwame", R.id.btnreviewgrade);
        TestApp.submitPeriod(f.getView(), "01/09/2026", "30/09/2026");
        LinearLayout rows = view(f, R.id.llgrades);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        // Rows keep the posted order. The raw pair is shown as 18/20 and the percentage-only grade
        // as 75%.
        assertEquals("18/20", ((TextView) rows.getChildAt(0).findViewById(R.id.tvscore)).getText().toString());
        assertEquals("75%", ((TextView) rows.getChildAt(1).findViewById(R.id.tvscore)).getText().toString());
    }

    @Test
    public void finalGradeReviewShowsTheCurrentTermsReport() throws Exception {
        TestApp.post("student/final_report_detail", "{\"Student_Identifier\":1,\"Classroom_Identifier\":1,\"School_Term_Identifier\":1,\"Total_Score\":\"412\","
                + "\"Classroom_Ranking\":\"3\",\"Comments\":\"Good work\",\"Courses\":[{\"Course_Name\":\"Mathematics\",\"Calculated_Total_Marks\":\"82\","
                + "\"Calculated_Letter_Grade\":\"A\"}]}");
        // No period is submitted here. The screen loads the report by itself, and the single entry
        // in Courses becomes the single course row.
        Fragment f = fromDashboard("Kwame", R.id.btnreviewfinalgrade);
        LinearLayout courses = view(f, R.id.llcourses);
        TestApp.waitUntil(() -> courses.getChildCount() == 1);
        // Total_Score 412 is shown after the total_marks label.
        assertEquals(str(R.string.total_marks) + ": 412", text(f, R.id.tvtotalscore));
        assertEquals("82", ((TextView) courses.getChildAt(0).findViewById(R.id.tvtotal)).getText().toString());
    }

    /** Review behavior › dates › Delete › tick a record › confirm. */
    @Test
    public void behaviourReviewListsRecordsAndDeletesTheTickedOne() throws Exception {
        // Records 71 and 72 both belong to student 1 and fall within September, so both rows
        // appear before any delete.
        TestApp.post("behavior_discipline", "[{\"Behavior_Discipline_Identifier\":71,\"Student_Identifier\":1,\"Behavior_Type\":\"Positive\",\"Behavior_Datetime\":\"2026-09-10T00:00:00.000Z\","
                + "\"Bahavior_Details\":\"Helped a classmate\",\"Disciplinary_Action\":\"\",\"Disciplinary_Datetime\":\"\",\"Behavior_Point\":\"1\"},"
                + "{\"Behavior_Discipline_Identifier\":72,\"Student_Identifier\":1,\"Behavior_Type\":\"Negative\",\"Behavior_Datetime\":\"2026-09-11T00:00:00.000Z\","
                + "\"Bahavior_Details\":\"Late\",\"Disciplinary_Action\":\"Warning\",\"Disciplinary_Datetime\":\"\",\"Behavior_Point\":\"-1\"}]");
        Fragment f = fromDashboard("Kwame", R.id.btnreviewbehavior);
        ((EditText) view(f, R.id.startDate_EditText_BehaviorDetailFragment)).setText("01/09/2026");
        ((EditText) view(f, R.id.endDate_EditText_BehaviorDetailFragment)).setText("30/09/2026");
        view(f, R.id.submit_Button_BehaviorDetailFragment).performClick();
        LinearLayout rows = view(f, R.id.behavior_ListView_BehaviorDetailFragment);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        // The class check confirms that the review screen's delete button leads to
        // BehaviourDelete.
        Fragment del = tap(view(f, R.id.btndelete), f);
        assertEquals(BehaviourDelete.class, del.getClass());
        // Deleting with nothing ticked must be refused with a toast.
        view(del, R.id.btndelete).performClick();
        assertEquals(str(R.string.select_onerecord), TestApp.toast());
        LinearLayout list = view(del, R.id.llbehaviour);
        ((CheckBox) list.getChildAt(1).findViewById(R.id.chkbehaviour)).setChecked(true);
        // Child 1 is the second posted record, identifier 72, and it is the only one ticked before
        // the delete is confirmed.
        view(del, R.id.btndelete).performClick();
        TestApp.confirm();
        // Waiting for 72 to disappear and then finding 71 still present shows that only the ticked
        // record was removed.
        TestApp.waitUntil(() -> TestApp.record("behavior_discipline", "Behavior_Discipline_Identifier", 72) == null);
        assertNotNull(TestApp.record("behavior_discipline", "Behavior_Discipline_Identifier", 71));
        TestApp.settle(); // the list reloads once the delete has answered
        // After the reload, only record 71 remains in the list.
        assertEquals(1, list.getChildCount());
    }
}
