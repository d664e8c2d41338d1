/*
 * Lets the user pick a branch, an employee, a school term and a date range, then fetches teacher
 * and staff attendance records and shows them as a pie chart of late versus on-time arrivals above
 * a list of rows. Setup runs in two steps: onCreateView binds the views, then onActivityCreated
 * fills the branch, employee and term dropdowns, with terms read from a preference cache or
 * fetched from the server. Submitting validates the dates, builds the query, stores each record in
 * listofTeacherData, counts the chart and draws every row. The radio group and the column headers
 * redraw from that stored list; header taps first sort it in place and flip asc_desc. Each row's
 * icons open the stored comment in a dialog or fetch and show the signature image.
 */
package com.telvavan.infoviewsims.fragment.teacher;

import android.app.Dialog;
import android.graphics.Bitmap;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.chart.piechart.NoDecimalFormatter;
import com.telvavan.infoviewsims.dialog.CommentDialogFragment;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.Employee;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReviewStaffTeacherAttendanceFragment extends BaseFragment implements View.OnClickListener {

    private LinearLayout layout;
    private Button btnSubmit;
    private AutoCompleteTextView spTeacher, spSchoolTerm, spBranch;
    private RelativeLayout relBranch;
    /**
     * Copied from SchoolBranch when the fragment is constructed. It must stay index-aligned with
     * listBranch, because a branch picked by name is looked up here at that name's index in
     * listBranch.
     */
    private ArrayList<HashMap<String, String>> listofBranch = new ArrayList<HashMap<String, String>>(SchoolBranch.listOfBranch);
    /**
     * Employee records backing the teacher dropdown. listTeacher holds the display name of the
     * record at the same index, and getData reads an id from here at the index of the typed name.
     */
    private ArrayList<HashMap<String, String>> listofTeacher = new ArrayList<HashMap<String, String>>();
    /**
     * Source for branch filtering in setEmployeeBranch, filled from Employee.filterBranch in
     * getTeacherList.
     */
    private ArrayList<HashMap<String, String>> masterListofEmployee = new ArrayList<HashMap<String, String>>();
    /**
     * Attendance records from the last successful fetch. Header sorts reorder it in place, and
     * setData filters a copy of it, so switching filters never loses rows.
     */
    private List<HashMap<String, String>> listofTeacherData = new ArrayList<HashMap<String, String>>();
    private String[] strEmployee, strTerm;
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<HashMap<String, String>>();
    private List<String> listTeacher = new ArrayList<String>(), listTerm = new ArrayList<String>(), listBranch = new ArrayList<String>(SchoolBranch.listBranch);
    private EditText etStartDate, etEndDate;
    private PieChart piechart;
    private RadioGroup radioGroup;
    private RadioButton rbNone;
    /**
     * Sort direction handed to Utils.sortString. It is flipped after every header tap, so the next
     * tap sorts the other way.
     */
    private boolean asc_desc = true;
    private UserPreference pref;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so every view that initUI bound already exists when the
        // dropdowns are filled below.
        super.onActivityCreated(savedInstanceState);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.reviewstaffteacherattendance));
        this.listofTeacher.clear();
        // The branch listener is attached before getTeacherList fills masterListofEmployee.
        // Picking a branch needs that list, but this is safe because picking only happens later,
        // through user input.
        setBranchSpinner();
        getTeacherList();
        getSchoolTerm();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.reviewstaffteacherattendance,
                container, false);
        pref = new UserPreference(getActivity());
        initUI(myView);
        return myView;
    }

    private void initUI(View myView) {
        piechart = myView.findViewById(R.id.piechart);
        spTeacher = myView.findViewById(R.id.spteacher);
        spSchoolTerm = myView.findViewById(R.id.spschoolterm);
        spBranch = myView.findViewById(R.id.spbranch);
        relBranch = myView.findViewById(R.id.relbranch);
        ImageView imgSchoolTerm = myView.findViewById(R.id.imgschoolterm);
        ImageView imgTeacher = myView.findViewById(R.id.imgteacher);
        ImageView imgBranch = myView.findViewById(R.id.imgbranch);
        // The adapters built later from these lists are replaced with setAdapter whenever a list
        // is rebuilt.
        setDropdownFilter(spSchoolTerm, imgSchoolTerm, listTerm);
        setDropdownFilter(spTeacher, imgTeacher, listTeacher);
        setDropdownFilter(spBranch, imgBranch, listBranch);
        strEmployee = getResources().getStringArray(R.array.selectemployee);
        strTerm = getResources().getStringArray(R.array.schoolterm);
        btnSubmit = myView.findViewById(R.id.btnsubmit);
        btnSubmit.setOnClickListener(this);
        etStartDate = myView.findViewById(R.id.etstartdate);
        etEndDate = myView.findViewById(R.id.etenddate);
        radioGroup = myView.findViewById(R.id.rg);
        rbNone = myView.findViewById(R.id.rb3);
        // Maps each radio button to a filter type for setData: 1 drops "Time Out" rows, 2 drops
        // "Time In" rows, 3 shows all rows, 4 keeps late arrivals and 5 keeps on-time arrivals.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb1) {
                    setData(1);
                } else if (checkedId == R.id.rb2) {
                    setData(2);
                } else if (checkedId == R.id.rb3) {
                    setData(3);
                } else if (checkedId == R.id.rb4) {
                    setData(4);
                } else if (checkedId == R.id.rb5) {
                    setData(5);
                }

            }
        });
        myView.findViewById(R.id.imgstartdate).setOnClickListener(
                mShowDatePickerDueDate);
        myView.findViewById(R.id.imgenddate).setOnClickListener(
                mShowDatePickerDueDate);
        myView.findViewById(R.id.rsta_name).setOnClickListener(sortListner);
        myView.findViewById(R.id.rsta_date).setOnClickListener(sortListner);
        myView.findViewById(R.id.rsta_time).setOnClickListener(sortListner);
        myView.findViewById(R.id.rsta_attendance).setOnClickListener(
                sortListner);
        myView.findViewById(R.id.rsta_arrival).setOnClickListener(sortListner);
        layout = myView.findViewById(R.id.ll);

    }

    private void setBranchSpinner() {
        // With no branches the whole branch row is hidden, and the teacher list stays unfiltered
        // by branch.
        if (listofBranch == null || listofBranch.size() == 0) {
            relBranch.setVisibility(View.GONE);
        } else {
            spBranch.setAdapter(spinnerAdap2(listBranch));
            // A single branch is filled in as text. setText does not fire the item-click listener,
            // so the teacher list is not narrowed to that branch here.
            if (listBranch.size() == 1) {
                spBranch.setText(listBranch.get(0));
            }
            spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Reads the field text rather than position, because position counts rows in
                    // the filtered dropdown, not in listBranch.
                    String selItem = spBranch.getText().toString();
                    if (listBranch.contains(selItem)) {
                        setEmployeeBranch(listofBranch.get(listBranch.indexOf(selItem)).get("Branch_Identifier"));
                    }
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
                    // Clearing the branch text restores every employee from
                    // Employee.listofEmployee. The names are rebuilt in that list's order without
                    // the first-name sort that setEmployee applies.
                    if (s.toString().trim().length() == 0) {
                        listofTeacher = new ArrayList<HashMap<String, String>>(Employee.listofEmployee);
                        listTeacher.clear();
                        for (HashMap<String, String> hData : listofTeacher) {
                            listTeacher.add(hData.get("Frist_Name") + " " + hData.get("Last_Name"));
                        }
                        spTeacher.setAdapter(spinnerAdap2(listTeacher));
                    }
                }
            });
        }
    }

    /**
     * Keeps only the employees whose Branch_Identifier equals BranchId, ignoring case. The name
     * list is rebuilt in the same order, so the index pairing between listofTeacher and
     * listTeacher holds.
     */
    private void setEmployeeBranch(String BranchId) {
        listofTeacher.clear();
        listTeacher.clear();
        for (HashMap<String, String> hData : masterListofEmployee) {
            if (BranchId.equalsIgnoreCase(hData.get("Branch_Identifier"))) {
                listofTeacher.add(hData);
            }
        }
        for (HashMap<String, String> hData : listofTeacher) {
            listTeacher.add(hData.get("Frist_Name") + " " + hData.get("Last_Name"));
        }
        spTeacher.setAdapter(spinnerAdap2(listTeacher));
    }

    public void getTeacherList() {
        listofTeacher.clear();
        // masterListofEmployee feeds branch filtering, while listofTeacher starts with every
        // employee from Employee.listofEmployee.
        masterListofEmployee = new ArrayList<HashMap<String, String>>(Employee.filterBranch(listofBranch));
        listofTeacher = new ArrayList<HashMap<String, String>>(Employee.listofEmployee);
        setEmployee();
    }

    private void setEmployee() {
        // An empty list leaves the teacher dropdown's adapter untouched.
        if (listofTeacher.size() != 0) {
            // Sorts by first name, lowercased and trimmed, so "anna" and " Bob" order as a, b. The
            // sort happens before the names are rebuilt, so each name stays at its record's index.
            Collections.sort(listofTeacher, new Comparator<HashMap<String, String>>() {

                public int compare(HashMap<String, String> obj1, HashMap<String, String> obj2) {
                    String s1 = obj1.get("Frist_Name").toLowerCase().trim();
                    String s2 = obj2.get("Frist_Name").toLowerCase().trim();
                    return s1.compareTo(s2);
                }
            });
            listTeacher.clear();
            for (HashMap<String, String> hData : listofTeacher) {
                listTeacher.add(hData.get("Frist_Name") + " " + hData.get("Last_Name"));
            }
            spTeacher.setAdapter(spinnerAdap2(listTeacher));
        }
    }

    private void getSchoolTerm() {
        try {
            // The cached terms are used when they form a non-empty JSON array. Otherwise the terms
            // are fetched from the server. If the cached text is not valid JSON, it is treated as
            // empty and the terms are fetched too.
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(pref.getTermCache());
            } catch (Exception e) {
                jsonArray = new JSONArray();
            }
            if (jsonArray.length() > 0) {
                fillTerm(pref.getTermCache());
            } else {
                // Terms come from school_term for the stored school id, and the response goes
                // through the same fillTerm path as the cached text. A failed request leaves the
                // term dropdown empty.
                Map<String, String> map = new HashMap<String, String>();
                map.put("url", Constant.URL + "school_term?school_id=" + pref.getSchoolId());
                new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading),
                        new ParseController.AsyncTaskCompleteListener() {

                            @Override
                            public void onSuccess(String response) {
                                fillTerm(response);
                            }

                            @Override
                            public void onFailed(String response) {


                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fillTerm(String response) {
        // Cleared first so a second fill replaces the terms rather than appending to them.
        listOfSchoolTerm.clear();
        try {
            JSONArray jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonLeave = jsonArray.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                // getString throws when a key is missing. The catch then leaves the terms parsed
                // so far in listOfSchoolTerm, but the dropdown is not rebuilt.
                map.put("School_Term_Identifier", jsonLeave.getString("School_Term_Identifier"));
                map.put("Begin_Date", jsonLeave.getString("Begin_Date"));
                map.put("End_Date", jsonLeave.getString("End_Date"));
                map.put("Term_Name", jsonLeave.getString("Term_Name"));
                map.put("Note_Comment", jsonLeave.getString("Note_Comment"));
                map.put("Current_Term_Indicator", jsonLeave.getString("Current_Term_Indicator"));
                map.put("Next_Term_Begin_Date", jsonLeave.getString("Next_Term_Begin_Date"));
                listOfSchoolTerm.add(map);
            }
            // An empty array leaves the previous dropdown adapter in place.
            if (jsonArray.length() > 0) {
                setSpSchoolTerm();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setSpSchoolTerm() {
        // listTerm and listOfSchoolTerm share indices, so a term name found in listTerm locates
        // its dates in listOfSchoolTerm.
        listTerm.clear();
        for (HashMap<String, String> hData : listOfSchoolTerm) {
            listTerm.add(hData.get("Term_Name"));
        }
        spSchoolTerm.setAdapter(spinnerAdap2(listTerm));
        spSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The typed text is looked up instead of using position, because the dropdown may
                // show a filtered subset. With duplicate term names, indexOf always picks the
                // first.
                String selItem = spSchoolTerm.getText().toString();
                int pos = listTerm.indexOf(selItem);
                if (pos > -1) {
                    String strBegin_Date = listOfSchoolTerm.get(listTerm
                            .indexOf(selItem)).get("Begin_Date");
                    String strEndDate = listOfSchoolTerm.get(listTerm
                            .indexOf(selItem)).get("End_Date");
                    // Term dates are converted by Utils.getDateForAPP into the text form that
                    // getData later parses as dd/MM/yyyy.
                    String setBeginDate = Utils.getDateForAPP(strBegin_Date);
                    String setEndDate = Utils.getDateForAPP(strEndDate);
                    etStartDate.setText(setBeginDate);
                    etEndDate.setText(setEndDate);
                }
            }
        });
    }

    private View.OnClickListener sortListner = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // With no fetched records a header tap neither sorts nor flips the direction.
            if (listofTeacherData != null) {
                if (listofTeacherData.size() == 0)
                    return;
                switch (v.getId()) {
                    case R.id.rsta_name:
                        // The name column sorts by last name only, matching the last-name-first
                        // text each row shows.
                        sortStringData("Last_Name");
                        break;
                    case R.id.rsta_date:
                        sortStringData("Attendance_Date");
                        break;
                    case R.id.rsta_time:
                        sortStringData("Attendance_Time");
                        break;
                    case R.id.rsta_attendance:
                        sortStringData("Attendance_Value");
                        break;
                    case R.id.rsta_arrival:
                        sortStringData("Arrival_Time");
                        break;
                }
                // The direction flips after each sort, so the first tap sorts with asc_desc true
                // and a second tap on any header reverses it. The redraw uses the type of the
                // checked radio button, so the current filter stays applied.
                asc_desc = !asc_desc;
                setData(getCheckedType());
            }
        }
    };

    /**
     * Shows the decoded signature in a modal dialog. A null bitmap still opens the dialog, only
     * with an empty image, and the event is logged.
     */
    private void showSign(Bitmap bit) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.showsignature);
        dialog.setTitle(getString(R.string.signautre));
        dialog.show();
        Button btnOk = dialog.findViewById(R.id.btnok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ImageView imgsign = dialog.findViewById(R.id.imgsign);
        if (bit != null) {
            imgsign.setImageBitmap(bit);
        } else {
            Log.d("Bitmap", "its null");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnsubmit:
                // Checking the "all" button before fetching resets the filter to type 3, the
                // filter onSuccess redraws with. If the button was not already checked, its
                // listener redraws the previous records once before they are cleared.
                rbNone.setChecked(true);
                // Clearing the chart here means a fetch that fails or returns nothing leaves no
                // chart from the previous search.
                piechart.clear();
                getData();
                break;
            case R.id.btncancel:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
        }
    }

    public void getData() {
        String start_date = etStartDate.getText().toString().trim();
        String end_date = etEndDate.getText().toString().trim();
        // Both fields must pass Utils.chkUIDateIsValid, and focus moves to the first field that
        // fails.
        if (!Utils.chkUIDateIsValid(start_date)) {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            etStartDate.requestFocus();
            return;
        }
        if (!Utils.chkUIDateIsValid(end_date)) {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            etEndDate.requestFocus();
            return;
        }

        String strQueryDate;
        try {
            // Both dates are parsed as dd/MM/yyyy. A start after the end is rejected with a toast,
            // while equal dates are accepted. A parse failure ends the call without a message.
            SimpleDateFormat startDate = new SimpleDateFormat("dd/MM/yyyy");
            Date date1 = startDate.parse(start_date);
            Date date2 = startDate.parse(end_date);
            if (date1.compareTo(date2) > 0) {
                Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                return;
            }
            strQueryDate = "&date_from=" + Utils.getFormatDateAPI(start_date) + "&date_to=" + Utils.getFormatDateAPI(end_date);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        String strQuery = "";
        // An employee filter is added only when the typed text exactly matches a name in
        // listTeacher. Otherwise the query covers every employee of the school.
        if (listTeacher.contains(spTeacher.getText().toString())) {
            String strTeocher_Id = listofTeacher.get(listTeacher.indexOf(spTeacher.getText().toString())).get("Teacher_Identifier");
            // A teacher id is used when present and positive. Otherwise the staff id is used, so a
            // record with Teacher_Identifier "0" and Staff_Identifier "17" gives "&staff_id=17". A
            // record with neither id stops the request with a toast.
            if (strTeocher_Id != null && !strTeocher_Id.trim().equalsIgnoreCase("null") && Integer.parseInt(strTeocher_Id) > 0) {
                strQuery = "&teacher_id=" + strTeocher_Id;
            } else {
                String strStaff_Id = listofTeacher.get(listTeacher.indexOf(spTeacher.getText().toString())).get("Staff_Identifier");
                if (strStaff_Id == null || strStaff_Id.equals("null")) {
                    Utils.showToast(getActivity(), getString(R.string.no_staffid));
                    return;
                }
                strQuery = "&staff_id=" + Integer.parseInt(strStaff_Id);
            }
        }

        // Old rows are cleared before the request, so a failed or empty fetch leaves nothing to
        // sort or filter.
        listofTeacherData.clear();
        layout.removeAllViews();
        Map<String, String> map = new HashMap<String, String>();
        // The URL carries the school id, then the optional teacher or staff filter, then the date
        // range.
        map.put("url", Constant.URL + "teacher/attendance?school_id=" + pref.getSchoolId() + strQuery + strQueryDate);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {

                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            // An empty array draws nothing, so the list stays empty and the chart
                            // stays cleared.
                            if (jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonLeave = jsonArray
                                            .getJSONObject(i);
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    // getString throws on any missing key. The catch then shows
                                    // the raw response, and any records added before the failure
                                    // remain in listofTeacherData without being drawn.
                                    map.put("Teacher_Staff_Attendance_Identifier",
                                            jsonLeave.getString("Teacher_Staff_Attendance_Identifier"));
                                    map.put("Teacher_Identifier", jsonLeave.getString("Teacher_Identifier"));
                                    map.put("Staff_Identifier", jsonLeave.getString("Staff_Identifier"));
                                    map.put("User_Identifier", jsonLeave.getString("User_Identifier"));
                                    map.put("School_Identifier", jsonLeave.getString("School_Identifier"));
                                    map.put("School_Term_Identifier", jsonLeave.getString("School_Term_Identifier"));
                                    map.put("Attendance_Value", jsonLeave.getString("Attendance_Value"));
                                    map.put("Attendance_Date", jsonLeave.getString("Attendance_Date"));
                                    map.put("Attendance_Time", jsonLeave.getString("Attendance_Time"));
                                    map.put("Attendance_Comment", jsonLeave.getString("Attendance_Comment"));
                                    map.put("Signature", jsonLeave.getString("Signature"));
                                    map.put("Branch_Identifier", jsonLeave.getString("Branch_Identifier"));
                                    map.put("Frist_Name", jsonLeave.getString("Frist_Name"));
                                    map.put("Middle_Name", jsonLeave.getString("Middle_Name"));
                                    map.put("Last_Name", jsonLeave.getString("Last_Name"));
                                    // The staff arrival time wins when it is non-blank. Otherwise
                                    // the teacher arrival time is used, and optString yields an
                                    // empty string for a missing key, which the late checks treat
                                    // as absent.
                                    if (getText(jsonLeave.optString("Staff_Arrival_Time")).trim().length() > 0)
                                        map.put("Arrival_Time", jsonLeave.optString("Staff_Arrival_Time"));
                                    else map.put("Arrival_Time", jsonLeave.optString("Teacher_Arrival_Time"));
                                    listofTeacherData.add(map);
                                }
                                // The chart counts the full unsorted fetch once. Filtering and
                                // sorting later do not recount it.
                                getPieData();
                                setData(3);
                            }

                        } catch (Exception e) {
                            displayMessage(response);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String response) {
                        displayErrorAlert(response);
                    }
                });

    }

    private void setData(int attendanceType) {
        layout.removeAllViews();
        if (listofTeacherData == null || listofTeacherData.size() == 0) {
            return;
        }

        // Filters work on a copy, so removing rows here never changes listofTeacherData.
        List<HashMap<String, String>> tempDataList = new ArrayList<>(listofTeacherData);

        if (attendanceType == 1) {
            Iterator<HashMap<String, String>> it = tempDataList.iterator();
            while (it.hasNext()) {
                // Type 1 removes "Time Out" rows, ignoring case, so every other value, "Time In"
                // included, remains.
                if (it.next().get("Attendance_Value").equalsIgnoreCase("Time Out")) {
                    it.remove();
                }
            }
        }
        if (attendanceType == 2) {
            Iterator<HashMap<String, String>> it = tempDataList.iterator();
            while (it.hasNext()) {
                if (it.next().get("Attendance_Value").equalsIgnoreCase("Time In")) {
                    it.remove();
                }
            }
        }
        // Type 4 removes "Time Out" rows and on-time "Time In" rows. It keeps late rows, "Time In"
        // rows missing a time, rows whose times fail to parse, and rows with any other value. The
        // "Time In" match here is case-sensitive.
        if (attendanceType == 4) {
            Iterator<HashMap<String, String>> it = tempDataList.iterator();
            while (it.hasNext()) {
                HashMap<String, String> hData = it.next();
                if (hData.get("Attendance_Value").equalsIgnoreCase("Time Out")) {
                    it.remove();
                } else if (hData.get("Attendance_Value").equals("Time In") && getText(hData.get("Arrival_Time")).trim().length() > 0 && getText(hData.get("Attendance_Time")).trim().length() > 0) {
                    try {
                        // Attendance_Time is read as a 12-hour clock with an English AM/PM marker
                        // ("hh:mm a") and Arrival_Time as "hh:mm:ss". If either time fails to
                        // parse, the catch below keeps the row.
                        SimpleDateFormat dfA = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                        SimpleDateFormat dfT = new SimpleDateFormat("hh:mm:ss", Locale.getDefault());
                        String attTime = hData.get("Attendance_Time");
                        String arrTime = hData.get("Arrival_Time");
                        // Both parsed times fall on the same default date, so only the time of day
                        // is compared. For example, "09:15 AM" against "09:00:00" is after, so the
                        // row is late and kept. A time equal to the arrival time counts as on time
                        // and is removed.
                        if (!dfA.parse(attTime).after(dfT.parse(arrTime))) {
                            it.remove();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Type 5 mirrors type 4: it keeps on-time "Time In" rows and removes late ones and "Time
        // Out" rows, with the same handling of missing or unparsable times.
        if (attendanceType == 5) {
            Iterator<HashMap<String, String>> it = tempDataList.iterator();
            while (it.hasNext()) {
                HashMap<String, String> hData = it.next();
                if (hData.get("Attendance_Value").equalsIgnoreCase("Time Out")) {
                    it.remove();
                } else if (hData.get("Attendance_Value").equals("Time In") && getText(hData.get("Arrival_Time")).trim().length() > 0 && getText(hData.get("Attendance_Time")).trim().length() > 0) {
                    try {
                        SimpleDateFormat dfA = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                        SimpleDateFormat dfT = new SimpleDateFormat("hh:mm:ss", Locale.getDefault());
                        String attTime = hData.get("Attendance_Time");
                        String arrTime = hData.get("Arrival_Time");
                        if (dfA.parse(attTime).after(dfT.parse(arrTime))) {
                            it.remove();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < tempDataList.size(); i++) {
            HashMap<String, String> map = tempDataList.get(i);
            // The listeners below capture the filtered copy, and each row is tagged with its index
            // in that copy, so a tap reaches the record shown in that row even when a filter
            // removed earlier rows.
            final List<HashMap<String, String>> listofData = tempDataList;
            final View view = inflater.inflate(R.layout.rowreviewstaffteacherattendance, layout, false);
            view.setTag(i);
            TextView tvName = (TextView) view.findViewById(R.id.tvstudentname);
            TextView tvDate = (TextView) view.findViewById(R.id.tvdate);
            TextView tvAttendance = (TextView) view.findViewById(R.id.tvattendance);
            TextView tvTime = (TextView) view.findViewById(R.id.tvtime);
            TextView tvArrivalTime = (TextView) view.findViewById(R.id.tvarrivaltime);
            ImageView imgComment = (ImageView) view.findViewById(R.id.imgcomment);
            ImageView imgSign = (ImageView) view.findViewById(R.id.imgsign);
            // The name reads last, first, then middle.
            tvName.setText(getText(map.get("Last_Name") + " " + getText(map.get("Frist_Name")) + " " + getText(map.get("Middle_Name"))));
            tvDate.setText(getTextDesk(Utils.getDateForAPP(map.get("Attendance_Date"))));
            tvAttendance.setText(getTextDesk(map.get("Attendance_Value")));
            tvTime.setText(getTextDesk(map.get("Attendance_Time")));
            tvArrivalTime.setText(getTextDesk(map.get("Arrival_Time")));

            // This is the same late test used by the filters and the chart. A late row is drawn
            // fully in red, and a parse failure leaves the row in its default colors.
            if (map.get("Attendance_Value").equals("Time In") && getText(map.get("Arrival_Time")).trim().length() > 0 && getText(map.get("Attendance_Time")).trim().length() > 0) {
                try {
                    SimpleDateFormat dfA = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                    SimpleDateFormat dfT = new SimpleDateFormat("hh:mm:ss", Locale.getDefault());
                    String attTime = map.get("Attendance_Time");
                    String arrTime = map.get("Arrival_Time");

                    if (dfA.parse(attTime).after(dfT.parse(arrTime))) {
                        tvName.setTextColor(getResources().getColor(R.color.red));
                        tvDate.setTextColor(getResources().getColor(R.color.red));
                        tvAttendance.setTextColor(getResources().getColor(R.color.red));
                        tvTime.setTextColor(getResources().getColor(R.color.red));
                        tvArrivalTime.setTextColor(getResources().getColor(R.color.red));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            imgComment.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int pos = (Integer) view.getTag();
                    HashMap<String, String> map = listofData.get(pos);
                    // Any dialog already showing under the "dialog" tag is removed in the same
                    // transaction, so at most one comment dialog opens at a time.
                    FragmentTransaction ft = ((MainActivity) getActivity())
                            .getSupportFragmentManager().beginTransaction();
                    Fragment prev = ((MainActivity) getActivity())
                            .getSupportFragmentManager().findFragmentByTag(
                                    "dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    DialogFragment dialogFragment = CommentDialogFragment.newInstance();
                    // The comment is handed over through a static field on CommentDialogFragment
                    // rather than through arguments.
                    CommentDialogFragment.strComment = map.get("Attendance_Comment");
                    // Request code 8 identifies this dialog to the target fragment.
                    dialogFragment.setTargetFragment(ReviewStaffTeacherAttendanceFragment.this,
                            8);
                    dialogFragment.show(ft, "dialog");
                }
            });

            imgSign.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int pos = (Integer) view.getTag();
                    HashMap<String, String> map = listofData.get(pos);
                    // The signature is fetched on demand by attendance id instead of being read
                    // from the list record.
                    String id = map.get("Teacher_Staff_Attendance_Identifier");
                    getSignature(id);
                }
            });
            layout.addView(view);
        }

    }

    private void getSignature(String id) {
        Map<String, String> map = new HashMap<String, String>();
        // The request asks for the single record with this attendance id, and only the first
        // element of the response is used.
        map.put("url", Constant.URL + "teacher/attendance?school_id=" + pref.getSchoolId() + "&teacher_staff_attendance_id=" + id);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            if (jsonArray.length() > 0) {
                                JSONObject jsonLeave = jsonArray.getJSONObject(0);
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("Signature", jsonLeave.getString("Signature"));
                                // Constant.StringToBitMap decodes the Signature string into the
                                // bitmap that showSign displays.
                                Bitmap bit = Constant.StringToBitMap(map.get("Signature"));
                                showSign(bit);
                            } else {
                                Utils.showToast(getActivity(), getString(R.string.fail_record));
                            }
                        } catch (Exception e) {
                            // A response that is not a JSON array, or whose first element lacks
                            // Signature, shows the raw response as an error.
                            displayErrorAlert(response);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String response) {
                    }
                });
    }

    /**
     * Turns the checked radio button back into the filter type that onCheckedChanged uses. No
     * selection, or an unknown button, falls back to 3, the unfiltered view.
     */
    private int getCheckedType() {
        int checkedId = radioGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.rb1) return 1;
        if (checkedId == R.id.rb2) return 2;
        if (checkedId == R.id.rb4) return 4;
        if (checkedId == R.id.rb5) return 5;
        return 3;
    }

    /**
     * Sorts the stored records in place with the current asc_desc, so the next setData draws them
     * in the new order.
     */
    private void sortStringData(final String strField) {
        Collections.sort(listofTeacherData,
                new Comparator<HashMap<String, String>>() {
                    public int compare(HashMap<String, String> p1,
                                       HashMap<String, String> p2) {
                        return Utils.sortString(p1.get(strField),
                                p2.get(strField), asc_desc);
                    }
                });
    }

    /**
     * Compares the field as doubles, passing each raw value through convertNullToZerp before
     * Double.valueOf.
     */
    private void sortNumber(final String strField) {
        Collections.sort(listofTeacherData,
                new Comparator<HashMap<String, String>>() {
                    public int compare(HashMap<String, String> p1,
                                       HashMap<String, String> p2) {
                        return Utils.sortDouble(
                                Double.valueOf(convertNullToZerp(p1.get(strField))),
                                Double.valueOf(convertNullToZerp(p2.get(strField))), asc_desc);
                    }
                });
    }

    /**
     * Expects two counts: i[0] for on-time arrivals, drawn green, and i[1] for late arrivals,
     * drawn red. The colors are added in the same order as the entries, which pairs each color
     * with its slice.
     */
    private void buildPieChart(int i[]) {
        Log.e("Pie Chart", "Building Pie Chart");
        piechart.setDrawHoleEnabled(true);
        piechart.setHoleRadius(10f);
        piechart.setHoleColor(Color.WHITE);
        piechart.setTransparentCircleRadius(4f);
        piechart.animateY(1000, Easing.EasingOption.EaseInOutCubic);
        // Slice labels are hidden, so only the formatted counts appear on the chart.
        piechart.setDrawEntryLabels(false);
        piechart.setEntryLabelColor(Color.WHITE);
        piechart.getDescription().setEnabled(false);

        ArrayList<PieEntry> entries = new ArrayList<>();
        entries.add(new PieEntry(i[0], getString(R.string.ntlate)));
        entries.add(new PieEntry(i[1], getString(R.string.late)));
        piechart.setEntryLabelTextSize(13f);

        List<Integer> colors = new ArrayList<Integer>();
        colors.add(getResources().getColor(R.color.realgreen));
        colors.add(getResources().getColor(R.color.red));
        PieDataSet set = new PieDataSet(entries, "");
        set.setColors(colors);
        set.setSliceSpace(1f);
        set.setSelectionShift(5f);

        PieData data = new PieData(set);
        data.setValueTextSize(13f);
        data.setValueTextColor(Color.BLACK);
        // NoDecimalFormatter shows the counts without decimals.
        data.setValueFormatter(new NoDecimalFormatter());
        piechart.setData(data);
    }

    private void getPieData() {
        // Index 0 counts on-time arrivals and index 1 counts late ones. Only "Time In" rows with
        // both times present are counted, and a row whose times fail to parse is skipped.
        int[] data = new int[]{0, 0};
        for (int i = 0; i < listofTeacherData.size(); i++) {
            HashMap<String, String> hData = listofTeacherData.get(i);
            if (hData.get("Attendance_Value").equals("Time In") && getText(hData.get("Arrival_Time")).trim().length() > 0 && getText(hData.get("Attendance_Time")).trim().length() > 0) {
                try {
                    SimpleDateFormat dfA = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                    SimpleDateFormat dfT = new SimpleDateFormat("hh:mm:ss", Locale.getDefault());
                    String attTime = hData.get("Attendance_Time");
                    String arrTime = hData.get("Arrival_Time");

                    // For example, three "Time In" rows at "08:55 AM", "09:00 AM" and "09:10 AM"
                    // against "09:00:00" give {2, 1}, because a time equal to the arrival time
                    // counts as on time.
                    if (dfA.parse(attTime).after(dfT.parse(arrTime))) {
                        data[1]++;
                    } else
                        data[0]++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        buildPieChart(data);
    }

    // Opens a date picker that fills the start or end date field
    private View.OnClickListener mShowDatePickerDueDate = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A new picker is made for each tap. Only the two date icons are wired to this
            // listener, and each one chooses which field the picked date fills.
            PastDatePickerDialog newFragment = new PastDatePickerDialog();
            switch (v.getId()) {
                case R.id.imgstartdate:
                    newFragment.setEditTextToDisplay(etStartDate);
                    break;
                case R.id.imgenddate:
                    newFragment.setEditTextToDisplay(etEndDate);
                    break;
            }
            newFragment.show(getChildFragmentManager(), null);
        }
    };

}
