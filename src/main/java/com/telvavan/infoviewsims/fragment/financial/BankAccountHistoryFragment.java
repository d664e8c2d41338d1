/*
 * Shows a school bank account's ledger for a chosen account, date range and branch, with credit
 * and debit totals, opening and closing balances, sorting, filtering and an email export. When the
 * view is built, the branch, term and account dropdowns are filled from fixed lists and cached
 * JSON, which also sets the default dates and accountId. A details bundle can instead start a
 * request at once with a prebuilt URL. The submit button validates the form and calls
 * getAccountHistory, whose response fills three lists (all, inflow, outflow) and the shared totals
 * that setData reads. setData redraws rows from whichever list is chosen and rebuilds the export
 * JSON, so an export sends whatever was last drawn.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.BankAccountHistoryDialog;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BankAccountHistoryFragment extends BaseFragment {
    private AutoCompleteTextView spnSchoolTerm, spnBankAccount, spBranch;
    private String[] strAccount, strTerm;
    private EditText etStartDate, etEndDate;
    /**
     * Index of the default account in both listFinAccount and listOfBankAccounts; it stays 0 when
     * no label contains the cash string.
     */
    int cashAccountIndex = 0;
    private TextView tvTInflow, tvTOutflow, tvTBal, tvClosingBalance, tvOpeningBalance, tvCreatedDate, tvAmount;
    private Button btnSubmit, btnExport;
    UserPreference pref;
    int calledSize = 0;
    /**
     * Totals and balances shared by the response handler and setData. tInflow and tOutflow are
     * reset only when a non-empty response arrives, and closingBalance otherwise keeps its last
     * value.
     */
    Double tInflow = 0.0, tOutflow = 0.0, openingBalance = 0.0, closingBalance = 0.0;
    /**
     * Stays a single space until the account list is loaded or the user picks an account.
     */
    String accountId = " ";
    private LinearLayout itemsLL, mainLl;
    /**
     * Sort direction flags, flipped by sortDateAmount after each header tap; they persist across
     * new queries.
     */
    private boolean dateAsc = true, amountAsc = false;
    /**
     * listOfBankHistoryItems holds every row of the last response, and the inflow and outflow
     * lists hold subsets of the same map objects. listOfBranch is copied from SchoolBranch when
     * the fragment is constructed and stays index-aligned with listBranch.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<HashMap<String, String>>(),
            listOfBankAccounts = new ArrayList<HashMap<String, String>>(),
            listOfBankHistoryItems = new ArrayList<HashMap<String, String>>(),
            listOfAccountOutFlowItems = new ArrayList<HashMap<String, String>>(),
            listOfAccountInflowItems = new ArrayList<HashMap<String, String>>(),listOfBranch = new ArrayList<HashMap<String, String>>(SchoolBranch.listOfBranch);
    /**
     * Dropdown labels, index-aligned with listOfBankAccounts so that a label's position selects
     * its account map.
     */
    private List<String> listFinAccount = new ArrayList<>();
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    private RelativeLayout relBranch;
    private ImageView imgSchoolTerm, imgFinAccount,imgBranch;

    /**
     * Rows of the report last drawn by setData; it stays null until setData first runs.
     */
    private JSONArray exportArray = null;

    /**
     * Builds the form first, so that setExternalScreenRequestUrl runs against bound views and a
     * ready pref. A details map whose Destination names this class starts a request at once and
     * bypasses the submit-button validation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bankaccounthistory, container,
                false);
        setTitle(getString(R.string.bank_account_history));
        pref = new UserPreference(getActivity());
        initUI(view);
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("details")) {
            HashMap<String, String> detail = (HashMap<String, String>) bundle
                    .getSerializable("details");
            if (detail != null) {
                if (detail.get("Destination").equals("BankAccountHistoryFragment")) {
                    setExternalScreenRequestUrl(detail);
                }
            }
        }
        return view;
    }

    /**
     * Binds the views, then fills the dropdowns in this order: branches, then terms (which also
     * write the default dates), then accounts (which set accountId). One shared listener handles
     * every clickable view by its id.
     */
    private void initUI(View view) {
        mainLl = (LinearLayout) view.findViewById(R.id.ll);
        itemsLL = (LinearLayout) view.findViewById(R.id.llitems);
        tvTInflow = (TextView) view.findViewById(R.id.tvtinflow);
        tvTOutflow = (TextView) view.findViewById(R.id.tvtoutflow);
        tvTBal = (TextView) view.findViewById(R.id.tvtbal);
        tvCreatedDate = (TextView) view.findViewById(R.id.tvcreateddate);
        tvAmount = (TextView) view.findViewById(R.id.tvamount);
        tvClosingBalance = (TextView) view.findViewById(R.id.tvclosingbalance);
        tvOpeningBalance = (TextView) view.findViewById(R.id.tvopeningbalance);
        btnSubmit = (Button) view.findViewById(R.id.btnsubmit);
        btnExport = (Button) view.findViewById(R.id.btnexport);
        spnBankAccount = (AutoCompleteTextView) view.findViewById(R.id.spbankaccount);
        spnSchoolTerm = (AutoCompleteTextView) view.findViewById(R.id.spschoolterm);
        spBranch = (AutoCompleteTextView) view.findViewById(R.id.spbranch);
        etStartDate = (EditText) view.findViewById(R.id.edtstartdate);
        etEndDate = (EditText) view.findViewById(R.id.edtenddate);
        relBranch =(RelativeLayout)view.findViewById(R.id.relbranch);
        strTerm = getResources().getStringArray(R.array.schoolterm);
        strAccount = getResources().getStringArray(R.array.bankaccount);
        spnSchoolTerm.setAdapter(spinnerAdap(strTerm));
        spnBankAccount.setAdapter(spinnerAdap(strAccount));
        imgSchoolTerm = (ImageView) view.findViewById(R.id.imgschoolterm);
        imgFinAccount = (ImageView) view.findViewById(R.id.imgfinaccount);
        imgBranch = (ImageView)view.findViewById(R.id.imgbranch);
        setBranch();
        getTerm();
        getBankAccounts();
        view.findViewById(R.id.imgstartdate).setOnClickListener(clickListener);
        view.findViewById(R.id.imgenddate).setOnClickListener(clickListener);
        view.findViewById(R.id.btnsubmit).setOnClickListener(clickListener);
        view.findViewById(R.id.btnexport).setOnClickListener(clickListener);
        view.findViewById(R.id.rb1).setOnClickListener(clickListener);
        view.findViewById(R.id.rb2).setOnClickListener(clickListener);
        view.findViewById(R.id.rb3).setOnClickListener(clickListener);
    }
    /**
     * The branch row is shown only when branches exist. With exactly one branch it is preselected,
     * so getAccountHistory sends that branch's identifier.
     */
    private void setBranch() {
        if (listOfBranch.size() > 0) {
            relBranch.setVisibility(View.VISIBLE);
            try {
                setDropdownFilter(spBranch,imgBranch, listBranch);
                if (listBranch.size() == 1) {
                    spBranch.setText(listBranch.get(0));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Parses the cached term list into maps. Every key is read with getString, so an entry missing
     * any key throws, the loop stops and the dropdown is not set up; rows parsed before it stay in
     * listOfSchoolTerm.
     */
    private void getTerm() {
        listOfSchoolTerm.clear();
        try {
            JSONArray array = new JSONArray(pref.getTermCache());
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("School_Term_Identifier",
                        jsonObject.getString("School_Term_Identifier"));
                map.put("Begin_Date", jsonObject.getString("Begin_Date"));
                map.put("End_Date", jsonObject.getString("End_Date"));
                map.put("Term_Name", jsonObject.getString("Term_Name"));
                map.put("Note_Comment", jsonObject.getString("Note_Comment"));
                map.put("Current_Term_Indicator",
                        jsonObject.getString("Current_Term_Indicator"));
                map.put("Next_Term_Begin_Date",
                        jsonObject.getString("Next_Term_Begin_Date"));
                listOfSchoolTerm.add(map);
            }
            if (listOfSchoolTerm.size() > 0)
                setSpSchoolTerm();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Term names are collected in the same order as listOfSchoolTerm, so an index into one
     * addresses the other. The current term is preselected and its begin and end dates, converted
     * by Utils.getDateForAPP, are written into the date fields; picking another term overwrites
     * them. With duplicate names, indexOf resolves to the first matching term.
     */
    private void setSpSchoolTerm() {
        final List<String> list = new ArrayList<String>();
        for (HashMap<String, String> map : listOfSchoolTerm) {
            list.add(map.get("Term_Name"));
        }
        setDropdownFilter(spnSchoolTerm,imgSchoolTerm, list);
        // The index from getCurrentTermIndex is used on the name list, which lines up with
        // listOfSchoolTerm.
        spnSchoolTerm.setText(list.get(getCurrentTermIndex(listOfSchoolTerm)));
        // This check keeps indexOf from returning -1 when the text matches no term name.
        if (list.contains(spnSchoolTerm.getText().toString())) {
            int index = list.indexOf(spnSchoolTerm.getText().toString());
            etStartDate.setText(Utils.getDateForAPP(listOfSchoolTerm.get(index)
                    .get("Begin_Date")));
            etEndDate.setText(Utils.getDateForAPP(listOfSchoolTerm.get(index)
                    .get("End_Date")));
        }
        spnSchoolTerm
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view,
                                            int i, long l) {
                        if (list.contains(spnSchoolTerm.getText().toString())) {
                            int index = list.indexOf(spnSchoolTerm.getText()
                                    .toString());
                            etStartDate.setText(Utils
                                    .getDateForAPP(listOfSchoolTerm.get(index)
                                            .get("Begin_Date")));
                            etEndDate.setText(Utils
                                    .getDateForAPP(listOfSchoolTerm.get(index)
                                            .get("End_Date")));
                        }
                    }

                });
    }

    /**
     * Reads the cached accounts into listOfBankAccounts and builds one label per account;
     * accountLabel receives the labels built so far.
     */
    private void getBankAccounts() {
        listOfBankAccounts.clear();
        listFinAccount.clear();
        try {

            JSONArray jsonArray = new JSONArray(pref.getBankAccountCache());
            for (int i = 0; i < jsonArray.length(); i++) {
                HashMap<String, String> map = new HashMap<>();
                JSONObject j = jsonArray.getJSONObject(i);
                map.put("School_Bank_Account_Identifier", j.getString("School_Bank_Account_Identifier"));
                map.put("Bank_Account_Name", j.getString("Bank_Account_Name"));
                map.put("Mobile_Money_Number", j.getString("Mobile_Money_Number"));
                map.put("Bank_Name", j.getString("Bank_Name"));
                listOfBankAccounts.add(map);
            }
            for (int i = 0; i < listOfBankAccounts.size(); i++) {
                HashMap<String, String> map = listOfBankAccounts.get(i);
                listFinAccount.add(accountLabel(listFinAccount, map));
            }
            // The first account whose name contains the localized "cash" string becomes the
            // default. If none matches, index 0 is shown and accountId is taken from it. An
            // empty cache makes get(0) throw, so the selection listener is never attached.
            for (int i = 0; i < listFinAccount.size(); i++) {
                // Matching runs on the label from accountLabel, not on the raw account name, and
                // is case-sensitive.
                if (listFinAccount.get(i).contains(getString(R.string.cash))) {
                    cashAccountIndex = i;
                    accountId = listOfBankAccounts.get(i).get("School_Bank_Account_Identifier");
                    break;
                }
            }
            setDropdownFilter(spnBankAccount,imgFinAccount, listFinAccount);
            spnBankAccount.setText(listFinAccount.get(cashAccountIndex));
            // This assignment sets accountId for the default account whether or not a cash match
            // was found.
            accountId = listOfBankAccounts.get(cashAccountIndex).get("School_Bank_Account_Identifier");

            spnBankAccount.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The typed or picked text is mapped back by indexOf; labels are unique.
                    if (listFinAccount.contains(spnBankAccount.getText().toString())) {
                        int index = listFinAccount.indexOf(spnBankAccount.getText().toString());
                        accountId = listOfBankAccounts.get(index).get("School_Bank_Account_Identifier");
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With extraData, the caller's prebuilt URL is used as it is and the form values are ignored.
     * Otherwise the URL is built from the school id, accountId and the two dates converted by
     * Utils.sendDateToApi. The response is parsed into the three lists and the shared totals, then
     * drawn through setData.
     */
    private void getAccountHistory(HashMap<String, String> extraData) {
        String date1 = etStartDate.getText().toString().trim();
        String date2 = etEndDate.getText().toString().trim();
        date1 = Utils.sendDateToApi(date1);
        date2 = Utils.sendDateToApi(date2);
        HashMap<String, String> param = new HashMap<>();
        if (extraData != null) {
            param = extraData;
        } else {
            String url = "bank_account_history?" +
                    "school_id=" + pref.getSchoolId() +
                    "&bank_account_id=" + accountId +
                    "&start_date=" + date1 +
                    "&end_date=" + date2;
           // A typed branch that matches a label filters by that branch. Otherwise a user limited
           // to some branches is filtered by their own branch id, and a user with all branches
           // gets no branch filter.
           if (listBranch.contains(spBranch.getText().toString())) {
                int bran = listBranch.indexOf(spBranch.getText().toString());
                url = url + "&branch_identifiers=" + listOfBranch.get(bran).get("Branch_Identifier");
            } else if (!SchoolBranch.hasAllBranches) {
                url = url + "&branch_identifiers=" + SchoolBranch.getEmployeeBranchId();
            }
            // Constant.URL is prefixed here; the external path adds it itself in
            // setExternalScreenRequestUrl.
            param.put("url", Constant.URL + url);
        }
        new ParseController(getActivity(), ParseController.HttpMethod.GET, param, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                // The lists are cleared before parsing, so a new response never mixes with the
                // previous one.
                listOfBankHistoryItems.clear();
                listOfAccountOutFlowItems.clear();
                listOfAccountInflowItems.clear();
                try {
                    JSONArray responseJsonArray = new JSONArray(response);

                    // An empty array leaves the lists empty and only shows a message; rows drawn
                    // earlier are not removed from itemsLL here.
                    if (responseJsonArray.length() > 0) {
                        mainLl.setVisibility(View.VISIBLE);
                        // The totals restart here, so each successful query sums only its own
                        // rows.
                        tInflow = 0.0;
                        tOutflow = 0.0;
                        for (int i = 0; i < responseJsonArray.length(); i++) {
                            HashMap<String, String> map = new HashMap<>();
                            JSONObject jsonObject = responseJsonArray.getJSONObject(i);
                            //transaction details
                            map.put("Inflow_Outflow", jsonObject.getString("Inflow_Outflow"));
                            map.put("General_Ledger_Identifier", jsonObject.getString("General_Ledger_Identifier"));
                            map.put("Created_By", jsonObject.getString("Created_By"));
                            map.put("Account_Balance", jsonObject.getString("Account_Balance"));
                            // The Balance key holds the server's Previous_General_Ledger_Balance;
                            // the rows, the export and the closing balance all read it.
                            map.put("Balance", jsonObject.getString("Previous_General_Ledger_Balance"));
                            map.put("Transaction_Description", jsonObject.getString("Transaction_Description"));
                            map.put("Amount", jsonObject.getString("Amount"));
                            // optString lets a row without a creation time through with a single
                            // space, while every other field uses getString and aborts the whole
                            // parse if it is missing.
                            map.put("Created_Datetime", jsonObject.optString("Created_Datetime", " "));
                            map.put("Transaction_Type", jsonObject.getString("Trasaction_Type"));
                            map.put("GL_Account_Name", jsonObject.getString("GL_Account_Name"));
                            map.put("Payer_Payee", jsonObject.getString("Payer_Payee"));
                            map.put("Bank_Account_Name",
                                    jsonObject.getString("Bank_Account_Name"));
                            map.put("Bank_Account_Number",
                                    jsonObject.getString("Bank_Account_Number"));
                            map.put("Updated_By", jsonObject.getString("Updated_By"));
                            map.put("Updated_Datetime", jsonObject.getString("Updated_Datetime"));
                            map.put("Cheque_Number", jsonObject.getString("Cheque_Number"));
                            map.put("Bill_Payment_Receipt_S3_URL", jsonObject.getString("Bill_Payment_Receipt_S3_URL"));
                            map.put("Currency_Short_Symbol", jsonObject.getString("Currency_Short_Symbol"));

                            // Any value other than Inflow, in any letter case, is counted as a
                            // Debit outflow.
                            if (map.get("Inflow_Outflow").equalsIgnoreCase("Inflow")) {
                                map.put("Credit_Debit", "Credit");
                                // A non-numeric Amount throws here and lands in the catch. That
                                // empties the lists and the panel, and setData is not called for
                                // this response.
                                tInflow += Double.parseDouble(map.get("Amount"));
                                listOfAccountInflowItems.add(map);
                            } else {
                                map.put("Credit_Debit", "Debit");
                                tOutflow += Double.parseDouble(map.get("Amount"));
                                listOfAccountOutFlowItems.add(map);
                            }

                            // The closing balance is the Balance of the last element in server
                            // order, taken before the lists are reversed.
                            if (i == responseJsonArray.length() - 1) {
                                closingBalance = Double.parseDouble(map.get("Balance"));
                            }
                            listOfBankHistoryItems.add(map);
                        }
                        // Reversing puts the last server element first in each list; reversing all
                        // three together keeps their orders consistent.
                        Collections.reverse(listOfBankHistoryItems);
                        Collections.reverse(listOfAccountInflowItems);
                        Collections.reverse(listOfAccountOutFlowItems);
                        // setData gets the full list, whatever filter was chosen before.
                        setData(listOfBankHistoryItems);
                    } else {
                        displayMessage(getString(R.string.fail_record));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listOfBankHistoryItems.clear();
                    listOfAccountOutFlowItems.clear();
                    listOfAccountInflowItems.clear();
                    itemsLL.removeAllViews();
                    tvTInflow.setText("");
                    tvTOutflow.setText("");
                    tvTBal.setText("");
                    mainLl.setVisibility(View.GONE);
                }

            }

            @Override
            public void onFailed(String response) {
                // A failure is only logged; no message is shown and the lists keep their previous
                // content.
                Log.println(Log.ERROR, "Bank History Api", response);
            }
        });
    }

    /**
     * A date picker is created on every click, but it is shown only for the two date icons.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            DatePickerFragment newFragment = new DatePickerFragment();
            switch (view.getId()) {
                // The totals are cleared and the panel hidden before validation, so a rejected
                // form also hides the earlier result.
                case R.id.btnsubmit:
                    tvTInflow.setText("");
                    tvTOutflow.setText("");
                    tvTBal.setText("");
                    mainLl.setVisibility(View.GONE);
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                        String startDateStr = etStartDate.getText().toString();
                        String endDateStr = etEndDate.getText().toString();

                        // Checks run in this order and stop at the first failure: the account
                        // label is known, both dates are present, both pass
                        // Utils.chkUIDateIsValid, and the start is not after the end. The same
                        // start and end date passes, because only compareTo above zero is
                        // rejected. A parse failure is caught below, and no request is made.
                        if (!listFinAccount.contains(spnBankAccount.getText().toString())) {
                            Utils.showToast(getActivity(), strAccount[0]);
                        } else if (startDateStr.length() == 0) {
                            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.start_date));
                        } else if (endDateStr.length() == 0) {
                            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.end_date));
                        } else if (!Utils.chkUIDateIsValid(startDateStr)) {
                            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                        } else if (!Utils.chkUIDateIsValid(endDateStr)) {
                            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                        } else if(sdf.parse(startDateStr).compareTo(sdf.parse(endDateStr)) > 0) {
                            Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                            return;
                        } else {
                            getAccountHistory(null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.btnexport:
                    // Export requires the cash flow export permission. The email typed in the
                    // dialog is passed along with exportArray as the last setData built it, which
                    // is still null if nothing has been drawn.
                    if (pref.getPERMISSION_CASHFLOWEXPORT()) {
                        final Dialog dialog = new Dialog(getActivity());
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.selectexportreporttypedialog);
                        Button btntitle = (Button) dialog.findViewById(R.id.btntitle);
                        btntitle.setText(getString(R.string.enter_email));
                        final EditText edtReceiverEmail = (EditText)dialog.findViewById(R.id.edtreceiver_email);
                        Button btnSendEmail = (Button)dialog.findViewById(R.id.btnsubmit);
                        btnSendEmail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Utils.hideSoftKeyboard(getActivity(),v);
                                exportArray(pref, getString(R.string.bank_account_history), edtReceiverEmail.getText().toString(), exportArray);
                                dialog.dismiss();
                            }
                        });
                        Button btnclose = (Button) dialog.findViewById(R.id.btnclose);
                        btnclose.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }
                    break;
                case R.id.imgstartdate:
                    newFragment.setEditTextToDisplay(etStartDate);
                    newFragment.show(getChildFragmentManager(), null);
                    break;
                case R.id.imgenddate:
                    newFragment.setEditTextToDisplay(etEndDate);
                    newFragment.show(getChildFragmentManager(), null);
                    break;
                // The three radio buttons switch the drawn list among inflow rows, outflow rows
                // and all rows without making a new request.
                case R.id.rb1:
                    setData(listOfAccountInflowItems);
                    break;
                case R.id.rb2:
                    setData(listOfAccountOutFlowItems);
                    break;
                case R.id.rb3:
                    setData(listOfBankHistoryItems);
                    break;
            }
        }
    };

    /**
     * Redraws itemsLL from the given list and rebuilds exportArray from the same rows, so the
     * export follows the current filter and sort. It also hands the list to listOfExport. The
     * header totals use the shared full-response figures whichever list is passed.
     */
    private void setData(final ArrayList<HashMap<String, String>> arrayList) {
        itemsLL.removeAllViews();
        listOfExport = arrayList;
        exportArray = null;
        exportArray = new JSONArray();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < arrayList.size(); i++) {
            View view = inflater.inflate(R.layout.rowbankaccounthistory, itemsLL, false);
            // The tag is the row's position in arrayList. A re-sort goes through sortDateAmount,
            // which calls setData again, so the tags are rebuilt to match the new order.
            view.setTag(i);
            final HashMap<String, String> map = arrayList.get(i);
            TextView tvdate = (TextView) view.findViewById(R.id.tvdate),
                    tvdescription = (TextView) view.findViewById(R.id.tvdescription),
                    tvinflow = (TextView) view.findViewById(R.id.tvinflow),
                    tvoutflow = (TextView) view.findViewById(R.id.tvoutflow),
                    tvbalance = (TextView) view.findViewById(R.id.tvbalance);
            tvdate.setText(getTextDesk(Utils.getDateForAPP(map.get("Created_Datetime"))));
            tvdescription.setText(map.get("Transaction_Type"));
            // With this pattern, 1234567.5 shows as 1,234,567.50 and 0 shows as 0.00.
            DecimalFormat double2 = new DecimalFormat("#,###,##0.00");
            tvbalance.setText(double2.format(Double.parseDouble(map.get("Balance"))));
            // The inflow column shows the word Credit or Debit, while the outflow column shows the
            // amount.
            tvinflow.setText(map.get("Credit_Debit"));
            tvoutflow.setText(double2.format(Double.parseDouble(map.get("Amount"))));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = (int) view.getTag();
                    HashMap<String, String> details = arrayList.get(pos);
                    // An open dialog tagged dialog1 is removed first, so only one detail dialog
                    // exists. The row's map reaches the dialog through the static
                    // BankAccountHistoryDialog.hashMap, which is set just before show.
                    FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                    Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog1");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    BankAccountHistoryDialog.hashMap = details;
                    DialogFragment editNameDialog = new BankAccountHistoryDialog();
                    editNameDialog.setTargetFragment(BankAccountHistoryFragment.this, 12);
                    editNameDialog.show(ft, "dialog1");
                }
            });
            // The header listeners are reassigned on every row with the same list, so after the
            // loop they sort the list currently drawn. An empty list leaves the previous listeners
            // in place.
            tvAmount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sortDateAmount(arrayList, "Amount");
                }
            });
            tvCreatedDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sortDateAmount(arrayList, "Date");
                }
            });
            itemsLL.addView(view);
            // build the row for the export report
            try {
                JSONObject object = new JSONObject();
                object.put(getString(R.string.transaction_id), map.get("General_Ledger_Identifier"));
                object.put("Transaction Account Name", getText(map.get("GL_Account_Name")));
                object.put("Inflow/Outflow", map.get("Inflow_Outflow"));
                object.put("Amount", map.get("Amount"));
                object.put("Payer Payee", getText(map.get("Payer_Payee")));
                object.put("Bank Account Name", map.get("Bank_Account_Name"));
                object.put("Bank Account Number", map.get("Bank_Account_Number"));
                object.put("Account Balance", map.get("Balance"));
                object.put("Created By", map.get("Created_By"));
                object.put("Created Date", Utils.getDateForAPP(map.get("Created_Datetime")));
                object.put("Updated By", map.get("Updated_By"));
                object.put("Updated Date", Utils.getDateForAPP(map.get("Updated_Datetime")));
                object.put("Transaction Type", map.get("Transaction_Type"));
                object.put("Currency", map.get("Currency_Short_Symbol"));
                object.put("Cheque Number", getText(map.get("Cheque_Number")));
                object.put("Receipt  Link", getText(map.get("Bill_Payment_Receipt_S3_URL")));

                exportArray.put(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The opening balance is derived backwards from the closing one. With a closing balance of
        // 500, credits of 100 and debits of 40, it is 500 - 100 + 40 = 440, and Net shows 60. The
        // totals always cover the full response, so the inflow or outflow filter changes the rows
        // but not these figures.
        openingBalance = closingBalance - tInflow + tOutflow;
        DecimalFormat double2 = new DecimalFormat("#,###,##0.00");

        tvTInflow.setText(getString(R.string.credit) + " : " + double2.format(tInflow));
        tvTOutflow.setText(getString(R.string.debit) + " : " + double2.format(tOutflow));
        tvTBal.setText(getString(R.string.net) + " : " + double2.format(tInflow - tOutflow));
        tvOpeningBalance.setText(String.format("Opening Bal : %s", double2.format(openingBalance)));
        tvClosingBalance.setText(String.format("Closing Bal : %s", double2.format(closingBalance)));
    }

    /**
     * Sorts the given list in place, so a backing list such as listOfBankHistoryItems keeps the
     * new order when the filter buttons redraw it later. Dates compare as raw Created_Datetime
     * strings; when dateAsc is true the ascending sort is reversed, giving descending string
     * order. The flag then flips, so taps alternate. For amounts, the direction comes from
     * amountAsc through Utils.sortDouble, and that flag flips after drawing.
     */
    private void sortDateAmount(final ArrayList<HashMap<String, String>> list, final String type) {
        Collections.sort(list, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                if (type.equalsIgnoreCase("Date")) {
                    return o1.get("Created_Datetime").compareTo(o2.get("Created_Datetime"));
                } else if (type.equalsIgnoreCase("Amount")) {
                    String d = convertNullToZerp(o1.get("Amount")),
                            d1 = convertNullToZerp(o2.get("Amount"));
                    return Utils.sortDouble(Double.parseDouble(d), Double.parseDouble(d1), amountAsc);
                }
                return 0;
            }
        });
        if (type.equalsIgnoreCase("Date")) {
            if (dateAsc) {
                Collections.reverse(list);
            }
            setData(list);
            dateAsc = !dateAsc;
        } else if (type.equalsIgnoreCase("Amount")) {
            setData(list);
            amountAsc = !amountAsc;
        }
    }

    /**
     * Builds a request URL only from the keys the details map carries: a ledger id, an account id,
     * and either a start and end date pair or one Date used as both ends. Dates go through
     * Utils.getDateForAPI here rather than sendDateToApi. The form fields are not updated, and
     * getAccountHistory uses this URL unchanged.
     */
    private void setExternalScreenRequestUrl(HashMap<String, String> extraData) {
        HashMap<String, String> param = new HashMap<>();
        String url = Constant.URL + "bank_account_history?school_id=" + pref.getSchoolId();
        if (extraData.containsKey("General_Ledger_Identifier")) {
            url += "&gl_id=" + extraData.get("General_Ledger_Identifier");
        }
        if (extraData.containsKey("School_Bank_Account_Identifier")) {
            url += "&bank_account_id=" + extraData.get("School_Bank_Account_Identifier");
        }
        // When both pair keys are present, the pair takes priority over Date.
        if (extraData.containsKey("Start_Date") && extraData.containsKey("End_Date")) {
            url += "&start_date=" + Utils.getDateForAPI(extraData.get("Start_Date")) +
                    "&end_date=" + Utils.getDateForAPI(extraData.get("End_Date"));
        } else if (extraData.containsKey("Date")) {
            url += "&start_date=" + Utils.getDateForAPI(extraData.get("Date")) +
                    "&end_date=" + Utils.getDateForAPI(extraData.get("Date"));
        }
        // Only the employee's own branch can be applied here, and only when the user does not have
        // all branches; the branch dropdown is not consulted.
        if (!SchoolBranch.hasAllBranches)
            url = url + "&branch_identifiers=" + SchoolBranch.getEmployeeBranchId();
        param.put("url", url);
        getAccountHistory(param);
    }

}
