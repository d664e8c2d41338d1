/*
 * Robolectric tests cover the creche assessment screens: class and child review, rating and item
 * updates, deletion, parent notification, and report generation, sending and export. They build on
 * helpers inherited from CrecheTestBase. Most tests first seed one rated assessment through the
 * development assessment screen with seedAssessment, then return to the CrecheNurseryManagement
 * hub and drive a screen. Each test checks the rows shown or the payload the server recorded.
 * review, update, basic4Students and modeRows chain navigation and loading so that a test starts
 * from a filled list. They all type the same date range so the seeded data falls inside it.
 */
package com.telvavan.infoviewsims.creche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.creachenursery.ChildAssessmentDelete;
import com.telvavan.infoviewsims.fragment.creachenursery.ChildAssessmentUpdate;
import com.telvavan.infoviewsims.fragment.creachenursery.CrecheAssessmentReview;
import com.telvavan.infoviewsims.fragment.creachenursery.CrecheNurseryManagement;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Creche: a class's and a child's assessments reviewed and deleted, parents notified, reports generated. */
public class AssessmentReviewTest extends CrecheTestBase {

    /** Kwame's "Good" for Motor Skills' item, rated on Child Development Assessment. */
    private void seedAssessment() throws Exception {
        // Student suggestions load asynchronously, so the test waits for the field's adapter
        // before picking a student.
        androidx.fragment.app.Fragment a = assessment(R.id.btnchilddevelopmentassessment);
        TestApp.waitUntil(() -> ((AutoCompleteTextView) view(a, R.id.spstudent)).getAdapter() != null);
        pick(a.getView(), R.id.spstudent, "Kwame Boateng");
        choose(a, R.id.imgcategory, "Motor Skills");
        ViewGroup rows = view(a, R.id.layoutforitems);
        // The chosen category is expected to produce one item row, which is then rated with option
        // index 1; the tests later read that rating back as "Good".
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        rate(rows, 0, 1);
        // finish is given 1 here and 2 in the test that saves a second assessment after this one.
        finish(a, 1);
    }

    private CrecheAssessmentReview review() throws Exception {
        // The assessment is seeded before the review opens, so the review has a record to list.
        seedAssessment();
        hub(main.getString(R.string.creachnurserymng), CrecheNurseryManagement.class);
        CrecheAssessmentReview r = tap(R.id.btncrecheassessmentreview);
        type(r.getView(), R.id.edtstartdate, "01/09/2026");
        type(r.getView(), R.id.edtenddate, "18/12/2026");
        pick(r.getView(), R.id.spclassroom, "Basic 4");
        AutoCompleteTextView category = view(r, R.id.spcategory);
        // Category suggestions must be loaded before the text is set. The method returns without
        // waiting for rows, so each caller waits for them itself.
        TestApp.waitUntil(() -> category.getAdapter() != null && category.getAdapter().getCount() > 0);
        category.setText("Motor Skills");
        return r;
    }

    @Test
    public void reviewShowsTheClassAssessmentsAndDeletesThem() throws Exception {
        CrecheAssessmentReview r = review();
        ViewGroup rows = view(r, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        // The loading dialog must be gone before the last row's rating is read.
        TestApp.awaitNoLoadingDialog();
        assertEquals("Good", ((TextView) rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.tvrating)).getText().toString());
        // The period is typed before deleteAll opens the delete screen from this review.
        type(r.getView(), R.id.spperiod, "Observation");
        deleteAll();
    }

    /** The review's first row tapped: ChildAssessmentUpdate, opened on Kwame's assessment. */
    private ChildAssessmentUpdate update(CrecheAssessmentReview r) {
        ViewGroup rows = view(r, R.id.llayout);
        // Tapping row 0 only after the rows are in and loading has stopped makes the tap open the
        // update screen on the seeded assessment.
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        TestApp.awaitNoLoadingDialog();
        rows.getChildAt(0).performClick();
        // The update fragment becomes current asynchronously, and its view may still be missing,
        // so both are awaited before the cast.
        TestApp.waitUntil(() -> current() instanceof ChildAssessmentUpdate && current().getView() != null);
        return (ChildAssessmentUpdate) current();
    }

