/*
 * Drives the school calendar screens reached from the Administration hub and checks what the
 * server holds under "school/calendar". eventRow fills the create screen's one item row once the
 * term list has loaded; tests either submit it and inspect the record, or use it as setup for
 * reviewRows, which opens the review screen for the same first term. From a review row the test
 * reaches a detail dialog and then the update screen, or checks rows and deletes them through a
 * confirm dialog. Exact record counts are asserted, so each test relies on starting with no
 * calendar records.
 */
package com.telvavan.infoviewsims.administration;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.administration.CreateSchoolCalendarFragment;
import com.telvavan.infoviewsims.fragment.administration.ReviewSchoolCalendarFragment;
import com.telvavan.infoviewsims.fragment.administration.UpdateSchoolCalendarFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Create calendar events, review, update and delete them. */
public class CalendarTest extends AdminTestBase {

    /**
     * Terms load after the screen opens, so this waits until the drop-down's adapter exists and
     * has at least one entry, then returns entry 0's text; create and review both pick this value,
     * so they work on the same term.
     */
    private String firstTerm(View v) {
        AutoCompleteTextView term = v.findViewById(R.id.spschoolterm);
        TestApp.waitUntil(() -> term.getAdapter() != null && term.getAdapter().getCount() > 0);
        return String.valueOf(term.getAdapter().getItem(0));
    }

    /**
     * Opens the create screen, picks the first term, waits for its single item row and fills it:
     * name "Sports Day", the given dates as dd/MM/yyyy text, and audience index 2. It returns the
     * screen's root rather than the row, so callers can reach the submit button.
     */
    private View eventRow(String start, String end) {
        CreateSchoolCalendarFragment f = open(R.id.btncreateschoolcalendar);
        View v = f.getView();
        pick(v, R.id.spschoolterm, firstTerm(v));
        ViewGroup items = v.findViewById(R.id.layoutforitems);
        // The item row is read only after exactly one child exists; reading index 0 earlier could
        // give null.
        TestApp.waitUntil(() -> items.getChildCount() == 1);
        View row = items.getChildAt(0);
        type(row, R.id.etname, "Sports Day");
        type(row, R.id.etstartdate, start);
        type(row, R.id.etenddate, end);
        ((Spinner) row.findViewById(R.id.spaudience)).setSelection(2);
        // An always-true wait gives TestApp one pass after the spinner change, so whatever that
        // pass runs happens before the caller submits.
        TestApp.waitUntil(() -> true);
        return v;
    }

    @Test
    public void createSchoolWideEvent() {
        // Start and end on the same day, 20/11/2026 for both, must be accepted.
        View v = eventRow("20/11/2026", "20/11/2026");
        v.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> records("school/calendar").size() == 1);
        JsonObject e = TestApp.last("school/calendar");
        assertEquals("Sports Day", e.get("Activity_Name").getAsString());
        // Audience spinner index 2 is expected to reach the server as "School Wide".
        assertEquals("School Wide", e.get("Audience_Type").getAsString());
        // The date typed as 20/11/2026 is stored as 2026-11-20; only the first ten characters are
        // compared, so any time part after them is ignored.
        assertEquals("2026-11-20", e.get("Activity_Start_Date").getAsString().substring(0, 10));
        assertEquals(1, e.get("School_Term_Identifier").getAsInt());
    }

    @Test
    public void endBeforeStartIsRefused() {
        // End 20/11/2026 falls one day before start 21/11/2026, so the create must be refused.
        View v = eventRow("21/11/2026", "20/11/2026");
        v.findViewById(R.id.btnsubmit).performClick();
        // The toast is read straight after the click with no wait, so the refusal has to happen
        // before any request is made.
        assertEquals(main.getString(R.string.dateerror), TestApp.toast());
        assertEquals(0, records("school/calendar").size());
    }

    /** An event made on the create screen, then the review of its term. */
    private ViewGroup reviewRows() throws Exception {
        // One event is submitted and awaited first, so the review below has exactly one row to
        // show.
        eventRow("20/11/2026", "20/11/2026").findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> records("school/calendar").size() == 1);
        ReviewSchoolCalendarFragment f = open(R.id.btnreviewschoolcalendar);
        View v = f.getView();
        pick(v, R.id.spschoolterm, firstTerm(v));
        ViewGroup rows = v.findViewById(R.id.layoutforitems);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        return rows;
    }

    @Test
    public void rowDetailOpensUpdateWhichSavesEvent() throws Exception {
        ViewGroup rows = reviewRows();
        assertEquals("Sports Day", ((TextView) rows.getChildAt(0).findViewById(R.id.tvactivityname)).getText().toString());
        // Tapping the row opens a dialog fragment registered under the tag below.
        rows.getChildAt(0).performClick();
        String tag = "dialogactivityschoolcalendardetails";
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        Dialog d = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        d.findViewById(R.id.btnupdate).performClick();
        TestApp.waitUntil(() -> current() instanceof UpdateSchoolCalendarFragment);
        View u = current().getView();
        // The update screen fills its fields after it opens; typing before the old name shows up
        // could be replaced when that fill arrives.
        TestApp.waitUntil(() -> "Sports Day".contentEquals(((TextView) u.findViewById(R.id.etactivityname)).getText()));
        type(u, R.id.etactivityname, "Inter-house Sports");
        u.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> "Inter-house Sports".equals(TestApp.last("school/calendar").get("Activity_Name").getAsString()));
        // the answer's toast comes after the record is stored (the create's toast may still be the latest)
        TestApp.waitUntil(() -> "Items have been updated.".equals(TestApp.toast()));
    }

    @Test
    public void deleteCheckedEvent() throws Exception {
        ViewGroup rows = reviewRows();
        // Only the checked rows are meant to be deleted; here that is the single row.
        rows.getChildAt(0).findViewById(R.id.chkselect).performClick();
        current().getView().findViewById(R.id.btndelete).performClick();
        // btnpos is the confirm dialog's positive button; deletion waits on it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnpos).performClick();
        TestApp.waitUntil(() -> records("school/calendar").size() == 0);
    }

    @Test
    public void deleteSendsOnlyRowsCheckedSinceReload() throws Exception {
        for (int i = 1; i <= 2; i++) {
            final int n = i;
            // i = 1 gives 21/11/2026 and i = 2 gives 22/11/2026; each submit is awaited before the
            // next loop opens the create screen again.
            eventRow("2" + i + "/11/2026", "2" + i + "/11/2026").findViewById(R.id.btnsubmit).performClick();
            TestApp.waitUntil(() -> records("school/calendar").size() == n);
        }
        View v = ((ReviewSchoolCalendarFragment) open(R.id.btnreviewschoolcalendar)).getView();
        pick(v, R.id.spschoolterm, firstTerm(v));
        ViewGroup rows = v.findViewById(R.id.layoutforitems);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        // This check is made before the reload below and must not carry over.
        rows.getChildAt(0).findViewById(R.id.chkselect).performClick();
        // the term is picked again: the rows reload unchecked, and only the one checked now goes
        pick(v, R.id.spschoolterm, firstTerm(v));
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        // After the reload only row 1 is checked.
        rows.getChildAt(1).findViewById(R.id.chkselect).performClick();
        v.findViewById(R.id.btndelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnpos).performClick();
        // If the earlier check on row 0 had carried over, both rows would go and the count would
        // end at 0 instead of the asserted 1.
        TestApp.waitUntil(() -> records("school/calendar").size() < 2);
        TestApp.awaitNoLoadingDialog();
        assertEquals(1, records("school/calendar").size());
    }
}
