/*
 * Shows a school's employee directory as a searchable list, with teacher and staff totals and
 * either a pie chart of those totals or a line chart of monthly employee counts. Employee rows
 * come from the JSON cached in UserPreference: callWebService parses them into listOfEmployees and
 * the two counters, setData renders the rows, and the pie is drawn from the counters. Monthly
 * history is read from the cache, or fetched with a GET request and cached when the cache is
 * blank, and setEmployeeGraph parses it into listOfEmpPopHistory, which drawLineChart reads when
 * the line icon is tapped. Search edits and the radio buttons re-render from these shared lists
 * and counters. Tapping a row or a phone number hands that row's map to an edit screen or a call
 * dialog.
 */
package com.telvavan.infoviewsims.fragment.teacher;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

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
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.EmailCall;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.SegmentedGroup;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State lives in fields shared by all listeners (the views bound in initUI, the two counters and
 * the two lists), so the loads in onActivityCreated must fill them before the charts or search
 * read them.
 */
public class SearchEmployee extends BaseFragment {

    /**
     * Holds one inflated row per shown employee; setData empties it before each rebuild, so rows
     * never pile up across searches.
     */
    private LinearLayout layout;
    private RadioButton rbCount, rbPercentage;
    private PieChart pieChart;
    private LineChart lineChart;
    private EditText edtSearch;
    private SegmentedGroup sGroup;
    private UserPreference pref;
    private TextView tvTotalEmp, tvTeacher, tvStaff;
    /**
     * Counted only for rows that pass the name filters in callWebService, so their sum can be
     * smaller than the number of listed rows; every chart handler checks that the sum is above
     * zero before drawing.
     */
    private int staffCount = 0, teacherCount = 0;
    private ImageView imgChart;
    /**
     * Every listed teacher and staff row, teachers added first; setData sorts this list in place
     * by first name whenever it is shown unfiltered. Staff maps carry an "isstaff" key that
     * decides their label and edit screen.
     */
    private ArrayList<HashMap<String, String>> listOfEmployees = new ArrayList<HashMap<String, String>>();
    /**
     * Monthly rows holding Month_Year and Monthly_Total_Employees as strings, ordered by
     * setEmployeeGraph and read by drawLineChart.
     */
    private ArrayList<HashMap<String, String>> listOfEmpPopHistory = new ArrayList<HashMap<String, String>>();
    /**
     * Two decimals with grouping, e.g. 1 staff and 2 teachers give shares of 33.333... and
     * 66.666..., shown as 33.33 and 66.67.
     */
    private DecimalFormat format = new DecimalFormat("###,###,##0.00");

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // pref is created here, so it exists before both loads below read it; the views those
        // loads update were already bound by initUI during onCreateView.
        pref = new UserPreference(getActivity());
        // The employee list and counters are loaded first; the history load may finish later if it
        // has to go to the network.
        callWebService();
        getEmployeeGraph();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.searchemployee, container, false);
        setTitle(getString(R.string.search_employee));
        initUI(view);
        return view;
    }

    /**
     * Binds the views and attaches listeners; every listener reads the shared counters and lists
     * at click time, so it reflects the latest load.
     */
    private void initUI(View view) {
        rbCount = (RadioButton) view.findViewById(R.id.rbcount);
        rbPercentage = (RadioButton) view.findViewById(R.id.rbpercentage);
        pieChart = (PieChart) view.findViewById(R.id.piechart);
        lineChart = (LineChart) view.findViewById(R.id.linechart);
        layout = (LinearLayout) view.findViewById(R.id.llayout);
        sGroup = (SegmentedGroup) view.findViewById(R.id.segmented1);
        edtSearch = (EditText) view.findViewById(R.id.edtsearch);
        tvStaff = (TextView) view.findViewById(R.id.tvstaff);
        tvTeacher = (TextView) view.findViewById(R.id.tvteacher);
        tvTotalEmp = (TextView) view.findViewById(R.id.tvtotal);
        imgChart = (ImageView) view.findViewById(R.id.imgline);

        // Stays hidden until setEmployeeGraph runs, so the line chart icon cannot be tapped before
        // a history load has been attempted.
        imgChart.setVisibility(View.INVISIBLE);

        rbPercentage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a zero total the percentage divisions would be 0/0, so the chart is cleared
                // instead of drawn.
                if (staffCount + teacherCount > 0) {
                    drawPercentPieChart();
                } else {
                    pieChart.clear();
                }
            }
        });

        rbCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same zero-total guard as the percentage button, drawing raw counts instead.
                if (staffCount + teacherCount > 0) {
                    drawAmountPieChart();
                } else {
                    pieChart.clear();
                }
            }
        });

        view.findViewById(R.id.imgpie).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches back from the line view: the mode buttons reappear and the pie is
                // redrawn in whichever mode, count or percentage, is checked.
                sGroup.setVisibility(View.VISIBLE);
                lineChart.setVisibility(View.GONE);
                if (staffCount + teacherCount > 0) {
                    if (rbCount.isChecked()) {
                        drawAmountPieChart();
                    } else {
                        drawPercentPieChart();
                    }
                } else {
                    pieChart.clear();
                }
            }
        });

        view.findViewById(R.id.imgline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the pie and its mode buttons; drawLineChart makes the line chart visible
                // itself.
                sGroup.setVisibility(View.GONE);
                pieChart.setVisibility(View.GONE);
                if (listOfEmpPopHistory.size() > 0) {
                    drawLineChart();
                } else {
                    // With no history rows, only the chart's data is cleared.
                    lineChart.clear();
                }
            }
        });

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Whitespace-only text restores the full list, but non-blank text is matched
                // untrimmed, so " ann" does not match "Ann Smith", whose name has no space before
                // "ann".
                if (editable.toString().trim().length() > 0) {
                    search(editable.toString());
                } else {
                    setData(listOfEmployees);
                }
            }
        });

        view.findViewById(R.id.imgsearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Filtering already happens on each text change, so this button only dismisses the
                // keyboard.
                Utils.hideSoftKeyboard(getActivity(), view);
            }
        });
    }

    /**
     * Rebuilds the list and counters from the cached employee JSON, which is expected to hold
     * "Teachers" and "Staff" arrays.
     */
    private void callWebService() {
        try {
            // Counters, rows and the shared list are reset first, so calling this again does not
            // add to earlier results.
            staffCount = 0;
            teacherCount = 0;
            layout.removeAllViews();
            listOfEmployees.clear();

            try {
                // An empty or malformed cache throws here; the catch below swallows it and the
                // finally block still shows zero totals, an empty list and a cleared pie.
                JSONObject jobj = new JSONObject(pref.getEmployeeCache());
                // getJSONArray throws if "Teachers" is absent, which also skips the staff parse
                // below.
                JSONArray jsonArray = jobj.getJSONArray("Teachers");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // JSONObject.optString reads an absent key as an empty string, so an
                        // incomplete teacher or staff row does not end the parse.
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("fname", jsonObject.optString("Frist_Name"));
                        map.put("lname", jsonObject.optString("Last_Name"));
                        map.put("mname", jsonObject.optString("Middle_Name"));
                        map.put("Teacher_Identifier", jsonObject.optString("Teacher_Identifier"));
                        map.put("Mobile_Phone_Number_1", jsonObject.optString("Mobile_Phone_Number_1"));
                        map.put("Email_Address_1", jsonObject.optString("Email_Address_1"));
                        map.put("Status", jsonObject.optString("Status"));
                        // Emp_Name holds only the first and last name, so search never matches a
                        // middle name.
                        map.put("Emp_Name", map.get("fname") + " " + map.get("lname"));
                        // Rows whose first or last name is blank after trimming are neither listed
                        // nor counted.
                        if (!TextUtils.isEmpty(jsonObject.optString("Frist_Name").trim()) && !TextUtils.isEmpty(jsonObject.optString("Last_Name").trim())) {
                            String name = jsonObject.optString("Frist_Name") + " " + jsonObject.optString("Middle_Name") + " " + jsonObject.optString("Last_Name");
                            // Placeholder and system accounts are listed but not counted
                            if (!(name.toLowerCase().trim().contains("test") || name.toLowerCase().trim().contains("unknown") || name.toLowerCase().trim().contains("sims"))) {
                                // The check runs on the full name, including the middle name, as a
                                // substring match: "Front Desk Staff" is listed but not counted.
                                if (!(name.toLowerCase().trim().contains("security") || name.toLowerCase().trim().contains("attendance") || name.toLowerCase().trim().contains("teacher") || name.toLowerCase().trim().contains("staff"))) {
                                    teacherCount++;
                                }
                            }
                            listOfEmployees.add(map);
                        }
                    }
                }

                JSONArray jsonArray1 = jobj.getJSONArray("Staff");
                if (jsonArray1 != null && jsonArray1.length() > 0) {
                    for (int i = 0; i < jsonArray1.length(); i++) {
                        JSONObject jsonObject = jsonArray1.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        // Only staff maps get this key; setData and the row click test whether it
                        // is present, not its value.
                        map.put("isstaff", "true");
                        map.put("fname", jsonObject.optString("Frist_Name"));
                        map.put("lname", jsonObject.optString("Last_Name"));
                        map.put("mname", jsonObject.optString("Middle_Name"));
                        map.put("Staff_Identifier", jsonObject.optString("Staff_Identifier"));
                        // Staff maps also keep Teacher_Identifier, but a staff row's type label
                        // depends only on Staff_Identifier.
                        map.put("Teacher_Identifier", jsonObject.optString("Teacher_Identifier"));
                        map.put("Status", jsonObject.optString("Status"));
                        map.put("Mobile_Phone_Number_1", jsonObject.optString("Mobile_Phone_Number_1"));
                        map.put("Email_Address_1", jsonObject.optString("Email_Address_1"));
                        map.put("Emp_Name", map.get("fname") + " " + map.get("lname"));
                        if (!TextUtils.isEmpty(jsonObject.optString("Frist_Name").trim()) && !TextUtils.isEmpty(jsonObject.optString("Last_Name").trim())) {
                            String name = jsonObject.optString("Frist_Name") + " " + jsonObject.optString("Middle_Name") + " " + jsonObject.optString("Last_Name");
                            if (!(name.toLowerCase().trim().contains("test") || name.toLowerCase().trim().contains("unknown") || name.toLowerCase().trim().contains("sims"))) {
                                // Same filters as for teachers, e.g. with 10 valid staff rows of
                                // which one is named "Attendance Desk", 10 are listed and
                                // staffCount becomes 9.
                                if (!(name.toLowerCase().trim().contains("security") || name.toLowerCase().trim().contains("attendance") || name.toLowerCase().trim().contains("staff") || name.toLowerCase().trim().contains("teacher"))) {
                                    staffCount++;
                                }
                            }
                            listOfEmployees.add(map);
                        }
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Runs even after a parse failure, showing counts for the rows read before it;
                // rows parsed up to that point stay in the list.
                tvTotalEmp.setText("Total Employees: " + (staffCount + teacherCount));
                tvTeacher.setText("Total Teachers: " + teacherCount);
                tvStaff.setText("Total Staff: " + staffCount);
                setData(listOfEmployees);
                if (staffCount + teacherCount > 0) {
                    // The percentage view is drawn after each load regardless of which radio
                    // button is checked.
                    drawPercentPieChart();
                } else {
                    pieChart.clear();
                }
            }
        } catch (final Throwable throwable) {
            throw throwable;
        }
    }

    /**
     * Fills listOfEmpPopHistory from the cached history when it is non-blank; otherwise it fetches
     * the history, caches it and then parses it.
     */
    private void getEmployeeGraph() {
        // Cleared here because setEmployeeGraph only appends.
        listOfEmpPopHistory.clear();
        if (pref.getEmployeePopHistory().trim().length() > 0) {
            setEmployeeGraph();
        } else {
            HashMap<String, String> map = new HashMap<String, String>();
            // The request URL is built from Constant.URL and the stored school id, e.g. school id
            // 12 gives "school_pop_history?school_id=12" after the base URL.
            map.put("url", Constant.URL + "school_pop_history?school_id=" + pref.getSchoolId());
            new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    // A response that arrives after the fragment is detached is dropped before
                    // anything reads resources or views; in that case it is not cached either.
                    if (isAdded()) {
                        pref.setEmployeePopHistory(result);
                        // The same response is stored as both employee and student history, so the
                        // next call here finds it in the cache and skips the request.
                        pref.setStudentPopHistory(result);
                        setEmployeeGraph();
                    }
                }

                @Override
                public void onFailed(String error) {

                }
            });
        }
    }

    /**
     * Parses the cached history into listOfEmpPopHistory and shows the line chart icon; it does
     * not draw, because drawLineChart runs only from that icon's click.
     */
    private void setEmployeeGraph() {
        // Set before parsing, so the icon appears even if the JSON below fails to parse.
        imgChart.setVisibility(View.VISIBLE);
        try {
            JSONObject jobj = new JSONObject(pref.getEmployeePopHistory());
            // An empty object "{}" leaves the list empty; a missing Employee_Population array, or
            // a row without either key, throws and is caught, keeping the rows added before it.
            if (jobj.length() > 0) {
                JSONArray jsonArray = jobj.getJSONArray("Employee_Population");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("Monthly_Total_Employees", jsonObject.getString("Monthly_Total_Employees"));
                    map.put("Month_Year", jsonObject.getString("Month_Year"));
                    listOfEmpPopHistory.add(map);
                }

                if (listOfEmpPopHistory.size() > 0) {
                    // Order is decided by Utils.sortMonthYear on the Month_Year strings;
                    // drawLineChart assigns x positions in this order.
                    Collections.sort(listOfEmpPopHistory, new Comparator<HashMap<String, String>>() {
                        @Override
                        public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                            return Utils.sortMonthYear(o1.get("Month_Year"), o2.get("Month_Year"), true);
                        }
                    });
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Case-insensitive substring filter on Emp_Name, e.g. "mit" matches "Ann Smith"; matches keep
     * listOfEmployees' current order and are sorted again by setData.
     */
    private void search(String s) {
        ArrayList<HashMap<String, String>> tList = new ArrayList<HashMap<String, String>>();
        for (HashMap<String, String> map : listOfEmployees) {
            if (map.get("Emp_Name").toLowerCase().contains(s.toLowerCase())) {
                tList.add(map);
            }
        }
        setData(tList);
    }

    /**
     * Renders the given list into layout, one row per map, and wires each row to its edit screen
     * and its phone dialog; null or empty input leaves layout empty.
     */
    private void setData(final ArrayList<HashMap<String, String>> list) {
        layout.removeAllViews();
        if (list != null && list.size() != 0) {
            // Sorts the given list in place, so passing listOfEmployees reorders the shared list
            // too. String.compareTo is case-sensitive, so "Zoe" sorts before "adam".
            Collections.sort(list, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                    return o1.get("fname").compareTo(o2.get("fname"));
                }
            });

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (int i = 0; i < list.size(); i++) {
                final HashMap<String, String> hashMap = list.get(i);
                View view = inflater.inflate(R.layout.rowteachermanage, layout, false);

                TextView tvName = (TextView) view.findViewById(R.id.tvname);
                TextView tvType = (TextView) view.findViewById(R.id.tvtype);
                TextView tvPhone = (TextView) view.findViewById(R.id.tvmobilephone);
                TextView tvEmail = (TextView) view.findViewById(R.id.tvemail);

                tvName.setText(hashMap.get("fname") + " " + hashMap.get("lname"));
                tvEmail.setText(getTextDesk(hashMap.get("Email_Address_1")));
                tvPhone.setText(getTextDesk(hashMap.get("Mobile_Phone_Number_1")));

                tvPhone.setTextColor(getResources().getColor(R.color.head_bottom_blue_color));
                // The phone number is styled as a link because it has its own click handler below.
                tvPhone.setPaintFlags(tvPhone.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                // Defaults to "-" when the identifier for the row's type is blank.
                tvType.setText("-");
                if (hashMap.containsKey("isstaff")) {
                    if (getText(hashMap.get("Staff_Identifier")).trim().length() != 0) {
                        tvType.setText(getString(R.string.staff));
                    }
                } else {
                    if (getText(hashMap.get("Teacher_Identifier")).trim().length() != 0) {
                        tvType.setText(getString(R.string.teacher));
                    }
                }

                // The tag is the row's index in the sorted list, and both click handlers use it to
                // fetch the same map from list.
                view.setTag(i);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int pos = (int) view.getTag();
                        HashMap<String, String> map = list.get(pos);
                        // Staff maps open UpdateStaff and all other maps open UpdateTeacher, each
                        // given the tapped row's map.
                        if (map.containsKey("isstaff")) {
                            UpdateStaff fragment = new UpdateStaff();
                            fragment.map = map;
                            mCommitCallback.onFragmentCommit(fragment, true);
                        } else {
                            UpdateTeacher fragment = new UpdateTeacher();
                            fragment.map = map;
                            mCommitCallback.onFragmentCommit(fragment, true);
                        }
                    }
                });

                tvPhone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view1) {
                        // Without the export permission the tap does nothing.
                        if (pref.getPERMISSION_EXPORTDATA()) {
                            // Reads the tag of the enclosing row view, not of the tapped phone
                            // view, which has no tag.
                            int pos = (int) view.getTag();
                            HashMap<String, String> map = list.get(pos);
                            HashMap<String, String> hashMap = new HashMap<String, String>();
                            // EmailCall receives the call type and the phone number in a map
                            // stored under "Email_Call".
                            hashMap.put("Email_Call_Type", "Call");
                            hashMap.put("Phone", map.get("Mobile_Phone_Number_1"));
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("Email_Call", hashMap);

                            FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                            // Any fragment already shown under the "dialog" tag is removed in the
                            // same transaction, so at most one such dialog stays on screen.
                            Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
                            if (prev != null) {
                                ft.remove(prev);
                            }
                            // The transaction is added to the back stack, so Back undoes it.
                            ft.addToBackStack(null);
                            DialogFragment dialog = EmailCall.newInstance();
                            dialog.setArguments(bundle);
                            dialog.show(ft, "dialog");
                        }
                    }
                });

                layout.addView(view);
            }
        }
    }

    /**
     * Draws the staff and teacher shares as percentages; callers run it only when the total is
     * above zero, so b is never zero here.
     */
    private void drawPercentPieChart() {
        pieChart.setVisibility(View.VISIBLE);
        lineChart.setVisibility(View.GONE);
        pieChart.clear();
        List<PieEntry> entries = new ArrayList<PieEntry>();

        // Doubles avoid integer division: 3 staff and 1 teacher give f = 3/4*100 = 75 and per =
        // 25, labelled "75.00%" and "25.00%".
        double a = staffCount, b = staffCount + teacherCount;
        double f = (a / b) * 100, per = (teacherCount / b) * 100;
        // Staff is the first entry and takes the first color, teachers the second.
        entries.add(new PieEntry(Float.parseFloat(String.valueOf(f)), "Total Staff Percentage: " + format.format(f) + "%"));
        entries.add(new PieEntry(Float.parseFloat(String.valueOf(per)), "Total Teachers Percentage: " + format.format(per) + "%"));
        PieDataSet dataSet = new PieDataSet(entries, "");
        // These are color resource ids resolved against the activity, not color values.
        dataSet.setColors(new int[]{R.color.head_bottom_blue_color, R.color.pink}, getActivity());
        dataSet.getSelectionShift();
        dataSet.setDrawValues(true);
        dataSet.setValueTextColor(Color.WHITE);
        dataSet.setValueTextSize(18f);
        PieData pieData = new PieData(dataSet);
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
        pieChart.setData(pieData);
    }

    /**
     * Same chart setup as drawPercentPieChart but with raw counts, e.g. 3 staff and 1 teacher
     * drawn as a 3:1 split labelled "Total Staff: 3" and "Total Teachers: 1".
     */
    private void drawAmountPieChart() {
        pieChart.clear();
        pieChart.setVisibility(View.VISIBLE);
        lineChart.setVisibility(View.GONE);

        List<PieEntry> entries = new ArrayList<PieEntry>();
        // The int count passes through a string to become the float value of the slice.
        entries.add(new PieEntry(Float.parseFloat(String.valueOf(staffCount)), "Total Staff: " + String.valueOf(staffCount)));
        entries.add(new PieEntry(Float.parseFloat(String.valueOf(teacherCount)), "Total Teachers: " + String.valueOf(teacherCount)));
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setColors(new int[]{R.color.head_bottom_blue_color, R.color.pink}, getActivity());
        dataSet.getSelectionShift();
        dataSet.setDrawValues(true);
        dataSet.setValueTextColor(Color.WHITE);
        dataSet.setValueTextSize(18f);
        PieData pieData = new PieData(dataSet);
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
        pieChart.setData(pieData);
    }


    /**
     * Plots one point per distinct Month_Year, in the order setEmployeeGraph sorted them; it is
     * called only when that list is non-empty.
     */
    private void drawLineChart() {
        pieChart.setVisibility(View.GONE);
        lineChart.setVisibility(View.VISIBLE);

        ArrayList<Entry> yVals = new ArrayList<Entry>();
        // Position i holds the label for x value i; the axis formatter reads labels back from this
        // list.
        ArrayList<String> mothArray = new ArrayList<String>();
        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();

        for (int i = 0; i < listOfEmpPopHistory.size(); i++) {
            HashMap<String, String> map = listOfEmpPopHistory.get(i);
            if (!mothArray.contains(map.get("Month_Year"))) {
                mothArray.add(map.get("Month_Year"));
                // The x value is the label's position in mothArray, where labels are looked up.
                // A repeated Month_Year keeps only its first row.
                // Integer.valueOf throws NumberFormatException if a monthly total is not a whole
                // number.
                yVals.add(new Entry((float) (mothArray.size() - 1), Integer.valueOf(map.get("Monthly_Total_Employees")).intValue()));
            }
        }

        lineChart.setGridBackgroundColor(Color.WHITE);
        lineChart.animateXY(1000, 1000);
        lineChart.enableScroll();
        lineChart.setDrawingCacheBackgroundColor(Color.BLACK);
        lineChart.invalidate();
        lineChart.getLegend().setEnabled(false);

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setValueFormatter(new MyYAxisValueFormatter(mothArray));
        xAxis.setTextSize(9f);
        // Granularity 1 keeps labels on whole x values, so each label maps to one month index.
        xAxis.setGranularity(1f);
        xAxis.setGridColor(Color.BLACK);
        xAxis.setDrawAxisLine(true);
        xAxis.setAvoidFirstLastClipping(true);
        // One label per month, rotated by 60 degrees so long Month_Year strings fit under the
        // chart.
        xAxis.setLabelCount(mothArray.size());
        xAxis.setLabelRotationAngle(60f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setTextSize(9f);
        // The y axis always starts at zero, whatever the smallest monthly total.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Y-axis labels are truncated to whole numbers: 12.7 shows as "12".
                return String.valueOf((int) value);
            }
        });

        // The right axis draws no grid lines or labels, leaving the left axis as the only scale.
        lineChart.getAxisRight().setDrawGridLines(false);
        lineChart.getAxisRight().setDrawLabels(false);

        LineDataSet set1 = new LineDataSet(yVals, "");
        set1.setColor(getResources().getColor(R.color.head_bottom_blue_color));
        // The points are joined by a curved line and the area beneath it is filled.
        set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set1.setDrawCircles(true);
        set1.setDrawFilled(true);
        set1.setValueTextSize(10f);
        dataSets.add(set1);

        LineData lineData = new LineData(dataSets);
        lineChart.setData(lineData);

        lineChart.setPinchZoom(true);
        lineChart.getDescription().setTextSize(10f);
        lineChart.getDescription().setText("No. Of Employees At The End Of Each Month");
        lineChart.invalidate();
    }

    /**
     * Maps an axis position to a label in arrayLabel; drawLineChart builds it with the month list,
     * so x value i shows the i-th distinct Month_Year.
     */
    public class MyYAxisValueFormatter implements IAxisValueFormatter {

        String[] mValues2 = new String[listOfEmpPopHistory.size()];
        ArrayList<String> arrayLabel = new ArrayList<String>(listOfEmpPopHistory.size());

        public MyYAxisValueFormatter(ArrayList<String> label) {
            this.arrayLabel = label;
        }

        public MyYAxisValueFormatter(String[] values2) {
            this.mValues2 = values2;
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // "value" represents the position of the label on the axis (x or y)
            try {
                // The float is truncated to an index, so 2.9 gives label 2; an index outside the
                // list falls back to the first label.
                return arrayLabel.get((int) value);
            } catch (Exception e) {
                return arrayLabel.get(0);
            }
        }
    }
}
