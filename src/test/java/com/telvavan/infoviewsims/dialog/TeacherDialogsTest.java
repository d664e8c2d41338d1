package com.telvavan.infoviewsims.dialog;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.classroom.Screens;
import com.telvavan.infoviewsims.fragment.teacher.LessonPlan;
import com.telvavan.infoviewsims.fragment.teacher.TeacherManageFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Dialogs of the teacher screens. */
@RunWith(RobolectricTestRunner.class)
public class TeacherDialogsTest {

    @Before
    public void setUp() throws Exception {
        MainActivity.hasMadeChanges = false;
        TestApp.startServer();
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    /**
     * Weekly work plan › the topic's picker icon → LessonNoteFieldDialog lists the topics of the subject's earlier
     * plans (GET teacher/lesson_plan); the tapped one fills the topic field.
     */
    @Test
    public void pickedTopicFillsTheWeeklyPlan() {
        TestApp.post("teacher/lesson_plan", "{\"Course_Identifier\":1,\"Topic\":\"Fractions\",\"Sub_Topic\":\"Halves\","
                + "\"Planner_Remarks\":\"\",\"Reference_Material\":\"\",\"Classroom_Lesson_Tools\":\"\","
                + "\"Student_Lesson_Tools\":\"\",\"Classroom_Lesson_Materials\":\"\",\"Student_Lesson_Materials\":\"\"}");
        MainActivity main = TestApp.login();
        com.telvavan.infoviewsims.UserPreference pref = new com.telvavan.infoviewsims.UserPreference(main);
        TestApp.waitUntil(() -> pref.getCOURSECACHE().length() > 0); // the subjects the screen lists, filled after login
        Screens.drawer(main, R.string.sims_dashboard_teacher_management, TeacherManageFragment.class);
        View v = Screens.tap(main, R.id.btnweeklyworkplan, LessonPlan.class).requireView();
        AutoCompleteTextView subject = v.findViewById(R.id.spcourse);
        subject.setText("Mathematics", false); // the field's list is made only when its arrow is tapped
        subject.getOnItemClickListener().onItemClick(null, subject, 0, 0);
        TestApp.settle(); // the subject's earlier plans (the picker's topics) are fetched
        v.findViewById(R.id.btnnext).performClick();
        v.findViewById(R.id.imgtopic).performClick();
        View row = Dialogs.shown(main, "dialog", LessonNoteFieldDialog.class).findViewById(R.id.tvfield);
        assertEquals("Fractions", ((android.widget.TextView) row).getText().toString());
        ((View) row.getParent()).performClick();
        TestApp.waitUntil(() -> true);
        assertEquals("Fractions", ((EditText) v.findViewById(R.id.edttopic)).getText().toString());
    }
}
