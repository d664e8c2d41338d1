/*
 * Checks IGCSE transcripts end to end. A classroom is first switched to the IGCSE curriculum on
 * its update screen, then a transcript with term grades is created for a pupil and found again
 * through the transcript status list. create is the shared setup and runs first in every test.
 * update reopens the stored transcript's edit screen; the grade test calls it twice, once to
 * change the grades and once to read them back. Assertions look up server records by a field value
 * and also read the texts shown on the screens.
 */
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
 * Create an IGCSE transcript: Hub › IGCSE transcript › classroom › student › year's subject grades;
 * Update one: Hub › Student transcript status › IGCSE classroom › row › Update.
 */
public class StudentIgcseTranscriptTest extends StudentTestBase {

    /** Basic 4 made an IGCSE classroom on its update screen; an IGCSE transcript made for Kwame: A, A, B in Basic 4, 2025/2026. */
    private void create() throws Exception {
        // Starts from the classroom management drawer entry so that the update screen can be
        // reached through the review list.
        Screens.drawer(main, R.string.sims_dashboard_classroom_management, ClassRoomManagement.class);
        ViewGroup rooms = Screens.tap(main, R.id.btnclassroomreview, ClassRoomReview.class).getView().findViewById(R.id.layoutforclassroom);
        TestApp.waitUntil(() -> rooms.getChildCount() > 0);
        // The first classroom is Basic 4, as the following wait on its name confirms.
        rooms.getChildAt(0).performClick();
        View c = Screens.await(main, UpdateClassroomFragment.class).getView();
        // The name field fills asynchronously; typing before it shows Basic 4 would edit a screen
        // that is still loading.
        TestApp.waitUntil(() -> TestApp.text(c, R.id.etclassroomname).equals("Basic 4"));
        TestApp.type(c, R.id.spgradelevel, "Primary");
        TestApp.type(c, R.id.spgradelevelnum, "4");
        TestApp.type(c, R.id.spgradingscaletype, "Percentage Grade");
        TestApp.type(c, R.id.spcurriculumtype, "IGCSE");
        c.findViewById(R.id.btnsubmit).performClick();
        // The save has finished once a classroom record shows IGCSE with identifier 1, the Basic 4
        // that the transcript steps then select.
        TestApp.waitUntil(() -> TestApp.record("classroom", "Curriculum_Type", "IGCSE") != null
                && TestApp.record("classroom", "Curriculum_Type", "IGCSE").get("Classroom_Identifier").getAsInt() == 1);
        Fragment h = hub(R.id.btnigcsetranscript);
        StudentReportsTest.pick(view(h, R.id.spclassroom), "Basic 4");
        LinearLayout students = view(h, R.id.llstudents);
        // Abena is listed first, so the child at index 1 is Kwame.
        assertEquals("Abena Boateng", ((TextView) students.getChildAt(0).findViewById(R.id.tvstudentname)).getText().toString());
        Fragment f = tap(students.getChildAt(1), h);
        StudentReportsTest.pick(view(f, R.id.sptranscriptclass), "Basic 4");
        LinearLayout rows = view(f, R.id.llayout);
        // Basic 4 is expected to show exactly one subject row.
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        ((EditText) rows.getChildAt(0).findViewById(R.id.edtterm1)).setText("A");
        ((EditText) rows.getChildAt(0).findViewById(R.id.edtterm2)).setText("A");
        ((EditText) rows.getChildAt(0).findViewById(R.id.edtterm3)).setText("B");
        // The year column already reads A from terms A, A and B, before anything is submitted.
        assertEquals("A", ((TextView) rows.getChildAt(0).findViewById(R.id.tvyear)).getText().toString());
        view(f, R.id.btnsubmit).performClick();
        // Submitting without a school year is refused with the enter and school_year strings
        // joined by a space.
        assertEquals(str(R.string.enter) + " " + str(R.string.school_year), TestApp.toast());
        ((EditText) view(f, R.id.edtschoolyear)).setText("2025/2026");
        view(f, R.id.btnsubmit).performClick();
        // Creation has finished once a transcript of IGCSE format is stored.
        TestApp.waitUntil(() -> TestApp.record("student/transcript", "Transcript_Format_Type", "IGCSE") != null);
    }

    /** The transcript made for Kwame is its status list's row. */
    @Test
    public void igcseTranscriptIsCreatedWithTheYearGradeFromTheTermGrades() throws Exception {
        create();
        // The stored transcript nests years under IGCSE_Student_Transcripts and each year's
        // subjects under IGCSE_Student_Transcript_Details.
        JsonObject year = TestApp.record("student/transcript", "Transcript_Format_Type", "IGCSE")
                .getAsJsonArray("IGCSE_Student_Transcripts").get(0).getAsJsonObject();
        // The year credit computed from A, A and B is stored as 4 and read back as the string "4".
        assertEquals("4", year.getAsJsonArray("IGCSE_Student_Transcript_Details").get(0).getAsJsonObject().get("Academic_Year_Numeric_Credit").getAsString());
        Fragment s = hub(R.id.btnstudenttranscriptstatus);
        StudentReportsTest.pick(view(s, R.id.spclassroom), "Basic 4");
        LinearLayout transcripts = view(s, R.id.llayout);
        TestApp.waitUntil(() -> transcripts.getChildCount() == 1);
        // The row shows the first and last name separated by two spaces.
        assertEquals("Kwame  Boateng", TestApp.text(transcripts.getChildAt(0), R.id.tvname));
    }

