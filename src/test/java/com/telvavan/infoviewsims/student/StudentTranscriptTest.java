/*
 * Tests the transcript screens of the student hub: creating a transcript from subjects and term
 * marks, saving transcript status with a signer, and editing marks on the update screen opened
 * from a status row. create fills the creation form and waits until a transcript of category
 * Official is stored. update opens the status list for the classroom, taps its row, then the
 * dialog's Update button. Tests that edit call create first, so the update screen has one subject
 * row. Spinners and drop-downs are set with StudentRecordTest.select and StudentReportsTest.pick.
 */
package com.telvavan.infoviewsims.student;

import static org.junit.Assert.assertEquals;

import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;

import org.junit.Test;

/** Create a GES transcript; transcript status: transcripts signed by the chosen signer; a GES transcript's marks updated (row › Update). */
public class StudentTranscriptTest extends StudentTestBase {

    /** Hub › Student transcript status › Basic 4: the transcript rows. */
    private static final String TRANSCRIPT = "{\"Student_Transcript_Identifier\":81,\"Student_Identifier\":1,\"Classroom_Identifier\":1,\"School_Identifier\":1,"
            + "\"Transcript_Format_Type\":\"GES\",\"Transcript_Category\":\"Basic\",\"Transcript_Status\":\"Draft\",\"S3_URLFile_Location\":\"\","
            + "\"GES_Student_Transcript_Details\":[{\"GES_Student_Transcript_Detail_Identifier\":901,\"Student_Transcript_Identifier\":81,"
            + "\"Course_Identifier\":1,\"Course_Name\":\"Mathematics\",\"Primary_Academic_Year\":\"2025/2026\",\"Primary_Term_1_Calculated_Total_Marks\":\"60\","
            + "\"Primary_Term_2_Calculated_Total_Marks\":\"62\",\"Primary_Term_3_Calculated_Total_Marks\":\"64\"}]}";

    private LinearLayout transcripts(Fragment f) throws Exception {
        // Picking the classroom loads its transcripts, and exactly one row is expected.
        StudentReportsTest.pick(view(f, R.id.spclassroom), "Basic 4");
        LinearLayout rows = view(f, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        return rows;
    }

    @Test
    public void selectedTranscriptIsSavedWithTheSigner() throws Exception {
        TestApp.post("student/transcript", TRANSCRIPT);
        Fragment f = hub(R.id.btnstudenttranscriptstatus);
        LinearLayout rows = transcripts(f);
        view(f, R.id.btnsave).performClick();
        // Save checks the signer first and answers with the first entry of the
        // selectauthorisedsignature array.
        assertEquals(main.getResources().getStringArray(R.array.selectauthorisedsignature)[0], TestApp.toast());
        ((AutoCompleteTextView) view(f, R.id.spauthorisedsignature)).setText("Ama Mensah");
        view(f, R.id.btnsave).performClick();
        assertEquals(str(R.string.select_onestudent), TestApp.toast());
        ((ToggleButton) rows.getChildAt(0).findViewById(R.id.tbselect)).setChecked(true);
        // With the row's toggle on, the save goes through for transcript 81.
        view(f, R.id.btnsave).performClick();
        TestApp.waitUntil(() -> TestApp.record("student/transcript", "Academic_Head_Name", "Ama Mensah") != null);
        assertEquals(81, TestApp.record("student/transcript", "Academic_Head_Name", "Ama Mensah").get("Student_Transcript_Identifier").getAsInt());
        // The signer's name lands in Academic_Head_Name of transcript 81, and
        // Academic_Head_Signature holds the string 1.
        assertEquals("1", TestApp.record("student/transcript", "Student_Transcript_Identifier", 81).get("Academic_Head_Signature").getAsString());
    }

    /** Hub › Student transcript status › Basic 4 › the transcript's row › Update: the update screen. */
    private Fragment update() throws Exception {
        Fragment f = hub(R.id.btnstudenttranscriptstatus);
        transcripts(f).getChildAt(0).performClick();
        // Tapping a row opens a dialog fragment tagged dialog1. Both the fragment and its view are
        // awaited before its Update button is tapped.
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog1") != null
                && main.getSupportFragmentManager().findFragmentByTag("dialog1").getView() != null);
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("dialog1");
        return tap(dialog.getView().findViewById(R.id.btnupdate), f);
    }

