package com.telvavan.infoviewsims.financial.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.financial.PayRevenueFragment;
import com.telvavan.infoviewsims.fragment.financial.RecordRevenueFragment;
import com.telvavan.infoviewsims.fragment.financial.SchoolRevenueReportFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Recording non-fee revenue, receiving payment for it, and where each shows. */
public class RevenueEntryTest extends FinanceTestBase {

    private void pick(int id, String value) {
        AutoCompleteTextView v = view(id);
        v.setText(value);
        v.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    /** The revenue form up to the pay-now question, answered No: the PTA's unpaid bill of its items (name, amount, ...) stored. */
    private JsonObject recordBill(boolean checkInput, String... lines) throws Exception {
        TestApp.post("organization", rec("Organization_Name", "PTA", "Organization_Identifier", 42, "School_Identifier", 1));
        fromHub(R.id.btnrecordrevenue, RecordRevenueFragment.class);
        pick(R.id.spntransactiontype, "Tuition Fees");
        pick(R.id.sporganisation, "PTA");
        pick(R.id.spcurrency, "GHS");
        ((EditText) view(R.id.edtpayer)).setText("PTA treasurer");
        ((EditText) view(R.id.etrevenuedate)).setText("01/10/2026");
        ((EditText) view(R.id.etduedate)).setText(checkInput ? "30/09/2026" : "31/10/2026");
        if (checkInput) {
            press(R.id.submit);
            assertEquals("Please " + main.getString(R.string.add_item), TestApp.toast());
        }
        LinearLayout items = view(R.id.layoutforitems);
        for (int i = 0; i < lines.length; i += 2) {
            press(R.id.btnadditem);
            Spinner item = items.getChildAt(i / 2).findViewById(R.id.spitem);
            for (int k = 0; k < item.getCount(); k++) {
                if (lines[i].equals(item.getItemAtPosition(k))) item.setSelection(k);
            }
            idle();
            ((EditText) items.getChildAt(i / 2).findViewById(R.id.etamount)).setText(lines[i + 1]);
        }
        if (checkInput) {
            press(R.id.submit);
            assertEquals("Revenue Due Date Cannot Be Before The Revenue Date", TestApp.toast());
            ((EditText) view(R.id.etduedate)).setText("31/10/2026");
        }
        press(R.id.submit);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("revenue_bill").size() == 1);
        return TestApp.server.records("revenue_bill").get(0).getAsJsonObject();
    }

    /** Pay revenue for the term: the unpaid bills listed. */
    private LinearLayout unpaidBills() {
        fromHub(R.id.btnpayrevenue, PayRevenueFragment.class);
        ((EditText) view(R.id.etstart_date)).setText("01/09/2026");
        ((EditText) view(R.id.etend_date)).setText("31/12/2026");
        press(R.id.btnsubmit);
        idle();
        return view(R.id.layoutforitems);
    }

    /** The first unpaid bill chosen (its amount offered) and amount of it paid in cash, into the operating account. */
    private void payFirstBill(LinearLayout bills, String offered, String amount) {
        bills.getChildAt(0).findViewById(R.id.btnselect).performClick();
        assertEquals(offered, text(R.id.etamount));
        ((EditText) view(R.id.etamount)).setText(amount);
        pick(R.id.spmodeofpayment, "Cash");
        pick(R.id.spaccount, "Riverside Operating Account");
        ((EditText) view(R.id.etpayee)).setText("PTA treasurer");
        ((EditText) view(R.id.etcomment)).setText("Term 1");
        ((EditText) view(R.id.etdateofpayment)).setText("05/10/2026");
        int paid = TestApp.server.records("transaction/revenue").size();
        press(R.id.btnpay);
        TestApp.waitUntil(() -> TestApp.server.records("transaction/revenue").size() > paid);
        idle();
    }

