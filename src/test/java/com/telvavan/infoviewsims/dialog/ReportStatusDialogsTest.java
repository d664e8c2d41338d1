/*
 * Tests that tapping a final report status row opens its detail dialog. A stored report is posted
 * first. The term and class are then chosen on the status screen, which alone fills the row list
 * with no submit press. The test taps that single row and checks the labelled values. Because the
 * posted report has no file, the link button must stay hidden.
 */
package com.telvavan.infoviewsims.dialog;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.report.ReportTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Dialogs of the report status screens. */
@RunWith(RobolectricTestRunner.class)
public class ReportStatusDialogsTest extends ReportTestBase {

    /** FinalReportStatus row → FinalReportStatusDialog: the student's class, term, score, ranking and lock; no report file, no link. */
    @Test
    public void finalReportStatusRowShowsItsReport() throws Exception {
        // Only this one report is posted, so exactly one row is expected once the term and class
        // are chosen.
        postReport(801, 1, "Kwame Boateng", 1);
        frm(R.id.btnfinalreportstatus);
        choose(R.id.spschoolterm, "Term 1");
        choose(R.id.spclassroom, "Basic 4");
        LinearLayout rows = (LinearLayout) view(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        Map<String, String> shown = Dialogs.lines(main, "dialog");
        assertEquals("Kwame Boateng", shown.get("Student"));
        assertEquals("Basic 4", shown.get("Class"));
        assertEquals("Term 1", shown.get("Term"));
        assertEquals("75", shown.get("Total score"));
        assertEquals("1", shown.get("Class ranking"));
        assertEquals("Unlocked", shown.get("Report lock"));
        // With no report file the dialog must hide btneditgrade entirely (GONE), not merely
        // disable it.
        View link = main.getSupportFragmentManager().findFragmentByTag("dialog").requireView().findViewById(R.id.btneditgrade);
        assertEquals(View.GONE, link.getVisibility());
    }
}
