/*
 * Drives the staff setup form through its person, contact and employment steps and sets the
 * arrival time with the clock dialog. After submitting, it checks the time both in the field and
 * in the record the test server receives. A test server is started before each test and stopped
 * after it.
 */
package com.telvavan.infoviewsims.dialog;

import static org.junit.Assert.assertEquals;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.classroom.Screens;
import com.telvavan.infoviewsims.fragment.teacher.StaffSetup;
import com.telvavan.infoviewsims.fragment.teacher.TeacherManageFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Dialogs of the staff screens. */
@RunWith(RobolectricTestRunner.class)
public class StaffDialogsTest {

    @Before
    public void setUp() throws Exception {
        MainActivity.hasMadeChanges = false; // static: an edit screen of an earlier test would make the drawer ask first
        TestApp.startServer();
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    /** Staff setup › employment › the arrival time's clock → TimePicker2Fragment: the picked time shows and is stored as HH:mm:ss. */
    @Test
    public void pickedArrivalTimeIsStored() {
        MainActivity main = TestApp.login();
        Screens.drawer(main, R.string.sims_dashboard_teacher_management, TeacherManageFragment.class);
        View v = Screens.tap(main, R.id.btnstaffsetup, StaffSetup.class).requireView();
        type(v, R.id.etfname, "Abena");
        type(v, R.id.etlname, "Darko");
        Screens.choose((AutoCompleteTextView) v.findViewById(R.id.spgender), "Female");
        type(v, R.id.etdob, "12/04/1992");
        // Each next arrow moves the form to its next step, and a step's fields are filled before
        // its arrow is tapped.
        v.findViewById(R.id.imgpersonnext).performClick();
        Screens.choose((AutoCompleteTextView) v.findViewById(R.id.spmobileno1), "Ghana (+233)");
        type(v, R.id.etmobileno1, "0244555666");
        type(v, R.id.etemailaddress1, "abena.darko@riverside.example");
        v.findViewById(R.id.imgconnext).performClick();
        type(v, R.id.etemployeedob, "01/09/2026");
        v.findViewById(R.id.imgtime).performClick();
        // The clock opens as a platform TimePickerDialog and is found as the latest dialog
        // Robolectric has recorded.
        TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Picking 7 and 45 and confirming must give the zero-padded text 07:45:00, with seconds
        // added as zero.
        clock.updateTime(7, 45);
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditText time = v.findViewById(R.id.etarrivaltime);
        TestApp.waitUntil(() -> time.getText().toString().equals("07:45:00"));
        v.findViewById(R.id.imgempnext).performClick();
        TestApp.waitUntil(() -> true);
        v.findViewById(R.id.llotherinfo).findViewById(R.id.btnsubmit).performClick();
        // Waiting for two records and reading index 1 relies on the server already holding one
        // staff record, so the new one comes second.
        TestApp.waitUntil(() -> TestApp.server.records("staff").size() == 2);
        assertEquals("07:45:00", TestApp.server.records("staff").get(1).getAsJsonObject().get("Arrival_Time").getAsString());
    }

    /**
     * Replaces the whole text of the EditText with the given id under root.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }
}
