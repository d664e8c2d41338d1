/*
 * Checks the school notification screens against outbound messages held by the test server:
 * message templates, the date-range summary and report, and one student's history. seedMessages
 * posts one fixed set of four messages that differ only in type, channel, status and student. Each
 * expected count below can therefore be worked out from that set. The template test uses the
 * templates already stored on the server, and the date-rule test needs no messages.
 */
package com.telvavan.infoviewsims.administration;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.administration.SchoolMessageTemplate;
import com.telvavan.infoviewsims.fragment.administration.SchoolNotificationReportFragment;
import com.telvavan.infoviewsims.fragment.administration.SchoolNotificationSummaryFragment;
import com.telvavan.infoviewsims.fragment.administration.StudentNotificationHistory;

import org.junit.Test;

/** Message templates, notification report, summary, student notification history. */
public class NotificationsTest extends AdminTestBase {

    /**
     * Posts four messages. Student 1 gets a Bill SMS with "No Error" and a Bill SMS with "Failed".
     * Student 2 gets a Bill Email with an empty status and an Attendance SMS with "no error".
     */
    private static void seedMessages() throws Exception {
        // These are the fields every seeded message shares, including a creation time that falls
        // inside the range the summary and report tests request.
        String common = "\"School_Identifier\":1,\"Date_Created\":\"2026-12-10T08:00:00.000Z\",\"Receiver\":\"+233244000030\","
                + "\"Message_Detail\":\"Fees due\",\"Sender\":\"Ama Mensah\",\"Classroom_Name\":\"Basic 4\",\"Message_s3_URL\":\"\","
                + "\"Outbound_Message_Log_Identifier\":0";
        TestApp.post("school/outbound_message_report", "[{\"Transaction_Type\":\"Bill\",\"Message_Channel\":\"SMS\",\"Notification_Status\":\"No Error\",\"Student_Identifier\":1," + common + "},"
                + "{\"Transaction_Type\":\"Bill\",\"Message_Channel\":\"SMS\",\"Notification_Status\":\"Failed\",\"Student_Identifier\":1," + common + "},"
                + "{\"Transaction_Type\":\"Bill\",\"Message_Channel\":\"Email\",\"Notification_Status\":\"\",\"Student_Identifier\":2," + common + "},"
                + "{\"Transaction_Type\":\"Attendance\",\"Message_Channel\":\"SMS\",\"Notification_Status\":\"no error\",\"Student_Identifier\":2," + common + "}]");
    }

    @Test
    public void editTemplateSavesIt() throws Exception {
        SchoolMessageTemplate f = open(R.id.btnschoolmessagetemplate);
        ViewGroup rows = view(f, R.id.llayout);
        // Each template row carries a left and a right button. Two rows are expected, and the
        // second row's right button is the student bill template.
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        TextView right = rows.getChildAt(1).findViewById(R.id.btnright);
        assertEquals("Bill (Student)", right.getText().toString());
        // The first row's left button opens the Homework template, whose stored SMS text must fill
        // the SMS field.
        rows.getChildAt(0).findViewById(R.id.btnleft).performClick();
        View v = f.getView();
        String sms = TestApp.record("school/notification_templates", "Notification_Type", "Homework").get("SMS_Message_Template").getAsString();
        assertEquals(sms, ((TextView) v.findViewById(R.id.etsmstemplate)).getText().toString());
        type(v, R.id.etsmstemplate, "");
        type(v, R.id.etemailtemplate, "");
        // Saving with both template fields empty is refused with an "enter" toast. Filling only
        // the SMS field is then enough for the save to go through.
        v.findViewById(R.id.btnsave).performClick();
        assertTrue(TestApp.toast().startsWith(main.getString(R.string.enter)));
        type(v, R.id.etsmstemplate, "Dear %Legal_Guardian_First_Name%, homework in %SMS_Course_Name_1% is due %Due_Date_1%.");
        v.findViewById(R.id.btnsave).performClick();
        TestApp.waitUntil(() -> "Dear %Legal_Guardian_First_Name%, homework in %SMS_Course_Name_1% is due %Due_Date_1%.".equals(
                TestApp.record("school/notification_templates", "Notification_Type", "Homework").get("SMS_Message_Template").getAsString()));
        // The Bill template keeps its old text, so saving one type leaves the others unchanged.
        assertTrue(TestApp.record("school/notification_templates", "Notification_Type", "Bill").get("SMS_Message_Template").getAsString()
                .startsWith("Dear %Legal_Guardian_First_Name%, the term bill"));
    }

