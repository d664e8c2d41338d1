/*
 * Walks the on-demand payment and pay-bill screens to the item pickers and the date picker they
 * open, and checks the records the screens post. Fields are filled with type and TestApp.pick.
 * Alerts are answered by yes, which waits for a message containing given text and presses its
 * positive button. Pickers are found by tag through Dialogs.shown. submit presses Submit and
 * returns the last record stored under a path. onDemand and line give the on-demand screen with
 * its student, payment mode and payer filled, plus one item line.
 */
package com.telvavan.infoviewsims.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.financial.reports.FinanceTestBase;
import com.telvavan.infoviewsims.fragment.financial.OnDemandPaymentFragment;
import com.telvavan.infoviewsims.fragment.financial.PayBillUIFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The pickers on the payment screens' paths: the item an advance is for, and the date picker of a date field. */
public class PaymentDialogsTest extends FinanceTestBase {

    /** On-demand payment › an "Advance Payment" line › Yes → SelectSingleInvoiceItem: the tapped item is linked to the advance billed. */
    @Test
    public void advanceLineIsLinkedToTheItemPicked() {
        // onDemand leaves the screen with student, cash payment, payer and description filled, so
        // only the item line remains to complete.
        View v = onDemand();
        // The due date is typed directly; the calendar path is covered by
        // pickedDueDateIsShownAndSent.
        type(v, R.id.etduedate, "30/09/2026");
        TestApp.pick(line(v), R.id.spitem, R.id.imgitem, "Advance Payment");
        // Choosing Advance Payment raises an alert asking whether to name the bill item; Yes opens
        // SelectSingleInvoiceItem under "dialog".
        yes("Do you want to specify which bill item");
        LinearLayout rows = Dialogs.shown(main, "dialog", SelectSingleInvoiceItem.class).findViewById(R.id.llayout);
        View feeding = null;
        // Checks that no offered row is Advance Payment itself and remembers the Feeding row;
        // without a Feeding row, feeding stays null and the click below fails the test.
        for (int i = 0; i < rows.getChildCount(); i++) {
            String name = ((TextView) rows.getChildAt(i).findViewById(R.id.tvitem)).getText().toString();
            assertFalse(name.equals("Advance Payment"));
            if (name.equals("Feeding")) feeding = rows.getChildAt(i);
        }
        feeding.performClick();
        idle();
        // The line's details become "Advance Payment for " followed by the picked item's name.
        assertEquals("Advance Payment for Feeding", ((EditText) line(v).findViewById(R.id.etdetails)).getText().toString());
        type(line(v), R.id.etamount, "200");
        JsonObject item = submit(v, "transaction/student_selective_billing").getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals("Advance Payment", item.get("GL_Item_Name").getAsString());
        // "3" is the identifier of Feeding, the item picked; the same value comes back for the
        // second ticked item in the overpayment test.
        assertEquals("3", item.get("Advance_Payment_Invoice_Item_Identifier").getAsString());
        assertEquals(200.0, item.get("GL_Item_Amount").getAsDouble(), 0.001);
    }

