package com.telvavan.infoviewsims.financial.billing;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.financial.PayBillUIFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FIN-11: pay a student's bills (hub › Pay bill › find student › amounts per bill › mode › Submit). */
@RunWith(RobolectricTestRunner.class)
public class PayBillUITest {

    private MainActivity main;
    private View view;
    private String gl;

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        gl = Bills.bill(1, "Term 1 fees", "Tuition:1500.00");
        main = Fin.hub();
        view = Fin.open(main, R.id.btnpaybill, PayBillUIFragment.class).requireView();
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    private void chooseStudentAndPay(String amount) {
        Fin.findStudent(main, "Kwame");
        LinearLayout bills = view.findViewById(R.id.layoutforitems);
        TestApp.waitUntil(() -> bills.getChildCount() == 1);
        Fin.type(bills.getChildAt(0), R.id.etamount, amount);
    }

    @Test
    public void cashPaymentIsRecordedAgainstTheBill() {
        chooseStudentAndPay("500");
        assertTrue(Fin.text(view, R.id.tvpayinfo).endsWith("1,000.00"));
        Fin.pick(view, R.id.spnmodeofpayment, R.id.imgmodeofpayment, "Cash");
        Fin.type(view, R.id.etpaidby, "Efua Boateng");
        Fin.type(view, R.id.etcomment, "First instalment");
        Fin.type(view, R.id.etdateofpayment, "01/09/2026");
        view.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("transaction/general_payment").size() == 1);
        JsonObject pay = Fin.last("transaction/general_payment");
        assertEquals(500.0, pay.get("Amount").getAsDouble(), 0.001);
        assertEquals("Cash", pay.get("Payment_Mode").getAsString());
        assertEquals(gl, pay.getAsJsonArray("GL_Related_Transactions").get(0).getAsJsonObject()
                .get("Related_Transaction_To").getAsString());
    }

    @Test
    public void declinedMobileMoneyShowsErrorAndStoresNothing() {
        chooseStudentAndPay("200");
        Fin.pick(view, R.id.spnmodeofpayment, R.id.imgmodeofpayment, "MTN Mobile Money - ONLINE");
        Fin.type(view, R.id.edtpayerpayee, "Efua Boateng");
        Fin.type(view, R.id.edtmobilemoneynum, "0244000030");
        Fin.type(view, R.id.etcomment, "Fees");
        view.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> Fin.alert() != null);
        assertTrue(Fin.alert().startsWith("Payment declined"));
        assertEquals(0, TestApp.server.records("transaction/general_payment").size());
        assertEquals(0, TestApp.server.records("paid_services").size());
    }

    @Test
    public void refusesPaymentWithoutStudentModeOrComment() {
        assertEquals(main.getString(R.string.selectstudent), Fin.clickForToast(view, R.id.btnsubmit));
        chooseStudentAndPay("100");
        assertEquals(main.getString(R.string.select_modeofpayment), Fin.clickForToast(view, R.id.btnsubmit));
        Fin.pick(view, R.id.spnmodeofpayment, R.id.imgmodeofpayment, "Cash");
        Fin.type(view, R.id.etpaidby, "Efua Boateng");
        assertEquals("Enter " + main.getString(R.string.comments), Fin.clickForToast(view, R.id.btnsubmit));
        assertEquals(0, TestApp.server.records("transaction/general_payment").size());
    }
}
