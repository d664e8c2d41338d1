/*
 * A payroll screen that lists employees with payroll records for a chosen pay period and sends the
 * selected ones to the server to generate payslip PDFs, mail them out, or export or merge their
 * links. Picking a branch narrows the employee pool and reloads pay periods through getPayPeriod,
 * and setPayrollPeriod fills the period dropdown. Picking a period runs getEmployee, which filters
 * the rows through filterEmployeesWithPayroll, sorts them, keeps a snapshot in
 * masterListOfEmployees and draws them with setData. Picking a group runs getGroupEmployee and
 * then setGroupEmployee, which narrows that snapshot to the group's members. The three action
 * buttons read the "iselected" flag that each row's toggle writes into the shared employee maps.
 */
package com.telvavan.infoviewsims.fragment.payroll;

import android.app.Dialog;
import android.content.Intent;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.Employee;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Several lists here come in pairs: a list of maps from the server or a cache, and a list of
 * display strings at the same indexes. A dropdown's text is looked up in the string list, and the
 * index found selects the matching map.
 */
public class GeneratePayslipPdf extends BaseFragment {

    /**
     * Handlers read these fields' text instead of the click position, so text that matches no
     * entry is ignored.
     */
    private AutoCompleteTextView spBranch, spAuthorisedSignature, spPayPeriod, spGroup;
    /**
     * These are shallow copies of the SchoolBranch lists, taken when the fragment is constructed.
     * The branch name at index i in listBranch belongs to the map at index i in listofBranch.
     */
    private ArrayList<HashMap<String, String>> listofBranch = new ArrayList<HashMap<String, String>>(SchoolBranch.listOfBranch);
    private List<String> listBranch = new ArrayList<String>(SchoolBranch.listBranch);
    /**
     * Employee maps that carry a Branch_Identifier, filled in onCreateView. A branch pick filters
     * this list by that identifier.
     */
    private ArrayList<HashMap<String, String>> listOfBranchEmployees = new ArrayList<HashMap<String, String>>();
    /**
     * The pool that filterEmployeesWithPayroll matches against. It starts as
     * Employee.listofEmployee and is replaced by one branch's subset when a branch is picked.
     */
    private ArrayList<HashMap<String, String>> listOfEmployeesInBranch = new ArrayList<HashMap<String, String>>();

    /**
     * Begin and end dates of each pay period, in server order. listPayPeriod holds the label for
     * each one at the same index.
     */
    private ArrayList<HashMap<String, String>> listOfPayPeriod = new ArrayList<HashMap<String, String>>();
    /**
     * Holds only cached groups whose Group_Type matches strGroupType[1] or strGroupType[2].
     */
    private ArrayList<HashMap<String, String>> listOfGroup = new ArrayList<HashMap<String, String>>();

    /**
     * Sorted by Name in setAuthorisedSignature, so that it stays index-aligned with
     * listAuthorised.
     */
    private ArrayList<HashMap<String, String>> listOfAuthorisedSignature = new ArrayList<HashMap<String, String>>();
    /**
     * The rows currently drawn. Each map carries "iselected" as the string "true" or "false", and
     * each row view's tag is an index into this list.
     */
    private ArrayList<HashMap<String, String>> listOfEmployees = new ArrayList<HashMap<String, String>>();
    /**
     * A shallow copy of the last non-empty employee load. The maps inside it are the same objects
     * as in listOfEmployees, so selection flags written through one list show up in the other.
     */
    private ArrayList<HashMap<String, String>> masterListOfEmployees = new ArrayList<HashMap<String, String>>();

    /**
     * The display strings fed to the pay period, authorised signature and group dropdowns.
     */
    private List<String> listPayPeriod = new ArrayList<>(), listAuthorised = new ArrayList<>(),
            listGroup = new ArrayList<>();

    /**
     * Resource arrays read by index: strAuthorisedSign[0] is shown as a toast when no valid
     * signature is chosen, and strGroupType[1] and strGroupType[2] are the group types that are
     * kept.
     */
    private String[] strPayPeriod, strAuthorisedSign, strGroupType;
    /**
     * Set when a pay period is picked, and reused by generatePdf to reload the same period after
     * payslips are generated.
     */
    private String strBeginDate, strEndDate;
    private UserPreference pref;
    private LinearLayout linearLayout;
    private Boolean isNew = true;

