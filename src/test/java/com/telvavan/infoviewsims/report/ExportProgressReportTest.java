/*
 * Tests the hub's Export Progress Report PDF screen in two modes. In report mode, reportMode posts
 * a stored progress report, picks a term and classroom and waits for loading. A category then
 * lists matching reports, and the ticked ones are sent through the e-mail dialog to
 * utility/export_data. In category mode the classroom alone loads students, two Next steps pick
 * from further lists, and the request goes to progress_transcript instead.
 */
package com.telvavan.infoviewsims.report;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.report.progress.ExportProgressReportData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Hub › Export Progress Report PDF, report mode: a class's stored reports sent to an address. */
@RunWith(RobolectricTestRunner.class)
public class ExportProgressReportTest extends ReportTestBase {

    private void reportMode() throws Exception {
        // The report must exist on the server before the screen loads its lists.
        postProgressReport();
        assertTrue(hub(R.id.btnexportprogressreportpdf) instanceof ExportProgressReportData);
        press(R.id.rbreport);
        choose(R.id.spschoolterm, "Term 1");
        choose(R.id.spclassroom, "Basic 4");
        TestApp.awaitNoLoadingDialog();
    }

    @Test
    public void tickedReportIsExportedToTheAddress() throws Exception {
        reportMode();
        choose(R.id.spcategory, "Mid Term");
        LinearLayout reports = (LinearLayout) view(R.id.llayout);
        TestApp.waitUntil(() -> reports.getChildCount() == 1);
        // Only the posted report matches the Mid Term category, so exactly one row carrying the
        // student's name is expected.
        assertTrue(texts(reports).contains("Kwame Boateng"));
        reports.getChildAt(0).findViewById(R.id.chkselect).performClick();
        press(R.id.imgemail);
        Dialog mail = ShadowDialog.getLatestDialog();
        ((EditText) mail.findViewById(R.id.edtreceiver_email)).setText("head@riverside.example");
        mail.findViewById(R.id.btnsubmit).performClick();
        JsonObject body = stored("utility/export_data", 1);
        assertEquals("head@riverside.example", body.get("Recepient_Email").getAsString());
        // Each exported item carries the student, the category and the stored PDF link of the
        // ticked report.
        JsonObject item = body.getAsJsonArray("Items").get(0).getAsJsonObject();
        assertEquals("Kwame Boateng", item.get("Student").getAsString());
        assertEquals("Mid Term", item.get("Category").getAsString());
        assertEquals("https://files.example/kwame-mid-term.pdf", item.get("Link").getAsString());
    }

    /** Category mode, both students, "Summary Report" ticked: the transcript is asked for without "Detail". */
    @Test
    public void summaryTickedForTwoStudentsSendsNoDetail() throws Exception {
        assertTrue(hub(R.id.btnexportprogressreportpdf) instanceof ExportProgressReportData);
        press(R.id.rbcategory);
        choose(R.id.spclassroom, "Basic 4");
        TestApp.awaitNoLoadingDialog();
        LinearLayout students = (LinearLayout) view(R.id.llayout);
        TestApp.waitUntil(() -> students.getChildCount() == 2);
        press(R.id.chkall);
        // Each Next reveals the next list, and the test ticks that list's first entry.
        press(R.id.imgnext);
        ((LinearLayout) view(R.id.llayout1)).getChildAt(0).findViewById(R.id.chkselect).performClick();
        press(R.id.imgnext);
        ((LinearLayout) view(R.id.llayout2)).getChildAt(0).findViewById(R.id.chkselect).performClick();
        press(R.id.imgemail);
        LinearLayout types = ShadowDialog.getLatestDialog().findViewById(R.id.llayout);
        assertTrue(types.isShown());
        types.findViewWithTag(string(R.string.summary_report)).findViewById(R.id.chkschool).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnsubmit).performClick();
        // The annual export sends Detail 0 for a summary, but this request marks the summary by
        // leaving the key out.
        assertFalse(stored("progress_transcript", 1).has("Detail"));
    }

    @Test
    public void emailNeedsCategory() throws Exception {
        reportMode();
        // E-mail is pressed before any category has been chosen.
        press(R.id.imgemail);
        assertEquals(string(R.string.select_category), TestApp.toast());
    }
}
