/*
 * Checks the chart of accounts screen against one seeded account tree: the top account Expenses
 * with a single child, Utilities. It verifies the nested rows, the detail dialog that opens when
 * the parent is tapped, and that an account added under Expenses through the add dialog and its
 * confirmation is posted to "school/ledger_account".
 */
package com.telvavan.infoviewsims.administration;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.administration.ChartOfAccountsFragment;

import org.junit.Test;

/** Chart of accounts: the account tree, an account's detail dialog, and an account added under it. */
public class ChartOfAccountsTest extends AdminTestBase {

    @Test
    public void accountTreeAndDetail() throws Exception {
        // The tree is seeded as one JSON record whose "Children" array holds Utilities.
        TestApp.post("chart_of_accounts", "{\"GL_Account_Name\":\"Expenses\",\"Revenue_Expense\":\"Expense\",\"Employee_Vendor\":null,"
                + "\"Balance_Sheet_Main_Category\":\"Expenses\",\"School_Bank_Account_Identifier\":null,\"School_Identifier\":1,"
                + "\"Children\":[{\"GL_Account_Name\":\"Utilities\",\"Revenue_Expense\":\"Expense\",\"Employee_Vendor\":\"Vendor\","
                + "\"Balance_Sheet_Main_Category\":null,\"School_Bank_Account_Identifier\":null,\"Children\":[]}]}");
        ChartOfAccountsFragment f = open(R.id.btnchartofaccounts);
        // This local is named main and hides the activity field, so the code below reaches the
        // activity through this.main.
        ViewGroup main = view(f, R.id.llaccounts);
        TestApp.waitUntil(() -> main.getChildCount() == 1);
        View expenses = main.getChildAt(0);
        assertEquals("Expenses", ((TextView) expenses.findViewById(R.id.tvaccountname)).getText().toString());
        ViewGroup children = expenses.findViewById(R.id.llchildaccounts);
        // A child account is drawn inside its parent's nested container, not as a second top-level
        // row.
        assertEquals("Utilities", ((TextView) children.getChildAt(0).findViewById(R.id.tvaccountname)).getText().toString());
        expenses.performClick();
        TestApp.waitUntil(() -> this.main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        Dialog d = ((DialogFragment) this.main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        ViewGroup items = d.findViewById(R.id.llitemsrevenue);
        StringBuilder all = new StringBuilder();
        // Each detail value is joined with a trailing '|', so the check matches whole values:
        // "Expense|" is not found inside "Expenses|".
        for (int i = 0; i < items.getChildCount(); i++) {
            all.append(((TextView) items.getChildAt(i).findViewById(R.id.tvinfo)).getText()).append('|');
        }
        // "Expenses" is the main category and "Expense" the revenue/expense type; the joined text
        // is shown if the check fails.
        assertTrue(all.toString(), all.toString().contains("Expenses|") && all.toString().contains("Expense|"));

        // An account added under Expenses is stored as an expense account.
        expenses.findViewById(R.id.imgaddaccounts).performClick();
        View add = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.llaccounts);
        type(add, R.id.etnewledger, "Stationery");
        type(add, R.id.etledgerdescription, "Chalk and paper");
        // pick fires the drop-down's item listener, as a tap on the first entry would, even if the
        // list lacks the text.
        pick(add, R.id.spempvendor, "Vendor");
        pick(add, R.id.spbankaccount, "Riverside Operating Account");
        add.getRootView().findViewById(R.id.btnSubmit).performClick();
        // The submit asks for confirmation first; nothing is posted until TestApp.confirm answers
        // it.
        TestApp.confirm();
        TestApp.waitUntil(() -> records("school/ledger_account").size() == 1);
        assertEquals("Stationery", TestApp.last("school/ledger_account").get("GL_Account_Name").getAsString());
        assertEquals("Expense", TestApp.last("school/ledger_account").get("Revenue_Expense").getAsString());
    }
}
