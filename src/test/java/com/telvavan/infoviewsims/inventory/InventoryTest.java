/*
 * Drives the inventory management screens through the hub and checks both what they write to the
 * records TestApp keeps and what they show. Each test seeds records with TestApp.post and opens a
 * screen through inventory, which goes to the hub and then taps a button. It fills fields with
 * type and pick, then waits with TestApp.waitUntil or clickAndAwaitRecords before reading
 * TestApp.last or records. The two JSON constants give one category and one item in it, linked by
 * category identifier 7, and several tests seed them before opening a list. Helpers at the end
 * type a date period and flatten the text of a view tree for the receipt check.
 */
package com.telvavan.infoviewsims.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.Inventory.CreateInventoryCategory;
import com.telvavan.infoviewsims.fragment.Inventory.CreateInventoryItem;
import com.telvavan.infoviewsims.fragment.Inventory.InventoryMgtFragment;
import com.telvavan.infoviewsims.fragment.Inventory.SearchAllInventoryItems;
import com.telvavan.infoviewsims.fragment.Inventory.SearchInventoryCategories;
import com.telvavan.infoviewsims.settings.HubTestBase;

import org.junit.Test;

/** Inventory management: items, item history, categories, inventory by vendor, stock sales. */
public class InventoryTest extends HubTestBase {

    /**
     * Category JSON in the shape the lists read. Its quantity 40 and selling value 1200 are what
     * the categories list test looks for in the row, and identifier 7 is the category that the
     * item constant and the create-item test refer to.
     */
    private static final String CATEGORY = "{\"Inventory_Category_Identifier\":7,\"Category_Name\":\"Uniforms\","
            + "\"Category_Description\":\"School wear\",\"Branch_Identifier\":1,\"School_Identifier\":1,"
            + "\"Total_Selling_Value\":\"1200\",\"Total_Purchase_Value\":\"800\",\"Category_Quantity\":\"40\","
            + "\"Category_Item_Quantity\":\"2\",\"Created_By\":\"Ama\",\"Updated_By\":\"Ama\","
            + "\"Created_Datetime\":\"2026-01-05 10:00:00\",\"Updated_Datetime\":\"2026-01-05 10:00:00\"}";

    /**
     * Item JSON in category 7 with quantity 4 and selling unit price 12.5. The tests derive their
     * expected values from these: a total value of 4 × 12.5 = 50, and after 3 are issued a
     * remaining quantity of 1 and an amount of 37.5.
     */
    private static final String ITEM = "{\"Inventory_Item_Identifier\":31,\"Item_Name\":\"Sweater\",\"Purchase_Unit_Price\":\"30\","
            + "\"Selling_Unit_Price\":\"12.5\",\"Item_Description\":\"Blue\",\"Item_Quantity\":\"4\","
            + "\"Inventory_Category_Identifier\":7,\"Created_By\":\"Ama\",\"Updated_By\":\"Ama\",\"SKU\":\"SW-1\","
            + "\"Created_Datetime\":\"2026-01-05 10:00:00\",\"Updated_Datetime\":\"2026-01-05 10:00:00\","
            + "\"Branch_Identifier\":1,\"School_Identifier\":1}";

    /**
     * Opens the inventory management hub and taps the given button. The result is the fragment
     * that tap returns, cast to the type the caller expects, so a wrong button id surfaces as a
     * cast failure in the caller.
     */
    private <T extends androidx.fragment.app.Fragment> T inventory(int buttonId) {
        hub(main.getString(R.string.sims_dashboard_inventory_management), InventoryMgtFragment.class);
        return tap(buttonId);
    }

    /** The category "Uniforms" with its item "Sweater" in the stand-in. */
    private static void seedCategoryAndItem() {
        TestApp.post("inventory_category", CATEGORY);
        TestApp.post("inventory_item", ITEM);
    }

    /** Waits for a screen of the class (its loads answered) and returns it. */
    private androidx.fragment.app.Fragment await(Class<?> screen) {
        // Waits first for a fragment of the class to be current and then for the loading dialog to
        // close, so the caller reads the screen only after its loads have been answered.
        TestApp.waitUntil(() -> screen.isInstance(current()));
        TestApp.awaitNoLoadingDialog();
        return current();
    }

