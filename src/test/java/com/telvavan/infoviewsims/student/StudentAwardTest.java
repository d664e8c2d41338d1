package com.telvavan.infoviewsims.student;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.student.UpdateStudentAward;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** STU-12 record awards, STU-13 review awards, STU-14 update an award (review › row › Update). */
public class StudentAwardTest extends StudentTestBase {

    /** Ticks the first row of the latest list dialog and presses its Submit. */
    private static void tickFirstInDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        ((LinearLayout) d.findViewById(R.id.llstudent)).getChildAt(0).findViewById(R.id.checkbox).performClick();
        d.findViewById(R.id.btnsubmit).performClick();
    }

    @Test
    public void awardIsRecordedForTheChosenStudent() throws Exception {
        Fragment f = hub(R.id.btnstudentaward);
        ((AutoCompleteTextView) view(f, R.id.spschoolterm)).setText("Term 1");
        ((EditText) view(f, R.id.etawarddate)).setText("12/12/2026");
        view(f, R.id.btnsubmit).performClick();
        assertEquals(str(R.string.select_onestudent), TestApp.toast());
        LinearLayout rows = view(f, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        rows.getChildAt(0).findViewById(R.id.btnclass).performClick();
        tickFirstInDialog();
        rows.getChildAt(0).findViewById(R.id.btnaward).performClick();
        tickFirstInDialog();
        view(f, R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("student/student_awards").size() == 1);
        JsonObject a = TestApp.server.records("student/student_awards").get(0).getAsJsonObject();
        assertEquals("1", a.get("School_Award_Identifier").getAsString());
        assertEquals(1, a.get("School_Term_Identifier").getAsInt());
        assertEquals("2026-12-12", a.get("Award_Date").getAsString().substring(0, 10));
    }

    /** Review student award › term › Submit: the listed awards. */
    private LinearLayout review(Fragment f) throws Exception {
        TestApp.post("student/student_awards", "{\"Student_Award_Identifier\":21,\"School_Term_Identifier\":1,\"Student_Identifier\":1,\"School_Award_Identifier\":1,"
                + "\"Award_Date\":\"2026-12-01T00:00:00.000Z\",\"Terminal_Report_Indicator\":\"1\",\"Award_Comment\":\"Well done\",\"Awarded_by\":\"Ama Mensah\","
                + "\"Created_By\":\"Ama Mensah\",\"Updated_By\":\"\",\"First_Name\":\"Kwame\",\"Last_Name\":\"Boateng\",\"Classroom_Name\":\"Basic 4\","
                + "\"School_Identifier\":1,\"School_Award\":{\"Award_Name\":\"Best Reader\",\"Award_Description\":\"Read the most books this term\",\"Grade_level\":\"4\"}}");
        ((AutoCompleteTextView) view(f, R.id.spschoolterm)).setText("Term 1");
        view(f, R.id.btnsubmit).performClick();
        LinearLayout rows = view(f, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        return rows;
    }

    @Test
    public void reviewListsTheTermsAwards() throws Exception {
        Fragment f = hub(R.id.btnreviewstudentaward);
        LinearLayout rows = review(f);
        assertEquals("Best Reader", ((TextView) rows.getChildAt(0).findViewById(R.id.tvawards)).getText().toString());
        assertEquals("Basic 4", ((TextView) rows.getChildAt(0).findViewById(R.id.tvclassroom)).getText().toString());
    }

    @Test
    public void awardIsUpdatedFromItsReviewRow() throws Exception {
        Fragment f = hub(R.id.btnreviewstudentaward);
        review(f).getChildAt(0).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("dialog");
        TestApp.waitUntil(() -> dialog.getView() != null);
        Fragment u = tap(dialog.getView().findViewById(R.id.btnupdate), f);
        assertEquals(UpdateStudentAward.class, u.getClass());
        Spinner award = view(u, R.id.spnaward);
        TestApp.waitUntil(() -> award.getSelectedItemPosition() == 1);
        ((EditText) view(u, R.id.etdesc)).setText("Outstanding reader");
        view(u, R.id.btnupdate).performClick();
        TestApp.waitUntil(() -> "Outstanding reader".equals(TestApp.record("student/student_awards", "Student_Award_Identifier", 21).get("Award_Comment").getAsString()));
    }
}
