/*
 * Enrols a new pupil through the hub's enrol form, follows the questions that come after a save,
 * and checks the form's refusals. filledForm fills every required pupil and guardian field with
 * fixed values, taking gender, relationship and country code from the app's string arrays by
 * index. The first test adds a second guardian picked from a search dialog, answers the post-save
 * questions in turn, registers a pick-up person and finds the pupil in a course list. The second
 * test covers a match found at another school, and the third checks that rejected input leaves no
 * record.
 */
package com.telvavan.infoviewsims.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.AutoCompleteTextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.classroom.Screens;
import com.telvavan.infoviewsims.fragment.course.CourseMgtFragment;
import com.telvavan.infoviewsims.fragment.course.StudentsByCourse;

import org.junit.Test;

/** Enrol a new pupil with a new and an existing guardian, and the form's rules. */
public class StudentEnrollTest extends StudentTestBase {

    /**
     * Sets a field's text through TextView, which covers both the EditText and the
     * AutoCompleteTextView fields of the form.
     */
    private void text(Fragment f, int id, String value) {
        ((android.widget.TextView) view(f, id)).setText(value);
    }

    /** Hub › Enroll student, with every required field of the pupil and the guardian filled in. */
    private Fragment filledForm() {
        Fragment f = hub(R.id.btnenrollstudent);
        // The indexes into genders, relationship and countrycode follow the order of those
        // resource arrays, so reordering the arrays changes what is entered.
        String[] genders = main.getResources().getStringArray(R.array.genders);
        text(f, R.id.etfname, "Esi");
        text(f, R.id.etlname, "Quaye");
        text(f, R.id.etdob, "03/04/2017");
        ((AutoCompleteTextView) view(f, R.id.spgender)).setText(genders[2]);
        ((AutoCompleteTextView) view(f, R.id.spclassroom)).setText("Basic 4");
        ((AutoCompleteTextView) view(f, R.id.spguardianrelationship)).setText(main.getResources().getStringArray(R.array.relationship)[1]);
        text(f, R.id.etgfname, "Adjoa");
        text(f, R.id.etglname, "Quaye");
        text(f, R.id.etmobileg1, "244000077");
        ((AutoCompleteTextView) view(f, R.id.spmobilenog1)).setText(main.getResources().getStringArray(R.array.countrycode)[1]);
        text(f, R.id.etgemail1, "adjoa.quaye@mail.example");
        ((AutoCompleteTextView) view(f, R.id.spggender)).setText(genders[2]);
        text(f, R.id.etgdob, "01/02/1988");
        text(f, R.id.etgaddress, "4 Palm Street");
        text(f, R.id.etgstateprovince, "Greater Accra");
        text(f, R.id.etgcity, "Accra");
        text(f, R.id.etgcountry, "Ghana");
        return f;
    }