    /** The view of the dialog fragment under tag "dialog1". */
    private View dialog1() {
        // The tag lookup is repeated after the wait because the dialog fragment is only added once
        // the tapped control opens it. The view returned is the fragment's own content view.
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog1") != null);
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog1")).getView();
    }

    /** The first row of the screen's list (id llayout), once it shows. */
    private static View firstRow(androidx.fragment.app.Fragment screen) {
        return TestApp.firstRow(screen.getView().findViewById(R.id.llayout));
    }

    @Test
    public void createCategoryPostsNameAndDescription() {
        // Keeps the list screen so the last check can confirm that saving returns to this same
        // instance and that its first row is the new category.
        SearchInventoryCategories list = inventory(R.id.btncategories);
        CreateInventoryCategory create = tap(R.id.btncreatecategory);
        type(create.getView(), R.id.edtname, "Books");
        type(create.getView(), R.id.edtdesc, "Text books");
        // Counts the existing records first, so clickAndAwaitRecords can wait for the count to
        // grow past this number.
        int before = records("inventory_category").size();
        clickAndAwaitRecords(view(create, R.id.tvsave), "inventory_category", before);
        JsonObject stored = TestApp.last("inventory_category");
        assertEquals("Books", stored.get("Category_Name").getAsString());
        assertEquals("Text books", stored.get("Category_Description").getAsString());
        // The screen sets the Active status itself, since no field on the form carries it.
        assertEquals("Active", stored.get("Status").getAsString());
        TestApp.waitUntil(() -> current() == list);
        assertEquals("Books", TestApp.text(firstRow(list), R.id.tvcategory));
    }

    @Test
    public void createCategoryNeedsNameAndDescription() {
        inventory(R.id.btncategories);
        CreateInventoryCategory create = tap(R.id.btncreatecategory);
        // Save checks the name first and the description second, and each failure only shows a
        // toast. The final count of zero shows that neither click stored a category.
        view(create, R.id.tvsave).performClick();
        assertEquals("Enter Category Name", TestApp.toast());
        type(create.getView(), R.id.edtname, "Books");
        view(create, R.id.tvsave).performClick();
        assertEquals("Enter Category Description", TestApp.toast());
        assertEquals(0, records("inventory_category").size());
    }

    @Test
    public void categoriesListShowsQuantityAndSellingValue() throws Exception {
        // Only the category is seeded. The row is checked with contains, so any text around the
        // numbers 40 and 1200 is allowed.
        TestApp.post("inventory_category", CATEGORY);
        SearchInventoryCategories list = inventory(R.id.btncategories);
        View row = firstRow(list);
        assertEquals("Uniforms", TestApp.text(row, R.id.tvcategory));
        assertTrue(TestApp.text(row, R.id.tvqty).contains("40"));
        assertTrue(TestApp.text(row, R.id.tvsellprice).contains("1200"));
    }

    @Test
    public void createItemPostsItemInChosenCategory() throws Exception {
        TestApp.post("inventory_category", CATEGORY);
        inventory(R.id.btnallinventoryitems);
        CreateInventoryItem create = tap(R.id.btncreateinventory);
        // The category button opens a picker under tag dialog1. Child 1 of its list is the seeded
        // category, as the stored identifier 7 below confirms, and the back image closes the
        // picker with that choice kept.
        view(create, R.id.btncategory).performClick();
        View categories = dialog1();
        ((ViewGroup) categories.findViewById(R.id.llayout)).getChildAt(1).performClick();
        categories.findViewById(R.id.imgback).performClick();
        TestApp.waitUntil(() -> true);
        type(create.getView(), R.id.edtname, "Sweater");
        type(create.getView(), R.id.edtprice, "45");
        type(create.getView(), R.id.edtsku, "SW-1");
        type(create.getView(), R.id.edtdesc, "Blue sweater");
        // Zero is the record count to wait past, since no item was seeded in this test.
        clickAndAwaitRecords(view(create, R.id.tvsave), "inventory_item", 0);
        JsonObject item = TestApp.last("inventory_item");
        assertEquals("Sweater", item.get("Item_Name").getAsString());
        assertEquals("7", item.get("Inventory_Category_Identifier").getAsString());
        // The typed price 45 is stored as the selling unit price and compared as a number.
        assertEquals(45.0, item.get("Selling_Unit_Price").getAsDouble(), 0.001);
        assertEquals("301", item.get("GL_Account_Type_Id").getAsString());
        // After saving, the app returns to the all-items list, whose first row is the new item.
        TestApp.waitUntil(() -> current() instanceof SearchAllInventoryItems);
        assertEquals("Sweater", TestApp.text(firstRow(current()), R.id.tvitemname));
    }

