/*
 * Tests of the staff setup wizard: its personal, contact and employment steps, moved through with
 * their next buttons. The server starts with one staff record and one teacher record, so each new
 * person makes a count of two. The staff form is opened from the hub directly; the teacher form is
 * the child fragment that the employee setup screen shows. The teacher test goes on to the login
 * offered after saving, creates a login for the new person, logs in as her and checks her profile.
 * The last test walks the validation toasts and checks that nothing was stored.
 */
package com.telvavan.infoviewsims.teacher;

import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.administration.CreateStaffTeacherLogin;
import com.telvavan.infoviewsims.fragment.settings.ProfileFragment;
import com.telvavan.infoviewsims.fragment.teacher.EmployeeSetupFragment;
import com.telvavan.infoviewsims.fragment.teacher.StaffSetup;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Adding a staff member / a teacher through the setup wizard (personal, contacts, employment, submit). */
@RunWith(RobolectricTestRunner.class)
public class StaffSetupTest {

    private MainActivity main;
    private StaffSetup screen;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        main = TeacherNav.openHub();
    }

    private void openStaffSetup() {
        screen = TeacherNav.open(main, R.id.btnstaffsetup, StaffSetup.class);
    }

    private void type(int id, String text) {
        ((EditText) TeacherNav.view(screen, id)).setText(text);
    }

    /**
     * Waits with an always-true condition after the click, so the step change it starts takes
     * effect before the next field is typed.
     */
    private void click(int id) {
        TeacherNav.view(screen, id).performClick();
        TestApp.waitUntil(() -> true);
    }

    /** Fills the personal, contact and employment steps and submits the wizard. */
    private void fillAndSubmit() {
        type(R.id.etfname, "Abena");
        type(R.id.etlname, "Darko");
        TeacherNav.pick(TeacherNav.view(screen, R.id.spgender), "Female");
        type(R.id.etdob, "12/04/1992");
        click(R.id.imgpersonnext);
        // The mobile country must be picked before the contact step will move on.
        TeacherNav.pick(TeacherNav.view(screen, R.id.spmobileno1), "Ghana (+233)");
        type(R.id.etmobileno1, "0244555666");
        type(R.id.etemailaddress1, "abena.darko@riverside.example");
        click(R.id.imgconnext);
        type(R.id.etemployeedob, "01/09/2026");
        type(R.id.etjobtitle, "Librarian");
        click(R.id.imgempnext);
        // The submit is looked up inside the last step's layout, so that step's button is the one
        // pressed.
        TeacherNav.view(screen, R.id.llotherinfo).findViewById(R.id.btnsubmit).performClick();
    }

    @Test
    public void newStaffMemberIsStored() {
        openStaffSetup();
        fillAndSubmit();
        // The new record is the second one, after the record already stored.
        TestApp.waitUntil(() -> TestApp.server.records("staff").size() == 2);
        JsonObject staff = TestApp.server.records("staff").get(1).getAsJsonObject();
        assertEquals("Abena", staff.get("Frist_Name").getAsString());
        assertEquals("Darko", staff.get("Last_Name").getAsString());
        // The picked country code is put in front of the typed number, and the number keeps its
        // leading zero.
        assertEquals("+2330244555666", staff.get("Mobile_Phone_Number_1").getAsString());
        assertEquals("Librarian", staff.get("Human_Resources_Title").getAsString());
        // Only the date part is compared: the typed day/month/year is stored as year-month-day.
        assertEquals("2026-09-01", staff.get("Employment_Date").getAsString().substring(0, 10));
        assertEquals("1992-04-12", staff.get("Date_Of_Birth").getAsString().substring(0, 10));
    }

    @Test
    public void newTeacherIsStoredAndOffersALogin() {
        EmployeeSetupFragment setup = TeacherNav.open(main, R.id.btnemployeesetup, EmployeeSetupFragment.class);
        TeacherNav.view(setup, R.id.tvteacher).performClick();
        // The teacher form is the child fragment in the setup screen's container, so the shared
        // fill steps work on it.
        screen = (StaffSetup) setup.getChildFragmentManager().findFragmentById(R.id.teachersetupcontainer);
        fillAndSubmit();
        TestApp.waitUntil(() -> TestApp.server.records("teacher").size() == 2);
        JsonObject teacher = TestApp.last("teacher");
        assertEquals("Abena", teacher.get("Frist_Name").getAsString());
        assertEquals("+2330244555666", teacher.get("Mobile_Phone_Number_1").getAsString());
        assertEquals("2026-09-01", teacher.get("Employment_Date").getAsString().substring(0, 10));
        // Saving a teacher leaves the staff records unchanged.
        assertEquals(1, TestApp.server.records("staff").size());
        // Yes: the login screen offers the new teacher (its Teacher_Identifier picks the row of the reloaded list)
        UserPreference pref = new UserPreference(main);
        // Waits for the employee cache to be reloaded with the new person and for the create-login
        // alert to show.
        TestApp.waitUntil(() -> pref.getEmployeeCache().contains("Abena")
                && main.getString(R.string.create_new_staff).equals(TestApp.alert()));
        // Accepting the alert opens the login screen with the new teacher already chosen.
        TestApp.confirm();
        CreateStaffTeacherLogin login = TestApp.awaitScreen(main, CreateStaffTeacherLogin.class);
        Spinner employee = TeacherNav.view(login, R.id.spemployee);
        // The employee spinner fills asynchronously, so the test waits for it to select the new
        // person.
        TestApp.waitUntil(() -> "Abena Darko".equals(String.valueOf(employee.getSelectedItem())));
        assertEquals("Darko", TestApp.text(login.getView(), R.id.etlname));
        // her login is made with her own person; she logs in and My Profile shows her
        org.robolectric.Shadows.shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        Spinner role = TeacherNav.view(login, R.id.sprole);
        // Waits until the role spinner has entries beyond its first one before choosing a role.
        TestApp.waitUntil(() -> role.getCount() > 1);
        role.setSelection(3);
        ((Spinner) TeacherNav.view(login, R.id.spgender)).setSelection(2);
        ((EditText) TeacherNav.view(login, R.id.etpassword)).setText("secret12");
        TeacherNav.view(login, R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> "Login Created".equals(TestApp.toast()));
        // The created user points to the same person record as the new teacher.
        assertEquals(teacher.get("Person_Identifier"), TestApp.last("user").get("Person_Identifier"));
        MainActivity her = TestApp.login("abena.darko@riverside.example", "secret12");
        // The task search with this argument is expected to open the profile screen awaited next.
        TestApp.searchTask(her, 130);
        ProfileFragment profile = TestApp.awaitScreen(her, ProfileFragment.class);
        TestApp.waitUntil(() -> "Abena".equals(TestApp.text(profile.getView(), R.id.etfname)));
        assertEquals("Darko", TestApp.text(profile.getView(), R.id.etlname));
    }

    @Test
    public void wizardStopsOnMissingGenderCountryAndEmploymentDate() {
        openStaffSetup();
        type(R.id.etfname, "Abena");
        type(R.id.etlname, "Darko");
        click(R.id.imgpersonnext);
        // With no gender chosen, the personal step stops with the first entry of the genders array
        // as its toast.
        assertEquals(main.getResources().getStringArray(R.array.genders)[0], TestApp.toast());
        TeacherNav.pick(TeacherNav.view(screen, R.id.spgender), "Female");
        type(R.id.etdob, "12/04/1992");
        click(R.id.imgpersonnext);
        type(R.id.etmobileno1, "0244555666");
        click(R.id.imgconnext);
        // A mobile number with no country chosen stops the contact step.
        assertEquals(main.getString(R.string.selectcountryerror), TestApp.toast());
        TeacherNav.pick(TeacherNav.view(screen, R.id.spmobileno1), "Ghana (+233)");
        type(R.id.etemailaddress1, "abena.darko@riverside.example");
        click(R.id.imgconnext);
        // The employment step is submitted with no employment date.
        click(R.id.imgempnext);
        assertEquals(main.getString(R.string.enter) + " " + main.getString(R.string.setup_employment_date),
                TestApp.toast());
        // Only the record stored before the test remains.
        assertEquals(1, TestApp.server.records("staff").size());
    }
}
