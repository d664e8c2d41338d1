/*
 * Runs app-wide background jobs under Robolectric against the test server, which is started before
 * each test and stopped after it. Tests drive the UI through TestApp helpers and through search
 * rows picked by index from SearchFragment.listOfSearchItems. They then check server records, the
 * recorded started activities, the latest dialog or the posted notification. Delayed work is run
 * by advancing the main looper with ShadowLooper.idleMainLooper rather than by sleeping. The two
 * QR tests share scannedKwame, which hands a built barcode straight to the processor the scanner
 * set on its detector, and the two PDF tests share exportMergedPdf for their setup.
 */
package com.telvavan.infoviewsims.shell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.activity.PushNotificationActivity;
import com.telvavan.infoviewsims.dialog.EmailCall;
import com.telvavan.infoviewsims.dialog.ScanStudentQRCode;
import com.telvavan.infoviewsims.fragment.SearchFragment;
import com.telvavan.infoviewsims.fragment.payroll.ReviewPayrollAdditionDeduction;
import com.telvavan.infoviewsims.fragment.report.progress.ProgressReportStatus;
import com.telvavan.infoviewsims.fragment.student.PickUpDropOff;
import com.telvavan.infoviewsims.fragment.teacher.SearchEmployee;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.services.MyFirebaseMessagingService;
import com.telvavan.infoviewsims.services.NetworkChangeReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/** Background and shared jobs: push messages, reachability check, QR scan, PDF poll, report export, call from a list. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @Before
    public void setUp() throws Exception {
        // Shell.noPing is called before the server starts in every test.
        Shell.noPing();
        TestApp.startServer();
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    /**
     * The check started with MainActivity finds no way out (no data connection here), marks the app
     * offline with the grey header, and checks again two minutes later.
     */
    @Test
    public void reachabilityCheckMarksOfflineAndRepeats() {
        MainActivity main = TestApp.login();
        // The check starts by itself once MainActivity is up, so the test only waits for the
        // static flag it sets.
        TestApp.waitUntil(() -> NetworkChangeReceiver.isOffline);
        // The header colour is read from the static swipeRefreshLayout's background, which must be
        // a ColorDrawable for the cast to succeed.
        assertEquals(main.getResources().getColor(R.color.gray),
                ((ColorDrawable) MainActivity.swipeRefreshLayout.getBackground()).getColor());
        // Clearing the flag by hand means that it can become true again only through a repeated
        // check.
        NetworkChangeReceiver.isOffline = false;
        // Advancing the main looper by two minutes runs the delayed repeat of the check.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        TestApp.waitUntil(() -> NetworkChangeReceiver.isOffline);
    }

    /** A student card's QR code handed to the scanner's detector names the student; Drop off logs it. */
    @Test
    public void scannedStudentCardLogsDropOff() throws Exception {
        ScanStudentQRCode scanner = scannedKwame();
        // The expected text is the student's name as shown, with two spaces between the names, and
        // then the class on a second line.
        assertEquals("Kwame  Boateng\nBasic 4",
                ((TextView) scanner.getView().findViewById(R.id.tvstudent)).getText().toString());

        scanner.getView().findViewById(R.id.btndrop).performClick();
        // Waits for exactly one pick-up/drop-off log to reach the server.
        TestApp.waitUntil(() -> TestApp.server.records("pick_up_drop_off_log").size() == 1);
        JsonObject logged = TestApp.server.records("pick_up_drop_off_log").get(0).getAsJsonObject();
        // The scanned value "1" ends up as student identifier 1 in the log.
        assertEquals(1, logged.get("Student_Identifier").getAsInt());
        assertEquals("Drop Off", logged.get("Pick_Up_Drop_Off_Type").getAsString());
    }

    /** A drop-off whose log request fails (backend unreachable) is not shown as done. */
    @Test
    public void failedDropOffIsNotShownAsSuccessful() throws Exception {
        ScanStudentQRCode scanner = scannedKwame();

        // Stopping the server before the click makes the log request fail.
        TestApp.stopServer();
        scanner.getView().findViewById(R.id.btndrop).performClick();
        // The test waits for any text to appear in tvscan and then checks that it is the failure
        // message.
        TestApp.waitUntil(() -> TestApp.text(scanner.getView(), R.id.tvscan).length() > 0); // the failure's answer
        assertEquals("Drop Off Failed. \nScan the student again",
                ((TextView) scanner.getView().findViewById(R.id.tvscan)).getText().toString());
    }

    /** Search › Pick up / drop off › Scan student, with Kwame's card (student 1) handed to the detector; returns the scanner once Drop off is enabled. */
    private static ScanStudentQRCode scannedKwame() throws Exception {
        MainActivity main = TestApp.login();
        // Waits until login has filled the static student list before the scanner is opened.
        TestApp.waitUntil(() -> Student.arrStudentlist.size() > 0);
        View dialog = TestApp.openSearch(main, R.id.rbtask, "drop");
        // The search row is found by its label, which is entry 160 of the search items.
        SearchTest.row(dialog, R.id.tvsearch, SearchFragment.listOfSearchItems.get(160)).performClick();
        TestApp.waitUntil(() -> TestApp.screen(main) instanceof PickUpDropOff);
        TestApp.screen(main).getView().findViewById(R.id.tvscanstudent).performClick();
        // The scanner is shown as a dialog fragment under the tag "dialog1", not under "dialog".
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog1") instanceof ScanStudentQRCode);
        ScanStudentQRCode scanner = (ScanStudentQRCode) main.getSupportFragmentManager().findFragmentByTag("dialog1");

        Barcode card = new Barcode();
        // The card's displayed value "1" is what the scanner reads as the student.
        card.displayValue = "1";
        SparseArray<Barcode> found = new SparseArray<>();
        found.put(0, card);
        // Calling receiveDetections directly does what a camera frame would; the last argument
        // marks the detector as operational.
        processorOf(scanner).receiveDetections(new Detector.Detections<>(found, new Frame.Metadata(), true));
        // The scanner is returned only once the Drop off button is enabled, that is once the
        // student has been identified.
        TestApp.waitUntil(() -> scanner.getView().findViewById(R.id.btndrop).isEnabled());
        return scanner;
    }

    /** The processor the scanner set on its barcode detector (what the camera feeds). */
    @SuppressWarnings("unchecked")
    private static Detector.Processor<Barcode> processorOf(ScanStudentQRCode scanner) throws Exception {
        // barcodeDetector is private in ScanStudentQRCode, so it is read by reflection.
        Field detectorField = ScanStudentQRCode.class.getDeclaredField("barcodeDetector");
        detectorField.setAccessible(true);
        Object detector = detectorField.get(scanner);
        // The processor field in Detector is private and is found by its declared type, not by its
        // name; the first field of type Detector.Processor is returned.
        for (Field f : Detector.class.getDeclaredFields()) {
            if (f.getType() == Detector.Processor.class) {
                f.setAccessible(true);
                return (Detector.Processor<Barcode>) f.get(detector);
            }
        }
        // Reached only if Detector declares no field of the processor type, which fails the test.
        throw new AssertionError("no processor");
    }

    /**
     * Progress report status › Export with "preview" merges the PDFs, then polls the bulk PDF requests
     * 10 s later and opens the first file requested since.
     */
    @Test
    public void mergedPdfIsPolledAndOpened() throws Exception {
        MainActivity main = exportMergedPdf();
        // The first poll is due 10 seconds after the export, so the looper is advanced that far.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        TestApp.waitUntil(() -> {
            // Other starts may be queued before the viewer's: look through them all.
            for (Intent opened; (opened = shadowOf(main).getNextStartedActivity()) != null; ) {
                if ("http://127.0.0.1/merged.pdf".equals(opened.getDataString())) return true;
            }
            // On a miss the looper advances one more second, so any later poll can run before the
            // next check.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return false;
        });
    }

    /** Leaving the screen before the first poll is due: the poll is dropped with it, and the app keeps running. */
    @Test
    public void leavingBeforeThePollDropsIt() throws Exception {
        MainActivity main = exportMergedPdf();
        // Pressing back leaves the screen before the 10-second delay has passed.
        main.onBackPressed();
        TestApp.waitUntil(() -> !(TestApp.screen(main) instanceof ProgressReportStatus));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        TestApp.waitUntil(() -> true);
        // No started activity may carry the merged file's address, which shows that the dropped
        // poll never opened it.
        for (Intent opened; (opened = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNotEquals("http://127.0.0.1/merged.pdf", opened.getDataString());
        }
    }

    /** Progress report status › Basic 4's "Mid Term" list › Export with "preview": the PDFs are merged. */
    private MainActivity exportMergedPdf() throws Exception {
        // Seeds one Mid Term progress report with identifier 7 for the class and term chosen
        // below.
        TestApp.post("student/progress_report", "{\"Progress_Report_Identifier\":7,\"Student_Identifier\":1,"
                + "\"School_Term_Identifier\":1,\"Classroom_Identifier\":1,\"Category\":\"Mid Term\",\"Class\":\"Basic 4\","
                + "\"Classroom_Ranking\":\"1\",\"Total_Score\":\"88\",\"Student_Name\":\"Kwame Boateng\",\"Term_Name\":\"Term 1\","
                + "\"Updated_Datetime\":\"2026-10-02T08:00:00.000Z\",\"Student_Report_S3_URL\":\"http://127.0.0.1/kwame.pdf\"}");
        // The bulk request time lies far ahead, so it counts as requested after the export and is
        // the file the poll opens.
        TestApp.post("utility/bulk_pdf_file_request", "{\"School_Identifier\":1,\"User_Identifier\":1,"
                + "\"Request_Datetime\":\"2099-01-01T00:00:00.000Z\",\"S3_URL_Location\":\"http://127.0.0.1/merged.pdf\"}");
        MainActivity main = TestApp.login();
        View dialog = TestApp.openSearch(main, R.id.rbtask, "progress");
        SearchTest.row(dialog, R.id.tvsearch, SearchFragment.listOfSearchItems.get(109)).performClick();
        TestApp.waitUntil(() -> TestApp.screen(main) instanceof ProgressReportStatus);
        View screen = TestApp.screen(main).getView();
        ((AutoCompleteTextView) screen.findViewById(R.id.spschoolterm)).setText("Term 1");
        AutoCompleteTextView classroom = screen.findViewById(R.id.spclassroom);
        classroom.setText("Basic 4");
        // Setting the text does not fire the item listener, so the click at position 0 is invoked
        // by hand; that is what loads the categories awaited next.
        classroom.getOnItemClickListener().onItemClick(null, null, 0, 0);
        AutoCompleteTextView category = screen.findViewById(R.id.spcategory);
        // The category list is ready once its adapter holds three entries.
        TestApp.waitUntil(() -> category.getAdapter() != null && category.getAdapter().getCount() == 3);
        category.setText("Mid Term");
        screen.findViewById(R.id.btnsubmit).performClick();
        // One row in the list is the seeded report.
        TestApp.waitUntil(() -> ((LinearLayout) screen.findViewById(R.id.llayout)).getChildCount() == 1);

        screen.findViewById(R.id.btnexport).performClick();
        Dialog export = ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) export.findViewById(R.id.chkpreview)).setChecked(true);
        export.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("utility/merge_pdf").size() == 1);
        // The merge request's Type_Identifier list starts with the seeded report's identifier, 7.
        assertEquals(7, TestApp.server.records("utility/merge_pdf").get(0).getAsJsonObject()
                .getAsJsonArray("Type_Identifier").get(0).getAsInt());
        // TestApp.waitUntil is called with a condition that is already true before returning to
        // the caller.
        TestApp.waitUntil(() -> true);
        return main;
    }

    /** A report's export (payroll additions/deductions) e-mails its rows through utility/export_data. */
    @Test
    public void reportExportIsEmailed() throws Exception {
        // Seeds one percentage deduction row, so the report below shows exactly one row.
        TestApp.post("payroll/payroll_deduction_addition_list_scale", "{\"School_Identifier\":1,"
                + "\"Payroll_Attribute\":\"SSNIT\",\"Payroll_Attribute_Value\":\"5.5\",\"Payroll_Addition_Deduction\":\"deduction\","
                + "\"Percentage_Rate\":\"5.5\",\"Payroll_Attribute_Priority\":\"1\",\"Payroll_Attribute_Sub_Priority\":\"0\","
                + "\"Deduction_Addition_Is_Taxable\":\"0\",\"Deduction_Addition_Type\":\"Percentage\"}");
        MainActivity main = TestApp.login();
        View dialog = TestApp.openSearch(main, R.id.rbtask, "payroll");
        SearchTest.row(dialog, R.id.tvsearch, SearchFragment.listOfSearchItems.get(126)).performClick();
        TestApp.waitUntil(() -> TestApp.screen(main) instanceof ReviewPayrollAdditionDeduction);
        View report = TestApp.screen(main).getView();
        // Submitting loads the rows from the seeded list.
        report.findViewById(R.id.btnsubmit).performClick();
        LinearLayout rows = report.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);

        report.findViewById(R.id.btnexport).performClick();
        // The export button's dialog is the most recent one, the e-mail prompt.
        Dialog email = ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.edtreceiver_email)).setText("payroll@riverside.example");
        email.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("utility/export_data").size() == 1);
        JsonObject sent = TestApp.server.records("utility/export_data").get(0).getAsJsonObject();
        assertEquals("payroll@riverside.example", sent.get("Recepient_Email").getAsString());
        // The report name sent is the screen's title string resource.
        assertEquals(main.getString(R.string.review_payroll_deduction_addition), sent.get("Report_Name").getAsString());
        // Each item is keyed by its column heading, here "Payroll Attribute" with a space, and
        // holds the seeded attribute.
        assertEquals("SSNIT", sent.getAsJsonArray("Items").get(0).getAsJsonObject().get("Payroll Attribute").getAsString());
    }

    /** Search employee › a phone number › Call dials it. */
    @Test
    public void callFromEmployeeList() {
        MainActivity main = TestApp.login();
        // Waits until the employee cache holds the seeded employee, since the search screen lists
        // from it.
        TestApp.waitUntil(() -> new UserPreference(main).getEmployeeCache().contains("Mensah"));
        View dialog = TestApp.openSearch(main, R.id.rbtask, "employee");
        String label = SearchFragment.listOfSearchItems.get(214);
        SearchTest.row(dialog, R.id.tvsearch, label).performClick();
        TestApp.waitUntil(() -> TestApp.screen(main) instanceof SearchEmployee);
        View list = TestApp.screen(main).getView();
        ((EditText) list.findViewById(R.id.edtsearch)).setText("Ama");
        LinearLayout rows = list.findViewById(R.id.llayout);
        assertEquals(1, rows.getChildCount());
        // Tapping the phone number opens the EmailCall dialog under the tag "dialog".
        rows.getChildAt(0).findViewById(R.id.tvmobilephone).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof EmailCall);
        View call = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
        assertEquals("+233244000001", ((TextView) call.findViewById(R.id.tvcontact)).getText().toString());
        call.findViewById(R.id.btnaction).performClick();
        // The first started activity is the dial intent; the number is read from its data's
        // scheme-specific part.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+233244000001", dial.getData().getSchemeSpecificPart());
    }

    /** A data message is shown as a notification, its text cut to 100 characters. */
    @Test
    public void pushMessageShowsNotification() {
        // 150 characters, so the text is longer than the 100-character cut.
        String text = new String(new char[150]).replace('\0', 'a');
        RemoteMessage message = new RemoteMessage.Builder("sims@fcm.example")
                .addData("message", text).addData("title", "School closes early").build();
        // The service is created by Robolectric, and the message is passed to onMessageReceived
        // directly.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);

        Context app = RuntimeEnvironment.getApplication();
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0);
        assertEquals("School closes early", shadowOf(shown).getContentTitle().toString());
        // With 150 characters, the content text is the first 100 followed by "...".
        assertEquals(text.substring(0, 100) + "...", shadowOf(shown).getContentText().toString());
        // a tap opens the push screen with the whole text
        android.content.Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(PushNotificationActivity.class.getName(), open.getComponent().getClassName());
        // The intent's "data" extra keeps all 150 characters.
        assertEquals(text, open.getStringExtra("data"));
    }

    /** A data message with a title but no text is shown as a notification with its title. */
    @Test
    public void pushWithoutTextShowsItsTitle() {
        // The message carries a title and no "message" key.
        RemoteMessage message = new RemoteMessage.Builder("sims@fcm.example").addData("title", "School closes early").build();
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);

        Notification shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("School closes early", shadowOf(shown).getContentTitle().toString());
    }
}