    @Test
    public void createItemNeedsNamePriceAndCategory() {
        inventory(R.id.btnallinventoryitems);
        CreateInventoryItem create = tap(R.id.btncreateinventory);
        // Each click of save stops at the first missing field, in the order name, selling price,
        // category. The three toasts therefore appear one per click as the fields are filled in,
        // and no item is stored.
        view(create, R.id.tvsave).performClick();
        assertEquals("Enter Item Name", TestApp.toast());
        type(create.getView(), R.id.edtname, "Sweater");
        view(create, R.id.tvsave).performClick();
        assertEquals("Enter Selling Price", TestApp.toast());
        type(create.getView(), R.id.edtprice, "45");
        view(create, R.id.tvsave).performClick();
        assertEquals(main.getString(R.string.select_category), TestApp.toast());
        assertEquals(0, records("inventory_item").size());
    }

    @Test
    public void inventoryByVendorTotalsOnlyInventoryPurchases() throws Exception {
        // A vendor with identifier 4 and three of its expenses: two of type Inventory Purchase
        // (300 and 50.5) and one plain Expense of 999 that the report must leave out.
        TestApp.post("school/vendors", "{\"School_Vendor_Identifier\":4,\"Vendor_Name\":\"Kente Outfitters\",\"School_Identifier\":1}");
        // This is the shared prefix of the expense records. Each post appends the transaction
        // type, item name and amount and closes the object.
        String expense = "{\"School_Identifier\":1,\"School_Vendor_Identifier\":4,\"Vendor_Name\":\"Kente Outfitters\","
                + "\"Created_Datetime\":\"2026-09-03T10:00:00.000Z\",";
        TestApp.post("school/expenses", expense + "\"Trasaction_Type\":\"Inventory Purchase\",\"GL_Item_Name\":\"Sweaters\",\"GL_Item_Amount\":\"300\"}");
        TestApp.post("school/expenses", expense + "\"Trasaction_Type\":\"Inventory Purchase\",\"GL_Item_Name\":\"Ties\",\"GL_Item_Amount\":\"50.5\"}");
        TestApp.post("school/expenses", expense + "\"Trasaction_Type\":\"Expense\",\"GL_Item_Name\":\"Repairs\",\"GL_Item_Amount\":\"999\"}");
        androidx.fragment.app.Fragment v = inventory(R.id.btninventory);
        // The period covers the expenses' created date.
        period(v, "01/09/2026", "30/09/2026");
        // The vendor is chosen by typing its name. TestApp.settle runs before submit so the screen
        // has handled the typed text.
        type(v.getView(), R.id.spvendor, "Kente Outfitters");
        TestApp.settle();
        view(v, R.id.btnsubmit).performClick();
        ViewGroup rows = view(v, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        // Two rows and a total of 300 + 50.5 = 350.5 show that the 999 Expense is neither listed
        // nor summed.
        assertEquals(2, rows.getChildCount());
        assertTrue(TestApp.text(v.getView(), R.id.tvtotal).contains("350.5"));
    }

    @Test
    public void inventoryByVendorRejectsUnknownVendorAndReversedDates() {
        androidx.fragment.app.Fragment v = inventory(R.id.btninventory);
        // A start after the end gives dateerror even though no vendor is chosen yet. Once the
        // dates are put right, a name that matches no vendor gives select_vendor.
        period(v, "30/09/2026", "01/09/2026");
        view(v, R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.dateerror), TestApp.toast());
        period(v, "01/09/2026", "30/09/2026");
        type(v.getView(), R.id.spvendor, "Nobody Ltd");
        view(v, R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.select_vendor), TestApp.toast());
    }

    @Test
    public void itemsListShowsValueAndDeletesAnItem() throws Exception {
        seedCategoryAndItem();
        SearchAllInventoryItems list = inventory(R.id.btnallinventoryitems);
        View row = firstRow(list);
        assertEquals("Sweater", TestApp.text(row, R.id.tvitemname));
        // The total value is quantity 4 × selling price 12.5 = 50. startsWith allows any decimals
        // or text after it.
        assertTrue(TestApp.text(row, R.id.tvtotalvalue).startsWith("50"));
        row.findViewById(R.id.imgdelete).performClick();
        // Delete asks twice. Each pass waits for the newest dialog to be showing and presses its
        // positive button.
        for (int i = 0; i < 2; i++) {
            TestApp.waitUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                    && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
            org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btnpos).performClick();
        }
        // The deletion is confirmed by the stored items going to zero before the success toast is
        // read.
        TestApp.waitUntil(() -> records("inventory_item").size() == 0);
        TestApp.awaitNoLoadingDialog();
        assertEquals("Inventory Item Deleted Successfully", TestApp.toast());
    }

    @Test
    public void updateItemAddsStockAndSavesNewPrice() throws Exception {
        seedCategoryAndItem();
        SearchAllInventoryItems list = inventory(R.id.btnallinventoryitems);
        firstRow(list).performClick();
        // Tapping a row opens a dialog whose updateinventory action opens the update screen.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.updateinventory).performClick();
        androidx.fragment.app.Fragment u = await(com.telvavan.infoviewsims.fragment.Inventory.UpdateInventoryItem.class);
        // The stock field opens the dialog1 form, where 10 units at purchase price 28 are entered
        // and saved before the selling price is changed to 15.
        view(u, R.id.edtstock).performClick();
        View stock = dialog1();
        type(stock, R.id.edtstock, "10");
        type(stock, R.id.edtpurchaseprice, "28");
        stock.findViewById(R.id.tvsave).performClick();
        TestApp.waitUntil(() -> true);
        type(u.getView(), R.id.edtprice, "15");
        view(u, R.id.tvsave).performClick();
        // Waits on the price, the last field changed. The saved quantity is the 10 entered in the
        // stock dialog, and a count of 1 shows that the item was updated rather than added.
        TestApp.waitUntil(() -> TestApp.last("inventory_item").get("Selling_Unit_Price").getAsDouble() == 15.0);
        assertEquals(10.0, TestApp.last("inventory_item").get("Item_Quantity").getAsDouble(), 0.001);
        assertEquals(1, records("inventory_item").size());
    }

    @Test
    public void updateItemKeepsItsCategoryWhenTheDialogIsLeftUntouched() throws Exception {
        seedCategoryAndItem();
        SearchAllInventoryItems list = inventory(R.id.btnallinventoryitems);
        firstRow(list).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.updateinventory).performClick();
        androidx.fragment.app.Fragment u = await(com.telvavan.infoviewsims.fragment.Inventory.UpdateInventoryItem.class);
        // The category is read once from the loaded item and again after the picker is opened and
        // closed with back. Leaving the picker without a choice must keep Uniforms.
        assertEquals("Uniforms", TestApp.text(u.getView(), R.id.tvcategory));
        view(u, R.id.btncategory).performClick();
        dialog1().findViewById(R.id.imgback).performClick();
        TestApp.waitUntil(() -> true);
        assertEquals("Uniforms", TestApp.text(u.getView(), R.id.tvcategory));
    }

    /** Stock issued shows in the item's history as a sale, and the item's quantity is lowered. */
    @Test
    public void issuedStockShowsInTheItemHistory() throws Exception {
        seedCategoryAndItem();
        androidx.fragment.app.Fragment sales = inventory(R.id.btnsales);
        View v = sales.getView();
        // Choosing rb2 and a student, then waiting for the single line in llinventory, sets up one
        // item line, which is filled with 3 of the seeded item.
        view(sales, R.id.rb2).performClick();
        pick(v, R.id.spstudent, "Kwame  Boateng");
        ViewGroup items = view(sales, R.id.llinventory);
        TestApp.waitUntil(() -> items.getChildCount() == 1);
        pick(items.getChildAt(0), R.id.spitem, "Sweater");
        type(items.getChildAt(0), R.id.etquantity, "3");
        type(v, R.id.etdesc, "Sweaters");
        type(v, R.id.etduedate, "15/09/2026");
        // Waits for a stock issuance record before the history screen is opened through the hub.
        clickAndAwaitRecords(view(sales, R.id.btnsubmit), "inventory_stock_issuance", 0);
        androidx.fragment.app.Fragment h = inventory(R.id.btnitemhistory);
        android.widget.AutoCompleteTextView item = view(h, R.id.spinventoryitem);
        // The item picker is filled after the screen opens, so the wait for a non-empty adapter
        // must come before pick.
        TestApp.waitUntil(() -> item.getAdapter() != null && item.getAdapter().getCount() > 0);
        pick(h.getView(), R.id.spinventoryitem, "Sweater");
        // The period is the day of the history record just written. It takes the first 10
        // characters (yyyy-MM-dd) and reformats them as dd/MM/yyyy, so the test does not depend on
        // the current date.
        String issued = java.time.LocalDate.parse(TestApp.last("inventory_history").get("Action_Datetime").getAsString()
                .substring(0, 10)).format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        period(h, issued, issued);
        view(h, R.id.btnsubmit).performClick();
        View row = firstRow(h);
        // In the expected row, 3 issued out of 4 leaves 1, and the amount is 3 × 12.5 = 37.5. The
        // stored item's quantity must be lowered to 1 as well.
        assertEquals("Sale", TestApp.text(row, R.id.tvsale));
        assertEquals("3", TestApp.text(row, R.id.tvqty));
        assertEquals("1", TestApp.text(row, R.id.tvcurrentqty));
        assertEquals("37.5", TestApp.text(row, R.id.tvamount));
        assertEquals("Ama Mensah", TestApp.text(row, R.id.tvstaff));
        assertEquals("1", records("inventory_item").get(0).getAsJsonObject().get("Item_Quantity").getAsString());
    }

    /** The history chart has one bar per month of each year, in calendar order. */
    @Test
    public void itemHistoryChartKeepsEachYearsMonthsApart() throws Exception {
        seedCategoryAndItem();
        // Common fields of a Deduction history row for the seeded item. Each post appends its own
        // identifier, quantity and action time and closes the object.
        String row = "{\"Inventory_Item_Identifier\":31,\"Inventory_Category_Identifier\":7,\"Item_Name\":\"Sweater\","
                + "\"Category_Name\":\"Uniforms\",\"Purchase_Unit_Price\":\"30\",\"Selling_Unit_Price\":\"12.5\",\"School_Identifier\":1,"
                + "\"Inventory_Transaction_Type\":\"Deduction\",\"Current_Item_Quantity\":\"4\",\"Amount\":\"25\",\"Created_By\":\"Ama\","
                + "\"Frist_Name\":\"Ama\",\"Last_Name\":\"Mensah\",\"Inventory_Item_Stock_History_Identifier\":";
        // The three rows span two years and are posted out of calendar order, with a March in each
        // year. The chart must therefore sort by year and month and keep the two Marches apart.
        TestApp.post("inventory_history", row + "1,\"Item_Quantity\":\"2\",\"Action_Datetime\":\"2025-03-10T09:00:00.000Z\"}");
        TestApp.post("inventory_history", row + "2,\"Item_Quantity\":\"3\",\"Action_Datetime\":\"2026-03-05T09:00:00.000Z\"}");
        TestApp.post("inventory_history", row + "3,\"Item_Quantity\":\"4\",\"Action_Datetime\":\"2026-01-12T09:00:00.000Z\"}");
        androidx.fragment.app.Fragment h = inventory(R.id.btnitemhistory);
        android.widget.AutoCompleteTextView item = view(h, R.id.spinventoryitem);
        TestApp.waitUntil(() -> item.getAdapter() != null && item.getAdapter().getCount() > 0);
        pick(h.getView(), R.id.spinventoryitem, "Sweater");
        // The period spans both years, so all three rows are returned.
        period(h, "01/01/2025", "31/12/2026");
        view(h, R.id.btnsubmit).performClick();
        // firstRow is called only for its wait, so the chart is read after the results have
        // arrived.
        firstRow(h);
        com.github.mikephil.charting.charts.BarChart chart = view(h, R.id.barchart);
        com.github.mikephil.charting.formatter.IAxisValueFormatter x = chart.getXAxis().getValueFormatter();
        // The x labels at indices 0 to 2 must be the three months in calendar order, each with a
        // two-digit year.
        assertEquals("Mar 25|Jan 26|Mar 26", x.getFormattedValue(0, null) + "|" + x.getFormattedValue(1, null) + "|" + x.getFormattedValue(2, null));
        assertEquals(3, chart.getData().getDataSetByIndex(1).getEntryCount()); // the sales
        // Entry 1 is the middle month, whose row carried quantity 4.
        assertEquals(4f, chart.getData().getDataSetByIndex(1).getEntryForIndex(1).getY(), 0.001);
    }

    @Test
    public void editCategoryShowsItsItemsAndSavesNewDescription() throws Exception {
        seedCategoryAndItem();
        SearchInventoryCategories list = inventory(R.id.btncategories);
        firstRow(list).performClick();
        androidx.fragment.app.Fragment u = await(com.telvavan.infoviewsims.fragment.Inventory.UpdateInventoryCategory.class);
        // The update screen lists the category's items, and the seeded item is its first row.
        assertEquals("Sweater", TestApp.text(firstRow(u), R.id.tvitemname));
        type(u.getView(), R.id.edtdesc, "Uniforms and sportswear");
        view(u, R.id.tvsave).performClick();
        // Waits until the stored category has the new description. A count of 1 then shows that
        // the save updated the category in place.
        TestApp.waitUntil(() -> "Uniforms and sportswear".equals(records("inventory_category").get(0).getAsJsonObject()
                .get("Category_Description").getAsString()));
        assertEquals(1, records("inventory_category").size());
    }

    @Test
    public void editCategoryDropsTheRowOfItsLastDeletedItem() throws Exception {
        seedCategoryAndItem();
        SearchInventoryCategories list = inventory(R.id.btncategories);
        firstRow(list).performClick();
        androidx.fragment.app.Fragment u = await(com.telvavan.infoviewsims.fragment.Inventory.UpdateInventoryCategory.class);
        // Deleting the only item from the category's own list goes through the same two
        // confirmations as on the items list.
        firstRow(u).findViewById(R.id.imgdelete).performClick();
        for (int i = 0; i < 2; i++) {
            TestApp.waitUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                    && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
            org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btnpos).performClick();
        }
        TestApp.waitUntil(() -> "Inventory Item Deleted Successfully".equals(TestApp.toast()));
        // After the toast, settle and an idle main looper let the list's refresh run, so the empty
        // llayout is checked only once pending work has finished.
        TestApp.settle();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(0, records("inventory_item").size());
        assertEquals(0, ((ViewGroup) view(u, R.id.llayout)).getChildCount());
    }

    @Test
    public void stockSaleNeedsItemsAndABuyer() {
        androidx.fragment.app.Fragment sales = inventory(R.id.btnsales);
        // With no items stored, adding a line shows no_inventoryitems, and submitting with no
        // buyer shows a prompt. No sale record is written.
        view(sales, R.id.btnadditem).performClick();
        assertEquals(main.getString(R.string.no_inventoryitems), TestApp.toast());
        view(sales, R.id.btnsubmit).performClick();
        assertEquals("Please select student or employee.", TestApp.toast());
        assertEquals(0, records("transaction/inventory").size());
    }

    @Test
    public void stockSalePostsTheSoldItemsAndShowsTheReceipt() throws Exception {
        TestApp.post("inventory_item", ITEM);
        // the receipt the backend records for the sale (the stand-in does not derive reports from writes)
        TestApp.post("transaction/payment_history", "{\"School_Identifier\":1,\"Student_Identifier\":1,\"General_Ledger_Identifier\":77,"
                + "\"Name\":\"Kwame Boateng\",\"Amount\":\"36\",\"Original_Amount\":\"36\",\"Created_Datetime\":\"2026-09-15T00:00:00.000Z\","
                + "\"Due_Date\":\"2026-09-15T00:00:00.000Z\",\"Bill_Status\":\"Paid\",\"Transaction_Type\":\"Inventory Payment\","
                + "\"Payment_Mode\":\"Cash\",\"Bank_Account_Name\":\"Cash Office\",\"Related_Transaction_To\":\"\",\"Cheque_Number\":\"\","
                + "\"Transaction_Description\":\"Sweaters\",\"Payer_Payee\":\"Efua Boateng\",\"Currency_Identifier\":1,"
                + "\"Currency_Short_Symbol\":\"GHS\",\"Classroom_Name\":\"Basic 4\",\"Bill_Payment_Receipt_S3_URL\":\"\","
                + "\"Created_By\":\"Ama Mensah\",\"Updated_Datetime\":\"2026-09-15T00:00:00.000Z\"}");
        androidx.fragment.app.Fragment sales = inventory(R.id.btnsales);
        View v = sales.getView();
        // rb1 and the student pick give the buyer. The item line then takes the item's selling
        // price 12.5 as its default amount.
        view(sales, R.id.rb1).performClick();
        pick(v, R.id.spstudent, "Kwame  Boateng");
        ViewGroup items = view(sales, R.id.llinventory);
        TestApp.waitUntil(() -> items.getChildCount() == 1);
        pick(items.getChildAt(0), R.id.spitem, "Sweater");
        assertEquals("12.5", TestApp.text(items.getChildAt(0), R.id.etamount));
        type(items.getChildAt(0), R.id.etquantity, "3");
        // Overriding the amount with 12 for 3 units makes the total 3 × 12 = 36, shown after a
        // colon.
        type(items.getChildAt(0), R.id.etamount, "12");
        assertTrue(TestApp.text(v, R.id.tvtotalamount).endsWith(": 36"));
        pick(v, R.id.spmodeofpayment, "Cash");
        type(v, R.id.etpayername, "Efua Boateng");
        type(v, R.id.etdesc, "Sweaters");
        type(v, R.id.etduedate, "15/09/2026");
        // Ticking chkviewreceipt makes the screen fetch and show the receipt after the sale, which
        // is checked at the end.
        view(sales, R.id.chkviewreceipt).performClick();
        clickAndAwaitRecords(view(sales, R.id.btnsubmit), "transaction/inventory", 0);
        // The stored sale carries student 1, term 1, amount 36, the chosen mode and the payer. Its
        // single bill line has item 31, quantity 3 and line amount 36.
        JsonObject sale = TestApp.last("transaction/inventory");
        assertEquals(1, sale.get("Student_Identifier").getAsInt());
        assertEquals(1, sale.get("School_Term_Identifier").getAsInt());
        assertEquals(36.0, sale.get("Amount").getAsDouble(), 0.001);
        assertEquals("Cash", sale.get("Payment_Mode").getAsString());
        assertEquals("Efua Boateng", sale.get("Payer_Payee").getAsString());
        assertEquals(201, sale.get("GL_Account_Type_Identifier").getAsInt());
        JsonObject line = sale.getAsJsonArray("Bill_Items").get(0).getAsJsonObject();
        assertEquals(31, line.get("Inventory_Item_Identifier").getAsInt());
        assertEquals(3, line.get("Inventory_Quantity").getAsInt());
        assertEquals(36.0, line.get("GL_Item_Amount").getAsDouble(), 0.001);
        // the receipt is fetched 7 s after the sale
        org.robolectric.shadows.ShadowLooper.idleMainLooper(7, java.util.concurrent.TimeUnit.SECONDS);
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog1") != null);
        TestApp.awaitNoLoadingDialog();
        // The receipt view is taken from the dialog under tag dialog1. Its flattened text must
        // hold the currency symbol with the total of the seeded receipt, and the payer name;
        // receipt.toString is the failure message.
        View receipt = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog1")).getDialog().findViewById(R.id.llitemsrevenue);
        assertTrue(receipt.toString(), text(receipt).contains("GHS 36"));
        assertTrue(text(receipt).contains("Efua Boateng"));
    }

    /** Types the period into the screen's start and end date fields. */
    private static void period(androidx.fragment.app.Fragment screen, String start, String end) {
        type(screen.getView(), R.id.etstartdate, start);
        type(screen.getView(), R.id.etenddate, end);
    }

    /** All text the views under root show, in order. */
    private static String text(View root) {
        // A TextView, including subclasses such as buttons and edit fields, ends the recursion
        // with its text and a | separator. A group adds its children's text depth-first, and any
        // other view adds nothing, so an empty group gives an empty string.
        if (root instanceof TextView) return ((TextView) root).getText() + "|";
        StringBuilder b = new StringBuilder();
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) b.append(text(((ViewGroup) root).getChildAt(i)));
        }
        return b.toString();
    }
}
