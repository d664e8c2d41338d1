/*
 * Tests the new ledger account screen. The main path runs from the expense and parent buttons
 * through the vendor and bank account spinners to a confirmation dialog, and ends in a record
 * under school/ledger_account. After each missing choice, submit is pressed to check the toast
 * that names it. Two more tests check that a cleared bank account is refused, and that a sub
 * choice made under expense does not carry over to an asset account.
 */
package com.telvavan.infoviewsims.administration;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Create a parent expense ledger account. */
public class LedgerAccountTest extends AdminTestBase {

    @Test
    public void parentExpenseAccountIsPostedAfterConfirm() {
        View v = open(R.id.btnsetupnewexpenseaccount).getView();
        v.findViewById(R.id.btnexpense).performClick();
        v.findViewById(R.id.btnparent).performClick();
        type(v, R.id.etnewledger, "Transport");
        type(v, R.id.etledgerdescription, "Bus fuel and repairs");
        v.findViewById(R.id.btnsubmit).performClick();
        // A name and description are not enough; until a vendor is chosen, the toast mentions the
        // vendor string.
        assertTrue(TestApp.toast().contains(main.getString(R.string.vendor)));
        pick(v, R.id.spempvendor, "Vendor");
        v.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.selectbankaccount), TestApp.toast());
        // The bank account is chosen by its label and stored by its identifier, 1.
        pick(v, R.id.spbankaccount, "Riverside Operating Account");
        v.findViewById(R.id.btnsubmit).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Submitting only opens a confirmation, and the record is posted after the positive button
        // is clicked.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitUntil(() -> records("school/ledger_account").size() == 1);
        JsonObject a = TestApp.last("school/ledger_account");
        assertEquals("Transport", a.get("Sub_Account_Type").getAsString());
        assertEquals("Vendor", a.get("Employee_Vendor").getAsString());
        assertEquals(1, a.get("School_Bank_Account_Identifier").getAsInt());
    }

    @Test
    public void clearedBankAccountIsNotSent() {
        View v = open(R.id.btnsetupnewexpenseaccount).getView();
        v.findViewById(R.id.btnexpense).performClick();
        v.findViewById(R.id.btnparent).performClick();
        type(v, R.id.etnewledger, "Transport");
        type(v, R.id.etledgerdescription, "Bus fuel and repairs");
        pick(v, R.id.spempvendor, "Vendor");
        pick(v, R.id.spbankaccount, "Riverside Operating Account");
        // Typing an empty string into the bank account field clears the earlier pick, and submit
        // treats it as not chosen.
        type(v, R.id.spbankaccount, "");
        v.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.selectbankaccount), TestApp.toast());
    }

    @Test
    public void subChoiceIsNotKeptForAnAssetAccount() {
        View v = open(R.id.btnsetupnewexpenseaccount).getView();
        v.findViewById(R.id.btnexpense).performClick();
        v.findViewById(R.id.btnsub).performClick();
        // settle lets the sub-account page load before the test goes back.
        TestApp.settle();
        v.findViewById(R.id.imgsubback).performClick();
        // Two back presses return the screen to the account type buttons, so that asset can be
        // chosen.
        v.findViewById(R.id.imgsubback).performClick();
        v.findViewById(R.id.btnasset).performClick();
        v.findViewById(R.id.imgsubnext).performClick();
        // The sub choice made under expense is not kept for asset, so moving on is refused.
        assertEquals("Please select from the given options", TestApp.toast());
    }
}
