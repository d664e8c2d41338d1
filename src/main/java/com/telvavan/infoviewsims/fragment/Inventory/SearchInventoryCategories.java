/*
 * Loads the school's inventory categories from a REST endpoint and shows them as tappable rows,
 * with a pie chart and a CSV export of the rows on screen. getCategories fetches the JSON and
 * parses each object into a string map. It sorts the maps by name, filters them by employee branch
 * when needed and keeps a master copy. setData then builds the rows, the chart and exportArray
 * from whichever list it is given. The search box and the branch dropdown derive a new list from
 * listOfCategories or the master copy and call setData again, while the two radio buttons only
 * redraw the chart from pieChartList. The views must exist before getCategories runs, so it is
 * called from onActivityCreated, which the fragment lifecycle runs after onCreateView has built
 * them.
 */
package com.telvavan.infoviewsims.fragment.Inventory;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchInventoryCategories extends BaseFragment {
    /**
     * The list currently shown, held in a static field so every instance shares it. Search filters
     * from it, branch selection rebuilds it in place from the master list, and it stays null until
     * the first successful response.
     */
    public static ArrayList<HashMap<String, String>> listOfCategories;
    /**
     * The full sorted and branch-filtered result of the last load, used when a branch is picked
     * and when the branch field is cleared.
     */
    private ArrayList<HashMap<String, String>> masterlistOfCategories = new ArrayList<>();
    /**
     * A copy taken when the fragment is built; entries line up by index with listBranch, so the
     * name at index n belongs to the map at index n.
     */
    private ArrayList<HashMap<String, String>> listofBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    /**
     * The list the chart was last drawn from, so toggling the radio buttons redraws the current
     * filtered view rather than the full list.
     */
    private ArrayList<HashMap<String, String>> pieChartList = new ArrayList<>();
    private UserPreference pref;
    private LinearLayout llayout, llhelp, llHeader;
    private ProgressBar pgBar;
    private PieChart pieChart;
    private TextView tvExport;
    private RelativeLayout relChart;
    private RadioButton rbPurchase, rbSelling;
    private AutoCompleteTextView spBranch;
    /**
     * Null while loading; export is offered only when setData has filled it with at least one row.
     */
    private JSONArray exportArray;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // pref is created here rather than in initUI because the load below reads the school id,
        // and the click listeners set up in initUI only read pref once tapped.
        pref = new UserPreference(getActivity());
        getCategories();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        View layout = inflater.inflate(R.layout.search_categories, container, false);
        setTitle("Categories");
        initUI(layout);
        return layout;
    }

    private void initUI(View view) {
        llayout = view.findViewById(R.id.llayout);
        llhelp = view.findViewById(R.id.llhelp);
        llHeader = view.findViewById(R.id.llheader2);
        relChart = view.findViewById(R.id.relchart);
        pieChart = view.findViewById(R.id.piechart);
        rbPurchase = view.findViewById(R.id.rb2);
        rbSelling = view.findViewById(R.id.rb1);
        pgBar = view.findViewById(R.id.pbar);
        tvExport = view.findViewById(R.id.tvexport);
        spBranch = view.findViewById(R.id.spbranch);
        ImageView imgBranch = view.findViewById(R.id.imgbranch);
        setDropdown(spBranch, imgBranch);
        view.findViewById(R.id.imgback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        view.findViewById(R.id.btncreatecategory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creating a category needs the matching permission flag; without it only a toast
                // is shown.
                if (pref.getPERMISSION_CREATEINVENTORYCATEGORY()) {
                    mCommitCallback.onFragmentCommit(new CreateInventoryCategory(), true);
                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });
        ((EditText) view.findViewById(R.id.edtsearch)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String edittext = editable.toString();
                // The trim only decides whether the box is empty. Matching uses the text as typed
                // in lower case, so "pen" finds "Pencils" and "Open Stock", while "pen " with a
                // trailing space does not find "Pencils".
                if (edittext.trim().length() > 0) {
                    ArrayList<HashMap<String, String>> list = new ArrayList<>();
                    // The list is null until the first load succeeds, so typing before then gives
                    // an empty result.
                    if (listOfCategories != null) {
                        for (HashMap<String, String> hashMap : listOfCategories) {
                            if (hashMap.get("Category_Name").toLowerCase().contains(edittext.toLowerCase())) {
                                list.add(hashMap);
                            }
                        }
                    }
                    pieChartList.clear();
                    // pieChartList gets its own copy so that later radio toggles redraw exactly
                    // this filtered set.
                    pieChartList = new ArrayList<>(list);
                    setData(list);
                } else {
                    // An empty box restores listOfCategories, which may already be narrowed to a
                    // selected branch rather than the full master list.
                    if (listOfCategories != null) {
                        pieChartList.clear();
                        pieChartList = new ArrayList<>(listOfCategories);
                        setData(listOfCategories);
                    }
                }
            }
        });
        // The branch row appears only when the school has branches.
        if (listofBranch.size() > 0) {
            view.findViewById(R.id.relbranch).setVisibility(View.VISIBLE);
        }
        if (listBranch.size() == 1) {
            // This runs before the text watcher below is attached, so pre-filling a single branch
            // triggers no reload and no filtering.
            spBranch.setText(listBranch.get(0));
        }
        spBranch.setAdapter(spinnerAdap2(listBranch));
        spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String btText = spBranch.getText().toString();
                // The selection is ignored before the first load and when the field text is not an
                // exact branch name.
                if (listOfCategories != null && listBranch.contains(btText)) {
                    listOfCategories.clear();
                    // The name's index in listBranch picks the matching map in listofBranch. For
                    // example, choosing the second name reads Branch_Identifier from
                    // listofBranch.get(1).
                    String sId = listofBranch.get(listBranch.indexOf(btText)).get("Branch_Identifier");
                    // Rebuilds the shared list in place from the master copy, comparing
                    // identifiers without regard to case.
                    for (HashMap<String, String> mp : masterlistOfCategories) {
                        if (sId.equalsIgnoreCase(mp.get("Branch_Identifier"))) {
                            listOfCategories.add(mp);
                        }
                    }
                    pieChartList.clear();
                    pieChartList = new ArrayList<>(listOfCategories);
                    setData(listOfCategories);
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
            public void afterTextChanged(Editable editable) {
                // Clearing the branch field brings back every category from the master copy.
                if (editable.toString().trim().length() == 0) {
                    listOfCategories = new ArrayList<>(masterlistOfCategories);
                    pieChartList.clear();
                    pieChartList = new ArrayList<>(listOfCategories);
                    setData(listOfCategories);
                }
            }
        });
        rbSelling.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons call the same method, which reads rbPurchase to pick purchase or
                // selling values.
                drawPieChart(pieChartList);
            }
        });
        rbPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawPieChart(pieChartList);
            }
        });
        tvExport.setOnClickListener(v -> {
            // Export uses the rows built by the last setData, so it matches the current search and
            // branch view.
            if (exportArray != null && exportArray.length() > 0) {
                normalCSVExportDialog("Inventory Category Report", pref.getSchoolId(), pref.getSchoolName(), pref.getSchoolEmail(), exportArray);
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_export));
            }
        });
    }

    private void getCategories() {
        // Resets the screen before the request: the progress bar shows, and the old rows and
        // export data are dropped so nothing stale can be exported while loading.
        pgBar.setVisibility(View.VISIBLE);
        llhelp.setVisibility(View.GONE);
        llayout.removeAllViews();
        tvExport.setVisibility(View.GONE);
        exportArray = null;
        HashMap<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "inventory_category?school_id=" + pref.getSchoolId());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, "", new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String jsonString) {
                // The response can arrive after the fragment has been removed, and touching its
                // views or resources then would fail, so the result is dropped.
                if (!isAdded()) {
                    return;
                }
                listOfCategories = new ArrayList<>();
                try {
                    JSONArray jsonArray = new JSONArray(jsonString);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            // getString throws when a key is missing, which sends the whole parse
                            // to the catch block below. Branch_Identifier uses optString, so a
                            // missing branch gives an empty value instead of failing.
                            map.put("Inventory_Category_Identifier", jsonObject.getString("Inventory_Category_Identifier"));
                            map.put("Category_Name", jsonObject.getString("Category_Name"));
                            map.put("Category_Description", jsonObject.getString("Category_Description"));
                            map.put("Branch_Identifier", jsonObject.optString("Branch_Identifier"));
                            map.put("Total_Selling_Value", jsonObject.getString("Total_Selling_Value"));
                            map.put("Total_Purchase_Value", jsonObject.getString("Total_Purchase_Value"));
                            map.put("Category_Quantity", jsonObject.getString("Category_Quantity"));
                            map.put("Category_Item_Quantity", jsonObject.getString("Category_Item_Quantity"));
                            map.put("Created_By", jsonObject.getString("Created_By"));
                            map.put("Updated_By", jsonObject.getString("Updated_By"));
                            map.put("Created_Datetime", jsonObject.getString("Created_Datetime"));
                            map.put("Updated_Datetime", jsonObject.getString("Updated_Datetime"));

                            listOfCategories.add(map);
                        }
                    } else {
                        // An empty array shows the help view; the size check below then hides the
                        // rest of the layout.
                        llhelp.setVisibility(View.VISIBLE);
                        pgBar.setVisibility(View.GONE);
                    }
                    if (listOfCategories.size() > 0) {

                        Collections.sort(listOfCategories, new Comparator<HashMap<String, String>>() {
                            public int compare(HashMap<String, String> a, HashMap<String, String> b) {
                                // String.compareTo is case sensitive, so upper-case names sort
                                // first: "Zinc" comes before "apple".
                                return a.get("Category_Name").compareTo(b.get("Category_Name"));
                            }
                        });
                        // The branch filter runs only for employees tied to branches, and after
                        // sorting, so the filtered result stays in name order.
                        if (SchoolBranch.totalEmployeeBranches > 0) {
                            listOfCategories = new ArrayList<>(SchoolBranch.filterBranch(listOfCategories));
                        }
                        // The master copy is taken after filtering, so clearing the branch field
                        // never brings back rows that the filter removed.
                        masterlistOfCategories = new ArrayList<>(listOfCategories);
                        llayout.setVisibility(View.VISIBLE);
                        llHeader.setVisibility(View.VISIBLE);
                        relChart.setVisibility(View.VISIBLE);
                        tvExport.setVisibility(View.VISIBLE);
                        llhelp.setVisibility(View.GONE);
                        pgBar.setVisibility(View.GONE);
                        pieChartList.clear();
                        pieChartList = new ArrayList<>(listOfCategories);
                        setData(listOfCategories);
                    } else {
                        llayout.setVisibility(View.GONE);
                        llHeader.setVisibility(View.GONE);
                        relChart.setVisibility(View.GONE);
                        tvExport.setVisibility(View.GONE);
                        llhelp.setVisibility(View.VISIBLE);
                        pgBar.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    // Any parse failure leaves no rows drawn and shows the help view.
                    e.printStackTrace();
                    llhelp.setVisibility(View.VISIBLE);
                    pgBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailed(String jsonString) {
                if (!isAdded()) {
                    return;
                }
                // A failed request shows the help view and stops the progress bar.
                llhelp.setVisibility(View.VISIBLE);
                pgBar.setVisibility(View.GONE);
            }
        });
    }

    private void setData(ArrayList<HashMap<String, String>> list) {
        // Rows, chart and export are all rebuilt from the list passed in, so exportArray always
        // describes the rows on screen.
        llayout.removeAllViews();
        drawPieChart(list);
        exportArray = new JSONArray();
        LayoutInflater inflate = LayoutInflater.from(getActivity());
        for (int i = 0; i < list.size(); i++) {
            View row = inflate.inflate(R.layout.rowinventorycategory, llayout, false);
            // The tag stores the row's index into the list the listener captures, so a tap opens
            // the map that the row displays.
            row.setTag(i);
            HashMap<String, String> map = list.get(i);
            TextView tvcat = row.findViewById(R.id.tvcategory);
            TextView tvqty = row.findViewById(R.id.tvqty);
            TextView tvsellprice = row.findViewById(R.id.tvsellprice);
            tvcat.setText(map.get("Category_Name"));
            tvqty.setText(getTextDesk(map.get("Category_Quantity")));
            tvsellprice.setText(getTextDesk(map.get("Total_Selling_Value")));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) row.getTag();
                    if (pref.getPERMISSION_UPDATEINVENTORYCATEGORY()) {
                        // The selected map is passed to the update screen through its static field
                        // before that screen is committed.
                        UpdateInventoryCategory.updateMap = list.get(position);
                        UpdateInventoryCategory updateCat = new UpdateInventoryCategory();
                        mCommitCallback.onFragmentCommit(updateCat, true);
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                }
            });
            llayout.addView(row);
            try {
                JSONObject object = new JSONObject();
                object.put("Category_Name", getText(map.get("Category_Name")));
                object.put("Category_Description", getText(map.get("Category_Description")));
                object.put("Category_Quantity", getText(map.get("Category_Quantity")));
                object.put("Category_Item_Quantity", getText(map.get("Category_Item_Quantity")));
                object.put("Total_Selling_Value", getText(map.get("Total_Selling_Value")));
                object.put("Total_Purchase_Value", getText(map.get("Total_Purchase_Value")));
                exportArray.put(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void drawPieChart(ArrayList<HashMap<String, String>> list) {
        // An empty list hides the chart instead of drawing an empty pie.
        if (list.size() > 0) {
            pieChart.setVisibility(View.VISIBLE);
            pieChart.clear();
            List<PieEntry> entries = new ArrayList<>();
            HashMap<String, String> piemap = new HashMap<>();
            // Uses purchase values when the purchase button is checked and selling values
            // otherwise, and skips categories whose chosen value is blank.
            if (rbPurchase.isChecked()) {
                for (HashMap<String, String> mp : list) {
                    if (getText(mp.get("Total_Purchase_Value")).trim().length() > 0) {
                        // Keys are category names, so two categories with the same name share one
                        // slice and the later one wins.
                        piemap.put(mp.get("Category_Name"), mp.get("Total_Purchase_Value"));
                    }
                }
            } else {
                Log.w("list", list.toString());
                for (HashMap<String, String> mp : list) {
                    if (getText(mp.get("Total_Selling_Value")).trim().length() > 0) {
                        piemap.put(mp.get("Category_Name"), mp.get("Total_Selling_Value"));
                    }
                }
            }
            // HashMap iteration order decides the slice order, which need not match the row order.
            // A map entry of "Books" with "250" becomes a 250f slice labelled "Books: 250".
            for (String key : piemap.keySet()) {
                entries.add(new PieEntry(Float.valueOf(convertNullToZerp(piemap.get(key))), key + ": " + piemap.get(key)));
            }
            PieDataSet dataset = new PieDataSet(entries, "");
            dataset.setColors(ColorTemplate.JOYFUL_COLORS);
            dataset.getSelectionShift();
            // Slice values and entry labels are both turned off, so the "name: value" labels
            // appear only in the legend below the chart.
            dataset.setDrawValues(false);
            PieData data = new PieData(dataset);
            pieChart.animateXY(1000, 1000);
            pieChart.setDrawEntryLabels(false);
            pieChart.setEntryLabelColor(Color.WHITE);
            pieChart.getDescription().setEnabled(false);
            pieChart.setDrawHoleEnabled(false);
            pieChart.invalidate();
            pieChart.getLegend().setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
            pieChart.getLegend().setTextSize(13f);
            // The legend wraps long labels and may take up at most 40 percent of the chart area.
            pieChart.getLegend().setMaxSizePercent(0.4f);
            pieChart.getLegend().setWordWrapEnabled(true);
            pieChart.invalidate();
            pieChart.setData(data);
        } else {
            pieChart.setVisibility(View.GONE);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
    }
}
