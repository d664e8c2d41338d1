/*
 * Edits an existing inventory item whose fields arrive in the static updateMap, and sends the
 * changes to the server, optionally spreading the item over several school branches. onCreateView
 * marks the item's own branch as checked. initUI fills the form and wires the listeners.
 * onActivityCreated then resolves the category label and starts fetching the inventory account id
 * that new branch copies need. Stock, picture and category are edited in dialog fragments that
 * answer through onActivityResult under request codes 12, 10 and 102. On save, callApi sends
 * either one PUT or, after a branch picker, one request per checked branch, counting the responses
 * in shared fields to decide when to report.
 */
package com.telvavan.infoviewsims.fragment.Inventory;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputEditText;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.AddStockDialog;
import com.telvavan.infoviewsims.dialog.InventoryCategoryDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateInventoryItem extends BaseFragment {
    /**
     * Holds the item being edited as column name to string value, such as Item_Name, SKU, the
     * prices, Item_Quantity and the category, branch and item identifiers. Being static, it must
     * be filled before this fragment is created; this class only reads it.
     */
    public static HashMap<String, String> updateMap;
    private TextView tvTitle, tvItemName, tvColor, tvSave, tvCategory;
    private TextInputEditText edtName, edtPrice, edtSku, edtStock, edtdesc;
    private UserPreference pref;
    private ImageView imgPic;
    private Uri selectedImage = null;
    /**
     * purchasePrice and stock start from updateMap and are replaced by the stock dialog's result.
     * stock is kept as text and parsed only when a request body is built.
     */
    private double purchasePrice = 0;
    private String stock = "0";
    /**
     * Last failure body from a branch request, kept so the final response can report an earlier
     * failure.
     */
    private String failedResult;
    /**
     * A categoryID of 0 means no category. inventoryAccountID stays 0 until getSubAccountID finds
     * a default account, and submitBranchItems posts nothing while it is 0. selectedBranches
     * counts checked branches and submittedBranchItems counts answered requests; when the two are
     * equal, the final alert is shown.
     */
    private int categoryID = 0, inventoryAccountID = 0, selectedBranches = 0, submittedBranchItems = 0;
    /**
     * Branch rows, each carrying an "ischecked" flag held as the text "true" or "false", which
     * drives the branch picker in callApi.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // pref is created here, after onCreateView has run, so it is ready for callApi and
        // getSubAccountID.
        pref = new UserPreference(getActivity());
        // Must run after initUI, because it reads the categoryID set there and writes into
        // tvCategory.
        setCategory();
        getSubAccountID();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.createitems, container, false);

        // The new list holds the same map objects as SchoolBranch.listOfBranch, so the ischecked
        // flags written here and in the picker are also seen through that shared list.
        listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
        for (HashMap<String, String> branch : listOfBranch) {
            branch.put("ischecked", "false");
        }

        // With no item to edit, the screen is popped from the back stack.
        if (updateMap == null) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            // Pre-checks the branch the item already belongs to, compared case-insensitively. If
            // the item carries no branch identifier, no row is checked.
            if (listOfBranch.size() > 0) {
                for (HashMap<String, String> branch : listOfBranch) {
                    if (updateMap.containsKey("Branch_Identifier") && updateMap.get("Branch_Identifier") != null && updateMap.get("Branch_Identifier").equalsIgnoreCase(branch.get("Branch_Identifier"))) {
                        branch.put("ischecked", "true");
                    }
                }
            }
        }

        initUI(view);
        return view;
    }

    /**
     * Binds the views, fills the form from updateMap and attaches the listeners. The save button
     * is styled as enabled only when the name is non-empty, which matches the check in its click
     * handler.
     */
    private void initUI(View v) {
        tvTitle = v.findViewById(R.id.tvheader1);
        tvSave = v.findViewById(R.id.tvsave);
        tvItemName = v.findViewById(R.id.tvnewitem);
        tvColor = v.findViewById(R.id.tvcolor);
        tvCategory = v.findViewById(R.id.tvcategory);
        imgPic = v.findViewById(R.id.imgpic);
        tvColor.setOnClickListener(view -> openEditDialog());
        imgPic.setOnClickListener(view -> openEditDialog());
        edtName = v.findViewById(R.id.edtname);
        edtPrice = v.findViewById(R.id.edtprice);
        edtSku = v.findViewById(R.id.edtsku);
        edtStock = v.findViewById(R.id.edtstock);
        edtdesc = v.findViewById(R.id.edtdesc);
        tvTitle.setText(getString(R.string.update_item));
        tvSave.setText(getString(R.string.update));
        edtName.setText(getText(updateMap.get("Item_Name")));
        edtPrice.setText(updateMap.get("Selling_Unit_Price"));
        edtSku.setText(updateMap.get("SKU"));
        edtdesc.setText(updateMap.get("Item_Description"));

        // Builds the badge from the name. For example, "Pen" gives tvColor "Pe" and tvItemName
        // "Pen", while "A" gives "A" for both.
        String str = edtName.getText().toString().trim();
        if (str.trim().length() > 0) {
            tvSave.setBackgroundColor(getResources().getColor(R.color.head_bottom_blue_color));
            tvSave.setTextColor(getResources().getColor(R.color.whitecolor));
            if (str.length() == 1) {
                tvColor.setText(str);
                tvItemName.setText(str);
            } else if (str.length() > 1) {
                tvColor.setText(str.substring(0, 2));
                tvItemName.setText(str);
            }
            if (str.length() < 10) {
                tvItemName.setText(str);
            }
        }

        double quantity = Double.valueOf(convertNullToZerp(updateMap.get("Item_Quantity")));
        // Non-empty quantity text is shown with " In Stock" appended, so "5" becomes "5 In Stock";
        // empty text shows "Receive Stock" instead.
        stock = convertNullToZerp(updateMap.get("Item_Quantity"));
        if (stock.trim().length() > 0) {
            str = stock + " In Stock";
            edtStock.setText(str);
        } else {
            edtStock.setText("Receive Stock");
        }

        // Parsed through Double so that a value such as "3.0" still yields category 3; the cast
        // drops any fraction.
        categoryID = (int) Double.valueOf(convertNullToZerp(updateMap.get("Inventory_Category_Identifier"))).doubleValue();
        purchasePrice = Double.valueOf(convertNullToZerp(updateMap.get("Purchase_Unit_Price")));

        edtName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // While typing, the badge is refreshed only for 1 or 2 characters and the name
                // label only below 10 characters. Typing "Notebook12" therefore leaves the badge
                // at "No" and the label at "Notebook1". An empty name greys out save and resets
                // both labels.
                String str = s.toString();
                if (str.trim().length() > 0) {
                    tvSave.setBackgroundColor(getResources().getColor(R.color.head_bottom_blue_color));
                    tvSave.setTextColor(getResources().getColor(R.color.whitecolor));
                    if (str.length() == 1 || str.length() == 2) {
                        tvColor.setText(str);
                        tvItemName.setText(str);
                    } else if (str.length() < 10) {
                        tvItemName.setText(str);
                    }
                } else {
                    tvSave.setBackgroundColor(getResources().getColor(R.color.gray));
                    tvSave.setTextColor(getResources().getColor(R.color.gray1));
                    tvColor.setText("");
                    tvItemName.setText("New Item");
                }
            }
        });

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty name, nothing is sent.
                if (edtName.getText().toString().trim().length() > 0) {
                    callApi();
                }
            }
        });
        v.findViewById(R.id.imgclearbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen without saving.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        edtStock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStockDialog();
            }
        });
        v.findViewById(R.id.btncategory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All dialogs here share the tag "dialog1", so opening one first removes any
                // fragment still held under that tag. Request code 102 routes the chosen category
                // to onActivityResult.
                FragmentManager fm3 = getActivity().getSupportFragmentManager();
                FragmentTransaction ft3 = fm3.beginTransaction();
                Fragment frag3 = getActivity().getSupportFragmentManager().findFragmentByTag("dialog1");
                if (frag3 != null)
                    ft3.remove(frag3);
                ft3.addToBackStack(null);
                DialogFragment dialog3 = new InventoryCategoryDialog();
                dialog3.setTargetFragment(UpdateInventoryItem.this, 102);
                dialog3.show(ft3, "dialog1");
            }
        });
    }

    /**
     * Builds one JSON body from the form and updateMap, then decides how to send it. When
     * listOfBranch has entries and totalEmployeeBranches is not 1, the user first picks branches.
     * Otherwise a single PUT goes out, tagged with the first listed branch when
     * totalEmployeeBranches is 1.
     */
    private void callApi() {
        try {
            final JSONObject manualJSonObject = new JSONObject();
            manualJSonObject.put("inventory_name", edtName.getText().toString().trim());
            manualJSonObject.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
            // A category of 0 or less is put as null, which on Android's org.json removes the
            // category_id key from the body.
            if (categoryID > 0) {
                manualJSonObject.put("category_id", categoryID);
            } else {
                manualJSonObject.put("category_id", null);
            }
            manualJSonObject.put("purchase_price", purchasePrice);
            // Empty or non-numeric price text throws here, and the catch below asks for the
            // price without sending any request.
            manualJSonObject.put("selling_price", Double.valueOf(edtPrice.getText().toString()));
            manualJSonObject.put("sku", edtSku.getText().toString());
            manualJSonObject.put("description", edtdesc.getText().toString().trim());
            manualJSonObject.put("quantity", Double.valueOf(stock));
            manualJSonObject.put("inventory_item_id", Integer.valueOf(updateMap.get("Inventory_Item_Identifier")));
            manualJSonObject.put("Created_By", pref.getName());

            if (listOfBranch.size() >= 1 && SchoolBranch.totalEmployeeBranches != 1) {
                // Let the user pick the branches the item is saved for
                final Dialog dialog = new Dialog(getActivity());
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.inventorybranchdialog);
                LinearLayout llayout = dialog.findViewById(R.id.llayout);
                llayout.removeAllViews();

                LayoutInflater inflater = LayoutInflater.from(getActivity());

                // Each row's tag is its index into listOfBranch, which the checkbox listener reads
                // back to flip that branch's flag. The checkbox starts from the stored flag, so
                // ticks survive reopening the picker.
                for (int i = 0; i < listOfBranch.size(); i++) {
                    View view = inflater.inflate(R.layout.rowinventorybranchdialog, llayout, false);
                    view.setTag(i);
                    HashMap<String, String> rowData = listOfBranch.get(i);

                    TextView tvbranch = view.findViewById(R.id.tvbranch);
                    CheckBox chk = view.findViewById(R.id.rbchk);
                    View topview = view.findViewById(R.id.topview);
                    // Only the first row shows its topview.
                    if (i == 0)
                        topview.setVisibility(View.VISIBLE);

                    tvbranch.setText(rowData.get("Branch_Name"));
                    if (rowData.containsKey("ischecked")) {
                        if (rowData.get("ischecked").equalsIgnoreCase("true")) {
                            chk.setChecked(true);
                        } else {
                            chk.setChecked(false);
                        }
                    } else {
                        chk.setChecked(false);
                    }

                    chk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Flips the stored text flag; a row without a flag becomes "true".
                            int position = (int) view.getTag();
                            if (listOfBranch.get(position).containsKey("ischecked")) {
                                if (listOfBranch.get(position).get("ischecked").equalsIgnoreCase("true")) {
                                    listOfBranch.get(position).put("ischecked", "false");
                                } else if (listOfBranch.get(position).get("ischecked").equalsIgnoreCase("false")) {
                                    listOfBranch.get(position).put("ischecked", "true");
                                }
                            } else {
                                listOfBranch.get(position).put("ischecked", "true");
                            }
                        }
                    });

                    llayout.addView(view);

                }
                // The back image acts as the confirm button: it closes the picker and sends
                // requests for the checked branches.
                dialog.findViewById(R.id.imgback).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Clears any failure left from an earlier confirm before new requests
                        // start.
                        failedResult = null;
                        Boolean isIteminserted = false;
                        Boolean isSomeblacked = false;

                        // Existing branch item is updated, other checked branches get a new item
                        for (int i = 0; i < listOfBranch.size(); i++) {
                            // Each checked branch adds one to selectedBranches before its request
                            // goes out. The completion check in the callbacks therefore assumes
                            // that responses arrive after this loop has counted every checked
                            // branch.
                            HashMap<String, String> rowData = listOfBranch.get(i);
                            if (rowData.containsKey("ischecked")) {
                                if (rowData.get("ischecked").equalsIgnoreCase("true")) {
                                    selectedBranches++;
                                    isSomeblacked = true;

                                    // If the item has no branch yet (key missing or the text
                                    // "null"), the first checked branch takes the existing item
                                    // through a PUT. isIteminserted then sends the remaining
                                    // checked branches to submitBranchItems.
                                    if (!isIteminserted && (!updateMap.containsKey("Branch_Identifier") || updateMap.get("Branch_Identifier").equalsIgnoreCase("null"))) {
                                        try {
                                            // manualJSonObject is reused for every branch. The
                                            // toString a few lines below fixes this branch's
                                            // identifier into the body before a later pass
                                            // overwrites it.
                                            manualJSonObject.put("Branch_Identifier", rowData.get("Branch_Identifier"));

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        HashMap<String, String> params = new HashMap<>();
                                        params.put("url", Constant.URL + "inventory_item");
                                        params.put("body", manualJSonObject.toString());
                                        new ParseController(getActivity(), ParseController.HttpMethod.PUT, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                                            @Override
                                            public void onSuccess(String result) {
                                                // Completion rule shared by all branch callbacks:
                                                // each response adds one, and only the last one
                                                // reports. For example, with three branches checked
                                                // and the second failing, the third response finds
                                                // failedResult set and shows that error instead of
                                                // success, leaving the screen open.
                                                submittedBranchItems++;
                                                if (selectedBranches == submittedBranchItems) {
                                                    if (failedResult != null) {
                                                        displayErrorAlert(failedResult);
                                                        return;
                                                    }
                                                    // Flags are cleared before leaving because the
                                                    // branch maps are shared with
                                                    // SchoolBranch.listOfBranch.
                                                    for (HashMap<String, String> rowData : listOfBranch) {
                                                        rowData.put("ischecked", "false");
                                                    }
                                                    displaySuccessAlert(result);
                                                    getActivity().getSupportFragmentManager().popBackStack();
                                                }
                                            }

                                            @Override
                                            public void onFailed(String result) {
                                                // Records the failure for the final report. If this
                                                // is the last response, its own error is shown at
                                                // once.
                                                failedResult = result;
                                                submittedBranchItems++;
                                                if (selectedBranches == submittedBranchItems) {
                                                    displayErrorAlert(result);
                                                }
                                            }
                                        });
                                        isIteminserted = true;
                                    } else if (updateMap.get("Branch_Identifier") != null && rowData.get("Branch_Identifier").equalsIgnoreCase(updateMap.get("Branch_Identifier"))) {
                                        try {
                                            manualJSonObject.put("Branch_Identifier", rowData.get("Branch_Identifier"));

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        HashMap<String, String> params = new HashMap<>();
                                        params.put("url", Constant.URL + "inventory_item");
                                        params.put("body", manualJSonObject.toString());
                                        new ParseController(getActivity(), ParseController.HttpMethod.PUT, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                                            @Override
                                            public void onSuccess(String result) {
                                                submittedBranchItems++;
                                                if (selectedBranches == submittedBranchItems) {
                                                    if (failedResult != null) {
                                                        displayErrorAlert(failedResult);
                                                        return;
                                                    }
                                                    for (HashMap<String, String> rowData : listOfBranch) {
                                                        rowData.put("ischecked", "false");
                                                    }
                                                    displaySuccessAlert(result);
                                                    getActivity().getSupportFragmentManager().popBackStack();
                                                }
                                            }

                                            @Override
                                            public void onFailed(String result) {
                                                failedResult = result;
                                                submittedBranchItems++;
                                                if (selectedBranches == submittedBranchItems) {
                                                    displayErrorAlert(result);
                                                }
                                            }
                                        });
                                    } else {
                                        // Any other checked branch gets a new item posted through
                                        // submitBranchItems, which builds its own body from this
                                        // object.
                                        try {
                                            manualJSonObject.put("Branch_Identifier", rowData.get("Branch_Identifier"));
                                            submitBranchItems(manualJSonObject);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            }
                        }

                        // With nothing checked, one PUT is sent with no Branch_Identifier in the
                        // body, and its callbacks do not touch the counters.
                        if (!isSomeblacked) {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("url", Constant.URL + "inventory_item");
                            params.put("body", manualJSonObject.toString());
                            new ParseController(getActivity(), ParseController.HttpMethod.PUT, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                                @Override
                                public void onSuccess(String result) {
                                    for (HashMap<String, String> rowData : listOfBranch) {
                                        rowData.put("ischecked", "false");
                                    }
                                    displaySuccessAlert(result);
                                    getActivity().getSupportFragmentManager().popBackStack();
                                }

                                @Override
                                public void onFailed(String result) {
                                    displayErrorAlert(result);
                                }
                            });
                        }
                    }
                });
                dialog.show();
            } else {
                // Employees with one branch always save against the first listed branch. In any
                // other case reaching here, the body carries no branch.
                if (SchoolBranch.totalEmployeeBranches == 1) {
                    manualJSonObject.put("Branch_Identifier", listOfBranch.get(0).get("Branch_Identifier"));
                }
                HashMap<String, String> params = new HashMap<>();
                params.put("url", Constant.URL + "inventory_item");
                params.put("body", manualJSonObject.toString());
                new ParseController(getActivity(), ParseController.HttpMethod.PUT, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        for (HashMap<String, String> rowData : listOfBranch) {
                            rowData.put("ischecked", "false");
                        }
                        displaySuccessAlert(result);
                        getActivity().getSupportFragmentManager().popBackStack();
                    }

                    @Override
                    public void onFailed(String result) {
                        displayErrorAlert(result);
                    }
                });
            }
        } catch (NumberFormatException e) {
            Utils.showToast(getActivity(), "Enter Selling Price");
        } catch (Exception e) {
            // Any other failure while building or sending only prints a stack trace; no alert is
            // shown.
            e.printStackTrace();
        }
    }

    /**
     * Posts a new inventory item built from the update body plus the GL_Account_Type_Id found by
     * getSubAccountID. If inventoryAccountID is still 0, because the lookup failed, found no match
     * or has not answered yet, only an alert is shown and no request is sent.
     */
    private void submitBranchItems(JSONObject queryJSonObject) {
        if (inventoryAccountID == 0) {
            Utils.showAlert(getActivity(), "Note", "Inventory has not been configured for your school. Please contact the admin.");
        } else {
            try {
                JSONObject manualJSonObject = new JSONObject();
                manualJSonObject.put("item_name", queryJSonObject.getString("inventory_name"));
                manualJSonObject.put("school_id", queryJSonObject.getInt("School_Identifier"));
                manualJSonObject.put("category_id", queryJSonObject.getInt("category_id"));
                // getInt truncates the decimal prices, so a selling price of 12.75 is posted as
                // 12. quantity is read back as text, so a stock parsed as 5.0 goes out as "5.0".
                manualJSonObject.put("purchase_price", queryJSonObject.getInt("purchase_price"));
                manualJSonObject.put("quantity", queryJSonObject.getString("quantity"));
                manualJSonObject.put("selling_price", queryJSonObject.getInt("selling_price"));
                manualJSonObject.put("sku", queryJSonObject.getString("sku"));
                manualJSonObject.put("description", queryJSonObject.getString("description"));
                manualJSonObject.put("GL_Account_Type_Id", inventoryAccountID);

                HashMap<String, String> params = new HashMap<>();
                params.put("url", Constant.URL + "inventory_item");
                params.put("body", manualJSonObject.toString());
                new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        // Counts toward the same selectedBranches total as the PUT callbacks in
                        // callApi, so this new item and any updated ones end in one shared alert.
                        submittedBranchItems++;
                        if (selectedBranches == submittedBranchItems) {
                            if (failedResult != null) {
                                displayErrorAlert(failedResult);
                                return;
                            }
                            for (HashMap<String, String> rowData : listOfBranch) {
                                rowData.put("ischecked", "false");
                            }
                            displaySuccessAlert(result);
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    }

                    @Override
                    public void onFailed(String result) {
                        failedResult = result;
                        submittedBranchItems++;
                        if (selectedBranches == submittedBranchItems) {
                            displayErrorAlert(result);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks the current category in the static SearchAllInventoryItems.listOfCategories with
     * "isChecked" set to "true", writes its name into tvCategory, and marks every other entry
     * "false". Identifiers are compared as text, so category 3 matches "3" but not "3.0". A null
     * list leaves everything unchanged.
     */
    private void setCategory() {
        if (SearchAllInventoryItems.listOfCategories != null) {
            for (int i = 0; i < SearchAllInventoryItems.listOfCategories.size(); i++) {
                HashMap<String, String> rowData = SearchAllInventoryItems.listOfCategories.get(i);
                if (rowData.get("Inventory_Category_Identifier").equalsIgnoreCase(String.valueOf(categoryID))) {
                    tvCategory.setText(rowData.get("Category_Name"));
                    rowData.put("isChecked", "true");
                } else {
                    rowData.put("isChecked", "false");
                }
                SearchAllInventoryItems.listOfCategories.set(i, rowData);
            }
        }
    }

    /**
     * Asks for the school's inventory account types and keeps the GL identifier of the first one
     * whose Default_Revenue_Account_Indicator is "1". The id is reset to 0 first and stays 0 on
     * failure, on an empty array or when no entry matches.
     */
    private void getSubAccountID() {
        inventoryAccountID = 0;
        HashMap<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "school/account_types?school_id=" + pref.getSchoolId() + "&account_name=inventory");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                // Skips the update once the fragment is no longer added.
                if (isAdded()) {
                    try {
                        JSONArray order_Array = new JSONArray(result);
                        if (order_Array.length() > 0) {
                            for (int i = 0; i < order_Array.length(); i++) {
                                JSONObject order_data = order_Array.getJSONObject(i);
                                if (order_data.getString("Default_Revenue_Account_Indicator").equalsIgnoreCase("1")) {
                                    inventoryAccountID = Integer.valueOf(order_data.getString("GL_Account_Type_Identifier"));
                                    break;
                                }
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

    /**
     * Opens AddStockDialog seeded with the current stock text and purchase price; its answer
     * returns under request code 12.
     */
    private void openStockDialog() {
        FragmentManager fm3 = ((MainActivity) getActivity()).getSupportFragmentManager();
        FragmentTransaction ft3 = fm3.beginTransaction();
        Fragment frag3 = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog1");
        if (frag3 != null)
            ft3.remove(frag3);
        ft3.addToBackStack(null);
        Bundle bundle1 = new Bundle();
        bundle1.putString("stock_number", String.valueOf(stock));
        bundle1.putString("purchase_price", String.valueOf(purchasePrice));
        DialogFragment dialog3 = new AddStockDialog();
        dialog3.setArguments(bundle1);
        dialog3.setTargetFragment(this, 12);
        dialog3.show(ft3, "dialog1");
    }

    /**
     * Opens SelectInventoryColorPicture with the badge text, the name label and the chosen image
     * URI as text, or an empty string when none is set. Its answer returns under request code 10.
     */
    private void openEditDialog() {
        FragmentManager fm3 = ((MainActivity) getActivity()).getSupportFragmentManager();
        FragmentTransaction ft3 = fm3.beginTransaction();
        Fragment frag3 = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog1");
        if (frag3 != null)
            ft3.remove(frag3);
        ft3.addToBackStack(null);
        Bundle bundle1 = new Bundle();
        bundle1.putString("short_name", tvColor.getText().toString());
        bundle1.putString("name", tvItemName.getText().toString());
        if (selectedImage == null) {
            bundle1.putString("Image", "");
        } else {
            bundle1.putString("Image", selectedImage.toString());
        }
        DialogFragment dialog3 = new SelectInventoryColorPicture();
        dialog3.setArguments(bundle1);
        dialog3.setTargetFragment(this, 10);
        dialog3.show(ft3, "dialog1");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches dialog results by the request codes used when each dialog was opened: 12 for
        // stock, 10 for the picture and 102 for the category.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 12) {
            // The new stock and purchase price are only used by the next callApi. The purchase
            // price becomes 0 when the extra is missing.
            stock = data.getStringExtra("stock_number");
            purchasePrice = data.getDoubleExtra("purchase_price", 0);
            String str = "0";
            if (stock.trim().length() > 0) {
                str = stock + " In Stock";
                edtStock.setText(str);
            } else {
                edtStock.setText("Receive Stock");
            }
        } else if (requestCode == 10) {
            String Image = data.getStringExtra("Image");
            // A non-empty URI shows the picture and hides the badge text with INVISIBLE, which
            // keeps its layout space. An empty one brings the badge back and clears the picture.
            if (Image.trim().length() > 0) {
                selectedImage = Uri.parse(Image);
                imgPic.setImageURI(selectedImage);
                tvColor.setVisibility(View.INVISIBLE);
                imgPic.setVisibility(View.VISIBLE);
            } else {
                tvColor.setVisibility(View.VISIBLE);
                imgPic.setVisibility(View.GONE);
                imgPic.setImageURI(null);
            }
        } else if (requestCode == 102) {
            // Without data only the label is reset and categoryID keeps its previous value. A
            // returned id of 0 or less shows the select-category prompt.
            if (data != null) {
                categoryID = Integer.valueOf(data.getStringExtra("Inventory_Category_Identifier"));
                if (categoryID > 0) {
                    tvCategory.setText(data.getStringExtra("Category_Name"));
                } else {
                    tvCategory.setText(getString(R.string.select_category));
                }
            } else {
                tvCategory.setText(getString(R.string.select_category));
            }
        }
    }
}
