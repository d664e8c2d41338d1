/*
 * Sets up a loan for a teacher or staff member against a payroll deduction attribute, works out
 * simple interest and the monthly installment, collects one or more guarantors and posts
 * everything to the employee_loan endpoint. onCreateView reads optional arguments, initUI wires
 * the views, getEmployee fills the employee dropdowns from a cached JSON string, and
 * getAdditionDeduction fetches the deduction attributes. Guarantors are edited one at a time
 * through the shared currentInfo map and kept in listOfPersons; Save (verifyData then
 * getScreenData) stores the form, and the navigation listener moves between entries. Submit runs
 * sendData, which needs at least one saved guarantor before it posts and then offers to open
 * RecordLoan for the same employee.
 */
package com.telvavan.infoviewsims.fragment.payroll;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.Employee;
import com.telvavan.infoviewsims.model.SchoolBranch;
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
 * Holds two panes in one layout, the loan pane (scrollLoan) and the guarantor pane
 * (scrollGuarantor), and switches between them only by changing visibility, so values typed in
 * either pane are kept while the other is shown.
 */
public class SetupEmployeeLoanTerms extends BaseFragment
{
    /**
     * Loan inputs; the interest, total payable and cycle amount fields are written by
     * calculateLoanDetails whenever amount, rate or duration changes, and sendData reads them back
     * as text.
     */
    private EditText edtLoanAmount,edtRate,edtDuration,edtInterestAmount,edtTotalPayable,edtCycleAmount;

    /**
     * Guarantor form fields, filled from currentInfo by setPersonData and read back into
     * currentInfo by getScreenData.
     */
    private EditText edtFname,edtLname,edtMname,edtPhone1,edtPhone2,edtPhone3,edtEmail1,edtEmail2,edtEmail3,edtDob;

    /**
     * Resource string arrays: entry 0 of strAttributeType, strGender, strEmployee and strVendor is
     * shown as a prompt in toasts, strGender[1] and strGender[2] are the only accepted genders,
     * and strAttributeType[2] picks which payroll attributes count as deductions.
     */
    private String[] strAttributeType,strGender,strEmployee,strVendor;

    /**
     * Dropdowns backed by adapters; after a country is picked, spPhone1 to spPhone3 hold the
     * country code rather than the country name.
     */
    private AutoCompleteTextView spEmployee,spGEmployee,spPhone1,spPhone2,spPhone3,spGender,spPayrollAttribute,spBranch;

    /**
     * Several of these lists are index-parallel with the string lists below: listOfEmployees with
     * listEmployees and listGEmployees, listofBranch with listBranch, and listOfDeduction with
     * listDeduction. masterListofEmployee is the snapshot restored when the branch text is
     * cleared, and listOfPersons holds the saved guarantors.
     */
    private ArrayList<HashMap<String,String>> masterListofEmployee = new ArrayList<>(),listOfBranchEmployees=new ArrayList<>(),
            listOfPersons = new ArrayList<>(),listOfEmployees=new ArrayList<>(),listofBranch =
            new ArrayList<>(SchoolBranch.listOfBranch),listOfDeduction=new ArrayList<>();

    /**
     * Display strings for the dropdowns; a name's index here is used directly as an index into the
     * matching map list, so both sides must be rebuilt together.
     */
    private List<String> listDeduction=new ArrayList<>(),listEmployees = new ArrayList<>(),listGEmployees = new ArrayList<>(),
            listBranch = new ArrayList<>(SchoolBranch.listBranch);

    private ScrollView scrollLoan,scrollGuarantor;

    /**
     * Formats derived money values to two decimals, for example 1234.5 becomes "1234.50" and 0
     * becomes "0.00".
     */
    private DecimalFormat format = new DecimalFormat("##0.00");

    /**
     * currentInfo is the guarantor in the form. getScreenData stores this same map object in
     * listOfPersons, so later writes into currentInfo change the stored entry until currentInfo is
     * replaced by imgadd or navigation. linkMap, when passed in, preselects an employee and
     * branch.
     */
    private HashMap<String,String> currentInfo = new HashMap<>(),linkMap=null;

    private UserPreference pref;

    private LinearLayout llbottom;

    /**
     * Position of the guarantor shown in the guarantor pane. It equals listOfPersons.size()
     * while a new, unsaved guarantor is being typed; getScreenData appends in that case and
     * then snaps the index back to the last entry.
     */
    private int personIndex=0;

