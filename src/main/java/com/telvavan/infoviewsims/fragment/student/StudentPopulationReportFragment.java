/*
 * Shows a school's student population as per-classroom rows of male, female and total counts,
 * gender totals, a pie chart in amount or percentage form, and a monthly history line chart. On
 * activity creation it requests the population report and loads the history, either from a string
 * cached in preferences or from the network. The branch field triggers a new report request,
 * filtered either by one chosen branch or by every branch the user is allowed to see. The report
 * response fills listofClassRoom and the male and female totals. setData turns those rows into
 * table views and an export JSONArray, and the pie methods read the totals, while drawLineChart
 * reads listOfStudentPopHistory. Views must be bound in initUI before any request runs, because
 * the request methods clear and write them.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.SegmentedGroup;
import com.telvavan.infoviewsims.fragment.classroom.StudentsByClassroomFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lifecycle order matters here: onCreateView binds views and attaches listeners, then
 * onActivityCreated creates pref and starts both requests. Listeners that read pref only run on
 * user action, which comes after pref exists.
 */
public class StudentPopulationReportFragment extends BaseFragment{

    private PieChart pieChart;
    private UserPreference pref;
    private TextView tvTotalStudents, tvTotalFemale, tvTotalMale, tvGenderDiff;
    private LinearLayout lLayout;
    private ImageView imgChart;
    private RadioButton rbAmount, rbPercentage;
    /**
     * These are copies of the SchoolBranch lists, taken when the fragment is constructed.
     * listBranch holds display names and listOfBranch holds the matching maps.
     * getStudentPopulation finds a name's index in one list and reads Branch_Identifier at that
     * index in the other, so both lists must stay in the same order.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<HashMap<String, String>>(SchoolBranch.listOfBranch);
    private List<String> listBranch = new ArrayList<String>(SchoolBranch.listBranch);
    private ArrayList<HashMap<String, String>> masterListOfClassRoom = new ArrayList<HashMap<String,String>>(SchoolBranch.filterBranch(ClassRoom.listOfClassroom));
    /**
     * Holds the rows of the current report: one map per classroom in response order, then a
     * synthetic "Total" row that has no Classroom_Identifier. It is cleared at the start of each
     * successful parse.
     */
    private ArrayList<HashMap<String, String>> listofClassRoom = new ArrayList<HashMap<String,String>>();
    /**
     * Gender totals from the last successful request, reset to 0 before each request. The pie
     * methods and click handlers read them, and a sum of 0 means there is nothing to chart.
     */
    private int totalMaleCount = 0, totalFemaleCount = 0;
    /**
     * Formats with grouping and two decimals, e.g. 1234.5 becomes "1,234.50". Used for the
     * percentage texts.
     */
    private DecimalFormat format = new DecimalFormat("###,###,##0.00");
    private AutoCompleteTextView spBranch;
    private RelativeLayout relBranch;
    /**
     * Export rows built by setData. It stays null until a report with classrooms arrives and is
     * set back to null at the start of every request, so an export never sends rows from the
     * previous filter.
     */
    private JSONArray jsonArray;
    /**
     * Monthly history as maps with Month_Year and Monthly_Total_Students keys. setStudentPopGraph
     * sorts it and drawLineChart reads it in that order.
     */
    private ArrayList<HashMap<String, String>> listOfStudentPopHistory = new ArrayList<HashMap<String, String>>();
    private LineChart lineChart;
    private SegmentedGroup sGroup;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // pref is created here, after initUI has run, so both requests below find the preferences
        // and the bound views. The first report uses the all-allowed-branches query rather than a
        // typed branch.
        pref = new UserPreference(getActivity());
        getStudentPopulation(true);
        getStudentPopGraph();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.studentpopulationreport, container, false);
        Constant.setupUI(v.findViewById(R.id.hidekeyboardui), getActivity());
        initUI(v);
        setTitle(getString(R.string.studentpopulationsreport));
        return v;
    }

    private void initUI(View v){
        relBranch = v.findViewById(R.id.relbranch);
        spBranch = v.findViewById(R.id.spbranch);
        ImageView imgBranch = v.findViewById(R.id.imgbranch);
        tvTotalStudents = v.findViewById(R.id.tvtotalstudents);
        tvTotalFemale = v.findViewById(R.id.tvtotalfemale);
        tvTotalMale = v.findViewById(R.id.tvtotalmale);
        tvGenderDiff = v.findViewById(R.id.tvgenderdiff);
        lLayout = v.findViewById(R.id.llayout);
        pieChart = v.findViewById(R.id.piechart);
        lineChart = v.findViewById(R.id.linechart);
        rbAmount = v.findViewById(R.id.rbamount);
        rbPercentage = v.findViewById(R.id.rbpercentage);
        sGroup = v.findViewById(R.id.segmented1);

        imgChart = v.findViewById(R.id.imgline);
        // Stays hidden until setStudentPopGraph runs, so the line-chart button appears only once
        // history has come from the cache or the network.
        imgChart.setVisibility(View.INVISIBLE);

        TextView tv12 = v.findViewById(R.id.tv12);
        TextView tv1 = v.findViewById(R.id.tv1);
        TextView tv2 = v.findViewById(R.id.tv2);
        TextView tv3 = v.findViewById(R.id.tv3);

        tv12.setText(getString(R.string.gender_difference)+": ");
        tv1.setText(getString(R.string.total_student)+": ");
        tv2.setText(getString(R.string.total_female)+": ");
        tv3.setText(getString(R.string.total_male)+": ");

        setDropdown(spBranch, imgBranch);

        // The branch row is made visible only when the user has at least one branch; otherwise it
        // keeps the visibility set in the layout.
        if(listOfBranch.size()>0){
            relBranch.setVisibility(View.VISIBLE);
        }

        spBranch.setAdapter(spinnerAdap2(listBranch));
        // With a single branch, that branch is preselected. This runs before the TextWatcher below
        // is attached, so it does not start a request.
        if(listBranch.size()==1){
            spBranch.setText(listBranch.get(0));
        }

        spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Choosing a suggestion requests the report filtered to the branch now in the
                // field.
                getStudentPopulation(false);

            }
        });

        spBranch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field returns to the all-allowed-branches query. Typing text
                // without choosing a suggestion does not start a request.
                if(s.toString().trim().length()==0){
                    getStudentPopulation(true);
                }
            }
        });

        rbPercentage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sum guard keeps an empty population off the chart; for the percentage view a
                // zero total would otherwise be used as a divisor.
                if((totalFemaleCount+totalMaleCount) > 0){
                    drawPercentPieChart();
                }else{
                    pieChart.clear();
                }
            }
        });

        rbAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if((totalFemaleCount+totalMaleCount) > 0){
                    drawAmountPieChart();
                }else{
                    pieChart.clear();
                }
            }
        });

        v.findViewById(R.id.imgpie).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches to pie mode: the amount/percentage selector comes back, and the chart
                // style follows whichever radio button is checked.
                sGroup.setVisibility(View.VISIBLE);
                lineChart.setVisibility(View.GONE);

                if((totalFemaleCount+totalMaleCount) > 0){
                    if(rbAmount.isChecked()){
                        drawAmountPieChart();
                    }else{
                        drawPercentPieChart();
                    }
                }else{
                    pieChart.clear();
                }
            }
        });

        v.findViewById(R.id.imgline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Line mode hides the amount/percentage selector, which has no meaning for the
                // history chart. drawLineChart itself makes the line chart visible.
                sGroup.setVisibility(View.GONE);
                pieChart.setVisibility(View.GONE);

                if(listOfStudentPopHistory.size()>0){
                    drawLineChart();
                }else{
                    lineChart.clear();
                }

            }
        });

        v.findViewById(R.id.tvexport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Export needs at least one row built by setData. The title gets the branch suffix
                // only when the field text exactly matches a known branch name.
                if(jsonArray!=null && jsonArray.length()!=0){
                    String reportTitle = "Student Population Report";
                    if(listBranch.contains(spBranch.getText().toString())){
                        reportTitle = "Student Population Report - "+spBranch.getText().toString();
                    }
                    normalCSVExportDialog(reportTitle, pref.getSchoolId(), pref.getSchoolName(), pref.getSchoolEmail(), jsonArray);
                }else{
                    Utils.showToast(getActivity(), getString(R.string.fail_export));
                }
            }
        });
    }

    /**
     * Requests the population report. With isHideBranch true it filters by all branches the user
     * may see, or sends no filter when hasAllBranches is set or the list is empty. With false it
     * filters by the branch named in the field. Before the request it clears the rows, chart,
     * totals and export data, and resets the mode to percentage.
     */
    private void getStudentPopulation(boolean isHideBranch){
        lLayout.removeAllViews();
        pieChart.clear();
        totalFemaleCount = 0;
        totalMaleCount = 0;
        jsonArray = null;
        rbPercentage.setChecked(true);

        Map<String, String> urlParam = new HashMap<>();
        String url = "student/population?school_id="+pref.getSchoolId();

        if(isHideBranch){
            // Example: identifiers "B1" and "B2" build "B1,B2,", and the substring drops the
            // trailing comma so "B1,B2" is sent.
            if(!SchoolBranch.hasAllBranches && listOfBranch.size()>0){
                StringBuilder sb_branch = new StringBuilder();
                for(HashMap<String, String> tempMap : listOfBranch){
                    sb_branch.append(tempMap.get("Branch_Identifier"));
                    sb_branch.append(",");
                }
                url +=  "&branch_identifiers="+sb_branch.toString().substring(0, sb_branch.length()-1);
            }
        }else{
            // If the text matches no branch name, no branch parameter is added and the URL carries
            // only school_id.
            if(listBranch.contains(spBranch.getText().toString())){
                int pos = listBranch.indexOf(spBranch.getText().toString());
                HashMap<String, String> tempMap = listOfBranch.get(pos);
                url += "&branch_identifiers="+tempMap.get("Branch_Identifier");
            }
        }

        urlParam.put("url", Constant.URL + url);

        // The labels show zeros while the request runs, and stay at zero if it fails.
        tvTotalStudents.setText("0");
        tvTotalMale.setText("0");
        tvTotalFemale.setText("0");
        tvGenderDiff.setText("0");

        new ParseController(getActivity(), ParseController.HttpMethod.GET, urlParam, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {

                    // Class_Population supplies the per-classroom rows. The first element of
                    // School_Population supplies the grand totals used for the Total row, the
                    // labels and the pie chart.
                    listofClassRoom.clear();
                    Integer totalCount = 0;
                    JSONObject objRoot = new JSONObject(result);
                    JSONArray arrClassRoom = objRoot.getJSONArray("Class_Population");
                    JSONArray arrSchoolPop = objRoot.getJSONArray("School_Population");

                    // With no classrooms this whole block is skipped: the totals stay 0, no rows
                    // are drawn, jsonArray stays null and the chart stays empty.
                    if(arrClassRoom.length()>0){

                        JSONObject tmp;
                        HashMap<String, String> map;

                        for(int i = 0; i<arrClassRoom.length(); i++){
                            map = new HashMap<String, String>();
                            tmp = arrClassRoom.getJSONObject(i);
                            map.put("Classroom_Name", tmp.getString("Classroom_Name"));
                            map.put("Classroom_Identifier", tmp.getString("Classroom_Identifier"));
                            map.put("Student_Count", tmp.getString("Student_Count"));
                            map.put("Student_Male_Count", tmp.getString("Student_Male_Count"));
                            map.put("Student_Female_Count", tmp.getString("Student_Female_Count"));
                            listofClassRoom.add(map);
                        }

                        tmp = arrSchoolPop.getJSONObject(0);
                        map = new HashMap<String, String>();
                        map.put("Classroom_Name", "Total");
                        map.put("Student_Count", tmp.getString("Student_Count"));
                        map.put("Student_Male_Count", tmp.getString("Student_Male_Count"));
                        map.put("Student_Female_Count", tmp.getString("Student_Female_Count"));
                        listofClassRoom.add(map);

                        // convertNullToZerp is applied before Integer.valueOf. A non-numeric count
                        // throws into the catch below, leaving the rows parsed so far in the list
                        // but no table or chart drawn.
                        totalFemaleCount = Integer.valueOf(convertNullToZerp(tmp.getString("Student_Female_Count")));
                        totalMaleCount = Integer.valueOf(convertNullToZerp(tmp.getString("Student_Male_Count")));
                        // The displayed student total is male plus female from School_Population,
                        // not its Student_Count field.
                        totalCount = totalFemaleCount+totalMaleCount;

                        setData();

                        // rbPercentage was checked when the request started, so this draws the
                        // percentage chart unless the user switched to amount while the request
                        // was running.
                        if(rbAmount.isChecked()){
                            drawAmountPieChart();
                        }else if(rbPercentage.isChecked()){
                            drawPercentPieChart();
                        }
                    }

                    // Only School_Population's length is checked here. When Class_Population was
                    // empty, totalCount and both gender counts are still 0, so the labels keep
                    // showing zeros.
                    if(arrSchoolPop.length()>0){
                        tvTotalStudents.setText(String.valueOf(totalCount));
                        tvTotalFemale.setText(String.valueOf(totalFemaleCount));
                        tvTotalMale.setText(String.valueOf(totalMaleCount));
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error) {
                // A failure only shows the error text. The zeroed state set before the request
                // remains.
                Utils.showToast(getActivity(), error);
            }
        });
    }

    /**
     * Loads the monthly history. A non-blank cached string in preferences is used without a
     * network call. Otherwise the response is stored under both the employee and the student
     * history keys and then parsed. A failed request does nothing, so the line-chart button stays
     * hidden.
     */
    private void getStudentPopGraph(){
        listOfStudentPopHistory.clear();
        if(pref.getStudentPopHistory().trim().length()>0){
            setStudentPopGraph();
        }else{
            Map<String, String> urlParam = new HashMap<>();
            urlParam.put("url", Constant.URL + "school_pop_history?school_id="+pref.getSchoolId());
            new ParseController(getActivity(), ParseController.HttpMethod.GET, urlParam, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    pref.setEmployeePopHistory(result);
                    pref.setStudentPopHistory(result);
                    setStudentPopGraph();
                }

                @Override
                public void onFailed(String error) {
                }
            });
        }
    }

    private void setStudentPopGraph(){

        // The button is shown before parsing, so it appears even when parsing fails or yields no
        // rows. In that case the click handler clears the chart instead of drawing it.
        imgChart.setVisibility(View.VISIBLE);

        try {
            // Parses the string stored by setEmployeePopHistory. An empty JSON object skips
            // parsing; a missing Student_Population array throws into the catch, leaving the list
            // empty.
            JSONObject obj = new JSONObject(pref.getEmployeePopHistory());
            if(obj.length()>0){

                JSONArray arr = obj.getJSONArray("Student_Population");
                JSONObject tmp;
                HashMap<String, String> map;
                for(int i=0; i<arr.length(); i++){

                    tmp = arr.getJSONObject(i);

                    map = new HashMap<String, String>();
                    map.put("Monthly_Total_Students", tmp.getString("Monthly_Total_Students"));
                    map.put("Month_Year", tmp.getString("Month_Year"));
                    listOfStudentPopHistory.add(map);

                }

                if(listOfStudentPopHistory.size()>0){
                    Collections.sort(listOfStudentPopHistory, new Comparator<HashMap<String, String>>() {
                        @Override
                        public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                            // The order comes from Utils.sortMonthYear. drawLineChart places points
                            // in list order, so this order is the order along the axis.
                            return Utils.sortMonthYear(o1.get("Month_Year"), o2.get("Month_Year"), true);
                        }
                    });
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the classroom table from listofClassRoom and builds jsonArray in the same pass. The
     * table and the export therefore hold the same rows in the same order, Total row included.
     */
    private void setData() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        lLayout.removeAllViews();

        jsonArray = new JSONArray();

        for(int i = 0; i<listofClassRoom.size(); i++){
            HashMap<String, String> map = listofClassRoom.get(i);
            View view_=inflater.inflate(R.layout.rowstudentpopulationreport, lLayout, false);

            TextView tvClassroom = view_.findViewById(R.id.tvclassroom);
            TextView tvMale = view_.findViewById(R.id.tvmale);
            TextView tvFemale = view_.findViewById(R.id.tvfemale);
            TextView tvTotal = view_.findViewById(R.id.tvtotal);

            tvClassroom.setText(map.get("Classroom_Name"));
            tvMale.setText(map.get("Student_Male_Count"));
            tvFemale.setText(map.get("Student_Female_Count"));
            tvTotal.setText(map.get("Student_Count"));

            // The row's list index is stored as its tag so the shared click code can find its map.
            // The index matches listofClassRoom because rows are added in list order.
            view_.setTag(i);
            view_.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    int pos = (int) v.getTag();
                    // The Total row has no Classroom_Identifier, so tapping it does nothing.
                    if(listofClassRoom.get(pos).get("Classroom_Identifier")==null) return;
                    // Opening the classroom's student list requires the students-by-classroom
                    // permission; without it the user only sees a message.
                    if(pref.getPERMISSION_STUDENTSBYCLASSROOM()) {
                        Bundle bundle = new Bundle();
                        bundle.putString("Classroom_Identifier", listofClassRoom.get(pos).get("Classroom_Identifier"));
                        Fragment fragment = new StudentsByClassroomFragment();
                        fragment.setArguments(bundle);
                        mCommitCallback.onFragmentCommit(fragment, true);
                    }else{
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                }
            });
            lLayout.addView(view_);

            try {
                // Export keys are Classroom, Male, Female and Total, filled with the same strings
                // shown in the row.
                JSONObject oo = new JSONObject();
                oo.put("Classroom", map.get("Classroom_Name"));
                oo.put("Male", map.get("Student_Male_Count"));
                oo.put("Female", map.get("Student_Female_Count"));
                oo.put("Total", map.get("Student_Count"));
                jsonArray.put(oo);
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Draws the male and female shares as percentages and writes their gap to tvGenderDiff.
     * Example: 30 male and 20 female give 60% and 40%, a gap label of "20.00%", and legend texts
     * "Total Male Percentage: 60.00%" and "Total Female Percentage: 40.00%".
     */
    private void drawPercentPieChart(){
        pieChart.clear();
        pieChart.setVisibility(View.VISIBLE);
        lineChart.setVisibility(View.GONE);

        List<PieEntry> entries = new ArrayList<>();
        double totalMale = totalMaleCount, totalFemale = totalFemaleCount;

        int totalStudent = totalFemaleCount+totalMaleCount;

        totalMale = (totalMale/(double)totalStudent)*100;
        totalFemale = (totalFemale/(double)totalStudent)*100;
        if(totalMale>totalFemale){
            tvGenderDiff.setText(format.format(totalMale-totalFemale)+"%");
        }else{
            tvGenderDiff.setText(format.format(totalFemale-totalMale)+"%");
        }

        // The double reaches the float entry value through its string form. Entry labels are
        // turned off below, so the label text appears only in the legend.
        entries.add(new PieEntry(Float.parseFloat(String.valueOf(totalMale)), "Total Male Percentage: "+format.format(totalMale)+"%"));
        entries.add(new PieEntry(Float.parseFloat(String.valueOf(totalFemale)), "Total Female Percentage: "+format.format(totalFemale)+"%"));

        PieDataSet set = new PieDataSet(entries, "");
        // Colors are resource ids resolved through the activity and applied in entry order: blue
        // for the male slice, pink for the female slice.
        set.setColors(new int[] { R.color.head_bottom_blue_color, R.color.pink }, getActivity());
        set.getSelectionShift();
        set.setDrawValues(true);//draw value
        set.setValueTextColor(Color.WHITE);
        set.setValueTextSize(18f);
        PieData data = new PieData(set);
        pieChart.animateXY(1000, 1000);
        pieChart.setDrawEntryLabels(false);
        pieChart.getDescription().setEnabled(false);
        pieChart.setDrawHoleEnabled(false);
        pieChart.invalidate();
        // The legend sits below the chart, wraps long texts and may take up to 40% of the chart
        // size, since it carries the full count or percentage texts.
        pieChart.getLegend().setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
        pieChart.getLegend().setTextSize(15f);
        pieChart.getLegend().setMaxSizePercent(0.4f);
        pieChart.getLegend().setWordWrapEnabled(true);
        pieChart.invalidate();
        pieChart.setData(data);

    }

    /**
     * Same chart as drawPercentPieChart but with raw counts. The gap label is the absolute
     * difference, e.g. 30 and 20 give "10", and equal counts give "0".
     */
    private void drawAmountPieChart() {

        pieChart.setVisibility(View.VISIBLE);
        lineChart.setVisibility(View.GONE);

        pieChart.clear();

        List<PieEntry> entries = new ArrayList<>();

        if(totalMaleCount>totalFemaleCount){
            tvGenderDiff.setText(String.valueOf(totalMaleCount-totalFemaleCount));
        }else{
            tvGenderDiff.setText(String.valueOf(totalFemaleCount-totalMaleCount));
        }

        entries.add(new PieEntry(Float.parseFloat(String.valueOf(totalMaleCount)), "Total Male: " + String.valueOf(totalMaleCount)));
        entries.add(new PieEntry(Float.parseFloat(String.valueOf(totalFemaleCount)), "Total Female: " + String.valueOf(totalFemaleCount)));

        PieDataSet set = new PieDataSet(entries, "");
        set.setColors(new int[] { R.color.head_bottom_blue_color, R.color.pink }, getActivity());
        set.getSelectionShift();
        set.setDrawValues(true);//draw value
        set.setValueTextColor(Color.WHITE);
        set.setValueTextSize(18f);
        PieData data = new PieData(set);
        pieChart.animateXY(1000, 1000);
        pieChart.setDrawEntryLabels(false);
        pieChart.getDescription().setEnabled(false);
        pieChart.setDrawHoleEnabled(false);
        pieChart.invalidate();
        pieChart.getLegend().setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
        pieChart.getLegend().setTextSize(15f);
        pieChart.getLegend().setMaxSizePercent(0.4f);
        pieChart.getLegend().setWordWrapEnabled(true);
        pieChart.invalidate();
        pieChart.setData(data);
    }

    /**
     * Repeated Month_Year values are dropped after the first one. The x value is the point's
     * index in labels, which holds only unique months.
     */
    private void drawLineChart(){

        pieChart.setVisibility(View.GONE);
        lineChart.setVisibility(View.VISIBLE);

        lineChart.clear();
        ArrayList<Entry> values = new ArrayList<Entry>();
        ArrayList<String> labels = new ArrayList<String>();

        String monthYear;
        int studentCount;
        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        // Points are added in list order and x is the month's label index, so the order along the
        // axis is the sort order from setStudentPopGraph. Monthly_Total_Students must parse as an
        // integer; if it does not, Integer.valueOf throws and nothing in this method catches it.
        for(int i = 0; i < listOfStudentPopHistory.size(); i++){
            HashMap<String, String> tmpMap = listOfStudentPopHistory.get(i);
            monthYear = tmpMap.get("Month_Year");
            if(!labels.contains(monthYear)){
                labels.add(monthYear);
                studentCount = Integer.valueOf(tmpMap.get("Monthly_Total_Students"));
                values.add(new Entry(labels.size()-1, studentCount));
            }
        }

        lineChart.setGridBackgroundColor(Color.WHITE);
        lineChart.animateXY(1000, 1000);
        lineChart.enableScroll();
        lineChart.setDrawingCacheBackgroundColor(Color.BLACK);
        lineChart.invalidate();
        lineChart.getLegend().setEnabled(false);

        // The formatter maps each whole x value back to its month label. Granularity 1 keeps
        // labels on whole indices, the label count asks for one label per month, and the 60-degree
        // rotation lets them fit.
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setValueFormatter(new MyYAxisValueFormatter(labels));
        xAxis.setTextSize(9);
        xAxis.setGranularity(1f);
        xAxis.setGridColor(Color.BLACK);
        xAxis.setDrawAxisLine(true);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setLabelCount(labels.size());
        xAxis.setLabelRotationAngle(60);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setTextSize(9);
        // Counts start at zero and show as whole numbers, e.g. 12.5 shows as "12". The right axis
        // stays but draws no labels or grid lines.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setValueFormatter((value, axis) -> String.valueOf((int)value) );
        lineChart.getAxisRight().setDrawGridLines(false);
        lineChart.getAxisRight().setDrawLabels(false);

        LineDataSet set1 = new LineDataSet(values, "");
        set1.setColor(getResources().getColor(R.color.head_bottom_blue_color));
        set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set1.setDrawCircles(true);
        set1.setDrawFilled(true);
        set1.setValueTextSize(10f);
        dataSets.add(set1);
        LineData data = new LineData(dataSets);

        // fitScreen resets any earlier zoom, so each redraw shows the whole history, while pinch
        // zoom remains available afterwards.
        lineChart.setData(data);
        lineChart.setPinchZoom(true);
        lineChart.fitScreen();
        lineChart.getDescription().setTextSize(10);
        lineChart.getDescription().setText("No. Of Students At The End Of Each Month");
        lineChart.invalidate();

    }

    /**
     * Turns an x-axis value into a month label by truncating it to an index into the given list;
     * an index outside the list falls back to the first label. drawLineChart installs it on the x
     * axis with the labels list it builds.
     */
    public  class MyYAxisValueFormatter implements IAxisValueFormatter {
        ArrayList<String> arrayLabel;
        public MyYAxisValueFormatter(ArrayList<String> arrayLabel){
            this.arrayLabel = arrayLabel;
        };

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            try {
                return arrayLabel.get((int) value);
            }catch (Exception e){
                return arrayLabel.get(0);
            }
        }
    }

}
