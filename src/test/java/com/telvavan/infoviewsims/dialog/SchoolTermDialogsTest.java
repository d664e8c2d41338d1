/*
 * Tests the date picker behind the next-term field of the add-school-term form. The form is filled
 * with dates in the next calendar year, and the next-term calendar is tapped. The test waits for
 * the picker to appear, checks that it refuses past days, and picks a day. It then checks that the
 * day is shown in the form and sent in the school_term record on submit.
 */
package com.telvavan.infoviewsims.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.administration.AdminTestBase;
import com.telvavan.infoviewsims.fragment.administration.TermDetailsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** Dialogs of the school term screens. */
public class SchoolTermDialogsTest extends AdminTestBase {

    /** Add new school term › next term's calendar → FutureDatePickerDialog: only today on, the picked day shows and is stored. */
    @Test
    public void pickedNextTermDateIsShownAndStored() {
        TermDetailsFragment f = open(R.id.btnaddnewschoolterm);
        View v = f.requireView();
        // Next year keeps every typed date after today, which the picker's minimum date requires.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        type(v, R.id.etyear, year + "/" + (year + 1));
        type(v, R.id.ettermname, "Term 2");
        ((Spinner) v.findViewById(R.id.sptermnumber)).setSelection(2);
        type(v, R.id.etstartdate, "11/01/" + year);
        type(v, R.id.etenddate, "26/03/" + year);
        type(v, R.id.etnumberofholidays, "3");
        // The time is taken before the tap, so the picker's minimum date must be no earlier than
        // this minus one second of tolerance.
        long tapped = System.currentTimeMillis();
        v.findViewById(R.id.imgnextterm).performClick();
        // Both the dialog fragment and the platform DatePickerDialog it shows must exist before
        // the picker can be driven.
        TestApp.waitUntil(() -> f.getChildFragmentManager().getFragments().stream().anyMatch(d -> d instanceof FutureDatePickerDialog)
                && ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.getDatePicker().getMinDate() >= tapped - 1000);
        picker.updateDate(year, Calendar.APRIL, 19);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditText next = v.findViewById(R.id.etnextterm);
        TestApp.waitUntil(() -> next.length() > 0);
        // The picked day is shown as dd/MM/yyyy, e.g. April 19 becomes "19/04/" plus the year.
        assertEquals("19/04/" + year, next.getText().toString());
        int before = records("school_term").size();
        clickAndAwaitRecords(v.findViewById(R.id.btnsubmit), "school_term", before);
        // The stored value starts with the date as yyyy-MM-dd; substring(0, 10) drops any time
        // part after it.
        assertEquals(year + "-04-19", TestApp.last("school_term").get("Next_Term_Begin_Date").getAsString().substring(0, 10));
    }
}
