/*
 * Robolectric tests that drive the teacher review screens inside one MainActivity and check what
 * reaches TestApp.server. Each test first writes a plan, note or scheme through the TeacherNav
 * helpers. It then opens a review screen, filters its list, opens a row and evaluates, revises or
 * generates a PDF. Finally it waits for the matching server records to change. The scheme helpers
 * stack in a fixed order: openRevise calls openReview, which calls openListed, which calls search,
 * so each step starts on the screen the previous one left. All of them share the main field and
 * the record store read through TestApp.server.
 */
package com.telvavan.infoviewsims.teacher;

import static org.junit.Assert.*;

import android.widget.EditText;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import android.widget.LinearLayout;

import com.telvavan.infoviewsims.dialog.LessonNoteDialog;
import com.telvavan.infoviewsims.dialog.LessonPlanDialog;
import com.telvavan.infoviewsims.fragment.teacher.GenerateSchemeOfWorkPdf;
import com.telvavan.infoviewsims.fragment.teacher.LessonNoteReviewFragment;
import com.telvavan.infoviewsims.fragment.teacher.LessonPlanReview;
import com.telvavan.infoviewsims.fragment.teacher.DailySchemeOfWorkReview;
import com.telvavan.infoviewsims.fragment.teacher.SchemeOfWorkReview;
import com.telvavan.infoviewsims.fragment.teacher.UpdateDailySchemeOfWork;
import com.telvavan.infoviewsims.fragment.teacher.UpdateWeeklySchemeOfWork;
import com.telvavan.infoviewsims.fragment.teacher.UpdateYearlySchemeOfWork;
import com.telvavan.infoviewsims.fragment.teacher.WeeklySchemeOfWorkReview;
import com.telvavan.infoviewsims.fragment.teacher.YearlySchemeOfWorkReview;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The scheme-of-work review list, evaluating and revising daily/weekly/yearly schemes of work, reviewing and evaluating lesson notes, reviewing and approving weekly lesson plans, generating a scheme-of-work PDF. */
@RunWith(RobolectricTestRunner.class)
public class LessonReviewTest {

    /**
     * The activity every helper navigates in; setUp replaces it before each test, so no screen
     * state carries over between tests.
     */
    private MainActivity main;

