/*
 * Checks that the payment history of a partly paid bill lists each payment, counts them and totals
 * them once a currency is chosen. payment builds one history row, and the test stores two of them,
 * 300 and 200, for a bill of 1500. It then walks hub › Pay bill › Kwame › bill details › payment
 * history and reads the count and total labels.
 */
package com.telvavan.infoviewsims.financial.billing;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.financial.PayBillUIFragment;
import com.telvavan.infoviewsims.fragment.financial.PaymentHistoryForPaidUserFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The payments made on one bill (Pay bill › a partly paid bill › details › Payment history). */
@RunWith(RobolectricTestRunner.class)
public class BillPaymentHistoryTest {

    @Rule
    public final TestRule standIn = TestApp.standIn();

    /**
     * Builds the JSON text of one payment of bill gl; amount goes in as a quoted string for both
     * Amount and Original_Amount, and every other field is fixed (GHS, currency 1, Bill_Amount
     * 1000 of 1500).
     */
    private static String payment(String gl, String amount) {
        return "{\"General_Ledger_Identifier\": " + gl + ", \"Name\": \"Kwame Boateng\", \"Amount\": \"" + amount + "\","
                + " \"Original_Amount\": \"" + amount + "\", \"Created_Datetime\": \"2026-09-10T10:00:00.000Z\", \"Due_Date\": \"2026-12-31\","
                + " \"Bill_Status\": \"Partially Paid\", \"Transaction_Type\": \"Student Bill Payment\", \"Transaction_Description\": \"Fees\","
                + " \"Payer_Payee\": \"Efua Boateng\", \"Student_Identifier\": 1, \"Currency_Identifier\": 1, \"Currency_Short_Symbol\": \"GHS\","
                + " \"Classroom_Name\": \"Basic 4\", \"Bill_Payment_Receipt_S3_URL\": \"\", \"Created_By\": \"Ama Mensah\","
                + " \"Cheque_Number\": \"\", \"Bill_Amount\": \"1000\", \"Bill_Original_Amount\": \"1500\"}";
    }

    @Test
    public void billsPaymentsAreListedAndTotalled() {
        String gl = Bills.bill(1, "Term 1 fees", "Tuition:1500.00");
        // Gives the bill's path a Partially Paid status and an Amount of 1000, matching the
        // Bill_Amount in the payment rows.
        TestApp.post("transaction/" + gl, "{\"Bill_Status\": \"Partially Paid\", \"Amount\": \"1000\"}");
        // Both payments are posted as one JSON array body.
        TestApp.post("transaction/payment_history", "[" + payment(gl, "300") + "," + payment(gl, "200") + "]");
        MainActivity main = Fin.hub();
        View pay = Fin.open(main, R.id.btnpaybill, PayBillUIFragment.class).requireView();
        TestApp.findStudent(main, TestApp.screen(main).requireView(), "Kwame");
        LinearLayout bills = pay.findViewById(R.id.layoutforitems);
        // Only one bill was stored, so exactly one row is expected.
        TestApp.waitUntil(() -> bills.getChildCount() == 1);
        bills.getChildAt(0).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("bill details") != null);
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("bill details")).requireView()
                .findViewById(R.id.tvviewpaymenthistory).performClick();
        TestApp.waitUntil(() -> TestApp.screen(main) instanceof PaymentHistoryForPaidUserFragment && TestApp.screen(main).getView() != null);
        View history = TestApp.screen(main).requireView();
        LinearLayout rows = history.findViewById(R.id.linearlayout);
        // One row per posted payment.
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        // The count label is the total_trans string followed by ": 2".
        assertEquals(main.getString(R.string.total_trans) + ": 2", TestApp.text(history, R.id.tvpaymentcount));
        // the total shows once a currency is chosen: the payments in it, summed
        Fin.choose(history, R.id.spcurrency, "GHS");
        // The total label is checked only after the currency choice; Fin.choose runs the spinner's
        // listener, which shows it.
        assertEquals(View.VISIBLE, history.findViewById(R.id.tvtotalpayment).getVisibility());
        // 300 + 200 gives 500, shown with two decimals.
        assertEquals(main.getString(R.string.total_amount) + ": 500.00", TestApp.text(history, R.id.tvtotalpayment));
    }
}
