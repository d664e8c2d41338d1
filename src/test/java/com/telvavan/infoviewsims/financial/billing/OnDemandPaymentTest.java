package com.telvavan.infoviewsims.financial.billing;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.financial.OnDemandPaymentFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FIN-13: take an on-demand payment for one student (hub › On-demand payment). */
@RunWith(RobolectricTestRunner.class)
public class OnDemandPaymentTest {

    private MainActivity main;
    private View view;

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        main = Fin.hub();
        view = Fin.open(main, R.id.btnondemandpayment, OnDemandPaymentFragment.class).requireView();
        TestApp.waitUntil(() -> Fin.text(view, R.id.sprevenueaccounttype).length() > 0);
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    @Test
    public void cashPaymentForAnItemIsRecorded() {
        Fin.findStudent(main, "Abena");
        Fin.pick(view, R.id.spmodeofpayment, R.id.imgmodeofpayment, "Cash");
        Fin.type(view, R.id.etpayername, "Efua Boateng");
        Fin.type(view, R.id.etdesc, "Uniform and feeding");
        Fin.type(view, R.id.etduedate, "30/09/2026");
        LinearLayout items = view.findViewById(R.id.layoutforitems);
        if (items.getChildCount() == 0) view.findViewById(R.id.btnadditem).performClick();
        TestApp.waitUntil(() -> items.getChildCount() == 1);
        Fin.pick(items.getChildAt(0), R.id.spitem, R.id.imgitem, "Feeding");
        Fin.type(items.getChildAt(0), R.id.etamount, "450");
        JsonObject pay = Fin.submit(view, R.id.btnsubmit, "transaction/double");
        assertEquals(2, pay.get("Student_Identifier").getAsInt());
        assertEquals(450.0, pay.get("Amount").getAsDouble(), 0.001);
    }

    @Test
    public void refusesWithoutStudentOrPayer() {
        assertEquals(main.getString(R.string.selectstudent), Fin.clickForToast(view, R.id.btnsubmit));
        Fin.findStudent(main, "Abena");
        assertEquals(main.getString(R.string.no_payername), Fin.clickForToast(view, R.id.btnsubmit));
        assertEquals(0, TestApp.server.records("transaction/double").size());
    }
}
