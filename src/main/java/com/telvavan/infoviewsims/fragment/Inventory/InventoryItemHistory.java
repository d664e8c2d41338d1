/*
 * Shows the stock history of one inventory item between two dates, as a list of rows and as a
 * monthly bar chart, and can export those rows to CSV. On creation it fills the term dropdown from
 * a copied term list and fetches the school's items, which fill two parallel lists,
 * listOfInventorys and listItems, that must stay index-aligned. Picking a term fills both date
 * fields. Submit validates the item and dates before getItemHistory runs. That method clears all
 * earlier results, then fetches records and buckets them by month into graphMap. It calls setData,
 * which builds the rows and the export array, and then drawBarChart.
 */
package com.telvavan.infoviewsims.fragment.Inventory;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class InventoryItemHistory extends BaseFragment {

    private AutoCompleteTextView spSchoolTerm,spInventoryItem;
    private EditText edtStartDate,edtEndDate;
    private BarChart barChart;
    private LinearLayout llayout;
    /**
     * Export payload, one object per displayed row. It is null until setData runs and is reset to
     * null at the start of every fetch, so export shows the failure toast until a new non-empty
     * result arrives.
     */
    private JSONArray jsonArray;
    private UserPreference pref;
    /**
     * History records from the latest response, kept in response order. Both the row list and the
     * export array are built from this list.
     */
    private ArrayList<HashMap<String, String>> listOfItemHistory = new ArrayList<>();
    /**
     * A copy taken when the fragment is constructed. setTerm builds listTerm from it in the same
     * order, so an index in listTerm points back to the matching term map here.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<HashMap<String, String>>(SchoolTerm.listOfSchoolTerm);
    /**
     * Sorted by Item_Name once loaded. listItems.get(i) is always the name of
     * listOfInventorys.get(i), and getItemHistory relies on that to turn a typed name into an item
     * identifier.
     */
    private ArrayList<HashMap<String, String>> listOfInventorys = new ArrayList<HashMap<String, String>>();
    private List<String> listTerm = new ArrayList<String>();
    private List<String> listItems = new ArrayList<String>();
    /**
     * Keyed by year, month number and month name, so each month of each year has its own bucket.
     * A TreeMap keeps the keys sorted, so the bars and their axis labels follow calendar order.
     */
    private TreeMap<String,HashMap<String,String>> graphMap = new TreeMap<>();
    private int itemID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        View parentView = inflater.inflate(R.layout.inventory_item_history, container,false);
        setTitle(getString(R.string.inventory_item_history));

        pref = new UserPreference(getActivity());
        initUI(parentView);

        Bundle bundle = getArguments();
        if (bundle != null)
        {
            if(bundle.containsKey("itemID")) {
                // Integer.valueOf throws NumberFormatException if the "itemID" argument is not a
                // whole-number string. That crashes view creation, because nothing here catches
                // it.
                itemID = Integer.valueOf(bundle.getString("itemID"));
                String item = bundle.getString("item");
                // Only prefills the text. Submit still checks this text against listItems, which
                // stays empty until getInventoryItems returns.
                spInventoryItem.setText(item);
            }
        }
        // setTerm works from data already in memory, while getInventoryItems is asynchronous.
        // Tapping submit before the item list arrives fails the item check.
        setTerm();
        getInventoryItems();
        return parentView;
    }

    private void initUI(View view) {

        spSchoolTerm = (AutoCompleteTextView) view.findViewById(R.id.spterm);
        spInventoryItem = (AutoCompleteTextView) view.findViewById(R.id.spinventoryitem);
        edtStartDate = (EditText) view.findViewById(R.id.etstartdate);
        edtEndDate = (EditText) view.findViewById(R.id.etenddate);
        barChart = (BarChart) view.findViewById(R.id.barchart);
        llayout = (LinearLayout) view.findViewById(R.id.llayout);

        ImageView imgTerm = (ImageView) view.findViewById(R.id.imgterm);
        ImageView imgInventoryItem = (ImageView) view.findViewById(R.id.imginventoryitem);
        ImageView imgStartDate = (ImageView) view.findViewById(R.id.imgstartdate);
        ImageView imgEndDate = (ImageView) view.findViewById(R.id.imgenddate);

        // The icons are passed with their fields so the helpers can wire them together as dropdown
        // or date-picker triggers.
        setDropdown(spSchoolTerm,imgTerm);
        setDropdown(spInventoryItem,imgInventoryItem);
        setDatePicker(edtStartDate,imgStartDate);
        setDatePicker(edtEndDate,imgEndDate);

        view.findViewById(R.id.tvexport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(jsonArray == null || jsonArray.length() == 0){
                    Utils.showToast(getActivity(),getString(R.string.fail_export));
                }else {
                    // The title reads "<item> History Between (<start> - <end>)" and uses the
                    // field text exactly as displayed.
                    String range = spInventoryItem.getText().toString() + " History Between ("+
                            edtStartDate.getText().toString()+" - "+edtEndDate.getText().toString()+")";
                    normalCSVExportDialog(range,pref.getSchoolId(),pref.getSchoolName(),pref.getSchoolEmail(),jsonArray);
                }
            }
        });

        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String startDate = edtStartDate.getText().toString();
                String endDate = edtEndDate.getText().toString();
                String inventoryItem = spInventoryItem.getText().toString();

                // Checks run in order and stop at the first failure: exact, case-sensitive item
                // name, then non-blank start and end dates, then the format of each date. Only
                // input that passes every check reaches the network.
                if(!listItems.contains(inventoryItem)){
                    Utils.showToast(getActivity(),getString(R.string.select_inventory_item));
                }else if (getText(startDate).trim().length() == 0) {
                    Utils.showToast(getActivity(),getString(R.string.enter) + " " +getString(R.string.start_date));
                }else if (getText(endDate).trim().length() == 0) {
                    Utils.showToast(getActivity(),getString(R.string.enter) + " " +getString(R.string.end_date));
                }else if(!Utils.chkUIDateIsValid(startDate)) {
                    Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                }else if(!Utils.chkUIDateIsValid(endDate)) {
                    Utils.showToast(getActivity(), getString(R.string.invalid_date));
                }else {
                    getItemHistory();
                }
            }
        });
    }

    /**
     * Rebuilds the term names from listOfSchoolTerm, so a term's position in listTerm matches its
     * map in listOfSchoolTerm.
     */
    private void setTerm(){
        listTerm.clear();
        for (HashMap<String, String> collectionnotice : listOfSchoolTerm) {
            listTerm.add(collectionnotice.get("Term_Name"));
        }
        spSchoolTerm.setAdapter(spinnerAdap2(listTerm));

        spSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int pos, long id) {
                // The lookup uses the field text instead of pos, because pos refers to the
                // possibly filtered dropdown while indexOf gives the index in the full term list.
                // When term names repeat, indexOf returns the first match.
                if(listTerm.contains(spSchoolTerm.getText().toString()))
                {
                    int position = listTerm.indexOf(spSchoolTerm.getText().toString());
                    HashMap<String,String> map = listOfSchoolTerm.get(position);
                    // Begin_Date and End_Date pass through Utils.getDateForAPP so the fields hold
                    // the same display format that submit validates.
                    edtStartDate.setText(Utils.getDateForAPP(map.get("Begin_Date")));
                    edtEndDate.setText(Utils.getDateForAPP(map.get("End_Date")));
                }
            }
        });
    }

    /**
     * Loads every inventory item for the school and replaces both parallel lists with the result.
     */
    private void getInventoryItems(){
        HashMap<String, String> params = new HashMap<>();
        params.put("url", Constant.URL +"inventory_item?school_id="+pref.getSchoolId() );
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true,
                getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        // The response can arrive after the fragment is detached. Without this
                        // guard, getActivity() and the views could be used after detachment.
                        if(isAdded()) {
                            try {
                                listOfInventorys.clear();
                                listItems.clear();
                                // getString throws on any missing required key. The catch then
                                // ends parsing before any names are copied into listItems, and the
                                // dropdown adapter is not replaced. Only Branch_Identifier uses
                                // optString, which yields an empty string when that key is absent.
                                JSONArray jaArray = new JSONArray(result);
                                if (jaArray.length() > 0) {
                                    for (int i = 0; i < jaArray.length(); i++) {
                                        JSONObject objItems = jaArray.getJSONObject(i);
                                        HashMap<String, String> notice = new HashMap<>();
                                        notice.put("Inventory_Item_Identifier", objItems.getString("Inventory_Item_Identifier"));
                                        notice.put("Item_Name", objItems.getString("Item_Name"));
                                        notice.put("Purchase_Unit_Price", objItems.getString("Purchase_Unit_Price"));
                                        notice.put("Selling_Unit_Price", objItems.getString("Selling_Unit_Price"));
                                        notice.put("Item_Description", objItems.getString("Item_Description"));
                                        notice.put("Item_Quantity", objItems.getString("Item_Quantity"));
                                        notice.put("Inventory_Category_Identifier", objItems.getString("Inventory_Category_Identifier"));
                                        notice.put("Created_By", objItems.getString("Created_By"));
                                        notice.put("Updated_By", objItems.getString("Updated_By"));
                                        notice.put("SKU", objItems.getString("SKU"));
                                        notice.put("Created_Datetime", objItems.getString("Created_Datetime"));
                                        notice.put("Updated_Datetime", objItems.getString("Updated_Datetime"));
                                        notice.put("Branch_Identifier", objItems.optString("Branch_Identifier"));
                                        listOfInventorys.add(notice);
                                    }
                                }
                                if (listOfInventorys.size() > 0) {
                                    // String.compareTo is case-sensitive, so uppercase names sort
                                    // before lowercase ones ("Zip" comes before "apple"). The
                                    // names are copied into listItems only after sorting, which
                                    // keeps the two lists aligned.
                                    Collections.sort(listOfInventorys, new Comparator<HashMap<String, String>>() {
                                        @Override
                                        public int compare(HashMap<String, String> lhs,
                                                           HashMap<String, String> rhs) {
                                            return lhs.get("Item_Name").compareTo(rhs.get("Item_Name"));
                                        }
                                    });

                                    for (HashMap<String, String> item : listOfInventorys) {
                                        listItems.add(item.get("Item_Name"));
                                    }
                                    spInventoryItem.setAdapter(spinnerAdap2(listItems));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailed(String result) {
                        if(isAdded()) {
                            Utils.showToast(getActivity(), result);
                        }
                    }
                });
    }

    /**
     * Clears the export array, records, month buckets, rows and chart before the request. An empty
     * or failed response therefore leaves nothing from the previous search on screen.
     */
    private void getItemHistory(){

        jsonArray = null;
        listOfItemHistory.clear();
        graphMap.clear();
        llayout.removeAllViews();
        barChart.clear();

        String startDate = Utils.sendDateToApi(edtStartDate.getText().toString());
        String endDate = Utils.sendDateToApi(edtEndDate.getText().toString());
        String inventoryItem = spInventoryItem.getText().toString();
        // Submit has already confirmed the text is in listItems, so position is a valid index into
        // listOfInventorys. With duplicate names, the first matching item is used.
        int position = listItems.indexOf(inventoryItem);
        String itemID = listOfInventorys.get(position).get("Inventory_Item_Identifier");

        HashMap<String, String> params = new HashMap<>();
        // The dates are converted to the API format, and the item is sent by its identifier, not
        // its name.
        params.put("url", Constant.URL +"inventory_history?school_id="+pref.getSchoolId()+
                    "&start_date="+startDate+"&end_date="+endDate+"&inventory_item_id="+itemID);

        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true,
                getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONArray jaArray = new JSONArray(result);
                            if (jaArray.length() > 0) {
                                for (int i = 0; i < jaArray.length(); i++) {
                                    JSONObject objItems = jaArray.getJSONObject(i);
                                    HashMap<String, String> notice = new HashMap<>();
                                    notice.put("Inventory_Item_Stock_History_Identifier", objItems.getString("Inventory_Item_Stock_History_Identifier"));
                                    notice.put("Inventory_Item_Identifier", objItems.getString("Inventory_Item_Identifier"));
                                    notice.put("Inventory_Category_Identifier", objItems.getString("Inventory_Category_Identifier"));
                                    notice.put("Item_Name", objItems.getString("Item_Name"));
                                    notice.put("Category_Name", objItems.getString("Category_Name"));
                                    notice.put("Item_Quantity", objItems.getString("Item_Quantity"));
                                    notice.put("Purchase_Unit_Price", objItems.getString("Purchase_Unit_Price"));
                                    notice.put("Selling_Unit_Price", objItems.getString("Selling_Unit_Price"));
                                    notice.put("School_Identifier", objItems.getString("School_Identifier"));
                                    notice.put("Inventory_Transaction_Type", objItems.getString("Inventory_Transaction_Type"));
                                    notice.put("Current_Item_Quantity", objItems.getString("Current_Item_Quantity"));
                                    notice.put("Created_By", objItems.getString("Created_By"));
                                    notice.put("Action_Datetime", objItems.getString("Action_Datetime"));
                                    notice.put("Frist_Name", objItems.getString("Frist_Name"));
                                    notice.put("Last_Name", objItems.getString("Last_Name"));
                                    notice.put("Amount", objItems.getString("Amount"));
                                    listOfItemHistory.add(notice);

                                    // The quoted 'Z' is matched as literal text, so timestamps are
                                    // read in the device's default time zone. The key pattern
                                    // begins with "yyyy-MM", so TreeMap string order is calendar
                                    // order; the "MMM yy" part is the chart label.
                                    SimpleDateFormat  format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                    SimpleDateFormat toFormat = new SimpleDateFormat("yyyy-MM MMM yy");

                                    String month = toFormat.format(format.parse(notice.get("Action_Datetime")));
                                    // Each deduction adds its Item_Quantity to that month's Sale
                                    // total. For example, deductions of 3 and 5 in the same month
                                    // give Sale "8". A quantity that is not an integer makes
                                    // Integer.valueOf throw, which ends parsing in the catch.
                                    if (notice.get("Inventory_Transaction_Type").equalsIgnoreCase("deduction")) {
                                        if (graphMap.containsKey(month)) {
                                            HashMap<String, String> sale = graphMap.get(month);
                                            String qty = convertNullToZerp(sale.get("Sale"));
                                            int total = Integer.valueOf(qty) + Integer.valueOf(convertNullToZerp(
                                                    notice.get("Item_Quantity")));
                                            sale.put("Sale", String.valueOf(total));
                                            graphMap.put(month, sale);
                                        } else {
                                            HashMap<String, String> newValue = new HashMap<>();
                                            newValue.put("Sale",notice.get("Item_Quantity"));
                                            newValue.put("Stock","0"); // display only sales
                                            graphMap.put(month, newValue);
                                        }
                                    } else {
                                        // An addition sets the month's Stock to its
                                        // Current_Item_Quantity only while Stock is still 0. With
                                        // additions leaving 40 and then 55 in one month, Stock
                                        // stays 40. A month first created by a deduction starts at
                                        // "0", so its first addition still sets Stock.
                                        if (graphMap.containsKey(month)) {
                                            HashMap<String, String> value = graphMap.get(month);
                                            String stock = convertNullToZerp(value.get("Stock"));
                                            if(Integer.valueOf(stock) == 0) // for only first time puchase quantity
                                                value.put("Stock", notice.get("Current_Item_Quantity"));
                                            graphMap.put(month, value);
                                        } else {
                                            HashMap<String, String> newValue = new HashMap<>();
                                            newValue.put("Stock",notice.get("Current_Item_Quantity"));
                                            newValue.put("Sale","0"); // display only purchase
                                            graphMap.put(month, newValue);
                                        }
                                    }
                                }
                            }else{
                                // With no records, listOfItemHistory stays empty, so neither
                                // setData nor drawBarChart runs and jsonArray stays null.
                                Utils.showToast(getActivity(),getString(R.string.fail_record));
                            }

                            // setData must run here because it is the only place jsonArray is
                            // rebuilt for export. drawBarChart reads graphMap, which is complete
                            // once the loop ends.
                            if (listOfItemHistory.size() > 0) {
                                Log.w("graphMap",graphMap.toString());
                                setData();
                                drawBarChart();
                            }
                        }catch (Exception e) {
                            // Any parse or format failure lands here, including a bad timestamp or
                            // a missing key. The records and buckets added before the failure stay
                            // in memory, but no rows or chart are drawn.
                            e.printStackTrace();
                            displaySuccessAlert(result);
                        }
                    }

                    @Override
                    public void onFailed(String result) {
                        displayErrorAlert(result);
                    }
                });
    }

    /**
     * Inflates one row per history record into llayout, tagged with its index. It also builds one
     * export object per row, so rows and exported lines match one to one.
     */
    private void setData(){
        llayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        jsonArray = new JSONArray();

        for (int i = 0; i < listOfItemHistory.size(); i++) {
            View vi = inflater.inflate(R.layout.rowinventoryitemhistory, llayout, false);
            vi.setTag(i);

            HashMap<String,String> map = listOfItemHistory.get(i);
            TextView tvDate = (TextView) vi.findViewById(R.id.tvdate);
            TextView tvSale = (TextView) vi.findViewById(R.id.tvsale);
            TextView tvQty = (TextView) vi.findViewById(R.id.tvqty);
            TextView tvCurrentQty = (TextView) vi.findViewById(R.id.tvcurrentqty);
            TextView tvAmount = (TextView) vi.findViewById(R.id.tvamount);
            TextView tvStaff = (TextView) vi.findViewById(R.id.tvstaff);

            String date = Utils.getDateForAPP(map.get("Action_Datetime"));
            String transactionType;
            // Only "Deduction" (in any case) is labelled Sale. Every other transaction type,
            // including addition, is labelled Stock.
            if(map.get("Inventory_Transaction_Type").equalsIgnoreCase("Deduction")){
                transactionType = "Sale";
            }else{
                transactionType = "Stock";
            }
            String staff = getText(map.get("Frist_Name")) + " " + getText(map.get("Last_Name"));

            // An addition with zero Item_Quantity shows "-" as its amount. The export object still
            // takes the raw Amount through getText.
            if(map.get("Inventory_Transaction_Type").equalsIgnoreCase("addition") && Integer.valueOf(convertNullToZerp(map.get("Item_Quantity"))) == 0){
                tvAmount.setText("-");
            }else{
                tvAmount.setText(getTextDesk(map.get("Amount")));
            }

            // Addition rows show the quantity after the transaction; other rows show the quantity
            // moved. Quantity_Issued in the export copies this displayed text, so it matches the
            // row.
            if(map.get("Inventory_Transaction_Type").equalsIgnoreCase("addition")){
                tvQty.setText(getTextDesk(map.get("Current_Item_Quantity")));
            }else{
                tvQty.setText(getTextDesk(map.get("Item_Quantity")));
            }

            tvDate.setText(getTextDesk(date));
            tvSale.setText(getTextDesk(transactionType));
            tvStaff.setText(getTextDesk(staff));
            tvCurrentQty.setText(getTextDesk(map.get("Current_Item_Quantity")));
            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            llayout.addView(vi);

            try {
                JSONObject object = new JSONObject();
                object.put("Date",date);
                object.put("Transaction_Type",transactionType);
                object.put("Quantity_Issued",tvQty.getText().toString());
                object.put("Amount",getText(map.get("Amount")));
                object.put("Quantity_Left",getText(map.get("Current_Item_Quantity")));
                object.put("Employee",staff);
                jsonArray.put(object);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws two bar series grouped per month: Stock first, then Sale. Each series has one entry
     * per graphMap key, in sorted key order, starting at x = 0.
     */
    private void drawBarChart(){
        barChart.clear();

        barChart.setPinchZoom(true);
        barChart.setDrawGridBackground(false);
        barChart.getDescription().setEnabled(false);

        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(true);
        xAxis.setGranularity(1f);
        // One label per month bucket. With granularity 1, labels are not placed between whole
        // steps.
        xAxis.setLabelCount(graphMap.size());
        xAxis.setLabelRotationAngle(80f);
        xAxis.setCenterAxisLabels(true); // Bar title center set
        // Maps an axis value back to a month key by truncating it to an index into the sorted
        // keys. substring(8) drops the 8-character "yyyy-MM " prefix, so "yyyy-MM MMM yy" becomes
        // "MMM yy". Values outside the key range get an empty label.
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                Set<String> keys = graphMap.keySet();
                List<String> strings = new ArrayList<>(keys);
                int position = (int) value;

                if (position < strings.size() && value > -1)
                    return strings.get( position ).substring(8);
                else
                    return "";
            }
        });

        // One formatter instance serves both Y axes, so both sides label values the same way.
        MyAxisValueFormatter myUnitAxisValueFormatter = new MyAxisValueFormatter();

        YAxis leftAxis = barChart.getAxisLeft();
        leftAxis.setValueFormatter(myUnitAxisValueFormatter);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(15f);
        leftAxis.setAxisMinimum(0f); // start to zero

        YAxis rightAxis = barChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setValueFormatter(myUnitAxisValueFormatter);
        rightAxis.setSpaceTop(15f);
        rightAxis.setAxisMinimum(0f); // start to zero

        ArrayList<BarEntry> yStock = new ArrayList<BarEntry>();
        ArrayList<BarEntry> ySale = new ArrayList<BarEntry>();
        int xCount = 0;

        // graphMap is a TreeMap, so iterating its keys yields months in calendar order. xCount
        // therefore gives the same index that the label formatter uses.
        for(Object key : graphMap.keySet()) {
            HashMap<String,String> value = graphMap.get(key);
            yStock.add(new BarEntry(xCount,Float.valueOf(convertNullToZerp(value.get("Stock")))));
            ySale.add(new BarEntry(xCount,Float.valueOf(convertNullToZerp(value.get("Sale")))));
            xCount++;
        }

        // Data sets are looked up by position: 0 is Stock and 1 is Sale, matching the order given
        // to BarData below. barChart.clear() at the top of this method removes any chart data, so
        // new data sets are built here each time.
        if (barChart.getData() != null && barChart.getData().getDataSetCount() > 0) {

            BarDataSet stockDataSet = (BarDataSet) barChart.getData().getDataSetByIndex(0);
            BarDataSet saleDataSet = (BarDataSet) barChart.getData().getDataSetByIndex(1);
            stockDataSet.setValues(yStock);
            saleDataSet.setValues(ySale);
            barChart.getData().notifyDataChanged();
            barChart.notifyDataSetChanged();

        } else {
            BarDataSet set1 = new BarDataSet(yStock, "Stock");
            set1.setColors(getResources().getColor(R.color.head_bottom_blue_color));

            BarDataSet set2 = new BarDataSet(ySale, "Sale");
            set2.setColors(getResources().getColor(R.color.green2));
            // Order matters: set1 (Stock) is data set 0 and set2 (Sale) is data set 1 wherever
            // they are looked up by index.
            BarData data = new BarData(set1,set2);

            data.setValueTextSize(10f);
            // Two bars of 0.45 plus a group space of 0.06 make each month's group 0.96 wide. The
            // groups stay just under one x unit apart and do not overlap.
            data.setBarWidth(0.45f);
            barChart.setData(data);
            barChart.groupBars(0f,  0.06f, 0f); // start value of the x-axis, space between the grouped bars, bar space

            //for multi bar
            xAxis.setAxisMinimum(0f);
            // With three months, the groups end at 2.88 and the axis ends at 3.1, so the last
            // group fits with a small margin.
            xAxis.setAxisMaximum(ySale.size() + 0.1f );
            barChart.setFitBars(true);
            // invalidate redraws the chart with the new grouped data and axis range.
            barChart.invalidate();
        }
    }
}
