package com.telvavan.infoviewsims.teacher;

import static org.junit.Assert.*;

import android.widget.EditText;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.teacher.StaffSetup;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TCH-01 adding a staff member through the setup wizard (personal, contacts, employment, submit). */
@RunWith(RobolectricTestRunner.class)
public class StaffSetupTest {

    private MainActivity main;
    private StaffSetup screen;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        main = TeacherNav.openHub();
        screen = TeacherNav.open(main, R.id.btnstaffsetup, StaffSetup.class);
    }

    private void type(int id, String text) {
        ((EditText) TeacherNav.view(screen, id)).setText(text);
    }

    private void click(int id) {
        TeacherNav.view(screen, id).performClick();
        TestApp.waitUntil(() -> true);
    }

    @Test
    public void newStaffMemberIsStored() {
        type(R.id.etfname, "Abena");
        type(R.id.etlname, "Darko");
        TeacherNav.pick(TeacherNav.view(screen, R.id.spgender), "Female");
        type(R.id.etdob, "12/04/1992");
        click(R.id.imgpersonnext);
        TeacherNav.pick(TeacherNav.view(screen, R.id.spmobileno1), "Ghana (+233)");
        type(R.id.etmobileno1, "0244555666");
        type(R.id.etemailaddress1, "abena.darko@riverside.example");
        click(R.id.imgconnext);
        type(R.id.etemployeedob, "01/09/2026");
        type(R.id.etjobtitle, "Librarian");
        click(R.id.imgempnext);
        TeacherNav.view(screen, R.id.llotherinfo).findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("staff").size() == 2);
        JsonObject staff = TestApp.server.records("staff").get(1).getAsJsonObject();
        assertEquals("Abena", staff.get("Frist_Name").getAsString());
        assertEquals("Darko", staff.get("Last_Name").getAsString());
        assertEquals("+2330244555666", staff.get("Mobile_Phone_Number_1").getAsString());
        assertEquals("Librarian", staff.get("Human_Resources_Title").getAsString());
        assertEquals("2026-09-01", staff.get("Employment_Date").getAsString().substring(0, 10));
        assertEquals("1992-04-12", staff.get("Date_Of_Birth").getAsString().substring(0, 10));
    }

    @Test
    public void wizardStopsOnMissingGenderCountryAndEmploymentDate() {
        type(R.id.etfname, "Abena");
        type(R.id.etlname, "Darko");
        click(R.id.imgpersonnext);
        assertEquals(main.getResources().getStringArray(R.array.genders)[0], TestApp.toast());
        TeacherNav.pick(TeacherNav.view(screen, R.id.spgender), "Female");
        type(R.id.etdob, "12/04/1992");
        click(R.id.imgpersonnext);
        type(R.id.etmobileno1, "0244555666");
        click(R.id.imgconnext);
        assertEquals(main.getString(R.string.selectcountryerror), TestApp.toast());
        TeacherNav.pick(TeacherNav.view(screen, R.id.spmobileno1), "Ghana (+233)");
        type(R.id.etemailaddress1, "abena.darko@riverside.example");
        click(R.id.imgconnext);
        click(R.id.imgempnext);
        assertEquals(main.getString(R.string.enter) + " " + main.getString(R.string.setup_employment_date),
                TestApp.toast());
        assertEquals(1, TestApp.server.records("staff").size());
    }
}
