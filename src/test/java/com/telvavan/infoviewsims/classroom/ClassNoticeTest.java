package com.telvavan.infoviewsims.classroom;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.classroom.ClassRoomManagement;
import com.telvavan.infoviewsims.fragment.classroom.ClassRoomNotification;
import com.telvavan.infoviewsims.fragment.classroom.ClassroomNotificationHistoryFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CLS-11 send a class notice (with the student picker), CLS-12 the class notification history. */
@RunWith(RobolectricTestRunner.class)
public class ClassNoticeTest {

    private MainActivity main;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        main = TestApp.login();
        Screens.drawer(main, R.string.sims_dashboard_classroom_management, ClassRoomManagement.class);
    }

    @Test
    public void noticeGoesToTheChosenStudentsOfAClass() {
        View v = Screens.tap(main, R.id.btnnotification, ClassRoomNotification.class).getView();
        AutoCompleteTextView type = v.findViewById(R.id.spnotificationtype);
        TestApp.waitUntil(() -> type.getAdapter() != null && type.getAdapter().getCount() == 2);
        v.findViewById(R.id.btnsend).performClick();
        assertEquals(main.getResources().getStringArray(R.array.classroom)[0], TestApp.toast());
        Screens.choose((AutoCompleteTextView) v.findViewById(R.id.spclassroom), "Basic 4");
        Screens.choose(type, "Homework");
        v.findViewById(R.id.btnsend).performClick();
        assertEquals("Please Select Student", TestApp.toast());

        assertEquals(2, pickFirstStudentAndSend(v));
        JsonObject notice = TestApp.server.records("legal_guardian/classroom_notification").get(0).getAsJsonObject();
        assertEquals(1, notice.get("Classroom_Identifier").getAsInt());
        assertEquals("Homework", notice.get("Notification_Type").getAsString());
        assertEquals(1, notice.getAsJsonArray("Student_Identifier").size());
        assertEquals("selective", notice.get("Notification_Level").getAsString());
    }

    /** CLS-11 then CLS-12: the class notice sent with a seeded type is in the class notification history: its sender, channel, day and text. */
    @Test
    public void historyListsTheSentClassNotice() {
        View n = Screens.tap(main, R.id.btnnotification, ClassRoomNotification.class).getView();
        AutoCompleteTextView type = n.findViewById(R.id.spnotificationtype);
        TestApp.waitUntil(() -> type.getAdapter() != null && type.getAdapter().getCount() == 2);
        Screens.choose((AutoCompleteTextView) n.findViewById(R.id.spclassroom), "Basic 4");
        Screens.choose(type, "Homework");
        pickFirstStudentAndSend(n);
        Screens.drawer(main, R.string.sims_dashboard_classroom_management, ClassRoomManagement.class);
        View v = Screens.tap(main, R.id.btnclassroomnotificationhistory, ClassroomNotificationHistoryFragment.class).getView();
        String sent = java.time.LocalDate.parse(TestApp.last("school/outbound_message_report").get("Date_Created").getAsString()
                .substring(0, 10)).format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        TestApp.type(v, R.id.etstartdate, sent);
        TestApp.type(v, R.id.etenddate, sent);
        v.findViewById(R.id.submit).performClick();
        ViewGroup rows = v.findViewById(R.id.linearlayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        assertEquals("Ama Mensah", ((TextView) rows.getChildAt(0).findViewById(R.id.tvcreatedby)).getText().toString());
        assertEquals("SMS", ((TextView) rows.getChildAt(0).findViewById(R.id.tvtype)).getText().toString());
        assertEquals(sent, ((TextView) rows.getChildAt(0).findViewById(R.id.tvdate)).getText().toString());
        rows.getChildAt(0).performClick(); // its text: the notice type's template
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        android.app.Dialog d = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertEquals(TestApp.record("school/notification_templates", "Notification_Type", "Homework").get("SMS_Message_Template").getAsString(),
                ((TextView) d.findViewById(R.id.tvmessage)).getText().toString());
    }

    /** Students › the first one › Done in the notice screen's student picker, then Send › Yes; returns the students offered. */
    private int pickFirstStudentAndSend(View v) {
        v.findViewById(R.id.btnselectstudent).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("selectstudentclass") != null);
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("selectstudentclass");
        TestApp.waitUntil(() -> picker.getView() != null);
        ViewGroup students = picker.getView().findViewById(R.id.llayout);
        int offered = students.getChildCount();
        students.getChildAt(0).findViewById(R.id.chkitem).performClick();
        picker.getView().findViewById(R.id.btndone).performClick();

        v.findViewById(R.id.btnsend).performClick();
        TestApp.confirm();
        TestApp.waitUntil(() -> TestApp.server.records("legal_guardian/classroom_notification").size() == 1);
        return offered;
    }
}
