/*
 * Shows a chosen employee's transacted payroll for a chosen pay period, and lets the user open it
 * for update or email it as an export. Data flows in stages, each a GET through ParseController.
 * The school's payroll employees load first and are narrowed by branch or group. Then a picked
 * employee's pay periods load, and then a picked period's totals and addition/deduction line
 * items. Each dropdown's list of strings is kept parallel to a list of maps, so its text is turned
 * back into a record with indexOf on the strings and get on the maps. Fetched details are kept as
 * raw JSON for the update screen and in a single export map for the email.
 */
package com.telvavan.infoviewsims.fragment.payroll;

import android.app.Dialog;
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

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.Employee;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReviewEmployeePayroll extends BaseFragment {

    private AutoCompleteTextView spnEmployee, spnPayrollPeriod, spBranch, spGroup;
    private TextView tvBaseSalary, tvTotalGross, tvTotalNetSalary, tvTotalPayableTax, tvTotalTaxGross;
    private LinearLayout layoutBenefits, layoutDeductions;
    private String[] strEmployee, strPayrollPeriod, strGroupType;
    private Button btnUpdate;
    private UserPreference pref;
    /**
     * Copy of the branch names taken when the fragment is built; index i names the branch whose
     * record is at index i of listofBranch.
     */
    private List<String> listBranch = new ArrayList<String>(SchoolBranch.listBranch);
    /**
     * Branch records copied alongside listBranch; each holds the Branch_Identifier used to filter
     * employees when a branch is picked.
     */
    private ArrayList<HashMap<String, String>> listofBranch = new ArrayList<HashMap<String, String>>(SchoolBranch.listOfBranch);
    /**
     * Employee-to-branch entries from Employee.filterBranch, searched when a branch is picked to
     * build listOfEmployeesInBranch.
     */
    private ArrayList<HashMap<String, String>> listOfBranchEmployees = new ArrayList<HashMap<String, String>>();
    /**
     * Reference list that filterEmployeesWithPayroll matches against. It holds every entry of
     * Employee.listofEmployee until a branch is picked, and only that branch's entries afterwards.
     */
    private ArrayList<HashMap<String, String>> listOfEmployeesInBranch = new ArrayList<HashMap<String, String>>();
    /**
     * Payroll employee records now offered in the employee dropdown. Index i is the record for
     * display name i in listEmployee, so both must be rebuilt together, which setEmployee does.
     */
    private ArrayList<HashMap<String, String>> listOfEmployee = new ArrayList<HashMap<String, String>>();
    /**
     * Period records for the selected employee, parallel to the numbered labels in listPayPeriods.
     */
    private ArrayList<HashMap<String, String>> listOfPayrollPeriod = new ArrayList<HashMap<String, String>>();
    private ArrayList<HashMap<String, String>> listOfPayroll = new ArrayList<HashMap<String, String>>();
    private ArrayList<HashMap<String, String>> listAddition = new ArrayList<HashMap<String, String>>();
    private ArrayList<HashMap<String, String>> listDeduction = new ArrayList<HashMap<String, String>>();
    /**
     * Branch-filtered payroll employee list from the last getEmployee response. It restores
     * listOfEmployee when the branch or group text is cleared, and it is searched for group
     * members.
     */
    private ArrayList<HashMap<String, String>> masterListOfEmployees = new ArrayList<HashMap<String, String>>();
    /**
     * Groups of the two kept types, parallel to the names in listGroup.
     */
    private ArrayList<HashMap<String, String>> listOfGroup = new ArrayList<HashMap<String, String>>();
    private ArrayList<String> listEmployee = new ArrayList<String>();
    private ArrayList<String> listPayPeriods = new ArrayList<String>();
    private List<String> listGroup = new ArrayList<String>();
    /**
     * jsonResponse holds the raw body of the last successful details request and is null while
     * none is loaded, which the update button checks. strName holds the employee name last set by
     * setEmployee or getPayrollPeriod, and it is written into the export.
     */
    private String jsonResponse, strName = "";
    /**
     * One map reused for every export; getPayrollDetails overwrites its keys and places this same
     * object in listOfExport.
     */
    private HashMap<String, String> exportMap = new HashMap<>();

    /**
     * pref is created before getEmployee because getEmployee reads the school id from it. initUI
     * runs before getEmployee and getGroup so the views and strGroupType exist when they are used.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reivewemployeepayroll, container, false);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.review_employee_payroll));
        initUI(view);
        getEmployee();
        getGroup();
        return view;
    }

    private void initUI(View view) {
        spBranch = (AutoCompleteTextView) view.findViewById(R.id.spbranch);
        spnEmployee = (AutoCompleteTextView) view.findViewById(R.id.spemployee);
        spnPayrollPeriod = (AutoCompleteTextView) view.findViewById(R.id.sppayrollperiod);
        spGroup = (AutoCompleteTextView) view.findViewById(R.id.spgroup);
        ImageView imgBranch = (ImageView) view.findViewById(R.id.imgbranch);
        ImageView imgEmployee = (ImageView) view.findViewById(R.id.imgemployee);
        ImageView imgPayrollPeriod = (ImageView) view.findViewById(R.id.imgpayrollperiod);
        ImageView imgGroup = (ImageView) view.findViewById(R.id.imggroup);

        setDropdownFilter(spBranch, imgBranch, listBranch);
        setDropdownFilter(spnEmployee, imgEmployee, listEmployee);
        setDropdownFilter(spnPayrollPeriod, imgPayrollPeriod, listPayPeriods);
        setDropdownFilter(spGroup, imgGroup, listGroup);

        tvBaseSalary = (TextView) view.findViewById(R.id.tvbasesalary);
        tvTotalGross = (TextView) view.findViewById(R.id.tvtotalgross);
        tvTotalPayableTax = (TextView) view.findViewById(R.id.tvpayabletax);
        tvTotalNetSalary = (TextView) view.findViewById(R.id.tvnetsalary);
        tvTotalTaxGross = (TextView) view.findViewById(R.id.tvtotaltaxgross);
        btnUpdate = (Button) view.findViewById(R.id.btnupdate);
        layoutBenefits = (LinearLayout) view.findViewById(R.id.llayout);
        layoutDeductions = (LinearLayout) view.findViewById(R.id.llayout2);
        // strGroupType is loaded here, before getGroup indexes entries 1 and 2 of it.
        strEmployee = getResources().getStringArray(R.array.employee);
        strPayrollPeriod = getResources().getStringArray(R.array.payroll_period);
        strGroupType = getResources().getStringArray(R.array.grouptype);

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            // The button acts only after getPayrollDetails has stored a non-empty response.
            // getPayrollDetails disables the button and nulls jsonResponse at the start of every
            // request, so an earlier period's response is not passed on while a new one loads or
            // after it fails.
            @Override
            public void onClick(View view) {
                if (!btnUpdate.isEnabled() || jsonResponse == null)
                    return;

                // The typed text must exactly match a display name, whose position in listEmployee
                // is the position of its record in listOfEmployee. With duplicate names, indexOf
                // picks the first.
                if (listEmployee.indexOf(spnEmployee.getText().toString()) > -1) {
                    HashMap<String, String> map = (listOfEmployee.get(listEmployee.indexOf(spnEmployee.getText().toString())));
                    String employeeidentifier = "";
                    // Each record carries only the identifier of its kind, as set in getEmployee,
                    // so the key is chosen from Staff_Teacher. For example, a record with
                    // Staff_Teacher "Teacher" and Teacher_Identifier "T7" passes "T7" as
                    // Employee_ID.
                    if (map.get("Staff_Teacher").equalsIgnoreCase("Teacher")) {
                        employeeidentifier = map.get("Teacher_Identifier");
                    } else {
                        employeeidentifier = map.get("Staff_Identifier");
                    }

                    // The update screen receives the raw details JSON rather than the parsed
                    // lists, plus the identifier and its kind.
                    Bundle bundle = new Bundle();
                    bundle.putString("response", jsonResponse);
                    bundle.putString("Employee_ID", employeeidentifier);
                    bundle.putString("Staff_Teacher", map.get("Staff_Teacher"));
                    UpdateEmployeePayroll payroll = UpdateEmployeePayroll.newInstance(bundle);
                    mCommitCallback.onFragmentCommit(payroll, true);
                } else {
                    displayMessage(getString(R.string.select_employee));
                }
            }
        });

        view.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // listOfExport is filled only by a successful getPayrollDetails, so export is
                // offered only once a pay period's details have loaded; otherwise fail_record is
                // shown.
                if (listOfExport.size() > 0) {
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.selectexportreporttypedialog);

                    Button btnTitle = (Button) dialog.findViewById(R.id.btntitle);
                    btnTitle.setText(getString(R.string.enter_email));
                    final EditText edtReceiverEmail = (EditText) dialog.findViewById(R.id.edtreceiver_email);
                    dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The address is passed as typed to exportData, together with the
                            // screen title, and the dialog closes right after the call.
                            exportData(pref, getString(R.string.review_employee_payroll), edtReceiverEmail.getText().toString());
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
                    // The window is sized after show(), making the dialog full width and as tall
                    // as its content.
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                } else {
                    displayMessage(getString(R.string.fail_record));
                }
            }
        });

        // The branch row is made visible only when the school has branch records.
        if (listofBranch.size() > 0) {
            view.findViewById(R.id.relbranch).setVisibility(View.VISIBLE);
        }

        // With a single branch its name is prefilled. setText does not fire the item-click
        // listener below, and the text watcher is added later, so no branch filtering runs for
        // this prefill.
        if (listBranch.size() == 1) {
            spBranch.setText(listBranch.get(0));
        }
        spBranch.setAdapter(spinnerAdap2(listBranch));
        spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Rebuilds listOfEmployeesInBranch from the picked branch's entries and re-filters
            // against it. For example, the name at index 1 of listBranch reads Branch_Identifier
            // "B2" from index 1 of listofBranch, and every entry whose Branch_Identifier equals
            // "B2" in any casing is kept.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String strBranchName = spBranch.getText().toString();
                if (listBranch.contains(strBranchName)) {
                    listOfEmployeesInBranch.clear();
                    String branch_id = listofBranch.get(listBranch.indexOf(strBranchName)).get("Branch_Identifier");
                    for (HashMap<String, String> map : listOfBranchEmployees) {
                        if (branch_id.equalsIgnoreCase(map.get("Branch_Identifier"))) {
                            listOfEmployeesInBranch.add(map);
                        }
                    }
                    // Filtering starts from masterListOfEmployees, not the current list, so a
                    // branch pick replaces an earlier group narrowing.
                    listOfEmployee = new ArrayList<HashMap<String, String>>(filterEmployeesWithPayroll(masterListOfEmployees));
                    setEmployee();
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

            // Clearing the branch text (empty or only spaces) restores the full reference list and
            // the master list, undoing branch and group narrowing. Partial typed text leaves the
            // lists unchanged.
            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().length() == 0) {
                    listOfEmployeesInBranch = new ArrayList<HashMap<String, String>>(Employee.listofEmployee);
                    listOfEmployee = new ArrayList<HashMap<String, String>>(masterListOfEmployees);
                    setEmployee();
                }
            }
        });
    }

    /**
     * Loads the school's payroll employee records and tags each as Teacher or Staff. It keeps only
     * those matched in listOfEmployeesInBranch and stores the result as both the master list and
     * the current list.
     */
    private void getEmployee() {

        // Cleared before the request so the dropdown offers nothing from an earlier load while it
        // runs.
        listOfEmployee.clear();
        masterListOfEmployees.clear();
        listEmployee.clear();

        String url = Constant.URL + "payroll/employee_detail?school_id=" + pref.getSchoolId();

        Map<String, String> mPro = new HashMap<String, String>();
        mPro.put("url", url);

        new ParseController(getActivity(),
                ParseController.HttpMethod.GET, mPro, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        // The branch reference lists are rebuilt on each response.
                        // listOfEmployeesInBranch starts as the full employee list, so this first
                        // filter is not limited to one branch.
                        listOfBranchEmployees = Employee.filterBranch(SchoolBranch.listOfBranch);
                        listOfEmployeesInBranch = new ArrayList<>(Employee.listofEmployee);

                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            if (jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("Employee_Payroll_Detail_Identifier", jsonObject.getString("Employee_Payroll_Detail_Identifier"));
                                    map.put("Social_Security_Number", jsonObject.getString("Social_Security_Number"));
                                    map.put("Tax_Identifier", jsonObject.getString("Tax_Identifier"));
                                    map.put("Retirement_Account_Identifier", jsonObject.getString("Retirement_Account_Identifier"));
                                    map.put("PAYE_Withholder", jsonObject.getString("PAYE_Withholder"));
                                    map.put("Base_Monthly_Salary", jsonObject.getString("Base_Monthly_Salary"));
                                    map.put("Base_Hourly_Salary_Rate", jsonObject.getString("Base_Hourly_Salary_Rate"));
                                    map.put("Base_Daily_Salary_Rate", jsonObject.getString("Base_Daily_Salary_Rate"));
                                    map.put("Staff_Person_Identifier", jsonObject.getString("Staff_Person_Identifier"));
                                    map.put("Staff_Frist_Name", jsonObject.getString("Staff_Frist_Name"));
                                    map.put("Staff_Middle_Name", jsonObject.getString("Staff_Middle_Name"));
                                    map.put("Staff_Last_Name", jsonObject.getString("Staff_Last_Name"));
                                    map.put("Teacher_Person_Identifier", jsonObject.getString("Teacher_Person_Identifier"));
                                    map.put("Teacher_Last_Name", jsonObject.getString("Teacher_Last_Name"));
                                    map.put("Teacher_Frist_Name", jsonObject.getString("Teacher_Frist_Name"));
                                    map.put("Teacher_Middle_Name", jsonObject.getString("Teacher_Middle_Name"));
                                    // A non-blank Teacher_Identifier marks a teacher, and the
                                    // record then gets only Teacher_Identifier; otherwise it gets
                                    // only Staff_Identifier. filterEmployeesWithPayroll and
                                    // setGroupEmployee choose their comparison by which key is
                                    // present.
                                    if (getText(jsonObject.getString("Teacher_Identifier")).trim().length() > 0) {
                                        map.put("Staff_Teacher", "Teacher");
                                        map.put("Teacher_Identifier", jsonObject.getString("Teacher_Identifier"));
                                    } else {
                                        map.put("Staff_Teacher", "Staff");
                                        map.put("Staff_Identifier", jsonObject.getString("Staff_Identifier"));
                                    }
                                    listOfEmployee.add(map);
                                }
                            }

                            if (listOfEmployee.size() > 0) {

                                // The filter adds Branch_Identifier to each kept record. An
                                // employee matched by several entries in listOfEmployeesInBranch
                                // is kept once per match.
                                listOfEmployee = new ArrayList<HashMap<String, String>>(filterEmployeesWithPayroll(listOfEmployee));

                                // The master copy is taken after filtering, so restoring from it
                                // brings back only employees that passed the branch match.
                                masterListOfEmployees = new ArrayList<>(listOfEmployee);
                                setEmployee();

                                // If a group is already chosen when this response arrives, the
                                // list is narrowed to that group again.
                                if (listGroup.contains(spGroup.getText().toString())) {
                                    int index = listGroup.indexOf(spGroup.getText().toString());
                                    String group_id = listOfGroup.get(index).get("School_Group_Identifier");
                                    getGroupEmployee(group_id);
                                }
                            }

                        } catch (Exception ex) {
                            // A missing key makes getString throw and ends parsing there; records
                            // added before it stay in listOfEmployee without being filtered or
                            // shown.
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        Utils.showToast(getActivity(), message);
                    }
                });
    }

    /**
     * Rebuilds the "Last, First" display names from listOfEmployee, in the same order, and rebinds
     * the employee dropdown and its pick listener. If the field's current text still names an
     * employee in the new list, that employee's pay periods are reloaded, so the selection
     * survives a rebuild.
     */
    private void setEmployee() {
        listEmployee.clear();
        for (HashMap<String, String> map : listOfEmployee) {
            // For example, Teacher_Last_Name "X" and Teacher_Frist_Name "Y" give the display name
            // "X, Y".
            if (getText(map.get("Teacher_Identifier")).length() > 0) {
                listEmployee.add(map.get("Teacher_Last_Name") + ", " + map.get("Teacher_Frist_Name"));
                // After the loop strName holds the last record's name; getPayrollPeriod later sets
                // it to the chosen employee.
                strName = map.get("Teacher_Last_Name") + ", " + map.get("Teacher_Frist_Name");
            } else {
                listEmployee.add(map.get("Staff_Last_Name") + ", " + map.get("Staff_Frist_Name"));
                strName = map.get("Staff_Last_Name") + ", " + map.get("Staff_Frist_Name");
            }
        }
        spnEmployee.setAdapter(spinnerAdap2(listEmployee));

        if (listEmployee.contains(spnEmployee.getText().toString())) {
            getPayrollPeriod(listOfEmployee.get(listEmployee.indexOf(spnEmployee.getText().toString())));
        }

        spnEmployee.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // A new listener replaces the previous one on every setEmployee call. The line items,
            // period text and totals are reset to their bare labels before the new employee's
            // periods load, so figures from the previous employee are not shown under the new
            // name.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                layoutBenefits.removeAllViews();
                layoutDeductions.removeAllViews();
                spnPayrollPeriod.setText("");

                tvBaseSalary.setText("");
                tvTotalGross.setText(getString(R.string.total_gross) + ":  ");
                tvTotalNetSalary.setText(getString(R.string.net_salary) + ":  ");
                tvTotalPayableTax.setText(getString(R.string.total_payable_tax) + ":  ");
                tvTotalTaxGross.setText(getString(R.string.total_taxable_gross) + ":  ");

                if (listEmployee.indexOf(spnEmployee.getText().toString()) > -1) {
                    getPayrollPeriod(listOfEmployee.get(listEmployee.indexOf(spnEmployee.getText().toString())));
                } else {
                    // When the text matches no record, the period dropdown falls back to the fixed
                    // payroll_period resource list.
                    spnPayrollPeriod.setAdapter(spinnerAdap(strPayrollPeriod));
                }
            }
        });
    }

    /**
     * Requests one employee's pay periods, querying by teacher_id or staff_id according to the
     * record's Staff_Teacher tag, and hands a non-empty result to setPayrollPeriod. For example, a
     * staff record with Staff_Identifier "S3" queries employee_pay_peroids?staff_id=S3.
     */
    private void getPayrollPeriod(HashMap<String, String> map) {
        String strEmployeeIdentifier = Constant.URL + "payroll/employee_pay_peroids?";

        String url = "";
        if (map.get("Staff_Teacher").equals("Teacher")) {
            url = strEmployeeIdentifier + "teacher_id=" + map.get("Teacher_Identifier");
            // The chosen employee's name is saved here so that a later export names this employee.
            strName = map.get("Teacher_Last_Name") + ", " + map.get("Teacher_Frist_Name");
        } else {
            url = strEmployeeIdentifier + "staff_id=" + map.get("Staff_Identifier");
            strName = map.get("Staff_Last_Name") + ", " + map.get("Staff_Frist_Name");
        }

        Map<String, String> mPro = new HashMap<String, String>();
        mPro.put("url", url);

        // Cleared before the request so the previous employee's periods cannot be picked while
        // loading; onSuccess clears them again before filling.
        listOfPayrollPeriod.clear();
        listPayPeriods.clear();

        new ParseController(getActivity(),
                ParseController.HttpMethod.GET, mPro, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            listOfPayrollPeriod.clear();
                            listPayPeriods.clear();

                            JSONArray jsonArray = new JSONArray(response);
                            // An empty array leaves both lists empty and skips setPayrollPeriod.
                            if (jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    map.put("General_Ledger_Identifier", jsonObject.getString("General_Ledger_Identifier"));
                                    map.put("Payroll_Begin_Date", jsonObject.getString("Payroll_Begin_Date"));
                                    map.put("Payroll_End_Date", jsonObject.getString("Payroll_End_Date"));
                                    listOfPayrollPeriod.add(map);
                                }

                                if (listOfPayrollPeriod.size() > 0) {
                                    setPayrollPeriod();
                                }
                            }
                        } catch (Exception ex) {
                            // A body that is not a JSON array of period objects is shown to the
                            // user as the message.
                            ex.printStackTrace();
                            displayMessage(response);
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        Utils.showToast(getActivity(), message);
                    }
                });
    }

    /**
     * Turns each period record into a numbered label and binds the period dropdown, keeping the
     * labels parallel to listOfPayrollPeriod.
     */
    private void setPayrollPeriod() {

        listPayPeriods.clear();

        int count = 1;
        for (HashMap<String, String> map : listOfPayrollPeriod) {
            String start = Utils.getMonthDateForAPP(map.get("Payroll_Begin_Date"));
            String end = Utils.getMonthDateForAPP(map.get("Payroll_End_Date"));

            // The 1-based number keeps labels distinct even when two periods format to the same
            // dates, so indexOf maps each label back to its own record. For example, the second
            // record whose dates format to S and E becomes "2. S - E".
            listPayPeriods.add(count + ". " + start + " - " + end);
            count++;
        }
        spnPayrollPeriod.setAdapter(spinnerAdap2(listPayPeriods));

        // If the field's text matches a label in the new list, that period's details are reloaded.
        if (listPayPeriods.contains(spnPayrollPeriod.getText().toString())) {
            HashMap<String, String> map = listOfPayrollPeriod.get(listPayPeriods.indexOf(spnPayrollPeriod.getText().toString()));
            getPayrollDetails(map.get("General_Ledger_Identifier"));
        }

        spnPayrollPeriod.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The previous line items and totals are cleared before details load for the picked
            // period's General_Ledger_Identifier.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                layoutBenefits.removeAllViews();
                layoutDeductions.removeAllViews();

                tvBaseSalary.setText("");
                tvTotalGross.setText(getString(R.string.total_gross) + ":  ");
                tvTotalNetSalary.setText(getString(R.string.net_salary) + ":  ");
                tvTotalPayableTax.setText(getString(R.string.total_payable_tax) + ":  ");
                tvTotalTaxGross.setText(getString(R.string.total_taxable_gross) + ":  ");

                if (listPayPeriods.indexOf(spnPayrollPeriod.getText().toString()) > -1) {
                    HashMap<String, String> map = listOfPayrollPeriod.get(listPayPeriods.indexOf(spnPayrollPeriod.getText().toString()));
                    getPayrollDetails(map.get("General_Ledger_Identifier"));
                }
            }
        });
    }

    /**
     * Loads the transacted payroll for one ledger id, fills the total labels and line-item rows,
     * and splits items into additions and deductions. It also refreshes jsonResponse and the
     * export data.
     */
    private void getPayrollDetails(String general_ledger_id) {

        listAddition.clear();
        listDeduction.clear();
        // Update is disabled and the old response dropped before the request, so the button does
        // nothing until this request succeeds with a non-empty object.
        btnUpdate.setEnabled(false);
        jsonResponse = null;
        layoutBenefits.removeAllViews();
        layoutDeductions.removeAllViews();

        HashMap<String, String> mPro = new HashMap<>();
        String url = Constant.URL + "payroll/transacted_emplyee_payroll?general_ledger_id=" + general_ledger_id;
        mPro.put("url", url);

        new ParseController(getActivity(),
                ParseController.HttpMethod.GET, mPro, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // An empty object counts as no record: a toast is shown and the button
                            // stays disabled.
                            if (jsonObject.length() > 0) {
                                btnUpdate.setEnabled(true);
                                jsonResponse = response;
                                // The base salary label is left blank; only the four totals are
                                // shown, each as label, colon and value.
                                tvBaseSalary.setText("");
                                tvTotalGross.setText(getString(R.string.total_gross) + ":  " + jsonObject.getString("Payroll_Total_Gross_Amount"));
                                exportMap.put("Payroll_Total_Gross_Amount", jsonObject.getString("Payroll_Total_Gross_Amount"));
                                tvTotalNetSalary.setText(getString(R.string.net_salary) + ":  " + jsonObject.getString("Payroll_Total_Net_Amount"));
                                exportMap.put("Payroll_Total_Net_Amount", jsonObject.getString("Payroll_Total_Net_Amount"));
                                tvTotalPayableTax.setText(getString(R.string.total_payable_tax) + ":  " + jsonObject.getString("Total_Tax_Payable"));
                                exportMap.put("Total_Tax_Payable", jsonObject.getString("Total_Tax_Payable"));
                                tvTotalTaxGross.setText(getString(R.string.total_taxable_gross) + ":  " + jsonObject.getString("Taxable_Gross_Salary"));
                                exportMap.put("Taxable_Gross_Salary", jsonObject.getString("Taxable_Gross_Salary"));

                                // Removed first because the key is set only when line_items is
                                // non-empty; otherwise a period without items would export the
                                // previous period's text.
                                exportMap.remove("Additions_Deductions");
                                JSONArray jsonArray = jsonObject.getJSONArray("line_items");
                                if (jsonArray.length() > 0) {
                                    String str = "";
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                        HashMap<String, String> map = new HashMap<String, String>();
                                        map.put("GL_Item_Identifier", jsonObject1.getString("GL_Item_Identifier"));
                                        map.put("Payroll_Addition_Deduction", jsonObject1.getString("Payroll_Addition_Deduction"));
                                        // Builds one export line per item from its type, attribute
                                        // and value. For example, an item Addition, Bonus, 500
                                        // adds "Addition Bonus 500\n". GL_Item_Description is left
                                        // out of this text and read with optString, so its absence
                                        // does not stop parsing.
                                        str = str + jsonObject1.getString("Payroll_Addition_Deduction");
                                        map.put("Payroll_Attribute", jsonObject1.getString("Payroll_Attribute"));
                                        str = str + " " + jsonObject1.getString("Payroll_Attribute");
                                        map.put("Payroll_Attribute_Value", jsonObject1.getString("Payroll_Attribute_Value"));
                                        map.put("GL_Item_Description", jsonObject1.optString("GL_Item_Description"));
                                        str = str + " " + jsonObject1.getString("Payroll_Attribute_Value");
                                        str = str + "\n";
                                        // Only the exact value "Addition" goes to additions; any
                                        // other value, including a different casing, is treated as
                                        // a deduction.
                                        if (map.get("Payroll_Addition_Deduction").equals("Addition")) {
                                            listAddition.add(map);
                                        } else {
                                            listDeduction.add(map);
                                        }
                                    }
                                    exportMap.put("Additions_Deductions", str);
                                }

                                // strName is whatever getPayrollPeriod or setEmployee last stored.
                                exportMap.put("Name", strName);

                                // A new one-element list wraps the shared exportMap; the export
                                // button reads listOfExport.
                                listOfExport = new ArrayList<>();
                                listOfExport.add(exportMap);

                                if (listAddition.size() > 0) {
                                    setAdditionLineItem();
                                }
                                if (listDeduction.size() > 0) {
                                    setDeductionItem();
                                }
                            } else {
                                Utils.showToast(getActivity(), getString(R.string.fail_record));
                            }
                        } catch (Exception ex) {
                            // If line_items is absent or an item lacks a key, getJSONArray or
                            // getString throws and the remaining steps are skipped, while the
                            // totals already shown and the enabled button remain.
                            ex.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailed(String message) {
                        // The failure text may be a JSON object with a message field, in which
                        // case that field is shown. Any other text, or text that does not parse,
                        // is shown as is.
                        try {
                            JSONObject jsonObject = new JSONObject(message);
                            if (jsonObject.has("message")) {
                                Utils.showToast(getActivity(), jsonObject.getString("message"));
                            } else {
                                Utils.showToast(getActivity(), message);
                            }
                        } catch (Exception ex) {
                            Utils.showToast(getActivity(), message);
                        }
                    }
                });
    }

    /**
     * Builds the group list from JSON cached in preferences rather than from a request. It keeps
     * only groups whose Group_Type matches entry 1 or entry 2 of the grouptype resource array,
     * ignoring case.
     */
    private void getGroup() {
        try {
            listOfGroup.clear();
            JSONArray jsonArray = new JSONArray(pref.getGroupCache());
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    hashMap.put("School_Group_Identifier", jsonObject.getString("School_Group_Identifier"));
                    hashMap.put("Group_Name", jsonObject.getString("Group_Name"));

                    hashMap.put("Group_Type", jsonObject.getString("Group_Type"));
                    hashMap.put("Group_Description", jsonObject.getString("Group_Description"));

                    // Groups of any other type, including entry 0, are skipped.
                    if (hashMap.get("Group_Type").equalsIgnoreCase(strGroupType[2])) {
                        listOfGroup.add(hashMap);
                    } else if (hashMap.get("Group_Type").equalsIgnoreCase(strGroupType[1])) {
                        listOfGroup.add(hashMap);
                    }
                }

                if (listOfGroup.size() > 0) {
                    setGroup();
                }
            } else {
                // An empty cached array shows fail_group; a cache that does not parse as a JSON
                // array throws and is only logged.
                Utils.showToast(getActivity(), getString(R.string.fail_group));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Binds the group names to the group dropdown, parallel to listOfGroup, and adds handling for
     * picking and clearing a group.
     */
    private void setGroup() {
        listGroup.clear();

        for (HashMap<String, String> map : listOfGroup) {
            listGroup.add(map.get("Group_Name"));
        }

        spGroup.setAdapter(spinnerAdap2(listGroup));
        spGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (listGroup.contains(spGroup.getText().toString())) {
                    int index = listGroup.indexOf(spGroup.getText().toString());
                    String group_id = listOfGroup.get(index).get("School_Group_Identifier");
                    // The employee text is cleared first, so the setEmployee call after the group
                    // loads does not reload periods for an employee from outside the group.
                    spnEmployee.setText("");
                    getGroupEmployee(group_id);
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
                // Clearing the group text restores the master list and clears the chosen employee.
                // The master list is built before any branch pick, so this also drops a branch
                // narrowing from the dropdown.
                if (s.toString().trim().length() == 0) {
                    listOfEmployee = new ArrayList<HashMap<String, String>>(masterListOfEmployees);
                    spnEmployee.setText("");
                    setEmployee();
                }
            }
        });

    }

    /**
     * Fetches a group's members and narrows the employee dropdown to those who also pass the
     * branch filter and appear in the master payroll list.
     */
    private void getGroupEmployee(String id) {
        HashMap<String, String> mPro = new HashMap<String, String>();
        String url = Constant.URL + "school/groups?group_id=" + id;
        mPro.put("url", url);

        new ParseController(getActivity(),
                ParseController.HttpMethod.GET, mPro, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String message) {
                        try {
                            JSONObject jsonObejct = new JSONObject(message);
                            ArrayList<HashMap<String, String>> listOfGroupEmployees = new ArrayList<>();

                            // The body is read as either a staff group or a teacher group. "Staff"
                            // is checked first, so when both arrays are present only the staff
                            // members are used.
                            if (jsonObejct.has("Staff")) {
                                JSONArray jsonArray = jsonObejct.getJSONArray("Staff");
                                if (jsonArray.length() > 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        HashMap<String, String> staffHash = new HashMap<String, String>();
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        staffHash.put("Staff_Identifier", jsonObject.getString("Staff_Identifier"));
                                        staffHash.put("Frist_Name", jsonObject.getString("Frist_Name"));
                                        staffHash.put("Middle_Name", jsonObject.getString("Middle_Name"));
                                        staffHash.put("Last_Name", jsonObject.getString("Last_Name"));
                                        staffHash.put("isChecked", "false");
                                        listOfGroupEmployees.add(staffHash);
                                    }
                                } else {
                                    Utils.showToast(getActivity(), getString(R.string.empty_group_error));
                                }
                            } else if (jsonObejct.has("Teachers")) {
                                JSONArray jsonArray = jsonObejct.getJSONArray("Teachers");
                                if (jsonArray.length() > 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        HashMap<String, String> teacherHashMap = new HashMap<String, String>();
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        teacherHashMap.put("Teacher_Identifier", jsonObject.getString("Teacher_Identifier"));
                                        teacherHashMap.put("Frist_Name", jsonObject.getString("Frist_Name"));
                                        teacherHashMap.put("Middle_Name", jsonObject.getString("Middle_Name"));
                                        teacherHashMap.put("Last_Name", jsonObject.getString("Last_Name"));
                                        teacherHashMap.put("isChecked", "false");
                                        listOfGroupEmployees.add(teacherHashMap);
                                    }
                                } else {
                                    Utils.showToast(getActivity(), getString(R.string.empty_group_error));
                                }
                            }

                            // Members are first filtered against listOfEmployeesInBranch, which
                            // adds Branch_Identifier to each kept member map. An empty result
                            // empties the employee dropdown.
                            if (listOfGroupEmployees.size() > 0) {
                                listOfGroupEmployees = new ArrayList<>(filterEmployeesWithPayroll(listOfGroupEmployees));
                                setGroupEmployee(listOfGroupEmployees);
                            } else {
                                listOfGroupEmployees = new ArrayList<>();
                                spnEmployee.setAdapter(spinnerAdap2(new ArrayList<String>()));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // A body that does not parse as expected is shown as an error alert.
                            displayErrorAlert(message);
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        displayErrorAlert(message);
                    }
                });
    }

    /**
     * Replaces the current list with master records whose identifier matches a group member,
     * ignoring case: staff ids for staff members, teacher ids otherwise. The master record, not
     * the member map, is added, so Staff_Teacher and the name keys are present for setEmployee and
     * the update button.
     */
    private void setGroupEmployee(ArrayList<HashMap<String, String>> listOfGroupEmployees) {
        listOfEmployee.clear();
        listEmployee.clear();

        for (HashMap<String, String> hashMap : listOfGroupEmployees) {
            // Order follows the members list, and a member matching several master records adds
            // each of them.
            for (HashMap<String, String> map : masterListOfEmployees) {
                if (hashMap.containsKey("Staff_Identifier")) {
                    if (hashMap.get("Staff_Identifier").equalsIgnoreCase(map.get("Staff_Identifier"))) {
                        listOfEmployee.add(map);
                    }
                } else {
                    // Master staff records have no Teacher_Identifier, so equalsIgnoreCase gets
                    // null, returns false, and staff records never match a teacher member.
                    if (hashMap.get("Teacher_Identifier").equalsIgnoreCase(map.get("Teacher_Identifier"))) {
                        listOfEmployee.add(map);
                    }
                }
            }
        }

        // setEmployee still runs on an empty result, so the dropdown is emptied after the alert.
        if (listOfEmployee.size() == 0) {
            displayErrorAlert("There are no payroll records for this group for the selected pay period");
        }
        setEmployee();
    }

    /**
     * Builds one row per deduction in list order, each tagged with its index in listDeduction;
     * removeAllViews first keeps repeated calls from duplicating rows.
     */
    private void setDeductionItem() {
        layoutDeductions.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listDeduction.size(); i++) {
            // Inflated with the container as parent but not attached, so the row gets the
            // container's layout parameters before addView adds it.
            View view = inflater.inflate(R.layout.rowreviewemployeepayroll, layoutDeductions, false);
            view.setTag(i);
            HashMap<String, String> map = listDeduction.get(i);

            TextView tvName = (TextView) view.findViewById(R.id.tvname);
            TextView tvAmount = (TextView) view.findViewById(R.id.tvamount);
            TextView tvDesc = (TextView) view.findViewById(R.id.tvdesc);

            tvName.setText(getText(map.get("Payroll_Attribute")));
            tvAmount.setText(getText(map.get("Payroll_Attribute_Value")));
            tvDesc.setText(getTextDesk(map.get("GL_Item_Description")));

            layoutDeductions.addView(view);
        }
    }

    /**
     * Builds rows into the benefits layout from listAddition in the same way as for deductions,
     * each tagged with its index in listAddition.
     */
    private void setAdditionLineItem() {
        layoutBenefits.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listAddition.size(); i++) {
            View view = inflater.inflate(R.layout.rowreviewemployeepayroll, layoutBenefits, false);
            view.setTag(i);
            HashMap<String, String> map = listAddition.get(i);

            TextView tvName = (TextView) view.findViewById(R.id.tvname);
            TextView tvAmount = (TextView) view.findViewById(R.id.tvamount);
            TextView tvDesc = (TextView) view.findViewById(R.id.tvdesc);

            tvName.setText(getText(map.get("Payroll_Attribute")));
            tvAmount.setText(getText(map.get("Payroll_Attribute_Value")));
            tvDesc.setText(getTextDesk(map.get("GL_Item_Description")));

            layoutBenefits.addView(view);
        }
    }

    // Keeps only the employees found in the branch employee list and tags each with its branch
    private ArrayList<HashMap<String, String>> filterEmployeesWithPayroll(ArrayList<HashMap<String, String>> listOfEmployeesWithoutPayroll) {
        // The result is a new list but holds the same map objects as the input, and each kept map
        // gains a Branch_Identifier key, so the callers' records are changed in place. Output
        // follows the input order; an empty input or an empty listOfEmployeesInBranch gives an
        // empty list.
        ArrayList<HashMap<String, String>> listOfEmployeesWithPayroll = new ArrayList<HashMap<String, String>>();

        for (HashMap<String, String> map : listOfEmployeesWithoutPayroll) {
            for (HashMap<String, String> map1 : listOfEmployeesInBranch) {
                // Teacher ids are compared only when both maps have a Teacher_Identifier key;
                // otherwise staff ids are compared, with a null guard. A teacher record whose
                // reference entry lacks that key therefore falls to the staff test and fails it.
                if (map.containsKey("Teacher_Identifier") && map1.containsKey("Teacher_Identifier")) {
                    if (map.get("Teacher_Identifier") != null && map.get("Teacher_Identifier").equalsIgnoreCase(map1.get("Teacher_Identifier"))) {
                        map.put("Branch_Identifier", map1.get("Branch_Identifier"));
                        // There is no break, so a record matching several reference entries is
                        // added once per match and keeps the Branch_Identifier of the last match.
                        // For example, a teacher listed under B1 and B2 appears twice, both times
                        // as the same map with Branch_Identifier B2.
                        listOfEmployeesWithPayroll.add(map);
                    }
                } else if (map.get("Staff_Identifier") != null && map.containsKey("Staff_Identifier") && map1.containsKey("Staff_Identifier")
                        && map.get("Staff_Identifier").equalsIgnoreCase(map1.get("Staff_Identifier"))) {
                    map.put("Branch_Identifier", map1.get("Branch_Identifier"));
                    listOfEmployeesWithPayroll.add(map);
                }
            }
        }
        return listOfEmployeesWithPayroll;
    }

}
