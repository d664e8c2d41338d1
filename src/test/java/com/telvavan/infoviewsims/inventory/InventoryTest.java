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

/** Inventory management: items (INV-01, 02, 03), item history (INV-08), categories (INV-04, 05, 06), inventory by vendor (INV-09), stock sales checks (INV-07). */
public class InventoryTest extends HubTestBase {

    private static final String CATEGORY = "{\"Inventory_Category_Identifier\":7,\"Category_Name\":\"Uniforms\","
            + "\"Category_Description\":\"School wear\",\"Branch_Identifier\":1,\"School_Identifier\":1,"
            + "\"Total_Selling_Value\":\"1200\",\"Total_Purchase_Value\":\"800\",\"Category_Quantity\":\"40\","
            + "\"Category_Item_Quantity\":\"2\",\"Created_By\":\"Ama\",\"Updated_By\":\"Ama\","
            + "\"Created_Datetime\":\"2026-01-05 10:00:00\",\"Updated_Datetime\":\"2026-01-05 10:00:00\"}";

    private static final String ITEM = "{\"Inventory_Item_Identifier\":31,\"Item_Name\":\"Sweater\",\"Purchase_Unit_Price\":\"30\","
            + "\"Selling_Unit_Price\":\"12.5\",\"Item_Description\":\"Blue\",\"Item_Quantity\":\"4\","
            + "\"Inventory_Category_Identifier\":7,\"Created_By\":\"Ama\",\"Updated_By\":\"Ama\",\"SKU\":\"SW-1\","
            + "\"Created_Datetime\":\"2026-01-05 10:00:00\",\"Updated_Datetime\":\"2026-01-05 10:00:00\","
            + "\"Branch_Identifier\":1,\"School_Identifier\":1}";

    private <T extends androidx.fragment.app.Fragment> T inventory(int buttonId) {
        hub(main.getString(R.string.sims_dashboard_inventory_management), InventoryMgtFragment.class);
        return tap(buttonId);
    }

