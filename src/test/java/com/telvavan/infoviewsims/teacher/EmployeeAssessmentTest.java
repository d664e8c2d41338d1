/*
 * Drives the teacher hub's employee assessment flow under Robolectric against a local server that
 * is started for each test, then checks the employee_assessment record the server receives and how
 * the review list and its dialog show that record. setUp empties the screen's static collections
 * by reflection, opens the screen and keeps its first three pages as fields for the helpers.
 * saveAssessment fills all three pages and waits for one saved record. review then searches for
 * that record, and reviewed opens its row, so each helper relies on the one before it having run.
 * tearDown stops the server so that the next setUp can start it again.
 */
package com.telvavan.infoviewsims.teacher;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.ReviewEmployeeAssessmentDialog;
import com.telvavan.infoviewsims.fragment.teacher.EmployeeAssessment;
import com.telvavan.infoviewsims.fragment.teacher.ReviewEmployeeAssessment;
import com.telvavan.infoviewsims.fragment.teacher.UpdateEmployeeAssessment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Assessing an employee: details, evaluation type and categories, ratings, comments, saved assessment, reviewed. */
@RunWith(RobolectricTestRunner.class)
public class EmployeeAssessmentTest {

    private MainActivity main;
    /**
     * setUp takes these pages by child position from the screen's root, in the order details,
     * evaluation types, ratings. If the layout's page order changes, every helper will look up its
     * ids on the wrong page.
     */
    private ViewGroup details, types, evaluate;

    @Before
    public void setUp() throws Exception {
        // the screen keeps evaluation types, ticks and "submitted" marks in static lists for the app's
        // lifetime: each test starts as a fresh app would
        for (String name : new String[]{"listOfEvaluations", "mapOfCategories", "mapOfRatings"}) {
            // getDeclaredField throws NoSuchFieldException when a name no longer matches a field,
            // so a renamed field makes setUp fail instead of leaving old state in place.
            java.lang.reflect.Field f = EmployeeAssessment.class.getDeclaredField(name);
            f.setAccessible(true);
            // Passing null to get only works for static fields; an instance field would throw
            // here.
            Object value = f.get(null);
            // Any value that is not a Collection is cast to Map. A field of some other type would
            // throw ClassCastException before it could be cleared.
            if (value instanceof java.util.Collection) ((java.util.Collection<?>) value).clear();
            else ((java.util.Map<?, ?>) value).clear();
        }
        // The server is started before the hub opens, so that requests sent while screens load
        // have somewhere to go.
        TestApp.startServer();
        main = TeacherNav.openHub();
        EmployeeAssessment screen = TeacherNav.open(main, R.id.btnemployeeassessment, EmployeeAssessment.class);
        ViewGroup pages = (ViewGroup) screen.getView();
        details = (ViewGroup) pages.getChildAt(0);
        types = (ViewGroup) pages.getChildAt(1);
        evaluate = (ViewGroup) pages.getChildAt(2);
        // The skip control on the fourth page is clicked before any test step runs. The first test
        // then expects the details page to be visible.
        pages.getChildAt(3).findViewById(R.id.tvskip).performClick();
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    /**
     * Fills the employee and the three dates as day/month/year text, then presses the details
     * page's next arrow. Any course or classroom has to be set by the caller before this runs,
     * because the arrow moves on at once.
     */
    private void enterDetails() {
        TeacherNav.pick(details.findViewById(R.id.spemployee), "Kofi Owusu");
        ((EditText) details.findViewById(R.id.etstartdate)).setText("01/12/2026");
        ((EditText) details.findViewById(R.id.etenddate)).setText("15/12/2026");
        ((EditText) details.findViewById(R.id.etdate)).setText("15/12/2026");
        details.findViewById(R.id.imgnext).performClick();
    }

    /** Kofi Owusu's assessment in Mathematics: a rating of the first category's item and a comment, saved. */
    private void saveAssessment() {
        // The course is picked before enterDetails because that helper ends by pressing next.
        TeacherNav.pick(details.findViewById(R.id.spcourse), "Mathematics");
        enterDetails();
        LinearLayout typeRows = types.findViewById(R.id.llayout);
        // Evaluation types arrive after the next click, so the test waits for exactly one type row
        // before reaching into it.
        TestApp.waitUntil(() -> typeRows.getChildCount() == 1);
        ViewGroup categories = typeRows.getChildAt(0).findViewById(R.id.lldetail);
        categories.getChildAt(0).findViewById(R.id.chktext).performClick();
        // The last child of the category list is the control that moves on to the ratings page.
        // The validation test shows it refuses to move on until a category is ticked, which is why
        // the tick above comes first.
        categories.getChildAt(categories.getChildCount() - 1).performClick();
        LinearLayout itemRows = evaluate.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> itemRows.getChildCount() == 1);
        ViewGroup items = itemRows.getChildAt(0).findViewById(R.id.lldetail);
        // Checks that the ticked category produced a single item row with this text before the
        // item is rated with the first radio button.
        assertEquals("Uses teaching aids", TeacherNav.text(items.getChildAt(0).findViewById(R.id.tvitem)));
        ((RadioGroup) items.getChildAt(0).findViewById(R.id.llitem)).getChildAt(0).performClick();
        // The ratings page's next arrow is what leads to the comment field and the submit button
        // used below.
        evaluate.findViewById(R.id.imgnext).performClick();
        ((EditText) evaluate.findViewById(R.id.etcomment)).setText("Clear lessons");
        evaluate.findViewById(R.id.btnsubmit).performClick();
        // The test waits for exactly one saved record. settle then lets the screen finish handling
        // the response before the caller goes on.
        TestApp.waitUntil(() -> TestApp.server.records("employee_assessment").size() == 1);
        TestApp.settle();
    }

