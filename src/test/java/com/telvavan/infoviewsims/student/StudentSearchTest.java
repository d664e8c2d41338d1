/*
 * Tests search by name from the student hub, the student dashboard reached by tapping a result
 * row, and the bulk switch of checked students to Inactive. Fixtures are posted to the in-memory
 * server before screens open, and outcomes are read back from its store through status and
 * TestApp.record. The reason dialog is driven by chooseReasonAndSubmit of the base class.
 */
package com.telvavan.infoviewsims.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.student.StudentDashboardFragment;

import org.junit.Test;

/** The student dashboard, and searching students and setting one inactive. */
public class StudentSearchTest extends StudentTestBase {

    /** Hub › Search student › search by name; returns the screen with the rows shown. */
    private Fragment search(String name) {
        Fragment f = hub(R.id.btnsearchstudent);
        ((EditText) view(f, R.id.studentname)).setText(name);
        // The search runs on tapping the image beside the name box.
        view(f, R.id.imgstdnamesearch).performClick();
        return f;
    }

    static String status(String path, int id) {
        // Scans the records stored under path for the given Student_Identifier and returns that
        // record's Status text, or null when no record has the id.
        for (JsonElement e : TestApp.server.records(path)) {
            if (e.getAsJsonObject().get("Student_Identifier").getAsInt() == id) {
                return e.getAsJsonObject().get("Status").getAsString();
            }
        }
        return null;
    }

    @Test
    public void dashboardShowsTheStudentsBehaviourCounts() throws Exception {
        // Counts for two students are posted. Only student 1's (4 up, 2 down) should reach the
        // dashboard, never student 2's 9.
        TestApp.post("student/performance", "[{\"type\":\"behavior\",\"value\":\"Positive\",\"count\":4,\"Student_Identifier\":1},"
                + "{\"type\":\"behavior\",\"value\":\"Negative\",\"count\":2,\"Student_Identifier\":1},"
                + "{\"type\":\"behavior\",\"value\":\"Positive\",\"count\":9,\"Student_Identifier\":2}]");
        Fragment f = search("Kwame");
        LinearLayout rows = view(f, R.id.llayout);
        assertEquals(1, rows.getChildCount());
        Fragment dash = tap(rows.getChildAt(0).findViewById(R.id.tvstudentname), f);
        assertEquals(StudentDashboardFragment.class, dash.getClass());
        TextView up = view(dash, R.id.behaviorUp_TextView_StudentDashboardFragment);
        // The counts arrive after the dashboard opens, so the up count is awaited first and the
        // down count then read.
        TestApp.waitUntil(() -> up.getText().toString().equals("4"));
        assertEquals("2", ((TextView) view(dash, R.id.behaviorDown_TextView_StudentDashboardFragment)).getText().toString());
    }

    /** A student with an ID card on record gets the card link on the dashboard. */
    @Test
    public void dashboardOffersTheStudentsIdCard() throws Exception {
        // The card URL of student 1 points at a path on the test server itself.
        TestApp.put("student", "{\"Student_Identifier\":1,\"Identification_Card_Image_S3_URL\":\"" + TestApp.server.baseUrl() + "cards/student-1.png\"}");
        Fragment dash = dashboard("Kwame");
        TestApp.settle();
        assertTrue(TestApp.shown(view(dash, R.id.tvcard)));
    }

    @Test
    public void checkedStudentIsSetInactiveWithTheChosenReason() throws Exception {
        // One active reason in the Inactive Reason category is posted for the dialog's picker to
        // list.
        TestApp.post("student/status_change_reason", reason("Transferred", "Inactive Reason"));
        Fragment f = search("Abena");
        LinearLayout rows = view(f, R.id.llayout);
        ((CheckBox) rows.getChildAt(0).findViewById(R.id.chkselect)).setChecked(true);
        view(f, R.id.tvactive).performClick();
        chooseReasonAndSubmit(f);
        TestApp.waitUntil(() -> "Inactive".equals(status("student", 2)));
        // The picker's first row is the posted reason, and it is stored as the student's
        // Status_Reason.
        assertEquals("Transferred", TestApp.record("student", "Student_Identifier", 2).get("Status_Reason").getAsString());
        assertEquals("Active", status("student", 1));
    }

    @Test
    public void settingInactiveWithNothingCheckedAsksForAStudent() {
        Fragment f = search("");
        // Set Inactive with no box checked is refused with select_onestudent.
        view(f, R.id.tvactive).performClick();
        assertEquals(str(R.string.select_onestudent), TestApp.toast());
    }
}