    @Test
    public void createCategoryPostsNameAndDescription() {
        SearchInventoryCategories list = inventory(R.id.btncategories);
        CreateInventoryCategory create = tap(R.id.btncreatecategory);
        type(create.getView(), R.id.edtname, "Books");
        type(create.getView(), R.id.edtdesc, "Text books");
        int before = records("inventory_category").size();
        clickAndAwaitRecords(view(create, R.id.tvsave), "inventory_category", before);
        JsonObject stored = last("inventory_category");
        assertEquals("Books", stored.get("Category_Name").getAsString());
        assertEquals("Text books", stored.get("Category_Description").getAsString());
        assertEquals("Active", stored.get("Status").getAsString());
        TestApp.waitUntil(() -> current() == list);
        ViewGroup rows = view(list, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        assertEquals("Books", ((TextView) rows.getChildAt(0).findViewById(R.id.tvcategory)).getText().toString());
    }

    @Test
    public void createCategoryNeedsNameAndDescription() {
        inventory(R.id.btncategories);
        CreateInventoryCategory create = tap(R.id.btncreatecategory);
        view(create, R.id.tvsave).performClick();
        assertEquals("Enter Category Name", toast());
        type(create.getView(), R.id.edtname, "Books");
        view(create, R.id.tvsave).performClick();
        assertEquals("Enter Category Description", toast());
        assertEquals(0, records("inventory_category").size());
    }

    @Test
    public void categoriesListShowsQuantityAndSellingValue() throws Exception {
        seed("inventory_category", CATEGORY);
        SearchInventoryCategories list = inventory(R.id.btncategories);
        ViewGroup rows = view(list, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        View row = rows.getChildAt(0);
        assertEquals("Uniforms", ((TextView) row.findViewById(R.id.tvcategory)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tvqty)).getText().toString().contains("40"));
        assertTrue(((TextView) row.findViewById(R.id.tvsellprice)).getText().toString().contains("1200"));
    }

    @Test
    public void createItemPostsItemInChosenCategory() throws Exception {
        seed("inventory_category", CATEGORY);
        inventory(R.id.btnallinventoryitems);
        CreateInventoryItem create = tap(R.id.btncreateinventory);
        view(create, R.id.btncategory).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog1") != null);
        DialogFragment d = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog1");
        ViewGroup cats = d.getView().findViewById(R.id.llayout);
        cats.getChildAt(1).performClick();
        d.getView().findViewById(R.id.imgback).performClick();
        TestApp.waitUntil(() -> true);
        type(create.getView(), R.id.edtname, "Sweater");
        type(create.getView(), R.id.edtprice, "45");
        type(create.getView(), R.id.edtsku, "SW-1");
        type(create.getView(), R.id.edtdesc, "Blue sweater");
        clickAndAwaitRecords(view(create, R.id.tvsave), "inventory_item", 0);
        JsonObject item = last("inventory_item");
        assertEquals("Sweater", item.get("Item_Name").getAsString());
        assertEquals("7", item.get("Inventory_Category_Identifier").getAsString());
        assertEquals(45.0, item.get("Selling_Unit_Price").getAsDouble(), 0.001);
        assertEquals("301", item.get("GL_Account_Type_Id").getAsString());
        TestApp.waitUntil(() -> current() instanceof SearchAllInventoryItems);
        ViewGroup rows = view(current(), R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        assertEquals("Sweater", ((TextView) rows.getChildAt(0).findViewById(R.id.tvitemname)).getText().toString());
    }

    @Test
    public void createItemNeedsNamePriceAndCategory() {
        inventory(R.id.btnallinventoryitems);
        CreateInventoryItem create = tap(R.id.btncreateinventory);
        view(create, R.id.tvsave).performClick();
        assertEquals("Enter Item Name", toast());
        type(create.getView(), R.id.edtname, "Sweater");
        view(create, R.id.tvsave).performClick();
        assertEquals("Enter Selling Price", toast());
        type(create.getView(), R.id.edtprice, "45");
        view(create, R.id.tvsave).performClick();
        assertEquals(main.getString(R.string.select_category), toast());
        assertEquals(0, records("inventory_item").size());
    }

    @Test
    public void inventoryByVendorTotalsOnlyInventoryPurchases() throws Exception {
        seed("school/vendors", "{\"School_Vendor_Identifier\":4,\"Vendor_Name\":\"Kente Outfitters\",\"School_Identifier\":1}");
        String expense = "{\"School_Identifier\":1,\"School_Vendor_Identifier\":4,\"Vendor_Name\":\"Kente Outfitters\","
                + "\"Created_Datetime\":\"2026-09-03T10:00:00.000Z\",";
        seed("school/expenses", expense + "\"Trasaction_Type\":\"Inventory Purchase\",\"GL_Item_Name\":\"Sweaters\",\"GL_Item_Amount\":\"300\"}");
        seed("school/expenses", expense + "\"Trasaction_Type\":\"Inventory Purchase\",\"GL_Item_Name\":\"Ties\",\"GL_Item_Amount\":\"50.5\"}");
        seed("school/expenses", expense + "\"Trasaction_Type\":\"Expense\",\"GL_Item_Name\":\"Repairs\",\"GL_Item_Amount\":\"999\"}");
        androidx.fragment.app.Fragment v = inventory(R.id.btninventory);
        type(v.getView(), R.id.etstartdate, "01/09/2026");
        type(v.getView(), R.id.etenddate, "30/09/2026");
        type(v.getView(), R.id.spvendor, "Kente Outfitters");
        TestApp.settle();
        view(v, R.id.btnsubmit).performClick();
        ViewGroup rows = view(v, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        assertEquals(2, rows.getChildCount());
        assertTrue(((TextView) view(v, R.id.tvtotal)).getText().toString().contains("350.5"));
    }

    @Test
    public void inventoryByVendorRejectsUnknownVendorAndReversedDates() {
        androidx.fragment.app.Fragment v = inventory(R.id.btninventory);
        type(v.getView(), R.id.etstartdate, "30/09/2026");
        type(v.getView(), R.id.etenddate, "01/09/2026");
        view(v, R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.dateerror), toast());
        type(v.getView(), R.id.etstartdate, "01/09/2026");
        type(v.getView(), R.id.etenddate, "30/09/2026");
        type(v.getView(), R.id.spvendor, "Nobody Ltd");
        view(v, R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.select_vendor), toast());
    }

    @Test
    public void itemsListShowsValueAndDeletesAnItem() throws Exception {
        seed("inventory_category", CATEGORY);
        seed("inventory_item", ITEM);
        SearchAllInventoryItems list = inventory(R.id.btnallinventoryitems);
        ViewGroup rows = view(list, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        View row = rows.getChildAt(0);
        assertEquals("Sweater", ((TextView) row.findViewById(R.id.tvitemname)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tvtotalvalue)).getText().toString().startsWith("50"));
        row.findViewById(R.id.imgdelete).performClick();
        for (int i = 0; i < 2; i++) {
            TestApp.waitUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                    && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
            org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btnpos).performClick();
        }
        TestApp.waitUntil(() -> records("inventory_item").size() == 0);
        settle();
        assertEquals("Inventory Item Deleted Successfully", toast());
    }

