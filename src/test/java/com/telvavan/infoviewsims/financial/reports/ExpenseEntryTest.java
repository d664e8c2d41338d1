/*
 * Records expenses and pays open expense bills through the finance screens, checking the bodies
 * posted to the test server. An expense is entered through fillExpense, or through
 * inventoryItemDialog for stock. After submit an alert asks how to go on, and the tests mostly
 * press its negative button to leave the expense unpaid. postedBill then waits for the single
 * transaction/expense_bill record. Paying starts from billsToPay, which seeds unpaid bills,
 * searches a range and returns the listed rows; choosing a row fills the payment form before pay
 * posts to transaction/expense.
 */
package com.telvavan.infoviewsims.financial.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.administration.AdministrationFragment;
import com.telvavan.infoviewsims.fragment.administration.CreateNewVendorFragment;
import com.telvavan.infoviewsims.fragment.financial.PayExpense;
import com.telvavan.infoviewsims.fragment.financial.RecordExpenseFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Recording an expense and paying open expense bills. */
public class ExpenseEntryTest extends FinanceTestBase {

    /**
     * Sets the text, then fires the item click listener as if the first suggestion were tapped,
     * with a null parent and view and position 0.
     */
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
        // Only child 0 is filled, the single expense line the form is expected to hold.
        LinearLayout items = view(R.id.llayout);
        pick(items.getChildAt(0).findViewById(R.id.sptransactiontype), "Utilities");
        ((EditText) items.getChildAt(0).findViewById(R.id.etamount)).setText(amount);
    }

    private static JsonObject postedBill() {
        // Waits for exactly one record, so it suits only tests that post a single bill before
        // calling it.
        TestApp.waitUntil(() -> TestApp.server.records("transaction/expense_bill").size() == 1);
        return TestApp.server.records("transaction/expense_bill").get(0).getAsJsonObject();
    }

    /** A teacher's expense left unpaid is posted as an expense bill with its line; rules: payee and amount. */
    @Test
    public void recordExpenseLeftUnpaidPostsBill() {
        fromHub(R.id.btnrecordexpense, RecordExpenseFragment.class);
        // An empty form fails first on the missing employee or vendor. The message is the two
        // arrays' first entries joined by the "or" string.
        press(R.id.submit);
        assertEquals(main.getResources().getStringArray(R.array.selectemployee)[0] + " " + main.getString(R.string.or) + " "
                + main.getResources().getStringArray(R.array.vendor)[0], TestApp.toast());
        // With the payee filled but no amount, the check moves on to the amount, which must be
        // above zero.
        fillExpense("");
        press(R.id.submit);
        assertEquals(main.getString(R.string.bill_less_zero), TestApp.toast());
        fillExpense("350");
        press(R.id.submit);
        // The negative answer leaves the expense unpaid, so only the bill is posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        JsonObject bill = postedBill();
        JsonObject item = bill.getAsJsonObject("GL_Item");
        // The bill carries the 350 line total, status Unpaid, employee 1 as teacher, and the due
        // date turned from 30/10/2026 into 2026-10-30.
        assertEquals(350.0, item.get("Amount").getAsDouble(), 0.001);
        assertEquals("Unpaid", item.get("Bill_Status").getAsString());
        assertEquals(1, item.get("Teacher_Identifier").getAsInt());
        assertEquals("2026-10-30", item.get("Due_Date").getAsString());
        assertEquals("Utilities", bill.getAsJsonArray("GL_Line_Item").get(0).getAsJsonObject().get("GL_Item_Name").getAsString());
    }

    /** Voucher rule: above the account's voucher limit (5,000) the expense is raised as a voucher for the chosen approver. */
    @Test
    public void expenseAboveVoucherLimitRaisesVoucher() {
        fromHub(R.id.btnrecordexpense, RecordExpenseFragment.class);
        // 6000 is above the 5,000 limit, so the alert that follows submit is the voucher prompt.
        fillExpense("6000");
        press(R.id.submit);
        AlertDialog voucher = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Expense Payment Voucher", org.robolectric.Shadows.shadowOf(voucher).getTitle().toString());
        voucher.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The approver picker is a plain Dialog, taken as the latest one shown after the voucher
        // is accepted.
        android.app.Dialog approver = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((AutoCompleteTextView) approver.findViewById(R.id.spdropdown)).setText("Ama Mensah");
        approver.findViewById(R.id.btnok).performClick();
        JsonObject bill = postedBill();
        JsonObject voucherItem = bill.getAsJsonObject("Voucher_Item");
        assertEquals("Not Approved", voucherItem.get("Voucher_Status").getAsString());
        // The voucher amount is the double 6000.0 as text. The voucher item and the bill's GL_Item
        // both start as Not Approved, and approver user 1 is set on the bill.
        assertEquals("6000.0", voucherItem.get("Amount").getAsString());
        assertEquals(1, bill.get("Approver_User_Identifier").getAsInt());
        assertEquals("Not Approved", bill.getAsJsonObject("GL_Item").get("Voucher_Status").getAsString());
    }

    /** Voucher rule: a voucher declined and the expense left unpaid posts the bill with no voucher. */
    @Test
    public void declinedVoucherPostsBillOnly() {
        fromHub(R.id.btnrecordexpense, RecordExpenseFragment.class);
        fillExpense("6000");
        press(R.id.submit);
        // The first negative answer declines the voucher. After idle the next alert appears, and
        // its negative answer leaves the expense unpaid.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        JsonObject bill = postedBill();
        // Neither a voucher item nor a voucher status may appear, while the bill keeps the full
        // 6000.
        assertFalse(bill.has("Voucher_Item"));
        assertFalse(bill.getAsJsonObject("GL_Item").has("Voucher_Status"));
        assertEquals(6000.0, bill.getAsJsonObject("GL_Item").get("Amount").getAsDouble(), 0.001);
    }

    /** Rules: with its only line deleted the expense has no amount and is not posted. */
    @Test
    public void expenseWithoutLinesIsRefused() {
        fromHub(R.id.btnrecordexpense, RecordExpenseFragment.class);
        fillExpense("350");
        LinearLayout items = view(R.id.llayout);
        // The clear button removes the one line filled above, leaving the form with nothing to
        // bill.
        items.getChildAt(0).findViewById(R.id.imgclearbtn).performClick();
        press(R.id.submit);
        // The same zero-amount message as for an empty line is expected.
        assertEquals(main.getString(R.string.bill_less_zero), TestApp.toast());
        idle();
        // idle lets any queued post run before the record count is checked.
        assertEquals(0, TestApp.server.records("transaction/expense_bill").size());
    }

    /** After one expense is recorded, the next one's line is posted under the account picked for it. */
    @Test
    public void nextExpenseKeepsPickedAccount() {
        fromHub(R.id.btnrecordexpense, RecordExpenseFragment.class);
        fillExpense("350");
        press(R.id.submit);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The first bill must be posted before the form is reused for the second expense.
        postedBill();
        idle();
        ((AutoCompleteTextView) view(R.id.spcurrency)).setText("GHS");
        press(R.id.btnadd);
        fillExpense("120");
        press(R.id.submit);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("transaction/expense_bill").size() == 2);
        // Record index 1 is the second bill. Its line must still carry Utilities and account type
        // 101 after the form was reused.
        JsonObject line = TestApp.server.records("transaction/expense_bill").get(1).getAsJsonObject()
                .getAsJsonArray("GL_Line_Item").get(0).getAsJsonObject();
        assertEquals("Utilities", line.get("GL_Item_Name").getAsString());
        assertEquals("101", line.get("GL_Account_Type_Identifier").getAsString());
    }

    /** A vendor set up in Administration is offered for an inventory expense, whose bill is posted under its id. */
    @Test
    public void newVendorTakesInventoryBill() {
        // The vendor is made through the administration screens rather than seeded, and the test
        // waits for its post before opening the expense form.
        TestApp.openDrawerRow(main, main.getString(R.string.sims_dashboard_administration));
        TestApp.waitUntil(() -> current() instanceof AdministrationFragment);
        View vendor = click(R.id.btnsetupnewvendor, CreateNewVendorFragment.class).getView();
        TestApp.type(vendor, R.id.etvendorname, "Accra Stationers");
        TestApp.type(vendor, R.id.etvendoremail, "sales@stationers.example");
        TestApp.type(vendor, R.id.etvendormobile, "0244123456");
        vendor.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("school/vendors").size() == 1);
        // The item dialog opens after an 800 inventory expense is submitted. Here a new item is
        // named and given a price of 5.
        Dialog item = inventoryItemDialog();
        ((EditText) item.findViewById(R.id.edtname)).setText("Exercise books");
        ((EditText) item.findViewById(R.id.edtprice)).setText("5");
        item.findViewById(R.id.btnsubmit).performClick();
        // Waits for the new item to be posted, then answers the alert that follows with the
        // negative button.
        TestApp.waitUntil(() -> TestApp.server.records("inventory_item").size() == 1);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        JsonObject bill = postedBill().getAsJsonObject("GL_Item");
        // The bill's vendor identifier must match the one the server stored for the new vendor.
        // The bill amount is the 800 line, not the item price of 5.
        assertEquals(TestApp.last("school/vendors").get("School_Vendor_Identifier").getAsString(),
                bill.get("School_Vendor_Identifier").getAsString());
        assertEquals(800.0, bill.get("Amount").getAsDouble(), 0.001);
    }

    /** An inventory expense for an item already held is billed against that item, the one picked in the item dialog. */
    @Test
    public void inventoryBillNamesThePickedItem() throws Exception {
        // The vendor and the item are both seeded. post returns the stored item's identifier,
        // which the final check compares against.
        TestApp.post("school/vendors", rec("Vendor_Name", "Accra Stationers", "Vendor_Mobile_Number", "0244123456",
                "Vendor_Email_Address", "sales@stationers.example", "School_Identifier", 1));
        String itemId = TestApp.post("inventory_item", row("Purchase_Unit_Price,Selling_Unit_Price,Item_Description,Item_Quantity,"
                + "Inventory_Category_Identifier,Created_By,Updated_By,SKU,Created_Datetime,Updated_Datetime",
                "Item_Name", "Exercise books", "Selling_Unit_Price", 5, "Item_Quantity", 10, "School_Identifier", 1));
        Dialog item = inventoryItemDialog();
        // Chooses the item already held instead of typing a new name.
        pick(item.findViewById(R.id.spinventoryitem), "Exercise books");
        item.findViewById(R.id.btnsubmit).performClick();
        // settle and idle let the item submit, and the alert after it, run before that alert is
        // answered.
        TestApp.settle();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        JsonObject bill = postedBill().getAsJsonObject("GL_Item");
        // A missing identifier becomes null, so the assertion reports a mismatch instead of
        // throwing.
        assertEquals(itemId, bill.has("Inventory_Item_Identifier") ? bill.get("Inventory_Item_Identifier").getAsString() : null);
    }

    /** "Take photo" for the receipt without camera access asks for the camera, the access the photo needs. */
    @Test
    public void takePhotoAsksForTheCamera() {
        fromHub(R.id.btnrecordexpense, RecordExpenseFragment.class);
        press(R.id.btnreceipt);
        // Choosing entry 0 of the receipt choices starts the photo path.
        org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        // The printed array must hold exactly one permission, the camera.
        assertEquals("[" + android.Manifest.permission.CAMERA + "]",
                java.util.Arrays.toString(org.robolectric.Shadows.shadowOf(main).getLastRequestedPermission().requestedPermissions));
    }

    /**
     * Each bill is in GHS with currency 1 and is owed to vendor 7. The id becomes
     * General_Ledger_Identifier, which a payment later names as GL_Related_Identifier.
     */
    private static String bill(int id, String status, double amount) {
        return row("Trasaction_Type,Transaction_Description,School_Identifier,Payer_Payee,Branch_Identifier,Created_By,"
                        + "Original_Amount,GL_Account_Type_Identifier,Created_Datetime,Voucher_Status",
                "General_Ledger_Identifier", id, "Bill_Status", status, "Amount", amount, "Currency_Short_Symbol", "GHS",
                "School_Vendor_Identifier", 7, "Vendor_Name", "Ace Supplies", "Currency_Identifier", 1);
    }

    /** Pay expense with these bills stored, searched from September to December: the listed bill rows. */
    private LinearLayout billsToPay(String bills) throws Exception {
        // Bills are seeded before the screen opens. The layout returned holds one row per bill the
        // search lists.
        TestApp.post("school/unpaid_expense_bills", bills);
        fromHub(R.id.btnpayexpense, PayExpense.class);
        ((EditText) view(R.id.etstart_date)).setText("01/09/2026");
        ((EditText) view(R.id.etend_date)).setText("31/12/2026");
        press(R.id.btnsubmit);
        idle();
        return view(R.id.layoutforitems);
    }

    /** Open bills (not paid ones) are listed; the chosen one is paid from the cash account. */
    @Test
    public void payExpenseBillPostsPayment() throws Exception {
        // Three bills are seeded but the Paid one is left out, so two rows. Pressing pay before
        // choosing a bill only shows the select-bill message.
        LinearLayout bills = billsToPay(arr(bill(501, "Unpaid", 400), bill(502, "Paid", 90), bill(503, "Partially Paid", 200)));
        assertEquals(2, bills.getChildCount());
        press(R.id.btnpay);
        assertEquals(main.getString(R.string.select_bill), TestApp.toast());
        bills.getChildAt(0).findViewById(R.id.btnselect).performClick();
        // Choosing bill 501 fills the payee with its vendor name.
        assertEquals("Ace Supplies", text(R.id.etpayee));
        ((EditText) view(R.id.etcomment)).setText("October power bill");
        ((EditText) view(R.id.etdateofpayment)).setText("05/10/2026");
        pick(view(R.id.spmodeofpayment), "Cash");
        press(R.id.btnpay);
        TestApp.waitUntil(() -> TestApp.server.records("transaction/expense").size() == 1);
        JsonObject pay = TestApp.server.records("transaction/expense").get(0).getAsJsonObject();
        // The payment refers to bill 501 and pays its whole 400 with no amount typed. It names
        // vendor 7 and carries bank account 2 for the Cash mode.
        assertEquals("501", pay.get("GL_Related_Identifier").getAsString());
        JsonObject details = pay.getAsJsonObject("Payment_Details");
        assertEquals(400.0, details.get("Amount").getAsDouble(), 0.001);
        assertEquals("7", details.get("School_Vendor_Identifier").getAsString());
        assertEquals("2", details.get("School_Bank_Account_Identifier").getAsString());
    }

    /** Two bills chosen together are paid in one go, each with its own amount and payee. */
    @Test
    public void twoExpenseBillsArePaidTogether() throws Exception {
        // Both rows are chosen and no amount is typed, so each bill is paid in full.
        LinearLayout bills = billsToPay(arr(bill(501, "Unpaid", 400), bill(503, "Partially Paid", 200)));
        bills.getChildAt(0).findViewById(R.id.btnselect).performClick();
        bills.getChildAt(1).findViewById(R.id.btnselect).performClick();
        ((EditText) view(R.id.etdateofpayment)).setText("05/10/2026");
        pick(view(R.id.spmodeofpayment), "Cash");
        press(R.id.btnpay);
        // Two records, one per bill, each with the same vendor as payee. Together they pay 400 +
        // 200 = 600.
        TestApp.waitUntil(() -> TestApp.server.records("transaction/expense").size() == 2);
        double total = 0;
        for (JsonElement pay : TestApp.server.records("transaction/expense")) {
            JsonObject details = pay.getAsJsonObject().getAsJsonObject("Payment_Details");
            assertEquals("Ace Supplies", details.get("Payer_Payee").getAsString());
            total += details.get("Amount").getAsDouble();
        }
        assertEquals(600.0, total, 0.001);
    }

    /** With one of two bills left chosen, more than that bill owes is refused. */
    @Test
    public void amountAboveTheChosenBillIsRefused() throws Exception {
        LinearLayout bills = billsToPay(arr(bill(501, "Unpaid", 400), bill(503, "Partially Paid", 200)));
        // Chooses 503, then 501, then 501 again; the second tap unchooses 501, leaving only the
        // 200 bill.
        bills.getChildAt(1).findViewById(R.id.btnselect).performClick();
        bills.getChildAt(0).findViewById(R.id.btnselect).performClick();
        bills.getChildAt(0).findViewById(R.id.btnselect).performClick();
        ((EditText) view(R.id.etamount)).setText("300");
        ((EditText) view(R.id.etcomment)).setText("October power bill");
        ((EditText) view(R.id.etdateofpayment)).setText("05/10/2026");
        pick(view(R.id.spmodeofpayment), "Cash");
        press(R.id.btnpay);
        // 300 is above the 200 still owed on 503, so the alert is raised and nothing is posted.
        assertEquals(main.getString(R.string.higheramount), TestApp.alert());
        idle();
        assertEquals(0, TestApp.server.records("transaction/expense").size());
    }

    /** Without the date picker the payment date is today's again after a payment, so the next bill can be paid. */
    @Test
    public void nextPaymentWithoutDatePickerIsPaid() throws Exception {
        // The role is removed before logging in again, so the new session lacks the date picker.
        // main must then point at the new activity.
        TestApp.withoutRole("Pay Bill Date Picker");
        main = TestApp.login();
        LinearLayout bills = billsToPay(arr(bill(501, "Unpaid", 400), bill(503, "Partially Paid", 200)));
        // The payment date is never typed; each pass relies on the date the form fills in, and
        // each chooses whichever row is at index 0.
        for (int n = 1; n <= 2; n++) {
            bills.getChildAt(0).findViewById(R.id.btnselect).performClick();
            ((EditText) view(R.id.etcomment)).setText("October power bill");
            pick(view(R.id.spmodeofpayment), "Cash");
            press(R.id.btnpay);
            idle();
        }
        assertEquals(2, TestApp.server.records("transaction/expense").size());
    }

    /** Picking the first term again after another term puts back the first term's dates. */
    @Test
    public void firstTermPickedAgainTakesItsDates() throws Exception {
        // Adds a second, non-current term. Term 1 must already be in the data the app starts with.
        TestApp.post("school_term", row("School_Identifier,Note_Comment,Next_Term_Begin_Date",
                "School_Term_Identifier", 2, "Term_Name", "Term 2", "Begin_Date", "2027-01-11T00:00:00.000Z", "End_Date", "2027-04-02T00:00:00.000Z",
                "Current_Term_Indicator", "0"));
        // Logging in again loads the terms, and the wait makes sure Term 2 is cached before the
        // screen opens.
        main = TestApp.login();
        TestApp.waitUntil(() -> new com.telvavan.infoviewsims.UserPreference(main).getTermCache().contains("Term 2"));
        fromHub(R.id.btnpayexpense, PayExpense.class);
        // Keeps the dates shown on opening, to compare after switching back.
        String start = text(R.id.etstart_date);
        String end = text(R.id.etend_date);
        // Both picks pass position 0, so the dates asserted follow the term named by the text.
        // 11/01/2027 is Term 2's Begin_Date.
        pick(view(R.id.spschoolterm), "Term 2");
        assertEquals("11/01/2027", text(R.id.etstart_date));
        pick(view(R.id.spschoolterm), "Term 1");
        assertEquals(start, text(R.id.etstart_date));
        assertEquals(end, text(R.id.etend_date));
    }

    /** A bill search that cannot be sent (the vendor's identifier is no number) ends with a message, not a spinning bar. */
    @Test
    public void billSearchThatCannotBeSentIsReported() throws Exception {
        // The vendor identifier is the string V7, which the search cannot turn into a number.
        TestApp.post("school/vendors", row("School_Identifier,Vendor_Mobile_Number,Vendor_Email_Address",
                "School_Vendor_Identifier", "V7", "Vendor_Name", "Ace Supplies"));
        fromHub(R.id.btnpayexpense, PayExpense.class);
        ((AutoCompleteTextView) view(R.id.spvendor)).setText("Ace Supplies");
        ((EditText) view(R.id.etstart_date)).setText("01/09/2026");
        ((EditText) view(R.id.etend_date)).setText("31/12/2026");
        press(R.id.btnsubmit);
        assertEquals(main.getString(R.string.error_message), TestApp.toast());
        assertFalse(TestApp.shown(view(R.id.pbar)));
    }

    /** Record expense: an inventory bill of 800 from Accra Stationers for stock, submitted; returns its item dialog. */
    private Dialog inventoryItemDialog() {
        // Ticks the inventory box, picks the seeded or newly made vendor, and fills one stock line
        // of 800.
        fromHub(R.id.btnrecordexpense, RecordExpenseFragment.class);
        press(R.id.chkinventory);
        pick(view(R.id.spvendor), "Accra Stationers");
        ((EditText) view(R.id.edtpayee)).setText("Accra Stationers");
        ((EditText) view(R.id.etexpensedate)).setText("02/10/2026");
        ((EditText) view(R.id.etduedate)).setText("30/10/2026");
        LinearLayout items = view(R.id.llayout);
        pick(items.getChildAt(0).findViewById(R.id.sptransactiontype), "Books and Uniforms Stock");
        ((EditText) items.getChildAt(0).findViewById(R.id.etamount)).setText("800");
        press(R.id.submit);
        // The item dialog is taken as the latest one shown after submit, so it must be open by the
        // time submit returns.
        Dialog item = ShadowDialog.getLatestDialog();
        return item;
    }
}
