/*
 * Lets the user edit an existing inventory category; the static updateMap must hold that category
 * before the view is created, or the fragment removes itself. The name and description are
 * prefilled, a short badge previews the name, and the category's items are fetched and drawn as
 * sorted rows. Each row opens a detail dialog or a two-step delete confirmation, and a delete
 * reloads the list. Saving checks both fields, then sends the category once or, through a branch
 * picker, once per checked branch as a PUT or POST to inventory_category. The branch "ischecked"
 * flags, the item list and two response counters are the state these steps share.
 */
package com.telvavan.infoviewsims.fragment.Inventory;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses members inherited from BaseFragment: mCommitCallback, displaySuccessAlert,
 * displayErrorAlert, displayMessage, convertNullToZerp, getText and userActivityLogUrl.
 */
public class UpdateInventoryCategory extends BaseFragment {

    private LinearLayout llayout;
    private UserPreference pref;
    private TextView tvSave,tvItemName,tvTitle,tvColor;

    private ImageView imgPic;

    private TextInputEditText edtName,edtDesc;

    /**
     * Must be assigned before onCreateView runs. The keys read are Category_Name,
     * Category_Description, Inventory_Category_Identifier and Branch_Identifier. Being static, it
     * is not tied to this instance.
     */
    public static HashMap<String, String> updateMap = null;
    /**
     * Branch maps, each with an "ischecked" flag stored as the text "true" or "false". The picker
     * shows and toggles it, and each successful save resets it.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>();
    /**
     * Items of this category from the last parsed response, sorted by Item_Name. Row tags and
     * deleteTag are indexes into this list.
     */
    private ArrayList<HashMap<String, String>> listOfInventorys = new ArrayList<>();

    /**
     * Groups thousands and keeps two fixed decimals. For example, 1234567.891 formats as
     * 1,234,567.89 and 5 as 5.00.
     */
    private  DecimalFormat decimalFormat = new DecimalFormat("###,###,##0.00");
    /**
     * Counts checked branches as the picker's save loop walks them. Each branch response
     * increments submittedBranchItems, and an alert appears only when the two are equal. With two
     * checked branches, the first response is silent and the second decides the outcome.
     */
    private int selectedBranches = 0;
    private  int submittedBranchItems = 0;
    /**
     * deleteTag holds the list index of the row whose delete icon was tapped, and cateID the
     * numeric id of the loaded category. If either is -1, deleteItem does nothing.
     */
    private int deleteTag = -1, cateID = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        View view = inflater.inflate(R.layout.create_category, container, false);

        pref = new UserPreference(getActivity());
        initUI(view);

