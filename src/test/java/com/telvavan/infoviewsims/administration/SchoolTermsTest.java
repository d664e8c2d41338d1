/*
 * Tests the school term screens against the test server: adding a term with classrooms from a
 * picker dialog, the add form's validation rules, and the review list that opens a term for
 * update. Results are checked in the stored school_term and classroom_term records. The server
 * starts with one term, which the review and update tests edit. fillTerm fills the add form with
 * the start and end dates it is given, so tests vary only those.
 */
package com.telvavan.infoviewsims.administration;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.administration.SchoolTermReview;
import com.telvavan.infoviewsims.fragment.administration.TermDetailsFragment;
import com.telvavan.infoviewsims.fragment.administration.UpdateSchoolTerm;

import org.junit.Test;

/** Add a school term (with the classroom picker), review and update terms. */
public class SchoolTermsTest extends AdminTestBase {

    /**
     * The year, name, term number position, next-term date and a holiday count of 3 are fixed, so
     * only the given dates decide the date checks.
     */
    private View fillTerm(String start, String end) {
        TermDetailsFragment f = open(R.id.btnaddnewschoolterm);
        View v = f.getView();
        type(v, R.id.etyear, "2027/2028");
        type(v, R.id.ettermname, "Term 2");
        ((Spinner) v.findViewById(R.id.sptermnumber)).setSelection(2);
        type(v, R.id.etstartdate, start);
        type(v, R.id.etenddate, end);
        type(v, R.id.etnextterm, "19/04/2027");
        type(v, R.id.etnumberofholidays, "3");
        return v;
    }

    @Test
    public void addTermWithClassroomsStoresIt() {
        View v = fillTerm("11/01/2027", "26/03/2027");
        v.findViewById(R.id.btnclassroom).performClick();
        // The classroom picker is a dialog fragment found by its "dialog" tag.
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        // Ticking the first classroom and pressing done sets the classroom button's label to begin
        // with the count, "1 ".
        ViewGroup rows = picker.getDialog().findViewById(R.id.llayout);
        ((CheckBox) rows.getChildAt(0).findViewById(R.id.chkitem)).performClick();
        picker.getDialog().findViewById(R.id.btndone).performClick();
        TestApp.waitUntil(() -> ((TextView) v.findViewById(R.id.btnclassroom)).getText().toString().startsWith("1 "));
        int before = records("school_term").size();
        // The count before submitting is handed over so the helper can wait for the new term
        // record.
        clickAndAwaitRecords(v.findViewById(R.id.btnsubmit), "school_term", before);
        JsonObject t = TestApp.last("school_term");
        assertEquals("Term 2", t.get("Term_Name").getAsString());
        // The begin date is stored year-first, and only the date part is compared.
        assertEquals("2027-01-11", t.get("Begin_Date").getAsString().substring(0, 10));
        assertEquals(3, t.get("Number_Holidays").getAsInt());
        // The term keeps classroom identifiers as strings in an array, and a classroom_term record
        // links classroom 1 to the new term's identifier.
        assertEquals("1", t.get("Classroom_Identifiers").getAsJsonArray().get(0).getAsString());
        JsonObject link = TestApp.record("classroom_term", "School_Term_Identifier", t.get("School_Term_Identifier").getAsInt());
        assertEquals(1, link.get("Classroom_Identifier").getAsInt());
    }

    @Test
    public void rulesBadDateAndEndBeforeStart() {
        // A year-first start date gives the format error, and a start after the end gives the
        // range error. An empty year then gives an "enter" toast, and the seeded term stays the
        // only one.
        View v = fillTerm("2027-01-11", "26/03/2027");
        v.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.datevaliderror), TestApp.toast());
        type(v, R.id.etstartdate, "27/03/2027");
        v.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.dateerror), TestApp.toast());
        type(v, R.id.etyear, "");
        v.findViewById(R.id.btnsubmit).performClick();
        assertTrue(TestApp.toast().startsWith(main.getString(R.string.enter)));
        assertEquals(1, records("school_term").size());
    }

    @Test
    public void reviewRowOpensUpdateAndSavesTerm() {
        SchoolTermReview f = open(R.id.btnschooltermreview);
        ViewGroup rows = view(f, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        assertEquals("Term 1", ((TextView) rows.getChildAt(0).findViewById(R.id.tvtermname)).getText().toString());
        rows.getChildAt(0).performClick();
        // The test waits until the update screen has loaded the term's name, not just until it has
        // appeared.
        TestApp.waitUntil(() -> current() instanceof UpdateSchoolTerm
                && ((TextView) current().getView().findViewById(R.id.ettermname)).getText().length() > 0);
        View u = current().getView();
        // Dates are shown day/month/year on the update screen.
        assertEquals("07/09/2026", ((TextView) u.findViewById(R.id.etstartdate)).getText().toString());
        type(u, R.id.ettermname, "First Term");
        type(u, R.id.etnumberofholidays, "4");
        u.findViewById(R.id.btnsubmit).performClick();
        // The edited term is the only record, and both its name and holiday count change.
        TestApp.waitUntil(() -> "First Term".equals(records("school_term").get(0).getAsJsonObject().get("Term_Name").getAsString()));
        assertEquals(4, records("school_term").get(0).getAsJsonObject().get("Number_Holidays").getAsInt());
    }

    /** LINKS 15: a classroom taken off the term is off it when the term is reopened. */
    @Test
    public void classroomsSetOnTheTermShowWhenReopened() {
        View u = openTerm("2 Classroom(s) Selected");
        // The seeded term opens with two classrooms. Unticking the second and submitting must
        // leave exactly one classroom_term link.
        u.findViewById(R.id.btnclassroom).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        ViewGroup rows = picker.getDialog().findViewById(R.id.llayout);
        ((CheckBox) rows.getChildAt(1).findViewById(R.id.chkitem)).performClick();
        picker.getDialog().findViewById(R.id.btndone).performClick();
        u.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> records("classroom_term").size() == 1);
        // Reopening must show one classroom, so the removal was stored and is loaded back rather
        // than kept from the old selection.
        openTerm("1 Classroom(s) Selected");
    }

    /** The review's first term opened for update, once its classrooms show as label. */
    private View openTerm(String label) {
        // Both the screen type and the classroom label are awaited, so the returned view already
        // shows the term's classrooms.
        SchoolTermReview f = open(R.id.btnschooltermreview);
        ViewGroup rows = view(f, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        TestApp.waitUntil(() -> current() instanceof UpdateSchoolTerm
                && label.equals(((TextView) current().getView().findViewById(R.id.btnclassroom)).getText().toString()));
        return current().getView();
    }
}
