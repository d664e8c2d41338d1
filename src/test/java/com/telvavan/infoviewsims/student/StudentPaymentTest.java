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

/** STU-35 on-demand payment from the student dashboard (cash into the cash account). */
public class StudentPaymentTest extends StudentTestBase {

    private Fragment payment() {
        Fragment f = fromDashboard("Kwame", R.id.btnondemandpayment);
        AutoCompleteTextView bank = view(f, R.id.spbankaccount);
        TestApp.waitUntil(() -> bank.getText().toString().equals("Cash Office"));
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

    @Test
    public void paymentNeedsAPayerAndAnAmount() {
        Fragment f = payment();
        ((EditText) view(f, R.id.etpayername)).setText("");
        view(f, R.id.btnsubmit).performClick();
        assertEquals(str(R.string.no_payername), TestApp.toast());
        ((EditText) view(f, R.id.etpayername)).setText("Efua Boateng");
        view(f, R.id.btnsubmit).performClick();
        assertEquals(str(R.string.bill_less_zero), TestApp.toast());
        assertEquals(0, TestApp.server.records("transaction/double").size());
    }
}
