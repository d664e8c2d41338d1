package com.telvavan.infoviewsims.student;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.classroom.Screens;
import com.telvavan.infoviewsims.fragment.classroom.ClassRoomManagement;
import com.telvavan.infoviewsims.fragment.classroom.ClassRoomReview;
import com.telvavan.infoviewsims.fragment.classroom.UpdateClassroomFragment;

import org.junit.Test;

/**
 * STU-18 create an IGCSE transcript: Hub › IGCSE transcript › classroom › student › year's subject grades;
 * STU-19 update one: Hub › Student transcript status › IGCSE classroom › row › Update.
 */
public class StudentIgcseTranscriptTest extends StudentTestBase {

    /** An IGCSE classroom with one pupil, which the login caches. */
    @Override
    protected void beforeLogin() throws Exception {
        TestApp.post("classroom", "{\"Classroom_Identifier\": 3, \"Classroom_Name\": \"Year 10\", \"Classroom_Code\": \"Y10\", \"Classroom_Description\": \"Year 10\", \"Grade_Level\": \"10\", \"Level_Name\": \"Secondary\", \"Grading_Scale_Type\": \"Standard\", \"Curriculum_Type\": \"IGCSE\", \"Expected_Minimum_Average_Score\": \"50\", \"Total_Students\": \"1\", \"Classroom_Location\": \"Block A\", \"Status\": \"Active\", \"Branch_Identifier\": 1, \"School_Identifier\": 1, \"School_Term_Identifier\": 1, \"Teacher_Identifier\": \"\", \"Best_Subjects_Core_Count_Total\": \"4\", \"Best_Subjects_Elective_Count_Total\": \"2\", \"Created_By\": \"Ama Mensah\", \"Created_Datetime\": \"2026-08-20T09:00:00.000Z\", \"Updated_By\": \"Ama Mensah\", \"Updated_Datetime\": \"2026-08-20T09:00:00.000Z\"}");
        TestApp.post("student", "{\"Student_Identifier\": 4, \"Branch_Identifier\": 1, \"Program_Identifier\": 1, \"Person_Identifier\": 24, \"School_Identifier\": 1, \"School_Generated_Id\": \"RSA-0004\", \"Frist_Name\": \"Akua\", \"Middle_Name\": \"\", \"Last_Name\": \"Owusu\", \"Gender\": \"Female\", \"Date_Of_Birth\": \"2015-02-23T00:00:00.000Z\", \"Email_Address_1\": \"\", \"Mobile_Phone_Number_1\": \"\", \"Classroom_Identifier\": 3, \"Classroom_Name\": \"Year 10\", \"Status\": \"Active\", \"Status_Change_Date\": \"\", \"Status_Reason\": \"\", \"Status_Reason_By\": \"\", \"Admission_Date\": \"2024-09-02T00:00:00.000Z\", \"Health_Needs\": \"No\", \"Health_Needs_Detail\": \"\", \"Music_Interest\": \"\", \"Sport_Interest\": \"Football\", \"Other_Interest_1\": \"\", \"Other_Interest_2\": \"\", \"Student_Image\": \"\", \"Identification_Card_Image_S3_URL\": \"\", \"Legal_Guardian_Identifier\": 1, \"Legal_Guardian_Relationship\": \"Mother\", \"Legal_Guardian_First_Name\": \"Efua\", \"Legal_Guardian_Middle_Name\": \"\", \"Legal_Guardian_Last_Name\": \"Boateng\", \"Legal_Guardian_Email_Address_1\": \"efua.boateng@mail.example\", \"Legal_Guardian_Mobile_Phone_Number_1\": \"+233244000030\", \"Created_By\": \"Ama Mensah\", \"Created_Datetime\": \"2026-08-20T09:00:00.000Z\", \"Updated_By\": \"Ama Mensah\", \"Updated_Datetime\": \"2026-08-20T09:00:00.000Z\"}");
    }

    private static void gradeScale(int classroom) throws Exception {
        TestApp.post("grade/grade_point_average", "[{\"Grade_Point_Average_Identifier\":1,\"Classroom_Identifier\":" + classroom + ",\"Lower_Boundary_Value\":\"80\","
                + "\"Upper_Boundary_Value\":\"100\",\"Boundary_Numeric_Credit\":\"4\",\"Boundary_Letter_Grade\":\"A\",\"Boundary_Grade_Description\":\"Excellent\"},"
                + "{\"Grade_Point_Average_Identifier\":2,\"Classroom_Identifier\":" + classroom + ",\"Lower_Boundary_Value\":\"70\",\"Upper_Boundary_Value\":\"79\","
                + "\"Boundary_Numeric_Credit\":\"3\",\"Boundary_Letter_Grade\":\"B\",\"Boundary_Grade_Description\":\"Good\"}]");
    }