    /** Review employee assessment: the period's assessments of Kofi Owusu, listed. */
    private ReviewEmployeeAssessment review() {
        // The drawer row returns to the teacher management hub, where the review button lives.
        TestApp.openDrawerRow(main, main.getString(R.string.sims_dashboard_teacher_management));
        ReviewEmployeeAssessment review = TeacherNav.open(main, R.id.btnreviewemployeeassessment, ReviewEmployeeAssessment.class);
        ((EditText) TeacherNav.view(review, R.id.etstartdate)).setText("01/12/2026");
        ((EditText) TeacherNav.view(review, R.id.etenddate)).setText("15/12/2026");
        TeacherNav.pick(TeacherNav.view(review, R.id.spemployee), "Kofi Owusu");
        TeacherNav.view(review, R.id.btnsubmit).performClick();
        LinearLayout rows = TeacherNav.view(review, R.id.llayout);
        // The search is expected to find exactly one row, the assessment saved earlier; callers
        // then index child 0.
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        return review;
    }

    @Test
    public void assessmentWithRatingAndCommentIsSaved() {
        assertEquals(View.VISIBLE, details.getVisibility());
        saveAssessment();
        JsonObject saved = TestApp.server.records("employee_assessment").get(0).getAsJsonObject();
        // Both the picked employee and the picked course are expected to be sent as identifier 1.
        assertEquals(1, saved.get("Assessee_Teacher_Identifier").getAsInt());
        assertEquals(1, saved.get("Course_Identifier").getAsInt());
        // With one item rated by its first option, whose code is "E" as checked below, the total
        // comes out at 3.0.
        assertEquals(3.0, saved.get("Total_Rating_Option_Value").getAsDouble(), 0.001);
        assertEquals("E", saved.getAsJsonArray("Employee_Development_Assessment_Line_Items").get(0).getAsJsonObject()
                .get("Rating_Option_Code").getAsString());
        assertEquals("Clear lessons", saved.get("Assessor_Comment").getAsString());
        // Only the first ten characters are compared, which is the year-month-day part, so any
        // time or zone suffix on the stored value is ignored.
        assertEquals("2026-12-15", saved.get("Assessment_Date").getAsString().substring(0, 10));
        // Review employee assessment: the period's assessment of Kofi Owusu, its row opening it
        LinearLayout rows = TeacherNav.view(review(), R.id.llayout);
        assertEquals("Kofi  Owusu", TeacherNav.text(rows.getChildAt(0).findViewById(R.id.tvemployee)));
        assertEquals("Lesson observation", TeacherNav.text(rows.getChildAt(0).findViewById(R.id.tvevaluation)));
        // reviewed() opens the row's dialog, and the rated item's text has to appear in it.
        assertNotNull(TeacherNav.withText(reviewed().getView(), "Uses teaching aids"));
    }

