/*
 * Shows a filterable per-day summary of tracked billable activities for a school, split between
 * students and employees, with totals, CSV export and drill-down into one day's details.
 * onCreateView binds the views, loads classrooms and activity items from cached preference JSON,
 * and may preselect a canteen-type activity when opened with a "title" argument. Submitting
 * validates the form and calls getDailyAct, which queries the daily_activity_summary endpoint and
 * fills either listOfStudentActivity or listOfEmpActivity. setStudentData or setTeacherData then
 * redraws the rows, the totals and exportArray from that list. Several pairs of lists are kept
 * index-aligned, one holding maps and the other the names shown in a dropdown, and lookups rely on
 * that alignment.
 */
package com.telvavan.infoviewsims.fragment.administration;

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

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.student.ReviewStudentDailyActivity;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolDailyActivitySummary extends BaseFragment {
    private LinearLayout llayout;
    private TextView tvTotalTrans, tvTotalAmount;
    private RelativeLayout relBranch, relClassroom, relActivity;
    private AutoCompleteTextView spClassroom, spSchoolTerm, spActivity, spBranch;
    private EditText edtStartDate, edtEndDate;
    private ImageView imgActivity;
    private RadioButton rbEmployee;
    private UserPreference pref;
    /**
     * Branch maps and branch names are copied from SchoolBranch when the fragment is built, with
     * listBranch.get(i) naming listOfBranch.get(i); the branch listener turns a chosen name into
     * its map through this shared index.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    /**
     * listOfClassroom holds the classrooms currently offered, possibly narrowed to one branch,
     * while masterListOfClassroom keeps every branch-filtered classroom so the narrowing can be
     * undone; listofInvoice holds only activity-tracked invoice items. Search results go to
     * listOfStudentActivity or listOfEmpActivity depending on the radio choice.
     */
    private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<>(), listofInvoice = new ArrayList<>(), listOfStudentActivity = new ArrayList<>(), listOfEmpActivity = new ArrayList<>(), masterListOfClassroom = new ArrayList<>();
    /**
     * Display names for the classroom and activity dropdowns, index-aligned with listOfClassroom
     * and listofInvoice; these list objects are handed to setDropdownFilter once and are
     * afterwards cleared and refilled in place rather than replaced.
     */
    private List<String> listClassroom = new ArrayList<>(), listInvoiceItem = new ArrayList<>();
    /**
     * asc_desc is passed to Utils.sortDate and flipped after every date-header tap, so consecutive
     * taps alternate the order; titleRedirect is set by setDefaultFeeding and makes drill-downs
     * carry a "Canteen" title.
     */
    private boolean asc_desc = false, titleRedirect = false;
    /**
     * CSV rows for the export button, rebuilt by each render; null until the first search or
     * render.
     */
    private JSONArray exportArray;

    /**
     * The order below matters: initUI must bind the dropdown views before getClassroom and
     * getSchoolInvoice attach adapters to them, and setDefaultFeeding must run after
     * getSchoolInvoice because it searches listofInvoice.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.school_daily_activity_summary, container, false);
        setTitle(getString(R.string.school_daily_act_summary));
        pref = new UserPreference(getActivity());

        initUI(v);

        getClassroom();
        getSchoolInvoice();
        setDefaultFeeding();
        return v;
    }

    private void initUI(View v) {
        relBranch = v.findViewById(R.id.relbranch);
        relActivity = v.findViewById(R.id.relactivity);
        relClassroom = v.findViewById(R.id.relclassroom);
        spBranch = v.findViewById(R.id.spbranch);
        spClassroom = v.findViewById(R.id.spclassroom);
        spActivity = v.findViewById(R.id.spbillitemtype);
        spActivity.setHint(getString(R.string.select) + " " + getString(R.string.activity));
        edtStartDate = v.findViewById(R.id.etstartdate);
        edtEndDate = v.findViewById(R.id.etenddate);
        llayout = v.findViewById(R.id.llayout);
        tvTotalTrans = v.findViewById(R.id.tvtotal);
        tvTotalAmount = v.findViewById(R.id.tvtotalamount);
        TextView tvStdEmp = v.findViewById(R.id.tvname);
        RadioButton rbStudent = v.findViewById(R.id.rb2);
        rbEmployee = v.findViewById(R.id.rb3);
        ImageView imgClassroom = v.findViewById(R.id.imgclassroom), imgStartDate = v.findViewById(R.id.imgstartdate), imgEndDate = v.findViewById(R.id.imgenddate), imgBranch = v.findViewById(R.id.imgbranch);
        imgActivity = v.findViewById(R.id.imgbillitemtype);

        setDropdownFilter(spClassroom, imgClassroom, listClassroom);
        setDropdownFilter(spActivity, imgActivity, listInvoiceItem);
        setDropdownFilter(spBranch, imgBranch, listBranch);

        //filter
        v.findViewById(R.id.tvdate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Order Desc & ASC
                if (rbEmployee.isChecked()) {
                    // A tap on the date header sorts the list for the active radio choice by
                    // parsed Activity_Date and redraws it from memory, without a new request.
                    Collections.sort(listOfEmpActivity, new Comparator<HashMap<String, String>>() {
                        @Override
                        public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                            return Utils.sortDate(Utils.getDateForAPP(lhs.get("Activity_Date")), Utils.getDateForAPP(rhs.get("Activity_Date")), asc_desc);
                        }
                    });
                    setTeacherData();
                } else {
                    Collections.sort(listOfStudentActivity, new Comparator<HashMap<String, String>>() {
                        @Override
                        public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                            return Utils.sortDate(Utils.getDateForAPP(lhs.get("Activity_Date")), Utils.getDateForAPP(rhs.get("Activity_Date")), asc_desc);
                        }
                    });
                    setStudentData();
                }
                // Flipped only after sorting, so the first tap sorts with false and the next with
                // true.
                asc_desc = !asc_desc;

            }
        });

        rbStudent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                relClassroom.setVisibility(View.VISIBLE);
                // The two radio buttons are unchecked by hand here, so choosing one clears the
                // other; the classroom row is shown again because classroom filtering applies only
                // to student searches.
                rbEmployee.setChecked(false);
                tvStdEmp.setText(getString(R.string.student));

                // Redraws whatever student rows the last search left; after an employee search
                // this is empty, since getDailyAct clears both result lists.
                setStudentData();
            }
        });
        rbEmployee.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                relClassroom.setVisibility(View.GONE);
                // Employee mode hides the classroom selector; getDailyAct sends no classroom or
                // activity id for employee searches.
                rbEmployee.setChecked(true);
                tvStdEmp.setText(getString(R.string.employee));
                setTeacherData();
            }
        });

        imgStartDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each date icon opens a fresh picker that writes the chosen date into its own
                // EditText.
                DatePickerFragment newFragment = new DatePickerFragment();
                newFragment.setEditTextToDisplay(edtStartDate);
                newFragment.show(getChildFragmentManager(), null);
            }
        });
        imgEndDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DatePickerFragment newFragment = new DatePickerFragment();
                newFragment.setEditTextToDisplay(edtEndDate);
                newFragment.show(getChildFragmentManager(), null);
            }
        });

        v.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // exportArray holds the rows of whichever list was drawn last, so the export
                // follows what is on screen.
                normalCSVExportDialog("School Daily Activity Summary Report", pref.getSchoolId(), pref.getSchoolName(), pref.getSchoolEmail(), exportArray);
            }
        });

        v.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String strStartDate = edtStartDate.getText().toString().trim(), strEndDate = edtEndDate.getText().toString().trim();

                // Checks run in this order and stop at the first failure: activity text that
                // exactly matches a name in listInvoiceItem, both dates non-empty, and both dates
                // accepted by Utils.chkUIDateIsValid.
                if (!listInvoiceItem.contains(spActivity.getText().toString()))
                    Utils.showToast(getActivity(), getString(R.string.select) + " " + getString(R.string.activity));
                else if (strStartDate.length() == 0)
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.startdate));
                else if (strEndDate.length() == 0)
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.enddate));
                else if (!Utils.chkUIDateIsValid(strStartDate) || !Utils.chkUIDateIsValid(strEndDate))
                    Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                else {
                    try {
                        Date startDate, endDate;
                        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                        startDate = format.parse(strStartDate);
                        endDate = format.parse(strEndDate);

                        // Only an end date before the start date is rejected, so a single-day
                        // range with equal dates passes.
                        if (endDate.before(startDate)) {
                            Utils.showToast(getActivity(), getString(R.string.dateerror));
                            return;
                        }

                        // The argument is appended as the raw tail of the query string: employee
                        // mode adds staff=1&teacher=1, while "Student" becomes a bare &Student
                        // parameter and also switches on the classroom and activity filters in
                        // getDailyAct.
                        if (rbEmployee.isChecked())
                            getDailyAct("staff=1&teacher=1");
                        else
                            getDailyAct("Student");
                    } catch (Exception e) {
                        // A parse failure here is only logged, so no request is sent and the
                        // screen keeps its previous rows.
                        e.printStackTrace();
                    }
                }
            }
        });

        // The branch selector is shown only when SchoolBranch supplied at least one branch.
        if (listOfBranch.size() > 0)
            relBranch.setVisibility(View.VISIBLE);

        // With exactly one branch its name is pre-filled; this fires neither the item listener nor
        // the text watcher registered below, so the classroom list is not narrowed by it.
        if (listBranch.size() == 1)
            spBranch.setText(listBranch.get(0));

        spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int arg2, long arg3) {
                String selectedBranch = spBranch.getText().toString();
                // Finds the chosen branch map through the shared index of listBranch and
                // listOfBranch and copies it before reading Branch_Identifier.
                HashMap<String, String> selectedBranchObj = new HashMap<>(listOfBranch.get(listBranch.indexOf(selectedBranch)));
                String selectedBranchIdentifier = selectedBranchObj.get("Branch_Identifier");

                if (listBranch.contains(selectedBranch)) {
                    spClassroom.setText("");
                    listOfClassroom.clear();
                    listClassroom.clear();

                    // Rebuilds listOfClassroom from masterListOfClassroom, keeping classrooms
                    // whose Branch_Identifier matches ignoring case; setClassroom then re-sorts it
                    // and rebuilds the names so both lists stay aligned. The old classroom text is
                    // cleared because it may belong to another branch.
                    for (HashMap<String, String> classAllObj : masterListOfClassroom) {
                        if (selectedBranchIdentifier.equalsIgnoreCase(classAllObj.get("Branch_Identifier"))) {
                            listOfClassroom.add(classAllObj);
                        }
                    }

                    setClassroom();
                }
            }
        });

        spBranch.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString().trim();
                // Only fully clearing the branch text restores every classroom from the master
                // copy; edited but non-empty text leaves the current list alone.
                if (str.length() == 0) {
                    spClassroom.setText("");
                    listOfClassroom.clear();
                    listClassroom.clear();
                    listOfClassroom = new ArrayList<>(masterListOfClassroom);
                    setClassroom();
                }
            }
        });

    }


    private void getDailyAct(final String stdEmployee) {

        // The screen, both result lists, the totals and the export are reset before the request,
        // so a failed or empty response leaves nothing from the previous search.
        llayout.removeAllViews();
        listOfStudentActivity.clear();
        listOfEmpActivity.clear();
        tvTotalAmount.setText(getString(R.string.total_amount) + ": 0.00");
        tvTotalTrans.setText(getString(R.string.total_trans) + ": 0");
        exportArray = new JSONArray();

        String startDate = Utils.sendDateToApi(edtStartDate.getText().toString());
        String endDate = Utils.sendDateToApi(edtEndDate.getText().toString());

        String subUrl = "daily_activity_summary?" + "school_id=" + pref.getSchoolId();

        if (stdEmployee.equalsIgnoreCase("student")) {
            // Classroom and activity ids are added only if the typed text exactly matches a
            // dropdown name; that name's index in listClassroom or listInvoiceItem selects the map
            // holding the id.
            if (listClassroom.contains(spClassroom.getText().toString()))
                subUrl += "&class_id=" + listOfClassroom.get(listClassroom.indexOf(spClassroom.getText().toString())).get("Classroom_Identifier");

            if (listInvoiceItem.contains(spActivity.getText().toString()))
                subUrl += "&invoice_id=" + listofInvoice.get(listInvoiceItem.indexOf(spActivity.getText().toString())).get("School_Invoice_Item_Identifier");
        }

        HashMap<String, Object> taskParams = new HashMap<>();
        // Example for a student search with classroom and activity chosen: Constant.URL +
        // "daily_activity_summary?school_id=S&class_id=C&invoice_id=I&start_date=A&end_date=B&Student",
        // where A and B are the form dates converted by Utils.sendDateToApi.
        taskParams.put("url", Constant.URL + subUrl + "&start_date=" + startDate + "&end_date=" + endDate + "&" + stdEmployee);

        new ParseController(getActivity(), ParseController.HttpMethod.GET, taskParams, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            public void onSuccess(String response) {

                try {
                    // The response must be a JSON array; an empty one shows a no-record toast and
                    // leaves the screen cleared.
                    JSONArray reportArrAPI = new JSONArray(response);

                    if (reportArrAPI.length() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.fail_record));
                    } else {
                        for (int i = 0; i < reportArrAPI.length(); i++) {
                            HashMap<String, String> reportHM = new HashMap<>();

                            JSONObject jsonObject = reportArrAPI.getJSONObject(i);

                            // Activity_Date, Unit_Price and Amount are required: a record lacking
                            // one throws, the catch below ends the loop, and nothing is drawn.
                            // Students and Employee_Count use optString, which gives an empty
                            // string when the key is absent.
                            reportHM.put("Activity_Date", jsonObject.getString("Activity_Date"));
                            reportHM.put("Students", jsonObject.optString("Students"));
                            reportHM.put("Employee_Count", jsonObject.optString("Employee_Count"));
                            reportHM.put("Unit_Price", jsonObject.getString("Unit_Price"));
                            reportHM.put("Amount", jsonObject.getString("Amount"));

                            // The target list is chosen from the radio state at the moment the
                            // response arrives.
                            if (rbEmployee.isChecked()) {
                                listOfEmpActivity.add(reportHM);
                            } else {
                                listOfStudentActivity.add(reportHM);
                            }
                        }

                        if (rbEmployee.isChecked()) {
                            setTeacherData();
                        } else {
                            setStudentData();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void onFailed(String str) {
                displayErrorAlert(str);
            }
        });

    }

    /**
     * Redraws the student rows from listOfStudentActivity and rebuilds exportArray and both totals
     * in the same pass, so all three describe the same list in the same order. Example: amounts
     * "10.50" and "4.50" give a total of 15.0, formatted by Utils.dFormatter, and a transaction
     * count of 2.
     */
    private void setStudentData() {
        llayout.removeAllViews();
        exportArray = new JSONArray();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        double totalAmount = 0;
        for (int i = 0; i < listOfStudentActivity.size(); i++) {
            final View row = inflater.inflate(R.layout.row_daily_act_summary,
                    llayout, false);
            // The tag stores the row's list index; every sort redraws all rows, so the tag read on
            // click still points to the matching entry.
            row.setTag(Integer.valueOf(i));

            HashMap<String, String> daily = listOfStudentActivity.get(i);

            TextView tvName = row.findViewById(R.id.tvname);
            TextView tvUnit = row.findViewById(R.id.tvunit);
            TextView tvTotal = row.findViewById(R.id.tvtotal);
            TextView tvDate = row.findViewById(R.id.tvdate);

            tvName.setText(daily.get("Students"));
            tvUnit.setText(getTextDesk(daily.get("Unit_Price")));
            tvTotal.setText(getTextDesk(daily.get("Amount")));
            tvDate.setText(Utils.getFormatDateAPP(daily.get("Activity_Date")));

            // The total is summed from the raw Amount strings through convertNullToZerp, not from
            // the getTextDesk text shown in the row.
            totalAmount = totalAmount + Double.valueOf(convertNullToZerp(daily.get("Amount")));

            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    int tag = (int) row.getTag();
                    HashMap<String, String> daily = listOfStudentActivity.get(tag);

                    // The drill-down gets the formatted date, the mode and the current activity
                    // and classroom texts, and is opened through mCommitCallback.
                    Bundle bundle = new Bundle();
                    bundle.putString("Activity_Date", Utils.getFormatDateAPP(daily.get("Activity_Date")));
                    bundle.putString("Student_Employee", "Student");
                    bundle.putString("Invoice_Item", spActivity.getText().toString());
                    bundle.putString("Classroom", spClassroom.getText().toString());
                    if (titleRedirect)
                        bundle.putString("title", "Canteen");

                    ReviewStudentDailyActivity reg = new ReviewStudentDailyActivity();
                    reg.setArguments(bundle);

                    mCommitCallback.onFragmentCommit(reg, true);
                }
            });

            llayout.addView(row);

            try {
                JSONObject object = new JSONObject();
                // Each export row takes the displayed date and the getText form of both amounts,
                // under column names for the student layout.
                object.put("Date", tvDate.getText());
                object.put("Students", daily.get("Students"));
                object.put("Unit Amount", getText(daily.get("Unit_Price")));
                object.put("Amount", getText(daily.get("Amount")));

                exportArray.put(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        tvTotalAmount.setText(getString(R.string.total_amount) + ": " + Utils.dFormatter.format(totalAmount));
        tvTotalTrans.setText(getString(R.string.total_trans) + ": " + listOfStudentActivity.size());

    }

    /**
     * Works like setStudentData over listOfEmpActivity, with Employee_Count in the name column and
     * an "Employees" export column; drill-downs carry "Employee" and no classroom.
     */
    private void setTeacherData() {
        llayout.removeAllViews();
        exportArray = new JSONArray();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        double totalAmount = 0;
        for (int i = 0; i < listOfEmpActivity.size(); i++) {
            final View row = inflater.inflate(R.layout.row_daily_act_summary,
                    llayout, false);
            row.setTag(Integer.valueOf(i));

            HashMap<String, String> daily = listOfEmpActivity.get(i);

            TextView tvName = row.findViewById(R.id.tvname);
            TextView tvUnit = row.findViewById(R.id.tvunit);
            TextView tvTotal = row.findViewById(R.id.tvtotal);
            TextView tvDate = row.findViewById(R.id.tvdate);

            tvName.setText(daily.get("Employee_Count"));
            tvUnit.setText(getTextDesk(daily.get("Unit_Price")));
            tvTotal.setText(getTextDesk(daily.get("Amount")));
            tvDate.setText(Utils.getFormatDateAPP(daily.get("Activity_Date")));

            totalAmount = totalAmount + Double.valueOf(convertNullToZerp(daily.get("Amount")));

            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    int tag = (int) row.getTag();
                    HashMap<String, String> daily = listOfEmpActivity.get(tag);

                    Bundle bundle = new Bundle();
                    bundle.putString("Activity_Date", Utils.getFormatDateAPP(daily.get("Activity_Date")));
                    bundle.putString("Student_Employee", "Employee");
                    bundle.putString("Invoice_Item", spActivity.getText().toString());
                    if (titleRedirect)
                        bundle.putString("title", "Canteen");

                    ReviewStudentDailyActivity reg = new ReviewStudentDailyActivity();
                    reg.setArguments(bundle);

                    mCommitCallback.onFragmentCommit(reg, true);
                }
            });

            llayout.addView(row);

            try {
                JSONObject object = new JSONObject();
                object.put("Date", tvDate.getText());
                object.put("Employees", daily.get("Employee_Count"));
                object.put("Unit Amount", getText(daily.get("Unit_Price")));
                object.put("Amount", getText(daily.get("Amount")));

                exportArray.put(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        tvTotalAmount.setText(getString(R.string.total_amount) + ": " + Utils.dFormatter.format(totalAmount));
        tvTotalTrans.setText(getString(R.string.total_trans) + ": " + listOfEmpActivity.size());

    }

    /**
     * Fills the classroom lists from cached JSON in UserPreference. Classroom_Identifier and
     * Classroom_Name are required: a missing one throws into the catch, skipping the branch
     * filtering and adapter setup. Branch_Identifier is optional and becomes an empty string.
     */
    private void getClassroom() {
        listOfClassroom.clear();

        try {
            JSONArray classArray = new JSONArray(pref.getClassroomCache());

            if (classArray.length() > 0) {

                for (int i = 0; i < classArray.length(); i++) {
                    JSONObject jsonObject = classArray.getJSONObject(i);

                    HashMap<String, String> hmClassroom = new HashMap<>();
                    hmClassroom.put("Classroom_Identifier", jsonObject.getString("Classroom_Identifier"));
                    hmClassroom.put("Classroom_Name", jsonObject.getString("Classroom_Name"));
                    hmClassroom.put("Branch_Identifier", jsonObject.optString("Branch_Identifier"));

                    listOfClassroom.add(hmClassroom);
                }

            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_record));
            }

            // Classrooms are narrowed by SchoolBranch.filterBranch, and the result is also saved
            // as masterListOfClassroom, the base that branch selection filters from.
            if (listOfClassroom.size() > 0) {
                listOfClassroom = new ArrayList<>(SchoolBranch.filterBranch(listOfClassroom));
                masterListOfClassroom = new ArrayList<>(listOfClassroom);
                setClassroom();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sorts listOfClassroom by name and rebuilds listClassroom in that order, so index i of both
     * lists is the same classroom, then gives the dropdown a new adapter. compareTo is
     * case-sensitive, so "B" sorts before "a".
     */
    public void setClassroom() {
        listClassroom.clear();

        Collections.sort(listOfClassroom, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> hm1, HashMap<String, String> hm2) {
                String classname1 = hm1.get("Classroom_Name");
                String classname2 = hm2.get("Classroom_Name");

                return classname1.compareTo(classname2);
            }
        });

        for (HashMap<String, String> hmClass : listOfClassroom) {
            String strClassroom = hmClass.get("Classroom_Name");
            listClassroom.add(strClassroom);
        }

        spClassroom.setAdapter(spinnerAdap2(listClassroom));
    }

    /**
     * Loads activity items from the cached billable-item JSON, keeping only those whose
     * Track_Activity is "1". A missing required field throws, but the finally block still rebuilds
     * the names and adapter from the items kept before the failure, so listofInvoice and
     * listInvoiceItem stay aligned.
     */
    private void getSchoolInvoice() {
        try {
            listofInvoice.clear();
            JSONArray reportArrAPI = new JSONArray(pref.getbillabeItemsCache());
            if (reportArrAPI.length() > 0) {
                for (int i = 0; i < reportArrAPI.length(); i++) {
                    HashMap<String, String> reportHM = new HashMap<>();

                    JSONObject jsonObject = reportArrAPI.getJSONObject(i);

                    reportHM.put("School_Invoice_Item_Identifier", jsonObject.getString("School_Invoice_Item_Identifier"));
                    reportHM.put("School_Invoice_Item_Name", jsonObject.getString("School_Invoice_Item_Name"));
                    reportHM.put("School_Invoice_Item_Description", jsonObject.getString("School_Invoice_Item_Description"));
                    reportHM.put("GL_Account_Type_Identifier", jsonObject.getString("GL_Account_Type_Identifier"));
                    reportHM.put("Default_Amount", jsonObject.getString("Default_Amount"));
                    reportHM.put("Track_Activity", jsonObject.optString("Track_Activity"));

                    if (reportHM.get("Track_Activity").equalsIgnoreCase("1"))
                        listofInvoice.add(reportHM);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            listInvoiceItem.clear();
            for (HashMap<String, String> itemObj : listofInvoice) {
                listInvoiceItem.add(itemObj.get("School_Invoice_Item_Name"));
            }

            spActivity.setAdapter(spinnerAdap2(listInvoiceItem));
        }
    }

    /**
     * When opened with a "title" argument, switches to the canteen title and preselects an
     * activity whose name contains feeding, canteen, meal, lunch or snack in any case, then hides
     * the activity selector. The loop does not stop at a match, so the last match wins: with
     * "Lunch" then "Snack Bar", "Snack Bar" is selected. With no match the selector stays visible
     * and titleRedirect stays false.
     */
    private void setDefaultFeeding() {
        Bundle ext = getArguments();
        if (ext != null && ext.containsKey("title")) {
            setTitle(getString(R.string.summary_canteen_review));
            for (HashMap<String, String> hmInvoice : listofInvoice) {
                if (hmInvoice.get("School_Invoice_Item_Name").toLowerCase().contains("feeding") || hmInvoice.get("School_Invoice_Item_Name").toLowerCase().contains("canteen") || hmInvoice.get("School_Invoice_Item_Name").toLowerCase().contains("meal") || hmInvoice.get("School_Invoice_Item_Name").toLowerCase().contains("lunch") || hmInvoice.get("School_Invoice_Item_Name").toLowerCase().contains("snack")) {
                    spActivity.setText(hmInvoice.get("School_Invoice_Item_Name"));
                    relActivity.setVisibility(View.GONE);
                    titleRedirect = true;
                }
            }
        }
    }
}
