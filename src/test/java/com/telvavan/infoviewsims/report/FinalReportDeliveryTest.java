/*
 * Covers two screens that deliver final reports. Send Final Report lists classrooms, each with a
 * student picker, plus a select-all box, and posts the chosen student ids with a Locked status.
 * Final Report Status lists a classroom's reports for a term, locks them after a confirmation and
 * generates links. statusRows posts one report and opens the status list showing it, while the
 * remaining tests check the toasts shown when a student or classroom is missing.
 */
package com.telvavan.infoviewsims.report;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.report.finalreport.FinalReportStatus;
import com.telvavan.infoviewsims.fragment.report.finalreport.SendFinalReportFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Getting final reports out: send links, status and lock. */
@RunWith(RobolectricTestRunner.class)
public class FinalReportDeliveryTest extends ReportTestBase {

    @Test
    public void sendPostsStudentsPickedInTheDialog() {
        assertTrue(frm(R.id.btnsendfinalreport) instanceof SendFinalReportFragment);
        LinearLayout rows = (LinearLayout) view(R.id.llreport);
        // Two classroom rows; row 1 is the one whose picker holds a single student.
        assertEquals(2, rows.getChildCount());
        // The term is chosen by spinner position 1; the other send tests do the same before
        // submitting.
        select(R.id.spschoolterm, 1);
        // Basic 5 › student picker › tick its one student › Done
        rows.getChildAt(1).findViewById(R.id.btnitems).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        // The picker is found by its fragment tag and used only once its view exists.
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        TestApp.waitUntil(() -> picker.getView() != null);
        LinearLayout students = picker.getView().findViewById(R.id.llayout);
        assertEquals(1, students.getChildCount());
        ((CheckBox) students.getChildAt(0).findViewById(R.id.chkitem)).performClick();
        picker.getView().findViewById(R.id.btndone).performClick();
        TestApp.waitUntil(() -> true);
        press(R.id.btnsubmit);
        JsonObject body = stored("classroom/student/send_final_report_link", 1);
        // Student_List holds that student's id 3, and the send also asks for the reports to be
        // locked.
        assertEquals("[3]", body.get("Student_List").toString());
        assertEquals("Locked", body.get("Report_Lock_Status").getAsString());
        waitAlert("Record has been inserted");
    }

    @Test
    public void sendAfterSelectAllPostsEveryStudent() {
        frm(R.id.btnsendfinalreport);
        select(R.id.spschoolterm, 1);
        press(R.id.chkselectall);
        TestApp.waitUntil(() -> true);
        press(R.id.btnsubmit);
        JsonObject body = stored("classroom/student/send_final_report_link", 1);
        // Select all covers every student of both classrooms, ids 1 to 3 in order.
        assertEquals("[1,2,3]", body.get("Student_List").toString());
    }

    @Test
    public void sendNeedsAStudent() {
        frm(R.id.btnsendfinalreport);
        select(R.id.spschoolterm, 1);
        press(R.id.btnsubmit);
        assertEquals(string(R.string.select_onestudent), TestApp.toast());
    }

    /** FRM › Final Report Status with Kwame's term-1 report of Basic 4 listed. */
    private LinearLayout statusRows() throws Exception {
        // Posts the single report the status list is expected to show.
        postReport(801, 1, "Kwame Boateng", 1);
        assertTrue(frm(R.id.btnfinalreportstatus) instanceof FinalReportStatus);
        choose(R.id.spschoolterm, "Term 1");
        choose(R.id.spclassroom, "Basic 4");
        LinearLayout rows = (LinearLayout) view(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        return rows;
    }

    @Test
    public void statusListsReportsAndLocksThem() throws Exception {
        LinearLayout rows = statusRows();
        assertTrue(texts(rows).contains("Kwame Boateng"));
        // An open-lock icon on the row means the report starts unlocked.
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.imglockopen).getVisibility());
        press(R.id.btnlockclose);
        Dialog prompt = ShadowDialog.getLatestDialog();
        // Locking goes through a confirmation prompt; btnpos is its positive button.
        prompt.findViewById(R.id.btnpos).performClick();
        // The server record must turn Locked first, then the reloaded row must switch to the
        // closed-lock icon.
        TestApp.waitUntil(() -> "Locked".equals(TestApp.server.records("student/final_report_detail").get(0)
                .getAsJsonObject().get("Report_Lock_Status").getAsString()));
        TestApp.waitUntil(() -> rows.getChildCount() == 1
                && rows.getChildAt(0).findViewById(R.id.imglockclose).getVisibility() == View.VISIBLE);
    }

    /** Leaving the status screen while its list waits to reload after the report was generated. */
    @Test
    public void leavingBeforeTheReloadAfterGeneration() throws Exception {
        statusRows().getChildAt(0).findViewById(R.id.chkselect).performClick();
        press(R.id.btngeneratelink);
        waitAlert("Report has been generated for: Riverside Academy.");
        main.onBackPressed();
        TestApp.waitUntil(() -> !(current() instanceof FinalReportStatus));
        // Seven seconds of main-looper time let the delayed reload come due after the screen has
        // gone; with no assertion, the test fails only if that work throws.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        TestApp.waitUntil(() -> true);
    }

    @Test
    public void statusLockNeedsClassroom() {
        frm(R.id.btnfinalreportstatus);
        // Pressing Lock with no classroom picked is refused with a toast.
        press(R.id.btnlockclose);
        assertEquals(string(R.string.selectclassroom), TestApp.toast());
    }
}
