/*
 * Builds a payroll screen where the user picks employees and ticks, for each one, which addition
 * and deduction attributes apply, then posts those pairs to the server. On creation, employees are
 * read from the cached JSON in preferences, sorted by last name, and kept only where they match an
 * entry of a reference list. A request for existing assignments then marks matching attributes as
 * "checked" on those employee maps, and only after that request ends is the attribute list
 * fetched. The employee button hands the current list to a SelectMultipleEmployees dialog through
 * its static field, and onActivityResult reads the ticked employees back and draws one row of
 * checkboxes per employee. Checkbox clicks write "checked" or "unchecked" onto the employee maps,
 * and save turns every "checked" key into one record.
 */
package com.telvavan.infoviewsims.fragment.payroll;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.SelectMultipleEmployees;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.Employee;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetupEmployeeAdditionDeduction extends BaseFragment {

    /**
     * Container that holds one row per selected employee; initUI sets its minimum width to the
     * display width.
     */
    private LinearLayout llayout;
    private AutoCompleteTextView spBranch;
    /**
     * Branch maps whose index i describes the same branch as name i in listBranch; the branch
     * picker relies on this to turn a chosen name into its Branch_Identifier.
     */
    private ArrayList<HashMap<String, String>> listofBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);

    /**
     * Employees parsed from the cache after sorting and filtering; a branch pick filters from this
     * list, and clearing the branch text restores a copy of it.
     */
    private ArrayList<HashMap<String, String>> masterListofEmployee = new ArrayList<>();
    /**
     * Branch-tagged employee entries; a branch pick copies out the entries whose Branch_Identifier
     * equals the chosen branch's identifier.
     */
    private ArrayList<HashMap<String, String>> listOfBranchEmployees = new ArrayList<>();
    /**
     * Reference list that filterEmployeesWithPayroll matches against: first a copy of
     * Employee.listofEmployee, later only the picked branch's entries.
     */
    private ArrayList<HashMap<String, String>> listOfEmployeesInBranch = new ArrayList<>();

    //Array List for Binding Data from JSON to this List
    private ArrayList<HashMap<String, String>> listOfEmployees = new ArrayList<>();
    /**
     * Attribute maps in the same order as the names in listAddDeduct, so index j in one matches
     * index j in the other; setData and the checkbox handler depend on this.
     */
    private ArrayList<HashMap<String, String>> listOfAddDeduct = new ArrayList<>();
    /**
     * Employees ticked in the dialog; entry i is drawn as layout row i and is tagged with i.
     */
    private ArrayList<HashMap<String, String>> listOfSelectedEmployees = new ArrayList<>();
    /**
     * Rebuilt on every save, with one entry per employee and checked attribute pair.
     */
    private ArrayList<HashMap<String, String>> checkedEmployees = new ArrayList<>();

    private List<String> listAddDeduct = new ArrayList<>();

    private UserPreference pref;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.setup_employee_addition_deduction, container, false);
        pref = new UserPreference(getActivity());
        // Set Actionbar Title
        setTitle(getString(R.string.setupemployeedeductionaddition));
        initUI(view);
        // Employees must be loaded before getSelectedAddDeduct runs, because its response marks
        // only the maps already in listOfEmployees.
        getEmployee();
        getSelectedAddDeduct();
        return view;
    }

    private void initUI(View view) {
        llayout = (LinearLayout) view.findViewById(R.id.llayout);
        // The display size gives the screen width in pixels, used so the row container is never
        // narrower than the screen.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        llayout.setMinimumWidth(width);
        //Branch (Drop Down)
        spBranch = (AutoCompleteTextView) view.findViewById(R.id.spbranch);
        ImageView imgBranch = (ImageView) view.findViewById(R.id.imgbranch);
        setDropdown(spBranch, imgBranch);
        TextView tvDeductadd = (TextView) view.findViewById(R.id.tvdeductadd);
        tvDeductadd.setText(getString(R.string.deductions) + " & " + getString(R.string.benefits));
        View btnEmployee = view.findViewById(R.id.btnemployee);
        btnEmployee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Any fragment already under the tag "dialog" is removed in the same transaction
                // before the new dialog is shown.
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                if (fragment != null) {
                    fragmentTransaction.remove(fragment);
                }
                fragmentTransaction.addToBackStack(null);
                DialogFragment dialogFragment = SelectMultipleEmployees.newInstance();
                // The dialog receives this same list object through its static field, not a copy;
                // onActivityResult later reads the ticked entries back from that field.
                SelectMultipleEmployees.listOfEmployee = listOfEmployees;
                // Request code 110 is the value onActivityResult checks to recognise this dialog's
                // result.
                dialogFragment.setTargetFragment(SetupEmployeeAdditionDeduction.this, 110);
                dialogFragment.show(fragmentTransaction, null);
            }
        });
        //Save Button
        View btnsave = view.findViewById(R.id.btnsave);
        btnsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareData();
            }
        });
        // The branch row is shown only when at least one branch exists.
        if (listofBranch.size() > 0) {
            view.findViewById(R.id.relbranch).setVisibility(View.VISIBLE);
        }
        // With exactly one branch its name is prefilled; this only sets the text and does not run
        // the item-click filter below.
        if (listBranch.size() == 1) {
            spBranch.setText(listBranch.get(0));
        }
        spBranch.setAdapter(spinnerAdap2(listBranch));
        spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // The typed text is looked up, not pos: with listBranch ["North", "South"],
                // picking "South" gives index 1, and listofBranch.get(1) supplies its
                // Branch_Identifier.
                String strEmployee = spBranch.getText().toString();
                if (listBranch.contains(strEmployee)) {
                    listOfEmployees.clear();
                    String branchId = listofBranch.get(listBranch.indexOf(strEmployee)).get("Branch_Identifier");
                    // The reference list is rebuilt from the branch-tagged entries with a
                    // case-insensitive identifier match.
                    listOfEmployeesInBranch.clear();
                    for (HashMap<String, String> branch : listOfBranchEmployees) {
                        if (branchId.equalsIgnoreCase(branch.get("Branch_Identifier"))) {
                            listOfEmployeesInBranch.add(branch);
                        }
                    }
                    // Filtering always starts from the master list, so switching branches never
                    // narrows an already narrowed list.
                    listOfEmployees = new ArrayList<>(filterEmployeesWithPayroll(masterListofEmployee));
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
                // Text that is empty or only whitespace restores the full master list; the
                // reference list keeps the last branch's entries.
                if (s.toString().trim().length() == 0) {
                    listOfEmployees = new ArrayList<>(masterListofEmployee);
                }
            }
        });
    }

    //Get Employee Info
    private void getEmployee() {
        // Entries used by the branch picker to build each branch's reference list.
        listOfBranchEmployees = new ArrayList<>(Employee.filterBranch(SchoolBranch.listOfBranch));
        // A copy, so picking a branch leaves Employee.listofEmployee as it is.
        listOfEmployeesInBranch = new ArrayList<>(Employee.listofEmployee);

        // Both lists are emptied so that a repeated call does not duplicate employees.
        masterListofEmployee.clear();
        listOfEmployees.clear();

        try {
            // Any missing array or required field throws and lands in the catch; the master list
            // is assigned only at the end, so after a failure it stays empty while listOfEmployees
            // may hold a partial set.
            JSONObject jsonObject = new JSONObject(pref.getEmployeeCache());
            //Array For Teachers
            JSONArray jsonTeachers = jsonObject.getJSONArray("Teachers");
            if (jsonTeachers != null && jsonTeachers.length() > 0) {
                for (int i = 0; i < jsonTeachers.length(); i++) {
                    JSONObject objEmpoyee = jsonTeachers.getJSONObject(i);
                    HashMap<String, String> hmapEmployee = new HashMap<>();
                    // Teacher maps carry Teacher_Identifier and isstaff "false" but no
                    // Staff_Identifier key; Branch_Identifier is optional and becomes an empty
                    // string when absent, while the other fields must exist.
                    hmapEmployee.put("fname", objEmpoyee.getString("Frist_Name"));
                    hmapEmployee.put("lname", objEmpoyee.getString("Last_Name"));
                    hmapEmployee.put("mname", objEmpoyee.getString("Middle_Name"));
                    hmapEmployee.put("Teacher_Identifier", objEmpoyee.getString("Teacher_Identifier"));
                    hmapEmployee.put("Branch_Identifier", objEmpoyee.optString("Branch_Identifier"));
                    hmapEmployee.put("Mobile_Phone_Number_1", objEmpoyee.getString("Mobile_Phone_Number_1"));
                    hmapEmployee.put("Email_Address_1", objEmpoyee.getString("Email_Address_1"));
                    hmapEmployee.put("Status", objEmpoyee.getString("Status"));

                    //Common
                    hmapEmployee.put("isstaff", "false");
                    listOfEmployees.add(hmapEmployee);
                }
            }
            //Array for Non-Teachers
            JSONArray jsonStaffs = jsonObject.getJSONArray("Staff");
            if (jsonStaffs != null && jsonStaffs.length() > 0) {
                for (int i = 0; i < jsonStaffs.length(); i++) {
                    JSONObject objEmpoyee = jsonStaffs.getJSONObject(i);
                    HashMap<String, String> hmapEmployee = new HashMap<>();
                    //Common
                    hmapEmployee.put("isstaff", "true");
                    hmapEmployee.put("fname", objEmpoyee.getString("Frist_Name"));
                    hmapEmployee.put("lname", objEmpoyee.getString("Last_Name"));
                    hmapEmployee.put("mname", objEmpoyee.getString("Middle_Name"));
                    hmapEmployee.put("Staff_Identifier", objEmpoyee.getString("Staff_Identifier"));
                    hmapEmployee.put("Branch_Identifier", objEmpoyee.optString("Branch_Identifier"));
                    hmapEmployee.put("Status", objEmpoyee.getString("Status"));
                    hmapEmployee.put("Mobile_Phone_Number_1", objEmpoyee.getString("Mobile_Phone_Number_1"));
                    hmapEmployee.put("Email_Address_1", objEmpoyee.getString("Email_Address_1"));
                    listOfEmployees.add(hmapEmployee);
                }
            }
            // The comparison is case-sensitive on last names, so "Zed" sorts before "adams"
            // because uppercase letters have lower code points.
            Collections.sort(listOfEmployees, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                    return o1.get("lname").compareTo(o2.get("lname"));
                }
            });
            // The filter keeps the input order, so the sorted order carries into the master list.
            listOfEmployees = new ArrayList<>(filterEmployeesWithPayroll(listOfEmployees));
            masterListofEmployee = new ArrayList<>(listOfEmployees);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    //Get Selected Data
    private void getSelectedAddDeduct() {
        //Set Parameters
        String strRest = "school_employee_addition_deduction";
        final HashMap<String, String> hmap = new HashMap<>();
        hmap.put("url", Constant.URL + strRest);

        new ParseController(getActivity(), ParseController.HttpMethod.GET
                , hmap
                , true
                , getString(R.string.loading)
                , new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    // Each employee is compared with every returned record, and a match stores the
                    // record's attribute identifier as a key with the value "checked" on that same
                    // map; the master list shares these maps because its copy is shallow.
                    JSONArray response = new JSONArray(result);
                    if (response.length() > 0) {
                        for (int j = 0; j < listOfEmployees.size(); j++) {
                            HashMap<String, String> hmapEmployee = listOfEmployees.get(j);
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject jsonObject = response.getJSONObject(i);
                                // Staff are matched on Staff_Identifier and teachers on
                                // Teacher_Identifier; a record that lacks the needed field throws,
                                // and the catch still moves on to getAddDeduct.
                                if (hmapEmployee.get("isstaff").equalsIgnoreCase("true")) {
                                    if (hmapEmployee.get("Staff_Identifier").equalsIgnoreCase(jsonObject.getString("Staff_Identifier"))) {
                                        hmapEmployee.put(jsonObject.getString("Payroll_Attribute_Identifier"), "checked");
                                    }
                                } else {
                                    if (hmapEmployee.get("Teacher_Identifier").equalsIgnoreCase(jsonObject.getString("Teacher_Identifier"))) {
                                        hmapEmployee.put(jsonObject.getString("Payroll_Attribute_Identifier"), "checked");
                                    }
                                }
                            }
                            listOfEmployees.set(j, hmapEmployee);
                        }
                    }
                    // The attribute list is requested after this request whatever its outcome, so
                    // the two requests run one after the other.
                    getAddDeduct();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    getAddDeduct();
                }
            }

            @Override
            public void onFailed(String result) {
                getAddDeduct();
            }
        });
    }

    //Get Add/Deduct From Server
    private void getAddDeduct() {
        // Both parallel lists are cleared together so that their indices restart in step.
        listOfAddDeduct.clear();
        listAddDeduct.clear();
        //Set Parameters
        String strRest = "payroll/payroll_deduction_addition_list_scale" + "?school_id=" + pref.getSchoolId();
        final HashMap<String, String> hmap = new HashMap<>();
        hmap.put("url", Constant.URL + strRest);

        new ParseController(getActivity(), ParseController.HttpMethod.GET
                , hmap, true, getString(R.string.loading)
                , new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            HashMap<String, String> hmapAddDeduct = new HashMap<>();
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            hmapAddDeduct.put("Payroll_Attribute_Identifier", jsonObject.getString("Payroll_Attribute_Identifier"));
                            hmapAddDeduct.put("Payroll_Attribute", jsonObject.getString("Payroll_Attribute"));
                            hmapAddDeduct.put("Payroll_Attribute_Value", jsonObject.getString("Payroll_Attribute_Value"));
                            hmapAddDeduct.put("Payroll_Addition_Deduction", jsonObject.getString("Payroll_Addition_Deduction"));
                            hmapAddDeduct.put("Percentage_Rate", jsonObject.getString("Percentage_Rate"));
                            hmapAddDeduct.put("Payroll_Attribute_Priority", jsonObject.getString("Payroll_Attribute_Priority"));
                            hmapAddDeduct.put("Payroll_Attribute_Sub_Priority", jsonObject.getString("Payroll_Attribute_Sub_Priority"));
                            hmapAddDeduct.put("Deduction_Addition_Is_Taxable", jsonObject.getString("Deduction_Addition_Is_Taxable"));
                            listOfAddDeduct.add(hmapAddDeduct);
                            // The name is added in the same iteration as its map, which keeps the
                            // two lists aligned.
                            listAddDeduct.add(jsonObject.getString("Payroll_Attribute"));
                        }
                    } else {
                        // An empty array leaves both lists empty, so any rows drawn later show
                        // only employee names.
                        Utils.showToast(getActivity(), getString(R.string.fail_record));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result) {
                Utils.showToast(getActivity(), result);
            }
        });
    }

    //Set Data
    private void setData() {
        // Rows are rebuilt from scratch on each call, so earlier rows and their listeners are
        // dropped.
        llayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // With width 0 and weight 1, every child takes an equal share of the row width.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        lp.gravity = Gravity.CENTER_VERTICAL;
        LinearLayout linearLayout = null;
        HashMap<String, String> hmapEmployee = null;
        // One share for the name plus one per attribute; with 3 attributes the sum is 4 and each
        // child gets a quarter of the row.
        final int weightSum = (listAddDeduct.size() + 1);
        for (int i = 0; i < listOfSelectedEmployees.size(); i++) {
            final View view = inflater.inflate(R.layout.rowsetupemployeeadditiondeduction, llayout, false);
            view.setTag(i);

            hmapEmployee = listOfSelectedEmployees.get(i);

            linearLayout = (LinearLayout) view.findViewById(R.id.llayout);
            linearLayout.setWeightSum(weightSum);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setTag("linear" + i);
            final TextView valEmployee = new TextView(getActivity());
            // The label is the first name, the middle name passed through getText, and the last
            // name, separated by spaces.
            valEmployee.setText(hmapEmployee.get("fname") + " " + getText(hmapEmployee.get("mname")) + " " + hmapEmployee.get("lname"));
            valEmployee.setTextColor(getResources().getColor(R.color.black));
            valEmployee.setGravity(Gravity.CENTER);
            linearLayout.addView(valEmployee, lp);

            for (int j = 0; j < listAddDeduct.size(); j++) {
                final HashMap<String, String> hmapAddDeduct;
                CheckBox chkbox = new CheckBox(getActivity());
                chkbox.setTag("chk" + j);
                chkbox.setText(listAddDeduct.get(j));
                hmapAddDeduct = listOfAddDeduct.get(j);
                // A box starts ticked only when the employee map holds this attribute identifier
                // with the value "checked", ignoring case; "unchecked" or a missing key leaves it
                // clear.
                if (hmapEmployee.containsKey(hmapAddDeduct.get("Payroll_Attribute_Identifier"))) {
                    if (hmapEmployee.get(hmapAddDeduct.get("Payroll_Attribute_Identifier")).equalsIgnoreCase("checked")) {
                        chkbox.setChecked(true);
                    }
                }
                linearLayout.addView(chkbox, lp);
                final CheckBox finalChkbox = chkbox;
                chkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Row index comes from the row view tag, attribute index from the "chk<n>" tag
                        int tag1 = (int) view.getTag();
                        String tag2 = (String) finalChkbox.getTag();
                        // Dropping the three-character "chk" prefix gives the attribute index, so
                        // "chk12" becomes 12.
                        int tagIndex2 = Integer.parseInt(tag2.substring(3, tag2.length()));

                        HashMap<String, String> hmapEmployee = listOfSelectedEmployees.get(tag1);
                        HashMap<String, String> hmapAddDeduct = listOfAddDeduct.get(tagIndex2);
                        if (finalChkbox.isChecked()) {
                            hmapEmployee.put(hmapAddDeduct.get("Payroll_Attribute_Identifier"), "checked");
                        } else {
                            // Unticking stores "unchecked" instead of removing the key, and
                            // prepareData skips any value other than "checked".
                            hmapEmployee.put(hmapAddDeduct.get("Payroll_Attribute_Identifier"), "unchecked");
                        }
                        listOfSelectedEmployees.set(tag1, hmapEmployee);
                    }
                });
            }
            llayout.addView(view);
        }
    }

    //Prepare data to send it to server when click on save button
    private void prepareData() {
        // Cleared so that repeated saves do not pile up records.
        checkedEmployees.clear();
        for (int i = 0; i < listOfSelectedEmployees.size(); i++) {
            HashMap<String, String> rowData = listOfSelectedEmployees.get(i);
            // Every key of the row map is scanned, not only attribute identifiers; for example
            // {isstaff "true", Staff_Identifier "S5", A1 "checked", A2 "unchecked"} yields one
            // record for A1 and S5.
            Set keys = rowData.keySet();
            Iterator iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                String value = rowData.get(key);
                if (value.equalsIgnoreCase("checked")) {
                    HashMap<String, String> checkedEmployee = new HashMap<>();
                    checkedEmployee.put("Payroll_Attribute_Identifier", key);
                    // isstaff decides which identifier is filled; the other one is set to null.
                    if (rowData.get("isstaff").equalsIgnoreCase("true")) {
                        checkedEmployee.put("Staff_Identifier", rowData.get("Staff_Identifier"));
                        checkedEmployee.put("Teacher_Identifier", null);
                    } else {
                        checkedEmployee.put("Teacher_Identifier", rowData.get("Teacher_Identifier"));
                        checkedEmployee.put("Staff_Identifier", null);
                    }
                    checkedEmployee.put("Created_By", pref.getName());
                    checkedEmployee.put("Updated_By", pref.getName());
                    checkedEmployees.add(checkedEmployee);
                }
            }
        }
        // With no checked pair, only an alert is shown and nothing is sent.
        if (checkedEmployees.size() == 0) {
            Utils.showAlert(getActivity(), "Note", "Select Deductions/Benefits for at least ONE employee");
        } else {
            sendData();
        }
    }

    //Send Data To Server
    private void sendData() {
        HashMap<String, String> checkedEmployee = null;
        try {
            JSONArray jArray = new JSONArray();
            for (int i = 0; i < checkedEmployees.size(); i++) {
                checkedEmployee = checkedEmployees.get(i);
                JSONObject jObject = new JSONObject();
                jObject.put("Payroll_Attribute_Identifier", checkedEmployee.get("Payroll_Attribute_Identifier"));
                // Android's org.json removes a key when null is put, so a staff record has no
                // Teacher_Identifier field and a teacher record has no Staff_Identifier field.
                jObject.put("Teacher_Identifier", checkedEmployee.get("Teacher_Identifier"));
                jObject.put("Staff_Identifier", checkedEmployee.get("Staff_Identifier"));
                jObject.put("Created_By", checkedEmployee.get("Created_By"));
                jObject.put("Updated_By", checkedEmployee.get("Updated_By"));
                jArray.put(jObject);
            }

            final HashMap<String, String> hmap = new HashMap<>();
            String strRest = "school_employee_addition_deduction";
            hmap.put("url", Constant.URL + strRest);
            // The whole set of records goes in a single POST as one JSON array.
            hmap.put("body", jArray.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.POST
                    , hmap
                    , true
                    , getString(R.string.loading)
                    , new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    displaySuccessAlert(result);
                }

                @Override
                public void onFailed(String result) {
                    displayErrorAlert(result);
                }
            });
        } catch (Exception ex) {
            // An exception while building the array is printed and no request is sent.
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so any return with request code 110 rebuilds the selection.
        if (requestCode == 110) {
            listOfSelectedEmployees.clear();
            if (SelectMultipleEmployees.listOfEmployee != null) {
                if (SelectMultipleEmployees.listOfEmployee.size() > 0) {
                    for (HashMap<String, String> selectedemployee : SelectMultipleEmployees.listOfEmployee) {
                        // Only entries whose "ischecked" value equals "true", ignoring case,
                        // become rows.
                        if (selectedemployee.containsKey("ischecked")) {
                            if (selectedemployee.get("ischecked").equalsIgnoreCase("true")) {
                                listOfSelectedEmployees.add(selectedemployee);
                            }
                        }
                    }
                    if (listOfSelectedEmployees.size() > 0) {
                        setData();
                    } else {
                        // When nothing is ticked, every row is cleared from the layout.
                        llayout.removeAllViews();
                    }
                }
            }
        }
    }

    /**
     * Returns a new list of the input employees that match an entry of listOfEmployeesInBranch,
     * but it also changes the input maps by copying the matching entry's Branch_Identifier onto
     * them.
     */
    private ArrayList<HashMap<String, String>> filterEmployeesWithPayroll(ArrayList<HashMap<String, String>> listOfEmployees) {
        ArrayList<HashMap<String, String>> filtermasterListofEmployee = new ArrayList<>();
        for (HashMap<String, String> employee : listOfEmployees) {
            for (HashMap<String, String> employeeInBranch : listOfEmployeesInBranch) {
                // The teacher path is taken only when both maps have Teacher_Identifier; every
                // other pairing falls through to the staff path.
                if (employee.containsKey("Teacher_Identifier") && employeeInBranch.containsKey("Teacher_Identifier")) {
                    if (employee.get("Teacher_Identifier") != null)
                        if (employee.get("Teacher_Identifier").equalsIgnoreCase(employeeInBranch.get("Teacher_Identifier"))) {
                            // For employee Teacher_Identifier "T1" and entry {Teacher_Identifier
                            // "t1", Branch_Identifier "B2"}, the case-insensitive match sets the
                            // employee's branch to B2 and keeps the employee.
                            employee.put("Branch_Identifier", employeeInBranch.get("Branch_Identifier"));
                            // An employee is added once per matching entry, so one that matches
                            // two entries appears twice in the result.
                            filtermasterListofEmployee.add(employee);
                        }
                } else {
                    // A teacher compared with a staff-only entry reaches this path, finds a null
                    // Staff_Identifier and is skipped.
                    if (employee.get("Staff_Identifier") != null)
                        if (employee.containsKey("Staff_Identifier") && employeeInBranch.containsKey("Staff_Identifier")) {
                            if (employee.get("Staff_Identifier").equalsIgnoreCase(employeeInBranch.get("Staff_Identifier"))) {
                                employee.put("Branch_Identifier", employeeInBranch.get("Branch_Identifier"));
                                filtermasterListofEmployee.add(employee);
                            }
                        }
                }
            }
        }
        return filtermasterListofEmployee;
    }
}
