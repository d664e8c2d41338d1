/*
 * Covers the final-report screens reached from Kwame's student dashboard: comments on an existing
 * report, recording a new final grade with rankings and a signature, the BECE forecast list and
 * the per-term analysis. report builds one server record in the JSON form those screens read,
 * varying only its identifier, term and total, and tests post one or two such records before
 * opening a screen. recordFinalGrade and submitGrade share the path Review final grade › Record,
 * fill and submit the grade form, and fetch the posted report by its Total_Score. Each test can
 * therefore use a distinct score to find its own record.
 */
package com.telvavan.infoviewsims.student;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;

import org.junit.Test;

/** From the student dashboard: final-report comments, record final grade, BECE forecast, analysis. */
public class StudentFinalReportTest extends StudentTestBase {

    /** One final report of Kwame (student 1, Basic 4) for a term, in the fields the screens read. */
    static String report(int id, int term, String total) {
        // The single course line item takes the identifier id times ten, so report 41 carries line
        // item 410 and no two reports share one. Term_Name is built from the term number, for
        // example Term 9 for term 9.
        return "{\"Final_Report_Identifier\":" + id + ",\"Student_Identifier\":1,\"School_Term_Identifier\":" + term + ",\"Classroom_Identifier\":1,"
                + "\"Class\":\"Basic 4\",\"Classroom_Ranking\":\"3\",\"Grade_Level_Ranking\":\"5\",\"Total_Score\":\"" + total + "\","
                + "\"Created_Datetime\":\"2026-12-01T00:00:00.000Z\",\"Created_By\":\"Ama Mensah\",\"Total_Classroom_Students\":\"2\","
                + "\"Total_Grade_Level_Students\":\"2\",\"Comments\":\"\",\"Signature\":\"\",\"Report_Type\":\"Terminal\",\"Assessment_Type\":\"Exam\","
                + "\"Student_Report_URL\":\"\",\"Head_Principal_Remark\":\"\",\"Conduct\":\"\",\"Attitude\":\"\",\"Interest\":\"\","
                + "\"Calculated_Attendance\":\"60\",\"Student_Report_S3_URL\":\"\",\"Average_Class_Score\":\"380\",\"Student_Name\":\"Kwame Boateng\","
                + "\"Term_Name\":\"Term " + term + "\",\"Courses\":[{\"Student_Final_Report_Line_Item_Identifier\":" + (id * 10) + ",\"Course_Identifier\":1,"
                + "\"Course_Name\":\"Mathematics\",\"Calculated_Subject_Position\":\"1\",\"Calculated_Classroom_Score\":\"40\","
                + "\"Calculated_Examination_Score\":\"42\",\"Calculated_Total_Marks\":\"82\",\"Calculated_Letter_Grade\":\"A\","
                + "\"Calculated_Class_Average\":\"70\",\"Teacher_Remark\":\"\",\"Teacher_Name\":\"Kofi Owusu\",\"Created_By\":\"Ama Mensah\","
                + "\"Created_Datetime\":\"2026-12-01T00:00:00.000Z\",\"National_Grade_Score\":\"1\"}]}";
    }

    @Test
    public void finalReportCommentsAreSavedOnTheReport() throws Exception {
        // Report 41, for term 1 with a total of 412, is the one this screen edits.
        TestApp.post("student/final_report_detail", report(41, 1, "412"));
        Fragment f = fromDashboard("Kwame", R.id.btnrecordfinalgrade);
        LinearLayout courses = view(f, R.id.llitems);
        // The report's one Mathematics course becomes the one row in llitems.
        TestApp.waitUntil(() -> courses.getChildCount() == 1);
        // The report's Classroom_Ranking of 3 is shown as the overall position.
        assertEquals(str(R.string.overall_position) + ": 3", ((TextView) view(f, R.id.tvoverallposition)).getText().toString());
        ((EditText) view(f, R.id.etconduct)).setText("Polite and calm");
        ((EditText) view(f, R.id.etteachercomment)).setText("Keep it up");
        view(f, R.id.btnsubmit).performClick();
        // Conduct and Teacher_Remark are saved onto the posted report 41 itself, not onto a new
        // record. Since one click sends both, the wait only watches Conduct.
        TestApp.waitUntil(() -> "Polite and calm".equals(TestApp.record("student/final_report_detail", "Final_Report_Identifier", 41).get("Conduct").getAsString()));
        assertEquals("Keep it up", TestApp.record("student/final_report_detail", "Final_Report_Identifier", 41).get("Teacher_Remark").getAsString());
    }

    /** Review final grade › "Record final grade". */
    private Fragment recordFinalGrade() {
        return recordFinalGrade("Kwame");
    }

