package com.telvavan.infoviewsims.financial.billing;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.financial.LineItemOnDemandPayment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FIN-15: bill a classroom's students on demand, item by item (hub › Line item on demand). */
@RunWith(RobolectricTestRunner.class)
public class LineItemOnDemandTest {

    private MainActivity main;
    private View view;

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        main = Fin.hub();
        view = Fin.open(main, R.id.btnlineitemondemand, LineItemOnDemandPayment.class).requireView();
        TestApp.waitUntil(() -> Fin.text(view, R.id.sprevenueaccounttype).length() > 0);
        Fin.pick(view, R.id.spclassroom, R.id.imgclassroom, "Basic 4");
        LinearLayout students = view.findViewById(R.id.layoutforitems);
        TestApp.waitUntil(() -> students.getChildCount() == 2);
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    private View student(int i) {
        return ((LinearLayout) view.findViewById(R.id.layoutforitems)).getChildAt(i);
    }

    @Test
    public void billsEachTickedStudentWithTheirAmount() {
        Fin.pick(view, R.id.spschoolinvoice, R.id.imgschoolinvoice, "Feeding");
        Fin.pick(view, R.id.spcurrency, R.id.imgcurrency, "GHS");
        Fin.pick(view, R.id.spmodeofpayment, R.id.imgmodeofpayment, "Cash");
        Fin.type(view, R.id.etpayername, "Efua Boateng");
        Fin.type(view, R.id.etduedate, "30/09/2026");
        student(0).findViewById(R.id.chkbox).performClick();
        Fin.type(student(0), R.id.etamount, "120");
        JsonObject bill = Fin.submit(view, R.id.btnsubmit, "transaction/double");
        assertEquals(120.0, bill.get("Amount").getAsDouble(), 0.001);
        assertEquals(1, bill.get("School_Term_Identifier").getAsInt());
        assertEquals("Feeding", bill.getAsJsonArray("Bill_Items").get(0).getAsJsonObject().get("GL_Item_Name").getAsString());
        assertEquals(1, TestApp.server.records("transaction/double").size());
    }

    @Test
    public void refusesWithoutPayerModeOrAmount() {
        assertEquals(main.getString(R.string.no_payername), Fin.clickForToast(view, R.id.btnsubmit));
        Fin.type(view, R.id.etpayername, "Efua Boateng");
        assertEquals(main.getString(R.string.select_modeofpayment), Fin.clickForToast(view, R.id.btnsubmit));
        Fin.pick(view, R.id.spmodeofpayment, R.id.imgmodeofpayment, "Cash");
        Fin.pick(view, R.id.spcurrency, R.id.imgcurrency, "GHS");
        Fin.type(view, R.id.etduedate, "30/09/2026");
        Fin.pick(view, R.id.spschoolinvoice, R.id.imgschoolinvoice, "Feeding");
        assertEquals(main.getString(R.string.bill_less_zero), Fin.clickForToast(view, R.id.btnsubmit));
        assertEquals(0, TestApp.server.records("transaction/double").size());
    }
}
