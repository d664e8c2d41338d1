/*
 * Runs the teacher hub's employee search, inactive employee list and edit screens under
 * Robolectric, checking the rows they list and the staff or teacher records that edits write back
 * to the server. A TestApp rule wraps each test, and setUp posts one inactive staff member with
 * role 3 on top of the employees the server already holds. openInactive waits for the inactive
 * list to load; openUpdateStaff opens its first row and waits for the form to fill. The tests read
 * that staff record at index 1 of the staff records and the teacher at index 0 of the teacher
 * records.
 */
package com.telvavan.infoviewsims.teacher;

import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.teacher.SearchEmployee;
import com.telvavan.infoviewsims.fragment.teacher.UpdateStaff;
import com.telvavan.infoviewsims.fragment.teacher.UpdateTeacher;
import com.telvavan.infoviewsims.fragment.teacher.ViewInactiveEmployee;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search employees, inactive employees, editing an employee's record from their rows. */
@RunWith(RobolectricTestRunner.class)
public class EmployeeRecordsTest {

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        // This is the only record posted with Status "Inactive". The search counts later expect it
        // among 3 employees, 2 of them staff.
        TestApp.post("staff", "{\"Staff_Identifier\":50,\"Person_Identifier\":60,\"Frist_Name\":\"Yaw\",\"Middle_Name\":\"\","
                + "\"Last_Name\":\"Asante\",\"Mobile_Phone_Number_1\":\"0244111222\",\"Email_Address_1\":\"\",\"Role_Name\":\"Bursar\","
                + "\"Status\":\"Inactive\",\"School_Identifier\":1,\"Teacher_Identifier\":\"\",\"User_Identifier\":\"\",\"Branch_Identifier\":1,"
                + "\"Role_Identifier\":3,\"Person_Details\":{\"Frist_Name\":\"Yaw\",\"Middle_Name\":\"\","
                + "\"Last_Name\":\"Asante\",\"Gender\":\"Male\",\"Date_Of_Birth\":\"1990-01-05T00:00:00.000Z\"}}");
    }

    private ViewInactiveEmployee openInactive(MainActivity main) {
        ViewInactiveEmployee screen = TeacherNav.open(main, R.id.btnviewinactiveemployees, ViewInactiveEmployee.class);
        LinearLayout rows = TeacherNav.view(screen, R.id.llayout);
        // The list loads after the screen opens, so callers index rows only after at least one has
        // appeared.
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        return screen;
    }

    @Test
    public void inactiveEmployeesListsOnlyInactiveRecords() {
        MainActivity main = TeacherNav.openHub();
        LinearLayout rows = TeacherNav.view(openInactive(main), R.id.llayout);
        // Exactly one row means only the posted inactive record is listed.
        assertEquals(1, rows.getChildCount());
        assertEquals("Asante Yaw", ((TextView) rows.getChildAt(0).findViewById(R.id.tvemployeename)).getText().toString().trim());
        assertEquals("Bursar", ((TextView) rows.getChildAt(0).findViewById(R.id.tvrole)).getText().toString());
    }

    private UpdateStaff openUpdateStaff(MainActivity main) {
        LinearLayout rows = TeacherNav.view(openInactive(main), R.id.llayout);
        rows.getChildAt(0).performClick();
        // Clicking a row replaces the current screen asynchronously, so the test waits for
        // UpdateStaff to become current.
        TestApp.waitUntil(() -> TeacherNav.screen(main) instanceof UpdateStaff);
        UpdateStaff edit = (UpdateStaff) TeacherNav.screen(main);
        EditText fname = TeacherNav.view(edit, R.id.etfname);
        // The form fills from the server after it opens, and a non-empty first name shows that
        // loading has finished.
        TestApp.waitUntil(() -> fname.getText().length() > 0);
        return edit;
    }

    @Test
    public void updateStaffSavesEditedRecord() {
        MainActivity main = TeacherNav.openHub();
        UpdateStaff edit = openUpdateStaff(main);
        // Only the length is compared: ten characters for a two-digit day, a two-digit month and a
        // four-digit year with slashes.
        assertEquals("05/01/1990".length(), ((EditText) TeacherNav.view(edit, R.id.etdob)).getText().length());
        ((EditText) TeacherNav.view(edit, R.id.etmname)).setText("Kwadwo");
        ((EditText) TeacherNav.view(edit, R.id.etemail1)).setText("yaw@riverside.example");
        TeacherNav.view(edit, R.id.btnsubmit).performClick();
        // The test waits until the server's copy shows the new middle name, which shows the save
        // went through.
        TestApp.waitUntil(() -> TestApp.server.records("staff").get(1).getAsJsonObject().get("Middle_Name").getAsString().equals("Kwadwo"));
        JsonObject saved = TestApp.server.records("staff").get(1).getAsJsonObject();
        assertEquals("yaw@riverside.example", saved.get("Email_Address_1").getAsString());
        // Saving the edit leaves the record's Status unchanged.
        assertEquals("Inactive", saved.get("Status").getAsString());
    }

    @Test
    public void updateStaffRejectsEmptyNameAndBadEmail() {
        MainActivity main = TeacherNav.openHub();
        UpdateStaff edit = openUpdateStaff(main);
        ((EditText) TeacherNav.view(edit, R.id.etfname)).setText("");
        TeacherNav.view(edit, R.id.btnsubmit).performClick();
        // The first name is checked first; an empty one gives enter_fname.
        assertEquals(main.getString(R.string.enter_fname), TestApp.toast());
        ((EditText) TeacherNav.view(edit, R.id.etfname)).setText("Yaw");
        ((EditText) TeacherNav.view(edit, R.id.etemail1)).setText("not-an-email");
        TeacherNav.view(edit, R.id.btnsubmit).performClick();
        // Once the name is valid, the malformed email gives invalid_email.
        assertEquals(main.getString(R.string.invalid_email), TestApp.toast());
        // The server's email stays empty, so neither refused submit was saved.
        assertEquals("", TestApp.server.records("staff").get(1).getAsJsonObject().get("Email_Address_1").getAsString());
    }

    @Test
    public void searchEmployeeCountsAndFindsByName() {
        MainActivity main = TeacherNav.openHub();
        SearchEmployee screen = TeacherNav.open(main, R.id.btnsearchemployee, SearchEmployee.class);
        // The totals are shown before any search text is typed.
        assertEquals("Total Employees: 3", TeacherNav.text(TeacherNav.view(screen, R.id.tvtotal)));
        assertEquals("Total Teachers: 1", TeacherNav.text(TeacherNav.view(screen, R.id.tvteacher)));
        assertEquals("Total Staff: 2", TeacherNav.text(TeacherNav.view(screen, R.id.tvstaff)));
        ((EditText) TeacherNav.view(screen, R.id.edtsearch)).setText("kofi");
        LinearLayout rows = TeacherNav.view(screen, R.id.llayout);
        // The lowercase search text matches the capitalised name, and the list is filtered without
        // a wait.
        assertEquals(1, rows.getChildCount());
        assertEquals("Kofi Owusu", TeacherNav.text(rows.getChildAt(0).findViewById(R.id.tvname)));
        // The row's type label is the teacher string resource.
        assertEquals(main.getString(R.string.teacher), TeacherNav.text(rows.getChildAt(0).findViewById(R.id.tvtype)));
    }

    @Test
    public void updateTeacherFromSearchRowSavesRecord() {
        MainActivity main = TeacherNav.openHub();
        SearchEmployee screen = TeacherNav.open(main, R.id.btnsearchemployee, SearchEmployee.class);
        ((EditText) TeacherNav.view(screen, R.id.edtsearch)).setText("kofi");
        ((LinearLayout) TeacherNav.view(screen, R.id.llayout)).getChildAt(0).performClick();
        TestApp.waitUntil(() -> TeacherNav.screen(main) instanceof UpdateTeacher);
        UpdateTeacher edit = (UpdateTeacher) TeacherNav.screen(main);
        EditText phone = TeacherNav.view(edit, R.id.etmobileno1);
        // The teacher form also fills asynchronously, so the test waits for the phone field before
        // editing it.
        TestApp.waitUntil(() -> phone.getText().length() > 0);
        assertEquals("Owusu", TeacherNav.text(TeacherNav.view(edit, R.id.etlname)));
        phone.setText("0244999888");
        TeacherNav.view(edit, R.id.btnsubmit).performClick();
        // The waited-for phone number shows the edit reached the teacher record at index 0.
        TestApp.waitUntil(() -> TestApp.server.records("teacher").get(0).getAsJsonObject()
                .get("Mobile_Phone_Number_1").getAsString().equals("0244999888"));
        // The first name sent back is unchanged by the phone edit.
        assertEquals("Kofi", TestApp.server.records("teacher").get(0).getAsJsonObject().get("Frist_Name").getAsString());
    }
}