    @Test
    public void updateItemAddsStockAndSavesNewPrice() throws Exception {
        seed("inventory_category", CATEGORY);
        seed("inventory_item", ITEM);
        SearchAllInventoryItems list = inventory(R.id.btnallinventoryitems);
        ViewGroup rows = view(list, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        rows.getChildAt(0).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.updateinventory).performClick();
        TestApp.waitUntil(() -> current() instanceof com.telvavan.infoviewsims.fragment.Inventory.UpdateInventoryItem);
        settle();
        androidx.fragment.app.Fragment u = current();
        view(u, R.id.edtstock).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog1") != null);
        View stock = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog1")).getView();
        type(stock, R.id.edtstock, "10");
        type(stock, R.id.edtpurchaseprice, "28");
        stock.findViewById(R.id.tvsave).performClick();
        TestApp.waitUntil(() -> true);
        type(u.getView(), R.id.edtprice, "15");
        view(u, R.id.tvsave).performClick();
        TestApp.waitUntil(() -> last("inventory_item").get("Selling_Unit_Price").getAsDouble() == 15.0);
        assertEquals(10.0, last("inventory_item").get("Item_Quantity").getAsDouble(), 0.001);
        assertEquals(1, records("inventory_item").size());
    }

    @Test
    public void itemHistoryShowsSalesOfTheChosenItem() throws Exception {
        seed("inventory_item", ITEM);
        seed("inventory_history", "{\"Inventory_Item_Stock_History_Identifier\":1,\"Inventory_Item_Identifier\":31,"
                + "\"Inventory_Category_Identifier\":7,\"Item_Name\":\"Sweater\",\"Category_Name\":\"Uniforms\",\"Item_Quantity\":\"3\","
                + "\"Purchase_Unit_Price\":\"30\",\"Selling_Unit_Price\":\"12.5\",\"School_Identifier\":1,"
                + "\"Inventory_Transaction_Type\":\"Deduction\",\"Current_Item_Quantity\":\"1\",\"Created_By\":\"Ama\","
                + "\"Action_Datetime\":\"2026-09-14T09:00:00.000Z\",\"Frist_Name\":\"Ama\",\"Last_Name\":\"Mensah\",\"Amount\":\"37.5\"}");
        androidx.fragment.app.Fragment h = inventory(R.id.btnitemhistory);
        android.widget.AutoCompleteTextView item = view(h, R.id.spinventoryitem);
        TestApp.waitUntil(() -> item.getAdapter() != null && item.getAdapter().getCount() > 0);
        pick(h.getView(), R.id.spinventoryitem, "Sweater");
        type(h.getView(), R.id.etstartdate, "01/09/2026");
        type(h.getView(), R.id.etenddate, "30/09/2026");
        view(h, R.id.btnsubmit).performClick();
        ViewGroup rows = view(h, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        View row = rows.getChildAt(rows.getChildCount() - 1);
        assertEquals("Sale", ((TextView) row.findViewById(R.id.tvsale)).getText().toString());
        assertEquals("37.5", ((TextView) row.findViewById(R.id.tvamount)).getText().toString());
    }

    @Test
    public void editCategoryShowsItsItemsAndSavesNewDescription() throws Exception {
        seed("inventory_category", CATEGORY);
        seed("inventory_item", ITEM);
        SearchInventoryCategories list = inventory(R.id.btncategories);
        ViewGroup rows = view(list, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        rows.getChildAt(0).performClick();
        TestApp.waitUntil(() -> current() instanceof com.telvavan.infoviewsims.fragment.Inventory.UpdateInventoryCategory);
        settle();
        androidx.fragment.app.Fragment u = current();
        ViewGroup items = view(u, R.id.llayout);
        TestApp.waitUntil(() -> items.getChildCount() > 0);
        assertEquals("Sweater", ((TextView) items.getChildAt(0).findViewById(R.id.tvitemname)).getText().toString());
        type(u.getView(), R.id.edtdesc, "Uniforms and sportswear");
        view(u, R.id.tvsave).performClick();
        TestApp.waitUntil(() -> "Uniforms and sportswear".equals(records("inventory_category").get(0).getAsJsonObject()
                .get("Category_Description").getAsString()));
        assertEquals(1, records("inventory_category").size());
    }

    @Test
    public void stockSaleNeedsItemsAndABuyer() {
        androidx.fragment.app.Fragment sales = inventory(R.id.btnsales);
        view(sales, R.id.btnadditem).performClick();
        assertEquals(main.getString(R.string.no_inventoryitems), toast());
        view(sales, R.id.btnsubmit).performClick();
        assertEquals("Please select student or employee.", toast());
        assertEquals(0, records("transaction/inventory").size());
    }
}