    @Test
    public void newPupilIsEnrolledInTheChosenClassroom() {
        Fragment f = filledForm();
        // imgadd opens a second guardian, which btnselectparent then fills from an existing
        // guardian instead of typed fields.
        view(f, R.id.imgadd).performClick(); // a second guardian: Efua Boateng, stored as Female
        view(f, R.id.btnselectparent).performClick();
        // The dialog is found by its tag and must also have a view, because its rows are read from
        // that view next.
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("changeparentsearchdialog") != null
                && main.getSupportFragmentManager().findFragmentByTag("changeparentsearchdialog").getView() != null);
        TestApp.firstRow(main.getSupportFragmentManager().findFragmentByTag("changeparentsearchdialog").requireView()
                .findViewById(R.id.llayout)).performClick();
        // The condition is already true, so this only lets pending work run before the gender
        // field is read.
        TestApp.waitUntil(() -> true);
        // The picked guardian's stored gender is copied into the second guardian's gender field.
        assertEquals("Female", TestApp.text(f.getView(), R.id.spggender));
        ((AutoCompleteTextView) view(f, R.id.spguardianrelationship)).setText(main.getResources().getStringArray(R.array.relationship)[1]);
        view(f, R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.record("student", "Frist_Name", "Esi") != null);
        JsonObject s = TestApp.record("student", "Frist_Name", "Esi");
        assertEquals("Quaye", s.get("Last_Name").getAsString());
        assertEquals(1, s.get("Classroom_Identifier").getAsInt());
        assertNotNull(s.get("Legal_Guardian_Details"));
        // Only identifier 1, the guardian picked from the search, is listed here. The typed
        // guardian Adjoa is not among these identifiers, and the details field is only checked to
        // be present.
        assertEquals("[1]", s.get("Legal_Guardian_Identifiers").toString());
        // No to the GBook offer and medical conditions; Yes to pick-up persons: both her guardians are offered
        for (int i = 0; i < 3 && !String.valueOf(TestApp.alert()).contains("pick up person"); i++) {
            TestApp.settle(); // the first question waits for the save's reply, which comes after the record
            org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                    .getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        TestApp.confirm();
        TestApp.waitUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.mainpage) != null);
        android.view.ViewGroup guardians = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.mainpage);
        // Both guardians are offered, and Adjoa is the one at index 1.
        TestApp.waitUntil(() -> guardians.getChildCount() == 2);
        android.view.View adjoa = guardians.getChildAt(1);
        assertEquals("Adjoa  Quaye", TestApp.text(adjoa, R.id.tvname));
        // Only Adjoa gets a card type and number, so exactly one responsible_person record is
        // expected.
        TestApp.type(adjoa, R.id.etcardtype, "Passport");
        TestApp.type(adjoa, R.id.etcardnumber, "G123");
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("responsible_person").size() == 1);
        assertEquals("Adjoa", TestApp.last("responsible_person").get("First_Name").getAsString());
        // No to each question that follows (payment) until her courses are assigned
        for (int i = 0; i < 5 && TestApp.server.records("student/get_course").size() == 2; i++) {
            TestApp.waitUntil(() -> true);
            org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                    .getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        TestApp.waitUntil(() -> TestApp.server.records("student/get_course").size() > 2);
        TestApp.settle(); // the assignment's answer handed back before the screen is left
        // Course Management › Students by course: she is listed in Basic 4's Mathematics with the pupils enrolled before
        Screens.drawer(main, R.string.sims_dashboard_coursemanagement, CourseMgtFragment.class);
        // Students by course is reached through the drawer and its button, so the check reads the
        // same list that the screen shows.
        android.view.View v = Screens.tap(main, R.id.btnstudentsbycourse, StudentsByCourse.class).getView();
        Screens.pick((android.widget.Spinner) v.findViewById(R.id.spclassroom), "Basic 4");
        TestApp.settle();
        Screens.pick((android.widget.Spinner) v.findViewById(R.id.spsubject), "Mathematics");
        android.view.ViewGroup rows = v.findViewById(R.id.llayout);
        // Three rows are expected: the two pupils enrolled before and Esi, who is listed last name
        // first at index 2.
        TestApp.waitUntil(() -> rows.getChildCount() == 3);
        assertEquals("Quaye Esi", TestApp.text(rows.getChildAt(2), R.id.tvstudent));
    }

    /**
     * Esi has records at Hillside School (school 2), which shares no network with this school: once every
     * question is answered Yes, her record is moved here straight away, with no balance check at Hillside.
     */
    @Test
    public void aPupilFromASchoolOutsideOurNetworksIsMovedWithoutABalanceCheck() throws Exception {
        // Student 7 is at school 2 in classroom 9. The verification record matches the form's name
        // and its 03/04/2017 birth date, so the save finds her there.
        TestApp.post("student", "{\"Student_Identifier\":7,\"School_Identifier\":2,\"Frist_Name\":\"Esi\",\"Middle_Name\":\"\",\"Last_Name\":\"Quaye\","
                + "\"Classroom_Identifier\":9,\"Status\":\"Active\"}");
        TestApp.post("student/verification", "{\"Student_Identifier\":7,\"School_Identifier\":2,\"School_Name\":\"Hillside School\","
                + "\"Frist_Name\":\"Esi\",\"Middle_Name\":\"\",\"Last_Name\":\"Quaye\",\"Date_Of_Birth\":\"2017-04-03\","
                + "\"Mobile_Phone_Number_1\":\"+233244000077\",\"Student_First_Name\":\"Esi\",\"Student_Middle_Name\":\"\",\"Student_Last_Name\":\"Quaye\"}");
        Fragment f = filledForm();
        view(f, R.id.btnsubmit).performClick();
        // The guardian-phone Yes row is the last of the five verification answers, so its presence
        // means all of them are on screen.
        TestApp.waitUntil(() -> f.getView().findViewById(R.id.tvlgphoneyes) != null);
        for (int id : new int[]{R.id.tvnameyes, R.id.tvschoolyes, R.id.tvdobyes, R.id.tvlgyes, R.id.tvlgphoneyes}) {
            view(f, id).performClick();
        }
        // The wait ends either when the record moves to classroom 1 or when a financial-issues
        // alert appears. In the second case, the assertion below fails at once instead of the test
        // waiting longer.
        TestApp.waitUntil(() -> "1".equals(TestApp.record("student", "Student_Identifier", 7).get("Classroom_Identifier").getAsString())
                || String.valueOf(TestApp.alert()).contains("financial issues"));
        assertEquals(1, TestApp.record("student", "Student_Identifier", 7).get("Classroom_Identifier").getAsInt());
    }

    @Test
    public void enrolmentNeedsAFirstNameAndAPastBirthDate() {
        Fragment f = filledForm();
        // Every other field stays valid, so only the first-name rule produces the toast.
        text(f, R.id.etfname, "");
        view(f, R.id.btnsubmit).performClick();
        assertEquals(str(R.string.enter) + " " + str(R.string.studentfname), TestApp.toast());
        text(f, R.id.etfname, "Esi");
        // With the name restored, the 2099 birth date is the only fault left.
        text(f, R.id.etdob, "03/04/2099");
        view(f, R.id.btnsubmit).performClick();
        assertEquals(str(R.string.datefuture), TestApp.toast());
        // Neither refused submit may create a student named Esi.
        assertEquals(null, TestApp.record("student", "Frist_Name", "Esi"));
    }
}
