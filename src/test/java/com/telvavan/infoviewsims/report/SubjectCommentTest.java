/*
 * Writes a teacher remark for one student's subject line and checks that Update stores it. The
 * tests open Final Report Subject Comment with the guide prompt answered No, then set term,
 * classroom and subject. Submit lists the stored line items as rows. A row's comment button opens
 * a dialog tagged "student", whose text goes back to the list; only Update sends it to
 * `student/final_report_line_item`.
 */
package com.telvavan.infoviewsims.report;

import static org.junit.Assert.*;

import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.report.finalreport.FinalReportSubjectComment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FRM › Final Report Subject Comment: a student's subject comment written in the comment dialog and saved. */
@RunWith(RobolectricTestRunner.class)
public class SubjectCommentTest extends ReportTestBase {

    /**
     * Only the term goes through `choose`, so its item listener runs. Classroom and subject are
     * just typed, which is what the submit check reads, as `submitNeedsASubject` shows by clearing
     * the subject text.
     */
    private void openMathematics() {
        assertTrue(frm(R.id.btnfinalreportsubjectcomment) instanceof FinalReportSubjectComment);
        choose(R.id.spschoolterm, "Term 1");
        ((AutoCompleteTextView) view(R.id.spclassroom)).setText("Basic 4");
        ((AutoCompleteTextView) view(R.id.spsubject)).setText("Mathematics");
    }

    @Test
    public void commentFromDialogIsSaved() throws Exception {
        // The stored line item starts with an empty `Teacher_Remark`, so the expected value can
        // only come from the dialog.
        TestApp.post("student/final_report_line_item", "{\"Student_Final_Report_Line_Item_Identifier\":882,\"Student_Identifier\":1,\"Classroom_Identifier\":1,"
                + "\"Course_Identifier\":1,\"School_Term_Identifier\":1,\"Calculated_Classroom_Score\":\"30\",\"Calculated_Examination_Score\":\"45\","
                + "\"Calculated_Total_Marks\":\"75\",\"Calculated_Letter_Grade\":\"B\",\"Calculated_Subject_Position\":\"1\",\"Class_Score_Average\":\"70\","
                + "\"National_Grade_Score\":\"2\",\"Report_Lock_Status\":\"Unlocked\",\"Student_Effort_Grade\":\"\",\"Student_Name\":\"Kwame Boateng\","
                + "\"Teacher_Name\":\"Kofi Owusu\",\"Teacher_Remark\":\"\",\"Additional_Comment\":\"\"}");
        openMathematics();
        press(R.id.btnsubmit);
        LinearLayout rows = (LinearLayout) view(R.id.llitems);
        // `waitFor` adds the latest toast and alert to a timeout, which shows why the list stayed
        // empty.
        waitFor(() -> rows.getChildCount() == 1);
        // The rows can appear while the loading dialog is still shown, so the test waits for it to
        // close before clicking inside a row.
        TestApp.awaitNoLoadingDialog();
        assertTrue(texts(rows).contains("Kwame Boateng"));
        rows.getChildAt(0).findViewById(R.id.btncomment).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("student") != null);
        DialogFragment comment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("student");
        TestApp.waitUntil(() -> comment.getView() != null);
        ((EditText) comment.getView().findViewById(R.id.etcomment)).setText("Works hard");
        // The dialog's image view accepts the typed text. Nothing is expected on the server until
        // Update is pressed.
        comment.getView().findViewById(R.id.imageView).performClick();
        TestApp.waitUntil(() -> true);
        press(R.id.btnupdate);
        waitFor(() -> "Works hard".equals(TestApp.server.records("student/final_report_line_item").get(0)
                .getAsJsonObject().get("Teacher_Remark").getAsString()));
        JsonObject line = TestApp.server.records("student/final_report_line_item").get(0).getAsJsonObject();
        // Saving the remark must keep the stored teacher name rather than blank it.
        assertEquals("Kofi Owusu", line.get("Teacher_Name").getAsString());
    }

    @Test
    public void submitNeedsASubject() {
        openMathematics();
        ((AutoCompleteTextView) view(R.id.spsubject)).setText("");
        // The subject was cleared after `openMathematics` filled it, so the refusal comes from the
        // empty subject alone.
        press(R.id.btnsubmit);
        assertEquals(string(R.string.select_course), TestApp.toast());
    }
}
