/*
 * Tests of daily activity charges. Each test seeds the test server with ledger items or an
 * activity record, then drives the hub's daily activity screen or its review. Recording needs
 * classroom, activity and term before Submit lists rows. A row given an amount is selected, and
 * Record posts to student_daily_activity, whose fields are checked. The review tests filter by
 * period, count and open a row's detail dialog, and refuse an end date before the start.
 */
package com.telvavan.infoviewsims.student;

import static org.junit.Assert.assertEquals;

import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;

import org.junit.Test;

/** Record daily activity charges, review them (row › detail dialog). */
public class StudentDailyActivityTest extends StudentTestBase {

    @Test
    public void chargeIsRecordedForTheSelectedStudent() throws Exception {
        // One Feeding ledger item for student 1 under ledger 77. The recorded activity must carry
        // 77 and Feeding taken from this item.
        TestApp.post("transaction/general_ledger_line_item_report", "{\"School_Identifier\":1,\"Items\":[{\"GL_Item_Identifier\":501,\"General_Ledger_Identifier\":77,"
                + "\"Student_Identifier\":1,\"GL_Item_Name\":\"Feeding\",\"GL_Item_Amount\":\"300\",\"Payer_Payee\":\"\",\"GL_Item_Description\":\"\","
                + "\"School_Invoice_Item_Identifier\":3,\"Bill_Line_Item_Status\":\"Active\",\"GL_Item_Amount_Balance\":\"300\",\"Frist_Name\":\"Kwame\","
                + "\"Middle_Name\":\"\",\"Last_Name\":\"Boateng\",\"Currency_Short_Symbol\":\"GHS\",\"Amount_Paid\":\"0\",\"Payment_Date\":\"\","
                + "\"Created_Date\":\"2026-09-07T00:00:00.000Z\",\"Created_By\":\"Ama Mensah\"}]}");
        Fragment f = hub(R.id.btnstudentdailyactivity);
        ((AutoCompleteTextView) view(f, R.id.spclassroom)).setText("Basic 4");
        view(f, R.id.btnsubmit).performClick();
        // Submit with only a classroom is refused with the "select activity" toast.
        assertEquals(str(R.string.select) + " " + str(R.string.activity), TestApp.toast());
        ((AutoCompleteTextView) view(f, R.id.spbillitemtype)).setText("Feeding");
        ((AutoCompleteTextView) view(f, R.id.spschoolterm)).setText("Term 1");
        view(f, R.id.btnsubmit).performClick();
        LinearLayout rows = view(f, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        ((EditText) rows.getChildAt(0).findViewById(R.id.etamount)).setText("5");
        rows.getChildAt(0).findViewById(R.id.btnselect).performClick();
        ((EditText) view(f, R.id.etdate)).setText("14/09/2026");
        view(f, R.id.btnrecord).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("student_daily_activity").size() == 1);
        JsonObject a = TestApp.server.records("student_daily_activity").get(0).getAsJsonObject();
        assertEquals(1, a.get("Student_Identifier").getAsInt());
        assertEquals(77, a.get("General_Ledger_Identifier").getAsInt());
        assertEquals("Feeding", a.get("Activity_Type").getAsString());
        assertEquals("5", a.get("Unit_Price").getAsString());
        // the review of September lists it
        Fragment r = hub(R.id.btnreviewstudentdailyactivity);
        // 01/09/2026 to 30/09/2026 covers the 14 September charge just recorded.
        TestApp.submitPeriod(r.getView(), "01/09/2026", "30/09/2026");
        LinearLayout listed = view(r, R.id.llayout);
        TestApp.waitUntil(() -> listed.getChildCount() == 1);
    }

