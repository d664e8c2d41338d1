/*
 * Screen that records a payroll payment for one pay period. onCreateView loads the pay periods
 * from the server and reads bank accounts and groups from JSON cached in UserPreference. Picking a
 * period fetches the payroll summary and keeps its unpaid "Payroll Bill" rows in
 * masterListOfEmployees and listOfPayroll, and setPayroll draws one row per entry of
 * listOfPayroll. Picking a group narrows listOfPayroll to that group's members, and clearing the
 * group text restores the master list. Each row's toggle writes "isSelected" into its map, which
 * sendData reads after it validates the form and before it POSTs the joined ledger identifiers.
 */
package com.telvavan.infoviewsims.fragment.payroll;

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
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.PayrollSummaryReportDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parallel lists pair on the same index: listOfPayPeriod with listPayPeroid, listOfBankAccount
 * with listBankAccount, and listOfGroup with listGroup. The string lists hold the labels shown in
 * the dropdowns, and the map lists hold the identifiers sent to the server.
 */
public class PayrollPayment extends BaseFragment {

    private AutoCompleteTextView spnPayPeriod, spnBankAccount, spnModeOfPayment, spGroup;
    private LinearLayout llayout;
    private EditText etChequeNumber;
    //parsing
    private ArrayList<HashMap<String, String>> listOfPayPeriod = new ArrayList<>(); // stores payroll periods
    private ArrayList<HashMap<String, String>> listOfPayroll = new ArrayList<>();  // stores payroll of selected Pay period group
    private ArrayList<HashMap<String, String>> listOfBankAccount = new ArrayList<>();
    /**
     * Every unpaid payroll row for the chosen period, unfiltered. Group filtering copies
     * references out of this list, so the same map objects are shared with listOfPayroll.
     */
    private ArrayList<HashMap<String, String>> masterListOfEmployees = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfGroup = new ArrayList<>();
    private List<String> listPayPeroid = new ArrayList<>();
    private List<String> listModePayment = new ArrayList<>();
    private List<String> listBankAccount = new ArrayList<>();
    private List<String> listGroup = new ArrayList<>();

    // Array String
    private String[] strPaymentMode;
    /**
     * Index 0 of each of these resource arrays serves as prompt text, either as a hint or as the
     * toast shown when that field fails validation in sendData.
     */
    private String[] strBankAccount;
    private String[] strPayPeriod;
    private String[] strGroupType;

