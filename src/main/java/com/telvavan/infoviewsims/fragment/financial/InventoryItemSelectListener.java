/*
 * Reacts to a finished request by finding the inventory item whose label matches the text in the
 * given field, storing that item's identifier on the owning fragment, and calling checkVoucher.
 * The result string is not read. A failure is only shown as an error alert.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.widget.AutoCompleteTextView;

import com.telvavan.infoviewsims.restapi.ParseController;

import java.util.HashMap;

class InventoryItemSelectListener implements ParseController.AsyncTaskCompleteListener {
    final AutoCompleteTextView spInventItem;
    final RecordExpenseFragment owner;

    InventoryItemSelectListener(RecordExpenseFragment recordExpenseFragment, AutoCompleteTextView spInvItem) {
        this.owner = recordExpenseFragment;
        spInventItem = spInvItem;
    }

    @Override
    public void onSuccess(String result) {
        // The typed text must exactly match an entry in listInventItems, and that index is reused
        // in listOfInventoryItems, so the two lists must stay aligned entry for entry.
        int position = owner.listInventItems.indexOf(spInventItem.getText().toString());
        owner.inventoryID = (String) ((HashMap) owner.listOfInventoryItems.get(position)).get("Inventory_Item_Identifier");
        owner.checkVoucher();
    }

    @Override
    public void onFailed(String error) {
        owner.displayErrorAlert(error);
    }
}
