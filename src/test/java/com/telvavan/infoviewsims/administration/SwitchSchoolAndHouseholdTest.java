/*
 * Covers switching the current school and the household report. Switching reads the school list
 * stored in UserPreference. With only the default school the button just toasts; with two stored
 * schools it shows a picker dialog, and a row click updates the preference's school id and name.
 * The household test posts guardians with student lists and checks that the report joins guardians
 * into family rows and that a row opens the family's students.
 */
package com.telvavan.infoviewsims.administration;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.administration.HouseHold;
import com.telvavan.infoviewsims.fragment.administration.HouseHoldReport;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;

/** Switch school account, household report and a household's detail. */
public class SwitchSchoolAndHouseholdTest extends AdminTestBase {

    /**
     * Builds one school entry in the string-map form that setSCHOOL_ARRAY takes, with
     * Branch_Indicator set to "0" and an email derived from the id.
     */
    private static HashMap<String, String> school(String id, String name) {
        HashMap<String, String> m = new HashMap<>();
        m.put("School_Identifier", id);
        m.put("School_Name", name);
        m.put("School_Email", "office@" + id + ".example");
        m.put("Branch_Indicator", "0");
        return m;
    }

    @Test
    public void oneSchoolUserGetsNoSchoolsToast() {
        hubButton(R.id.btnswitchschoolaccount).performClick();
        assertEquals(main.getString(R.string.fail_schoolaccount), TestApp.toast());
        // No dialog fragment may be added when there is no other school to switch to.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void pickAnotherSchoolMakesItCurrent() {
        UserPreference pref = new UserPreference(main);
        ArrayList<HashMap<String, String>> schools = new ArrayList<>();
        schools.add(school("1", "Riverside Academy"));
        schools.add(school("2", "Hillside School"));
        // Stores two schools together with their count, so the switch button has an alternative to
        // offer.
        pref.setSCHOOL_ARRAY(schools, schools.size());
        hubButton(R.id.btnswitchschoolaccount).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment d = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        ViewGroup rows = d.getDialog().findViewById(R.id.llayout);
        assertEquals(2, rows.getChildCount());
        // Row 1 is the second school. The dialog is removed on selection, so waiting for its
        // removal marks when the preference has been updated.
        rows.getChildAt(1).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") == null);
        assertEquals("2", pref.getSchoolId());
        assertEquals("Hillside School", pref.getSchoolName());
    }

    @Test
    public void householdsGroupGuardiansAndRowShowsStudents() throws Exception {
        // The first two guardians share the same two-student list, and the third has one student
        // of its own. The report is expected to give 2 families, the first row naming both last
        // names with 2 students.
        String kids = "\"Students\":[{\"Frist_Name\":\"Kwame\",\"Last_Name\":\"Boateng\",\"Middle_Name\":\"\",\"Classroom_Name\":\"Basic 4\"},"
                + "{\"Frist_Name\":\"Akosua\",\"Last_Name\":\"Boateng\",\"Middle_Name\":\"\",\"Classroom_Name\":\"Basic 2\"}]";
        TestApp.post("householding_report", "[{\"Legal_Guardian_Identifier\":1,\"Legal_Guardian_First_Name\":\"Efua\",\"Legal_Guardian_Last_Name\":\"Boateng\",\"School_Identifier\":1," + kids + "},"
                + "{\"Legal_Guardian_Identifier\":2,\"Legal_Guardian_First_Name\":\"Kojo\",\"Legal_Guardian_Last_Name\":\"Mensah\",\"School_Identifier\":1," + kids + "},"
                + "{\"Legal_Guardian_Identifier\":3,\"Legal_Guardian_First_Name\":\"Adjoa\",\"Legal_Guardian_Last_Name\":\"Asante\",\"School_Identifier\":1,"
                + "\"Students\":[{\"Frist_Name\":\"Yaa\",\"Last_Name\":\"Asante\",\"Middle_Name\":\"\",\"Classroom_Name\":\"Basic 4\"}]}]");
        HouseHoldReport f = search(229);
        ViewGroup rows = view(f, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        assertEquals("No. Of Families: 2", ((TextView) view(f, R.id.tvtotal)).getText().toString());
        assertEquals("Boateng/Mensah", ((TextView) rows.getChildAt(0).findViewById(R.id.tvhousehold)).getText().toString());
        assertEquals("2", ((TextView) rows.getChildAt(0).findViewById(R.id.tvnumber)).getText().toString());
        // Clicking a family opens HouseHold listing its students. Each name reads last, comma,
        // first and ends with a space; the posted middle names are empty.
        rows.getChildAt(0).performClick();
        TestApp.waitUntil(() -> current() instanceof HouseHold);
        ViewGroup students = current().getView().findViewById(R.id.llayout);
        assertEquals(2, students.getChildCount());
        assertEquals("Boateng, Akosua ", ((TextView) students.getChildAt(1).findViewById(R.id.tvstudentname)).getText().toString());
        assertEquals("Basic 2", ((TextView) students.getChildAt(1).findViewById(R.id.tvclassroom)).getText().toString());
    }
}
