package com.telvavan.infoviewsims.administration;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.administration.SchoolGradingScale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** ADM-06 create a grading scale, ADM-07 review and edit one. */
public class GradingScaleTest extends AdminTestBase {

    /** Letter grades for the first grade level; returns the ranges' container. */
    private ViewGroup startScale(View v) {
        type(v, R.id.spngradingscaletype, "Letter Grade");
        v.findViewById(R.id.btngradelevels).performClick();
        Dialog levels = ShadowDialog.getLatestDialog();
        ViewGroup rows = levels.findViewById(R.id.llgradelevels);
        rows.getChildAt(0).findViewById(R.id.checkbox).performClick();
        levels.findViewById(R.id.btnsubmit).performClick();
        v.findViewById(R.id.btncreategradingscale).performClick();
        return v.findViewById(R.id.llgradingscale);
    }

    private static void range(View row, String max, String grade) {
        type(row, R.id.etmax, max);
        type(row, R.id.etgrade, grade);
    }

    @Test
    public void adm06_createScalePostsDelimitedRanges() {
        SchoolGradingScale f = open(R.id.btncreategradingscale);
        View v = f.getView();
        ViewGroup ranges = startScale(v);
        range(ranges.getChildAt(0), "49", "F");
        ranges.getChildAt(0).findViewById(R.id.btnadd).performClick();
        assertEquals("50", ((TextView) ranges.getChildAt(1).findViewById(R.id.tvmin)).getText().toString());
        range(ranges.getChildAt(1), "100", "A");
        v.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> records("school/school_grading_scales").size() == 1);
        JsonObject s = TestApp.last("school/school_grading_scales");
        assertEquals("0#49#F#|50#100#A#", s.get("Body").getAsString());
        assertEquals("Letter Grade", s.get("Type").getAsString());
        assertFalse(s.get("Grade_Level").getAsString().isEmpty());
    }

    @Test
    public void adm06_rules_incompleteScaleAndRangeBeyond100() {
        SchoolGradingScale f = open(R.id.btncreategradingscale);
        View v = f.getView();
        ViewGroup ranges = startScale(v);
        range(ranges.getChildAt(0), "60", "F");
        v.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.complete_grading_scale), alert());
        ranges.getChildAt(0).findViewById(R.id.btnadd).performClick();
        range(ranges.getChildAt(1), "120", "A");
        ranges.getChildAt(1).findViewById(R.id.btnadd).performClick();
        assertEquals(2, ranges.getChildCount());
        assertEquals("", ((TextView) ranges.getChildAt(1).findViewById(R.id.etmax)).getText().toString());
        assertEquals(0, records("school/school_grading_scales").size());
    }

    private ViewGroup reviewPrimary() throws Exception {
        String row = "\"School_Identifier\":1,\"Grade_Level\":\"Primary\",\"National_Grade_Score\":\"\",\"Teacher_Remark\":\"\",\"National_Grade_Remark\":\"\"";
        TestApp.post("school/grading_scale", "[{\"Score_Lower_Boundary\":\"0\",\"Score_Upper_Boundary\":\"49\",\"Letter_Grade_Value\":\"F\",\"Grade_Comment\":\"Fail\"," + row + "},"
                + "{\"Score_Lower_Boundary\":\"50\",\"Score_Upper_Boundary\":\"100\",\"Letter_Grade_Value\":\"A\",\"Grade_Comment\":\"Pass\"," + row + "}]");
        View v = open(R.id.btnreviewgradingscale).getView();
        type(v, R.id.spngradelevel, "Primary");
        v.findViewById(R.id.btnsubmit).performClick();
        ViewGroup rows = v.findViewById(R.id.llgradingscale);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        return rows;
    }

    @Test
    public void adm07_reviewShowsScaleAndSavesEdit() throws Exception {
        ViewGroup rows = reviewPrimary();
        assertEquals("F", ((TextView) rows.getChildAt(0).findViewById(R.id.etgrade)).getText().toString());
        type(rows.getChildAt(1), R.id.etgrade, "A+");
        current().getView().findViewById(R.id.btnupdate).performClick();
        TestApp.waitUntil(() -> "Record has been updated.".equals(alert()));
        assertEquals(2, records("school/grading_scale").size());
        assertEquals("50", TestApp.record("school/grading_scale", "Letter_Grade_Value", "A+").get("Score_Lower_Boundary").getAsString());
    }

    @Test
    public void adm07_overlappingRangesAreRefused() throws Exception {
        ViewGroup rows = reviewPrimary();
        type(rows.getChildAt(0), R.id.etmax, "59");
        current().getView().findViewById(R.id.btnupdate).performClick();
        assertTrue(alert().startsWith("Range from 50-100"));
    }
}