    /** Two pupils of Basic 4 named alike each get a row, so both can be charged. */
    @Test
    public void studentsWithTheSameNameAreBothListed() throws Exception {
        // Template with three %d slots: ledger item id, ledger id and student id. Both items use
        // the same name, Kwame Boateng.
        String line = "{\"GL_Item_Identifier\":%d,\"General_Ledger_Identifier\":%d,\"Student_Identifier\":%d,\"GL_Item_Name\":\"Feeding\",\"GL_Item_Amount\":\"300\","
                + "\"Payer_Payee\":\"\",\"GL_Item_Description\":\"\",\"School_Invoice_Item_Identifier\":3,\"Bill_Line_Item_Status\":\"Active\",\"GL_Item_Amount_Balance\":\"300\","
                + "\"Frist_Name\":\"Kwame\",\"Middle_Name\":\"\",\"Last_Name\":\"Boateng\",\"Currency_Short_Symbol\":\"GHS\",\"Amount_Paid\":\"0\",\"Payment_Date\":\"\","
                + "\"Created_Date\":\"2026-09-07T00:00:00.000Z\",\"Created_By\":\"Ama Mensah\"}";
        TestApp.post("transaction/general_ledger_line_item_report", "{\"School_Identifier\":1,\"Items\":["
                + String.format(line, 501, 77, 1) + "," + String.format(line, 509, 79, 9) + "]}");
        Fragment f = hub(R.id.btnstudentdailyactivity);
        ((AutoCompleteTextView) view(f, R.id.spclassroom)).setText("Basic 4");
        ((AutoCompleteTextView) view(f, R.id.spbillitemtype)).setText("Feeding");
        ((AutoCompleteTextView) view(f, R.id.spschoolterm)).setText("Term 1");
        view(f, R.id.btnsubmit).performClick();
        LinearLayout rows = view(f, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        // The wait ends at the first row; asserting exactly 2 then fails if rows were merged by
        // name, which would leave 1.
        assertEquals(2, rows.getChildCount());
    }

    @Test
    public void reviewListsActivitiesAndShowsARowsDetail() throws Exception {
        // One Feeding activity for Kwame Boateng dated 14 September 2026, inside the period
        // submitted below.
        TestApp.post("student_daily_activity", "{\"Student_Daily_Activity_Identifier\":61,\"Activity_Type\":\"Feeding\",\"Activity_Date\":\"2026-09-14T00:00:00.000Z\","
                + "\"Created_By\":\"Ama Mensah\",\"Classroom_Identifier\":1,\"School_Invoice_Item_Identifier\":3,\"Student_Identifier\":1,"
                + "\"General_Ledger_Identifier\":77,\"School_Term_Identifier\":1,\"First_Name\":\"Kwame\",\"Middle_Name\":\"\",\"Last_Name\":\"Boateng\","
                + "\"Classroom_Name\":\"Basic 4\",\"Term_Name\":\"Term 1\",\"School_Identifier\":1}");
        Fragment f = hub(R.id.btnreviewstudentdailyactivity);
        TestApp.submitPeriod(f.getView(), "01/09/2026", "30/09/2026");
        LinearLayout rows = view(f, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        // The total line counts the listed activities, here the one seeded record.
        assertEquals("Total Count: 1", ((TextView) view(f, R.id.tvtotal)).getText().toString());
        rows.getChildAt(0).performClick();
        // Both the fragment tagged "dialog1" and its view must exist before its title can be read.
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog1") != null
                && main.getSupportFragmentManager().findFragmentByTag("dialog1").getView() != null);
        Fragment d = main.getSupportFragmentManager().findFragmentByTag("dialog1");
        // Runs of whitespace are collapsed and the ends trimmed, so "Kwame  Boateng" with an empty
        // middle name compares as "Kwame Boateng".
        assertEquals("Kwame Boateng", ((TextView) d.getView().findViewById(R.id.tvtitle)).getText().toString().replaceAll("\\s+", " ").trim());
    }

    @Test
    public void reviewRejectsAnEndBeforeTheStart() {
        Fragment f = hub(R.id.btnreviewstudentdailyactivity);
        // The end date 01/09/2026 is before the start 30/09/2026, so the period is refused with
        // the dateerror toast.
        TestApp.submitPeriod(f.getView(), "30/09/2026", "01/09/2026");
        assertEquals(str(R.string.dateerror), TestApp.toast());
    }
}
