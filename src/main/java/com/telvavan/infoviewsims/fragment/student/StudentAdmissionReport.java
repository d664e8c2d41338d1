/*
 * Builds a student admission report screen. Terms come from a cached JSON string, and branches and
 * classrooms from shared model lists; each fills an autocomplete dropdown. On submit, a GET URL is
 * built from status, date range, classroom and branch, and the records are fetched through
 * ParseController. The response is tallied into gender counts and per-month counts. The results
 * feed the total labels, a row list sorted by last name, a JSON array for CSV export, and either a
 * pie chart (amounts or percentages) or a grouped bar chart. onCreateView must run initUI before
 * onActivityCreated fills the dropdowns, because that filling writes into the views initUI finds.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.chart.barchart.MyAxisValueFormatter;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.SegmentedGroup;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment that owns every list and counter of one report; each submit resets the counters,
 * records and bar-chart maps, and the later fetch refills them for the chart and export handlers.
 */
public class StudentAdmissionReport extends BaseFragment {
    private AutoCompleteTextView spBranch, spClassroom, spSchoolTerm, spActive;
    private TextView tvTotal, tvMale, tvFemale;
    /**
     * Set from the last response: total is the number of returned records, while male and female
     * count only Gender values equal to Male or Female ignoring case. total can therefore exceed
     * male + female. Every chart handler checks total > 0 before drawing.
     */
    private int total = 0, male = 0, female = 0;
    private EditText etStartDate, etEndDate;
    private String[] strTerm, strStatus;
    /**
     * Full term records; the name at index i of listSchoolTerm belongs to the map at index i here,
     * and the term click handler relies on that alignment.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfRecords = new ArrayList<>();
    /**
     * listofClassRoom is the currently offered subset, index-aligned with listClassroom names;
     * masterlistOfClassroom keeps every classroom so a branch filter can be undone.
     */
    private ArrayList<ClassRoom> listofClassRoom = new ArrayList<>(), masterlistOfClassroom = new ArrayList<>();
    /**
     * Copies of the shared branch lists. Code looks up listOfBranch by the index found in
     * listBranch, so both copies must keep the same order.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    private ArrayList<String> listSchoolTerm = new ArrayList<>();
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    private List<String> listClassroom = new ArrayList<>();
    private UserPreference pref;
    private PieChart pieChart;
    private BarChart barChart;
    private LinearLayout linearLayout;
    private SegmentedGroup sGroup;
    private RadioButton rbAmount, rbPercentage;
    private RelativeLayout relBranch;
    /**
     * Export rows built by setData; null until a fetch has produced records, which the export
     * click checks for.
     */
    private JSONArray jsonArray;
    private HashMap<String, String> mapOfMaleLineChart = new HashMap<String, String>();
    private HashMap<String, String> mapOfFemaleLineChart = new HashMap<String, String>();

    /**
     * Bar-chart counts keyed by the month-year label of the admission date; each inner map holds
     * "Male" and/or "Female" counts as decimal strings.
     */
    private HashMap<String, HashMap<String, String>> mapBarChart = new HashMap<String, HashMap<String, String>>();
    /**
     * Distinct month-year labels; after sorting, position i becomes the x slot of the i-th bar
     * group and the label the x-axis formatter shows there.
     */
    private List<String> listBar = new ArrayList<String>();