    /**
     * Pay bill › more than the bill › Yes, Yes → SelectMultipleInvoiceItem: the excess must be split in full, and each ticked
     * item's share is billed as an advance for that item once the bill is paid.
     */
    @Test
    public void overpaymentIsSplitOverTheItemsTicked() throws Exception {
        // An unpaid bill of 1500.00 for the student, created before the pay bill screen is opened.
        TestApp.post("transaction", rec("General_Ledger_Identifier", 503, "Transaction_Type", "Student Bill", "Trasaction_Type", "Student Bill",
                "Student_Identifier", 1, "School_Identifier", 1, "Classroom_Identifier", 1, "Classroom_Name", "Basic 4",
                "Name", "Kwame Boateng", "Amount", "1500.00", "Original_Amount", "1500.00", "Due_Date", "2026-12-31",
                "Bill_Status", "Unpaid", "Transaction_Description", "Term 1 fees", "Currency_Identifier", 1, "Currency_Short_Symbol", "GHS",
                "GL_Account_Type_Identifier", 201, "Bill_Payment_Receipt_S3_URL", "", "Created_By", "Ama Mensah"));
        View v = fromHub(R.id.btnpaybill, PayBillUIFragment.class).requireView();
        TestApp.findStudent(main, v, "Kwame");
        LinearLayout bills = v.findViewById(R.id.layoutforitems);
        TestApp.waitUntil(() -> bills.getChildCount() == 1);
        // Paying 1700 against the 1500 bill leaves 1700 - 1500 = 200 over, which is the excess
        // named in the first alert.
        type(bills.getChildAt(0), R.id.etamount, "1700");
        TestApp.pick(v, R.id.spnmodeofpayment, R.id.imgmodeofpayment, "Cash");
        type(v, R.id.etpaidby, "Efua Boateng");
        type(v, R.id.etcomment, "Term 1 and ahead");
        type(v, R.id.etdateofpayment, "01/09/2026");
        v.findViewById(R.id.btnsubmit).performClick();
        // Two alerts in order: first the excess warning, then whether to name the items; each must
        // be accepted to reach the picker.
        yes("exceeds the bill by GHS 200.00");
        yes("Do you want to specify which bill items");
        View d = Dialogs.shown(main, "dialog", SelectMultipleInvoiceItem.class);
        // The picker shows the excess it must distribute: 200.00.
        assertEquals("Advance Amount: GHS 200.00", ((TextView) d.findViewById(R.id.tvamount)).getText().toString());
        LinearLayout rows = d.findViewById(R.id.llayout);
        assertEquals(2, rows.getChildCount());
        // Both items ticked at 150 each total 300, which does not equal 200, so Done is refused
        // below.
        for (int i = 0; i < 2; i++) {
            rows.getChildAt(i).findViewById(R.id.chkitem).performClick();
            type(rows.getChildAt(i), R.id.etamount, "150");
        }
        // Clearing earlier toasts makes the toast read next the one raised by Done.
        ShadowToast.reset();
        d.findViewById(R.id.btndone).performClick();
        assertEquals("The amounts must add up to 200.00", TestApp.toast());
        // 150 + 50 = 200 matches the excess, so Done is accepted.
        type(rows.getChildAt(1), R.id.etamount, "50");
        d.findViewById(R.id.btndone).performClick();
        // the advance is billed 5 s after the bill's payment is stored
        TestApp.waitUntil(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return TestApp.server.records("transaction/student_selective_billing").size() > 0;
        });
        // The payment stored for the bill is the bill's 1500, not the 1700 typed; the 200 over is
        // billed separately as advances.
        assertEquals(1500.0, TestApp.server.records("transaction/general_payment").get(0).getAsJsonObject().get("Amount").getAsDouble(), 0.001);
        JsonArray items = TestApp.server.records("transaction/student_selective_billing").get(0).getAsJsonObject().getAsJsonArray("items");
        assertEquals(2, items.size());
        // Items follow the ticked rows' order: Tuition (identifier 1) at 150, then the item with
        // identifier 3 at 50.
        assertEquals("Advance Payment for Tuition", items.get(0).getAsJsonObject().get("GL_Item_Description").getAsString());
        assertEquals("1", items.get(0).getAsJsonObject().get("Advance_Payment_Invoice_Item_Identifier").getAsString());
        assertEquals(150.0, items.get(0).getAsJsonObject().get("GL_Item_Amount").getAsDouble(), 0.001);
        assertEquals("3", items.get(1).getAsJsonObject().get("Advance_Payment_Invoice_Item_Identifier").getAsString());
        assertEquals(50.0, items.get(1).getAsJsonObject().get("GL_Item_Amount").getAsDouble(), 0.001);
    }

    /** Waits for the alert whose message has the text and presses its positive button. */
    private static void yes(String text) {
        // Waits for an alert whose message contains the text, so an earlier alert without it is
        // not pressed by mistake.
        TestApp.waitUntil(() -> TestApp.alert() != null && TestApp.alert().contains(text));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitUntil(() -> true);
    }

    /** On-demand payment › the due date's calendar → PastDatePickerDialog: the picked day shows as dd/MM/yyyy and is sent as yyyy-MM-dd. */
    @Test
    public void pickedDueDateIsShownAndSent() {
        View v = onDemand();
        v.findViewById(R.id.imgduedate).performClick();
        TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's maximum date is not after now, so it allows only past or current days.
        assertTrue(picker.getDatePicker().getMaxDate() <= System.currentTimeMillis());
        // The month is zero-based, so 8 stands for the ninth month, shown as 09 below.
        picker.updateDate(2026, 8, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditText date = v.findViewById(R.id.etduedate);
        TestApp.waitUntil(() -> date.length() > 0);
        assertEquals("30/09/2026", date.getText().toString());
        TestApp.pick(line(v), R.id.spitem, R.id.imgitem, "Feeding");
        type(line(v), R.id.etamount, "80");
        // Only the first ten characters, the yyyy-MM-dd part, are compared, whatever may follow in
        // Due_Date.
        assertEquals("2026-09-30", submit(v, "transaction/double").get("Due_Date").getAsString().substring(0, 10));
    }

    /** Hub › On-demand payment, for Abena, paid cash by her guardian; returns the screen's view. */
    private View onDemand() {
        View v = fromHub(R.id.btnondemandpayment, OnDemandPaymentFragment.class).requireView();
        // The revenue account type field fills once the screen has loaded, so the student search
        // waits for it.
        TestApp.waitUntil(() -> ((TextView) v.findViewById(R.id.sprevenueaccounttype)).length() > 0);
        TestApp.findStudent(main, v, "Abena");
        TestApp.pick(v, R.id.spmodeofpayment, R.id.imgmodeofpayment, "Cash");
        type(v, R.id.etpayername, "Efua Boateng");
        type(v, R.id.etdesc, "Paid ahead");
        return v;
    }

    /** The screen's first item line (added when there is none). */
    private static View line(View v) {
        LinearLayout items = v.findViewById(R.id.layoutforitems);
        // A line is added only when none exists, so repeated calls return the same first line
        // instead of adding more.
        if (items.getChildCount() == 0) v.findViewById(R.id.btnadditem).performClick();
        TestApp.waitUntil(() -> items.getChildCount() == 1);
        return items.getChildAt(0);
    }

    /**
     * Goes through TextView, so it also fills EditText and other TextView subclasses.
     */
    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** Presses Submit and returns what the stand-in stored under path. */
    private JsonObject submit(View v, String path) {
        // Returns the newest record under path, so records posted there earlier do not affect the
        // result.
        v.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records(path).size() > 0);
        JsonArray all = TestApp.server.records(path);
        return all.get(all.size() - 1).getAsJsonObject();
    }
}
