/*
 * Checks the progress-report screens reached from the report hub: sending report links, the status
 * list with recalculation and link generation, viewing reports with a head teacher comment,
 * editing one report, and reviewing subject lines. It also checks the refusal each screen shows
 * when a required pick is missing. statusRows and viewClassReports seed a report, open their
 * screen for Basic 4 and Mid Term, and wait for rows. remark reads back the stored head principal
 * remark, so comment tests can poll until the save lands. Results are judged from the request
 * bodies the server stored and the alerts or toasts shown.
 */
package com.telvavan.infoviewsims.report;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.report.progress.EditProgressReport;
import com.telvavan.infoviewsims.fragment.report.progress.ProgressReportStatus;
import com.telvavan.infoviewsims.fragment.report.progress.ReviewProgressReport;
import com.telvavan.infoviewsims.fragment.report.progress.ViewProgressReportFragment;
import com.telvavan.infoviewsims.fragment.report.progress.SendProgressReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Progress reports from the hub: review, view and comment, edit one, send links, status. */
@RunWith(RobolectricTestRunner.class)
public class ProgressReportTest extends ReportTestBase {

    @Test
    public void sendPostsTickedStudentsWithCategory() throws Exception {
        assertTrue(hub(R.id.btnsendprogressreport) instanceof SendProgressReport);
        select(R.id.spschoolterm, 1);
        select(R.id.spclassroom, 1);
        select(R.id.spcategory, "Mid Term");
        LinearLayout rows = (LinearLayout) view(R.id.llreport);
        // Both students of the class are listed.
        assertEquals(2, rows.getChildCount());
        // Only the first student is ticked, so the stored Student_List has one entry.
        rows.getChildAt(0).findViewById(R.id.btnitems).performClick();
        press(R.id.btnsend);
        JsonObject body = stored("student/send_progress_report_link", 1);
        assertEquals("Mid Term", body.get("Progress_Category").getAsString());
        assertEquals(1, body.get("Student_List").getAsJsonArray().size());
        waitAlert("Report has been sent for: Riverside Academy.");
    }

    @Test
    public void sendNeedsCategoryThenStudent() throws Exception {
        hub(R.id.btnsendprogressreport);
        select(R.id.spschoolterm, 1);
        select(R.id.spclassroom, 1);
        // With no category, the category refusal shows. Once a category is picked, the missing
        // student tick is refused, so the category is checked before the students.
        press(R.id.btnsend);
        assertEquals(array(R.array.selectcategory)[0], TestApp.toast());
        select(R.id.spcategory, "Mid Term");
        press(R.id.btnsend);
        assertEquals(string(R.string.select_onestudent), TestApp.toast());
    }