    private Fragment recordFinalGrade(String firstName) {
        Fragment review = fromDashboard(firstName, R.id.btnreviewfinalgrade);
        Fragment f = tap(view(review, R.id.btnrecord), review);
        // The term choice lives in the spinner whose id is spclassroom.
        Spinner term = view(f, R.id.spclassroom);
        // Two entries are expected, and position 1 is the term the tests select. Waiting for its
        // text stops a selection made before the terms load from picking an empty entry.
        TestApp.waitUntil(() -> term.getCount() == 2 && !term.getItemAtPosition(1).toString().isEmpty());
        return f;
    }

    @Test
    public void finalGradeIsRecordedForTheStudent() {
        Fragment f = recordFinalGrade();
        // Position 1 of each spinner is picked, and the score 88 then identifies this test's
        // report on the server.
        StudentRecordTest.select(view(f, R.id.spclassroom), 1);
        ((EditText) view(f, R.id.etclassroomranking)).setText("2");
        ((EditText) view(f, R.id.etgradelevelranking)).setText("4");
        ((EditText) view(f, R.id.ettotalrawscore)).setText("88");
        StudentRecordTest.select(view(f, R.id.spreporttype), 1);
        StudentRecordTest.select(view(f, R.id.spassessmenttype), 1);
        view(f, R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.record("student/final_report_detail", "Total_Score", 88) != null);
        JsonObject r = TestApp.record("student/final_report_detail", "Total_Score", 88);
        assertEquals(1, r.get("Student_Identifier").getAsInt());
        assertEquals(2, r.get("Classroom_Ranking").getAsInt());
        // The report takes term 1 and classroom ranking 2 from the form and belongs to student 1,
        // Kwame.
        assertEquals(1, r.get("School_Term_Identifier").getAsInt());
    }

    /** The grade's form filled in (term, rankings 2 and 4, the score) and submitted; returns the report it posted. */
    private JsonObject submitGrade(Fragment f, int score) {
        StudentRecordTest.select(view(f, R.id.spclassroom), 1);
        ((EditText) view(f, R.id.etclassroomranking)).setText("2");
        ((EditText) view(f, R.id.etgradelevelranking)).setText("4");
        ((EditText) view(f, R.id.ettotalrawscore)).setText(String.valueOf(score));
        StudentRecordTest.select(view(f, R.id.spreporttype), 1);
        StudentRecordTest.select(view(f, R.id.spassessmenttype), 1);
        view(f, R.id.btnsubmit).performClick();
        // The lookup goes by score, which is why callers pass different scores: 88 for Kwame and
        // 77 for Abena.
        TestApp.waitUntil(() -> TestApp.record("student/final_report_detail", "Total_Score", score) != null);
        return TestApp.record("student/final_report_detail", "Total_Score", score);
    }