    /** School revenue report for the term: its rows "item amount status". */
    private String revenueReport() {
        report(R.id.btnschoolrevenuereport, SchoolRevenueReportFragment.class);
        ((EditText) view(R.id.etstartdate)).setText("01/09/2026");
        ((EditText) view(R.id.etenddate)).setText("31/12/2026");
        press(R.id.submit);
        idle();
        LinearLayout rows = view(R.id.linearlayout);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View r = rows.getChildAt(i);
            shown.append(TestApp.text(r, R.id.tvtranstype)).append(' ').append(TestApp.text(r, R.id.tvamount)).append(' ')
                    .append(TestApp.text(r, R.id.tvstatus)).append('|');
        }
        return shown.toString();
    }

    /** An organisation's revenue bill (not paid now) is posted with its line item and listed unpaid. */
    @Test
    public void recordRevenueBillPostsItems() throws Exception {
        JsonObject bill = recordBill(true, "Feeding", "1200").getAsJsonObject("GL_Item");
        assertEquals(1200.0, bill.get("Amount").getAsDouble(), 0.001);
        assertEquals("2026-10-31", bill.get("Due_Date").getAsString());
        LinearLayout bills = unpaidBills();
        assertEquals(1, bills.getChildCount());
        assertEquals("PTA", TestApp.text(bills.getChildAt(0), R.id.tvduedate));
        assertTrue(TestApp.text(bills.getChildAt(0), R.id.tvamount).startsWith("GHS 1200"));
    }

    /** The recorded bill chosen and paid in full leaves the unpaid list; its item is in the revenue report. */
    @Test
    public void receiveRevenuePaysChosenBill() throws Exception {
        recordBill(false, "Feeding", "1200");
        LinearLayout bills = unpaidBills();
        press(R.id.btnpay);
        assertEquals(main.getString(R.string.select_bill), TestApp.toast());
        payFirstBill(bills, "1200.0", "1200");
        assertEquals("Paid", TestApp.server.records("revenue_bill").get(0).getAsJsonObject().get("Bill_Status").getAsString());
        assertEquals("0012345678", TestApp.last("transaction/revenue").get("Bank_Account_Number").getAsString());
        assertEquals(0, bills.getChildCount());
        assertEquals("Feeding GHS 1200.0 Paid|", revenueReport());
    }

    /** A bill of two items paid in two parts: each part pays what each line still owes, item by item. */
    @Test
    public void billPaidInPartsIsReportedPerItem() throws Exception {
        recordBill(false, "Feeding", "640", "Tuition", "210");
        payFirstBill(unpaidBills(), "850.0", "300");
        LinearLayout bills = unpaidBills();
        payFirstBill(bills, "550.0", "550");
        assertEquals(0, bills.getChildCount());
        assertEquals("Feeding GHS 300.0 Partially Paid|Feeding GHS 340.0 Paid|Tuition GHS 210.0 Paid|", revenueReport());
        // the per-item view: each item's total
        LinearLayout items = view(R.id.llviewoftype);
        java.util.Set<String> totals = new java.util.HashSet<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            totals.add(TestApp.text(items.getChildAt(i), R.id.tvitemname) + " " + TestApp.text(items.getChildAt(i), R.id.tvitemamount));
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("Feeding 640.00", "Tuition 210.00")), totals);
    }

    /** Rules: after one bill is recorded, a next bill with no items is refused and not posted. */
    @Test
    public void nextRevenueBillNeedsItems() throws Exception {
        recordBill(false, "Feeding", "1200");
        idle();
        pick(R.id.spntransactiontype, "Tuition Fees");
        pick(R.id.sporganisation, "PTA");
        pick(R.id.spcurrency, "GHS");
        ((EditText) view(R.id.edtpayer)).setText("PTA treasurer");
        ((EditText) view(R.id.etrevenuedate)).setText("01/11/2026");
        ((EditText) view(R.id.etduedate)).setText("30/11/2026");
        press(R.id.submit);
        assertEquals("Please " + main.getString(R.string.add_item), TestApp.toast());
        idle();
        assertEquals(1, TestApp.server.records("revenue_bill").size());
    }

    /** A bill chosen, then the search run again and the bill chosen afresh: it is offered and paid once. */
    @Test
    public void searchingAgainForgetsEarlierChoice() throws Exception {
        recordBill(false, "Feeding", "1200");
        LinearLayout bills = unpaidBills();
        bills.getChildAt(0).findViewById(R.id.btnselect).performClick();
        press(R.id.btnsubmit);
        idle();
        payFirstBill(bills, "1200.0", "1200");
        assertEquals(1, TestApp.server.records("transaction/revenue").size());
    }
}
