package com.telvavan.infoviewsims.student;

import static org.junit.Assert.assertNotNull;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.model.Student;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Shared steps of the student-management tests: login, the drawer's Student Management hub, its buttons. */
@RunWith(RobolectricTestRunner.class)
public abstract class StudentTestBase {

    protected MainActivity main;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        beforeLogin();
        Student.arrStudentlist.clear(); // the app's static cache of the previous test; the login fills it again
        main = TestApp.login();
        TestApp.waitUntil(() -> !Student.arrStudentlist.isEmpty());
    }

    /** Data the login must already cache (groups, terms ...). */
    protected void beforeLogin() throws Exception {
    }

    protected Fragment current() {
        return TestApp.screen(main);
    }

    /** Taps the drawer row "Student Management" (there once the login's permissions are in) and returns the hub. */
    protected Fragment openHub() {
        TestApp.openDrawerRow(main, main.getString(R.string.sims_dashboard_student_management));
        TestApp.waitUntil(() -> current() != null && current().getClass().getSimpleName().equals("StudentMgtFragment"));
        return current();
    }

    /** Hub › the button; returns the screen it opened once its view exists. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T hub(int buttonId) {
        Fragment hub = openHub();
        return (T) tap(hub.getView().findViewById(buttonId), hub);
    }

    /** Clicks v and waits until a screen other than from is shown. */
    protected Fragment tap(View v, Fragment from) {
        v.performClick();
        TestApp.waitUntil(() -> current() != from && current() != null && current().getView() != null);
        return current();
    }

    protected <T extends View> T view(Fragment f, int id) {
        T v = f.getView().findViewById(id);
        assertNotNull(v);
        return v;
    }

    /** Hub › Search student › the student's row: the student dashboard. */
    protected Fragment dashboard(String firstName) {
        Fragment f = hub(R.id.btnsearchstudent);
        ((android.widget.EditText) view(f, R.id.studentname)).setText(firstName);
        view(f, R.id.imgstdnamesearch).performClick();
        android.widget.LinearLayout rows = view(f, R.id.llayout);
        return tap(rows.getChildAt(0).findViewById(R.id.tvstudentname), f);
    }

    /** Dashboard of the student › one of its buttons. */
    protected Fragment fromDashboard(String firstName, int buttonId) {
        Fragment d = dashboard(firstName);
        return tap(view(d, buttonId), d);
    }

    /** In the bulk status dialog of screen f: the reason picker's first row, then Submit. */
    protected static void chooseReasonAndSubmit(Fragment f) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        d.findViewById(R.id.imgstatus).performClick();
        TestApp.waitUntil(() -> !f.getChildFragmentManager().getFragments().isEmpty());
        Fragment picker = f.getChildFragmentManager().getFragments().get(0);
        ((android.widget.LinearLayout) picker.getView().findViewById(R.id.llayout)).getChildAt(0).performClick();
        d.findViewById(R.id.btnsubmit).performClick();
    }

    protected static String reason(String text, String category) {
        return "{\"Student_Status_Change_Reason\":\"" + text + "\",\"Reason_Status\":\"Active\","
                + "\"Student_Status_Change_Category\":\"" + category + "\",\"School_Identifier\":1}";
    }

    /**
     * A second branch, East Campus (no screen makes branches), with a Basic 4 of its own (classroom 3) and
     * its pupil Kofi Boateng (student 4); then a new login, as the classrooms and students are those cached at login.
     */
    protected void secondBasic4WithKofi() throws Exception {
        TestApp.post("school/branch", "{\"Branch_Identifier\":2,\"Branch_Name\":\"East Campus\",\"Branch_Code\":\"EAST\",\"School_Identifier\":1,\"Status\":\"Active\"}");
        com.google.gson.JsonObject room = TestApp.record("classroom", "Classroom_Identifier", 1).deepCopy();
        room.addProperty("Classroom_Identifier", 3);
        room.addProperty("Branch_Identifier", 2);
        TestApp.post("classroom", room.toString());
        com.google.gson.JsonObject kofi = TestApp.record("student", "Student_Identifier", 3).deepCopy();
        kofi.addProperty("Student_Identifier", 4);
        kofi.addProperty("Frist_Name", "Kofi");
        kofi.addProperty("Classroom_Identifier", 3);
        kofi.addProperty("Classroom_Name", "Basic 4");
        kofi.addProperty("Branch_Identifier", 2);
        TestApp.post("student", kofi.toString());
        Student.arrStudentlist.clear();
        main = TestApp.login();
        TestApp.waitUntil(() -> !Student.arrStudentlist.isEmpty());
    }

    protected String str(int id) {
        return main.getString(id);
    }
}
