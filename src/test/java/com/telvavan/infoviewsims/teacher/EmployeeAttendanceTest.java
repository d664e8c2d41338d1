/*
 * Drives the teacher hub's attendance screens under Robolectric and checks the teacher/attendance
 * records the server receives and the rows the review screen lists. A TestApp rule wraps each
 * test, and setUp opens the hub. openRecord fills a date and the school attendance type, and
 * stored() reads the first saved record once a wait has confirmed that it exists. The scan test
 * takes the scan dialog's barcode processor by reflection and passes it a detection directly, so
 * no camera is involved. The review test posts two records before it opens the review screen.
 */
package com.telvavan.infoviewsims.teacher;

import static org.junit.Assert.*;

import android.util.SparseArray;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.ScanEmployeeAttendance;
import com.telvavan.infoviewsims.fragment.teacher.RecordTeachersAttendance;
import com.telvavan.infoviewsims.fragment.teacher.ReviewStaffTeacherAttendanceFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** Recording time in/out (form and ID-card scan), reviewing attendance. */
@RunWith(RobolectricTestRunner.class)
public class EmployeeAttendanceTest {

    private MainActivity main;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        main = TeacherNav.openHub();
    }

    /**
     * Sets the date and the school attendance radio button before the employee and the in/out
     * choice. Callers fill in or leave out the rest depending on which validation they test.
     */
    private RecordTeachersAttendance openRecord() {
        RecordTeachersAttendance screen = TeacherNav.open(main, R.id.btnemployeeattendance, RecordTeachersAttendance.class);
        ((EditText) TeacherNav.view(screen, R.id.etstartdate)).setText("10/12/2026");
        ((RadioButton) TeacherNav.view(screen, R.id.rbschool)).setChecked(true);
        return screen;
    }

    /**
     * Reads index 0, so it is only called after a wait confirms that a record exists.
     */
    private JsonObject stored() {
        return TestApp.server.records("teacher/attendance").get(0).getAsJsonObject();
    }

    /** The time in recorded is listed in Review Staff/Teacher Attendance. */
    @Test
    public void recordTimeInStoresTeacherAttendance() {
        RecordTeachersAttendance screen = openRecord();
        // The school term box is expected to start out on "Term 1" without being touched.
        assertEquals("Term 1", TeacherNav.text(TeacherNav.view(screen, R.id.spschoolterm)));
        TeacherNav.pick(TeacherNav.view(screen, R.id.spteacher), "Kofi Owusu");
        ((RadioButton) ((RadioGroup) TeacherNav.view(screen, R.id.segmented)).getChildAt(0)).setChecked(true);
        ((EditText) TeacherNav.view(screen, R.id.etcomments)).setText("early");
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        // Submission is asynchronous, so the test waits for the record before reading it.
        TestApp.waitUntil(() -> TestApp.server.records("teacher/attendance").size() == 1);
        assertEquals(1, stored().get("Teacher_Identifier").getAsInt());
        assertEquals("Time In", stored().get("Attendance_Value").getAsString());
        assertEquals("School Attendance", stored().get("Attendance_Type").getAsString());
        // Only the year-month-day prefix of the stored date is compared.
        assertEquals("2026-12-10", stored().get("Attendance_Date").getAsString().substring(0, 10));
        assertEquals("Owusu", stored().get("Last_Name").getAsString()); // My attendance and payroll read the names
        // The drawer row returns to the teacher management hub, which holds the review button.
        TestApp.openDrawerRow(main, main.getString(R.string.sims_dashboard_teacher_management));
        ReviewStaffTeacherAttendanceFragment review = TeacherNav.open(main, R.id.btnreviewstaffteacherattendance,
                ReviewStaffTeacherAttendanceFragment.class);
        ((EditText) TeacherNav.view(review, R.id.etstartdate)).setText("10/12/2026");
        ((EditText) TeacherNav.view(review, R.id.etenddate)).setText("10/12/2026");
        TeacherNav.pick(TeacherNav.view(review, R.id.spteacher), "Kofi Owusu");
        TeacherNav.view(review, R.id.btnsubmit).performClick();
        LinearLayout rows = TeacherNav.view(review, R.id.ll);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        // The review shows the last name first. trim removes any padding around the name text.
        assertEquals("Owusu Kofi", TeacherNav.text(rows.getChildAt(0).findViewById(R.id.tvstudentname)).trim());
        assertEquals("Time In", TeacherNav.text(rows.getChildAt(0).findViewById(R.id.tvattendance)));
    }

    @Test
    public void recordRefusesFutureDateMissingEmployeeAndType() {
        RecordTeachersAttendance screen = openRecord();
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        // The first validation uses the first entry of the selectemployee string array as its
        // toast.
        assertEquals(main.getResources().getStringArray(R.array.selectemployee)[0], TestApp.toast());
        TeacherNav.pick(TeacherNav.view(screen, R.id.spteacher), "Ama Mensah");
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        // With an employee chosen but no time in/out segment checked, the message is the select
        // string and the attendance string joined by a space.
        assertEquals(main.getString(R.string.select) + " " + main.getString(R.string.attendance), TestApp.toast());
        ((EditText) TeacherNav.view(screen, R.id.etstartdate)).setText("01/01/2099");
        // The type is still unchecked, yet the future-date toast appears, so the date is checked
        // after the employee and before the attendance type.
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.datefuture), TestApp.toast());
        // None of the three refused submissions was stored.
        assertEquals(0, TestApp.server.records("teacher/attendance").size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void scannedCardRecordsTimeOutForThatEmployee() throws Exception {
        RecordTeachersAttendance screen = openRecord();
        TeacherNav.view(screen, R.id.tvscanemployee).performClick();
        ScanEmployeeAttendance scan = TeacherNav.dialog(main, "dialog1", ScanEmployeeAttendance.class);
        // The dialog's processor is read by reflection so that a detection can be passed in
        // directly.
        Field f = ScanEmployeeAttendance.class.getDeclaredField("barcodeProcessor");
        f.setAccessible(true);
        Detector.Processor<Barcode> processor = (Detector.Processor<Barcode>) f.get(scan);
        Barcode card = new Barcode();
        // The scanned value is "10", but the record stored below carries Staff_Identifier 1, so
        // what is saved is the identifier the dialog looked up, not the scanned text.
        card.displayValue = "10";
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(0, card);
        // The three arguments are the detections, an empty Frame.Metadata, and true, meaning the
        // detector is operational.
        processor.receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
        // The time-out button becomes enabled only once the dialog has looked up the card. Until
        // then the employee text is not checked.
        TestApp.waitUntil(() -> TeacherNav.view(scan, R.id.btntimeout).isEnabled());
        assertEquals("Ama Mensah\nAdministrator", TeacherNav.text(TeacherNav.view(scan, R.id.tvemployee)));
        TeacherNav.view(scan, R.id.btntimeout).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("teacher/attendance").size() == 1);
        assertEquals(1, stored().get("Staff_Identifier").getAsInt());
        assertEquals("Time Out", stored().get("Attendance_Value").getAsString());
    }

    /**
     * Builds the JSON for one attendance record for teacher 1 with the given id, value and time.
     * Every other field is fixed, so both posted rows belong to the same teacher and day.
     */
    private static String attendance(int id, String value, String time) {
        return "{\"Teacher_Staff_Attendance_Identifier\":" + id + ",\"Teacher_Identifier\":1,\"Staff_Identifier\":\"\","
                + "\"User_Identifier\":2,\"School_Identifier\":1,\"School_Term_Identifier\":1,\"Attendance_Value\":\"" + value + "\","
                + "\"Attendance_Date\":\"2026-12-10T00:00:00.000Z\",\"Attendance_Time\":\"" + time + "\",\"Attendance_Comment\":\"\","
                + "\"Signature\":\"null\",\"Branch_Identifier\":1,\"Frist_Name\":\"Kofi\",\"Middle_Name\":\"\",\"Last_Name\":\"Owusu\","
                + "\"Teacher_Arrival_Time\":\"07:30:00\"}";
    }

    @Test
    public void reviewListsAttendanceAndFiltersTimeOut() throws Exception {
        // Both rows are posted before the review screen opens, so they are on the server when it
        // searches.
        TestApp.post("teacher/attendance", attendance(80, "Time In", "07:10 AM"));
        TestApp.post("teacher/attendance", attendance(81, "Time Out", "03:00 PM"));
        ReviewStaffTeacherAttendanceFragment screen = TeacherNav.open(main, R.id.btnreviewstaffteacherattendance,
                ReviewStaffTeacherAttendanceFragment.class);
        ((EditText) TeacherNav.view(screen, R.id.etstartdate)).setText("10/12/2026");
        ((EditText) TeacherNav.view(screen, R.id.etenddate)).setText("01/12/2026");
        // The end date set just above falls before the start date, so the search is refused with
        // dateerror.
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.dateerror), TestApp.toast());
        ((EditText) TeacherNav.view(screen, R.id.etenddate)).setText("11/12/2026");
        TeacherNav.pick(TeacherNav.view(screen, R.id.spteacher), "Kofi Owusu");
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        LinearLayout rows = TeacherNav.view(screen, R.id.ll);
        // Both posted rows are listed before any filter is applied.
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        ((RadioButton) TeacherNav.view(screen, R.id.rb2)).setChecked(true);
        // Checking rb2 filters the list straight away, from 2 rows to 1, with no second request
        // awaited.
        assertEquals(1, rows.getChildCount());
        assertEquals("Time Out", TeacherNav.text(rows.getChildAt(0).findViewById(R.id.tvattendance)));
        // The review shows the stored date as day/month/year.
        assertEquals("10/12/2026", TeacherNav.text(rows.getChildAt(0).findViewById(R.id.tvdate)));
    }
}
