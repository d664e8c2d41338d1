/*
 * Tests of the student award screens, using StudentTestBase's hub, view, tap and str helpers.
 * recordAward fills the Student award screen, picks a classroom and an award for the first row
 * through list dialogs, and submits, leaving one record on the test server. The review tests list
 * that record and update it from its review row. Two more tests check that a ticked but
 * unsubmitted award stays out of another row's dialog. They also check that the review screen's
 * student field follows its classroom.
 */
package com.telvavan.infoviewsims.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.student.UpdateStudentAward;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Record awards, review awards, update an award (review › row › Update). */
public class StudentAwardTest extends StudentTestBase {

    /** Ticks the first row of the latest list dialog and presses its Submit. */
    private static void tickFirstInDialog() {
        // Relies on the dialog just opened being the newest; it ticks the first checkbox in
        // llstudent and presses that dialog's Submit.
        Dialog d = ShadowDialog.getLatestDialog();
        ((LinearLayout) d.findViewById(R.id.llstudent)).getChildAt(0).findViewById(R.id.checkbox).performClick();
        d.findViewById(R.id.btnsubmit).performClick();
    }

    /** Student award: a term 1 award, the first listed, for the first pupil of the first row's classroom. */
    private void recordAward() throws Exception {
        Fragment f = hub(R.id.btnstudentaward);
        ((AutoCompleteTextView) view(f, R.id.spschoolterm)).setText("Term 1");
        ((EditText) view(f, R.id.etawarddate)).setText("12/12/2026");
        // The first Submit, with no student chosen yet, is refused with the select_onestudent
        // toast.
        view(f, R.id.btnsubmit).performClick();
        assertEquals(str(R.string.select_onestudent), TestApp.toast());
        LinearLayout rows = view(f, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        // Row 0's classroom dialog is answered first, then its award dialog, each with its first
        // entry.
        rows.getChildAt(0).findViewById(R.id.btnclass).performClick();
        tickFirstInDialog();
        rows.getChildAt(0).findViewById(R.id.btnaward).performClick();
        tickFirstInDialog();
        view(f, R.id.btnsubmit).performClick();
        // Exactly one award record means the single Submit produced one write.
        TestApp.waitUntil(() -> TestApp.server.records("student/student_awards").size() == 1);
    }

    @Test
    public void awardIsRecordedForTheChosenStudent() throws Exception {
        recordAward();
        JsonObject a = TestApp.server.records("student/student_awards").get(0).getAsJsonObject();
        // School_Award_Identifier is read as the string "1" and School_Term_Identifier as the
        // number 1, matching how each value is checked.
        assertEquals("1", a.get("School_Award_Identifier").getAsString());
        assertEquals(1, a.get("School_Term_Identifier").getAsInt());
        // 12/12/2026 typed day first must arrive as 2026-12-12. Only the first ten characters are
        // compared, so any time part is ignored.
        assertEquals("2026-12-12", a.get("Award_Date").getAsString().substring(0, 10));
    }

    /** An award ticked in one row's dialog that is closed without Submit is not ticked in another row's dialog. */
    @Test
    public void awardTickedButNotSubmittedStaysOutOfAnotherRow() throws Exception {
        Fragment f = hub(R.id.btnstudentaward);
        LinearLayout rows = view(f, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        // Lets pending work finish after the rows appear and before the award dialogs are opened.
        TestApp.settle();
        rows.getChildAt(0).findViewById(R.id.btnaward).performClick();
        Dialog first = ShadowDialog.getLatestDialog();
        ((LinearLayout) first.findViewById(R.id.llstudent)).getChildAt(0).findViewById(R.id.checkbox).performClick();
        // cancel closes the dialog without Submit, so the tick must not carry over.
        first.cancel();
        rows.getChildAt(1).findViewById(R.id.btnaward).performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        assertFalse(((CheckBox) ((LinearLayout) second.findViewById(R.id.llstudent)).getChildAt(0).findViewById(R.id.checkbox)).isChecked());
    }

    /** Review student award › term › Submit: the listed awards (the one recordAward made). */
    private LinearLayout review(Fragment f) throws Exception {
        ((AutoCompleteTextView) view(f, R.id.spschoolterm)).setText("Term 1");
        view(f, R.id.btnsubmit).performClick();
        LinearLayout rows = view(f, R.id.llayout);
        // Exactly one row: the award recordAward made.
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        return rows;
    }

    @Test
    public void reviewListsTheTermsAwards() throws Exception {
        recordAward();
        Fragment f = hub(R.id.btnreviewstudentaward);
        LinearLayout rows = review(f);
        assertEquals("Best Reader", ((TextView) rows.getChildAt(0).findViewById(R.id.tvawards)).getText().toString());
        assertEquals("Basic 4", ((TextView) rows.getChildAt(0).findViewById(R.id.tvclassroom)).getText().toString());
    }

    @Test
    public void awardIsUpdatedFromItsReviewRow() throws Exception {
        recordAward();
        Fragment f = hub(R.id.btnreviewstudentaward);
        review(f).getChildAt(0).performClick();
        // Two waits: first for the fragment tagged "dialog", then for its view, before its Update
        // button can be found.
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("dialog");
        TestApp.waitUntil(() -> dialog.getView() != null);
        // tap presses Update and returns the next screen, checked here to be UpdateStudentAward.
        Fragment u = tap(dialog.getView().findViewById(R.id.btnupdate), f);
        assertEquals(UpdateStudentAward.class, u.getClass());
        Spinner award = view(u, R.id.spnaward);
        // The update screen loads its awards and preselects the recorded one at position 1, so the
        // test waits for that before editing.
        TestApp.waitUntil(() -> award.getSelectedItemPosition() == 1);
        ((EditText) view(u, R.id.etdesc)).setText("Outstanding reader");
        view(u, R.id.btnupdate).performClick();
        // Waits until the latest award record carries the new comment.
        TestApp.waitUntil(() -> "Outstanding reader".equals(TestApp.last("student/student_awards").get("Award_Comment").getAsString()));
    }

    /** Review student award: a student of one classroom, then a classroom with fewer students offers its own. */
    @Test
    public void reviewAfterChangingClassroomOffersItsStudents() throws Exception {
        Fragment f = hub(R.id.btnreviewstudentaward);
        StudentReportsTest.pick(view(f, R.id.spclassroom), "Basic 4");
        StudentReportsTest.pick(view(f, R.id.spstudent), "Kwame Boateng");
        StudentReportsTest.pick(view(f, R.id.spclassroom), "Basic 5");
        // Changing the classroom clears the chosen student, so a student from Basic 4 is not kept
        // for Basic 5.
        assertEquals("", ((AutoCompleteTextView) view(f, R.id.spstudent)).getText().toString());
        // The student dropdown now offers Basic 5's own pupil.
        TestApp.pick(f.getView(), R.id.spstudent, R.id.imgstudent, "Yaw Boateng");
    }
}
