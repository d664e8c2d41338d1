package com.telvavan.infoviewsims.report;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.report.finalreport.GenerateReportFragment;
import com.telvavan.infoviewsims.fragment.report.finalreport.ManualFinalReportCheck;
import com.telvavan.infoviewsims.fragment.report.finalreport.StudentPromotionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FRM tools that act on whole classes: auto-generate, promotion, quality check. */
@RunWith(RobolectricTestRunner.class)
public class FinalReportToolsTest extends ReportTestBase {

    @Test
    public void autoGenerateSendsCheckedClassrooms() {
        assertTrue(frm(R.id.btnautogeneratefinalreport) instanceof GenerateReportFragment);
        LinearLayout rows = (LinearLayout) view(R.id.llreport);
        assertEquals(2, rows.getChildCount());
        ((ToggleButton) rows.getChildAt(1).findViewById(R.id.btnitems)).setChecked(true);
        press(R.id.btnsubmit);
        JsonObject body = stored("school/generate_report", 1);
        assertEquals("[2]", body.get("Classroom_List").toString());
        assertEquals(1, body.get("School_Term_Identifier").getAsInt());
        waitAlert("calculated and saved successfully");
    }

    @Test
    public void autoGenerateNeedsAClassroom() {
        frm(R.id.btnautogeneratefinalreport);
        press(R.id.btnsubmit);
        assertEquals(string(R.string.selectclassroom), TestApp.toast());
        assertEquals(0, TestApp.server.records("school/generate_report").size());
    }

    @Test
    public void promotionStoresTargetClass() throws Exception {
        // the promotion screen takes its term list without a placeholder, so the first term is refused: use a second
        TestApp.post("school_term", "{\"School_Term_Identifier\":2,\"School_Identifier\":1,\"Term_Name\":\"Term 3\",\"Begin_Date\":\"2027-04-12T00:00:00.000Z\","
                + "\"End_Date\":\"2027-07-23T00:00:00.000Z\",\"Next_Term_Begin_Date\":\"2027-09-06T00:00:00.000Z\",\"Current_Term_Indicator\":\"0\",\"Note_Comment\":\"\"}");
        TestApp.post("student/final_report_detail", "{\"Final_Report_Identifier\":900,\"Student_Identifier\":1,\"School_Term_Identifier\":2,\"Classroom_Identifier\":1}");
        TestApp.post("final_report_promotion", "{\"Final_Report_Identifier\":900,\"School_Term_Identifier\":2,\"Classroom_Identifier\":1,\"Promoted_To_Identifier\":\"\","
                + "\"Classroom_Ranking\":\"1\",\"Total_Score\":\"310\",\"Frist_Name\":\"Kwame\",\"Middle_Name\":\"\",\"Last_Name\":\"Boateng\"}");
        assertTrue(frm(R.id.btnstudentpromotion) instanceof StudentPromotionFragment);
        select(R.id.spterm, 1);
        promoteKwameToTheSecondClass();
    }

    /**
     * Basic 4 picked on the promotion screen, its one student (Kwame) promoted to the second class and submitted;
     * waits until the student's stored report names that class.
     */
    private void promoteKwameToTheSecondClass() throws Exception {
        select(R.id.spclassroom, 1);
        // Robolectric may report the classroom pick twice, and two overlapping loads list the student twice:
        // report it once more after they settle, so one load builds the list
        Spinner classes = (Spinner) view(R.id.spclassroom);
        classes.getOnItemSelectedListener().onItemSelected(classes, null, 1, 1);
        TestApp.awaitNoLoadingDialog();
        LinearLayout rows = (LinearLayout) view(R.id.llstudents);
        waitFor(() -> rows.getChildCount() == 1);
        assertTrue(texts(rows).contains("Kwame  Boateng"));
        // the pick is reported to the row's listener at once, as a tap on the drop-down does
        Spinner target = rows.getChildAt(0).findViewById(R.id.spn2);
        target.setSelection(2);
        target.getOnItemSelectedListener().onItemSelected(target, null, 2, 2);
        TestApp.waitUntil(() -> true);
        press(R.id.btnsubmit);
        TestApp.confirm();
        // the stored report has no Promoted_To_Identifier until the promotion's update reaches the stand-in
        TestApp.waitUntil(() -> TestApp.record("student/final_report_detail", "Promoted_To_Identifier", "2") != null);
    }

    @Test
    public void promotionOfTheFirstTerm() throws Exception {
        // the seed's one term is the first entry of the term list, selected when the screen opens
        TestApp.post("student/final_report_detail", "{\"Final_Report_Identifier\":901,\"Student_Identifier\":1,\"School_Term_Identifier\":1,\"Classroom_Identifier\":1}");
        TestApp.post("final_report_promotion", "{\"Final_Report_Identifier\":901,\"School_Term_Identifier\":1,\"Classroom_Identifier\":1,\"Promoted_To_Identifier\":\"\","
                + "\"Classroom_Ranking\":\"1\",\"Total_Score\":\"310\",\"Frist_Name\":\"Kwame\",\"Middle_Name\":\"\",\"Last_Name\":\"Boateng\"}");
        frm(R.id.btnstudentpromotion);
        promoteKwameToTheSecondClass();
    }

    @Test
    public void promotionNeedsAClassroom() {
        frm(R.id.btnstudentpromotion);
        press(R.id.btnsubmit);
        // the first term is a real term, so the missing classroom is what is refused
        assertEquals(array(R.array.classroom)[0], TestApp.toast());
    }

    @Test
    public void qualityCheckListsReportErrors() throws Exception {
        TestApp.post("manual_final_report_check", "{\"Final_Report_Data_Check_Result_Identifier\":1,\"School_Identifier\":1,\"Student_Identifier\":1,\"Classroom_Identifier\":1,"
                + "\"School_Term_Identifier\":1,\"Final_Report_Identifier\":5,\"Course_Identifier\":1,\"Error_Level\":\"Course_Level\",\"Error_Name\":\"Missing exam mark\","
                + "\"Report_Status\":\"Open\",\"Error_Description\":\"Exam_mark_is_empty\",\"Error_Severity_Level\":\"High\",\"Created_Datetime\":\"\",\"Updated_Datetime\":\"\","
                + "\"Student_First_Name\":\"Kwame\",\"Student_Last_Name\":\"Boateng\"}");
        assertTrue(frm(R.id.btnfinalreportcheck) instanceof ManualFinalReportCheck);
        select(R.id.spclassroom, 1);
        press(R.id.btnsubmit);
        ViewGroup rows = (ViewGroup) view(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        String t = texts(rows);
        assertTrue(t, t.contains("Kwame") && t.contains("Course Level") && t.contains("Missing exam mark") && t.contains("Exam mark is empty"));
    }

    @Test
    public void qualityCheckNeedsClassroom() {
        frm(R.id.btnfinalreportcheck);
        press(R.id.btnsubmit);
        assertEquals(array(R.array.classroom)[0], TestApp.toast());
    }
}
