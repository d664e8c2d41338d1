/*
 * Tests handing a pupil over to a responsible person and the log that results. person builds a
 * stored responsible person, Kojo Mensah for student 1, with Pick_Up_Allowed taken from its
 * argument. choosePerson searches for Kwame on the pick-up screen and clicks the single person
 * listed, after which the screen lists pupils that can be ticked. Tests check the record under
 * pick_up_drop_off_log, or check that a refused person leaves none.
 */
package com.telvavan.infoviewsims.student;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.administration.AdministrationFragment;
import com.telvavan.infoviewsims.utils.Utils;

import org.junit.Test;

/** Hand a student over: search the student, choose the responsible person, tick the student, submit. */
public class StudentPickUpTest extends StudentTestBase {

    /**
     * Identifiers 40 and 15 are fixed, and the log is later checked for 15; allowed is inserted as
     * given, which the tests pass as 1 or 0.
     */
    static String person(String allowed) {
        return "{\"First_Name\":\"Kojo\",\"Last_Name\":\"Mensah\",\"Middle_Name\":\"\",\"Person_Identifier\":40,\"Student_Identifier\":1,"
                + "\"Responsible_Person_Picture\":\"\",\"Student_Pick_Up_Drop_Off_Identifier\":15,\"Pick_Up_Drop_Off_Type\":\"Pick Up\","
                + "\"Pick_Up_Allowed\":\"" + allowed + "\",\"Responsible_Person_Card_Type\":\"\",\"Responsible_Person_Card\":\"\","
                + "\"Pick_Up_Drop_Off_Start_Date\":\"\",\"Pick_Up_Drop_Off_End_Date\":\"\",\"School_Identifier\":1,\"Email\":\"\","
                + "\"Mobile_Phone_Number\":\"\",\"Legal_Guardian_Identifier\":1,\"Status\":\"Active\"}";
    }

    /** Hub › Pick-up/drop-off › search "Kwame" › his row › the responsible person's row. */
    private Fragment choosePerson() {
        Fragment f = hub(R.id.btnpickupdropoff);
        ((EditText) view(f, R.id.edtsearch)).setText("Kwame");
        ((LinearLayout) view(f, R.id.llayout)).getChildAt(0).performClick();
        LinearLayout persons = view(f, R.id.llayoutresperson);
        // Waits for exactly one responsible person, so each test must store exactly one
        // beforehand.
        TestApp.waitUntil(() -> persons.getChildCount() == 1);
        persons.getChildAt(0).performClick();
        return f;
    }

    @Test
    public void tickedStudentIsHandedOverToTheAllowedPerson() throws Exception {
        TestApp.post("responsible_person", person("1"));
        Fragment f = choosePerson();
        LinearLayout students = view(f, R.id.llayoutpickupstudent);
        // Three pupils are listed, and only the one whose name contains Kwame is ticked, wherever
        // it appears.
        TestApp.waitUntil(() -> students.getChildCount() == 3);
        for (int i = 0; i < 3; i++) {
            if (((TextView) students.getChildAt(i).findViewById(R.id.tvstudentname)).getText().toString().contains("Kwame")) {
                students.getChildAt(i).findViewById(R.id.chkselect).performClick();
            }
        }
        view(f, R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("pick_up_drop_off_log").size() == 1);
        JsonObject log = TestApp.server.records("pick_up_drop_off_log").get(0).getAsJsonObject();
        assertEquals(1, log.get("Student_Identifier").getAsInt());
        // 15 is the pick-up record of the person that person("1") stored.
        assertEquals(15, log.get("Student_Pick_Up_Drop_Off_Identifier").getAsInt());
        assertEquals("Pick Up", log.get("Pick_Up_Drop_Off_Type").getAsString());
    }

    /** A hand-over to a person registered on Administration's screen is a row of the log, named as made. */
    @Test
    public void handOverIsListedInTheLogWithItsPupilAndPerson() {
        // Here the person is created through Administration's screen rather than posted, so the
        // hand-over uses a record the app wrote itself.
        TestApp.openDrawerRow(main, str(R.string.sims_dashboard_administration));
        TestApp.waitUntil(() -> current() instanceof AdministrationFragment);
        View v = tap(view(current(), R.id.btncreatepickupdropoffperson), current()).getView();
        TestApp.type(v, R.id.edtsearch, "Kwame");
        LinearLayout found = v.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> found.getChildCount() == 1);
        found.getChildAt(0).performClick();
        // The details section must be shown before its fields can be typed.
        TestApp.waitUntil(() -> TestApp.shown(v.findViewById(R.id.layout_persondetails)));
        TestApp.type(v, R.id.etfname, "Kojo");
        TestApp.type(v, R.id.etlname, "Antwi");
        ((Spinner) v.findViewById(R.id.spmobileno)).setSelection(1);
        TestApp.type(v, R.id.etmobile, "0244777888");
        ((Spinner) v.findViewById(R.id.spgender)).setSelection(1);
        // imgnext leads to the step where the type and the card are set.
        v.findViewById(R.id.imgnext).performClick();
        StudentReportsTest.pick(v.findViewById(R.id.sptype), "Pick Up");
        TestApp.type(v, R.id.etcardtype, "Ghana Card");
        TestApp.type(v, R.id.etcardnumber, "GHA-123456789-0");
        v.findViewById(R.id.btnsubmit).performClick();
        // Exactly one responsible person record is needed for choosePerson's one-row wait.
        TestApp.waitUntil(() -> TestApp.server.records("responsible_person").size() == 1);
        Fragment f = choosePerson();
        LinearLayout students = view(f, R.id.llayoutpickupstudent);
        TestApp.waitUntil(() -> students.getChildCount() == 3);
        for (int i = 0; i < 3; i++) {
            if (TestApp.text(students.getChildAt(i), R.id.tvstudentname).contains("Kwame")) {
                students.getChildAt(i).findViewById(R.id.chkselect).performClick();
            }
        }
        view(f, R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("pick_up_drop_off_log").size() == 1);
        Fragment log = hub(R.id.btnpickupdropofflog);
        // The log is searched for today at both ends, the day the hand-over was made.
        TestApp.type(log.getView(), R.id.start_date, Utils.getCurrentDateUI());
        TestApp.type(log.getView(), R.id.end_date, Utils.getCurrentDateUI());
        view(log, R.id.submit_info).performClick();
        LinearLayout rows = view(log, R.id.stud_list);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        // Names show two spaces between the first and last name.
        assertEquals("Kwame  Boateng", TestApp.text(rows.getChildAt(0), R.id.txt_name));
        assertEquals("Kojo  Antwi", TestApp.text(rows.getChildAt(0), R.id.txt_authperson));
        assertEquals("Pick Up", TestApp.text(rows.getChildAt(0), R.id.txt_type));
    }

    @Test
    public void aPersonNotAllowedIsRefused() throws Exception {
        TestApp.post("responsible_person", person("0"));
        Fragment f = choosePerson();
        // A person stored with Pick_Up_Allowed 0 is refused with this toast, and no pupils are
        // listed.
        assertEquals("Responsible Person Is Not Allowed", TestApp.toast());
        assertEquals(0, ((LinearLayout) view(f, R.id.llayoutpickupstudent)).getChildCount());
        view(f, R.id.btnsubmit).performClick();
        // Submitting with nothing chosen is refused with the first pickup_type message and writes
        // no log.
        assertEquals(main.getResources().getStringArray(R.array.pickup_type)[0], TestApp.toast());
        assertEquals(0, TestApp.server.records("pick_up_drop_off_log").size());
    }
}
