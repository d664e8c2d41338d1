/*
 * Exercises three report screens: bulk PDF request status filtered by employee, daily attendance
 * summary for one date, and daily activity summary for a date range and one activity. Each test
 * posts fixture rows to the report's endpoint and opens the screen. It then walks through the
 * input checks by reading toasts, submits valid input, and checks rows and totals computed from
 * the posted data. The last two tests run a second search that matches nothing and check that rows
 * and totals drop back to empty and zero, not to the previous search's values.
 */
package com.telvavan.infoviewsims.administration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.administration.BulkPdfStatus;
import com.telvavan.infoviewsims.fragment.administration.SchoolDailyAttendanceSummary;

import org.junit.Test;

/** Bulk PDF requests (with the request detail dialog), daily attendance summary, daily activity summary. */
public class StatusReportsTest extends AdminTestBase {

    @Test
    public void requestsOfOneEmployeeAndDetailOpensFile() throws Exception {
        // Fields shared by both requests are kept in one fragment and spliced into each JSON
        // object.
        String common = "\"School_Identifier\":1,\"File_Format\":\"PDF\",\"Delivery_Status\":\"Delivered\",\"Request_Datetime\":\"2026-12-10T08:00:00.000Z\","
                + "\"Client_SMS_Number\":\"\",\"File_Expiration_Datetime\":\"2026-12-17T08:00:00.000Z\"";
        // Posts two requests for different users. Only the first has a file location, so its
        // detail's open button has a URL to launch.
        TestApp.post("utility/bulk_pdf_file_request", "[{\"User_Identifier\":1,\"Frist_Name\":\"Ama\",\"Last_Name\":\"Mensah\",\"Transaction_Type\":\"Bills\","
                + "\"Client_Email_Address\":\"ama@r.example\",\"S3_URL_Location\":\"https://files.example/bills.pdf\"," + common + "},"
                + "{\"User_Identifier\":2,\"Frist_Name\":\"Kofi\",\"Last_Name\":\"Owusu\",\"Transaction_Type\":\"Reports\","
                + "\"Client_Email_Address\":\"kofi@r.example\",\"S3_URL_Location\":\"\"," + common + "}]");
        BulkPdfStatus f = open(R.id.btnbulkpdfstatus);
        View v = f.getView();
        Spinner employee = v.findViewById(R.id.spemployee);
        // Three entries means one leading entry plus one per user. The loop therefore starts at 1
        // and selects the entry whose text contains the first user's first name.
        TestApp.waitUntil(() -> employee.getCount() == 3);
        for (int i = 1; i < employee.getCount(); i++) {
            if (employee.getItemAtPosition(i).toString().contains("Ama")) employee.setSelection(i);
        }
        v.findViewById(R.id.btnsubmit).performClick();
        ViewGroup rows = v.findViewById(R.id.llayout);
        // Only the selected employee's request may be listed, so exactly one row is expected, of
        // type Bills.
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        assertEquals("Bills", ((TextView) rows.getChildAt(0).findViewById(R.id.tvtype)).getText().toString());
        rows.getChildAt(0).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        Dialog d = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        ViewGroup items = d.findViewById(R.id.llitemsrevenue);
        // Child 6 of the detail dialog's item list holds the delivery status.
        assertEquals("Delivered", ((TextView) items.getChildAt(6).findViewById(R.id.tvinfo)).getText().toString());
        // The open button launches an activity whose data string is the request's stored file URL,
        // read back as the next started activity.
        d.findViewById(R.id.btneditgrade).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("https://files.example/bills.pdf", open.getDataString());
    }

