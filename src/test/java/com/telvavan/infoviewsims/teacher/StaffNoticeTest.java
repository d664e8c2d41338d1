/*
 * Tests of the staff notice screen. Each one picks a recipient type and a channel, writes a
 * message, and reads the sent notices back from the test server's staff notification records. One
 * test sends a teacher notice, reopens the screen and checks that the earlier teacher pick is not
 * reused. Another follows a notice sent on both channels into the administration report, where
 * Sent and Not Sent radio buttons split the rows. The last walks the validation toasts in order,
 * then checks that an over-long message disables submit.
 */
package com.telvavan.infoviewsims.teacher;

import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.SelectTeacherDialogFragment;
import com.telvavan.infoviewsims.fragment.administration.AdministrationFragment;
import com.telvavan.infoviewsims.fragment.administration.SchoolNotificationReportFragment;
import com.telvavan.infoviewsims.fragment.teacher.StaffNoticeFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sending a notice to chosen teachers, and the notice's required fields. */
@RunWith(RobolectricTestRunner.class)
public class StaffNoticeTest {

    private MainActivity main;
    private StaffNoticeFragment screen;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        main = TeacherNav.openHub();
        screen = TeacherNav.open(main, R.id.btnstaffnotice, StaffNoticeFragment.class);
    }

    @Test
    public void noticeToPickedTeacherIsSent() {
        TeacherNav.select(TeacherNav.view(screen, R.id.spclassroom), "Teacher");
        TeacherNav.select(TeacherNav.view(screen, R.id.spnoticetype), "SMS");
        ((EditText) TeacherNav.view(screen, R.id.etdetails)).setText("Staff meeting at 2pm");
        TeacherNav.view(screen, R.id.btnselect).performClick();
        // Waits until the teacher picker fragment under the "dialogteacher" tag exists and its
        // transaction has run.
        SelectTeacherDialogFragment picker = TeacherNav.dialog(main, "dialogteacher", SelectTeacherDialogFragment.class);
        LinearLayout rows = TeacherNav.view(picker, R.id.llayout);
        // The picker lists the one cached teacher, whose row is ticked next.
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).findViewById(R.id.chkitem).performClick();
        TeacherNav.view(picker, R.id.btndone).performClick();
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("school_notification/staff").size() == 1);
        JsonObject sent = TestApp.server.records("school_notification/staff").get(0).getAsJsonObject();
        assertEquals("Teacher", sent.get("Employee_Type").getAsString());
        assertEquals("SMS", sent.get("Message_Type").getAsString());
        // The chosen teacher identifiers are sent as a JSON array text, here holding just the one
        // ticked teacher.
        assertEquals("[1]", sent.get("Employee_Type_Identifier").getAsString());
        // Checked with startsWith, so the sent message may carry text after the typed details.
        assertTrue(sent.get("Notification_Message").getAsString().startsWith("Staff meeting at 2pm"));
    }

    /** A teacher notice sent, then the screen opened again: a new teacher notice asks for its own pick. */
    @Test
    public void earlierPickIsNotSentAgain() {
        // Running the first test first leaves exactly one staff notice record before the second
        // attempt.
        noticeToPickedTeacherIsSent();
        // After sending, the app returns to the manage hub, and the screen is opened fresh from
        // there.
        TestApp.awaitScreen(main, com.telvavan.infoviewsims.fragment.teacher.TeacherManageFragment.class);
        screen = TeacherNav.open(main, R.id.btnstaffnotice, StaffNoticeFragment.class);
        TeacherNav.select(TeacherNav.view(screen, R.id.spclassroom), "Teacher");
        TeacherNav.select(TeacherNav.view(screen, R.id.spnoticetype), "SMS");
        ((EditText) TeacherNav.view(screen, R.id.etdetails)).setText("Fire drill at noon");
        // No teacher is picked on the reopened screen, so submit must ask for one instead of
        // reusing the earlier pick.
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.select_oneteacher), TestApp.toast());
        TestApp.settle();
        // The count is still one, so the second attempt sent nothing.
        assertEquals(1, TestApp.server.records("school_notification/staff").size());
    }

    /** A notice sent by SMS and Email is in the school notification report once per channel: its e-mail under Sent,
     *  its SMS (no delivery status yet) under Not Sent, each with its sender and text. */
    @Test
    public void sentNoticeIsInTheSchoolNotificationReport() {
        TeacherNav.select(TeacherNav.view(screen, R.id.spclassroom), "All Employees");
        TeacherNav.select(TeacherNav.view(screen, R.id.spnoticetype), "SMS and Email");
        ((EditText) TeacherNav.view(screen, R.id.etdetails)).setText("Staff meeting at 2pm");
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        // "SMS and Email" stores two records, one for each channel.
        TestApp.waitUntil(() -> TestApp.server.records("school_notification/staff").size() == 2);
        TestApp.openDrawerRow(main, main.getString(R.string.sims_dashboard_administration));
        TestApp.awaitScreen(main, AdministrationFragment.class).getView().findViewById(R.id.btnschoolnotificationreport).performClick();
        SchoolNotificationReportFragment report = TestApp.awaitScreen(main, SchoolNotificationReportFragment.class);
        // The report loads on opening, so the test waits for its loading dialog to close before
        // choosing a status.
        TestApp.awaitNoLoadingDialog();
        TeacherNav.view(report, R.id.rb1).performClick(); // Sent (the report lists e-mails there)
        TeacherNav.view(report, R.id.btnsubmit).performClick();
        LinearLayout rows = TeacherNav.view(report, R.id.llayout);
        // Under Sent only the e-mail row is listed.
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        assertEquals("Ama Mensah", TestApp.text(rows.getChildAt(0), R.id.tvsender));
        assertEquals("Email", TestApp.text(rows.getChildAt(0), R.id.tvchannel));
        // Tapping a row opens a dialog fragment tagged "dialog" that shows the full message text.
        rows.getChildAt(0).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        android.app.Dialog d = ((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertTrue(TestApp.text(d.getWindow().getDecorView(), R.id.tvmessage).startsWith("Staff meeting at 2pm"));
        // Switching to Not Sent relists the rows at once, without pressing submit again; the SMS
        // row has no delivery status yet.
        TeacherNav.view(report, R.id.rb2).performClick(); // Not Sent
        assertEquals(1, rows.getChildCount());
        assertEquals("SMS", TestApp.text(rows.getChildAt(0), R.id.tvchannel));
        assertEquals("Ama Mensah", TestApp.text(rows.getChildAt(0), R.id.tvsender));
    }

    @Test
    public void noticeNeedsRecipientsRouteAndText() {
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        // With no recipient type chosen, the toast is the first entry of the staff type array.
        assertEquals(main.getResources().getStringArray(R.array.stafftype)[0], TestApp.toast());
        TeacherNav.select(TeacherNav.view(screen, R.id.spclassroom), "All Employees");
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        // The channel check comes next, and its toast is the first entry of the notice type array.
        assertEquals(main.getResources().getStringArray(R.array.noticetype)[0], TestApp.toast());
        TeacherNav.select(TeacherNav.view(screen, R.id.spnoticetype), "SMS");
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        // With recipients and channel set, an empty message gives the enter-details toast.
        assertEquals(main.getString(R.string.enter) + " " + main.getString(R.string.details), TestApp.toast());
        ((EditText) TeacherNav.view(screen, R.id.etdetails)).setText(new String(new char[111]).replace('\0', 'a'));
        assertFalse(TeacherNav.view(screen, R.id.btnsubmit).isEnabled());
        // None of the refused attempts reached the server.
        assertEquals(0, TestApp.server.records("school_notification/staff").size());
    }
}
