/*
 * Checks three read-only report lists: final-report GPA, the final-report broadsheet and
 * progress-report GPA. Each test seeds records through TestApp.post, opens the screen, picks a
 * classroom and, for progress GPA, a category, then submits. rowsOf reads the rows back; it waits
 * for at least one and puts each row's texts on its own line. The seeds include a record for
 * another classroom or category, so the assertions check both row order and that unchosen data
 * stays out.
 */
package com.telvavan.infoviewsims.report;

import static org.junit.Assert.*;

import android.widget.LinearLayout;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.report.finalreport.FinalReportBroadSheet;
import com.telvavan.infoviewsims.fragment.report.finalreport.FinalReportGPA;
import com.telvavan.infoviewsims.fragment.report.progress.ProgressReportGPA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Read-only report lists: final-report GPA, broadsheet, progress-report GPA. */
@RunWith(RobolectricTestRunner.class)
public class ReportListsTest extends ReportTestBase {

    /**
     * rowsOf polls until the layout has a child, so it only suits screens expected to list
     * something. Each row becomes one newline-ended line, which lets the broadsheet test split on
     * newlines.
     */
    private String rowsOf(int layoutId) {
        LinearLayout l = (LinearLayout) view(layoutId);
        TestApp.waitUntil(() -> l.getChildCount() > 0);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l.getChildCount(); i++) sb.append(texts(l.getChildAt(i))).append('\n');
        return sb.toString();
    }

    @Test
    public void finalReportGpaListsStudentsHighestFirst() throws Exception {
        TestApp.post("final_report_gpa", "{\"Classroom_Identifier\":1,\"School_Term_Identifier\":1,\"First_Name\":\"Kwame\",\"Middle_Name\":\"\",\"Last_Name\":\"Boateng\",\"GPA\":\"2.5\"}");
        TestApp.post("final_report_gpa", "{\"Classroom_Identifier\":1,\"School_Term_Identifier\":1,\"First_Name\":\"Abena\",\"Middle_Name\":\"\",\"Last_Name\":\"Boateng\",\"GPA\":\"3.8\"}");
        // This record belongs to another classroom and is expected to be left out of the list.
        TestApp.post("final_report_gpa", "{\"Classroom_Identifier\":2,\"School_Term_Identifier\":1,\"First_Name\":\"Yaw\",\"Middle_Name\":\"\",\"Last_Name\":\"Other\",\"GPA\":\"4.0\"}");
        assertTrue(frm(R.id.btnfinalreportgpa) instanceof FinalReportGPA);
        select(R.id.spclassroom, 1);
        press(R.id.btnsubmit);
        String rows = rowsOf(R.id.llayout);
        // 3.8 outranks 2.5, so highest-first puts that student first. The >= 0 part stops a
        // missing name (indexOf -1) from passing the order comparison.
        assertTrue(rows, rows.indexOf("Abena") < rows.indexOf("Kwame") && rows.indexOf("Abena") >= 0);
        assertTrue(rows.contains("3.8"));
        // The other classroom's record must not appear.
        assertFalse(rows.contains("Yaw"));
    }

    @Test
    public void finalReportGpaNeedsClassroom() {
        frm(R.id.btnfinalreportgpa);
        press(R.id.btnsubmit);
        assertEquals(array(R.array.classroom)[0], TestApp.toast());
    }

    @Test
    public void broadsheetShowsCourseMarksByPosition() throws Exception {
        TestApp.post("student/final_report_detail", "{\"Classroom_Identifier\":1,\"School_Term_Identifier\":1,\"Student_Name\":\"Kwame Boateng\",\"Total_Score\":\"140\",\"Classroom_Ranking\":\"2\","
                + "\"Courses\":[{\"Course_Name\":\"Mathematics\",\"Calculated_Total_Marks\":\"70\"},{\"Course_Name\":\"English\",\"Calculated_Total_Marks\":\"70\"}]}");
        TestApp.post("student/final_report_detail", "{\"Classroom_Identifier\":1,\"School_Term_Identifier\":1,\"Student_Name\":\"Abena Boateng\",\"Total_Score\":\"170\",\"Classroom_Ranking\":\"1\","
                + "\"Courses\":[{\"Course_Name\":\"Mathematics\",\"Calculated_Total_Marks\":\"90\"},{\"Course_Name\":\"English\",\"Calculated_Total_Marks\":\"80\"}]}");
        assertTrue(frm(R.id.btnfinalreportbroadsheet) instanceof FinalReportBroadSheet);
        select(R.id.spclassroom, 1);
        press(R.id.btnsubmit);
        String rows = rowsOf(R.id.llbroadsheet);
        // Three lines are expected: the header plus one per student. Each expected line ends in
        // "|", so every cell, the last included, is followed by the separator.
        String[] lines = rows.split("\n");
        assertEquals(3, lines.length);
        assertEquals("Student|Mathematics|English|Total|Position|", lines[0]);
        // Rows follow Classroom_Ranking, not seed order. The ranked-1 student with 170 = 90 + 80
        // comes before the ranked-2 one with 140 = 70 + 70.
        assertEquals("Abena Boateng|90|80|170|1|", lines[1]);
        assertEquals("Kwame Boateng|70|70|140|2|", lines[2]);
    }

    @Test
    public void broadsheetWithoutReportsSaysNoRecord() {
        frm(R.id.btnfinalreportbroadsheet);
        select(R.id.spclassroom, 1);
        press(R.id.btnsubmit);
        // No records are seeded, so rowsOf would wait in vain; the test waits for the no-record
        // toast instead.
        waitToast();
        assertEquals(string(R.string.fail_record), TestApp.toast());
    }

    @Test
    public void progressReportGpaListsByCategory() throws Exception {
        TestApp.post("progress_report_gpa", "{\"Classroom_Identifier\":1,\"School_Term_Identifier\":1,\"Category\":\"Mid Term\",\"First_Name\":\"Kwame\",\"Middle_Name\":\"\",\"Last_Name\":\"Boateng\",\"GPA\":\"3.1\"}");
        // This End Term record is of the same classroom and is expected to be left out once Mid
        // Term is picked.
        TestApp.post("progress_report_gpa", "{\"Classroom_Identifier\":1,\"School_Term_Identifier\":1,\"Category\":\"End Term\",\"First_Name\":\"Abena\",\"Middle_Name\":\"\",\"Last_Name\":\"Boateng\",\"GPA\":\"3.9\"}");
        assertTrue(hub(R.id.btnprogressreportgpa) instanceof ProgressReportGPA);
        select(R.id.spclassroom, 1);
        select(R.id.spcategory, "Mid Term");
        press(R.id.btnsubmit);
        String rows = rowsOf(R.id.llayout);
        assertTrue(rows, rows.contains("Kwame") && rows.contains("3.1"));
        assertFalse(rows.contains("Abena"));
    }

    @Test
    public void progressReportGpaNeedsCategory() {
        hub(R.id.btnprogressreportgpa);
        select(R.id.spclassroom, 1);
        // A classroom is picked but no category, and the submission is refused with the category
        // array's first entry.
        press(R.id.btnsubmit);
        assertEquals(array(R.array.selectcategory)[0], TestApp.toast());
    }
}