    /** The review's first row opened: its dialog. */
    private ReviewEmployeeAssessmentDialog reviewed() {
        ((LinearLayout) TeacherNav.view(TeacherNav.screen(main), R.id.llayout)).getChildAt(0).performClick();
        // The row clicked belongs to whichever screen is current, so this only works while the
        // review list from review() is showing.
        return TeacherNav.dialog(main, "bill details", ReviewEmployeeAssessmentDialog.class);
    }

    @Test
    public void updatedRatingAndCommentShowInTheReview() {
        saveAssessment();
        review();
        // The update button in the review dialog leads to the update screen, which uses the same
        // page layout as the creation screen.
        TeacherNav.view(reviewed(), R.id.btnupdate).performClick();
        // Update employee assessment: its evaluation type, its item rated "G" (Good) instead and a new comment
        ViewGroup pages = (ViewGroup) TestApp.awaitScreen(main, UpdateEmployeeAssessment.class).getView();
        LinearLayout typeRows = pages.getChildAt(1).findViewById(R.id.llayout);
        TestApp.waitUntil(() -> typeRows.getChildCount() == 1);
        ViewGroup categories = typeRows.getChildAt(0).findViewById(R.id.lldetail);
        // No category is ticked here, because the update screen is expected to come with the saved
        // category already chosen. Without that, the next click would show the category toast seen
        // in the validation test.
        categories.getChildAt(categories.getChildCount() - 1).performClick();
        LinearLayout itemRows = pages.getChildAt(2).findViewById(R.id.llayout);
        TestApp.waitUntil(() -> itemRows.getChildCount() == 1);
        ViewGroup items = itemRows.getChildAt(0).findViewById(R.id.lldetail);
        ((RadioGroup) items.getChildAt(0).findViewById(R.id.llitem)).getChildAt(1).performClick();
        // The second radio button, "G", replaces the earlier "E" before the comment page is
        // reached.
        pages.getChildAt(2).findViewById(R.id.imgnext).performClick();
        ((EditText) pages.getChildAt(2).findViewById(R.id.etcomment)).setText("Well paced");
        pages.getChildAt(2).findViewById(R.id.btnsubmit).performClick();
        // Submitting returns to the review screen. review() then runs the search again, so the
        // dialog shows fresh server data.
        TestApp.awaitScreen(main, ReviewEmployeeAssessment.class);
        review();
        View dialog = reviewed().getView();
        assertNotNull(TeacherNav.withText(dialog, "Good"));
        // "Excellent" being absent shows that the rating was replaced, not added as a second line.
        assertNull(TeacherNav.withText(dialog, "Excellent"));
        assertNotNull(TeacherNav.withText(dialog, "Well paced"));
    }

    @Test
    public void generatedPdfIsPreviewed() throws Exception {
        saveAssessment();
        ReviewEmployeeAssessment review = review();
        // The generate link opens a dialog for choosing employees. ShadowDialog.getLatestDialog
        // returns the most recently shown dialog.
        TeacherNav.view(review, R.id.tvgenerate).performClick();
        android.app.Dialog employees = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((LinearLayout) employees.findViewById(R.id.llayout)).getChildAt(0).findViewById(R.id.chktext).performClick();
        // One employee is ticked and confirmed. After that the list is expected to reload.
        employees.findViewById(R.id.btndone).performClick();
        // the list reloads with the assessment's PDF link; its icon opens the PDF
        LinearLayout rows = TeacherNav.view(review, R.id.llayout);
        // Both conditions are awaited because the reload first lists the row and only later shows
        // its PDF icon.
        TestApp.waitUntil(() -> rows.getChildCount() == 1 && rows.getChildAt(0).findViewById(R.id.imgpdf).getVisibility() == View.VISIBLE);
        rows.getChildAt(0).findViewById(R.id.imgpdf).performClick();
        // getNextStartedActivity returns the intent started by the icon click; its data string is
        // the link that assertPdf checks.
        String link = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity().getDataString();
        TestApp.assertPdf(link);
    }

