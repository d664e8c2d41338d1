/*
 * Covers manual final mark entry for one student. openEntry seeds a student record, opens the
 * screen with a classroom, subject and teacher, and waits for the single student row. The tests
 * type class and exam marks and check the stored line item, whose total is their sum. They walk
 * the review tab that lists and deletes that line, and enter a mark typed from its decimal point.
 * They also submit without a mark and then with an unknown teacher to see each refusal.
 */
package com.telvavan.infoviewsims.report;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.report.finalreport.ManualFinalMark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FRM › Manual Final Mark Entry: enter class and exam marks, review and delete them. */
@RunWith(RobolectricTestRunner.class)
public class ManualFinalMarksTest extends ReportTestBase {

    /** FRM › Manual Final Mark Entry with Basic 4, Mathematics and the teacher chosen. */
    private LinearLayout openEntry() throws Exception {
        // The record's identifiers of 1 match the classroom, course and term picked below.
        TestApp.post("student_report_duplicate", "{\"Student_Identifier\":1,\"Classroom_Identifier\":1,\"Course_Identifier\":1,\"School_Term_Identifier\":1,"
                + "\"School_Identifier\":1,\"First_Name\":\"Kwame\",\"Middle_Name\":\"\",\"Last_Name\":\"Boateng\",\"Gender\":\"Male\",\"Status\":\"Active\"}");
        assertTrue(frm(R.id.btnmanualfinalmarkentry) instanceof ManualFinalMark);
        choose(R.id.spclassroom, "Basic 4");
        choose(R.id.spsubject, "Mathematics");
        // Picking the subject starts a load; the teacher is typed only after it ends so the load
        // cannot overwrite it.
        TestApp.awaitNoLoadingDialog();
        ((AutoCompleteTextView) view(R.id.spteacher)).setText("Kofi Owusu");
        LinearLayout rows = (LinearLayout) view(R.id.llitems);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        return rows;
    }

    @Test
    public void entryPostsClassAndExamMarksAndTheReviewTabDeletesThem() throws Exception {
        LinearLayout rows = openEntry();
        ((EditText) rows.getChildAt(0).findViewById(R.id.etclasstotal)).setText("30");
        ((EditText) rows.getChildAt(0).findViewById(R.id.etexamtotal)).setText("45");
        // The total is the sum of the two fields, 30 + 45 = 75, as the assertion on
        // Calculated_Total_Marks checks.
        press(R.id.btnsubmit);
        JsonObject line = stored("student/final_report_line_item", 1);
        assertEquals(1, line.get("Student_Identifier").getAsInt());
        assertEquals(75.0, line.get("Calculated_Total_Marks").getAsDouble(), 0.001);
        assertEquals("Kofi Owusu", line.get("Teacher_Name").getAsString());
        assertEquals(1, line.get("Course_Identifier").getAsInt());
        waitAlert("Successfully sent");
        // the review tab lists the mark just sent; ticked and confirmed, it is deleted
        press(R.id.rb2);
        // The review list lives in a child fragment, so its fields are looked up in that
        // fragment's view.
        View review = current().getChildFragmentManager().findFragmentById(R.id.fragreview).getView();
        TestApp.waitUntil(() -> review.isShown());
        ((AutoCompleteTextView) review.findViewById(R.id.spclassroom)).setText("Basic 4");
        ((AutoCompleteTextView) review.findViewById(R.id.spsubject)).setText("Mathematics");
        review.findViewById(R.id.btnsubmit).performClick();
        LinearLayout listed = review.findViewById(R.id.llitems);
        // Submitting on the review tab loads the stored lines; exactly one is expected, the line
        // sent above.
        TestApp.waitUntil(() -> listed.getChildCount() == 1);
        String row = texts(listed);
        assertTrue(row, row.contains("Kwame Boateng") && row.contains("75"));
        // Ticking the delete box, pressing OK and confirming removes the line. The wait ends once
        // no line item is left on the server.
        listed.getChildAt(0).findViewById(R.id.chkdelete).performClick();
        review.findViewById(R.id.btnok).performClick();
        TestApp.confirm();
        TestApp.waitUntil(() -> TestApp.server.records("student/final_report_line_item").size() == 0);
    }

    @Test
    public void entryTakesAMarkTypedFromItsDecimalPoint() throws Exception {
        LinearLayout rows = openEntry();
        // typing ".5" passes through a lone "."
        EditText classMark = rows.getChildAt(0).findViewById(R.id.etclasstotal);
        // Setting "." first mirrors typing one character at a time; the lone point must not stop
        // the entry. ".5" then reads as 0.5, giving 0.5 + 45 = 45.5.
        classMark.setText(".");
        classMark.setText(".5");
        ((EditText) rows.getChildAt(0).findViewById(R.id.etexamtotal)).setText("45");
        press(R.id.btnsubmit);
        JsonObject line = stored("student/final_report_line_item", 1);
        assertEquals(45.5, line.get("Calculated_Total_Marks").getAsDouble(), 0.001);
    }

    @Test
    public void entryNeedsAMarkAndATeacher() throws Exception {
        openEntry();
        // With a valid teacher and no mark, the mark refusal shows. Below, an unknown teacher with
        // still no mark gives the teacher refusal, so the teacher is checked before the marks.
        press(R.id.btnsubmit);
        assertEquals(string(R.string.enter_gradeonestudent), TestApp.toast());
        ((AutoCompleteTextView) view(R.id.spteacher)).setText("Nobody");
        press(R.id.btnsubmit);
        assertEquals(array(R.array.selectteacher)[0], TestApp.toast());
    }
}
