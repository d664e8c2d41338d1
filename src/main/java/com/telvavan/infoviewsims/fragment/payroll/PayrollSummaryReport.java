/*
 * Shows a payroll summary for one pay period. It loads the school's pay periods and, if the
 * fragment arguments name a period, preselects it and fetches that period's payroll rows. Each
 * row's fields are kept as strings: the rows become tappable list entries, the total gross amount,
 * and a bar chart of per-component sums. A group dropdown, filled from a cached group list,
 * narrows the shown rows to that group's staff or teachers. masterListOfEmployees keeps every row
 * for the period, while listOfPayroll is the filtered and sorted view that rendering, row taps,
 * sorting and email export all read. pieMap and totalGross are rebuilt from scratch each time that
 * view changes.
 */
package com.telvavan.infoviewsims.fragment.payroll;

import android.app.Dialog;
import android.graphics.Color;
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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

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
import com.github.mikephil.charting.utils.ColorTemplate;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.chart.barchart.MyAxisValueFormatter;
import com.telvavan.infoviewsims.dialog.PayrollSummaryReportDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayrollSummaryReport extends BaseFragment {
    private AutoCompleteTextView spnPayPeriod, spGroup;
    private LinearLayout llayout;
    /**
     * Raw begin and end dates as the server sends them, one map per period. Indices match
     * listPayPeriod, so a label's position finds its dates here.
     */
    private ArrayList<HashMap<String, String>> listOfPayPeriod = new ArrayList<>();
    /**
     * Rows currently shown. Group filtering replaces it, header taps reorder it in place, and row
     * taps and export read it by position. It must be re-rendered after any change, or the row
     * tags point at the wrong entries.
     */
    private ArrayList<HashMap<String, String>> listOfPayroll = new ArrayList<>();
    /**
     * Only groups whose Group_Type matches entry 1 or 2 of strGroupType. Indices match the names
     * in listGroup.
     */
    private ArrayList<HashMap<String, String>> listOfGroup = new ArrayList<>();
    private BarChart mChart;
    private String[] strPayPeriod, strGroupType;
    private UserPreference pref;
    /**
     * Every payroll row for the selected period, unfiltered. Group filtering picks rows from it,
     * and clearing the group field copies it back into listOfPayroll.
     */
    private ArrayList<HashMap<String, String>> masterListOfEmployees = new ArrayList<>();

    private TextView tvTotalGross, tvTotalTrans;
    /**
     * Dropdown labels such as "1. <begin> - <end>". The number prefix keeps labels unique, so
     * indexOf on the chosen text returns the right period.
     */
    private List<String> listPayPeriod = new ArrayList<>();
    private List<String> listGroup = new ArrayList<>();
    private PieChart pieChart;
    /**
     * Component name mapped to its summed amount, stored as a string. The bar chart's bars and its
     * x-axis labels both walk this map's keySet, so they line up only while the map is not changed
     * between drawing and labelling.
     */
    private HashMap<String, String> pieMap = new HashMap<>();
    /**
     * One direction flag shared by every sortable column. Each header tap flips it, even when a
     * different column was sorted last.
     */
    private boolean asc_desc = false;
    /**
     * Running sum of Payroll_Total_Gross_Amount over the shown rows. It is zeroed before every
     * recomputation.
     */
    private double totalGross = 0;
    /**
     * Period dates from the fragment arguments, in the app's date format. They are compared
     * against each loaded period to choose one to open automatically.
     */
    private String payrollStartDate, payrollEndDate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.payrollsummaryreport, container, false);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.payroll_summary_report));
        initUI(view);

        // The argument dates below are only read inside this request's success callback, so they
        // must be assigned before that callback runs.
        getPayPeriod();
        // Reads the group list from a cached preference string, not from the network.
        getGroup();
        Bundle b = getArguments();

        // Both keys must be present. Otherwise the dates stay null, equalsIgnoreCase(null) is
        // false for every period, and nothing is preselected.
        if (b != null && b.containsKey("Payroll_Start_Date") && b.containsKey("Payroll_End_Date")) {
            payrollStartDate = b.getString("Payroll_Start_Date");
            payrollEndDate = b.getString("Payroll_End_Date");
        }
        return view;
    }

    private void initUI(View view) {
        spnPayPeriod = (AutoCompleteTextView) view.findViewById(R.id.sppayrollperiod);
        spGroup = (AutoCompleteTextView) view.findViewById(R.id.spgroup);
        llayout = (LinearLayout) view.findViewById(R.id.llayout);
        mChart = (BarChart) view.findViewById(R.id.barchart);
        tvTotalGross = (TextView) view.findViewById(R.id.tvtotalgross);
        tvTotalTrans = (TextView) view.findViewById(R.id.tvtotaltrans);

        strPayPeriod = getResources().getStringArray(R.array.payroll_period);
        // getGroup compares against indexes 1 and 2 of this array, so the resource must hold at
        // least three entries.
        strGroupType = getResources().getStringArray(R.array.grouptype);

        ImageView imgpayperiod = (ImageView) view.findViewById(R.id.imgpayperiod);
        ImageView imggroup = (ImageView) view.findViewById(R.id.imggroup);

        setDropdown(spnPayPeriod, imgpayperiod);
        setDropdown(spGroup, imggroup);

        // Only the name header is wired to the sort listener here, so in this file sorting is
        // reached through the Employee_Full_Name case.
        view.findViewById(R.id.tvname).setOnClickListener(sortListner);

        view.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The export dialog opens only when the user has the export permission and at
                // least one row is shown. Each failed check gets its own toast.
                if (pref.getPERMISSION_PAYROLLSUMMARYEXPORT()) {
                    if (listOfPayroll.size() > 0) {
                        final Dialog dialog = new Dialog(getActivity());
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.selectexportreporttypedialog);
                        ((Button) dialog.findViewById(R.id.btntitle)).setText(getString(R.string.enter_email));

                        final EditText edtReceiverEmail = (EditText) dialog.findViewById(R.id.edtreceiver_email);

                        dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // An empty address is accepted here, because exportSummary falls
                                // back to the school's email.
                                exportSummary(edtReceiverEmail.getText().toString());
                                dialog.dismiss();
                            }
                        });

                        dialog.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        // The dialog window is resized after show() so that it spans the full
                        // screen width.
                        Window window = dialog.getWindow();
                        window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.fail_export));
                    }
                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });
    }

    /**
     * Clears all period-dependent state and the running total before asking the server for the
     * school's pay periods.
     */
    private void getPayPeriod() {
        listOfPayPeriod.clear();
        listOfPayroll.clear();
        listPayPeriod.clear();
        masterListOfEmployees.clear();
        totalGross = 0;
        HashMap<String, String> request = new HashMap<>();
        request.put("url", Constant.URL + "payroll/employee_pay_peroids" + "?school_id=" + pref.getSchoolId());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, request, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String json) {
                try {
                    JSONArray array = new JSONArray(json);
                    // An empty array skips everything below, so the dropdown gets no adapter and
                    // no payroll is loaded.
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            HashMap<String, String> map = new HashMap<>();
                            JSONObject jsonObject = array.getJSONObject(i);
                            map.put("Payroll_Begin_Date", jsonObject.getString("Payroll_Begin_Date"));
                            map.put("Payroll_End_Date", jsonObject.getString("Payroll_End_Date"));
                            listOfPayPeriod.add(map);
                        }

                        if (listOfPayPeriod.size() > 0) {
                            // Labels are built before the loop, because the loop picks the
                            // matching label by the same index i.
                            setPayrollPeriod();

                            for (int i = 0; i < listOfPayPeriod.size(); i++) {
                                HashMap<String, String> map = listOfPayPeriod.get(i);

                                String startDate = Utils.getDateForAPP(map.get("Payroll_Begin_Date"));
                                String endDate = Utils.getDateForAPP(map.get("Payroll_End_Date"));

                                // Dates are converted to app format to match the argument strings.
                                // Only the first match is used, because of the break.
                                if (startDate != null && startDate.equalsIgnoreCase(payrollStartDate) && endDate != null && endDate.equalsIgnoreCase(payrollEndDate)) {
                                    // Passing false sets the text without filtering the dropdown.
                                    // The item click listener does not fire, so the payroll is
                                    // fetched directly on the next line.
                                    spnPayPeriod.setText(listPayPeriod.get(i), false);
                                    getPayroll(Utils.getDateForAPI(map.get("Payroll_Begin_Date")), Utils.getDateForAPI(map.get("Payroll_End_Date")));
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    displayMessage(json);
                }
            }

            @Override
            public void onFailed(String json) {
                displayMessage(json);
            }
        });
    }

    private void setPayrollPeriod() {
        listPayPeriod.clear();
        // Numbering starts at 1. For example, the second period gets the label "2. <begin> -
        // <end>".
        int i = 1;
        for (HashMap<String, String> map : listOfPayPeriod) {
            String strBegin = Utils.getMonthDateForAPP(map.get("Payroll_Begin_Date"));
            String strEnd = Utils.getMonthDateForAPP(map.get("Payroll_End_Date"));
            listPayPeriod.add(i + ". " + strBegin + " - " + strEnd);
            i++;
        }

        spnPayPeriod.setAdapter(spinnerAdap2(listPayPeriod));

        spnPayPeriod.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen row is found by looking up the field text rather than the position
                // argument. Text that is not an exact label loads nothing.
                if (listPayPeriod.contains(spnPayPeriod.getText().toString())) {
                    int pos = listPayPeriod.indexOf(spnPayPeriod.getText().toString());
                    // Stored dates are converted to the API format expected by the payroll query.
                    String strBegin = Utils.getDateForAPI(listOfPayPeriod.get(pos).get("Payroll_Begin_Date"));
                    String strEnd = Utils.getDateForAPI(listOfPayPeriod.get(pos).get("Payroll_End_Date"));

                    getPayroll(strBegin, strEnd);
                }
            }
        });

        spnPayPeriod.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the period field clears the rows, chart, component sums and shown
                // total. masterListOfEmployees is left as it was.
                if (s.toString().trim().length() == 0) {
                    llayout.removeAllViews();
                    mChart.setVisibility(View.GONE);
                    listOfPayroll.clear();
                    pieMap.clear();
                    tvTotalGross.setText(getString(R.string.total_gross) + ": 0");
                }
            }
        });
    }

    private void getPayroll(String payrollStart, String payrollEnd) {
        // The master list is cleared before the group field is emptied. Emptying the group field
        // fires the group text watcher (once setGroup has installed it), which copies
        // masterListOfEmployees, so that copy is empty and no stale rows are redrawn.
        listOfPayroll.clear();
        masterListOfEmployees.clear();
        spGroup.setText("");
        pieMap.clear();
        mChart.setVisibility(View.GONE);
        totalGross = 0;
        tvTotalGross.setText(getString(R.string.total_gross) + ": " + String.valueOf(totalGross));
        tvTotalTrans.setText("");
        llayout.removeAllViews();

        HashMap<String, String> request = new HashMap<>();
        // Both dates arrive already converted by Utils.getDateForAPI.
        request.put("url", Constant.URL + "payroll/payroll_summary_report" + "?school_id=" + pref.getSchoolId() + "&begin_date=" + payrollStart + "&end_date=" + payrollEnd);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, request, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String json) {
                try {
                    JSONArray array = new JSONArray(json);
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            HashMap<String, String> map = new HashMap<>();
                            JSONObject jsonObject = array.getJSONObject(i);
                            // Every field is copied as a string and also passed to setPieChart, so
                            // pieMap sums each component across all employees. For example, Loan
                            // values 100 and 50 on two rows leave "150.0".
                            Iterator<String> iter = jsonObject.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();

                                map.put(key, jsonObject.getString(key));
                                setPieChart(key, jsonObject.getString(key));

                                if (key.equalsIgnoreCase("Payroll_Total_Gross_Amount")) {
                                    // The amount passes through convertNullToZerp before parsing.
                                    // Any exception in this loop is only printed by the catch
                                    // below, so nothing from this response is rendered.
                                    totalGross = totalGross + Double.valueOf(convertNullToZerp(jsonObject.getString(key)));
                                }
                            }

                            listOfPayroll.add(map);
                            // The same map object goes into both lists. Filtered and sorted views
                            // share row maps with the master list.
                            masterListOfEmployees.add(map);
                        }
                    }

                    // An empty response leaves the view as getPayroll cleared it: total 0, no
                    // rows, chart hidden.
                    if (listOfPayroll.size() > 0) {
                        tvTotalGross.setText(getString(R.string.total_gross) + ": " + Utils.dFormatter.format(totalGross));
                        setPayroll();
                        drawBarChart();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String json) {
                displayMessage(json);
            }
        });
    }

    // Sums the per-key amounts that are not identity or total fields, for the charts
    private void setPieChart(String key, String values) {
        // Excluded keys are compared case-insensitively. Every other field, such as deduction or
        // allowance columns, is treated as a numeric component.
        if (!key.equalsIgnoreCase("Employee_Full_Name") && !key.equalsIgnoreCase("Social_Security_Number") && !key.equalsIgnoreCase("Tax_Number")
                && !key.equalsIgnoreCase("Payroll_Begin_Date") && !key.equalsIgnoreCase("Payroll_End_Date") && !key.equalsIgnoreCase("Payroll_Total_Gross_Amount")
                && !key.equalsIgnoreCase("Payroll_Total_Net_Amount") && !key.equalsIgnoreCase("Total_Tax_Payable") && !key.equalsIgnoreCase("Taxable_Gross_Salary")
                && !key.equalsIgnoreCase("Payslip_Url") && !key.equalsIgnoreCase("Basic_Salary") && !key.equalsIgnoreCase("General_Ledger_Identifier")
                && !key.equalsIgnoreCase("Trasaction_Type") && !key.equalsIgnoreCase("Payroll_Status") && !key.equalsIgnoreCase("Teacher_Identifier")
                && !key.equalsIgnoreCase("Staff_Identifier") && !key.equalsIgnoreCase("Employee_Type") && !key.equalsIgnoreCase("School_Generated_Identifier")
        ) {
            // Keys are matched exactly and case-sensitively with a linear scan. The first value
            // for a key is stored as the raw string, and later values replace it with the Double
            // sum, e.g. "100" then 50 gives "150.0".
            if (pieMap.size() > 0) {
                boolean isFound = false;
                for (String str : pieMap.keySet()) {
                    if (str.equals(key)) {
                        isFound = true;
                        Double sumValues = Double.valueOf(convertNullToZerp(pieMap.get(str))) + Double.valueOf(convertNullToZerp(values));
                        pieMap.put(str, String.valueOf(sumValues));
                    }
                }
                if (!isFound) {
                    pieMap.put(key, values);
                }
            } else {
                pieMap.put(key, values);
            }
        }
    }

    private void setPayroll() {
        // Existing rows are removed first, so repeated calls after sorting or filtering do not
        // stack duplicate rows.
        llayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // The transaction count is the number of shown rows, so it follows the group filter.
        tvTotalTrans.setText(getString(R.string.total_trans) + ": " + listOfPayroll.size());

        for (int i = 0; i < listOfPayroll.size(); i++) {
            View mView = inflater.inflate(R.layout.rowpayrollsummaryreport, llayout, false);
            // The tag holds the row's list index, which the click handler uses to find its map in
            // listOfPayroll.
            mView.setTag(i);

            HashMap<String, String> map = listOfPayroll.get(i);

            TextView tvEmpId = (TextView) mView.findViewById(R.id.tvempid);
            TextView tvName = (TextView) mView.findViewById(R.id.tvname);
            TextView tvBaseSalary = (TextView) mView.findViewById(R.id.tvbasesalary);
            TextView tvGrossSalary = (TextView) mView.findViewById(R.id.tvgrosssalary);
            TextView tvNetSalary = (TextView) mView.findViewById(R.id.tvnetsalary);
            TextView tvDeductions = mView.findViewById(R.id.tvdeductions);
            TextView tvPaye = mView.findViewById(R.id.tvpaye);
            TextView tvLoan = mView.findViewById(R.id.tvloan);
            TextView tvTier1 = mView.findViewById(R.id.tvtier1);
            TextView tvTier2 = mView.findViewById(R.id.tvtier2);
            TextView tvTier3 = mView.findViewById(R.id.tvtier3);

            tvEmpId.setText(getTextDesk(map.get("School_Generated_Identifier")));
            tvName.setText(map.get("Employee_Full_Name"));
            tvBaseSalary.setText(getTextDesk(map.get("Basic_Salary")));
            tvGrossSalary.setText(getTextDesk(map.get("Payroll_Total_Gross_Amount")));
            tvNetSalary.setText(getTextDesk(map.get("Payroll_Total_Net_Amount")));

            // A dash stays in a column when no field name in the row matches it.
            tvPaye.setText("-");
            tvLoan.setText("-");
            tvTier1.setText("-");
            tvTier2.setText("-");
            tvTier3.setText("-");

            // Field names are matched by lower-case substring. If several names contain the same
            // word, such as "loan", the one seen last in the map's iteration order sets the text.
            // Tier columns need the exact text "tier 1", "tier 2" or "tier 3" with the space.
            for (String s : map.keySet()) {
                if (s.toLowerCase().contains("paye")) {
                    tvPaye.setText(map.get(s));
                }

                if (s.toLowerCase().contains("loan")) {
                    tvLoan.setText(map.get(s));
                }

                if (s.toLowerCase().contains("tier 1")) {
                    tvTier1.setText(map.get(s));
                }

                if (s.toLowerCase().contains("tier 2")) {
                    tvTier2.setText(map.get(s));
                }

                if (s.toLowerCase().contains("tier 3")) {
                    tvTier3.setText(map.get(s));
                }
            }

            // Deductions are gross minus net. For example, 2500 − 2100 shows "400", and 3750.5 −
            // 2500 shows "1,250.5" with US grouping.
            double value = Double.valueOf(convertNullToZerp(map.get("Payroll_Total_Gross_Amount"))) - Double.valueOf(convertNullToZerp(map.get("Payroll_Total_Net_Amount")));
            tvDeductions.setText(NumberFormat.getNumberInstance(Locale.US).format(value));

            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int) v.getTag();
                    HashMap<String, String> map = listOfPayroll.get(index);

                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    // Any dialog already tagged "dialog" is removed in the same transaction, so
                    // only one detail dialog is present. The back stack entry lets Back close it.
                    Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }

                    ft.addToBackStack(null);

                    DialogFragment dialogFragment = new PayrollSummaryReportDialog();
                    // The row's map is handed over through a static field on the dialog class, set
                    // before show().
                    PayrollSummaryReportDialog.map = map;
                    dialogFragment.setTargetFragment(PayrollSummaryReport.this, 0);
                    dialogFragment.show(ft, "dialog");
                }
            });
            llayout.addView(mView);
        }
    }

    private void drawPieChart() {
        pieChart.setVisibility(View.VISIBLE);
        List<PieEntry> values = new ArrayList<>();

        for (String key : pieMap.keySet()) {
            float value = Float.valueOf(convertNullToZerp(pieMap.get(key)));
            values.add(new PieEntry(value, key + ": " + pieMap.get(key)));
        }

        PieDataSet dataSet = new PieDataSet(values, "");
        dataSet.setColors(ColorTemplate.COLORFUL_COLORS);
        dataSet.getSelectionShift();
        dataSet.setDrawValues(false);

        PieData pieData = new PieData(dataSet);

        pieChart.animateXY(1000, 1000);
        pieChart.setDrawEntryLabels(false);
        pieChart.setEntryLabelColor(Color.WHITE);
        pieChart.getDescription().setEnabled(false);
        pieChart.setDrawHoleEnabled(false);
        pieChart.invalidate();

        pieChart.getLegend().setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
        pieChart.getLegend().setTextSize(13f);
        pieChart.getLegend().setMaxSizePercent(0.4f);
        pieChart.getLegend().setWordWrapEnabled(true);

        pieChart.invalidate();
        pieChart.setData(pieData);

    }

    private void drawBarChart() {
        mChart.setVisibility(View.VISIBLE);
        // clear() drops the previous chart data before it is rebuilt from pieMap.
        mChart.clear();
        mChart.setPinchZoom(true);
        mChart.setDrawGridBackground(false);
        mChart.getDescription().setEnabled(false);
        mChart.getLegend().setEnabled(false);
        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(true);
        xAxis.setGranularity(1f);
        // One x-axis label slot is requested per summed component, with granularity 1 so labels
        // fall on whole bar indexes.
        xAxis.setLabelCount(pieMap.size());

        xAxis.setLabelRotationAngle(80);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Bar i takes the i-th key of pieMap.keySet(). The label list is rebuilt from the
                // same keySet on each call, so labels match bars while pieMap is unchanged.
                // Indexes past the end get an empty label.
                Set<String> set = pieMap.keySet();
                List<String> values = new ArrayList<>(set);
                int index = (int) value;
                if (index < values.size()) {
                    return values.get(index);
                }
                return "";
            }
        });

        IAxisValueFormatter formatter = new MyAxisValueFormatter();

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setValueFormatter(formatter);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(15f);
        // Both value axes start at zero.
        leftAxis.setAxisMinimum(0f);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setValueFormatter(formatter);
        rightAxis.setSpaceTop(15f);
        rightAxis.setAxisMinimum(0f);

        List<BarEntry> pieEntryList = new ArrayList<>();
        int i = 0;

        for (String key : pieMap.keySet()) {
            float value = Float.valueOf(convertNullToZerp(pieMap.get(key)));
            // x positions run 0, 1, 2… in keySet order, matching the label formatter above.
            pieEntryList.add(new BarEntry(i++, value));
        }

        if (mChart.getData() != null && mChart.getData().getDataSetCount() > 0) {
            BarDataSet set1 = (BarDataSet) mChart.getData().getDataSetByIndex(1);
            set1.setValues(pieEntryList);
            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();
        } else {
            // Bar colors come from a string resource parsed by Color.parseColor, which throws on a
            // malformed entry. The bars cycle through the list when there are more bars than
            // colors.
            String[] colors = getResources().getStringArray(R.array.colors);
            int[] intColors = new int[colors.length];

            for (int j = 0; j < colors.length; j++) {
                intColors[j] = Color.parseColor(colors[j]);
            }
            BarDataSet barDataSet = new BarDataSet(pieEntryList, "");
            barDataSet.setColors(intColors);

            BarData data = new BarData(barDataSet);
            data.setValueTextSize(10f);
            data.setBarWidth(0.9f);
            mChart.setData(data);
            mChart.setFitBars(true);
            mChart.invalidate();
        }
    }

    private void exportSummary(String emailAddress) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("School_Identifier", pref.getSchoolId());
            jsonObject.put("School_Name", pref.getSchoolName());
            jsonObject.put("School_Email", pref.getSchoolEmail());

            // A blank or whitespace-only address falls back to the school's stored email.
            if (getText(emailAddress).trim().length() > 0) {
                jsonObject.put("Recepient_Email", emailAddress);
            } else {
                jsonObject.put("Recepient_Email", pref.getSchoolEmail());
            }

            // The report title repeats the period label currently in the dropdown.
            jsonObject.put("Report_Name", "Payroll Summary Report for: " + spnPayPeriod.getText().toString());

            JSONArray array = new JSONArray();
            // The current listOfPayroll is exported, so a group filter and sort order in effect
            // carry into the export.
            for (HashMap<String, String> map : listOfPayroll) {
                JSONObject object = new JSONObject();

                for (String key : map.keySet()) {
                    object.put(key, map.get(key));
                }
                array.put(object);
            }
            jsonObject.put("Items", array);

            HashMap<String, String> request = new HashMap<>();
            request.put("url", Constant.URL + "utility/export_data");
            request.put("body", jsonObject.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.POST, request, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String json) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        // A server "message" is shown as a toast. Any other JSON object goes to
                        // displayMessage, and a response that is not a JSON object is only
                        // printed.
                        if (jsonObject.has("message")) {
                            Utils.showToast(getActivity(), jsonObject.getString("message"));
                        } else {
                            displayMessage(json);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String json) {
                    Utils.showToast(getActivity(), json);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getGroup() {
        try {
            listOfGroup.clear();
            // The group list is parsed from the cached preference string. Unparseable content
            // lands in the catch below and is only printed.
            JSONArray array = new JSONArray(pref.getGroupCache());
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject jsonObject = array.getJSONObject(i);

                    map.put("School_Group_Identifier", jsonObject.getString("School_Group_Identifier"));
                    map.put("Group_Name", jsonObject.getString("Group_Name"));
                    map.put("Group_Type", jsonObject.getString("Group_Type"));
                    map.put("Group_Description", jsonObject.getString("Group_Description"));

                    // Groups are kept when their type equals entry 2 or entry 1 of the group-type
                    // array, ignoring case. All other types are dropped.
                    if (map.get("Group_Type").equalsIgnoreCase(strGroupType[2])) {
                        listOfGroup.add(map);
                    } else if (map.get("Group_Type").equalsIgnoreCase(strGroupType[1])) {
                        listOfGroup.add(map);
                    }
                }

                if (listOfGroup.size() > 0) {
                    setGroup();
                }
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_group));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setGroup() {
        listGroup.clear();
        for (HashMap<String, String> map : listOfGroup) {
            listGroup.add(map.get("Group_Name"));
        }

        spGroup.setAdapter(spinnerAdap2(listGroup));

        // If the group field already holds a valid name when the adapter is set, that group's
        // members are loaded at once.
        if (listGroup.contains(spGroup.getText().toString())) {
            int pos = listGroup.indexOf(spGroup.getText().toString());
            String groupId = listOfGroup.get(pos).get("School_Group_Identifier");

            getGroupEmployee(groupId);
        }

        spGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A valid period label is also required, because filtering selects from that
                // period's masterListOfEmployees.
                if (listGroup.contains(spGroup.getText().toString()) && listPayPeriod.contains(spnPayPeriod.getText().toString())) {
                    int pos = listGroup.indexOf(spGroup.getText().toString());
                    String groupId = listOfGroup.get(pos).get("School_Group_Identifier");

                    getGroupEmployee(groupId);
                }
            }
        });

        spGroup.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().length() == 0) {
                    // Clearing the group copies the master list into a new list, so later sorting
                    // does not reorder the master. The component sums and total are then rebuilt
                    // from scratch.
                    listOfPayroll = new ArrayList<>(masterListOfEmployees);
                    totalGross = 0;
                    pieMap.clear();
                    mChart.setVisibility(View.GONE);
                    tvTotalGross.setText(getString(R.string.total_gross) + ": " + String.valueOf(totalGross));

                    if (listOfPayroll.size() > 0) {
                        for (HashMap<String, String> map : listOfPayroll) {
                            for (String key : map.keySet()) {
                                setPieChart(key, map.get(key));

                                if (key.equalsIgnoreCase("Payroll_Total_Gross_Amount")) {
                                    totalGross = totalGross + Double.valueOf(convertNullToZerp(map.get(key)));
                                }
                            }
                        }

                        tvTotalGross.setText(getString(R.string.total_gross) + ": " + String.valueOf(totalGross));
                        drawBarChart();
                    }

                    // Rows are redrawn even when the list is empty, which clears any rows left
                    // from the filtered view.
                    setPayroll();
                }
            }
        });

    }

    private void getGroupEmployee(String groupId) {
        // The total and component sums are reset before the request. listOfPayroll keeps its old
        // rows until the response arrives.
        totalGross = 0;
        pieMap.clear();
        mChart.setVisibility(View.GONE);
        tvTotalGross.setText(getString(R.string.total_gross) + ": " + String.valueOf(totalGross));

        HashMap<String, String> request = new HashMap<>();
        request.put("url", Constant.URL + "school/groups" + "?group_id=" + groupId);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, request, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String json) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    ArrayList<HashMap<String, String>> listOfProgramme = new ArrayList<>();
                    // The Staff member list is checked first. If a response holds both Staff and
                    // Teachers, only Staff members are used.
                    if (jsonObject.has("Staff")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("Staff");
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                HashMap<String, String> map = new HashMap<>();
                                JSONObject jsonObjectNew = jsonArray.getJSONObject(i);
                                map.put("Staff_Identifier", jsonObjectNew.getString("Staff_Identifier"));
                                map.put("Frist_Name", jsonObjectNew.getString("Frist_Name"));
                                map.put("Middle_Name", jsonObjectNew.getString("Middle_Name"));
                                map.put("Last_Name", jsonObjectNew.getString("Last_Name"));
                                map.put("isChecked", "false");
                                listOfProgramme.add(map);
                            }
                        } else {
                            // An empty member list shows this toast, and the empty-list branch
                            // below then also raises the no-records alert.
                            Utils.showToast(getActivity(), getString(R.string.empty_group_error));
                        }
                    } else if (jsonObject.has("Teachers")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("Teachers");
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                HashMap<String, String> map = new HashMap<>();
                                JSONObject jsonObjectNew = jsonArray.getJSONObject(i);
                                map.put("Teacher_Identifier", jsonObjectNew.getString("Teacher_Identifier"));
                                map.put("Frist_Name", jsonObjectNew.getString("Frist_Name"));
                                map.put("Middle_Name", jsonObjectNew.getString("Middle_Name"));
                                map.put("Last_Name", jsonObjectNew.getString("Last_Name"));
                                map.put("isChecked", "false");
                                listOfProgramme.add(map);
                            }
                        } else {
                            Utils.showToast(getActivity(), getString(R.string.empty_group_error));
                        }
                    }

                    if (listOfProgramme.size() > 0) {
                        setGroupEmployee(listOfProgramme);
                    } else {
                        // Assigning the empty member list clears the shown rows before the alert.
                        listOfPayroll = new ArrayList<>(listOfProgramme);
                        setPayroll();
                        displayErrorAlert("There are no payroll records for this group for the selected pay period");
                    }


                } catch (Exception e) {
                    // A response that cannot be parsed is shown raw in an error alert.
                    e.printStackTrace();
                    displayErrorAlert(json);
                }

            }

            @Override
            public void onFailed(String json) {
                displayErrorAlert(json);
            }
        });
    }

    private void setGroupEmployee(ArrayList<HashMap<String, String>> listOfGroupEmployee) {
        // The filtered view is rebuilt from masterListOfEmployees, the selected period's rows
        // only.
        listOfPayroll.clear();

        // Each member is compared with every master row by identifier, ignoring case. Staff
        // members match on Staff_Identifier and all others on Teacher_Identifier. A member that
        // matches several rows adds each of them.
        for (HashMap<String, String> map : listOfGroupEmployee) {
            for (HashMap<String, String> mapData : masterListOfEmployees) {

                if (map.containsKey("Staff_Identifier")) {
                    if (map.get("Staff_Identifier").equalsIgnoreCase(mapData.get("Staff_Identifier"))) {
                        listOfPayroll.add(mapData);
                    }
                } else {
                    if (map.get("Teacher_Identifier").equalsIgnoreCase(mapData.get("Teacher_Identifier"))) {
                        listOfPayroll.add(mapData);
                    }
                }
            }
        }

        // getGroupEmployee already zeroed pieMap and totalGross, so these sums cover only the
        // group's rows. For example, gross amounts 1000 and 1500 show "2500.0".
        if (listOfPayroll.size() > 0) {
            for (HashMap<String, String> map : listOfPayroll) {
                for (String key : map.keySet()) {
                    setPieChart(key, map.get(key));

                    if (key.equalsIgnoreCase("Payroll_Total_Gross_Amount")) {
                        totalGross += Double.valueOf(convertNullToZerp(map.get(key)));
                    }
                }
            }

            tvTotalGross.setText(getString(R.string.total_gross) + ": " + String.valueOf(totalGross));
            setPayroll();
            drawBarChart();
        } else {
            // The alert is shown and the now-empty row list is drawn, so no rows from the previous
            // view remain.
            displayErrorAlert("There are no payroll records for this group for the selected pay period");
            setPayroll();
        }
    }

    private void sortStringData(final String strField) {
        // Sorts listOfPayroll in place by a text field, using Utils.sortString and the current
        // direction flag. The caller must redraw rows afterwards.
        Collections.sort(listOfPayroll, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> map1, HashMap<String, String> map2) {
                String str1 = map1.get(strField);
                String str2 = map2.get(strField);
                return Utils.sortString(str1, str2, asc_desc);
            }
        });
    }

    private void sortNumber(final String strField) {
        // Parses each value through convertNullToZerp and Double.valueOf before comparing. A value
        // that does not parse throws out of the sort.
        Collections.sort(listOfPayroll, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> map1, HashMap<String, String> map2) {
                Double value1 = Double.valueOf(convertNullToZerp(map1.get(strField)));
                Double value2 = Double.valueOf(convertNullToZerp(map2.get(strField)));
                return Utils.sortDouble(value1, value2, asc_desc);
            }
        });
    }

    private View.OnClickListener sortListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The flag is flipped before sorting, so the first tap sorts with asc_desc set to
            // true.
            asc_desc = !asc_desc;

            switch (v.getId()) {
                case R.id.tvempid:
                    sortStringData("School_Generated_Identifier");
                    break;
                case R.id.tvname:
                    sortStringData("Employee_Full_Name");
                    break;
                case R.id.tvbasesalary:
                    sortNumber("Basic_Salary");
                    break;
                case R.id.tvgrosssalary:
                    sortNumber("Payroll_Total_Gross_Amount");
                    break;
                case R.id.tvnetsalary:
                    sortNumber("Payroll_Total_Net_Amount");
                    break;
            }

            // Rows are rebuilt after sorting so each row's tag index matches its new position in
            // listOfPayroll.
            setPayroll();
        }
    };
}
