/*
 * Shows the new-item form, where the stock, picture and category fields each open a dialog whose
 * answer comes back through onActivityResult under its request code (12, 10 and 102). Before
 * anything can be saved, two requests start from onActivityCreated: one for the school's inventory
 * account id, without which callApi refuses to save, and, when the shared category list is still
 * empty, one for the categories for the picker. callApi checks the account, builds the JSON body
 * from the form and the dialog results, and passes it to the shared save in CreateInventoryRecord,
 * whose onSaved hook raises reloadInventory.
 */
package com.telvavan.infoviewsims.fragment.Inventory;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputEditText;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.AddStockDialog;
import com.telvavan.infoviewsims.dialog.InventoryCategoryDialog;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates a new inventory item (name, category, selling price, SKU, description, opening stock
 * and purchase price) for one or more branches. Uses the same form as UpdateInventoryItem.
 */
public class CreateInventoryItem extends CreateInventoryRecord {
    /**
     * Set once an item has been created, so that SearchAllInventoryItems fetches its list again
     * instead of showing the copy it kept.
     */
    public static boolean reloadInventory = false;

    private TextView tvTitle, tvCategory;
    private TextInputEditText edtName, edtPrice, edtSku, edtStock, edtdesc;
    private ImageView imgPic;
    /**
     * The picture's Uri from the picture dialog, null when none; it is handed back to that dialog
     * as its Image argument when the dialog is reopened.
     */
    private Uri selectedImage = null;
    /**
     * Opening stock and purchase price from the stock dialog; stock stays as text and is "0" when
     * none was entered, and both go into the item body.
     */
    private double purchasePrice = 0;
    private String stock = "0";
    /**
     * 0 means not chosen or not yet known: categoryID blocks the save until a category is picked,
     * and inventoryAccountID blocks it until getSubAccountID finds the account.
     */
    private int categoryID = 0, inventoryAccountID = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getSubAccountID();
        // Opened from outside the item list (stock sales, payments), the category picker has no
        // categories yet, so they are fetched here.
        if (SearchAllInventoryItems.listOfCategories == null || SearchAllInventoryItems.listOfCategories.size() == 0)
            getCategories();
    }

    private void getCategories() {
        HashMap<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "inventory_category?school_id=" + pref.getSchoolId());
        // Fetches the school's categories without a progress message; a failed request leaves the
        // shared list as it was, so the picker still has no categories.
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, "", new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ArrayList<HashMap<String, String>> list = new ArrayList<>();
                    JSONArray array = new JSONArray(response);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        HashMap<String, String> sn = new HashMap<>();
                        sn.put("Inventory_Category_Identifier", jsonObject.getString("Inventory_Category_Identifier"));
                        sn.put("Category_Name", jsonObject.getString("Category_Name"));
                        sn.put("Branch_Identifier", jsonObject.optString("Branch_Identifier"));
                        // Every fetched category starts unchecked.
                        sn.put("isChecked", "false");
                        list.add(sn);
                    }
                    // When SchoolBranch.totalEmployeeBranches is above zero, the list is passed
                    // through SchoolBranch.filterBranch before it is stored.
                    if (SchoolBranch.totalEmployeeBranches > 0)
                        list = new ArrayList<>(SchoolBranch.filterBranch(list));
                    // Stored in the static list of SearchAllInventoryItems, the same list the
                    // check in onActivityCreated tests, so later openings of this screen skip the
                    // fetch.
                    SearchAllInventoryItems.listOfCategories = list;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.createitems, container, false);
        pref = new UserPreference(getActivity());
        // Branches are taken unchecked, ready for the branch question in save.
        initBranches();
        // No category is preselected in the category picker.
        if (SearchAllInventoryItems.listOfCategories != null) {
            // The flags are stored in the shared maps, so any left set by an earlier use of the
            // list are cleared here.
            for (HashMap<String, String> rowData : SearchAllInventoryItems.listOfCategories) {
                rowData.put("isChecked", "false");
            }
        }
        initUI(view);
        return view;
    }

    private void initUI(View v) {
        tvTitle = v.findViewById(R.id.tvheader1);
        tvSave = v.findViewById(R.id.tvsave);
        tvItemName = v.findViewById(R.id.tvnewitem);
        tvColor = v.findViewById(R.id.tvcolor);
        tvCategory = v.findViewById(R.id.tvcategory);
        imgPic = v.findViewById(R.id.imgpic);
        edtName = v.findViewById(R.id.edtname);
        edtPrice = v.findViewById(R.id.edtprice);
        edtSku = v.findViewById(R.id.edtsku);
        edtStock = v.findViewById(R.id.edtstock);
        edtdesc = v.findViewById(R.id.edtdesc);
        tvTitle.setText(getString(R.string.add_item));
        tvSave.setText(getString(R.string.save));
        tvCategory.setText(getString(R.string.select_category));
        tvItemName.setText("New Item");
        // The stock field works as a button: it shows this text until a stock is entered, and a
        // tap opens the stock dialog.
        edtStock.setText("Receive Stock");

        watchName(edtName, "New Item");

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in the order name, selling price, category, and only the first
                // failure is shown; the price text itself is parsed later in callApi.
                if (edtName.getText().toString().trim().length() == 0) {
                    Utils.showToast(getActivity(), "Enter Item Name");
                } else if (edtPrice.getText().toString().trim().length() == 0) {
                    Utils.showToast(getActivity(), "Enter Selling Price");
                } else if (categoryID <= 0) {
                    Utils.showToast(getActivity(), getString(R.string.select_category));
                } else {
                    callApi();
                }
            }
        });
        v.findViewById(R.id.imgclearbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        edtStock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStockDialog();
            }
        });
        View.OnClickListener openPicture = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEditDialog();
            }
        };
        tvColor.setOnClickListener(openPicture);
        imgPic.setOnClickListener(openPicture);
        v.findViewById(R.id.btncategory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm3 = getActivity().getSupportFragmentManager();
                FragmentTransaction ft3 = fm3.beginTransaction();
                // A dialog still registered under "dialog1" is removed in the same transaction, so
                // only one of this screen's dialogs exists at a time; addToBackStack lets Back
                // close it.
                Fragment frag3 = fm3.findFragmentByTag("dialog1");
                if (frag3 != null)
                    ft3.remove(frag3);
                ft3.addToBackStack(null);
                DialogFragment dialog3 = new InventoryCategoryDialog();
                // The category picker returns its choice to onActivityResult with request code
                // 102.
                dialog3.setTargetFragment(CreateInventoryItem.this, 102);
                dialog3.show(ft3, "dialog1");
            }
        });
    }

    /**
     * Builds the item body, then asks for the branches (as UpdateInventoryItem does) and sends one
     * POST per checked branch, or a single POST.
     */
    private void callApi() {
        // The account id is 0 until getSubAccountID finds a default account, which includes while
        // that request is still running or after it failed.
        if (inventoryAccountID == 0) {
            Utils.showAlert(getActivity(), "Note", "Inventory has not been configured for your school. Please contact the admin.");
            return;
        }
        try {
            final JSONObject manualJSonObject = new JSONObject();
            manualJSonObject.put("item_name", edtName.getText().toString().trim());
            manualJSonObject.put("school_id", Integer.valueOf(pref.getSchoolId()));
            manualJSonObject.put("category_id", categoryID);
            manualJSonObject.put("purchase_price", purchasePrice);
            // stock is "0" unless the stock dialog returned a number, so an item without opening
            // stock is sent with quantity 0.
            manualJSonObject.put("quantity", Double.valueOf(convertNullToZerp(stock)));
            // A selling price such as "12a" makes Double.valueOf throw NumberFormatException,
            // which is caught below and answered with the price toast; "12" is sent as 12.0.
            manualJSonObject.put("selling_price", Double.valueOf(edtPrice.getText().toString().trim()));
            manualJSonObject.put("sku", edtSku.getText().toString().trim());
            manualJSonObject.put("description", edtdesc.getText().toString().trim());
            manualJSonObject.put("GL_Account_Type_Id", inventoryAccountID);
            manualJSonObject.put("Created_By", pref.getName());

            // save may first ask for the branches; each POST then carries this body with the
            // Branch_Identifier of its branch.
            save(manualJSonObject, "inventory_item");
        } catch (NumberFormatException e) {
            Utils.showToast(getActivity(), "Enter Selling Price");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaved() {
        // Runs on each successful POST, even when other branches fail, so the item list reloads
        // whenever at least one item was created.
        reloadInventory = true;
    }

    /**
     * The school's inventory account: the first one marked as default. Until it is known, nothing
     * can be created.
     */
    private void getSubAccountID() {
        // Cleared first, so until this request answers, a tap on save shows the not-configured
        // alert.
        inventoryAccountID = 0;
        HashMap<String, String> params = new HashMap<>();
        // Asks for the account types named inventory and shows the loading message while waiting.
        params.put("url", Constant.URL + "school/account_types?school_id=" + pref.getSchoolId() + "&account_name=inventory");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                // The answer is ignored once the fragment is no longer attached, since it may
                // arrive after the screen was left.
                if (isAdded()) {
                    try {
                        JSONArray order_Array = new JSONArray(result);
                        for (int i = 0; i < order_Array.length(); i++) {
                            JSONObject order_data = order_Array.getJSONObject(i);
                            // The first row whose Default_Revenue_Account_Indicator is "1" wins,
                            // and with no such row the id stays 0; for rows flagged 0, 1, 1 the
                            // second row's GL_Account_Type_Identifier is taken.
                            if (order_data.getString("Default_Revenue_Account_Indicator").equalsIgnoreCase("1")) {
                                inventoryAccountID = Integer.valueOf(order_data.getString("GL_Account_Type_Identifier"));
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed(String result) {

            }
        });
    }

    private void openStockDialog() {
        FragmentManager fm3 = getActivity().getSupportFragmentManager();
        FragmentTransaction ft3 = fm3.beginTransaction();
        Fragment frag3 = fm3.findFragmentByTag("dialog1");
        if (frag3 != null)
            ft3.remove(frag3);
        ft3.addToBackStack(null);
        Bundle bundle1 = new Bundle();
        // Defaults are passed as empty strings so the dialog starts blank: stock "0" and price 0
        // become "", while stock "5" and price 12.5 become "5" and "12.5".
        bundle1.putString("stock_number", "0".equals(stock) ? "" : stock);
        bundle1.putString("purchase_price", purchasePrice == 0 ? "" : String.valueOf(purchasePrice));
        DialogFragment dialog3 = new AddStockDialog();
        dialog3.setArguments(bundle1);
        dialog3.setTargetFragment(this, 12);
        dialog3.show(ft3, "dialog1");
    }

    private void openEditDialog() {
        FragmentManager fm3 = getActivity().getSupportFragmentManager();
        FragmentTransaction ft3 = fm3.beginTransaction();
        Fragment frag3 = fm3.findFragmentByTag("dialog1");
        if (frag3 != null)
            ft3.remove(frag3);
        ft3.addToBackStack(null);
        Bundle bundle1 = new Bundle();
        bundle1.putString("short_name", tvColor.getText().toString());
        bundle1.putString("name", tvItemName.getText().toString());
        // Image is "" when no picture has been chosen.
        bundle1.putString("Image", selectedImage == null ? "" : selectedImage.toString());
        DialogFragment dialog3 = new SelectInventoryColorPicture();
        dialog3.setArguments(bundle1);
        dialog3.setTargetFragment(this, 10);
        dialog3.show(ft3, "dialog1");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With no Intent there is nothing to read, and the form stays as it is.
        if (data == null)
            return;
        if (requestCode == 12) {
            // A blank stock answer resets stock to "0" and the field to its button text, while "7"
            // shows "7 In Stock"; the price falls back to 0 when its extra is missing.
            stock = data.getStringExtra("stock_number").trim();
            purchasePrice = data.getDoubleExtra("purchase_price", 0);
            if (stock.length() > 0) {
                edtStock.setText(stock + " In Stock");
            } else {
                stock = "0";
                edtStock.setText("Receive Stock");
            }
        } else if (requestCode == 10) {
            String Image = data.getStringExtra("Image");
            if (Image != null && Image.trim().length() > 0) {
                selectedImage = Uri.parse(Image);
                imgPic.setImageURI(selectedImage);
                // With a picture, the badge becomes INVISIBLE but keeps its space and the picture
                // is shown; without one, the badge returns and the picture is cleared and set to
                // GONE.
                tvColor.setVisibility(View.INVISIBLE);
                imgPic.setVisibility(View.VISIBLE);
            } else {
                selectedImage = null;
                tvColor.setVisibility(View.VISIBLE);
                imgPic.setVisibility(View.GONE);
                imgPic.setImageURI(null);
            }
        } else if (requestCode == 102) {
            // The id passes through convertNullToZerp before parsing; a value of 0 or less means
            // no category, so the label returns to the prompt and the save stays blocked.
            categoryID = Integer.valueOf(convertNullToZerp(data.getStringExtra("Inventory_Category_Identifier")));
            if (categoryID > 0) {
                tvCategory.setText(data.getStringExtra("Category_Name"));
            } else {
                tvCategory.setText(getString(R.string.select_category));
            }
        }
    }
}
