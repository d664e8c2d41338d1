/*
 * Exercises the student medical screens: the history search by date range, the stepwise incident
 * form, correcting a record from its history row, and the per-pupil conditions dialog. VISIT is a
 * stored history record, reused unchanged or altered with string replace to make variants. history
 * fills a fixed September range and waits for exactly one row, so it suits only tests that have a
 * single visit in that range. asthma opens a pupil's conditions dialog, checks the state of the
 * first box, toggles it and submits. Results are checked against the server records under
 * student/medical_history and student/medical_condition as well as against the rows shown.
 */
package com.telvavan.infoviewsims.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Medical history, record an incident, correct a record, students' medical conditions. */
public class StudentMedicalTest extends StudentTestBase {

    /**
     * One visit on 10 September for student 1, inside the range that history searches. Tests
     * change its identifier, date, doctor or closing field by replacing these exact substrings, so
     * rewording them would silently break those variants.
     */
    private static final String VISIT = "{\"Student_Medical_History_Identifier\":31,\"Student_Identifier\":1,\"Student_First_Name\":\"Kwame\","
            + "\"Student_Last_Name\":\"Boateng\",\"Classroom_Name\":\"Basic 4\",\"Date_Of_Issue\":\"2026-09-10T00:00:00.000Z\",\"Health_Issue\":\"Asthma\","
            + "\"Action_Taken\":\"Inhaler\",\"Student_Temperature\":\"37.9\",\"Medical_Incident_Report\":\"Short of breath\",\"Doctor_Name\":\"Dr Addo\","
            + "\"School_Identifier\":1}";

    /** Hub › Medical history › dates › Find: the rows. */
    private LinearLayout history(Fragment f) {
        ((EditText) view(f, R.id.startdate)).setText("01/09/2026");
        ((EditText) view(f, R.id.end_date)).setText("30/09/2026");
        // Finds visits between 1 and 30 September as typed in the two date fields.
        view(f, R.id.subfind).performClick();
        LinearLayout rows = view(f, R.id.Xlayout);
        // Waits for exactly one row; with two visits in range this wait would never be met, so the
        // two-visit test searches by hand.
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        return rows;
    }

