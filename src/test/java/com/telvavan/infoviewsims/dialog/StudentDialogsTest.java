/*
 * Drives five student screens to the dialogs they open and checks what each dialog shows or hands
 * back. Two enrolment tests search for a guardian, directly or through a sibling, and check the
 * guardian fields the choice fills. Three others post one record to the test server, list it, tap
 * its only row with tapOnlyRow and read the dialog's labelled lines through Dialogs.lines. The
 * forecaster test posts nothing and reads the subject row the server already lists.
 */
package com.telvavan.infoviewsims.dialog;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.student.StudentTestBase;

import org.junit.Test;

/** Dialogs of the student screens. */
public class StudentDialogsTest extends StudentTestBase {

    /** Enroll student › select guardian → ParentSearchDialogFragment: the searched guardian comes back into the guardian fields. */
    @Test
    public void chosenGuardianFillsTheEnrolmentForm() {
        Fragment f = hub(R.id.btnenrollstudent);
        view(f, R.id.btnselectparent).performClick();
        // Dialogs.shown takes the dialog's tag and expected class and returns its view, which
        // holds the search field and the result rows.
        View d = Dialogs.shown(main, "changeparentsearchdialog", ParentSearchDialogFragment.class);
        LinearLayout rows = d.findViewById(R.id.llayout);
        // Waits for the dialog's first list load, so the searches below start from a loaded list.
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        ((EditText) d.findViewById(R.id.etsearch)).setText("nobody");
        d.findViewById(R.id.imgsearch).performClick();
        // Counts are asserted right after the search tap with no wait, so the search must redraw
        // the list before performClick returns; the unmatched term leaves it empty and the
        // matching term leaves one row.
        assertEquals(0, rows.getChildCount());
        ((EditText) d.findViewById(R.id.etsearch)).setText("efua");
        d.findViewById(R.id.imgsearch).performClick();
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).performClick();
        // Choosing the row fills the guardian's first name, last name and first email on the
        // enrolment form.
        TestApp.waitUntil(() -> "Efua".contentEquals(((TextView) view(f, R.id.etgfname)).getText()));
        assertEquals("Boateng", TestApp.text(f.getView(), R.id.etglname));
        assertEquals("efua.boateng@mail.example", TestApp.text(f.getView(), R.id.etgemail1));
    }

    /** Enroll student › select sibling → ParentSearchByStudent: a sibling's guardian comes back into the guardian fields. */
    @Test
    public void siblingsGuardianFillsTheEnrolmentForm() {
        Fragment f = hub(R.id.btnenrollstudent);
        view(f, R.id.btnselectsibling).performClick();
        View d = Dialogs.shown(main, "parentsearchbystudent", ParentSearchByStudent.class);
        LinearLayout rows = d.findViewById(R.id.llayout);
        ((EditText) d.findViewById(R.id.etsearch)).setText("kwame");
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        // Tapping the student swaps the list for that student's guardians, so the wait checks the
        // row's name as well as the count, which is one both before and after the swap.
        TestApp.waitUntil(() -> rows.getChildCount() == 1
                && "Efua Boateng".contentEquals(((TextView) rows.getChildAt(0).findViewById(R.id.tvname)).getText()));
        rows.getChildAt(0).performClick();
        TestApp.waitUntil(() -> "Efua".contentEquals(((TextView) view(f, R.id.etgfname)).getText()));
        assertEquals("Boateng", TestApp.text(f.getView(), R.id.etglname));
    }

    /** Review student award (term) row → ReviewStudentAwardDialog: the award, its student, date-giver and comment. */
    @Test
    public void awardRowShowsTheAward() throws Exception {
        TestApp.post("student/student_awards", "{\"Student_Award_Identifier\":81,\"School_Identifier\":1,\"School_Term_Identifier\":1,"
                + "\"Student_Identifier\":1,\"School_Award_Identifier\":4,\"Award_Date\":\"2026-10-02T00:00:00.000Z\","
                + "\"Terminal_Report_Indicator\":\"1\",\"Award_Comment\":\"Top of the class\",\"Awarded_by\":\"Ama Mensah\","
                + "\"Created_By\":\"Ama Mensah\",\"Updated_By\":\"\",\"First_Name\":\"Kwame\",\"Last_Name\":\"Boateng\","
                + "\"Classroom_Name\":\"Basic 4\",\"School_Award\":{\"Award_Name\":\"Best Reader\","
                + "\"Award_Description\":\"Reading prize\",\"Grade_level\":\"4\"}}");
        Fragment f = hub(R.id.btnreviewstudentaward);
        android.widget.AutoCompleteTextView term = view(f, R.id.spschoolterm);
        // Waits for the term list to have entries before the term text is set and the awards are
        // requested.
        TestApp.waitUntil(() -> term.getAdapter() != null && term.getAdapter().getCount() > 0);
        term.setText("Term 1");
        view(f, R.id.btnsubmit).performClick();
        tapOnlyRow(f, R.id.llayout);
        java.util.Map<String, String> shown = Dialogs.lines(main, "dialog");
        // The title comes from the nested School_Award's Award_Name, and On Final Report reads Yes
        // for a Terminal_Report_Indicator of 1.
        assertEquals("Best Reader", shown.get("title"));
        assertEquals("Kwame Boateng", shown.get("Student"));
        assertEquals("Basic 4", shown.get("Classroom"));
        assertEquals("Top of the class", shown.get("Comment"));
        assertEquals("Yes", shown.get("On Final Report"));
    }

    /** Student dashboard › Review behaviour › dates › a record → BehaviorReviewDialogFragment: the record's behaviour, date, points, details and action. */
    @Test
    public void behaviourRowShowsTheRecord() throws Exception {
        TestApp.post("behavior_discipline", "{\"Behavior_Discipline_Identifier\":72,\"Student_Identifier\":1,\"Behavior_Type\":\"Negative\","
                + "\"Behavior_Datetime\":\"2026-09-11T00:00:00.000Z\",\"Bahavior_Details\":\"Late\",\"Disciplinary_Action\":\"Warning\","
                + "\"Disciplinary_Datetime\":\"2026-09-12T00:00:00.000Z\",\"Behavior_Point\":\"-1\"}");
        Fragment f = fromDashboard("Kwame", R.id.btnreviewbehavior);
        ((EditText) view(f, R.id.startDate_EditText_BehaviorDetailFragment)).setText("01/09/2026");
        ((EditText) view(f, R.id.endDate_EditText_BehaviorDetailFragment)).setText("30/09/2026");
        view(f, R.id.submit_Button_BehaviorDetailFragment).performClick();
        tapOnlyRow(f, R.id.behavior_ListView_BehaviorDetailFragment);
        // Dates from the record's timestamps are expected as day/month/year, and the points string
        // passes through unchanged.
        java.util.Map<String, String> shown = Dialogs.lines(main, "dialog");
        assertEquals("Negative", shown.get("Behaviour"));
        assertEquals("11/09/2026", shown.get("Date"));
        assertEquals("-1", shown.get("Points"));
        assertEquals("Late", shown.get("Details"));
        assertEquals("Warning", shown.get("Disciplinary action"));
        assertEquals("12/09/2026", shown.get("Action date"));
    }

    /** Student dashboard › BECE forecaster › a subject row → Parent_advisor_detail: the prediction and the averages it came from. */
    @Test
    public void beceSubjectRowShowsItsPredictionDetails() throws Exception {
        Fragment f = fromDashboard("Kwame", R.id.btnstudentbeceforcaster);
        tapOnlyRow(f, R.id.linPAMain);
        // This detail is read from the latest dialog Robolectric recorded rather than from a
        // fragment tag.
        java.util.Map<String, String> shown = Dialogs.lines(org.robolectric.shadows.ShadowDialog.getLatestDialog());
        assertEquals("Mathematics", shown.get("Subject"));
        assertEquals("68", shown.get("Predicted score"));
        assertEquals("5", shown.get("Predicted grade"));
        assertEquals("65", shown.get("JHS 1 average"));
        assertEquals("-", shown.get("JHS 3 average"));
        assertEquals("68", shown.get("Mock average"));
    }

    /** Student transcript status › Basic 4 › a GES transcript row → StudentTranscriptStatusDialog: the transcript's status lines (its Update is StudentTranscriptTest's). */
    @Test
    public void transcriptRowShowsItsStatus() throws Exception {
        TestApp.post("student/transcript", "{\"Student_Transcript_Identifier\":81,\"Student_Identifier\":1,\"Classroom_Identifier\":1,\"School_Identifier\":1,"
                + "\"Transcript_Format_Type\":\"GES\",\"Transcript_Category\":\"Official\",\"Academic_Head_Name\":\"Ama Mensah\","
                + "\"Academic_Head_Comments\":\"Diligent\",\"S3_URLFile_Location\":\"\",\"Created_Datetime\":\"2026-10-05T00:00:00.000Z\"}");
        Fragment f = hub(R.id.btnstudenttranscriptstatus);
        android.widget.AutoCompleteTextView classroom = view(f, R.id.spclassroom);
        // setText with false skips the dropdown filter and fires no item click, so the listener is
        // called by hand for position 0 to load that classroom's transcripts.
        classroom.setText("Basic 4", false);
        classroom.getOnItemClickListener().onItemClick(null, null, 0, 0);
        tapOnlyRow(f, R.id.llayout);
        java.util.Map<String, String> shown = Dialogs.lines(main, "dialog1");
        assertEquals("Kwame  Boateng", shown.get("title"));
        assertEquals("Basic 4", shown.get("Classroom"));
        assertEquals("GES", shown.get("Transcript Format"));
        assertEquals("Official", shown.get("Category"));
        assertEquals("Ama Mensah", shown.get("Academic Head"));
        assertEquals("Diligent", shown.get("Comments"));
        // Created On shows Created_Datetime as day/month/year.
        assertEquals("05/10/2026", shown.get("Created On"));
    }

    /** Waits until the screen's list shows its one row, and taps it. */
    private void tapOnlyRow(Fragment f, int listId) {
        LinearLayout rows = view(f, listId);
        // Requires exactly one row; a list that stays empty or grows past one keeps the wait from
        // passing.
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
    }
}
