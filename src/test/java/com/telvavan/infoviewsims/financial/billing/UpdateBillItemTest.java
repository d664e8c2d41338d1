/*
 * Posts a bill with two items and a line item report for its Feeding item. It then walks from
 * Financial reports through the bill item invoice bill report to the update screen. The tests
 * check that a changed amount is stored on that line item, and that submitting with no item
 * selected, or with less than the amount already paid, is refused. setUp leaves the update screen
 * showing exactly one row, and item holds the line item id that the report record, the update and
 * the record lookups must share.
 */
package com.telvavan.infoviewsims.financial.billing;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.LinearLayout;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.financial.BillItemInvoiceBillReportFragment;
import com.telvavan.infoviewsims.fragment.financial.FinancialReportsFragment;
import com.telvavan.infoviewsims.fragment.financial.UpdateBillItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Update a bill item: Financial reports › Bill item invoice bill report › Submit › Update › UpdateBillItem. */
@RunWith(RobolectricTestRunner.class)
public class UpdateBillItemTest {

    private MainActivity main;
    private View view;
    /**
     * Line item id derived from the bill's ledger id, used to read the stored record back.
     */
    private String item;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        String gl = Bills.bill(2, "Term 1 fees", "Tuition:1500.00", "Feeding:450.00");
        // Multiplies the ledger id by ten and adds one, so a ledger id of 41 gives 411. The report
        // record below and every lookup use this same value.
        item = String.valueOf(Integer.parseInt(gl) * 10 + 1);
        // The item is 450.00 with 200.00 paid and 250.00 left; the paid amount is the lower limit
        // the refusal test runs into.
        TestApp.post("transaction/general_ledger_line_item_report", "{\"School_Identifier\": 1, \"Items\": [{\"GL_Item_Identifier\": " + item
                + ", \"General_Ledger_Identifier\": " + gl + ", \"GL_Item_Name\": \"Feeding\", \"GL_Item_Amount\": \"450.00\","
                + " \"Payer_Payee\": \"Legal Guardian\", \"GL_Item_Description\": \"\", \"School_Invoice_Item_Identifier\": 3,"
                + " \"Bill_Line_Item_Status\": \"Partially Paid\", \"GL_Item_Amount_Balance\": \"250.00\", \"Frist_Name\": \"Abena\","
                + " \"Middle_Name\": \"\", \"Last_Name\": \"Boateng\", \"Currency_Short_Symbol\": \"GHS\", \"Amount_Paid\": \"200.00\","
                + " \"Payment_Date\": \"2026-09-05T00:00:00.000Z\", \"Created_Date\": \"2026-09-01T00:00:00.000Z\", \"Created_By\": \"Ama Mensah\","
                + " \"Currency_Identifier\": 1, \"Student_Identifier\": 2, \"Classroom_Identifier\": 1, \"Classroom_Name\": \"Basic 4\"}]}");
        main = Fin.hub();
        Fin.open(main, R.id.btnfinancialreports, FinancialReportsFragment.class);
        View report = Fin.open(main, R.id.btnbilliteminvoicebillreport, BillItemInvoiceBillReportFragment.class).requireView();
        // The report must list its one line before Update is pressed, so that the update screen
        // receives that line.
        report.findViewById(R.id.btnsubmit).performClick();
        LinearLayout lines = report.findViewById(R.id.linearlayout);
        TestApp.waitUntil(() -> lines.getChildCount() == 1);
        view = Fin.open(main, R.id.btnupdate, UpdateBillItem.class).requireView();
        LinearLayout rows = view.findViewById(R.id.layoutforitems);
        assertEquals(1, rows.getChildCount());
    }

    private View row() {
        return ((LinearLayout) view.findViewById(R.id.layoutforitems)).getChildAt(0);
    }

    @Test
    public void newAmountIsSavedOnTheLineItem() {
        // Ticking the checkbox selects the row for update; without it, submit refuses with the
        // select message.
        row().findViewById(R.id.chkbox).performClick();
        TestApp.type(row(), R.id.etamount, "500");
        // Fin.submitUpdate is given the endpoint, key and id of the record the submit should
        // change, before the stored values are read back.
        Fin.submitUpdate(view, R.id.btnsubmit, "transaction/general_ledger_line_items", "GL_Item_Identifier", item);
        assertEquals(500.0, TestApp.record("transaction/general_ledger_line_items", "GL_Item_Identifier", item)
                .get("GL_Item_Amount").getAsDouble(), 0.001);
        assertEquals("Ama Mensah", TestApp.record("transaction/general_ledger_line_items", "GL_Item_Identifier", item)
                .get("Updated_By").getAsString());
    }

    @Test
    public void refusesNoItemOrLessThanPaid() {
        assertEquals("Select " + main.getString(R.string.update_bill_item), Fin.clickForToast(view, R.id.btnsubmit));
        row().findViewById(R.id.chkbox).performClick();
        // 150 is below the 200.00 already paid, so the message names the item and that paid
        // amount.
        TestApp.type(row(), R.id.etamount, "150");
        assertEquals("Feeding: the amount cannot be less than the 200.00 already paid", Fin.clickForToast(view, R.id.btnsubmit));
        // The stored amount is still the seeded 450.00 text, which shows the refused submit wrote
        // nothing.
        assertEquals("450.00", TestApp.record("transaction/general_ledger_line_items", "GL_Item_Identifier", item)
                .get("GL_Item_Amount").getAsString());
    }
}
