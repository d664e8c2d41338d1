/*
 * Tests the user-accounts menu and the five screens it opens: guardian account creation and
 * status, staff/teacher login creation, employee account status, and resetting another user.
 * menuButton is the usual entry: it opens the menu, clicks one button and returns whatever screen
 * replaced it. Several tests go past the screen itself. They check stored user and profile
 * records, log in with new credentials, or reopen a screen to read back what was saved.
 */
package com.telvavan.infoviewsims.administration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.administration.CreateStaffTeacherLogin;
import com.telvavan.infoviewsims.fragment.administration.EmployeeAccountStatus;
import com.telvavan.infoviewsims.fragment.administration.GBookAccountFragment;
import com.telvavan.infoviewsims.fragment.administration.GBookAccountStatus;
import com.telvavan.infoviewsims.fragment.administration.ResetOtherUserFragment;
import com.telvavan.infoviewsims.fragment.administration.UserAccounts;

import org.junit.Test;

/** User accounts menu, guardian accounts and their status, reset another user, staff/teacher login, employee accounts. */
public class UserAccountsTest extends AdminTestBase {

    /**
     * Waits until the current fragment is no longer the menu, so callers get the newly opened
     * screen rather than the menu itself.
     */
    private Fragment menuButton(int id) {
        UserAccounts menu = open(R.id.btnuseraccounts);
        menu.getView().findViewById(id).performClick();
        TestApp.waitUntil(() -> current() != menu);
        return current();
    }

    @Test
    public void menuShowsFiveButtonsEachOpeningItsScreen() {
        // ids and screens are parallel arrays: button i must be visible and must open an instance
        // of screen i.
        int[] ids = {R.id.btngbookaccount, R.id.btngbookaccountstatus, R.id.btncreatestaffteacherlogin,
                R.id.btnemployeeaccountstatus, R.id.btnresetotheruser};
        Class<?>[] screens = {GBookAccountFragment.class, GBookAccountStatus.class, CreateStaffTeacherLogin.class,
                EmployeeAccountStatus.class, ResetOtherUserFragment.class};
        UserAccounts menu = open(R.id.btnuseraccounts);
        for (int i = 0; i < ids.length; i++) {
            assertTrue(TestApp.shown(menu.getView().findViewById(ids[i])));
            menu.getView().findViewById(ids[i]).performClick();
            final Class<?> screen = screens[i];
            TestApp.waitUntil(() -> screen.isInstance(current()));
            // Popping the back stack and waiting for the same menu instance to be current again
            // lets the next button be clicked on it.
            main.getSupportFragmentManager().popBackStackImmediate();
            TestApp.waitUntil(() -> current() == menu);
        }
    }

    @Test
    public void lookUpUserAndUpdateProfile() {
        View v = menuButton(R.id.btnresetotheruser).getView();
        // Searching with an empty username is refused with the enter_username toast.
        v.findViewById(R.id.btnsearch).performClick();
        assertEquals(main.getString(R.string.enter_username), TestApp.toast());
        type(v, R.id.etusername, "kowusu");
        v.findViewById(R.id.btnsearch).performClick();
        // The lookup fills the profile fields; the first name appearing marks it as finished.
        TestApp.waitUntil(() -> "Kofi".contentEquals(((TextView) v.findViewById(R.id.etfname)).getText()));
        type(v, R.id.etlname, "Owusu-Ansah");
        type(v, R.id.etpassword, "newpass1");
        v.findViewById(R.id.btnsubmit).performClick();
        // The edited user is the second profile record. The wait polls until its last name
        // changes, after which its Pssword field must hold the new password.
        TestApp.waitUntil(() -> "Owusu-Ansah".equals(records("user/profile").get(1).getAsJsonObject().get("Last_Name").getAsString()));
        assertEquals("newpass1", records("user/profile").get(1).getAsJsonObject().get("Pssword").getAsString());
        // the user logs in with the new password only
        com.telvavan.infoviewsims.activity.LoginActivity login = TestApp.startLogin().get();
        // The old password must now get the invalid-credentials alert. Logging in with the new one
        // yields a preference whose name is unchanged.
        TestApp.enterLogin(login, "kowusu", "teacher123");
        TestApp.waitUntil(() -> "Invalid username or password.".equals(TestApp.alert()));
        assertEquals("Kofi Owusu", new com.telvavan.infoviewsims.UserPreference(TestApp.login("kowusu", "newpass1")).getName());
    }

