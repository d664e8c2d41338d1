/*
 * Exercises the class notice screen: its required choices, its student picker, a course with
 * topic, due date and an attached file, and the class notification history that lists what was
 * sent. notice and homeworkNotice bring up the screen with its two types loaded. pickStudents
 * ticks the first students in the picker dialog, and pickStudentsAndSend also sends, confirms and
 * waits for the notice records on the server. The history and upload tests read those records
 * back, and the upload test runs the upload service and hands its broadcasts to the screen's
 * receiver by hand.
 */
package com.telvavan.infoviewsims.classroom;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.classroom.ClassRoomManagement;
import com.telvavan.infoviewsims.fragment.classroom.ClassRoomNotification;
import com.telvavan.infoviewsims.fragment.classroom.ClassroomNotificationHistoryFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Send a class notice (with the student picker), the class notification history. */
@RunWith(RobolectricTestRunner.class)
public class ClassNoticeTest {

    private MainActivity main;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        main = TestApp.login();
        // Every test starts from Classroom Management, which holds the buttons for the notice and
        // history screens.
        Screens.drawer(main, R.string.sims_dashboard_classroom_management, ClassRoomManagement.class);
    }

    @Test
    public void noticeGoesToTheChosenStudentsOfAClass() {
        View v = notice();
        v.findViewById(R.id.btnsend).performClick();
        // With no classroom, send shows the classroom array's first entry; with a classroom and a
        // type but no student, it asks for students.
        assertEquals(main.getResources().getStringArray(R.array.classroom)[0], TestApp.toast());
        Screens.choose((AutoCompleteTextView) v.findViewById(R.id.spclassroom), "Basic 4");
        Screens.choose((AutoCompleteTextView) v.findViewById(R.id.spnotificationtype), "Homework");
        v.findViewById(R.id.btnsend).performClick();
        assertEquals("Please Select Student", TestApp.toast());

        // Basic 4 offers two students, and only the first is ticked.
        assertEquals(2, pickStudentsAndSend(v, 1));
        JsonObject notice = TestApp.server.records("legal_guardian/classroom_notification").get(0).getAsJsonObject();
        assertEquals(1, notice.get("Classroom_Identifier").getAsInt());
        assertEquals("Homework", notice.get("Notification_Type").getAsString());
        assertEquals(1, notice.get("Student_Identifier").getAsInt());
        // One student out of two gives the selective level, with that student's identifier on the
        // record.
        assertEquals("selective", notice.get("Notification_Level").getAsString());
    }

    /**
     * A class notice with a seeded type and a course, sent to two students, is in the class notification
     * history as a message to each student's guardian: its sender, channel, day and its type's template filled for them.
     */
    @Test
    public void historyListsTheSentClassNotice() {
        // The course, topic and due date fill the Homework template; two students mean two
        // guardian messages in the history.
        View n = homeworkNotice();
        n.findViewById(R.id.btnaddsubject).performClick();
        Screens.choose((AutoCompleteTextView) n.findViewById(R.id.spcourse), "Mathematics");
        TestApp.type(n, R.id.ettopic, "Fractions");
        TestApp.type(n, R.id.etduedate, "14/12/2026");
        pickStudentsAndSend(n, 2);
        // The drawer is reopened so that the history is reached through Classroom Management
        // again.
        Screens.drawer(main, R.string.sims_dashboard_classroom_management, ClassRoomManagement.class);
        View v = Screens.tap(main, R.id.btnclassroomnotificationhistory, ClassroomNotificationHistoryFragment.class).getView();
        // The day is taken from the server's own stamp on the message report: its first ten
        // characters, in yyyy-MM-dd form, are parsed and printed as dd/MM/yyyy, so the searched
        // range matches the stamped day rather than the device clock.
        String sent = java.time.LocalDate.parse(TestApp.last("school/outbound_message_report").get("Date_Created").getAsString()
                .substring(0, 10)).format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        TestApp.type(v, R.id.etstartdate, sent);
        TestApp.type(v, R.id.etenddate, sent);
        v.findViewById(R.id.submit).performClick();
        ViewGroup rows = v.findViewById(R.id.linearlayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        // Row 0 shows the sender's name, the SMS channel and the sent day.
        assertEquals("Ama Mensah", ((TextView) rows.getChildAt(0).findViewById(R.id.tvcreatedby)).getText().toString());
        assertEquals("SMS", ((TextView) rows.getChildAt(0).findViewById(R.id.tvtype)).getText().toString());
        assertEquals(sent, ((TextView) rows.getChildAt(0).findViewById(R.id.tvdate)).getText().toString());
        java.util.Set<String> texts = new java.util.HashSet<>();
        for (int i = 0; i < 2; i++) {
            // The dialog found before each click is kept so the wait ends only when a new one
            // replaces it; without this, the second row could read the first row's dialog.
            Object before = main.getSupportFragmentManager().findFragmentByTag("dialog");
            rows.getChildAt(i).performClick(); // its text, in a dialog
            TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != before);
            android.app.Dialog d = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
            texts.add(((TextView) d.findViewById(R.id.tvmessage)).getText().toString());
        }
        // Messages are matched by student rather than by row, since row order is not asserted; a
        // missing message becomes an empty string, which fails startsWith with its text shown.
        for (String student : new String[]{"Kwame", "Abena"}) {
            String text = texts.stream().filter(t -> t.contains(", " + student + " has")).findFirst().orElse("");
            assertTrue(text, text.startsWith("Dear Efua, " + student + " has Homework in Mathematics: Fractions, due "));
            // No '%' may remain in the text once the template is filled.
            assertFalse(text, text.contains("%"));
        }
    }

    /** With a course attachment, a file with no extension is uploaded and the course carries its link. */
    @Test
    public void courseAttachmentWithoutExtensionCarriesItsLink() throws Exception {
        // Storage and foreground-service permissions are granted up front on the Robolectric
        // shadow of the application.
        org.robolectric.shadows.ShadowApplication app = org.robolectric.Shadows.shadowOf(main.getApplication());
        app.grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.FOREGROUND_SERVICE);
        View n = homeworkNotice();
        n.findViewById(R.id.btnaddsubject).performClick();
        Screens.choose((AutoCompleteTextView) n.findViewById(R.id.spcourse), "Mathematics");
        n.findViewById(R.id.tvattachement).performClick();
        org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // Select Document
        // A three-byte file with no extension is written to the cache directory and returned as
        // the result of the activity the screen started for result.
        java.io.File file = new java.io.File(main.getCacheDir(), "fractions");
        java.nio.file.Files.write(file.toPath(), new byte[]{1, 2, 3});
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = org.robolectric.Shadows.shadowOf(main).getNextStartedActivityForResult();
        org.robolectric.Shadows.shadowOf(main).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(file)));
        // One student is enough here; send and confirm then start the upload.
        pickStudents(n, 1);
        n.findViewById(R.id.btnsend).performClick();
        TestApp.confirm();
        // the upload service runs the upload; its broadcasts go to the screen's receiver with the activity
        org.robolectric.Robolectric.buildService(net.gotev.uploadservice.UploadService.class, app.getNextStartedService()).create().startCommand(0, 1);
        // The wait ends once the service has no upload task left.
        TestApp.waitUntil(() -> net.gotev.uploadservice.UploadService.getTaskList().isEmpty());
        // The broadcasts recorded by the shadow application are handed only to UploadReceiver
        // instances, each called with the activity as its context; other receivers for the same
        // intents are skipped.
        for (android.content.Intent b : app.getBroadcastIntents()) {
            for (android.content.BroadcastReceiver r : app.getReceiversForIntent(b)) {
                if (r instanceof com.telvavan.infoviewsims.services.UploadReceiver) r.onReceive(main, b);
            }
        }
        TestApp.waitUntil(() -> TestApp.server.records("legal_guardian/classroom_notification").size() == 1);
        JsonObject course = TestApp.last("legal_guardian/classroom_notification").getAsJsonArray("Courses").get(0).getAsJsonObject();
        // The course's link must equal the Long_Url of the last upload record, compared after trim
        // drops any surrounding whitespace.
        assertEquals(TestApp.last("upload_multimedia").get("Long_Url").getAsString(), course.get("Long_URL").getAsString().trim());
    }

    /** A topic with a dollar sign is put into the notice's message as typed. */
    @Test
    public void topicWithADollarSignFillsTheMessage() {
        View n = homeworkNotice();
        n.findViewById(R.id.btnaddsubject).performClick();
        Screens.choose((AutoCompleteTextView) n.findViewById(R.id.spcourse), "Mathematics");
        // A '$' followed by a digit would be read as a group reference by regex replacements such
        // as String.replaceAll, so the topic must reach the message literally.
        TestApp.type(n, R.id.ettopic, "Shopping with $5");
        // The message is read with no send, so it must already be filled in as the topic is typed.
        String msg = TestApp.text(n, R.id.etmsg);
        assertTrue(msg, msg.contains("Mathematics: Shopping with $5"));
    }

    /** Students picked in one class are dropped when another class is chosen, so the notice asks for its students. */
    @Test
    public void anotherClassAsksForItsStudents() {
        View v = homeworkNotice();
        // One Basic 4 student is ticked before Basic 5 is chosen, and the send must still ask for
        // students.
        pickStudents(v, 1);
        Screens.choose((AutoCompleteTextView) v.findViewById(R.id.spclassroom), "Basic 5");
        v.findViewById(R.id.btnsend).performClick();
        assertEquals("Please Select Student", TestApp.toast());
    }

    /** Classroom Management › Notification, once its two notice types have loaded. */
    private View notice() {
        View v = Screens.tap(main, R.id.btnnotification, ClassRoomNotification.class).getView();
        AutoCompleteTextView type = v.findViewById(R.id.spnotificationtype);
        // The adapter is null until the types load, so both checks are needed before the two types
        // can be counted.
        TestApp.waitUntil(() -> type.getAdapter() != null && type.getAdapter().getCount() == 2);
        return v;
    }

    /** The notice screen with Basic 4 and Homework chosen. */
    private View homeworkNotice() {
        View v = notice();
        Screens.choose((AutoCompleteTextView) v.findViewById(R.id.spclassroom), "Basic 4");
        Screens.choose((AutoCompleteTextView) v.findViewById(R.id.spnotificationtype), "Homework");
        return v;
    }

    /** Students › the first count › Done in the notice screen's student picker, then Send › Yes; returns the students offered. */
    private int pickStudentsAndSend(View v, int count) {
        int offered = pickStudents(v, count);
        v.findViewById(R.id.btnsend).performClick();
        TestApp.confirm();
        // The wait compares the total number of notice records with count, so it holds only when
        // no notice was sent earlier in the same test; each test here sends at most once.
        TestApp.waitUntil(() -> TestApp.server.records("legal_guardian/classroom_notification").size() == count);
        TestApp.awaitNoLoadingDialog(); // the send's answer is handled before the drawer is opened
        return offered;
    }

    /** Students › the first count › Done in the notice screen's student picker; returns the students offered. */
    private int pickStudents(View v, int count) {
        v.findViewById(R.id.btnselectstudent).performClick();
        // The picker is a dialog fragment tagged selectstudentclass; its view is awaited
        // separately because it can be missing right after the fragment is found.
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("selectstudentclass") != null);
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("selectstudentclass");
        TestApp.waitUntil(() -> picker.getView() != null);
        ViewGroup students = picker.getView().findViewById(R.id.llayout);
        // The offered rows are counted before ticking; count must not exceed them, since
        // getChildAt returns null past the last child.
        int offered = students.getChildCount();
        for (int i = 0; i < count; i++) students.getChildAt(i).findViewById(R.id.chkitem).performClick();
        picker.getView().findViewById(R.id.btndone).performClick();
        return offered;
    }
}
