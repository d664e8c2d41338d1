/*
 * Tests editing a currency's exchange rate on the school currency screen. editDollar opens the
 * screen, expects two currency rows with the second at 15.50 GHS, and opens that row's edit
 * dialog; the tests then save a new rate or try an empty one and check the server's
 * "transaction/currencies" records.
 */
package com.telvavan.infoviewsims.administration;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.administration.SetupSchoolCurrency;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** School currencies and exchange rates. */
public class CurrencyTest extends AdminTestBase {

    /**
     * Row 1 shows "1 : 15.50 GHS" before any edit; tapping it opens the edit dialog, taken as the
     * latest dialog.
     */
    private Dialog editDollar() {
        SetupSchoolCurrency f = open(R.id.btnsetupschoolcurrency);
        ViewGroup rows = view(f, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        assertEquals("1 : 15.50 GHS", ((TextView) rows.getChildAt(1).findViewById(R.id.tvexchange)).getText().toString());
        rows.getChildAt(1).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void editRateWithoutReRatingStoresIt() {
        Dialog d = editDollar();
        ((TextView) d.findViewById(R.id.edtexchangerate)).setText("16.25");
        // Update opens a second dialog; btnneg answers no to it, and the new rate must still be
        // stored.
        d.findViewById(R.id.btnupdate).performClick();
        Dialog apply = ShadowDialog.getLatestDialog();
        apply.findViewById(R.id.btnneg).performClick();
        // Record 1 is the edited currency; record 0 must keep its rate of 1.
        TestApp.waitUntil(() -> "16.25".equals(records("transaction/currencies").get(1).getAsJsonObject()
                .get("Currency_Base_Currency_Exchange_Rate").getAsString()));
        assertEquals("1", records("transaction/currencies").get(0).getAsJsonObject()
                .get("Currency_Base_Currency_Exchange_Rate").getAsString());
    }

    @Test
    public void emptyRateIsRefused() {
        Dialog d = editDollar();
        ((TextView) d.findViewById(R.id.edtexchangerate)).setText("");
        d.findViewById(R.id.btnupdate).performClick();
        assertEquals(main.getString(R.string.enter_exchange_rate), TestApp.toast());
        // Same dialog as before means the refusal neither closed the edit dialog nor opened
        // another.
        assertSame(d, ShadowDialog.getLatestDialog());
    }
}
