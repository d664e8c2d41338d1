/*
 * Drives the notification hub's notice form and its history screen, and checks what a send writes
 * to the school_notification/lg records and what the history lists. Tests open the form through
 * notice(), type into the type field and the message, press send and confirm, then wait for the
 * record count to grow. The attachment test also runs the upload service by hand and passes its
 * broadcasts to the screen's receiver, so the notice is only sent once the upload is done. The
 * history tests read the send day from the school_notification/history record and build their
 * periods around it, so they do not depend on the clock.
 */
package com.telvavan.infoviewsims.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.notification.SchoolNoticeFragment;
import com.telvavan.infoviewsims.fragment.notification.SchoolNotificationHistoryFragment;
import com.telvavan.infoviewsims.settings.HubTestBase;

import org.junit.Test;

/** Notification hub: the notice form's checks and the history. */
public class SchoolNoticeTest extends HubTestBase {

    /**
     * Opens the notification hub and returns its notice form screen.
     */
    private SchoolNoticeFragment notice() {
        return hub(main.getString(R.string.sims_dashboard_notification), SchoolNoticeFragment.class);
    }

    @Test
    public void schoolWideNoticeNeedsATypeAndIsSent() {
        SchoolNoticeFragment n = notice();
        type(n.getView(), R.id.etmsg, "School closes at noon on Friday.");
        view(n, R.id.btnsend).performClick();
        // Sending without a type shows the first entry of the type array as the toast and writes
        // nothing.
        assertEquals(main.getResources().getStringArray(R.array.notificationtype)[0], TestApp.toast());
        assertEquals(0, records("school_notification/lg").size());

        type(n.getView(), R.id.spnoticetype, "Event");
        // Once a type is set, send asks for confirmation, and the alert's positive button goes
        // ahead.
        view(n, R.id.btnsend).performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitUntil(() -> records("school_notification/lg").size() == 1);
        com.google.gson.JsonObject sent = TestApp.last("school_notification/lg");
        assertEquals("Event", sent.get("Notification_Type").getAsString());
        // A plain notice is sent with scope School and the message as typed.
        assertEquals("School", sent.get("Notification_Scope").getAsString());
        assertEquals("School closes at noon on Friday.", sent.get("Notification_Message").getAsString());
    }

    /** A message of exactly 160 characters fits in one SMS; one more character makes two. */
    @Test
    public void messageOf160CharactersCountsAsOne() {
        SchoolNoticeFragment n = notice();
        String text = "Parents are reminded that the school closes at noon on Friday for the mid-term break. "
                + "Pupils should be picked up on time and will return on Monday, 12 November.";
        // The assert pins the length, so any change to the text that moves it off the 160 boundary
        // fails here.
        assertEquals(160, text.length());
        type(n.getView(), R.id.etmsg, text);
        // At 160 characters the counter reads 0 left. At 161 it switches to the message count,
        // 2.0.
        assertEquals("0 " + main.getString(R.string.char_left), TestApp.text(n.getView(), R.id.tvmsg));
        type(n.getView(), R.id.etmsg, text + "!");
        assertEquals(main.getString(R.string.message_count) + ": 2.0", TestApp.text(n.getView(), R.id.tvmsg));
    }

