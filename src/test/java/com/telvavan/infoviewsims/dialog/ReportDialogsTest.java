package com.telvavan.infoviewsims.dialog;

import static org.junit.Assert.assertEquals;

import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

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
        postProgressReport();
        hub(R.id.btnviewprogressreport);
        choose(R.id.spclassroom, "Basic 4");
        TestApp.awaitNoLoadingDialog();
        choose(R.id.spcategory, "Mid Term");
        TestApp.settle();
        press(R.id.btnsubmit);
        LinearLayout reports = (LinearLayout) view(R.id.llreport);
        // a spinner pick may load the list twice under Robolectric: wait for rows, not for exactly one
        TestApp.waitUntil(() -> reports.getChildCount() > 0);
        TestApp.awaitNoLoadingDialog();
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

    /** FRM › Final report subject comment › Term 1, Basic 4, Mathematics: the rows of one stored line item (882, Kwame Boateng). */
    private LinearLayout mathematicsSheet() throws Exception {
        TestApp.post("student/final_report_line_item", "{\"Student_Final_Report_Line_Item_Identifier\":882,\"Student_Identifier\":1,\"Classroom_Identifier\":1,"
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
        TestApp.awaitNoLoadingDialog();
        return rows;
    }

    /** Final report subject comment › a student row → FinalReportDetailsDialog: that student's marks, grade and position in the subject. */
    @Test
    public void subjectMarkRowShowsTheMarks() throws Exception {
        mathematicsSheet().getChildAt(0).performClick();
        Map<String, String> shown = Dialogs.lines(main, "dialog");
        assertEquals("Mathematics", shown.get("Subject"));
        assertEquals("30", shown.get("Class score"));
        assertEquals("45", shown.get("Exam score"));
        assertEquals("75", shown.get("Total"));
        assertEquals("B", shown.get("Grade"));
        assertEquals("Steady", shown.get("Teacher's remark"));
    }

    /** One trait (list value) of a development category of Basic 4 Mathematics; the stand-in keys the rows by category. */
    private static String trait(int id, String category, String name) {
        return "{\"Development_Category_Identifier\":" + id + ",\"Development_Category_Name\":\"" + category + "\",\"Development_Category_List_Identifier\":" + id
                + ",\"Development_Category_List_Value\":\"" + name + "\",\"Classroom_Identifier\":1,\"Course_Identifier\":1}";
    }

    /**
     * Final report subject comment › a row's Traits → SubjectAssessmentDialog (committed as a screen): the subject's traits with
     * the stored rating chosen and no assessment ratings offered; Save, then the sheet's Update sends the changed rating (PUT)
     * and the new one (POST) to course_trait.
     */
    @Test
    public void traitRatingsChosenOnTheAssessmentAreSaved() throws Exception {
        TestApp.post("child/development_category", "[" + trait(51, "Literacy", "Reading") + "," + trait(52, "Oracy", "Listening") + "]");
        TestApp.post("course_trait", "{\"Course_Traits_Identifier\":7,\"Student_Final_Report_Line_Item_Identifier\":882,\"Course_Trait_Name\":\"Reading\","
                + "\"Course_Trait_Category\":\"Literacy\",\"Course_Trait_Rating\":\"S\",\"Updated_By\":\"\"}");
        LinearLayout rows = mathematicsSheet();
        androidx.fragment.app.Fragment sheet = current();
        rows.getChildAt(0).findViewById(R.id.btntraits).performClick();
        TestApp.waitUntil(() -> current() instanceof SubjectAssessmentDialog && current().getView() != null);
        LinearLayout traits = (LinearLayout) view(R.id.llayout);
        assertEquals(2, traits.getChildCount());
        assertEquals("Reading", ((TextView) traits.getChildAt(0).findViewById(R.id.tvtrait)).getText().toString());
        Spinner reading = traits.getChildAt(0).findViewById(R.id.sprating);
        assertEquals(3, reading.getCount());
        assertEquals("S = Sometimes", reading.getSelectedItem());
        reading.setSelection(1);
        ((Spinner) traits.getChildAt(1).findViewById(R.id.sprating)).setSelection(2);
        press(R.id.btnsave);
        TestApp.waitUntil(() -> current() == sheet);
        press(R.id.btnupdate);
        waitFor(() -> TestApp.server.records("course_trait").size() == 2
                && "C".equals(TestApp.server.records("course_trait").get(0).getAsJsonObject().get("Course_Trait_Rating").getAsString()));
        JsonObject added = TestApp.server.records("course_trait").get(1).getAsJsonObject();
        assertEquals("Listening", added.get("Course_Trait_Name").getAsString());
        assertEquals("Oracy", added.get("Course_Trait_Category").getAsString());
        assertEquals("S", added.get("Course_Trait_Rating").getAsString());
        assertEquals("882", added.get("Student_Final_Report_Line_Item_Identifier").getAsString());
        assertEquals("Ama Mensah", added.get("Updated_By").getAsString()); // the subject comment sheet reads it
    }
}