    @Test
    public void attendanceSummaryTotalsClassrooms() throws Exception {
        String day = "\"School_Identifier\":1,\"Attendance_Date\":\"2026-12-10T00:00:00.000Z\"";
        // Posts two classrooms whose counts give the expected totals: present 19 + 15 = 34, and
        // female present 9 + 8 = 17.
        TestApp.post("daily_attendance/summary", "[{\"Classroom_Identifier\":1,\"Classroom_Name\":\"Basic 4\",\"Male_Present\":\"10\",\"Male_Absent\":\"2\","
                + "\"Female_Present\":\"9\",\"Female_Absent\":\"1\",\"Total_Present\":\"19\",\"Total_Absent\":\"3\"," + day + "},"
                + "{\"Classroom_Identifier\":2,\"Classroom_Name\":\"Basic 2\",\"Male_Present\":\"7\",\"Male_Absent\":\"0\","
                + "\"Female_Present\":\"8\",\"Female_Absent\":\"3\",\"Total_Present\":\"15\",\"Total_Absent\":\"3\"," + day + "}]");
        SchoolDailyAttendanceSummary f = open(R.id.btnschooldailyattendancesummary);
        View v = f.getView();
        // Date validation runs before any search. An empty date gives a toast starting with the
        // enter string, a year-first date gives invalid_date, and only the day/month/year form is
        // searched.
        type(v, R.id.edtdate, "");
        v.findViewById(R.id.btnsubmit).performClick();
        assertTrue(TestApp.toast().startsWith(main.getString(R.string.enter)));
        type(v, R.id.edtdate, "2026-12-10");
        v.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.invalid_date), TestApp.toast());
        type(v, R.id.edtdate, "10/12/2026");
        v.findViewById(R.id.btnsubmit).performClick();
        ViewGroup rows = v.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        assertEquals("34", ((TextView) v.findViewById(R.id.tvtotalpresent)).getText().toString());
        assertEquals("17", ((TextView) v.findViewById(R.id.tvfemalepresent)).getText().toString());
        // Row 0 shows 7 / 0, the male present and absent counts of the second posted classroom, so
        // rows are not laid out in posted order.
        assertEquals("7 / 0", ((TextView) rows.getChildAt(0).findViewById(R.id.tvmale)).getText().toString());
    }

    @Test
    public void activitySummaryPerDateForOneActivity() throws Exception {
        // Posts two summaries for the same day with invoice items 3 and 1. Only the one matching
        // the chosen activity should be listed.
        TestApp.post("daily_activity_summary", "[{\"School_Identifier\":1,\"School_Invoice_Item_Identifier\":3,\"Activity_Date\":\"2026-12-07T00:00:00.000Z\","
                + "\"Students\":\"12\",\"Unit_Price\":\"5.00\",\"Amount\":\"60.00\"},"
                + "{\"School_Identifier\":1,\"School_Invoice_Item_Identifier\":1,\"Activity_Date\":\"2026-12-07T00:00:00.000Z\","
                + "\"Students\":\"30\",\"Unit_Price\":\"1.00\",\"Amount\":\"30.00\"}]");
        View v = open(R.id.btnschooldailyactsummary).getView();
        type(v, R.id.etstartdate, "01/12/2026");
        type(v, R.id.etenddate, "31/12/2026");
        // Submitting valid dates without an activity gives a toast mentioning the activity string.
        v.findViewById(R.id.btnsubmit).performClick();
        assertTrue(TestApp.toast().contains(main.getString(R.string.activity)));
        type(v, R.id.spbillitemtype, "Feeding");
        // An end date before the start date is refused with dateerror.
        type(v, R.id.etenddate, "30/11/2026");
        v.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.dateerror), TestApp.toast());
        type(v, R.id.etenddate, "31/12/2026");
        v.findViewById(R.id.btnsubmit).performClick();
        ViewGroup rows = v.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        // The single row shows the student count (12) in tvname and the amount 60.00, which is 12
        // × 5.00, in tvtotal.
        assertEquals("12", ((TextView) rows.getChildAt(0).findViewById(R.id.tvname)).getText().toString());
        assertEquals("60.00", ((TextView) rows.getChildAt(0).findViewById(R.id.tvtotal)).getText().toString());
        // Clicking the row navigates to ReviewStudentDailyActivity.
        rows.getChildAt(0).performClick();
        TestApp.waitUntil(() -> current() instanceof com.telvavan.infoviewsims.fragment.student.ReviewStudentDailyActivity);
    }

    @Test
    public void emptySearchResetsTheTransactionCount() throws Exception {
        TestApp.post("daily_activity_summary", "[{\"School_Identifier\":1,\"School_Invoice_Item_Identifier\":3,\"Activity_Date\":\"2026-12-07T00:00:00.000Z\","
                + "\"Students\":\"12\",\"Unit_Price\":\"5.00\",\"Amount\":\"60.00\"}]");
        View v = open(R.id.btnschooldailyactsummary).getView();
        // Captured while no rows exist, so this lookup can only find the count label and not a
        // row's own tvtotal.
        TextView total = v.findViewById(R.id.tvtotal); // the count label (rows have their own tvtotal)
        type(v, R.id.spbillitemtype, "Feeding");
        type(v, R.id.etstartdate, "01/12/2026");
        type(v, R.id.etenddate, "31/12/2026");
        v.findViewById(R.id.btnsubmit).performClick();
        ViewGroup rows = v.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        // The label is the total_trans string, a colon and a space, then the row count.
        String count = main.getString(R.string.total_trans) + ": ";
        assertEquals(count + "1", total.getText().toString());
        type(v, R.id.etstartdate, "01/11/2026");
        type(v, R.id.etenddate, "30/11/2026");
        v.findViewById(R.id.btnsubmit).performClick();
        // The expected row count is zero, so a wait on the count would pass before the search ran;
        // waiting for the loading dialog to close is used instead.
        TestApp.awaitNoLoadingDialog();
        assertEquals(0, rows.getChildCount());
        assertEquals(count + "0", total.getText().toString());
    }

    @Test
    public void dateWithoutRecordsResetsTheTotals() throws Exception {
        TestApp.post("daily_attendance/summary", "[{\"Classroom_Identifier\":1,\"Classroom_Name\":\"Basic 4\",\"Male_Present\":\"10\",\"Male_Absent\":\"2\","
                + "\"Female_Present\":\"9\",\"Female_Absent\":\"1\",\"Total_Present\":\"19\",\"Total_Absent\":\"3\","
                + "\"School_Identifier\":1,\"Attendance_Date\":\"2026-12-10T00:00:00.000Z\"}]");
        View v = open(R.id.btnschooldailyattendancesummary).getView();
        type(v, R.id.edtdate, "10/12/2026");
        v.findViewById(R.id.btnsubmit).performClick();
        ViewGroup rows = v.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        assertEquals("19", TestApp.text(v, R.id.tvtotalpresent));
        // A date with no records must clear the rows and reset the present total to 0 instead of
        // keeping 19.
        type(v, R.id.edtdate, "11/12/2026");
        v.findViewById(R.id.btnsubmit).performClick();
        TestApp.awaitNoLoadingDialog();
        assertEquals(0, rows.getChildCount());
        assertEquals("0", TestApp.text(v, R.id.tvtotalpresent));
    }
}
