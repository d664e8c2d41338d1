package com.telvavan.infoviewsims.teacher;

import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.SelectTeacherDialogFragment;
import com.telvavan.infoviewsims.fragment.teacher.StaffNoticeFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TCH-06 sending a notice to chosen teachers, and the notice's required fields. */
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
        SelectTeacherDialogFragment picker = TeacherNav.dialog(main, "dialogteacher", SelectTeacherDialogFragment.class);
        LinearLayout rows = TeacherNav.view(picker, R.id.llayout);
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).findViewById(R.id.chkitem).performClick();
        TeacherNav.view(picker, R.id.btndone).performClick();
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("school_notification/staff").size() == 1);
        JsonObject sent = TestApp.server.records("school_notification/staff").get(0).getAsJsonObject();
        assertEquals("Teacher", sent.get("Employee_Type").getAsString());
        assertEquals("SMS", sent.get("Message_Type").getAsString());
        assertEquals("[1]", sent.get("Employee_Type_Identifier").getAsString());
        assertTrue(sent.get("Notification_Message").getAsString().startsWith("Staff meeting at 2pm"));
    }

    @Test
    public void noticeNeedsRecipientsRouteAndText() {
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        assertEquals(main.getResources().getStringArray(R.array.stafftype)[0], TestApp.toast());
        TeacherNav.select(TeacherNav.view(screen, R.id.spclassroom), "All Employees");
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        assertEquals(main.getResources().getStringArray(R.array.noticetype)[0], TestApp.toast());
        TeacherNav.select(TeacherNav.view(screen, R.id.spnoticetype), "SMS");
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.enter) + " " + main.getString(R.string.details), TestApp.toast());
        ((EditText) TeacherNav.view(screen, R.id.etdetails)).setText(new String(new char[111]).replace('\0', 'a'));
        assertFalse(TeacherNav.view(screen, R.id.btnsubmit).isEnabled());
        assertEquals(0, TestApp.server.records("school_notification/staff").size());
    }
}
