/*
 * Records one tracked activity charge (a billable item whose Track_Activity is "1") against chosen
 * students of a classroom or against employees, then posts the rows to the student_daily_activity
 * endpoint. onCreateView fills the classroom, item, term and employee pickers from cached JSON in
 * UserPreference and from the static branch and employee lists. The submit button fetches ledger
 * lines for the chosen classroom, item and term dates into listOfActivity, and the two radio
 * buttons choose which list is drawn into llayout. Each drawn row keeps its list index in its view
 * tag, and its selection and price live in its map under "isSelected" and "Unit_Price". The record
 * button checks the pickers and the date, then posts one JSON object per selected row and clears
 * the screen on success.
 */
package com.telvavan.infoviewsims.fragment.student;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.BillDetailsBillItemInvoiceFragment;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.Employee;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentDailyActivity extends BaseFragment {

    /**
     * Holds two int IDs. The methods shown here never read or write them.
     */
    private int lunchID, busID;
    private RelativeLayout relBranch, relClassroom, relActivity;
    private AutoCompleteTextView spClassroom, spBranch, spActivity, spSchoolTerm;
    private CheckBox chkAll;
    private EditText edtDate, etAmount;
    private ImageView imgClass, imgDate, imgActivity, imgSchoolTerm, imgBranch;
    /**
     * listOfBranch and listBranch are copied from SchoolBranch when the fragment is built. The
     * branch item listener looks up a row of listOfBranch by the index of its name in listBranch,
     * so the two lists must keep the same order.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    /**
     * Holds every classroom left after SchoolBranch.filterBranch. The branch listener and the
     * branch text watcher rebuild listOfClassroom from it.
     */
    private ArrayList<HashMap<String, String>> masterListOfClassroom = new ArrayList<>();
    /**
     * Holds the classrooms of the chosen branch, sorted by setClassroom. listClassroom holds their
     * names in the same order, so getStudentActivity can use a name's index in listClassroom to
     * find its identifier here.
     */
    private ArrayList<HashMap<String, String>> listOfClassroom = new ArrayList<>();
    /**
     * Holds one row per student from the ledger report. Each row gets the extra keys "isSelected"
     * and "Unit_Price", which the row toggles and sendData read.
     */
    private ArrayList<HashMap<String, String>> listOfActivity = new ArrayList<>();
    /**
     * Holds only items whose Track_Activity is "1". listInvoiceItem holds their names at the same
     * indexes.
     */
    private ArrayList<HashMap<String, String>> listofInvoice = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    /**
     * listofEmployee is the list drawn in employee mode. masterListofEmployee holds the
     * branch-filtered employees that setEmployeeBranch picks from, and both lists hold the same
     * map objects.
     */
    private ArrayList<HashMap<String, String>> listofEmployee = new ArrayList<>();
    private ArrayList<HashMap<String, String>> masterListofEmployee = new ArrayList<>();
    /**
     * Holds the names shown by the dropdowns. The submit and record checks compare typed text
     * against these lists, so a name that is not an exact entry is rejected.
     */
    private List<String> listClassroom = new ArrayList<>(), listInvoiceItem = new ArrayList<>(), listTerm = new ArrayList<>(), listEmployee = new ArrayList<>();
    private LinearLayout llayout;
    private UserPreference pref;
    private RadioButton rbEmployee;
    /**
     * Holds the header amount as read at the last render. It is copied into every row's amount
     * field.
     */
    private String strAmount = "";
    /**
     * Classroom, item and activity name the shown students were loaded for.
     */
    private String loadedClassroom = "", loadedInvoice = "", loadedActivity = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.student_daily_activity, container, false);
        setTitle(getString(R.string.school_daily_act));
        pref = new UserPreference(getActivity());
        // initUI must run first, because each loader below sets an adapter on a view it finds.
        // getSchoolInvoice must run before setDefaultFeeding, which scans listofInvoice for a meal
        // item.
        initUI(rootView);
        getClassroom();
        getSchoolInvoice();
        getSchoolTerm();
        getEmployee();
        setDefaultFeeding();
        return rootView;
    }

    private void initUI(View rootView) {
        final Button btnSubmit = (Button) rootView.findViewById(R.id.btnsubmit);
        relBranch = (RelativeLayout) rootView.findViewById(R.id.relbranch);
        relClassroom = (RelativeLayout) rootView.findViewById(R.id.relclassroom);
        relActivity = (RelativeLayout) rootView.findViewById(R.id.relactivity);
        spBranch = (AutoCompleteTextView) rootView.findViewById(R.id.spbranch);
        spClassroom = (AutoCompleteTextView) rootView.findViewById(R.id.spclassroom);
        spActivity = (AutoCompleteTextView) rootView.findViewById(R.id.spbillitemtype);
        spSchoolTerm = (AutoCompleteTextView) rootView.findViewById(R.id.spschoolterm);
        chkAll = (CheckBox) rootView.findViewById(R.id.chkselectall);
        String s = getString(R.string.select) + " " + getString(R.string.activity);
        spActivity.setHint(s);
        edtDate = (EditText) rootView.findViewById(R.id.etdate);
        llayout = (LinearLayout) rootView.findViewById(R.id.llayout);
        etAmount = (EditText) rootView.findViewById(R.id.etmaintotal);
        RadioButton rbStudent = (RadioButton) rootView.findViewById(R.id.rb2);
        rbEmployee = (RadioButton) rootView.findViewById(R.id.rb3);
        imgClass = (ImageView) rootView.findViewById(R.id.imgclassroom);
        imgDate = (ImageView) rootView.findViewById(R.id.imgdate);
        imgActivity = (ImageView) rootView.findViewById(R.id.imgbillitemtype);
        imgSchoolTerm = (ImageView) rootView.findViewById(R.id.imgschoolterm);
        imgBranch = (ImageView) rootView.findViewById(R.id.imgbranch);
        // Each autocomplete field is paired with its image view and with the name list used by the
        // checks below.
        setDropdownFilter(spClassroom, imgClass, listClassroom);
        setDropdownFilter(spActivity, imgActivity, listInvoiceItem);
        setDropdownFilter(spSchoolTerm, imgSchoolTerm, listTerm);
        setDropdownFilter(spBranch, imgBranch, listBranch);

        // Draws the active list again, so a new header amount is copied into every row. Rows that
        // are already selected also take the new amount as their Unit_Price.
        rootView.findViewById(R.id.btnapply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rbEmployee.isChecked())
                    setTeacherData();
                else
                    setData();
            }
        });

        // Shows the classroom picker and the submit button again, clears select-all and draws
        // listOfActivity as last loaded, without fetching again.
        rbStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                relClassroom.setVisibility(View.VISIBLE);
                btnSubmit.setVisibility(View.VISIBLE);

                rbEmployee.setChecked(false);
                chkAll.setChecked(false);

                setData();
            }
        });

        // Hides the classroom and submit controls, because employee rows come from the cached
        // employee list and no server query is made for them.
        rbEmployee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                btnSubmit.setVisibility(View.GONE);
                relClassroom.setVisibility(View.GONE);
                rbEmployee.setChecked(true);
                chkAll.setChecked(false);

                setTeacherData();
            }
        });

        imgDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The picker writes the chosen date into edtDate, and the record button later
                // checks that text with Utils.chkUIDateIsValid.
                DatePickerFragment date = new DatePickerFragment();
                date.setEditTextToDisplay(edtDate);
                date.show(getChildFragmentManager(), null);
            }
        });

        // Sets "isSelected" on every row of the active list to match the box, then draws the list
        // again so the toggles and Unit_Price follow. If the list is empty, the box is unchecked
        // at once so it never shows a selection of nothing.
        chkAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                HashMap<String, String> hashMap;

                if (rbEmployee.isChecked()) {
                    if (listofEmployee.size() > 0) {
                        for (int i = 0; i < listofEmployee.size(); i++) {
                            hashMap = listofEmployee.get(i);
                            if (chkAll.isChecked())
                                hashMap.put("isSelected", "true");
                            else
                                hashMap.put("isSelected", "false");
                            listofEmployee.set(i, hashMap);
                        }
                        setTeacherData();
                    } else
                        chkAll.setChecked(false);
                } else {
                    if (listOfActivity.size() > 0) {
                        for (int i = 0; i < listOfActivity.size(); i++) {
                            hashMap = listOfActivity.get(i);
                            if (chkAll.isChecked())
                                hashMap.put("isSelected", "true");
                            else
                                hashMap.put("isSelected", "false");
                            listOfActivity.set(i, hashMap);
                        }
                        setData();
                    } else
                        chkAll.setChecked(false);
                }

            }
        });

        rootView.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each picker's text must be an exact entry of its name list. getStudentActivity
                // can then rely on every indexOf it calls returning a valid index.
                if (!listClassroom.contains(spClassroom.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.selectclassroom));
                    spClassroom.requestFocus();
                } else if (!listInvoiceItem.contains(spActivity.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.select) + " " + getString(R.string.activity));
                    spActivity.requestFocus();
                } else if (!listTerm.contains(spSchoolTerm.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.select_school_term));
                    spSchoolTerm.requestFocus();
                } else
                    getStudentActivity();
            }
        });

        rootView.findViewById(R.id.btnrecord).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String strdate = edtDate.getText().toString().trim();

                // In employee mode no classroom is needed. The checks run in this order: item,
                // term, a non-empty list, then a valid date, and only the first failure is shown.
                if (rbEmployee.isChecked())
                    if (!listInvoiceItem.contains(spActivity.getText().toString())) {
                        Utils.showToast(getActivity(), getString(R.string.select) + " " + getString(R.string.activity));
                        spActivity.requestFocus();
                    } else if (!listTerm.contains(spSchoolTerm.getText().toString())) {
                        Utils.showToast(getActivity(), getString(R.string.select_school_term));
                        spSchoolTerm.requestFocus();
                    } else if (listofEmployee.size() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.fail_record));
                    } else if (!Utils.chkUIDateIsValid(strdate)) {
                        Utils.showToast(getActivity(), getString(R.string.invalid_date));
                        edtDate.requestFocus();
                    } else {
                        sendTeacherData();
                    }

                else if (!listClassroom.contains(spClassroom.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.selectclassroom));
                    spClassroom.requestFocus();
                } else if (!listInvoiceItem.contains(spActivity.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.select) + " " + getString(R.string.activity));
                    spActivity.requestFocus();
                } else if (!listTerm.contains(spSchoolTerm.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.select_school_term));
                    spSchoolTerm.requestFocus();
                } else if (listOfActivity.size() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.fail_record));
                } else if (!Utils.chkUIDateIsValid(strdate)) {
                    Utils.showToast(getActivity(), getString(R.string.invalid_date));
                    edtDate.requestFocus();
                } else
                    sendData();
            }
        });

        // The branch picker is shown only when there is at least one branch.
        if (listOfBranch.size() > 0)
            relBranch.setVisibility(View.VISIBLE);
        spBranch.setAdapter(spinnerAdap2(listBranch));

        // With exactly one branch, its name is filled in. This runs before the text watcher below
        // is attached and fires no item click, so the classroom and employee lists are not
        // filtered to it here.
        if (listBranch.size() == 1) {
            spBranch.setText(listBranch.get(0));
        }

        // Choosing a branch clears the classroom text and rebuilds listOfClassroom from the master
        // list by Branch_Identifier, ignoring case. It then filters employees and builds the
        // classroom dropdown again.
        spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String strBranchName = spBranch.getText().toString();
                String brId = listOfBranch.get(listBranch.indexOf(strBranchName)).get("Branch_Identifier");
                if (listBranch.contains(strBranchName)) {

                    spClassroom.setText("");
                    listOfClassroom.clear();
                    listClassroom.clear();
                    // Employees are refiltered to the chosen branch as well, even when it has no
                    // classroom.
                    for (HashMap<String, String> map : masterListOfClassroom) {
                        String strBR = map.get("Branch_Identifier");
                        if (brId.equalsIgnoreCase(strBR)) {
                            listOfClassroom.add(map);
                        }
                    }
                    setEmployeeBranch(brId);
                    setClassroom();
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

            // Clearing the branch text brings back every classroom from the master list and every
            // employee from Employee.listofEmployee. Text that still holds a value changes nothing
            // here.
            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().length() == 0) {
                    spClassroom.setText("");
                    listOfClassroom.clear();
                    listClassroom.clear();
                    listOfClassroom = new ArrayList<>(masterListOfClassroom);
                    listofEmployee = new ArrayList<>(Employee.listofEmployee);
                    setClassroom();
                    setEmployeeSpinner();
                }
            }
        });
    }


    /**
     * Keeps the employees of masterListofEmployee whose Branch_Identifier matches, ignoring case,
     * and rebuilds their "Frist_Name Last_Name" labels. The kept maps are the master's own
     * objects, so selection keys set earlier stay with them.
     */
    private void setEmployeeBranch(String brid) {
        listofEmployee.clear();
        listEmployee.clear();
        String strBR;
        for (HashMap<String, String> map : masterListofEmployee) {

            strBR = map.get("Branch_Identifier");

            if (brid.equalsIgnoreCase(strBR))
                listofEmployee.add(map);
        }
        for (HashMap<String, String> map : listofEmployee)
            listEmployee.add(map.get("Frist_Name") + " " + map.get("Last_Name"));

        // The list is drawn again only while employee mode is active, and switching to it draws
        // the list at that point.
        if (rbEmployee.isChecked())
            setTeacherData();
    }

    /**
     * Parses the classroom cache into maps. Branch_Identifier is read with optString, so it is ""
     * when missing. Classroom_Identifier and Classroom_Name are required, and if either is missing
     * the exception is printed before the master list or the dropdown is set.
     */
    private void getClassroom() {

        listOfClassroom.clear();
        try {
            String cache = pref.getClassroomCache();
            JSONArray arr = new JSONArray(cache);
            HashMap<String, String> hashMap;

            if (arr.length() > 0)
                for (int i = 0; i < arr.length(); i++) {

                    JSONObject jsonObject = arr.getJSONObject(i);

                    hashMap = new HashMap<>();
                    hashMap.put("Classroom_Identifier", jsonObject.getString("Classroom_Identifier"));
                    hashMap.put("Classroom_Name", jsonObject.getString("Classroom_Name"));
                    hashMap.put("Branch_Identifier", jsonObject.optString("Branch_Identifier"));

                    listOfClassroom.add(hashMap);
                }
            else
                Utils.showToast(getActivity(), getString(R.string.fail_record));

            if (listOfClassroom.size() > 0) {
                // The branch-filtered result becomes both the shown list and the master copy that
                // later branch changes start from.
                listOfClassroom = new ArrayList<>(SchoolBranch.filterBranch(listOfClassroom));
                masterListOfClassroom = new ArrayList<>(listOfClassroom);
                setClassroom();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setClassroom() {

        listClassroom.clear();
        // Sorts with case-sensitive String.compareTo. For example, "grade 1", "Grade 2" and "Grade
        // 10" sort as "Grade 10", "Grade 2", "grade 1": capitals come before lower case, and
        // digits compare one character at a time.
        Collections.sort(listOfClassroom, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> s1, HashMap<String, String> s2) {
                return s1.get("Classroom_Name").compareTo(s2.get("Classroom_Name"));
            }
        });
        // Names are added in the sorted order, so each index in listClassroom points to the same
        // classroom in listOfClassroom.
        for (HashMap<String, String> map : listOfClassroom) {
            String ClassName = map.get("Classroom_Name");
            listClassroom.add(ClassName);
        }

        spClassroom.setAdapter(spinnerAdap2(listClassroom));
    }

    /**
     * Loads billable items from the cache. Only rows whose Track_Activity equals "1", ignoring
     * case, are kept. A missing Track_Activity reads as "" and is left out.
     */
    private void getSchoolInvoice() {
        try {
            listofInvoice.clear();
            String cache = pref.getbillabeItemsCache();
            JSONArray arr = new JSONArray(cache);
            HashMap<String, String> hashMap;

            if (arr.length() > 0)
                for (int i = 0; i < arr.length(); i++) {
                    hashMap = new HashMap<>();
                    JSONObject jsonObject = arr.getJSONObject(i);
                    hashMap.put("School_Invoice_Item_Identifier", jsonObject.getString("School_Invoice_Item_Identifier"));
                    hashMap.put("School_Invoice_Item_Name", jsonObject.getString("School_Invoice_Item_Name"));
                    hashMap.put("School_Invoice_Item_Description", jsonObject.getString("School_Invoice_Item_Description"));
                    hashMap.put("GL_Account_Type_Identifier", jsonObject.getString("GL_Account_Type_Identifier"));
                    hashMap.put("Default_Amount", jsonObject.getString("Default_Amount"));
                    hashMap.put("Track_Activity", jsonObject.optString("Track_Activity"));
                    if (hashMap.get("Track_Activity").equalsIgnoreCase("1"))
                        listofInvoice.add(hashMap);
                }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This runs in finally, so the item dropdown is built even when parsing stops partway,
            // and it shows the items read before the failure.
            listInvoiceItem.clear();
            for (HashMap<String, String> map : listofInvoice)
                listInvoiceItem.add(map.get("School_Invoice_Item_Name"));
            spActivity.setAdapter(spinnerAdap2(listInvoiceItem));
        }
    }

    /**
     * Expects the submit checks to have passed, because the indexes below are used without a
     * check. The classroom, item id and item name are saved before the request, so sendData posts
     * for what was loaded even if the pickers change later.
     */
    private void getStudentActivity() {

        llayout.removeAllViews();
        listOfActivity.clear();
        int poscls = listClassroom.indexOf(spClassroom.getText().toString());
        int posinv = listInvoiceItem.indexOf(spActivity.getText().toString());
        int posTrm = listTerm.indexOf(spSchoolTerm.getText().toString());
        loadedClassroom = listOfClassroom.get(poscls).get("Classroom_Identifier");
        loadedInvoice = listofInvoice.get(posinv).get("School_Invoice_Item_Identifier");
        loadedActivity = spActivity.getText().toString();

        // The query always carries school_id. Class and item ids go through Integer.parseInt, so
        // they must be numeric, and a value such as "007" is sent as 7.
        String getUrl = Constant.URL + "transaction/general_ledger_line_item_report?" +
                "school_id=" + pref.getSchoolId();

        if (listClassroom.contains(spClassroom.getText().toString()))
            getUrl += "&class_id=" + Integer.parseInt(listOfClassroom.get(poscls).get("Classroom_Identifier"));

        if (listInvoiceItem.contains(spActivity.getText().toString()))
            getUrl += "&school_invoice_item_id=" + Integer.parseInt(listofInvoice.get(posinv).get("School_Invoice_Item_Identifier"));

        // The term's Begin_Date and End_Date are turned into app dates and then into the API form,
        // which bound the report.
        String fromdate = Utils.getDateForAPP(listOfSchoolTerm.get(posTrm).get("Begin_Date"));
        String todate = Utils.getDateForAPP(listOfSchoolTerm.get(posTrm).get("End_Date"));

        String dateFrom = Utils.sendDateToApi(fromdate);
        String dateTo = Utils.sendDateToApi(todate);
        getUrl += "&date_from=" + dateFrom + "&date_to=" + dateTo;

        listOfActivity.clear();
        Map<String, String> map = new HashMap<>();
        map.put("url", getUrl);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    // Expects a JSON array whose first element holds an "Items" array. If parsing
                    // fails or a listed key is missing, the raw result is shown through
                    // displayMessage instead.
                    JSONArray mainarr = new JSONArray(result);
                    JSONObject jsonObject = mainarr.getJSONObject(0);
                    JSONArray arr = jsonObject.getJSONArray("Items");

                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject job = arr.getJSONObject(i);

                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("GL_Item_Identifier", job.getString("GL_Item_Identifier"));
                        hashMap.put("General_Ledger_Identifier", job.getString("General_Ledger_Identifier"));
                        hashMap.put("Student_Identifier", job.getString("Student_Identifier"));
                        hashMap.put("GL_Item_Name", job.getString("GL_Item_Name"));
                        hashMap.put("GL_Item_Amount", job.getString("GL_Item_Amount"));
                        hashMap.put("Payer_Payee", job.getString("Payer_Payee"));
                        hashMap.put("GL_Item_Description", job.getString("GL_Item_Description"));
                        hashMap.put("School_Invoice_Item_Identifier", job.getString("School_Invoice_Item_Identifier"));
                        hashMap.put("Bill_Line_Item_Status", job.getString("Bill_Line_Item_Status"));
                        hashMap.put("GL_Item_Amount_Balance", job.getString("GL_Item_Amount_Balance"));
                        hashMap.put("Frist_Name", job.getString("Frist_Name"));
                        hashMap.put("Middle_Name", job.getString("Middle_Name"));
                        hashMap.put("Last_Name", job.getString("Last_Name"));
                        hashMap.put("Currency_Short_Symbol", job.getString("Currency_Short_Symbol"));
                        hashMap.put("Amount_Paid", job.getString("Amount_Paid"));
                        hashMap.put("Payment_Date", job.getString("Payment_Date"));
                        hashMap.put("Created_Date", job.getString("Created_Date"));
                        hashMap.put("Created_By", job.getString("Created_By"));
                        // Every loaded row starts unselected with an empty price, so select-all or
                        // a row toggle is needed before anything can be recorded.
                        hashMap.put("isSelected", "false");
                        hashMap.put("Unit_Price", "");

                        // A row whose Student_Identifier matches an earlier row is dropped, so
                        // each student gives only one row.
                        if (!isContain(hashMap))
                            listOfActivity.add(hashMap);
                    }
                    setData();
                } catch (Exception e) {
                    displayMessage(result);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result) {
                displayErrorAlert(result);
            }
        });
    }

    private void getSchoolTerm() {

        try {
            listOfSchoolTerm.clear();
            String cache = pref.getTermCache();
            JSONArray arr = new JSONArray(cache);
            HashMap<String, String> hashMap;

            for (int i = 0; i < arr.length(); i++) {
                JSONObject jsonObject = arr.getJSONObject(i);

                hashMap = new HashMap<>();
                hashMap.put("School_Term_Identifier", jsonObject.getString("School_Term_Identifier"));
                hashMap.put("Begin_Date", jsonObject.getString("Begin_Date"));
                hashMap.put("End_Date", jsonObject.getString("End_Date"));
                hashMap.put("Term_Name", jsonObject.getString("Term_Name"));
                hashMap.put("Note_Comment", jsonObject.getString("Note_Comment"));
                hashMap.put("Current_Term_Indicator", jsonObject.getString("Current_Term_Indicator"));
                hashMap.put("Next_Term_Begin_Date", jsonObject.getString("Next_Term_Begin_Date"));

                listOfSchoolTerm.add(hashMap);
            }

            if (arr.length() > 0)
                setSpSchoolTerm();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setSpSchoolTerm() {
        listTerm.clear();
        for (HashMap<String, String> map : listOfSchoolTerm)
            listTerm.add(map.get("Term_Name"));

        spSchoolTerm.setAdapter(spinnerAdap2(listTerm));
    }

    private void getEmployee() {

        masterListofEmployee = new ArrayList<>(Employee.filterBranch(listOfBranch));
        listofEmployee = new ArrayList<>(Employee.listofEmployee);
        setEmployeeSpinner();
    }

    private void setEmployeeSpinner() {

        listEmployee.clear();

        if (listofEmployee != null && listofEmployee.size() != 0) {
            for (HashMap<String, String> map : listofEmployee)
                listEmployee.add(map.get("Frist_Name") + " " + map.get("Last_Name"));
        }

        if (rbEmployee.isChecked())
            setTeacherData();
    }


    /**
     * Draws listOfActivity into llayout as student rows, one inflated view per row.
     */
    private void setData() {

        llayout.removeAllViews();

        strAmount = etAmount.getText().toString().trim();

        HashMap<String, String> hashMap;

        // Sorts by Frist_Name, ignoring case, before any view is made. Each view's tag is its
        // index in this sorted order, so re-sorting the list without drawing it again would make
        // the tags point to the wrong rows.
        Collections.sort(listOfActivity, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> s1, HashMap<String, String> s2) {
                return s1.get("Frist_Name").toLowerCase().compareTo(s2.get("Frist_Name").toLowerCase());
            }
        });

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfActivity.size(); i++) {

            final View view = inflater.inflate(R.layout.rowstudent_dialy_activity, llayout, false);
            view.setTag(i);

            hashMap = listOfActivity.get(i);

            view.findViewById(R.id.llstudent).setVisibility(View.VISIBLE);
            view.findViewById(R.id.llemployee).setVisibility(View.GONE);

            final TextView tvName = (TextView) view.findViewById(R.id.tvname);
            final ToggleButton tbSelect = (ToggleButton) view.findViewById(R.id.btnselect);
            final Button btnShowPic = (Button) view.findViewById(R.id.btnshowpicture);
            final ImageView imgPicture = (ImageView) view.findViewById(R.id.imgpic);
            final ImageView imgClear = (ImageView) view.findViewById(R.id.imgcancel);
            final EditText etAmount = (EditText) view.findViewById(R.id.etamount);

            // Joins first, middle and last names through the base class text helpers before
            // setting the label.
            String receiver = getText(hashMap.get("Frist_Name")) + " " + getText(hashMap.get("Middle_Name")) + " " + getText(hashMap.get("Last_Name"));
            tvName.setText(getTextDesk(receiver));

            // Copies the header amount into the row. For example, with the header at "50", a
            // selected row gets Unit_Price "50" and an unselected one gets "".
            etAmount.setText(strAmount);

            if (hashMap.get("isSelected").equalsIgnoreCase("true")) {
                tbSelect.setChecked(true);
                hashMap.put("Unit_Price", etAmount.getText().toString().trim());
            } else {
                tbSelect.setChecked(false);
                hashMap.put("Unit_Price", "");
                // One unselected row is enough to uncheck select-all, so the box stays true to the
                // list.
                chkAll.setChecked(false);
            }

            // The row view's tag holds the list position
            btnShowPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) view.getTag();
                    HashMap<String, String> hashMap = listOfActivity.get(pos);
                    String id = hashMap.get("Student_Identifier");
                    getStudentImage(btnShowPic, imgPicture, imgClear, id);
                }
            });

            // Brings back the default picture and the show-picture button for this row only.
            imgClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btnShowPic.setVisibility(View.VISIBLE);
                    imgPicture.setImageDrawable(getResources().getDrawable(R.drawable.defaultpic));
                    imgClear.setVisibility(View.GONE);
                }
            });

            // Toggling stores the row's current amount field as Unit_Price. An amount typed after
            // the toggle is not stored until the row is toggled again, and the next render
            // replaces it with the header amount.
            tbSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int pos = (int) view.getTag();
                    HashMap<String, String> hashMap = listOfActivity.get(pos);

                    if (tbSelect.isChecked()) {
                        hashMap.put("isSelected", "true");
                        hashMap.put("Unit_Price", etAmount.getText().toString().trim());
                    } else {
                        hashMap.put("isSelected", "false");
                        hashMap.put("Unit_Price", "");
                        chkAll.setChecked(false);
                    }
                    listOfActivity.set(pos, hashMap);
                }
            });

            // A row click opens the bill details only when the bill item invoice report permission
            // is set, and shows a permission toast otherwise.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) view.getTag();
                    HashMap<String, String> hashMap = listOfActivity.get(pos);

                    if (pref.getPERMISSION_BILLITEMINVOICEBILLREPORT())
                        showBillDetails(hashMap);
                    else
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            });
            llayout.addView(view);
        }
    }

    /**
     * Draws listofEmployee into llayout as employee rows, using the same row layout with its
     * student part hidden.
     */
    private void setTeacherData() {

        strAmount = etAmount.getText().toString().trim();

        llayout.removeAllViews();

        HashMap<String, String> hashMap;

        Collections.sort(listofEmployee, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> s1, HashMap<String, String> s2) {
                return s1.get("Frist_Name").toLowerCase().compareTo(s2.get("Frist_Name").toLowerCase());
            }
        });

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listofEmployee.size(); i++) {
            final View view = inflater.inflate(R.layout.rowstudent_dialy_activity, llayout, false);
            view.setTag(i);
            hashMap = listofEmployee.get(i);

            view.findViewById(R.id.llstudent).setVisibility(View.GONE);
            view.findViewById(R.id.llemployee).setVisibility(View.VISIBLE);

            final TextView tvName = (TextView) view.findViewById(R.id.tvemployeename);
            final ToggleButton tbSelect = (ToggleButton) view.findViewById(R.id.btnempselect);
            final EditText etAmount = (EditText) view.findViewById(R.id.etempamount);

            String receiver = getText(hashMap.get("Frist_Name")) + " " + getText(hashMap.get("Middle_Name")) + " " + getText(hashMap.get("Last_Name"));
            tvName.setText(getTextDesk(receiver));

            etAmount.setText(strAmount);

            // Employee maps may have no "isSelected" key, either from the start or after
            // clearScreen removes it, and such rows are treated as unselected.
            if (hashMap.containsKey("isSelected")) {
                if (hashMap.get("isSelected").equalsIgnoreCase("true")) {
                    tbSelect.setChecked(true);
                    hashMap.put("Unit_Price", etAmount.getText().toString().trim());
                } else {
                    tbSelect.setChecked(false);
                    hashMap.put("Unit_Price", "");
                    chkAll.setChecked(false);
                }
            } else {
                tbSelect.setChecked(false);
                hashMap.put("Unit_Price", "");
                chkAll.setChecked(false);
            }


            // Works like the student toggle but reads and writes listofEmployee by the row's tag.
            tbSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int pos = (int) view.getTag();
                    HashMap<String, String> hashMap = listofEmployee.get(pos);

                    if (tbSelect.isChecked()) {
                        hashMap.put("isSelected", "true");
                        hashMap.put("Unit_Price", etAmount.getText().toString().trim());
                    } else {
                        hashMap.put("isSelected", "false");
                        hashMap.put("Unit_Price", "");
                        chkAll.setChecked(false);
                    }
                    listofEmployee.set(pos, hashMap);
                }
            });
            llayout.addView(view);
        }
    }

    /**
     * Passes the row to the dialog through the static hashMap field before showing it, and sets
     * this fragment as its target with request code 105. Any fragment tagged "dialog" is removed
     * in the same transaction.
     */
    private void showBillDetails(HashMap<String, String> hashmap) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        BillDetailsBillItemInvoiceFragment newFragment = new BillDetailsBillItemInvoiceFragment();
        BillDetailsBillItemInvoiceFragment.hashMap = hashmap;
        newFragment.setTargetFragment(this, 105);
        newFragment.show(ft, "bill details");

    }


    // True when the same student is already listed
    private boolean isContain(HashMap<String, String> hashMap) {

        HashMap<String, String> map;
        boolean isTrue = false;
        for (int i = 0; i < listOfActivity.size(); i++) {
            map = listOfActivity.get(i);
            if (hashMap.get("Student_Identifier").equals(map.get("Student_Identifier")))
                return true;
        }

        return isTrue;
    }

    /**
     * Posts the selected student rows. If no row is selected, it shows a toast and sends nothing.
     */
    private void sendData() {

        HashMap<String, String> hashMap;
        ArrayList<HashMap<String, String>> list = new ArrayList<>();

        for (int i = 0; i < listOfActivity.size(); i++) {

            hashMap = listOfActivity.get(i);
            if (hashMap.get("isSelected").equalsIgnoreCase("true"))
                list.add(hashMap);
        }

        if (list.size() == 0) {
            Utils.showToast(getActivity(), getString(R.string.select_onestudent));
            llayout.requestFocus();
        } else {

            try {
                // Classroom and item are those the students were loaded for; the term is read from
                // its picker at send time. A non-numeric identifier throws here, and the catch
                // below sends nothing.
                int posTrm = listTerm.indexOf(spSchoolTerm.getText().toString());
                int invoiceID = Integer.parseInt(loadedInvoice);
                int clsid = Integer.parseInt(loadedClassroom);
                int TermID = Integer.parseInt(listOfSchoolTerm.get(posTrm).get("School_Term_Identifier"));

                JSONArray array = new JSONArray();

                for (int i = 0; i < list.size(); i++) {

                    hashMap = list.get(i);

                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("Classroom_Identifier", clsid);
                    // The student and ledger ids from the report go through Integer.valueOf, so
                    // they are sent as JSON numbers. Unit_Price is sent as the row's string, which
                    // may be "".
                    jsonObject.put("Student_Identifier", Integer.valueOf(hashMap.get("Student_Identifier")));
                    jsonObject.put("School_Term_Identifier", TermID);
                    jsonObject.put("General_Ledger_Identifier", Integer.valueOf(hashMap.get("General_Ledger_Identifier")));
                    jsonObject.put("School_Invoice_Item_Identifier", invoiceID);
                    jsonObject.put("Activity_Type", loadedActivity);
                    // Every object takes the same activity date, converted from the edtDate text
                    // into the API form.
                    jsonObject.put("Activity_Date", Utils.sendDateToApi(edtDate.getText().toString()));
                    jsonObject.put("Created_By", pref.getName());
                    jsonObject.put("Updated_By", pref.getName());
                    jsonObject.put("Unit_Price", hashMap.get("Unit_Price"));

                    array.put(jsonObject);
                }

                Map<String, String> map = new HashMap<>();
                map.put("url", Constant.URL + "student_daily_activity");
                map.put("body", array.toString());

                new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        // Only a successful post clears the screen, so after a failure the
                        // selections stay in place for another try.
                        displaySuccessAlert(result);
                        clearScreen();
                    }

                    @Override
                    public void onFailed(String result) {
                        displayErrorAlert(result);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the selected employee rows to the same endpoint as students, with no classroom field.
     * Rows without an "isSelected" key are skipped.
     */
    private void sendTeacherData() {

        HashMap<String, String> hashMap;
        ArrayList<HashMap<String, String>> list = new ArrayList<>();

        for (int i = 0; i < listofEmployee.size(); i++) {

            hashMap = listofEmployee.get(i);
            if (hashMap.containsKey("isSelected")) {
                if (hashMap.get("isSelected").equalsIgnoreCase("true"))
                    list.add(hashMap);
            }
        }

        if (list.size() == 0) {
            Utils.showToast(getActivity(), getString(R.string.select_onestaff));
            llayout.requestFocus();
        } else {

            try {
                // The item and term are read from the pickers at send time, which the record
                // checks have just validated.
                int posinv = listInvoiceItem.indexOf(spActivity.getText().toString());
                int posTrm = listTerm.indexOf(spSchoolTerm.getText().toString());
                int invoiceID = Integer.parseInt(listofInvoice.get(posinv).get("School_Invoice_Item_Identifier"));
                int TermID = Integer.parseInt(listOfSchoolTerm.get(posTrm).get("School_Term_Identifier"));

                JSONArray array = new JSONArray();

                for (int i = 0; i < list.size(); i++) {

                    hashMap = list.get(i);

                    JSONObject jsonObject = new JSONObject();

                    // The identifier key depends on Staff_Teacher: "Teacher" sends
                    // Teacher_Identifier, "Staff" sends Staff_Identifier, and any other value
                    // sends neither.
                    if (hashMap.get("Staff_Teacher").equalsIgnoreCase("Teacher"))
                        jsonObject.put("Teacher_Identifier", Integer.valueOf(hashMap.get("Teacher_Identifier")));
                    else if (hashMap.get("Staff_Teacher").equalsIgnoreCase("Staff"))
                        jsonObject.put("Staff_Identifier", Integer.valueOf(hashMap.get("Staff_Identifier")));

                    jsonObject.put("School_Term_Identifier", TermID);
                    jsonObject.put("School_Invoice_Item_Identifier", invoiceID);
                    // The activity name is the item picker's current text.
                    jsonObject.put("Activity_Type", spActivity.getText().toString());
                    jsonObject.put("Activity_Date", Utils.sendDateToApi(edtDate.getText().toString()));
                    jsonObject.put("Created_By", pref.getName());
                    jsonObject.put("Updated_By", pref.getName());
                    jsonObject.put("Unit_Price", hashMap.get("Unit_Price"));

                    array.put(jsonObject);
                }

                Map<String, String> map = new HashMap<>();
                map.put("url", Constant.URL + "student_daily_activity");
                map.put("body", array.toString());

                new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        displaySuccessAlert(result);
                        clearScreen();
                    }

                    @Override
                    public void onFailed(String result) {
                        displayErrorAlert(result);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets every picker, the date, the header amount and the drawn rows after a successful post.
     */
    private void clearScreen() {

        spActivity.setText("");
        spSchoolTerm.setText("");
        spClassroom.setText("");
        // Clearing the branch text goes through the watcher attached in initUI. It brings back
        // every classroom and every employee, rebuilds the employee labels and, in employee mode,
        // draws the employee rows.
        spBranch.setText("");
        edtDate.setText("");

        listOfActivity.clear();
        llayout.removeAllViews();

        etAmount.setText("");
        strAmount = "";

        HashMap<String, String> hashMap;
        // Removes the selection and price keys from each employee map. Since these maps are shared
        // with the master list, the next render shows every employee as unselected.
        for (int i = 0; i < listofEmployee.size(); i++) {
            hashMap = listofEmployee.get(i);
            hashMap.remove("Unit_Price");
            hashMap.remove("isSelected");
            listofEmployee.set(i, hashMap);
        }
        // Applies the canteen preset again, so the item picker refills when this fragment was
        // opened for canteen use.
        setDefaultFeeding();
    }


    /**
     * Fetches one student's image and decodes the base64 value in Student_Image into a bitmap. A
     * null bitmap shows the no-image toast, and a failed request does nothing visible.
     */
    private void getStudentImage(final Button btnShowPic, final ImageView imgPicture, final ImageView imgClear, String studentId) {

        Map<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "student/" + studentId + "/image");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String studentpic = jsonObject.getString("Student_Image");
                    Bitmap bitmap = Constant.decodeBase64(studentpic);
                    if (bitmap != null) {
                        // Hides the show-picture button and shows the clear icon, so the user can
                        // return the row to its default picture.
                        btnShowPic.setVisibility(View.GONE);
                        imgPicture.setImageBitmap(bitmap);
                        imgClear.setVisibility(View.VISIBLE);
                    } else
                        Utils.showToast(getActivity(), getString(R.string.no_image));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result) {

            }
        });
    }


    // In canteen mode, preselect a meal-related activity and hide the activity picker
    private void setDefaultFeeding() {
        // Only the presence of the "title" argument is checked, and its value is not read.
        Bundle bndl = getArguments();
        if (bndl != null && bndl.containsKey("title")) {
            setTitle(getString(R.string.record_canteen));

            // Names are matched in lower case by substring, so "School Meals" matches. Each match
            // overwrites the last, so with "Lunch" listed before "Snack" the picker ends on
            // "Snack". The picker is hidden only when at least one item matches.
            for (HashMap<String, String> hashMap : listofInvoice) {
                if (hashMap.get("School_Invoice_Item_Name").toLowerCase().contains("feeding") ||
                        hashMap.get("School_Invoice_Item_Name").toLowerCase().contains("canteen") ||
                        hashMap.get("School_Invoice_Item_Name").toLowerCase().contains("meal") ||
                        hashMap.get("School_Invoice_Item_Name").toLowerCase().contains("lunch") ||
                        hashMap.get("School_Invoice_Item_Name").toLowerCase().contains("snack")) {
                    spActivity.setText(hashMap.get("School_Invoice_Item_Name"));
                    relActivity.setVisibility(View.GONE);
                }
            }
        }
    }

}