    /**
     * Binds the views and wires the three action buttons and the branch listeners. It then loads
     * the branch data, starts the asynchronous pay period request, and fills the signature and
     * group dropdowns from the cached preferences.
     */
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.generatepayslippdf, container, false);
        spBranch = (AutoCompleteTextView) rootView.findViewById(R.id.spbranch);
        spPayPeriod = (AutoCompleteTextView) rootView.findViewById(R.id.sppayrollperiod);
        spAuthorisedSignature = (AutoCompleteTextView) rootView.findViewById(R.id.spauthorisedsignature);
        spGroup = (AutoCompleteTextView) rootView.findViewById(R.id.spgroup);
        linearLayout = (LinearLayout) rootView.findViewById(R.id.llayout);
        pref = new UserPreference(getActivity());

        // These arrays must be loaded before the button handlers and getGroup index into them.
        strPayPeriod = getResources().getStringArray(R.array.payroll_period);
        strAuthorisedSign = getResources().getStringArray(R.array.selectauthorisedsignature);
        strGroupType = getResources().getStringArray(R.array.grouptype);

        ImageView imgbranch = (ImageView) rootView.findViewById(R.id.imgbranch);

        ImageView imgppayperiod = (ImageView) rootView.findViewById(R.id.imgpayperiod);
        ImageView imgauthorizedsignature = (ImageView) rootView.findViewById(R.id.imgauthorisedsignature);
        ImageView imggroup = (ImageView) rootView.findViewById(R.id.imggroup);

        setDropdown(spBranch, imgbranch);

        setDropdown(spPayPeriod, imgppayperiod);
        setDropdown(spAuthorisedSignature, imgauthorizedsignature);
        setDropdown(spGroup, imggroup);

        // Generate: gathers the rows whose toggle is on. If there are no rows, or none is
        // selected, the click does nothing at all; an unknown signature shows a toast instead.
        rootView.findViewById(R.id.btngeneratelink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listOfEmployees.size() > 0) {
                    ArrayList<HashMap<String, String>> listSelected = new ArrayList<HashMap<String, String>>();
                    for (HashMap<String, String> map : listOfEmployees) {
                        // Every map built by getEmployee starts with "iselected" set to "false",
                        // and only the row toggle changes it.
                        if (map.get("iselected").equalsIgnoreCase("true"))
                            listSelected.add(map);
                    }
                    if (listSelected.size() > 0) {
                        // The typed or picked text must exactly match a listed name, because
                        // generatePdf finds the signature's identifier through indexOf on that
                        // text.
                        if (listAuthorised.contains(spAuthorisedSignature.getText().toString()))
                            generatePdf(listSelected);
                        else
                            Utils.showToast(getActivity(), strAuthorisedSign[0]);
                    }
                }
            }
        });

        // Export: checks the permission first, then keeps the rows that are both selected and have
        // a non-blank Url. Any failure ends with a toast.
        rootView.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (pref.getPERMISSION_GENERATEPAYSLIPEXPORT()) {
                    if (listOfEmployees.size() > 0) {
                        final ArrayList<HashMap<String, String>> listOfExportReport = new ArrayList<HashMap<String, String>>();
                        for (HashMap<String, String> map : listOfEmployees) {
                            if (map.containsKey("Url")) {
                                // Rows whose Url trims to nothing are dropped, so only rows with a
                                // payslip link are exported.
                                if (getText(map.get("Url")).trim().length() > 0) {
                                    if (map.get("iselected").equals("true")) {
                                        listOfExportReport.add(map);
                                    }
                                }
                            }
                        }
                        // The dialog opens only when at least one selected row has a link.
                        // Otherwise fail_export is shown, the same toast as for an empty list.
                        if (listOfExportReport.size() > 0) {
                            final Dialog dialog = new Dialog(getActivity());
                            // A window feature must be requested before setContentView, which is
                            // why this call comes first.
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.selectexportreporttypedialog);
                            dialog.findViewById(R.id.ll0).setVisibility(View.VISIBLE);
                            final Button btnTitle = (Button) dialog.findViewById(R.id.btntitle);
                            final CheckBox chkAll = (CheckBox) dialog.findViewById(R.id.chkall);
                            final CheckBox chkPreview = (CheckBox) dialog.findViewById(R.id.chkpreview);
                            btnTitle.setText(getString(R.string.enter_email));

                            final EditText edtReceiverEmail = (EditText) dialog.findViewById(R.id.edtreceiver_email);

                            dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // The checkboxes become 0/1 flags that choose the endpoint in
                                    // exportFinalReport. For example, "all" unchecked and
                                    // "preview" checked gives (0, 1), which takes the merge path.
                                    int checkAll = 0, mergePreview = 0;
                                    if (chkAll.isChecked()) {
                                        checkAll = 1;
                                    }
                                    if (chkPreview.isChecked()) {
                                        mergePreview = 1;
                                    }
                                    // The email text is passed as typed; exportFinalReport falls
                                    // back to the school email when it is blank.
                                    exportFinalReport(listOfExportReport, edtReceiverEmail.getText().toString(), checkAll, mergePreview);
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
                            // The layout is set after show() so that the dialog window spans the
                            // full screen width.
                            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        } else
                            Utils.showToast(getActivity(), getString(R.string.fail_export));
                    } else
                        Utils.showToast(getActivity(), getString(R.string.fail_export));
                } else
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
            }
        });


        // Send payslip: uses the same selected-and-linked filter as export, then posts each row's
        // ledger id and its staff or teacher id to payroll/send_pay_slip.
        rootView.findViewById(R.id.btnsendpayslip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pref.getPERMISSION_SENDPAYROLLNOTIFICATION()) {
                    if (listOfEmployees.size() > 0) {
                        ArrayList<HashMap<String, String>> listOfExportReport = new ArrayList<HashMap<String, String>>();
                        for (HashMap<String, String> map : listOfEmployees) {
                            if (map.containsKey("Url")) {
                                if (getText(map.get("Url")).trim().length() > 0) {
                                    if (map.get("iselected").equals("true")) {
                                        listOfExportReport.add(map);
                                    }
                                }
                            }
                        }
                        if (listOfExportReport.size() > 0) {
                            try {
                                JSONObject mainObject = new JSONObject();
                                JSONArray mainArray = new JSONArray();
                                for (HashMap<String, String> map : listOfExportReport) {
                                    JSONObject jsonObject = new JSONObject();
                                    // Integer.valueOf throws on a non-numeric identifier. The
                                    // catch below then only prints the stack trace, and nothing is
                                    // sent.
                                    jsonObject.put("General_Ledger_Identifier", Integer.valueOf(map.get("General_Ledger_Identifier")));
                                    // Any Employee_Type other than "Staff" (in any case) is sent
                                    // under Teacher_Identifier.
                                    if (map.get("Employee_Type").equalsIgnoreCase("Staff")) {
                                        jsonObject.put("Staff_Identifier", Integer.valueOf(map.get("Employee_Identifier")));
                                    } else {
                                        jsonObject.put("Teacher_Identifier", Integer.valueOf(map.get("Employee_Identifier")));
                                    }
                                    mainArray.put(jsonObject);
                                }

                                // listOfExportReport is non-empty at this point, so Items is set
                                // on every request built here.
                                if (mainArray.length() > 0) {
                                    mainObject.put("Items", mainArray);
                                }

                                HashMap<String, String> param = new HashMap<String, String>();
                                param.put("url", Constant.URL + "payroll/send_pay_slip");
                                param.put("body", mainObject.toString());
                                new ParseController(getActivity(), ParseController.HttpMethod.POST, param, true, getString(R.string.loading),
                                        new ParseController.AsyncTaskCompleteListener() {

                                            @Override
                                            public void onSuccess(String result) {
                                                // The success and failure results are both shown as
                                                // is. The selection is kept, so the same rows can be
                                                // sent again.
                                                displayMessage(result);
                                            }

                                            @Override
                                            public void onFailed(String result) {
                                                displayMessage(result);
                                            }
                                        });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else
                            Utils.showToast(getActivity(), getString(R.string.one_record));
                    } else
                        Utils.showToast(getActivity(), getString(R.string.fail_record));
                } else
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
            }
        });

        // The branch row stays hidden when the user has no branches.
        if (listofBranch.size() > 0)
            rootView.findViewById(R.id.relbranch).setVisibility(View.VISIBLE);

        // With exactly one branch it is filled in up front. The text watcher is attached further
        // down, so this prefill does not trigger its reset, and getPayPeriod at the end of this
        // method then sends that branch's id.
        if (listBranch.size() == 1)
            spBranch.setText(listBranch.get(0));

        spBranch.setAdapter(spinnerAdap2(listBranch));

        // Picking a branch narrows the pool to that branch and reloads the pay periods. It also
        // redraws the master rows that belong to the branch.
        spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is not used. The text is found in listBranch, and its index selects
                // the map in listofBranch; for example, "South" at index 1 of ["North","South"]
                // reads listofBranch.get(1).
                String str = spBranch.getText().toString();
                if (listBranch.contains(str)) {
                    listOfEmployeesInBranch = new ArrayList<HashMap<String, String>>();
                    int pos = listBranch.indexOf(str);
                    String str2 = listofBranch.get(pos).get("Branch_Identifier");

                    // Only entries whose Branch_Identifier equals the picked one
                    // (case-insensitive) go into the new pool.
                    for (HashMap<String, String> branchEmployees : listOfBranchEmployees) {
                        if (str2.equalsIgnoreCase(branchEmployees.get("Branch_Identifier"))) {
                            listOfEmployeesInBranch.add(branchEmployees);
                        }
                    }
                    // getPayPeriod clears listOfEmployees and the row views and starts an
                    // asynchronous request. The two lines after it run straight away and refill
                    // the rows from the master snapshot, filtered to the new pool.
                    getPayPeriod();
                    listOfEmployees = new ArrayList<>(filterEmployeesWithPayroll(masterListOfEmployees));
                    setData();


                }
            }
        });

        // Clearing the branch text widens the pool back to all employees and reloads the pay
        // periods without a branch filter.
        spBranch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().length() == 0) {
                    // The pool now refers to Employee.listofEmployee itself, not a copy, and this
                    // class only reads it.
                    listOfEmployeesInBranch = Employee.listofEmployee;
                    listOfEmployees=new ArrayList<>(masterListOfEmployees);

                    getPayPeriod();
                }
            }
        });

        // The employee maps tagged with Branch_Identifier that the branch picker filters.
        listOfBranchEmployees = Employee.filterBranch(SchoolBranch.listOfBranch);
        // Until a branch is picked, filterEmployeesWithPayroll matches against every employee.
        listOfEmployeesInBranch = Employee.listofEmployee;

        // Only getPayPeriod goes to the network. The signatures and groups come from preference
        // caches and are filled in synchronously.
        getPayPeriod();
        getAuthorisedSignature();
        getGroup();
        setTitle(getString(R.string.generate_payslip_pdf));

        return rootView;
    }

    /**
     * Resets the period, employee and group state and rebuilds the request URL from the school id
     * and the branch filter. It then fills listOfPayPeriod from the response and hands it to
     * setPayrollPeriod.
     */
    private void getPayPeriod() {
        listOfPayPeriod.clear();
        listOfEmployees.clear();
        linearLayout.removeAllViews();
        listPayPeriod.clear();
        spPayPeriod.setText("");
        // Once setGroup has attached its watcher, clearing spGroup fires it, which restores
        // listOfEmployees from masterListOfEmployees and redraws. That happens after the clears
        // above, so the master rows end up on screen.
        spGroup.setText("");

        String str = Constant.URL + "payroll/employee_pay_peroids?school_id=" + pref.getSchoolId();
        // A user limited to some branches who has no branch chosen gets every branch of theirs,
        // joined by commas. For ids 3 and 7 the builder holds "3,7,", and the substring drops the
        // trailing comma to give "&branch_id=3,7". The list is non-empty, so there is always a
        // comma to drop.
        if (!SchoolBranch.hasAllBranches && SchoolBranch.listOfBranch.size() > 0) {
            if (spBranch.getText().toString().trim().length() <= 0) {
                StringBuilder stringBuilder = new StringBuilder();
                for (HashMap<String, String> map : SchoolBranch.listOfBranch) {
                    stringBuilder.append(map.get("Branch_Identifier"));
                    stringBuilder.append(",");
                }
                str += "&branch_id=" + stringBuilder.toString()
                        .substring(0, stringBuilder.toString().length() - 1);
            }
        }

        // This case and the one above exclude each other, since that one needs blank text and this
        // one needs non-blank text. A name that matches no branch adds no filter.
        if (spBranch.getText().toString().trim().length() > 0
                && SchoolBranch.listBranch.indexOf(spBranch.getText().toString()) > -1) {
            str += "&branch_id=" + SchoolBranch.listOfBranch
                    .get(SchoolBranch.listBranch.indexOf(spBranch.getText().toString()))
                    .get("Branch_Identifier");
        }

        HashMap<String, String> param = new HashMap<String, String>();
        param.put("url", str);

        new ParseController(getActivity(), ParseController.HttpMethod.GET, param, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {

                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONArray array = new JSONArray(result);
                            // An empty array leaves the period list empty and shows no message.
                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    JSONObject object = array.getJSONObject(i);
                                    map.put("Payroll_Begin_Date", object.getString("Payroll_Begin_Date"));
                                    map.put("Payroll_End_Date", object.getString("Payroll_End_Date"));
                                    listOfPayPeriod.add(map);
                                }

                                if (listOfPayPeriod.size() > 0) {
                                    setPayrollPeriod();
                                } else {
                                    displayMessage(getString(R.string.fail_record));
                                }
                            }
                        } catch (Exception e) {
                            // A body that is not a JSON array, such as an error text, is shown to
                            // the user as returned.
                            e.printStackTrace();
                            displayMessage(result);
                        }
                    }

                    @Override
                    public void onFailed(String result) {
                        displayMessage(result);
                    }
                });
    }

    /**
     * Builds numbered labels such as "1. <begin> - <end>". The number keeps the labels unique even
     * when two periods format to the same text, so indexOf in the click handler maps each label
     * back to its own period.
     */
    private void setPayrollPeriod() {
        listPayPeriod.clear();
        int NUMBER = 1;
        for (HashMap<String, String> map : listOfPayPeriod) {
            String startDate = Utils.getMonthDateForAPP(map.get("Payroll_Begin_Date"));
            String endDate = Utils.getMonthDateForAPP(map.get("Payroll_End_Date"));
            listPayPeriod.add(NUMBER++ + ". " + startDate + " - " + endDate);
        }

        spPayPeriod.setAdapter(spinnerAdap2(listPayPeriod));

        // The listener is replaced on every load. The label's index selects the raw dates, which
        // are stored in the fields for the reload after generatePdf and then passed to
        // getEmployee.
        spPayPeriod.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listPayPeriod.contains(spPayPeriod.getText().toString())) {
                    int pos = listPayPeriod.indexOf(spPayPeriod.getText().toString());
                    strBeginDate = Utils.getDateForAPP(listOfPayPeriod.get(pos).get("Payroll_Begin_Date"));
                    strEndDate = Utils.getDateForAPP(listOfPayPeriod.get(pos).get("Payroll_End_Date"));
                    getEmployee(strBeginDate, strEndDate);
                }
            }
        });
    }

    /**
     * Clears the group and the rows, then fetches the employees paid in the given period. It
     * builds a map for each one, keeps those in the current branch pool, sorts them by last name,
     * saves the snapshot and draws the rows.
     */
    private void getEmployee(String beginDate, String endDate) {
        // The group watcher fires here as well, but the clears on the next two lines run after it,
        // so the screen stays empty until the response arrives.
        spGroup.setText("");
        listOfEmployees.clear();
        linearLayout.removeAllViews();
        // The dates arrive in app format and are converted back to the API format with
        // Utils.sendDateToApi.
        String url = Constant.URL + "payroll/employees_by_pay_period?school_id=" + pref.getSchoolId()
                + "&begin_date=" + Utils.sendDateToApi(beginDate) + "&end_date=" + Utils.sendDateToApi(endDate);
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("url", url);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, param, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {

                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONArray array = new JSONArray(result);
                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    HashMap<String, String> map = new HashMap<String, String>();

                                    map.put("General_Ledger_Identifier", object.getString("General_Ledger_Identifier"));
                                    map.put("Employee_Identifier", object.getString("Employee_Identifier"));
                                    map.put("Employee_Type", object.getString("Employee_Type"));
                                    // The name is built as "First , Middle Last". optString gives
                                    // "" for a missing middle name, so first "Ann" and last "Lee"
                                    // produce "Ann ,  Lee" with two spaces.
                                    map.put("Employee_Name", object.getString("Employee_First_Name") + " , " + object.optString("Employee_Middle_Name") + " " + object.getString("Employee_Last_Name"));
                                    map.put("Last_Name", object.getString("Employee_Last_Name"));
                                    // A missing Url becomes "". Such rows hide the link icon and
                                    // are left out of export and send.
                                    map.put("Url", object.optString("Url"));
                                    map.put("School_Generated_Identifier", object.optString("School_Generated_Identifier"));
                                    map.put("Payroll_Date", object.optString("Payroll_Date"));
                                    // Every reload resets all selections, including the reload
                                    // that follows generatePdf.
                                    map.put("iselected", "false");
                                    listOfEmployees.add(map);
                                }

                                // Payroll rows outside the branch pool are dropped. A row matched
                                // by more than one pool entry is added once for each match.
                                listOfEmployees = new ArrayList<>(filterEmployeesWithPayroll(listOfEmployees));
                                if (listOfEmployees.size() > 0) {
                                    // String.compareTo is case-sensitive, so uppercase initials
                                    // sort before lowercase ones; "Zed" comes before "adams".
                                    Collections.sort(listOfEmployees, new Comparator<HashMap<String, String>>() {
                                        @Override
                                        public int compare(HashMap<String, String> mapping, HashMap<String, String> mapping2) {
                                            return mapping.get("Last_Name").compareTo(mapping2.get("Last_Name"));
                                        }
                                    });

                                    // Every non-empty load refills masterListOfEmployees. The
                                    // branch and group resets and setGroupEmployee all work from
                                    // this snapshot.
                                    masterListOfEmployees = new ArrayList<>(listOfEmployees);
                                    isNew = false;
                                    setData();
                                } else {
                                    displayMessage(getString(R.string.fail_record));
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // A parse failure shows the fail_record toast rather than the raw
                            // response.
                            Utils.showToast(getActivity(), getString(R.string.fail_record));
                        }
                    }

                    @Override
                    public void onFailed(String result) {
                        displayMessage(result);
                    }
                });
    }

    /**
     * Reads the cached groups, keeps the two group types named in strGroupType, and fills the
     * dropdown. An empty cache array shows a toast; a cache that cannot be parsed only prints the
     * exception, and the dropdown stays empty.
     */
    private void getGroup() {
        try {
            listOfGroup.clear();
            JSONArray array = new JSONArray(pref.getGroupCache());
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    JSONObject object = array.getJSONObject(i);
                    map.put("School_Group_Identifier", object.getString("School_Group_Identifier"));
                    map.put("Group_Name", object.getString("Group_Name"));
                    map.put("Group_Type", object.getString("Group_Type"));
                    map.put("Group_Description", object.getString("Group_Description"));
                    // The type is compared case-insensitively against resource entries 2 and 1.
                    // Groups of any other type never appear.
                    if (map.get("Group_Type").equalsIgnoreCase(strGroupType[2])) {
                        listOfGroup.add(map);
                    } else if (map.get("Group_Type").equalsIgnoreCase(strGroupType[1])) {
                        listOfGroup.add(map);
                    }
                }
                if (listOfGroup.size() > 0)
                    setGroup();
            } else
                Utils.showToast(getActivity(), getString(R.string.fail_group));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the group labels and attaches the click and clear listeners. Members are loaded right
     * away only if the box already holds a listed group name.
     */
    private void setGroup() {
        listGroup.clear();

        for (HashMap<String, String> map : listOfGroup)
            listGroup.add(map.get("Group_Name"));

        spGroup.setAdapter(spinnerAdap2(listGroup));

        if (listGroup.contains(spGroup.getText().toString())) {
            int p = listGroup.indexOf(spGroup.getText().toString());
            String id = listOfGroup.get(p).get("School_Group_Identifier");
            getGroupEmployee(id);
        }

        // A valid pay period is required as well, because group members are matched against
        // masterListOfEmployees, which holds that period's payroll rows.
        spGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listGroup.contains(spGroup.getText().toString()) && listPayPeriod.contains(spPayPeriod.getText().toString())) {
                    int p = listGroup.indexOf(spGroup.getText().toString());
                    String xtId = listOfGroup.get(p).get("School_Group_Identifier");
                    getGroupEmployee(xtId);
                }
            }
        });

        // Erasing the group text brings back every row of the last period load. getPayPeriod and
        // getEmployee rely on this watcher when they clear spGroup.
        spGroup.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().length() == 0) {
                    listOfEmployees = new ArrayList<>(masterListOfEmployees);
                    setData();
                }
            }
        });
    }

    /**
     * Fetches one group's members. The response is an object with a "Staff" or a "Teachers" array;
     * Staff is checked first, so if both keys are present only Staff is read. The members are
     * turned into maps keyed by Staff_Identifier or Teacher_Identifier.
     */
    private void getGroupEmployee(String str) {
        HashMap<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "school/groups?group_id=" + str);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {

                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject object = new JSONObject(result);
                            ArrayList<HashMap<String, String>> list = new ArrayList<>();
                            if (object.has("Staff")) {
                                JSONArray array = object.getJSONArray("Staff");
                                if (array.length() > 0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        HashMap<String, String> map = new HashMap<>();
                                        JSONObject object2 = array.getJSONObject(i);
                                        map.put("Staff_Identifier", object2.getString("Staff_Identifier"));
                                        map.put("Frist_Name", object2.getString("Frist_Name"));
                                        map.put("Middle_Name", object2.getString("Middle_Name"));
                                        map.put("Last_Name", object2.getString("Last_Name"));
                                        map.put("isChecked", "false");
                                        list.add(map);
                                    }
                                } else {
                                    Utils.showToast(getActivity(), getString(R.string.empty_group_error));
                                }
                            } else if (object.has("Teachers")) {
                                JSONArray array = object.getJSONArray("Teachers");
                                if (array.length() > 0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        HashMap<String, String> map = new HashMap<>();
                                        JSONObject object2 = array.getJSONObject(i);
                                        map.put("Teacher_Identifier", object2.getString("Teacher_Identifier"));
                                        map.put("Frist_Name", object2.getString("Frist_Name"));
                                        map.put("Middle_Name", object2.getString("Middle_Name"));
                                        map.put("Last_Name", object2.getString("Last_Name"));
                                        map.put("isChecked", "false");
                                        list.add(map);
                                    }
                                } else {
                                    Utils.showToast(getActivity(), getString(R.string.empty_group_error));
                                }
                            }
                            // Non-empty members are filtered to the branch pool through the
                            // identifier-key path of filterEmployeesWithPayroll, then intersected
                            // with the master rows. A response with neither key, or with empty
                            // arrays, falls through to the empty branch.
                            if (list.size() > 0) {
                                list = new ArrayList<>(filterEmployeesWithPayroll(list));
                                setGroupEmployee(list);
                            } else {
                                // The empty member list becomes the shown list, so the rows are
                                // cleared before the alert appears.
                                listOfEmployees = new ArrayList<>(list);
                                setData();
                                displayErrorAlert("There are no payroll records for this group for the selected pay period");
                            }


                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // A body that cannot be parsed as a JSON object is shown in the error
                            // alert as is.
                            displayErrorAlert(result);
                        }
                    }

                    @Override
                    public void onFailed(String result) {
                        displayErrorAlert(result);
                    }
                });
    }

    /**
     * Keeps the master rows whose type and identifier match a group member. For example, a member
     * with Staff_Identifier "12" matches a master row with Employee_Type "Staff" and
     * Employee_Identifier "12". The rows come out in member order rather than by last name, and
     * the map objects from the master are reused, not copied.
     */
    private void setGroupEmployee(ArrayList<HashMap<String, String>> list1) {
        listOfEmployees.clear();
        for (HashMap<String, String> map : list1) {
            for (HashMap<String, String> map2 : masterListOfEmployees) {
                // Both sides are compared case-insensitively, so "STAFF" and "Staff" match alike.
                if (map.containsKey("Staff_Identifier") && map2.get("Employee_Type").toLowerCase().equalsIgnoreCase("staff")) {
                    if (map.get("Staff_Identifier").equalsIgnoreCase(map2.get("Employee_Identifier")))
                        listOfEmployees.add(map2);
                } else {
                    if (map.containsKey("Teacher_Identifier") && map2.get("Employee_Type").toLowerCase().equalsIgnoreCase("teacher")) {
                        if (map.get("Teacher_Identifier").equalsIgnoreCase(map2.get("Employee_Identifier")))
                            listOfEmployees.add(map2);
                    }
                }
            }
        }

        // Empty intersection: the alert is shown and setData still runs, leaving an empty list on
        // screen.
        if(listOfEmployees.size()==0){
            displayErrorAlert("There are no payroll records for this group for the selected pay period");
        }
        setData();
    }

    /**
     * Redraws every row from listOfEmployees. It must run whenever that list is replaced or
     * reordered, because each row's tag is its index in the list as it stood when the row was
     * drawn.
     */
    private void setData() {
        linearLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfEmployees.size(); i++) {
            View v = inflater.inflate(R.layout.rowgeneratepayslippdf, linearLayout, false);
            final HashMap<String, String> map = listOfEmployees.get(i);
            final View row = v;
            // Click handlers read this tag instead of capturing i, then look up the current entry
            // in listOfEmployees at that index.
            row.setTag(i);
            TextView tvEmpId = (TextView) v.findViewById(R.id.tvempid);
            TextView tvName = (TextView) v.findViewById(R.id.tvname);
            ImageView imgLink = (ImageView) v.findViewById(R.id.imglink);
            TextView tvPayrollDate = (TextView) v.findViewById(R.id.tvdate);

            final ToggleButton tbSelect = (ToggleButton) v.findViewById(R.id.tbselect);

            tvEmpId.setText(getText(map.get("School_Generated_Identifier")));
            tvName.setText(map.get("Employee_Name"));
            // The link icon stays visible only when a trimmed Url is present.
            if (getText(map.get("Url")).trim().length() == 0) {
                imgLink.setVisibility(View.INVISIBLE);
            }
            tvPayrollDate.setText(Utils.getDateForAPP(map.get("Payroll_Date")));

            // The toggle is reset before the stored flag is applied, so a redraw shows exactly the
            // flag in the map.
            tbSelect.setChecked(false);
            if (map.get("iselected").equalsIgnoreCase("true")) {
                tbSelect.setChecked(true);
            }

            // Writes the toggle state into the row's map. That map is shared with
            // masterListOfEmployees, so the selection survives the group and branch resets that
            // copy from the master.
            tbSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) row.getTag();
                    HashMap<String, String> map = listOfEmployees.get(pos);
                    if (tbSelect.isChecked()) {
                        map.put("iselected", "true");
                    } else {
                        map.put("iselected", "false");
                    }
                    listOfEmployees.set(pos, map);
                }
            });

            // Tapping a row opens a detail dialog with the employee id, name and type, and a
            // download or copy link when a Url exists.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) row.getTag();
                    final HashMap<String, String> map = listOfEmployees.get(pos);
                    final Dialog dialog = new Dialog(getActivity());
                    // The feature is requested before setContentView, as Android requires.
                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.paymenthistorydetails);
                    LinearLayout llitems = (LinearLayout) dialog.findViewById(R.id.llitemsrevenue);
                    TextView tvLinkPdf = (TextView) dialog.findViewById(R.id.tvlinkpdf);
                    ImageView imgCopyPdf = (ImageView) dialog.findViewById(R.id.imgcopypdf);
                    LinearLayout llPdf = (LinearLayout) dialog.findViewById(R.id.llpdf);

                    dialog.findViewById(R.id.btneditpayment).setVisibility(View.GONE);

                    dialog.findViewById(R.id.btnok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    final String strLinkPdf = map.get("Url");

                    // The PDF area is shown only when Url is neither empty nor the literal text
                    // "null".
                    if (strLinkPdf.length() != 0 && !strLinkPdf.equals("") && !strLinkPdf.equals("null")) {
                        llPdf.setVisibility(View.VISIBLE);
                        tvLinkPdf.setText(R.string.download_payslip);
                    }

                    tvLinkPdf.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The link is opened with ACTION_VIEW, so whichever installed app
                            // handles the URL shows the PDF.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strLinkPdf));
                            startActivity(browserIntent);
                        }
                    });

                    imgCopyPdf.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The link is passed through Utils.getUrlForPrinting, then copied to
                            // the clipboard.
                            String urlPrinting = Utils.getUrlForPrinting(strLinkPdf);
                            Utils.copyString(urlPrinting, getActivity());
                            Utils.showToast(getActivity(), "Pdf Link Copied. \nOpen your browser and paste the link to view pdf and print");
                        }
                    });

                    // Three fixed detail rows: case 0 is the id, case 1 the name and case 2 the
                    // type.
                    for (int i = 0; i < 3; i++) {
                        LayoutInflater inflater = LayoutInflater.from(getActivity());
                        View itemView = inflater.inflate(R.layout.rowrevenuedialog, llitems, false);

                        TextView tv1 = (TextView) itemView.findViewById(R.id.tv1);
                        TextView tv2 = (TextView) itemView.findViewById(R.id.tvinfo);

                        switch (i) {
                            case 0:
                                tv1.setText(R.string.employee_id);
                                tv2.setText(map.get("School_Generated_Identifier"));
                                break;

                            case 1:
                                tv1.setText(getString(R.string.employee_name));
                                tv2.setText(map.get("Employee_Name"));
                                break;

                            case 2:
                                tv1.setText(getString(R.string.employee_type));
                                tv2.setText(map.get("Employee_Type"));
                                break;
                        }
                        llitems.addView(itemView);
                    }

                    dialog.show();
                }
            });

            linearLayout.addView(v);
        }
    }

    /**
     * Loads the signatures from the preference cache. An empty array shows a toast; a cache that
     * cannot be parsed only prints the exception, and no signature can be chosen.
     */
    private void getAuthorisedSignature() {
        listOfAuthorisedSignature.clear();
        listAuthorised.clear();
        try {
            JSONArray array = new JSONArray(pref.getSignatureCache());
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    JSONObject object = array.getJSONObject(i);
                    map.put("Name", object.getString("Name"));
                    map.put("Grade_Level", object.getString("Grade_Level"));
                    map.put("Authorized_Signature_Identifier", object.getString("Authorized_Signature_Identifier"));
                    listOfAuthorisedSignature.add(map);
                }

                if (listOfAuthorisedSignature.size() > 0) {
                    setAuthorisedSignature();
                }
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_record));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setAuthorisedSignature() {
        listAuthorised.clear();
        // Sorting by Name before the labels are built keeps both lists on the same indexes. For
        // duplicate names, indexOf in generatePdf resolves to the first one.
        Collections.sort(listOfAuthorisedSignature, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                return lhs.get("Name").compareTo(rhs.get("Name"));
            }
        });
        for (HashMap<String, String> map : listOfAuthorisedSignature) {
            String name = map.get("Name");
            listAuthorised.add(name);
        }

        spAuthorisedSignature.setAdapter(spinnerAdap2(listAuthorised));
    }

    /**
     * Posts the chosen signature's identifier and one item per selected row to
     * payroll/generate_pay_slip. On success it reloads the same period, so new Urls appear and
     * every toggle is reset.
     */
    private void generatePdf(ArrayList<HashMap<String, String>> listSelected) {
        try {
            JSONObject mainObject = new JSONObject();
            // The click handler has already checked that the text is in listAuthorised, so indexOf
            // returns a valid index here.
            mainObject.put("Authorized_Signature_Identifier", listOfAuthorisedSignature.get(listAuthorised.indexOf(spAuthorisedSignature.getText().toString())).get("Authorized_Signature_Identifier"));
            JSONArray mainArray = new JSONArray();
            for (HashMap<String, String> map : listSelected) {
                JSONObject jsonObject = new JSONObject();
                // Identifiers are sent here as strings, whereas send_pay_slip converts them to
                // integers.
                jsonObject.put("General_Ledger_Identifier", map.get("General_Ledger_Identifier"));
                if (map.get("Employee_Type").equalsIgnoreCase("Staff")) {
                    jsonObject.put("Staff_Identifier", map.get("Employee_Identifier"));
                } else {
                    jsonObject.put("Teacher_Identifier", map.get("Employee_Identifier"));
                }
                mainArray.put(jsonObject);
            }

            mainObject.put("Items", mainArray);

            HashMap<String, String> param = new HashMap<String, String>();
            param.put("url", Constant.URL + "payroll/generate_pay_slip");
            param.put("body", mainObject.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.POST, param, true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {

                        @Override
                        public void onSuccess(String result) {
                            displayMessage(result);
                            // strBeginDate and strEndDate are set whenever a period has been
                            // picked, which employees being listed requires.
                            getEmployee(strBeginDate, strEndDate);
                        }

                        @Override
                        public void onFailed(String result) {
                            displayMessage(result);
                        }
                    });

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Builds the common school and recipient fields, then picks an endpoint. With both flags 0 it
     * posts a table of names, links and types to utility/export_data. With either flag 1 it posts
     * the ledger ids and parsed URLs to utility/merge_pdf.
     */
    private void exportFinalReport(ArrayList<HashMap<String, String>> listOfExportReport,
                                   String emailAddr, int checkAll, int mergePreview) {
        try {
            JSONObject object = new JSONObject();
            object.put("School_Identifier", pref.getSchoolId());
            object.put("School_Name", pref.getSchoolName());
            object.put("School_Email", pref.getSchoolEmail());
            // A blank email box falls back to the school email.
            if (getText(emailAddr).trim().length() > 0)
                object.put("Recepient_Email", emailAddr);
            else
                object.put("Recepient_Email", pref.getSchoolEmail());
            HashMap<String, String> param = new HashMap<String, String>();
            // The flags are only ever 0 or 1, so exactly one of these two branches runs and the
            // parameter map always gets a url and a body.
            if (checkAll == 0 && mergePreview == 0) {
                // The report title reuses the pay period label exactly as shown, including its
                // leading number.
                object.put("Report_Name", "Employee Payslip for: " + spPayPeriod.getText().toString());
                JSONArray mainArray = new JSONArray();
                for (HashMap<String, String> map : listOfExportReport) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("Employee", map.get("Employee_Name"));
                    jsonObject.put("PDF Link", map.get("Url"));
                    jsonObject.put("Type", map.get("Employee_Type"));
                    mainArray.put(jsonObject);
                }

                object.put("Items", mainArray);
                param.put("url", Constant.URL + "utility/export_data");
                param.put("body", object.toString());
            } else if (checkAll == 1 || mergePreview == 1) {
                // The merge request carries the address again under "Email", with the same
                // fallback to the school email.
                if (getText(emailAddr).trim().length() > 0)
                    object.put("Email", emailAddr);
                else
                    object.put("Email", pref.getSchoolEmail());

                // Both arrays follow the order of listOfExportReport, so the ledger id at index i
                // belongs to the URL at index i.
                JSONArray listID = new JSONArray();
                JSONArray listURL = new JSONArray();
                for (HashMap<String, String> map : listOfExportReport) {
                    listID.put(Integer.parseInt(map.get("General_Ledger_Identifier")));
                    // Each link is parsed with java.net.URL. A malformed link or a non-numeric
                    // ledger id throws, and the catch at the end abandons the whole request.
                    listURL.put(new URL(map.get("Url")));
                }
                object.put("URL", listURL);
                object.put("User_Identifier", pref.getUserId());
                object.put("Report_Name", "Merged Employee Payslip for: " + spPayPeriod.getText().toString());

                object.put("Type", "GeneralLedger");
                object.put("Type_Identifier", listID);

                // The merge endpoint is built on the base URL from preferences, not on
                // Constant.URL.
                param.put("url", pref.getURL() + "utility/merge_pdf");
                param.put("body", object.toString());
            }

            new ParseController(getActivity(), ParseController.HttpMethod.POST, param, true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {

                        @Override
                        public void onSuccess(String result) {
                            try {
                                // The result must parse as a JSON object. If it does not, the
                                // catch only prints the exception, and neither the preview nor a
                                // message follows.
                                JSONObject object = new JSONObject(result);
                                if (mergePreview == 1) {
                                    String requestTime = Utils.getCurrentTimeAndDate();
                                    Log.w("requestTime", requestTime);

                                    // Preview mode resets the loop counter to 1 and hands the
                                    // request time to previewLoopCall; nothing in the response
                                    // body is read on this path.
                                    previewLoopCount = 1;
                                    previewLoopCall(pref, requestTime);
                                } else {
                                    // A "message" field is shown as a toast; any other response is
                                    // shown in full.
                                    if (object.has("message")) {
                                        Utils.showToast(getActivity(), object.getString("message"));
                                    } else {
                                        displayMessage(result);
                                    }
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

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Keeps only the employees that belong to the current branch list, tagging each with its branch id.
    private ArrayList<HashMap<String, String>> filterEmployeesWithPayroll(ArrayList<HashMap<String, String>> list) {
        // Accepts two map shapes: payroll rows with Employee_Type and Employee_Identifier, and
        // group members keyed by Teacher_Identifier or Staff_Identifier. The input maps themselves
        // are modified with Branch_Identifier and returned, not copies.
        ArrayList<HashMap<String, String>> listEmployee = new ArrayList<>();
        for (HashMap<String, String> map : list) {
            // A missing type, or the text "null", sends the map to the identifier-key path in the
            // else branch.
            if (map.get("Employee_Type") != null && !map.get("Employee_Type").equalsIgnoreCase("null")) {
                for (HashMap<String, String> mapBranch : listOfEmployeesInBranch) {
                    // A type that is neither Teacher nor Staff matches nothing, so that row is
                    // dropped.
                    if (map.get("Employee_Type").equalsIgnoreCase("Teacher")) {
                        if (mapBranch.containsKey("Teacher_Identifier")) {
                            if (map.get("Employee_Identifier") != null) {
                                if (map.get("Employee_Identifier").equalsIgnoreCase(mapBranch.get("Teacher_Identifier"))) {
                                    // A later match overwrites Branch_Identifier and adds the same
                                    // map once more.
                                    map.put("Branch_Identifier", mapBranch.get("Branch_Identifier"));
                                    listEmployee.add(map);
                                }
                            }
                        }
                    } else if (map.get("Employee_Type").equalsIgnoreCase("Staff")) {
                        if (mapBranch.containsKey("Staff_Identifier")) {
                            if (map.get("Employee_Identifier").equalsIgnoreCase(mapBranch.get("Staff_Identifier"))) {
                                map.put("Branch_Identifier", mapBranch.get("Branch_Identifier"));
                                listEmployee.add(map);
                            }
                        }
                    }


                }
            } else {
                // In this path a teacher key is checked first. A staff id is used only when the
                // teacher test fails, and it is null-checked before use.
                for (HashMap<String, String> mapbranch : listOfEmployeesInBranch) {
                    if(map.containsKey("Teacher_Identifier") && mapbranch.containsKey("Teacher_Identifier")){
                        if (map.get("Teacher_Identifier") != null) {
                            if (map.get("Teacher_Identifier").equalsIgnoreCase(mapbranch.get("Teacher_Identifier"))) {
                                map.put("Branch_Identifier", mapbranch.get("Branch_Identifier"));
                                listEmployee.add(map);
                            }
                        }
                    }
                    else if (map.get("Staff_Identifier") != null && map.containsKey("Staff_Identifier") && mapbranch.containsKey("Staff_Identifier")) {
                        if (map.get("Staff_Identifier").equalsIgnoreCase(mapbranch.get("Staff_Identifier"))) {
                            map.put("Branch_Identifier", mapbranch.get("Branch_Identifier"));
                            listEmployee.add(map);
                        }
                    }
                }
            }

        }
        // The result keeps the input order, plus one extra entry for each additional pool match.
        return listEmployee;
    }

}
