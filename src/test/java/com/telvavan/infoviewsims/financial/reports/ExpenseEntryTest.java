package com.telvavan.infoviewsims.financial.reports;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.financial.PayExpense;
import com.telvavan.infoviewsims.fragment.financial.RecordExpenseFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** FIN-19, FIN-20: recording an expense and paying open expense bills. */
public class ExpenseEntryTest extends FinanceTestBase {

    private static void pick(AutoCompleteTextView v, String value) {
        v.setText(value);
        v.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    /** Fills the expense form for the teacher Kofi Owusu with one Utilities line of the given amount. */
    private void fillExpense(String amount) {
        ((AutoCompleteTextView) view(R.id.spemployee)).setText("Kofi Owusu");
        ((EditText) view(R.id.edtpayee)).setText("Kofi Owusu");
        ((EditText) view(R.id.etexpensedate)).setText("02/10/2026");
        ((EditText) view(R.id.etduedate)).setText("30/10/2026");
        LinearLayout items = view(R.id.llayout);
        pick(items.getChildAt(0).findViewById(R.id.sptransactiontype), "Utilities");
        ((EditText) items.getChildAt(0).findViewById(R.id.etamount)).setText(amount);
    }

    private static JsonObject postedBill() {
        TestApp.waitUntil(() -> TestApp.server.records("transaction/expense_bill").size() == 1);
        return TestApp.server.records("transaction/expense_bill").get(0).getAsJsonObject();
    }

    /** FIN-19: a teacher's expense left unpaid is posted as an expense bill with its line; rules: payee and amount. */
    @Test
    public void recordExpenseLeftUnpaidPostsBill() {
        fromHub(R.id.btnrecordexpense, RecordExpenseFragment.class);
        press(R.id.submit);
        assertEquals(main.getResources().getStringArray(R.array.selectemployee)[0] + " " + main.getString(R.string.or) + " "
                + main.getResources().getStringArray(R.array.vendor)[0], TestApp.toast());
        fillExpense("");
        press(R.id.submit);
        assertEquals(main.getString(R.string.bill_less_zero), TestApp.toast());
        fillExpense("350");
        press(R.id.submit);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        JsonObject bill = postedBill();
        JsonObject item = bill.getAsJsonObject("GL_Item");
        assertEquals(350.0, item.get("Amount").getAsDouble(), 0.001);
        assertEquals("Unpaid", item.get("Bill_Status").getAsString());
        assertEquals(1, item.get("Teacher_Identifier").getAsInt());
        assertEquals("2026-10-30", item.get("Due_Date").getAsString());
        assertEquals("Utilities", bill.getAsJsonArray("GL_Line_Item").get(0).getAsJsonObject().get("GL_Item_Name").getAsString());
    }

    /** FIN-19 voucher rule: above the account's voucher limit (5,000) the expense is raised as a voucher for the chosen approver. */
    @Test
    public void expenseAboveVoucherLimitRaisesVoucher() {
        fromHub(R.id.btnrecordexpense, RecordExpenseFragment.class);
        fillExpense("6000");
        press(R.id.submit);
        AlertDialog voucher = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Expense Payment Voucher", org.robolectric.Shadows.shadowOf(voucher).getTitle().toString());
        voucher.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        android.app.Dialog approver = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((AutoCompleteTextView) approver.findViewById(R.id.spdropdown)).setText("Ama Mensah");
        approver.findViewById(R.id.btnok).performClick();
        JsonObject bill = postedBill();
        JsonObject voucherItem = bill.getAsJsonObject("Voucher_Item");
        assertEquals("Not Approved", voucherItem.get("Voucher_Status").getAsString());
        assertEquals("6000.0", voucherItem.get("Amount").getAsString());
        assertEquals(1, bill.get("Approver_User_Identifier").getAsInt());
        assertEquals("Not Approved", bill.getAsJsonObject("GL_Item").get("Voucher_Status").getAsString());
    }

    private static String bill(int id, String status, double amount) {
        return row("Trasaction_Type,Transaction_Description,School_Identifier,Payer_Payee,Branch_Identifier,Created_By,"
                        + "Original_Amount,GL_Account_Type_Identifier,Created_Datetime,Voucher_Status",
                "General_Ledger_Identifier", id, "Bill_Status", status, "Amount", amount, "Currency_Short_Symbol", "GHS",
                "School_Vendor_Identifier", 7, "Vendor_Name", "Ace Supplies", "Currency_Identifier", 1);
    }

    /** FIN-20: open bills (not paid ones) are listed; the chosen one is paid from the cash account. */
    @Test
    public void payExpenseBillPostsPayment() throws Exception {
        TestApp.post("school/unpaid_expense_bills", arr(bill(501, "Unpaid", 400), bill(502, "Paid", 90), bill(503, "Partially Paid", 200)));
        fromHub(R.id.btnpayexpense, PayExpense.class);
        ((EditText) view(R.id.etstart_date)).setText("01/09/2026");
        ((EditText) view(R.id.etend_date)).setText("31/12/2026");
        press(R.id.btnsubmit);
        idle();
        LinearLayout bills = view(R.id.layoutforitems);
        assertEquals(2, bills.getChildCount());
        press(R.id.btnpay);
        assertEquals(main.getString(R.string.select_bill), TestApp.toast());
        bills.getChildAt(0).findViewById(R.id.btnselect).performClick();
        assertEquals("Ace Supplies", text(R.id.etpayee));
        ((EditText) view(R.id.etcomment)).setText("October power bill");
        ((EditText) view(R.id.etdateofpayment)).setText("05/10/2026");
        pick(view(R.id.spmodeofpayment), "Cash");
        press(R.id.btnpay);
        TestApp.waitUntil(() -> TestApp.server.records("transaction/expense").size() == 1);
        JsonObject pay = TestApp.server.records("transaction/expense").get(0).getAsJsonObject();
        assertEquals("501", pay.get("GL_Related_Identifier").getAsString());
        JsonObject details = pay.getAsJsonObject("Payment_Details");
        assertEquals(400.0, details.get("Amount").getAsDouble(), 0.001);
        assertEquals("7", details.get("School_Vendor_Identifier").getAsString());
        assertEquals("2", details.get("School_Bank_Account_Identifier").getAsString());
    }
}