    private UserPreference pref;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The pay period request is asynchronous, while the bank account and group lists are built
        // at once from the cache, so the bank and group dropdowns are filled before any pay period
        // arrives.
        View v = inflater.inflate(R.layout.payroll_payment, container, false);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.payroll_payment));
        initUI(v);
        getPayPeriod();
        getBankAccounts();
        getGroup();
        return v;
    }

    private void initUI(View v) {
        spnPayPeriod = (AutoCompleteTextView) v.findViewById(R.id.sppayrollperiod);
        spnBankAccount = (AutoCompleteTextView) v.findViewById(R.id.spbankaccount);
        spnModeOfPayment = (AutoCompleteTextView) v.findViewById(R.id.spmodeofpayment);
        spGroup = (AutoCompleteTextView) v.findViewById(R.id.spgroup);
        llayout = (LinearLayout) v.findViewById(R.id.llayout);
        etChequeNumber = (EditText) v.findViewById(R.id.etcheque);
        ImageView imgPayPeriod = (ImageView) v.findViewById(R.id.imgpayperiod);
        ImageView imgBankAccount = (ImageView) v.findViewById(R.id.imgbankaccount);
        ImageView imgModeOfPayment = (ImageView) v.findViewById(R.id.imgmodeofpayment);
        ImageView imgGroup = (ImageView) v.findViewById(R.id.imggroup);

        strPaymentMode = getResources().getStringArray(R.array.selectmodeofpayment);
        strBankAccount = getResources().getStringArray(R.array.selectaccounttype);
        strPayPeriod = getResources().getStringArray(R.array.payroll_period);
        strGroupType = getResources().getStringArray(R.array.grouptype);

        // Index 0 of the period array is only a prompt, so it goes in as the hint and not as a
        // selectable entry.
        spnPayPeriod.setHint(strPayPeriod[0]);
        // payment mode adapt
        listModePayment.clear();
        // The loop starts at 1 because entry 0 is the prompt, which sendData reuses as its toast
        // when the mode is invalid. For example, an array of four strings yields three selectable
        // modes.
        for (int i = 1; i < strPaymentMode.length; i++) {
            listModePayment.add(strPaymentMode[i]);
        }
        spnModeOfPayment.setAdapter(spinnerAdap2(listModePayment));

        setDropdown(spnBankAccount, imgBankAccount);
        setDropdown(spnModeOfPayment, imgModeOfPayment);
        setDropdown(spnPayPeriod, imgPayPeriod);
        setDropdown(spGroup, imgGroup);

        spnModeOfPayment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This check is case-sensitive on "Cheque". Switching to any other mode empties
                // the cheque field as well as hiding it, so a number typed earlier is not sent
                // later.
                if (spnModeOfPayment.getText().toString().contains("Cheque"))
                    etChequeNumber.setVisibility(View.VISIBLE);
                else {
                    etChequeNumber.setText("");
                    etChequeNumber.setVisibility(View.GONE);
                }
            }
        });

        v.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendData();
            }
        });
    }


    // api call to list pay period
    private void getPayPeriod() {
        // The payroll list is cleared here too, so a reload never leaves rows that belonged to an
        // earlier period.
        listOfPayPeriod.clear();
        listOfPayroll.clear();
        listPayPeroid.clear();
        HashMap<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "payroll/employee_pay_peroids?school_id=" + pref.getSchoolId());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params,
                true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray objArray = new JSONArray(response);
                    // An empty array sets no adapter, so the period dropdown stays without entries
                    // and sendData can never pass its first check.
                    if (objArray.length() > 0) {
                        for (int i = 0; i < objArray.length(); i++) {
                            HashMap<String, String> data = new HashMap<>();
                            JSONObject obj = objArray.getJSONObject(i);
                            data.put("Payroll_Begin_Date", obj.getString("Payroll_Begin_Date"));
                            data.put("Payroll_End_Date", obj.getString("Payroll_End_Date"));
                            listOfPayPeriod.add(data);
                        }
                        if (listOfPayPeriod.size() > 0) {
                            setPayrollPeriod();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    displayMessage(response);
                }
            }

            @Override
            public void onFailed(String result) {
                displayMessage(result);
            }
        });
    }

    // list bank accounts from the cached data
    private void getBankAccounts() {
        listOfBankAccount.clear();
        try {
            // A missing or malformed cache throws and is only printed, which leaves the account
            // dropdown empty.
            JSONArray listObj = new JSONArray(pref.getBankAccountCache());
            for (int i = 0; i < listObj.length(); i++) {
                HashMap<String, String> data = new HashMap<>();
                JSONObject obj = listObj.getJSONObject(i);
                data.put("School_Bank_Account_Identifier", obj.getString("School_Bank_Account_Identifier"));
                data.put("Bank_Account_Name", obj.getString("Bank_Account_Name"));
                data.put("Mobile_Money_Number", obj.getString("Mobile_Money_Number"));
                data.put("Bank_Name", obj.getString("Bank_Name"));
                listOfBankAccount.add(data);
            }
            if (listOfBankAccount.size() > 0) {
                listBankAccount.clear();
                for (HashMap<String, String> data : listOfBankAccount) {
                    // accountLabel is given the label list as it stands so far together with the
                    // account map, and its result is stored at the same index as the map.
                    listBankAccount.add(accountLabel(listBankAccount, data));
                }
                spnBankAccount.setAdapter(spinnerAdap2(listBankAccount));
                // The first label containing "cash", in any case, is preselected. For example,
                // with the labels ["Main", "Petty Cash"] the field is set to "Petty Cash", and
                // with no match the field stays empty.
                for (int i = 0; i < listBankAccount.size(); i++) {
                    if (listBankAccount.get(i).toLowerCase().contains("cash")) {
                        spnBankAccount.setText(listBankAccount.get(i));
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //set for pay period
    private void setPayrollPeriod() {
        // Each label is the two app-formatted dates joined by " - ". The click handler finds the
        // raw dates again by looking this label up in listPayPeroid, so both lists must keep the
        // same order.
        listPayPeroid.clear();
        for (HashMap<String, String> data : listOfPayPeriod) {
            String sdate = Utils.getMonthDateForAPP(data.get("Payroll_Begin_Date"));
            String edate = Utils.getMonthDateForAPP(data.get("Payroll_End_Date"));
            listPayPeroid.add(sdate + " - " + edate);
        }
        spnPayPeriod.setAdapter(spinnerAdap2(listPayPeroid));
        spnPayPeriod.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The index comes from the field's trimmed text rather than from position. For
                // example, picking the second label gives 1, and that period's begin and end dates
                // are converted with Utils.getDateForAPI before the request.
                int index = listPayPeroid.indexOf(spnPayPeriod.getText().toString().trim());
                String fromDate = Utils.getDateForAPI(listOfPayPeriod.get(index).get("Payroll_Begin_Date"));
                String toDate = Utils.getDateForAPI(listOfPayPeriod.get(index).get("Payroll_End_Date"));
                getPayroll(fromDate, toDate);
            }
        });
    }

    // api to get list of pay roll
    private void getPayroll(String fromDate, String toDate) {
        // Both lists are cleared before the request is sent. Once setGroup has attached its
        // watcher, emptying the group text runs that watcher, which redraws from the just-cleared
        // master list, so the old rows disappear at once.
        masterListOfEmployees.clear();
        listOfPayroll.clear();
        spGroup.setText("");
        HashMap<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "payroll/payroll_summary_report?school_id=" + pref.getSchoolId()
                + "&begin_date=" + fromDate + "&end_date=" + toDate);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params,
                true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray objArray = new JSONArray(response);
                    if (objArray.length() > 0) {
                        for (int i = 0; i < objArray.length(); i++) {
                            HashMap<String, String> data = new HashMap<>();
                            JSONObject obj = objArray.getJSONObject(i);
                            // Every key of the response object is copied as a string, so the rows
                            // keep all server fields, including the identifiers that
                            // setGroupEmployee and sendData read later.
                            Iterator<String> keys = obj.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                data.put(key, obj.getString(key));
                            }
                            // Every row starts unselected. The toggle in setPayroll updates this
                            // flag, and sendData reads it.
                            data.put("isSelected", "false");
                            // Only rows with the transaction type "Payroll Bill" whose status is
                            // not "Paid" (both compared ignoring case) are kept. The same map
                            // object goes into both lists, so a selection made in one is seen
                            // through the other.
                            if (data.get("Trasaction_Type").equalsIgnoreCase("Payroll Bill")
                                    && !data.get("Payroll_Status").equalsIgnoreCase("Paid")) {
                                listOfPayroll.add(data);
                                masterListOfEmployees.add(data);
                            }
                        }
                    }
                    // Both branches redraw, so an empty result clears the old rows as well as
                    // showing the note.
                    if (listOfPayroll.size() > 0)
                        setPayroll();
                    else {
                        setPayroll();
                        Utils.showAlert(getActivity(), "Note",
                                "There are no unpaid payroll records for this pay period");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result) {
                displayMessage(result);
            }
        });
    }

    private void setPayroll() {
        // The whole row container is rebuilt on each call. Each row stores its position as a tag,
        // and the listeners read that tag back, so it must match the order of listOfPayroll at
        // draw time.
        llayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfPayroll.size(); i++) {
            final View v = inflater.inflate(R.layout.rowpayroll_payment, llayout, false);
            v.setTag(i);
            HashMap<String, String> obj = listOfPayroll.get(i);
            TextView tvName = (TextView) v.findViewById(R.id.tvname);
            TextView tvBaseSalary = (TextView) v.findViewById(R.id.tvbasesalary);
            TextView tvGrossSalary = (TextView) v.findViewById(R.id.tvgrosssalary);
            TextView tvNetSalary = (TextView) v.findViewById(R.id.tvnetsalary);
            final TextView tvEmpId = (TextView) v.findViewById(R.id.tvempid);
            final ToggleButton tbSelect = (ToggleButton) v.findViewById(R.id.tbselect);
            tvEmpId.setText(obj.get("School_Generated_Identifier"));
            tvName.setText(obj.get("Employee_Full_Name"));
            tvBaseSalary.setText(obj.get("Basic_Salary"));
            tvGrossSalary.setText(obj.get("Payroll_Total_Gross_Amount"));
            tvNetSalary.setText(obj.get("Payroll_Total_Net_Amount"));
            // The toggle is restored from the map, so selections survive a redraw. This includes a
            // redraw after group filtering, because the filtered list holds the same map objects
            // as the master list.
            if (obj.get("isSelected").equalsIgnoreCase("true"))
                tbSelect.setChecked(true);
            else
                tbSelect.setChecked(false);
            tbSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // the row view holds the position tag
                    int index = (int) v.getTag();
                    HashMap<String, String> obj = listOfPayroll.get(index);
                    if (tbSelect.isChecked())
                        obj.put("isSelected", "true");
                    else
                        obj.put("isSelected", "false");
                    // The map was changed in place, so setting it back at the same index leaves
                    // the list as it was.
                    listOfPayroll.set(index, obj);
                }
            });

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = (int) v.getTag();
                    HashMap<String, String> obj = listOfPayroll.get(index);
                    // This writes into the shared row map, so the "from" entry stays on the row in
                    // both lists after the dialog closes.
                    obj.put("from", "Payroll Payment");
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    // Any fragment already tagged "dialog" is removed in the same transaction, so
                    // only one summary dialog is shown at a time.
                    Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    DialogFragment newFragment = new PayrollSummaryReportDialog();
                    // The row is handed over through the dialog class's static map field, not
                    // through fragment arguments, and this fragment is registered as the dialog's
                    // target.
                    PayrollSummaryReportDialog.map = obj;
                    newFragment.setTargetFragment(PayrollPayment.this, 0);
                    newFragment.show(ft, "dialog");
                }
            });
            llayout.addView(v);
        }
    }

    private void getGroup() {
        try {
            // Only groups whose Group_Type equals entry 2 or entry 1 of the group-type array,
            // ignoring case, are kept. Every other group is dropped.
            listOfGroup.clear();
            JSONArray listObj = new JSONArray(pref.getGroupCache());
            if (listObj.length() > 0) {
                for (int i = 0; i < listObj.length(); i++) {
                    HashMap<String, String> data = new HashMap<>();
                    JSONObject obj = listObj.getJSONObject(i);
                    data.put("School_Group_Identifier", obj.getString("School_Group_Identifier"));
                    data.put("Group_Name", obj.getString("Group_Name"));
                    data.put("Group_Type", obj.getString("Group_Type"));
                    data.put("Group_Description", obj.getString("Group_Description"));
                    if (data.get("Group_Type").equalsIgnoreCase(strGroupType[2]))
                        listOfGroup.add(data);
                    else if (data.get("Group_Type").equalsIgnoreCase(strGroupType[1]))
                        listOfGroup.add(data);
                }
                // If the cache holds groups but none of them match, setGroup is never called, so
                // the group field gets no adapter and no listeners, including the watcher that
                // resets the list.
                if (listOfGroup.size() > 0) {
                    setGroup();
                }
            } else
                Utils.showToast(getActivity(), getString(R.string.fail_group));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setGroup() {
        listGroup.clear();
        for (HashMap<String, String> data : listOfGroup) {
            listGroup.add(data.get("Group_Name"));
        }
        spGroup.setAdapter(spinnerAdap2(listGroup));
        // If the field already holds a valid group name when the list is built, that group's
        // members are fetched at once, without checking the pay period.
        if (listGroup.contains(spGroup.getText().toString())) {
            int position = listGroup.indexOf(spGroup.getText().toString());
            String groupId = listOfGroup.get(position).get("School_Group_Identifier");
            getGroupEmployee(groupId);
        }

        spGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // A group pick is acted on only when the period text is also one of the loaded
                // labels, because the members are matched against the payroll rows of that period.
                if (listGroup.contains(spGroup.getText().toString()) && listPayPeroid.contains(spnPayPeriod.getText().toString())) {
                    int index = listGroup.indexOf(spGroup.getText().toString());
                    String groupId = listOfGroup.get(index).get("School_Group_Identifier");
                    getGroupEmployee(groupId);
                }
            }
        });

        spGroup.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only an empty or blank text triggers the reset. The reset copies references from
                // the master list, so row selections made while the list was filtered remain set.
                if (s.toString().trim().length() == 0) {
                    listOfPayroll = new ArrayList<>(masterListOfEmployees);
                    setPayroll();
                }
            }
        });

    }

    /**
     * Api call to get the list of employees in a group
     */
    private void getGroupEmployee(String groupId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "school/groups?group_id=" + groupId);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params,
                true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    // The response is one object. "Staff" is checked first, so when both keys are
                    // present only the staff array is read, and the entries carry either a
                    // Staff_Identifier or a Teacher_Identifier key, which setGroupEmployee uses to
                    // pick its comparison.
                    JSONObject memObj = new JSONObject(response);
                    ArrayList<HashMap<String, String>> listOfGroupEmployee = new ArrayList<>();
                    if (memObj.has("Staff")) {
                        JSONArray listObj = memObj.getJSONArray("Staff");
                        if (listObj.length() > 0) {
                            for (int j = 0; j < listObj.length(); j++) {
                                HashMap<String, String> data = new HashMap<>();
                                JSONObject object = listObj.getJSONObject(j);
                                data.put("Staff_Identifier", object.getString("Staff_Identifier"));
                                data.put("Frist_Name", object.getString("Frist_Name"));
                                data.put("Middle_Name", object.getString("Middle_Name"));
                                data.put("Last_Name", object.getString("Last_Name"));
                                // This flag is set only on the group member maps. The payroll rows
                                // use "isSelected" instead.
                                data.put("isChecked", "false");
                                listOfGroupEmployee.add(data);
                            }
                        } else
                            Utils.showToast(getActivity(), getString(R.string.no_staff_group));

                    } else if (memObj.has("Teachers")) {
                        JSONArray listObj = memObj.getJSONArray("Teachers");
                        if (listObj.length() > 0) {
                            for (int j = 0; j < listObj.length(); j++) {
                                HashMap<String, String> data = new HashMap<>();
                                JSONObject object = listObj.getJSONObject(j);
                                data.put("Teacher_Identifier", object.getString("Teacher_Identifier"));
                                data.put("Frist_Name", object.getString("Frist_Name"));
                                data.put("Middle_Name", object.getString("Middle_Name"));
                                data.put("Last_Name", object.getString("Last_Name"));
                                data.put("isChecked", "false");
                                listOfGroupEmployee.add(data);
                            }
                        } else
                            Utils.showToast(getActivity(), getString(R.string.no_teacher_group));
                    }
                    // check if member size is > 0
                    if (listOfGroupEmployee.size() > 0)
                        setGroupEmployee(listOfGroupEmployee);
                    else {
                        listOfPayroll = new ArrayList<>(listOfGroupEmployee);
                        setPayroll();
                        displayErrorAlert("There are no payroll records for this group for the selected pay period");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    displayErrorAlert(response);
                }
            }

            @Override
            public void onFailed(String result) {
                displayErrorAlert(result);
            }
        });
    }

    /*Filter listOfPayroll passing groupemployees and store only those selected emp from groupemployee*/
    private void setGroupEmployee(ArrayList<HashMap<String, String>> listOfGroupEmployee) {
        // Each group member is compared with every master row, and each row that matches is added,
        // so the result follows member order. Master rows that lack the compared key never match,
        // because equalsIgnoreCase returns false for null.
        listOfPayroll.clear();
        for (HashMap<String, String> data : listOfGroupEmployee) {
            for (HashMap<String, String> employees : masterListOfEmployees) {
                if (data.containsKey("Staff_Identifier")) {
                    if (data.get("Staff_Identifier").equalsIgnoreCase(employees.get("Staff_Identifier")))
                        listOfPayroll.add(employees);
                } else {
                    if (data.get("Teacher_Identifier").equalsIgnoreCase(employees.get("Teacher_Identifier")))
                        listOfPayroll.add(employees);

                }
            }
        }

        // The alert is shown, and the empty list is still drawn below it, so rows from the
        // previous selection disappear.
        if (listOfPayroll.size() == 0)
            displayErrorAlert("There are no payroll records for this group for the selected pay period");

        setPayroll();
    }

    // Send data for payroll payment
    private void sendData() {
        // The checks run in this order: pay period, mode of payment, cheque number when the mode
        // contains "cheque" in any case, and then bank account. The first one that fails shows its
        // toast and stops the method.
        String payPeriod = spnPayPeriod.getText().toString();
        String paymentmode = spnModeOfPayment.getText().toString();
        String bankaccount = spnBankAccount.getText().toString();
        if (!listPayPeroid.contains(payPeriod))
            Utils.showToast(getActivity(), strPayPeriod[0]);
        else if (!listModePayment.contains(paymentmode))
            Utils.showToast(getActivity(), strPaymentMode[0]);
        else if (paymentmode.toLowerCase().contains("cheque")
                && getText(etChequeNumber.getText().toString()).trim().length() == 0)
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.cheque_number));
        else if (!listBankAccount.contains(bankaccount))
            Utils.showToast(getActivity(), strBankAccount[0]);
        else {
            ArrayList<HashMap<String, String>> listEmpSelected = new ArrayList<>();
            // Only the displayed list is scanned, so rows that are selected but hidden by a group
            // filter are not paid.
            for (HashMap<String, String> obj : listOfPayroll) {
                if (obj.get("isSelected").equalsIgnoreCase("true"))
                    listEmpSelected.add(obj);
            }
            if (listEmpSelected.size() == 0)
                Utils.showToast(getActivity(), getString(R.string.select_at_least_employee));
            else {
                try {
                    JSONObject object = new JSONObject();
                    StringBuilder glId = new StringBuilder();
                    for (HashMap<String, String> map : listEmpSelected) {
                        // The identifiers are joined with a trailing "|", and that last bar is
                        // then removed. For example, the ids 12 and 15 give "12|15|", which
                        // becomes "12|15".
                        glId.append(map.get("General_Ledger_Identifier")).append("|");
                    }
                    glId.deleteCharAt(glId.lastIndexOf("|"));
                    object.put("GL_ID", glId);
                    object.put("Transaction_Type", "Payroll Payment");
                    object.put("Payment_Mode", paymentmode);
                    // The bank account label has already passed the contains check, so this index
                    // is valid, and it selects the identifier from the parallel map list.
                    int index = listBankAccount.indexOf(bankaccount);
                    object.put("School_Bank_Account_Identifier", listOfBankAccount.get(index).get("School_Bank_Account_Identifier"));
                    // For any mode that is not a cheque, an empty cheque number is sent, so the
                    // key is always present in the body.
                    if (paymentmode.toLowerCase().contains("cheque"))
                        object.put("Cheque_Number", etChequeNumber.getText().toString());
                    else
                        object.put("Cheque_Number", "");

                    HashMap<String, String> params = new HashMap<String, String>();
                    // The JSON body is passed to ParseController under the "body" key, next to the
                    // URL.
                    params.put("url", Constant.URL + "payroll_payment");
                    params.put("body", object.toString());
                    new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true,
                            getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String result) {
                            displaySuccessAlert(result);
                            // After a successful payment, the fragment is popped off the back
                            // stack, so this screen closes.
                            getActivity().getSupportFragmentManager().popBackStack();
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
    }

}