        // new ArrayList copies only references, so the "ischecked" flags written below land in the
        // same HashMap objects held by SchoolBranch.listOfBranch.
        listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);

        // Clears every flag, so only the category's own branch starts checked.
        for (HashMap<String, String> map: listOfBranch) {
            map.put("ischecked","false");
        }

        if (updateMap != null) {
            // initUI has already attached the name watcher, so this setText fires it before the
            // lines below adjust the preview.
            edtName.setText(updateMap.get("Category_Name"));
            edtDesc.setText(updateMap.get("Category_Description"));

            // Starts the asynchronous item load; the rows appear only when the response arrives.
            getCategoryItem(updateMap.get("Inventory_Category_Identifier"));

            // Builds the preview from the trimmed name. A single character is shown whole; longer
            // names show their first two characters in tvColor. For example, "Stationery" gives
            // "St", with the full name in tvItemName.
            String inputCode = edtName.getText().toString().trim();
            if (inputCode.trim().length() > 0) {
                tvSave.setBackgroundColor(getResources().getColor(R.color.head_bottom_blue_color));
                tvSave.setTextColor(getResources().getColor(R.color.whitecolor));
                if (inputCode.length() == 1) {
                    tvColor.setText(inputCode);
                    tvItemName.setText(inputCode);
                } else if (inputCode.length() > 1) {
                    tvColor.setText(inputCode.substring(0, 2));
                    tvItemName.setText(inputCode);
                }
                // Repeats the full-name write for names under ten characters; longer names already
                // got it in the branch above.
                if (inputCode.length() < 10) {
                    tvItemName.setText(inputCode);
                }
            }

            // Checks the branch whose Branch_Identifier matches the category's, compared without
            // case. A missing or null value checks nothing.
            if (listOfBranch.size() > 0) {
                for (HashMap<String,String> map :listOfBranch) {
                    if (updateMap.containsKey("Branch_Identifier") && updateMap.get("Branch_Identifier") != null && updateMap.get("Branch_Identifier").equalsIgnoreCase(map.get("Branch_Identifier"))) {
                        map.put("ischecked","true");
                    }
                }
            }

        } else {
            // With no category to edit, the fragment pops itself off the back stack but still
            // returns its view.
            getActivity().getSupportFragmentManager().popBackStack();
        }

        return view;
    }

    private void initUI(View view) {

        llayout = view.findViewById(R.id.llayout);
        tvSave = view.findViewById(R.id.tvsave);
        tvItemName = view.findViewById(R.id.tvnewitem);
        tvTitle = view.findViewById(R.id.tvheader1);
        tvColor = view.findViewById(R.id.tvcolor);
        imgPic = view.findViewById(R.id.imgpic);
        edtName = view.findViewById(R.id.edtname);
        edtDesc = view.findViewById(R.id.edtdesc);

        // Reuses the create_category layout, retitled for editing.
        tvTitle.setText("Update Category");
        tvSave.setText(getString(R.string.update));

        // Keeps the save button and badge in step with the name while the user types.
        edtName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Unlike onCreateView, this measures the untrimmed text. tvColor changes only at
                // one or two characters, so typing keeps the first two. tvItemName follows the
                // text only below ten characters, so typing "Stationery" leaves it at "Stationer".
                // Blank text greys the button and resets the preview to "New".
                String inputCode = editable.toString();
                if (inputCode.trim().length() > 0) {
                    tvSave.setBackgroundColor(getResources().getColor(R.color.head_bottom_blue_color));
                    tvSave.setTextColor(getResources().getColor(R.color.whitecolor));
                    if (inputCode.length() == 1 || inputCode.length() == 2) {
                        tvColor.setText(inputCode);
                        tvItemName.setText(inputCode);
                    }
                    if (inputCode.length() < 10) {
                        tvItemName.setText(inputCode);
                    }
                } else {

                    tvSave.setBackgroundColor(getResources().getColor(R.color.gray));
                    tvSave.setTextColor(getResources().getColor(R.color.gray1));

                    tvColor.setText("");
                    tvItemName.setText("New");
                }
            }
        });

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name is checked before the description, so only the first empty field is
                // reported. Both are trimmed, so whitespace alone counts as empty.
                if (edtName.getText().toString().trim().length() == 0) {
                    Utils.showToast(getActivity(),"Enter Category Name");
                } else if (edtDesc.getText().toString().trim().length() == 0) {
                    Utils.showToast(getActivity(),"Enter Category Description");
                } else {
                    callApi();
                }
            }
        });

        view.findViewById(R.id.imgclearbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without saving by popping the back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    private void getCategoryItem(String cateID) {
        // Stored for deleteItem and for the reload after a delete. A non-numeric id throws
        // NumberFormatException here, before any request is made.
        this.cateID = Integer.valueOf(cateID);
        HashMap<String, String> map = new HashMap<String, String>();
        // GET of the items for this school and category.
        map.put("url", Constant.URL + "inventory_item?school_id=" + pref.getSchoolId() + "&category_id=" + cateID);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, "", new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {

                // Ignores the response if the fragment is no longer attached to its activity.
                if (isAdded()) {

                    listOfInventorys.clear();

                    // getString throws on any missing key, which lands in the catch after part of
                    // the list is filled and before setData, so the rows on screen stay as they
                    // were. Branch_Identifier uses optString and becomes an empty string when
                    // absent.
                    try {
                        JSONArray array = new JSONArray(response);
                        if (array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<>();
                                map.put("Inventory_Item_Identifier", obj.getString("Inventory_Item_Identifier"));
                                map.put("Item_Name", obj.getString("Item_Name"));
                                map.put("Purchase_Unit_Price", obj.getString("Purchase_Unit_Price"));
                                map.put("Selling_Unit_Price", obj.getString("Selling_Unit_Price"));
                                map.put("Item_Description", obj.getString("Item_Description"));
                                map.put("Item_Quantity", obj.getString("Item_Quantity"));
                                map.put("Inventory_Category_Identifier", obj.getString("Inventory_Category_Identifier"));
                                map.put("Created_By", obj.getString("Created_By"));
                                map.put("Updated_By", obj.getString("Updated_By"));
                                map.put("SKU", obj.getString("SKU"));
                                map.put("Created_Datetime", obj.getString("Created_Datetime"));
                                map.put("Updated_Datetime", obj.getString("Updated_Datetime"));
                                map.put("Branch_Identifier", obj.optString("Branch_Identifier"));
                                listOfInventorys.add(map);
                            }
                        }
                        if (listOfInventorys.size() > 0) {
                            // Case-sensitive ordering by Item_Name, so "apple" sorts after "Zinc".
                            Collections.sort(listOfInventorys, new Comparator<HashMap<String, String>>() {
                                @Override
                                public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                                    return lhs.get("Item_Name").compareTo(rhs.get("Item_Name"));
                                }
                            });
                        }
                        // Also runs for an empty array, which clears every row.
                        setData();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed(String result) {
                // A failure leaves the current list and rows unchanged.
                if (isAdded()) {

                }
            }
        });
    }

    /**
     * Rebuilds every item row from listOfInventorys. Each row is tagged with its index so its
     * click handlers can find their item.
     */
    private void setData() {

        llayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfInventorys.size(); i++) {
            final View row = inflater.inflate(R.layout.rowinventoryitems, llayout, false);
            row.setTag(i);
            final HashMap<String, String> item = listOfInventorys.get(i);
            final TextView tvColor = (TextView) row.findViewById(R.id.tvcolor);
            final TextView tvItemName = (TextView) row.findViewById(R.id.tvitemname);
            final TextView tvItemAmount = (TextView) row.findViewById(R.id.tvitemamount);
            final TextView tvTotalValue = (TextView) row.findViewById(R.id.tvtotalvalue);
            final TextView tvItemQty = (TextView) row.findViewById(R.id.tvitemquantity);
            ImageView imgdelete = (ImageView) row.findViewById(R.id.imgdelete);
            View topview = row.findViewById(R.id.topview);
            // Only the first row shows its topview.
            if (i == 0) {
                topview.setVisibility(View.VISIBLE);
            } else {
                topview.setVisibility(View.GONE);
            }
            final String itemName = item.get("Item_Name");
            // Two characters are shown when the trimmed name has more than one, which ensures
            // substring has at least two characters to take. For example, "Pen" gives "Pe".
            if (itemName.trim().length() > 1) {
                tvColor.setText(itemName.substring(0, 2));
            } else {
                tvColor.setText(itemName);
            }
            tvItemName.setText(itemName);
            // Prices and quantity pass through convertNullToZerp before Double.valueOf, which
            // throws NumberFormatException on any non-numeric text.
            final double amt = Double.valueOf(convertNullToZerp(item.get("Selling_Unit_Price")));
            tvItemAmount.setText(decimalFormat.format(amt));

            final double itemQty = Double.valueOf(convertNullToZerp(item.get("Item_Quantity")));
            // Quantity is displayed rounded, e.g. 2.5 as 3, but the totals below use the unrounded
            // value.
            tvItemQty.setText(String.valueOf(Math.round(itemQty)));

            // Selling value is price times quantity: 12.5 × 4 = 50, shown here as 50.00. val keeps
            // the unformatted "50.0", which the detail dialog shows as it is.
            double itemValue = (amt * itemQty);
            tvTotalValue.setText(decimalFormat.format(itemValue));
            final String qty = String.valueOf(Math.round(itemQty));
            final String val = String.valueOf(itemValue);
            final String sku = item.get("SKU");
            final double purchase_Unit_Price = Double.valueOf(convertNullToZerp(item.get("Purchase_Unit_Price")));
            final String itemDes = String.valueOf(item.get("Item_Description"));

            // Cost uses the purchase price instead: 8 × 4 = 32, formatted only in the dialog.
            final double totalAmt = (itemQty * Double.valueOf(convertNullToZerp(item.get("Purchase_Unit_Price"))));

            imgdelete.setOnClickListener(view ->{
                // The index goes into a field because the two confirmation dialogs that follow
                // don't pass it along.
                deleteTag = (int) row.getTag();
                deleteDialog();
            });

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int tag = (int) row.getTag();
                    // Passes this row's precomputed figures plus the list and index, which the
                    // dialog's buttons use to look up the full item map.
                    moreDetails(purchase_Unit_Price, totalAmt, itemDes, itemName, qty, amt, val, sku, listOfInventorys, tag);

                }
            });

            llayout.addView(row);
        }
    }

    /**
     * Both buttons check their permission, navigate or show a toast, and then dismiss the dialog
     * either way.
     */
    private void moreDetails(double purchase_Unit_Price, double totalAmt, String itemDes, String itemName, String qty, double amt, String val, String sku, ArrayList<HashMap<String, String>> listOfInventorys, int tag) {

        final Dialog simpledialog = new Dialog(getActivity());

        View promptView = LayoutInflater.from(getActivity()).inflate(R.layout.inventoryextradata, llayout, false);
        simpledialog.setContentView(promptView);
        TextView txtitem = (TextView) simpledialog.findViewById(R.id.txtitem);
        TextView txtdescription = (TextView) simpledialog.findViewById(R.id.txtdescription);
        TextView txttotalcost = (TextView) simpledialog.findViewById(R.id.txttotalcost);
        TextView txtpurchasingprice = (TextView) simpledialog.findViewById(R.id.txtpurchasingprice);
        TextView txtsellingprice = (TextView) simpledialog.findViewById(R.id.txtsellingprice);
        TextView txtsku = (TextView) simpledialog.findViewById(R.id.txtsku);
        TextView txttotalvalue = (TextView) simpledialog.findViewById(R.id.txttotalvalue);
        TextView txtquantity = (TextView) simpledialog.findViewById(R.id.currentquantity);
        Button updateinventory = (Button) simpledialog.findViewById(R.id.updateinventory);
        Button btnhistory = (Button) simpledialog.findViewById(R.id.btnhistory);


        // String.valueOf turns a missing description into "null". Any text containing "null", and
        // any empty text, is shown as a dash placeholder.
        if(itemDes.contains("null") || itemDes.equals("")){
            txtdescription.setText("   --  ");
        }else{
            txtdescription.setText(itemDes);
        }
        txttotalcost.setText(decimalFormat.format(totalAmt));
        txtpurchasingprice.setText(decimalFormat.format(purchase_Unit_Price));
        txtitem.setText(itemName);
        txtquantity.setText(qty);
        txtsellingprice.setText(decimalFormat.format(amt));
        txttotalvalue.setText(val);
        txtsku.setText(sku);

        updateinventory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(pref.getPERMISSION_UPDATEINVENTORYITEM() != false) {
                    // Hands the item to the update screen through its static updateMap before
                    // committing that screen.
                    UpdateInventoryItem.updateMap = listOfInventorys.get(tag);
                    mCommitCallback.onFragmentCommit(new UpdateInventoryItem(), true);
                }else{
                    Utils.showToast(getActivity(),getString(R.string.permissionmsg));
                }
                simpledialog.dismiss();

            }
        });

        btnhistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(pref.getPERMISSION_INVENTORYITEMHISTORY() != false) {

                    // The history screen gets the item id and name as arguments under "itemID" and
                    // "item".
                    HashMap<String, String> inventoryItems = listOfInventorys.get(tag);
                    InventoryItemHistory inventoryItemHistory = new InventoryItemHistory();

                    Bundle inventoryBundle = new Bundle();
                    inventoryBundle.putString("itemID", inventoryItems.get("Inventory_Item_Identifier"));
                    inventoryBundle.putString("item", inventoryItems.get("Item_Name"));
                    inventoryItemHistory.setArguments(inventoryBundle);
                    mCommitCallback.onFragmentCommit(inventoryItemHistory, true);
                }else{
                    Utils.showToast(getActivity(),getString(R.string.permissionmsg));
                }
                simpledialog.dismiss();

            }
        });

        simpledialog.show();
    }

    /**
     * Builds the request body from the form and updateMap, then either asks which branches to save
     * for or sends it at once.
     */
    private void callApi() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("category_name", edtName.getText().toString().trim());
            obj.put("category_description", edtDesc.getText().toString().trim());
            // Integer.valueOf on the school id or category id throws NumberFormatException on
            // non-numeric text; the outer catch only prints the trace, and nothing is sent.
            obj.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
            obj.put("status", "Active");
            obj.put("inventory_category_id", Integer.valueOf(updateMap.get("Inventory_Category_Identifier")));
            obj.put("Created_By",pref.getName());

            // The picker appears when there is at least one branch and totalEmployeeBranches isn't
            // 1. Otherwise the else part sends a single PUT.
            if(listOfBranch.size() >= 1 && SchoolBranch.totalEmployeeBranches != 1) {
                final Dialog branchDialog = new Dialog(getActivity());
                branchDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                branchDialog.setContentView(R.layout.inventorybranchdialog);
                LinearLayout llayout1 = (LinearLayout) branchDialog.findViewById(R.id.llayout);
                llayout1.removeAllViews();
                LayoutInflater inflater1 = LayoutInflater.from(getActivity());
                for (int i = 0; i < listOfBranch.size(); i++) {
                    final View rows = inflater1.inflate(R.layout.rowinventorybranchdialog, llayout1, false);
                    rows.setTag(i);
                    final HashMap<String, String> items = listOfBranch.get(i);
                    final TextView tvbranch = (TextView) rows.findViewById(R.id.tvbranch);
                    final CheckBox checkbox = (CheckBox) rows.findViewById(R.id.rbchk);
                    View topview = rows.findViewById(R.id.topview);
                    if (i == 0) {
                        topview.setVisibility(View.VISIBLE);
                    }
                    tvbranch.setText(items.get("Branch_Name"));

                    // Each checkbox starts from its flag, so choices made earlier survive if the
                    // picker is closed without saving and opened again.
                    if (items.containsKey("ischecked") && items.get("ischecked").equalsIgnoreCase("true")) {
                        checkbox.setChecked(true);
                    } else {
                        checkbox.setChecked(false);
                    }

                    // Toggles the flag of this row's branch; the save loop reads only these flags,
                    // not the checkbox views. A missing flag becomes "true".
                    checkbox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            int tag = (int) rows.getTag();

                            if (listOfBranch.get(tag).containsKey("ischecked")) {
                                if (listOfBranch.get(tag).get("ischecked").equalsIgnoreCase("true")) {
                                    listOfBranch.get(tag).put("ischecked", "false");
                                } else if (listOfBranch.get(tag).get("ischecked").equalsIgnoreCase("false")) {
                                    listOfBranch.get(tag).put("ischecked", "true");
                                }
                            } else {
                                listOfBranch.get(tag).put("ischecked", "true");
                            }
                        }
                    });

                    llayout1.addView(rows);
                }

                // Closing through imgback is what submits. The dialog is cancelable by default, so
                // back or a tap outside closes it without sending anything.
                branchDialog.findViewById(R.id.imgback).setOnClickListener(v -> {
                    branchDialog.dismiss();

                    Boolean isSelect = false;
                    Boolean isSubmit = false;
                    for (int i = 0; i < listOfBranch.size(); i++) {
                        HashMap<String, String> items = listOfBranch.get(i);
                        // Each checked branch is sent separately, with obj's Branch_Identifier
                        // replaced. obj.toString() is taken when that request's map is built, so
                        // each body carries its own iteration's branch.
                        if (items.containsKey("ischecked") && items.get("ischecked").equalsIgnoreCase("true")) {
                            selectedBranches = selectedBranches + 1;
                            isSelect = true;
                            // First case: the category has no branch (key absent or the text
                            // "null"). The first checked branch gets a PUT that updates the
                            // existing category, and isSubmit sends later checked branches to the
                            // POST case.
                            if (!isSubmit && (!updateMap.containsKey("Branch_Identifier") || updateMap.get("Branch_Identifier").equalsIgnoreCase("null"))) {
                                isSubmit = true;
                                try {
                                    obj.put("Branch_Identifier", items.get("Branch_Identifier"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("url", Constant.URL + "inventory_category");
                                map.put("body", obj.toString());
                                new ParseController(getActivity(), ParseController.HttpMethod.PUT, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                                    @Override
                                    public void onSuccess(String response) {
                                        // Counts this response. Only the one that brings the count
                                        // up to selectedBranches clears the flags, alerts and
                                        // leaves, so whichever response arrives last decides
                                        // between the success and error alert.
                                        submittedBranchItems = submittedBranchItems + 1;
                                        if (selectedBranches == submittedBranchItems) {
                                            for (HashMap<String, String> items : listOfBranch) {
                                                items.put("ischecked", "false");
                                            }
                                            displaySuccessAlert(response);
                                            getActivity().getSupportFragmentManager().popBackStack();
                                        }
                                    }

                                    @Override
                                    public void onFailed(String result) {
                                        submittedBranchItems = submittedBranchItems + 1;
                                        if (selectedBranches == submittedBranchItems) {
                                            displayErrorAlert(result);
                                        }
                                    }
                                });
                            } else if (updateMap.get("Branch_Identifier") != null && items.get("Branch_Identifier").equalsIgnoreCase(updateMap.get("Branch_Identifier"))) {
                                // Second case: the checked branch is the category's current
                                // branch, so the existing category is updated with a PUT.
                                try {
                                    obj.put("Branch_Identifier", items.get("Branch_Identifier"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("url", Constant.URL + "inventory_category");
                                map.put("body", obj.toString());
                                new ParseController(getActivity(), ParseController.HttpMethod.PUT, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                                    @Override
                                    public void onSuccess(String response) {
                                        submittedBranchItems = submittedBranchItems + 1;
                                        if (selectedBranches == submittedBranchItems) {
                                            for (HashMap<String, String> items : listOfBranch) {
                                                items.put("ischecked", "false");
                                            }
                                            displaySuccessAlert(response);
                                            getActivity().getSupportFragmentManager().popBackStack();
                                        }
                                    }

                                    @Override
                                    public void onFailed(String result) {
                                        submittedBranchItems = submittedBranchItems + 1;
                                        if (selectedBranches == submittedBranchItems) {
                                            displayErrorAlert(result);
                                        }
                                    }
                                });
                            } else {
                                // Any other checked branch gets a POST through
                                // submitBranchCategory. For example, a category on B1 with B1 and
                                // B2 checked sends a PUT for B1 and a POST for B2, and
                                // selectedBranches reaches 2.
                                try {
                                    obj.put("Branch_Identifier", items.get("Branch_Identifier"));
                                    submitBranchCategory(obj);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // With no branch checked, a single PUT goes out without Branch_Identifier and
                    // without counting responses.
                    if (!isSelect) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("url", Constant.URL + "inventory_category");
                        map.put("body", obj.toString());
                        new ParseController(getActivity(), ParseController.HttpMethod.PUT, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                            @Override
                            public void onSuccess(String response) {
                                for (HashMap<String, String> items : listOfBranch) {
                                    items.put("ischecked", "false");
                                }
                                displaySuccessAlert(response);
                                getActivity().getSupportFragmentManager().popBackStack();
                            }

                            @Override
                            public void onFailed(String result) {
                                displayErrorAlert(result);
                            }
                        });
                    }
                });
                branchDialog.show();
            } else {

                // Reached with an empty branch list or a single employee branch; in the latter
                // case the category is tied to the first list entry. If the list is empty while
                // the count is 1, get(0) throws, the outer catch takes it, and no request goes
                // out.
                if(SchoolBranch.totalEmployeeBranches == 1){
                    obj.put("Branch_Identifier", listOfBranch.get(0).get("Branch_Identifier"));
                }
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("url", Constant.URL + "inventory_category");
                map.put("body", obj.toString());
                new ParseController(getActivity(), ParseController.HttpMethod.PUT, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        // Success resets every branch flag (in maps shared with
                        // SchoolBranch.listOfBranch), then shows the alert and leaves the screen.
                        for (HashMap<String, String> items : listOfBranch) {
                            items.put("ischecked", "false");
                        }
                        displaySuccessAlert(response);
                        getActivity().getSupportFragmentManager().popBackStack();
                    }

                    @Override
                    public void onFailed(String result) {
                        displayErrorAlert(result);
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same endpoint as the updates but with POST. It shares the counters with the PUT callbacks,
     * so PUT and POST responses together decide when the save finishes.
     */
    private void submitBranchCategory(JSONObject obj) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("url", Constant.URL + "inventory_category");
        map.put("body", obj.toString());
        new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                submittedBranchItems = submittedBranchItems + 1;
                if (selectedBranches == submittedBranchItems) {
                    for (HashMap<String, String> items : listOfBranch) {
                        items.put("ischecked", "false");
                    }
                    displaySuccessAlert(response);
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }

            @Override
            public void onFailed(String result) {
                submittedBranchItems = submittedBranchItems + 1;
                if (selectedBranches == submittedBranchItems) {
                    displayErrorAlert(result);
                }
            }
        });
    }

    /**
     * First of two confirmations. Neither dialog is cancelable, so only its buttons close it.
     */
    private void deleteDialog() {

        final Dialog simpledialog = new Dialog(getActivity());
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        simpledialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View promptView = layoutInflater.inflate(R.layout.user_warning_prompt, llayout, false);
        simpledialog.setContentView(promptView);
        TextView tvmsg = (TextView) simpledialog.findViewById(R.id.tvmsg);
        Button btnneg = (Button) simpledialog.findViewById(R.id.btnneg);
        Button btnpos = (Button) simpledialog.findViewById(R.id.btnpos);
        Button btnheader = (Button) simpledialog.findViewById(R.id.btnheader);

        btnheader.setText(getString(R.string.note));
        tvmsg.setText("You are about to delete an inventory item. \nAre you sure you want to delete this item?");
        btnpos.setText(getString(R.string.yes));
        btnneg.setText(getString(R.string.no));
        btnpos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                simpledialog.dismiss();
                checkDialog();
            }
        });

        btnneg.setOnClickListener(view -> simpledialog.dismiss());
        simpledialog.setCancelable(false);
        simpledialog.show();
    }

    /**
     * Second confirmation, warning that items with recorded transactions are not deleted; only
     * Proceed reaches deleteItem.
     */
    private void checkDialog() {
        final Dialog simpledialog = new Dialog(getActivity());
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        simpledialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View promptView = layoutInflater.inflate(R.layout.user_warning_prompt, llayout, false);
        simpledialog.setContentView(promptView);
        TextView tvmsg = (TextView) simpledialog.findViewById(R.id.tvmsg);
        Button btnneg = (Button) simpledialog.findViewById(R.id.btnneg);
        Button btnpos = (Button) simpledialog.findViewById(R.id.btnpos);
        Button btnheader = (Button) simpledialog.findViewById(R.id.btnheader);

        btnheader.setText(getString(R.string.note));

        tvmsg.setText("Please note that the inventory item would not be deleted if a transaction has been recorded against it.");

        btnpos.setText(getString(R.string.proceed));
        btnneg.setText(getString(R.string.cancel));

        btnpos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                simpledialog.dismiss();
                deleteItem();
            }
        });

        btnneg.setOnClickListener(view -> simpledialog.dismiss());
        simpledialog.setCancelable(false);
        simpledialog.show();
    }

    private void deleteItem() {

        // Returns early if no delete icon has been tapped or no category id has been stored.
        if (deleteTag == -1 || cateID == -1) {
            return;
        }
        try{
            JSONArray itemArray = new JSONArray();
            // The body is a JSON array holding the single numeric item id, e.g. [42]. deleteTag
            // indexes the sorted list, matching the row tag.
            itemArray.put(Integer.valueOf(listOfInventorys.get(deleteTag).get("Inventory_Item_Identifier")));

            HashMap<String, String> map = new HashMap<String, String>();
            StringBuilder urlc = new StringBuilder();
            // The query string comes from userActivityLogUrl, called with the user id and two
            // activity labels.
            urlc.append(Constant.URL).append("inventory_item?").append(userActivityLogUrl(pref.getUserId(), "Inventory Management", "Search Inventory Items"));
            map.put("url", urlc.toString());
            map.put("body", itemArray.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.DELETE, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONArray array = new JSONArray(response);
                        // Reads Status from the first array element. Anything other than "Deleted"
                        // (compared without case) is toasted as it is, and a body that doesn't
                        // parse this way goes to displayMessage.
                        JSONObject obj = array.getJSONObject(0);
                        if (getText(obj.getString("Status")).equalsIgnoreCase("Deleted")) {
                            Utils.showToast(getActivity(), "Inventory Item Deleted Successfully");
                        } else {
                            Utils.showToast(getActivity(), obj.getString("Status"));
                        }
                    } catch (Exception e) {
                        displayMessage(response);
                    }
                    // Reloads the category's items whatever the status, so the rows show the
                    // server's current list.
                    getCategoryItem(String.valueOf(cateID));
                }

                @Override
                public void onFailed(String result) {
                    // A failed delete shows the error without reloading.
                    displayErrorAlert(result);
                }
            });
        }catch (Exception e){e.printStackTrace();}
    }
}
