/*
 * Exercises the guided final-report wizard, reached from final report management when its guide
 * prompt is answered Yes. askFor walks to the wizard, types a term and a classroom and presses the
 * no button. The wizard then either offers the class's report group questions or reports that the
 * class has no guide. find searches the shown view tree for a TextView with an exact text, so a
 * test can wait for a question to appear.
 */
package com.telvavan.infoviewsims.report;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.report.GuidedReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FRM's guide prompt answered Yes: term and class › the class's report group › its questions. */
@RunWith(RobolectricTestRunner.class)
public class GuidedReportTest extends ReportTestBase {

    /**
     * Depth-first search that checks a view before its children and returns the first exact match.
     * It returns null when nothing matches, so it can be polled inside waitUntil.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    private void askFor(String classroom) {
        openHub();
        click(R.id.btnfinalreportmanagement);
        answerGuide(true);
        // The wizard's view is built after the fragment switch, so the waiting only ends once its
        // term field exists and can be typed into.
        TestApp.waitUntil(() -> current() instanceof GuidedReport && current().getView() != null
                && view(R.id.spschoolterm) != null);
        ((AutoCompleteTextView) view(R.id.spschoolterm)).setText("Term 1");
        ((AutoCompleteTextView) view(R.id.spclassroom)).setText(classroom);
        press(R.id.btnno);
    }

    @Test
    public void classGroupQuestionsAreOffered() throws Exception {
        askFor("Basic 4");
        TestApp.waitUntil(() -> find(current().getView(), "Enter the final marks") != null);
        // The wizard keeps the chosen class and term in static fields, which the test reads
        // directly after the questions appear.
        assertEquals("Basic 4", GuidedReport.strClassName);
        assertEquals("Term 1", GuidedReport.strTermName);
        assertEquals("Manual Final Mark Entry", GuidedReport.mainUIList.get(0).get("Client_Application_Resource_Name"));
    }

    /** Next without a term keeps the term question, also once the wizard page is rebuilt. */
    @Test
    public void nextWithoutTermKeepsTheTermQuestion() {
        openHub();
        click(R.id.btnfinalreportmanagement);
        answerGuide(true);
        TestApp.waitUntil(() -> current() instanceof GuidedReport && current().getView() != null
                && view(R.id.imgnextback) != null);
        press(R.id.imgnextback);
        assertEquals(string(R.string.select_school_term), TestApp.toast());
        ((ViewPager) view(R.id.pagelist)).getAdapter().notifyDataSetChanged();
        TestApp.waitUntil(() -> true);
        assertEquals(View.VISIBLE, view(R.id.relterm).getVisibility());
    }

    @Test
    public void classWithoutGuideIsReported() {
        askFor("Basic 5");
        waitToast();
        assertTrue(TestApp.toast(), TestApp.toast().startsWith("Guided Report has not been setup for Basic 5"));
    }
}
