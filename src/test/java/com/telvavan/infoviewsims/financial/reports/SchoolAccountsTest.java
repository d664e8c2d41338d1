/*
 * Exercises moving money between the school's accounts and adding an account, through the hub
 * screens and the test server's stored accounts. The transfer test walks the form through its
 * refusals in order (no accounts, then no payment mode), submits, re-reads both balances, then
 * checks the funds transfer report for two periods. The account test posts a mobile-money account
 * and then spends from it through the transfer form, so its second half depends on the record its
 * first half stored.
 */
package com.telvavan.infoviewsims.financial.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.financial.AccountTransferFragment;
import com.telvavan.infoviewsims.fragment.financial.FinancialAccountDetails;
import com.telvavan.infoviewsims.fragment.financial.FundsTransferReport;
import com.telvavan.infoviewsims.fragment.financial.SetupFinancialAccountsFragment;

import org.junit.Test;

/** Moving money between the school's accounts and keeping the accounts. */
public class SchoolAccountsTest extends FinanceTestBase {

    /**
     * Sets the dropdown text and then fires its item-click listener directly, so the screen reacts
     * as if an entry had been chosen; if no listener is set, the call throws a
     * NullPointerException.
     */
    private void pick(int id, String value) {
        AutoCompleteTextView v = view(id);
        v.setText(value);
        v.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    /** Same-currency accounts get rate 1, the to-amount follows the from-amount; the transfer moves both
     * balances, and the funds transfer report lists it for a period holding its date, not for the month before. */
    @Test
    public void transferBetweenAccountsMovesBalancesAndIsReported() {
        fromHub(R.id.btnaccounttransfer, AccountTransferFragment.class);
        press(R.id.btnsubmit);
        // Submitting with no accounts chosen is refused with the first entry of the bank-account
        // message array.
        assertEquals(main.getResources().getStringArray(R.array.bankaccount)[0], TestApp.toast());
        pick(R.id.spaccountfrom, "Riverside Operating Account");
        pick(R.id.spaccountto, "Cash Office");
        // Both accounts share a currency, so the rate is filled with 1 and the to-amount copies
        // the from-amount: 250 × 1 gives 250.0.
        assertEquals("1", text(R.id.edtexchangerate));
        ((EditText) view(R.id.edtfromamt)).setText("250");
        assertEquals("250.0", text(R.id.edttoamt));
        ((EditText) view(R.id.edtdate)).setText("15/10/2026");
        press(R.id.btnsubmit);
        // The next refusal is for the missing payment mode, reached only once the accounts, amount
        // and date are set.
        assertEquals(main.getResources().getStringArray(R.array.selectmodeofpayment)[0], TestApp.toast());
        pick(R.id.spmodeofpayment, "Cash");
        press(R.id.btnsubmit);
        // The transfer completes asynchronously, and the wait ends when an alert mentioning the
        // balance appears.
        TestApp.waitUntil(() -> String.valueOf(TestApp.alert()).contains("balance"));
        idle();
        // The accounts are picked again so the balance labels are refilled after the transfer.
        pick(R.id.spaccountfrom, "Riverside Operating Account");
        pick(R.id.spaccountto, "Cash Office");
        assertTrue(text(R.id.tvaccountfromobalance), text(R.id.tvaccountfromobalance).endsWith("12,250.00"));
        assertTrue(text(R.id.tvaccounttoobalance), text(R.id.tvaccounttoobalance).endsWith("1,050.00"));
        report(R.id.btnfundstransferreport, FundsTransferReport.class);
        LinearLayout rows = view(R.id.llitems);
        ((EditText) view(R.id.edtstartdate)).setText("01/09/2026");
        ((EditText) view(R.id.edtenddate)).setText("30/09/2026");
        press(R.id.btnsubmit);
        idle();
        // September holds no transfer, so the fail-record alert shows and the list stays empty.
        assertEquals(main.getString(R.string.fail_record), TestApp.alert());
        assertEquals(0, rows.getChildCount());
        ((EditText) view(R.id.edtstartdate)).setText("01/10/2026");
        ((EditText) view(R.id.edtenddate)).setText("31/10/2026");
        press(R.id.btnsubmit);
        idle();
        assertEquals(1, rows.getChildCount());
        View row = rows.getChildAt(0);
        // The one October row shows the date as day/month/year and the amount with its currency
        // and two decimals.
        assertEquals("15/10/2026", TestApp.text(row, R.id.tvdate));
        assertEquals("Riverside Operating Account", TestApp.text(row, R.id.tvsource));
        assertEquals("Cash Office", TestApp.text(row, R.id.tvdestination));
        assertEquals("GHS 250.00", TestApp.text(row, R.id.tvamount));
    }

    /** Hub › setup › financial accounts: a new mobile-money account is posted, the others are put back. */
    @Test
    public void newMobileMoneyAccountIsPosted() {
        openHub();
        click(R.id.btnsetupfinancialaccounts, SetupFinancialAccountsFragment.class);
        click(R.id.btnaddupdatefinaccounts, FinancialAccountDetails.class);
        idle();
        press(R.id.imgnext);
        press(R.id.tvnewaccount);
        ((Spinner) view(R.id.spaccounttype)).setSelection(2);
        press(R.id.btnadd);
        assertEquals(main.getString(R.string.enter) + " " + main.getString(R.string.mobile_money_number), TestApp.toast());
        ((EditText) view(R.id.etmobileno)).setText("0244111222");
        ((EditText) view(R.id.etmobilenetwork)).setText("MTN");
        ((EditText) view(R.id.etmobilemoneybalance)).setText("75");
        ((AutoCompleteTextView) view(R.id.spcurrency)).setText("GHS");
        press(R.id.btnadd);
        // Two accounts were stored before, so the new one is the third record, at index 2.
        TestApp.waitUntil(() -> TestApp.server.records("school/school_bank_account").size() == 3);
        JsonArray all = TestApp.server.records("school/school_bank_account");
        JsonObject added = all.get(2).getAsJsonObject();
        assertEquals("0244111222", added.get("Mobile_Money_Number").getAsString());
        // The network typed into the form is stored under Bank_Name.
        assertEquals("MTN", added.get("Bank_Name").getAsString());
        assertTrue(added.get("Account_Balance").getAsString().startsWith("75"));
        // Account transfer offers the new account: 25 of it go to the cash office
        fromHub(R.id.btnaccounttransfer, AccountTransferFragment.class);
        // The new account is offered under its network and number joined by a dash.
        pick(R.id.spaccountfrom, "MTN - 0244111222");
        pick(R.id.spaccountto, "Cash Office");
        ((EditText) view(R.id.edtfromamt)).setText("25");
        ((EditText) view(R.id.edtdate)).setText("15/10/2026");
        pick(R.id.spmodeofpayment, "Cash");
        press(R.id.btnsubmit);
        TestApp.waitUntil(() -> String.valueOf(TestApp.alert()).contains("balance"));
        // The new account's balance drops by the 25 transferred: 75 − 25 = 50.
        assertEquals(50, TestApp.record("school/school_bank_account", "Bank_Name", "MTN").get("Account_Balance").getAsDouble(), 0.001);
    }
}
