/*
 * Builds an on-screen activity report for one school employee and exports it as CSV. At view
 * creation, active teachers and staff are read from the cached employee JSON in UserPreference,
 * narrowed by branch and listed in the employee dropdown; choosing a branch narrows that list
 * further, and choosing a school term fills the date fields. Submit checks the inputs and sends a
 * GET to the user_activities endpoint. Each returned activity is kept as a string map and grouped
 * by its App_User_Audit_Identifier, and each group is numbered as one login. setData then draws
 * the rows and fills exportArray, which the export link hands to normalCSVExportDialog.
 */
package com.telvavan.infoviewsims.fragment.teacher;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.Employee;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmployeeActivityReport extends BaseFragment {

    /**
     * Copies of the static branch and term lists, taken when the fragment is constructed. The
     * branch and term listeners use a name's position in listBranch or listTerm to index
     * listOfBranch or listOfSchoolTerm, so each pair is treated as parallel lists.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    private ArrayList<HashMap<String, String>> listOfBranchEmployees = new ArrayList<>();
    /**
     * One map per activity returned by the last request, in response order. Rows in the table keep
     * their index into this list as a view tag.
     */
    private ArrayList<HashMap<String, String>> listOfEmployeeLogins = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm);
    /**
     * Labels "Login 1", "Login 2" and so on. Label n stands for entry n-1 of the sorted
     * listOfAppUserIds.
     */
    private ArrayList<String> listEmployeeLogins = new ArrayList<>();
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    private List<String> listTerm = new ArrayList<>(SchoolTerm.listSchoolTerm);
    /**
     * Display names "First Last" built by setEmployees. Entry i names the map at index i of
     * listOfEmployees, and lookups from the dropdown text rely on that match.
     */
    private ArrayList<String> listEmployees = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfTeacher = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfStaff = new ArrayList<>();
    /**
     * Snapshot of the branch-filtered employees from the cache, used to restore the list when the
     * branch field is cleared.
     */
    private ArrayList<HashMap<String, String>> masterListOfEmployees = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfEmployees = new ArrayList<>();
    /**
     * The set removes repeated audit identifiers while rows are read; the list holds them sorted,
     * to give the login numbering.
     */
    private List<String> listOfAppUserIds = new ArrayList<>();
    private Set<String> setOfAppUserIds = new HashSet<>();
    private LinearLayout lLoginCount;
    private String[] strEmployee, strLoginCount;
    private EditText etStartDate, etEndDate;
    private AutoCompleteTextView spnSelectEmployee, spnSelectLogin, spBranch, spSchoolTerm;
    private UserPreference pref;
    private Button submit;
    private RelativeLayout relBranch, relLoginCount;
    private ImageButton ibStartCalendar, ibEndCalendar;
    private LinearLayout linearTableHeader;
    /**
     * Set to null when a request starts and rebuilt by setData. It stays null when no rows were
     * drawn.
     */
    private JSONArray exportArray;
    /**
     * Makes sure the fragment arguments trigger a request only once.
     */
    private boolean isArgsApplied;

    // Listener
    private View.OnClickListener mShowDatePicker = new View.OnClickListener() {
        public void onClick(View view) {

            // Create and show the dialog.
            PastDatePickerDialog newFragment = new PastDatePickerDialog();

            // One listener serves both calendar buttons, and the clicked button's id picks which
            // EditText the dialog writes to.
            switch (view.getId()) {

                case R.id.ibend_calendar:

                    newFragment.setEditTextToDisplay(etEndDate);
                    break;

                case R.id.ibstart_calendar:

                    newFragment.setEditTextToDisplay(etStartDate);
                    break;
            }

            newFragment.show(getChildFragmentManager(), null);


        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Fields outlive the view, so when logins are already loaded the table is redrawn into the
        // newly inflated layout that onCreateView made just before this call.
        if (listOfEmployeeLogins.size() > 0) {

            setData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.employee_activity_report, container, false);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.employee_activity_report));
        initUI(v);
        // Fills the employee dropdown and, if arguments name an employee, starts the report at
        // once.
        getSchoolEmployees();// Get Employee List
        return v;

    }

    /**
     * Method to Initialize UI
     */
    private void initUI(View v) {

        // Find Views
        relBranch = (RelativeLayout) v.findViewById(R.id.relbranch);
        relLoginCount = (RelativeLayout) v.findViewById(R.id.rellogincount);
        spBranch = (AutoCompleteTextView) v.findViewById(R.id.spbranch);
        spSchoolTerm = (AutoCompleteTextView) v.findViewById(R.id.spschoolterm);
        spnSelectEmployee = (AutoCompleteTextView) v.findViewById(R.id.spemployee);
        spnSelectLogin = (AutoCompleteTextView) v.findViewById(R.id.splogincount);
        submit = (Button) v.findViewById(R.id.btnSubmit);
        etStartDate = (EditText) v.findViewById(R.id.etstart_date);
        etEndDate = (EditText) v.findViewById(R.id.etend_date);
        ibStartCalendar = (ImageButton) v.findViewById(R.id.ibstart_calendar);
        ibStartCalendar.setOnClickListener(mShowDatePicker);
        ibEndCalendar = (ImageButton) v.findViewById(R.id.ibend_calendar);
        ibEndCalendar.setOnClickListener(mShowDatePicker);
        lLoginCount = (LinearLayout) v.findViewById(R.id.linearLoginCountRow);
        linearTableHeader = (LinearLayout) v.findViewById(R.id.linearTableHeader);
        TextView tvExport = (TextView) v.findViewById(R.id.tvexport);
        tvExport.setPaintFlags(tvExport.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Find Views
        ImageView imgEmployee = (ImageView) v.findViewById(R.id.imgemployee);
        ImageView imgLoginCount = (ImageView) v.findViewById(R.id.imglogincount);
        ImageView imgBranch = (ImageView) v.findViewById(R.id.imgbranch);
        ImageView imgSchoolTerm = (ImageView) v.findViewById(R.id.imgschoolterm);

        // Set DropDown Filter
        setDropdownFilter(spnSelectEmployee, imgEmployee, listEmployees);
        setDropdownFilter(spnSelectLogin, imgLoginCount, listEmployeeLogins);
        setDropdownFilter(spBranch, imgBranch, listBranch);
        setDropdownFilter(spSchoolTerm, imgSchoolTerm, listTerm);


        // XML Strings
        strEmployee = getResources().getStringArray(R.array.employee);
        strLoginCount = getResources().getStringArray(R.array.login_count);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String strstartDate = etStartDate.getText().toString();
                String strendDate = etEndDate.getText().toString();

                // The typed text must exactly match one built display name. When two employees
                // share a full name, indexOf resolves to the first of them.
                if (listEmployees.indexOf(spnSelectEmployee.getText().toString()) <= -1) {// Select Employee

                    Utils.showToast(getActivity(), strEmployee[0]);

                } else if (getText(strstartDate).trim().length() == 0 || getText(strendDate).trim().length() == 0) {// Start End Date

                    Utils.showToast(getActivity(), getString(R.string.enter_startend_date));

                } else if (!(Utils.chkUIDateIsValid(strstartDate) && Utils.chkUIDateIsValid(strendDate))) {//Valid Date

                    Utils.showToast(getActivity(), getResources().getString(R.string.datevaliderror));
                } else {

                    if ((Utils.chkUIDateIsValid(strstartDate) && Utils.chkUIDateIsValid(strendDate))) {

                        // Dates are compared as dd/MM/yyyy, so equal start and end dates pass and
                        // only a start later than the end is rejected.
                        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy");
                        try {

                            Date startDate = dateTimeFormat.parse(strstartDate);
                            Date endDate = dateTimeFormat.parse(strendDate);
                            if (startDate.after(endDate)) {// Valid Date
                                Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                            } else {

                                getDetailedEmployeeLoginInfo();// Get Login Info
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }


            }
        });

        // The branch row is shown only when the school has branches.
        if (listOfBranch.size() > 0) {

            relBranch.setVisibility(View.VISIBLE);
        }

        spBranch.setAdapter(spinnerAdap2(listBranch));
        // With a single branch the name is filled in. setText does not fire the item-click
        // listener, so the employee list is not narrowed here.
        if (listBranch.size() == 1) {// set Text
            spBranch.setText(listBranch.get(0));
        }

        spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Reacts only when the text matches a branch exactly. Its position in listBranch
                // selects the matching listOfBranch map.
                String branch = spBranch.getText().toString();
                if (listBranch.contains(branch)) {

                    listOfEmployees.clear();

                    int index = listBranch.indexOf(branch);
                    String branchIdentifier = listOfBranch.get(index).get("Branch_Identifier");

                    for (HashMap<String, String> employee : listOfBranchEmployees) {// Filter

                        // Branch identifiers are compared case-insensitively. Each matching map
                        // from listOfBranchEmployees is changed in place: its Frist_Name value is
                        // copied to First_Name, which setEmployees sorts and displays by.
                        if (branchIdentifier != null && branchIdentifier.equalsIgnoreCase(employee.get("Branch_Identifier"))) {

                            employee.put("First_Name", employee.get("Frist_Name"));
                            employee.put("Last_Name", employee.get("Last_Name"));
                            listOfEmployees.add(employee);
                        }
                    }
                    Collections.sort(listOfEmployees, new Comparator<HashMap<String, String>>() {
                        @Override
                        public int compare(HashMap<String, String> hashMap, HashMap<String, String> t1) {
                            return hashMap.get("Frist_Name").compareTo(t1.get("Frist_Name"));
                        }
                    });

                    // setEmployees sorts again by First_Name, so this list ends up in that order.
                    setEmployees();

                }
            }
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

                // Emptying the branch field brings back every employee from masterListOfEmployees.
                // A partly typed name leaves the list as it is.
                if (editable.toString().trim().length() == 0) {// Filter Employee

                    listOfEmployees.clear();
                    listOfEmployees = new ArrayList<>(masterListOfEmployees);
                    setEmployees();
                }

            }
        });

        spSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String strTerm = spSchoolTerm.getText().toString();
                // A term picked from the list fills both date fields from the term's Begin_Date
                // and End_Date.
                if (listTerm.contains(strTerm)) {

                    int index = listTerm.indexOf(strTerm);

                    etEndDate.setText(Utils.getDateForAPP(listOfSchoolTerm.get(index).get("End_Date")));
                    etStartDate.setText(Utils.getDateForAPP(listOfSchoolTerm.get(index).get("Begin_Date")));
                }
            }
        });

        tvExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Export is offered only after a request returned rows. The subject reads
                // "Activity Report of", the employee name, "from", the start date, a dash and the
                // end date.
                if (listOfEmployeeLogins.size() > 0) {

                    String strMail = "Activity Report of " + spnSelectEmployee.getText().toString() + " from " + etStartDate.getText().toString() + " - " + etEndDate.getText().toString();
                    normalCSVExportDialog(strMail, pref.getSchoolId(), pref.getSchoolName(), pref.getSchoolEmail(), exportArray);
                } else {

                    Utils.showToast(getActivity(), getString(R.string.fail_record));
                }


            }
        });
    }

    /**
     * GetDetailedEmployeeLoginInfo
     */
    private void getDetailedEmployeeLoginInfo() {

        // All results of the previous request are cleared first, so an empty or failed response
        // leaves an empty table and the export shows fail_record.
        listOfEmployeeLogins.clear();
        lLoginCount.removeAllViews();
        listOfAppUserIds.clear();
        this.exportArray = null;
        if (setOfAppUserIds != null) {
            setOfAppUserIds.clear();
        }

        Map<String, String> params = new HashMap<>();

        // Dates typed in the UI format are converted by Utils.sendDateToApi before they are put in
        // the query string.
        String strstartDate = Utils.sendDateToApi(etStartDate.getText().toString());
        String strendDate = Utils.sendDateToApi(etEndDate.getText().toString());

        String url = Constant.URL + "school/user_activities?start_date=" + strstartDate + "&end_date=" + strendDate;

        // {URL}/school/user_activities?start_date={start_date}&end_date={end_date}

        HashMap<String, String> employee = listOfEmployees.get(listEmployees.indexOf(spnSelectEmployee.getText().toString()));

        // Teacher maps built in getSchoolEmployees carry Teacher_Identifier; staff maps carry only
        // Staff_Identifier and so take the staff_id branch.
        if (getText(employee.get("Teacher_Identifier")).trim().length() > 0) {

            url += "&teacher_id=" + employee.get("Teacher_Identifier");
        } else {
            url += "&staff_id=" + employee.get("Staff_Identifier");
        }

        // ParseController reads the full request address from the "url" entry of params.
        params.put("url", url);

        // internet connection
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params,
                true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {

                        try {

                            // A missing key makes getString throw partway through the loop. The
                            // rows added so far are discarded, and the login spinner and table are
                            // not built.
                            JSONArray jsonArray = new JSONArray(result);

                            if (jsonArray.length() > 0) {

                                for (int i = 0; i < jsonArray.length(); i++) {

                                    HashMap<String, String> map = new HashMap<>();
                                    JSONObject obj = jsonArray.getJSONObject(i);

                                    map.put("Full_Name", obj.getString("Full_Name"));
                                    map.put("App_User_Audit_Activity_Identifier", obj.getString("App_User_Audit_Activity_Identifier"));
                                    map.put("Client_Application_Name", obj.getString("Client_Application_Name"));
                                    map.put("Client_Application_Feature", obj.getString("Client_Application_Feature"));
                                    map.put("Client_Application_Module", obj.getString("Client_Application_Module"));
                                    map.put("Created_Datetime", obj.getString("Created_Datetime"));

                                    map.put("Teacher_Identifier", obj.getString("Teacher_Identifier"));
                                    map.put("Staff_Identifier", obj.getString("Staff_Identifier"));
                                    map.put("Legal_Guardian_Identifier", obj.getString("Legal_Guardian_Identifier"));
                                    map.put("App_User_Audit_Identifier", obj.getString("App_User_Audit_Identifier"));
                                    listOfEmployeeLogins.add(map);
                                    // Several activities share one audit identifier, and the set
                                    // keeps each identifier once. That is how the activities are
                                    // grouped into logins.
                                    setOfAppUserIds.add(obj.getString("App_User_Audit_Identifier"));
                                }
                            }else{

                                Utils.showToast(getActivity(),getString(R.string.fail_record));
                            }

                            // The login dropdown and the table are built only when at least one
                            // identifier was collected.
                            if (setOfAppUserIds != null && setOfAppUserIds.size() > 0) {

                                setLoginSpinner();
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            listOfEmployeeLogins.clear();
                            Utils.showToast(getActivity(), getString(R.string.fail_record));
                        }
                    }

                    @Override
                    public void onFailed(String error) {

                        // A failed request only shows the error. The lists were already cleared
                        // above.
                        displayMessage(error);
                    }
                });


    }

    /**
     * Method to get Branch Employees
     */

    private void getSchoolEmployees() {

        // Branch employees come from Employee.filterBranch and are used only by the branch
        // listener. The dropdown starts from the cache parsed below.
        listOfBranchEmployees = new ArrayList<>(Employee.filterBranch(SchoolBranch.listOfBranch));
        // Employee's List
        listOfTeacher.clear();
        listOfStaff.clear();
        listOfEmployees.clear();

        try {

            // Any missing key read with getString, or a missing Teachers or Staff array, throws
            // into the catch below. setEmployees is then never called and the dropdown stays
            // empty.
            JSONObject json = new JSONObject(pref.getEmployeeCache());
            JSONArray jTeacher = json.getJSONArray("Teachers");// Teacher's
            JSONArray jStaff = json.getJSONArray("Staff");// Staff

            // Teacher Details
            for (int i = 0; i < jTeacher.length(); i++) {

                HashMap<String, String> map = new HashMap<>();// Teacher map
                JSONObject obj = jTeacher.getJSONObject(i);

                // Only employees whose Status is "Active", in any letter case, are kept. The cache
                // spells the key Frist_Name, and it is stored as First_Name.
                if (obj.getString("Status").equalsIgnoreCase("Active")) {// Active

                    map.put("First_Name", obj.getString("Frist_Name"));
                    map.put("Last_Name", obj.getString("Last_Name"));
                    map.put("Teacher_Identifier", obj.getString("Teacher_Identifier"));
                    // optString gives an empty string when the branch is missing, so an employee
                    // without a branch does not abort the parse.
                    map.put("Branch_Identifier", obj.optString("Branch_Identifier"));
                    map.put("User_Identifier", obj.getString("User_Identifier"));
                    listOfTeacher.add(map);
                    listOfEmployees.add(map);
                }

            }// Teacher END

            // Staff Details
            for (int i = 0; i < jStaff.length(); i++) {

                HashMap<String, String> map = new HashMap<>();// Staff map
                JSONObject obj = jStaff.getJSONObject(i);

                if (obj.getString("Status").equalsIgnoreCase("Active")) {// Active

                    map.put("First_Name", obj.getString("Frist_Name"));
                    map.put("Last_Name", obj.getString("Last_Name"));
                    map.put("Staff_Identifier", obj.getString("Staff_Identifier"));
                    map.put("Branch_Identifier", obj.optString("Branch_Identifier"));
                    map.put("User_Identifier", obj.getString("User_Identifier"));
                    listOfStaff.add(map);
                    listOfEmployees.add(map);
                }
            }// Staff END

            if (listOfEmployees.size() > 0) {

                // The branch-filtered result becomes both the working list and the master copy
                // restored when the branch field is cleared.
                listOfEmployees = SchoolBranch.filterBranch(listOfEmployees);
                masterListOfEmployees = new ArrayList<>(listOfEmployees);
                setEmployees();// Shows the Employees

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Method To Set Employees On Spinner
     */
    private void setEmployees() {

        listEmployees.clear();
        // String.compareTo is case-sensitive, so a lowercase first name sorts after every
        // uppercase one.
        Collections.sort(listOfEmployees, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {

                return lhs.get("First_Name").compareTo(rhs.get("First_Name"));
            }
        });
        for (HashMap<String, String> map : listOfEmployees) {// Employee names

            // Names are appended in sorted order, so index i here matches index i of
            // listOfEmployees.
            String strEmployee = map.get("First_Name") + " " + map.get("Last_Name");
            listEmployees.add(strEmployee);

        }// ForEnd

        ArrayList<String> listMarks = new ArrayList<>(listEmployees);

        // The adapter gets a copy of the names.
        spnSelectEmployee.setAdapter(spinnerAdap2(listMarks));// Set Employees On Spinner

        // GetArguments
        Bundle args = this.getArguments();
        // Arguments preselect an employee by User_Identifier, fill the dates and run the report
        // straight away. This is done once per fragment instance, so later calls here, such as
        // after a branch change, do not start another request.
        if (args != null && args.containsKey("User_Identifier") && !isArgsApplied) {

            for (int i = 0; i < listOfEmployees.size(); i++) {

                // Employees are matched on User_Identifier. The dates from the arguments are used
                // as given, because this path does not go through the submit checks.
                if (getText(listOfEmployees.get(i).get("User_Identifier")).equals(args.getString("User_Identifier"))) {// To Get Employee

                    etStartDate.setText(args.getString("Start Date"));
                    etEndDate.setText(args.getString("End Date"));
                    spnSelectEmployee.setText(listEmployees.get(i));
                    isArgsApplied = true;
                    getDetailedEmployeeLoginInfo();
                    break;
                }
            }
        }
    }

    /**
     * Method To Set unique App User Identifier On Spinner
     */
    private void setLoginSpinner() {

        // listOfAppUserIds was cleared when the request started, so it now holds only this
        // response's identifiers.
        listOfAppUserIds.addAll(setOfAppUserIds);// Set to List

        // Sort the ids
        Collections.sort(listOfAppUserIds, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });

        listEmployeeLogins.clear();
        // Identifiers are sorted as strings, so ids 12, 30 and 9 become Login 1, 2 and 3 in that
        // order.
        int n = 1;
        for (String s : listOfAppUserIds) {

            String strEmployeeLogin = getString(R.string.login) + " " + n;
            listEmployeeLogins.add(strEmployeeLogin);
            n++;
        }

        // SET the Spinner Adapter in UI

        ArrayList<String> listMarks = new ArrayList<>(listEmployeeLogins);
        spnSelectLogin.setAdapter(spinnerAdap2(listMarks));
        if (listOfAppUserIds.size() > 0) {

            setData();
        }
    }

    /**
     * Method To Set Data
     */

    private void setData() {

        // Each call clears the old rows and starts a fresh export array, so redrawing never
        // duplicates rows or export entries.
        lLoginCount.removeAllViews();
        exportArray = new JSONArray();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The outer loop follows the login order and the inner loop picks that login's activities
        // in response order. The table is therefore grouped by login, costing logins times
        // activities in comparisons.
        for (int i = 0; i < listOfAppUserIds.size(); i++) {

            String appUserId = listOfAppUserIds.get(i);
            for (int j = 0; j < listOfEmployeeLogins.size(); j++) {

                HashMap<String, String> map = listOfEmployeeLogins.get(j);

                if (getText(map.get("App_User_Audit_Identifier")).equalsIgnoreCase(appUserId)) {


                    View view = inflater.inflate(R.layout.rowemployeeactivityreport, lLoginCount, false);
                    // The tag keeps the activity's index in listOfEmployeeLogins, which the click
                    // handler reads to find its map.
                    view.setTag(j);
                    TextView tvactivities = (TextView) view.findViewById(R.id.tvactivities);
                    TextView tvdate = (TextView) view.findViewById(R.id.tvdate);
                    TextView tvtime = (TextView) view.findViewById(R.id.tvtime);

                    tvactivities.setText(map.get("Client_Application_Feature"));
                    tvdate.setText(getTextDesk(Utils.getDateForAPP(map.get("Created_Datetime"))));
                    tvtime.setText(getTextDesk(Utils.getTimeFromDate(map.get("Created_Datetime"))));

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view1) {

                            int n = (int) view.getTag();
                            HashMap<String, String> map = listOfEmployeeLogins.get(n);
                            // Only teacher activities react to a click. They open
                            // TeacherPerformanceReport with both start and end date set to the day
                            // of that activity. Staff rows do nothing.
                            if (getText(map.get("Teacher_Identifier")).trim().length() > 0) {// Teacher


                                Bundle bundle = new Bundle();
                                bundle.putString("Teacher_Identifier", map.get("Teacher_Identifier"));
                                bundle.putString("Start Date", getText(Utils.getDateForAPP(map.get("Created_Datetime"))));
                                bundle.putString("End Date", getText(Utils.getDateForAPP(map.get("Created_Datetime"))));

                                TeacherPerformanceReport teacherPerformance = TeacherPerformanceReport.newInstance(bundle);
                                mCommitCallback.onFragmentCommit(teacherPerformance, true);//add fragment
                            }
                        }
                    });

                    lLoginCount.addView(view);


                    try {

                        // Each export entry is built from the text shown in the row, so the export
                        // has the same values and order as the table.
                        JSONObject jObj = new JSONObject();
                        jObj.put("Created_Date", tvdate.getText().toString());
                        jObj.put("Time", tvtime.getText().toString());
                        jObj.put("Activity", tvactivities.getText().toString());
                        this.exportArray.put(jObj);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

}
