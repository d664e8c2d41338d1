/*
 * Robolectric tests for three teacher-management report screens: the teacher performance report,
 * the employee activity report and the login audit. Each test opens its screen from the hub
 * through TeacherNav and first presses submit with the form incomplete, to check the first
 * validation toast. It then fills the form, submits again and waits for the row container to fill
 * before it reads each row's text by view id. setUp posts two user-activity records, one tied to
 * teacher 1 and one to staff 1. The activity report and the login-audit drill-down must both list
 * only the teacher's one entry.
 */
package com.telvavan.infoviewsims.teacher;

import static org.junit.Assert.*;

import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.teacher.EmployeeActivityReport;
import com.telvavan.infoviewsims.fragment.teacher.EmployeeLoginAudit;
import com.telvavan.infoviewsims.fragment.teacher.TeacherPerformanceReport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Teacher performance report, employee activity report, login audit. */
@RunWith(RobolectricTestRunner.class)
public class EmployeeReportsTest {

    /**
     * Hub activity from setUp; every test opens its screen from it and reads string resources
     * through it.
     */
    private MainActivity main;

    /**
     * JUnit applies this TestApp rule around each test, setUp included.
     */
    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        // Activity 90 carries teacher 1 with an empty staff id and the Grades feature, and
        // activity 91 is the reverse with Payroll. A report that shows only Grades therefore
        // proves the rows are filtered by teacher.
        TestApp.post("school/user_activities", activity(90, 1, "\"\"", "Grades"));
        TestApp.post("school/user_activities", activity(91, "\"\"", 1, "Payroll"));
        main = TeacherNav.openHub();
    }

    /**
     * teacher and staff are concatenated unquoted, so 1 becomes a JSON number and the literal
     * "\"\"" becomes an empty JSON string. The audit id is id plus 100, so 90 gives 190. The
     * created time is fixed, and its day is what the activity test expects in the date column.
     */
    private static String activity(int id, Object teacher, Object staff, String feature) {
        return "{\"App_User_Audit_Activity_Identifier\":" + id + ",\"App_User_Audit_Identifier\":" + (id + 100)
                + ",\"Full_Name\":\"x\",\"Client_Application_Name\":\"SIMS\",\"Client_Application_Feature\":\"" + feature
                + "\",\"Client_Application_Module\":\"Classroom\",\"Created_Datetime\":\"2026-12-10T08:15:00.000Z\","
                + "\"Teacher_Identifier\":" + teacher + ",\"Staff_Identifier\":" + staff + ",\"Legal_Guardian_Identifier\":\"\"}";
    }

    @Test
    public void performanceReportShowsTheTeachersSections() throws Exception {
        // Sections 1 and 2 hold one name/value pair each and sections 3 to 5 are empty, so the
        // screen should build exactly the two expected title/number rows.
        TestApp.post("report/teacher", "{\"Teacher_Identifier\":1,\"TeacherName\":\"Kofi Owusu\",\"section1\":[{\"name\":"
                + "\"Grades recorded\",\"value\":\"12\"}],\"section2\":[{\"name\":\"Attendance taken\",\"value\":\"30\"}],"
                + "\"section3\":[],\"section4\":[],\"section5\":[]}");
        TeacherPerformanceReport screen = TeacherNav.open(main, R.id.btnteacherperformancereport, TeacherPerformanceReport.class);
        // Nothing is chosen yet, so submit must raise the teacher spinner's prompt text, the first
        // entry of the selectteacher array.
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        assertEquals(main.getResources().getStringArray(R.array.selectteacher)[0], TestApp.toast());
        // The teacher list loads asynchronously; a count above 1 means at least one teacher
        // arrived beyond the prompt.
        TestApp.waitUntil(() -> ((android.widget.Spinner) TeacherNav.view(screen, R.id.spteacher)).getCount() > 1);
        TeacherNav.select(TeacherNav.view(screen, R.id.spteacher), "Kofi Owusu");
        ((EditText) TeacherNav.view(screen, R.id.etstartdate)).setText("01/12/2026");
        ((EditText) TeacherNav.view(screen, R.id.etenddate)).setText("15/12/2026");
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        LinearLayout rows = TeacherNav.view(screen, R.id.rlitems);
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        // Each row is joined as "title=number;", so each contains check matches a whole pair, and
        // the assert message prints every row when a check fails.
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown.append(TeacherNav.text(rows.getChildAt(i).findViewById(R.id.tvtitle))).append('=')
                    .append(TeacherNav.text(rows.getChildAt(i).findViewById(R.id.tvnumber))).append(';');
        }
        assertTrue(shown.toString(), shown.toString().contains("Grades recorded=12;"));
        assertTrue(shown.toString(), shown.toString().contains("Attendance taken=30;"));
    }

    /** Back on the report from a screen the task search opened, the term picker lists each term once. */
    @Test
    public void performanceReportListsTheTermsOnceWhenReturnedTo() {
        // The term picker is the spinner checked after the round trip below.
        TeacherPerformanceReport screen = TeacherNav.open(main, R.id.btnteacherperformancereport, TeacherPerformanceReport.class);
        // Task search 1 leads away to the settings screen, which the next line waits for.
        TestApp.searchTask(main, 1);
        TestApp.awaitScreen(main, com.telvavan.infoviewsims.fragment.settings.SettingsFragment.class);
        // Going back should resume this same fragment instance and rebuild its view.
        main.onBackPressed();
        // Waits for three things: the same instance is current again, its view exists and the
        // terms have reloaded. Only then is the count meaningful.
        TestApp.waitUntil(() -> TeacherNav.screen(main) == screen && screen.getView() != null
                && ((android.widget.Spinner) TeacherNav.view(screen, R.id.spschoolterm)).getCount() > 1);
        // the prompt and the seed's one term
        assertEquals(2, ((android.widget.Spinner) TeacherNav.view(screen, R.id.spschoolterm)).getCount());
    }

    @Test
    public void activityReportListsOnlyTheChosenEmployeesActivities() {
        EmployeeActivityReport screen = TeacherNav.open(main, R.id.btnemployeeactivityreport, EmployeeActivityReport.class);
        // Submitting with no employee chosen must toast the first entry of the employee array.
        TeacherNav.view(screen, R.id.btnSubmit).performClick();
        assertEquals(main.getResources().getStringArray(R.array.employee)[0], TestApp.toast());
        // The start date is set after the end date, which the next submit rejects with dateerror.
        TeacherNav.pick(TeacherNav.view(screen, R.id.spemployee), "Kofi Owusu");
        ((EditText) TeacherNav.view(screen, R.id.etstart_date)).setText("15/12/2026");
        ((EditText) TeacherNav.view(screen, R.id.etend_date)).setText("01/12/2026");
        TeacherNav.view(screen, R.id.btnSubmit).performClick();
        assertEquals(main.getString(R.string.dateerror), TestApp.toast());
        ((EditText) TeacherNav.view(screen, R.id.etstart_date)).setText("01/12/2026");
        ((EditText) TeacherNav.view(screen, R.id.etend_date)).setText("15/12/2026");
        // With the dates in order, the submit now requests the chosen employee's activities.
        TeacherNav.view(screen, R.id.btnSubmit).performClick();
        // The activity report reuses the linearLoginCountRow id for its rows.
        LinearLayout rows = TeacherNav.view(screen, R.id.linearLoginCountRow);
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        // Exactly one row: activity 91 belongs to staff 1, not the teacher, and is left out.
        assertEquals(1, rows.getChildCount());
        assertEquals("Grades", TeacherNav.text(rows.getChildAt(0).findViewById(R.id.tvactivities)));
        // The date column shows the created time as day/month/year.
        assertEquals("10/12/2026", TeacherNav.text(rows.getChildAt(0).findViewById(R.id.tvdate)));
    }

    @Test
    public void loginAuditCountsLoginsByRoleAndOpensActivities() throws Exception {
        // A teacher with login count 3 and a staff member with 5; the key Frist_Name is sent
        // exactly as spelled.
        TestApp.post("user/login_audit", "{\"Frist_Name\":\"Kofi\",\"Middle_Name\":\"\",\"Last_Name\":\"Owusu\",\"Login_Count\":\"3\","
                + "\"User_Type\":\"Teacher\",\"User_Identifier\":2,\"School_Identifier\":1}");
        TestApp.post("user/login_audit", "{\"Frist_Name\":\"Ama\",\"Middle_Name\":\"\",\"Last_Name\":\"Mensah\",\"Login_Count\":\"5\","
                + "\"User_Type\":\"Staff\",\"User_Identifier\":1,\"School_Identifier\":1}");
        EmployeeLoginAudit screen = TeacherNav.open(main, R.id.btnloginaudit, EmployeeLoginAudit.class);
        // Submitting without dates must give the enter_startend_date toast.
        TeacherNav.view(screen, R.id.btnLoginAudit).performClick();
        assertEquals(main.getString(R.string.enter_startend_date), TestApp.toast());
        ((EditText) TeacherNav.view(screen, R.id.editFieldStartDate)).setText("01/12/2026");
        ((EditText) TeacherNav.view(screen, R.id.editFieldEndDate)).setText("15/12/2026");
        TeacherNav.view(screen, R.id.btnLoginAudit).performClick();
        LinearLayout rows = TeacherNav.view(screen, R.id.linearLoginCountRow);
        // Both roles are listed before any filter, so the count must reach exactly 2.
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        // Filtering by the Teacher role is checked right away with no wait, so the row list must
        // update as soon as the role is picked.
        TeacherNav.pick((AutoCompleteTextView) TeacherNav.view(screen, R.id.spinnerRole), "Teacher");
        assertEquals(1, rows.getChildCount());
        assertEquals("Kofi Owusu", TeacherNav.text(rows.getChildAt(0).findViewById(R.id.tvemployeefullname)));
        assertEquals("3", TeacherNav.text(rows.getChildAt(0).findViewById(R.id.tvlogincount)));
        // Clicking the teacher's row must navigate to the activity report for that person.
        rows.getChildAt(0).performClick();
        TestApp.waitUntil(() -> TeacherNav.screen(main) instanceof EmployeeActivityReport);
        // The report's view is read only after the wait above confirms it is the current screen.
        LinearLayout activities = TeacherNav.view(TeacherNav.screen(main), R.id.linearLoginCountRow);
        // The drill-down lists one activity, the Grades entry from setUp, and leaves out the staff
        // member's Payroll entry.
        TestApp.waitUntil(() -> activities.getChildCount() == 1);
        assertEquals("Grades", TeacherNav.text(activities.getChildAt(0).findViewById(R.id.tvactivities)));
    }
}
