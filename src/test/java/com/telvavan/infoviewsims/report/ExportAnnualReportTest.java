/*
 * Walks the export-annual-report wizard step by step. A classroom gives its student list, Next
 * moves to terms (shown once the rb2 option is chosen) and then to subjects, and the mail button
 * opens a dialog whose Submit posts the report request. studentsOfBasic4 opens the screen and
 * waits for the classroom's two students; tests that reach the term step first post term and
 * course data for classroom 1. The stored request body is read back to check the address, the
 * ticked terms and courses per student, and the Detail flag.
 */
package com.telvavan.infoviewsims.report;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.report.finalreport.ExportAnnualFinalReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** FRM › Export Annual Report: classroom › students › terms › subjects › e-mail. */
@RunWith(RobolectricTestRunner.class)
public class ExportAnnualReportTest extends ReportTestBase {

    /**
     * Both the screen-type check and the two-student wait must pass before callers tick rows,
     * since rows are addressed by index.
     */
    private LinearLayout studentsOfBasic4() {
        assertTrue(frm(R.id.btnexportannualfinalreport) instanceof ExportAnnualFinalReport);
        pickClassroom("Basic 4");
        LinearLayout students = (LinearLayout) view(R.id.llayout);
        TestApp.waitUntil(() -> students.getChildCount() == 2);
        return students;
    }

    @Test
    public void exportPostsStudentTermsAndSubjectsToEmail() throws Exception {
        // Seeds one term and one course, both with identifier 1, for classroom 1; these become the
        // [1] arrays checked at the end.
        TestApp.post("final_report_term_course", "{\"Classroom_Identifier\":1,\"School_Term_Data\":[{\"School_Term_Identifier\":1,\"Term_Name\":\"Term 1\","
                + "\"School_Year\":\"2026/2027\"}],\"Course_Data\":[{\"Course_Identifier\":1,\"Name\":\"Mathematics\"}]}");
        LinearLayout students = studentsOfBasic4();
        assertTrue(texts(students).contains("Kwame"));
        students.getChildAt(0).findViewById(R.id.chkselect).performClick();
        press(R.id.fabnext);
        // The rb2 option is what brings up the term list in llayout2.
        press(R.id.rb2);
        LinearLayout terms = (LinearLayout) view(R.id.llayout2);
        TestApp.waitUntil(() -> terms.getChildCount() == 1);
        terms.getChildAt(0).findViewById(R.id.chkselect).performClick();
        press(R.id.fabnext);
        assertTrue(texts(view(R.id.llayout1)).contains("Mathematics"));
        press(R.id.fabmail);
        // The latest dialog is the e-mail form; the receiver address typed into it must come back
        // as Recepient_Email in the stored request.
        Dialog mail = ShadowDialog.getLatestDialog();
        ((EditText) mail.findViewById(R.id.edtreceiver_email)).setText("parent@mail.example");
        mail.findViewById(R.id.btnsubmit).performClick();
        JsonObject body = stored("student_performance_report", 1);
        assertEquals("parent@mail.example", body.get("Recepient_Email").getAsString());
        JsonObject student = body.getAsJsonArray("Student_List").get(0).getAsJsonObject();
        // toString keeps the JSON form, so the ids are checked as one-element arrays rather than
        // as numbers.
        assertEquals("[1]", student.get("School_Term_Identifier").toString());
        assertEquals("[1]", student.get("Course_Identifier").toString());
    }

    /** Two students, "Summary Report" ticked in the e-mail dialog: the summary (Detail 0) is asked for. */
    @Test
    public void summaryTickedForTwoStudentsAsksForTheSummary() throws Exception {
        TestApp.post("final_report_term_course", "{\"Classroom_Identifier\":1,\"School_Term_Data\":[{\"School_Term_Identifier\":1,\"Term_Name\":\"Term 1\","
                + "\"School_Year\":\"2026/2027\"}],\"Course_Data\":[{\"Course_Identifier\":1,\"Name\":\"Mathematics\"}]}");
        LinearLayout students = studentsOfBasic4();
        students.getChildAt(0).findViewById(R.id.chkselect).performClick();
        students.getChildAt(1).findViewById(R.id.chkselect).performClick();
        press(R.id.fabnext);
        press(R.id.rb2);
        LinearLayout terms = (LinearLayout) view(R.id.llayout2);
        TestApp.waitUntil(() -> terms.getChildCount() == 1);
        terms.getChildAt(0).findViewById(R.id.chkselect).performClick();
        press(R.id.fabnext);
        press(R.id.fabmail);
        LinearLayout types = ShadowDialog.getLatestDialog().findViewById(R.id.llayout);
        // With two students ticked, the dialog shows its report-type list; the summary row is
        // found by its tag, the localized summary caption.
        assertTrue(types.isShown());
        types.findViewWithTag(string(R.string.summary_report)).findViewById(R.id.chkschool).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnsubmit).performClick();
        // Detail 0 marks the summary request.
        assertEquals(0, stored("student_performance_report", 1).get("Detail").getAsInt());
    }

    @Test
    public void nextNeedsAStudent() {
        studentsOfBasic4();
        // Pressing Next with no student ticked must stop with the select-one-student toast.
        press(R.id.fabnext);
        assertEquals(string(R.string.select_onestudent), TestApp.toast());
    }
}
