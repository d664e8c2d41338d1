/*
 * Drives a payroll entry screen. It loads the employees who have payroll details, their loan
 * terms, a catalogue of payroll additions and deductions, currencies, bank accounts and a payroll
 * expense account id. The user picks an employee and edits rows of additions and deductions, then
 * asks the server to calculate the payroll and saves the result as a bill or a payment. Dropdown
 * choices are resolved by finding the dropdown text in a list of labels and reading the same
 * position in a parallel list of record maps. updateJSON holds the last calculation; most input
 * edits reset it, so a recalculation is needed before saving.
 */
package com.telvavan.infoviewsims.fragment.payroll;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.Employee;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SignatureView;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is held mostly in pairs of parallel lists: a List<String> of labels shown in a dropdown,
 * and an ArrayList of maps holding the records at the same positions. A selection is looked up
 * with indexOf on the label list, and that position is then read from the record list. Any change
 * that adds, removes or reorders entries on one side without the other breaks every lookup that
 * follows. additionList and deductionList hold the rows being edited, and updateJSON holds the
 * server's last calculation.
 */
public class EmployeePayroll extends BaseFragment {
    private AutoCompleteTextView spnEmployee, spnCurrency, spBranch, spnPayrollType, spnBankAcount;
    private Spinner spPayrollType;
    private EditText edtRange, edtRate, edtBaseSalary, edtStartDate, edtEndDate, edtDesc, edtCharge;
    private TextView tvNetSalary, tvPayableTax, tvTotalTaxGross, tvEmployeeType, tvTotalBenefits, tvTotalDeductions, tvTotalGross;
    private Button btnAttendance;
    private LinearLayout layout, llayout, llayout2;
    /**
     * These are loaded from resources in initUI. Entry 0 of strEmployee, strCurrency,
     * strPayrollType and strBankAccount is shown as the toast when the matching dropdown has no
     * valid choice. Entries 1 and 2 of strAttributeType sort catalogue items into additions and
     * deductions.
     */
    private String[] strEmployee, strCurrency, strPayrollType, strAttributeType, strBankAccount;
    /**
     * Copies are taken when the fragment is built. listofBranch holds branch records and
     * listBranch holds their names at the same positions, so a name's position selects its record
     * and its Branch_Identifier.
     */
    private ArrayList<HashMap<String, String>> listofBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    /**
     * Holds branch-tagged employee records from Employee.filterBranch, replaced on each payroll
     * employee reply. The branch picker scans this list to rebuild listOfEmployeesInBranch.
     */
    private ArrayList<HashMap<String, String>> listOfBranchEmployees = new ArrayList<>();
    /**
     * filterEmployeesWithPayroll matches records against this list. It starts as every record in
     * Employee.listofEmployee when the employee reply arrives. A branch pick narrows it to that
     * branch's members.
     */
    private ArrayList<HashMap<String, String>> listOfEmployeesInBranch = new ArrayList<>();
    /**
     * Holds the payroll employees after the first filter. It is kept whole so that clearing the
     * branch box can restore it and a branch pick can refilter from it.
     */
    private ArrayList<HashMap<String, String>> masterListOfEmployees = new ArrayList<>();
    /**
     * Holds the records behind the employee dropdown. setEmployee rebuilds listEmployee from it,
     * so both lists hold the same employees at the same positions.
     */
    private ArrayList<HashMap<String, String>> listOfEmployee = new ArrayList<>();
    private ArrayList<String> listEmployee = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfEmployeeData = new ArrayList<>();
    /**
     * Holds released loan terms that still have a positive balance. When an employee is picked,
     * this list is searched for their loan, which becomes a repayment deduction row.
     */
    private ArrayList<HashMap<String, String>> listOfEmployeeLoan = new ArrayList<>();
    /**
     * Holds the attendance records from the last getData reply, split into late and on-time Time
     * In rows. The Time Out rows in listOfTimeOut are subtracted when absences are counted.
     */
    private ArrayList<HashMap<String, String>> listOfLateAttendance = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfNotLateAttendance = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfBankAccount = new ArrayList<>();
    private ArrayList<String> listBankAccount = new ArrayList<>();
    private ArrayList<String> listPayrollType = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfTimeOut = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfCurrency = new ArrayList<>();
    private ArrayList<String> listCurrency = new ArrayList<>();
    /**
     * Holds the payroll attribute catalogue, split by kind. listAddition and listDeduction hold
     * the Payroll_Attribute names at the same positions, and each row's "index" value points into
     * them.
     */
    private ArrayList<HashMap<String, String>> listOfAddition = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfDeduction = new ArrayList<>();
    private List<String> listAddition = new ArrayList<>();
    private List<String> listDeduction = new ArrayList<>();
    private HashMap<String, String> employeeDetails = new HashMap<>();
    /**
     * Holds the rows the user is editing. Each map carries index, Payroll_Attribute_Identifier,
     * Payroll_Attribute, Payroll_Attribute_Value and Attribute_Comment, and a loan row also
     * carries Employee_Loan_Term_Identifier. Row order matches the tags set on the views that
     * setAddition and setDeduction draw.
     */
    private ArrayList<HashMap<String, String>> additionList = new ArrayList<>();
    private ArrayList<HashMap<String, String>> deductionList = new ArrayList<>();
    private UserPreference pref;
    /**
     * Holds the last reply from payroll/calculated_list. Edits that change salary, range, dates or
     * rows replace it with an empty object, and sendData refuses to save while it is empty.
     */
    private JSONObject updateJSON = new JSONObject();
    /**
     * The date watchers keep these copies of the date fields. getData reads these fields, not its
     * own locals, to count the days in range.
     */
    private String strStartDate = "", strEndDate = "";
    private ImageView imgSignature;
    private TextView tvName, tvLateAttendance, tvNotLateAttendance, tvAbsent, tvDays, tvTotalAttendance;
    private ProgressBar pgBar;
    /**
     * Holds the GL account type id of the expense account named Payroll Expense. It stays 0 until
     * getSubAccountID finds that account, and callApi sends whatever value it holds at the time.
     */
    private Integer glAccountIdentifier = 0;
    private ArrayList<HashMap<String, String>> listOfAccountType = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.employeepayroll, container, false);
        setTitle(getString(R.string.employee_payroll));
        pref = new UserPreference(getActivity());
        // initUI runs first because every loader below writes into views or dropdown lists that it
        // sets up. getCurrency and getBankAccounts read cached JSON from UserPreference straight
        // away. The other loaders go through ParseController with callbacks, and their replies
        // fill the employee, loan, catalogue and account state used later.
        initUI(view);
        getEmployee();
        getEmployeeLoanTerm();
        getCurrency();
        getAdditionDeduction();
        getBankAccounts();
        getSubAccountID();
        return view;
    }

    /**
     * Binds the views, wires the dropdown filters and listeners, and applies the branch default.
     * The listeners form chains. A date change rewrites edtRange, whose watcher calls calRange,
     * which may rewrite edtBaseSalary, whose watcher refreshes the gross total.
     */
    private void initUI(View view) {
        spBranch = (AutoCompleteTextView) view.findViewById(R.id.spbranch);
        spnEmployee = (AutoCompleteTextView) view.findViewById(R.id.spemployee);
        spnCurrency = (AutoCompleteTextView) view.findViewById(R.id.spcurrency);
        spnPayrollType = (AutoCompleteTextView) view.findViewById(R.id.sppayrolltype);
        spnBankAcount = (AutoCompleteTextView) view.findViewById(R.id.spnbankaccount);
        ImageView imgBranch = (ImageView) view.findViewById(R.id.imgbranch);
        ImageView imgEmployee = (ImageView) view.findViewById(R.id.imgemployee);
        ImageView imgCurrency = (ImageView) view.findViewById(R.id.imgcurrency);
        ImageView imgPayroll = (ImageView) view.findViewById(R.id.imgpayrolltype);
        ImageView imgBankAccount = (ImageView) view.findViewById(R.id.imgbankaccount);
        // Each dropdown is tied to its label list. listEmployee, listCurrency and listBankAccount
        // are the same list objects that the loaders later clear and fill.
        setDropdownFilter(spBranch, imgBranch, listBranch);
        setDropdownFilter(spnEmployee, imgEmployee, listEmployee);
        setDropdownFilter(spnCurrency, imgCurrency, listCurrency);
        setDropdownFilter(spnPayrollType, imgPayroll, listPayrollType);
        setDropdownFilter(spnBankAcount, imgBankAccount, listBankAccount);
        edtStartDate = (EditText) view.findViewById(R.id.edtstartdate);
        edtEndDate = (EditText) view.findViewById(R.id.edtenddate);
        edtRange = (EditText) view.findViewById(R.id.edtrange);
        edtRate = (EditText) view.findViewById(R.id.edtrate);
        edtBaseSalary = (EditText) view.findViewById(R.id.edtbasesalary);
        edtDesc = (EditText) view.findViewById(R.id.edtdesc);
        tvEmployeeType = (TextView) view.findViewById(R.id.tvemployeetype);
        tvTotalBenefits = (TextView) view.findViewById(R.id.tvtotalbenefits);
        tvTotalDeductions = (TextView) view.findViewById(R.id.tvtotaldeductions);
        tvTotalGross = (TextView) view.findViewById(R.id.tvtotalgross);
        tvPayableTax = (TextView) view.findViewById(R.id.tvpayabletax);
        tvNetSalary = (TextView) view.findViewById(R.id.tvnetsalary);
        tvTotalTaxGross = (TextView) view.findViewById(R.id.tvtotaltaxgross);
        btnAttendance = (Button) view.findViewById(R.id.btnattendance);
        imgSignature = (ImageView) view.findViewById(R.id.imgviewsignature);
        llayout = (LinearLayout) view.findViewById(R.id.llayout);
        llayout2 = (LinearLayout) view.findViewById(R.id.llayout2);
        // Both calendar icons share one listener, which picks the target field by view id.
        view.findViewById(R.id.imgstartdate).setOnClickListener(mShowDatePicker);
        view.findViewById(R.id.imgenddate).setOnClickListener(mShowDatePicker);
        strEmployee = getResources().getStringArray(R.array.employee);
        strCurrency = getResources().getStringArray(R.array.currency);
        strPayrollType = getResources().getStringArray(R.array.salary_type);
        // The first entry of the resource array is dropped here, so each listPayrollType position
        // is one lower than the same entry's position in strPayrollType. strPayrollType[0] stays
        // available as the prompt toast. Elsewhere, position 1 reads the daily rate and position 2
        // reads the hourly rate.
        List lstPayrollType = Arrays.asList(strPayrollType);
        listPayrollType = new ArrayList<>(lstPayrollType);
        listPayrollType.remove(0);
        strAttributeType = getResources().getStringArray(R.array.payroll_attribute_type);
        strBankAccount = getResources().getStringArray(R.array.selectaccounttype);
        spnPayrollType.setAdapter(spinnerAdap2(listPayrollType));
        view.findViewById(R.id.btnadd).setOnClickListener(btnListener);
        view.findViewById(R.id.btndelete).setOnClickListener(btnListener);
        view.findViewById(R.id.btnadditem).setOnClickListener(btnListener);
        view.findViewById(R.id.btndeleteitem).setOnClickListener(btnListener);
        view.findViewById(R.id.btncalulate).setOnClickListener(btnListener);
        view.findViewById(R.id.btnsave).setOnClickListener(btnListener);
        spnPayrollType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Nothing happens until an employee has been picked, because employeeDetails is
                // empty before then and is emptied again when the employee box is cleared.
                if (employeeDetails.size() > 0) {
                    String selectedPayrollType = spnPayrollType.getText().toString();
                    // Position 1 shows the daily rate with a /day suffix, position 2 shows the
                    // hourly rate with /hour, and any other type shows the monthly base salary
                    // instead. calRange splits the suffix off again with "/" to read the number in
                    // front of it.
                    int index = listPayrollType.indexOf(selectedPayrollType);
                    if (index == 1) {
                        edtRate.setText(getText(employeeDetails.get("Base_Daily_Salary_Rate")) + "/" + getString(R.string.day));
                        edtBaseSalary.setText(getText(employeeDetails.get("")));
                    } else {
                        if (index == 2) {
                            edtRate.setText(getText(employeeDetails.get("Base_Hourly_Salary_Rate")) + "/" + getString(R.string.hour));
                            edtBaseSalary.setText(getText(employeeDetails.get("")));
                        } else {
                            edtRate.setText(getText(employeeDetails.get("")));
                            edtBaseSalary.setText(getText(employeeDetails.get("Base_Monthly_Salary")));
                        }
                    }
                    // For daily or hourly types, base salary is recomputed from the day count, and
                    // the totals are refreshed.
                    calRange();
                }
            }
        });
        edtRange.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A new day count makes the last calculation stale. calRange then scales base
                // salary when the type is daily or hourly.
                updateJSON = new JSONObject();
                calRange();
            }
        });
        edtStartDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateJSON = new JSONObject();
                strStartDate = s.toString();
                strEndDate = edtEndDate.getText().toString();
                // Both dates must be present before the range is filled, using the count from
                // Utils.getWeekDaysBetweenDates. Clearing either date blanks the range, and
                // calRange then leaves base salary alone because the range is empty.
                if (getText(strStartDate).length() > 0 && getText(strEndDate).length() > 0) {
                    int days = Utils.getWeekDaysBetweenDates(strStartDate, strEndDate);
                    edtRange.setText(String.valueOf(days));
                } else
                    edtRange.setText("");
            }
        });
        edtEndDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This mirrors the start date watcher, so editing either end of the period
                // refreshes the range.
                updateJSON = new JSONObject();
                strEndDate = s.toString();
                strStartDate = edtStartDate.getText().toString();
                if (getText(strStartDate).length() > 0 && getText(strEndDate).length() > 0) {
                    int days = Utils.getWeekDaysBetweenDates(strStartDate, strEndDate);
                    edtRange.setText(String.valueOf(days));
                } else
                    edtRange.setText("");
            }
        });
        edtBaseSalary.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any base salary change, whether typed or written by calRange, makes the
                // calculation stale and refreshes the gross and benefits labels.
                updateJSON = new JSONObject();
                calculateTotalBenefit();
            }
        });

        imgSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the signature area drops the stored signature flag and blanks the image.
                // The drawing dialog opens only when the employee box holds a name that is in the
                // list.
                Constant.setSignature(false);
                imgSignature.setBackgroundColor(Color.WHITE);
                if (listEmployee.indexOf(spnEmployee.getText().toString()) > -1)
                    openDailog();
            }
        });

        view.findViewById(R.id.btnattendance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The attendance dialog is gated by the lateness-charge permission stored in
                // UserPreference.
                if (pref.getPERMISSION_PAYROLLLATENESSCHARGE())
                    employeeAttendance();
                else
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
            }
        });

        if (listofBranch.size() > 0)
            view.findViewById(R.id.relbranch).setVisibility(View.VISIBLE);

        // When there is only one branch, its name is filled in at once. setText does not fire the
        // item click listener, and that listener is attached below anyway, so the employee list is
        // not narrowed for this default.
        if (listBranch.size() == 1) {
            spBranch.setText(listBranch.get(0));
        }

        spBranch.setAdapter(spinnerAdap2(listBranch));
        spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String branchName = spBranch.getText().toString();
                // Only a name that is in listBranch counts. The branch's employees are collected
                // from listOfBranchEmployees by comparing Branch_Identifier while ignoring case.
                // The payroll master list is then filtered against them, so the employee dropdown
                // shows only that branch's payroll employees.
                if (listBranch.contains(branchName)) {
                    listOfEmployeesInBranch.clear();
                    String branchId = listofBranch.get(listBranch.indexOf(branchName)).get("Branch_Identifier");
                    for (HashMap<String, String> employee : listOfBranchEmployees) {
                        if (branchId.equalsIgnoreCase(employee.get("Branch_Identifier"))) {
                            listOfEmployeesInBranch.add(employee);
                        }
                    }
                    listOfEmployee = new ArrayList<>(filterEmployeesWithPayroll(masterListOfEmployees));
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

            @Override
            public void afterTextChanged(Editable s) {
                String branchName = s.toString();
                // Emptying the branch box restores the full payroll list without refiltering.
                // listOfEmployeesInBranch keeps the last branch's members until the next branch
                // pick.
                if (branchName.trim().length() == 0) {
                    listOfEmployee = new ArrayList<>(masterListOfEmployees);
                    setEmployee();
                }
            }
        });
    }

    private View.OnClickListener mShowDatePicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A fresh DatePickerFragment is shown for each tap. It is bound with
            // setEditTextToDisplay to the start or end field, according to the icon that was
            // tapped.
            DatePickerFragment datePickerFragment = new DatePickerFragment();
            int id = v.getId();
            if (id == R.id.imgstartdate)
                datePickerFragment.setEditTextToDisplay(edtStartDate);
            else if (id == R.id.imgenddate)
                datePickerFragment.setEditTextToDisplay(edtEndDate);
            datePickerFragment.show(getChildFragmentManager(), null);
        }
    };

    private View.OnClickListener btnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The add and delete buttons of both row sections reset updateJSON before changing
            // rows, because the previous calculation no longer matches the line items. Delete
            // removes the last row of its section. Calculate and save read updateJSON but do not
            // reset it.
            switch (v.getId()) {
                case R.id.btncalulate:
                    calculatePayroll();
                    break;

                case R.id.btnadd:
                    updateJSON = new JSONObject();
                    setAddition(1);
                    break;

                case R.id.btndelete:
                    updateJSON = new JSONObject();
                    setAddition(0);
                    break;

                case R.id.btnadditem:
                    updateJSON = new JSONObject();
                    setDeduction(1);
                    break;

                case R.id.btndeleteitem:
                    updateJSON = new JSONObject();
                    setDeduction(0);
                    break;

                case R.id.btnsave:
                    sendData();
                    break;
            }
        }
    };

    /**
     * Checks the form and then asks the server to compute the payroll. The checks run in order:
     * employee, currency, payroll type, both dates, base salary. The first failure shows its toast
     * and stops. The GET query carries the employee id and type, the base salary, the dates in API
     * format, the currency id and the encoded line items. A non-empty JSON reply goes to
     * updateValues.
     */
    private void calculatePayroll() {
        String strStartDate = edtStartDate.getText().toString();
        String strEndDate = edtEndDate.getText().toString();
        String strBaseSalary = edtBaseSalary.getText().toString();
        int employee = listEmployee.indexOf(spnEmployee.getText().toString());
        if (employee <= -1)
            Utils.showToast(getActivity(), strEmployee[0]);
        else if (listCurrency.indexOf(spnCurrency.getText().toString()) <= -1)
            Utils.showToast(getActivity(), strCurrency[0]);
        else if (listPayrollType.indexOf(spnPayrollType.getText().toString()) <= -1)
            Utils.showToast(getActivity(), strPayrollType[0]);
        else if (!Utils.chkUIDateIsValid(strStartDate) || !Utils.chkUIDateIsValid(strEndDate))
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
        else if (getText(strBaseSalary).length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.base_salary));
        } else {
            String strUrl = Constant.URL + "payroll/calculated_list?";
            Log.w("Staff ID", listOfEmployee.get(listEmployee.indexOf(spnEmployee.getText().toString())).get("Staff_Teacher"));
            // The same listEmployee position indexes listOfEmployee. Staff_Teacher decides whether
            // Teacher_Identifier or Staff_Identifier is sent, together with the matching
            // employeeType value.
            if (listOfEmployee.get(listEmployee.indexOf(spnEmployee.getText().toString())).get("Staff_Teacher").equals("Teacher"))
                strUrl += "employee_id=" + listOfEmployee.get(listEmployee.indexOf(spnEmployee.getText().toString())).get("Teacher_Identifier") + "&employeeType=Teacher";
            else
                strUrl += "employee_id=" + listOfEmployee.get(listEmployee.indexOf(spnEmployee.getText().toString())).get("Staff_Identifier") + "&employeeType=Staff";

            // range and rate go out as the constant 1. The server works from basic_salary, which
            // holds the base salary field; for daily and hourly types calRange has already scaled
            // that field by the day count.
            strUrl += "&range=" + 1;
            strUrl += "&rate=" + 1;
            // Double.valueOf normalises the typed salary, so "1000" is sent as 1000.0.
            strUrl += "&basic_salary=" + Double.valueOf(strBaseSalary);
            strUrl += "&start_date=" + Utils.sendDateToApi(strStartDate);
            strUrl += "&end_date=" + Utils.sendDateToApi(strEndDate);
            strUrl += "&currency_id=" + listOfCurrency.get(listCurrency.indexOf(spnCurrency.getText().toString())).get("Currency_Identifier");
            // Line items are packed as id-amount-comment entries joined by a pipe, with additions
            // first and deductions after. Example: an addition with id 3 and value 50, and a
            // deduction with id 7, value 20.5 and comment "bus fare", give
            // 3-50.0-null|7-20.5-bus%20fare.
            if (additionList.size() != 0 || deductionList.size() != 0) {
                StringBuilder listValue = new StringBuilder();
                for (int i = 0; i < additionList.size(); i++) {
                    int id = Integer.valueOf(additionList.get(i).get("Payroll_Attribute_Identifier"));
                    // The stored value passes through convertNullToZerp before Double.valueOf, and
                    // the id must be integer text for Integer.valueOf.
                    double amount = Double.valueOf(convertNullToZerp(additionList.get(i).get("Payroll_Attribute_Value")));
                    // A blank comment is sent as the word null. Any other comment is
                    // percent-encoded with Uri.encode, so dashes, pipes and spaces inside it stay
                    // inside one entry.
                    String comment = getText(additionList.get(i).get("Attribute_Comment")).length() == 0 ? "null" : Uri.encode(additionList.get(i).get("Attribute_Comment"));
                    listValue.append(id + "-" + amount + "-" + comment);
                    listValue.append("|");
                }

                for (int i = 0; i < deductionList.size(); i++) {
                    int id = Integer.valueOf(deductionList.get(i).get("Payroll_Attribute_Identifier"));
                    double amount = Double.valueOf(convertNullToZerp(deductionList.get(i).get("Payroll_Attribute_Value")));
                    String comment = getText(deductionList.get(i).get("Attribute_Comment")).length() == 0 ? "null" : Uri.encode(deductionList.get(i).get("Attribute_Comment"));
                    listValue.append(id + "-" + amount + "-" + comment);
                    listValue.append("|");
                }
                // Drops the trailing pipe left by the last entry. This branch runs only when at
                // least one row exists, so the builder is never empty here.
                listValue.deleteCharAt(listValue.length() - 1);
                strUrl = strUrl + "&listString=" + listValue.toString();
            } else {
                // With no rows at all, a single placeholder entry with id 0 and amount 0.0 is sent
                // instead of an empty list.
                strUrl = strUrl + "&listString=0-0.0-null";
            }
            HashMap<String, String> map = new HashMap<>();
            map.put("url", strUrl);
            new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String data) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        // An empty reply object gives no toast and leaves updateJSON as it was.
                        // Parse errors are only logged.
                        if (jsonObject.length() > 0) {
                            Utils.showToast(getActivity(), "Payroll Calculated Successfully");
                            updateValues(jsonObject);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String data) {
                    Utils.showToast(getActivity(), data);
                }
            });
        }
    }

    /**
     * Stores the calculation reply and copies the server's line amounts back into the rows. Each
     * payroll_line_items entry goes to deductionList when Addition_Deduct is Deduction, ignoring
     * case, and to additionList otherwise. Every row whose identifier equals Addition_Deduction_id
     * takes its Amount. Example: a reply item with id 7, Deduction and amount 18.0 changes a
     * deduction row with id 7 from 20 to 18.0.
     */
    private void updateValues(JSONObject updateObject) {
        try {
            // The reply is saved before its line items are read, so a reply without
            // payroll_line_items still counts as a calculation for sendData.
            updateJSON = updateObject;
            if (updateObject.has("payroll_line_items")) {
                JSONArray jsonArray = updateObject.getJSONArray("payroll_line_items");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject payrollObject = jsonArray.getJSONObject(i);
                    if (payrollObject.getString("Addition_Deduct").equalsIgnoreCase("Deduction")) {
                        for (int j = 0; j < deductionList.size(); j++) {
                            HashMap<String, String> deductMap = deductionList.get(j);
                            if (payrollObject.getInt("Addition_Deduction_id") == Integer.valueOf(deductMap.get("Payroll_Attribute_Identifier"))) {
                                deductMap.put("Payroll_Attribute_Value", String.valueOf(payrollObject.getDouble("Amount")));
                                deductionList.set(j, deductMap);
                            }
                        }
                    } else {
                        for (int j = 0; j < additionList.size(); j++) {
                            HashMap<String, String> deductMap = additionList.get(j);
                            if (payrollObject.getInt("Addition_Deduction_id") == Integer.valueOf(deductMap.get("Payroll_Attribute_Identifier"))) {
                                deductMap.put("Payroll_Attribute_Value", String.valueOf(payrollObject.getDouble("Amount")));
                                additionList.set(j, deductMap);
                            }
                        }
                    }
                }
                // A currency identifier of 0 hides the symbol in the labels. Otherwise the picked
                // short symbol is put in front of each figure.
                String currency = listOfCurrency.get(listCurrency.indexOf(spnCurrency.getText().toString())).get("Currency_Identifier").equals("0") ? "" : spnCurrency.getText().toString();
                tvNetSalary.setText(getString(R.string.net_salary) + ": " + currency + " " + updateObject.getString("net_salary"));
                tvPayableTax.setText(getString(R.string.total_payable_tax) + ": " + currency + " " + updateObject.getString("total_tax_payable"));
                tvTotalTaxGross.setText(getString(R.string.total_taxable_gross) + ": " + currency + " " + updateObject.getString("taxable_gross_salary"));
                // The redraw writes each amount field before the row's amount watcher is attached,
                // so copying the server amounts into the rows does not clear updateJSON again.
                setAddition(2);
                calculateTotalBenefit();
                setDeduction(2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the school's employees who have payroll details and builds the employee dropdown. The
     * lists are cleared before the request, so the dropdown is empty until the reply arrives.
     */
    private void getEmployee() {
        listOfEmployee.clear();
        masterListOfEmployees.clear();
        listEmployee.clear();
        String strURL = Constant.URL + "payroll/employee_detail?";
        strURL += "school_id=" + pref.getSchoolId();
        Map<String, String> map = new HashMap<>();
        map.put("url", strURL);
        map.put("apiName", "getPayrollEmployeeDetail");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String data) {
                // Branch data is refreshed on each reply. listOfEmployeesInBranch starts as every
                // known employee, so the first filter keeps each payroll record found in
                // Employee.listofEmployee, whatever its branch.
                listOfBranchEmployees = Employee.filterBranch(SchoolBranch.listOfBranch);
                listOfEmployeesInBranch = new ArrayList<>(Employee.listofEmployee);
                try {
                    JSONArray jsonArray = new JSONArray(data);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            HashMap<String, String> empMap = new HashMap<>();
                            empMap.put("Employee_Payroll_Detail_Identifier", object.getString("Employee_Payroll_Detail_Identifier"));
                            empMap.put("Social_Security_Number", object.getString("Social_Security_Number"));
                            empMap.put("Tax_Identifier", object.getString("Tax_Identifier"));
                            empMap.put("Retirement_Account_Identifier", object.getString("Retirement_Account_Identifier"));
                            empMap.put("PAYE_Withholder", object.getString("PAYE_Withholder"));
                            empMap.put("Base_Monthly_Salary", object.getString("Base_Monthly_Salary"));
                            empMap.put("Base_Hourly_Salary_Rate", object.getString("Base_Hourly_Salary_Rate"));
                            empMap.put("Base_Daily_Salary_Rate", object.getString("Base_Daily_Salary_Rate"));
                            empMap.put("Employee_Lateness_Deduction_Percentage",
                                    object.getString("Employee_Lateness_Deduction_Percentage"));
                            empMap.put("Employee_Absent_Deduction_Percentage",
                                    object.getString("Employee_Absent_Deduction_Percentage"));
                            empMap.put("Staff_Person_Identifier", object.getString("Staff_Person_Identifier"));
                            empMap.put("Staff_Frist_Name", object.getString("Staff_Frist_Name"));
                            empMap.put("Staff_Middle_Name", object.getString("Staff_Middle_Name"));
                            empMap.put("Staff_Last_Name", object.getString("Staff_Last_Name"));
                            empMap.put("Teacher_Person_Identifier", object.getString("Teacher_Person_Identifier"));
                            empMap.put("Teacher_Last_Name", object.getString("Teacher_Last_Name"));
                            empMap.put("Teacher_Frist_Name", object.getString("Teacher_Frist_Name"));
                            empMap.put("Teacher_Middle_Name", object.getString("Teacher_Middle_Name"));
                            // A non-blank Teacher_Identifier marks the record as a teacher. Only
                            // the matching id key is stored, and filterEmployeesWithPayroll, the
                            // loan match and callApi all depend on which key is present.
                            if (getText(object.getString("Teacher_Identifier")).trim().length() > 0) {
                                empMap.put("Staff_Teacher", "Teacher");
                                empMap.put("Teacher_Identifier", object.getString("Teacher_Identifier"));
                            } else {
                                empMap.put("Staff_Teacher", "Staff");
                                empMap.put("Staff_Identifier", object.getString("Staff_Identifier"));
                            }
                            listOfEmployee.add(empMap);
                        }
                    }
                    // Filtering drops records that have no counterpart in the employee list. The
                    // filtered result becomes the master copy that the branch box restores.
                    if (listOfEmployee.size() > 0) {
                        listOfEmployee = new ArrayList<>(filterEmployeesWithPayroll(listOfEmployee));
                        masterListOfEmployees = new ArrayList<>(listOfEmployee);
                        setEmployee();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String data) {
                Utils.showToast(getActivity(), data);
            }
        });
    }

    /**
     * Rebuilds listEmployee from listOfEmployee as "Last, First" labels and reattaches the
     * employee listeners. A pick is resolved by finding its label with indexOf, so when two
     * records have the same label, both resolve to the first.
     */
    private void setEmployee() {
        listEmployee.clear();
        for (HashMap<String, String> map : listOfEmployee) {
            // A record uses the teacher name fields when Teacher_Person_Identifier is not empty,
            // and the staff name fields otherwise.
            if (getText(map.get("Teacher_Person_Identifier")).length() > 0)
                listEmployee.add(map.get("Teacher_Last_Name") + ", " + map.get("Teacher_Frist_Name"));
            else
                listEmployee.add(map.get("Staff_Last_Name") + ", " + map.get("Staff_Frist_Name"));
        }
        List list = new ArrayList<>(listEmployee);
        spnEmployee.setAdapter(spinnerAdap2(list));
        spnEmployee.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking an employee resets the form and loads the monthly salary, the hourly
                // rate (or the daily rate when no hourly rate is set), the withholder type and the
                // first payroll type. It then looks for the employee's loan and hands off to
                // getSelectedAddDeduct, which rebuilds both row sections.
                btnAttendance.setVisibility(View.VISIBLE);
                clearTextFields();
                int position = listEmployee.indexOf(spnEmployee.getText().toString());
                // listEmployee and listOfEmployee share positions, so the label's index selects
                // the record.
                employeeDetails = listOfEmployee.get(position);
                if (employeeDetails.size() > 0) {
                    edtBaseSalary.setText(getText(employeeDetails.get("Base_Monthly_Salary")));
                    if (getText(employeeDetails.get("Base_Hourly_Salary_Rate")).length() > 0)
                        edtRate.setText(getText(employeeDetails.get("Base_Hourly_Salary_Rate")) + "/" + getString(R.string.hour));
                    else if (getText(employeeDetails.get("Base_Daily_Salary_Rate")).length() > 0)
                        edtRate.setText(getText(employeeDetails.get("Base_Daily_Salary_Rate")) + "/" + getString(R.string.day));
                    tvEmployeeType.setText(getString(R.string.employee_type) + ": " + getText(employeeDetails.get("PAYE_Withholder")));
                    // Setting the type with setText does not fire the type's item listener, so
                    // calRange does not run here and base salary stays at the monthly figure.
                    spnPayrollType.setText(listPayrollType.get(0));
                    calculateTotalBenefit();
                    // The search stops at the first loan whose Teacher_Identifier or
                    // Staff_Identifier equals the employee's id, compared ignoring case. Any later
                    // loans for the same employee are not used.
                    Boolean loanMatched = false;
                    HashMap<String, String> loanMatch = new HashMap<>();
                    for (HashMap<String, String> loanMap : listOfEmployeeLoan) {
                        if (employeeDetails.get("Staff_Teacher").equalsIgnoreCase("Teacher")) {
                            if (employeeDetails.get("Teacher_Identifier").equalsIgnoreCase(loanMap.get("Teacher_Identifier"))) {
                                loanMatched = true;
                                loanMatch = loanMap;
                                break;
                            }
                        } else if (employeeDetails.get("Staff_Teacher").equalsIgnoreCase("Staff")) {
                            if (employeeDetails.get("Staff_Identifier").equalsIgnoreCase(loanMap.get("Staff_Identifier"))) {
                                loanMatched = true;
                                loanMatch = loanMap;
                                break;
                            }
                        }
                    }
                    // getEmployee always sets Staff_Teacher to Teacher or Staff, so for its
                    // records one of these first two branches runs.
                    if (getText(employeeDetails.get("Staff_Teacher")).equalsIgnoreCase("Teacher")) {
                        getSelectedAddDeduct("Teacher", employeeDetails.get("Teacher_Identifier"), loanMatched, loanMatch);
                    } else if (getText(employeeDetails.get("Staff_Teacher")).equalsIgnoreCase("Staff")) {
                        getSelectedAddDeduct("Staff", employeeDetails.get("Staff_Identifier"), loanMatched, loanMatch);
                    } else if (!loanMatched) {
                        Boolean loanMatch1 = false;
                        int indexToRemove = 0;
                        for (int j = 0; j < deductionList.size(); j++) {
                            if (deductionList.get(j).containsKey("Employee_Loan_Term_Identifier")) {
                                indexToRemove = j;
                                loanMatch1 = true;
                                break;
                            }
                        }
                        if (loanMatch1)
                            deductionList.remove(indexToRemove);
                        setDeduction(3);
                    } else {
                        setLoanDeduction(loanMatch);
                    }
                }
            }
        });
        spnEmployee.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the employee box hides the attendance button and empties
                // employeeDetails, which also stops the payroll type listener from doing anything.
                if (s.toString().trim().length() == 0) {
                    btnAttendance.setVisibility(View.GONE);
                    employeeDetails = new HashMap<>();
                    clearTextFields();
                }
            }
        });
    }

    /**
     * Adds a deduction row for a loan's per-cycle repayment, then redraws. The catalogue deduction
     * whose identifier matches the loan's Payroll_Attribute_Identifier supplies the name and
     * index. When none matches, index stays 0 and the first catalogue deduction's name is used.
     * listOfDeduction must not be empty, because index 0 is read regardless.
     */
    private void setLoanDeduction(HashMap<String, String> map) {
        int index = 0;
        for (int i = 0; i < listOfDeduction.size(); i++) {
            if (listOfDeduction.get(i).get("Payroll_Attribute_Identifier").equalsIgnoreCase(map.get("Payroll_Attribute_Identifier"))) {
                index = i;
                break;
            }
        }
        HashMap<String, String> hashmap = new HashMap<>();
        hashmap.put("index", String.valueOf(index));
        hashmap.put("Payroll_Attribute_Identifier", map.get("Payroll_Attribute_Identifier"));
        hashmap.put("Payroll_Attribute", listOfDeduction.get(index).get("Payroll_Attribute"));
        hashmap.put("Payroll_Attribute_Value", map.get("Deduction_Amount_Per_Cycle"));
        // This key marks the row as a loan repayment. callApi forwards it in the line item, and
        // the removal loops elsewhere find loan rows by it.
        hashmap.put("Employee_Loan_Term_Identifier", map.get("Employee_Loan_Term_Identifier"));
        hashmap.put("Attribute_Comment", "");
        deductionList.add(hashmap);
        setDeduction(3);
    }

    /**
     * Reads currencies from the cached JSON in UserPreference, so no request is made. A cache that
     * fails to parse is logged and leaves the currency dropdown empty.
     */
    private void getCurrency() {
        listOfCurrency.clear();
        try {
            JSONArray jsonArray = new JSONArray(pref.getCurrencyCache());
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject object = jsonArray.getJSONObject(i);
                    map.put("Currency_Identifier", object.getString("Currency_Identifier"));
                    map.put("Currency_Short_Symbol", object.getString("Currency_Short_Symbol"));
                    map.put("Currency_Name", object.getString("Currency_Name"));
                    map.put("Country_Name", object.getString("Country_Name"));
                    listOfCurrency.add(map);
                }
            }
            if (listOfCurrency.size() > 0)
                setCurrency();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends each short symbol, so the symbol list and listOfCurrency share positions. Picking a
     * currency refreshes the benefit and deduction labels so that they show the new symbol.
     */
    private void setCurrency() {
        for (HashMap<String, String> map : listOfCurrency) {
            listCurrency.add(map.get("Currency_Short_Symbol"));
        }
        List list = new ArrayList<>(listCurrency);
        spnCurrency.setAdapter(spinnerAdap2(list));
        spnCurrency.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                calculateTotalBenefit();
                calculateTotalDeductions();
            }
        });
    }

    private void getEmployeeLoanTerm() {
        listOfEmployeeLoan.clear();
        HashMap<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "employee_loan?school_id=" + pref.getSchoolId());
        map.put("apiName", "getEmployeeLoan");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONArray jsonArray = new JSONArray(data);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            HashMap<String, String> loanMap = new HashMap<>();
                            // A loan is kept only when its expense payment has been released
                            // (value "1") and its Balance parses above zero. A failed request is
                            // ignored and leaves no loans to match.
                            if ((object.getString("Expense_Payment_Released").equalsIgnoreCase("1")) && Double.valueOf(convertNullToZerp(object.getString("Balance"))) > 0) {
                                loanMap.put("Employee_Loan_Term_Identifier", object.getString("Employee_Loan_Term_Identifier"));
                                loanMap.put("Date_Of_Loan", object.getString("Date_Of_Loan"));
                                loanMap.put("Principal", object.getString("Principal"));
                                loanMap.put("Interest_Rate", object.getString("Interest_Rate"));
                                loanMap.put("Deduction_Cycle", object.getString("Deduction_Cycle"));
                                loanMap.put("Deduction_Amount_Per_Cycle", object.getString("Deduction_Amount_Per_Cycle"));
                                loanMap.put("Total_Amount_Payable", object.getString("Total_Amount_Payable"));
                                loanMap.put("Duration", object.getString("Duration"));
                                loanMap.put("Balance", object.getString("Balance"));
                                loanMap.put("Expense_Payment_Released", object.getString("Expense_Payment_Released"));
                                loanMap.put("Loan_Status", object.getString("Loan_Status"));
                                loanMap.put("Payroll_Attribute_Identifier", object.getString("Payroll_Attribute_Identifier"));
                                loanMap.put("Teacher_Identifier", object.getString("Teacher_Identifier"));
                                loanMap.put("Staff_Identifier", object.getString("Staff_Identifier"));
                                loanMap.put("Staff_Name", object.getString("Staff_Name"));
                                loanMap.put("Teacher_Name", object.getString("Teacher_Name"));
                                listOfEmployeeLoan.add(loanMap);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String data) {

            }
        });
    }

    private void getEmployeeDetails(String url) {
        try {
            clearTextFields();
            employeeDetails = new HashMap<>();
            HashMap<String, String> map = new HashMap<>();
            map.put("url", Constant.URL + url);
            new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String data) {
                    try {
                        JSONArray array = new JSONArray(data);
                        if (array.length() > 0) {
                            JSONObject object = array.getJSONObject(0);
                            employeeDetails.put("Employee_Payroll_Detail_Identifier", object.getString("Employee_Payroll_Detail_Identifier"));
                            employeeDetails.put("Social_Security_Number", object.getString("Social_Security_Number"));
                            employeeDetails.put("Tax_Identifier", object.getString("Tax_Identifier"));
                            employeeDetails.put("Retirement_Account_Identifier", object.getString("Retirement_Account_Identifier"));
                            employeeDetails.put("PAYE_Withholder", object.getString("PAYE_Withholder"));
                            employeeDetails.put("Base_Monthly_Salary", object.getString("Base_Monthly_Salary"));
                            employeeDetails.put("Base_Hourly_Salary_Rate", object.getString("Base_Hourly_Salary_Rate"));
                            employeeDetails.put("Base_Daily_Salary_Rate", object.getString("Base_Daily_Salary_Rate"));
                        } else {
                            Utils.showToast(getActivity(), getString(R.string.fail_record));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.showToast(getActivity(), getString(R.string.error));
                    }
                }

                @Override
                public void onFailed(String data) {
                    Utils.showToast(getActivity(), data);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales base salary by the day count in edtRange for the daily and hourly types, then
     * refreshes the gross total. An empty range does nothing, so clearing a date leaves base
     * salary as it was.
     */
    private void calRange() {
        if (edtRange.getText().toString().trim().length() > 0) {
            // The range text must be a whole number. The date watchers write it with
            // String.valueOf of an int.
            int range = Integer.valueOf(edtRange.getText().toString());
            String rate[] = edtRate.getText().toString().split("/");
            // Example for position 1: range 5 and rate "40/day" split to "40", giving 5 * 40.0 =
            // 200.0. Position 2 assumes 8 hours a day: range 5 and "10/hour" give 5 * 8 * 10.0 =
            // 400.0. Other types leave base salary as typed.
            if (listPayrollType.indexOf(spnPayrollType.getText().toString()) == 1)
                edtBaseSalary.setText(String.valueOf(range * Double.valueOf(convertNullToZerp(rate[0]))));
            else if (listPayrollType.indexOf(spnPayrollType.getText().toString()) == 2)
                edtBaseSalary.setText(String.valueOf(range * 8 * Double.valueOf(convertNullToZerp(rate[0]))));
            calculateTotalBenefit();
        }
    }

    /**
     * Rebuilds the addition and deduction rows for one employee in two passes. First, at once, it
     * empties both lists, redraws them and adds the loan row when a loan matched, so rows left
     * from the last employee disappear. It then fetches the amounts assigned to this employee and,
     * when the reply has entries, rebuilds both lists from the catalogues.
     */
    private void getSelectedAddDeduct(String employeeType, String employeeId, boolean isLoanMatched, HashMap<String, String> loanMap) {
        HashMap<String, String> map = new HashMap<>();
        String strURL = Constant.URL + "school_employee_addition_deduction?";
        // An unknown employee type returns before any row is cleared.
        if (employeeType.equalsIgnoreCase("Teacher"))
            strURL += "teacher_id=" + employeeId;
        else if (employeeType.equalsIgnoreCase("Staff"))
            strURL += "staff_id=" + employeeId;
        else
            return;
        additionList.clear();
        deductionList.clear();
        setAddition(3);
        calculateTotalBenefit();
        // The loan row needs the deduction catalogue. Without the catalogue, the deduction section
        // is only redrawn empty.
        if (isLoanMatched && listOfDeduction.size() > 0)
            setLoanDeduction(loanMap);
        else
            setDeduction(3);
        calculateTotalDeductions();
        map.put("url", strURL);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONArray jsonArray = new JSONArray(data);
                    if (jsonArray.length() > 0) {
                        ArrayList<HashMap<String, String>> selectedAddDeductList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("Payroll_Attribute_Identifier", object.getString("Payroll_Attribute_Identifier"));
                            map.put("Teacher_Identifier", object.getString("Teacher_Identifier"));
                            map.put("Staff_Identifier", object.getString("Staff_Identifier"));
                            map.put("Amount", convertNullToZerp(object.getString("Amount")));
                            selectedAddDeductList.add(map);
                        }
                        // Rows are replaced only when the reply has entries. An empty reply keeps
                        // the rows set up before the request, loan row included.
                        if (selectedAddDeductList.size() > 0) {
                            additionList.clear();
                            deductionList.clear();
                            for (HashMap<String, String> map : selectedAddDeductList) {
                                // Each assigned attribute is looked up first in the addition
                                // catalogue and then in the deduction catalogue, taking the first
                                // match in each. An identifier found in both catalogues yields a
                                // row in each section. The assigned Amount replaces the
                                // catalogue's default value.
                                for (int k = 0; k < listOfAddition.size(); k++) {
                                    HashMap<String, String> hashmap = new HashMap<>();
                                    if (getText(map.get("Payroll_Attribute_Identifier")).equalsIgnoreCase(listOfAddition.get(k).get("Payroll_Attribute_Identifier"))) {
                                        hashmap.put("index", String.valueOf(k));
                                        hashmap.put("Payroll_Attribute_Identifier", map.get("Payroll_Attribute_Identifier"));
                                        hashmap.put("Payroll_Attribute", listOfAddition.get(k).get("Payroll_Attribute"));
                                        hashmap.put("Payroll_Attribute_Value", getText(map.get("Amount")));
                                        hashmap.put("Attribute_Comment", "");
                                        additionList.add(hashmap);
                                        break;
                                    }
                                }
                                for (int k = 0; k < listOfDeduction.size(); k++) {
                                    HashMap<String, String> hashmap = new HashMap<>();
                                    // The attendance deduction is skipped here because that row is
                                    // added from the attendance dialog with a computed charge.
                                    if (getText(map.get("Payroll_Attribute_Identifier")).equalsIgnoreCase(listOfDeduction.get(k).get("Payroll_Attribute_Identifier")) && !"Employee Attendance Deduction".equalsIgnoreCase(listOfDeduction.get(k).get("Payroll_Attribute"))) {
                                        hashmap.put("index", String.valueOf(k));
                                        hashmap.put("Payroll_Attribute_Identifier", map.get("Payroll_Attribute_Identifier"));
                                        hashmap.put("Payroll_Attribute", listOfDeduction.get(k).get("Payroll_Attribute"));
                                        hashmap.put("Payroll_Attribute_Value", getText(map.get("Amount")));
                                        hashmap.put("Attribute_Comment", "");
                                        deductionList.add(hashmap);
                                        break;
                                    }
                                }
                            }
                            setAddition(3);
                            // The lists were cleared above, so when the employee has a loan, the
                            // loan row is added again here.
                            if (!isLoanMatched) {
                                Boolean loanMatch = false;
                                int indexToRemove = 0;
                                for (int j = 0; j < deductionList.size(); j++) {
                                    if (deductionList.get(j).containsKey("Employee_Loan_Term_Identifier")) {
                                        indexToRemove = j;
                                        loanMatch = true;
                                        break;
                                    }
                                }
                                if (loanMatch)
                                    deductionList.remove(indexToRemove);
                                setDeduction(3);
                            } else
                                setLoanDeduction(loanMap);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String data) {

            }
        });
    }

    /**
     * Loads the school's payroll attribute catalogue and splits it into additions and deductions
     * by comparing Payroll_Addition_Deduction with entries 1 and 2 of strAttributeType. Items that
     * match neither are dropped. The row lists are cleared before the request. When a catalogue
     * has entries, one starter row using its first entry is added and drawn.
     */
    private void getAdditionDeduction() {
        listOfAddition.clear();
        listOfDeduction.clear();
        listAddition.clear();
        listDeduction.clear();
        additionList.clear();
        deductionList.clear();
        HashMap<String, String> map = new HashMap<>();
        String strURL = "payroll/payroll_deduction_addition_list_scale?school_id=" + pref.getSchoolId();
        map.put("url", Constant.URL + strURL);
        map.put("apiName", "getPayrollListScale");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONArray array = new JSONArray(data);
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            HashMap<String, String> map = new HashMap<>();
                            JSONObject object = array.getJSONObject(i);
                            map.put("Payroll_Attribute_Identifier", object.getString("Payroll_Attribute_Identifier"));
                            map.put("Payroll_Attribute", object.getString("Payroll_Attribute"));
                            map.put("Payroll_Attribute_Value", object.getString("Payroll_Attribute_Value"));
                            map.put("Payroll_Addition_Deduction", object.getString("Payroll_Addition_Deduction"));
                            map.put("Percentage_Rate", object.getString("Percentage_Rate"));
                            map.put("Payroll_Attribute_Priority", object.getString("Payroll_Attribute_Priority"));
                            map.put("Payroll_Attribute_Sub_Priority", object.getString("Payroll_Attribute_Sub_Priority"));
                            map.put("Deduction_Addition_Is_Taxable", object.getString("Deduction_Addition_Is_Taxable"));
                            if (map.get("Payroll_Addition_Deduction").equalsIgnoreCase(strAttributeType[1])) {
                                listOfAddition.add(map);
                                listAddition.add(map.get("Payroll_Attribute"));
                            } else if (map.get("Payroll_Addition_Deduction").equalsIgnoreCase(strAttributeType[2])) {
                                listOfDeduction.add(map);
                                listDeduction.add(map.get("Payroll_Attribute"));
                            }
                        }
                    } else
                        Utils.showToast(getActivity(), getString(R.string.fail_record));
                    if (listOfAddition.size() > 0)
                        setAddition(1);
                    if (listOfDeduction.size() > 0)
                        setDeduction(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String data) {
                Utils.showToast(getActivity(), data);
            }
        });
    }

    /**
     * Type 1 appends a row for the first catalogue entry, if listOfAddition has one.
     * Type 0 removes the last row. Any other type only redraws. Every call rebuilds all row views
     * from additionList.
     */
    private void setAddition(int type) {
        // A new row takes the first catalogue entry, with its default value and a blank comment.
        // The user can switch the attribute in the row's dropdown.
        if (type == 1 && listOfAddition.size() > 0) {
            HashMap<String, String> hashmap = new HashMap<>();
            hashmap.put("index", "0");
            hashmap.put("Payroll_Attribute_Identifier", listOfAddition.get(0).get("Payroll_Attribute_Identifier"));
            hashmap.put("Payroll_Attribute", listOfAddition.get(0).get("Payroll_Attribute"));
            hashmap.put("Payroll_Attribute_Value", listOfAddition.get(0).get("Payroll_Attribute_Value"));
            hashmap.put("Attribute_Comment", "");
            additionList.add(hashmap);
        } else if (type == 0 && additionList.size() > 0) {
            int size = additionList.size() - 1;
            additionList.remove(size);
            calculateTotalBenefit();
        }
        // Every row view is rebuilt from the list, so after any removal the view tags again equal
        // the current positions.
        llayout.removeAllViews();
        if (additionList.size() > 0) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (int i = 0; i < additionList.size(); i++) {
                final View view = inflater.inflate(R.layout.rowemployeepayroll, llayout, false);
                // The tag is the row's position in additionList. Listeners read it when an event
                // fires, to find their row.
                view.setTag(i);
                HashMap<String, String> hashmap = additionList.get(i);
                final AutoCompleteTextView spnAddDeduct = (AutoCompleteTextView) view.findViewById(R.id.spdeductadd);
                ImageView imgAddDeduct = (ImageView) view.findViewById(R.id.imgadddeduct);
                ImageView btnDelete = (ImageView) view.findViewById(R.id.btndelete);
                final EditText edtAmount = (EditText) view.findViewById(R.id.edtamount);
                final EditText edtDesc = (EditText) view.findViewById(R.id.edtdesc);
                ArrayList<String> list = new ArrayList<>(listAddition);
                spnAddDeduct.setAdapter(spinnerAdap2(list));
                setDropdownFilter(spnAddDeduct, imgAddDeduct, list);
                // The row's stored index picks its label from listAddition, so that index must be
                // a valid position in the list.
                spnAddDeduct.setText(listAddition.get(Integer.valueOf(hashmap.get("index"))));
                edtAmount.setText(hashmap.get("Payroll_Attribute_Value"));
                edtDesc.setText(hashmap.get("Attribute_Comment"));
                spnAddDeduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View itemView, int i, long l) {
                        // Picking a different attribute resets the row to that attribute's default
                        // value and an empty comment. Writing the amount field fires its watcher
                        // first, which stores the value and clears updateJSON. The puts below then
                        // record the new attribute. Picking the same attribute again only
                        // refreshes the totals.
                        int metaIndex = listAddition.indexOf(spnAddDeduct.getText().toString());
                        int index = (int) view.getTag();
                        HashMap<String, String> hashmap = additionList.get(index);
                        HashMap<String, String> meta = listOfAddition.get(metaIndex);
                        EditText edtAmount = (EditText) view.findViewById(R.id.edtamount);
                        EditText edtDesc = (EditText) view.findViewById(R.id.edtdesc);
                        if (!hashmap.get("index").equals(metaIndex + "")) {
                            edtAmount.setText(meta.get("Payroll_Attribute_Value"));
                            edtDesc.setText("");
                            hashmap.put("Payroll_Attribute_Value", edtAmount.getText().toString());
                            hashmap.put("Attribute_Comment", "");
                            hashmap.put("index", String.valueOf(metaIndex));
                            hashmap.put("Payroll_Attribute", meta.get("Payroll_Attribute"));
                            hashmap.put("Payroll_Attribute_Identifier", meta.get("Payroll_Attribute_Identifier"));
                        }
                        additionList.set(index, hashmap);
                        calculateTotalBenefit();
                    }
                });
                btnDelete.setOnClickListener(v -> {
                    // The last remaining row cannot be deleted from its own icon. A removal
                    // redraws the whole section, so the rows after it get new tags.
                    if (additionList.size() > 1) {
                        int tag = (int) view.getTag();
                        additionList.remove(tag);
                        updateJSON = new JSONObject();
                        setAddition(9);
                        calculateTotalBenefit();
                    }
                });
                edtAmount.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Typed amounts are stored through convertNullToZerp and clear updateJSON,
                        // because the totals no longer match the calculation.
                        int key = (int) view.getTag();
                        HashMap<String, String> itemMap = additionList.get(key);
                        itemMap.put("Payroll_Attribute_Value", convertNullToZerp(s.toString()));
                        additionList.set(key, itemMap);
                        updateJSON = new JSONObject();
                        calculateTotalBenefit();
                    }
                });
                edtDesc.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Comment edits are stored without clearing updateJSON. calculatePayroll
                        // and callApi read the comment from the row when they run.
                        int key = (int) view.getTag();
                        HashMap<String, String> itemMap = additionList.get(key);
                        itemMap.put("Attribute_Comment", s.toString());
                        additionList.set(key, itemMap);
                    }
                });
                llayout.addView(view);
            }
        }
    }

    /**
     * Uses the same row logic as setAddition for the deduction section, drawing into llayout2 from
     * listDeduction and listOfDeduction. Type 1 appends a row for the first catalogue deduction,
     * type 0 removes the last row, and any other type only redraws. When the list is not empty,
     * the deductions total is refreshed after drawing. An empty list leaves the label as it was
     * unless type 0 just removed a row.
     */
    private void setDeduction(int type) {
        if (type == 1 && listOfDeduction.size() > 0) {
            HashMap<String, String> hashmap = new HashMap<>();
            hashmap.put("index", "0");
            hashmap.put("Payroll_Attribute_Identifier", listOfDeduction.get(0).get("Payroll_Attribute_Identifier"));
            hashmap.put("Payroll_Attribute", listOfDeduction.get(0).get("Payroll_Attribute"));
            hashmap.put("Payroll_Attribute_Value", listOfDeduction.get(0).get("Payroll_Attribute_Value"));
            hashmap.put("Attribute_Comment", "");
            deductionList.add(hashmap);
        } else if (type == 0 && deductionList.size() > 0) {
            int size = deductionList.size() - 1;
            deductionList.remove(size);
            calculateTotalDeductions();
        }
        llayout2.removeAllViews();
        if (deductionList.size() > 0) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (int i = 0; i < deductionList.size(); i++) {
                final View view = inflater.inflate(R.layout.rowemployeepayroll, llayout2, false);
                view.setTag(i);
                HashMap<String, String> hashmap = deductionList.get(i);
                final AutoCompleteTextView spnAddDeduct = (AutoCompleteTextView) view.findViewById(R.id.spdeductadd);
                ImageView imgAddDeduct = (ImageView) view.findViewById(R.id.imgadddeduct);
                ImageView btnDelete = (ImageView) view.findViewById(R.id.btndelete);
                final EditText edtAmount = (EditText) view.findViewById(R.id.edtamount);
                final EditText edtDesc = (EditText) view.findViewById(R.id.edtdesc);
                ArrayList<String> list = new ArrayList<>(listDeduction);
                spnAddDeduct.setAdapter(spinnerAdap2(list));
                setDropdownFilter(spnAddDeduct, imgAddDeduct, list);
                spnAddDeduct.setText(listDeduction.get(Integer.valueOf(hashmap.get("index"))));
                edtAmount.setText(hashmap.get("Payroll_Attribute_Value"));
                edtDesc.setText(hashmap.get("Attribute_Comment"));
                spnAddDeduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View itemView, int i, long l) {
                        int key = (int) view.getTag();
                        // Uses the same reset rule as the addition rows. A different attribute
                        // brings in its default value and clears the comment, and its amount
                        // watcher clears updateJSON along the way.
                        int metaIndex = listDeduction.indexOf(spnAddDeduct.getText().toString());
                        HashMap<String, String> hashmap = deductionList.get(key);
                        HashMap<String, String> meta = listOfDeduction.get(metaIndex);
                        EditText edtAmount = (EditText) view.findViewById(R.id.edtamount);
                        EditText edtDesc = (EditText) view.findViewById(R.id.edtdesc);
                        if (!hashmap.get("index").equals(metaIndex + "")) {
                            edtAmount.setText(meta.get("Payroll_Attribute_Value"));
                            edtDesc.setText("");
                            hashmap.put("Payroll_Attribute_Value", edtAmount.getText().toString());
                            hashmap.put("Attribute_Comment", "");
                            hashmap.put("Payroll_Attribute", meta.get("Payroll_Attribute"));
                            hashmap.put("index", String.valueOf(metaIndex));
                            hashmap.put("Payroll_Attribute_Identifier", meta.get("Payroll_Attribute_Identifier"));
                        }
                        deductionList.set(key, hashmap);
                        calculateTotalDeductions();
                    }
                });
                btnDelete.setOnClickListener(v -> {
                    // At least one deduction row always stays. The redraw after a removal
                    // refreshes the deductions total when rows remain.
                    if (deductionList.size() > 1) {
                        int tag = (int) view.getTag();
                        deductionList.remove(tag);
                        updateJSON = new JSONObject();
                        setDeduction(9);
                    }
                });
                edtAmount.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Typed deduction amounts are stored through convertNullToZerp, clear
                        // updateJSON and refresh the deductions total.
                        int key = (int) view.getTag();
                        HashMap<String, String> itemMap = deductionList.get(key);
                        itemMap.put("Payroll_Attribute_Value", convertNullToZerp(s.toString()));
                        deductionList.set(key, itemMap);
                        updateJSON = new JSONObject();
                        calculateTotalDeductions();
                    }
                });
                edtDesc.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        int key = (int) view.getTag();
                        HashMap<String, String> itemMap = deductionList.get(key);
                        itemMap.put("Attribute_Comment", s.toString());
                        deductionList.set(key, itemMap);
                    }
                });
                llayout2.addView(view);
            }
            calculateTotalDeductions();
        }
    }

    /**
     * Sums the addition rows and adds base salary for the gross label. Example: base 1000 and rows
     * of 50 and 25.5 show benefits 75.5 and gross 1075.5. With a blank base salary, gross stays 0
     * while benefits still show the sum of the rows.
     */
    private void calculateTotalBenefit() {
        double total = 0;
        double totalAdd = 0;
        for (HashMap<String, String> map : additionList) {
            totalAdd += Double.valueOf(convertNullToZerp(map.get("Payroll_Attribute_Value")));
        }
        if (getText(edtBaseSalary.getText().toString()).length() > 0)
            total = Double.valueOf(edtBaseSalary.getText().toString()) + (totalAdd);
        String currency = "";
        // The currency symbol appears only when the dropdown text is a known symbol whose currency
        // identifier is not 0.
        if (listOfCurrency.size() > 0) {
            if (listCurrency.indexOf(spnCurrency.getText().toString()) > -1) {
                currency = listOfCurrency.get(listCurrency.indexOf(spnCurrency.getText().toString())).get("Currency_Identifier").equals("0") ? "" : spnCurrency.getText().toString();
            }
        }
        tvTotalGross.setText(getString(R.string.total_gross) + ": " + currency + " " + total);
        tvTotalBenefits.setText(getString(R.string.total_benefits) + ": " + currency + " " + totalAdd);
    }

    /**
     * Sums every deduction row, loan and attendance rows included, into the deductions label,
     * using the same currency prefix rule as the gross total.
     */
    private void calculateTotalDeductions() {
        double totalDeduction = 0;
        for (HashMap<String, String> map : deductionList) {
            totalDeduction += Double.valueOf(convertNullToZerp(map.get("Payroll_Attribute_Value")));
        }
        String currency = "";
        if (listOfCurrency.size() > 0) {
            if (listCurrency.indexOf(spnCurrency.getText().toString()) > -1) {
                currency = listOfCurrency.get(listCurrency.indexOf(spnCurrency.getText().toString())).get("Currency_Identifier").equals("0") ? "" : spnCurrency.getText().toString();
            }
        }
        tvTotalDeductions.setText(getString(R.string.total_deductions) + ": " + currency + " " + totalDeduction);
    }

    /**
     * Resets the per-employee inputs and the net and payable-tax labels, and clears updateJSON.
     * Blanking the dates fires their watchers, which blank the range too. Branch, employee,
     * currency, bank account, description and the row lists are left as they are.
     */
    private void clearTextFields() {
        tvEmployeeType.setText(getString(R.string.employee_type));
        spnPayrollType.setText("");
        edtBaseSalary.setText("");
        edtRange.setText("");
        edtRate.setText("");
        edtStartDate.setText("");
        edtEndDate.setText("");
        tvNetSalary.setText(getString(R.string.net_salary));
        tvPayableTax.setText(getString(R.string.total_payable_tax));
        updateJSON = new JSONObject();
    }

    /**
     * Shows a signature pad. Done stores the pad's bitmap and a signature flag through Constant
     * and uses the bitmap as the image background. A null bitmap stores the null, clears the flag
     * and turns the image white. Clear wipes the pad. When no signature is flagged, the pad is
     * cleared after the dialog is shown.
     */
    void openDailog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.signature_screen);
        dialog.setTitle(getString(R.string.signautre));
        dialog.show();
        final SignatureView mSignatureView = (SignatureView) dialog.findViewById(R.id.signatureView);
        Button btnClear = (Button) dialog.findViewById(R.id.clear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSignatureView.clearSignature();
            }
        });

        Button btnDone = (Button) dialog.findViewById(R.id.done);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                Bitmap bitmap = mSignatureView.getImage();
                if (null != bitmap) {
                    Constant.setBitmapImage(bitmap);
                    Constant.setSignature(true);
                    BitmapDrawable bd = new BitmapDrawable(bitmap);
                    imgSignature.setBackgroundDrawable(bd);
                } else {
                    Constant.setSignature(false);
                    Constant.setBitmapImage(bitmap);
                    imgSignature.setBackgroundColor(Color.WHITE);
                }
                dialog.dismiss();
            }
        });

        if (!Constant.getSignature())
            mSignatureView.clearSignature();
    }

    private void sendData() {
        // Saving needs a calculation and a bank account. The account is needed for both choices
        // because callApi puts it on every line item.
        if (updateJSON.length() == 0)
            Utils.showToast(getActivity(), getString(R.string.cal_payroll_first));
        else if (listBankAccount.indexOf(spnBankAcount.getText().toString()) <= -1)
            Utils.showToast(getActivity(), strBankAccount[0]);
        else {
            try {
                // One object is shared by both buttons, and callApi fills in the rest of it.
                JSONObject jsonObj = new JSONObject();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Do you want to create payroll as a BILL or PAYMENT?");
                // Bill records an unpaid credit with a null bank account on the header and posts
                // at once.
                builder.setPositiveButton("Bill", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            jsonObj.put("Trasaction_Type", "Payroll Bill");
                            jsonObj.put("School_Bank_Account_Identifier", null);
                            jsonObj.put("Debit_Credit_Type", "Credit");
                            jsonObj.put("Payroll_Status", "UnPaid");
                            callApi(jsonObj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Payment records a paid debit against the chosen account and first asks for the
                // payment mode and date.
                builder.setNegativeButton("Payment", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            jsonObj.put("Trasaction_Type", "Payroll Payment");
                            jsonObj.put("School_Bank_Account_Identifier", listOfBankAccount.get(listBankAccount.indexOf(spnBankAcount.getText().toString())).get("School_Bank_Account_Identifier"));
                            jsonObj.put("Debit_Credit_Type", "Debit");
                            jsonObj.put("Payroll_Status", "Paid");
                            paymentModeDialog(jsonObj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.create().show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reuses the layout for recording expense bill payments, with its account and amount views
     * hidden. The payment date starts as today's date in UI format and can be changed through
     * PastDatePickerDialog. A cheque number field appears when the mode label contains Cheque, and
     * it is then required.
     */
    private void paymentModeDialog(JSONObject jsonObj) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.recordexpensebillpayment);
        dialog.setTitle(getString(R.string.payroll_payment));
        dialog.findViewById(R.id.relaccount).setVisibility(View.GONE);
        dialog.findViewById(R.id.edtamount).setVisibility(View.GONE);
        final EditText etCheque = (EditText) dialog.findViewById(R.id.etcheque);
        final AutoCompleteTextView spModeOfPayment = (AutoCompleteTextView) dialog.findViewById(R.id.spmodeofpayment);
        ImageView imgModeOfPayment = (ImageView) dialog.findViewById(R.id.imgmodeofpayment);
        final EditText etPaymentDate = (EditText) dialog.findViewById(R.id.etpaymentdate);
        setDropdown(spModeOfPayment, imgModeOfPayment);
        etPaymentDate.setText(Utils.getCurrentDateUI());
        final String[] strPaymentMode = getResources().getStringArray(R.array.selectmodeofpayment);
        dialog.findViewById(R.id.imgpaymentdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PastDatePickerDialog datePickerFragment = new PastDatePickerDialog();
                datePickerFragment.setEditTextToDisplay(etPaymentDate);
                datePickerFragment.show(getChildFragmentManager(), null);
            }
        });
        spModeOfPayment.setAdapter(spinnerAdap(strPaymentMode));
        spModeOfPayment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The cheque field's visibility tracks the last pick, and the submit check reads
                // that visibility to decide whether a number is required.
                if (spModeOfPayment.getText().toString().contains("Cheque"))
                    etCheque.setVisibility(View.VISIBLE);
                else
                    etCheque.setVisibility(View.GONE);
            }
        });
        dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strPaymentDate = etPaymentDate.getText().toString().trim();
                // strPaymentMode[0] is the prompt entry, so choosing it counts as no mode. The
                // checks run in order: mode, cheque number, blank date, date format.
                if (spModeOfPayment.getText().toString().equalsIgnoreCase(strPaymentMode[0]) || spModeOfPayment.getText().toString().length() <= 0)
                    Utils.showToast(getActivity(), strPaymentMode[0]);
                else if (etCheque.getVisibility() == View.VISIBLE && etCheque.getText().toString().trim().length() == 0)
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.cheque_number));
                else if (strPaymentDate.length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.payment_date));
                } else if (!Utils.chkUIDateIsValid(strPaymentDate)) {
                    Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                } else {
                    try {
                        // The payment date goes out as Created_Datetime. The dialog closes right
                        // after callApi is called, before its reply arrives.
                        jsonObj.put("Created_Datetime", Utils.sendDateToApi(strPaymentDate));
                        jsonObj.put("Payment_Mode", spModeOfPayment.getText().toString());
                        jsonObj.put("Cheque_Number", etCheque.getText().toString());
                        callApi(jsonObj);
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Completes the save body and posts it to payroll/transacted_employee_payroll. Amount is the
     * base salary field, while the gross, net, tax and allowance totals come from updateJSON. A
     * key missing there throws JSONException, which ends in the error toast without any request.
     * Each row becomes a line item with GL fields, the currency, the bank account and the payroll
     * expense account id.
     */
    private void callApi(JSONObject jsonObj) {
        try {
            String strStartDate = edtStartDate.getText().toString();
            String strEndDate = edtEndDate.getText().toString();
            // The employee is taken from the dropdown again, so it must still hold a listed name.
            // Only the id key that matches Staff_Teacher is sent.
            if (listOfEmployee.get(listEmployee.indexOf(spnEmployee.getText().toString())).get("Staff_Teacher").equals("Teacher"))
                jsonObj.put("Teacher_Identifier", Integer.valueOf(listOfEmployee.get(listEmployee.indexOf(spnEmployee.getText().toString())).get("Teacher_Identifier")));
            else
                jsonObj.put("Staff_Identifier", Integer.valueOf(listOfEmployee.get(listEmployee.indexOf(spnEmployee.getText().toString())).get("Staff_Identifier")));
            jsonObj.put("Amount", Double.valueOf(getText(edtBaseSalary.getText().toString())));
            jsonObj.put("Transaction_Description", edtDesc.getText().toString());
            jsonObj.put("Currency_Identifier", Integer.valueOf(listOfCurrency.get(listCurrency.indexOf(spnCurrency.getText().toString())).get("Currency_Identifier")));
            jsonObj.put("Payroll_Date", Utils.getCurrentTimeAndDate2());
            jsonObj.put("Payroll_Begin_Date", Utils.sendDateToApi(strStartDate));
            jsonObj.put("Payroll_End_Date", Utils.sendDateToApi(strEndDate));
            jsonObj.put("School_Identifier", pref.getSchoolId());
            // Day or hour totals are attached only for payroll type position 2. The rate text,
            // suffix included, is sent as the unit.
            if (listPayrollType.indexOf(spnPayrollType.getText().toString()) == 2) {
                jsonObj.put("Payroll_Total_Days_Hours", edtRange.getText().toString());
                jsonObj.put("Payroll_Days_Hours_Unit", edtRate.getText().toString());
            }

            // These totals come as strings from the calculation reply and are sent as doubles.
            jsonObj.put("Payroll_Total_Gross_Amount", Double.valueOf(updateJSON.getString("gross_salary")));
            jsonObj.put("Payroll_Total_Net_Amount", Double.valueOf(updateJSON.getString("net_salary")));
            jsonObj.put("Taxable_Gross_Salary", Double.valueOf(updateJSON.getString("taxable_gross_salary")));
            jsonObj.put("Total_Tax_Payable", Double.valueOf(updateJSON.getString("total_tax_payable")));
            jsonObj.put("Taxable_Allowance", Double.valueOf(updateJSON.getString("taxable_allowance")));
            jsonObj.put("Non_Tax_Allowance", Double.valueOf(updateJSON.getString("non_taxable_allowance")));
            jsonObj.put("Total_Deductions_noIncomeTax", Double.valueOf(updateJSON.getString("total_deduction_noincometax")));
            jsonObj.put("Net_Income", Double.valueOf(updateJSON.getString("net_income")));
            jsonObj.put("Tax_Relief", Double.valueOf(updateJSON.getString("total_relief")));
            // The user name from UserPreference fills both the creator and the updater.
            jsonObj.put("Created_By", pref.getName());
            jsonObj.put("Updated_By", pref.getName());
            jsonObj.put("GL_Account_Type_Identifier", glAccountIdentifier);
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < additionList.size(); i++) {
                JSONObject obj = new JSONObject();
                HashMap<String, String> map = additionList.get(i);
                obj.put("Payroll_Attribute_Identifier", map.get("Payroll_Attribute_Identifier"));
                obj.put("Payroll_Attribute", map.get("Payroll_Attribute"));
                obj.put("Payroll_Attribute_Value", map.get("Payroll_Attribute_Value"));
                obj.put("Payroll_Addition_Deduction", "Addition");
                obj.put("GL_Item_Name", map.get("Payroll_Attribute"));
                obj.put("GL_Item_Amount", map.get("Payroll_Attribute_Value"));
                obj.put("Currency_Identifier", Integer.valueOf(listOfCurrency.get(listCurrency.indexOf(spnCurrency.getText().toString())).get("Currency_Identifier")));
                obj.put("Debit_Credit_Type", "Debit");
                obj.put("GL_Account_Type_Identifier", glAccountIdentifier);
                // The bank account id comes from the dropdown; a Bill leaves it off the header,
                // but every line item still carries it.
                obj.put("School_Bank_Account_Identifier", listOfBankAccount.get(listBankAccount.indexOf(spnBankAcount.getText().toString())).get("School_Bank_Account_Identifier"));
                obj.put("GL_Item_Description", map.get("Attribute_Comment"));
                jsonArray.put(obj);
            }

            for (int i = 0; i < deductionList.size(); i++) {
                JSONObject obj = new JSONObject();
                HashMap<String, String> map = deductionList.get(i);
                obj.put("Payroll_Attribute_Identifier", map.get("Payroll_Attribute_Identifier"));
                obj.put("Payroll_Attribute", map.get("Payroll_Attribute"));
                obj.put("Payroll_Attribute_Value", map.get("Payroll_Attribute_Value"));
                obj.put("Payroll_Addition_Deduction", "Deduction");
                obj.put("GL_Item_Name", map.get("Payroll_Attribute"));
                obj.put("GL_Item_Amount", map.get("Payroll_Attribute_Value"));
                obj.put("Debit_Credit_Type", "Debit");
                obj.put("Currency_Identifier", Integer.valueOf(listOfCurrency.get(listCurrency.indexOf(spnCurrency.getText().toString())).get("Currency_Identifier")));
                obj.put("School_Bank_Account_Identifier", listOfBankAccount.get(listBankAccount.indexOf(spnBankAcount.getText().toString())).get("School_Bank_Account_Identifier"));
                obj.put("GL_Item_Description", map.get("Attribute_Comment"));
                obj.put("GL_Account_Type_Identifier", glAccountIdentifier);
                // Only loan rows carry a loan term id, which links the repayment to its loan.
                if (map.containsKey("Employee_Loan_Term_Identifier"))
                    obj.put("Employee_Loan_Term_Identifier", map.get("Employee_Loan_Term_Identifier"));
                jsonArray.put(obj);
            }
            jsonObj.put("Payroll_Line_Items", jsonArray);
            HashMap<String, String> map = new HashMap<>();
            // The whole payload goes as one JSON string under the body key, and the header and
            // line items travel in a single request.
            map.put("body", jsonObj.toString());
            map.put("url", Constant.URL + "payroll/transacted_employee_payroll");
            new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String data) {
                    try {
                        JSONObject object = new JSONObject(data);
                        // A reply with a message is taken as saved. Employee, currency, payroll
                        // type and description are cleared, both row sections and the totals
                        // labels are reset, and the stored signature is dropped. A reply without a
                        // message leaves the form as it was.
                        if (object.has("message")) {
                            Utils.showToast(getActivity(), object.getString("message"));
                            clearTextFields();
                            spnEmployee.setText("");
                            spnCurrency.setText("");
                            spnPayrollType.setText("");
                            edtDesc.setText("");
                            deductionList.clear();
                            additionList.clear();
                            llayout.removeAllViews();
                            llayout2.removeAllViews();
                            calculateTotalBenefit();
                            calculateTotalDeductions();
                            tvNetSalary.setText(getString(R.string.net_salary));
                            tvTotalTaxGross.setText(getString(R.string.total_taxable_gross));
                            tvPayableTax.setText(getString(R.string.total_payable_tax));
                            Constant.setSignature(false);
                            Constant.setBitmapImage(null);
                            imgSignature.setBackgroundColor(Color.WHITE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String data) {
                    Utils.showToast(getActivity(), data);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(getActivity(), getString(R.string.error));
        }
    }

    /**
     * Loads attendance for the picked employee over the selected dates and fills the attendance
     * dialog: the totals, absences, late and on-time counts, the rows, and a suggested charge. It
     * must run after employeeAttendance has bound the dialog views it writes to. Both dates must
     * be valid, and under dd/MM/yyyy the start must not be after the end.
     */
    public void getData() {
        listOfEmployeeData.clear();
        listOfLateAttendance.clear();
        listOfNotLateAttendance.clear();
        listOfTimeOut.clear();
        final String strStartDate = edtStartDate.getText().toString().trim();
        final String strEndDate = edtEndDate.getText().toString().trim();
        if (!Utils.chkUIDateIsValid(strStartDate)) {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            edtStartDate.requestFocus();
            return;
        } else if (!Utils.chkUIDateIsValid(strEndDate)) {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            edtEndDate.requestFocus();
            return;
        }
        String strUrl = "";
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        try {
            // A start date after the end date stops with a toast. A parse failure also stops, and
            // is only logged.
            if (sdf.parse(strStartDate).compareTo(sdf.parse(strEndDate)) > 0) {
                Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                return;
            } else {
                strUrl += "&date_from=" + Utils.getFormatDateAPI(strStartDate);
                strUrl += "&date_to=" + Utils.getFormatDateAPI(strEndDate);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        HashMap<String, String> map;
        // When the employee box holds no listed name, the request goes out without an employee
        // filter and tvName is left unchanged.
        if (listEmployee.indexOf(spnEmployee.getText().toString()) > -1) {
            if (listOfEmployee.get(listEmployee.indexOf(spnEmployee.getText().toString())).get("Staff_Teacher").equals("Teacher")) {
                String TeacherId = listOfEmployee.get(listEmployee.indexOf(spnEmployee.getText().toString())).get("Teacher_Identifier");
                // A teacher id is added only when it is present, is not the text null, and is
                // above 0. Otherwise the query carries only the school and the dates.
                if (TeacherId != null && !TeacherId.trim().equalsIgnoreCase("null") && Integer.parseInt(TeacherId) > 0)
                    strUrl = "&teacher_id=" + TeacherId + strUrl;
            } else {
                String staffId = listOfEmployee.get(listEmployee.indexOf(spnEmployee.getText().toString())).get("Staff_Identifier");
                // A staff record must have an id, or the method stops with a toast.
                // Integer.parseInt drops any leading zeros before the id is sent.
                if (staffId == null || staffId.equals("null")) {
                    Utils.showToast(getActivity(), getString(R.string.no_staffid));
                    return;
                }
                strUrl = "&staff_id=" + Integer.parseInt(staffId) + strUrl;
            }
            map = listOfEmployee.get(listEmployee.indexOf(spnEmployee.getText().toString()));
            String empName;
            if (getText(map.get("Teacher_Identifier")).length() > 0)
                empName = map.get("Teacher_Last_Name") + "  " + map.get("Teacher_Frist_Name");
            else
                empName = map.get("Staff_Last_Name") + "  " + map.get("Staff_Frist_Name");

            tvName.setText(empName);
        }
        listOfEmployeeData.clear();
        layout.removeAllViews();
        map = new HashMap<>();
        map.put("url", Constant.URL + "teacher/attendance?school_id=" + pref.getSchoolId() + strUrl);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String data) {
                try {
                    // The dialog's progress bar is hidden as soon as any reply arrives.
                    pgBar.setVisibility(View.GONE);
                    JSONArray jsonarray = new JSONArray(data);
                    // An empty array still gets the totals, with every weekday absent.
                    if (jsonarray.length() < 0)
                        return;
                    else {
                        for (int j = 0; j < jsonarray.length(); j++) {
                            JSONObject jsonobject = jsonarray.getJSONObject(j);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("Teacher_Staff_Attendance_Identifier", jsonobject.getString("Teacher_Staff_Attendance_Identifier"));
                            map.put("Teacher_Identifier", jsonobject.getString("Teacher_Identifier"));
                            map.put("Staff_Identifier", jsonobject.getString("Staff_Identifier"));
                            map.put("User_Identifier", jsonobject.getString("User_Identifier"));
                            map.put("School_Identifier", jsonobject.getString("School_Identifier"));
                            map.put("School_Term_Identifier", jsonobject.getString("School_Term_Identifier"));
                            map.put("Attendance_Value", jsonobject.getString("Attendance_Value"));
                            map.put("Attendance_Date", jsonobject.getString("Attendance_Date"));
                            map.put("Attendance_Time", jsonobject.getString("Attendance_Time"));
                            map.put("Attendance_Comment", jsonobject.getString("Attendance_Comment"));
                            map.put("Signature", jsonobject.getString("Signature"));
                            map.put("Branch_Identifier", jsonobject.getString("Branch_Identifier"));
                            map.put("Frist_Name", jsonobject.getString("Frist_Name"));
                            map.put("Middle_Name", jsonobject.getString("Middle_Name"));
                            map.put("Last_Name", jsonobject.getString("Last_Name"));
                            // Staff_Arrival_Time is used when it is set, and the teacher's
                            // expected arrival time otherwise. optString returns an empty string
                            // for a missing key instead of throwing.
                            if (getText(jsonobject.optString("Staff_Arrival_Time")).trim().length() > 0) {
                                map.put("Arrival_Time", jsonobject.optString("Staff_Arrival_Time"));
                            } else {
                                map.put("Arrival_Time", jsonobject.optString("Teacher_Arrival_Time"));
                            }
                            if (jsonobject.getString("Attendance_Value").equalsIgnoreCase("Time Out"))
                                listOfTimeOut.add(map);
                            // A Time In row is late when its Attendance_Time (12-hour with AM/PM)
                            // is after the expected Arrival_Time (hh:mm:ss). Both parse to a time
                            // on the same base day, so only the time of day is compared. Example:
                            // 09:15 AM against 09:00:00 is late, and 08:55 AM is not. Rows whose
                            // times fail to parse are left out of both counts.
                            if (jsonobject.getString("Attendance_Value").equalsIgnoreCase("Time In") && getText(map.get("Arrival_Time")).trim().length() > 0
                                    && getText(map.get("Attendance_Time")).trim().length() > 0) {
                                try {
                                    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", java.util.Locale.ENGLISH);
                                    SimpleDateFormat parseFormat = new SimpleDateFormat("hh:mm:ss", java.util.Locale.getDefault());
                                    Date attendTime = timeFormat.parse(map.get("Attendance_Time"));
                                    Date arrivalTime = parseFormat.parse(map.get("Arrival_Time"));
                                    if (attendTime.after(arrivalTime))
                                        listOfLateAttendance.add(map);
                                    else
                                        listOfNotLateAttendance.add(map);
                                } catch (Exception pe) {
                                    pe.printStackTrace();
                                }
                            }
                            listOfEmployeeData.add(map);
                        }
                        // The employee box must still hold a listed name. The employee's absence
                        // and lateness percentages set the charge.
                        HashMap<String, String> hashmap = listOfEmployee.get(listEmployee.indexOf(spnEmployee.getText().toString()));

                        // Reads the fields kept by the date watchers, not this method's trimmed
                        // locals.
                        int totalDay = Utils.getWeekDaysBetweenDates(EmployeePayroll.this.strStartDate, EmployeePayroll.this.strEndDate);

                        // Absences are the weekdays in range minus the attendance records
                        // returned, Time Out rows excluded.
                        tvAbsent.setText(String.valueOf(totalDay - (listOfEmployeeData.size() - listOfTimeOut.size())));
                        tvDays.setText(String.valueOf(totalDay));
                        tvTotalAttendance.setText(Integer.toString(listOfEmployeeData.size()));
                        tvLateAttendance.setText(Integer.toString(listOfLateAttendance.size()));
                        tvNotLateAttendance.setText(Integer.toString(listOfNotLateAttendance.size()));

                        // Each absent day and each late arrival costs its percentage of the base
                        // salary. Example: 22 weekdays and 20 Time In records give 2 absences, which at 5%
                        // of a 1000 base is 100. Three late arrivals at 2% add 60, so the charge
                        // is 160.
                        double totalAbsentDeduction = (totalDay - (listOfEmployeeData.size() - listOfTimeOut.size())) * Double.parseDouble(convertNullToZerp(hashmap.get("Employee_Absent_Deduction_Percentage"))) / 100
                                * Double.parseDouble(convertNullToZerp(edtBaseSalary.getText().toString()));

                        // Only rows classed as late above add lateness. Rows without both times
                        // add nothing.
                        double totalLateDeduction = listOfLateAttendance.size() * Double.parseDouble(convertNullToZerp(hashmap.get("Employee_Lateness_Deduction_Percentage"))) / 100
                                * Double.parseDouble(convertNullToZerp(edtBaseSalary.getText().toString()));

                        double total = totalAbsentDeduction + totalLateDeduction;
                        // The charge is shown with Utils.dFormatter. The user can edit it before
                        // adding it as a deduction.
                        edtCharge.setText(Utils.dFormatter.format(total));

                        // Type 3 matches none of the filters in setData, so every record is
                        // listed.
                        setData(3);
                    }
                } catch (Exception e) {
                    // A reply that is not a JSON array, or a record missing a required key, is
                    // shown through displayMessage.
                    displayMessage(data);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String data) {
                pgBar.setVisibility(View.GONE);
                displayMessage(data);
            }
        });
    }

    /**
     * Draws the attendance rows into the dialog list from a copy of listOfEmployeeData, filtered
     * by type. Type 1 drops Time Out rows, 2 drops Time In rows, 4 keeps late Time In rows, 5
     * keeps on-time Time In rows, and any other type shows everything. Late Time In rows are
     * coloured red.
     */
    private void setData(int type) {
        layout.removeAllViews();
        if (listOfEmployeeData != null && listOfEmployeeData.size() != 0) {
            List listEmployeeData = new ArrayList<>(listOfEmployeeData);
            if (type == 1) {
                Iterator<HashMap<String, String>> iter = listEmployeeData.iterator();
                while (iter.hasNext()) {
                    HashMap<String, String> map = iter.next();
                    if (map.get("Attendance_Value").equalsIgnoreCase("Time Out")) {
                        iter.remove();
                    }
                }
            }
            if (type == 2) {
                Iterator<HashMap<String, String>> iter = listEmployeeData.iterator();
                while (iter.hasNext()) {
                    HashMap<String, String> map = iter.next();
                    if (map.get("Attendance_Value").equalsIgnoreCase("Time In")) {
                        iter.remove();
                    }
                }
            }

            // Type 4 removes Time Out rows and on-time Time In rows. Rows with other values,
            // missing times or times that fail to parse stay, so the list can be longer than the
            // late count.
            if (type == 4) {
                Iterator<HashMap<String, String>> iter = listEmployeeData.iterator();
                while (iter.hasNext()) {
                    HashMap<String, String> map = iter.next();
                    if (map.get("Attendance_Value").equalsIgnoreCase("Time Out")) {
                        iter.remove();
                    } else if (map.get("Attendance_Value").equals("Time In") && getText(map.get("Arrival_Time")).trim().length() > 0
                            && getText(map.get("Attendance_Time")).trim().length() > 0) {
                        try {
                            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", java.util.Locale.ENGLISH);
                            SimpleDateFormat parseFormat = new SimpleDateFormat("hh:mm:ss", java.util.Locale.getDefault());
                            Date attendTime = timeFormat.parse(map.get("Attendance_Time"));
                            Date arrivalTime = parseFormat.parse(map.get("Arrival_Time"));
                            if (attendTime.after(arrivalTime))
                                continue;
                            else
                                iter.remove();
                        } catch (Exception pe) {
                            pe.printStackTrace();
                        }
                    }
                }
            }
            // Type 5 removes Time Out rows and late Time In rows. As with type 4, rows that cannot
            // be compared stay.
            if (type == 5) {
                Iterator<HashMap<String, String>> iter = listEmployeeData.iterator();
                while (iter.hasNext()) {
                    HashMap<String, String> map = iter.next();
                    if (map.get("Attendance_Value").equalsIgnoreCase("Time Out")) {
                        iter.remove();
                    } else if (map.get("Attendance_Value").equals("Time In") && getText(map.get("Arrival_Time")).trim().length() > 0
                            && getText(map.get("Attendance_Time")).trim().length() > 0) {
                        try {
                            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", java.util.Locale.ENGLISH);
                            SimpleDateFormat parseFormat = new SimpleDateFormat("hh:mm:ss", java.util.Locale.getDefault());
                            Date attendTime = timeFormat.parse(map.get("Attendance_Time"));
                            Date arrivalTime = parseFormat.parse(map.get("Arrival_Time"));
                            if (attendTime.after(arrivalTime))
                                iter.remove();
                        } catch (Exception pe) {
                            pe.printStackTrace();
                        }
                    }
                }
            }

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (int i = 0; i < listEmployeeData.size(); i++) {
                final HashMap<String, String> map = (HashMap<String, String>) listEmployeeData.get(i);
                final View view = inflater.inflate(R.layout.rowcreatepayrolldialog, layout, false);
                view.setTag(i);
                final TextView tvDate = (TextView) view.findViewById(R.id.tvdate);
                final TextView tvAttendance = (TextView) view.findViewById(R.id.tvattendance);
                final TextView tvTime = (TextView) view.findViewById(R.id.tvtime);
                tvDate.setText(getTextDesk(Utils.getDateForAPP(map.get("Attendance_Date"))));
                tvAttendance.setText(getTextDesk(map.get("Attendance_Value")));
                tvTime.setText(getTextDesk(map.get("Attendance_Time")));

                // The same lateness test as in getData decides the red colouring, so the red rows
                // match the late count for records whose times parse.
                if (map.get("Attendance_Value").equals("Time In") && getText(map.get("Arrival_Time")).trim().length() > 0
                        && getText(map.get("Attendance_Time")).trim().length() > 0) {
                    try {
                        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", java.util.Locale.ENGLISH);
                        SimpleDateFormat parseFormat = new SimpleDateFormat("hh:mm:ss", java.util.Locale.getDefault());
                        Date attendTime = timeFormat.parse(map.get("Attendance_Time"));
                        Date arrivalTime = parseFormat.parse(map.get("Arrival_Time"));
                        if (attendTime.after(arrivalTime)) {
                            tvDate.setTextColor(getResources().getColor(R.color.red));
                            tvAttendance.setTextColor(getResources().getColor(R.color.red));
                            tvTime.setTextColor(getResources().getColor(R.color.red));
                        }
                    } catch (Exception pe) {
                        pe.printStackTrace();
                    }
                }
                layout.addView(view);
            }
        }
    }

    /**
     * Builds the attendance dialog, binds the fields that getData and setData write to, and wires
     * the radio filters and the add-charge button. It then checks the inputs and loads the data.
     * The dialog is shown only after the start date, the end date and a positive base salary pass
     * their checks; on a failure the method returns and the dialog is never shown.
     */
    private void employeeAttendance() {
        final Dialog qrcreatepayrolldialog = new Dialog(getActivity());
        qrcreatepayrolldialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        qrcreatepayrolldialog.setContentView(R.layout.createpayrolldialog);
        RadioGroup rg = (RadioGroup) qrcreatepayrolldialog.findViewById(R.id.rg);
        tvTotalAttendance = (TextView) qrcreatepayrolldialog.findViewById(R.id.tvtotal);
        tvName = (TextView) qrcreatepayrolldialog.findViewById(R.id.tvname);
        tvLateAttendance = (TextView) qrcreatepayrolldialog.findViewById(R.id.tvlate);
        tvNotLateAttendance = (TextView) qrcreatepayrolldialog.findViewById(R.id.tvnotlate);
        tvAbsent = (TextView) qrcreatepayrolldialog.findViewById(R.id.tvabsent);
        tvDays = (TextView) qrcreatepayrolldialog.findViewById(R.id.tvdays);
        edtCharge = (EditText) qrcreatepayrolldialog.findViewById(R.id.edtcharge);
        pgBar = (ProgressBar) qrcreatepayrolldialog.findViewById(R.id.pgbar);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // rb2, rb4 and rb5 map to setData types 2, 4 and 5. Other buttons in the group do
                // nothing here.
                if (id == R.id.rb2) {
                    setData(2);
                } else if (id == R.id.rb4) {
                    setData(4);
                } else if (id == R.id.rb5) {
                    setData(5);
                }
            }
        });

        qrcreatepayrolldialog.findViewById(R.id.btnaddcharge).setOnClickListener(view -> {
            qrcreatepayrolldialog.dismiss();
            // Adding the charge closes the dialog. When the charge text is not blank, a deduction
            // row is appended for the first catalogue entry named Employee Attendance Deduction,
            // with that amount. Without such an entry no row is added, but the section is still
            // redrawn. Each use appends another row.
            if (getText(edtCharge.getText().toString()).length() > 0) {
                for (HashMap<String, String> meta : listOfDeduction) {
                    if (!"Employee Attendance Deduction".equalsIgnoreCase(meta.get("Payroll_Attribute"))) {
                        continue;
                    } else {
                        HashMap<String, String> hashmap = new HashMap<>();
                        hashmap.put("index", String.valueOf(listDeduction.indexOf(meta.get("Payroll_Attribute"))));
                        hashmap.put("Payroll_Attribute_Identifier", meta.get("Payroll_Attribute_Identifier"));
                        hashmap.put("Payroll_Attribute", meta.get("Payroll_Attribute"));
                        hashmap.put("Payroll_Attribute_Value", edtCharge.getText().toString().trim());
                        hashmap.put("Attribute_Comment", "");
                        deductionList.add(hashmap);
                        break;
                    }
                }
                setDeduction(3);
            }
        });

        tvTotalAttendance.setText(Integer.toString(0));
        tvLateAttendance.setText(Integer.toString(0));
        tvNotLateAttendance.setText(Integer.toString(0));
        // layout must be bound before getData runs, because getData clears it.
        layout = (LinearLayout) qrcreatepayrolldialog.findViewById(R.id.ll);
        final String strStartDate = edtStartDate.getText().toString().trim();
        final String strEndDate = edtEndDate.getText().toString().trim();
        if (!Utils.chkUIDateIsValid(strStartDate)) {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            edtStartDate.requestFocus();
            return;
        } else if (!Utils.chkUIDateIsValid(strEndDate)) {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            edtEndDate.requestFocus();
            return;
        } else if (Double.parseDouble(convertNullToZerp(edtBaseSalary.getText().toString())) <= 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.base_salary));
            return;
        }
        getData();
        qrcreatepayrolldialog.show();
    }

    /**
     * Reads bank accounts from the cached JSON in UserPreference and labels each one with
     * accountLabel, passing the labels built so far. The labels and listOfBankAccount share
     * positions, which sendData and callApi rely on.
     */
    private void getBankAccounts() {
        listOfBankAccount.clear();
        try {
            JSONArray jsonArray = new JSONArray(pref.getBankAccountCache());
            for (int i = 0; i < jsonArray.length(); i++) {
                HashMap<String, String> map = new HashMap<>();
                JSONObject object = jsonArray.getJSONObject(i);
                map.put("School_Bank_Account_Identifier", object.getString("School_Bank_Account_Identifier"));
                map.put("Bank_Account_Name", object.getString("Bank_Account_Name"));
                map.put("Mobile_Money_Number", object.getString("Mobile_Money_Number"));
                map.put("Bank_Name", object.getString("Bank_Name"));
                listOfBankAccount.add(map);
            }
            if (listOfBankAccount.size() > 0) {
                listBankAccount.clear();
                for (HashMap<String, String> map : listOfBankAccount) {
                    listBankAccount.add(accountLabel(listBankAccount, map));
                }
                List lis = new ArrayList<>(listBankAccount);
                for (int i = 0; i < lis.size(); i++) {
                    // Preselects the first label that contains cash, ignoring case. When none
                    // does, the box stays empty until the user picks an account.
                    if (((String) lis.get(i)).toLowerCase().contains("cash")) {
                        spnBankAcount.setText((String) lis.get(i));
                        break;
                    }
                }
                spnBankAcount.setAdapter(spinnerAdap2(lis));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getSubAccountID() {
        Map<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "school/account_types?school_id=" + pref.getSchoolId() + "&account_name=expenses");
        map.put("apiName", "getExpenseAccountType");
        // Passes false where the other requests pass true, and uses its own apiName.
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String data) {
                // The isAdded check skips the reply once the fragment is detached.
                if (isAdded()) {
                    try {
                        JSONArray jsonarray = new JSONArray(data);
                        if (jsonarray.length() > 0) {
                            for (int i = 0; i < jsonarray.length(); i++) {
                                JSONObject jsonobject = jsonarray.getJSONObject(i);
                                // The first account named Payroll Expense, matched ignoring case,
                                // wins. Without a match the id stays 0.
                                if (jsonobject.getString("GL_Account_Name").equalsIgnoreCase("Payroll Expense")) {
                                    glAccountIdentifier = Integer.valueOf(jsonobject.getString("GL_Account_Type_Identifier"));
                                    return;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed(String data) {
                Utils.showToast(getActivity(), data);
            }
        });
    }

    //only load the final employee list to show with payroll
    private ArrayList<HashMap<String, String>> filterEmployeesWithPayroll(ArrayList<HashMap<String, String>> allList) {
        // Keeps each payroll record that matches an entry in listOfEmployeesInBranch and stamps it
        // with that entry's Branch_Identifier, changing the passed map in place. Teacher records
        // are compared on Teacher_Identifier when both maps have that key. Otherwise
        // Staff_Identifier is compared; a teacher record from getEmployee has no Staff_Identifier,
        // so it matches nothing there. A record that matches several entries is added once per
        // match.
        ArrayList<HashMap<String, String>> empWithPayroll = new ArrayList<>();
        for (HashMap<String, String> meta : allList) {
            for (HashMap<String, String> empMeta : listOfEmployeesInBranch) {
                if (meta.containsKey("Teacher_Identifier") && empMeta.containsKey("Teacher_Identifier")) {
                    if (meta.get("Teacher_Identifier") != null &&
                            meta.get("Teacher_Identifier").equalsIgnoreCase(empMeta.get("Teacher_Identifier"))) {
                        meta.put("Branch_Identifier", empMeta.get("Branch_Identifier"));
                        empWithPayroll.add(meta);
                    }
                } else {
                    if (meta.get("Staff_Identifier") != null && meta.containsKey("Staff_Identifier") &&
                            empMeta.containsKey("Staff_Identifier") &&
                            meta.get("Staff_Identifier").equalsIgnoreCase(empMeta.get("Staff_Identifier"))) {
                        meta.put("Branch_Identifier", empMeta.get("Branch_Identifier"));
                        empWithPayroll.add(meta);
                    }
                }
            }
        }
        return empWithPayroll;
    }
}
