package com.telvavan.infoviewsims.report;

import static org.junit.Assert.*;

import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.report.progress.GenerateProgressReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Hub › Generate Progress Report: grades of a category and type become progress-report lines (REP-17). */
@RunWith(RobolectricTestRunner.class)
public class GenerateProgressReportTest extends ReportTestBase {

    private LinearLayout subjectsOfBasic4() throws Exception {
        TestApp.post("grade/course", "{\"Grade_Identifier\":4001,\"Classroom_Identifier\":1,\"School_Term_Identifier\":1,\"Category\":\"Mid Term\",\"Type\":\"Percentage Grade\","
                + "\"Percentage_Value\":\"88\",\"Letter_Value\":\"A\",\"National_Grade_Score\":\"1\",\"Raw_Score_Value\":\"44\",\"Raw_Score_Maximum_Value\":\"50\","
                + "\"Name\":\"Mathematics\",\"Course_Identifier\":1,\"Student_Identifier\":1,\"Teacher_Remark\":\"Excellent\",\"Student_First_Name\":\"Kwame\","
                + "\"Student_Middle_Name\":\"\",\"Student_Last_Name\":\"Boateng\",\"Teacher_First_Name\":\"Kofi\",\"Teacher_Last_Name\":\"Owusu\"}");
        assertTrue(hub(R.id.btngenerateprogressreport) instanceof GenerateProgressReport);
        choose(R.id.spclassroom, "Basic 4");
        TestApp.awaitNoLoadingDialog();
        choose(R.id.spcategory, "Mid Term");
        choose(R.id.sptype, "Percentage Grade");
        press(R.id.btnsubmit);
        LinearLayout subjects = (LinearLayout) view(R.id.llayout);
        TestApp.waitUntil(() -> subjects.getChildCount() == 1);
        return subjects;
    }

    @Test
    public void tickedSubjectGradesArePostedAndCalculated() throws Exception {
        LinearLayout subjects = subjectsOfBasic4();
        assertTrue(texts(subjects).contains("Mathematics"));
        subjects.getChildAt(0).findViewById(R.id.chkbox).performClick();
        press(R.id.btngenerate);
        JsonObject line = stored("student/progress_report", 1);
        assertEquals("1", line.get("Student_Identifier").getAsString());
        assertEquals("88", line.get("Calculated_Total_Marks").getAsString());
        assertEquals("Kofi Owusu", line.get("Teacher_Name").getAsString());
        assertEquals("Mid Term", line.get("Category").getAsString());
        JsonObject calc = stored("student/progress_report_main", 1);
        assertEquals(1, calc.get("Classroom_Identifier").getAsInt());
        waitAlert("Report Generated Successfully");
    }

    @Test
    public void generateNeedsATickedSubject() throws Exception {
        subjectsOfBasic4();
        press(R.id.btngenerate);
        assertEquals(string(R.string.select_onesubject), TestApp.toast());
    }

    @Test
    public void submitNeedsAType() throws Exception {
        hub(R.id.btngenerateprogressreport);
        choose(R.id.spclassroom, "Basic 4");
        TestApp.awaitNoLoadingDialog();
        choose(R.id.spcategory, "Mid Term");
        press(R.id.btnsubmit);
        assertEquals(array(R.array.type2)[0], TestApp.toast());
    }
}
