package com.telvavan.infoviewsims.dialog;

import static org.junit.Assert.assertEquals;

import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.report.progress.EditProgressReport;
import com.telvavan.infoviewsims.report.ReportTestBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Dialogs of the report-management screens. */
@RunWith(RobolectricTestRunner.class)
public class ReportDialogsTest extends ReportTestBase {

    /** EditProgressReport marks the static "unsaved changes" flag; later tests in this JVM must not inherit it. */
    @After
    public void forgetChanges() {
        MainActivity.hasMadeChanges = false;
    }

    /** View progress report › a report › a subject line → ProgressReportDialog: that subject's scores, grade and teacher. */
    @Test
    public void progressSubjectLineShowsItsScores() throws Exception {
        postCategory();
        postProgressReport();
        hub(R.id.btnviewprogressreport);
        choose(R.id.spclassroom, "Basic 4");
        choose(R.id.spcategory, "Mid Term");
        press(R.id.btnsubmit);
        LinearLayout reports = (LinearLayout) view(R.id.llreport);
        TestApp.waitUntil(() -> reports.getChildCount() == 1);
        settle();
        reports.getChildAt(0).performClick();
        TestApp.waitUntil(() -> current() instanceof EditProgressReport && current().getView() != null);
        LinearLayout lines = (LinearLayout) view(R.id.llitems);
        TestApp.waitUntil(() -> lines.getChildCount() > 0);
        lines.getChildAt(0).performClick();
        Map<String, String> shown = Dialogs.lines(main, "dialog");
        assertEquals("Mathematics", shown.get("Subject"));
        assertEquals("44", shown.get("Raw score"));
        assertEquals("50", shown.get("Maximum"));
        assertEquals("A", shown.get("Grade"));
        assertEquals("Kofi Owusu", shown.get("Teacher"));
    }

    /** Final report subject comment › a student row → FinalReportDetailsDialog: that student's marks, grade and position in the subject. */
    @Test
    public void subjectMarkRowShowsTheMarks() throws Exception {
        post("student/final_report_line_item", "{\"Student_Final_Report_Line_Item_Identifier\":882,\"Student_Identifier\":1,\"Classroom_Identifier\":1,"
                + "\"Course_Identifier\":1,\"School_Term_Identifier\":1,\"Calculated_Classroom_Score\":\"30\",\"Calculated_Examination_Score\":\"45\","
                + "\"Calculated_Total_Marks\":\"75\",\"Calculated_Letter_Grade\":\"B\",\"Calculated_Subject_Position\":\"1\",\"Class_Score_Average\":\"70\","
                + "\"National_Grade_Score\":\"2\",\"Report_Lock_Status\":\"Unlocked\",\"Student_Effort_Grade\":\"\",\"Student_Name\":\"Kwame Boateng\","
                + "\"Teacher_Name\":\"Kofi Owusu\",\"Teacher_Remark\":\"Steady\",\"Additional_Comment\":\"\"}");
        frm(R.id.btnfinalreportsubjectcomment);
        choose(R.id.spschoolterm, "Term 1");
        ((AutoCompleteTextView) view(R.id.spclassroom)).setText("Basic 4");
        ((AutoCompleteTextView) view(R.id.spsubject)).setText("Mathematics");
        press(R.id.btnsubmit);
        LinearLayout rows = (LinearLayout) view(R.id.llitems);
        waitFor(() -> rows.getChildCount() == 1);
        settle();
        rows.getChildAt(0).performClick();
        Map<String, String> shown = Dialogs.lines(main, "dialog");
        assertEquals("Mathematics", shown.get("Subject"));
        assertEquals("30", shown.get("Class score"));
        assertEquals("45", shown.get("Exam score"));
        assertEquals("75", shown.get("Total"));
        assertEquals("B", shown.get("Grade"));
        assertEquals("Steady", shown.get("Teacher's remark"));
    }
}