    @Test
    public void createStaffLogin() {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        View v = menuButton(R.id.btncreatestaffteacherlogin).getView();
        Spinner role = v.findViewById(R.id.sprole);
        // Waits for the role list to load, so setSelection(3) below picks a loaded role.
        TestApp.waitUntil(() -> role.getCount() > 1);
        type(v, R.id.etfname, "Abena");
        type(v, R.id.etlname, "Asare");
        type(v, R.id.etemail, "abena@riverside.example");
        type(v, R.id.etdob, "12/05/1990");
        type(v, R.id.etpassword, "secret12");
        ((Spinner) v.findViewById(R.id.spgender)).setSelection(2);
        // With every other field filled but no role chosen, submit is refused with the no_role
        // toast.
        v.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.no_role), TestApp.toast());
        role.setSelection(3);
        v.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> "Login Created".equals(TestApp.toast()));
        // the new login logs in from the start, as a teacher; its profile (My Profile) answers
        main = TestApp.login("abena@riverside.example", "secret12");
        assertEquals("Abena Asare", new com.telvavan.infoviewsims.UserPreference(main).getName());
        assertEquals("Teacher", new com.telvavan.infoviewsims.UserPreference(main).getRole());
        Fragment profile = search(130);
        TestApp.waitUntil(() -> "Asare".equals(TestApp.text(profile.getView(), R.id.etlname)));
        assertEquals("abena@riverside.example", TestApp.text(profile.getView(), R.id.etusername));
    }

    @Test
    public void badBirthDateIsRefused() {
        View v = menuButton(R.id.btncreatestaffteacherlogin).getView();
        type(v, R.id.etfname, "Abena");
        type(v, R.id.etlname, "Asare");
        type(v, R.id.etemail, "abena@riverside.example");
        type(v, R.id.etdob, "1990-05-12");
        v.findViewById(R.id.btnsubmit).performClick();
        // A year-first birth date is refused with the datevaliderror toast.
        assertEquals(main.getString(R.string.datevaliderror), TestApp.toast());
    }

    @Test
    public void employeeAccountsListAndRowWithoutAccountOpensLoginForm() throws Exception {
        // Posts two employees: the first has Account_Status "1", the second "0" and an empty
        // email.
        TestApp.post("school/employee_user_status", "[{\"Frist_Name\":\"Kofi\",\"Last_Name\":\"Owusu\",\"Person_Identifier\":11,"
                + "\"Employee_Id\":1,\"Employee_Type\":\"Teacher\",\"Account_Status\":\"1\",\"Email_Address_1\":\"k@r.example\",\"School_Identifier\":1},"
                + "{\"Frist_Name\":\"Esi\",\"Last_Name\":\"Quaye\",\"Person_Identifier\":12,\"Employee_Id\":2,"
                + "\"Employee_Type\":\"Staff\",\"Account_Status\":\"0\",\"Email_Address_1\":\"\",\"School_Identifier\":1}]");
        View v = menuButton(R.id.btnemployeeaccountstatus).getView();
        ViewGroup rows = v.findViewById(R.id.employeeaccountllayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        // Names read last, comma, first. Row 0 has its status view visible, and clicking row 1,
        // the employee without an account, opens CreateStaffTeacherLogin.
        assertEquals("Quaye, Esi", ((TextView) rows.getChildAt(1).findViewById(R.id.employee_name1)).getText().toString());
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.employee_account_status1).getVisibility());
        rows.getChildAt(1).performClick();
        TestApp.waitUntil(() -> current() instanceof CreateStaffTeacherLogin);
    }

    @Test
    public void createGuardianAccountForPickedStudent() {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        View v = menuButton(R.id.btngbookaccount).getView();
        v.findViewById(R.id.btnfindstudent).performClick();
        pickStudent("Kwame");
        ViewGroup guardians = v.findViewById(R.id.llayout);
        // Picking the student lists that student's guardians, one row here, each with its own
        // password field and save button.
        TestApp.waitUntil(() -> guardians.getChildCount() == 1);
        View row = guardians.getChildAt(0);
        row.findViewById(R.id.btnsave).performClick();
        // Saving a guardian row with no password is refused with the enter_parentpassword toast.
        assertEquals(main.getString(R.string.enter_parentpassword), TestApp.toast());
        type(row, R.id.etparentdesiredpassword, "efua2026");
        row.findViewById(R.id.btnsave).performClick();
        // Waits for three user records. The last is the new guardian login, whose username is the
        // guardian's email and whose Pssword is the typed password.
        TestApp.waitUntil(() -> records("user").size() == 3);
        JsonObject u = TestApp.last("user");
        assertEquals("efua.boateng@mail.example", u.get("User_Name").getAsString());
        assertEquals("efua2026", u.get("Pssword").getAsString());
        // After saving, a dialog tagged "dialog" shows the new password.
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        android.app.Dialog d = ((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertEquals("efua2026", ((TextView) d.findViewById(R.id.tvpassword)).getText().toString());
        // her login's profile (Reset another user looks it up) names her, her own person, not the son it was made for
        d.dismiss();
        View r = menuButton(R.id.btnresetotheruser).getView();
        type(r, R.id.etusername, "efua.boateng@mail.example");
        r.findViewById(R.id.btnsearch).performClick();
        TestApp.waitUntil(() -> "Efua".equals(TestApp.text(r, R.id.etfname)));
        assertEquals("", TestApp.text(r, R.id.etdob));
        assertEquals(30, TestApp.last("user").get("Person_Identifier").getAsInt());
    }

    @Test
    public void guardianAccountStatusPerStudentOfClassroom() throws Exception {
        // Guardian fields shared by both legal-guardian entries are kept in lg, including person
        // 30.
        String lg = "\"Gbook_Account_Created_Datetime\":\"\",\"Guardian_Middle_Name\":\"\",\"Person_Identifier\":30";
        // Posts one student with two guardians, one with an account created ("1") and one without
        // ("0"), which gives the expected 1/2 status.
        TestApp.post("school/gbook_account_status", "[{\"School_Identifier\":1,\"Classroom_Identifier\":1,\"Student_Identifier\":1,\"First_Name\":\"Kwame\","
                + "\"Last_Name\":\"Boateng\",\"Middle_Name\":\"\",\"Date_Of_Birth\":\"2016-05-11T00:00:00.000Z\",\"Classroom_Name\":\"Basic 4\","
                + "\"Legal_Guardians\":[{\"Legal_Guardian_Identifier\":1,\"Gbook_Account_Created\":\"1\",\"Legal_Guardian_Email\":\"efua@mail.example\","
                + "\"Guardian_First_Name\":\"Efua\",\"Guardian_Last_Name\":\"Boateng\"," + lg + "},"
                + "{\"Legal_Guardian_Identifier\":2,\"Gbook_Account_Created\":\"0\",\"Legal_Guardian_Email\":\"kojo@mail.example\","
                + "\"Guardian_First_Name\":\"Kojo\",\"Guardian_Last_Name\":\"Boateng\"," + lg + "}]}]");
        // Posts login details for person 30 so that the sent message can quote this username and
        // password.
        TestApp.post("student_legal_accounts", "{\"Classroom_Identifier\":1,\"User_Identifier\":7,\"User_Name\":\"efua.boateng\",\"Password\":\"pw123\","
                + "\"Person_Identifier\":30,\"First_Name\":\"Efua\",\"Middle_Name\":\"\",\"Last_Name\":\"Boateng\",\"Mobile_Phone_Number_1\":\"0244000000\"}");
        View v = menuButton(R.id.btngbookaccountstatus).getView();
        pick(v, R.id.spclassroom, "Basic 4");
        ViewGroup rows = v.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        assertEquals("Boateng, Kwame ", ((TextView) rows.getChildAt(0).findViewById(R.id.tvstudent)).getText().toString());
        assertEquals("1/2", ((TextView) rows.getChildAt(0).findViewById(R.id.tvgbookstatus)).getText().toString());
        // Waits for the loading dialog to close before ticking a guardian.
        TestApp.awaitNoLoadingDialog();
        // Send the created guardian their login details: check them, press Send.
        ((ViewGroup) rows.getChildAt(0).findViewById(R.id.llayout)).getChildAt(0).findViewById(R.id.chkbox).performClick();
        clickAndAwaitRecords(v.findViewById(R.id.btnsend), "school/send_message", 0);
        JsonObject sent = TestApp.last("school/send_message");
        assertEquals("School_Notification", sent.get("Message_Type").getAsString());
        JsonObject msg = sent.getAsJsonArray("Message_Array").get(0).getAsJsonObject();
        // Exactly one message is built for the one ticked guardian. It goes to that guardian's
        // email, and its text contains the username and password lines from the posted login.
        assertEquals(1, sent.getAsJsonArray("Message_Array").size());
        assertEquals("efua@mail.example", msg.get("Destination_Address_Email").getAsString());
        assertEquals(1, msg.get("Legal_Guardian_Identifier").getAsInt());
        assertTrue(msg.get("Email_Message").getAsString().contains("Username: efua.boateng\nPassword: pw123"));
    }

    @Test
    public void studentNameStaysAfterBackFromHisProfile() {
        View v = menuButton(R.id.btngbookaccount).getView();
        v.findViewById(R.id.btnfindstudent).performClick();
        pickStudent("Kwame");
        // The name is captured before leaving the screen. After the back-stack pop, the view must
        // be fetched again through current(), and once the guardian row reloads the name must
        // equal the captured one.
        String name = TestApp.text(v, R.id.tvname);
        assertTrue(name.contains("Kwame"));
        v.findViewById(R.id.btnedit).performClick();
        TestApp.waitUntil(() -> !(current() instanceof GBookAccountFragment));
        TestApp.awaitNoLoadingDialog();
        main.getSupportFragmentManager().popBackStackImmediate();
        TestApp.waitUntil(() -> current() instanceof GBookAccountFragment);
        View back = current().getView();
        ViewGroup guardians = back.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> guardians.getChildCount() == 1);
        assertEquals(name, TestApp.text(back, R.id.tvname));
    }
}
