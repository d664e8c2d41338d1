/*
 * Exercises the Settings hub's own-record screens for the logged-in user. Each test seeds the
 * server with one record through TestApp.post, opens Settings and taps one button through mine,
 * submits a date period, and then reads the row, toast or dialog that the screen produces. Dialog
 * text is read through dialogView, which waits first for the fragment tagged "dialog" and then for
 * its view. The performance report test adds roles to a teacher login by reflection on the
 * server's users array, and it must log in again afterwards so the app receives the token that
 * carries those roles.
 */
package com.telvavan.infoviewsims.settings;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.settings.SettingsFragment;

import org.junit.Test;

/** Settings › the user's own records: attendance, performance, activity, messages; payslips: payroll.GeneratePayslipPdfTest. */
public class MyRecordsTest extends HubTestBase {

    /**
     * Opens the Settings hub by its drawer row label, taken from the string resource so that it
     * matches whatever the drawer shows. It then taps the given button and returns the fragment
     * that replaced the hub, cast unchecked to the caller's type.
     */
    private <T extends Fragment> T mine(int buttonId) {
        hub(main.getString(R.string.sims_dashboard_settings), SettingsFragment.class);
        return tap(buttonId);
    }

    /** The view of the dialog under tag "dialog", once it is made. */
    private android.view.View dialogView() {
        // The dialog is added after the click has been handled, so the lookup by tag is repeated
        // until the fragment exists; without this wait the cast below would act on null.
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment d = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        // A DialogFragment's view is made only after the fragment is added, so returning before
        // this wait could hand back null.
        TestApp.waitUntil(() -> d.getView() != null);
        return d.getView();
    }

    @Test
    public void attendanceListsOwnTimeInWithComment() throws Exception {
        // Seeds one "Time In" attendance row with a comment, dated 14 September, so it lies inside
        // the period submitted below and is expected as the first row.
        TestApp.post("teacher/attendance", "{\"Teacher_Staff_Attendance_Identifier\":70,\"Teacher_Identifier\":\"\",\"Staff_Identifier\":1,"
                + "\"User_Identifier\":1,\"School_Identifier\":1,\"School_Term_Identifier\":1,\"Attendance_Value\":\"Time In\","
                + "\"Attendance_Date\":\"2026-09-14T00:00:00.000Z\",\"Attendance_Time\":\"07:40 AM\",\"Attendance_Comment\":\"Bus was late\","
                + "\"Signature\":\"\",\"Branch_Identifier\":1,\"Frist_Name\":\"Ama\",\"Middle_Name\":\"\",\"Last_Name\":\"Mensah\","
                + "\"Staff_Arrival_Time\":\"07:30:00\"}");
        Fragment a = mine(R.id.myattendance);
        // Both dates are day/month/year. 01/09/2026 to 30/09/2026 covers the seeded date of
        // 2026-09-14.
        TestApp.submitPeriod(a.getView(), "01/09/2026", "30/09/2026");
        android.view.View row = TestApp.firstRow(view(a, R.id.ll));
        assertEquals("Time In", TestApp.text(row, R.id.tvattendance));
        assertEquals("07:40 AM", TestApp.text(row, R.id.tvtime));
        // The comment icon on the row opens the dialog whose text field shows the seeded comment.
        row.findViewById(R.id.imgcomment).performClick();
        assertEquals("Bus was late", TestApp.text(dialogView(), R.id.tvcomment));
    }

    @Test
    public void attendanceRejectsBadAndReversedDates() {
        Fragment a = mine(R.id.myattendance);
        // A year-first start date is refused with the date-validity message.
        TestApp.submitPeriod(a.getView(), "2026-09-01", "30/09/2026");
        assertEquals(main.getString(R.string.datevaliderror), TestApp.toast());
        // A start of 30 October after an end of 30 September is well formed but reversed, so the
        // screen answers with the ordering message instead.
        TestApp.submitPeriod(a.getView(), "30/10/2026", "30/09/2026");
        assertEquals(main.getString(R.string.dateerror), TestApp.toast());
    }

    @Test
    public void performanceIsKeptForTeachersOnly() {
        Fragment p = mine(R.id.myperformance);
        TestApp.submitPeriod(p.getView(), "01/09/2026", "30/09/2026");
        // Under the default login the screen answers with this toast and shows no report.
        assertEquals("The performance report is kept for teachers only", TestApp.toast());
    }

