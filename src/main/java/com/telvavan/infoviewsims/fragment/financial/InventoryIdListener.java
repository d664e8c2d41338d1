package com.telvavan.infoviewsims.fragment.financial;

import com.telvavan.infoviewsims.restapi.ParseController;

import org.json.JSONObject;

class InventoryIdListener implements ParseController.AsyncTaskCompleteListener {
    final RecordExpenseFragment owner;

    InventoryIdListener(RecordExpenseFragment recordExpenseFragment) {
        this.owner = recordExpenseFragment;
    }

    @Override
    public void onSuccess(String result) {
        // The id is read from the key with spaces. If parsing fails, the error is logged and shown,
        // and checkVoucher is not called.
        try {
            JSONObject object = new JSONObject(result);
            owner.inventoryID = object.getString("Inventory Item Identifier");
            owner.checkVoucher();
        } catch (Exception e) {
            e.printStackTrace();
            owner.displayErrorAlert(e.toString());
        }
    }

    @Override
    public void onFailed(String error) {
        owner.displayErrorAlert(error);
    }
}
