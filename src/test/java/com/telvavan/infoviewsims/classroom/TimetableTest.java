/*
 * Robolectric tests drive the classroom management screens of a logged-in MainActivity and then
 * check what the test server stored under "classroom/schedule". Every test starts on the
 * ClassRoomManagement hub that setUp opens. The creation test fills the create screen's spinners,
 * a course row and the time picker. The review, delete and update tests instead post their slots
 * straight to the server through slot, and reach the list through review. Spinner contents, list
 * rows and server records all arrive asynchronously, so each check sits behind a
 * TestApp.waitUntil.
 */
package com.telvavan.infoviewsims.classroom;

import static org.junit.Assert.*;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.classroom.ClassRoomManagement;
import com.telvavan.infoviewsims.fragment.classroom.ClassScheduleTimeTableReviewFragment;
import com.telvavan.infoviewsims.fragment.classroom.UpdateClassScheduleTimeTableFragment;
import com.telvavan.infoviewsims.fragment.classroom.CreateClassScheduleTimeTableFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Create a class timetable (with the time picker), review, update and delete timetables. */
@RunWith(RobolectricTestRunner.class)
public class TimetableTest {

    /**
     * Activity returned by TestApp.login; every navigation helper in the class works inside it.
     */
    private MainActivity main;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        // Logging in first and then opening the hub through the drawer means each test's first tap
        // lands on a ClassRoomManagement button.
        main = TestApp.login();
        Screens.drawer(main, R.string.sims_dashboard_classroom_management, ClassRoomManagement.class);
    }

    @Test
    public void createTimetableForAWeekday() {
        View v = Screens.tap(main, R.id.btncreateclassscheduletimetable, CreateClassScheduleTimeTableFragment.class).getView();
        Spinner term = v.findViewById(R.id.spschoolterm);
        Spinner room = v.findViewById(R.id.spclassroom);
        // The term and classroom spinners fill asynchronously, so the test waits until each holds
        // more than one entry before picking named items from them.
        TestApp.waitUntil(() -> term.getCount() > 1 && room.getCount() > 1);
        Screens.pick(term, "Term 1");
        Screens.pick(room, "Basic 4");
        Screens.pick((Spinner) v.findViewById(R.id.spweekdays), "Monday");
        // Adding a course puts a row into llitems; the row is read at index 0, so this relies on
        // the list starting empty.
        v.findViewById(R.id.btnaddcourse).performClick();
        ViewGroup rows = v.findViewById(R.id.llitems);
        View row = rows.getChildAt(0);
        Spinner teacher = row.findViewById(R.id.spteacher);
        // The new row's teacher spinner loads on its own, separately from the screen's spinners,
        // and needs its own wait.
        TestApp.waitUntil(() -> teacher.getCount() > 1);
        Screens.pick((Spinner) row.findViewById(R.id.spcourse), "Mathematics");
        Screens.pick(teacher, "Kofi");
        ((EditText) row.findViewById(R.id.etclassperiod)).setText("1");
        // Tapping the start-time icon opens a TimePickerDialog; the dialog shows up
        // asynchronously, so the test waits on the latest dialog's type before casting it.
        row.findViewById(R.id.imgstarttime).performClick();
        TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Setting 9:00 and confirming fills the start field with "09:00 AM", so the field is
        // written with a zero-padded hour and an AM/PM suffix.
        picker.updateTime(9, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("09:00 AM", ((EditText) row.findViewById(R.id.etstarttime)).getText().toString());
        ((EditText) row.findViewById(R.id.etendtime)).setText("08:00 AM");
        // The end time is 08:00 AM, earlier than the 09:00 AM start, so this submit must stop at
        // the validation toast; the next submit uses 10:00 AM and goes through.
        v.findViewById(R.id.btnsubmit).performClick();
        assertEquals("Start Time cannot be later than End Time", TestApp.toast());
        ((EditText) row.findViewById(R.id.etendtime)).setText("10:00 AM");
        v.findViewById(R.id.btnsubmit).performClick();
        // Exactly one record is expected, which also shows that the rejected submit stored
        // nothing.
        TestApp.waitUntil(() -> TestApp.server.records("classroom/schedule").size() == 1);
        JsonObject slot = TestApp.server.records("classroom/schedule").get(0).getAsJsonObject();
        assertEquals("Monday", slot.get("Week_Day").getAsString());
        // Identifier 1 is expected for the course, the teacher and the classroom, so the picked
        // entries must be the first seeded ones.
        assertEquals(1, slot.get("Course_Identifier").getAsInt());
        assertEquals(1, slot.get("Teacher_Identifier").getAsInt());
        assertEquals(1, slot.get("Classroom_Identifier").getAsInt());
        assertEquals("09:00 AM", slot.get("Start_Time").getAsString());
        // the review of Basic 4's Monday lists the slot
        Screens.drawer(main, R.string.sims_dashboard_classroom_management, ClassRoomManagement.class);
        ViewGroup slots = review().findViewById(R.id.llitems);
        TestApp.waitUntil(() -> slots.getChildCount() == 1);
    }

    /**
     * Posts one schedule record straight to the server for classroom 1 in term 1, with a fixed
     * teacher and an 08:00–09:00 AM time. The values are joined into the JSON text without
     * escaping, so day and course names must not contain quotes.
     */
    private static void slot(String day, int course, String name, String period) throws Exception {
        TestApp.post("classroom/schedule", "{\"School_Term_Identifier\":1,\"Classroom_Identifier\":1,\"Classroom_Name\":\"Basic 4\","
                + "\"Week_Day\":\"" + day + "\",\"Course_Identifier\":" + course + ",\"Course_Name\":\"" + name + "\","
                + "\"Teacher_Identifier\":1,\"Teacher_Name\":\"Kofi Owusu\",\"Classroom_Period\":\"" + period + "\","
                + "\"Scheduled_Detail\":\"\",\"Start_Time\":\"08:00 AM\",\"End_Time\":\"09:00 AM\"}");
    }

    /**
     * Opens the review screen and types the term, classroom and weekday into fields that are cast
     * to EditText despite their sp ids, then submits. Callers wait for the rows themselves.
     */
    private View review() {
        View v = Screens.tap(main, R.id.btnclassscheduletimetablereview, ClassScheduleTimeTableReviewFragment.class).getView();
        ((EditText) v.findViewById(R.id.spschoolterm)).setText("Term 1");
        ((EditText) v.findViewById(R.id.spclassroom)).setText("Basic 4");
        ((EditText) v.findViewById(R.id.spweekdays)).setText("Monday");
        v.findViewById(R.id.btnsubmit).performClick();
        return v;
    }

    @Test
    public void reviewADaysTimetableAndDeleteASlot() throws Exception {
        // Two Monday slots and one Tuesday slot are posted; the Monday filter in review should
        // list two rows.
        slot("Monday", 1, "Mathematics", "1");
        slot("Monday", 2, "English Language", "2");
        slot("Tuesday", 3, "Integrated Science", "1");
        View v = review();
        ViewGroup rows = v.findViewById(R.id.llitems);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        // Deleting with nothing ticked must show the select_onerecord toast and send nothing.
        v.findViewById(R.id.btndelete).performClick();
        assertEquals(main.getString(R.string.select_onerecord), TestApp.toast());
        rows.getChildAt(0).findViewById(R.id.chkselect).performClick();
        v.findViewById(R.id.btndelete).performClick();
        // btnpos on the confirmation dialog carries out the delete; the record count then drops
        // from three to two, and the first row's course is the one removed.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnpos).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("classroom/schedule").size() == 2);
        assertNull(TestApp.record("classroom/schedule", "Course_Name", "Mathematics"));
    }

    @Test
    public void updateASlotsPeriod() throws Exception {
        slot("Monday", 1, "Mathematics", "1");
        View v = review();
        ViewGroup rows = v.findViewById(R.id.llitems);
        // One row is expected for the single posted slot; tapping it opens the update screen.
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        View u = Screens.await(main, UpdateClassScheduleTimeTableFragment.class).getView();
        ViewGroup slots = u.findViewById(R.id.llitems);
        // The test waits for both the row and its teacher spinner to load before editing, so that
        // the submitted row is complete.
        TestApp.waitUntil(() -> slots.getChildCount() == 1
                && ((Spinner) slots.getChildAt(0).findViewById(R.id.spteacher)).getCount() > 1);
        ((EditText) slots.getChildAt(0).findViewById(R.id.etclassperiod)).setText("3");
        u.findViewById(R.id.btnsubmit).performClick();
        // The period becoming "3" while the count stays at 1 shows the update changed the record
        // instead of adding a new one.
        TestApp.waitUntil(() -> "3".equals(TestApp.server.records("classroom/schedule").get(0).getAsJsonObject()
                .get("Classroom_Period").getAsString()));
        assertEquals(1, TestApp.server.records("classroom/schedule").size());
    }
}
