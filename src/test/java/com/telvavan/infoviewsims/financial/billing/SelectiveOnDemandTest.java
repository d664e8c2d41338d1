package com.telvavan.infoviewsims.financial.billing;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.financial.SelectiveOnDemand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FIN-14: bill and collect on demand for chosen classrooms (hub › Selective on demand › classroom picker). */
@RunWith(RobolectricTestRunner.class)
public class SelectiveOnDemandTest {

    private MainActivity main;
    private View view;

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        main = Fin.hub();
        view = Fin.open(main, R.id.btnselectiveondemand, SelectiveOnDemand.class).requireView();
        TestApp.waitUntil(() -> Fin.text(view, R.id.sprevenueaccounttype).length() > 0);
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    private void fillPayment() {
        Fin.type(view, R.id.etpayername, "Efua Boateng");
        Fin.pick(view, R.id.spmodeofpayment, R.id.imgmodeofpayment, "Cash");
        Fin.pick(view, R.id.spcurrency, R.id.imgcurrency, "GHS");
        Fin.type(view, R.id.etduedate, "30/09/2026");
        Fin.type(view, R.id.etcomment, "Excursion");
        LinearLayout items = view.findViewById(R.id.layoutforitems);
        if (items.getChildCount() == 0) view.findViewById(R.id.btnadditem).performClick();
        Fin.pick(items.getChildAt(0), R.id.spitem, R.id.imgitem, "Feeding");
        Fin.type(items.getChildAt(0), R.id.etamount, "80");
    }

    @Test
    public void chargesTheChosenClassrooms() {
        view.findViewById(R.id.btnselectclassroomorstudent).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null
                && main.getSupportFragmentManager().findFragmentByTag("dialog").getView() != null);
        View picker = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).requireView();
        LinearLayout rows = picker.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        rows.getChildAt(0).findViewById(R.id.chkitem).performClick();
        picker.findViewById(R.id.btndone).performClick();
        TestApp.waitUntil(() -> true);
        fillPayment();
        JsonObject sent = Fin.submit(view, R.id.btnsubmit, "transaction/double");
        assertEquals("On Demand Payment", sent.get("Trasaction_Type").getAsString());
        assertEquals("School", sent.get("Transaction_Scope").getAsString());
        assertEquals("[1]", sent.get("Classroom_Identifier").toString());
        assertEquals(80.0, sent.get("Amount").getAsDouble(), 0.001);
    }

    @Test
    public void needsAClassroomAndAPayer() {
        assertEquals(main.getString(R.string.no_payername), Fin.clickForToast(view, R.id.btnsubmit));
        fillPayment();
        assertEquals(main.getResources().getStringArray(R.array.classroom)[0], Fin.clickForToast(view, R.id.btnsubmit));
        assertEquals(0, TestApp.server.records("transaction/double").size());
    }
}
