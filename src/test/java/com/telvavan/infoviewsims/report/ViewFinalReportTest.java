/*
 * Lists a class's final reports on the View Final Report screen and edits them, either as rows of
 * the list or one student at a time in the edit screen. `openClass` posts a
 * `student/final_report_comments` row for report 600, opens the screen with the guide prompt
 * answered No, types the classroom and waits for the expected number of rows. Tests that check
 * stored values also post a full final report with the same identifier, because the list's saves
 * are checked on `student/final_report_detail`. Submit and Calculate Position both ask for
 * confirmation first. Calculate sends `school/generate_report` only after the attendance save
 * succeeds.
 */
package com.telvavan.infoviewsims.report;

import static org.junit.Assert.*;

import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.report.finalreport.EditFinalReportFragment;
import com.telvavan.infoviewsims.fragment.report.finalreport.ViewFinalReportFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A class's final reports and one student's report opened from it. */
@RunWith(RobolectricTestRunner.class)
public class ViewFinalReportTest extends ReportTestBase {

    private LinearLayout openClass() throws Exception {
        return openClass(1);
    }

    /**
     * The count must match the rows the posted records produce, since the wait is for exactly that
     * many.
     */
    private LinearLayout openClass(int count) throws Exception {
        TestApp.post("student/final_report_comments", "{\"Final_Report_Identifier\":600,\"Student_Identifier\":1,\"Classroom_Identifier\":1,\"School_Term_Identifier\":1,"
                + "\"Frist_Name\":\"Kwame\",\"Middle_Name\":\"\",\"Last_Name\":\"Boateng\",\"Classroom_Ranking\":\"1\",\"Grade_Level_Ranking\":\"1\",\"Total_Score\":\"75\","
                + "\"Classroom_Ranking_By_Average_Score\":\"1\",\"Grade_Level_Name_Ranking_By_Average_Score\":\"1\",\"Average_Class_Score\":\"70\",\"Calculated_Attendance\":\"\","
                + "\"Head_Principal_Remark\":\"\",\"Conduct\":\"\",\"Attitude\":\"\",\"Interest\":\"\",\"Teacher_Remark\":\"\",\"Manual_Automated_Report\":\"Auto\","
                + "\"Report_Lock_Status\":\"Unlocked\",\"Exclude_Student_From_Report_Calculation\":\"0\"}");
        assertTrue(frm(R.id.btnviewfinalreport) instanceof ViewFinalReportFragment);
        ((AutoCompleteTextView) view(R.id.spclassroom)).setText("Basic 4");
        press(R.id.btngetdata);
        LinearLayout rows = (LinearLayout) view(R.id.llreport);
        // Waiting for the loading dialog as well as the rows keeps a later dialog lookup from
        // finding the progress dialog instead.
        TestApp.waitUntil(() -> rows.getChildCount() == count);
        TestApp.awaitNoLoadingDialog();
        return rows;
    }

    @Test
    public void savesAttendanceOfTheClass() throws Exception {
        postReport(600, 1, "Kwame Boateng", 1); // the stand-in keeps the comments' writes on the final report
        LinearLayout rows = openClass();
        String row = texts(rows.getChildAt(0));
        assertTrue(row, row.contains("Kwame") && row.contains("75"));
        ((EditText) rows.getChildAt(0).findViewById(R.id.edtattendance)).setText("55/60");
        press(R.id.btnsubmit);
        // The latest dialog is the confirmation raised by Submit, and nothing is saved until its
        // positive button is clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnpos).performClick();
        TestApp.waitUntil(() -> "55/60".equals(TestApp.server.records("student/final_report_detail").get(0)
                .getAsJsonObject().get("Calculated_Attendance").getAsString()));
        // `waitAlert` searches every shown dialog, so the success alert is found even if a
        // progress dialog appeared after it.
        waitAlert("Comments updated successfully");
    }