    /** Kwame's grade is signed; Abena's, recorded next without signing, carries no signature of his. */
    @Test
    public void aSignatureIsNotCarriedToTheNextStudentsGrade() {
        Fragment f = recordFinalGrade();
        view(f, R.id.imgsign).performClick();
        android.app.Dialog pad = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Touches are sent only once the pad has a width, because a view that has not been laid
        // out has no area to draw on.
        TestApp.waitUntil(() -> pad.findViewById(R.id.signatureView).getWidth() > 0);
        android.view.View sig = pad.findViewById(R.id.signatureView);
        long t = android.os.SystemClock.uptimeMillis();
        // A down at (10, 10), a move to (80, 60) 50 ms later and an up there 100 ms after the down
        // together draw one stroke.
        sig.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10f, 10f, 0));
        sig.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 80f, 60f, 0));
        sig.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 80f, 60f, 0));
        pad.findViewById(R.id.done).performClick();
        // A drawn signature gives a Signature value longer than 20 characters.
        assertEquals(true, submitGrade(f, 88).get("Signature").getAsString().length() > 20);
        // Abena's form is opened fresh from her own dashboard and submitted without any stroke
        // drawn.
        JsonObject abena = submitGrade(recordFinalGrade("Abena"), 77);
        assertEquals(2, abena.get("Student_Identifier").getAsInt());
        // Abena, student 2, gets the plain value signature instead of Kwame's drawn one.
        assertEquals("signature", abena.get("Signature").getAsString());
    }

    @Test
    public void finalGradeNeedsTermAndRankingBelowHundred() {
        Fragment f = recordFinalGrade();
        // With nothing chosen, the term check fails first.
        view(f, R.id.btnsubmit).performClick();
        assertEquals("Please Choose School Term", TestApp.toast());
        StudentRecordTest.select(view(f, R.id.spclassroom), 1);
        ((EditText) view(f, R.id.etclassroomranking)).setText("150");
        view(f, R.id.btnsubmit).performClick();
        assertEquals("Classroom Ranking must be less then 100", TestApp.toast());
    }

    @Test
    public void beceForecastShowsTheGradeRangePerCourse() throws Exception {
        // No report is posted, so the single Mathematics row and its range come from data already
        // held by TestApp's server.
        Fragment f = fromDashboard("Kwame", R.id.btnstudentbeceforcaster);
        LinearLayout rows = view(f, R.id.linPAMain);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        assertEquals("Mathematics", ((TextView) rows.getChildAt(0).findViewById(R.id.txtPACourseName)).getText().toString());
        // The forecast is shown as the range 4 - 6 rather than as a single grade.
        assertEquals("4 - 6", ((TextView) rows.getChildAt(0).findViewById(R.id.txtPAGrade)).getText().toString());
    }

    @Test
    public void beceForecastShowsEachCourseOfTwoReportsOnce() throws Exception {
        // A second report adds English Language as course 2.
        TestApp.post("parent_advisor", "{\"Parent_Advisor_Report_Identifier\":2,\"Student_Identifier\":1,\"Average_Score\":\"72\",\"Average_Grade\":\"4\","
                + "\"Comments\":\"\",\"Parent_Advisor_Status\":\"Active\",\"Created_Datetime\":\"2026-12-02T00:00:00.000Z\",\"Created_By\":\"system\","
                + "\"Parent_Advisor_Details\":[{\"Parent_Advisor_Detail_Identifier\":2,\"Course_Identifier\":2,\"Student_Transcript_Identifier\":2,"
                + "\"Predicted_Score\":\"75\",\"Predicted_Grade\":\"4\",\"Accruracy_Level\":\"80\",\"Parent_Advisor_Detail_Status\":\"Active\","
                + "\"Created_Datetime\":\"2026-12-02T00:00:00.000Z\",\"Created_By\":\"system\",\"GES_Student_Transcript_Detail\":{\"Course_Name\":\"English Language\","
                + "\"Primary_6_Avg_Calculated_Total_Marks\":\"70\",\"JHS_1_Avg_Calculated_Total_Marks\":\"72\",\"JHS_2_Avg_Calculated_Total_Marks\":\"74\","
                + "\"JHS_3_Avg_Calculated_Total_Marks\":\"75\",\"Average_Mock\":\"76\"}}]}");
        Fragment f = fromDashboard("Kwame", R.id.btnstudentbeceforcaster);
        LinearLayout rows = view(f, R.id.linPAMain);
        // Waiting for at least two rows and then settling lets any late rows arrive, so a course
        // listed twice would give more than two.
        TestApp.waitUntil(() -> rows.getChildCount() >= 2);
        TestApp.settle();
        assertEquals(2, rows.getChildCount());
        // The new course follows Mathematics at index 1.
        assertEquals("English Language", ((TextView) rows.getChildAt(1).findViewById(R.id.txtPACourseName)).getText().toString());
    }

    @Test
    public void finalReportAnalysisShowsTotalsPerTerm() throws Exception {
        // Term 1 scores 412 and term 2 scores 430.
        TestApp.post("student/final_report_detail", "[" + report(41, 1, "412") + "," + report(42, 2, "430") + "]");
        Fragment f = analysisOfTheFirstClass();
        TextView term1 = view(f, R.id.txtFRATerm1);
        TestApp.waitUntil(() -> term1.getText().toString().equals("412"));
        assertEquals("430", ((TextView) view(f, R.id.txtFRATerm2)).getText().toString());
        // Average_Class_Score is 380 in both reports, and that value fills term 1's average.
        assertEquals("380", ((TextView) view(f, R.id.txtFRATerm1Average)).getText().toString());
    }

    @Test
    public void finalReportAnalysisOrdersTermsByNumber() throws Exception {
        // Compared as text, Term 10 would sort before Term 9, so this posting checks that terms
        // are ordered by number.
        TestApp.post("student/final_report_detail", "[" + report(41, 9, "412") + "," + report(42, 10, "430") + "]");
        Fragment f = analysisOfTheFirstClass();
        TextView term2 = view(f, R.id.txtFRATerm2);
        // The wait needs term 2's text to begin with a digit, so it ends only once a score is
        // shown.
        TestApp.waitUntil(() -> !term2.getText().toString().isEmpty() && Character.isDigit(term2.getText().charAt(0)));
        assertEquals("412", ((TextView) view(f, R.id.txtFRATerm1)).getText().toString());
        assertEquals("430", term2.getText().toString());
    }

    /** Kwame's dashboard › Final report analysis, the first class picked and submitted. */
    private Fragment analysisOfTheFirstClass() throws Exception {
        Fragment f = fromDashboard("Kwame", R.id.btnstudentfinalreportanalysis);
        Spinner cls = view(f, R.id.spinFRAClass);
        // Three entries are expected, and position 1 is the class picked before submitting.
        TestApp.waitUntil(() -> cls.getCount() == 3);
        StudentRecordTest.select(cls, 1);
        view(f, R.id.btnFRASubmit).performClick();
        return f;
    }
}