    /** With an attachment, the upload goes first; the notice then carries the stored file's links. */
    @Test
    public void noticeWithAttachmentCarriesTheUploadedFileLinks() throws Exception {
        // Storage and foreground service permissions are granted up front so the attachment
        // chooser and the upload can start.
        org.robolectric.Shadows.shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.FOREGROUND_SERVICE);
        SchoolNoticeFragment n = notice();
        view(n, R.id.tvattachement).performClick();
        // Picks the first option of the attachment chooser, which starts an activity for a result.
        org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // A three-byte file in the cache directory is the picked document. It is returned as the
        // result of the activity the screen started.
        java.io.File file = new java.io.File(main.getCacheDir(), "timetable.png");
        java.nio.file.Files.write(file.toPath(), new byte[]{1, 2, 3});
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = org.robolectric.Shadows.shadowOf(main).getNextStartedActivityForResult();
        org.robolectric.Shadows.shadowOf(main).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(file)));
        type(n.getView(), R.id.spnoticetype, "Event");
        type(n.getView(), R.id.etmsg, "New timetable.");
        view(n, R.id.btnsend).performClick();
        TestApp.confirm();
        // the upload service runs the upload the screen started
        org.robolectric.shadows.ShadowApplication app = org.robolectric.Shadows.shadowOf(main.getApplication());
        // The service is built from the intent the screen started and given one start command,
        // which runs the queued upload.
        org.robolectric.Robolectric.buildService(net.gotev.uploadservice.UploadService.class, app.getNextStartedService()).create().startCommand(0, 1);
        // Android hands the screen's receiver the activity it registered with, Robolectric the sender's context: once
        // the upload is done, its broadcasts go to the receiver with the activity
        TestApp.waitUntil(() -> net.gotev.uploadservice.UploadService.getTaskList().isEmpty());
        // Every broadcast sent so far is passed to each registered UploadReceiver, with main as
        // its context.
        for (android.content.Intent b : app.getBroadcastIntents()) {
            for (android.content.BroadcastReceiver r : app.getReceiversForIntent(b)) {
                if (r instanceof com.telvavan.infoviewsims.services.UploadReceiver) r.onReceive(main, b);
            }
        }
        // The notice record is written only after the receiver has handled the finished upload.
        TestApp.waitUntil(() -> records("school_notification/lg").size() == 1);
        com.google.gson.JsonObject upload = TestApp.last("upload_multimedia");
        // The stored file name starts with the picked file's base name followed by -1-.
        assertTrue(upload.get("File_Name").getAsString().startsWith("timetable-1-"));
        com.google.gson.JsonObject sent = TestApp.last("school_notification/lg");
        // The notice stores the upload's long and short URLs, and its message gains the short URL
        // after an Attached Documents line.
        assertEquals(upload.get("Long_Url").getAsString(), sent.get("Message_s3_URL").getAsString());
        assertEquals(upload.get("Short_Url").getAsString(), sent.get("Message_URL").getAsString());
        assertEquals("New timetable.\n\n Attached Documents: " + upload.get("Short_Url").getAsString(),
                sent.get("Notification_Message").getAsString());
    }

    /**
     * The notices sent today are not in the history of a period ending yesterday; a period ending
     * today lists them, with their sender and the day they were sent.
     */
    @Test
    public void historyListsSentNotices() {
        SchoolNoticeFragment n = notice();
        type(n.getView(), R.id.spnoticetype, "General");
        type(n.getView(), R.id.etmsg, "Sports day on Friday");
        view(n, R.id.btnsend).performClick();
        TestApp.confirm();
        TestApp.waitUntil(() -> records("school_notification/lg").size() == 1);
        // The send day is read from the first 10 characters of the history record, so the periods
        // below follow it rather than the clock.
        java.time.LocalDate sent = java.time.LocalDate.parse(records("school_notification/history").get(0)
                .getAsJsonObject().get("Created_Datetime").getAsString().substring(0, 10));
        java.time.format.DateTimeFormatter ui = java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy");
        SchoolNotificationHistoryFragment h = tap(R.id.btnschoolnotificationhistory);
        ViewGroup rows = view(h, R.id.linearlayout);
        // A period ending the day before the send finds nothing: the fail_record toast shows and
        // the list stays empty.
        type(h.getView(), R.id.etstartdate, sent.minusDays(30).format(ui));
        type(h.getView(), R.id.etenddate, sent.minusDays(1).format(ui));
        view(h, R.id.submit).performClick();
        TestApp.waitUntil(() -> main.getString(R.string.fail_record).equals(TestApp.toast()));
        assertEquals(0, rows.getChildCount());
        // Widening the period to include the send day lists the notice, with its type, sender and
        // send day in dd/MM/yyyy.
        type(h.getView(), R.id.etstartdate, sent.minusDays(1).format(ui));
        type(h.getView(), R.id.etenddate, sent.format(ui));
        view(h, R.id.submit).performClick();
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        View row = rows.getChildAt(0);
        assertEquals("General", ((TextView) row.findViewById(R.id.tvtype)).getText().toString());
        assertEquals("Ama Mensah", ((TextView) row.findViewById(R.id.tvcreatedby)).getText().toString());
        assertEquals(sent.format(ui), ((TextView) row.findViewById(R.id.tvdate)).getText().toString());

        row.performClick(); // the notice's details › New Notice: a notice form filled with its text
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null
                && main.getSupportFragmentManager().findFragmentByTag("dialog").getView() != null);
        // The details dialog's btnupdate opens a new notice form, different from n, that is
        // prefilled with the notice's message.
        main.getSupportFragmentManager().findFragmentByTag("dialog").requireView().findViewById(R.id.btnupdate).performClick();
        TestApp.waitUntil(() -> current() instanceof SchoolNoticeFragment && current() != n && current().getView() != null);
        SchoolNoticeFragment copy = (SchoolNoticeFragment) current();
        assertEquals("Sports day on Friday", TestApp.text(copy.getView(), R.id.etmsg));
    }

    /** Notices sent the same day are listed in the order the history gives them. */
    @Test
    public void historyKeepsTheOrderOfTheNotices() {
        SchoolNoticeFragment n = notice();
        String[][] notices = {{"General", "Sports day on Friday"}, {"Event", "Speech day on 20 November"},
                {"Meeting", "PTA meeting on Saturday"}, {"Reminder", "Fees are due next week"},
                {"Emergency", "School closes at noon today"}};
        for (String[] notice : notices) {
            // Counts the records before each send, so the wait is for exactly one new record per
            // notice.
            int before = records("school_notification/lg").size();
            type(n.getView(), R.id.spnoticetype, notice[0]);
            type(n.getView(), R.id.etmsg, notice[1]);
            view(n, R.id.btnsend).performClick();
            TestApp.confirm();
            TestApp.waitUntil(() -> records("school_notification/lg").size() == before + 1);
            TestApp.settle(); // the send's reply resets the form before the next notice is typed
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        // The expected order is the order of the history records, not the order in which the
        // notices were typed.
        java.util.List<String> expected = new java.util.ArrayList<>();
        for (com.google.gson.JsonElement e : records("school_notification/history")) {
            expected.add(e.getAsJsonObject().get("Notification_Type").getAsString());
        }
        java.time.LocalDate sent = java.time.LocalDate.parse(records("school_notification/history").get(0)
                .getAsJsonObject().get("Created_Datetime").getAsString().substring(0, 10));
        java.time.format.DateTimeFormatter ui = java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy");
        SchoolNotificationHistoryFragment h = tap(R.id.btnschoolnotificationhistory);
        ViewGroup rows = view(h, R.id.linearlayout);
        type(h.getView(), R.id.etstartdate, sent.minusDays(1).format(ui));
        type(h.getView(), R.id.etenddate, sent.format(ui));
        view(h, R.id.submit).performClick();
        // Waits for one row per notice, then compares the shown types with the history order.
        TestApp.waitUntil(() -> rows.getChildCount() == notices.length);
        java.util.List<String> shown = new java.util.ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown.add(((TextView) rows.getChildAt(i).findViewById(R.id.tvtype)).getText().toString());
        }
        assertEquals(expected, shown);
    }

    @Test
    public void historyRejectsBadAndReversedDates() {
        notice();
        SchoolNotificationHistoryFragment h = tap(R.id.btnschoolnotificationhistory);
        // A day that does not exist gives datevaliderror. With real dates but a start after the
        // end, the check gives dateerror instead.
        type(h.getView(), R.id.etstartdate, "31/02/2026");
        type(h.getView(), R.id.etenddate, "01/03/2026");
        view(h, R.id.submit).performClick();
        assertEquals(main.getString(R.string.datevaliderror), TestApp.toast());
        type(h.getView(), R.id.etstartdate, "10/03/2026");
        view(h, R.id.submit).performClick();
        assertEquals(main.getString(R.string.dateerror), TestApp.toast());
    }
}
