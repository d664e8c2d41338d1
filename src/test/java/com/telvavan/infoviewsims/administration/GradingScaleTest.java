/*
 * Covers grading scales: creating ranges, the rules that refuse a bad scale, and the review screen
 * that loads and updates a stored scale. startScale and range fill the create screen; primaryScale
 * is public and static and goes through Screens, so other tests can call it with only an activity.
 * A created scale is stored as one "school/grading_scale" record per range, and reviewPrimary
 * loads those records back for Primary.
 */
package com.telvavan.infoviewsims.administration;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.classroom.Screens;
import com.telvavan.infoviewsims.fragment.administration.AdministrationFragment;
import com.telvavan.infoviewsims.fragment.administration.SchoolGradingScale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Create a grading scale, review and edit one. */
public class GradingScaleTest extends AdminTestBase {

    /** Letter grades for Primary; returns the ranges' container. */
    private static ViewGroup startScale(View v) {
        // The scale type is set by typing into its field.
        type(v, R.id.spngradingscaletype, "Letter Grade");
        v.findViewById(R.id.btngradelevels).performClick();
        Dialog levels = ShadowDialog.getLatestDialog();
        ViewGroup rows = levels.findViewById(R.id.llgradelevels);
        // Row index 3 of the grade level dialog is Primary.
        rows.getChildAt(3).findViewById(R.id.checkbox).performClick(); // Primary
        levels.findViewById(R.id.btnsubmit).performClick();
        // The range container gets its first row only after this button.
        v.findViewById(R.id.btncreategradingscale).performClick();
        return v.findViewById(R.id.llgradingscale);
    }

    private static void range(View row, String max, String grade) {
        type(row, R.id.etmax, max);
        type(row, R.id.etgrade, grade);
    }

    /** On Administration › Create grading scale: Letter Grade for Primary, F up to 49, A ("Pass") from 50. */
    public static void primaryScale(MainActivity main) {
        Screens.drawer(main, R.string.sims_dashboard_administration, AdministrationFragment.class);
        View v = Screens.tap(main, R.id.btncreategradingscale, SchoolGradingScale.class).getView();
        ViewGroup ranges = startScale(v);
        range(ranges.getChildAt(0), "49", "F");
        // Adding a row after a range ending at 49 makes the next range start at 49 + 1 = 50.
        ranges.getChildAt(0).findViewById(R.id.btnadd).performClick();
        assertEquals("50", ((TextView) ranges.getChildAt(1).findViewById(R.id.tvmin)).getText().toString());
        range(ranges.getChildAt(1), "100", "A");
        type(ranges.getChildAt(1), R.id.etcomment, "Pass");
        v.findViewById(R.id.btnsubmit).performClick();
        // Two ranges give two records.
        TestApp.waitUntil(() -> TestApp.server.records("school/grading_scale").size() == 2);
    }

    @Test
    public void createdScaleIsReviewedAsItsRanges() {
        ViewGroup rows = reviewPrimary();
        assertEquals("49", TestApp.text(rows.getChildAt(0), R.id.etmax));
        assertEquals("F", TestApp.text(rows.getChildAt(0), R.id.etgrade));
        assertEquals("50", TestApp.text(rows.getChildAt(1), R.id.etmin));
        assertEquals("Pass", TestApp.text(rows.getChildAt(1), R.id.etcomment));
    }

    @Test
    public void rulesIncompleteScaleAndRangeBeyond100() {
        SchoolGradingScale f = open(R.id.btncreategradingscale);
        View v = f.getView();
        ViewGroup ranges = startScale(v);
        // One range that ends at 60 leaves the scale short of 100, so submit must raise the
        // complete_grading_scale alert.
        range(ranges.getChildAt(0), "60", "F");
        v.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.complete_grading_scale), alert());
        ranges.getChildAt(0).findViewById(R.id.btnadd).performClick();
        range(ranges.getChildAt(1), "120", "A");
        // A range with maximum 120 goes past 100; adding after it is refused, the count stays 2
        // and that row's maximum is cleared to empty.
        ranges.getChildAt(1).findViewById(R.id.btnadd).performClick();
        assertEquals(2, ranges.getChildCount());
        assertEquals("", ((TextView) ranges.getChildAt(1).findViewById(R.id.etmax)).getText().toString());
        assertEquals(0, records("school/grading_scale").size());
    }

    @Test
    public void onlyRangeIsKeptWhenDeleteIsRefused() {
        SchoolGradingScale f = open(R.id.btncreategradingscale);
        View v = f.getView();
        ViewGroup ranges = startScale(v);
        // Deleting the only range is refused, so the row stays and its empty maximum then makes
        // submit raise enter_max.
        ranges.getChildAt(0).findViewById(R.id.btndelete).performClick();
        assertEquals(main.getString(R.string.cannot_delete_all_items), alert());
        v.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.enter_max), alert());
        assertEquals(0, records("school/grading_scale").size());
    }

    /** Primary's scale made on its create screen, then Review grading scale for Primary; returns its rows. */
    private ViewGroup reviewPrimary() {
        primaryScale(main);
        View v = open(R.id.btnreviewgradingscale).getView();
        // The review needs its grade level typed and its submit clicked before any rows load.
        type(v, R.id.spngradelevel, "Primary");
        v.findViewById(R.id.btnsubmit).performClick();
        ViewGroup rows = v.findViewById(R.id.llgradingscale);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        return rows;
    }

    @Test
    public void reviewSavesEdit() {
        ViewGroup rows = reviewPrimary();
        // Row 1 held grade A; it becomes A+.
        type(rows.getChildAt(1), R.id.etgrade, "A+");
        current().getView().findViewById(R.id.btnupdate).performClick();
        TestApp.waitUntil(() -> "Record has been updated.".equals(alert()));
        // Still two records, so the update replaced the stored ranges rather than adding new ones.
        assertEquals(2, records("school/grading_scale").size());
        // The record is found by its new grade; its lower bound of 50 must not change.
        assertEquals("50", TestApp.record("school/grading_scale", "Letter_Grade_Value", "A+").get("Score_Lower_Boundary").getAsString());
    }

    @Test
    public void overlappingRangesAreRefused() {
        ViewGroup rows = reviewPrimary();
        // Lowering row 0's maximum to 59 makes it overlap row 1, which starts at 50, so the update
        // must be refused with an alert naming the 50-100 range.
        type(rows.getChildAt(0), R.id.etmax, "59");
        current().getView().findViewById(R.id.btnupdate).performClick();
        assertTrue(alert().startsWith("Range from 50-100"));
    }
}
