/*
 * Tests the inactive-student search with reactivation, and the screen that adds reasons and
 * switches them active or inactive. Records are posted to the in-memory server first and screens
 * are opened from the hub. Results are checked by reading stored records back by a field value.
 */
package com.telvavan.infoviewsims.student;

import static org.junit.Assert.assertEquals;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;

import org.junit.Test;

/** Reactivate inactive students, maintain the activation/deactivation reasons. */
public class StudentStatusTest extends StudentTestBase {

    @Test
    public void inactiveStudentIsFoundAndReactivated() throws Exception {
        // Student 3 is made inactive with a reason, and a reason in the Active Reason category is
        // posted for the picker.
        TestApp.post("student", "{\"Student_Identifier\":3,\"Status\":\"Inactive\",\"Status_Reason\":\"Moved\"}");
        TestApp.post("student/status_change_reason", reason("Returned", "Active Reason"));
        Fragment f = hub(R.id.btnsearchinactivestudent);
        // Submitting the search as it opens is expected to list just the one inactive student.
        view(f, R.id.btnsubmit).performClick();
        LinearLayout rows = view(f, R.id.lvStudentSearch);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        ((CheckBox) rows.getChildAt(0).findViewById(R.id.chkselect)).setChecked(true);
        view(f, R.id.tvactive).performClick();
        chooseReasonAndSubmit(f);
        // The reactivation is awaited through the stored Status; the chosen reason then replaces
        // the earlier Status_Reason.
        TestApp.waitUntil(() -> "Active".equals(TestApp.record("student", "Student_Identifier", 3).get("Status").getAsString()));
        assertEquals("Returned", TestApp.record("student", "Student_Identifier", 3).get("Status_Reason").getAsString());
    }

    @Test
    public void reasonIsAddedAndSwitchedInactive() throws Exception {
        TestApp.post("student/status_change_reason", reason("Transferred", "Inactive Reason"));
        Fragment f = hub(R.id.btnstudentactiveinactivereason);
        LinearLayout rows = view(f, R.id.llreasons);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        ((EditText) view(f, R.id.etreason)).setText("Relocated");
        // Add appends a second row, and the new reason is stored in the Inactive Reason category
        // though none was chosen on screen.
        view(f, R.id.btnadd).performClick();
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        assertEquals("Inactive Reason", TestApp.record("student/status_change_reason", "Student_Status_Change_Reason", "Relocated")
                .get("Student_Status_Change_Category").getAsString());
        // Row order is not assumed: the posted reason's row is found by its text, and otherwise
        // row 1 is used.
        int row = ((TextView) rows.getChildAt(0).findViewById(R.id.tvreason)).getText().toString().equals("Transferred") ? 0 : 1;
        ((CheckBox) rows.getChildAt(row).findViewById(R.id.chkactive)).setChecked(false);
        // Saving after unchecking that row's active box stores Reason_Status Inactive for it
        // alone; the added reason stays Active.
        view(f, R.id.btnsave).performClick();
        TestApp.waitUntil(() -> "Inactive".equals(TestApp.record("student/status_change_reason", "Student_Status_Change_Reason", "Transferred")
                .get("Reason_Status").getAsString()));
        assertEquals("Active", TestApp.record("student/status_change_reason", "Student_Status_Change_Reason", "Relocated").get("Reason_Status").getAsString());
    }

    @Test
    public void reasonScreenAsksForTextAndForAChange() {
        Fragment f = hub(R.id.btnstudentactiveinactivereason);
        // Add with an empty reason box asks for the reason; Save with no row changed answers
        // select_onerecord.
        view(f, R.id.btnadd).performClick();
        assertEquals(str(R.string.enter) + " Reason", TestApp.toast());
        view(f, R.id.btnsave).performClick();
        assertEquals(str(R.string.select_onerecord), TestApp.toast());
    }
}
