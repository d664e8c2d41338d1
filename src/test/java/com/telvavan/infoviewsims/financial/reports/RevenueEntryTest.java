package com.telvavan.infoviewsims.financial.reports;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.financial.PayRevenueFragment;
import com.telvavan.infoviewsims.fragment.financial.RecordRevenueFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** FIN-24, FIN-25: recording non-fee revenue and receiving payment for it. */
public class RevenueEntryTest extends FinanceTestBase {

    private void pick(int id, String value) {
        AutoCompleteTextView v = view(id);
        v.setText(value);
        v.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    /** FIN-24: an organisation's revenue bill (not paid now) is posted with its line item. */
    @Test
    public void recordRevenueBillPostsItems() throws Exception {
        TestApp.post("organization", rec("Organization_Name", "PTA", "Organization_Identifier", 42, "School_Identifier", 1));
        fromHub(R.id.btnrecordrevenue, RecordRevenueFragment.class);
        pick(R.id.spntransactiontype, "Tuition Fees");
        pick(R.id.sporganisation, "PTA");
        pick(R.id.spcurrency, "GHS");
        ((EditText) view(R.id.edtpayer)).setText("PTA treasurer");
        ((EditText) view(R.id.etrevenuedate)).setText("01/10/2026");
        ((EditText) view(R.id.etduedate)).setText("30/09/2026");
        press(R.id.submit);
        assertEquals("Please " + main.getString(R.string.add_item), TestApp.toast());
        press(R.id.btnadditem);
        LinearLayout items = view(R.id.layoutforitems);
        ((Spinner) items.getChildAt(0).findViewById(R.id.spitem)).setSelection(2);
        idle();
        ((EditText) items.getChildAt(0).findViewById(R.id.etamount)).setText("1200");
        press(R.id.submit);
        assertEquals("Revenue Due Date Cannot Be Before The Revenue Date", TestApp.toast());
        ((EditText) view(R.id.etduedate)).setText("31/10/2026");
        press(R.id.submit);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("revenue_bill").size() == 1);
        JsonObject bill = TestApp.server.records("revenue_bill").get(0).getAsJsonObject();
        JsonObject item = bill.getAsJsonObject("GL_Item");
        assertEquals(1200.0, item.get("Amount").getAsDouble(), 0.001);
        assertEquals("Unpaid", item.get("Bill_Status").getAsString());
        assertEquals("2026-10-31", item.get("Due_Date").getAsString());
        assertEquals("42", item.get("Organization_Identifier").getAsString());
        assertEquals(1, bill.getAsJsonArray("GL_Line_Item").size());
    }

    /** FIN-25: an open revenue bill is chosen and a part payment posted against it. */
    @Test
    public void receiveRevenuePaysChosenBill() throws Exception {
        TestApp.post("school_revenue", arr(RevenueReportsTest.orgBill(41, "Church Choir", "Unpaid", 300, 300),
                RevenueReportsTest.orgBill(42, "PTA", "Paid", 500, 0)));
        fromHub(R.id.btnpayrevenue, PayRevenueFragment.class);
        ((EditText) view(R.id.etstart_date)).setText("01/09/2026");
        ((EditText) view(R.id.etend_date)).setText("31/12/2026");
        press(R.id.btnsubmit);
        idle();
        LinearLayout bills = view(R.id.layoutforitems);
        assertEquals(1, bills.getChildCount());
        press(R.id.btnpay);
        assertEquals(main.getString(R.string.select_bill), TestApp.toast());
        bills.getChildAt(0).findViewById(R.id.btnselect).performClick();
        assertEquals("300.0", text(R.id.etamount));
        ((EditText) view(R.id.etamount)).setText("120");
        pick(R.id.spmodeofpayment, "Cash");
        ((EditText) view(R.id.etpayee)).setText("Choir leader");
        ((EditText) view(R.id.etcomment)).setText("First instalment");
        ((EditText) view(R.id.etdateofpayment)).setText("05/10/2026");
        press(R.id.btnpay);
        TestApp.waitUntil(() -> TestApp.server.records("revenue").size() == 1);
        JsonObject pay = TestApp.server.records("revenue").get(0).getAsJsonObject().getAsJsonObject("Payment_Details");
        assertEquals(120.0, pay.get("Amount").getAsDouble(), 0.001);
        assertEquals("2", pay.get("School_Bank_Account_Identifier").getAsString());
        assertEquals("41", pay.get("Organization_Identifier").getAsString());
    }
}