    /** Basic 4 made an IGCSE classroom on its update screen; the transcript made for Kwame is its status list's row. */
    @Test
    public void igcseTranscriptIsCreatedWithTheYearGradeFromTheTermGrades() throws Exception {
        Screens.drawer(main, R.string.sims_dashboard_classroom_management, ClassRoomManagement.class);
        ViewGroup rooms = Screens.tap(main, R.id.btnclassroomreview, ClassRoomReview.class).getView().findViewById(R.id.layoutforclassroom);
        TestApp.waitUntil(() -> rooms.getChildCount() > 0);
        rooms.getChildAt(0).performClick();
        View c = Screens.await(main, UpdateClassroomFragment.class).getView();
        TestApp.waitUntil(() -> TestApp.text(c, R.id.etclassroomname).equals("Basic 4"));
        TestApp.type(c, R.id.spgradelevel, "Primary");
        TestApp.type(c, R.id.spgradelevelnum, "4");
        TestApp.type(c, R.id.spgradingscaletype, "Percentage Grade");
        TestApp.type(c, R.id.spcurriculumtype, "IGCSE");
        c.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.record("classroom", "Curriculum_Type", "IGCSE") != null
                && TestApp.record("classroom", "Curriculum_Type", "IGCSE").get("Classroom_Identifier").getAsInt() == 1);
        Fragment h = hub(R.id.btnigcsetranscript);
        StudentReportsTest.pick(view(h, R.id.spclassroom), "Basic 4");
        LinearLayout students = view(h, R.id.llstudents);
        assertEquals("Abena Boateng", ((TextView) students.getChildAt(0).findViewById(R.id.tvstudentname)).getText().toString());
        Fragment f = tap(students.getChildAt(1), h);
        StudentReportsTest.pick(view(f, R.id.sptranscriptclass), "Basic 4");
        LinearLayout rows = view(f, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        ((EditText) rows.getChildAt(0).findViewById(R.id.edtterm1)).setText("A");
        ((EditText) rows.getChildAt(0).findViewById(R.id.edtterm2)).setText("A");
        ((EditText) rows.getChildAt(0).findViewById(R.id.edtterm3)).setText("B");
        assertEquals("A", ((TextView) rows.getChildAt(0).findViewById(R.id.tvyear)).getText().toString());
        view(f, R.id.btnsubmit).performClick();
        assertEquals(str(R.string.enter) + " " + str(R.string.school_year), TestApp.toast());
        ((EditText) view(f, R.id.edtschoolyear)).setText("2025/2026");
        view(f, R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.record("student/transcript", "Transcript_Format_Type", "IGCSE") != null);
        JsonObject year = TestApp.record("student/transcript", "Transcript_Format_Type", "IGCSE")
                .getAsJsonArray("IGCSE_Student_Transcripts").get(0).getAsJsonObject();
        assertEquals("4", year.getAsJsonArray("Details").get(0).getAsJsonObject().get("Academic_Year_Numeric_Credit").getAsString());
        Fragment s = hub(R.id.btnstudenttranscriptstatus);
        StudentReportsTest.pick(view(s, R.id.spclassroom), "Basic 4");
        LinearLayout transcripts = view(s, R.id.llayout);
        TestApp.waitUntil(() -> transcripts.getChildCount() == 1);
        assertEquals("Kwame  Boateng", TestApp.text(transcripts.getChildAt(0), R.id.tvname));
    }

    @Test
    public void igcseTranscriptGradesAreUpdatedFromItsStatusRow() throws Exception {
        gradeScale(3);
        TestApp.post("student/transcript", "{\"Student_Transcript_Identifier\":82,\"Student_Identifier\":4,\"Classroom_Identifier\":3,\"School_Identifier\":1,"
                + "\"Transcript_Format_Type\":\"IGCSE\",\"Transcript_Category\":\"Official\",\"IGCSE_Student_Transcripts\":[{\"IGCSE_Student_Transcript_Identifier\":5,"
                + "\"Classroom_Name\":\"Year 10\",\"Year_Grade\":\"10\",\"Academic_Year\":\"2025/2026\",\"Academic_Year_Grade_Point_Average\":\"4\","
                + "\"IGCSE_Student_Transcript_Details\":[{\"Student_Transcript_Detail_Identifier\":51,\"Course_Name\":\"Mathematics\",\"Term_1_Letter_Grade\":\"A\","
                + "\"Term_2_Letter_Grade\":\"A\",\"Term_3_Letter_Grade\":\"A\",\"Academic_Year_Letter_Grade\":\"A\",\"Academic_Year_Numeric_Credit\":\"4\","
                + "\"Academic_Year_Letter_Grade_Description\":\"Excellent\"}]}]}");
        Fragment s = hub(R.id.btnstudenttranscriptstatus);
        StudentReportsTest.pick(view(s, R.id.spclassroom), "Year 10");
        LinearLayout transcripts = view(s, R.id.llayout);
        TestApp.waitUntil(() -> transcripts.getChildCount() == 1);
        transcripts.getChildAt(0).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog1") != null
                && main.getSupportFragmentManager().findFragmentByTag("dialog1").getView() != null);
        Fragment u = tap(main.getSupportFragmentManager().findFragmentByTag("dialog1").getView().findViewById(R.id.btneditgrade), s);
        LinearLayout rows = view(u, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        assertEquals("A", ((EditText) rows.getChildAt(0).findViewById(R.id.edtterm3)).getText().toString());
        // The year grade is worked out from the classroom's grade scale, which loads alongside the stored grades.
        TestApp.waitUntil(() -> {
            for (int id : new int[]{R.id.edtterm1, R.id.edtterm2, R.id.edtterm3}) {
                ((EditText) rows.getChildAt(0).findViewById(id)).setText("B");
            }
            return "B".equals(((TextView) rows.getChildAt(0).findViewById(R.id.tvyear)).getText().toString());
        });
        view(u, R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.record("student/transcript", "Student_Transcript_Identifier", 82).has("IGCSE"));
        JsonObject subject = TestApp.record("student/transcript", "Student_Transcript_Identifier", 82).getAsJsonArray("IGCSE").get(0).getAsJsonObject()
                .getAsJsonArray("Details").get(0).getAsJsonObject();
        assertEquals("B", subject.get("Term_3_Letter_Grade").getAsString());
        assertEquals("B", subject.get("Academic_Year_Letter_Grade").getAsString());
        assertEquals("3.0", TestApp.record("student/transcript", "Student_Transcript_Identifier", 82).getAsJsonArray("IGCSE").get(0).getAsJsonObject()
                .get("Academic_Year_Grade_Point_Average").getAsString());
    }
}
