/*
 * Lets the user narrow payroll employee detail records by branch, group, employee and PAYE
 * withholder type, fetch them from the payroll/employee_detail endpoint and show them as tappable
 * rows. On activity creation it loads the whole school list through getEmployee, builds the group
 * dropdown from cached JSON through getGroup, and, when the static reload flag is set, queries
 * again using the static teacherID, staffID and employeeType. Dropdown names and their record maps
 * are kept as index-aligned pairs: listEmployee with listOfEmployees, listGroup with listOfGroup,
 * and listBranch with listofBranch. listOfData holds the records behind the table, and sorting,
 * type filtering and row taps all read it. A tapped row opens ReviewPayrollEmployeeDialog with
 * that row's map.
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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.ReviewPayrollEmployeeDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.Employee;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReviewPayrollEmployeeDetails extends BaseFragment {

    /**
     * Container for the result rows. Every redraw removes its children first, so rows never pile
     * up across queries.
     */
    private LinearLayout llayout;
    private UserPreference pref;
    /**
     * Autocomplete fields used as dropdowns. Their current text, not a selected index, is what the
     * handlers look up in the matching name lists.
     */
    private AutoCompleteTextView spnEmployeeType, spnEmployee, spBranch, spGroup;
    /**
     * Static, so the last employee pick outlives this fragment instance. A pick sets one of the
     * two and zeroes the other, and onActivityCreated reads them when reload is true.
     */
    public static int teacherID, staffID;
    /**
     * Filled from resources in initUI, which runs from onCreateView before onActivityCreated calls
     * getGroup. getGroup reads strGroupType[1] and strGroupType[2], so that order matters.
     */
    private String[] strEmployeeType, strGroupType;

    /**
     * Copied from SchoolBranch. A branch is found by the index of its name in listBranch, so the
     * two copies must stay in the same order.
     */
    private ArrayList<HashMap<String, String>> listofBranch = new ArrayList<>(SchoolBranch.listOfBranch);

    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    /**
     * Employee maps carrying Branch_Identifier, rebuilt from Employee.filterBranch on every
     * getEmployee response and scanned when a branch is picked.
     */
    private ArrayList<HashMap<String, String>> listOfBranchEmployees = new ArrayList<>();
    /**
     * Scope used by filterEmployeesWithPayroll. It starts as every employee and shrinks to one
     * branch's employees when a branch is picked.
     */
    private ArrayList<HashMap<String, String>> listOfEmployeesInBranch = new ArrayList<>();

    /**
     * Payroll records offered in the employee dropdown, at the same index as their names in
     * listEmployee.
     */
    private ArrayList<HashMap<String, String>> listOfEmployees = new ArrayList<>();
    /**
     * Sorted, scope-filtered payroll records from the last getEmployee response. They are restored
     * when the branch or group text is cleared and matched against group members.
     */
    private ArrayList<HashMap<String, String>> masterListOfEmployees = new ArrayList<>();
    /**
     * Group maps whose Group_Type matches entry 1 or 2 of strGroupType, index-aligned with
     * listGroup.
     */
    private ArrayList<HashMap<String, String>> listOfGroup = new ArrayList<>();

    private ArrayList<String> listEmployee = new ArrayList<>();
    private List<String> listGroup = new ArrayList<>();
    /**
     * Records behind the table. callApi and getEmployee refill it, and the type filter, employee
     * pick and column sort all work from it.
     */
    private ArrayList<HashMap<String, String>> listOfData = new ArrayList<>();

    /**
     * When true at onActivityCreated, the last query is rebuilt from the static fields and run
     * again. callApi sets it back to false.
     */
    public static boolean reload;
    /**
     * Last chosen withholder type. Empty means no type filter is added to the reload query.
     */
    public static String employeeType = "";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Creates the preference helper here because getEmployee and getGroup below read the
        // school id and group cache from it.
        super.onActivityCreated(savedInstanceState);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.review_payroll_employee_details));

        // Starts the full fetch, whose handler fills the employee lists and table. The group
        // lookup in that handler needs listGroup, which getGroup fills on the next line.
        getEmployee();

        getGroup();

        // On reload, the query uses the static ids rather than the dropdown text. Example: school
        // 5, teacherID 12, employeeType "X" gives
        // "payroll/employee_detail?school_id=5&teacher_id=12&payroll_paye_withholder=X".
        if (reload) {
            llayout.removeAllViews();
            listOfData.clear();
            String strurl = "payroll/employee_detail?school_id=" + pref.getSchoolId();

            // A positive teacher id wins, and the staff id is used only when the teacher id is not
            // positive.
            if (teacherID > 0) {
                strurl = strurl + "&teacher_id=" + teacherID;
            } else if (staffID > 0) {
                strurl = strurl + "&staff_id=" + staffID;
            }

            if (getText(employeeType).trim().length() > 0) {
                strurl = strurl + "&payroll_paye_withholder=" + employeeType;
            }

            callApi(strurl);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound in initUI here, so llayout and the resource arrays exist before
        // onActivityCreated uses them.
        View view = inflater.inflate(R.layout.reviewpayrollemployeedetails, container, false);

        initUI(view);

        return view;
    }

    private void initUI(View view) {
        spBranch = view.findViewById(R.id.spbranch);
        spnEmployee = view.findViewById(R.id.spemployee);
        spnEmployeeType = view.findViewById(R.id.spemployeetype);
        spGroup = view.findViewById(R.id.spgroup);

        ImageView imgBranch = view.findViewById(R.id.imgbranch);
        ImageView imgemp = view.findViewById(R.id.imgemployee);
        ImageView imgemptype = view.findViewById(R.id.imgemployeetype);
        ImageView imggroup = view.findViewById(R.id.imggroup);
        llayout = view.findViewById(R.id.llayout);

        // Binds each autocomplete field to its icon. The type field gets setDropdown without a
        // list because its adapter is set further down.
        setDropdownFilter(spBranch, imgBranch, listBranch);
        setDropdownFilter(spnEmployee, imgemp, listEmployee);
        setDropdown(spnEmployeeType, imgemptype);
        setDropdownFilter(spGroup, imggroup, listGroup);

        llayout.removeAllViews();

        strEmployeeType = getResources().getStringArray(R.array.employee_type);
        strGroupType = getResources().getStringArray(R.array.grouptype);

        // The dropdown offers every employee_type entry except the first. The loop below still
        // searches the full array, so a saved employeeType equal to that first entry is shown
        // again.
        List<String> listEmployType = new ArrayList<>(Arrays.asList(strEmployeeType)
                .subList(1, strEmployeeType.length));
        spnEmployeeType.setAdapter(spinnerAdap2(listEmployType));
        for (String aStrEmployeeType : strEmployeeType) {
            // Restores the previous type choice, matched case-insensitively.
            if (employeeType.equalsIgnoreCase(aStrEmployeeType)) {
                spnEmployeeType.setText(aStrEmployeeType);
                break;
            }
        }


        // sort by column headers
        view.findViewById(R.id.tvemployeename).setOnClickListener(sortListner);
        // All three headers share one listener, which tells them apart by view id.
        view.findViewById(R.id.tvemployeetype).setOnClickListener(sortListner);
        view.findViewById(R.id.tvempid).setOnClickListener(sortListner);

        spnEmployeeType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Works only on already loaded data and leaves listOfData untouched, so clearing
                // the type later redraws every record.
                if (listOfData.size() > 0) {
                    llayout.removeAllViews();
                    employeeType = spnEmployeeType.getText().toString();

                    List<HashMap<String, String>> filterList = new ArrayList<>();
                    for (int i = 0; i < listOfData.size(); i++) {
                        HashMap<String, String> map = listOfData.get(i);
                        String employtype = map.get("PAYE_Withholder");
                        // Case-sensitive match against the chosen text. The rows were removed just
                        // above, so when nothing matches the table stays empty.
                        if (employtype.equals(employeeType)) {
                            filterList.add(map);
                        }
                    }
                    if (filterList.size() > 0) {
                        setData((ArrayList<HashMap<String, String>>) filterList);
                    }
                }
            }
        });

        spnEmployeeType.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the type field drops the stored filter and redraws the full listOfData.
                if (s.toString().trim().length() == 0) {
                    employeeType = "";
                    if (listOfData.size() > 0) {
                        setData(listOfData);
                    }
                }
            }
        });


        // for Export data
        view.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for a receiver address. exportData is given listOfExport, which setData
                // sets to the rows last drawn.
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.selectexportreporttypedialog);
                ((Button) dialog.findViewById(R.id.btntitle)).setText(getString(R.string.enter_email));
                final EditText edtReceiverEmail = dialog.findViewById(R.id.edtreceiver_email);
                dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exportData(pref, getString(R.string.reviewpayrollemployeedetail), edtReceiverEmail.getText().toString());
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
                // Stretches the dialog to the screen width while its height wraps the content.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        // for submit the data
        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each submit starts a fresh result set, so callApi only appends to an empty
                // listOfData.
                llayout.removeAllViews();
                listOfData.clear();
                String strurl = "payroll/employee_detail?school_id=" + pref.getSchoolId();

                // An employee name found in listEmployee takes priority, and the group is used
                // only when the employee text matches no name. Group picks clear the employee text
                // so that this fallback applies.
                if (listEmployee.indexOf(spnEmployee.getText().toString()) > -1) {
                    HashMap<String, String> secMap = listOfEmployees.get(listEmployee.indexOf(spnEmployee.getText().toString()));

                    // getEmployee stores only one of the two id keys per record. A missing key or
                    // the text "null" counts as no id, and the teacher id is tried first.
                    if (secMap.get("Teacher_Identifier") != null && !secMap.get("Teacher_Identifier").equalsIgnoreCase("null")) {
                        strurl = strurl + "&teacher_id=" + secMap.get("Teacher_Identifier");
                    } else if (secMap.get("Staff_Identifier") != null && !secMap.get("Staff_Identifier").equalsIgnoreCase("null")) {
                        strurl = strurl + "&staff_id=" + secMap.get("Staff_Identifier");
                    }
                } else if (listGroup.contains(spGroup.getText().toString())) {

                    HashMap<String, String> secMap = listOfGroup.get(listGroup.indexOf(
                            spGroup.getText().toString()));

                    // Group type entry 2 maps to staff_group_id and entry 1 to teacher_group_id.
                    // Any other type adds no group parameter.
                    if (secMap.get("Group_Type").equalsIgnoreCase(strGroupType[2])) {
                        strurl = strurl + "&staff_group_id=" + secMap.get("School_Group_Identifier");
                    } else if (secMap.get("Group_Type").equalsIgnoreCase(strGroupType[1])) {
                        strurl = strurl + "&teacher_group_id=" + secMap.get("School_Group_Identifier");
                    }
                }

                // Adds the type filter unless the field is blank or reads "All" in any case.
                // Example: "school_id=5&staff_id=7&payroll_paye_withholder=Y".
                if (!spnEmployeeType.getText().toString().equalsIgnoreCase("All") && spnEmployeeType.getText().toString().trim().length() > 0) {
                    strurl = strurl + "&payroll_paye_withholder=" + spnEmployeeType.getText().toString();
                }
                callApi(strurl);
            }
        });


        // The branch row is shown only when branches exist. With exactly one branch it is
        // preselected, but the item-click filtering below runs only on an actual pick.
        if (listofBranch.size() > 0) {
            view.findViewById(R.id.relbranch).setVisibility(View.VISIBLE);
        }
        if (listBranch.size() == 1) {
            spBranch.setText(listBranch.get(0));
        }
        spBranch.setAdapter(spinnerAdap2(listBranch));
        spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String branchName = spBranch.getText().toString();
                if (listBranch.contains(branchName)) {
                    listOfEmployeesInBranch.clear();
                    // Finds the branch map by the name's index in listBranch, which relies on
                    // listofBranch and listBranch keeping the same order.
                    HashMap<String, String> brnch = listofBranch.get(listBranch.indexOf(branchName));
                    String branchidr = brnch.get("Branch_Identifier");

                    for (HashMap<String, String> brmap : listOfBranchEmployees) {
                        String branchid = brmap.get("Branch_Identifier");

                        if (branchidr.equalsIgnoreCase(branchid)) {
                            if (getText(brmap.get("Teacher_Identifier")).length() > 0) {
                                // Writes a "Last, First" Name into the shared branch-employee map
                                // itself, so the change also appears in listOfBranchEmployees.
                                brmap.put("Name", brmap.get("Teacher_Last_Name") + ", " + brmap.get("Teacher_Frist_Name"));
                            } else {
                                brmap.put("Name", brmap.get("Staff_Last_Name") + ", " + brmap.get("Staff_Frist_Name"));
                            }
                            listOfEmployeesInBranch.add(brmap);
                        }
                    }
                    // Recomputes the dropdown from the master list against the new branch scope,
                    // so only payroll records of that branch's employees remain.
                    listOfEmployees = new ArrayList<>(filterEmployeesWithPayroll(masterListOfEmployees));
                    setPayrollEmployees();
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
                // An emptied branch field widens the scope to every employee and restores the
                // master list.
                if (s.toString().trim().length() == 0) {
                    listOfEmployeesInBranch = new ArrayList<>(Employee.listofEmployee);
                    listOfEmployees = new ArrayList<>(masterListOfEmployees);
                    setPayrollEmployees();
                }
            }
        });

    }

    private void callApi(String strurl) {
        try {
            // Cleared before the request so a reload query runs once per time the flag is set.
            reload = false;
            String url = Constant.URL + strurl;

            HashMap<String, String> params = new HashMap<>();
            params.put("url", url);

            new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        // Expects a JSON array. A missing key makes getString throw, and the catch
                        // then shows the raw response. School_Generated_Identifier uses optString,
                        // so its absence does not fail the parse.
                        JSONArray obj = new JSONArray(result);

                        if (obj.length() > 0) {
                            for (int i = 0; i < obj.length(); i++) {
                                JSONObject jObj = obj.getJSONObject(i);

                                HashMap<String, String> map = new HashMap<>();
                                map.put("Employee_Payroll_Detail_Identifier", jObj.getString("Employee_Payroll_Detail_Identifier"));
                                map.put("Social_Security_Number", jObj.getString("Social_Security_Number"));
                                map.put("Tax_Identifier", jObj.getString("Tax_Identifier"));
                                map.put("Retirement_Account_Identifier", jObj.getString("Retirement_Account_Identifier"));
                                map.put("PAYE_Withholder", jObj.getString("PAYE_Withholder"));
                                map.put("Base_Monthly_Salary", jObj.getString("Base_Monthly_Salary"));
                                map.put("Base_Hourly_Salary_Rate", jObj.getString("Base_Hourly_Salary_Rate"));
                                map.put("Base_Daily_Salary_Rate", jObj.getString("Base_Daily_Salary_Rate"));

                                map.put("Staff_Identifier", jObj.getString("Staff_Identifier"));
                                map.put("Staff_Frist_Name", jObj.getString("Staff_Frist_Name"));
                                map.put("Staff_Middle_Name", jObj.getString("Staff_Middle_Name"));
                                map.put("Staff_Last_Name", jObj.getString("Staff_Last_Name"));

                                map.put("Teacher_Identifier", jObj.getString("Teacher_Identifier"));
                                map.put("Teacher_Frist_Name", jObj.getString("Teacher_Frist_Name"));
                                map.put("Teacher_Middle_Name", jObj.getString("Teacher_Middle_Name"));
                                map.put("Teacher_Last_Name", jObj.getString("Teacher_Last_Name"));

                                map.put("Bank_Name", jObj.getString("Bank_Name"));
                                map.put("Branch_Name", jObj.getString("Branch_Name"));
                                map.put("Account_Number", jObj.getString("Account_Number"));
                                map.put("Mobile_Money_Network", jObj.getString("Mobile_Money_Network"));
                                map.put("Bank_Swift_Code", jObj.getString("Bank_Swift_Code"));

                                map.put("Mobile_Money_Number", jObj.getString("Mobile_Money_Number"));
                                map.put("School_Generated_Identifier", jObj.optString("School_Generated_Identifier"));

                                map.put("Employee_Payment_Mode", jObj.getString("Employee_Payment_Mode"));
                                map.put("Employee_Lateness_Deduction_Percentage", jObj.getString("Employee_Lateness_Deduction_Percentage"));
                                map.put("Employee_Absent_Deduction_Percentage", jObj.getString("Employee_Absent_Deduction_Percentage"));
                                map.put("Payroll_Net_Amount_Rounding_Off", jObj.getString("Payroll_Net_Amount_Rounding_Off"));

                                // Names here are "Last First" joined by a space, while getEmployee
                                // uses "Last, First". A record with neither id gets no Name key.
                                if (getText(map.get("Teacher_Identifier")).trim().length() > 0) {
                                    map.put("Name", map.get("Teacher_Last_Name") + " " + map.get("Teacher_Frist_Name"));
                                } else if (getText(map.get("Staff_Identifier")).trim().length() > 0) {
                                    map.put("Name", map.get("Staff_Last_Name") + " " + map.get("Staff_Frist_Name"));
                                }


                                // Appends to listOfData, which both callers clear before calling,
                                // so repeated queries do not mix results.
                                listOfData.add(map);
                            }
                            if (listOfData.size() > 0) {
                                setData(listOfData);
                            }
                        } else {
                            // An empty array only raises a toast, leaving the table that the
                            // caller cleared empty.
                            Utils.showToast(getActivity(), getString(R.string.fail_record));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        displayMessage(result);
                    }
                }

                @Override
                public void onFailed(String result) {
                    displayMessage(result);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setData(final ArrayList<HashMap<String, String>> listOfData) {
        // Keeps a copy of exactly the rows drawn, so export follows the current filter or sort.
        listOfExport = new ArrayList<>(listOfData);

        llayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfData.size(); i++) {
            final int position = i;
            HashMap<String, String> dmap = listOfData.get(i);
            View v = inflater.inflate(R.layout.rowpayrollemployeedetailsreview, llayout, false);
            // The tag holds the index into the list passed in. The click handler reads that
            // parameter, which shadows the field, so a filtered row opens the filtered list's
            // entry.
            v.setTag(position);

            TextView tvemppayrollid = v.findViewById(R.id.tvempid);
            TextView tvname = v.findViewById(R.id.tvemployeename);
            TextView tvtype = v.findViewById(R.id.tvemployeetype);
            TextView tvbsalary = v.findViewById(R.id.tvbasesalary);
            TextView tvtax = v.findViewById(R.id.tvtaxid);
            TextView tvssn = v.findViewById(R.id.tvssn);

            tvname.setText(dmap.get("Name"));
            tvtype.setText(dmap.get("PAYE_Withholder"));

            tvemppayrollid.setText(getText(dmap.get("School_Generated_Identifier")));
            String salary;
            // Shows one rate, trying monthly, then hourly, then daily. Example:
            // Base_Monthly_Salary "2000" shows "2000/" plus the month string. If all three are
            // blank, the view keeps its inflated text.
            if (getText(dmap.get("Base_Monthly_Salary")).trim().length() > 0) {

                salary = dmap.get("Base_Monthly_Salary") + "/" + getString(R.string.month);
                tvbsalary.setText(salary);

            } else if (getText(dmap.get("Base_Hourly_Salary_Rate")).trim().length() > 0) {

                salary = dmap.get("Base_Hourly_Salary_Rate") + "/" + getString(R.string.hour);
                tvbsalary.setText(salary);

            } else if (getText(dmap.get("Base_Daily_Salary_Rate")).trim().length() > 0) {

                salary = dmap.get("Base_Daily_Salary_Rate") + "/" + getString(R.string.day);
                tvbsalary.setText(salary);
            }

            tvtax.setText(dmap.get("Tax_Identifier"));
            tvssn.setText(dmap.get("Social_Security_Number"));

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    HashMap<String, String> dmap = listOfData.get(position);

                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    // Removes any dialog already tagged "dialog" before adding the new one, and
                    // the back-stack entry lets Back undo the transaction.
                    Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    DialogFragment dialogFragment = new ReviewPayrollEmployeeDialog();
                    // The record is handed over through a static field of the dialog class before
                    // show, and this fragment is set as the dialog's target.
                    ReviewPayrollEmployeeDialog.map = dmap;
                    dialogFragment.setTargetFragment(ReviewPayrollEmployeeDetails.this, 0);
                    dialogFragment.show(ft, "dialog");
                }
            });

            llayout.addView(v);
        }
    }


    private void getEmployee() {
        // Fetches every record for the school with no other filter. This drives both the initial
        // table and the employee dropdown.
        String url = Constant.URL + "payroll/employee_detail?school_id=" + pref.getSchoolId();

        Map<String, String> params = new HashMap<>();
        params.put("url", url);

        new ParseController(getActivity()
                , ParseController.HttpMethod.GET
                , params
                , true
                , getString(R.string.loading)
                , new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                // Every list is rebuilt from scratch on each response, so a repeated call never
                // duplicates entries.
                listEmployee.clear();
                listOfEmployees.clear();
                masterListOfEmployees.clear();

                listOfBranchEmployees = Employee.filterBranch(SchoolBranch.listOfBranch);
                // A copy, so picking a branch leaves Employee.listofEmployee as it is.
                listOfEmployeesInBranch = new ArrayList<>(Employee.listofEmployee);
                listOfData.clear();

                try {
                    JSONArray obj = new JSONArray(result);

                    if (obj.length() > 0) {
                        for (int i = 0; i < obj.length(); i++) {
                            JSONObject jObj = obj.getJSONObject(i);

                            HashMap<String, String> map = new HashMap<>();
                            map.put("Employee_Payroll_Detail_Identifier", jObj.getString("Employee_Payroll_Detail_Identifier"));
                            map.put("Social_Security_Number", jObj.getString("Social_Security_Number"));
                            map.put("Tax_Identifier", jObj.getString("Tax_Identifier"));
                            map.put("Retirement_Account_Identifier", jObj.getString("Retirement_Account_Identifier"));
                            map.put("PAYE_Withholder", jObj.getString("PAYE_Withholder"));
                            map.put("Base_Monthly_Salary", jObj.getString("Base_Monthly_Salary"));
                            map.put("Base_Hourly_Salary_Rate", jObj.getString("Base_Hourly_Salary_Rate"));
                            map.put("Base_Daily_Salary_Rate", jObj.getString("Base_Daily_Salary_Rate"));

                            map.put("Staff_Frist_Name", jObj.getString("Staff_Frist_Name"));
                            map.put("Staff_Middle_Name", jObj.getString("Staff_Middle_Name"));
                            map.put("Staff_Last_Name", jObj.getString("Staff_Last_Name"));

                            map.put("Teacher_Frist_Name", jObj.getString("Teacher_Frist_Name"));
                            map.put("Teacher_Middle_Name", jObj.getString("Teacher_Middle_Name"));
                            map.put("Teacher_Last_Name", jObj.getString("Teacher_Last_Name"));

                            map.put("Bank_Name", jObj.getString("Bank_Name"));
                            map.put("Branch_Name", jObj.getString("Branch_Name"));
                            map.put("Account_Number", jObj.getString("Account_Number"));
                            map.put("Mobile_Money_Network", jObj.getString("Mobile_Money_Network"));
                            map.put("Bank_Swift_Code", jObj.getString("Bank_Swift_Code"));
                            map.put("Mobile_Money_Number", jObj.getString("Mobile_Money_Number"));
                            map.put("School_Generated_Identifier", jObj.optString("School_Generated_Identifier"));
                            map.put("Employee_Payment_Mode", jObj.getString("Employee_Payment_Mode"));
                            map.put("Employee_Lateness_Deduction_Percentage", jObj.getString("Employee_Lateness_Deduction_Percentage"));
                            map.put("Employee_Absent_Deduction_Percentage", jObj.getString("Employee_Absent_Deduction_Percentage"));
                            map.put("Payroll_Net_Amount_Rounding_Off", jObj.getString("Payroll_Net_Amount_Rounding_Off"));

                            // Stores only one id key, Teacher_Identifier when non-blank and
                            // Staff_Identifier otherwise. filterEmployeesWithPayroll and
                            // setGroupEmployee rely on that through containsKey and get.
                            if (getText(jObj.getString("Teacher_Identifier")).trim().length() > 0) {
                                map.put("Teacher_Identifier", jObj.getString("Teacher_Identifier"));
                                map.put("Name", map.get("Teacher_Last_Name") + ", " + map.get("Teacher_Frist_Name"));
                            } else {
                                map.put("Staff_Identifier", jObj.getString("Staff_Identifier"));
                                map.put("Name", map.get("Staff_Last_Name") + ", " + map.get("Staff_Frist_Name"));
                            }

                            // The same map object goes into both lists, so changes such as the
                            // Branch_Identifier added during filtering show in the table data as
                            // well.
                            listOfEmployees.add(map);
                            listOfData.add(map);
                        }
                    }
                    if (listOfData.size() > 0) {
                        setData(listOfData);
                    }

                    // do the sort on the list
                    Collections.sort(listOfEmployees, new Comparator<HashMap<String, String>>() {
                        @Override
                        public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                            // Plain compareTo, so the order is case-sensitive and a record without
                            // Name would throw, which the catch below swallows.
                            return lhs.get("Name").compareTo(rhs.get("Name"));
                        }
                    });

                    // Filtering after sorting keeps name order, because the filter walks its input
                    // in order.
                    listOfEmployees = new ArrayList<>(filterEmployeesWithPayroll(listOfEmployees));
                    // Snapshot used to restore the dropdown and to match group members.
                    masterListOfEmployees = new ArrayList<>(listOfEmployees);

                    setPayrollEmployees();

                    // If a group name is already in the group field, the dropdown is narrowed to
                    // that group's members straight away.
                    if (listGroup.contains(spGroup.getText().toString())) {
                        int groupindex = listGroup.indexOf(spGroup.getText().toString());
                        HashMap<String, String> secMap = listOfGroup.get(groupindex);
                        String gruopid = secMap.get("School_Group_Identifier");
                        getGroupEmployee(gruopid);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result) {
                Utils.showToast(getActivity(), result);
            }
        });
    }

    private void setPayrollEmployees() {
        // Rebuilds the names at the same indices as listOfEmployees, so a name's position finds
        // its record.
        listEmployee.clear();
        for (int i = 0; i < listOfEmployees.size(); i++) {
            listEmployee.add(listOfEmployees.get(i).get("Name"));
        }
        spnEmployee.setAdapter(spinnerAdap2(listEmployee));

        // Snapshot of the names for the click handler. indexOf returns the first match, so two
        // employees with the same name resolve to the first.
        final ArrayList<String> originalList = new ArrayList<>(listEmployee);
        spnEmployee.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> map = listOfEmployees.get(originalList.indexOf(
                        spnEmployee.getText().toString()));

                // Sets exactly one static id when the record has a usable id, and these also drive
                // the reload query. Integer.valueOf throws on non-numeric text.
                if (map.get("Teacher_Identifier") != null && !map.get("Teacher_Identifier").equalsIgnoreCase("null")) {
                    teacherID = Integer.valueOf(map.get("Teacher_Identifier"));
                    staffID = 0;

                } else if (map.get("Staff_Identifier") != null && !map.get("Staff_Identifier").equalsIgnoreCase("null")) {
                    teacherID = 0;
                    staffID = Integer.valueOf(map.get("Staff_Identifier"));
                }


                // Narrows the table to the first record with the picked id, because the loop
                // breaks on a match. Example: teacherID 12 shows only the first record whose
                // Teacher_Identifier parses to 12. If none matches, the table is left as it was.
                if (listOfData.size() > 0) {
                    List<HashMap<String, String>> filterList = new ArrayList<>();
                    for (int j = 0; j < listOfData.size(); j++) {
                        HashMap<String, String> filterMap = listOfData.get(j);

                        if (teacherID > 0) {
                            int teacherid = Integer.parseInt(convertNullToZerp(filterMap.get("Teacher_Identifier")));
                            if (teacherid == teacherID) {
                                filterList.add(filterMap);
                                break;
                            }
                        } else if (staffID > 0) {
                            int staffid = Integer.parseInt(convertNullToZerp(filterMap.get("Staff_Identifier")));
                            if (staffid == staffID) {
                                filterList.add(filterMap);
                                break;
                            }
                        }
                    }
                    if (filterList.size() > 0) {
                        setData((ArrayList<HashMap<String, String>>) filterList);
                    }
                }
            }
        });
    }


    // for group
    private void getGroup() {
        try {
            listOfGroup.clear();
            // Reads groups from the preference cache, not the network, so this runs synchronously.
            // Only types equal, ignoring case, to strGroupType[2] or strGroupType[1] are kept.
            JSONArray array = new JSONArray(pref.getGroupCache());
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject jobj = array.getJSONObject(i);

                    map.put("School_Group_Identifier", jobj.getString("School_Group_Identifier"));
                    map.put("Group_Name", jobj.getString("Group_Name"));
                    map.put("Group_Type", jobj.getString("Group_Type"));
                    map.put("Group_Description", jobj.getString("Group_Description"));

                    if (map.get("Group_Type").equalsIgnoreCase(strGroupType[2])) {
                        listOfGroup.add(map);
                    } else if (map.get("Group_Type").equalsIgnoreCase(strGroupType[1])) {
                        listOfGroup.add(map);
                    }
                }
                // The group dropdown and its listeners are set up only when at least one group
                // survives the type check.
                if (listOfGroup.size() > 0) {
                    setGroup();
                }
            } else {
                // An empty cache raises a toast, and parse errors are only printed.
                Utils.showToast(getActivity(), getString(R.string.fail_group));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setGroup() {
        // Names stay index-aligned with listOfGroup for the lookups in the listeners.
        listGroup.clear();
        for (HashMap<String, String> map : listOfGroup) {
            listGroup.add(map.get("Group_Name"));
        }

        spGroup.setAdapter(spinnerAdap2(listGroup));
        spGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (listGroup.contains(spGroup.getText().toString())) {
                    int groupindex = listGroup.indexOf(spGroup.getText().toString());
                    HashMap<String, String> secMap = listOfGroup.get(groupindex);
                    String gruopid = secMap.get("School_Group_Identifier");
                    // Clearing the employee text makes submit fall through to the group id, and
                    // the member fetch then refills the employee dropdown.
                    spnEmployee.setText("");
                    getGroupEmployee(gruopid);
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
                    // An emptied group field restores the full master list and clears the employee
                    // choice.
                    listOfEmployees = new ArrayList<>(masterListOfEmployees);
                    spnEmployee.setText("");

                    setPayrollEmployees();
                }
            }
        });
    }

    private void getGroupEmployee(String gruopid) {
        HashMap<String, String> params = new HashMap<>();
        // Fetches one group's members by its School_Group_Identifier.
        String url = Constant.URL + "school/groups?group_id=" + gruopid;

        params.put("url", url);

        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    ArrayList<HashMap<String, String>> list = new ArrayList<>();

                    // The response is an object holding either a "Staff" or a "Teachers" array.
                    // "Staff" is checked first, so if both are present only staff are read.
                    if (obj.has("Staff")) { // for staff
                        JSONArray array = obj.getJSONArray("Staff");
                        if (array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                HashMap<String, String> map = new HashMap<>();
                                JSONObject jobj = array.getJSONObject(i);
                                map.put("Staff_Identifier", jobj.getString("Staff_Identifier"));
                                map.put("Frist_Name", jobj.getString("Frist_Name"));
                                map.put("Middle_Name", jobj.getString("Middle_Name"));
                                map.put("Last_Name", jobj.getString("Last_Name"));
                                map.put("isChecked", "false");
                                list.add(map);
                            }
                        } else {
                            Utils.showToast(getActivity(), getString(R.string.no_staff_group));
                        }
                    } else if (obj.has("Teachers")) {
                        JSONArray array = obj.getJSONArray("Teachers");
                        if (array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                HashMap<String, String> map = new HashMap<>();
                                JSONObject jobj = array.getJSONObject(i);
                                map.put("Teacher_Identifier", jobj.getString("Teacher_Identifier"));
                                map.put("Frist_Name", jobj.getString("Frist_Name"));
                                map.put("Middle_Name", jobj.getString("Middle_Name"));
                                map.put("Last_Name", jobj.getString("Last_Name"));
                                map.put("isChecked", "false");

                                list.add(map);
                            }
                        } else {
                            Utils.showToast(getActivity(), getString(R.string.no_teacher_group));
                        }
                    }
                    // Members are first limited to the current branch scope, then matched to
                    // payroll records. With no members, the employee dropdown gets an empty
                    // adapter.
                    if (list.size() > 0) {
                        list = new ArrayList<>(filterEmployeesWithPayroll(list));
                        setGroupEmployee(list);
                    } else {
                        ArrayList<String> emptyList = new ArrayList<>();
                        spnEmployee.setAdapter(spinnerAdap2(emptyList));

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    displayErrorAlert(result);
                }
            }

            @Override
            public void onFailed(String result) {
                displayErrorAlert(result);
            }
        });
    }

    private void setGroupEmployee(ArrayList<HashMap<String, String>> list) {
        // Rebuilds the dropdown from members only, in member order and not name order.
        listOfEmployees.clear();
        listEmployee.clear();
        for (HashMap<String, String> map : list) {
            for (HashMap<String, String> empmap : masterListOfEmployees) {
                // Staff members match master records by Staff_Identifier and teacher members by
                // Teacher_Identifier, ignoring case. A master record without the compared key
                // returns null and never matches.
                if (map.containsKey("Staff_Identifier")) {
                    if (map.get("Staff_Identifier").equalsIgnoreCase(empmap.get("Staff_Identifier"))) {
                        listOfEmployees.add(empmap);
                    }
                } else {
                    if (map.get("Teacher_Identifier").equalsIgnoreCase(empmap.get("Teacher_Identifier"))) {
                        listOfEmployees.add(empmap);
                    }
                }
            }
        }
        setPayrollEmployees();
    }

    /**
     * Shared by all three headers and flipped after each sort, so repeated taps alternate
     * direction even when switching column.
     */
    private boolean asc_desc = false;
    private View.OnClickListener sortListner = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (listOfData != null) {
                // Nothing to sort before data loads. Sorting reorders listOfData in place and
                // redraws all of it, so any type or employee filter view is dropped.
                if (listOfData.size() == 0) {
                    return;
                }
                switch (v.getId()) {
                    case R.id.tvempid:
                        sortStringData("School_Generated_Identifier");
                        break;
                    case R.id.tvemployeename:
                        sortStringData("Name");
                        break;
                    case R.id.tvemployeetype:
                        sortStringData("PAYE_Withholder");
                        break;
                }
                asc_desc = !asc_desc;
                setData(listOfData);
            }
        }
    };

    /**
     * Collections.sort is stable, so records with equal values keep their prior relative order.
     * Utils.sortString receives the current direction flag.
     */
    private void sortStringData(final String strField) {
        Collections.sort(listOfData, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                return Utils.sortString(lhs.get(strField), rhs.get(strField), asc_desc);
            }
        });
    }

    /**
     * Keeps each record of data that matches an entry of listOfEmployeesInBranch by teacher id, or
     * by staff id when either side lacks a teacher key. It copies that entry's Branch_Identifier
     * onto the input map itself, and output follows the order of data.
     */
    private ArrayList<HashMap<String, String>> filterEmployeesWithPayroll(ArrayList<HashMap<String, String>> data) {
        ArrayList<HashMap<String, String>> listtemp = new ArrayList<>();

        for (HashMap<String, String> empobj : data) {
            for (HashMap<String, String> map : listOfEmployeesInBranch) {
                // A record is added once per matching scope entry, so two scope entries with the
                // same id add it twice. Example: record Teacher_Identifier "12" and entry
                // {Teacher_Identifier "12", Branch_Identifier "3"} give the record
                // Branch_Identifier "3", and it is kept.
                if (empobj.containsKey("Teacher_Identifier") && map.containsKey("Teacher_Identifier")) {
                    if (empobj.get("Teacher_Identifier") != null &&
                            empobj.get("Teacher_Identifier").equalsIgnoreCase(map.get("Teacher_Identifier"))) {
                        empobj.put("Branch_Identifier", map.get("Branch_Identifier"));
                        listtemp.add(empobj);
                    }
                } else {
                    // Reached whenever either side lacks a teacher key, and it matches only when
                    // both sides have a staff key with equal ids.
                    if (empobj.get("Staff_Identifier") != null && empobj.containsKey("Staff_Identifier") && map.containsKey("Staff_Identifier") &&
                            empobj.get("Staff_Identifier").equalsIgnoreCase(map.get("Staff_Identifier"))) {
                        empobj.put("Branch_Identifier", map.get("Branch_Identifier"));
                        listtemp.add(empobj);
                    }
                }
            }
        }
        return listtemp;
    }
}
