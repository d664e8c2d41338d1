/*
 * Registers a pick-up/drop-off person for a found student, then checks the person appears among
 * that student's responsible persons on the Student Management pick-up screen. The form works in
 * steps. Searching and picking a student reveals the person details. The next arrow validates
 * those details and reveals the security step with type, validity dates and card. personStep takes
 * the form as far as the security step and returns its view so each test can finish or break it.
 */
package com.telvavan.infoviewsims.administration;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.administration.CreatePickUpDropOffPerson;
import com.telvavan.infoviewsims.fragment.student.PickUpDropOff;
import com.telvavan.infoviewsims.fragment.student.StudentMgtFragment;

import org.junit.Test;

/** Register a pick-up/drop-off person for a student, who is then offered for the student's hand-over. */
public class PickUpPersonTest extends AdminTestBase {

    /** Picks Kwame, fills the person's details and goes on to the security step. */
    private View personStep() {
        CreatePickUpDropOffPerson f = open(R.id.btncreatepickupdropoffperson);
        View v = f.getView();
        type(v, R.id.edtsearch, "Kwame");
        ViewGroup found = v.findViewById(R.id.llayout);
        // Exactly one match is expected, and tapping it reveals the person details panel.
        TestApp.waitUntil(() -> found.getChildCount() == 1);
        found.getChildAt(0).performClick();
        TestApp.waitUntil(() -> v.findViewById(R.id.layout_persondetails).getVisibility() == View.VISIBLE);
        type(v, R.id.etfname, "Kojo");
        type(v, R.id.etlname, "Antwi");
        ((Spinner) v.findViewById(R.id.spmobileno)).setSelection(1);
        // A non-numeric phone number is refused with the phone error and the step does not
        // advance. A numeric number then lets the security step appear.
        type(v, R.id.etmobile, "abc");
        ((Spinner) v.findViewById(R.id.spgender)).setSelection(1);
        v.findViewById(R.id.imgnext).performClick();
        assertEquals(main.getString(R.string.phonenoerror), TestApp.toast());
        type(v, R.id.etmobile, "0244777888");
        v.findViewById(R.id.imgnext).performClick();
        // The last toast is the assertion message, so a refused step reports its reason.
        assertEquals(TestApp.toast(), View.VISIBLE, v.findViewById(R.id.layout_security).getVisibility());
        return v;
    }

    @Test
    public void registerPersonUnderStudentsGuardian() {
        View v = personStep();
        // The second entry of the pickup type array is chosen, and the same entry is later
        // expected as the listed type.
        pick(v, R.id.sptype, main.getResources().getStringArray(R.array.pickup_type)[1]);
        type(v, R.id.etstart_date, "04/01/2027");
        type(v, R.id.etend_date, "30/06/2027");
        type(v, R.id.etcardtype, "Ghana Card");
        type(v, R.id.etcardnumber, "GHA-123456789-0");
        v.findViewById(R.id.btnsubmit).performClick();
        // Submitting is asynchronous, so the test waits for the single stored record.
        TestApp.waitUntil(() -> records("pick_up_drop_off").size() == 1);
        // Student Management › Pick-up/drop-off › Kwame: his guardian's responsible persons
        TestApp.openDrawerRow(main, main.getString(R.string.sims_dashboard_student_management));
        TestApp.waitUntil(() -> current() instanceof StudentMgtFragment);
        Fragment hub = current();
        hub.getView().findViewById(R.id.btnpickupdropoff).performClick();
        TestApp.waitUntil(() -> current() instanceof PickUpDropOff && current().getView() != null);
        View p = current().getView();
        // The first search result is tapped without waiting, and then the student's responsible
        // persons list loads with the one registered person.
        type(p, R.id.edtsearch, "Kwame");
        ((ViewGroup) p.findViewById(R.id.llayout)).getChildAt(0).performClick();
        ViewGroup persons = p.findViewById(R.id.llayoutresperson);
        TestApp.waitUntil(() -> persons.getChildCount() == 1);
        assertEquals("Kojo Antwi", TestApp.text(persons.getChildAt(0), R.id.tvname));
        assertEquals(main.getResources().getStringArray(R.array.pickup_type)[1], TestApp.text(persons.getChildAt(0), R.id.tvtype));
    }

    @Test
    public void rulesBadDateAndMissingCardNumber() {
        View v = personStep();
        pick(v, R.id.sptype, main.getResources().getStringArray(R.array.pickup_type)[1]);
        // A year-first start date gives the invalid-date toast. With the date cleared and a card
        // type given without a number, the toast names the missing card number, and no record is
        // stored.
        type(v, R.id.etstart_date, "2027-01-04");
        v.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.invalid_date), TestApp.toast());
        type(v, R.id.etstart_date, "");
        type(v, R.id.etcardtype, "Ghana Card");
        v.findViewById(R.id.btnsubmit).performClick();
        assertTrue(TestApp.toast().contains(main.getString(R.string.card_number)));
        assertEquals(0, records("pick_up_drop_off").size());
    }
}
