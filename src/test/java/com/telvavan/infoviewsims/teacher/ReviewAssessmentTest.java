/*
 * Tests of the employee assessment review screen, which searches a date range and then generates
 * or e-mails the PDFs of the assessments it lists. Setup posts one assessment record to the test
 * server and opens the screen from the teacher hub. It first checks that a reversed date range is
 * refused, then searches the valid range for the posted teacher and waits for the one row. Every
 * test shares the activity, the screen and the row container that setup builds. Generating and
 * exporting both open an employee selection dialog, and the helper ticks or skips its first row
 * before confirming. Exporting two PDFs sends a merge request, and that test checks that the
 * stored auth header is unchanged afterwards.
 */
package com.telvavan.infoviewsims.teacher;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.teacher.ReviewEmployeeAssessment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Reviewing employee assessments: list, generate the PDF, export by e-mail (a row opened: EmployeeAssessmentTest). */
@RunWith(RobolectricTestRunner.class)
public class ReviewAssessmentTest {

    private MainActivity main;
    private ReviewEmployeeAssessment screen;
    /**
     * Result container of the search: each child is one listed assessment, so its child count is
     * the number of results.
     */
    private LinearLayout rows;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        // One record with identifier 300, one teacher (identifier 1) and one line item. Its
        // assessment date lies inside the range searched below, and its identifier, teacher and
        // type name are what the generate request later carries.
        TestApp.post("employee_assessment", "{\"Employee_Development_Assessment_Identifier\":300,\"Strand\":\"Number\","
                + "\"Sub_Strand\":\"\",\"Assessment_Date\":\"2026-12-10T00:00:00.000Z\",\"Assessor_Comment\":\"Good\","
                + "\"School_Term_Identifier\":1,\"Course_Identifier\":1,\"Classroom_Identifier\":1,\"Evaluation_Type_Identifier\":1,"
                + "\"Evaluation_Type_Name\":\"Teaching\",\"Term_Name\":\"Term 1\",\"Classroom_Name\":\"Basic 4\",\"Course_Name\":\"Mathematics\","
                + "\"Total_Rating_Option_Value\":\"4\",\"Total_Percentage_Value\":\"100\",\"Employee_Assessment_URL\":\"http://127.0.0.1/a.pdf\","
                + "\"Start_Date\":\"2026-12-01T00:00:00.000Z\",\"End_Date\":\"2026-12-15T00:00:00.000Z\",\"Teachers\":[{\"Teacher_Identifier\":1,"
                + "\"Person\":{\"Person_Identifier\":11,\"Frist_Name\":\"Kofi\",\"Middle_Name\":\"\",\"Last_Name\":\"Owusu\"}}],\"Staffs\":[],"
                + "\"Employee_Development_Assessment_Line_Items\":[{\"Employee_Development_Assessment_Line_Item_Identifier\":301,"
                + "\"Category_Name\":\"Lesson delivery\",\"Employee_Development_Assessment_List_Name\":\"Uses teaching aids\","
                + "\"Rating_Option_Name\":\"Excellent\",\"Rating_Option_Code\":\"E\",\"Rating_Option_Weight\":\"4\",\"Comments\":\"\"}]}");
        main = TeacherNav.openHub();
        screen = TeacherNav.open(main, R.id.btnreviewemployeeassessment, ReviewEmployeeAssessment.class);
        rows = TeacherNav.view(screen, R.id.llayout);
        ((EditText) TeacherNav.view(screen, R.id.etstartdate)).setText("15/12/2026");
        ((EditText) TeacherNav.view(screen, R.id.etenddate)).setText("01/12/2026");
        // The start date is after the end date, so submit must stop with the date-order toast
        // before any search runs.
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.date_order_check), TestApp.toast());
        ((EditText) TeacherNav.view(screen, R.id.etstartdate)).setText("01/12/2026");
        ((EditText) TeacherNav.view(screen, R.id.etenddate)).setText("15/12/2026");
        // Fills the employee dropdown and fires its item-click listener, as a tap on the list
        // would, so the search is filtered to this teacher.
        TeacherNav.pick(TeacherNav.view(screen, R.id.spemployee), "Kofi Owusu");
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        // Waits for the asynchronous search to list the single posted assessment before any test
        // runs.
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
    }

    /** Ticks the first employee of the selection dialog the screen opened and presses its button. */
    private void chooseFirstAndConfirm(boolean tick) {
        // Robolectric returns the most recently shown dialog, which is the selection dialog just
        // opened by the generate or export click.
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout list = dialog.findViewById(R.id.llayout);
        // The name has two spaces because the record's empty middle name sits between two single
        // spaces.
        assertEquals("Kofi  Owusu", TeacherNav.text(list.getChildAt(0).findViewById(R.id.chktext)));
        // With tick false, the dialog is confirmed with no employee ticked.
        if (tick) list.getChildAt(0).findViewById(R.id.chktext).performClick();
        dialog.findViewById(R.id.btndone).performClick();
    }

    @Test
    public void reviewListsAssessmentAndGeneratesItsPdf() {
        assertEquals("Kofi  Owusu", TeacherNav.text(rows.getChildAt(0).findViewById(R.id.tvemployee)));
        assertEquals("Teaching", TeacherNav.text(rows.getChildAt(0).findViewById(R.id.tvevaluation)));
        // The ISO timestamp of the record is shown as a day/month/year date.
        assertEquals("10/12/2026", TeacherNav.text(rows.getChildAt(0).findViewById(R.id.tvdate)));
        TeacherNav.view(screen, R.id.tvgenerate).performClick();
        // Confirming with nothing ticked must give the select-at-least-one toast and send no
        // request.
        chooseFirstAndConfirm(false);
        assertEquals(main.getString(R.string.select_at_least_employee), TestApp.toast());
        // The second call ticks the row and confirms, which produces exactly one generate request.
        chooseFirstAndConfirm(true);
        TestApp.waitUntil(() -> TestApp.server.records("employee/generate_assessment").size() == 1);
        JsonObject sent = TestApp.server.records("employee/generate_assessment").get(0).getAsJsonObject();
        JsonObject item = sent.getAsJsonArray("Employee_Ids").get(0).getAsJsonObject();
        // Each item of Employee_Ids echoes the ticked assessment's identifier, its teacher's
        // identifier and its evaluation type name.
        assertEquals(300, item.get("Employee_Development_Assessment_Identifier").getAsInt());
        assertEquals(1, item.get("Teacher_Identifier").getAsInt());
        assertEquals("Teaching", item.get("Type").getAsString());
    }

    /** An employee text that names no listed employee is left out of the search, which lists the period's assessments. */
    @Test
    public void searchWithAPartlyTypedEmployeeListsThePeriod() {
        ((android.widget.AutoCompleteTextView) TeacherNav.view(screen, R.id.spemployee)).setText("Kofi");
        // "Kofi" matches no dropdown entry exactly, so no employee filter applies and the search
        // covers the whole period.
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        TestApp.settle();
        // The period holds only the one posted assessment, so exactly one row comes back.
        assertEquals(1, rows.getChildCount());
        assertEquals("Kofi  Owusu", TeacherNav.text(rows.getChildAt(0).findViewById(R.id.tvemployee)));
    }

    @Test
    public void exportSendsTheChosenPdfToTheEnteredAddress() {
        // A single ticked PDF goes straight to the export request; the merge path is not taken.
        TeacherNav.view(screen, R.id.tvexport).performClick();
        chooseFirstAndConfirm(true);
        Dialog email = ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.edtreceiver_email)).setText("head@riverside.example");
        email.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("utility/export_data").size() == 1);
        JsonObject sent = TestApp.server.records("utility/export_data").get(0).getAsJsonObject();
        // The typed receiver address is sent in Recepient_Email, and each item carries the PDF URL
        // of a ticked assessment.
        assertEquals("head@riverside.example", sent.get("Recepient_Email").getAsString());
        assertEquals("http://127.0.0.1/a.pdf", sent.getAsJsonArray("Items").get(0).getAsJsonObject().get("Pdf").getAsString());
    }

    /** A merged export of several PDFs leaves the user's own credentials for the requests that follow. */
    @Test
    public void exportOfSeveralPdfsKeepsTheUsersCredentials() {
        // Captures the Base64 auth header before the export, so it can be compared once the export
        // finishes.
        String header = new UserPreference(main).getBase64string();
        // The copy keeps the stored first record unchanged while the second one gets its own
        // identifier and PDF URL.
        JsonObject second = TestApp.server.records("employee_assessment").get(0).getAsJsonObject().deepCopy();
        second.addProperty("Employee_Development_Assessment_Identifier", 302);
        second.addProperty("Employee_Assessment_URL", "http://127.0.0.1/b.pdf");
        TestApp.post("employee_assessment", second.toString());
        // The search is submitted again so that the newly posted second assessment is listed too.
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        TeacherNav.view(screen, R.id.tvexport).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout list = dialog.findViewById(R.id.llayout);
        // Both rows are ticked, so two PDFs must be merged before anything is sent.
        list.getChildAt(0).findViewById(R.id.chktext).performClick();
        list.getChildAt(1).findViewById(R.id.chktext).performClick();
        dialog.findViewById(R.id.btndone).performClick();
        // Submits the e-mail dialog that the confirm opened, without typing a receiver address.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("utility/merge_pdf").size() == 1);
        // Lets the work that follows the merge response run before the header is read again.
        TestApp.settle();
        // The header read back must equal the one captured before the export.
        assertEquals(header, new UserPreference(main).getBase64string());
    }
}
