/*
 * Builds payroll records for many teachers and staff at once. The user picks a period, a currency
 * and a financial account, gathers employees one by one or by school group, can work out
 * attendance-based deductions, and posts one JSON record per employee to the mass_payroll
 * endpoint. onCreateView loads employees over the network, and groups, currencies and bank
 * accounts from cached JSON in UserPreference. Each of these goes into a map list plus an
 * index-aligned list of display strings. Three panes take turns on screen: criteria, the selected
 * employees with Submit, and attendance charges. Chosen employees live in listOfSelectedEmployee,
 * with their identifiers mirrored in listSelectedEmp; getData and setAttendance price deductions
 * that Apply copies into the selection and callApi sends.
 */
package com.telvavan.infoviewsims.fragment.payroll;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.SelectMultipleEmployees;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment that keeps the whole screen's state in instance fields. The three ParseController
 * requests and the user's actions all read and write the same lists, so most methods depend on
 * what earlier steps left there.
 */
public class BulkEmployeePayroll extends BaseFragment {

    private EditText edtStartDate;
    /**
     * Pane totals for the charge view: day count, attended records, absent days summed over rows,
     * late records and total charge. employeeAttendance blanks them before each fetch.
     */
    private TextView tvDays, tvAttendance, tvAbsent, tvLate, tvCharge;
    /**
     * Holds one row per selected employee, redrawn in full by setData.
     */
    private LinearLayout llayout;
    /**
     * Dropdowns whose text is matched against the display lists below. An entry counts as chosen
     * only when its text equals a list item exactly.
     */
    private AutoCompleteTextView spGroup, spCurrency, spFinancialAccount, spBranch;
    private EditText edtEndDate, edtDesc;
    /**
     * Display strings shown in the dropdowns, each index-aligned with its map list: listGroup with
     * listOfGroups, listCurrency with listOfCurrency, listFinancialAccount with
     * listOfFinancialAccount, and listBranch with listofBranch. listSelectedEmp instead holds one
     * identifier per selected employee, in the order of listOfSelectedEmployee. listEmployees
     * holds the "last, middle first" labels built in getEmployee.
     */
    private List<String> listGroup = new ArrayList<>(), listCurrency = new ArrayList<>(), listFinancialAccount = new ArrayList<>(), listSelectedEmp = new ArrayList<>()
            , listBranch = new ArrayList<>(SchoolBranch.listBranch)
            , listEmployees = new ArrayList<>();
    /**
     * Branch maps copied from SchoolBranch when the fragment is constructed. The branch listener
     * reads Branch_Identifier from the entry at the same index as the picked name in listBranch.
     */
    private ArrayList<HashMap<String, String>> listofBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    /**
     * masterListOfEmployees is the branch-filtered list from getEmployee, and listOfEmployees is
     * the list currently offered for selection. listOfEmployeesInBranch and listOfBranchEmployees
     * hold branch membership for filterEmployeesWithPayroll. listOfSelectedEmployee holds the
     * chosen employees, listOfEmployeeGroup the members of a picked group, and listOfEmployeeData
     * one attendance row per selected employee.
     */
    private ArrayList<HashMap<String, String>> listOfEmployees = new ArrayList<>(), listOfGroups = new ArrayList<>(), listOfCurrency = new ArrayList<>(), listOfFinancialAccount = new ArrayList<>()
            , listOfSelectedEmployee = new ArrayList<>(), listOfEmployeeGroup = new ArrayList<>(), listOfEmployeeData = new ArrayList<>()
            , masterListOfEmployees = new ArrayList<>()
            , listOfEmployeesInBranch = new ArrayList<>()
            , listOfBranchEmployees = new ArrayList<>();
    /**
     * Filled from the grouptype resource in initUI. getSchoolGroup skips groups whose type equals
     * its entry at index 3, so initUI must run before getSchoolGroup.
     */
    private String[] strGroupType;
    private UserPreference pref;
    /**
     * Submit stays hidden and disabled until the employee pane is shown; Apply gets its listener
     * in employeeAttendance, not in initUI.
     */
    private Button btnApply, btnSubmit;
    /**
     * scroll0, scroll1 and scroll2 are the criteria, selected-employee and attendance-charge
     * panes. The navgation listener and the add-charge button switch between them.
     */
    private ScrollView scroll0, scroll1, scroll2;
    private ImageView imgNext, imgBack;
    /**
     * Holds one charge row per listOfEmployeeData entry, drawn by setAttendance and emptied by
     * employeeAttendance.
     */
    private LinearLayout llCharge;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_bulk_employee_payslip, container, false);
        setTitle(getString(R.string.createbulkemployeepayslip));
        this.pref = new UserPreference(getActivity());
        this.initUI(view);
        this.getEmployee();
        this.getSchoolGroup();
        this.getCurrency();
        this.getBankAccounts();
        return view;
    }

    /**
     * Binds the views, starts on the criteria pane with Back and Submit hidden and disabled, and
     * attaches every listener on the screen.
     */
    private void initUI(View view) {
        this.spBranch = view.findViewById(R.id.spbranch);
        this.spGroup = view.findViewById(R.id.spgroup);
        this.spCurrency = view.findViewById(R.id.spcurrency);
        this.spFinancialAccount = view.findViewById(R.id.spfinancialaccount);
        this.edtDesc = view.findViewById(R.id.etdesc);
        this.edtStartDate = view.findViewById(R.id.etstartdate);
        this.edtEndDate = view.findViewById(R.id.etenddate);
        this.tvDays = view.findViewById(R.id.tvdays);
        this.tvAttendance = view.findViewById(R.id.tvattendance);
        this.tvAbsent = view.findViewById(R.id.tvabsent);
        this.tvLate = view.findViewById(R.id.tvlate);
        this.tvCharge = view.findViewById(R.id.tvcharge);
        this.llayout = view.findViewById(R.id.llayout);
        this.llCharge = view.findViewById(R.id.llcharge);
        this.scroll0 = view.findViewById(R.id.scroll0);
        this.scroll1 = view.findViewById(R.id.scroll1);
        this.scroll2 = view.findViewById(R.id.scroll2);
        this.imgBack = view.findViewById(R.id.imgback);
        this.imgNext = view.findViewById(R.id.imgnext);
        this.btnSubmit = view.findViewById(R.id.btnsubmit);
        this.btnApply = view.findViewById(R.id.btnapply);
        // Only the criteria pane is visible at first. Next is the only way forward, so Submit
        // cannot be reached before the employee pane shows.
        this.scroll0.setVisibility(View.VISIBLE);
        this.scroll1.setVisibility(View.GONE);
        this.imgBack.setEnabled(false);
        this.btnSubmit.setEnabled(false);
        this.imgBack.setVisibility(View.INVISIBLE);
        this.btnSubmit.setVisibility(View.INVISIBLE);
        this.strGroupType = getResources().getStringArray(R.array.grouptype);

        ImageView imgBranch = view.findViewById(R.id.imgbranch);
        ImageView imggroup = view.findViewById(R.id.imggroup);
        ImageView imgcurr = view.findViewById(R.id.imgcurrency);
        ImageView imgfinancial = view.findViewById(R.id.imgfinaccount);
        // Each dropdown is paired with its arrow image and display list through setDropdownFilter.
        // The group, currency and account lists are still empty here; the loaders that
        // onCreateView calls right after initUI fill them.
        this.setDropdownFilter(this.spBranch, imgBranch, this.listBranch);
        this.setDropdownFilter(this.spGroup, imggroup, this.listGroup);
        this.setDropdownFilter(this.spCurrency, imgcurr, this.listCurrency);
        this.setDropdownFilter(this.spFinancialAccount, imgfinancial, this.listFinancialAccount);


        // Opening the charge pane needs the lateness-charge permission; without it only a toast
        // appears. Submit is hidden while the charge pane shows, and Back, or Apply, which clicks
        // Back, brings it back.
        view.findViewById(R.id.btnaddcharge).setOnClickListener(v -> {
            if (pref.getPERMISSION_PAYROLLLATENESSCHARGE()) {
                scroll1.setVisibility(View.GONE);
                scroll2.setVisibility(View.VISIBLE);
                btnSubmit.setVisibility(View.GONE);
                employeeAttendance();
            } else {
                Utils.showToast(getActivity(), getString(R.string.permissionmsg));
            }
        });

        // Each date icon opens a DatePickerFragment tied to its own EditText, so the picked date
        // lands in that field. sendData and getData later parse that text as dd/MM/yyyy.
        view.findViewById(R.id.imgstartdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerFragment newFragment = new DatePickerFragment();
                newFragment.setEditTextToDisplay(edtStartDate);
                newFragment.show(getChildFragmentManager(), null);
            }
        });

        view.findViewById(R.id.imgenddate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerFragment newFragment = new DatePickerFragment();
                newFragment.setEditTextToDisplay(edtEndDate);
                newFragment.show(getChildFragmentManager(), null);
            }
        });

        view.findViewById(R.id.btnemployee).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every candidate is unchecked first because onActivityResult collects the maps
                // whose ischecked is "true". Without this reset, employees picked in an earlier
                // round would come back checked and reach addEmployee again.
                for (int i = 0; i < listOfEmployees.size(); i++) {
                    HashMap<String, String> mapEmployee = listOfEmployees.get(i);
                    mapEmployee.put("ischecked", "false");
                    listOfEmployees.set(i, mapEmployee);
                }

                // Any fragment tagged "dialog" is removed in the same transaction that shows the
                // new one, and the transaction goes on the back stack.
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }

                ft.addToBackStack(null);

                DialogFragment newFragment = SelectMultipleEmployees.newInstance();
                // The candidate list is handed over through a static field rather than arguments,
                // so the dialog gets this same list object. Request code 110 is what
                // onActivityResult checks before reading the list back.
                SelectMultipleEmployees.listOfEmployee = listOfEmployees;
                newFragment.setTargetFragment(BulkEmployeePayroll.this, 110);
                newFragment.show(ft, null);
            }
        });

        // Picking a group loads its members into the selection. The index found in listGroup is
        // valid for listOfGroups because getSchoolGroup appends to both together. Clearing the
        // text afterwards leaves the field empty for the next choice.
        this.spGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (listGroup.contains(spGroup.getText().toString().trim())) {
                    int index = listGroup.indexOf(spGroup.getText().toString().trim());
                    getEmployeeGroup(index);
                    spGroup.setText("");
                }
            }
        });

        // Next and Back share one listener, which tells them apart by view id.
        this.imgNext.setOnClickListener(this.navgation);
        this.imgBack.setOnClickListener(this.navgation);

        this.btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendData();
            }
        });

        if (listofBranch.size() > 0) {
            view.findViewById(R.id.relbranch).setVisibility(View.VISIBLE);
        }

        // With a single branch, its name is filled in for the user. setText does not fire the
        // item-click listener, so no re-filtering happens here and the list stays as getEmployee
        // filtered it.
        if (listBranch.size() == 1) {
            spBranch.setText(listBranch.get(0));
        }

        spBranch.setAdapter(spinnerAdap2(listBranch));
        // Choosing a branch rebuilds listOfEmployeesInBranch from listOfBranchEmployees, keeping
        // entries whose Branch_Identifier matches the chosen branch ignoring case. It then
        // re-filters the master list against it. Employees already selected stay in the selection.
        spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String strBranch = spBranch.getText().toString();
                if (listBranch.contains(strBranch)) {
                    listOfEmployeesInBranch.clear();
                    // Relies on listBranch and listofBranch, copied from SchoolBranch.listBranch
                    // and SchoolBranch.listOfBranch, being in the same order.
                    String branchID = listofBranch.get(listBranch.indexOf(strBranch)).get("Branch_Identifier");
                    for (HashMap<String, String> map : listOfBranchEmployees) {
                        if (branchID.equalsIgnoreCase(map.get("Branch_Identifier"))) {
                            listOfEmployeesInBranch.add(map);
                        }
                    }

                    // Filtering starts from masterListOfEmployees, not the current
                    // listOfEmployees, so moving from one branch to another does not narrow an
                    // already narrowed list.
                    listOfEmployees = new ArrayList<>(filterEmployeesWithPayroll(masterListOfEmployees));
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
                // Clearing the branch text brings back the whole master list. Other edits leave
                // listOfEmployees as it is until an item is picked.
                if (editable.toString().trim().length() == 0) {
                    listOfEmployees = new ArrayList<>(masterListOfEmployees);
                }
            }
        });
    }

    /**
     * Checks the form in a fixed order and stops at the first failure with a toast. The order is:
     * at least one selected employee; a non-blank, valid start date; the same for the end date;
     * then a currency and an account whose text exactly matches a list item. Only after that does
     * it compare the dates and ask whether to record a bill or a payment.
     */
    private void sendData() {
        String strStartDate = edtStartDate.getText().toString().trim();
        String strEndDate = edtEndDate.getText().toString().trim();

        // The empty-selection check comes before any field, so its toast wins over date errors.
        if (listOfSelectedEmployee.size() == 0) {
            Utils.showToast(getActivity(), "Select At Least One Employee");
        } else if (getText(strStartDate).trim().length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.start_date));
            edtStartDate.requestFocus();
        } else if (!Utils.chkUIDateIsValid(strStartDate)) {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            edtStartDate.requestFocus();
        } else if (getText(strEndDate).trim().length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.end_date));
            edtEndDate.requestFocus();
        } else if (!Utils.chkUIDateIsValid(strEndDate)) {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            edtEndDate.requestFocus();
        } else if (!listCurrency.contains(spCurrency.getText().toString().trim())) {
            Utils.showToast(getActivity(), getString(R.string.select_currency));
            spCurrency.requestFocus();
        } else if (!listFinancialAccount.contains(spFinancialAccount.getText().toString().trim())) {
            Utils.showToast(getActivity(), getString(R.string.select_account));
        } else {
            // Dates are compared as dd/MM/yyyy. A start of day 15 against an end of day 10 in the
            // same month stops with the date-error toast; equal dates pass.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            try {
                Date dtStartDate = sdf.parse(strStartDate);
                Date dtEndDate = sdf.parse(strEndDate);
                if (dtStartDate.compareTo(dtEndDate) > 0) {
                    Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage("Do you want create payroll as a BILL or PAYMENT?");

            // The positive button records the payroll as a bill and the negative one as a payment.
            // Each passes that word to callApi, which maps it to the Transaction_Type sent.
            builder.setPositiveButton("Bill", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    callApi("Bill");
                }
            });

            builder.setNegativeButton("Payment", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    callApi("Payment");
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Builds one JSON object per selected employee; all objects share the same dates, currency,
     * account, creator, school and comments. The array is posted as the body to mass_payroll. Any
     * exception while building is only logged and no request is sent, for example an identifier
     * that Integer.valueOf cannot parse.
     */
    private void callApi(String transaction) {
        try {
            String strStartDate = edtStartDate.getText().toString().trim();
            String strEndDate = edtEndDate.getText().toString().trim();
            // Each identifier comes from the map at the same index as the chosen text in its
            // display list; sendData has already checked that the text is present.
            int currencyId = Integer.valueOf(listOfCurrency.get(listCurrency.indexOf(spCurrency.getText().toString().trim())).get("Currency_Identifier"));
            int bankAccountID = Integer.valueOf(listOfFinancialAccount.get(listFinancialAccount.indexOf(spFinancialAccount.getText().toString().trim())).get("School_Bank_Account_Identifier"));

            JSONArray jsonArray = new JSONArray();
            for (HashMap<String, String> map : listOfSelectedEmployee) {
                JSONObject jsonObject = new JSONObject();

                // Each object names exactly one employee type. In org.json, put with a null value
                // removes the key, so the other identifier is left out rather than sent as null.
                if (map.get("isstaff").equalsIgnoreCase("true")) {
                    jsonObject.put("Staff_Identifier", map.get("Staff_Identifier"));
                    jsonObject.put("Teacher_Identifier", null);
                } else {
                    jsonObject.put("Teacher_Identifier", map.get("Teacher_Identifier"));
                    jsonObject.put("Staff_Identifier", null);
                }

                jsonObject.put("start_date", Utils.sendDateToApi(strStartDate));
                jsonObject.put("end_date", Utils.sendDateToApi(strEndDate));
                jsonObject.put("Currency_Identifier", currencyId);
                // Attend_Deduct is the formatted deduction that Apply copied into this entry. An
                // employee whose charges were never applied has no such key, so the value goes
                // through convertNullToZerp.
                jsonObject.put("Attend_Deduct", convertNullToZerp(map.get("Employee_Attendance_Deduction")));
                jsonObject.put("Created_By", pref.getName());
                jsonObject.put("School_Identifier", pref.getSchoolId());
                // Transaction_Type is "Payroll Bill" only for the Bill choice; any other word is
                // sent as "Payroll Payment".
                if (transaction.equalsIgnoreCase("Bill")) {
                    jsonObject.put("Transaction_Type", "Payroll Bill");
                } else {
                    jsonObject.put("Transaction_Type", "Payroll Payment");
                }

                jsonObject.put("Bank_Account_Identifier", bankAccountID);
                jsonObject.put("Comments", edtDesc.getText().toString().trim());
                jsonArray.put(jsonObject);
            }

            HashMap<String, String> postMap = new HashMap<>();
            // The request map carries the URL under url and the whole array, as one string, under
            // body.
            postMap.put("url", Constant.URL + "mass_payroll");
            postMap.put("body", jsonArray.toString());


            // A reply that parses as a JSON object with a message key closes this screen and opens
            // a summary report: PayrollSummaryReport_NNS when that permission is set, otherwise
            // PayrollSummaryReport. A reply that is not a JSON object is shown through
            // displaySuccessAlert. A parsed object without message leads to no visible action.
            new ParseController(getActivity(), ParseController.HttpMethod.POST, postMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("message")) {
                            // The back stack is popped first, so this screen is gone before the
                            // report is committed through mCommitCallback.
                            getActivity().getSupportFragmentManager().popBackStack();

                            Bundle bundle = new Bundle();
                            bundle.putString("Payroll_Start_Date", edtStartDate.getText().toString().trim());
                            bundle.putString("Payroll_End_Date", edtEndDate.getText().toString().trim());
                            BaseFragment baseFragment = null;
                            if (pref.getPERMISSION_PAYROLLSUMMARRYREPORT_NNS()) {
                                baseFragment = new PayrollSummaryReport_NNS();
                            } else {
                                baseFragment = new PayrollSummaryReport();
                            }
                            mCommitCallback.onFragmentCommit(baseFragment, true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        displaySuccessAlert(response);
                    }
                }

                @Override
                public void onFailed(String message) {
                    displayErrorAlert(message);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches a group's members by its School_Group_Identifier and keeps only those also found in
     * listOfEmployees, that is, with payroll details and inside the current branch filter. The
     * members it keeps go to addEmployeeGroup. The reply holds either a Staff or a Teachers array,
     * and Staff is checked first.
     */
    private void getEmployeeGroup(int index) {
        // Cleared before the request, so one group's members are never merged with those of the
        // previous pick.
        listOfEmployeeGroup.clear();
        HashMap<String, String> localMap = new HashMap<>();
        String groupID = listOfGroups.get(index).get("School_Group_Identifier");

        localMap.put("url", Constant.URL + "school/groups?group_id=" + groupID);
        // The apiName carries the group identifier, so each group's request gets its own name.
        localMap.put("apiName", "getEmployeeGroup" + groupID);

        new ParseController(getActivity(), ParseController.HttpMethod.GET, localMap, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("Staff")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("Staff");

                        if (jsonArray.length() > 0) {

                            for (int i = 0; i < jsonArray.length(); i++) {
                                HashMap<String, String> map = new HashMap<>();
                                JSONObject groupObject = jsonArray.getJSONObject(i);
                                // Member names arrive under Frist_Name, Middle_Name and Last_Name.
                                // They are stored under the fname, mname and lname keys that the
                                // listOfEmployees maps use.
                                map.put("Staff_Identifier", groupObject.getString("Staff_Identifier"));
                                map.put("fname", groupObject.getString("Frist_Name"));
                                map.put("mname", groupObject.getString("Middle_Name"));
                                map.put("lname", groupObject.getString("Last_Name"));
                                map.put("isstaff", "true");

                                // A staff member is kept only if listOfEmployees has a staff entry
                                // with the same Staff_Identifier, compared ignoring case. The
                                // inner loop stops at the first match, so each member is added at
                                // most once.
                                for (HashMap<String, String> hashMap : listOfEmployees) {
                                    if (hashMap.get("isstaff").equalsIgnoreCase("true") && hashMap.get("Staff_Identifier").equalsIgnoreCase(map.get("Staff_Identifier"))) {
                                        listOfEmployeeGroup.add(map);
                                        break;
                                    }
                                }
                            }
                        } else {
                            Utils.showToast(getActivity(), getString(R.string.no_staff_group));
                        }
                    } else if (jsonObject.has("Teachers")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("Teachers");
                        if (jsonArray.length() > 0) {

                            for (int i = 0; i < jsonArray.length(); i++) {
                                HashMap<String, String> map = new HashMap<>();
                                JSONObject groupObject = jsonArray.getJSONObject(i);
                                map.put("Teacher_Identifier", groupObject.getString("Teacher_Identifier"));
                                map.put("fname", groupObject.getString("Frist_Name"));
                                map.put("mname", groupObject.getString("Middle_Name"));
                                map.put("lname", groupObject.getString("Last_Name"));
                                map.put("isstaff", "false");

                                // Teachers follow the same rule as staff, matched on
                                // Teacher_Identifier against entries flagged isstaff "false".
                                for (HashMap<String, String> hashMap : listOfEmployees) {
                                    if (hashMap.get("isstaff").equalsIgnoreCase("false") && hashMap.get("Teacher_Identifier").equalsIgnoreCase(map.get("Teacher_Identifier"))) {
                                        listOfEmployeeGroup.add(map);
                                        break;
                                    }
                                }
                            }
                        } else {
                            Utils.showToast(getActivity(), getString(R.string.no_teacher_group));
                        }
                    }

                    // An empty result ends with the payroll-details toast, whether the group had
                    // no members or none matched. An empty member array also shows the no-group
                    // toast before it; a reply with neither key shows only the payroll-details
                    // toast.
                    if (listOfEmployeeGroup.size() > 0) {
                        addEmployeeGroup();
                    } else {
                        Utils.showToast(getActivity(), "Employees don't have payroll details setup for them");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    displayErrorAlert(response);
                }
            }

            @Override
            public void onFailed(String message) {
                displayErrorAlert(message);
            }
        });
    }

    /**
     * Loads the school's payroll employee details and turns each record into a map flagged as
     * teacher or staff. The identifier of the other type is stored as an empty string, so both
     * identifier keys are present on every map built here.
     */
    private void getEmployee() {
        this.listOfEmployees.clear();
        this.listEmployees.clear();

        String url = Constant.URL + "payroll/employee_detail?school_id=" + this.pref.getSchoolId();

        Map<String, String> map = new HashMap<>();
        map.put("url", url);
        map.put("apiName", "getPayrollEmployeeDetail");

        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

            @Override
            public void onSuccess(String response) {

                // Branch membership is recomputed from SchoolBranch on each reply.
                // listOfEmployeesInBranch starts as the whole Employee.listofEmployee list, so
                // before any branch is picked the filter keeps any employee found in that list.
                listOfBranchEmployees = Employee.filterBranch(SchoolBranch.listOfBranch);
                // A copy, so picking a branch leaves Employee.listofEmployee as it is.
                listOfEmployeesInBranch = new ArrayList<>(Employee.listofEmployee);

                try {
                    JSONArray jsonArray = new JSONArray(response);
                    if (jsonArray.length() > 0) {

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            HashMap<String, String> mapEmployee = new HashMap<>();

                            // A non-blank Teacher_Identifier makes the record a teacher's,
                            // whatever the staff fields hold. getString throws when a key is
                            // absent, which ends in the catch below.
                            if (getText(jsonObject.getString("Teacher_Identifier")).trim().length() > 0) {
                                mapEmployee.put("isstaff", "false");

                                mapEmployee.put("fname", jsonObject.getString("Teacher_Frist_Name"));
                                mapEmployee.put("lname", jsonObject.getString("Teacher_Last_Name"));
                                mapEmployee.put("mname", jsonObject.getString("Teacher_Middle_Name"));
                                mapEmployee.put("Teacher_Identifier", jsonObject.getString("Teacher_Identifier"));
                                mapEmployee.put("Staff_Identifier", "");
                            } else {
                                mapEmployee.put("isstaff", "true");

                                mapEmployee.put("fname", jsonObject.getString("Staff_Frist_Name"));
                                mapEmployee.put("lname", jsonObject.getString("Staff_Last_Name"));
                                mapEmployee.put("mname", jsonObject.getString("Staff_Middle_Name"));
                                mapEmployee.put("Staff_Identifier", jsonObject.getString("Staff_Identifier"));
                                mapEmployee.put("Teacher_Identifier", "");
                            }

                            // The deduction percentages and base salary are kept as strings.
                            // setAttendance later parses them with Double.parseDouble to price
                            // absences and lateness.
                            mapEmployee.put("Employee_Lateness_Deduction_Percentage", jsonObject.getString("Employee_Lateness_Deduction_Percentage"));
                            mapEmployee.put("Employee_Absent_Deduction_Percentage", jsonObject.getString("Employee_Absent_Deduction_Percentage"));
                            mapEmployee.put("Base_Monthly_Salary", jsonObject.getString("Base_Monthly_Salary"));

                            // The label has the form "Last, Middle First": last name, a comma,
                            // then middle and first names.
                            String strTemp = mapEmployee.get("lname") + ", " + getText(mapEmployee.get("mname")) + " " + mapEmployee.get("fname");
                            listEmployees.add(strTemp);
                            listOfEmployees.add(mapEmployee);

                            // Sorting, filtering and the master snapshot run inside the loop, once
                            // per record. Each pass re-filters the list built so far, and the pass
                            // for the final record decides what listOfEmployees and
                            // masterListOfEmployees hold. String.compareTo puts capitals before
                            // lower-case letters, so "Zed" sorts ahead of "abe".
                            Collections.sort(listOfEmployees, new Comparator<HashMap<String, String>>() {
                                @Override
                                public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                                    return lhs.get("lname").compareTo(rhs.get("lname"));
                                }
                            });
                            listOfEmployees = new ArrayList<>(filterEmployeesWithPayroll(listOfEmployees));
                            masterListOfEmployees = new ArrayList<>(listOfEmployees);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A failed request shows no message and leaves the employee lists empty.
            @Override
            public void onFailed(String message) {

            }
        });
    }

    /**
     * Resets the charge pane, wires Apply, then checks the dates and the selection before getData
     * fetches attendance.
     */
    private void employeeAttendance() {
        // Old rows and totals are cleared first, so figures from an earlier period or selection do
        // not show while the new request runs or when a check fails.
        this.llCharge.removeAllViews();
        this.tvCharge.setText("");
        this.tvLate.setText("");
        this.tvAbsent.setText("");
        this.tvAttendance.setText("");
        this.tvDays.setText("");


        // Apply goes back to the employee pane through Back. It then copies each row's
        // Employee_Attendance_Deduction into the selected entry with the same teacher or staff
        // identifier; rows whose employee is no longer selected give index -1 and are skipped.
        // Setting the listener here replaces any earlier one.
        this.btnApply.setOnClickListener(view -> {
            imgBack.performClick();

            int index = -1;
            for (HashMap<String, String> attendanceMap : listOfEmployeeData) {
                // Reset for each row, so a row with neither identifier cannot reuse the previous
                // row's match.
                index = -1;
                if (getText(attendanceMap.get("Teacher_Identifier")).trim().length() > 0) {
                    index = Utils.isFoundIndex(attendanceMap.get("Teacher_Identifier"), listOfSelectedEmployee, "Teacher_Identifier");
                } else if (getText(attendanceMap.get("Staff_Identifier")).trim().length() > 0) {
                    index = Utils.isFoundIndex(attendanceMap.get("Staff_Identifier"), listOfSelectedEmployee, "Staff_Identifier");
                }

                if (index > -1) {
                    listOfSelectedEmployee.get(index).put("Employee_Attendance_Deduction", attendanceMap.get("Employee_Attendance_Deduction"));
                }
            }
        });
        String strStartDate = this.edtStartDate.getText().toString().trim();
        String strEndDate = this.edtEndDate.getText().toString().trim();
        // The selection check comes after the date checks, so invalid dates are reported even when
        // nobody is selected.
        if (!Utils.chkUIDateIsValid(strStartDate)) {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            this.edtStartDate.requestFocus();
        } else if (!Utils.chkUIDateIsValid(strEndDate)) {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            this.edtEndDate.requestFocus();
        } else if (listOfSelectedEmployee.size() == 0) {
            Utils.showToast(getActivity(), "Select At Least One Employee");
            return;
        } else {
            getData();
        }


    }

    /**
     * Requests teacher and staff attendance for the school between the two dates. It folds the
     * records into one row per selected employee in listOfEmployeeData, counting attended days,
     * late arrivals and absences, then calls setAttendance to draw and price the rows. It repeats
     * the date checks and also stops with a toast when the start date is after the end date.
     */
    public void getData() {
        this.listOfEmployeeData.clear();

        final String strStartDate = this.edtStartDate.getText().toString().trim();
        final String strEndDate = this.edtEndDate.getText().toString().trim();
        String endPoint;
        if (!Utils.chkUIDateIsValid(strStartDate)) {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            edtStartDate.requestFocus();
            return;
        } else if (!Utils.chkUIDateIsValid(strEndDate)) {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            edtEndDate.requestFocus();
            return;
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            try {
                Date dtStartDate = sdf.parse(strStartDate);
                Date dtEndDate = sdf.parse(strEndDate);
                if (dtStartDate.compareTo(dtEndDate) > 0) {
                    Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                    return;
                }
                // Utils.getFormatDateAPI gives the API form of each date. Building the endpoint
                // inside the try means a parse error returns before any request is made.
                endPoint = "teacher/attendance?school_id=" + pref.getSchoolId()
                        + "&date_from=" + Utils.getFormatDateAPI(strStartDate) + "&date_to=" + Utils.getFormatDateAPI(strEndDate);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }

        this.listOfEmployeeData.clear();
        Map<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + endPoint);

        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {

                // The count from Utils.getWeekDaysBetweenDates over the two UI dates is the period
                // length. It fills Num_Of_Days and tvDays, and each row's Absent_Count is this
                // count minus the records counted as attended.
                int weekDays = Utils.getWeekDaysBetweenDates(strStartDate, strEndDate);

                try {
                    JSONArray jsonArray = new JSONArray(response);

                    // An empty array still gets rows, with every selected employee fully absent.
                    // setAttendance is reached from this block or from the catch below.
                    if (jsonArray.length() >= 0) {
                        // tempList gathers Time In records for every employee in the reply,
                        // selected or not. Only the zero-row check after the loop reads it.
                        ArrayList<HashMap<String, String>> tempList = new ArrayList<>();

                        // attendance and latenesscount total records, not employees, across
                        // everyone selected; they feed tvAttendance and tvLate.
                        int attendance = 0, latenesscount = 0;

                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject employeeObject = jsonArray.getJSONObject(i);

                            HashMap<String, String> attendanceMap = new HashMap<>();

                            attendanceMap.put("Teacher_Staff_Attendance_Identifier", employeeObject.getString("Teacher_Staff_Attendance_Identifier"));
                            attendanceMap.put("Teacher_Identifier", employeeObject.getString("Teacher_Identifier"));
                            attendanceMap.put("Staff_Identifier", employeeObject.getString("Staff_Identifier"));
                            attendanceMap.put("Attendance_Value", employeeObject.getString("Attendance_Value"));
                            attendanceMap.put("Attendance_Date", employeeObject.getString("Attendance_Date"));
                            attendanceMap.put("Attendance_Time", employeeObject.getString("Attendance_Time"));
                            attendanceMap.put("Frist_Name", employeeObject.getString("Frist_Name"));
                            attendanceMap.put("Middle_Name", employeeObject.getString("Middle_Name"));
                            attendanceMap.put("Last_Name", employeeObject.getString("Last_Name"));
                            attendanceMap.put("Num_Of_Days", String.valueOf(weekDays));

                            // Arrival_Time is the staff value when non-blank, otherwise the
                            // teacher value. optString keeps a missing key from throwing.
                            if (getText(employeeObject.optString("Staff_Arrival_Time")).trim().length() > 0) {
                                attendanceMap.put("Arrival_Time", employeeObject.optString("Staff_Arrival_Time"));
                            } else {
                                attendanceMap.put("Arrival_Time", employeeObject.optString("Teacher_Arrival_Time"));
                            }

                            // Only "Time In" records go into tempList. A selected employee with
                            // only non-"Time In" records is therefore not found in tempList and
                            // gets the zero-attendance row added further down.
                            if (employeeObject.getString("Attendance_Value").equalsIgnoreCase("Time In")) {
                                tempList.add(attendanceMap);
                            }


                            // Only Time In records with both an arrival and a recorded time are
                            // counted. The recorded time is parsed as 12-hour "hh:mm a" and the
                            // arrival as "hh:mm:ss". A record at 08:15 AM against an arrival of
                            // 08:00:00 is after it, so it gets Lateness_Count 1. A parse failure
                            // only skips the late mark.
                            if (employeeObject.getString("Attendance_Value").equalsIgnoreCase("Time In") && getText(attendanceMap.get("Arrival_Time")).trim().length() > 0 && getText(attendanceMap.get("Attendance_Time")).trim().length() > 0) {
                                try {
                                    SimpleDateFormat parser = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

                                    SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss", Locale.ENGLISH);

                                    Date dtAttendance = parser.parse(attendanceMap.get("Attendance_Time"));
                                    Date dtArrival = sdf.parse(attendanceMap.get("Arrival_Time"));
                                    if (dtAttendance.after(dtArrival)) {
                                        attendanceMap.put("Lateness_Count", "1");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // A new record starts at one attended day; with a period of 5 days
                                // it gets Absent_Count 4.
                                attendanceMap.put("Attendance_Count", "1");
                                attendanceMap.put("Absent_Count", String.valueOf(weekDays - 1));

                                int index;
                                // The record belongs to a selected teacher when its
                                // Teacher_Identifier is non-blank and listed in listSelectedEmp;
                                // otherwise its Staff_Identifier is tried. An employee's first
                                // record becomes their row and later records update it. With a
                                // 5-day period, a second record raises Attendance_Count to 2 and
                                // lowers Absent_Count to 3, and a late one adds 1 to
                                // Lateness_Count.
                                if (getText(attendanceMap.get("Teacher_Identifier")).trim().length() > 0 && listSelectedEmp.contains(attendanceMap.get("Teacher_Identifier"))) {

                                    index = Utils.isFoundIndex(attendanceMap.get("Teacher_Identifier"), listOfEmployeeData, "Teacher_Identifier");

                                    if (index > -1) {
                                        HashMap<String, String> localMap = listOfEmployeeData.get(index);

                                        int attendcount = Integer.parseInt(convertNullToZerp(localMap.get("Attendance_Count")));
                                        attendcount++;
                                        // The stored lateness goes through convertNullToZerp
                                        // because a first record that was on time never got a
                                        // Lateness_Count key.
                                        int latecount = Integer.parseInt(convertNullToZerp(localMap.get("Lateness_Count")));
                                        localMap.put("Attendance_Count", String.valueOf(attendcount));
                                        localMap.put("Absent_Count", String.valueOf(weekDays - attendcount));

                                        if (attendanceMap.containsKey("Lateness_Count")) {
                                            latecount++;
                                            localMap.put("Lateness_Count", String.valueOf(latecount));
                                        }
                                    } else {
                                        listOfEmployeeData.add(attendanceMap);
                                    }

                                    if (attendanceMap.containsKey("Lateness_Count")) {
                                        latenesscount++;
                                    }
                                } else if (listSelectedEmp.contains(attendanceMap.get("Staff_Identifier"))) {

                                    index = Utils.isFoundIndex(attendanceMap.get("Staff_Identifier"), listOfEmployeeData, "Staff_Identifier");
                                    if (index > -1) {
                                        HashMap<String, String> localMap = listOfEmployeeData.get(index);

                                        int attendcount = Integer.parseInt(convertNullToZerp(localMap.get("Attendance_Count")));
                                        attendcount++;
                                        int latecount = Integer.parseInt(convertNullToZerp(localMap.get("Lateness_Count")));
                                        localMap.put("Attendance_Count", String.valueOf(attendcount));
                                        localMap.put("Absent_Count", String.valueOf(weekDays - attendcount));

                                        if (attendanceMap.containsKey("Lateness_Count")) {
                                            latecount++;
                                            localMap.put("Lateness_Count", String.valueOf(latecount));
                                        }
                                    } else {
                                        listOfEmployeeData.add(attendanceMap);
                                    }

                                    if (attendanceMap.containsKey("Lateness_Count")) {
                                        latenesscount++;
                                    }
                                } else {
                                    // not a selected employee
                                    continue;
                                }
                                // Reached only for records of selected employees, since the other
                                // branch continues the loop. Two records from one employee count
                                // twice.
                                attendance++;
                            }
                        }

                        // tvAbsent is blanked here because setAttendance fills it with the sum of
                        // every row's Absent_Count.
                        tvDays.setText(String.valueOf(weekDays));
                        tvAttendance.setText(String.valueOf(attendance));
                        tvAbsent.setText("");
                        tvLate.setText(String.valueOf(latenesscount));

                        // setData builds listSelectedEmp and listOfSelectedEmployee in the same
                        // order, so an identifier's index in one finds its entry in the other.
                        int pos = 0;
                        for (String employeeID : listSelectedEmp) {
                            // A selected employee with no Time In record gets a row with 0
                            // present, weekDays absent and 0 late.
                            if (!Utils.isFound(employeeID, tempList, "Staff_Identifier") && !Utils.isFound(employeeID, tempList, "Teacher_Identifier")
                                    && !Utils.isFound(employeeID, listOfEmployeeData, "Staff_Identifier") && !Utils.isFound(employeeID, listOfEmployeeData, "Teacher_Identifier")) {
                                pos = listSelectedEmp.indexOf(employeeID);

                                // The zero row is the selected entry itself, not a copy. The
                                // deduction that setAttendance stores on it is therefore already
                                // on the selection when Apply runs.
                                HashMap<String, String> localMap1 = listOfSelectedEmployee.get(pos);
                                localMap1.put("Attendance_Count", "0");
                                localMap1.put("Absent_Count", String.valueOf(weekDays));
                                localMap1.put("Lateness_Count", "0");

                                listOfEmployeeData.add(localMap1);
                            }
                        }

                        setAttendance();
                        return;
                    }
                } catch (Exception e) {

                    listOfEmployeeData.clear();
                    // Uses the same index alignment between listSelectedEmp and
                    // listOfSelectedEmployee as the success path, and again reuses the selected
                    // entries themselves as rows.
                    for (String employeeID : listSelectedEmp) {
                        HashMap<String, String> localMap = listOfSelectedEmployee.get(listSelectedEmp.indexOf(employeeID));
                        localMap.put("Attendance_Count", "0");
                        localMap.put("Absent_Count", String.valueOf(weekDays));
                        localMap.put("Lateness_Count", "0");

                        listOfEmployeeData.add(localMap);
                    }
                    tvDays.setText(String.valueOf(weekDays));
                    tvAttendance.setText("0");
                    tvAbsent.setText("");
                    tvLate.setText("0");
                    setAttendance();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String message) {
                // A failed request leaves the pane as employeeAttendance cleared it and shows the
                // message.
                displayMessage(message);
            }
        });
    }

    /**
     * Draws one row per entry of listOfEmployeeData and prices it from the matching employee's
     * payroll details in listOfEmployees, looked up by teacher identifier first, then staff. A row
     * with no match uses an empty map, so every rate and the salary count as zero through
     * convertNullToZerp and its charge is 0.
     */
    private void setAttendance() {
        this.llCharge.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        double charges = 0;
        int absent = 0;

        for (int i = 0; i < listOfEmployeeData.size(); i++) {
            // Rows are inflated without being attached and are added once filled. Their lookups
            // shadow the pane's tvLate and tvAbsent fields, which are set only after the loop.
            View view = inflater.inflate(R.layout.rowbulkpayrollattendence, this.llCharge, false);

            TextView tvName = view.findViewById(R.id.tvname);
            TextView tvAttend = view.findViewById(R.id.tvattend);
            TextView tvLate = view.findViewById(R.id.tvlate);
            TextView tvAbsent = view.findViewById(R.id.tvabsent);
            EditText edtCharge = view.findViewById(R.id.edtcharge);

            HashMap<String, String> localMap = listOfEmployeeData.get(i);
            // Names come from Frist_Name and Last_Name. Attendance records and entries added by
            // addEmployee carry these keys; entries added through addEmployeeGroup carry only
            // Name.
            tvName.setText(getText(localMap.get("Frist_Name")) + " " + getText(localMap.get("Last_Name")));
            tvAttend.setText(localMap.get("Attendance_Count"));
            tvLate.setText(getText(localMap.get("Lateness_Count")));
            tvAbsent.setText(getText(localMap.get("Absent_Count")));

            int indexEmployee = -1;

            HashMap<String, String> tempMap = new HashMap<>();
            if (getText(localMap.get("Teacher_Identifier")).trim().length() > 0) {
                indexEmployee = Utils.isFoundIndex(localMap.get("Teacher_Identifier"), listOfEmployees, "Teacher_Identifier");
                if (indexEmployee > -1) {
                    tempMap = listOfEmployees.get(indexEmployee);
                }
            } else if (getText(localMap.get("Staff_Identifier")).trim().length() > 0) {
                indexEmployee = Utils.isFoundIndex(localMap.get("Staff_Identifier"), listOfEmployees, "Staff_Identifier");
                if (indexEmployee > -1) {
                    tempMap = listOfEmployees.get(indexEmployee);
                }
            }

            double perAbsentDeduction = Double.parseDouble(convertNullToZerp(tempMap.get("Employee_Absent_Deduction_Percentage")));
            double absentDays = Integer.parseInt(convertNullToZerp(localMap.get("Absent_Count")));

            // The absence charge is percentage times absent days, over 100, times base monthly
            // salary. With 2 percent, 3 absent days and a salary of 1000 it is (2 * 3 / 100) *
            // 1000 = 60. Lateness works the same way with its own rate: 1 percent over 2 late days
            // gives 20, for a row total of 80.
            Double absentDeduct = ((perAbsentDeduction * absentDays) / 100) * Double.parseDouble(convertNullToZerp(tempMap.get("Base_Monthly_Salary")));

            double perLateDeduction = Double.parseDouble(convertNullToZerp(tempMap.get("Employee_Lateness_Deduction_Percentage")));
            double lateDays = Integer.parseInt(convertNullToZerp(localMap.get("Lateness_Count")));

            Double latenessDeductCharge = ((perLateDeduction * lateDays) / 100) * Double.parseDouble(convertNullToZerp(tempMap.get("Base_Monthly_Salary")));

            Double totalDeductCharge = (absentDeduct + latenessDeductCharge);

            // charges and absent add up across all rows for the pane totals.
            charges += totalDeductCharge;
            absent += Integer.parseInt(convertNullToZerp(localMap.get("Absent_Count")));

            // The formatted total is stored on the row map. This string is what Apply copies into
            // the selection and callApi sends as Attend_Deduct.
            localMap.put("Employee_Attendance_Deduction", Utils.dFormatter.format(totalDeductCharge));

            edtCharge.setText(Utils.dFormatter.format(totalDeductCharge));
            this.llCharge.addView(view);
        }

        // The pane's absent total is the sum over rows; rows with 3 and 5 absent days show 8.
        tvCharge.setText(Utils.dFormatter.format(charges));
        tvAbsent.setText(String.valueOf(absent));
    }

    /**
     * Back from the charge pane returns to the employee pane with Submit shown. Back from the
     * employee pane returns to the criteria pane, hiding Back and Submit and showing Next. Next
     * moves from the criteria pane to the employee pane.
     */
    private View.OnClickListener navgation = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.imgback:
                    // The charge pane is checked first because it is reached from the employee
                    // pane, and Apply relies on this branch to get back there.
                    if (scroll2.getVisibility() == View.VISIBLE) {
                        scroll1.setVisibility(View.VISIBLE);
                        scroll2.setVisibility(View.GONE);
                        btnSubmit.setVisibility(View.VISIBLE);
                        btnSubmit.setEnabled(true);
                    } else {
                        imgNext.setVisibility(View.VISIBLE);
                        imgNext.setEnabled(true);
                        imgBack.setVisibility(View.INVISIBLE);
                        imgBack.setEnabled(false);
                        btnSubmit.setVisibility(View.INVISIBLE);
                        btnSubmit.setEnabled(false);
                        scroll0.setVisibility(View.VISIBLE);
                        scroll1.setVisibility(View.GONE);
                    }
                    break;
                case R.id.imgnext:
                    imgNext.setVisibility(View.INVISIBLE);
                    imgNext.setEnabled(false);
                    imgBack.setVisibility(View.VISIBLE);
                    imgBack.setEnabled(true);
                    btnSubmit.setVisibility(View.VISIBLE);
                    btnSubmit.setEnabled(true);
                    scroll0.setVisibility(View.GONE);
                    scroll1.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    /**
     * Reads currencies from the cached JSON array in UserPreference into listOfCurrency and
     * derives the list of short symbols shown in the dropdown.
     */
    private void getCurrency() {
        try {
            this.listOfCurrency.clear();
            // getCurrencyCache must hold a JSON array; anything else throws into the catch below.
            JSONArray jsonArray = new JSONArray(this.pref.getCurrencyCache());

            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    map.put("Currency_Identifier", jsonObject.getString("Currency_Identifier"));
                    map.put("Currency_Short_Symbol", jsonObject.getString("Currency_Short_Symbol"));
                    map.put("Currency_Name", jsonObject.getString("Currency_Name"));
                    map.put("Country_Name", jsonObject.getString("Country_Name"));
                    this.listOfCurrency.add(map);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            this.listCurrency.clear();
            for (HashMap<String, String> hashMap : listOfCurrency) {
                this.listCurrency.add(hashMap.get("Currency_Short_Symbol"));
            }

            this.spCurrency.setAdapter(spinnerAdap2(this.listCurrency));
        }
    }


    /**
     * Reads bank accounts from the cached JSON into listOfFinancialAccount, builds labels in the
     * same order, and preselects the first label that contains "cash" in any letter case. If the
     * cache holds no accounts or fails to parse, the dropdown gets no adapter and nothing is
     * preselected.
     */
    private void getBankAccounts() {
        this.listOfFinancialAccount.clear();

        try {
            JSONArray jsonArray = new JSONArray(this.pref.getBankAccountCache());
            for (int i = 0; i < jsonArray.length(); i++) {

                HashMap<String, String> accMap = new HashMap<>();
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                accMap.put("School_Bank_Account_Identifier", jsonObject.getString("School_Bank_Account_Identifier"));
                accMap.put("Bank_Account_Name", jsonObject.getString("Bank_Account_Name"));
                accMap.put("Mobile_Money_Number", jsonObject.getString("Mobile_Money_Number"));
                accMap.put("Bank_Name", jsonObject.getString("Bank_Name"));

                this.listOfFinancialAccount.add(accMap);
            }

            if (this.listOfFinancialAccount.size() > 0) {
                this.listFinancialAccount.clear();
                for (HashMap<String, String> accMap : this.listOfFinancialAccount) {
                    // The display name is Bank_Account_Name, or Bank_Name when the account name is
                    // blank. A repeated name gets the account identifier, so each account can be
                    // told apart.
                    listFinancialAccount.add(accountLabel(listFinancialAccount, accMap));
                }

                spFinancialAccount.setAdapter(spinnerAdap2(this.listFinancialAccount));

                // The return ends the method at the first match, so a later cash account is never
                // chosen.
                for (int j = 0; j < this.listFinancialAccount.size(); j++) {
                    if (this.listFinancialAccount.get(j).toLowerCase().contains("cash")) {
                        spFinancialAccount.setText(this.listFinancialAccount.get(j));
                        return;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads school groups from the cached JSON. It skips any group whose Group_Type equals
     * strGroupType[3] ignoring case, and appends each group it keeps to listOfGroups and its name
     * to listGroup together, so their indexes match.
     */
    private void getSchoolGroup() {
        this.listOfGroups.clear();

        try {
            JSONArray jsonArray = new JSONArray(this.pref.getGroupCache());

            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // strGroupType needs at least four entries; with fewer, this throws and the
                    // catch ends loading.
                    if (!jsonObject.getString("Group_Type").equalsIgnoreCase(strGroupType[3])) {
                        map.put("School_Group_Identifier", jsonObject.getString("School_Group_Identifier"));
                        map.put("Group_Name", jsonObject.getString("Group_Name"));
                        map.put("Group_Type", jsonObject.getString("Group_Type"));
                        map.put("Group_Description", jsonObject.getString("Group_Description"));
                        this.listOfGroups.add(map);
                        this.listGroup.add(map.get("Group_Name"));
                    }
                }

                // The adapter is set only when at least one group was kept.
                if (listOfGroups.size() > 0) {
                    this.spGroup.setAdapter(spinnerAdap2(this.listGroup));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the employees checked in the dialog to listOfSelectedEmployee, skipping any already
     * there; staff match on Staff_Identifier and teachers on Teacher_Identifier, ignoring case.
     * Each new entry stores its own identifier, an empty string for the other type, the isstaff
     * flag, a "last first middle" Name, and the separate name parts that setAttendance shows.
     */
    private void addEmployee(ArrayList<HashMap<String, String>> list) {

        for (HashMap<String, String> hashMap : list) {
            boolean isExists = false;
            // The inner loop does not stop at a match, but isExists only ever turns true, so the
            // outcome is the same.
            if (this.listOfSelectedEmployee.size() > 0) {
                for (HashMap<String, String> locahashMap : this.listOfSelectedEmployee) {
                    if (hashMap.get("isstaff").equalsIgnoreCase("true")) {
                        if (locahashMap.get("Staff_Identifier").equalsIgnoreCase(hashMap.get("Staff_Identifier"))) {
                            isExists = true;

                        }
                    } else {
                        if (locahashMap.get("Teacher_Identifier").equalsIgnoreCase(hashMap.get("Teacher_Identifier"))) {
                            isExists = true;

                        }
                    }
                }

                if (!isExists) {
                    HashMap<String, String> localHashmap = new HashMap<>();
                    if (hashMap.get("isstaff").equalsIgnoreCase("true")) {
                        localHashmap.put("Staff_Identifier", hashMap.get("Staff_Identifier"));
                        localHashmap.put("Teacher_Identifier", "");
                    } else {
                        localHashmap.put("Teacher_Identifier", hashMap.get("Teacher_Identifier"));
                        localHashmap.put("Staff_Identifier", "");
                    }

                    localHashmap.put("isstaff", hashMap.get("isstaff"));

                    localHashmap.put("Name", hashMap.get("lname") + " " + hashMap.get("fname") + " " + getText(hashMap.get("mname")));
                    localHashmap.put("Frist_Name", hashMap.get("fname"));
                    localHashmap.put("Middle_Name", hashMap.get("mname"));
                    localHashmap.put("Last_Name", hashMap.get("lname"));

                    // Entries go in at the front, but setData sorts by Name, so the final order
                    // does not depend on insertion.
                    this.listOfSelectedEmployee.add(0, localHashmap);
                }

            } else {
                HashMap<String, String> localHashmap = new HashMap<>();

                if (hashMap.get("isstaff").equalsIgnoreCase("true")) {
                    localHashmap.put("Staff_Identifier", hashMap.get("Staff_Identifier"));
                    localHashmap.put("Teacher_Identifier", "");
                } else {
                    localHashmap.put("Teacher_Identifier", hashMap.get("Teacher_Identifier"));
                    localHashmap.put("Staff_Identifier", "");
                }

                localHashmap.put("isstaff", hashMap.get("isstaff"));

                localHashmap.put("Name", hashMap.get("lname") + " " + hashMap.get("fname") + " " + getText(hashMap.get("mname")));
                localHashmap.put("Frist_Name", hashMap.get("fname"));
                localHashmap.put("Middle_Name", hashMap.get("mname"));
                localHashmap.put("Last_Name", hashMap.get("lname"));

                this.listOfSelectedEmployee.add(0, localHashmap);
            }
        }

        // setData redraws the rows and rebuilds listSelectedEmp, which getData reads to know who
        // is selected.
        if (listOfSelectedEmployee.size() > 0) {
            setData();
        }
    }

    /**
     * Adds the members found by getEmployeeGroup, using the same duplicate check as addEmployee.
     * These entries carry only the identifiers, isstaff and Name, without the separate name parts.
     */
    private void addEmployeeGroup() {

        for (HashMap<String, String> hashMap : this.listOfEmployeeGroup) {
            boolean isExists = false;
            if (this.listOfSelectedEmployee.size() > 0) {
                for (HashMap<String, String> locahashMap : this.listOfSelectedEmployee) {
                    if (hashMap.get("isstaff").equalsIgnoreCase("true")) {
                        if (locahashMap.get("Staff_Identifier").equalsIgnoreCase(hashMap.get("Staff_Identifier"))) {
                            isExists = true;

                        }
                    } else {
                        if (locahashMap.get("Teacher_Identifier").equalsIgnoreCase(hashMap.get("Teacher_Identifier"))) {
                            isExists = true;

                        }
                    }
                }

                if (!isExists) {
                    HashMap<String, String> localHashmap = new HashMap<>();
                    if (hashMap.get("isstaff").equalsIgnoreCase("true")) {
                        localHashmap.put("Staff_Identifier", hashMap.get("Staff_Identifier"));
                        localHashmap.put("Teacher_Identifier", "");
                    } else {
                        localHashmap.put("Teacher_Identifier", hashMap.get("Teacher_Identifier"));
                        localHashmap.put("Staff_Identifier", "");
                    }
                    localHashmap.put("isstaff", hashMap.get("isstaff"));

                    localHashmap.put("Name", hashMap.get("lname") + " " + hashMap.get("fname") + " " + getText(hashMap.get("mname")));
                    this.listOfSelectedEmployee.add(0, localHashmap);
                }

            } else {
                HashMap<String, String> localHashmap = new HashMap<>();
                if (hashMap.get("isstaff").equalsIgnoreCase("true")) {
                    localHashmap.put("Staff_Identifier", hashMap.get("Staff_Identifier"));
                    localHashmap.put("Teacher_Identifier", "");
                } else {
                    localHashmap.put("Teacher_Identifier", hashMap.get("Teacher_Identifier"));
                    localHashmap.put("Staff_Identifier", "");
                }
                localHashmap.put("isstaff", hashMap.get("isstaff"));

                localHashmap.put("Name", hashMap.get("lname") + " " + hashMap.get("fname") + " " + getText(hashMap.get("mname")));
                this.listOfSelectedEmployee.add(0, localHashmap);
            }
        }

        if (listOfSelectedEmployee.size() > 0) {
            // setData sorts by Name again before drawing, so this sort and the one there give the
            // same order.
            Collections.sort(listOfSelectedEmployee, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                    return lhs.get("Name").compareTo(rhs.get("Name"));
                }
            });

            setData();
        }
    }

    /**
     * Redraws the selected-employee rows sorted by Name, case-sensitively through
     * String.compareTo, and rebuilds listSelectedEmp in the same order. Each entry adds its
     * non-blank identifiers. listSelectedEmp stays index-aligned with listOfSelectedEmployee as
     * long as every entry has exactly one non-blank identifier.
     */
    private void setData() {
        this.llayout.removeAllViews();
        this.listSelectedEmp.clear();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        Collections.sort(listOfSelectedEmployee, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                return lhs.get("Name").compareTo(rhs.get("Name"));
            }
        });

        for (int i = 0; i < this.listOfSelectedEmployee.size(); i++) {
            View view = inflater.inflate(R.layout.rowcreatebulkemployeepayroll, this.llayout, false);
            // The tag is the row's position in the sorted list. Removing an entry redraws
            // everything, so every tag is renewed after each removal.
            view.setTag(i);

            HashMap<String, String> selectedMap = this.listOfSelectedEmployee.get(i);

            TextView tvName = view.findViewById(R.id.tvname);
            ImageView imgClear = view.findViewById(R.id.imgclearbtn);

            tvName.setText(selectedMap.get("Name"));

            imgClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the row view carries the position tag
                    int index = (int) view.getTag();
                    listOfSelectedEmployee.remove(index);
                    setData();
                }
            });

            if (getText(selectedMap.get("Staff_Identifier")).trim().length() > 0) {
                listSelectedEmp.add(selectedMap.get("Staff_Identifier"));
            }

            if (getText(selectedMap.get("Teacher_Identifier")).trim().length() > 0) {
                listSelectedEmp.add(selectedMap.get("Teacher_Identifier"));
            }

            this.llayout.addView(view);
        }
    }

    /**
     * Request code 110 is the one the employee button gives the dialog. The checked maps are read
     * back from the static list shared with it, and addEmployee runs only when at least one is
     * checked. The result code is not examined.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 110) {
            if (SelectMultipleEmployees.listOfEmployee != null && SelectMultipleEmployees.listOfEmployee.size() > 0) {
                ArrayList<HashMap<String, String>> list = new ArrayList<>();
                for (HashMap<String, String> map : SelectMultipleEmployees.listOfEmployee) {
                    // Only maps whose ischecked is "true", in any letter case, are passed on.
                    if (map.containsKey("ischecked") && map.get("ischecked").equalsIgnoreCase("true")) {
                        list.add(map);
                    }
                }

                if (list.size() > 0) {
                    addEmployee(list);
                }
            }
        }
    }

    /**
     * Returns the employees found in listOfEmployeesInBranch, matching staff by Staff_Identifier
     * and teachers by Teacher_Identifier, ignoring case. A non-blank staff identifier decides
     * which key is compared; otherwise the teacher identifier is used. Each match writes the
     * branch's Branch_Identifier onto the employee map itself, and an employee matched by several
     * branch entries is added once per match.
     */
    private ArrayList<HashMap<String, String>> filterEmployeesWithPayroll(ArrayList<HashMap<String, String>> employees) {
        ArrayList<HashMap<String, String>> select = new ArrayList<>();

        for (HashMap<String, String> employee : employees) {
            for (HashMap<String, String> map : listOfEmployeesInBranch) {
                // The containsKey check on the branch entry skips entries that lack the compared
                // key, so they are never compared.
                if (employee.containsKey("Staff_Identifier") && getText(employee.get("Staff_Identifier")).trim().length() > 0 && map.containsKey("Staff_Identifier")) {
                    if (employee.get("Staff_Identifier").equalsIgnoreCase(map.get("Staff_Identifier"))) {
                        employee.put("Branch_Identifier", map.get("Branch_Identifier"));
                        select.add(employee);
                    }
                } else if (employee.containsKey("Teacher_Identifier") && getText(employee.get("Teacher_Identifier")).trim().length() > 0 && map.containsKey("Teacher_Identifier")) {
                    if (employee.get("Teacher_Identifier") != null) {
                        if (employee.get("Teacher_Identifier").equalsIgnoreCase(map.get("Teacher_Identifier"))) {
                            employee.put("Branch_Identifier", map.get("Branch_Identifier"));
                            select.add(employee);
                        }
                    }

                }
            }
        }

        return select;
    }
}