    @Test
    public void historyListsTheRecordedVisits() throws Exception {
        // The visit is stored before the screen opens, so the search finds it.
        TestApp.post("student/medical_history", VISIT);
        Fragment f = hub(R.id.btnmedicalhistory);
        LinearLayout rows = history(f);
        // The name is checked with contains, since the row shows more than the first name.
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.Sname)).getText().toString().contains("Kwame"));
        assertEquals("Basic 4", ((TextView) rows.getChildAt(0).findViewById(R.id.Sclass)).getText().toString());
    }

    @Test
    public void historyRejectsAnEndBeforeTheStart() {
        Fragment f = hub(R.id.btnmedicalhistory);
        ((EditText) view(f, R.id.startdate)).setText("30/09/2026");
        ((EditText) view(f, R.id.end_date)).setText("01/09/2026");
        // A start date after the end date is refused with dateerror before any search runs.
        view(f, R.id.subfind).performClick();
        assertEquals(str(R.string.dateerror), TestApp.toast());
    }

    @Test
    public void incidentIsRecordedStepByStep() throws Exception {
        Fragment h = hub(R.id.btnmedicalhistory);
        // The fab on the history screen opens the incident form.
        Fragment f = tap(view(h, R.id.fab), h);
        ((EditText) view(f, R.id.edtsearch)).setText("Kwame");
        LinearLayout found = view(f, R.id.llayout);
        // The first search result is taken as Kwame, student 1, which the saved record confirms.
        found.getChildAt(0).performClick();
        LinearLayout choices = view(f, R.id.llayout2);
        // Two health-condition choices load, and the next step is refused with a literal toast
        // until one is ticked.
        TestApp.waitUntil(() -> choices.getChildCount() == 2);
        view(f, R.id.imgmednext).performClick();
        assertEquals("Select At Least One Health Condition", TestApp.toast());
        choices.getChildAt(0).findViewById(R.id.chktext).performClick();
        view(f, R.id.imgmednext).performClick();
        ((EditText) view(f, R.id.edttemp)).setText("38.2");
        view(f, R.id.imgtnext).performClick();
        // The same container is refilled with three choices for a later step; the first is ticked,
        // and the record shows it saved as Rest.
        TestApp.waitUntil(() -> choices.getChildCount() == 3);
        choices.getChildAt(0).findViewById(R.id.chktext).performClick();
        view(f, R.id.imgmednext).performClick();
        view(f, R.id.btnno).performClick();
        ((EditText) view(f, R.id.IssDate)).setText("11/09/2026");
        view(f, R.id.submit_data).performClick();
        // The saved record is found by the temperature typed, 38.2.
        TestApp.waitUntil(() -> TestApp.record("student/medical_history", "Student_Temperature", "38.2") != null);
        JsonObject r = TestApp.record("student/medical_history", "Student_Temperature", "38.2");
        assertEquals("1", r.get("Student_Identifier").getAsString());
        assertEquals("Asthma", r.get("Health_Issue").getAsString());
        assertEquals("Rest", r.get("Action_Taken").getAsString());
        // back on the medical history: the visit is listed with the pupil's name and classroom
        TestApp.waitUntil(() -> current() == h && h.getView() != null);
        LinearLayout rows = history(h);
        assertEquals("Kwame  Boateng", ((TextView) rows.getChildAt(0).findViewById(R.id.Sname)).getText().toString());
        assertEquals("Basic 4", ((TextView) rows.getChildAt(0).findViewById(R.id.Sclass)).getText().toString());
    }

    /** Kwame's and Abena's Asthma are rows of their own: Kwame's is still ticked after Abena's, and can be unticked. */
    @Test
    public void eachPupilsConditionIsARecordOfItsOwn() {
        // Both Basic 4 pupils start without conditions, so each pupil's first Asthma tick must
        // create a separate record.
        Fragment f = hub(R.id.btnstudentsmedicalconditions);
        StudentReportsTest.pick(view(f, R.id.spclassroom), "Basic 4");
        LinearLayout students = view(f, R.id.llstudents);
        TestApp.waitUntil(() -> students.getChildCount() == 2);
        // Row order is not assumed: kwame is 0 or 1, and 1 - kwame is Abena's row.
        int kwame = ((TextView) students.getChildAt(0).findViewById(R.id.tvstudent)).getText().toString().startsWith("Kwame") ? 0 : 1;
        asthma(students, kwame, false);
        // One record after Kwame's tick, and a second one after Abena's, shows hers was not merged
        // into his.
        TestApp.waitUntil(() -> TestApp.server.records("student/medical_condition").size() == 1);
        asthma(students, 1 - kwame, false);
        TestApp.waitUntil(() -> TestApp.server.records("student/medical_condition").size() == 2);
        // The third call expects Kwame's box to be still ticked and then unticks it, which sets
        // his record to No while Abena's stays Yes.
        asthma(students, kwame, true);
        TestApp.waitUntil(() -> "No".equals(TestApp.record("student/medical_condition", "Student_Identifier", 1).get("Condition_Present").getAsString()));
        assertEquals("Yes", TestApp.record("student/medical_condition", "Student_Identifier", 2).get("Condition_Present").getAsString());
    }

    /** A visit recorded by Kofi Owusu and corrected by the admin keeps its other fields and is still Kofi Owusu's. */
    @Test
    public void aRecordIsCorrectedFromItsRow() throws Exception {
        // Adds Created_By by replacing the visit's closing field, so the test can check that the
        // creator survives the update.
        TestApp.post("student/medical_history", VISIT.replace("\"School_Identifier\":1}", "\"School_Identifier\":1,\"Created_By\":\"Kofi Owusu\"}"));
        Fragment h = hub(R.id.btnmedicalhistory);
        // The single stored visit satisfies history's one-row wait.
        Fragment f = tap(history(h).getChildAt(0), h);
        EditText doctor = view(f, R.id.UpDocName);
        // The doctor field loads asynchronously; waiting for Dr Addo makes sure the edit replaces
        // a loaded value.
        TestApp.waitUntil(() -> doctor.getText().toString().equals("Dr Addo"));
        doctor.setText("Dr Mensah");
        view(f, R.id.update_data).performClick();
        TestApp.waitUntil(() -> "Dr Mensah".equals(TestApp.record("student/medical_history", "Student_Medical_History_Identifier", 31).get("Doctor_Name").getAsString()));
        // Fields that were not edited, and the creator, must remain after the update.
        assertEquals("Asthma", TestApp.record("student/medical_history", "Student_Medical_History_Identifier", 31).get("Health_Issue").getAsString());
        assertEquals("Kofi Owusu", TestApp.record("student/medical_history", "Student_Medical_History_Identifier", 31).get("Created_By").getAsString());
    }

    /** Kwame's two visits: the earlier one's row opens the earlier one's details. */
    @Test
    public void theClickedVisitIsTheOneOpenedForCorrection() throws Exception {
        TestApp.post("student/medical_history", VISIT);
        // A second visit, 32, two days later and with Dr Badu, built from VISIT by replacement.
        TestApp.post("student/medical_history", VISIT.replace("\"Student_Medical_History_Identifier\":31", "\"Student_Medical_History_Identifier\":32")
                .replace("2026-09-10", "2026-09-12").replace("Dr Addo", "Dr Badu"));
        Fragment h = hub(R.id.btnmedicalhistory);
        ((EditText) view(h, R.id.startdate)).setText("01/09/2026");
        ((EditText) view(h, R.id.end_date)).setText("30/09/2026");
        view(h, R.id.subfind).performClick();
        LinearLayout rows = view(h, R.id.Xlayout);
        // Two rows are expected, so history's one-row wait cannot be used here.
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        Fragment f = tap(rows.getChildAt(0), h);
        EditText doctor = view(f, R.id.UpDocName);
        // Dr Addo belongs to visit 31; seeing Dr Badu instead would mean a different visit had
        // been opened.
        TestApp.waitUntil(() -> doctor.getText().toString().equals("Dr Addo"));
    }

    /** Basic 4 of East Campus, picked as the second Basic 4 of the list, lists its own pupil Kofi alone. */
    @Test
    public void theSecondOfTwoSameNamedClassroomsListsItsOwnPupils() throws Exception {
        secondBasic4WithKofi();
        Fragment f = hub(R.id.btnstudentsmedicalconditions);
        android.widget.AutoCompleteTextView classroom = view(f, R.id.spclassroom);
        assertEquals("Basic 4", classroom.getAdapter().getItem(2)); // Basic 4, Basic 5, Basic 4
        // Passing false to setText skips filtering, so the adapter keeps all three names and
        // position 2 stays valid.
        classroom.setText("Basic 4", false);
        // Calling the listener with position 2 selects by position rather than by name, which is
        // the only way to tell the two Basic 4 entries apart.
        classroom.getOnItemClickListener().onItemClick(null, null, 2, 2);
        LinearLayout students = view(f, R.id.llstudents);
        // Waits for any rows to load and then asserts the count, so a list still filling does not
        // pass early.
        TestApp.waitUntil(() -> students.getChildCount() > 0);
        assertEquals(1, students.getChildCount());
        assertTrue(((TextView) students.getChildAt(0).findViewById(R.id.tvstudent)).getText().toString().startsWith("Kofi"));
    }

    /** The pupil's row › details: Asthma is shown ticked (or not), is clicked, and the dialog submitted. */
    private static void asthma(LinearLayout students, int row, boolean ticked) {
        students.getChildAt(row).findViewById(R.id.btndetails).performClick();
        // The details dialog is read through Robolectric's latest-dialog record.
        Dialog d = ShadowDialog.getLatestDialog();
        LinearLayout conditions = d.findViewById(R.id.llmedicalconditions);
        // Two conditions are listed, and the first one is Asthma.
        TestApp.waitUntil(() -> conditions.getChildCount() == 2);
        android.widget.CheckBox box = conditions.getChildAt(0).findViewById(R.id.checkbox);
        // ticked is the state the box must already show, so a record shared between pupils would
        // fail here.
        assertEquals(ticked, box.isChecked());
        box.performClick();
        d.findViewById(R.id.btnsubmit).performClick();
    }

    @Test
    public void conditionsAreUntickedAndAdded() throws Exception {
        // A stored Yes for condition 1 on Kwame, identifier 9, so his first box starts ticked.
        TestApp.post("student/medical_condition", "{\"Student_Medical_Condition_Identifier\":9,\"Medical_Condition_Identifier\":1,\"Student_Identifier\":1,"
                + "\"Condition_Present\":\"Yes\",\"Student_Medical_Status\":\"Active\",\"School_Identifier\":1}");
        Fragment f = hub(R.id.btnstudentsmedicalconditions);
        StudentReportsTest.pick(view(f, R.id.spclassroom), "Basic 4");
        LinearLayout students = view(f, R.id.llstudents);
        TestApp.waitUntil(() -> students.getChildCount() == 2);
        int row = ((TextView) students.getChildAt(0).findViewById(R.id.tvstudent)).getText().toString().startsWith("Kwame") ? 0 : 1;
        students.getChildAt(row).findViewById(R.id.btndetails).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        LinearLayout conditions = d.findViewById(R.id.llmedicalconditions);
        TestApp.waitUntil(() -> conditions.getChildCount() == 2);
        // Unticks condition 1 and ticks condition 2 in the same submit.
        conditions.getChildAt(0).findViewById(R.id.checkbox).performClick();
        conditions.getChildAt(1).findViewById(R.id.checkbox).performClick();
        d.findViewById(R.id.btnsubmit).performClick();
        // Done once record 9 reads No and a second record exists, the one added for condition 2.
        TestApp.waitUntil(() -> TestApp.server.records("student/medical_condition").size() == 2
                && "No".equals(TestApp.record("student/medical_condition", "Student_Medical_Condition_Identifier", 9).get("Condition_Present").getAsString()));
        JsonObject added = TestApp.record("student/medical_condition", "Medical_Condition_Identifier", 2);
        assertEquals("Yes", added.get("Condition_Present").getAsString());
        assertEquals("1", added.get("Student_Identifier").getAsString());
    }
}
