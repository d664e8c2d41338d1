package com.telvavan.infoviewsims.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.classroom.Screens;
import com.telvavan.infoviewsims.fragment.classroom.ClassPerformanceReport;
import com.telvavan.infoviewsims.fragment.classroom.ClassRoomManagement;
import com.telvavan.infoviewsims.fragment.classroom.StudentFinalReportReview;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Dialogs of the classroom screens. */
@RunWith(RobolectricTestRunner.class)
public class ClassroomDialogsTest {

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

    private static void mark(String pos, int student, String first, String percent) throws Exception {
        Screens.post("classroom/performance", "{\"School_Term_Identifier\":1,\"Classroom_Identifier\":1,\"Pos\":\"" + pos + "\","
                + "\"Student_Identifier\":" + student + ",\"Frist_Name\":\"" + first + "\",\"Middle_Name\":\"\","
                + "\"Last_Name\":\"Boateng\",\"Percentage_Value\":\"" + percent + "\",\"Category\":\"Class Test\","
                + "\"Course_Name\":\"Mathematics\",\"Course_Identifier\":1}");
    }

    /** ClassPerformanceReport row → ClassPerformanceReportDetailsDialog: average, and who had the highest and lowest mark. */
    @Test
    public void performanceRowShowsBestAndWeakest() throws Exception {
        mark("Max", 1, "Kwame", "95");
        mark("Min", 2, "Abena", "40");
        mark("Avg", 0, "", "67.5");
        main = TestApp.login();
        Screens.drawer(main, R.string.sims_dashboard_classroom_management, ClassRoomManagement.class);
        View v = Screens.tap(main, R.id.btnclassperformancereport, ClassPerformanceReport.class).getView();
        Spinner term = v.findViewById(R.id.spschoolterm);
        Spinner room = v.findViewById(R.id.spclassroom);
        TestApp.waitUntil(() -> term.getCount() > 1 && room.getCount() > 1);
        Screens.pick(term, "Term 1");
        Screens.pick((Spinner) v.findViewById(R.id.spsubject), "Mathematics");
        Screens.pick(room, "Basic 4");
        ViewGroup rows = v.findViewById(R.id.llitems);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        Map<String, String> shown = Dialogs.lines(main, "student");
        assertEquals("Mathematics", shown.get("Course"));
        assertEquals("67.5", shown.get("Class average"));
        assertEquals("95", shown.get("Highest mark"));
        assertTrue(shown.get("Highest by"), shown.get("Highest by").startsWith("Kwame"));
        assertTrue(shown.get("Lowest by"), shown.get("Lowest by").startsWith("Abena"));
    }

    /** StudentFinalReportReview (search) row → StudentFinalReportReviewPopUp: the subject's scores and grade for the chosen student. */
    @Test
    public void finalReportRowShowsSubjectScores() throws Exception {
        Screens.post("student/final_mark_review", "{\"Final_Report_Identifier\":501,\"Student_Identifier\":1,"
                + "\"School_Term_Identifier\":1,\"Class\":\"Basic 4\",\"Student\":\"Kwame Boateng\","
                + "\"Mathematics_Classroom Score\":\"30\",\"Mathematics_Examination Score\":\"45\","
                + "\"Mathematics_Total Score\":\"75\",\"Mathematics_Letter Grade\":\"B\"}");
        main = TestApp.login();
        View v = Screens.search(main, 99, StudentFinalReportReview.class).getView();
        Spinner term = v.findViewById(R.id.spschoolterm);
        Spinner room = v.findViewById(R.id.spclassroom);
        TestApp.waitUntil(() -> term.getCount() > 1 && room.getCount() > 1);
        Screens.pick(term, "Term 1");
        Screens.pick(room, "Basic 4");
        Spinner student = v.findViewById(R.id.spstudent);
        TestApp.waitUntil(() -> student.getCount() > 1);
        Screens.pick(student, "Kwame");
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
}
