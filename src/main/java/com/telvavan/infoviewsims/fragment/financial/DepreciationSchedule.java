/*
 * Shows a depreciation schedule for a school's assets. getAsset loads the assets from the server
 * into listOfAsset, and setAsset sorts them and builds the numbered labels in listAsset at the
 * same positions. Picking an asset, or passing one in the "DepMap" argument, calls setData, which
 * gets the period dates from calculateYearsLeft. setData then walks those dates, taking
 * calculateDepValue's share of the running balance for each period and adding one row per period.
 * The same pass rebuilds listOfFilterResult for the year filters, adds to listYears for the year
 * dropdowns and rebuilds exportArray for CSV export.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DepreciationSchedule extends BaseFragment {


    private AutoCompleteTextView spAsset,spBeginYear,spEndYear,spDepBasis;
    private TextView tvAmount,tvRate,tvBeginDate,tvYears,tvTotalDep;
    private LinearLayout llayout;

    /**
     * One map per asset from the server, sorted by name in setAsset. Handlers find an asset by its
     * index in listAsset, so both lists must stay in the same order.
     */
    private ArrayList<HashMap<String, String>> listOfAsset = new ArrayList<>();
    /**
     * Rows of the schedule last drawn, with values already formatted as strings. This is the
     * unfiltered source that the year filter narrows and that the text watcher restores.
     */
    private ArrayList<HashMap<String, String>> listOfFilterResult = new ArrayList<>();
    /**
     * Dropdown labels such as "1. Library Desk". The number prefix keeps two assets with the same
     * name apart.
     */
    private List<String> listAsset = new ArrayList<>();
    /**
     * Distinct years of the drawn schedule, in schedule order. The same list backs both the
     * begin-year and end-year dropdowns.
     */
    private List<String> listYears = new ArrayList<>();

    private UserPreference pref;
    private SchoolCurrency schoolCurrency;
    /**
     * Keys in each asset map whose values the currency conversion rewrites. After a non-empty load
     * this holds only "Amount".
     */
    private List<String> amtKeys = new ArrayList<>();
    private Spinner spCurrency;

    /**
     * One object per period with raw double values, not formatted strings. setData rebuilds it,
     * the year filter never changes it, and Export sends it.
     */
    private  JSONArray exportArray = null ;
    /**
     * Two decimals with grouping, so 1234.5 is shown as "1,234.50", using the default locale's
     * separators.
     */
    private DecimalFormat formatter = new DecimalFormat("###,###,##0.00");
    private TextWatcher filter = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Clearing either year field brings back the whole schedule, but only once a schedule
            // has been drawn. The setText("") calls in setData also reach this point.
            if(listOfFilterResult.size() > 0){
                if(s.toString().trim().length() == 0){
                    setFilterResult(listOfFilterResult);
                }
            }


        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.depreciation_schedule, container, false);

        setTitle(getString(R.string.depreciation_schedule));

        pref = new UserPreference(getActivity());
        schoolCurrency = new SchoolCurrency();

        // initUI must run before getAsset, because getAsset calls llayout.removeAllViews and
        // llayout is only assigned at the end of initUI.
        initUI(view);
        getAsset();

        return view;
    }

    private void initUI(View view)
    {

        spAsset = (AutoCompleteTextView) view.findViewById(R.id.spasset);
        spBeginYear = (AutoCompleteTextView) view.findViewById(R.id.spbeginyear);
        spEndYear = (AutoCompleteTextView) view.findViewById(R.id.spendyear);
        spDepBasis = (AutoCompleteTextView) view.findViewById(R.id.spdepbasis);

        tvAmount = (TextView) view.findViewById(R.id.tvamount);
        tvRate = (TextView) view.findViewById(R.id.tvrate);
        tvBeginDate = (TextView) view.findViewById(R.id.tvdate);
        tvYears = (TextView) view.findViewById(R.id.tvyear);
        tvTotalDep = (TextView) view.findViewById(R.id.tvtotal);


        // Later code matches these values against "Year" and "Month" ignoring case, so each
        // spelling picks a different period length.
        List<String> listBasis = new ArrayList<>();
        listBasis.add("Month");
        listBasis.add("Year");

        ImageView imgBasis = (ImageView) view.findViewById(R.id.imgdepbasis);
        ImageView imgAsset = (ImageView) view.findViewById(R.id.imgasset);
        ImageView imgbeginyear = (ImageView) view.findViewById(R.id.imgbeginyear);
        ImageView imgendyear = (ImageView) view.findViewById(R.id.imgendyear);

        setDropdownFilter(spDepBasis,imgBasis,listBasis);
        setDropdownFilter(spAsset,imgAsset,listAsset);
        setDropdownFilter(spBeginYear,imgbeginyear,listYears);
        setDropdownFilter(spEndYear,imgendyear,listYears);


        //--- Spinner
        spCurrency = (Spinner) view.findViewById(R.id.spcurrency);
        view.findViewById(R.id.imgcurrency).setOnClickListener(v -> spCurrency.performClick());
        spCurrency.setAdapter(defaultSpinner(SchoolCurrency.listShortCurrency2));
        spCurrency.setSelection(0);

        spCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is used as an index into listCurrencyID2, so that list must line up
                // with listShortCurrency2, which fills the spinner.
                String selectedcurrency = SchoolCurrency.listCurrencyID2.get(position);
                if(listOfAsset.size() > 0){

                    // Converts the amounts of every loaded asset and replaces listOfAsset with the
                    // result. Before any assets are loaded, a selection does nothing.
                    listOfAsset = schoolCurrency.changeListCurrency(listOfAsset,amtKeys ,selectedcurrency);
                    // The schedule is redrawn only if the field holds an exact numbered label. A
                    // plain name set by linkUI does not match, so nothing is redrawn.
                    if(listAsset.contains(spAsset.getText().toString())){
                        listYears.clear();
                        int position1 = listAsset.indexOf(spAsset.getText().toString());
                        HashMap<String,String> map = listOfAsset.get(position1);
                        // Resets the basis to the asset's stored Calculation_Basis, so a currency
                        // change discards a basis the user picked in spDepBasis.
                        map.put("Basis",map.get("Calculation_Basis"));
                        setData(map);
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spDepBasis.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(listAsset.contains(spAsset.getText().toString())){
                    listYears.clear();
                    int position1 = listAsset.indexOf(spAsset.getText().toString());
                    HashMap<String,String> map = listOfAsset.get(position1);
                    // The picked basis overrides the stored one for this redraw only. setData
                    // writes it back into spDepBasis, and calculateDepValue reads it from there.
                    map.put("Basis",spDepBasis.getText().toString());
                    setData(map);
                }

            }
        });

        spBeginYear.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String strBeginYear = spBeginYear.getText().toString();
                String strEndYear = spEndYear.getText().toString();

                // Filters only when both fields hold years from the drawn schedule. The range
                // includes both ends: begin 2021 and end 2022 keep the rows of 2021 and 2022, and
                // begin after end keeps none.
                if(listYears.contains(strBeginYear) && listYears.contains(strEndYear)){
                    ArrayList<HashMap<String, String>> listOfFilter = new ArrayList<>();

                    for (HashMap<String,String> map : listOfFilterResult){
                        int value = Integer.valueOf(convertNullToZerp(map.get("Year")));
                        int begin = Integer.valueOf(strBeginYear);
                        int end = Integer.valueOf(strEndYear);
                        if(value >= begin && value <= end)
                            listOfFilter.add(map);
                    }

                    setFilterResult(listOfFilter);

                }
            }
        });

        // Runs the same filter as the begin-year handler, so the user may set either end first. It
        // takes effect once both ends are set.
        spEndYear.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String strBeginYear = spBeginYear.getText().toString();
                String strEndYear = spEndYear.getText().toString();

                if(listYears.contains(strBeginYear) && listYears.contains(strEndYear)){
                    ArrayList<HashMap<String, String>> listOfFilter = new ArrayList<>();

                    for (HashMap<String,String> map : listOfFilterResult){
                        int value = Integer.valueOf(convertNullToZerp(map.get("Year")));
                        int begin = Integer.valueOf(strBeginYear);
                        int end = Integer.valueOf(strEndYear);
                        if(value >= begin && value <= end)
                            listOfFilter.add(map);
                    }

                    setFilterResult(listOfFilter);

                }
            }
        });


        //--- Export
        view.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(pref.getPERMISSION_EXPORTDATA()){

                    // Export needs a drawn schedule. It always sends the full schedule from
                    // exportArray, even when the list on screen is filtered.
                    if(listOfFilterResult.size() > 0){
                        int assetIndex = listAsset.indexOf(spAsset.getText().toString());
                        // Asset set from arguments is shown without its list number
                        String assetName = assetIndex >= 0 ? listOfAsset.get(assetIndex).get("Asset_Name") : spAsset.getText().toString();
                        String exportFileName = "Depreciation Schedule for " + assetName;
                        normalCSVExportDialog(exportFileName,pref.getSchoolId(),pref.getSchoolName(),pref.getSchoolEmail(),exportArray);
                    }else
                        Utils.showToast(getActivity(),getString(R.string.fail_export));

                }else {
                    Utils.showToast(getActivity(),getString(R.string.permissionmsg));
                }
            }
        });

        // Both fields share one watcher, so clearing either one undoes the year filter.
        spBeginYear.addTextChangedListener(filter);
        spEndYear.addTextChangedListener(filter);

        llayout = (LinearLayout)view.findViewById(R.id.llayout);
    }

    /**
     * Draws an asset handed over in the fragment arguments. It shows the plain Asset_Name instead
     * of a numbered label, so handlers that look the text up in listAsset do not act on it.
     */
    private void linkUI(){
        Bundle bundle = getArguments();
        if(bundle != null && bundle.containsKey("DepMap")){
            HashMap<String,String> map = (HashMap<String, String>) bundle.getSerializable("DepMap");
            if(map!=null){
                map.put("Basis",map.get("Calculation_Basis"));
                setData(map);
                spAsset.setText(map.get("Asset_Name"));

            }

        }
    }

    /**
     * Clears the earlier state before the request, so no rows, labels or export data from an
     * earlier load remain if the request fails.
     */
    private void getAsset()
    {
        listOfAsset.clear();
        listAsset.clear();
        amtKeys.clear();
        llayout.removeAllViews();
        exportArray = null;

        HashMap<String,String> param = new HashMap<>();
        param.put("url", Constant.URL + "school_asset_deprecation?school_id="+pref.getSchoolId());

        new ParseController(getActivity(), ParseController.HttpMethod.GET, param, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String json) {

                try
                {
                    // The response is expected to be a JSON array with one object per asset.
                    JSONArray jarray = new JSONArray(json);

                    if(jarray.length() > 0)
                    {
                        // Added once per load, only when there is data, so the conversion does not
                        // see "Amount" twice.
                        amtKeys.add("Amount");
                        HashMap<String,String> map;
                        for(int i=0;i<jarray.length();i++)
                        {
                            map = new HashMap<>();
                            JSONObject jObject = jarray.getJSONObject(i);
                            // getString throws for a missing key, which ends the whole parse in
                            // the catch below with only the earlier assets added. The optString
                            // fields instead give "" when absent.
                            map.put("School_Asset_Depreciation_Identifier",jObject.getString("School_Asset_Depreciation_Identifier"));
                            map.put("Depreciation_Rate",jObject.getString("Depreciation_Rate"));
                            map.put("Asset_Description",jObject.getString("Asset_Description"));
                            map.put("Asset_Useful_Life",jObject.getString("Asset_Useful_Life"));
                            map.put("Calculation_Basis",jObject.getString("Calculation_Basis"));
                            // Basis starts as a working copy of Calculation_Basis. The basis
                            // dropdown changes Basis and leaves Calculation_Basis alone.
                            map.put("Basis",jObject.getString("Calculation_Basis"));
                            map.put("Begin_Date",jObject.getString("Begin_Date"));
                            map.put("Asset_Name",jObject.getString("Asset_Name"));

                            map.put("Asset_Number",jObject.getString("Asset_Number"));
                            map.put("Asset_Depreciation_Status",jObject.getString("Asset_Depreciation_Status"));
                            map.put("Depreciation_Method",jObject.getString("Depreciation_Method"));
                            map.put("Asset_Location",jObject.getString("Asset_Location"));
                            map.put("Created_By",jObject.getString("Created_By"));
                            map.put("Updated_By",jObject.getString("Updated_By"));
                            map.put("General_Ledger_Identifier",jObject.getString("General_Ledger_Identifier"));
                            map.put("GL_Account_Type_Identifier",jObject.getString("GL_Account_Type_Identifier"));
                            map.put("GL_Account_Name",jObject.getString("GL_Account_Name"));
                            map.put("Amount",jObject.getString("Amount"));
                            map.put("Currency_Identifier",jObject.getString("Currency_Identifier"));
                            map.put("Currency_Short_Symbol",jObject.getString("Currency_Short_Symbol"));
                            map.put("Base_Currency_Identifier",jObject.optString("Base_Currency_Identifier"));
                            map.put("Base_Currency_Exchange_Rate",jObject.optString("Base_Currency_Exchange_Rate"));
                            map.put("Foreign_Currency_Identifier_1",jObject.optString("Foreign_Currency_Identifier_1"));
                            map.put("Foreign_Currency_Identifier_1_Exchange_Rate",jObject.optString("Foreign_Currency_Identifier_1_Exchange_Rate"));
                            map.put("Foreign_Currency_Identifier_2",jObject.optString("Foreign_Currency_Identifier_2"));
                            map.put("Foreign_Currency_Identifier_2_Exchange_Rate",jObject.optString("Foreign_Currency_Identifier_2_Exchange_Rate"));
                            map.put("Foreign_Currency_Identifier_3",jObject.optString("Foreign_Currency_Identifier_3"));
                            map.put("Foreign_Currency_Identifier_3_Exchange_Rate",jObject.optString("Foreign_Currency_Identifier_3_Exchange_Rate"));

                            listOfAsset.add(map);

                        }

                        // The amounts just loaded are not converted, so the currency spinner goes
                        // back to its first entry.
                        spCurrency.setSelection(0);
                        setAsset();

                    }

                    // Runs even when the array is empty, so an asset passed in can still be drawn.
                    // It is skipped if parsing throws.
                    linkUI();

                }catch (Exception e){e.printStackTrace();}

            }

            @Override
            public void onFailed(String result) {

            }

        });

    }

    private void setAsset()
    {
        listAsset.clear();
        if(listOfAsset.size() > 0)
        {
            // Sorts by name with String.compareTo, which is case-sensitive, so "Zebra" comes
            // before "apple".
            Collections.sort(listOfAsset, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                    return lhs.get("Asset_Name").compareTo(rhs.get("Asset_Name"));
                }
            });

            int count = 1;
            for(HashMap<String,String> map : listOfAsset)
            {
                listAsset.add(count+". "+map.get("Asset_Name"));
                count++;
            }


            // The listener is set only after the labels exist. Its list position does not matter;
            // the index comes from the field text.
            spAsset.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    if(listAsset.contains(spAsset.getText().toString())){
                        listYears.clear();
                        int position1 = listAsset.indexOf(spAsset.getText().toString());
                        HashMap<String,String> map = listOfAsset.get(position1);
                        map.put("Basis",map.get("Calculation_Basis"));
                        setData(map);
                    }

                }
            });

        }
    }

    /**
     * Rebuilds everything shown for one asset: the header texts, the schedule rows, the total,
     * listOfFilterResult, listYears and exportArray. It also sets the basis dropdown from map's
     * "Basis".
     */
    private void setData(HashMap<String,String> map)
    {

        tvAmount.setText("Purchase Amt.: "+map.get("Amount"));
        tvBeginDate.setText("Purchase Date: "+Utils.getDateForAPP(map.get("Begin_Date")));
        tvRate.setText("Dep. Rate: "+map.get("Depreciation_Rate"));
        tvYears.setText("Dep. Years: "+map.get("Asset_Useful_Life"));
        // Clearing these fields sets off the filter watcher while the old listOfFilterResult is
        // still filled, which redraws the old rows. The clear and removeAllViews below then drop
        // them.
        spBeginYear.setText("");
        spEndYear.setText("");
        listOfFilterResult.clear();
        llayout.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View child;
        exportArray = null;
        exportArray = new JSONArray();

        tvTotalDep.setText("");

        spDepBasis.setText(map.get("Basis"));

        // Returns dates keyed "Date_1" to "Date_n" with no gaps, so newMap.size() is the number of
        // periods.
        HashMap<String,String> newMap = calculateYearsLeft(Utils.getDateForAPP(map.get("Begin_Date")),map.get("Asset_Useful_Life"),map.get("Basis"));

        TextView tvyear,tvmonth,tvDep,tvBal;
        // The balance starts at the purchase amount and falls by each period's depreciation.
        double depValue = Double.valueOf(convertNullToZerp(map.get("Amount")));
        double tDepValue = 0;

        for(int i=0;i<newMap.size();i++){
            child = inflater.inflate(R.layout.row_depreciation_schedule, llayout, false);

            tvyear = (TextView)child.findViewById(R.id.tvyear);
            tvmonth = (TextView)child.findViewById(R.id.tvmonth);
            tvDep = (TextView)child.findViewById(R.id.tvdepvalue);
            tvBal = (TextView)child.findViewById(R.id.tvbalance);

            //--- Calculate one by one year or month
            double dep = calculateDepValue(map.get("Depreciation_Rate"),String.valueOf(depValue),spDepBasis.getText().toString());
            // Declining balance: each period takes the rate from what is left. At 1000 with 10%
            // yearly, the first period takes 100 and leaves 900, and the next takes 90 and leaves
            // 810.
            depValue -= dep;

            String year = "";
            String month = "";

            //--- Compare last month to last but one month if balance month
            try {

                // calculateYearsLeft wrote the dates in this pattern, so they parse back the same
                // way.
                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                Date date = format.parse(newMap.get("Date_"+(i+1)));
                year = (String) DateFormat.format("yyyy",date);
                month = (String) DateFormat.format("MMM",date);

                // Only the last row of a yearly schedule is prorated, and only when its month
                // differs from the month of the row before it.
                if(spDepBasis.getText().toString().equalsIgnoreCase("Year")){

                    int totalMap = newMap.size();
                    if(totalMap ==  (i+1)){
                        Date lastDate = format.parse(newMap.get("Date_"+(totalMap)));
                        Date lastButDate = format.parse(newMap.get("Date_"+(totalMap-1)));

                        if(!DateFormat.format("MMM",lastDate).toString().equalsIgnoreCase(DateFormat.format("MMM",lastButDate).toString())){

                            Log.w("last Month",DateFormat.format("MMM",lastDate).toString());
                            Log.w("last But One Month",DateFormat.format("MMM",lastButDate).toString());

                            // The last period keeps only balmonth twelfths of a full year's
                            // charge, and the rest goes back to the balance. With dep 81 and
                            // balmonth 6, the row shows 40.5 and the balance rises by 40.5.
                            int balmonth = Utils.getMonthsBetweenDates(lastDate,lastButDate);
                            double balDepValue = (dep / 12) * balmonth;
                            depValue += (dep - balDepValue);
                            dep = balDepValue;
                        }
                    }
                }

            }catch (Exception e ){e.printStackTrace();}


            tvyear.setText(year);
            tvmonth.setText(month);
            tvDep.setText(formatter.format(dep));
            tvBal.setText(formatter.format(depValue));

            llayout.addView(child);

            // The total adds the prorated last charge, not the full one, so it equals the purchase
            // amount minus the final balance.
            tDepValue += dep;

            // Rows are in date order, so listYears keeps each year once, in ascending order.
            if(!listYears.contains(year))
                listYears.add(year);

            //--- Filter Result
            HashMap<String,String> fMap = new HashMap<>();
            fMap.put("Year",year);
            fMap.put("Month",month);
            fMap.put("DepValue",formatter.format(dep));
            fMap.put("Balance",formatter.format(depValue));
            listOfFilterResult.add(fMap);

            //--- Store Value for Export
            try{
                JSONObject obj = new JSONObject();
                obj.put("Year",year);
                obj.put("Month",month);
                // Values are stored as unrounded doubles, unlike the formatted strings in
                // listOfFilterResult.
                obj.put("Depreciation Value",dep);
                obj.put("Net Booked Value",depValue);

                exportArray.put(obj);
            }catch (Exception e){e.printStackTrace();}

        }

        tvTotalDep.setText("Accumulated Dep. Value : "+formatter.format(tDepValue));

    }

    /**
     * Lists the end date of each depreciation period, starting one period after beginDate, in
     * dd/MM/yyyy. A yearly basis steps 365 days at a time and a monthly basis steps one calendar
     * month at a time.
     */
    private HashMap<String,String> calculateYearsLeft(String beginDate, String assetLife, String basis){

        HashMap<String,String> map = new HashMap<>();

        try {

            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
            Date bDate = format.parse(beginDate);
            Calendar bC = Calendar.getInstance();
            Calendar eC = Calendar.getInstance();
            bC.setTime(bDate);
            eC.setTime(bDate);

            String life = convertNullToZerp(assetLife);
            double years = Double.valueOf(life);
            // The useful life in days is cut to a whole number, so 2.5 years gives 912 days.
            int days = (int)(years * 365);

            // The end of life, eDate, is only used by the monthly basis, to count the months.
            eC.add(Calendar.DAY_OF_MONTH,days);

            Date eDate = new Date(eC.getTimeInMillis());
            eC.setTime(eDate);

            int count = 1;
            int ef = 0;

            if(basis.equalsIgnoreCase("Year")){

                // Steps in 365-day periods up to the truncated useful life. For example, 2.5 years
                // gives 912 days and three dates: +365, +730, and a last one 182 days (days - (i - 365))
                // after the second. A life of zero gives no dates and so an empty schedule.
                for (int i=365;i<(days*2);i+=365){
                    // ef is the number of days left after this 365-day step. A negative ef means
                    // the step would pass the end of useful life.
                    ef = days - i;

                    if(ef < 0){
                        // partial last period: add remaining days and stop
                        ef = days - (i - 365);
                        bC.add(Calendar.DATE,ef);
                        // Setting i to days * 2 ends the loop after this date is stored.
                        i = days * 2;

                    }else {

                        bC.add(Calendar.DATE,365);
                        // exact end of useful life reached
                        if(ef == 0)
                            i = days * 2;
                    }

                    Date nextDate = new Date(bC.getTimeInMillis());
                    bC.setTime(nextDate);

                    map.put("Date_"+count,format.format(nextDate));
                    count++;
                }

            }

            if(basis.equalsIgnoreCase("Month")){
                // One date is listed per month that Utils.getMonthsBetweenDates counts between
                // purchase and end of life.
                int months = Utils.getMonthsBetweenDates(bDate,eDate);

                for (int i=1;i<=months;i++){
                    // Calendar.add clamps the day to the length of the month, so 31 Jan steps to
                    // 28 Feb and then to 28 Mar.
                    bC.add(Calendar.MONTH,1);
                    Date nextDate = new Date(bC.getTimeInMillis());
                    bC.setTime(nextDate);

                    map.put("Date_"+count,format.format(nextDate));
                    count++;

                }
            }

        }catch (Exception e){e.printStackTrace();}

        // If the date does not parse, the map is empty and setData draws no rows.
        return map;
    }

    /**
     * Returns rate percent of amt for one period, where a monthly basis uses a twelfth of the
     * yearly rate. Amount 1000 at 12% gives 120 for "Year" and 10 for "Month".
     */
    private double calculateDepValue(String rate, String amt, String basis){
        double depValue = 0;
        amt = convertNullToZerp(amt);
        rate = convertNullToZerp(rate);

        double am = Double.valueOf(amt);
        double ra = Double.valueOf(rate);

        if(basis.equalsIgnoreCase("Month")){
            double d = 12;
            ra = ra / d;
        }


        // A zero or negative balance gives no depreciation, so the returned value is 0.
        if(am > 0){
            am = am * ra;
            depValue = am / 100;
        }

        return depValue;
    }

    /**
     * Redraws the rows from their stored strings without recalculating anything. The total and
     * exportArray stay as setData left them.
     */
    private void setFilterResult(ArrayList<HashMap<String,String>> listOfResult)
    {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View child;
        llayout.removeAllViews();

        TextView tvyear,tvmonth,tvDep,tvBal;
        for(int i=0;i<listOfResult.size();i++)
        {
            child = inflater.inflate(R.layout.row_depreciation_schedule, llayout, false);
            HashMap<String,String> fMap = listOfResult.get(i);
            tvyear = (TextView)child.findViewById(R.id.tvyear);
            tvmonth = (TextView)child.findViewById(R.id.tvmonth);
            tvDep = (TextView)child.findViewById(R.id.tvdepvalue);
            tvBal = (TextView)child.findViewById(R.id.tvbalance);

            tvyear.setText(fMap.get("Year"));
            tvmonth.setText(fMap.get("Month"));
            tvDep.setText(fMap.get("DepValue"));
            tvBal.setText(fMap.get("Balance"));

            llayout.addView(child);


        }

    }

}
