/*
 * Shows a payroll summary for one pay period: a row per employee, a gross total and a bar chart of
 * per-column totals. It can also email the shown rows through an export endpoint. Pay periods are
 * fetched from the server into a numbered dropdown, and choosing one fetches that period's
 * records, which are kept both as a master list and as the displayed list. Choosing a group from
 * the cached group list fetches that group's staff or teachers and narrows the displayed list to
 * matching records, while clearing the group field restores the master list. Each change of the
 * displayed list recomputes the shared gross total and column sums, then rebuilds the rows, the
 * export array and the chart from them.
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
import android.view.WindowManager;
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
import com.github.mikephil.charting.components.Description;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayrollSummaryReport_NNS extends BaseFragment {

    private UserPreference pref;
    /**
     * Pay periods as returned by the server, each holding its begin and end date strings; index i
     * matches label i in listPayPeriod.
     */
    private ArrayList<HashMap<String, String>> listOfPayPeriod = new ArrayList<HashMap<String, String>>();
    /**
     * Records currently shown as rows and exported, either the whole period or the subset matching
     * the chosen group; the group text watcher replaces this list object instead of clearing it.
     */
    private ArrayList<HashMap<String, String>> listOfPayroll = new ArrayList<HashMap<String, String>>();
    private ArrayList<HashMap<String, String>> listOfGroup = new ArrayList<HashMap<String, String>>();
    /**
     * Every record of the selected period, the source for both the group filter and the empty
     * group field; it holds the same map instances as listOfPayroll.
     */
    private ArrayList<HashMap<String, String>> masterListOfEmployees = new ArrayList<HashMap<String, String>>();
    /**
     * Column name mapped to its summed amount, stored as text; its key order sets both the bar
     * order and the x-axis labels.
     */
    private HashMap<String, String> pieMap = new HashMap<String, String>();
    /**
     * Dropdown labels, parallel by index to listOfPayPeriod.
     */
    private List<String> listPayPeriod = new ArrayList<String>();
    /**
     * Group names, parallel by index to listOfGroup.
     */
    private List<String> listGroup = new ArrayList<String>();
    private String[] strPayPeriod, strGroupType;
    private AutoCompleteTextView spnPayPeriod, spGroup;
    private LinearLayout llayout;
    private PieChart pieChart;
    private TextView tvTotalGross;
    /**
     * Rebuilt by setPayroll on each redraw, so an export carries the rows that are on screen.
     */
    private JSONArray exportArray = null;
    private boolean asc_desc = false;
    /**
     * Sum of the gross amount column over the displayed records; reset to zero before each
     * recompute.
     */
    private double totalGross = 0;

    private BarChart mChart;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.payrollsummaryreport_nns, container, false);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.ext_payroll_summary_report));
        // initUI has to run before getGroup, which reads strGroupType and fills spGroup;
        // getPayPeriod only starts a request, so the group dropdown is normally set up before the
        // pay periods arrive.
        initUI(v);
        getPayPeriod();
        getGroup();
        return v;
    }

    private void initUI(View v) {
        spnPayPeriod = (AutoCompleteTextView) v.findViewById(R.id.sppayrollperiod);
        spGroup = (AutoCompleteTextView) v.findViewById(R.id.spgroup);
        llayout = (LinearLayout) v.findViewById(R.id.llayout);
        mChart = (BarChart) v.findViewById(R.id.barchart);

        tvTotalGross = (TextView) v.findViewById(R.id.tvtotalgross);
        // getGroup reads the group type array at indexes 1 and 2, so it needs at least three
        // entries.
        strPayPeriod = getResources().getStringArray(R.array.payroll_period);
        strGroupType = getResources().getStringArray(R.array.grouptype);

        ImageView imgPayPeriod = (ImageView) v.findViewById(R.id.imgpayperiod);
        ImageView imgGroup = (ImageView) v.findViewById(R.id.imggroup);
        setDropdown(spnPayPeriod, imgPayPeriod);
        setDropdown(spGroup, imgGroup);

        v.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exporting needs the export permission and at least one displayed row; each
                // failed check shows its own toast.
                if (pref.getPERMISSION_PAYROLLSUMMARYEXPORT()) {
                    if (listOfPayroll.size() > 0) {
                        Dialog dialog = new Dialog(getActivity());
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.selectexportreporttypedialog);
                        final Button btntitle = (Button) dialog.findViewById(R.id.btntitle);
                        btntitle.setText(getString(R.string.enter_email));
                        final EditText edtReceiverEmail = (EditText) dialog.findViewById(R.id.edtreceiver_email);
                        dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The typed address may be blank; exportSummary then sends to the
                                // school's own address.
                                exportSummary(edtReceiverEmail.getText().toString());
                                dialog.dismiss();
                            }
                        });
                        dialog.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        // Makes the dialog as wide as the screen and as tall as its content.
                        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    } else
                        Utils.showToast(getActivity(), getString(R.string.fail_export));
                } else
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
            }
        });
    }

    private void getPayPeriod() {
        // Resets the period list, the displayed records and the gross total before asking the
        // server for this school's pay periods.
        listOfPayPeriod.clear();
        listOfPayroll.clear();
        listPayPeriod.clear();
        totalGross = 0;
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("url", Constant.URL + "payroll/employee_pay_peroids?school_id=" + pref.getSchoolId());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray arr = new JSONArray(response);
                    // An empty array leaves the dropdown without an adapter, so nothing can be
                    // chosen.
                    if (arr.length() > 0) {
                        for (int i = 0; i < arr.length(); i++) {
                            HashMap<String, String> item = new HashMap<String, String>();
                            JSONObject obj = arr.getJSONObject(i);
                            // Each element must carry both dates; a missing key makes getString
                            // throw, the catch shows the raw response, and periods parsed before
                            // it stay in the list.
                            item.put("Payroll_Begin_Date", obj.getString("Payroll_Begin_Date"));
                            item.put("Payroll_End_Date", obj.getString("Payroll_End_Date"));
                            listOfPayPeriod.add(item);
                        }
                        if (listOfPayPeriod.size() > 0)
                            setPayrollPeriod();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    displayMessage(response);
                }
            }

            @Override
            public void onFailed(String errMsg) {
                displayMessage(errMsg);
            }
        });
    }

    private void setPayrollPeriod() {
        listPayPeriod.clear();
        // Labels are numbered from 1, e.g. the first period becomes "1. <begin> - <end>" with
        // dates reformatted by Utils.getMonthDateForAPP; the number keeps labels unique even when
        // two periods format alike, which the text lookup in the click listener relies on.
        int no = 1;
        for (HashMap<String, String> item : listOfPayPeriod) {
            String begindate = Utils.getMonthDateForAPP(item.get("Payroll_Begin_Date"));
            String enddate = Utils.getMonthDateForAPP(item.get("Payroll_End_Date"));
            listPayPeriod.add(no + ". " + begindate + " - " + enddate);
            no++;
        }
        spnPayPeriod.setAdapter(spinnerAdap2(listPayPeriod));
        Bundle b = getArguments();
        // When the caller passes a start and end date, the first period whose dates, reformatted
        // with Utils.getDateForAPP, equal them ignoring case is written into the field. Setting
        // text this way does not fire the item click listener, so no payroll request starts here.
        if (b != null && b.containsKey("Payroll_Start_Date") && b.containsKey("Payroll_End_Date")) {
            String beginDate = b.getString("Payroll_Start_Date");
            String endDate = b.getString("Payroll_End_Date");
            for (int i = 0; i < listOfPayPeriod.size(); i++) {
                HashMap<String, String> item = listOfPayPeriod.get(i);
                String startDateAPP = Utils.getDateForAPP(item.get("Payroll_Begin_Date"));
                String endDateAPP = Utils.getDateForAPP(item.get("Payroll_End_Date"));
                if (startDateAPP != null && startDateAPP.equalsIgnoreCase(beginDate) && endDateAPP != null && endDateAPP.equalsIgnoreCase(endDate)) {
                    spnPayPeriod.setText(listPayPeriod.get(i));
                    break;
                }
            }
        }
        spnPayPeriod.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i counts within the dropdown's possibly filtered list, so the period is
                // found by the field text in the full label list instead; text that matches no
                // label does nothing.
                if (listPayPeriod.contains(spnPayPeriod.getText().toString())) {
                    int pos = listPayPeriod.indexOf(spnPayPeriod.getText().toString());
                    HashMap<String, String> item = listOfPayPeriod.get(pos);
                    String strPayDateBegin = item.get("Payroll_Begin_Date");
                    String strPayDateEnd = item.get("Payroll_End_Date");
                    // Dates are converted to API form before they go into the query string.
                    String beginDate = Utils.getDateForAPI(strPayDateBegin);
                    String endDate = Utils.getDateForAPI(strPayDateEnd);
                    getPayroll(beginDate, endDate);
                }
            }
        });
    }

    private void getPayroll(String beginDate, String endDate) {
        // Everything derived from the previous period is reset before the new request.
        listOfPayroll.clear();
        masterListOfEmployees.clear();
        pieMap.clear();
        // If setGroup has already registered its watcher, clearing the text runs that watcher now,
        // with the master list just emptied, so the displayed rows are cleared as well.
        spGroup.setText("");
        mChart.setVisibility(View.GONE);
        totalGross = 0;
        // String.valueOf prints a double with a decimal part, or in exponent form from ten million
        // up, e.g. 0.0 or 1.25E7.
        tvTotalGross.setText(getString(R.string.total_gross) + ": " + String.valueOf(totalGross));
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("url", Constant.URL + "payroll/payroll_summary_report?school_id=" + pref.getSchoolId() + "&begin_date=" + beginDate + "&end_date=" + endDate);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray arr = new JSONArray(response);
                    if (arr.length() > 0) {
                        for (int i = 0; i < arr.length(); i++) {
                            HashMap<String, String> item = new HashMap<String, String>();
                            JSONObject obj = arr.getJSONObject(i);
                            // Every key of a record is copied as text, so the row map keeps
                            // columns the screen never shows, such as the SSNIT column read later
                            // and the identifiers used for group matching.
                            Iterator<String> keys = obj.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                item.put(key, obj.getString(key));
                                // Each column is fed to the column sums as it is read; the
                                // exclusion list in setPieChart keeps names, dates, identifiers
                                // and summary columns out.
                                setPieChart(key, obj.getString(key));
                                // Only the gross column adds to the total; a value that is not a
                                // number throws, the catch stops parsing, and the records read so
                                // far stay in the lists without being drawn.
                                if (key.equalsIgnoreCase("Payroll_Total_Gross_Amount"))
                                    totalGross += Double.valueOf(convertNullToZerp(obj.getString(key)));
                            }
                            listOfPayroll.add(item);
                            masterListOfEmployees.add(item);
                        }
                    }
                    // With no records, the total stays at the zero shown above and the chart stays
                    // hidden.
                    if (listOfPayroll.size() > 0) {
                        tvTotalGross.setText(getString(R.string.total_gross) + ": " + String.valueOf(totalGross));
                        setPayroll();
                        drawBarChart();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String errMsg) {
                displayMessage(errMsg);
            }
        });
    }

    // Sums the amounts of every column not excluded below, keyed by column name
    private void setPieChart(String hdr, String strValue) {
        // The exclusion match ignores case, while the lookup below compares keys exactly, so two
        // keys that differ only in case are summed separately.
        if (!hdr.equalsIgnoreCase("Employee_Full_Name") && !hdr.equalsIgnoreCase("Social_Security_Number") && !hdr.equalsIgnoreCase("Tax_Number") &&
                !hdr.equalsIgnoreCase("Payroll_Begin_Date") && !hdr.equalsIgnoreCase("Payroll_End_Date") && !hdr.equalsIgnoreCase("Payroll_Total_Gross_Amount") &&
                !hdr.equalsIgnoreCase("Payroll_Total_Net_Amount") && !hdr.equalsIgnoreCase("Total_Tax_Payable") && !hdr.equalsIgnoreCase("Taxable_Gross_Salary") &&
                !hdr.equalsIgnoreCase("Payslip_Url") && !hdr.equalsIgnoreCase("Basic_Salary") && !hdr.equalsIgnoreCase("General_Ledger_Identifier") &&
                !hdr.equalsIgnoreCase("Trasaction_Type") && !hdr.equalsIgnoreCase("Payroll_Status") && !hdr.equalsIgnoreCase("Teacher_Identifier") &&
                !hdr.equalsIgnoreCase("Staff_Identifier") && !hdr.equalsIgnoreCase("Employee_Type") && !hdr.equalsIgnoreCase("School_Generated_Identifier") &&
                !hdr.equalsIgnoreCase("Taxable_Allowance") && !hdr.equalsIgnoreCase("Tax_Relief") && !hdr.equalsIgnoreCase("Non_Tax_Allowance") &&
                !hdr.equalsIgnoreCase("Net_Income") && !hdr.equalsIgnoreCase("Total_Deductions_noIncomeTax")) {
            if (pieMap.size() > 0) {

                boolean isHere = false;
                // Replacing the value of an existing key is not a structural change to a HashMap,
                // so the put inside this walk does not break the iterator.
                Iterator myVeryOwnIterator = pieMap.keySet().iterator();
                while (myVeryOwnIterator.hasNext()) {
                    if (myVeryOwnIterator.next().equals(hdr)) {
                        isHere = true;
                        // For example, a column seen as "100" and then "250.5" becomes 100.0 +
                        // 250.5, stored as "350.5".
                        Double totalGross = Double.valueOf(convertNullToZerp(pieMap.get(hdr)));
                        totalGross += Double.valueOf(convertNullToZerp(strValue));
                        pieMap.put(hdr, String.valueOf(totalGross));
                    }
                }
                if (!isHere) {
                    // A first value is stored as received, without conversion, so a column seen
                    // once keeps the server's text.
                    pieMap.put(hdr, strValue);
                }
            } else
                pieMap.put(hdr, strValue);
        }
    }

    private void setPayroll() {
        // Rebuilds every row view and the export array from listOfPayroll; an empty list leaves
        // both the layout and the array empty.
        llayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        exportArray = null;
        exportArray = new JSONArray();
        for (int i = 0; i < listOfPayroll.size(); i++) {
            final View rowPayroll = inflater.inflate(R.layout.rowpayrollsummaryreport_nns, llayout, false);
            // The row's index in listOfPayroll is its tag, so the click handler can fetch the
            // record; it points at the right record only while that list is unchanged since the
            // rows were built.
            rowPayroll.setTag(i);
            HashMap<String, String> item = listOfPayroll.get(i);
            TextView tvEmpId = (TextView) rowPayroll.findViewById(R.id.tvempid);
            TextView tvName = (TextView) rowPayroll.findViewById(R.id.tvname);
            TextView tvEmployeeType = (TextView) rowPayroll.findViewById(R.id.tvemployeetype);
            TextView tvBaseSalary = (TextView) rowPayroll.findViewById(R.id.tvbasesalary);
            TextView tvTaxableAllowance = (TextView) rowPayroll.findViewById(R.id.tvtaxableallowance);
            TextView tvGrossSalary = (TextView) rowPayroll.findViewById(R.id.tvgrosssalary);
            TextView tvTaxRelief = (TextView) rowPayroll.findViewById(R.id.tvtaxrelief);
            TextView tvTier1 = (TextView) rowPayroll.findViewById(R.id.tvtier1);
            TextView tvTaxableIncome = (TextView) rowPayroll.findViewById(R.id.tvtaxableincome);
            TextView tvIncomeTax = (TextView) rowPayroll.findViewById(R.id.tvincometax);
            TextView tvNetSalary = (TextView) rowPayroll.findViewById(R.id.tvnetsalary);
            TextView tvNonTaxAllowance = (TextView) rowPayroll.findViewById(R.id.tvnontaxallowance);
            TextView tvDeductions = (TextView) rowPayroll.findViewById(R.id.tvdeductions);
            TextView tvNetIncome = (TextView) rowPayroll.findViewById(R.id.tvnetincome);

            tvEmpId.setText(item.get("School_Generated_Identifier"));
            tvName.setText(item.get("Employee_Full_Name"));
            tvEmployeeType.setText(getTextDesk(item.get("Employee_Type")));
            tvBaseSalary.setText(getTextDesk(item.get("Basic_Salary")));
            tvTaxableAllowance.setText(getTextDesk(item.get("Taxable_Allowance")));
            tvGrossSalary.setText(getTextDesk(item.get("Payroll_Total_Gross_Amount")));
            // Shows "-" unless a column for the 5.5 SSNIT rate is found below.
            tvTier1.setText("-");
            tvTaxRelief.setText(getTextDesk(item.get("Tax_Relief")));
            tvTaxableIncome.setText(getTextDesk(item.get("Taxable_Gross_Salary")));
            tvIncomeTax.setText(getTextDesk(item.get("Total_Tax_Payable")));

            // Net salary is taxable gross minus tax payable, formatted with US grouping, e.g.
            // 2500.5 - 300.25 = 2200.25 shown as "2,200.25"; the format keeps at most three
            // decimals.
            Double netSalary = Double.valueOf(convertNullToZerp(item.get("Taxable_Gross_Salary")));
            netSalary = netSalary - Double.valueOf(convertNullToZerp(item.get("Total_Tax_Payable")));
            String num = NumberFormat.getNumberInstance(Locale.US).format(netSalary);

            tvNetSalary.setText(getTextDesk(num));
            tvNetIncome.setText(getTextDesk(item.get("Net_Income")));
            tvNonTaxAllowance.setText(getTextDesk(item.get("Non_Tax_Allowance")));
            tvDeductions.setText(getTextDesk(item.get("Total_Deductions_noIncomeTax")));

            // Any key containing both "ssnit" and "5.5", ignoring case, fills the tier one cell;
            // with several such keys, the last one visited in HashMap order wins.
            for (String hdr : item.keySet()) {
                if (hdr.toLowerCase().contains("ssnit") && hdr.toLowerCase().contains("5.5")) {
                    tvTier1.setText(item.get(hdr));
                }
            }

            rowPayroll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int i = (int) rowPayroll.getTag();
                    HashMap<String, String> item = listOfPayroll.get(i);
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    // Any dialog already shown under the "dialog" tag is removed in the same
                    // transaction, so only one detail dialog is open, and the transaction goes on
                    // the back stack.
                    Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null)
                        ft.remove(prev);
                    ft.addToBackStack(null);

                    DialogFragment dialog = new PayrollSummaryReportDialog();
                    // The record is handed over through a static field of the dialog class, set
                    // before show().
                    PayrollSummaryReportDialog.map = item;
                    dialog.setTargetFragment(PayrollSummaryReport_NNS.this, 0);
                    dialog.show(ft, "dialog");
                }
            });
            llayout.addView(rowPayroll);
            // The export object mirrors the row's cells, reusing the tier one text and the
            // formatted net salary so the sheet matches the screen; a JSON failure skips only that
            // row's export entry.
            try {
                JSONObject obj = new JSONObject();
                obj.put("ID", getTextDesk(item.get("School_Generated_Identifier")));
                obj.put("Employee Name", getTextDesk(item.get("Employee_Full_Name")));
                obj.put("Employee Type", getTextDesk(item.get("Employee_Type")));
                obj.put("Basic Salary", getTextDesk(item.get("Basic_Salary")));
                obj.put("Taxable Allowance", getTextDesk(item.get("Taxable_Allowance")));
                obj.put("Gross Salary", getTextDesk(item.get("Payroll_Total_Gross_Amount")));
                obj.put("Employee SSNIT", tvTier1.getText().toString());
                obj.put("Tax Relief", getTextDesk(item.get("Tax_Relief")));
                obj.put("Taxable Income", getTextDesk(item.get("Taxable_Gross_Salary")));
                obj.put("Income Tax", getTextDesk(item.get("Total_Tax_Payable")));
                obj.put("Net Salary", getTextDesk(num));
                obj.put("Net Income", getTextDesk(item.get("Net_Income")));
                obj.put("Non Tax Allowance", getTextDesk(item.get("Non_Tax_Allowance")));
                obj.put("Total Deductions", getTextDesk(item.get("Total_Deductions_noIncomeTax")));
                exportArray.put(obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one slice per pieMap key, labelled with the key and its summed text; slice labels and
     * values are hidden, so the legend carries the figures.
     */
    private void drawPieChart() {
        pieChart.setVisibility(View.VISIBLE);
        List<PieEntry> entries = new ArrayList<>();
        String s;
        Iterator myVeryOwnIterator = pieMap.keySet().iterator();
        while (myVeryOwnIterator.hasNext()) {
            s = (String) myVeryOwnIterator.next();
            entries.add(new PieEntry(Float.valueOf(convertNullToZerp(pieMap.get(s))), s + ": " + pieMap.get(s)));
        }
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setColors(ColorTemplate.COLORFUL_COLORS);
        dataSet.getSelectionShift();
        dataSet.setDrawValues(false);

        PieData data = new PieData(dataSet);
        pieChart.animateXY(1000, 1000);
        pieChart.setDrawEntryLabels(false);
        pieChart.setEntryLabelColor(Color.WHITE);
        pieChart.getDescription().setEnabled(false);
        pieChart.setDrawHoleEnabled(false);
        pieChart.invalidate();
        pieChart.getLegend().setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
        pieChart.getLegend().setTextSize(13);
        pieChart.getLegend().setMaxSizePercent(0.4f);
        pieChart.getLegend().setWordWrapEnabled(true);
        pieChart.invalidate();
        pieChart.setData(data);
    }

    private void drawBarChart() {
        // Draws one bar per pieMap entry.
        mChart.setVisibility(View.VISIBLE);
        mChart.clear();
        mChart.setPinchZoom(true);

        mChart.setDrawGridBackground(false);

        Description description = mChart.getDescription();
        description.setEnabled(false);

        Legend legend = mChart.getLegend();
        legend.setEnabled(false);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);

        xAxis.setDrawLabels(true);
        xAxis.setGranularity(1);
        // One label per column, rotated to 80 degrees so long column names fit under narrow bars;
        // a granularity of 1 stops labels at fractional positions.
        xAxis.setLabelCount(pieMap.size());
        xAxis.setLabelRotationAngle(80);

        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The label for x position n is the n-th key in the key set, the same order the
                // bars are built in below, so labels line up with bars while pieMap is unchanged
                // between building and drawing; positions past the last key get an empty label.
                Set<String> dataSet = pieMap.keySet();
                List<String> xAxisValues = new ArrayList<String>(dataSet);
                int index = (int) value;
                if (index < xAxisValues.size())
                    return xAxisValues.get(index);
                return "";
            }
        });

        MyAxisValueFormatter valueFormatter = new MyAxisValueFormatter();

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setValueFormatter(valueFormatter);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        // Both axes start at zero and keep 15 percent headroom above the tallest bar.
        leftAxis.setSpaceTop(15f);
        leftAxis.setAxisMinimum(0f);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setValueFormatter(valueFormatter);
        rightAxis.setSpaceTop(15f);
        rightAxis.setAxisMinimum(0f);

        if (mChart.getData() != null && mChart.getData().getDataSetCount() > 0) {
            BarDataSet barSet;

            ArrayList<BarEntry> barEntry = new ArrayList<BarEntry>();
            int index = 0;
            Set<String> keys = pieMap.keySet();
            for (String key: keys) {
                barEntry.add(new BarEntry(index, Float.valueOf(convertNullToZerp(pieMap.get(key))).floatValue()));
                index++;
            }

            barSet = (BarDataSet) mChart.getData().getDataSetByIndex(1);
            barSet.setValues(barEntry);

            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();
        } else {

            // Bar colours come from a string array of colour codes; Color.parseColor throws for a
            // code it cannot read, and with fewer colours than bars the data set reuses them in
            // turn.
            String[] color = getResources().getStringArray(R.array.colors);

            int colorCount = color.length;

            int[] colors = new int[colorCount];
            if(color.length > 0) {
                for (int i = 0; i < color.length; i++) {
                    colors[i] = Color.parseColor(color[i]);
                }
            }

            ArrayList<BarEntry> barEntry = new ArrayList<BarEntry>();

            Set<String> key = pieMap.keySet();
            int index = 0;
            // Bars sit at x = 0, 1, 2 and so on in key order, e.g. three columns give bars at 0, 1
            // and 2, labelled by the formatter above.
            for (String s: key) {
                barEntry.add(new BarEntry(index, Float.valueOf(convertNullToZerp(pieMap.get(s))).floatValue()));
                index++;
            }

            BarDataSet barSet = new BarDataSet(barEntry, "");

            barSet.setColors(colors);

            BarData data = new BarData(barSet);
            data.setValueTextSize(10f);
            // A width of 0.9 on unit spacing leaves a 0.1 gap between bars, and setFitBars pads
            // the x range so the first and last bars are not cut in half.
            data.setBarWidth(0.9f);
            mChart.setData(data);
            mChart.setFitBars(true);


            mChart.invalidate();
        }
    }

    private void exportSummary(String email) {
        // Posts a report named after the selected period label, carrying the school's identity and
        // the export array from the last setPayroll, so a group filter also narrows the export.
        try {
            JSONObject obj = new JSONObject();
            obj.put("School_Identifier", pref.getSchoolId());
            obj.put("School_Name", pref.getSchoolName());
            obj.put("School_Email", pref.getSchoolEmail());
            // A blank address, including one of only spaces, falls back to the school's email.
            if (getText(email).trim().length() > 0)
                obj.put("Recepient_Email", email);
            else
                obj.put("Recepient_Email", pref.getSchoolEmail());
            obj.put("Report_Name", "Payroll Summary Report for: " + spnPayPeriod.getText());
            obj.put("Items", exportArray);
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("url", Constant.URL + "utility/export_data");
            map.put("body", obj.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        // A reply with a "message" field shows it as a toast, any other JSON reply
                        // goes to displayMessage, and a reply that is not JSON is only logged.
                        if (obj.has("message")) {
                            Utils.showToast(getActivity(), obj.getString("message"));
                        } else
                            displayMessage(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String errMsg) {
                    Utils.showToast(getActivity(), errMsg);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getGroup() {
        // Reads groups from the cached JSON in preferences, not the server, so this runs
        // synchronously during onCreateView; only groups whose type equals the second or third
        // entry of the group type array, ignoring case, are offered.
        try {
            listOfGroup.clear();
            JSONArray arr = new JSONArray(pref.getGroupCache());
            if (arr.length() > 0) {
                for (int i = 0; i < arr.length(); i++) {
                    HashMap<String, String> item = new HashMap<String, String>();
                    JSONObject obj = arr.getJSONObject(i);
                    // A missing field in any group makes getString throw; the catch logs it and no
                    // group adapter is set.
                    item.put("School_Group_Identifier", obj.getString("School_Group_Identifier"));
                    item.put("Group_Name", obj.getString("Group_Name"));
                    item.put("Group_Type", obj.getString("Group_Type"));
                    item.put("Group_Description", obj.getString("Group_Description"));
                    if (item.get("Group_Type").equalsIgnoreCase(strGroupType[2]))
                        listOfGroup.add(item);
                    else if (item.get("Group_Type").equalsIgnoreCase(strGroupType[1]))
                        listOfGroup.add(item);
                }
                if (listOfGroup.size() > 0)
                    setGroup();
            } else
                Utils.showToast(getActivity(), getString(R.string.fail_group));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setGroup() {
        listGroup.clear();
        for (HashMap<String, String> item : listOfGroup) {
            listGroup.add(item.get("Group_Name"));
        }
        spGroup.setAdapter(spinnerAdap2(listGroup));

        // If the field already holds an exact group name when the adapter is set, that group is
        // requested at once, without the pay period check the click listener makes.
        if (listGroup.contains(spGroup.getText().toString())) {
            int pos = listGroup.indexOf(spGroup.getText().toString());
            HashMap<String, String> item = listOfGroup.get(pos);
            String groupId = item.get("School_Group_Identifier");
            getGroupEmployee(groupId);
        }

        spGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A group is applied only when both fields hold exact labels, so picking a group
                // before a period does nothing.
                if (listGroup.contains(spGroup.getText().toString()) && listPayPeriod.contains(spnPayPeriod.getText().toString())) {
                    int pos = listGroup.indexOf(spGroup.getText().toString());
                    HashMap<String, String> item = listOfGroup.get(pos);
                    String groupId = item.get("School_Group_Identifier");
                    getGroupEmployee(groupId);
                }
            }
        });

        spGroup.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Emptying the field, by hand or through getPayroll, restores the full period. A
                // new list copied from the master list replaces the displayed one, and the totals
                // and column sums are recomputed from scratch. The chart is redrawn only when
                // there are records, but the rows are rebuilt in either case.
                if (editable.toString().trim().length() == 0) {
                    listOfPayroll = new ArrayList<HashMap<String, String>>(masterListOfEmployees);
                    totalGross = 0;
                    pieMap.clear();
                    mChart.setVisibility(View.GONE);
                    tvTotalGross.setText(getString(R.string.total_gross) + ": " + String.valueOf(totalGross));
                    if (listOfPayroll.size() > 0) {
                        for (HashMap<String, String> item : listOfPayroll) {
                            for (String hdr : item.keySet()) {
                                setPieChart(hdr, item.get(hdr));
                                if (hdr.equalsIgnoreCase("Payroll_Total_Gross_Amount")) {
                                    totalGross += Double.valueOf(convertNullToZerp(item.get(hdr)));
                                }
                            }
                        }
                        tvTotalGross.setText(getString(R.string.total_gross) + ": " + String.valueOf(totalGross));
                        drawBarChart();
                    }
                    setPayroll();
                }
            }
        });
    }

    private void getGroupEmployee(String groupId) {
        // Totals and column sums are reset before the request because setGroupEmployee adds to
        // them.
        totalGross = 0;
        pieMap.clear();
        mChart.setVisibility(View.GONE);
        tvTotalGross.setText(getString(R.string.total_gross) + ": " + String.valueOf(totalGross));
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("url", Constant.URL + "school/groups?group_id=" + groupId);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                    // The reply holds either a Staff or a Teachers array; Staff is checked first,
                    // so a reply with both uses only staff, and only the identifier is used for
                    // matching.
                    if (obj.has("Staff")) {
                        JSONArray arr = obj.getJSONArray("Staff");
                        if (arr.length() > 0) {
                            for (int i = 0; i < arr.length(); i++) {
                                HashMap<String, String> item = new HashMap<String, String>();
                                JSONObject data = arr.getJSONObject(i);
                                item.put("Staff_Identifier", data.getString("Staff_Identifier"));
                                item.put("Frist_Name", data.getString("Frist_Name"));
                                item.put("Middle_Name", data.getString("Middle_Name"));
                                item.put("Last_Name", data.getString("Last_Name"));
                                item.put("isChecked", "false");
                                list.add(item);
                            }
                        } else
                            Utils.showToast(getActivity(), getString(R.string.empty_group_error));
                    } else if (obj.has("Teachers")) {
                        JSONArray arr = obj.getJSONArray("Teachers");
                        if (arr.length() > 0) {
                            for (int i = 0; i < arr.length(); i++) {
                                HashMap<String, String> item = new HashMap<String, String>();
                                JSONObject data = arr.getJSONObject(i);
                                item.put("Teacher_Identifier", data.getString("Teacher_Identifier"));
                                item.put("Frist_Name", data.getString("Frist_Name"));
                                item.put("Middle_Name", data.getString("Middle_Name"));
                                item.put("Last_Name", data.getString("Last_Name"));
                                item.put("isChecked", "false");
                                list.add(item);
                            }
                        } else
                            Utils.showToast(getActivity(), getString(R.string.empty_group_error));
                    }
                    // With members found, matching records replace the displayed list. With none,
                    // including a reply with neither array, the list becomes empty, the rows are
                    // cleared and an alert is shown.
                    if (list.size() > 0) {
                        setGroupEmployee(list);
                    } else {
                        listOfPayroll = new ArrayList<HashMap<String, String>>(list);
                        setPayroll();
                        displayErrorAlert("There are no payroll records for this group for the selected pay period");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A parsing failure shows the raw reply in an alert.
                    displayErrorAlert(response);
                }
            }

            @Override
            public void onFailed(String errMsg) {
                displayErrorAlert(errMsg);
            }
        });
    }

    private void setGroupEmployee(ArrayList<HashMap<String, String>> list) {
        // Each group member's staff or teacher identifier is compared, ignoring case, with the
        // same column in every master record, and each match adds one row in group member order; a
        // record without that column never matches.
        listOfPayroll.clear();
        for (HashMap<String, String> item : list) {
            for (HashMap<String, String> map : masterListOfEmployees) {
                if (item.containsKey("Staff_Identifier")) {
                    if (item.get("Staff_Identifier").equalsIgnoreCase(map.get("Staff_Identifier"))) {
                        listOfPayroll.add(map);
                    }
                } else {
                    if (item.get("Teacher_Identifier").equalsIgnoreCase(map.get("Teacher_Identifier"))) {
                        listOfPayroll.add(map);
                    }
                }
            }
        }
        // The sums start from the zero set in getGroupEmployee, e.g. two matched records with
        // gross 1200 and 800 show a total of 2000.0.
        if (listOfPayroll.size() > 0) {
            for (HashMap<String, String> map : listOfPayroll) {
                for (String hdr1 : map.keySet()) {
                    setPieChart(hdr1, map.get(hdr1));
                    if (hdr1.equalsIgnoreCase("Payroll_Total_Gross_Amount"))
                        totalGross += Double.valueOf(convertNullToZerp(map.get(hdr1)));
                }

            }
            tvTotalGross.setText(getString(R.string.total_gross) + ": " + String.valueOf(totalGross));
            setPayroll();
            drawBarChart();
        } else {
            // With no matches, the alert is shown, the rows are cleared, and the chart stays
            // hidden as getGroupEmployee left it.
            displayErrorAlert("There are no payroll records for this group for the selected pay period");
            setPayroll();
        }
    }
}
