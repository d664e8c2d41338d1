/*
 * Covers the student hub's report screens and their date checks: birthdays by month, admissions
 * with gender totals, population per classroom, and the pick-up/drop-off log. Each data test first
 * posts fixture records to the in-memory server with TestApp.post. It then opens the screen
 * through hub and waits for the row count the fixture implies before reading rows. pick and text
 * are static so that other test classes can reuse them; the transcript tests call pick for their
 * drop-downs.
 */
package com.telvavan.infoviewsims.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;

import org.junit.Test;

/** Birthdays, admissions, population, pick-up/drop-off log, and their date rules. */
public class StudentReportsTest extends StudentTestBase {

    /** Chooses a row of a drop-down as a tap on it does: its text, then its item listener. */
    static void pick(AutoCompleteTextView drop, String text) {
        // Passing false to setText stops the drop-down from filtering and popping up, so only the
        // box's text changes.
        drop.setText(text, false);
        // The listener is called directly with a null parent and view and with position and id 0.
        // The transcript tests call it themselves with position 1 where the row matters.
        drop.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    static String text(LinearLayout rows, int row, int id) {
        // Returns the text of the view with the given id inside child number row of the list
        // layout.
        return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void birthdayReportListsTheMonthsBirthdaysByLastName() throws Exception {
        // Two students share a birth month and are posted in the opposite order to the expected
        // listing, so the order seen comes from the screen's sorting by last name.
        TestApp.post("student/birthdays", "[{\"Student_Identifier\":5,\"Frist_Name\":\"Esi\",\"Middle_Name\":\"\",\"Last_Name\":\"Quaye\","
                + "\"Date_Of_Birth\":\"2016-05-20T00:00:00.000Z\",\"Status\":\"Active\",\"Classroom_Name\":\"Basic 4\",\"Classroom_Identifier\":1,\"School_Identifier\":1},"
                + "{\"Student_Identifier\":6,\"Frist_Name\":\"Kojo\",\"Middle_Name\":\"\",\"Last_Name\":\"Adu\","
                + "\"Date_Of_Birth\":\"2015-05-02T00:00:00.000Z\",\"Status\":\"Active\",\"Classroom_Name\":\"Basic 5\",\"Classroom_Identifier\":2,\"School_Identifier\":1}]");
        Fragment f = hub(R.id.btnstudentbdayreport);
        pick(view(f, R.id.spmonth), "May");
        LinearLayout rows = view(f, R.id.llitems);
        // Two rows are expected because both fixture birthdays fall in the month picked.
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        // Names appear last name first. trim allows for padding around them.
        assertEquals("Adu Kojo", text(rows, 0, R.id.tvstudentname).trim());
        assertEquals("Quaye Esi", text(rows, 1, R.id.tvstudentname).trim());
    }

    @Test
    public void admissionReportCountsAdmissionsByGender() throws Exception {
        // Three admissions are posted, two female and one male.
        TestApp.post("student/admission_search", "[{\"Frist_Name\":\"Esi\",\"Middle_Name\":\"\",\"Last_Name\":\"Quaye\",\"Gender\":\"Female\",\"Status\":\"Active\","
                + "\"Admission_Date\":\"2026-09-07T00:00:00.000Z\",\"Classroom_Name\":\"Basic 4\",\"Created_Datetime\":\"2026-09-07T00:00:00.000Z\",\"School_Identifier\":1},"
                + "{\"Frist_Name\":\"Kojo\",\"Middle_Name\":\"\",\"Last_Name\":\"Adu\",\"Gender\":\"Male\",\"Status\":\"Active\","
                + "\"Admission_Date\":\"2026-09-08T00:00:00.000Z\",\"Classroom_Name\":\"Basic 5\",\"Created_Datetime\":\"2026-09-08T00:00:00.000Z\",\"School_Identifier\":1},"
                + "{\"Frist_Name\":\"Ama\",\"Middle_Name\":\"\",\"Last_Name\":\"Badu\",\"Gender\":\"Female\",\"Status\":\"Active\","
                + "\"Admission_Date\":\"2026-10-01T00:00:00.000Z\",\"Classroom_Name\":\"Basic 5\",\"Created_Datetime\":\"2026-10-01T00:00:00.000Z\",\"School_Identifier\":1}]");
        Fragment f = hub(R.id.btnstudentadmissionreport);
        // Submit is pressed without typing dates, and all three fixture records are expected as
        // rows.
        view(f, R.id.btnsubmit).performClick();
        LinearLayout rows = view(f, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 3);
        // Row 0 shows, as last name, comma, first name, the fixture's second record, so rows are
        // not in posting order.
        assertEquals("Adu, Kojo", text(rows, 0, R.id.tvstudent).trim());
        // Each total is the label, then ": ", then the count: 2 for female and 1 for male.
        assertEquals(str(R.string.setup_gender_female) + ": 2", ((TextView) view(f, R.id.tvfemale)).getText().toString());
        assertEquals(str(R.string.setup_gender_male) + ": 1", ((TextView) view(f, R.id.tvmale)).getText().toString());
    }

    @Test
    public void admissionReportRejectsABadDateAndAnEndBeforeTheStart() {
        Fragment f = hub(R.id.btnstudentadmissionreport);
        EditText start = view(f, R.id.etstartdate);
        EditText end = view(f, R.id.etenddate);
        // A trailing letter makes the start text no valid date, so datevaliderror comes before any
        // range check.
        start.setText("31/02/2026x");
        end.setText("01/03/2026");
        view(f, R.id.btnsubmit).performClick();
        assertEquals(str(R.string.datevaliderror), TestApp.toast());
        // With a valid start now later than the end, the range check answers dateerror.
        start.setText("10/03/2026");
        view(f, R.id.btnsubmit).performClick();
        assertEquals(str(R.string.dateerror), TestApp.toast());
    }

    @Test
    public void populationReportShowsCountsPerClassroomAndTotals() throws Exception {
        // Per-classroom counts plus one school-wide total are posted, with the counts given as
        // strings.
        TestApp.post("student/population", "{\"School_Identifier\":1,\"Class_Population\":["
                + "{\"Classroom_Name\":\"Basic 4\",\"Classroom_Identifier\":1,\"Student_Count\":\"2\",\"Student_Male_Count\":\"1\",\"Student_Female_Count\":\"1\"},"
                + "{\"Classroom_Name\":\"Basic 5\",\"Classroom_Identifier\":2,\"Student_Count\":\"1\",\"Student_Male_Count\":\"1\",\"Student_Female_Count\":\"0\"}],"
                + "\"School_Population\":[{\"Student_Count\":\"3\",\"Student_Male_Count\":\"2\",\"Student_Female_Count\":\"1\"}]}");
        Fragment f = hub(R.id.btnstudentpopulationreport);
        LinearLayout rows = view(f, R.id.llayout);
        // Three rows: one per classroom, then a Total row last.
        TestApp.waitUntil(() -> rows.getChildCount() == 3);
        assertEquals("Basic 5", text(rows, 1, R.id.tvclassroom));
        assertEquals("Total", text(rows, 2, R.id.tvclassroom));
        // The total fields show the School_Population figures: 3 students, 2 of them male.
        assertEquals("3", ((TextView) view(f, R.id.tvtotalstudents)).getText().toString());
        assertEquals("2", ((TextView) view(f, R.id.tvtotalmale)).getText().toString());
    }

    @Test
    public void pickUpDropOffLogListsTheLoggedHandOvers() throws Exception {
        // One logged pick-up, with student, authorised person and staff member named.
        TestApp.post("pick_up_drop_off_log", "[{\"Student_First_Name\":\"Kwame\",\"Student_Last_Name\":\"Boateng\",\"Pick_Up_Drop_Off_Person_First_Name\":\"Efua\","
                + "\"Pick_Up_Drop_Off_Person_Last_Name\":\"Boateng\",\"Event\":\"Pick Up\",\"Staff_First_Name\":\"Ama\",\"Staff_Last_Name\":\"Mensah\","
                + "\"Date_Recorded\":\"2026-09-10T15:00:00.000Z\",\"School_Identifier\":1}]");
        Fragment f = hub(R.id.btnpickupdropofflog);
        ((EditText) view(f, R.id.start_date)).setText("01/09/2026");
        ((EditText) view(f, R.id.end_date)).setText("30/09/2026");
        // The range typed encloses the entry's recorded date.
        view(f, R.id.submit_info).performClick();
        LinearLayout rows = view(f, R.id.stud_list);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        assertTrue(text(rows, 0, R.id.txt_name).contains("Kwame"));
        assertTrue(text(rows, 0, R.id.txt_authperson).contains("Efua"));
        // startsWith and endsWith together check that the staff member is shown first name, then
        // last name, with something between them.
        assertTrue(text(rows, 0, R.id.txt_teacher).startsWith("Ama "));
        assertTrue(text(rows, 0, R.id.txt_teacher).endsWith(" Mensah"));
    }

    @Test
    public void pickUpDropOffLogAsksForTheStartDate() {
        Fragment f = hub(R.id.btnpickupdropofflog);
        ((EditText) view(f, R.id.start_date)).setText("");
        ((EditText) view(f, R.id.end_date)).setText("30/09/2026");
        view(f, R.id.submit_info).performClick();
        assertEquals(str(R.string.enter) + " " + str(R.string.startdate), TestApp.toast());
    }
}
