/*
 * Tests creating one invoice item and editing existing ones. The create test submits twice: first
 * without a priority, which is refused with a toast, and then with one. It then reads the stored
 * item under transaction/school_invoice_items. The review tests filter the list through the search
 * box, tap the one matching row to open its edit dialog, and change the default amount. They then
 * wait until the first stored item shows the new amount.
 */
package com.telvavan.infoviewsims.administration;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.administration.SchoolInvoiceItemReviewFragment;
import com.telvavan.infoviewsims.fragment.administration.SetupInvoiceItemBillFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Create an invoice item, review and edit invoice items. */
public class InvoiceItemsTest extends AdminTestBase {

    @Test
    public void createItemUnderDefaultRevenueAccount() {
        SetupInvoiceItemBillFragment f = open(R.id.btnsetupnewinvoicebillbillitem);
        View v = f.getView();
        type(v, R.id.etitemname, "Bus Fare");
        type(v, R.id.etitemdesc, "School bus per term");
        type(v, R.id.etdefaultamount, "250");
        type(v, R.id.etgrouptag, "Transport");
        v.findViewById(R.id.btnsubmit).performClick();
        // Every field except priority is filled, so the refusal toast names priority.
        assertTrue(TestApp.toast().contains(main.getString(R.string.priority)));
        type(v, R.id.etpriority, "3");
        int before = records("transaction/school_invoice_items").size();
        // The count taken before the click is the baseline the helper waits past.
        clickAndAwaitRecords(v.findViewById(R.id.btnsubmit), "transaction/school_invoice_items", before);
        JsonObject item = TestApp.last("transaction/school_invoice_items");
        assertEquals("Bus Fare", item.get("School_Invoice_Item_Name").getAsString());
        // The default amount is stored as the text 250.
        assertEquals("250", item.get("Default_Amount").getAsString());
        // No account is chosen on screen, and the stored account details carry sub-category
        // account id 201.
        assertEquals("201", item.getAsJsonObject("Invoice_Item_Account_Details").get("Sub_Category_Account_Id").getAsString());
    }

    @Test
    public void reviewListsItemsAndEditSavesAmount() {
        SchoolInvoiceItemReviewFragment f = open(R.id.btnreviewschoolinvoiceitem);
        ViewGroup rows = view(f, R.id.llitems);
        TestApp.waitUntil(() -> rows.getChildCount() >= 2);
        type(f.getView(), R.id.edtsearch, "tuit");
        // Search ignores case: the lowercase tuit leaves only Tuition.
        assertEquals(1, rows.getChildCount());
        assertEquals("Tuition", ((TextView) rows.getChildAt(0).findViewById(R.id.tvschoolinvoiceitem)).getText().toString());
        rows.getChildAt(0).performClick();
        TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.etdefaultamount)).setText("1600");
        d.findViewById(R.id.submit).performClick();
        // Only the start of the value is compared, so a stored amount with trailing decimals still
        // passes.
        TestApp.waitUntil(() -> records("transaction/school_invoice_items").get(0).getAsJsonObject()
                .get("Default_Amount").getAsString().startsWith("1600"));
    }

    @Test
    public void classWithClearedAmountIsSavedWithTheEdit() {
        SchoolInvoiceItemReviewFragment f = open(R.id.btnreviewschoolinvoiceitem);
        ViewGroup rows = view(f, R.id.llitems);
        TestApp.waitUntil(() -> rows.getChildCount() >= 2);
        type(f.getView(), R.id.edtsearch, "tuit");
        rows.getChildAt(0).performClick();
        TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        // settle lets the dialog finish filling before its fields are edited.
        TestApp.settle();
        ((TextView) d.findViewById(R.id.etdefaultamount)).setText("1600");
        d.findViewById(R.id.tvaddclasses).performClick();
        ViewGroup classes = d.findViewById(R.id.lladdclasses);
        // Index 1 of the class list is expected to be Basic 5, as the next line checks.
        View basic5 = classes.getChildAt(1);
        assertEquals("Basic 5", TestApp.text(basic5, R.id.checkbox));
        basic5.findViewById(R.id.checkbox).performClick();
        // Basic 5 is ticked but its amount is left empty, and the save must still store the new
        // default amount.
        type(basic5, R.id.edtamount, "");
        d.findViewById(R.id.submit).performClick();
        TestApp.waitUntil(() -> records("transaction/school_invoice_items").get(0).getAsJsonObject()
                .get("Default_Amount").getAsString().startsWith("1600"));
    }
}