    @Test
    public void summaryCountsSentAndNotSentPerType() throws Exception {
        seedMessages();
        SchoolNotificationSummaryFragment f = open(R.id.btnschoolnotificationsummary);
        View v = f.getView();
        type(v, R.id.etstartdate, "01/12/2026");
        type(v, R.id.etenddate, "31/12/2026");
        v.findViewById(R.id.btnsubmit).performClick();
        ViewGroup rows = v.findViewById(R.id.llayout);
        // Only Bill and Attendance are seeded, so there are two rows, with Bill first.
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        View bill = rows.getChildAt(0);
        assertEquals("Bill", ((TextView) bill.findViewById(R.id.tvtype)).getText().toString());
        // In the Bill row, the "No Error" SMS counts as sent and the "Failed" SMS as not sent. The
        // single email is counted on its own regardless of its empty status.
        assertEquals("1", ((TextView) bill.findViewById(R.id.tvsmssent)).getText().toString());
        assertEquals("1", ((TextView) bill.findViewById(R.id.tvsmsnotsent)).getText().toString());
        assertEquals("1", ((TextView) bill.findViewById(R.id.tvemail)).getText().toString());
        // The total covers the three SMS messages: "No Error" and "no error" both count as sent,
        // so status is matched regardless of case, and "Failed" is not sent, giving 3 (2/1).
        assertTrue(((TextView) v.findViewById(R.id.tvtotal)).getText().toString().contains(": 3 (2/1)"));
    }

    @Test
    public void rulesBadDateAndStartAfterEnd() {
        SchoolNotificationSummaryFragment f = open(R.id.btnschoolnotificationsummary);
        View v = f.getView();
        // A year-first date fails the format check before any range check. A valid start after the
        // end then fails the range check.
        type(v, R.id.etstartdate, "2026-12-01");
        v.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.datevaliderror), TestApp.toast());
        type(v, R.id.etstartdate, "31/12/2026");
        type(v, R.id.etenddate, "01/12/2026");
        v.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.dateerror), TestApp.toast());
    }

    @Test
    public void historyOfOneStudentViaSearch() throws Exception {
        seedMessages();
        StudentNotificationHistory f = search(224);
        View v = f.getView();
        // Submitting before a student is chosen only toasts the select-student message.
        v.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.selectstudent), TestApp.toast());
        v.findViewById(R.id.btnselectstudent).performClick();
        pickStudent("Kwame");
        assertEquals("Kwame Boateng", ((TextView) v.findViewById(R.id.tvstudentname)).getText().toString());
        v.findViewById(R.id.btnsubmit).performClick();
        ViewGroup rows = v.findViewById(R.id.llayout);
        // Two of the seeded messages belong to the chosen student, and the second row shows the
        // Failed status.
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        assertEquals("Failed", ((TextView) rows.getChildAt(1).findViewById(R.id.tvstatus)).getText().toString());
    }

    @Test
    public void reportSplitsSentAndNotSentAndRowShowsMessage() throws Exception {
        seedMessages();
        SchoolNotificationReportFragment f = open(R.id.btnschoolnotificationreport);
        View v = f.getView();
        type(v, R.id.etstartdate, "01/12/2026");
        type(v, R.id.etenddate, "31/12/2026");
        ((android.widget.RadioButton) v.findViewById(R.id.rb1)).setChecked(true);
        v.findViewById(R.id.btnsubmit).performClick();
        ViewGroup rows = v.findViewById(R.id.llayout);
        // Three rows appear for the first option, and the SMS totals read 2 sent and 1 not sent,
        // as in the summary.
        TestApp.waitUntil(() -> rows.getChildCount() == 3);
        assertTrue(((TextView) v.findViewById(R.id.tvtotalsms)).getText().toString().matches(".*:2\\s+.*:1"));
        // The second option is asserted without any wait, so switching filters the rows already
        // loaded. It leaves one row, a Bill message.
        v.findViewById(R.id.rb2).performClick();
        assertEquals(1, rows.getChildCount());
        assertEquals("Bill", ((TextView) rows.getChildAt(0).findViewById(R.id.tvtype)).getText().toString());
        // Tapping a row opens a dialog fragment tagged "dialog" whose text holds both the message
        // detail and its status.
        rows.getChildAt(0).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        android.app.Dialog d = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        String text = ((TextView) d.findViewById(R.id.tvmessage)).getText().toString();
        assertTrue(text, text.contains("Fees due") && text.contains("Failed"));
    }
}
