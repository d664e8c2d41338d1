package com.telvavan.infoviewsims.dialog;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.student.StudentTestBase;

import org.junit.Test;

/** Dialogs of the student screens. */
public class StudentDialogsTest extends StudentTestBase {

    /** Enroll student › select guardian → ParentSearchDialogFragment: the searched guardian comes back into the guardian fields. */
    @Test
    public void chosenGuardianFillsTheEnrolmentForm() {
        Fragment f = hub(R.id.btnenrollstudent);
        view(f, R.id.btnselectparent).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("changeparentsearchdialog") instanceof ParentSearchDialogFragment
                && main.getSupportFragmentManager().findFragmentByTag("changeparentsearchdialog").getView() != null);
        View d = main.getSupportFragmentManager().findFragmentByTag("changeparentsearchdialog").requireView();
        LinearLayout rows = d.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        ((EditText) d.findViewById(R.id.etsearch)).setText("nobody");
        d.findViewById(R.id.imgsearch).performClick();
        assertEquals(0, rows.getChildCount());
        ((EditText) d.findViewById(R.id.etsearch)).setText("efua");
        d.findViewById(R.id.imgsearch).performClick();
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).performClick();
        TestApp.waitUntil(() -> "Efua".contentEquals(((TextView) view(f, R.id.etgfname)).getText()));
        assertEquals("Boateng", ((TextView) view(f, R.id.etglname)).getText().toString());
        assertEquals("efua.boateng@mail.example", ((TextView) view(f, R.id.etgemail1)).getText().toString());
    }

    /** Enroll student › select sibling → ParentSearchByStudent: a sibling's guardian comes back into the guardian fields. */
    @Test
    public void siblingsGuardianFillsTheEnrolmentForm() {
        Fragment f = hub(R.id.btnenrollstudent);
        view(f, R.id.btnselectsibling).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("parentsearchbystudent") instanceof ParentSearchByStudent
                && main.getSupportFragmentManager().findFragmentByTag("parentsearchbystudent").getView() != null);
        View d = main.getSupportFragmentManager().findFragmentByTag("parentsearchbystudent").requireView();
        LinearLayout rows = d.findViewById(R.id.llayout);
        ((EditText) d.findViewById(R.id.etsearch)).setText("kwame");
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        TestApp.waitUntil(() -> rows.getChildCount() == 1
                && "Efua Boateng".contentEquals(((TextView) rows.getChildAt(0).findViewById(R.id.tvname)).getText()));
        rows.getChildAt(0).performClick();
        TestApp.waitUntil(() -> "Efua".contentEquals(((TextView) view(f, R.id.etgfname)).getText()));
        assertEquals("Boateng", ((TextView) view(f, R.id.etglname)).getText().toString());
    }

    /** Review student award (term) row → ReviewStudentAwardDialog: the award, its student, date-giver and comment. */
    @Test
    public void awardRowShowsTheAward() throws Exception {
        post("student/student_awards", "{\"Student_Award_Identifier\":81,\"School_Identifier\":1,\"School_Term_Identifier\":1,"
                + "\"Student_Identifier\":1,\"School_Award_Identifier\":4,\"Award_Date\":\"2026-10-02T00:00:00.000Z\","
                + "\"Terminal_Report_Indicator\":\"1\",\"Award_Comment\":\"Top of the class\",\"Awarded_by\":\"Ama Mensah\","
                + "\"Created_By\":\"Ama Mensah\",\"Updated_By\":\"\",\"First_Name\":\"Kwame\",\"Last_Name\":\"Boateng\","
                + "\"Classroom_Name\":\"Basic 4\",\"School_Award\":{\"Award_Name\":\"Best Reader\","
                + "\"Award_Description\":\"Reading prize\",\"Grade_level\":\"4\"}}");
        Fragment f = hub(R.id.btnreviewstudentaward);
        android.widget.AutoCompleteTextView term = view(f, R.id.spschoolterm);
        TestApp.waitUntil(() -> term.getAdapter() != null && term.getAdapter().getCount() > 0);
        term.setText("Term 1");
        view(f, R.id.btnsubmit).performClick();
        LinearLayout rows = view(f, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        java.util.Map<String, String> shown = Dialogs.lines(main, "dialog");
        assertEquals("Best Reader", shown.get("title"));
        assertEquals("Kwame Boateng", shown.get("Student"));
        assertEquals("Basic 4", shown.get("Classroom"));
        assertEquals("Top of the class", shown.get("Comment"));
        assertEquals("Yes", shown.get("On Final Report"));
    }
}