    /** A transcript of Basic 4 that has no years yet (Abena's) opens its own detail, with no year of Kwame's. */
    @Test
    public void transcriptWithoutYearsShowsNoOtherStudentsYears() throws Exception {
        create();
        // Abena's transcript, identifier 82, is stored directly with no year entries, so the
        // status list shows two rows for Basic 4.
        TestApp.post("student/transcript", "{\"Student_Transcript_Identifier\":82,\"Student_Identifier\":2,\"Classroom_Identifier\":1,\"School_Identifier\":1,"
                + "\"Transcript_Format_Type\":\"IGCSE\",\"Transcript_Category\":\"Official\",\"Transcript_Status\":\"Draft\",\"S3_URLFile_Location\":\"\"}");
        Fragment s = hub(R.id.btnstudenttranscriptstatus);
        StudentReportsTest.pick(view(s, R.id.spclassroom), "Basic 4");
        LinearLayout transcripts = view(s, R.id.llayout);
        TestApp.waitUntil(() -> transcripts.getChildCount() == 2);
        // Row order is not assumed; Abena's row is found by its name.
        for (int i = 0; i < 2; i++) {
            if (TestApp.text(transcripts.getChildAt(i), R.id.tvname).startsWith("Abena")) transcripts.getChildAt(i).performClick();
        }
        // The detail is a dialog tagged dialog1, and its view must exist before its lines can be
        // counted.
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog1") != null
                && main.getSupportFragmentManager().findFragmentByTag("dialog1").getView() != null);
        View d = main.getSupportFragmentManager().findFragmentByTag("dialog1").getView();
        // student, classroom, category, created on, academic head, comments: no year line
        assertEquals(6, ((ViewGroup) d.findViewById(R.id.llitemsrevenue)).getChildCount());
    }

    /** Status list › Basic 4 › the transcript's row › Edit grade: the update screen. */
    private Fragment update() throws Exception {
        // Expects exactly one transcript for Basic 4, so it can be called only after create and
        // with no other transcript added.
        Fragment s = hub(R.id.btnstudenttranscriptstatus);
        StudentReportsTest.pick(view(s, R.id.spclassroom), "Basic 4");
        LinearLayout transcripts = view(s, R.id.llayout);
        TestApp.waitUntil(() -> transcripts.getChildCount() == 1);
        transcripts.getChildAt(0).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog1") != null
                && main.getSupportFragmentManager().findFragmentByTag("dialog1").getView() != null);
        // Edit grade in the detail dialog opens the update screen that this method returns.
        Fragment u = tap(main.getSupportFragmentManager().findFragmentByTag("dialog1").getView().findViewById(R.id.btneditgrade), s);
        LinearLayout rows = view(u, R.id.llayout);
        // Returns only after the subject row has loaded, so callers can read its fields at once.
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        return u;
    }

    /** The grades changed on the update screen are the ones it shows on opening the transcript again. */
    @Test
    public void igcseTranscriptGradesAreUpdatedFromItsStatusRow() throws Exception {
        create();
        Fragment u = update();
        LinearLayout rows = view(u, R.id.llayout);
        // The term-3 B saved by create shows that the stored grades were loaded.
        assertEquals("B", ((EditText) rows.getChildAt(0).findViewById(R.id.edtterm3)).getText().toString());
        // The year grade is worked out from the classroom's grade scale, which loads alongside the stored grades.
        TestApp.waitUntil(() -> {
            // All three terms are rewritten on every poll until the year column follows and reads
            // B; setting them only once could happen before the scale has loaded.
            for (int id : new int[]{R.id.edtterm1, R.id.edtterm2, R.id.edtterm3}) {
                ((EditText) rows.getChildAt(0).findViewById(id)).setText("B");
            }
            return "B".equals(((TextView) rows.getChildAt(0).findViewById(R.id.tvyear)).getText().toString());
        });
        view(u, R.id.btnsubmit).performClick();
        // Leaving the update screen marks the change as saved.
        TestApp.waitUntil(() -> current() != u);
        // Opening the screen again through the status row reads the stored grades rather than the
        // fields that were just edited.
        LinearLayout again = view(update(), R.id.llayout);
        assertEquals("B", ((EditText) again.getChildAt(0).findViewById(R.id.edtterm1)).getText().toString());
    }
}