    /** Kwame's "Good" made Excellent on ChildAssessmentUpdate: the review shows the new rating. */
    @Test
    public void editedRatingShowsInTheReview() throws Exception {
        CrecheAssessmentReview r = review();
        ChildAssessmentUpdate u = update(r);
        ViewGroup row = view(u, R.id.layoutforitems);
        // The item row's radio group, tagged "rbg", must hold all four rating buttons before one
        // is changed.
        TestApp.waitUntil(() -> row.getChildCount() == 1 && ((RadioGroup) row.getChildAt(0).findViewWithTag("rbg")).getChildCount() == 4);
        TestApp.awaitNoLoadingDialog();
        // Button 0 replaces the seeded rating; after the submit returns to the review, the first
        // row must read "Excellent".
        rate(row.getChildAt(0), "rbg", 0);
        view(u, R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> current() instanceof CrecheAssessmentReview && current().getView() != null);
        ViewGroup rows = view(current(), R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        assertEquals("Excellent", ((TextView) rows.getChildAt(0).findViewById(R.id.tvrating)).getText().toString());
    }

    /** Kwame's Motor Skills item changed on ChildAssessmentUpdate for Language and Communication's: the review lists it there. */
    @Test
    public void editedItemShowsInTheReview() throws Exception {
        ChildAssessmentUpdate u = update(review());
        ViewGroup row = view(u, R.id.layoutforitems);
        TestApp.waitUntil(() -> row.getChildCount() == 1 && ((RadioGroup) row.getChildAt(0).findViewWithTag("rbg")).getChildCount() == 4);
        TestApp.awaitNoLoadingDialog();
        type(u.getView(), R.id.spcategory, "Lang"); // the field, holding Motor Skills, offers only what matches its text
        // TestApp.pick takes suggestion 0 of the narrowed list and expects it to carry the given
        // name; the item is picked the same way.
        TestApp.pick(u.getView(), R.id.spcategory, 0, "Language and Communication");
        TestApp.pick(u.getView(), R.id.spcategorylist, 0, "Names familiar objects");
        view(u, R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> current() instanceof CrecheAssessmentReview && current().getView() != null);
        AutoCompleteTextView category = view(current(), R.id.spcategory);
        TestApp.waitUntil(() -> category.getAdapter() != null && category.getAdapter().getCount() > 0);
        TestApp.awaitNoLoadingDialog();
        // The review's category is switched to the new one so that the moved item is listed.
        category.setText("Language and Communication");
        ViewGroup rows = view(current(), R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        assertEquals("Names familiar objects", TestApp.text(rows.getChildAt(0), R.id.tvassessment));
    }

    /** Kwame's assessment moved to Language and Communication with no item of it picked: the old item is not kept for it. */
    @Test
    public void anotherCategoryAsksForItsOwnItem() throws Exception {
        ChildAssessmentUpdate u = update(review());
        ViewGroup row = view(u, R.id.layoutforitems);
        TestApp.waitUntil(() -> row.getChildCount() == 1 && ((RadioGroup) row.getChildAt(0).findViewWithTag("rbg")).getChildCount() == 4);
        TestApp.awaitNoLoadingDialog();
        type(u.getView(), R.id.spcategory, "Lang");
        TestApp.pick(u.getView(), R.id.spcategory, 0, "Language and Communication");
        TestApp.awaitNoLoadingDialog();
        // Changing the category without picking an item leaves the item field empty; submitting
        // then gives select_assessment.
        assertEquals("", TestApp.text(u.getView(), R.id.spcategorylist));
        view(u, R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.select_assessment), TestApp.toast());
    }

    @Test
    public void updateGetsItsRatingButtonsWhenTheCategoriesAnswerFirst() throws Exception {
        CrecheAssessmentReview r = review();
        java.util.concurrent.CountDownLatch ratings = new java.util.concurrent.CountDownLatch(1);
        // The latch holds back the ratings answer until countDown, so the row is built from the
        // categories first. The test then checks that the buttons still arrive and that index 1 is
        // checked.
        TestApp.server.held.put("child/development_rating", ratings); // the ratings answer after the categories built the row
        ChildAssessmentUpdate u = update(r);
        ViewGroup row = view(u, R.id.layoutforitems);
        TestApp.waitUntil(() -> row.getChildCount() == 1);
        ratings.countDown();
        TestApp.waitUntil(() -> ((ViewGroup) view(u, R.id.llrating)).getChildCount() > 0);
        RadioGroup buttons = row.getChildAt(0).findViewWithTag("rbg");
        assertEquals(4, buttons.getChildCount());
        assertTrue(((android.widget.RadioButton) buttons.getChildAt(1)).isChecked()); // the assessment's "Good"
    }

    /**
     * Opens the delete screen from the current screen's delete button, deletes, confirms, and
     * waits until the server holds no assessment records.
     */
    private void deleteAll() {
        ChildAssessmentDelete d = tap(R.id.btndelete);
        view(d, R.id.btndelete).performClick();
        TestApp.confirm();
        TestApp.waitUntil(() -> records("child/assessment").size() == 0);
    }

    @Test
    public void childReviewShowsTheChildsAssessmentsAndDeletesThem() throws Exception {
        seedAssessment();
        hub(main.getString(R.string.creachnurserymng), CrecheNurseryManagement.class);
        androidx.fragment.app.Fragment r = tap(R.id.btnchildassessmentreview);
        type(r.getView(), R.id.edtstartdate, "01/09/2026");
        type(r.getView(), R.id.edtenddate, "18/12/2026");
        pick(r.getView(), R.id.spclassroom, "Basic 4");
        AutoCompleteTextView student = view(r, R.id.spstudent);
        TestApp.waitUntil(() -> student.getAdapter() != null && student.getAdapter().getCount() > 0);
        // Picking the seeded student lists that child's assessments; the period is typed before
        // the same deleteAll.
        pick(r.getView(), R.id.spstudent, "Kwame Boateng");
        ViewGroup rows = view(r, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        TestApp.awaitNoLoadingDialog();
        type(r.getView(), R.id.spperiod, "Observation");
        deleteAll();
    }

    @Test
    public void deleteNeedsAnAssessmentType() throws Exception {
        CrecheAssessmentReview r = review();
        view(r, R.id.btndelete).performClick();
        TestApp.waitUntil(() -> true);
        // With no assessment type given, delete shows this alert, the review stays current and the
        // seeded record survives.
        assertEquals("Select Assessment Type", alert());
        assertEquals(CrecheAssessmentReview.class, current().getClass());
        assertEquals(1, records("child/assessment").size());
    }

    @Test
    public void notificationSendsTheCheckedStudentsAssessments() throws Exception {
        review();
        // review() leaves the review screen current, so the back stack is popped to return to the
        // hub.
        main.getSupportFragmentManager().popBackStack();
        TestApp.waitUntil(() -> current() instanceof CrecheNurseryManagement);
        com.telvavan.infoviewsims.fragment.creachenursery.ChildAssessmentNotification n = tap(R.id.btnchildassessmentnotification);
        ViewGroup rows = basic4Students(n);
        // Whitespace in the student name is collapsed before comparing, so line breaks or doubled
        // spaces in the row text do not matter.
        assertEquals("Kwame Boateng", ((TextView) rows.getChildAt(0).findViewById(R.id.tvstudentname)).getText().toString().replaceAll("\\s+", " ").trim());
        rows.getChildAt(0).findViewById(R.id.chkselect).performClick();
        clickAndAwaitRecords(view(n, R.id.btnsubmit), "child/send_child_assessment", 0);
        com.google.gson.JsonObject sent = TestApp.last("child/send_child_assessment");
        // The sent payload gives the classroom identifier as a string, and each student entry
        // carries the assessment type "Observation".
        assertEquals("1", sent.get("Classroom_Identifier").getAsString());
        assertEquals("Observation", sent.getAsJsonArray("Student_Ids").get(0).getAsJsonObject().get("Type").getAsString());
    }

    /** Kwame rated for Motor Skills and for Language: Review beside his Motor Skills item on the notification screen lists only that category's. */
    @Test
    public void reviewFromTheNotificationListShowsItsCategoryOnly() throws Exception {
        seedAssessment();
        // A second assessment in another category is saved for the same student, so the
        // notification dialog lists two categories.
        androidx.fragment.app.Fragment a = assessment(R.id.btnchilddevelopmentassessment);
        TestApp.waitUntil(() -> ((AutoCompleteTextView) view(a, R.id.spstudent)).getAdapter() != null);
        pick(a.getView(), R.id.spstudent, "Kwame Boateng");
        choose(a, R.id.imgcategory, "Language and Communication");
        ViewGroup items = view(a, R.id.layoutforitems);
        TestApp.waitUntil(() -> items.getChildCount() == 1);
        rate(items, 0, 1);
        finish(a, 2);
        hub(main.getString(R.string.creachnurserymng), CrecheNurseryManagement.class);
        androidx.fragment.app.Fragment n = tap(R.id.btnchildassessmentnotification);
        basic4Students(n).getChildAt(0).performClick();
        // The dialog lists one row per category; the loop taps Review only on the Motor Skills
        // row.
        ViewGroup listed = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.llassessments);
        for (int i = 0; i < listed.getChildCount(); i++) {
            if ("Motor Skills".equals(TestApp.text(listed.getChildAt(i), R.id.tvcategory))) listed.getChildAt(i).findViewById(R.id.tvreview).performClick();
        }
        TestApp.waitUntil(() -> current() instanceof com.telvavan.infoviewsims.fragment.creachenursery.ChildAssessmentReview && current().getView() != null);
        TestApp.settle();
        ViewGroup rows = view(current(), R.id.llayout);
        // The opened child review must hold a single row, for Motor Skills alone.
        assertEquals(1, rows.getChildCount());
        assertEquals("Motor Skills", TestApp.text(rows.getChildAt(0), R.id.tvcategory));
    }

    /** The notification screen's students of Basic 4 with assessments from 1 September to 18 December, once listed. */
    private ViewGroup basic4Students(androidx.fragment.app.Fragment n) {
        // Classroom, date range, then get data: the rows appear asynchronously and are returned
        // once there is at least one.
        pick(n.getView(), R.id.spclassroom, "Basic 4");
        type(n.getView(), R.id.edtstartdate, "01/09/2026");
        type(n.getView(), R.id.edtenddate, "18/12/2026");
        view(n, R.id.btngetdata).performClick();
        ViewGroup rows = view(n, R.id.llstudents);
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        return rows;
    }

    @Test
    public void reportGeneratesForTheCheckedStudent() throws Exception {
        seedAssessment();
        hub(main.getString(R.string.creachnurserymng), CrecheNurseryManagement.class);
        androidx.fragment.app.Fragment r = tap(R.id.btnchildassessmentreport);
        // a user taps send, then generate again
        ViewGroup rows = modeRows(r, R.id.rb2, R.id.rb1);
        // The test ticks the first student and generates; the payload's first student identifier
        // must be "1".
        rows.getChildAt(0).findViewById(R.id.chkselect).performClick();
        clickAndAwaitRecords(view(r, R.id.btnsubmit), "child/generate_child_assessment", 0);
        assertEquals("1", TestApp.last("child/generate_child_assessment").getAsJsonArray("Student_Ids").get(0)
                .getAsJsonObject().get("Student_Identifier").getAsString());
    }

    /** Leaving the report screen while it waits to clear itself after generating. */
    @Test
    public void leavingBeforeTheResetAfterGenerating() throws Exception {
        seedAssessment();
        hub(main.getString(R.string.creachnurserymng), CrecheNurseryManagement.class);
        androidx.fragment.app.Fragment r = tap(R.id.btnchildassessmentreport);
        modeRows(r, R.id.rb1).getChildAt(0).findViewById(R.id.chkselect).performClick();
        clickAndAwaitRecords(view(r, R.id.btnsubmit), "child/generate_child_assessment", 0);
        TestApp.settle();
        // Back is pressed after generating, and the main looper is then advanced seven seconds so
        // any delayed reset runs after the screen has been left. The test passes if nothing fails
        // along the way.
        main.onBackPressed();
        TestApp.waitUntil(() -> current() != r);
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        TestApp.waitUntil(() -> true);
    }

    /** The report screen after tapping the given mode buttons, loaded for Basic 4: its report rows. */
    private ViewGroup modeRows(androidx.fragment.app.Fragment r, int... taps) {
        // The mode buttons are tapped in the given order before the classroom and dates are set
        // and the data is loaded.
        for (int id : taps) view(r, id).performClick();
        pick(r.getView(), R.id.spclassroom, "Basic 4");
        type(r.getView(), R.id.edtstartdate, "01/09/2026");
        type(r.getView(), R.id.edtenddate, "18/12/2026");
        view(r, R.id.btngetdata).performClick();
        ViewGroup rows = view(r, R.id.llstudents);
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        return rows;
    }

    @Test
    public void generatedReportPreviewsSendsAndExports() throws Exception {
        String pdf = "https://files.example/reports/kwame-observation.pdf";
        // A report record with a PDF URL is posted directly, so the rb2 mode lists a stored
        // report.
        TestApp.post("child/assessment_report", "{\"Classroom_Identifier\":1,\"Student_Identifier\":1,\"Frist_Name\":\"Kwame\",\"Middle_Name\":\"\","
                + "\"Last_Name\":\"Boateng\",\"Start_Date\":\"2026-09-01\",\"End_Date\":\"2026-12-18\",\"Report_Type\":\"Observation\","
                + "\"Student_Report_S3_URL\":\"" + pdf + "\",\"Teacher_Remarks\":\"\"}");
        hub(main.getString(R.string.creachnurserymng), CrecheNurseryManagement.class);
        androidx.fragment.app.Fragment r = tap(R.id.btnchildassessmentreport);
        ViewGroup rows = modeRows(r, R.id.rb2);
        // Preview: a tap on the report row opens its PDF.
        rows.getChildAt(0).performClick();
        // Tapping the row must start an ACTION_VIEW intent on the record's PDF URL.
        android.content.Intent opened = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, opened.getAction());
        assertEquals(pdf, opened.getDataString());
        // Send: the checked report goes to the PDF base's send call.
        rows.getChildAt(0).findViewById(R.id.chkselect).performClick();
        // The send payload's first entry must carry the student identifier, start date and report
        // type of the posted record.
        clickAndAwaitRecords(view(r, R.id.btnsend), "child/send_child_assessment", 0);
        com.google.gson.JsonObject st = TestApp.last("child/send_child_assessment").getAsJsonArray("Student_Ids").get(0).getAsJsonObject();
        assertEquals(1, st.get("Student_Identifier").getAsInt());
        assertEquals("2026-09-01", st.get("Start_Date").getAsString());
        assertEquals("Observation", st.get("Type").getAsString());
        TestApp.awaitNoLoadingDialog();
        // Export: the list's report links are e-mailed to the address entered.
        modeRows(r, R.id.rb2);
        view(r, R.id.btnexport).performClick();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.edtreceiver_email)).setText("head@school.example");
        clickAndAwaitRecords(d.findViewById(R.id.btnsubmit), "utility/export_data", 0);
        com.google.gson.JsonObject ex = TestApp.last("utility/export_data");
        assertEquals("head@school.example", ex.get("Recepient_Email").getAsString());
        assertEquals(pdf, ex.getAsJsonArray("Items").get(0).getAsJsonObject().get("Link").getAsString());
    }

    /** The notification screen's students loaded for Basic 4, then Basic 5 chosen: Basic 4's students are not sent for it. */
    @Test
    public void anotherClassroomDropsTheLoadedStudents() throws Exception {
        seedAssessment();
        hub(main.getString(R.string.creachnurserymng), CrecheNurseryManagement.class);
        androidx.fragment.app.Fragment n = tap(R.id.btnchildassessmentnotification);
        ViewGroup rows = basic4Students(n);
        rows.getChildAt(0).findViewById(R.id.chkselect).performClick();
        // Switching the classroom after a student is ticked drops the loaded students, so the
        // submit stores no send record.
        pick(n.getView(), R.id.spclassroom, "Basic 5");
        view(n, R.id.btnsubmit).performClick();
        TestApp.awaitNoLoadingDialog();
        assertEquals(0, records("child/send_child_assessment").size());
    }

    /** Export of two listed reports with "Detail Report" ticked: their PDFs are merged. */
    @Test
    public void exportWithDetailTickedMergesThePdfs() throws Exception {
        // Reports for two students are posted, each with its own PDF URL, so the export has two
        // links to merge.
        for (String[] s : new String[][] {{"1", "Kwame"}, {"2", "Abena"}}) {
            TestApp.post("child/assessment_report", "{\"Classroom_Identifier\":1,\"Student_Identifier\":" + s[0] + ",\"Frist_Name\":\"" + s[1]
                    + "\",\"Middle_Name\":\"\",\"Last_Name\":\"Boateng\",\"Start_Date\":\"2026-09-01\",\"End_Date\":\"2026-12-18\","
                    + "\"Report_Type\":\"Observation\",\"Student_Report_S3_URL\":\"https://files.example/" + s[0] + ".pdf\",\"Teacher_Remarks\":\"\"}");
        }
        hub(main.getString(R.string.creachnurserymng), CrecheNurseryManagement.class);
        androidx.fragment.app.Fragment r = tap(R.id.btnchildassessmentreport);
        ViewGroup rows = modeRows(r, R.id.rb2);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        view(r, R.id.btnexport).performClick();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ViewGroup types = d.findViewById(R.id.llayout); // a row per report type, tagged with its title
        // The export dialog finds the detail-report row by its title tag and ticks its chkschool
        // box; utility/merge_pdf must then receive both URLs.
        types.findViewWithTag(main.getString(R.string.detail_report)).findViewById(R.id.chkschool).performClick();
        clickAndAwaitRecords(d.findViewById(R.id.btnsubmit), "utility/merge_pdf", 0);
        assertEquals(2, TestApp.last("utility/merge_pdf").getAsJsonArray("URL").size());
    }
}
