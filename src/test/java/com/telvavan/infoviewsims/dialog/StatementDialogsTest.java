/*
 * Checks that a line added through the profit and loss "add item" dialog reaches the statement and
 * changes its totals. The test posts one revenue item and one expense item to the test server and
 * loads the statement for a date range. It confirms the dialog refuses an empty name, then adds a
 * deduction and reads the redrawn rows and totals.
 */
package com.telvavan.infoviewsims.dialog;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.financial.reports.FinanceTestBase;
import com.telvavan.infoviewsims.fragment.financial.ProfitAndLossFragment;

import org.junit.Test;

/** Dialogs that hand a line back to a financial statement. */
public class StatementDialogsTest extends FinanceTestBase {

    /** ProfitAndLossFragment "add item" → ProfitAndLossAddRow: a revenue deduction is listed as (100.00) and lowers revenue and net. */
    @Test
    public void addedRevenueDeductionLowersProfit() throws Exception {
        TestApp.post("transaction/PnL_statement", "{\"total_revenue\":2000,\"total_expense\":1500.5,\"School_Identifier\":1,"
                + "\"revenue_items\":[{\"item_name\":\"Tuition\",\"amount\":2000,\"School_Invoice_Item_Identifier\":1,"
                + "\"Inventory_Item_Identifier\":\"\"}],\"expense_items\":[{\"item_name\":\"Utilities\",\"amount\":1500.5,"
                + "\"GL_Account_Type_Identifier\":101}]}");
        statement(R.id.btnprofitlossstatement, ProfitAndLossFragment.class);
        ((EditText) view(R.id.etstart_date)).setText("01/09/2026");
        ((EditText) view(R.id.etend_date)).setText("31/12/2026");
        // Submitting the range fetches the posted statement, and idle() lets that load finish
        // before the add button is pressed.
        press(R.id.btnSubmit);
        idle();
        press(R.id.update_new_item);
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ProfitAndLossAddRow);
        View d = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).requireView();
        d.findViewById(R.id.btnsubmit).performClick();
        assertEquals("Enter the item name", TestApp.toast());
        ((EditText) d.findViewById(R.id.etitemname)).setText("Refunds");
        ((EditText) d.findViewById(R.id.etamount)).setText("100");
        ((Spinner) d.findViewById(R.id.spaction)).setSelection(1);
        d.findViewById(R.id.btnsubmit).performClick();
        idle();
        View line = ((LinearLayout) view(R.id.other_revenue_table_content)).getChildAt(0);
        assertEquals("Refunds", ((TextView) line.findViewById(R.id.tvotherrevenueitem)).getText().toString());
        assertEquals("(100.00)", ((TextView) line.findViewById(R.id.tvotherrevenueamount)).getText().toString());
        // Worked totals: revenue of 2000 less the 100 deduction gives 1,900.00, and net is 1900
        // minus expenses of 1500.5, which is 399.50.
        assertEquals("1,900.00", text(R.id.tvtotalrevenueamount));
        assertEquals("399.50", text(R.id.tvnetamount));
    }
}
