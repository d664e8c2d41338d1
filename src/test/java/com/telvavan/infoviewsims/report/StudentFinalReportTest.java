/*
 * Drives one student's final report through the screens and checks what reaches the test server.
 * Each test except the last posts one stored report, then picks term, classroom and student on the
 * Generate Final Report screen so the details screen has a report to load. Details and Update read
 * that report, and their saves are checked through `rec`, which reads the first stored
 * `student/final_report_detail` record. The last test posts nothing and only checks that
 * submitting without a student is refused.
 */
package com.telvavan.infoviewsims.report;

import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.administration.ManuallyGenerateFinalReportFragment;
import com.telvavan.infoviewsims.fragment.report.finalreport.FinalReportDetailsFragment;
import com.telvavan.infoviewsims.fragment.report.finalreport.FinalReportDetailsUpdateFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One student's final report: hub › Generate Final Report › details › update. */
@RunWith(RobolectricTestRunner.class)
public class StudentFinalReportTest extends ReportTestBase {

    /**
     * Each spinner is filled asynchronously, so the helper waits for entries before selecting.
     * Position 1 is the first real choice: `submitNeedsAStudent` shows that leaving the student at
     * position 0 counts as no student.
     */
    private void pickStudent() {
        assertTrue(hub(R.id.btnmanuallygeneratefinalreport) instanceof ManuallyGenerateFinalReportFragment);
        waitItems(R.id.spclassroom, 3);
        select(R.id.spschoolterm, 1);
        select(R.id.spclassroom, 1);
        // The student list is loaded only after a classroom is chosen, so two entries means at
        // least one student past position 0.
        waitItems(R.id.spstudent, 2);
        select(R.id.spstudent, 1);
    }

    @Test
    public void openedReportShowsAndSavesHeadTeacherComment() throws Exception {
        postReport(700, 2, "Abena Boateng", 1); // the student list is sorted: Abena comes first
        pickStudent();
        assertTrue(click(R.id.btnsubmit) instanceof FinalReportDetailsFragment);
        TextView name = (TextView) view(R.id.tvstudentname);
        // The name is filled once the report arrives. The fields read next are checked only after
        // this wait shows the load has finished.
        TestApp.waitUntil(() -> name.getText().toString().contains("Abena"));
        // Both rankings in the posted report are "1", so this checks the label as well as the
        // loaded value.
        assertEquals("Overall Position: 1", ((TextView) view(R.id.tvoverallposition)).getText().toString());
        assertTrue(texts(view(R.id.llitems)).contains("Mathematics"));
        ((EditText) view(R.id.etheadmastercomment)).setText("Promising pupil");
        press(R.id.btnok);
        // The save is asynchronous, so the test polls the stored record until the remark appears.
        TestApp.waitUntil(() -> "Promising pupil".equals(rec().get("Head_Principal_Remark").getAsString()));
    }

    /** Details › Update shows the same student's stored report. */
    @Test
    public void updateShowsTheStudentsReport() throws Exception {
        postReport(700, 2, "Abena Boateng", 1);
        pickStudent();
        click(R.id.btnsubmit);
        TestApp.waitUntil(() -> ((TextView) view(R.id.tvstudentname)).getText().toString().contains("Abena"));
        assertTrue(click(R.id.btnupdate) instanceof FinalReportDetailsUpdateFragment);
        TestApp.waitUntil(() -> ((TextView) view(R.id.tvstudentname)).getText().toString().contains("Abena"));
        assertTrue(texts(view(R.id.llitems)).contains("Mathematics"));
    }

    /** A score with a fraction keeps its fraction in the saved total. */
    @Test
    public void updateSavesFractionalTotal() throws Exception {
        postReport(700, 2, "Abena Boateng", 1);
        pickStudent();
        click(R.id.btnsubmit);
        TestApp.waitUntil(() -> ((TextView) view(R.id.tvstudentname)).getText().toString().contains("Abena"));
        click(R.id.btnupdate);
        TestApp.waitUntil(() -> texts(view(R.id.llitems)).contains("Mathematics"));
        ((EditText) view(R.id.llitems).findViewById(R.id.etclasstotal)).setText("30.5");
        press(R.id.btnsubmit);
        // The total is expected as class plus examination score: 30.5 + 45 = 75.5, so the fraction
        // must survive the sum.
        TestApp.waitUntil(() -> "30.5".equals(rec().getAsJsonArray("Courses").get(0).getAsJsonObject()
                .get("Calculated_Classroom_Score").getAsString()));
        assertEquals(75.5, rec().getAsJsonArray("Courses").get(0).getAsJsonObject()
                .get("Calculated_Total_Marks").getAsDouble(), 0.0001);
    }

    /**
     * Index 0 is the posted report, because each test that calls this posts exactly one.
     */
    private static JsonObject rec() {
        return TestApp.server.records("student/final_report_detail").get(0).getAsJsonObject();
    }

    @Test
    public void submitNeedsAStudent() {
        assertTrue(hub(R.id.btnmanuallygeneratefinalreport) instanceof ManuallyGenerateFinalReportFragment);
        waitItems(R.id.spclassroom, 3);
        select(R.id.spschoolterm, 1);
        select(R.id.spclassroom, 1);
        // The toast is read right after the press with no wait, so the missing-student check runs
        // before any request.
        press(R.id.btnsubmit);
        assertEquals("Select Student", TestApp.toast());
    }
}