    @Test
    public void attendanceMustBePresentOverTermDays() throws Exception {
        // No final report is posted, because the format check stops the save before any write.
        LinearLayout rows = openClass();
        ((EditText) rows.getChildAt(0).findViewById(R.id.edtattendance)).setText("55");
        press(R.id.btnsubmit);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnpos).performClick();
        TestApp.waitUntil(() -> true);
        // The format check comes after the confirmation, so the toast is read only after clicking
        // Yes and letting the queued work run.
        assertEquals("Attendance is suppose to be in this format: Days Present/Number Of Term Days", TestApp.toast());
    }

    /** A save that stops on a bad attendance sends no calculation either; a saved one is then calculated. */
    @Test
    public void calculateWaitsForTheSave() throws Exception {
        postReport(600, 1, "Kwame Boateng", 1);
        LinearLayout rows = openClass();
        EditText attendance = rows.getChildAt(0).findViewById(R.id.edtattendance);
        attendance.setText("55");
        // Calculate Position saves the list first. A bad attendance must stop the save, and the
        // calculation with it.
        press(R.id.btncalposition);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnpos).performClick();
        TestApp.settle();
        assertEquals("Attendance is suppose to be in this format: Days Present/Number Of Term Days", TestApp.toast());
        // Zero requests proves the failed save also blocked the calculation.
        assertEquals(0, TestApp.server.records("school/generate_report").size());
        attendance.setText("55/60");
        press(R.id.btncalposition);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnpos).performClick();
        // With a valid attendance the calculation is sent, and the save before it has stored the
        // attendance on report 600.
        stored("school/generate_report", 1);
        assertEquals("55/60", TestApp.record("student/final_report_detail", "Final_Report_Identifier", 600).get("Calculated_Attendance").getAsString());
    }

    @Test
    public void getDataNeedsClassroom() {
        frm(R.id.btnviewfinalreport);
        press(R.id.btngetdata);
        assertEquals(string(R.string.selectclassroom), TestApp.toast());
    }

    /** The class one student is promoted to is not saved onto the next student's report. */
    @Test
    public void promotedClassStaysWithItsStudent() throws Exception {
        postReport(600, 1, "Kwame Boateng", 1);
        postReport(601, 2, "Abena Boateng", 1);
        TestApp.post("student/final_report_comments", "{\"Final_Report_Identifier\":601,\"Student_Identifier\":2,\"Classroom_Identifier\":1,\"School_Term_Identifier\":1,"
                + "\"Frist_Name\":\"Abena\",\"Middle_Name\":\"\",\"Last_Name\":\"Boateng\",\"Classroom_Ranking\":\"2\",\"Grade_Level_Ranking\":\"2\",\"Total_Score\":\"70\","
                + "\"Classroom_Ranking_By_Average_Score\":\"2\",\"Grade_Level_Name_Ranking_By_Average_Score\":\"2\",\"Average_Class_Score\":\"70\",\"Calculated_Attendance\":\"\","
                + "\"Head_Principal_Remark\":\"\",\"Conduct\":\"\",\"Attitude\":\"\",\"Interest\":\"\",\"Teacher_Remark\":\"\",\"Manual_Automated_Report\":\"Auto\","
                + "\"Report_Lock_Status\":\"Unlocked\",\"Exclude_Student_From_Report_Calculation\":\"0\"}");
        // Two rows are shown, one per posted comments record. Their order is not relied on, so the
        // first row may be either student.
        LinearLayout rows = openClass(2);
        rows.getChildAt(0).performClick();
        TestApp.waitUntil(() -> current() instanceof EditFinalReportFragment && current().getView() != null);
        TextView name = (TextView) view(R.id.tvstudentname);
        TestApp.waitUntil(() -> name.getText().toString().contains("Boateng"));
        String first = name.getText().toString();
        // The promotion class is set on the first student opened, then the screen moves on before
        // any save.
        select(R.id.sppromoclass, 1);
        press(R.id.imgnext);
        TestApp.waitUntil(() -> !first.equals(name.getText().toString()) && name.getText().toString().contains("Boateng"));
        // The next report is whichever of 600 and 601 was not opened first.
        int next = first.contains("Kwame") ? 601 : 600;
        ((EditText) view(R.id.etheadmastercomment)).setText("Keep it up");
        press(R.id.btnsubmit);
        TestApp.waitUntil(() -> "Keep it up".equals(TestApp.record("student/final_report_detail", "Final_Report_Identifier", next)
                .get("Head_Principal_Remark").getAsString()));
        // The posted reports have an empty `Promoted_To_Identifier`, so an empty value here shows
        // the first student's choice did not carry over to the next report.
        assertEquals("", TestApp.record("student/final_report_detail", "Final_Report_Identifier", next)
                .get("Promoted_To_Identifier").getAsString());
    }

    @Test
    public void studentReportEditSavesHeadTeacherRemarkAndLateness() throws Exception {
        postReport(600, 1, "Kwame Boateng", 1);
        LinearLayout rows = openClass();
        rows.getChildAt(0).performClick();
        TestApp.waitUntil(() -> current() instanceof EditFinalReportFragment && current().getView() != null);
        TextView name = (TextView) view(R.id.tvstudentname);
        TestApp.waitUntil(() -> name.getText().toString().contains("Kwame"));
        assertTrue(texts(view(R.id.llitems)).contains("Mathematics"));
        ((EditText) view(R.id.etheadmastercomment)).setText("Keep it up");
        ((EditText) view(R.id.etlateness)).setText("3");
        press(R.id.btnsubmit);
        TestApp.waitUntil(() -> "Keep it up".equals(TestApp.server.records("student/final_report_detail").get(0)
                .getAsJsonObject().get("Head_Principal_Remark").getAsString()));
        assertEquals("3", TestApp.server.records("student/final_report_detail").get(0).getAsJsonObject().get("Attendance_Lateness").getAsString());
    }

}
