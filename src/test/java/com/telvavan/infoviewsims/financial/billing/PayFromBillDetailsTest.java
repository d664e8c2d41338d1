/*
 * Reaches PayBillViaUIFragment from the invoice bill report and checks a cheque payment against
 * the bill. setUp seeds an 800 Tuition bill for student 3 and calls Bills.report. It opens
 * financial reports, then the invoice bill report, submits its filter and opens the one bill's
 * details dialog. It presses that dialog's pay button and waits until the payment screen shows its
 * single bill row, so the test only fills the form.
 */
package com.telvavan.infoviewsims.financial.billing;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.financial.FinancialReportsFragment;
import com.telvavan.infoviewsims.fragment.financial.InvoiceBillReportFragment;
import com.telvavan.infoviewsims.fragment.financial.PayBillViaUIFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A bill's "Pay": Invoice bill report › a bill › details › Pay › PayBillViaUIFragment. */
@RunWith(RobolectricTestRunner.class)
public class PayFromBillDetailsTest {

    private MainActivity main;
    private View view;
    private String gl;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        gl = Bills.bill(3, "Term 1 fees", "Tuition:800.00");
        Bills.report();
        main = Fin.hub();
        Fin.open(main, R.id.btnfinancialreports, FinancialReportsFragment.class);
        View report = Fin.open(main, R.id.btninvoicebillreport, InvoiceBillReportFragment.class).requireView();
        // The submit button sits inside the included filter layout, so it is found through
        // R.id.include.
        report.findViewById(R.id.include).findViewById(R.id.btnsubmit).performClick();
        LinearLayout bills = report.findViewById(R.id.linearlayout);
        TestApp.waitUntil(() -> bills.getChildCount() == 1);
        bills.getChildAt(0).performClick();
        // The details dialog is found by its "bill details" tag; both the fragment and its view
        // must exist before requireView is called.
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("bill details") != null
                && main.getSupportFragmentManager().findFragmentByTag("bill details").getView() != null);
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("bill details")).requireView()
                .findViewById(R.id.btnpaybill).performClick();
        TestApp.waitUntil(() -> TestApp.screen(main) instanceof PayBillViaUIFragment && TestApp.screen(main).getView() != null);
        view = TestApp.screen(main).requireView();
        LinearLayout rows = view.findViewById(R.id.layoutforitems);
        // One row, for the single bill being paid.
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
    }

    @Test
    public void chequePaymentIsRecordedAgainstTheBill() {
        // The bill's full 800 is typed into its only row.
        TestApp.type(((LinearLayout) view.findViewById(R.id.layoutforitems)).getChildAt(0), R.id.etamount, "800");
        TestApp.pick(view, R.id.spnmodeofpayment, R.id.imgmodeofpayment, "Cheque");
        // With Cheque picked and no number typed, Submit is refused for the cheque number and
        // nothing is sent.
        assertEquals("Enter " + main.getString(R.string.cheque_number), Fin.clickForToast(view, R.id.btnsubmit));
        TestApp.type(view, R.id.etcheque, "000451");
        TestApp.type(view, R.id.etpaidby, "Efua Boateng");
        TestApp.type(view, R.id.etcomment, "Full payment");
        TestApp.type(view, R.id.etdateofpayment, "01/09/2026");
        JsonObject pay = Fin.submit(view, R.id.btnsubmit, "transaction/general_payment");
        assertEquals(800.0, pay.get("Amount").getAsDouble(), 0.001);
        assertEquals("000451", pay.get("Cheque_Number").getAsString());
        // Student 3 and gl both come from the bill seeded in setUp, so the payment is tied to that
        // student and that bill.
        assertEquals(3, pay.get("Student_Identifier").getAsInt());
        assertEquals(gl, pay.getAsJsonArray("GL_Related_Transactions").get(0).getAsJsonObject()
                .get("Related_Transaction_To").getAsString());
    }
}