    @Test
    public void performanceShowsTheTeachersReportSections() throws Exception {
        // Seeds a report with one item in each of two sections; the assertion below expects them
        // in section order.
        TestApp.post("report/teacher", "{\"Teacher_Identifier\":1,\"section1\":[{\"name\":\"Lessons taught\",\"value\":\"12\"}],"
                + "\"section2\":[{\"name\":\"Grades entered\",\"value\":\"85\"}]}");
        // Roles are added before logging in, because the login answer carries the token and its
        // roles; main is replaced with the activity of the new login.
        teacherMayOpen("Settings", "My Activity");
        main = TestApp.login("kowusu", "teacher123");
        Fragment p = mine(R.id.myperformance);
        TestApp.submitPeriod(p.getView(), "01/09/2026", "30/09/2026");
        ViewGroup items = view(p, R.id.rlitems);
        // The items are filled in only after the report arrives, so the loop waits for the first
        // child.
        TestApp.waitUntil(() -> items.getChildCount() > 0);
        java.util.List<String> shown = new java.util.ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView t = items.getChildAt(i).findViewById(R.id.tvtitle);
            TextView n = items.getChildAt(i).findViewById(R.id.tvnumber);
            // Children with no title view, or with an empty title, are skipped, so only named
            // items are collected, each as title=number, for example "Lessons taught=12".
            if (t != null && t.getText().length() > 0) shown.add(t.getText() + "=" + n.getText());
        }
        assertEquals(java.util.Arrays.asList("Lessons taught=12", "Grades entered=85"), shown);
    }

    @Test
    public void myActivityListsOwnLoggedFeatures() throws Exception {
        TestApp.post("school/user_activities", "{\"Full_Name\":\"Ama Mensah\",\"App_User_Audit_Activity_Identifier\":5,"
                + "\"Client_Application_Name\":\"SIMS App\",\"Client_Application_Feature\":\"School Notice\","
                + "\"Client_Application_Module\":\"Notification\",\"Created_Datetime\":\"2026-09-14T09:30:00.000Z\","
                + "\"Teacher_Identifier\":\"\",\"Staff_Identifier\":1,\"Legal_Guardian_Identifier\":\"\",\"App_User_Audit_Identifier\":3}");
        // My Activity is reached through the search helper with index 131 rather than through the
        // hub. Its dates are typed into the two fields and submitted with its own button.
        Fragment u = search(131);
        type(u.getView(), R.id.etstart_date, "01/09/2026");
        type(u.getView(), R.id.etend_date, "30/09/2026");
        view(u, R.id.btnSubmit).performClick();
        // The first row's activities column shows the seeded feature name.
        assertEquals("School Notice", TestApp.text(TestApp.firstRow(view(u, R.id.linearLoginCountRow)), R.id.tvactivities));
    }

    @Test
    public void messagesListInboundMessagesAndOpenOne() throws Exception {
        TestApp.post("school/inbound_message_log", "{\"School_Identifier\":1,\"Staff_Identifier\":1,\"Sender\":\"Efua Boateng\","
                + "\"Message\":\"Kwame will be absent today.\",\"Message_Channel\":\"SMS\",\"Date\":\"2026-09-14T08:00:00.000Z\","
                + "\"Inbound_Message_Log_Identifier\":8,\"Message_s3_URL\":\"\",\"Student_Identifier\":1,"
                + "\"Classroom_Identifier\":1,\"Reciever\":\"Ama Mensah\"}");
        // Inbound messages are listed for the seeded staff member; the record above is dated
        // inside the submitted period.
        Fragment m = mine(R.id.mymessages);
        TestApp.submitPeriod(m.getView(), "01/09/2026", "30/09/2026");
        android.view.View row = TestApp.firstRow(view(m, R.id.llayout));
        assertEquals("Efua Boateng", TestApp.text(row, R.id.tvsender));
        // Tapping the row itself, not an icon, opens the dialog that shows the full message.
        row.performClick();
        assertEquals("Kwame will be absent today.", TestApp.text(dialogView(), R.id.tvmessage));
    }

    /** Gives the seed teacher more roles in this test's stand-in (its token as the login answers it). */
    private static void teacherMayOpen(String... roles) throws Exception {
        // users is a private field of the server class, so it is read by reflection on the running
        // server instance.
        java.lang.reflect.Field users = stubserver.StubServer.class.getDeclaredField("users");
        users.setAccessible(true);
        for (Object u : (com.google.gson.JsonArray) users.get(TestApp.server)) {
            com.google.gson.JsonObject o = (com.google.gson.JsonObject) u;
            // Only the user with the matching user name is changed, and any others are skipped.
            if (!o.get("User_Name").getAsString().equals("kowusu")) continue;
            for (String role : roles) {
                com.google.gson.JsonObject r = new com.google.gson.JsonObject();
                r.addProperty("Client_Application_Resource_Name", role);
                // Each role is granted with permission value "1" and appended to the roles array
                // inside that user's token object, which is changed in place so the next login
                // returns it.
                r.addProperty("Permission_Value", "1");
                o.getAsJsonObject("token").getAsJsonArray("roles").add(r);
            }
        }
    }
}