    /** Hub › Progress Report Status with the class's "Mid Term" reports listed. */
    private LinearLayout statusRows() throws Exception {
        postProgressReport();
        assertTrue(hub(R.id.btnprogressreportstatus) instanceof ProgressReportStatus);
        choose(R.id.spschoolterm, "Term 1");
        choose(R.id.spclassroom, "Basic 4");
        ((AutoCompleteTextView) view(R.id.spcategory)).setText("Mid Term");
        TestApp.settle();
        // Submitting lists the seeded Mid Term reports; rows are awaited with more than zero, not
        // an exact count.
        press(R.id.btnsubmit);
        LinearLayout rows = (LinearLayout) view(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        return rows;
    }

    @Test
    public void statusListsReportsAndRecalculates() throws Exception {
        LinearLayout rows = statusRows();
        assertTrue(texts(rows).contains("Kwame Boateng"));
        // Recalculating posts the chosen category and classroom to progress_report_main, then
        // shows a success alert.
        press(R.id.btncalulate);
        JsonObject body = stored("student/progress_report_main", 1);
        assertEquals("Mid Term", body.get("Category").getAsString());
        assertEquals(1, body.get("Classroom_Identifier").getAsInt());
        waitAlert("Report has been calculated successfully.");
    }

    /** Leaving the status screen while its list waits to reload after the links were generated. */
    @Test
    public void leavingBeforeTheReloadAfterGeneratedLinks() throws Exception {
        // One report is ticked so that link generation has a selection to act on.
        statusRows().getChildAt(0).findViewById(R.id.chkselect).performClick();
        press(R.id.btngeneratelink);
        waitAlert("Report has been generated for: Riverside Academy.");
        // After the success alert the list is due to reload. Leaving first, then advancing the
        // main looper seven seconds, runs that pending work with the screen gone. The test passes
        // as long as nothing throws.
        main.onBackPressed();
        TestApp.waitUntil(() -> !(current() instanceof ProgressReportStatus));
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        TestApp.waitUntil(() -> true);
    }

    /** Hub › View Progress Report with the class's "Mid Term" reports listed. */
    private LinearLayout viewClassReports() throws Exception {
        postProgressReport();
        assertTrue(hub(R.id.btnviewprogressreport) instanceof ViewProgressReportFragment);
        choose(R.id.spclassroom, "Basic 4");
        TestApp.awaitNoLoadingDialog(); // the classroom's categories are in before one is chosen
        choose(R.id.spcategory, "Mid Term");
        TestApp.settle();
        press(R.id.btnsubmit);
        LinearLayout rows = (LinearLayout) view(R.id.llreport);
        // A spinner pick may load the list twice under Robolectric: wait for rows, not for exactly one.
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        TestApp.awaitNoLoadingDialog();
        return rows;
    }

    private static String remark() {
        // Reads the remark of the first stored progress report, the one seeded for this class, and
        // fails if none is stored.
        return TestApp.server.records("student/progress_report").get(0).getAsJsonObject().get("Head_Principal_Remark").getAsString();
    }

    @Test
    public void viewSavesHeadTeacherCommentFromDialog() throws Exception {
        LinearLayout rows = viewClassReports();
        assertTrue(texts(rows).contains("Kwame Boateng"));
        rows.getChildAt(0).findViewById(R.id.btncomment).performClick();
        // The comment button opens a dialog. Its done button opens a second dialog, whose positive
        // button saves, hence the second getLatestDialog call.
        Dialog comment = ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.etheadmastercomment)).setText("Well done");
        comment.findViewById(R.id.btndone).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnpos).performClick();
        // The save completes in the background, so the stored remark is polled until it equals the
        // typed text.
        TestApp.waitUntil(() -> "Well done".equals(remark()));
    }

    @Test
    public void viewNeedsCategory() throws Exception {
        hub(R.id.btnviewprogressreport);
        choose(R.id.spclassroom, "Basic 4");
        press(R.id.btnsubmit);
        assertEquals(array(R.array.selectcategory)[0], TestApp.toast());
    }

    @Test
    public void editOneReportSavesComment() throws Exception {
        LinearLayout rows = viewClassReports();
        // Tapping a row opens the editor for that student's report, which loads its subject lines
        // before the name and comment are used.
        rows.getChildAt(0).performClick();
        TestApp.waitUntil(() -> current() instanceof EditProgressReport && current().getView() != null);
        TestApp.waitUntil(() -> texts(view(R.id.llitems)).contains("Mathematics"));
        assertEquals("Name: Kwame Boateng", ((TextView) view(R.id.tvstudentname)).getText().toString());
        ((EditText) view(R.id.etheadmastercomment)).setText("Great term");
        press(R.id.btnsubmit);
        // Submitting the editor saves the head teacher comment into the stored report, which
        // remark reads back.
        TestApp.waitUntil(() -> "Great term".equals(remark()));
        waitAlert("Items have been updated.");
    }

    @Test
    public void reviewListsSubjectLinesAndRecalculates() throws Exception {
        postProgressReport();
        assertTrue(hub(R.id.btnreviewprogressreport) instanceof ReviewProgressReport);
        choose(R.id.spclassroom, "Basic 4");
        TestApp.awaitNoLoadingDialog();
        choose(R.id.spcategory, "Mid Term");
        ((AutoCompleteTextView) view(R.id.spsubject)).setText("Mathematics");
        choose(R.id.sptype, "Percentage Grade");
        press(R.id.btnsubmit);
        LinearLayout rows = (LinearLayout) view(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        String row = texts(rows);
        // The row shows the seeded student together with the seeded mark of 88.
        assertTrue(row, row.contains("Kwame Boateng") && row.contains("88"));
        press(R.id.btncalulate);
        JsonObject body = stored("student/progress_report_main", 1);
        assertEquals("Mid Term", body.get("Category").getAsString());
        TestApp.awaitNoLoadingDialog(); // the list reloads after the calculation
        waitFor(() -> rows.getChildCount() == 1);
        // After the reload settles to one row, tapping it opens the editor, as on the view screen.
        rows.getChildAt(0).performClick();
        TestApp.waitUntil(() -> current() instanceof EditProgressReport);
    }

    @Test
    public void reviewNeedsSubject() throws Exception {
        hub(R.id.btnreviewprogressreport);
        choose(R.id.spclassroom, "Basic 4");
        // A classroom is picked but no subject; the subject refusal shows even though category and
        // type are also empty.
        press(R.id.btnsubmit);
        assertEquals(array(R.array.selectsubject)[0], TestApp.toast());
    }

    @Test
    public void statusNeedsCategory() throws Exception {
        hub(R.id.btnprogressreportstatus);
        choose(R.id.spschoolterm, "Term 1");
        choose(R.id.spclassroom, "Basic 4");
        press(R.id.btnsubmit);
        // Unlike the other screens, this refusal comes from a string resource rather than the
        // first entry of an array.
        assertEquals(string(R.string.select_category), TestApp.toast());
    }
}