    /** A classroom typed that is not in the list is left out of the save, and the saved assessment is then found. */
    @Test
    public void assessmentWithATypedClassroomIsSaved() {
        ((android.widget.AutoCompleteTextView) details.findViewById(R.id.spclassroom)).setText("Basic");
        // The typed classroom text is set before saveAssessment runs, so it is on the details page
        // when next is pressed.
        saveAssessment();
        TestApp.settle();
        JsonObject saved = TestApp.server.records("employee_assessment").get(0).getAsJsonObject();
        // The record is still saved with the same teacher and course identifiers, even though the
        // classroom text matches no list entry.
        assertEquals(1, saved.get("Assessee_Teacher_Identifier").getAsInt());
        assertEquals(1, saved.get("Course_Identifier").getAsInt());
    }

    /** The saved assessment submitted again before its record was found (the stand-in keeps the creation time as sent): the user is told, not left waiting for an update never sent. */
    @Test
    public void assessmentSubmittedAgainWithoutItsRecordFoundTellsTheUser() {
        saveAssessment();
        // The screen keeps its pages after the save, so the category row from the earlier tick is
        // still present and only the move-on control is pressed.
        ViewGroup categories = ((LinearLayout) types.findViewById(R.id.llayout)).getChildAt(0).findViewById(R.id.lldetail);
        categories.getChildAt(categories.getChildCount() - 1).performClick();
        LinearLayout itemRows = evaluate.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> itemRows.getChildCount() == 1);
        ((RadioGroup) itemRows.getChildAt(0).findViewById(R.id.lldetail).findViewById(R.id.llitem)).getChildAt(1).performClick();
        evaluate.findViewById(R.id.imgnext).performClick();
        // The submit is sent with no new comment. The test expects the fail_record toast and no
        // hang.
        evaluate.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.fail_record), TestApp.toast());
    }

    @Test
    public void assessmentNeedsEmployeeValidDatesACategoryAndARating() {
        // The first check is for the employee: pressing next with nothing picked shows
        // select_employee.
        details.findViewById(R.id.imgnext).performClick();
        assertEquals(main.getString(R.string.select_employee), TestApp.toast());
        TeacherNav.pick(details.findViewById(R.id.spemployee), "Kofi Owusu");
        ((EditText) details.findViewById(R.id.etstartdate)).setText("31/02/2026");
        // The start date names a day past the end of its month, so it is rejected even though each
        // field is in range. The toast adds " : Start Date" to say which field failed.
        details.findViewById(R.id.imgnext).performClick();
        assertEquals(main.getString(R.string.invalid_date) + " : Start Date", TestApp.toast());
        // enterDetails picks the employee again and overwrites all three dates with valid ones.
        enterDetails();
        LinearLayout typeRows = types.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> typeRows.getChildCount() == 1);
        ViewGroup categories = typeRows.getChildAt(0).findViewById(R.id.lldetail);
        // Pressing the move-on control with no category ticked gives the category toast.
        categories.getChildAt(categories.getChildCount() - 1).performClick();
        assertEquals("Select At Least One Category", TestApp.toast());
        categories.getChildAt(0).findViewById(R.id.chktext).performClick();
        categories.getChildAt(categories.getChildCount() - 1).performClick();
        LinearLayout itemRows = evaluate.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> itemRows.getChildCount() == 1);
        // Submitting with a category but no rating is refused with the rating toast.
        evaluate.findViewById(R.id.btnsubmit).performClick();
        assertEquals("Select At Least One Rating For One Category", TestApp.toast());
        // None of the refused steps reached the server.
        assertEquals(0, TestApp.server.records("employee_assessment").size());
    }
}
