/*
 * Drives the progress-report generator end to end through the screens. A grading scale is created
 * first. One Mathematics grade is then entered for Basic 4 on the Grades screen, and the generator
 * is asked for that classroom, category and type. subjectsOfBasic4 leaves the generator with a
 * single subject row. One test ticks that row and generates, checking the stored report line and
 * the class calculation request. Another presses generate without a tick. A third stops before
 * submitting to show that a missing grade type is refused.
 */
package com.telvavan.infoviewsims.report;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.administration.GradingScaleTest;
import com.telvavan.infoviewsims.classroom.GradeEntryTest;
import com.telvavan.infoviewsims.classroom.Screens;
import com.telvavan.infoviewsims.fragment.classroom.ClassRoomManagement;
import com.telvavan.infoviewsims.fragment.classroom.GradeFragment;
import com.telvavan.infoviewsims.fragment.report.ReportManagement;
import com.telvavan.infoviewsims.fragment.report.progress.GenerateProgressReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Hub › Generate Progress Report: grades of a category and type (entered on the Grades screen) become progress-report lines. */
@RunWith(RobolectricTestRunner.class)
public class GenerateProgressReportTest extends ReportTestBase {

    /**
     * A Primary scale made on Administration › Create grading scale (A from 50), Basic 4's Mathematics grade (Kwame 88,
     * Abena left without one) entered on Classroom Management › Grades, then Hub › Generate Progress Report for it.
     */
    private LinearLayout subjectsOfBasic4() throws Exception {
        // The logged-in activity is kept in main, the field the later screen steps work from.
        main = TestApp.login();
        // The scale has to exist before the grade is calculated, because the generator turns 88
        // into a letter from its bands; 88 lies above the threshold of A, hence the expected A.
        GradingScaleTest.primaryScale(main);
        Screens.drawer(main, R.string.sims_dashboard_classroom_management, ClassRoomManagement.class);
        View v = Screens.tap(main, R.id.btngrades, GradeFragment.class).getView();
        GradeEntryTest.header(v, "Mathematics");
        // The grade is entered as a percentage, matching the Percentage Grade type the generator
        // is asked for further down.
        Screens.pick((Spinner) v.findViewById(R.id.sptype), "Percentage");
        ((EditText) v.findViewById(R.id.etdob)).setText("15/12/2026");
        ViewGroup rows = v.findViewById(R.id.llitems);
        // Basic 4 has two students, so there are two entry rows; only the first gets a mark and
        // the second student stays ungraded.
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        ((EditText) rows.getChildAt(0).findViewById(R.id.etgrade)).setText("88");
        v.findViewById(R.id.btnsubmit).performClick();
        // Waiting until exactly one course grade is stored keeps the generator, opened next, from
        // reading the grades before the post lands.
        TestApp.waitUntil(() -> TestApp.server.records("grade/course").size() == 1);
        Screens.drawer(main, R.string.sims_dashboard_report_management, ReportManagement.class);
        assertTrue(click(R.id.btngenerateprogressreport) instanceof GenerateProgressReport);
        choose(R.id.spclassroom, "Basic 4");
        // The classroom pick starts a background load; waiting for its loading dialog to close
        // keeps the category and type picks from arriving before that load ends.
        TestApp.awaitNoLoadingDialog();
        choose(R.id.spcategory, "Class Test");
        choose(R.id.sptype, "Percentage Grade");
        press(R.id.btnsubmit);
        LinearLayout subjects = (LinearLayout) view(R.id.llayout);
        // Only Mathematics received a grade, so exactly one subject row is expected.
        TestApp.waitUntil(() -> subjects.getChildCount() == 1);
        return subjects;
    }

    @Test
    public void tickedSubjectGradesArePostedAndCalculated() throws Exception {
        LinearLayout subjects = subjectsOfBasic4();
        assertTrue(texts(subjects).contains("Mathematics"));
        // Ticking the checkbox selects the subject; generate only acts on ticked subjects, as
        // generateNeedsATickedSubject shows.
        subjects.getChildAt(0).findViewById(R.id.chkbox).performClick();
        press(R.id.btngenerate);
        JsonObject line = stored("student/progress_report", 1);
        // A percentage mark of 88 is stored as 88.0 for the total; the 1e-9 tolerance only covers
        // floating-point representation.
        assertEquals(88.0, line.get("Calculated_Total_Marks").getAsDouble(), 1e-9);
        assertEquals("A", line.get("Calculated_Letter_Grade").getAsString());
        assertEquals("Pass", line.get("Teacher_Remark").getAsString());
        assertEquals("Kofi Owusu", line.get("Teacher_Name").getAsString());
        assertEquals("Class Test", line.get("Category").getAsString());
        // Generating also posts a class-wide calculation request, stored under
        // progress_report_main and keyed by the classroom.
        JsonObject calc = stored("student/progress_report_main", 1);
        assertEquals(1, calc.get("Classroom_Identifier").getAsInt());
        waitAlert("Report Generated Successfully");
    }

    @Test
    public void generateNeedsATickedSubject() throws Exception {
        subjectsOfBasic4();
        // With the subject listed but not ticked, generate is refused with a toast.
        press(R.id.btngenerate);
        assertEquals(string(R.string.select_onesubject), TestApp.toast());
    }

    @Test
    public void submitNeedsAType() throws Exception {
        hub(R.id.btngenerateprogressreport);
        choose(R.id.spclassroom, "Basic 4");
        TestApp.awaitNoLoadingDialog();
        choose(R.id.spcategory, "Mid Term");
        // A category is chosen but no type, so the refusal is the first entry of the type array.
        press(R.id.btnsubmit);
        assertEquals(array(R.array.type2)[0], TestApp.toast());
    }
}