    @Override
    public void onActivityCreated(Bundle paramBundle) {
        // pref is created before getSchoolTerm because that method reads the term cache from it;
        // the dropdown views already exist from onCreateView.
        super.onActivityCreated(paramBundle);
        pref = new UserPreference(getActivity());
        // Branches are set before classrooms, so the single-branch preselect happens before
        // getClassroom fills the classroom list with every classroom of the listed branches.
        getSchoolTerm();
        setBranch();
        getClassroom();
        setTitle(getString(R.string.studentadmissionreport));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.schooladmissionreport, container, false);
        initUI(rootView);
        return rootView;
    }

    private void initUI(View v) {
        relBranch = (RelativeLayout) v.findViewById(R.id.relbranch);
        spBranch = (AutoCompleteTextView) v.findViewById(R.id.spbranch);
        spClassroom = (AutoCompleteTextView) v.findViewById(R.id.spclassroom);
        spSchoolTerm = (AutoCompleteTextView) v.findViewById(R.id.spterm);
        spActive = (AutoCompleteTextView) v.findViewById(R.id.spactive);
        pieChart = (PieChart) v.findViewById(R.id.piechart);
        barChart = (BarChart) v.findViewById(R.id.barchart);
        sGroup = (SegmentedGroup) v.findViewById(R.id.segmented1);
        rbAmount = (RadioButton) v.findViewById(R.id.rbamount);
        rbPercentage = (RadioButton) v.findViewById(R.id.rbpercentage);
        etStartDate = (EditText) v.findViewById(R.id.etstartdate);
        etEndDate = (EditText) v.findViewById(R.id.etenddate);
        ImageView imgStartDate = (ImageView) v.findViewById(R.id.imgstartdate);
        ImageView imgEndDate = (ImageView) v.findViewById(R.id.imgenddate);
        tvTotal = (TextView) v.findViewById(R.id.tvtotal);
        tvMale = (TextView) v.findViewById(R.id.tvmale);
        tvFemale = (TextView) v.findViewById(R.id.tvfemale);
        linearLayout = (LinearLayout) v.findViewById(R.id.llayout);

        // Only the first two status strings are offered in the status dropdown.
        strTerm = getResources().getStringArray(R.array.schoolterm);
        strStatus = getResources().getStringArray(R.array.statusarray);
        List<String> listStatus = new ArrayList<String>();
        listStatus.add(strStatus[0]);
        listStatus.add(strStatus[1]);

        ImageView imgTerm = (ImageView) v.findViewById(R.id.imgterm);
        ImageView imgActive = (ImageView) v.findViewById(R.id.imgactive);
        ImageView imgClassroom = (ImageView) v.findViewById(R.id.imgclassroom);
        ImageView imgBranch = (ImageView) v.findViewById(R.id.imgbranch);
        // listSchoolTerm and listClassroom are still empty here; getSchoolTerm and getClassroom
        // fill them later and install new adapters.
        setDropdownFilter(spSchoolTerm, imgTerm, listSchoolTerm);
        setDropdownFilter(spActive, imgActive, listStatus);
        setDropdownFilter(spBranch, imgBranch, listBranch);
        setDropdownFilter(spClassroom, imgClassroom, listClassroom);
        spActive.setAdapter(spinnerAdap2(listStatus));
        imgStartDate.setOnClickListener(mShowDatePicker);
        imgEndDate.setOnClickListener(mShowDatePicker);
        // Submit resets the labels to zero before fetching, so an empty or failed response leaves
        // zeros shown. listOfRecords is cleared here because onSuccess only appends to it.
        v.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                linearLayout.removeAllViews();
                listOfRecords.clear();
                total = female = male = 0;
                tvTotal.setText(getString(R.string.total) + ": " + total);
                tvFemale.setText(getString(R.string.setup_gender_female) + ": " + female);
                tvMale.setText(getString(R.string.setup_gender_male) + ": " + male);
                getListOfRecords();

            }

        });

        // Percentage view; with no records total is 0, so the chart is cleared instead, which also
        // keeps drawPercentPieChart from dividing by zero.
        rbPercentage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (total > 0) {
                    drawPercentPieChart();
                } else {
                    pieChart.clear();
                }

            }

        });

        // Amount view, with the same total check as the percentage toggle.
        rbAmount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (total > 0) {
                    drawAmountPieChart();
                } else {
                    pieChart.clear();
                }

            }

        });

        // Export works only after a successful fetch has filled jsonArray. The header quotes the
        // date fields as they currently read, which may differ from the dates used for the last
        // fetch.
        v.findViewById(R.id.tvexport).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (jsonArray == null || jsonArray.length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.fail_export));
                } else {
                    String header = "Student Admission Report (" + etStartDate.getText().toString() + " - "
                            + etEndDate.getText().toString() + ")";
                    normalCSVExportDialog(header, pref.getSchoolId(), pref.getSchoolName(), pref.getSchoolEmail(),
                            jsonArray);
                }
            }
        });

        // Pie icon: shows the amount/percent toggle, hides the bar chart, and redraws in whichever
        // mode is checked.
        v.findViewById(R.id.imgpie).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                sGroup.setVisibility(View.VISIBLE);
                barChart.setVisibility(View.GONE);
                if (total > 0) {
                    if (rbAmount.isChecked()) {
                        drawAmountPieChart();
                    } else {
                        drawPercentPieChart();
                    }

                } else {
                    pieChart.clear();
                }

            }

        });

        // Bar icon: hides the toggle and the pie chart; the bars use the month counts and label
        // order left by the last fetch.
        v.findViewById(R.id.imgline).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                sGroup.setVisibility(View.GONE);
                pieChart.setVisibility(View.GONE);
                if (total > 0) {
                    drawBarChart();
                } else {
                    barChart.clear();
                }

            }

        });
    }

    /**
     * Shared by both calendar icons and chosen by view id. The start date uses DatePickerFragment
     * and the end date uses PastDatePickerDialog; each picker writes its result into its EditText.
     */
    private View.OnClickListener mShowDatePicker = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.imgstartdate:
                    DatePickerFragment mDate0 = new DatePickerFragment();
                    mDate0.setEditTextToDisplay(etStartDate);
                    mDate0.show(getChildFragmentManager(), null);
                    break;
                case R.id.imgenddate:
                    PastDatePickerDialog mDate1 = new PastDatePickerDialog();
                    mDate1.setEditTextToDisplay(etEndDate);
                    mDate1.show(getChildFragmentManager(), null);
                    break;

            }

        }

    };

    /**
     * Parses the cached term JSON into maps. An empty array only shows a toast. A missing key
     * makes getString throw; the catch then shows the error toast and skips setSchoolTerm, leaving
     * any entries parsed before the bad one without an adapter.
     */
    private void getSchoolTerm() {
        listOfSchoolTerm.clear();
        try {
            JSONArray jsonArray = new JSONArray(pref.getTermCache());
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    map.put("School_Term_Identifier", jsonObject.getString("School_Term_Identifier"));
                    map.put("Term_Name", jsonObject.getString("Term_Name"));
                    map.put("Current_Term_Indicator", jsonObject.getString("Current_Term_Indicator"));
                    map.put("Begin_Date", jsonObject.getString("Begin_Date"));
                    map.put("End_Date", jsonObject.getString("End_Date"));
                    listOfSchoolTerm.add(map);
                }
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_term));
            }
            if (listOfSchoolTerm.size() > 0) {
                setSchoolTerm();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(getActivity(), getString(R.string.error));
        }
    }

    /**
     * Rebuilds the term names in the same order as listOfSchoolTerm and installs the dropdown
     * adapter.
     */
    private void setSchoolTerm() {
        listSchoolTerm.clear();
        for (HashMap<String, String> map : listOfSchoolTerm) {
            String termName = map.get("Term_Name");
            listSchoolTerm.add(termName);
        }
        spSchoolTerm.setAdapter(spinnerAdap2(listSchoolTerm));
        spSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {

                // Finds the term by the selected text, not by the click position. With duplicate
                // term names indexOf returns the first match. Text that matches no term clears
                // both date fields.
                int iPosition = listSchoolTerm.indexOf(spSchoolTerm.getText().toString());
                if (iPosition > -1) {
                    String beginDate = listOfSchoolTerm.get(iPosition).get("Begin_Date");
                    String endDate = listOfSchoolTerm.get(iPosition).get("End_Date");
                    // Term dates are converted with Utils.getDateForAPP into the display format
                    // that getListOfRecords later validates with chkUIDateIsValid.
                    etStartDate.setText(Utils.getDateForAPP(beginDate));
                    etEndDate.setText(Utils.getDateForAPP(endDate));
                } else {
                    etStartDate.setText("");
                    etEndDate.setText("");
                }

            }

        });

    }

    /**
     * Hides the branch section when there are no branches. With exactly one branch its name is
     * filled in, but this does not fire the item-click filter, so the classroom list stays
     * unfiltered.
     */
    private void setBranch() {
        if (listOfBranch.size() > 0) {
            relBranch.setVisibility(View.VISIBLE);
            try {
                spBranch.setAdapter(spinnerAdap2(listBranch));
                if (listBranch.size() == 1) {
                    spBranch.setText(listBranch.get(0));
                }
                spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
                        // Resolves the branch by its displayed name, then narrows the classroom
                        // dropdown to that branch's identifier.
                        String val = spBranch.getText().toString();
                        if (listBranch.contains(val)) {
                            int position = listBranch.indexOf(val);
                            String id_branch = listOfBranch.get(position).get("Branch_Identifier");
                            setClassroomBranch(id_branch);
                        }
                    }
                });
                // This watcher is added after the single-branch setText, so that preset does not
                // trigger it.
                spBranch.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

                    }

                    @Override
                    public void afterTextChanged(Editable arg0) {
                        String val = arg0.toString();
                        // Only a blank branch field acts: it restores every classroom from the
                        // master list. Partly edited text leaves the current filter in place.
                        if (val.trim().length() == 0) {

                            listofClassRoom = new ArrayList<>(masterlistOfClassroom);
                            listClassroom.clear();
                            for (ClassRoom clsRoom : listofClassRoom) {
                                listClassroom.add(clsRoom.getClassroom_Name());
                            }
                            spClassroom.setAdapter(spinnerAdap2(listClassroom));
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            relBranch.setVisibility(View.GONE);
        }

    }

    /**
     * Keeps the classrooms whose branch identifier equals branch_id, ignoring case, and rebuilds
     * the name list in the same order so indexes stay aligned for getListOfRecords.
     */
    private void setClassroomBranch(String branch_id) {
        listofClassRoom.clear();
        listClassroom.clear();
        for (ClassRoom classRoom : masterlistOfClassroom) {
            if (branch_id.equalsIgnoreCase(classRoom.getBranch_identifier())) {
                listofClassRoom.add(classRoom);
            }
        }

        for (ClassRoom classRoom : listofClassRoom) {
            listClassroom.add(classRoom.getClassroom_Name());
        }
        spClassroom.setAdapter(spinnerAdap2(listClassroom));
    }

    /**
     * Fills the master list from ClassRoom.filterBranch for the listed branches and starts with
     * every classroom offered. Exceptions are only printed.
     */
    private void getClassroom() {
        try {
            listClassroom.clear();
            masterlistOfClassroom = new ArrayList<ClassRoom>(ClassRoom.filterBranch(listOfBranch));
            listofClassRoom = new ArrayList<ClassRoom>(masterlistOfClassroom);
            for (ClassRoom classRoom : listofClassRoom) {
                listClassroom.add(classRoom.getClassroom_Name());
            }
            spClassroom.setAdapter(spinnerAdap2(listClassroom));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getListOfRecords() {
        // Clears the previous export data and hides the charts, so stale results cannot be
        // exported or shown while the new request runs.
        jsonArray = null;
        pieChart.setVisibility(View.GONE);
        barChart.setVisibility(View.GONE);
        sGroup.setVisibility(View.GONE);
        mapBarChart.clear();
        listBar.clear();
        // A blank status, judged after getText, defaults to active.
        String strStatus = spActive.getText().toString();
        if (getText(strStatus).trim().length() == 0) {
            strStatus = "active";
        }
        String url = Constant.URL + "student/admission_search?school_id=" + pref.getSchoolId() + "&status=" + strStatus;
        // The date filter is added only when both fields have text; with one field empty the
        // request carries no date range at all.
        if (etStartDate.length() > 0 && etEndDate.length() > 0) {
            String date1 = etStartDate.getText().toString().trim();
            String date2 = etEndDate.getText().toString().trim();
            if (!Utils.chkUIDateIsValid(date1)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                etStartDate.requestFocus();
                return;
            }

            if (!Utils.chkUIDateIsValid(date2)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                etEndDate.requestFocus();
                return;

            }

            // Dates are parsed as day/month/year. A parse failure is only printed, and the request
            // still goes out with the converted dates.
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
            Date mDate1;
            try {
                mDate1 = format.parse(date1);
                Date mDate2 = format.parse(date2);
                // Only a start date after the end date is rejected; equal dates pass, giving a
                // one-day range.
                if (mDate1.compareTo(mDate2) > 0) {
                    Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Dates are converted from the display format to the API format before being appended
            // to the URL.
            date1 = Utils.sendDateToApi(date1);
            date2 = Utils.sendDateToApi(date2);

            url = url + "&date_from=" + date1 + "&date_to=" + date2;
        }

        // Adds a classroom filter only when the text exactly equals a listed name. For example,
        // partly typed text adds no class_id, and the search then covers every class.
        String strClassroom = spClassroom.getText().toString();
        if (listClassroom.contains(strClassroom)) {
            int iPossition = listClassroom.indexOf(strClassroom);
            String classroom_id = listofClassRoom.get(iPossition).getClassroom_identifier();
            url = url + "&class_id=" + classroom_id;
        }
        // The branch filter uses the same exact-match rule, mapping the name's index in listBranch
        // to the identifier in listOfBranch.
        String strBranch = spBranch.getText().toString();
        if (listBranch.contains(strBranch)) {
            int iPossition = listBranch.indexOf(strBranch);
            String branch_id = listOfBranch.get(iPossition).get("Branch_Identifier");
            url = url + "&branch_id=" + branch_id;
        }
        // The request description passed to ParseController carries the URL under the key "url"; a
        // loading message is shown while it runs.
        HashMap<String, String> map = new HashMap<>();
        map.put("url", url);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {

                    @Override
                    public void onSuccess(String jsonString) {
                        try {
                            // total is the length of the response array, which also counts records
                            // whose gender is neither Male nor Female. Any record missing one of
                            // the seven keys throws, and the raw response goes to displayMessage.
                            JSONArray jsonArray = new JSONArray(jsonString);
                            if (jsonArray.length() > 0) {
                                total = jsonArray.length();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("Frist_Name", jsonObject.getString("Frist_Name"));
                                    map.put("Middle_Name", jsonObject.getString("Middle_Name"));
                                    map.put("Last_Name", jsonObject.getString("Last_Name"));
                                    map.put("Gender", jsonObject.getString("Gender"));
                                    map.put("Admission_Date", jsonObject.getString("Admission_Date"));
                                    map.put("Classroom_Name", jsonObject.getString("Classroom_Name"));
                                    map.put("Created_Datetime", jsonObject.getString("Created_Datetime"));

                                    // Month-year key built from the admission date with the Utils
                                    // helpers; the same key is used in mapBarChart and listBar.
                                    String monthYear = Utils.getMonthNameFromDate(map.get("Admission_Date")) + " "
                                            + Utils.getYearFromDate(map.get("Admission_Date"));

                                    // Counts are kept as strings and bumped through
                                    // Integer.valueOf. For example, two Male admissions in the
                                    // same month leave "Male" = "2" for that month and raise male
                                    // by 2.
                                    if (jsonObject.getString("Gender").equalsIgnoreCase("Male")) {
                                        male++;
                                        if (mapBarChart.containsKey(monthYear)) {
                                            HashMap<String, String> mapMonth = mapBarChart.get(monthYear);
                                            if (mapMonth.containsKey("Male")) {
                                                mapMonth.put("Male", String.valueOf(Integer.valueOf(mapMonth.get("Male"))
                                                        + 1));
                                            } else {
                                                mapMonth.put("Male", "1");
                                            }
                                            mapBarChart.put(monthYear, mapMonth);
                                        } else {
                                            HashMap<String, String> mapMonth = new HashMap<>();
                                            mapMonth.put("Male", "1");
                                            mapBarChart.put(monthYear, mapMonth);
                                        }
                                    } else if (jsonObject.getString("Gender").equalsIgnoreCase("Female")) {
                                        female++;
                                        if (mapBarChart.containsKey(monthYear)) {
                                            HashMap<String, String> mapMonth = mapBarChart.get(monthYear);
                                            if (mapMonth.containsKey("Female")) {
                                                mapMonth.put("Female",
                                                        String.valueOf(Integer.valueOf(mapMonth.get("Female")) + 1));
                                            } else {
                                                mapMonth.put("Female", "1");
                                            }
                                            mapBarChart.put(monthYear, mapMonth);
                                        } else {
                                            HashMap<String, String> mapMonth = new HashMap<>();
                                            mapMonth.put("Female", "1");
                                            mapBarChart.put(monthYear, mapMonth);
                                        }
                                    }
                                    // Every record adds its month label, even when its gender
                                    // matched neither branch. Such a month can lack a mapBarChart
                                    // entry, which drawBarChart handles.
                                    if (!listBar.contains(monthYear)) {
                                        listBar.add(monthYear);
                                    }

                                    listOfRecords.add(map);
                                }
                            } else {
                                Utils.showToast(getActivity(), getString(R.string.fail_record));
                            }
                            // Only a non-empty response fills listOfRecords, so the labels, the
                            // pie chart and the rows are refreshed only then.
                            if (listOfRecords.size() > 0) {
                                tvTotal.setText(getString(R.string.total) + ": " + total);
                                tvFemale.setText(getString(R.string.setup_gender_female) + ": " + female);
                                tvMale.setText(getString(R.string.setup_gender_male) + ": " + male);
                                // The amount mode is checked before the first pie is drawn, so
                                // later toggles start from amounts.
                                rbAmount.setChecked(true);
                                drawAmountPieChart();
                                setData();
                                // listBar is sorted after the counts are complete and before any
                                // bar chart is drawn, so bar positions follow the order given by
                                // Utils.sortMonthYear.
                                Collections.sort(listBar, new Comparator<String>() {

                                    @Override
                                    public int compare(String o1, String o2) {
                                        return Utils.sortMonthYear(o1, o2, true);
                                    }

                                });

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            displayMessage(jsonString);
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                        Utils.showToast(getActivity(), error);

                    }
                });

    }

    /**
     * Sorts the records by last name with case-sensitive String comparison, then rebuilds both the
     * visible rows and the export array from that order, so export rows match the screen.
     */
    private void setData() {

        Collections.sort(listOfRecords, new Comparator<HashMap<String, String>>() {

            @Override
            public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {

                return o1.get("Last_Name").compareTo(o2.get("Last_Name"));
            }
        });
        jsonArray = new JSONArray();
        linearLayout.removeAllViews();
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        for (int i = 0; i < listOfRecords.size(); i++) {
            View view = layoutInflater.inflate(R.layout.rowschooladmissionreport, linearLayout, false);

            HashMap<String, String> map = listOfRecords.get(i);
            // Each row is tagged with its index in the sorted listOfRecords.
            view.setTag(i);
            // Name shown and exported as "Last, First Middle", with each part passed through
            // getText.
            String strStudent = getText(map.get("Last_Name")) + ", " + getText(map.get("Frist_Name")) + " "
                    + getText(map.get("Middle_Name"));
            TextView tvStudent = (TextView) view.findViewById(R.id.tvstudent);
            TextView tvClassroom = (TextView) view.findViewById(R.id.tvclassroom);
            TextView tvAdmission = (TextView) view.findViewById(R.id.tvadmission);
            TextView tvCreateddate = (TextView) view.findViewById(R.id.tvcreateddate);
            TextView tvGender = (TextView) view.findViewById(R.id.tvgender);
            tvStudent.setText(strStudent);
            tvClassroom.setText(map.get("Classroom_Name"));
            tvAdmission.setText(Utils.getDateForAPP(map.get("Admission_Date")));
            tvCreateddate.setText(Utils.getDateForAPP(map.get("Created_Datetime")));
            tvGender.setText(map.get("Gender"));
            linearLayout.addView(view);

            try {
                // Export keys are Student, Classroom, Admission_Date, Created_Datetime and Gender,
                // with dates in display format. A failure for one record skips only that record's
                // export row.
                JSONObject object = new JSONObject();
                object.put("Student", strStudent);
                object.put("Classroom", map.get("Classroom_Name"));
                object.put("Admission_Date", Utils.getDateForAPP(map.get("Admission_Date")));
                object.put("Created_Datetime", Utils.getDateForAPP(map.get("Created_Datetime")));
                object.put("Gender", map.get("Gender"));
                jsonArray.put(object);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callers draw this only when total > 0. For example, male 3 and female 1 with total 4 give
     * slices of 75.0 and 25.0; the String round trip turns the double into a float.
     */
    private void drawPercentPieChart() {
        pieChart.setVisibility(View.VISIBLE);
        sGroup.setVisibility(View.VISIBLE);
        List<PieEntry> yvalues = new ArrayList<PieEntry>();
        List<Integer> color = new ArrayList<Integer>();
        float fMale = Float.valueOf(String.valueOf((double) male / total * 100));
        yvalues.add(new PieEntry(fMale, "Male"));

        float fFemale = Float.valueOf(String.valueOf((double) female / total * 100));
        yvalues.add(new PieEntry(fFemale, "Female"));

        // Colors are applied in entry order, so blue marks Male and pink marks Female, the same
        // pairing the bar chart uses.
        color.add(getResources().getColor(R.color.head_bottom_blue_color));
        color.add(getResources().getColor(R.color.pink));

        PieDataSet set1 = new PieDataSet(yvalues, "");
        set1.setColors(color);
        set1.getSelectionShift();
        set1.setDrawValues(true);
        set1.setValueTextSize(16);
        set1.setValueTextColor(Color.WHITE);
        PieData data = new PieData(set1);
        pieChart.animateXY(1000, 1000);
        pieChart.setDrawEntryLabels(false);
        pieChart.getDescription().setEnabled(false);
        pieChart.setDrawHoleEnabled(false);
        pieChart.setHoleRadius(20f);
        pieChart.setHoleColor(getResources().getColor(R.color.whitecolor));
        pieChart.invalidate();

        pieChart.getLegend().setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
        pieChart.getLegend().setTextSize(13f);
        pieChart.getLegend().setMaxSizePercent(0.4f);
        pieChart.getLegend().setWordWrapEnabled(true);
        pieChart.invalidate();
        pieChart.setData(data);
    }

    /**
     * Draws the raw male and female counts; the same total > 0 check applies at every call site.
     */
    private void drawAmountPieChart() {
        pieChart.setVisibility(View.VISIBLE);
        sGroup.setVisibility(View.VISIBLE);
        List<PieEntry> yvalues = new ArrayList<PieEntry>();
        List<Integer> color = new ArrayList<Integer>();
        yvalues.add(new PieEntry(Float.parseFloat(String.valueOf(male)), "Male"));
        yvalues.add(new PieEntry(Float.parseFloat(String.valueOf(female)), "Female"));
        color.add(getResources().getColor(R.color.head_bottom_blue_color));
        color.add(getResources().getColor(R.color.pink));
        PieDataSet set1 = new PieDataSet(yvalues, "");
        set1.setColors(color);
        set1.getSelectionShift();
        set1.setDrawValues(true);
        set1.setValueTextSize(16);
        set1.setValueTextColor(Color.WHITE);
        // Slice values print as whole numbers, so a count of 3.0 shows as "3".
        set1.setValueFormatter((value, entry, dataSetIndex, viewPortHandler) -> String.valueOf((int) value));
        PieData data = new PieData(set1);
        pieChart.animateXY(1000, 1000);

        pieChart.setDrawEntryLabels(false);
        pieChart.getDescription().setEnabled(false);
        pieChart.setDrawHoleEnabled(false);
        pieChart.setHoleRadius(20f);
        pieChart.setHoleColor(getResources().getColor(R.color.whitecolor));

        pieChart.invalidate();
        pieChart.getLegend().setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
        pieChart.getLegend().setTextSize(13f);
        pieChart.getLegend().setMaxSizePercent(0.4f);
        pieChart.getLegend().setWordWrapEnabled(true);
        pieChart.invalidate();
        pieChart.setData(data);
    }

    private void drawBarChart() {
        barChart.setVisibility(View.VISIBLE);
        // clear() removes the previous chart data before the axes are set up again for the current
        // month list.
        barChart.clear();
        barChart.setPinchZoom(true);
        barChart.setDrawGridBackground(false);
        barChart.getDescription().setEnabled(false);

        Set<String> set = mapBarChart.keySet();

        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(true);
        xAxis.setGranularity(1f);
        // One axis label is requested per distinct month in mapBarChart.
        xAxis.setLabelCount(set.size());
        xAxis.setLabelRotationAngle(80);
        xAxis.setCenterAxisLabels(true);

        // Centered labels fall between whole x values, and the cast truncates them. For example,
        // the first group spans 0 to 1, its label sits at 0.5, (int) 0.5 is 0, and listBar.get(0)
        // is shown. Values outside the list show an empty label.
        xAxis.setValueFormatter((value, axis) -> {
            int iValue = (int) value;
            if (iValue < listBar.size() && value > -1) {
                return listBar.get(iValue);
            } else {
                return "";
            }
        });
        new MyAxisValueFormatter();
        YAxis leftAxis = barChart.getAxisLeft();
        // Counts are whole numbers, so left-axis labels drop decimals; the axis starts at zero.
        leftAxis.setValueFormatter((value, aAxis) -> String.valueOf((int) value));
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(15f);
        leftAxis.setDrawGridLines(false);
        leftAxis.setAxisMinimum(0f);

        // The right axis is kept but draws nothing, leaving the left axis as the only scale.
        YAxis rightAxis = barChart.getAxisRight();

        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawAxisLine(false);
        rightAxis.setDrawLabels(false);

        List<BarEntry> entries = new ArrayList<BarEntry>();
        List<BarEntry> entries1 = new ArrayList<BarEntry>();
        int index = 0;

        // Entries first take x = 0, 1, 2 in listBar order, one Male and one Female entry per
        // month. A month without one gender passes that missing count through convertNullToZerp
        // before parsing.
        for (String key : listBar) {
            HashMap<String, String> map = mapBarChart.get(key);
            // Months with only students of other genders have no counts
            if (map == null) {
                map = new HashMap<>();
            }
            float val = index;
            entries.add(new BarEntry(val, Float.parseFloat(convertNullToZerp(map.get("Male")))));
            entries1.add(new BarEntry(val, Float.parseFloat(convertNullToZerp(map.get("Female")))));
            index++;
        }
        BarDataSet set1, set2;
        // When data already exists, data set 0 is Male and 1 is Female, matching the order passed
        // to BarData below, and only their values are replaced.
        if (barChart.getData() != null && barChart.getData().getDataSetCount() > 0) {
            set2 = (BarDataSet) barChart.getData().getDataSetByIndex(0);
            set1 = (BarDataSet) barChart.getData().getDataSetByIndex(1);
            set2.setValues(entries);
            set1.setValues(entries1);
            barChart.getData().notifyDataChanged();
            barChart.notifyDataSetChanged();

        } else {
            set1 = new BarDataSet(entries1, "Female");
            set1.setColors(new int[]{getResources().getColor(R.color.pink)});

            set2 = new BarDataSet(entries, "Male");
            set2.setColors(new int[]{getResources().getColor(R.color.head_bottom_blue_color)});

            set2.setValueFormatter((value, entry, dataSetIndex, viewPortHandler) -> String.valueOf((int) value));
            set1.setValueFormatter((value, entry, dataSetIndex, viewPortHandler) -> String.valueOf((int) value));
            // Male is passed first, so it is drawn on the left of each month group.
            BarData mData = new BarData(set2, set1);
            mData.setValueTextSize(10f);
            // Each month group is (0.45 + 0.00) * 2 + 0.10 = 1.00 wide on the x axis, so with
            // groups starting at 0 the third month spans 2 to 3.
            float groupSpace = 0.10f;
            float barSpace = 0.00f;
            float barWidth = 0.45f;
            mData.setBarWidth(barWidth);

            barChart.setData(mData);
            // groupBars needs data already set, so it runs after setData. Starting at 0, it moves
            // each month's two bars from their index x into their grouped slot.
            barChart.groupBars(0, groupSpace, barSpace);
            xAxis.setAxisMinimum(0.0f);
            // With three months the axis runs from 0 to 3.1, which leaves room past the last group
            // ending at 3.
            xAxis.setAxisMaximum(entries1.size() + 0.1f);

            // Fit bars keeps the outer bars from being cut off at the axis edges before the chart
            // redraws.
            barChart.setFitBars(true);
            barChart.invalidate();
        }
    }

}
