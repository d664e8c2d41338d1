/*
 * Shows one day's attendance for each classroom of the school. The submit button checks the typed
 * date, then getData fetches the summary rows into masterList and copies the rows it keeps into
 * listOfClassroom. Picking a branch in the dropdown re-filters masterList, and clearing the
 * dropdown text re-filters it as well. setData draws one sorted row per classroom, sums six
 * counters into fields and passes the totals to the pie and bar charts. setBranch runs once when
 * the view is created and fills listClassroom, which getData uses to choose the rows shown first.
 */
package com.telvavan.infoviewsims.fragment.administration;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.chart.barchart.MyAxisValueFormatter;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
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

public class SchoolDailyAttendanceSummary extends BaseFragment {
    private LinearLayout llayout;
    private RelativeLayout relBranch;
    private EditText edtDate;
    private AutoCompleteTextView spBranch;
    private TextView tvClassroom, tvMalePresent, tvMaleAbsent, tvFemaleAbsent, tvFemalePresent, tvTotalAbsent, tvTotalPresent;
    private UserPreference pref;
    /**
     * Rows currently listed: a filtered subset of masterList. setData sorts this list in place.
     */
    private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<>();
    /**
     * Holds the same list objects as SchoolBranch, not copies. Position i in listBranch is used as
     * the index of the matching branch entry in listOfBranch.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = SchoolBranch.listOfBranch;
    private List<String> listBranch = SchoolBranch.listBranch;
    private BarChart barChart;
    private PieChart pieChart;
    /**
     * Every row of the last response, unfiltered, so the branch dropdown can re-filter without
     * sending another request.
     */
    private ArrayList<HashMap<String, String>> masterList = new ArrayList<>();
    /**
     * Distinct classroom IDs across all branches, filled by setBranch. When it is empty, getData
     * lists every returned row.
     */
    private List<String> listClassroom = new ArrayList<>();
    /**
     * Sums written by setData and read afterwards by drawBarChart, so they only hold current
     * totals once setData has run.
     */
    private int malePresent = 0, maleAbsent = 0, femaleAbsent = 0, femalePresent = 0, totalPresent = 0, totalAbsent = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.school_daily_attendance_summary, container, false);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.daily_attendance_summary));

        llayout = view.findViewById(R.id.llayout);
        relBranch = view.findViewById(R.id.relbranch);
        edtDate = view.findViewById(R.id.edtdate);
        spBranch = view.findViewById(R.id.spbranch);
        tvClassroom = view.findViewById(R.id.tvnumclass);
        tvMalePresent = view.findViewById(R.id.tvmalepresent);
        tvMaleAbsent = view.findViewById(R.id.tvmaleabsent);
        tvFemaleAbsent = view.findViewById(R.id.tvfemaleabsent);
        tvFemalePresent = view.findViewById(R.id.tvfemalepresent);
        tvTotalAbsent = view.findViewById(R.id.tvtotalabsent);
        tvTotalPresent = view.findViewById(R.id.tvtotalpresent);
        barChart = view.findViewById(R.id.barchart);
        pieChart = view.findViewById(R.id.piechart);
        ImageView imgBranch = view.findViewById(R.id.imgbranch);
        setDropdownFilter(spBranch, imgBranch, listBranch);

        // The picker writes the chosen date straight into edtDate, where the submit button reads
        // it.
        view.findViewById(R.id.imgdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment newFragment = new DatePickerFragment();
                newFragment.setEditTextToDisplay(edtDate);
                newFragment.show(getChildFragmentManager(), null);
            }
        });

        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String date = edtDate.getText().toString();
                // An empty date is rejected first, then a badly formatted one. Only a date that
                // passes both checks triggers a request.
                if (getText(date).length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.date));
                } else if (!Utils.chkUIDateIsValid(date)) {
                    Utils.showToast(getActivity(), getString(R.string.invalid_date));
                } else {
                    getData(date);
                }
            }
        });

        // Runs after all views are bound, because it sets spBranch text and relBranch visibility.
        setBranch();

        return view;
    }

    private void setBranch() {
        listClassroom.clear();
        // With no branches, the row is hidden and the method returns before listeners are added or
        // listClassroom is filled. getData then lists every classroom it receives.
        if (listOfBranch.size() == 0) {
            relBranch.setVisibility(View.GONE);
            return;
        } else {
            // A lone branch is pre-filled. This happens before the listeners below are attached,
            // so it starts no filtering.
            if (listOfBranch.size() == 1) {
                spBranch.setText(listBranch.get(0));
            }
        }

        // IDs from several branches may repeat, so they are gathered first and de-duplicated into
        // listClassroom below.
        List<String> classroomIds = new ArrayList<>();
        for (int valPosition = 0; valPosition < listOfBranch.size(); valPosition++) {
            classroomIds.addAll(ClassRoom.getClassroomIDsByBranchID(listOfBranch.get(valPosition).get("Branch_Identifier")));
        }

        for (String id : classroomIds) {
            if (!listClassroom.contains(id)) {
                listClassroom.add(id);
            }
        }

        // Picking a branch keeps only the masterList rows whose classroom belongs to that branch,
        // then redraws the list and the charts.
        spBranch.setOnItemClickListener((parent, view, position, id) -> {
            // The branch is found by its display text in listBranch, and that position is then
            // used in the parallel listOfBranch.
            int valuePosition = listBranch.indexOf(spBranch.getText().toString());
            List<String> classroomIDsByBranchID = ClassRoom.getClassroomIDsByBranchID(listOfBranch.get(valuePosition)
                    .get("Branch_Identifier"));
            listOfClassroom.clear();
            for (HashMap<String, String> map : masterList) {
                if (classroomIDsByBranchID.contains(map.get("Classroom_Identifier"))) {
                    listOfClassroom.add(map);
                }
            }
            setData();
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
                // Only emptied text reacts here: the filter falls back to the classrooms of all
                // branches. Typed text filters nothing until an item is picked.
                if (editable.toString().trim().length() == 0) {
                    listOfClassroom.clear();
                    for (HashMap<String, String> map : masterList) {
                        if (listClassroom.contains(map.get("Classroom_Identifier"))) {
                            listOfClassroom.add(map);
                        }
                    }
                    setData();
                }
            }
        });
    }

    private void getData(String date) {
        // The lists are cleared and setData draws an empty view before the request, so numbers
        // from an earlier date do not stay visible while loading or after a failure.
        listOfClassroom.clear();
        masterList.clear();
        // Clearing the branch text drops any earlier branch choice, so the new results start
        // unfiltered.
        spBranch.setText("");
        setData();
        HashMap<String, String> map = new HashMap<>();
        // Start and end are the same converted date, so the summary covers a single day.
        map.put("url", Constant.URL + "daily_attendance/summary?school_id=" + pref.getSchoolId() +
                "&start_date=" + Utils.sendDateToApi(date) + "&end_date=" + Utils.sendDateToApi(date));
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    if (jsonArray.length() > 0) {
                        for (int valCount = 0; valCount < jsonArray.length(); valCount++) {
                            JSONObject jsonObj = jsonArray.getJSONObject(valCount);
                            HashMap<String, String> mapData = new HashMap<>();
                            // getString throws a JSONException when a key is missing. The catch
                            // below then shows the fail message instead of drawing.
                            mapData.put("Classroom_Identifier", jsonObj.getString("Classroom_Identifier"));
                            mapData.put("Classroom_Name", jsonObj.getString("Classroom_Name"));
                            mapData.put("Attendance_Date", jsonObj.getString("Attendance_Date"));
                            mapData.put("Female_Present", jsonObj.getString("Female_Present"));
                            mapData.put("Female_Absent", jsonObj.getString("Female_Absent"));
                            mapData.put("Male_Present", jsonObj.getString("Male_Present"));
                            mapData.put("Male_Absent", jsonObj.getString("Male_Absent"));
                            mapData.put("Total_Present", jsonObj.getString("Total_Present"));
                            mapData.put("Total_Absent", jsonObj.getString("Total_Absent"));

                            // For example, if listClassroom is [C1, C2] and the response has rows
                            // for C1 and C3, then listOfClassroom gets only C1 while masterList
                            // keeps both.
                            if (listClassroom.size() > 0) {
                                if (listClassroom.contains(mapData.get("Classroom_Identifier"))) {
                                    listOfClassroom.add(mapData);
                                }
                            } else {
                                listOfClassroom.add(mapData);
                            }
                            masterList.add(mapData);
                        }
                        // When no returned row matched a known classroom, the fail message is
                        // shown and the empty view drawn earlier stays.
                        if (listOfClassroom.size() > 0) {
                            setData();
                        } else {
                            displayMessage(getString(R.string.fail_record));
                        }
                    } else {
                        displayMessage(getString(R.string.fail_record));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    displayMessage(getString(R.string.fail_record));
                }
            }

            @Override
            public void onFailed(String result) {
                displayErrorAlert(result);
            }
        });
    }

    private void setData() {
        llayout.removeAllViews();
        LayoutInflater vi = LayoutInflater.from(getActivity());

        // Names are compared as plain strings, so "Class 10" sorts before "Class 9".
        Collections.sort(listOfClassroom, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> a, HashMap<String, String> b) {
                return getText(a.get("Classroom_Name")).compareTo(getText(b.get("Classroom_Name")));
            }
        });
        int totalClassroom = listOfClassroom.size();
        // The counters are reset on each call, because setData runs again after every filter
        // change.
        malePresent = 0;
        maleAbsent = 0;
        femaleAbsent = 0;
        femalePresent = 0;
        totalPresent = 0;
        totalAbsent = 0;
        for (int valCount = 0; valCount < listOfClassroom.size(); valCount++) {
            // Each row is inflated without attaching it to its parent and added explicitly at the
            // end of the loop. The tag stores the row's position in the sorted list.
            View v = vi.inflate(R.layout.rowdailyattendancesummary, llayout, false);
            v.setTag(valCount);
            HashMap<String, String> map = listOfClassroom.get(valCount);
            TextView tvClass = v.findViewById(R.id.tvclass);
            TextView tvMale = v.findViewById(R.id.tvmale);
            TextView tvFemale = v.findViewById(R.id.tvfemale);
            TextView tvTotal = v.findViewById(R.id.tvtotal);
            tvClass.setText(map.get("Classroom_Name"));

            // Each cell reads "present / absent", for example "12 / 3".
            String maleStudent = map.get("Male_Present") + " / " + map.get("Male_Absent");
            String femaleStudent = map.get("Female_Present") + " / " + map.get("Female_Absent");
            String totalStudent = map.get("Total_Present") + " / " + map.get("Total_Absent");

            // Each count goes through convertNullToZerp and then Integer.parseInt. Two rows with
            // Male_Present "12" and "8" give malePresent 20. A non-numeric value makes parseInt
            // throw NumberFormatException.
            malePresent = malePresent + Integer.parseInt(convertNullToZerp(map.get("Male_Present")));
            maleAbsent = maleAbsent + Integer.parseInt(convertNullToZerp(map.get("Male_Absent")));
            femalePresent = femalePresent + Integer.parseInt(convertNullToZerp(map.get("Female_Present")));
            femaleAbsent = femaleAbsent + Integer.parseInt(convertNullToZerp(map.get("Female_Absent")));
            totalPresent = totalPresent + Integer.parseInt(convertNullToZerp(map.get("Total_Present")));
            totalAbsent = totalAbsent + Integer.parseInt(convertNullToZerp(map.get("Total_Absent")));

            tvMale.setText(maleStudent);
            tvFemale.setText(femaleStudent);
            tvTotal.setText(totalStudent);
            llayout.addView(v);
        }

        tvClassroom.setText(String.valueOf(totalClassroom));
        tvTotalPresent.setText(String.valueOf(totalPresent));
        tvTotalAbsent.setText(String.valueOf(totalAbsent));
        tvMaleAbsent.setText(String.valueOf(maleAbsent));
        tvMalePresent.setText(String.valueOf(malePresent));
        tvFemalePresent.setText(String.valueOf(femalePresent));
        tvFemaleAbsent.setText(String.valueOf(femaleAbsent));

        // The charts are drawn only after the loop, because they read the finished totals.
        drawPieChart(totalPresent,totalAbsent);
        drawBarChart();
    }

    private void drawBarChart() {

        // clear() drops the earlier datasets before the axes are set up again.
        barChart.clear();
        barChart.setPinchZoom(true);
        barChart.setDrawGridBackground(false);

        barChart.getDescription().setEnabled(false);

        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(true);
        xAxis.setGranularity(1f); // minimum axis-step (interval) is 1
        xAxis.setLabelCount(2);
        xAxis.setLabelRotationAngle(80f);
        xAxis.setCenterAxisLabels(true);
        // X values are cast to int for labels. Value 0 becomes "Male" and 1 becomes "Female", and
        // any other position gets no text.
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                int labelIndex = (int) value;
                if (labelIndex == 0) {
                    return "Male";
                } else if (labelIndex == 1) {
                    return "Female";
                } else {
                    return "";
                }
            }
        });

        MyAxisValueFormatter custom = new MyAxisValueFormatter();
        YAxis leftAxis = barChart.getAxisLeft();
        leftAxis.setValueFormatter(custom);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(15f);
        // Both Y axes start at zero, so a small count is not drawn as a bar that starts partway up
        // the axis.
        leftAxis.setAxisMinimum(0f);

        YAxis rightAxis = barChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setValueFormatter(custom);
        rightAxis.setSpaceTop(15f);
        rightAxis.setAxisMinimum(0f);

        ArrayList<BarEntry> yValsPresent = new ArrayList<>();
        ArrayList<BarEntry> yValsAbsent = new ArrayList<>();

        // Each int counter is turned into a float for the entry. X position 0 holds the male
        // values and position 1 the female values.
        yValsPresent.add(new BarEntry(0, Float.parseFloat(String.valueOf(malePresent))));
        yValsPresent.add(new BarEntry(1, Float.parseFloat(String.valueOf(femalePresent))));

        yValsAbsent.add(new BarEntry(0, Float.parseFloat(String.valueOf(maleAbsent))));
        yValsAbsent.add(new BarEntry(1, Float.parseFloat(String.valueOf(femaleAbsent))));

        // When datasets already exist, the new values replace theirs: dataset 0 is Present and
        // dataset 1 is Absent, in the order they are built below.
        if (barChart.getData() != null && barChart.getData().getDataSetCount() > 0) {
            BarDataSet set1 = (BarDataSet) barChart.getData().getDataSetByIndex(0);
            BarDataSet set2 = (BarDataSet) barChart.getData().getDataSetByIndex(1);
            set1.setValues(yValsPresent);
            set2.setValues(yValsAbsent);
            barChart.getData().notifyDataChanged();
            barChart.notifyDataSetChanged();
        } else {
            BarDataSet set1;
            set1 = new BarDataSet(yValsPresent, "Present");
            set1.setColors(new int[]{getResources().getColor(R.color.green2)});
            BarDataSet set2 = new BarDataSet(yValsAbsent, "Absent");
            set2.setColors(new int[]{getResources().getColor(R.color.red)});

            // Each group holds two bars 0.45 wide with no gap between them.
            BarData data = new BarData(set1,set2);
            data.setValueTextSize(14f);
            data.setBarWidth(.45f);

            barChart.setData(data);
            // With a group space of 0.06, each group is 2 × 0.45 + 0.06 = 0.96 wide. Group 0 spans
            // 0 to 0.96 with its centered label at 0.48, which the formatter truncates to 0
            // ("Male"). Group 1 centers at 1.44, which truncates to 1 ("Female").
            barChart.groupBars(0f, 0.06f, 0f);
            xAxis.setAxisMinimum(0);
            // Two entries plus 0.1 gives a maximum of 2.1, so the second group ending at 1.92
            // stays inside the axis.
            xAxis.setAxisMaximum(yValsAbsent.size() + 0.1f);
            barChart.setFitBars(true);
            barChart.invalidate();
        }
    }

    /**
     * Draws two slices, present and absent, from the totals that setData passes in.
     */
    private void drawPieChart(int Total_Present, int Total_Absent) {

        pieChart.setVisibility(View.VISIBLE);
        pieChart.clear();
        List<PieEntry> pieChartData = new ArrayList<>();
        // The count is put into the label text because entry labels are turned off below, so the
        // legend is where the numbers appear in words.
        pieChartData.add(new PieEntry(Float.parseFloat(String.valueOf(Total_Present)), "Total Present: " + Total_Present));
        pieChartData.add(new PieEntry(Float.parseFloat(String.valueOf(Total_Absent)), "Total Absent: " + Total_Absent));
        PieDataSet pieDataSet = new PieDataSet(pieChartData, "");
        // This overload takes color resource ids and resolves them through the context. The bar
        // chart instead resolves its colors itself with getResources().
        pieDataSet.setColors(new int[]{R.color.green2, R.color.red}, getActivity());
        pieDataSet.getSelectionShift();
        pieDataSet.setDrawValues(true);
        pieDataSet.setValueTextColor(Color.WHITE);
        pieDataSet.setValueTextSize(18f);

        PieData pieData = new PieData(pieDataSet);
        // Both axes animate for 1000 ms.
        pieChart.animateXY(1000, 1000);
        pieChart.setDrawEntryLabels(false);
        pieChart.getDescription().setEnabled(false);
        pieChart.setDrawHoleEnabled(false);
        pieChart.invalidate();
        pieChart.getLegend().setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
        pieChart.getLegend().setTextSize(15f);
        // The legend may take at most 40% of the chart size, and word wrap lets long labels break
        // onto further lines.
        pieChart.getLegend().setMaxSizePercent(.4f);
        pieChart.getLegend().setWordWrapEnabled(true);
        pieChart.invalidate();
        pieChart.setData(pieData);
    }
}