    /**
     * Applied around every test by the runner. The size()==1 and get(0) checks below assume each
     * test starts with no records left over from another test.
     */
    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        // Every test starts on the teacher hub; the TeacherNav.open calls below click hub buttons
        // by id, so they need this screen first.
        main = TeacherNav.openHub();
    }

    @Test
    public void dailySchemePdfIsRequestedForTheChosenClassAndLesson() {
        // Opens the PDF generator from the hub button and returns the fragment so its views can be
        // looked up by id.
        GenerateSchemeOfWorkPdf screen = TeacherNav.open(main, R.id.btngenerateschemeofworkpdf, GenerateSchemeOfWorkPdf.class);
        TeacherNav.pick(TeacherNav.view(screen, R.id.splessonplantype), "GES Daily Scheme Of Work");
        TeacherNav.pick(TeacherNav.view(screen, R.id.spterm), "Term 1");
        TeacherNav.pick(TeacherNav.view(screen, R.id.spcourse), "Mathematics");
        TeacherNav.pick(TeacherNav.view(screen, R.id.spclassroom), "Basic 4");
        TeacherNav.pick(TeacherNav.view(screen, R.id.spteacher), "Kofi Owusu");
        ((EditText) TeacherNav.view(screen, R.id.edtreceiver_email)).setText("kofi@");
        // The first click has a malformed receiver address, so it must stop at the email check
        // with a toast and send nothing.
        TeacherNav.view(screen, R.id.btngenerate).performClick();
        assertEquals(main.getString(R.string.invalid_email), TestApp.toast());
        ((EditText) TeacherNav.view(screen, R.id.edtreceiver_email)).setText("kofi@riverside.example");
        // With a valid address the next complaint is the lesson number. This shows the checks run
        // email first, then lesson number, so reordering them would change which toast shows.
        TeacherNav.view(screen, R.id.btngenerate).performClick();
        assertEquals(main.getString(R.string.enter_lesson_number), TestApp.toast());
        ((EditText) TeacherNav.view(screen, R.id.edtlessonnum)).setText("3");
        ((EditText) TeacherNav.view(screen, R.id.edtdate)).setText("10/12/2026");
        // Only now is every field filled, so this click is the first that reaches the server.
        TeacherNav.view(screen, R.id.btngenerate).performClick();
        // The request is sent off the main thread, so the test polls the record store instead of
        // reading it at once.
        TestApp.waitUntil(() -> TestApp.server.records("generate_daily_scheme_of_work").size() == 1);
        JsonObject sent = TestApp.server.records("generate_daily_scheme_of_work").get(0).getAsJsonObject();
        assertEquals("Daily Scheme Of Work", sent.get("Curriculum_Type").getAsString());
        assertEquals("3", sent.get("Lesson_Number").getAsString());
        // Each picked spinner entry resolves to identifier 1 in the served lists, so classroom,
        // course and teacher all arrive as 1.
        assertEquals(1, sent.get("Classroom_Identifier").getAsInt());
        assertEquals(1, sent.get("Course_Identifier").getAsInt());
        assertEquals(1, sent.get("Teacher_Identifier").getAsInt());
        // The key must match the request key exactly, spelling included, or get() returns null and
        // getAsString throws.
        assertEquals("kofi@riverside.example", sent.get("Recepient_Email").getAsString());
    }

    /**
     * Writes a weekly plan on the planner, then finds it on the plan review and approves it
     * through the row dialog.
     */
    @Test
    public void weeklyPlanIsListedAndApproved() throws Exception {
        // the week's plan for Basic 4, written on the Weekly Work Plan screen
        com.telvavan.infoviewsims.fragment.teacher.LessonPlan plan = TeacherNav.open(main, R.id.btnweeklyworkplan,
                com.telvavan.infoviewsims.fragment.teacher.LessonPlan.class);
        // Term, classroom, course and teacher must be chosen before btnnext moves the planner to
        // its detail fields.
        TeacherNav.pick(TeacherNav.view(plan, R.id.spschoolterm), "Term 1");
        TeacherNav.pick(TeacherNav.view(plan, R.id.spclassroom), "Basic 4");
        TeacherNav.pick(TeacherNav.view(plan, R.id.spcourse), "Mathematics");
        TeacherNav.pick(TeacherNav.view(plan, R.id.spteacher), "Kofi Owusu");
        TeacherNav.view(plan, R.id.btnnext).performClick();
        // Parallel arrays: values[i] goes into ids[i]. The loop runs to ids.length, so values must
        // be at least as long, or the loop throws an ArrayIndexOutOfBoundsException.
        String[] values = {"14", "07/12/2026", "11/12/2026", "Fractions", "Halves", "Maths textbook p.40"};
        int[] ids = {R.id.etweeknumber, R.id.etstartdate, R.id.etenddate, R.id.edttopic, R.id.edtsubtopic, R.id.edtrefeence};
        for (int i = 0; i < ids.length; i++) ((EditText) TeacherNav.view(plan, ids[i])).setText(values[i]);
        // Submitting stores one teacher/lesson_plan record; the wait makes sure it exists before
        // the review searches for it.
        TeacherNav.view(plan, R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("teacher/lesson_plan").size() == 1);
        // The planner replaced the hub, so the drawer row brings back teacher management, where
        // the review button lives.
        TestApp.openDrawerRow(main, main.getString(R.string.sims_dashboard_teacher_management));
        LessonPlanReview screen = TeacherNav.open(main, R.id.btnweeklyworkplanreview, LessonPlanReview.class);
        // Submitting with no dates must stop at the start date. The toast joins the enter and
        // start_date strings with one space.
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.enter) + " " + main.getString(R.string.start_date), TestApp.toast());
        ((EditText) TeacherNav.view(screen, R.id.etstartdate)).setText("01/12/2026");
        ((EditText) TeacherNav.view(screen, R.id.etenddate)).setText("15/12/2026");
        // The date range covers the week written above; course is the last filter set before
        // searching.
        TeacherNav.pick(TeacherNav.view(screen, R.id.spcourse), "Mathematics");
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        // Rows are added asynchronously after the search, so the test waits for exactly one child,
        // which also proves only this plan matched.
        LinearLayout rows = TeacherNav.view(screen, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        // The row puts the course name in the tvsubtopi view and the week number, 14 from the
        // planner, in tvduration.
        assertEquals("Mathematics", TeacherNav.text(rows.getChildAt(0).findViewById(R.id.tvsubtopi)));
        assertEquals("14", TeacherNav.text(rows.getChildAt(0).findViewById(R.id.tvduration)));
        // Clicking the row shows a LessonPlanDialog under the fragment tag "dialog", which
        // TeacherNav.dialog looks up.
        rows.getChildAt(0).performClick();
        LessonPlanDialog dialog = TeacherNav.dialog(main, "dialog", LessonPlanDialog.class);
        TeacherNav.select(TeacherNav.view(dialog, R.id.spstate), "Approved");
        ((EditText) TeacherNav.view(dialog, R.id.edtevaluation)).setText("Well planned");
        // The update is asynchronous. The wait checks Plan_Status on the one stored plan, then the
        // remark is read from the same record.
        TeacherNav.view(dialog, R.id.btnupdate).performClick();
        TestApp.waitUntil(() -> "Approved".equals(TestApp.server.records("teacher/lesson_plan").get(0).getAsJsonObject()
                .get("Plan_Status").getAsString()));
        assertEquals("Well planned", TestApp.server.records("teacher/lesson_plan").get(0).getAsJsonObject()
                .get("Approver_Remarks").getAsString());
    }

    /** The review's search from 1 to 15 December 2026 for Mathematics; its one row once it shows. */
    private LinearLayout searchNotes(LessonNoteReviewFragment screen) {
        ((EditText) TeacherNav.view(screen, R.id.etstartdate)).setText("15/12/2026");
        ((EditText) TeacherNav.view(screen, R.id.etenddate)).setText("01/12/2026");
        // The start date here lies after the end date, so submit must show dateerror and send no
        // search.
        TeacherNav.pick(TeacherNav.view(screen, R.id.spcourse), "Mathematics");
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        // Only after this toast are the dates put the right way round and the search repeated.
        assertEquals(main.getString(R.string.dateerror), TestApp.toast());
        ((EditText) TeacherNav.view(screen, R.id.etstartdate)).setText("01/12/2026");
        ((EditText) TeacherNav.view(screen, R.id.etenddate)).setText("15/12/2026");
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        LinearLayout rows = TeacherNav.view(screen, R.id.llayout);
        // One row is expected: the single note written before the search. Its course and week
        // views are checked as for plans.
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        assertEquals("Mathematics", TeacherNav.text(rows.getChildAt(0).findViewById(R.id.tvsubtopi)));
        assertEquals("14", TeacherNav.text(rows.getChildAt(0).findViewById(R.id.tvduration)));
        return rows;
    }

    /**
     * Writes a note with no pupil and a daily scheme, then rejects the note with a comment from
     * the review dialog.
     */
    @Test
    public void lessonNoteIsListedAndEvaluated() throws Exception {
        // A null pupil writes a class-wide note; compare the named pupil in the PDF test below.
        TeacherNav.writeLessonNote(main, null);
        // a scheme of work's rows, kept with the lesson notes, are not among them
        TeacherNav.writeScheme(main, "Daily Scheme Of Work");
        // The note review is opened only after both writes, so the list already holds the note and
        // the scheme rows when searched.
        LessonNoteReviewFragment screen = TeacherNav.open(main, R.id.btnlessonnotereview, LessonNoteReviewFragment.class);
        // searchNotes asserts a single row, so the scheme's rows being left out is checked there,
        // not here.
        searchNotes(screen).getChildAt(0).performClick();
        LessonNoteDialog dialog = TeacherNav.dialog(main, "dialog", LessonNoteDialog.class);
        // Choosing Rejected together with a comment makes the update carry both a status and an
        // evaluation text.
        TeacherNav.select(TeacherNav.view(dialog, R.id.spstate), "Rejected");
        ((EditText) TeacherNav.view(dialog, R.id.edtevaluation)).setText("Add class exercises");
        TeacherNav.view(dialog, R.id.btnupdate).performClick();
        // The record is found by its Topic, so the check does not depend on where the note sits
        // among the stored rows.
        TestApp.waitUntil(() -> "Rejected".equals(TestApp.record("teacher/lesson_notes", "Topic", "Fractions")
                .get("Lesson_Note_Status").getAsString()));
        assertEquals("Add class exercises", TestApp.record("teacher/lesson_notes", "Topic", "Fractions")
                .get("Evaluation_Comment").getAsString());
    }

    /** A pupil's note, ticked, is generated from the review; the list reloads and the row's dialog previews its PDF. */
    @Test
    public void pupilLessonNotePdfIsGeneratedAndPreviewed() throws Exception {
        // A note for a named pupil, which is the kind the generate link acts on in this test.
        TeacherNav.writeLessonNote(main, "Kwame Boateng");
        LessonNoteReviewFragment screen = TeacherNav.open(main, R.id.btnlessonnotereview, LessonNoteReviewFragment.class);
        LinearLayout rows = searchNotes(screen);
        android.view.View listed = rows.getChildAt(0);
        // The row's checkbox marks it for generation; btngeneratelink then opens a dialog asking
        // for the receiver address.
        listed.findViewById(R.id.chkselect).performClick();
        TeacherNav.view(screen, R.id.btngeneratelink).performClick();
        // The generate dialog is a plain Dialog, not a tagged fragment, so it is taken as the
        // latest dialog shown.
        android.app.Dialog generate = ShadowDialog.getLatestDialog();
        ((EditText) generate.findViewById(R.id.edtreceiver_email)).setText("kofi@riverside.example");
        generate.findViewById(R.id.btnsubmit).performClick();
        // One generate request proves the ticked note was sent before the list check below.
        TestApp.waitUntil(() -> TestApp.server.records("teacher/generate_lesson_notes").size() == 1);
        // The row must be a new view instance, not just still present, which shows the list
        // reloaded after generation.
        TestApp.waitUntil(() -> rows.getChildCount() == 1 && rows.getChildAt(0) != listed);
        rows.getChildAt(0).performClick();
        LessonNoteDialog dialog = TeacherNav.dialog(main, "dialog", LessonNoteDialog.class);
        // The reloaded row's dialog shows the preview link; the test requires it to be visible
        // once a PDF exists.
        android.view.View preview = TeacherNav.view(dialog, R.id.tvpreviewlink);
        assertEquals(android.view.View.VISIBLE, preview.getVisibility());
        preview.performClick();
        // Clicking preview starts an activity; its intent's data string is the PDF link that was
        // opened.
        String link = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity().getDataString();
        // The link must sit under the server's generate path, with the note's file after the
        // slash.
        assertTrue(link, link.startsWith(TestApp.server.baseUrl() + "teacher/generate_lesson_notes/"));
        TestApp.assertPdf(link);
    }

    /** The list for Term 1 and Mathematics, its one row once it shows. */
    private LinearLayout search(SchemeOfWorkReview list) {
        // Term and course are both set before submitting, the pair openReview shows the list
        // needs.
        TeacherNav.pick(TeacherNav.view(list, R.id.spschoolterm), "Term 1");
        TeacherNav.pick(TeacherNav.view(list, R.id.spcourse), "Mathematics");
        TeacherNav.view(list, R.id.btnsubmit).performClick();
        LinearLayout rows = TeacherNav.view(list, R.id.llayout);
        // The wait doubles as a check that exactly one scheme matched.
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        return rows;
    }

    /** The list's one row, a Pending scheme of the category for Basic 4 by Kofi Owusu, opens its review. */
    private androidx.fragment.app.Fragment openListed(SchemeOfWorkReview list, String category,
            Class<? extends androidx.fragment.app.Fragment> reviewType) {
        LinearLayout rows = search(list);
        // Pending is the filter checked when the list first shows, and the new scheme appears
        // under it.
        assertTrue(((android.widget.RadioButton) TeacherNav.view(list, R.id.rbpending)).isChecked());
        assertEquals(category, TeacherNav.text(rows.getChildAt(0).findViewById(R.id.tvtype)));
        assertEquals("Kofi Owusu", TeacherNav.text(rows.getChildAt(0).findViewById(R.id.tvteacher)));
        assertEquals("Basic 4", TeacherNav.text(rows.getChildAt(0).findViewById(R.id.tvclassroom)));
        // Under Approved the pending scheme must vanish, so the row count drops to zero.
        TeacherNav.view(list, R.id.rbapproved).performClick();
        assertEquals(0, rows.getChildCount());
        // The row is clicked with no wait, so it must be back as soon as the Pending filter is
        // chosen again.
        TeacherNav.view(list, R.id.rbpending).performClick();
        rows.getChildAt(0).performClick();
        // Opening the review replaces the current screen, so the test waits until the shown
        // fragment has the expected type.
        TestApp.waitUntil(() -> reviewType.isInstance(TeacherNav.screen(main)));
        androidx.fragment.app.Fragment review = TeacherNav.screen(main);
        // The state spinner fills after the screen opens; the scheme is expected to still be
        // Pending here.
        TestApp.waitUntil(() -> "Pending".equals(TeacherNav.text(TeacherNav.view(review, R.id.spstate))));
        assertEquals("Basic 4", TeacherNav.text(TeacherNav.view(review, R.id.tvlevelname)));
        return review;
    }

    /** The scheme written in the Lesson Planner is a Pending row of the list › its review. */
    private androidx.fragment.app.Fragment openReview(String category, Class<? extends androidx.fragment.app.Fragment> reviewType) throws Exception {
        // The scheme is written first, so the list has a row to show when searched.
        TeacherNav.writeScheme(main, category);
        SchemeOfWorkReview list = TeacherNav.open(main, R.id.btnschemeofworkreview, SchemeOfWorkReview.class);
        // Submitting with only a term must ask for a course, which shows the course filter is
        // required.
        TeacherNav.pick(TeacherNav.view(list, R.id.spschoolterm), "Term 1");
        TeacherNav.view(list, R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.select_course), TestApp.toast());
        // openListed sets the course and finishes the search left unfinished above.
        return openListed(list, category, reviewType);
    }

    /** Back on the list after a revision: the scheme is one Pending row again, of the revision's rows only. */
    private void reviewableAgain(String category, Class<? extends androidx.fragment.app.Fragment> reviewType, String before) {
        // After a revision is submitted the app returns to the list; the test waits for that
        // screen before using it.
        SchemeOfWorkReview list = TestApp.awaitScreen(main, SchemeOfWorkReview.class);
        // before holds identifiers with a trailing comma, for example "5,6,". split drops the
        // trailing empty piece and gives 5 and 6, and each must now be gone, so a revision
        // replaces rows rather than adding to them.
        for (String id : before.split(",")) assertNull(TestApp.record("teacher/lesson_notes", "Teacher_Lesson_Note_Identifier", id));
        // The revised scheme must again be one Pending row with the same category, teacher and
        // classroom.
        openListed(list, category, reviewType);
    }

    /** The scheme's stored lesson-note rows, by identifier. */
    private static String ids() {
        // Joins every stored identifier in the server's order, each followed by a comma. Tests
        // compare two snapshots with equals to detect any replacement.
        StringBuilder ids = new StringBuilder();
        for (com.google.gson.JsonElement row : TestApp.server.records("teacher/lesson_notes")) {
            ids.append(row.getAsJsonObject().get("Teacher_Lesson_Note_Identifier").getAsString()).append(',');
        }
        return ids.toString();
    }

    /**
     * Opens a daily scheme's review and pages through the plan shown for lesson 1.
     */
    @Test
    public void dailySchemeIsListedAndItsLessonsReviewed() throws Exception {
        androidx.fragment.app.Fragment review = openReview("Daily Scheme Of Work", DailySchemeOfWorkReview.class);
        assertEquals("Mathematics", TeacherNav.text(TeacherNav.view(review, R.id.tvcourse)));
        // the lesson's plan: its strand first, its indicator on the fourth page
        TeacherNav.pick(TeacherNav.view(review, R.id.splessonnum), "1");
        androidx.viewpager.widget.ViewPager plan = TeacherNav.view(review, R.id.pagereview);
        assertNotNull(TeacherNav.withText(plan, "Number"));
        // Swipes to index 3, the fourth page, where the indicator text is expected.
        TeacherNav.swipe(plan, 3);
        assertNotNull(TeacherNav.withText(plan, TeacherNav.INDICATOR));
    }

    /** The review evaluates the lesson notes (what the stand-in stores). */
    private void evaluateFromReview(String category, Class<? extends androidx.fragment.app.Fragment> reviewType) throws Exception {
        androidx.fragment.app.Fragment review = openReview(category, reviewType);
        // rbevaluate switches the review into evaluation mode, which holds the spinner, comment
        // field and evaluate button.
        TeacherNav.view(review, R.id.rbevaluate).performClick();
        TeacherNav.pick(TeacherNav.view(review, R.id.spstate), "Approved");
        ((EditText) TeacherNav.view(review, R.id.edtevaluation)).setText("Good coverage");
        TeacherNav.view(review, R.id.btnevaluate).performClick();
        // Waits on the first stored note row's status; only the scheme's rows are stored in this
        // test, so get(0) is one of them.
        TestApp.waitUntil(() -> "Approved".equals(TestApp.server.records("teacher/lesson_notes").get(0).getAsJsonObject()
                .get("Lesson_Note_Status").getAsString()));
        assertEquals("Good coverage", TestApp.server.records("teacher/lesson_notes").get(0).getAsJsonObject()
                .get("Evaluation_Comment").getAsString());
        // back on the list, the scheme is listed as approved
        SchemeOfWorkReview list = TestApp.awaitScreen(main, SchemeOfWorkReview.class);
        // After the evaluation the list is searched again. Its one row must now be under Approved,
        // which is checked by default this time.
        LinearLayout rows = search(list);
        assertTrue(((android.widget.RadioButton) TeacherNav.view(list, R.id.rbapproved)).isChecked());
        assertEquals(category, TeacherNav.text(rows.getChildAt(0).findViewById(R.id.tvtype)));
    }

    /**
     * The three tests below run the same evaluation flow with the daily, weekly and yearly review
     * types.
     */
    @Test
    public void dailySchemeIsEvaluatedFromItsReview() throws Exception {
        evaluateFromReview("Daily Scheme Of Work", DailySchemeOfWorkReview.class);
    }

    @Test
    public void weeklySchemeIsEvaluatedFromItsReview() throws Exception {
        evaluateFromReview("Weekly Scheme Of Work", WeeklySchemeOfWorkReview.class);
    }

    @Test
    public void yearlySchemeIsEvaluatedFromItsReview() throws Exception {
        evaluateFromReview("Yearly Scheme Of Work", com.telvavan.infoviewsims.fragment.teacher.YearlySchemeOfWorkReview.class);
    }

    /** The review generates the scheme's PDF (a daily one's for lesson 1); the list reloads and its preview opens the PDF. */
    private void generatedPdfIsPreviewed(String category, Class<? extends androidx.fragment.app.Fragment> reviewType) throws Exception {
        androidx.fragment.app.Fragment review = openReview(category, reviewType);
        // Only the daily review needs a lesson number before it can generate.
        if (review instanceof DailySchemeOfWorkReview) TeacherNav.pick(TeacherNav.view(review, R.id.splessonnum), "1");
        TeacherNav.view(review, R.id.btngenerate).performClick();
        String path = "generate_" + category.split(" ")[0].toLowerCase() + "_scheme_of_work";
        TestApp.waitUntil(() -> TestApp.server.records(path).size() == 1);
        // The loading dialog must be gone before the preview button's visibility is checked, as it
        // shows only after the response.
        TestApp.awaitNoLoadingDialog();
        android.view.View preview = TeacherNav.view(review, R.id.btnpreview);
        TestApp.waitUntil(() -> preview.getVisibility() == android.view.View.VISIBLE);
        preview.performClick();
        // The link must lie under the same path, with the generated file after the slash.
        String link = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity().getDataString();
        assertTrue(link, link.startsWith(TestApp.server.baseUrl() + path + "/"));
        TestApp.assertPdf(link);
    }

    /**
     * The three tests below run the generate-and-preview flow for each scheme category.
     */
    @Test
    public void dailySchemePdfIsGeneratedAndPreviewed() throws Exception {
        generatedPdfIsPreviewed("Daily Scheme Of Work", DailySchemeOfWorkReview.class);
    }

    @Test
    public void weeklySchemePdfIsGeneratedAndPreviewed() throws Exception {
        generatedPdfIsPreviewed("Weekly Scheme Of Work", WeeklySchemeOfWorkReview.class);
    }

    @Test
    public void yearlySchemePdfIsGeneratedAndPreviewed() throws Exception {
        generatedPdfIsPreviewed("Yearly Scheme Of Work", YearlySchemeOfWorkReview.class);
    }

    /**
     * The review's edit. The revise screens read the cached approvers and the bundled curriculum as they open; the
     * curriculum is put in the database first, as after an earlier visit (on a first visit the screen starts loading
     * it on a background thread and reads the table at once, before the load may have filled it).
     */
    private androidx.fragment.app.Fragment openRevise(String category, Class<? extends androidx.fragment.app.Fragment> reviewType,
            Class<? extends androidx.fragment.app.Fragment> reviseType) throws Exception {
        // The revise screens read the cached approvers as they open, so the test waits until the
        // signature cache is filled.
        TestApp.waitUntil(() -> new com.telvavan.infoviewsims.UserPreference(main).getSignatureCache().length() > 0);
        com.telvavan.infoviewsims.database.LessonNotesDB curriculum = new com.telvavan.infoviewsims.database.LessonNotesDB(main);
        // checkTable runs before parseJSONtOMap so the curriculum has a table to go into before it
        // is filled.
        curriculum.checkTable();
        curriculum.parseJSONtOMap();
        // Edit is pressed on a review reached through the full list path, so revisions start from
        // a listed Pending scheme.
        TeacherNav.view(openReview(category, reviewType), R.id.btnedit).performClick();
        TestApp.waitUntil(() -> reviseType.isInstance(TeacherNav.screen(main)));
        return TeacherNav.screen(main);
    }

    /** Ticks an indicator on the revise screen's pager page, submits, and sends the plan through the approver dialog. */
    private static void tickAndSubmit(androidx.fragment.app.Fragment revise, int page, String indicator) throws Exception {
        // page is a pager index: 0 is the first page, and the indicator pages used below are 1 to
        // 3.
        androidx.viewpager.widget.ViewPager pages = TeacherNav.view(revise, R.id.pagelist);
        TeacherNav.swipe(pages, page);
        // A click toggles the tick, so calling this on an already ticked item takes the tick back.
        TeacherNav.withText(pages, indicator).performClick();
        TeacherNav.view(revise, R.id.btnsubmit).performClick();
        // Submitting opens an approver picker as a plain dialog; picking an approver and pressing
        // ok sends the revision.
        android.app.Dialog approver = ShadowDialog.getLatestDialog();
        TeacherNav.pick(approver.findViewById(R.id.spdropdown), "Ama Mensah");
        approver.findViewById(R.id.btnok).performClick();
    }

    /** The review's edit ticks an indicator for lesson 1; the scheme's lesson-note row becomes the revised plan's. */
    @Test
    public void dailySchemeIsRevisedFromItsReview() throws Exception {
        // Revises lesson 1 of a daily scheme and checks the stored row for the newly ticked
        // indicator.
        androidx.fragment.app.Fragment daily = openRevise("Daily Scheme Of Work", DailySchemeOfWorkReview.class, UpdateDailySchemeOfWork.class);
        TeacherNav.view(daily, R.id.imgnext).performClick();
        ((EditText) TeacherNav.view(daily, R.id.edtlesson)).setText("1");
        // Snapshot taken before submitting, so reviewableAgain can check that every older row was
        // removed.
        String before = ids();
        tickAndSubmit(daily, 1, "Compare and order whole numbers up to 10 000");
        // The ticked indicator is exemplar 2 in the served curriculum, so its row appearing marks
        // the revision as saved.
        TestApp.waitUntil(() -> TestApp.record("teacher/lesson_notes", "Indicator_Examplar_Identifier", 2) != null);
        assertEquals("1", TestApp.record("teacher/lesson_notes", "Indicator_Examplar_Identifier", 2).get("Lesson_Number").getAsString());
        reviewableAgain("Daily Scheme Of Work", DailySchemeOfWorkReview.class, before);
    }

    /** The revise screen sends the core competencies as ticked: the first indicator's taken back, the second indicator's ticked. */
    @Test
    public void dailySchemeIsRevisedWithTheTickedCoreCompetencies() throws Exception {
        // Unticks indicator 1 and one core competency, ticks another, then checks each row's
        // competency field.
        androidx.fragment.app.Fragment daily = openRevise("Daily Scheme Of Work", DailySchemeOfWorkReview.class, UpdateDailySchemeOfWork.class);
        TeacherNav.view(daily, R.id.imgnext).performClick();
        ((EditText) TeacherNav.view(daily, R.id.edtlesson)).setText("1");
        androidx.viewpager.widget.ViewPager pages = TeacherNav.view(daily, R.id.pagelist);
        TeacherNav.swipe(pages, 1);
        // Indicator 1 is ticked in the saved lesson 1, so this click takes it back.
        TeacherNav.withText(pages, "Compare and order whole numbers up to 10 000").performClick();
        TeacherNav.swipe(pages, 2);
        // This competency, ticked in the saved lesson, is taken back before a second one is ticked
        // by tickAndSubmit.
        TeacherNav.withText(pages, "Critical thinking and problem solving").performClick();
        tickAndSubmit(daily, 2, "Communication and collaboration");
        TestApp.waitUntil(() -> TestApp.record("teacher/lesson_notes", "Indicator_Examplar_Identifier", 2) != null);
        // The untaken indicator's row keeps no competency identifier; only indicator 2's row
        // carries the newly ticked one, 2.
        assertEquals("", TestApp.record("teacher/lesson_notes", "Indicator_Examplar_Identifier", 1).get("Core_Competency_Identifier").getAsString());
        assertEquals(2, TestApp.record("teacher/lesson_notes", "Indicator_Examplar_Identifier", 2).get("Core_Competency_Identifier").getAsInt());
    }

    /** On the revise screen, lesson 12 ticked before its number is typed: the 1 on the way loads the saved lesson 1, yet 12 keeps its own ticks. */
    @Test
    public void dailySchemeRevisedKeepsTicksMadeBeforeTypingALongerLessonNumber() throws Exception {
        // Ticks are made before any lesson number exists, then the number is typed as "1" and then
        // "12".
        androidx.fragment.app.Fragment daily = openRevise("Daily Scheme Of Work", DailySchemeOfWorkReview.class, UpdateDailySchemeOfWork.class);
        TeacherNav.view(daily, R.id.imgnext).performClick();
        androidx.viewpager.widget.ViewPager pages = TeacherNav.view(daily, R.id.pagelist);
        // Page 0 holds the content standard and page 1 the indicator; both are ticked first.
        TeacherNav.swipe(pages, 0);
        TeacherNav.withText(pages, TeacherNav.CONTENT).performClick();
        TeacherNav.swipe(pages, 1);
        TeacherNav.withText(pages, "Compare and order whole numbers up to 10 000").performClick();
        ((EditText) TeacherNav.view(daily, R.id.edtlesson)).setText("1");
        ((EditText) TeacherNav.view(daily, R.id.edtlesson)).setText("12");
        TeacherNav.view(daily, R.id.btnsubmit).performClick();
        // No "select an indicator" toast for lesson 12, so the ticks made before typing survived
        // the load of lesson 1.
        assertNotEquals("Select At Least One Indicator for Lesson 12", TestApp.toast());
        android.app.Dialog approver = ShadowDialog.getLatestDialog();
        TeacherNav.pick(approver.findViewById(R.id.spdropdown), "Ama Mensah");
        approver.findViewById(R.id.btnok).performClick();
        TestApp.waitUntil(() -> TestApp.record("teacher/lesson_notes", "Indicator_Examplar_Identifier", 2) != null);
        // The new indicator's row must belong to lesson 12, not to lesson 1 loaded on the way.
        assertEquals("12", TestApp.record("teacher/lesson_notes", "Indicator_Examplar_Identifier", 2).get("Lesson_Number").getAsString());
    }

    /** Revised again as it is, the plan whose lesson 1 has two rows of one content standard keeps a row per indicator. */
    @Test
    public void dailySchemeRevisedAgainKeepsOneRowPerIndicator() throws Exception {
        // Submits lesson 1 once, then opens the edit again and submits with no changes.
        androidx.fragment.app.Fragment daily = openRevise("Daily Scheme Of Work", DailySchemeOfWorkReview.class, UpdateDailySchemeOfWork.class);
        TeacherNav.view(daily, R.id.imgnext).performClick();
        ((EditText) TeacherNav.view(daily, R.id.edtlesson)).setText("1");
        tickAndSubmit(daily, 1, "Compare and order whole numbers up to 10 000");
        TestApp.waitUntil(() -> TestApp.record("teacher/lesson_notes", "Indicator_Examplar_Identifier", 2) != null);
        // Snapshot after the first revision; the second submit must replace these rows.
        String before = ids();
        SchemeOfWorkReview list = TestApp.awaitScreen(main, SchemeOfWorkReview.class);
        // The list is re-entered through openListed, which also checks the scheme is Pending
        // again.
        TeacherNav.view(openListed(list, "Daily Scheme Of Work", DailySchemeOfWorkReview.class), R.id.btnedit).performClick();
        TestApp.waitUntil(() -> TeacherNav.screen(main) instanceof UpdateDailySchemeOfWork);
        androidx.fragment.app.Fragment again = TeacherNav.screen(main);
        TeacherNav.view(again, R.id.imgnext).performClick();
        TeacherNav.view(again, R.id.btnsubmit).performClick();
        android.app.Dialog approver = ShadowDialog.getLatestDialog();
        TeacherNav.pick(approver.findViewById(R.id.spdropdown), "Ama Mensah");
        approver.findViewById(R.id.btnok).performClick();
        // Waits for any change to the stored identifiers, since an unchanged resubmit still
        // replaces rows.
        TestApp.waitUntil(() -> !before.equals(ids()));
        // Lesson 1 holds indicators 1 and 2, so exactly two rows must remain: one per indicator,
        // not one per content standard.
        assertEquals(2, TestApp.server.records("teacher/lesson_notes").size());
    }

    /** The review's edit ticks a second indicator for week 14; the scheme's lesson-note row becomes the revised plan's. */
    @Test
    public void weeklySchemeIsRevisedFromItsReview() throws Exception {
        // Week 14 is typed before ticking, so the second indicator is added to the saved week.
        androidx.fragment.app.Fragment weekly = openRevise("Weekly Scheme Of Work", WeeklySchemeOfWorkReview.class, UpdateWeeklySchemeOfWork.class);
        ((EditText) TeacherNav.view(weekly, R.id.edtweek)).setText("14");
        String before = ids();
        // Index 3 is the fourth page, where the weekly pager shows indicators.
        tickAndSubmit(weekly, 3, "Compare and order whole numbers up to 10 000");
        TestApp.waitUntil(() -> !before.equals(ids()));
        // Identifiers are stored as a JSON array; JsonElement.toString prints it compactly, so
        // both indicators give "[1,2]".
        assertEquals("[1,2]", TestApp.record("teacher/lesson_notes", "Classroom_Lesson_Week_Number", "14")
                .get("Indicator_Examplar_Identifiers").toString());
        reviewableAgain("Weekly Scheme Of Work", WeeklySchemeOfWorkReview.class, before);
    }

    /** On the revise screen, week 1 saved, then week 12 ticked before its number is typed: the 1 on the way loads week 1, yet 12 keeps its own ticks. */
    @Test
    public void weeklySchemeRevisedKeepsTicksMadeBeforeTypingALongerWeekNumber() throws Exception {
        // Saves week 1 with one indicator, then ticks a second set while typing 12, which passes
        // through 1.
        androidx.fragment.app.Fragment weekly = openRevise("Weekly Scheme Of Work", WeeklySchemeOfWorkReview.class, UpdateWeeklySchemeOfWork.class);
        androidx.viewpager.widget.ViewPager pages = TeacherNav.view(weekly, R.id.pagelist);
        for (String indicator : new String[]{TeacherNav.INDICATOR, "Compare and order whole numbers up to 10 000"}) {
            // Pages 0 to 3 take strand, sub-strand, content standard and indicator in that order.
            String[] ticks = {"Number", "Counting, Representation and Cardinality", TeacherNav.CONTENT, indicator};
            for (int page = 0; page < ticks.length; page++) {
                TeacherNav.swipe(pages, page);
                TeacherNav.withText(pages, ticks[page]).performClick();
            }
            ((EditText) TeacherNav.view(weekly, R.id.edtweek)).setText("1");
            // On the first pass only, btnnext saves week 1; the second pass's "1" then loads that
            // saved week.
            if (indicator.equals(TeacherNav.INDICATOR)) TeacherNav.view(weekly, R.id.btnnext).performClick();
        }
        ((EditText) TeacherNav.view(weekly, R.id.edtweek)).setText("12");
        TeacherNav.view(weekly, R.id.btnsubmit).performClick();
        // No validation toast for week 12, so its ticks were kept even though week 1 loaded on the
        // way.
        assertNotEquals("Select At Least One Indicator for Week 12", TestApp.toast());
        android.app.Dialog approver = ShadowDialog.getLatestDialog();
        TeacherNav.pick(approver.findViewById(R.id.spdropdown), "Ama Mensah");
        approver.findViewById(R.id.btnok).performClick();
        TestApp.waitUntil(() -> TestApp.record("teacher/lesson_notes", "Classroom_Lesson_Week_Number", "12") != null);
        // Week 12 holds only the second pass's indicator, 2, and not week 1's.
        assertEquals("[2]", TestApp.record("teacher/lesson_notes", "Classroom_Lesson_Week_Number", "12")
                .get("Indicator_Examplar_Identifiers").toString());
    }

    /**
     * The review's edit shows week 3 of term 2 ticked, so the same steps take it back; it then adds week 4. The
     * scheme's lesson-note rows become the revised plan's.
     */
    @Test
    public void yearlySchemeIsRevisedFromItsReview() throws Exception {
        // Removes week 3 of term 2, adds week 4 through the create mode, then sends the plan for
        // approval.
        androidx.fragment.app.Fragment yearly = openRevise("Yearly Scheme Of Work", YearlySchemeOfWorkReview.class, UpdateYearlySchemeOfWork.class);
        String before = ids();
        // Run on a week already ticked, the helper's clicks take that week back.
        TeacherNav.yearlyWeek3OfTerm2(yearly);
        // Create mode shows the week field and the edit list where a sub-strand can be ticked.
        TeacherNav.view(yearly, R.id.rbcreate).performClick();
        ((EditText) TeacherNav.view(yearly, R.id.edtweek)).setText("4");
        TeacherNav.withText(TeacherNav.view(yearly, R.id.llayoutedit), "Counting, Representation and Cardinality").performClick();
        // This submit only adds week 4 to the plan; nothing is sent yet.
        TeacherNav.view(yearly, R.id.btnsubmit).performClick();
        // Review mode holds the approver spinner; its submit is the one that sends the revision.
        TeacherNav.view(yearly, R.id.rbreview).performClick();
        TeacherNav.pick(TeacherNav.view(yearly, R.id.spauthorisedsignature), "Ama Mensah");
        TeacherNav.view(yearly, R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> !before.equals(ids()));
        // Week 3 is gone, and week 4 is stored under term 2 as Pending.
        assertNull(TestApp.record("teacher/lesson_notes", "Classroom_Lesson_Week_Number", "3"));
        assertEquals("2", TestApp.record("teacher/lesson_notes", "Classroom_Lesson_Week_Number", "4").get("Term_Number").getAsString());
        assertEquals("Pending", TestApp.record("teacher/lesson_notes", "Classroom_Lesson_Week_Number", "4").get("Lesson_Note_Status").getAsString());
        // The yearly scheme must come back as one Pending row built from the new rows only.
        reviewableAgain("Yearly Scheme Of Work", YearlySchemeOfWorkReview.class, before);
    }
}
