/*
 * Covers two student lookups. The mini profile search under Classroom Management lists matching
 * students and opens a student's dashboard. The final report review, reached by task search, shows
 * a posted final mark record as one row per subject. Each test starts from a fresh login.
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
import com.telvavan.infoviewsims.fragment.classroom.ClassRoomManagement;
import com.telvavan.infoviewsims.fragment.classroom.FindStudentFragment;
import com.telvavan.infoviewsims.fragment.classroom.StudentFinalReportReview;
import com.telvavan.infoviewsims.fragment.student.StudentDashboardFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A student's mini profile (Classroom Management › Student mini profile), final marks per term (task search). */
@RunWith(RobolectricTestRunner.class)
public class StudentLookupTest {

    private MainActivity main;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        main = TestApp.login();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void findAStudentAndOpenTheirDashboard() {
        Screens.drawer(main, R.string.sims_dashboard_classroom_management, ClassRoomManagement.class);
        View v = Screens.tap(main, R.id.btnstudentminiprofile, FindStudentFragment.class).getView();
        EditText search = v.findViewById(R.id.etsearch);
        // Three searches follow: empty text toasts enter plus student_name, an unknown name toasts
        // fail_student, and the code rsa-0003 lists exactly one student.
        v.findViewById(R.id.btnfindstudent).performClick();
        assertEquals(main.getString(R.string.enter) + " " + main.getString(R.string.student_name), TestApp.toast());
        search.setText("Nobody");
        v.findViewById(R.id.btnfindstudent).performClick();
        assertEquals(main.getString(R.string.fail_student), TestApp.toast());
        search.setText("rsa-0003");
        v.findViewById(R.id.btnfindstudent).performClick();
        ViewGroup rows = v.findViewById(R.id.llstudents);
        // The matched student's name, classroom and guardian phone are checked on row 0. Tapping
        // it opens the student dashboard and must set main.studentId to 3.
        assertEquals(1, rows.getChildCount());
        assertEquals("Boateng Yaw ", text(rows.getChildAt(0), R.id.tvname));
        assertTrue(text(rows.getChildAt(0), R.id.tvclassroom).endsWith("Basic 5"));
        assertTrue(text(rows.getChildAt(0), R.id.tvguardianphone).endsWith("+233244000030"));
        rows.getChildAt(0).performClick();
        Screens.await(main, StudentDashboardFragment.class);
        assertEquals("3", main.studentId);
    }

    @Test
    public void finalMarksAreShownPerSubject() throws Exception {
        // Subject fields are keyed as the subject, an underscore, then the column label. The
        // screen is expected to turn them into a Mathematics row with classroom score, total and
        // letter grade.
        TestApp.post("student/final_mark_review", "{\"Final_Report_Identifier\":501,\"Student_Identifier\":1,"
                + "\"School_Term_Identifier\":1,\"Class\":\"Basic 4\",\"Student\":\"Kwame Boateng\","
                + "\"Mathematics_Classroom Score\":\"30\",\"Mathematics_Examination Score\":\"45\","
                + "\"Mathematics_Total Score\":\"75\",\"Mathematics_Letter Grade\":\"B\"}");
        // Row 99 of the task search opens StudentFinalReportReview.
        View v = Screens.search(main, 99, StudentFinalReportReview.class).getView();
        Spinner term = v.findViewById(R.id.spschoolterm);
        Spinner room = v.findViewById(R.id.spclassroom);
        TestApp.waitUntil(() -> term.getCount() > 1 && room.getCount() > 1);
        Screens.pick(term, "Term 1");
        Screens.pick(room, "Basic 4");
        // Submit without a student toasts the first entry of studentarray; the student list is
        // waited for only after the term and classroom picks.
        v.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getResources().getStringArray(R.array.studentarray)[0], TestApp.toast());
        Spinner student = v.findViewById(R.id.spstudent);
        TestApp.waitUntil(() -> student.getCount() > 1);
        Screens.pick(student, "Kwame");
        v.findViewById(R.id.btnsubmit).performClick();
        ViewGroup rows = v.findViewById(R.id.llayout);
        // The record holds one subject, so exactly one row is expected; the examination score of
        // 45 is not asserted.
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        assertEquals("Mathematics", text(rows.getChildAt(0), R.id.tvsubject));
        assertEquals("30", text(rows.getChildAt(0), R.id.tvclasstotal));
        assertEquals("75", text(rows.getChildAt(0), R.id.tvtotal));
        assertEquals("B", text(rows.getChildAt(0), R.id.tvgrade));
    }
}
