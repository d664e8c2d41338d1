/*
 * Exercises canteen management: the hub's canteen button opens CanteenFeedingMgmt, and its buttons
 * open the screens under test through canteenButton. The tests check that the feeding buttons open
 * the daily activity screens titled "Canteen", that a weekly classroom menu is posted to
 * "school/canteen_menu" and then listed in the review, and that a seeded menu row can be opened,
 * edited and saved.
 */
package com.telvavan.infoviewsims.administration;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.administration.CanteenFeedingMgmt;
import com.telvavan.infoviewsims.fragment.administration.SchoolCanteenFragment;
import com.telvavan.infoviewsims.fragment.administration.SchoolDailyActivitySummary;
import com.telvavan.infoviewsims.fragment.administration.UpdateSchoolCanteenFragment;
import com.telvavan.infoviewsims.fragment.student.StudentDailyActivity;

import org.junit.Test;

/** Canteen feeding menu, weekly canteen menu, review and edit the menu. */
public class CanteenTest extends AdminTestBase {

    /**
     * Waits until the current screen is no longer the menu, so it returns whatever screen the
     * button opened; callers check or cast its type.
     */
    private Fragment canteenButton(int id) {
        CanteenFeedingMgmt menu = open(R.id.btnschoolcanteen);
        menu.getView().findViewById(id).performClick();
        TestApp.waitUntil(() -> current() != menu);
        return current();
    }

    @Test
    public void feedingButtonsOpenDailyActivityScreensInCanteenMode() {
        Fragment record = canteenButton(R.id.btnrecordcanteen);
        assertTrue(record instanceof StudentDailyActivity);
        // The record button reuses StudentDailyActivity and tells it apart only through the
        // "title" argument.
        assertEquals("Canteen", record.getArguments().getString("title"));
        // Popping the back stack returns to the menu, so the summary button is reached without
        // going through the hub again.
        main.getSupportFragmentManager().popBackStackImmediate();
        TestApp.waitUntil(() -> current() instanceof CanteenFeedingMgmt);
        current().getView().findViewById(R.id.btncanteensummary).performClick();
        TestApp.waitUntil(() -> current() instanceof SchoolDailyActivitySummary);
    }

    @Test
    public void weeklyMenuForClassroomIsPosted() {
        SchoolCanteenFragment f = (SchoolCanteenFragment) canteenButton(R.id.btnschoolcanteen);
        View v = f.getView();
        Spinner classroom = v.findViewById(R.id.spclassroom);
        // More than one entry must load before index 1 can be selected.
        TestApp.waitUntil(() -> classroom.getCount() > 1); // one-branch school: branch picker hidden
        classroom.setSelection(1);
        TestApp.waitUntil(() -> true);
        // Submitting before any menu row exists must give the add_menu toast; nothing is posted,
        // which the count of 1 below also depends on.
        v.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.add_menu), TestApp.toast());
        v.findViewById(R.id.btnaddmenu).performClick();
        ViewGroup items = v.findViewById(R.id.layoutforitems);
        // btnaddmenu adds one row, awaited before it is filled.
        TestApp.waitUntil(() -> items.getChildCount() == 1);
        View row = items.getChildAt(0);
        ((Spinner) row.findViewById(R.id.spday1)).setSelection(1);
        ((Spinner) row.findViewById(R.id.spmenu1)).setSelection(1);
        // An always-true wait lets TestApp run one pass after the spinner changes and before the
        // meal is typed.
        TestApp.waitUntil(() -> true);
        type(row, R.id.etmeal1, "Jollof rice");
        v.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> records("school/canteen_menu").size() == 1);
        JsonObject menu = TestApp.last("school/canteen_menu");
        assertEquals("Jollof rice", menu.get("Menu_Details").getAsString());
        // Day spinner index 1 is expected to match entry 1 of the weekday array.
        assertEquals(main.getResources().getStringArray(R.array.weekday)[1], menu.get("Week_Day").getAsString());
        // Classroom index 1 is expected to send classroom identifier 1 and, below, grade level
        // "4".
        assertEquals(1, menu.get("Classroom_Identifier").getAsInt());
        assertEquals("4", menu.get("Grade_Level").getAsString());
        // the review lists it
        main.getSupportFragmentManager().popBackStackImmediate();
        View r = canteenButton(R.id.btnschoolcanteenreview).getView();
        // The review lists nothing until its submit is clicked.
        r.findViewById(R.id.btnsubmit).performClick();
        ViewGroup rows = r.findViewById(R.id.llitems);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        assertEquals("Jollof rice", ((android.widget.TextView) rows.getChildAt(0).findViewById(R.id.tvmeal)).getText().toString());
    }

    @Test
    public void reviewMenuAndEditMeal() throws Exception {
        // The menu is seeded straight into the server, with Menu_Type "Lunch", so this test does
        // not depend on the create screen.
        TestApp.post("school/canteen_menu", "{\"School_Identifier\":1,\"Week_Day\":\"Monday\",\"Menu_Details\":\"Jollof rice\",\"Menu_Type\":\"Lunch\","
                + "\"Grade_Level\":\"Primary\",\"School_Term_Identifier\":1,\"Branch_Identifier\":1,\"Classroom_Identifier\":1,"
                + "\"Classroom_Name\":\"Basic 4\",\"Branch_Name\":\"Main Campus\",\"Term_Name\":\"Term 1\"}");
        View v = canteenButton(R.id.btnschoolcanteenreview).getView();
        v.findViewById(R.id.btnsubmit).performClick();
        ViewGroup rows = v.findViewById(R.id.llitems);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        assertEquals("Jollof rice", ((android.widget.TextView) rows.getChildAt(0).findViewById(R.id.tvmeal)).getText().toString());
        // Tapping a review row opens the update screen for it.
        rows.getChildAt(0).performClick();
        TestApp.waitUntil(() -> current() instanceof UpdateSchoolCanteenFragment);
        View u = current().getView();
        // The update screen fills its meal field after opening; the test waits for the old value
        // before replacing it.
        TestApp.waitUntil(() -> "Jollof rice".contentEquals(((android.widget.TextView) u.findViewById(R.id.etmeal)).getText()));
        type(u, R.id.etmeal, "Waakye with egg");
        u.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> "Waakye with egg".equals(TestApp.last("school/canteen_menu").get("Menu_Details").getAsString()));
        // Only the meal was edited, so the stored menu type must stay "Lunch".
        assertEquals("Lunch", TestApp.last("school/canteen_menu").get("Menu_Type").getAsString());
    }
}
