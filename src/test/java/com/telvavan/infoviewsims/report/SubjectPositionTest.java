/*
 * Covers Final Report Subject Position, where a subject's marks are listed per student, a student
 * can be excluded from the calculation, and the list can be e-mailed. The screen is opened with
 * the guide prompt answered No. A term is chosen through its listener, the classroom is ticked in
 * the picker dialog, and the subject is typed. The listed row comes from the `class_report_export`
 * record posted by `postMarks`. Exclusion is checked on the `student/final_report_line_item`
 * record with the same line item identifier, 881, followed by a `school/generate_report` request
 * for the chosen classroom.
 */
package com.telvavan.infoviewsims.report;

import static org.junit.Assert.*;

import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.report.finalreport.FinalReportSubjectPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** FRM › Final Report Subject Position: list a subject's marks, exclude a student, recalculate. */
@RunWith(RobolectricTestRunner.class)
public class SubjectPositionTest extends ReportTestBase {

    /** Kwame's Mathematics marks of term 1 in Basic 4, as class_report_export lists them. */
    private static void postMarks() throws Exception {
        // Line item 881 here links the listed row to the stored line item that the exclusion test
        // updates.
        TestApp.post("class_report_export", "{\"Final_Report_Identifier\":600,\"Classroom_Identifier\":1,\"Student_Identifier\":1,\"School_Term_Identifier\":1,"
                + "\"Report_Lock_Status\":\"Unlocked\",\"First_Name\":\"Kwame\",\"Middle_Name\":\"\",\"Last_Name\":\"Boateng\",\"Classroom_Name\":\"Basic 4\","
                + "\"Course_Identifier\":1,\"Course_Name\":\"Mathematics\",\"Student_Final_Report_Line_Item_Identifier\":881,\"Calculated_Classroom_Score\":\"30\","
                + "\"Calculated_Examination_Score\":\"45\",\"Calculated_Total_Marks\":\"75\",\"Calculated_Subject_Position\":\"2\",\"Calculated_Letter_Grade\":\"B\","
                + "\"National_Grade_Score\":\"2\",\"Calculated_Class_Average\":\"70\",\"Exclude_Student_From_Report_Calculation\":\"0\",\"Manual_Automated_Report\":\"Auto\"}");
    }

    @Test
    public void excludedStudentIsSavedAndPositionsRecalculated() throws Exception {
        // The exclusion flag starts at "0", so a stored "1" can only come from the update.
        TestApp.post("student/final_report_line_item", "{\"Student_Final_Report_Line_Item_Identifier\":881,\"Student_Identifier\":1,\"Classroom_Identifier\":1,"
                + "\"Course_Identifier\":1,\"School_Term_Identifier\":1,\"Exclude_Student_From_Report_Calculation\":\"0\"}");
        postMarks();
        assertTrue(frm(R.id.btnfinalreportsubjectposition) instanceof FinalReportSubjectPosition);
        choose(R.id.spschoolterm, "Term 1");
        // The classroom is chosen through its picker dialog, not by typing, unlike the subject.
        pickClassroom("Basic 4");
        ((AutoCompleteTextView) view(R.id.spsubject)).setText("Mathematics");
        press(R.id.btnsubmit);
        LinearLayout rows = (LinearLayout) view(R.id.llitems);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        String row = texts(rows);
        // The joined row text is the failure message, so a mismatch shows what the row held. "75"
        // and "2" are the posted total and subject position.
        assertTrue(row, row.contains("Kwame") && row.contains("Basic 4") && row.contains("75") && row.contains("2"));
        rows.getChildAt(0).findViewById(R.id.chkselect).performClick();
        press(R.id.btnupdate);
        // Update asks for confirmation first, and nothing is saved until the positive button is
        // clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnpos).performClick();
        TestApp.waitUntil(() -> "1".equals(TestApp.server.records("student/final_report_line_item").get(0).getAsJsonObject()
                .get("Exclude_Student_From_Report_Calculation").getAsString()));
        JsonObject generate = stored("school/generate_report", 1);
        // After the exclusion is saved, positions are recalculated for the picked classroom only.
        // Basic 4 has identifier 1 in the posted marks, hence the list holds just that one
        // identifier.
        assertEquals("[1]", generate.get("Classroom_List").toString());
    }

    /** The listed marks exported by e-mail carry the chosen term on each row. */
    @Test
    public void exportCarriesTheTerm() throws Exception {
        postMarks();
        frm(R.id.btnfinalreportsubjectposition);
        choose(R.id.spschoolterm, "Term 1");
        pickClassroom("Basic 4");
        ((AutoCompleteTextView) view(R.id.spsubject)).setText("Mathematics");
        press(R.id.btnsubmit);
        TestApp.waitUntil(() -> ((LinearLayout) view(R.id.llitems)).getChildCount() == 1);
        press(R.id.tvexport);
        android.app.Dialog email = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) email.findViewById(R.id.edtreceiver_email)).setText("office@riverside.example");
        email.findViewById(R.id.btnsubmit).performClick();
        // The export record holds only `School_Term_Identifier`, so the term name on each exported
        // row must come from the term chosen on screen.
        JsonObject row = stored("utility/export_data", 1).getAsJsonArray("Items").get(0).getAsJsonObject();
        assertEquals("Term 1", row.get("Term").getAsString());
    }

    @Test
    public void submitNeedsAClassroom() {
        frm(R.id.btnfinalreportsubjectposition);
        choose(R.id.spschoolterm, "Term 1");
        ((AutoCompleteTextView) view(R.id.spsubject)).setText("Mathematics");
        // No classroom was ticked, and the refusal happens before any request, so the toast is
        // read without waiting.
        press(R.id.btnsubmit);
        assertEquals(string(R.string.select_oneclass), TestApp.toast());
    }
}
