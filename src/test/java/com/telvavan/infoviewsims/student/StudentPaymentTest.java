/*
 * Tests on-demand payments opened from Kwame's student dashboard. payment fills the shared fields,
 * waits for the Cash Office account, and returns the screen before any amount is entered. Each
 * test then enters amounts in the mode chosen by rb1 or rb2 and checks the single record stored
 * under transaction/double, or checks that nothing was stored.
 */
package com.telvavan.infoviewsims.student;

import static org.junit.Assert.assertEquals;

import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;

import org.junit.Test;

/** On-demand payment from the student dashboard (cash into the cash account). */
public class StudentPaymentTest extends StudentTestBase {

    private Fragment payment() {
        Fragment f = fromDashboard("Kwame", R.id.btnondemandpayment);
        AutoCompleteTextView bank = view(f, R.id.spbankaccount);
        // The bank account loads asynchronously, and the rest of the form is filled only after it
        // shows Cash Office.
        TestApp.waitUntil(() -> bank.getText().toString().equals("Cash Office"));
        // rb1 is the mode whose rows are in layoutforitems; the inventory test switches to rb2
        // afterwards.
        view(f, R.id.rb1).performClick();
        ((AutoCompleteTextView) view(f, R.id.spschoolterm)).setText("Term 1");
        ((EditText) view(f, R.id.etpayername)).setText("Efua Boateng");
        ((AutoCompleteTextView) view(f, R.id.spmodeofpayment)).setText("Cash");
        ((EditText) view(f, R.id.etdesc)).setText("Uniform");
        ((EditText) view(f, R.id.etduedate)).setText("10/12/2026");
        return f;
    }

    @Test
    public void cashPaymentIsRecordedAsABillAndPayment() {
        Fragment f = payment();
        LinearLayout items = view(f, R.id.layoutforitems);
        ((EditText) items.getChildAt(0).findViewById(R.id.etamount)).setText("120");
        view(f, R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("transaction/double").size() == 1);
        JsonObject t = TestApp.server.records("transaction/double").get(0).getAsJsonObject();
        assertEquals(1, t.get("Student_Identifier").getAsInt());
        assertEquals(120.0, t.get("Amount").getAsDouble(), 0.001);
        assertEquals("Cash", t.get("Payment_Mode").getAsString());
        assertEquals(1, t.getAsJsonArray("Bill_Items").size());
    }

    /** Inventory mode: the payment is the items' quantity × unit price. */
    @Test
    public void inventoryPaymentIsForTheItemsTotal() {
        // An inventory item selling at 12.5 with four in stock, which the inventory list shows as
        // its one row.
        TestApp.post("inventory_item", "{\"Inventory_Item_Identifier\":31,\"Item_Name\":\"Sweater\",\"Purchase_Unit_Price\":\"30\","
                + "\"Selling_Unit_Price\":\"12.5\",\"Item_Description\":\"Blue\",\"Item_Quantity\":\"4\","
                + "\"Inventory_Category_Identifier\":7,\"Created_By\":\"Ama\",\"Updated_By\":\"Ama\",\"SKU\":\"SW-1\","
                + "\"Created_Datetime\":\"2026-01-05 10:00:00\",\"Updated_Datetime\":\"2026-01-05 10:00:00\","
                + "\"Branch_Identifier\":1,\"School_Identifier\":1}");
        Fragment f = payment();
        view(f, R.id.rb2).performClick();
        LinearLayout items = view(f, R.id.llinventory);
        TestApp.waitUntil(() -> items.getChildCount() == 1);
        ((EditText) items.getChildAt(0).findViewById(R.id.etquantity)).setText("2");
        ((EditText) items.getChildAt(0).findViewById(R.id.etamount)).setText("12.5");
        view(f, R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("transaction/double").size() == 1);
        JsonObject t = TestApp.server.records("transaction/double").get(0).getAsJsonObject();
        assertEquals(25.0, t.get("Amount").getAsDouble(), 0.001);
        assertEquals(1, t.getAsJsonArray("Bill_Items").size());
    }

    @Test
    public void paymentNeedsAPayerAndAnAmount() {
        Fragment f = payment();
        ((EditText) view(f, R.id.etpayername)).setText("");
        view(f, R.id.btnsubmit).performClick();
        assertEquals(str(R.string.no_payername), TestApp.toast());
        ((EditText) view(f, R.id.etpayername)).setText("Efua Boateng");
        view(f, R.id.btnsubmit).performClick();
        assertEquals(str(R.string.bill_less_zero), TestApp.toast());
        // Neither refused submit stores a transaction.
        assertEquals(0, TestApp.server.records("transaction/double").size());
    }
}
