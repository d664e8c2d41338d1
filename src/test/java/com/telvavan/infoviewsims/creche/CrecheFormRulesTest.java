/*
 * Checks that the Creche screens stop at their first missing choice. Each test opens a screen from
 * the Creche hub and presses its submit or fetch button with nothing selected. It then compares
 * the toast or alert text with the expected prompt. Where a store is checked, an empty record list
 * shows nothing was posted.
 */
package com.telvavan.infoviewsims.creche;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.creachenursery.CrecheNurseryManagement;
import com.telvavan.infoviewsims.settings.HubTestBase;

import org.junit.Test;

/** Creche forms refuse to record or fetch without their first choice. */
public class CrecheFormRulesTest extends HubTestBase {

    /**
     * Opens the Creche hub by its title string and taps the given button, returning whatever
     * fragment that tap opens.
     */
    private Fragment creche(int buttonId) {
        hub(main.getString(R.string.creachnurserymng), CrecheNurseryManagement.class);
        return tap(buttonId);
    }

    /**
     * Returns entry 0 of a string array resource; the grade screens' refusal messages are expected
     * to equal that first entry.
     */
    private String first(int arrayId) {
        return main.getResources().getStringArray(arrayId)[0];
    }

    @Test
    public void classAndChildAssessmentNeedATerm() {
        view(creche(R.id.btnclassdevelopmentassessment), R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.select_school_term), TestApp.toast());
        // Popping back to the hub lets the next tap reach the child assessment button without
        // reopening the hub.
        main.getSupportFragmentManager().popBackStack();
        view(tap(R.id.btnchilddevelopmentassessment), R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.select_school_term), TestApp.toast());
        // Both refused submits together must leave the child assessment store with no records.
        assertEquals(0, records("child/assessment").size());
    }

    @Test
    public void gradeRecordingNeedsATermAndReviewAClassroom() {
        view(creche(R.id.btnncgraderecording), R.id.btnsubmit).performClick();
        assertEquals(first(R.array.schoolterm), TestApp.toast());
        assertEquals(0, records("grade/course").size());
        main.getSupportFragmentManager().popBackStack();
        // The review screen's button is R.id.submit, not btnsubmit like the recording screen.
        view(tap(R.id.btngraderecordingreview), R.id.submit).performClick();
        assertEquals(first(R.array.classroom), TestApp.toast());
    }

    @Test
    public void assessmentReportNeedsAClassroom() {
        view(creche(R.id.btnchildassessmentreport), R.id.btngetdata).performClick();
        // This screen reports through an alert dialog rather than a toast, so alert() is read
        // instead.
        assertEquals(main.getString(R.string.selectclassroom), alert());
    }
}