    /** The marks changed on the update screen are the ones it shows on opening the transcript again. */
    @Test
    public void gesTranscriptMarksAreUpdatedFromItsRow() throws Exception {
        create();
        Fragment u = update();
        LinearLayout rows = view(u, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        // The previous classroom is chosen before the first-term box is read.
        StudentRecordTest.select(view(u, R.id.sppreviousclassroom), 1);
        EditText term1 = rows.getChildAt(0).findViewById(R.id.edtterm1);
        // 70 is the first-term mark entered by create.
        assertEquals("70", term1.getText().toString());
        term1.setText("75");
        // Save, then Update. Leaving the screen is awaited before it is reopened.
        view(u, R.id.btnsave).performClick();
        view(u, R.id.btnupdate).performClick();
        TestApp.waitUntil(() -> current() != u);
        // Reopening goes through the hub and the status list again, so the 75 read afterwards
        // comes back from the stored transcript.
        Fragment again = update();
        LinearLayout lines = view(again, R.id.llayout);
        TestApp.waitUntil(() -> lines.getChildCount() == 1);
        StudentRecordTest.select(view(again, R.id.sppreviousclassroom), 1);
        assertEquals("75", ((EditText) lines.getChildAt(0).findViewById(R.id.edtterm1)).getText().toString());
    }

    /** A subject picked in an added row stays picked when a classroom is then chosen. */
    @Test
    public void addedSubjectStaysWhenTheClassroomIsChosen() throws Exception {
        create();
        Fragment u = update();
        LinearLayout rows = view(u, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        // Add puts a new row in llayout2. Subject 2 is picked there before the classroom, and the
        // classroom choice must leave it picked.
        view(u, R.id.btnadd).performClick();
        LinearLayout added = view(u, R.id.llayout2);
        StudentRecordTest.select(added.getChildAt(0).findViewById(R.id.spsubject), 2);
        StudentRecordTest.select(view(u, R.id.sppreviousclassroom), 1);
        android.widget.Spinner subject = added.getChildAt(0).findViewById(R.id.spsubject);
        assertEquals("English Language", String.valueOf(subject.getSelectedItem()));
    }

    /** Hub › Create student transcript: Mathematics, Kwame Boateng, his Basic 4 term marks 70, 72, 74 in 2025/2026, submitted. */
    private void create() throws Exception {
        create("Kwame Boateng");
    }

    /** As create(), with the student box showing shown (typed, not picked) when submitted. */
    private void create(String shown) throws Exception {
        Fragment f = hub(R.id.btncreatestudenttranscript);
        LinearLayout rows = view(f, R.id.llayout);
        // Three subject rows are listed, and only the Mathematics row is ticked, wherever it
        // stands.
        TestApp.waitUntil(() -> rows.getChildCount() == 3);
        for (int i = 0; i < 3; i++) {
            if (((android.widget.TextView) rows.getChildAt(i).findViewById(R.id.tvstudentname)).getText().toString().equals("Mathematics")) {
                rows.getChildAt(i).findViewById(R.id.chkclassroom).performClick();
            }
        }
        // The subject choice is saved before classroom and student are picked.
        view(f, R.id.btnsave).performClick();
        StudentReportsTest.pick(view(f, R.id.spcurrentclassroom), "Basic 4");
        StudentReportsTest.pick(view(f, R.id.spstudent), "Kwame Boateng");
        TestApp.waitUntil(() -> true);
        StudentReportsTest.pick(view(f, R.id.sppreviousclassroom), "Basic 4");
        // Once the previous classroom is picked, one mark row appears for the ticked subject.
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        ((EditText) rows.getChildAt(0).findViewById(R.id.edtterm1)).setText("70");
        ((EditText) rows.getChildAt(0).findViewById(R.id.edtterm2)).setText("72");
        ((EditText) rows.getChildAt(0).findViewById(R.id.edtterm3)).setText("74");
        ((EditText) view(f, R.id.edtschoolyear)).setText("2025/2026");
        view(f, R.id.btnsave).performClick();
        ((AutoCompleteTextView) view(f, R.id.spstudent)).setText(shown, false);
        view(f, R.id.btnsubmit).performClick();
        // The new transcript is found in the store by its Transcript_Category of Official.
        TestApp.waitUntil(() -> TestApp.record("student/transcript", "Transcript_Category", "Official") != null);
    }

    /** Basic 4 of East Campus, picked as the second Basic 4 of the list, offers its own pupil Kofi alone. */
    @Test
    public void theSecondOfTwoSameNamedClassroomsOffersItsOwnPupils() throws Exception {
        // Adds the second Basic 4 with its one pupil and logs in again, so the forms see them.
        secondBasic4WithKofi();
        Fragment f = hub(R.id.btncreatestudenttranscript);
        LinearLayout rows = view(f, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 3);
        // Only the first subject row is ticked here.
        rows.getChildAt(0).findViewById(R.id.chkclassroom).performClick();
        view(f, R.id.btnsave).performClick();
        AutoCompleteTextView classroom = view(f, R.id.spcurrentclassroom);
        assertEquals("Basic 4", classroom.getAdapter().getItem(1)); // Basic 4, Basic 4, Basic 5
        classroom.setText("Basic 4", false);
        // Position and id 1 are passed to choose the second Basic 4 by its row, as both rows have
        // the same text.
        classroom.getOnItemClickListener().onItemClick(null, null, 1, 1);
        android.widget.ListAdapter students = ((AutoCompleteTextView) view(f, R.id.spstudent)).getAdapter();
        // Only the one pupil of that classroom is offered.
        assertEquals(1, students.getCount());
        assertEquals("Kofi Boateng", students.getItem(0));
    }

    /** Kwame's marks, with Abena's name typed in the box afterwards, are still posted as his. */
    @Test
    public void marksArePostedForTheStudentPickedNotTheNameTyped() throws Exception {
        create("Abena Boateng");
        // Student_Identifier 1 is the student picked in create, not the one whose name was typed
        // into the box afterwards.
        assertEquals(1, TestApp.record("student/transcript", "Transcript_Category", "Official").get("Student_Identifier").getAsInt());
    }

    /** The transcript made is the status list's row, its subject line the update screen's. */
    @Test
    public void gesTranscriptIsCreatedFromSubjectsAndTermMarks() throws Exception {
        create();
        com.google.gson.JsonObject course = TestApp.record("student/transcript", "Transcript_Category", "Official")
                .getAsJsonArray("GES_Student_Transcript_Details").get(0).getAsJsonObject();
        // The average comes from the three term marks: (70 + 72 + 74) / 3 = 72, stored as 72.0.
        assertEquals("72.0", course.get("Primary_Avg_Calculated_Total_Marks").getAsString());
        Fragment u = update();
        LinearLayout lines = view(u, R.id.llayout);
        TestApp.waitUntil(() -> lines.getChildCount() == 1);
        assertEquals("Mathematics", ((android.widget.TextView) lines.getChildAt(0).findViewById(R.id.tvsubject)).getText().toString());
        // The classroom is chosen before the marks are read, as in the update test above; the
        // school year typed in create is shown as well.
        StudentRecordTest.select(view(u, R.id.sppreviousclassroom), 1);
        assertEquals("70", ((EditText) lines.getChildAt(0).findViewById(R.id.edtterm1)).getText().toString());
        assertEquals("2025/2026", ((EditText) view(u, R.id.edtschoolyear)).getText().toString());
    }
}
