/*
 * Shows a school's inventory items fetched from the server as inflated rows, with branch and
 * category dropdowns, a name search, item-count and total-value summaries, CSV export, and per-row
 * delete, update and history actions. getInventoryItems fills listOfInventorys and
 * masterlistOfInventorys, and getCategories fills listOfCategories and the static
 * masterlistOfCategories. setData renders whatever list it is given and rebuilds exportArray and
 * pieMap from that same list, so export and chart data always follow the rows on screen. Picking a
 * branch narrows listOfInventorys and listOfCategories from the master copies. Category and search
 * filtering only pass a subset to setData and leave listOfInventorys unchanged. Deleting goes
 * through two confirmation dialogs, and deleteItem then uses deleteTag as an index into
 * listOfInventorys and reloads everything.
 */
package com.telvavan.infoviewsims.fragment.Inventory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.chart.barchart.MyAxisValueFormatter;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchAllInventoryItems extends BaseFragment {

    /**
     * llayout receives the inflated rows, llheaders holds the column headers and llhelp is the
     * empty-state message; the loading code switches their visibility together with pgBar.
     */
    private LinearLayout llayout, llhelp, llheaders;

    private ProgressBar pgBar;

    private TextView tvCount, tvSellingPrice;

    private UserPreference pref;

    /**
     * Set in onDestroyView, so when this same fragment instance gets a new view, onActivityCreated
     * can reuse the lists still held in its fields instead of fetching again.
     */
    private boolean savedState;

    private AutoCompleteTextView spBranch, spCategory;

    /**
     * listofBranch must keep the same order as listBranch, because the branch click handler looks
     * up a name's position in listBranch and reads the map at that position here.
     * masterlistOfInventorys is the full fetched set, while listOfInventorys is the current
     * branch's subset that search and category filtering start from.
     */
    private ArrayList<HashMap<String, String>> listofBranch = new ArrayList<>(SchoolBranch.listOfBranch), listOfInventorys = new ArrayList<>(), masterlistOfInventorys = new ArrayList<>();

    /**
     * Always two decimals with comma grouping in the default locale, e.g. 1234.5 becomes
     * "1,234.50".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("###,###,##0.00");

    /**
     * Position in listOfInventorys of the row chosen for deletion; -1 means nothing is chosen, and
     * deleteItem does nothing in that case.
     */
    private int deleteTag = -1;

    private RelativeLayout relChart;
    private BarChart barChart;
    /**
     * Item name mapped to the row's total value as a string, rebuilt by every setData call; as a
     * HashMap its iteration order is not row order, and two items with the same name collapse into
     * one entry, with the later row winning.
     */
    private HashMap<String, String> pieMap = new HashMap<>();
    /**
     * JSON rows for the CSV export, rebuilt by setData; getInventoryItems sets it to null until
     * the next render.
     */
    private JSONArray exportArray;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pref = new UserPreference(getActivity());
        // The cache is reused only if the view is being recreated, at least one item was loaded,
        // and CreateInventoryItem.reloadInventory has not asked for a refresh.
        if (savedState && listOfInventorys.size() != 0 && !CreateInventoryItem.reloadInventory) {
            llayout.setVisibility(View.VISIBLE);
            llheaders.setVisibility(View.VISIBLE);
            llhelp.setVisibility(View.GONE);
            pgBar.setVisibility(View.GONE);
            // listOfCategories is static and can be null before any category response or branch
            // pick, so it is fetched in that case; otherwise only the dropdown adapter is rebuilt.
            if (listOfCategories == null || listOfCategories.size() == 0)
                getCategories();
            else
                setCategory();
        } else {
            getInventoryItems();
            getCategories();
            // Clearing the flag after starting the reload means later returns to this screen reuse
            // the cache unless the flag is raised again.
            CreateInventoryItem.reloadInventory = false;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        View view = inflater.inflate(R.layout.search_inventory_items, container, false);
        setTitle(getString(R.string.search_all_inventory_items));
        initUI(view);
        return view;

    }

    /**
     * Looks up the views and attaches all listeners. The listeners read the list fields when they
     * fire, not when they are attached, so they work with data that arrives after this method
     * returns.
     */
    private void initUI(View view) {
        llayout = view.findViewById(R.id.llayout);
        llhelp = view.findViewById(R.id.llhelp);
        llheaders = view.findViewById(R.id.llheader2);
        pgBar = view.findViewById(R.id.pbar);
        tvCount = view.findViewById(R.id.tvcount);
        tvSellingPrice = view.findViewById(R.id.tvtotalprice);
        barChart = view.findViewById(R.id.barchart);

        TextView tvexport = view.findViewById(R.id.tvexport);
        tvexport.setPaintFlags(tvexport.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        spBranch = view.findViewById(R.id.spbranch);
        spCategory = view.findViewById(R.id.spcategory);


        ImageView imgBranch = view.findViewById(R.id.imgbranch);
        ImageView imgCategory = view.findViewById(R.id.imgcategory);


        setDropdown(spBranch, imgBranch);
        setDropdown(spCategory, imgCategory);


        view.findViewById(R.id.imgback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        view.findViewById(R.id.btncreateinventory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pref.getPERMISSION_RECORDINVENTORY())
                    mCommitCallback.onFragmentCommit(new CreateInventoryItem(), true);
                else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });
        tvexport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes exportArray, which holds the rows from the last setData call, so the
                // export matches the current branch, category or search filter.
                normalCSVExportDialog("Inventory Items", pref.getSchoolId(), pref.getSchoolName(), pref.getSchoolEmail(), exportArray);
            }
        });
        EditText edtSearch = view.findViewById(R.id.edtsearch);
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Case-insensitive substring match on Item_Name over listOfInventorys, the branch
                // subset, so a category chosen earlier is ignored; e.g. "pen" matches "Fountain
                // Pen". Blank input shows the whole branch subset again.
                String item = s.toString();
                if (item.trim().length() > 0) {
                    ArrayList<HashMap<String, String>> h = new ArrayList<>();
                    for (HashMap<String, String> sn : listOfInventorys) {
                        if (sn.get("Item_Name").toLowerCase().contains(item.toLowerCase()))
                            h.add(sn);
                    }
                    setData(h);
                } else setData(listOfInventorys);
            }
        });

        // The branch dropdown row is shown only when branches exist; otherwise it stays in its
        // layout state.
        if (listofBranch.size() > 0)
            view.findViewById(R.id.relbranch).setVisibility(View.VISIBLE);

        // With exactly one branch the field is pre-filled. The text is not blank, so the branch
        // text watcher attached below does not reset anything.
        if (listBranch.size() == 1)
            spBranch.setText(listBranch.get(0));
        spBranch.setAdapter(spinnerAdap2(listBranch));
        // A branch pick narrows both item and category lists to that branch, redraws the rows and
        // rebuilds the category dropdown from the narrowed list.
        spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String branch = spBranch.getText().toString();
                // The text must equal a known branch name exactly before its position is used.
                if (listBranch.contains(branch)) {
                    // This clears listOfInventorys in place; masterlistOfInventorys is a separate
                    // copy, so the full set survives.
                    listOfInventorys.clear();
                    String branchID = listofBranch.get(listBranch.indexOf(branch)).get("Branch_Identifier");
                    for (HashMap<String, String> d : masterlistOfInventorys) {
                        // Branch IDs are compared ignoring case, and items without a
                        // Branch_Identifier hold "" from optString, so they match no branch.
                        if (branchID.equalsIgnoreCase(d.get("Branch_Identifier")))
                            listOfInventorys.add(d);
                    }
                    setData(listOfInventorys);

                    // A fresh list is built, so the static master category list is never modified
                    // by branch filtering.
                    listOfCategories = new ArrayList<>();
                    for (HashMap<String, String> d : masterlistOfCategories) {
                        if (branchID.equalsIgnoreCase(d.get("Branch_Identifier")))
                            listOfCategories.add(d);
                    }
                    setCategory();
                }
            }
        });
        spBranch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if (text.trim().length() == 0) {
                    // Clearing the branch text restores both lists as new copies of the masters,
                    // so a later in-place clear() on a branch pick cannot empty the masters.
                    listOfInventorys = new ArrayList<>(masterlistOfInventorys);
                    listOfCategories = new ArrayList<>(masterlistOfCategories);
                    setCategory();
                    setData(listOfInventorys);
                }
            }
        });

        spCategory.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // Only a cleared category field has an effect, redrawing the branch subset;
                // partially typed text filters nothing.
                if (text.trim().length() == 0) {
                    setData(listOfInventorys);
                }
            }
        });

    }

    /**
     * Shows the progress bar, empties the cached lists and export data, then requests all items
     * for the school. The response is parsed, sorted by name, filtered by branch permission and
     * rendered.
     */
    private void getInventoryItems() {
        pgBar.setVisibility(View.VISIBLE);
        llhelp.setVisibility(View.GONE);

        listOfInventorys.clear();
        masterlistOfInventorys.clear();
        exportArray = null;
        HashMap<String, Object> map = new HashMap<>();
        map.put("url", Constant.URL + "inventory_item?" + "school_id=" + pref.getSchoolId());

        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, "", new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                // The response can arrive after the fragment has left its activity; getActivity()
                // would then be null, so the work is skipped.
                if (!isAdded())
                    return;
                // Starts from an empty list whatever was added while the request was pending.
                listOfInventorys.clear();
                HashMap<String, String> sn;
                try {
                    JSONArray array = new JSONArray(response);

                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.getJSONObject(i);

                            // getString throws when a field is missing, which abandons the whole
                            // parse and jumps to the catch block. Branch_Identifier uses
                            // optString, so an item without it still loads with "".
                            sn = new HashMap<>();
                            sn.put("Inventory_Item_Identifier", jsonObject.getString("Inventory_Item_Identifier"));
                            sn.put("Item_Name", jsonObject.getString("Item_Name"));
                            sn.put("Purchase_Unit_Price", jsonObject.getString("Purchase_Unit_Price"));
                            sn.put("Selling_Unit_Price", jsonObject.getString("Selling_Unit_Price"));
                            sn.put("Item_Description", jsonObject.getString("Item_Description"));
                            sn.put("Item_Quantity", jsonObject.getString("Item_Quantity"));
                            sn.put("Inventory_Category_Identifier", jsonObject.getString("Inventory_Category_Identifier"));
                            sn.put("Created_By", jsonObject.getString("Created_By"));
                            sn.put("Updated_By", jsonObject.getString("Updated_By"));
                            sn.put("SKU", jsonObject.getString("SKU"));
                            sn.put("Created_Datetime", jsonObject.getString("Created_Datetime"));
                            sn.put("Updated_Datetime", jsonObject.getString("Updated_Datetime"));
                            sn.put("Branch_Identifier", jsonObject.optString("Branch_Identifier"));

                            listOfInventorys.add(sn);
                        }

                    } else {
                        llhelp.setVisibility(View.VISIBLE);
                        pgBar.setVisibility(View.GONE);
                    }

                    if (listOfInventorys.size() > 0) {
                        // Plain String.compareTo is case-sensitive, so uppercase names come first,
                        // e.g. "Zip" sorts before "apple".
                        Collections.sort(listOfInventorys, new Comparator<HashMap<String, String>>() {
                            @Override
                            public int compare(HashMap<String, String> stringStringHashMap, HashMap<String, String> t1) {
                                return stringStringHashMap.get("Item_Name").compareTo(t1.get("Item_Name"));
                            }
                        });

                        if (SchoolBranch.totalEmployeeBranches > 0)
                            listOfInventorys = new ArrayList<>(SchoolBranch.filterBranch(listOfInventorys));

                        // Copied rather than shared, so the in-place clear() in the branch handler
                        // leaves the full list intact.
                        masterlistOfInventorys = new ArrayList<>(listOfInventorys);

                        llayout.setVisibility(View.VISIBLE);
                        llheaders.setVisibility(View.VISIBLE);
                        llhelp.setVisibility(View.GONE);
                        pgBar.setVisibility(View.GONE);
                        setData(listOfInventorys);
                    } else {
                        // Reached when the server returns an empty array, or when the branch
                        // filter leaves no items.
                        llayout.setVisibility(View.GONE);
                        llheaders.setVisibility(View.GONE);
                        llhelp.setVisibility(View.VISIBLE);
                        pgBar.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    llhelp.setVisibility(View.VISIBLE);
                    pgBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailed(String error) {
                if (isAdded()) {
                    Utils.showToast(getActivity(), error);
                    llhelp.setVisibility(View.VISIBLE);
                    pgBar.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Replaces every row with the given list and recomputes the count, the summed value, pieMap
     * and exportArray. Each row's tag is its position in this list, which is not necessarily its
     * position in listOfInventorys.
     */
    private void setData(ArrayList<HashMap<String, String>> list) {
        llayout.removeAllViews();
        exportArray = new JSONArray();
        pieMap.clear();
        tvCount.setText("Total Items: " + list.size());
        tvSellingPrice.setText("");
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        HashMap<String, String> map;
        double total = 0;
        for (int i = 0; i < list.size(); i++) {
            final View view = inflater.inflate(R.layout.rowinventoryitems, llayout, false);
            view.setTag(i);
            map = list.get(i);
            TextView tvColor = view.findViewById(R.id.tvcolor),
                    tvName = view.findViewById(R.id.tvitemname),
                    tvAmount = view.findViewById(R.id.tvitemamount),
                    tvTotalValue = view.findViewById(R.id.tvtotalvalue),
                    tvQuantity = view.findViewById(R.id.tvitemquantity);
            ImageView imgDelete = view.findViewById(R.id.imgdelete);

            View v = view.findViewById(R.id.topview);
            // The top divider view is shown only on the first row.
            if (i == 0)
                v.setVisibility(View.VISIBLE);
            else v.setVisibility(View.GONE);

            final String item = map.get("Item_Name");
            // The badge shows the first two characters of the untrimmed name, e.g. "Ruler" shows
            // "Ru"; a name whose trimmed length is 0 or 1 is shown whole.
            if (item.trim().length() > 1)
                tvColor.setText(item.substring(0, 2));
            else
                tvColor.setText(item);
            tvName.setText(item);

            final double amnt = Double.valueOf(convertNullToZerp(map.get("Selling_Unit_Price")));
            tvAmount.setText(decimalFormat.format(amnt));

            // The quantity is parsed as a double and displayed rounded, e.g. 2.6 shows as "3".
            final double qnty = Double.valueOf(convertNullToZerp(map.get("Item_Quantity")));
            tvQuantity.setText(String.valueOf(Math.round(qnty)));

            // Row value is selling price times quantity, e.g. 150.00 × 4 = 600.00, added to the
            // summary total.
            final double tvalue = (amnt * qnty);
            total += tvalue;
            tvTotalValue.setText(decimalFormat.format(tvalue));

            pieMap.put(item, String.valueOf(tvalue));

            // These finals are captured by the row's click handler so the details dialog needs no
            // further lookups.
            final String quant = String.valueOf(Math.round(qnty));
            final String tVal = String.valueOf(tvalue);
            final String sku = map.get("SKU");
            final double purchasingPrice = Double.valueOf(convertNullToZerp(map.get("Purchase_Unit_Price")));
            // String.valueOf turns a missing description into the text "null", which moreDetails
            // replaces with a placeholder.
            final String descripation = String.valueOf(map.get("Item_Description"));
            // Total cost is quantity times purchase price, e.g. 4 × 100.00 = 400.00.
            final double totalcost = (qnty * Double.valueOf(convertNullToZerp(map.get("Purchase_Unit_Price"))));

            imgDelete.setOnClickListener((l) -> {
                // the row tag indexes the shown list, which may be filtered
                deleteTag = listOfInventorys.indexOf(list.get((int) view.getTag()));
                deleteDialog();
            });


            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tag = (int) view.getTag();
                    // The list and tag are passed so the dialog's buttons can read the same map
                    // this row was drawn from.
                    moreDetails(purchasingPrice, totalcost, descripation, item, quant, amnt, tVal, sku, list, tag);
                }
            });

            llayout.addView(view);

            try {
                // Export rows use spaced column labels and carry the raw server strings, not the
                // formatted numbers shown on screen.
                JSONObject object = new JSONObject();
                object.put("Item Name", map.get("Item_Name"));
                object.put("Purchase Unit Price", map.get("Purchase_Unit_Price"));
                object.put("Selling Unit Price", map.get("Selling_Unit_Price"));
                object.put("Item Description", map.get("Item_Description"));
                object.put("Item Quantity", map.get("Item_Quantity"));
                object.put("SKU", map.get("SKU"));
                exportArray.put(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The total covers only the rows in the given list, so it follows any active filter.
        tvSellingPrice.setText("Total Items Value: " + decimalFormat.format(total));
    }


    /**
     * Static, so category data outlives this fragment instance; listOfCategories stays null until
     * a category response or a branch pick assigns it.
     */
    public static ArrayList<HashMap<String, String>> masterlistOfCategories = new ArrayList<>(), listOfCategories;
    /**
     * listBranch holds branch names in the same order as listofBranch. listCategory holds category
     * names in the same order as listOfCategories.
     */
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch), listCategory = new ArrayList<>();

    /**
     * Requests the school's categories, sorts them by name, filters them by branch permission,
     * stores a master copy and rebuilds the dropdown. A failed request leaves the lists and the
     * dropdown as they were.
     */
    private void getCategories() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("url", Constant.URL + "inventory_category?" + "school_id=" + pref.getSchoolId());

        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, "", new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                // Replaced before parsing, so an empty response leaves listOfCategories empty
                // without rebuilding the dropdown.
                listOfCategories = new ArrayList<>();
                HashMap<String, String> sn;
                try {
                    JSONArray array = new JSONArray(response);
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.getJSONObject(i);

                            sn = new HashMap<>();
                            sn.put("Inventory_Category_Identifier", jsonObject.getString("Inventory_Category_Identifier"));
                            sn.put("Category_Name", jsonObject.getString("Category_Name"));
                            sn.put("Branch_Identifier", jsonObject.optString("Branch_Identifier"));
                            sn.put("Total_Selling_Value", jsonObject.getString("Total_Selling_Value"));
                            sn.put("Total_Purchase_Value", jsonObject.getString("Total_Purchase_Value"));
                            sn.put("Category_Quantity", jsonObject.getString("Category_Quantity"));
                            sn.put("Category_Item_Quantity", jsonObject.getString("Category_Item_Quantity"));
                            sn.put("Created_By", jsonObject.getString("Created_By"));
                            sn.put("Updated_By", jsonObject.getString("Updated_By"));
                            sn.put("Created_Datetime", jsonObject.getString("Created_Datetime"));
                            sn.put("Updated_Datetime", jsonObject.getString("Updated_Datetime"));

                            listOfCategories.add(sn);
                        }

                        // Case-sensitive name order, like the item sort.
                        Collections.sort(listOfCategories, new Comparator<HashMap<String, String>>() {
                            @Override
                            public int compare(HashMap<String, String> stringStringHashMap, HashMap<String, String> t1) {
                                return stringStringHashMap.get("Category_Name").compareTo(t1.get("Category_Name"));
                            }
                        });

                        if (SchoolBranch.totalEmployeeBranches > 0)
                            listOfCategories = new ArrayList<>(SchoolBranch.filterBranch(listOfCategories));

                        // The master is a separate copy, so narrowing listOfCategories on a branch
                        // pick does not shrink it.
                        masterlistOfCategories = new ArrayList<>(listOfCategories);
                        setCategory();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error) {
            }
        });
    }

    /**
     * Rebuilds the name list in the same order as listOfCategories, so a position in listCategory
     * selects the matching category map.
     */
    private void setCategory() {
        listCategory.clear();
        for (HashMap<String, String> m : listOfCategories) {
            listCategory.add(m.get("Category_Name"));
        }
        spCategory.setAdapter(spinnerAdap2(listCategory));
        spCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String cat = spCategory.getText().toString();
                // indexOf returns the first match, so duplicate category names always resolve to
                // the first category with that name.
                if (listCategory.contains(cat)) {
                    String catID = listOfCategories.get(listCategory.indexOf(cat)).get("Inventory_Category_Identifier");
                    filterInventory(catID);
                }
            }
        });
    }

    /**
     * Keeps the items of listOfInventorys whose category ID matches, ignoring case, and renders
     * them. listOfInventorys itself is not replaced, so search and clearing still work from the
     * whole branch subset.
     */
    private void filterInventory(String cat) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        HashMap<String, String> map;
        for (int i = 0; i < listOfInventorys.size(); i++) {
            map = listOfInventorys.get(i);
            if (map.get("Inventory_Category_Identifier").equalsIgnoreCase(cat))
                list.add(map);
        }
        setData(list);
    }

    /**
     * First confirmation step. "Yes" opens the second notice, and the dialog cannot be dismissed
     * except by its buttons.
     */
    private void deleteDialog() {
        final Dialog dialog = new Dialog(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v2 = inflater.inflate(R.layout.user_warning_prompt, llayout, false);
        dialog.setContentView(v2);

        TextView tvmsg = (TextView) v2.findViewById(R.id.tvmsg);
        Button cancel = (Button) v2.findViewById(R.id.btnneg),
                send = (Button) v2.findViewById(R.id.btnpos),
                header = (Button) v2.findViewById(R.id.btnheader);

        header.setText(getString(R.string.note));
        tvmsg.setText("You are about to delete an inventory item. \nAre you sure you want to delete this item?");
        send.setText(getString(R.string.yes));
        cancel.setText(getString(R.string.no));

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                checkDialog();
            }
        });
        cancel.setOnClickListener((l) -> {
            dialog.dismiss();
        });

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Second step, noting that the server may keep an item that already has transactions;
     * "Proceed" sends the deletion.
     */
    private void checkDialog() {
        final Dialog dialog = new Dialog(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v2 = inflater.inflate(R.layout.user_warning_prompt, llayout, false);
        dialog.setContentView(v2);

        TextView tvmsg = (TextView) v2.findViewById(R.id.tvmsg);
        Button cancel = (Button) v2.findViewById(R.id.btnneg),
                send = (Button) v2.findViewById(R.id.btnpos),
                header = (Button) v2.findViewById(R.id.btnheader);

        header.setText(getString(R.string.note));
        tvmsg.setText("Please note that the inventory item would not be deleted if a transaction has been recorded against it.");
        send.setText(getString(R.string.proceed));
        cancel.setText(getString(R.string.cancel));

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                deleteItem();
            }
        });
        cancel.setOnClickListener((l) -> {
            dialog.dismiss();
        });

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Sends a DELETE whose body is {"Inventory_Item_Identifier":[id]} with the chosen item's ID as
     * an integer. On a response it reports the status and reloads the list.
     */
    private void deleteItem() {
        if (deleteTag == -1)
            return;

        try {
            JSONObject object = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            // Integer.valueOf throws on a non-numeric ID, which lands in the outer catch, so no
            // request is sent.
            jsonArray.put(Integer.valueOf(listOfInventorys.get(deleteTag).get("Inventory_Item_Identifier")));
            object.put("Inventory_Item_Identifier", jsonArray);

            HashMap<String, Object> params = new HashMap<>();
            params.put("url", Constant.URL + "inventory_item?" + userActivityLogUrl(pref.getUserId(), "Inventory Management", "Search Inventory Items"));
            params.put("body", object.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.DELETE, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        // Expects a JSON array whose first object holds Status; a Status of
                        // "Deleted", ignoring case, is reported as success and any other value is
                        // shown as it is.
                        JSONObject jsonObject = new JSONArray(response).getJSONObject(0);
                        if (getText(jsonObject.getString("Status")).equalsIgnoreCase("Deleted")) {
                            Utils.showToast(getActivity(), "Inventory Item Deleted Successfully");
                        } else {
                            Utils.showToast(getActivity(), jsonObject.getString("Status"));
                        }
                    } catch (Exception e) {
                        // A response that is not in the expected shape is shown to the user
                        // unchanged.
                        displayMessage(response);
                    }
                    // Reloads after every server response, including a refused deletion, so the
                    // list and totals show the server's current state.
                    getInventoryItems();
                }

                @Override
                public void onFailed(String error) {
                    // On failure only an alert is shown, and the list is not reloaded.
                    displayErrorAlert(error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Restores the action bar hidden in onCreateView.
        super.onDestroy();
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
    }

    /**
     * Draws one bar per pieMap entry, with the bar's value taken from the entry's value. Bars get
     * x positions 0, 1, 2 in keySet iteration order, and the x-axis formatter maps a position back
     * to a name in that same order, which works only while pieMap does not change between drawing
     * and labelling.
     */
    private void drawBarChart() {
        barChart.setVisibility(View.VISIBLE);
        barChart.clear();
        barChart.setPinchZoom(true);
        barChart.setDrawGridBackground(false);
        barChart.getDescription().setEnabled(true);
        barChart.getDescription().setText("Total Value For Item");
        barChart.getLegend().setEnabled(true);
        barChart.getLegend().setEnabled(false);
        barChart.getAxisRight().setEnabled(false);

        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(true);
        xAxis.setGranularity(1f);
        // One label per entry, rotated 80 degrees to fit long item names.
        xAxis.setLabelCount(pieMap.size());
        xAxis.setLabelRotationAngle(80);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                Set<String> keys = pieMap.keySet();
                List<String> listKeys = new ArrayList<>(keys);
                // The float position is truncated to an int, and positions outside the key range
                // get an empty label.
                int a = (int) value;
                if (a < listKeys.size() && a > -1)
                    return listKeys.get(a);
                return "";
            }
        });

        MyAxisValueFormatter ax = new MyAxisValueFormatter();

        YAxis leftAxis = barChart.getAxisLeft();
        leftAxis.setValueFormatter(ax);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(15f);
        // Starting at zero keeps bar heights proportional to the item values.
        leftAxis.setAxisMinimum(0f);

        YAxis rightAxis = barChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setValueFormatter(ax);
        rightAxis.setSpaceTop(15f);
        rightAxis.setAxisMinimum(0f);

        ArrayList<BarEntry> yVal = new ArrayList<>();

        int i = 0;
        for (String mKey : pieMap.keySet()) {
            yVal.add(new BarEntry(i, Float.valueOf(convertNullToZerp(pieMap.get(mKey)))));
            i++;
        }

        // When the chart already has data, only the values are replaced; otherwise a new data set
        // is built with the palette from R.array.colors.
        if (barChart.getData() != null && barChart.getData().getDataSetCount() > 0) {
            BarDataSet set1 = (BarDataSet) barChart.getData().getDataSetByIndex(1);
            set1.setValues(yVal);
            barChart.getData().notifyDataChanged();
            barChart.notifyDataSetChanged();
        } else {
            String[] mypaletteColors = getResources().getStringArray(R.array.colors);
            int[] colors = new int[mypaletteColors.length];
            for (int j = 0; j < mypaletteColors.length; j++) {
                // Color.parseColor throws IllegalArgumentException on an entry it cannot parse.
                colors[j] = Color.parseColor(mypaletteColors[j]);
            }

            BarDataSet set1 = new BarDataSet(yVal, "");
            set1.setColors(colors);
            BarData data = new BarData(set1);
            data.setValueTextSize(10f);
            // A width of 0.9 on unit spacing leaves a gap of 0.1 between neighbouring bars.
            data.setBarWidth(.9f);
            barChart.setData(data);
            barChart.setFitBars(true);
            barChart.invalidate();
        }
    }


    /**
     * The details dialog currently shown; its two buttons dismiss it through this field.
     */
    private AlertDialog alt;

    /**
     * Shows an item's details in a dialog built from values computed in setData. The update and
     * history buttons read list.get(tag), the map behind the tapped row, and both close the dialog
     * whether or not permission was granted.
     */
    private void moreDetails(double purchases, double total, String description,
                             String itemname, String quantity, double price, String totalv, String sku, ArrayList<HashMap<String, String>> list, int tag) {

        AlertDialog.Builder build = new AlertDialog.Builder(getActivity());

        View dialogtem = LayoutInflater.from(getActivity()).inflate(R.layout.inventoryextradata, llayout, false);

        TextView txitem = dialogtem.findViewById(R.id.txtitem);
        TextView txdescription = dialogtem.findViewById(R.id.txtdescription);
        TextView tottattcost = dialogtem.findViewById(R.id.txttotalcost);
        TextView txttpurchasing = dialogtem.findViewById(R.id.txtpurchasingprice);
        TextView txtselling = dialogtem.findViewById(R.id.txtsellingprice);
        TextView txtsku = dialogtem.findViewById(R.id.txtsku);
        TextView txttotalval = dialogtem.findViewById(R.id.txttotalvalue);
        TextView uptadeQuantity = dialogtem.findViewById(R.id.currentquantity);
        Button btnupdate = dialogtem.findViewById(R.id.updateinventory);
        Button btnHistory = dialogtem.findViewById(R.id.btnhistory);

        // A missing description arrives as the text "null", and it or an empty description is
        // shown as a placeholder.
        if (description.contains("null") || description.equals("")) {
            txdescription.setText("   --  ");
        } else {
            txdescription.setText(description);
        }

        tottattcost.setText(decimalFormat.format(total));

        txttpurchasing.setText(decimalFormat.format(purchases));

        txitem.setText(itemname);

        uptadeQuantity.setText(quantity);

        txtselling.setText(decimalFormat.format(price));

        // totalv is the unformatted double string, e.g. "600.0", unlike the formatted money
        // fields.
        txttotalval.setText(totalv);

        txtsku.setText(sku);

        btnupdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pref.getPERMISSION_UPDATEINVENTORYITEM()) {
                    // The static updateMap hands the item to the update screen and must be set
                    // before the fragment is committed.
                    UpdateInventoryItem.updateMap = list.get(tag);
                    mCommitCallback.onFragmentCommit(new UpdateInventoryItem(), true);
                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
                alt.dismiss();
            }
        });

        btnHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pref.getPERMISSION_INVENTORYITEMHISTORY()) {
                    HashMap<String, String> invItem;
                    invItem = list.get(tag);
                    InventoryItemHistory history = new InventoryItemHistory();
                    Bundle bundle = new Bundle();
                    // The history screen receives the item's ID and name through its arguments
                    // bundle.
                    bundle.putString("itemID", invItem.get("Inventory_Item_Identifier"));
                    bundle.putString("item", invItem.get("Item_Name"));
                    history.setArguments(bundle);
                    mCommitCallback.onFragmentCommit(history, true);
                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
                alt.dismiss();
            }
        });
        build.setView(dialogtem);
        alt = build.create();
        alt.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        savedState = true;
    }
}