    private ImageView imgNext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.setupemployeeloanterms, container, false);
        setTitle(getString(R.string.setup_employee_loan_term));
        pref = new UserPreference(getActivity());
        initUI(view);
        Bundle b = getArguments();
        if (b != null && b.containsKey("map"))
        {
            // The "map" argument is expected to be a HashMap of String to String holding
            // Teacher_Identifier, Staff_Identifier and optionally Branch_Identifier.
            linkMap = (HashMap<String,String>) b.getSerializable("map");
        }
        getEmployee();
        // Starts the deduction list request; the fragment pops itself off the back stack if that
        // list comes back empty or the call fails.
        getAdditionDeduction();
        return view;
    }

    private void initUI(View view)
    {
        spBranch=(AutoCompleteTextView) view.findViewById(R.id.spbranch);
        spEmployee=(AutoCompleteTextView) view.findViewById(R.id.spemployee);
        spGEmployee=(AutoCompleteTextView) view.findViewById(R.id.spgemployee);
        spPhone1=(AutoCompleteTextView) view.findViewById(R.id.spmobileno1);
        spPhone2=(AutoCompleteTextView) view.findViewById(R.id.spmobileno2);
        spPhone3=(AutoCompleteTextView) view.findViewById(R.id.spmobileno3);
        spGender=(AutoCompleteTextView) view.findViewById(R.id.spgender);
        spPayrollAttribute=(AutoCompleteTextView) view.findViewById(R.id.sppayrollattribute);
        scrollLoan = (ScrollView) view.findViewById(R.id.scrolloan);
        scrollGuarantor = (ScrollView) view.findViewById(R.id.scrollguarantor);
        edtLoanAmount=(EditText) view.findViewById(R.id.etloanamount);
        edtRate=(EditText) view.findViewById(R.id.edtrate);
        edtDuration=(EditText) view.findViewById(R.id.edtduration);
        edtInterestAmount=(EditText) view.findViewById(R.id.etinterest);
        edtTotalPayable=(EditText) view.findViewById(R.id.ettotalpayable);
        edtCycleAmount=(EditText) view.findViewById(R.id.etcycleamount);
        edtFname=(EditText) view.findViewById(R.id.etfname);
        edtLname=(EditText) view.findViewById(R.id.etlname);
        edtMname=(EditText) view.findViewById(R.id.etmname);
        edtPhone1=(EditText) view.findViewById(R.id.etmobile1);
        edtPhone2=(EditText) view.findViewById(R.id.etmobile2);
        edtPhone3=(EditText) view.findViewById(R.id.etmobile3);
        edtEmail1=(EditText) view.findViewById(R.id.etemail1);
        edtEmail2=(EditText) view.findViewById(R.id.etemail2);
        edtEmail3=(EditText) view.findViewById(R.id.etemail3);
        edtDob=(EditText) view.findViewById(R.id.etdob);
        llbottom = (LinearLayout) view.findViewById(R.id.llbottom);
        imgNext=(ImageView) view.findViewById(R.id.imgnext);
        strAttributeType=getResources().getStringArray(R.array.payroll_attribute_type);
        strEmployee=getResources().getStringArray(R.array.selectemployee);
        strVendor=getResources().getStringArray(R.array.vendor);
        // The date picker writes the chosen date straight into edtDob, which verifyData later
        // requires to be non-empty.
        view.findViewById(R.id.imgdob).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DatePickerFragment dFragment = new DatePickerFragment();
                dFragment.setEditTextToDisplay(edtDob);
                dFragment.show(getChildFragmentManager(), null);
            }
        });
        // Save only stores the guarantor currently in the form; nothing is sent to the server
        // until Submit.
        view.findViewById(R.id.btnsave).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                verifyData();
            }
        });
        // Submit first returns to the loan pane so validation toasts point at loan fields;
        // sendData switches back to the guarantor pane itself when no guarantor has been saved
        // yet.
        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                scrollLoan.setVisibility(View.VISIBLE);
                scrollGuarantor.setVisibility(View.GONE);
                imgNext.setVisibility(View.VISIBLE);
                sendData();
            }
        });
        // One listener serves all pane switches and guarantor navigation buttons, dispatching on
        // the view id.
        view.findViewById(R.id.imgback).setOnClickListener(navigation);
        view.findViewById(R.id.imgnext1).setOnClickListener(navigation);
        view.findViewById(R.id.imgback1).setOnClickListener(navigation);
        view.findViewById(R.id.imgadd).setOnClickListener(navigation);
        view.findViewById(R.id.imgclearbtn).setOnClickListener(navigation);
        imgNext.setOnClickListener(navigation);
        // Each phone dropdown lists country names; the item listeners below replace the picked
        // name with its code.
        spPhone1.setAdapter(spinnerAdap2(listofCountryName));
        spPhone2.setAdapter(spinnerAdap2(listofCountryName));
        spPhone3.setAdapter(spinnerAdap2(listofCountryName));
        ImageView imgbranch = (ImageView) view.findViewById(R.id.imgbranch);
        ImageView imgemp = (ImageView) view.findViewById(R.id.imgemployee);
        ImageView imggemp = (ImageView) view.findViewById(R.id.imggemployee);
        ImageView imgphone1 = (ImageView) view.findViewById(R.id.imgmobileno1);
        ImageView imgphone2 = (ImageView) view.findViewById(R.id.imgmobileno2);
        ImageView imgphone3 = (ImageView) view.findViewById(R.id.imgmobileno3);
        ImageView imgGender = (ImageView) view.findViewById(R.id.imggender);
        ImageView imgPayrollAttribute = (ImageView) view.findViewById(R.id.imgpayrollattribute);
        setDropdown(spBranch, imgbranch);
        setDropdown(spEmployee, imgemp);
        setDropdown(spGEmployee, imggemp);
        setDropdown(spPhone1, imgphone1);
        setDropdown(spPhone2, imgphone2);
        setDropdown(spPhone3, imgphone3);
        setDropdown(spGender, imgGender);
        setDropdown(spPayrollAttribute, imgPayrollAttribute);
        strGender = getResources().getStringArray(R.array.genders);
        spGender.setAdapter(spinnerAdap(strGender));
        // Any edit of amount, rate or duration recomputes the three derived fields through
        // calLoan.
        edtLoanAmount.addTextChangedListener(calLoan);
        edtRate.addTextChangedListener(calLoan);
        edtDuration.addTextChangedListener(calLoan);
        spPhone1.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Maps the picked name to the code at the same index of listofCountryCode, so the
                // name and code lists have to stay in the same order.
                int index = listofCountryName.indexOf(spPhone1.getText().toString());
                spPhone1.setText(listofCountryCode.get(index));
            }
        });
        spPhone2.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                int index = listofCountryName.indexOf(spPhone2.getText().toString());
                spPhone2.setText(listofCountryCode.get(index));
            }
        });
        spPhone3.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                int index = listofCountryName.indexOf(spPhone3.getText().toString());
                spPhone3.setText(listofCountryCode.get(index));
            }
        });
        // Picking an existing employee as guarantor loads that person's full profile instead of
        // having the details typed in.
        spGEmployee.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (listGEmployees.contains(spGEmployee.getText().toString()))
                {
                    // The index in listGEmployees is used as the index into listOfEmployees, which
                    // holds because both are rebuilt in the same loop.
                    int index = listGEmployees.indexOf(spGEmployee.getText().toString());
                    HashMap<String, String> data = listOfEmployees.get(index);
                    // Staff profiles come from the staff endpoint with the school id and detail=1,
                    // teacher profiles from teacher/profile; the choice follows the "isstaff" flag
                    // set when the lists were built.
                    String api = data.get("isstaff").equalsIgnoreCase("true") ? Constant.URL + "staff?staff_id="
                            + data.get("Staff_Identifier") + "&school_id=" + pref.getSchoolId()
                            + "&detail=1" : Constant.URL + "teacher/profile?teacher_id=" + data.get("Teacher_Identifier");
                    getEmployeeProfile(api, data.get("isstaff"), data.get("Person_Identifier"));
                }
            }
        });
        // The branch row is shown only when branches exist, and a single branch is filled in
        // directly, which fires the branch text watcher below.
        if (listofBranch.size() > 0) view.findViewById(R.id.relbranch).setVisibility(View.VISIBLE);
        if (listBranch.size() == 1) spBranch.setText(listBranch.get(0));
        spBranch.setAdapter(spinnerAdap2(listBranch));
        // Choosing a branch rebuilds the employee lists from listOfBranchEmployees, keeping only
        // maps whose Branch_Identifier matches case-insensitively, then sorts and republishes both
        // dropdown adapters.
        spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                String selected = spBranch.getText().toString();
                if (listBranch.contains(selected))
                {
                    listOfEmployees.clear();
                    int position1 = listBranch.indexOf(selected);
                    // listofBranch and listBranch are index-parallel, so the position of the
                    // branch name gives the branch map.
                    String branchId = listofBranch.get(position1).get("Branch_Identifier");
                    for (HashMap<String, String> map : listOfBranchEmployees)
                    {
                        if (branchId != null && branchId.equalsIgnoreCase(map.get("Branch_Identifier")))
                        {
                            // These maps use the API key names (Last_Name, Frist_Name) rather than
                            // the lname/fname keys used by getEmployee, and the maps are changed
                            // in place, so the added Name and isstaff values stay on the shared
                            // objects.
                            map.put("Name", map.get("Last_Name") + ", " + map.get("Frist_Name"));
                            listOfEmployees.add(map);
                            if (map.get("Teacher_Identifier") != null && map.get("Teacher_Identifier").length() > 0)
                            {
                                map.put("isstaff", "false");
                            }
                            // Checked after the teacher test, so a map carrying both identifiers
                            // ends up with isstaff "true".
                            if (map.get("Staff_Identifier") != null && map.get("Staff_Identifier").length() > 0)
                            {
                                map.put("isstaff", "true");
                            }
                        }
                    }
                    // Sorts on the "Last, First" Name value, while the displayed names below also
                    // include the middle name.
                    Collections.sort(listOfEmployees, new Comparator<HashMap<String, String>>()
                    {
                        @Override
                        public int compare(final HashMap<String, String> object1, final HashMap<String, String> object2)
                        {
                            return object1.get("Name").compareTo(object2.get("Name"));
                        }
                    });
                    // Both display lists are cleared and refilled in the sorted order so their
                    // indexes match listOfEmployees again.
                    listGEmployees.clear();
                    listEmployees.clear();
                    for (HashMap<String, String> map : listOfEmployees)
                    {
                        String name = map.get("Last_Name") + ", " + getText(map.get("Middle_Name"))
                                + " " + map.get("Frist_Name");
                        listGEmployees.add(name);
                        listEmployees.add(name);
                    }
                    spEmployee.setAdapter(spinnerAdap2(listEmployees));
                    spGEmployee.setAdapter(spinnerAdap2(listGEmployees));
                }
            }
        });
        spBranch.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable text)
            {
                // Only an all-blank branch text resets the lists; other typed text leaves the
                // current lists as they are.
                String selected = text.toString();
                if (selected.trim().length() == 0)
                {
                    listGEmployees.clear();
                    listEmployees.clear();
                    // Restores the full, already filtered employee list captured at the end of
                    // getEmployee.
                    listOfEmployees = new ArrayList<>(masterListofEmployee);
                    for (HashMap<String, String> map : listOfEmployees)
                    {
                        String name = map.get("lname") + ", " + getText(map.get("mname") + " " + map.get("fname"));
                        listGEmployees.add(name);
                        listEmployees.add(name);
                    }
                    spEmployee.setAdapter(spinnerAdap2(listEmployees));
                    spGEmployee.setAdapter(spinnerAdap2(listGEmployees));
                }
            }
        });
    }

    private void getEmployee()
    {
        // The branch-filtered source used later by the branch dropdown listener.
        listOfBranchEmployees = new ArrayList<>(Employee.filterBranch(SchoolBranch.listOfBranch));
        masterListofEmployee.clear();
        listOfEmployees.clear();
        listEmployees.clear();
        try
        {
            JSONObject jResponse = new JSONObject(pref.getEmployeeCache());
            // getJSONArray throws when the key is absent, which skips both arrays and all adapter
            // setup through the catch below.
            JSONArray data = jResponse.getJSONArray("Teachers");
            if (data != null && data.length() > 0)
            {
                for (int i = 0; i < data.length(); i++)
                {
                    JSONObject jsonObject = data.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("fname", jsonObject.getString("Frist_Name"));
                    map.put("lname", jsonObject.getString("Last_Name"));
                    map.put("mname", jsonObject.getString("Middle_Name"));
                    map.put("Branch_Identifier", jsonObject.optString("Branch_Identifier"));
                    map.put("Teacher_Identifier", jsonObject.getString("Teacher_Identifier"));
                    map.put("Mobile_Phone_Number_1", jsonObject.getString("Mobile_Phone_Number_1"));
                    map.put("Email_Address_1", jsonObject.getString("Email_Address_1"));
                    map.put("Person_Identifier", jsonObject.getString("Person_Identifier"));
                    map.put("Status", jsonObject.getString("Status"));
                    map.put("isstaff", "false");
                    // When the fragment was opened with a linked teacher, its name is put into
                    // spEmployee and, if a branch id was passed, the matching branch name into
                    // spBranch.
                    if (linkMap != null && linkMap.get("Teacher_Identifier").equalsIgnoreCase(map.get("Teacher_Identifier")))
                    {
                        spEmployee.setText(map.get("lname") + ", " + getText(map.get("mname")) + " " + map.get("fname"));
                        if (linkMap.get("Branch_Identifier") != null)
                        {
                            for (HashMap<String, String> branch : listofBranch)
                            {
                                if (branch.get("Branch_Identifier").equalsIgnoreCase(linkMap.get("Branch_Identifier")))
                                {
                                    spBranch.setText(branch.get("Branch_Name"));
                                }
                            }
                        }
                    }
                    listOfEmployees.add(map);
                }
            }
            data = jResponse.getJSONArray("Staff");
            if (data != null && data.length() > 0)
            {
                for (int i = 0; i < data.length(); i++)
                {
                    JSONObject jsonObject = data.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<String, String>();
                    // Staff entries carry both a Staff_Identifier and a Teacher_Identifier;
                    // sendData uses isstaff to decide which one it sends.
                    map.put("isstaff", "true");
                    map.put("fname", jsonObject.getString("Frist_Name"));
                    map.put("lname", jsonObject.getString("Last_Name"));
                    map.put("mname", jsonObject.getString("Middle_Name"));
                    map.put("Branch_Identifier", jsonObject.optString("Branch_Identifier"));
                    map.put("Staff_Identifier", jsonObject.getString("Staff_Identifier"));
                    map.put("Teacher_Identifier", jsonObject.getString("Teacher_Identifier"));
                    map.put("Person_Identifier", jsonObject.getString("Person_Identifier"));
                    map.put("Status", jsonObject.getString("Status"));
                    map.put("Mobile_Phone_Number_1", jsonObject.getString("Mobile_Phone_Number_1"));
                    map.put("Email_Address_1", jsonObject.getString("Email_Address_1"));
                    // Same preselection as for teachers, matched on Staff_Identifier instead.
                    if (linkMap != null && linkMap.get("Staff_Identifier").equalsIgnoreCase(map.get("Staff_Identifier")))
                    {
                        spEmployee.setText(map.get("lname") + ", " + getText(map.get("mname")) + " " + map.get("fname"));
                        if (linkMap.get("Branch_Identifier") != null)
                        {
                            for (HashMap<String, String> branch : listofBranch)
                            {
                                if (branch.get("Branch_Identifier").equalsIgnoreCase(linkMap.get("Branch_Identifier")))
                                {
                                    spBranch.setText(branch.get("Branch_Name"));
                                }
                            }
                        }
                    }
                    listOfEmployees.add(map);
                }
            }
            // Sorting, branch filtering and publishing to the adapters all happen here, after
            // both arrays have been read.
            if (listOfEmployees.size() > 0)
            {
                // Sorts by last name only, so entries sharing a last name keep no defined order
                // between them.
                Collections.sort(listOfEmployees, new Comparator<HashMap<String, String>>()
                {
                    @Override
                    public int compare(final HashMap<String, String> object1, final HashMap<String, String> object2)
                    {
                        return object1.get("lname").compareTo(object2.get("lname"));
                    }
                });
                listOfEmployees = SchoolBranch.filterBranch(listOfEmployees);
                // A copy, so later rebuilds of listOfEmployees by the branch listener do not
                // change this snapshot.
                masterListofEmployee = new ArrayList<>(listOfEmployees);
                listGEmployees.clear();
                listEmployees.clear();
                // Display strings are "Last, Middle First"; sendData and the guarantor listener
                // find entries by exact match against these strings.
                for (HashMap<String, String> map : listOfEmployees)
                {
                    String name = map.get("lname") + ", " + getText(map.get("mname")) + " " + map.get("fname");
                    listGEmployees.add(name);
                    listEmployees.add(name);
                }
                spEmployee.setAdapter(spinnerAdap2(listEmployees));
                spGEmployee.setAdapter(spinnerAdap2(listGEmployees));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private TextWatcher calLoan = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {

        }

        @Override
        public void afterTextChanged(Editable editable)
        {
            // Runs on every change to any of the three watched fields, including changes made in
            // code.
            calculateLoanDetails();
        }
    };

    private void calculateLoanDetails()
    {
        double amount = Double.valueOf(convertNullToZerp(edtLoanAmount.getText().toString().trim()));
        double rate = Double.valueOf(convertNullToZerp(edtRate.getText().toString().trim()));
        double duration = Double.valueOf(convertNullToZerp(edtDuration.getText().toString().trim()));
        if (duration > 0.0)
        {
            // Dividing by 12 and later multiplying by 12 means the cycle amount is total divided
            // by the number of months entered.
            duration = duration / 12.0;
        }
        double interest = (rate / 100.0) * amount * duration;
        double total = amount + interest;
        // The guard keeps a zero duration from dividing by zero; sendData then rejects the zero
        // cycle amount.
        double cycleAmount = duration > 0.0 ? total / (12 * duration) : 0.0;
        edtInterestAmount.setText(format.format(interest));
        edtTotalPayable.setText(format.format(total));
        edtCycleAmount.setText(format.format(cycleAmount));
    }

    private void getEmployeeProfile(String api, final String isstaff, final String personId)
    {
        HashMap<String, String> map = new HashMap<>();
        map.put("url", api);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener()
        {
            @Override
            public void onSuccess(final String response)
            {
                try
                {
                    JSONObject jResponse = new JSONObject(response);
                    JSONObject jsonObject = jResponse.getJSONObject("Person_Details");
                    currentInfo.put("Frist_Name", jsonObject.getString("Frist_Name"));
                    currentInfo.put("Middle_Name", jsonObject.getString("Middle_Name"));
                    currentInfo.put("Last_Name", jsonObject.getString("Last_Name"));
                    currentInfo.put("Mobile_Phone_Number_1", jsonObject.getString("Mobile_Phone_Number_1"));
                    currentInfo.put("Mobile_Phone_Number_2", jsonObject.getString("Mobile_Phone_Number_2"));
                    currentInfo.put("Mobile_Phone_Number_3", jsonObject.getString("Mobile_Phone_Number_3"));
                    currentInfo.put("Email_Address_1", jsonObject.getString("Email_Address_1"));
                    currentInfo.put("Email_Address_2", jsonObject.getString("Email_Address_2"));
                    currentInfo.put("Email_Address_3", jsonObject.getString("Email_Address_3"));
                    // A non-empty Person_Identifier is what marks this guarantor as an existing
                    // person for setPersonData and sendData.
                    currentInfo.put("Person_Identifier", personId);
                    currentInfo.put("Gender", jsonObject.getString("Gender"));
                    // Stored in app display format; for typed-in guarantors sendData converts back
                    // with Utils.sendDateToApi.
                    currentInfo.put("Date_Of_Birth", Utils.getFormatDateAPP(jsonObject.getString("Date_Of_Birth")));
                    setPersonData();
                } catch (Exception e)
                {
                    e.printStackTrace();
                    // On any parse error the raw response text is shown to the user.
                    displayMessage(response);
                }
            }

            @Override
            public void onFailed(String result)
            {
                displayMessage(result);
            }
        });
    }

    private void setPersonData()
    {
        edtFname.setText(currentInfo.get("Frist_Name"));
        edtMname.setText(getText(currentInfo.get("Middle_Name")));
        edtLname.setText(currentInfo.get("Last_Name"));
        edtPhone1.setText(separateCountryCode(currentInfo.get("Mobile_Phone_Number_1"), spPhone1));
        edtPhone2.setText(separateCountryCode(currentInfo.get("Mobile_Phone_Number_2"), spPhone2));
        edtPhone3.setText(separateCountryCode(currentInfo.get("Mobile_Phone_Number_3"), spPhone3));
        edtEmail1.setText(currentInfo.get("Email_Address_1"));
        edtEmail2.setText(getText(currentInfo.get("Email_Address_2")));
        edtEmail3.setText(getText(currentInfo.get("Email_Address_3")));
        edtDob.setText(currentInfo.get("Date_Of_Birth"));
        spGender.setText(currentInfo.get("Gender"));
        if (getText(currentInfo.get("Person_Identifier")).trim().length() > 0)
        {
            setFieldsEnable(false);
        } else
        {
            spPhone1.setText(currentInfo.get("Country_Code_1"));
            spPhone2.setText(getText(currentInfo.get("Country_Code_2")));
            spPhone3.setText(getText(currentInfo.get("Country_Code_3")));
            setFieldsEnable(true);
        }

    }

    private void setFieldsEnable(boolean enabled)
    {
        edtFname.setEnabled(enabled);
        edtMname.setEnabled(enabled);
        edtLname.setEnabled(enabled);
        edtPhone1.setEnabled(enabled);
        edtPhone2.setEnabled(enabled);
        edtPhone3.setEnabled(enabled);
        edtEmail1.setEnabled(enabled);
        edtEmail2.setEnabled(enabled);
        edtEmail3.setEnabled(enabled);
        edtDob.setEnabled(enabled);
        spGender.setEnabled(enabled);
        spPhone1.setEnabled(enabled);
        spPhone2.setEnabled(enabled);
        spPhone3.setEnabled(enabled);
    }

    private void sendData()
    {
        String loanAmount = edtLoanAmount.getText().toString().trim();
        String duration = edtDuration.getText().toString().trim();
        String totalPayable = edtTotalPayable.getText().toString().trim();
        String cycleAmt = edtCycleAmount.getText().toString().trim();
        if (!listEmployees.contains(spEmployee.getText().toString()))
        {
            Utils.showToast(getActivity(), strEmployee[0] + " " + getString(R.string.or) + " " + strVendor[0]);
            spEmployee.requestFocus();
        } else if (!listDeduction.contains(spPayrollAttribute.getText().toString()))
        {
            spPayrollAttribute.requestFocus();
            Utils.showToast(getActivity(), strAttributeType[0]);
        } else if (loanAmount.length() == 0)
        {
            edtLoanAmount.requestFocus();
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.loan_amount));
        } else if (duration.length() == 0)
        {
            edtDuration.requestFocus();
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.duration));
        } else if (totalPayable.length() == 0 || Double.valueOf(convertNullToZerp(totalPayable)) == 0.0)
        {
            edtTotalPayable.requestFocus();
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.total_interest_principle));
        } else if (cycleAmt.length() == 0 || Double.valueOf(convertNullToZerp(cycleAmt)) == 0.0)
        {
            edtCycleAmount.requestFocus();
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.cycle_amount));
        } else
        {
            // With no guarantors the user is sent to the guarantor pane instead of submitting.
            if (listOfPersons.size() == 0)
            {
                scrollLoan.setVisibility(View.GONE);
                scrollGuarantor.setVisibility(View.VISIBLE);
                imgNext.setVisibility(View.GONE);
                Utils.showAlert(getActivity(), "Note", "Setup At Least One Guarantor. \nTap/Click on Save to setup the guarantor");
            } else
            {
                try
                {
                    // Both lookups succeed because the checks above already confirmed the texts
                    // are in these lists.
                    int employeeId = listEmployees.indexOf(spEmployee.getText().toString());
                    int payrollId = listDeduction.indexOf(spPayrollAttribute.getText().toString());
                    HashMap<String, String> teacher = listOfEmployees.get(employeeId);
                    HashMap<String, String> payroll = listOfDeduction.get(payrollId);
                    JSONObject jBody = new JSONObject();
                    jBody.put("Date_Of_Loan", Utils.getCurrentDate());
                    // Exactly one identifier is sent; putting null removes that key in org.json,
                    // so the other identifier is absent from the body rather than sent as null.
                    if (teacher.get("isstaff").equalsIgnoreCase("true"))
                    {
                        jBody.put("Staff_Identifier", teacher.get("Staff_Identifier"));
                        jBody.put("Teacher_Identifier", null);
                    } else
                    {
                        jBody.put("Teacher_Identifier", teacher.get("Teacher_Identifier"));
                        jBody.put("Staff_Identifier", null);

                    }
                    jBody.put("Payroll_Attribute_Identifier", payroll.get("Payroll_Attribute_Identifier"));
                    // Principal, cycle amount and total are parsed to doubles here, while
                    // Interest_Rate and Duration are sent as the raw trimmed text.
                    jBody.put("Principal", Double.valueOf(loanAmount));
                    // Always monthly, matching calculateLoanDetails, which divides the total by
                    // the number of months.
                    jBody.put("Deduction_Cycle", "Monthly");
                    jBody.put("Interest_Rate", edtRate.getText().toString().trim());
                    jBody.put("Deduction_Amount_Per_Cycle", Double.valueOf(cycleAmt));
                    jBody.put("Total_Amount_Payable", Double.valueOf(totalPayable));
                    // A new loan starts with its balance equal to the full amount payable.
                    jBody.put("Balance", Double.valueOf(totalPayable));
                    jBody.put("Expense_Payment_Released", 0);
                    jBody.put("Duration", duration);
                    jBody.put("Loan_Status", "Unpaid");
                    jBody.put("Created_By", pref.getName());
                    jBody.put("Updated_By", pref.getName());
                    JSONArray personId = new JSONArray();
                    JSONArray personDetails = new JSONArray();
                    // Guarantors loaded from an employee profile are sent only by
                    // Person_Identifier, parsed as an integer; typed-in guarantors are sent as
                    // full person details.
                    for (HashMap<String, String> map : listOfPersons)
                    {
                        if (map.containsKey("Person_Identifier"))
                        {
                            personId.put(Integer.valueOf(map.get("Person_Identifier")));
                        } else
                        {
                            JSONObject data = new JSONObject();
                            data.put("Frist_Name", map.get("Frist_Name"));
                            data.put("Middle_Name", map.get("Middle_Name"));
                            data.put("Last_Name", map.get("Last_Name"));
                            // Each phone number is sent as the stored country code followed by the
                            // stored number.
                            data.put("Mobile_Phone_Number_1", getText(map.get("Country_Code_1") + map.get("Mobile_Phone_Number_1")));
                            data.put("Mobile_Phone_Number_2", getText(map.get("Country_Code_2")) + getText(map.get("Mobile_Phone_Number_2")));
                            data.put("Mobile_Phone_Number_3", getText(map.get("Country_Code_3")) + getText(map.get("Mobile_Phone_Number_3")));
                            data.put("Email_Address_1", map.get("Email_Address_1"));
                            data.put("Email_Address_2", map.get("Email_Address_2"));
                            data.put("Email_Address_3", map.get("Email_Address_3"));
                            data.put("Date_Of_Birth", Utils.sendDateToApi(map.get("Date_Of_Birth")));
                            data.put("Gender", map.get("Gender"));
                            personDetails.put(data);
                        }
                    }
                    jBody.put("Person_Identifier", personId);
                    jBody.put("Person_Detail", personDetails);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("url", Constant.URL + "employee_loan");
                    map.put("body", jBody.toString());
                    new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading),
                            new ParseController.AsyncTaskCompleteListener()
                            {
                                @Override
                                public void onSuccess(String response)
                                {
                                    // Looks the employee up again from the current dropdown text
                                    // so RecordLoan receives the same map that was submitted.
                                    final HashMap<String, String> link = listOfEmployees.get(listEmployees.indexOf(spEmployee.getText().toString()));
                                    final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                                    try
                                    {
                                        JSONObject jObj = new JSONObject(response);
                                        b.setTitle(getString(R.string.record_loan));
                                        // Shows the server's "message" field and asks whether to
                                        // record the loan now; if the response has no "message",
                                        // the exception is printed and no dialog appears.
                                        b.setMessage(jObj.getString("message") + "\nRecord loan?");
                                        b.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface flter, int id)
                                            {
                                                flter.dismiss();
                                            }
                                        });
                                        b.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface flter, int id)
                                            {
                                                flter.dismiss();
                                                Fragment f = new RecordLoan();
                                                Bundle b = new Bundle();
                                                b.putSerializable("map", link);
                                                f.setArguments(b);
                                                // Opens RecordLoan with the employee map as its
                                                // "map" argument through the fragment commit
                                                // callback.
                                                mCommitCallback.onFragmentCommit(f, true);
                                            }
                                        });
                                        b.create().show();
                                    } catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailed(String result)
                                {
                                    displayErrorAlert(result);
                                }
                            });
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    // navigation
    private View.OnClickListener navigation = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.imgnext1:
                    // Moves forward only while a later saved entry exists; on a draft it snaps
                    // back to the last saved entry. With 3 saved: index 1 goes to 2, index 2
                    // stays, index 3 (draft) goes to 2.
                    if (listOfPersons.size() > 0)
                    {
                        if (listOfPersons.size() > personIndex + 1)
                        {
                            clearScreen();
                            personIndex++;
                            currentInfo = listOfPersons.get(personIndex);
                            setPersonData();
                        } else if (personIndex >= listOfPersons.size())
                        {
                            clearScreen();
                            personIndex = listOfPersons.size() - 1;
                            currentInfo = listOfPersons.get(personIndex);
                            setPersonData();
                        }
                    }
                    Log.w("Next", String.valueOf(personIndex));
                    break;
                case R.id.imgclearbtn:
                    // Deletes the shown guarantor. At index 0 the first entry is removed and the
                    // last remaining one is shown; on a draft the draft is dropped and the
                    // previous saved entry is shown; otherwise the entry is removed and the one
                    // before it is shown. With 3 saved and index 2: entry 2 is removed and index 1
                    // is shown.
                    if (personIndex == 0 && listOfPersons.size() > 0)
                    {
                        clearScreen();
                        listOfPersons.remove(personIndex);
                        if (listOfPersons.size() > 0)
                        {
                            personIndex = listOfPersons.size() - 1;
                            currentInfo = listOfPersons.get(personIndex);
                            setPersonData();
                        }
                    } else if (personIndex >= listOfPersons.size() && listOfPersons.size() > 0)
                    {
                        clearScreen();
                        personIndex--;
                        currentInfo = listOfPersons.get(personIndex);
                        setPersonData();
                    } else if (personIndex < listOfPersons.size())
                    {
                        clearScreen();
                        listOfPersons.remove(personIndex);
                        personIndex--;
                        currentInfo = listOfPersons.get(personIndex);
                        setPersonData();
                    } else if (listOfPersons.size() == 0)
                    {
                        personIndex = 0;
                    }
                    Log.w("clear", String.valueOf(personIndex));
                    break;
                // Starts a blank draft past the last entry; nothing is added to listOfPersons
                // until Save runs getScreenData.
                case R.id.imgadd:
                    clearScreen();
                    personIndex = listOfPersons.size();
                    currentInfo = new HashMap<>();
                    Log.w("Add", String.valueOf(personIndex));
                    break;
                case R.id.imgback1:
                    // At the first entry it just reloads that entry; otherwise it steps back one,
                    // so from a draft at index size it shows the last saved entry.
                    if (personIndex == 0 && listOfPersons.size() > 0)
                    {
                        clearScreen();
                        currentInfo = listOfPersons.get(personIndex);
                        setPersonData();
                    } else if (listOfPersons.size() > 0)
                    {
                        clearScreen();
                        personIndex--;
                        currentInfo = listOfPersons.get(personIndex);
                        setPersonData();
                    } else if (listOfPersons.size() == 0)
                    {
                        personIndex = 0;
                    }
                    Log.w("Back", String.valueOf(personIndex));
                    break;
                case R.id.imgnext:
                    // Shows the guarantor pane and hides the forward arrow, which only belongs to
                    // the loan pane.
                    scrollLoan.setVisibility(View.GONE);
                    scrollGuarantor.setVisibility(View.VISIBLE);
                    imgNext.setVisibility(View.GONE);
                    break;
                case R.id.imgback:
                    scrollLoan.setVisibility(View.VISIBLE);
                    scrollGuarantor.setVisibility(View.GONE);
                    imgNext.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    private void getScreenData()
    {
        if (!listGEmployees.contains(spGEmployee.getText().toString()))
        {
            currentInfo.put("Frist_Name", edtFname.getText().toString().trim());
            currentInfo.put("Middle_Name", edtMname.getText().toString().trim());
            currentInfo.put("Last_Name", edtLname.getText().toString().trim());
            // Enabled dropdowns mean a typed-in guarantor, so the code is kept separately for
            // sendData to join with the number; disabled means an existing person, whose number
            // alone is stored.
            if (spPhone1.isEnabled())
            {
                currentInfo.put("Mobile_Phone_Number_1", edtPhone1.getText().toString());
                currentInfo.put("Country_Code_1", spPhone1.getText().toString());
            } else currentInfo.put("Mobile_Phone_Number_1", edtPhone1.getText().toString().trim());
            // The second and third phones, and the second and third emails, are stored only when
            // something was typed.
            if (spPhone2.isEnabled())
            {
                if (edtPhone2.getText().toString().trim().length() > 0)
                {
                    currentInfo.put("Mobile_Phone_Number_2", edtPhone2.getText().toString());
                    currentInfo.put("Country_Code_2", spPhone2.getText().toString());
                }
            } else currentInfo.put("Mobile_Phone_Number_2", edtPhone2.getText().toString().trim());
            if (spPhone3.isEnabled())
            {
                if (edtPhone3.getText().toString().trim().length() > 0)
                {
                    currentInfo.put("Mobile_Phone_Number_3", edtPhone3.getText().toString());
                    currentInfo.put("Country_Code_3", spPhone3.getText().toString());
                }
            } else currentInfo.put("Mobile_Phone_Number_3", edtPhone3.getText().toString().trim());
            if (edtEmail2.getText().toString().trim().length() > 0)
                currentInfo.put("Email_Address_2", edtEmail2.getText().toString().trim());
            if (edtEmail3.getText().toString().trim().length() > 0)
                currentInfo.put("Email_Address_3", edtEmail3.getText().toString().trim());
            currentInfo.put("Email_Address_1", edtEmail1.getText().toString().trim());
            currentInfo.put("Date_Of_Birth", edtDob.getText().toString().trim());
            currentInfo.put("Gender", spGender.getText().toString().trim());
        }
        // Appends when on a draft, otherwise replaces the entry being shown. With 2 saved: index 2
        // appends and stays at 2; index 1 replaces entry 1.
        if (listOfPersons.size() <= personIndex)
        {
            listOfPersons.add(currentInfo);
            if (listOfPersons.size() > 0) personIndex = listOfPersons.size() - 1;
        } else listOfPersons.set(personIndex, currentInfo);
        Snackbar.make(getView(), "Guarantor's Information Saved", Snackbar.LENGTH_SHORT).show();
    }

    private void clearScreen()
    {
        edtFname.setText("");
        edtMname.setText("");
        edtLname.setText("");
        edtPhone1.setText("");
        edtPhone2.setText("");
        edtPhone3.setText("");
        edtEmail1.setText("");
        edtEmail2.setText("");
        edtEmail3.setText("");
        edtDob.setText("");
        spGender.setText("");
        spGEmployee.setText("");
        spPhone1.setText("");
        spPhone2.setText("");
        spPhone3.setText("");
        setFieldsEnable(true);
    }

    private void verifyData()
    {
        if (edtFname.getText().toString().trim().length() == 0)
        {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.setup_first_name));
            edtFname.requestFocus();
        } else if (edtLname.getText().toString().trim().length() == 0)
        {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.setup_last_name));
            edtLname.requestFocus();
        } else if (!listofCountryCode.contains(spPhone1.getText().toString()) && spPhone1.isEnabled())
        {
            Utils.showToast(getActivity(), getString(R.string.selectcountryerror));
            spPhone1.requestFocus();
        } else if (edtPhone1.getText().toString().trim().length() == 0)
        {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.mobilephone1));
            edtPhone1.requestFocus();
        } else if (edtEmail1.getText().toString().trim().length() == 0)
        {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.emailaddress1));
            edtEmail1.requestFocus();
        } else if (!Utils.isValidEmail(edtEmail1.getText().toString().trim()))
        {
            Utils.showToast(getActivity(), getString(R.string.invalid_email));
            edtEmail1.requestFocus();
        } else if (!spGender.getText().toString().trim().equalsIgnoreCase(strGender[1])
                && !spGender.getText().toString().trim().equalsIgnoreCase(strGender[2]))
        {
            Utils.showToast(getActivity(), strGender[0]);
        } else if (edtDob.getText().toString().trim().length() == 0)
        {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.dob));
            edtDob.requestFocus();
        } else if (edtPhone2.getText().toString().trim().length() > 0 && spPhone2.isEnabled()
                && !listofCountryCode.contains(spPhone2.getText().toString()))
        {
            Utils.showToast(getActivity(), getString(R.string.selectcountryerror));
            spPhone2.requestFocus();
        } else if (edtPhone3.getText().toString().trim().length() > 0 && spPhone3.isEnabled()
                && !listofCountryCode.contains(spPhone3.getText().toString()))
        {
            Utils.showToast(getActivity(), getString(R.string.selectcountryerror));
            spPhone3.requestFocus();
        } else getScreenData();
    }

    private void getAdditionDeduction()
    {
        // Cleared before the request so a repeated call does not add duplicates.
        listOfDeduction.clear();
        listDeduction.clear();
        HashMap<String, String> map = new HashMap<>();
        String api = "payroll/payroll_deduction_addition_list_scale?school_id=" + pref.getSchoolId();
        map.put("url", Constant.URL + api);
        map.put("apiName", "getPayrollListScale");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener()
                {
                    @Override
                    public void onSuccess(String response)
                    {
                        try
                        {
                            JSONArray jResponse = new JSONArray(response);
                            if (jResponse.length() > 0)
                            {
                                for (int i = 0; i < jResponse.length(); i++)
                                {
                                    HashMap<String, String> map = new HashMap<>();
                                    JSONObject jsonObject = jResponse.getJSONObject(i);
                                    map.put("Payroll_Attribute_Identifier", jsonObject.getString("Payroll_Attribute_Identifier"));
                                    map.put("Payroll_Attribute", jsonObject.getString("Payroll_Attribute"));
                                    map.put("Payroll_Attribute_Value", jsonObject.getString("Payroll_Attribute_Value"));
                                    map.put("Payroll_Addition_Deduction", jsonObject.getString("Payroll_Addition_Deduction"));
                                    map.put("Percentage_Rate", jsonObject.getString("Percentage_Rate"));
                                    map.put("Payroll_Attribute_Priority", jsonObject.getString("Payroll_Attribute_Priority"));
                                    map.put("Payroll_Attribute_Sub_Priority", jsonObject.getString("Payroll_Attribute_Sub_Priority"));
                                    map.put("Deduction_Addition_Is_Taxable", jsonObject.getString("Deduction_Addition_Is_Taxable"));

                                    if (map.get("Payroll_Addition_Deduction").equalsIgnoreCase(strAttributeType[2]))
                                    {
                                        listOfDeduction.add(map);
                                        listDeduction.add(map.get("Payroll_Attribute"));
                                    }
                                }
                            } else
                            {
                                // Only an empty array leads here; a non-empty array with no
                                // matching entries leaves the attribute dropdown without an
                                // adapter, and sendData then rejects any attribute text.
                                Utils.showAlert(getActivity(), "Note", "Please setup payroll deduction list to enable you use this feature.Contact the SIMS Admin for help");
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                            if (listOfDeduction.size() > 0)
                                spPayrollAttribute.setAdapter(spinnerAdap2(listDeduction));
                        } catch (Exception e)
                        {
                            e.printStackTrace();

                        }
                    }

                    @Override
                    public void onFailed(String result)
                    {
                        Utils.showAlert(getActivity(), "Note", "Please setup payroll deduction list to enable you use this feature.Contact the SIMS Admin for help");
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                });
    }

    private String separateCountryCode(String s, AutoCompleteTextView sp)
    {
        if (s != null)
        {
            for (int i = 0; i < listofCountryCode.size(); i++)
            {
                if (s.toLowerCase().contains(listofCountryCode.get(i).toLowerCase()))
                {
                    sp.setText(listofCountryName.get(i));
                    s = s.replace(listofCountryCode.get(i), "");
                }
            }
        }
        return s;
    }
}
