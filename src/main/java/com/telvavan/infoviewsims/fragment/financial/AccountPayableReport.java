/*
 * Builds a payables report screen: filter dropdowns and a date range feed one expenses query, and
 * the unpaid rows it returns are drawn into a list with a running total. Dropdown labels are built
 * from parsed JSON map lists, and the two lists are matched by index. callApi resolves each typed
 * label back to its record's identifier through that index. chkResponse turns the response into
 * Transaction objects, and setDataToListView draws them. Currency changes, column sorting and the
 * export button all reuse listofAccrualTransactions and the exportArray rebuilt on each draw.
 * Views must be bound by initUI before any parsing method writes to them.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.dialog.SchoolExpenseDetailsDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.model.Transaction;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Filter screen for the payables report; it keeps the parsed rows, the dropdown data and the sort
 * direction as instance state shared by its listeners and network callbacks.
 */
public class AccountPayableReport extends BaseFragment {

    private AutoCompleteTextView spBranch, spAccountType, spSchoolTerm, spnCreatedBy, spnFinancialAccount;
    private EditText etStartDate, etEndDate;
    private LinearLayout linearLayout;
    private RelativeLayout relBranch;
    private TextView tvtotalrevenue, tvTotalCount;
    private ImageView imgBranch, imgAccountType, imgCreatedBy, imgSchoolTerm, imgBeginDate, imgEndDate, imgFinAccount;
    private Spinner spCurrency;
    /**
     * Rows currently shown; cleared per query, filled by chkResponse, reordered by sorting and
     * replaced wholesale by currency conversion.
     */
    private ArrayList<Transaction> listofAccrualTransactions = new ArrayList<>();
    /**
     * Snapshots of the static branch lists taken when the fragment is constructed; listofBranch
     * and listBranch are index-aligned, so callApi finds a branch record at the position of its
     * label.
     */
    private List<HashMap<String, String>> listofBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    private List<HashMap<String, String>> listofAccountType = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfBankAccount = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfCreatedBy = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    private ArrayList<Transaction> listofExport = new ArrayList<>();
    /**
     * Each display list here pairs with a map list by index: listAccountType with
     * listofAccountType, listCreatedBy with listOfCreatedBy, listFinAccount with
     * listOfBankAccount. indexOf returns the first match, so duplicate labels always resolve to
     * the first matching record; listFinAccount has none, as a repeated account label gets the
     * account identifier.
     */
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch), listAccountType = new ArrayList<>(), listCreatedBy = new ArrayList<>(), listFinAccount = new ArrayList<>();
    private UserPreference pref;
    private SchoolCurrency schoolCurrency;
    /**
     * Names of the amount fields that changeTransList converts when the currency changes; filled
     * only when a response has rows and cleared before each new parse.
     */
    private List<String> amtKeys = new ArrayList<>();
    /**
     * totalTypeAmount is reset and re-summed by chkResponse and again by setDataToListView, so it
     * reflects the last list drawn.
     */
    double totalTypeAmount = 0, tvTotalAmount = 0;
    /**
     * Export payload rebuilt on every draw, so it follows the current row order; it stays null
     * until rows have been drawn once.
     */
    private JSONArray exportArray = null;
    /**
     * One direction flag shared by all sortable columns and flipped after each sort, so
     * consecutive clicks alternate direction even across different columns.
     */
    private boolean asc_desc = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound in initUI before linksFromUIs runs, because linksFromUIs may call
        // callApi, which reads the date fields and the dropdown texts.
        View view = inflater.inflate(R.layout.accountpayablereport, container, false);
        setTitle(getString(R.string.account_pay_report));
        pref = new UserPreference(getActivity());
        schoolCurrency = new SchoolCurrency();
        initUI(view);
        linksFromUIs();

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Bank accounts and creators load asynchronously, in no fixed order; until each arrives
        // its label list is empty, so callApi's contains check fails and that filter is left out
        // of the URL.
        getBankAccounts();
        getCreatedBy();
    }

    private void initUI(View view) {
        spBranch = view.findViewById(R.id.spbranch);
        spAccountType = view.findViewById(R.id.spaccounttype);
        spSchoolTerm = view.findViewById(R.id.spschoolterm);
        spnCreatedBy = view.findViewById(R.id.spcreatedby);
        spnFinancialAccount = view.findViewById(R.id.spfinancialaccount);
        etStartDate = view.findViewById(R.id.etstartdate);
        etEndDate = view.findViewById(R.id.etenddate);
        linearLayout = view.findViewById(R.id.linearlayout);
        relBranch = view.findViewById(R.id.relbranch);
        imgBeginDate = view.findViewById(R.id.imgstartdate);
        imgEndDate = view.findViewById(R.id.imgenddate);
        // Both date icons share one listener, which picks the target field from the clicked view's
        // id.
        imgBeginDate.setOnClickListener(mShowDateDialog);
        imgEndDate.setOnClickListener(mShowDateDialog);
        tvtotalrevenue = view.findViewById(R.id.tvtotalrevenue);
        tvTotalCount = view.findViewById(R.id.tvtotalcount);
        imgBranch = view.findViewById(R.id.imgbranch);
        imgSchoolTerm = view.findViewById(R.id.imgschoolterm);
        imgFinAccount = view.findViewById(R.id.imgfinaccount);
        imgAccountType = view.findViewById(R.id.imgaccounttype);
        imgCreatedBy = view.findViewById(R.id.imgcreatedby);
        // Branches and account types come from static or cached data. Terms must load after the
        // date fields are bound, because getSchoolTerm writes the current term's dates into them.
        setBranchSpinner();
        checkResponseAccountType(pref.getAccountTypeCache());
        getSchoolTerm();
        view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callApi();
            }
        });

        view.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Permission is checked when the dialog opens and again on submit, so the export
                // is blocked if the preference changes while the dialog is open.
                if (pref.getPERMISSION_SCHOOLEXPENSEEXPORT()) {
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.selectexportreporttypedialog);
                    final EditText edtReceiver = (EditText) dialog.findViewById(R.id.edtreceiver_email);
                    dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            if (pref.getPERMISSION_SCHOOLEXPENSEEXPORT()) {
                                Utils.hideSoftKeyboard(getActivity(), v);
                                String accountPayable = getString(R.string.schoolexpensereport);
                                // Sends the receiver text from the dialog along with the export
                                // array as it was at the last draw.
                                exportArray(pref, accountPayable, edtReceiver.getText().toString(), exportArray);
                                dialog.dismiss();

                            } else {
                                Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                            }
                        }
                    });

                    dialog.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                    // Layout size is set after show() so the dialog spans the screen width.
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });


        // Each column header sorts by its own key; the comparator in sortListner switches on the
        // clicked view's id.
        view.findViewById(R.id.tvname).setOnClickListener(sortListner);
        view.findViewById(R.id.tvtype).setOnClickListener(sortListner);
        view.findViewById(R.id.tvamount).setOnClickListener(sortListner);
        view.findViewById(R.id.tvdate).setOnClickListener(sortListner);
        spCurrency = view.findViewById(R.id.spcurrency);
        view.findViewById(R.id.imgcurrency).setOnClickListener(v -> spCurrency.performClick());
        // Spinner labels come from listShortCurrency2, and onItemSelected maps the position to an
        // id through listCurrencyID2, so the two static lists must stay index-aligned.
        spCurrency.setAdapter(defaultSpinner(SchoolCurrency.listShortCurrency2));
        spCurrency.setSelection(0);
        spCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String currencyID = SchoolCurrency.listCurrencyID2.get(position);
                // The first entry hides the total line; any other currency shows it.
                if (position == 0)
                    tvtotalrevenue.setVisibility(View.INVISIBLE);
                else
                    tvtotalrevenue.setVisibility(View.VISIBLE);
                // Without loaded rows there is nothing to convert. Otherwise the converted list
                // replaces the current one, and the redraw recomputes the total from the converted
                // values.
                if (listofAccrualTransactions.size() > 0) {
                    listofAccrualTransactions = schoolCurrency.changeTransList(listofAccrualTransactions, amtKeys, currencyID);
                    setDataToListView();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * The branch row is shown only when branches exist; with exactly one branch its label is
     * pre-filled, so callApi adds that branch_id without user input.
     */
    private void setBranchSpinner() {
        if (listofBranch != null && listofBranch.size() != 0) {
            relBranch.setVisibility(View.VISIBLE);
            setDropdownFilter(spBranch, imgBranch, listBranch);
            if (listBranch.size() == 1) {
                spBranch.setText(listBranch.get(0));
            }
        }
    }

    /**
     * Rebuilds the display names in the same order as listofAccountType, keeping the index pairing
     * that callApi relies on.
     */
    private void setAccountType() {
        listAccountType.clear();
        for (HashMap<String, String> accountType : listofAccountType) {
            listAccountType.add(accountType.get("GL_Account_Name"));
        }
        setDropdownFilter(spAccountType, imgAccountType, listAccountType);
    }

    // Account Type - Response
    private void checkResponseAccountType(String response) {
        try {
            listofAccountType.clear();
            JSONArray array = new JSONArray(response);
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    HashMap<String, String> lookVendor = new HashMap<>();
                    JSONObject object = array.getJSONObject(i);
                    lookVendor.put("GL_Account_Type_Identifier", object.getString("GL_Account_Type_Identifier"));
                    lookVendor.put("GL_Account_Type_Parent_Identifier", object.getString("GL_Account_Type_Parent_Identifier"));
                    lookVendor.put("GL_Account_Name", object.getString("GL_Account_Name"));
                    lookVendor.put("GL_Account_Description", object.getString("GL_Account_Description"));
                    listofAccountType.add(lookVendor);
                }
            }
            // Runs even for an empty array, so the dropdown is then set with an empty list.
            setAccountType();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the school's bank accounts for the financial-account filter; every key is read with
     * getString, so one record without a key aborts parsing of the rest.
     */
    private void getBankAccounts() {
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "school/school_bank_account?school_id=" + pref.getSchoolId());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, false, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        // The response can arrive after the fragment is detached; without this
                        // check, getActivity and the view fields could be used on a dead screen.
                        if (isAdded()) {
                            listOfBankAccount.clear();
                            try {
                                JSONArray array = new JSONArray(response);
                                for (int i = 0; i < array.length(); i++) {
                                    HashMap<String, String> item = new HashMap<>();
                                    JSONObject object = array.getJSONObject(i);
                                    item.put("School_Bank_Account_Identifier", object.getString("School_Bank_Account_Identifier"));
                                    item.put("Bank_Account_Name", object.getString("Bank_Account_Name"));
                                    item.put("Mobile_Money_Number", object.getString("Mobile_Money_Number"));
                                    item.put("Bank_Name", object.getString("Bank_Name"));
                                    listOfBankAccount.add(item);
                                }
                                // With an empty response the old labels are left in place; they
                                // are rebuilt only when at least one account was parsed.
                                if (listOfBankAccount.size() > 0) {
                                    listFinAccount.clear();
                                    for (HashMap<String, String> item : listOfBankAccount) {
                                        // When the account name is blank, the bank name is used as
                                        // the label. A repeated label gets the account identifier,
                                        // so each account can be told apart.
                                        listFinAccount.add(accountLabel(listFinAccount, item));
                                    }
                                    setDropdownFilter(spnFinancialAccount, imgFinAccount, listFinAccount);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailed(String response) {
                    }
                });
    }

    /**
     * Fetches the users who created financial entries, then narrows them by branch through
     * SchoolBranch.filterBranch before building name labels.
     */
    private void getCreatedBy() {
        HashMap<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "school/financial_createdby" + "?school_id=" + pref.getSchoolId());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, false, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        // Same detach guard as the bank-account callback.
                        if (isAdded()) {
                            listOfCreatedBy.clear();
                            try {
                                JSONArray array = new JSONArray(response);
                                if (array.length() > 0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject obj = array.getJSONObject(i);
                                        HashMap<String, String> map = new HashMap<>();
                                        map.put("Created_By", obj.getString("Created_By"));
                                        map.put("User_Identifier", obj.getString("User_Identifier"));
                                        map.put("Person_Identifier", obj.getString("Person_Identifier"));
                                        map.put("Frist_Name", obj.getString("Frist_Name"));
                                        map.put("Middle_Name", obj.getString("Middle_Name"));
                                        map.put("Last_Name", obj.getString("Last_Name"));
                                        map.put("Branch_Identifier", obj.getString("Branch_Identifier"));
                                        listOfCreatedBy.add(map);
                                    }
                                }

                                if (listOfCreatedBy.size() > 0) {
                                    // The map list is replaced by the filtered copy before labels
                                    // are built from it, so listCreatedBy and listOfCreatedBy stay
                                    // index-aligned for callApi.
                                    listOfCreatedBy = new ArrayList<>(SchoolBranch.filterBranch(listOfCreatedBy));
                                    listCreatedBy.clear();
                                    for (HashMap<String, String> item : listOfCreatedBy) {
                                        // The label is first, middle and last name joined by
                                        // spaces, with the middle name passed through getText. Two
                                        // users with the same label resolve to the first one
                                        // through indexOf.
                                        String employeeName = item.get("Frist_Name") + " " + getText(item.get("Middle_Name")) + " " + item.get("Last_Name");
                                        listCreatedBy.add(employeeName);
                                    }
                                    setDropdownFilter(spnCreatedBy, imgCreatedBy, listCreatedBy);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailed(String response) {
                    }
                });
    }

    /**
     * Reads terms from the cached JSON rather than the network. The term flagged as current fills
     * both date fields, and if several are flagged, the last one wins.
     */
    private void getSchoolTerm() {
        try {
            listOfSchoolTerm.clear();
            JSONArray array = new JSONArray(pref.getTermCache());
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                HashMap<String, String> lookVendor = new HashMap<>();
                lookVendor.put("School_Term_Identifier", object.getString("School_Term_Identifier"));
                lookVendor.put("Begin_Date", object.getString("Begin_Date"));
                lookVendor.put("End_Date", object.getString("End_Date"));
                lookVendor.put("Term_Name", object.getString("Term_Name"));
                lookVendor.put("Note_Comment", object.getString("Note_Comment"));
                lookVendor.put("Current_Term_Indicator", object.getString("Current_Term_Indicator"));
                lookVendor.put("Next_Term_Begin_Date", object.getString("Next_Term_Begin_Date"));
                listOfSchoolTerm.add(lookVendor);

                if (object.getString("Current_Term_Indicator").equals("1")) {
                    String sDate = object.getString("Begin_Date");
                    String eDate = object.getString("End_Date");
                    // Cached dates are converted into the display format that callApi later
                    // validates and parses as dd/MM/yyyy.
                    String sFDate = Utils.getDateForAPP(sDate);
                    String eFDate = Utils.getDateForAPP(eDate);

                    etEndDate.setText(eFDate);
                    etStartDate.setText(sFDate);

                }
            }

            // The term dropdown is only set when the cache holds at least one term.
            if (array.length() > 0)
                setSpSchoolTerm();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void setSpSchoolTerm() {
        final List<String> list = new ArrayList<>();
        for (HashMap<String, String> post : listOfSchoolTerm) {
            list.add(post.get("Term_Name"));
        }
        setDropdownFilter(spSchoolTerm, imgSchoolTerm, list);
        // Picking a term overwrites both date fields; the user can still edit them or use the date
        // pickers afterward.
        spSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The picked name is looked up in list, which is index-aligned with
                // listOfSchoolTerm, so a filtered dropdown still resolves to the right term.
                if (list.contains(spSchoolTerm.getText().toString())) {
                    position = list.indexOf(spSchoolTerm.getText().toString());
                    String sDate = listOfSchoolTerm.get(position).get("Begin_Date");
                    String eDate = listOfSchoolTerm.get(position).get("End_Date");
                    String sFDate = Utils.getDateForAPP(sDate);
                    String eFDate = Utils.getDateForAPP(eDate);

                    etStartDate.setText(sFDate);
                    etEndDate.setText(eFDate);
                }
            }
        });

    }

    /**
     * Validates the date range, then builds the expenses URL with only the filters whose text
     * exactly matches a known label. Typed text that matches no entry is silently ignored.
     */
    private void callApi() {
        final String begin = etStartDate.getText().toString(), end = etEndDate.getText().toString(), accBran = spBranch.getText().toString(), accountType = spAccountType.getText().toString(), createdBy = spnCreatedBy.getText().toString(), finAccount = spnFinancialAccount.getText().toString();
        // This pattern must match the display format written into the date fields, or parse()
        // throws and the catch below drops the request with no message.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        // Checks run in order (empty start, empty end, invalid start, invalid end), and only the
        // first failure is shown.
        if (begin.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.start_date));
        } else if (end.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.end_date));
        } else if (!Utils.chkUIDateIsValid(begin)) {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
        } else if (!Utils.chkUIDateIsValid(end)) {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
        } else {
            try {
                Date beginDate = dateFormat.parse(begin);
                Date endDate = dateFormat.parse(end);

                // Equal dates pass; only a start later than the end is rejected.
                if (beginDate.compareTo(endDate) > 0) {
                    Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                } else {
                    String url = Constant.URL + "school/expenses?school_id=" + pref.getSchoolId() + "&start_date=" + Utils.getFormatDateAPI(begin) + "&end_date=" + Utils.getFormatDateAPI(end);

                    // If no branch is chosen and the user does not have all branches, the query is
                    // limited to the employee's branches; an explicit branch_id replaces that
                    // limit.
                    boolean noBranchFiltered = true;
                    if (listBranch.contains(accBran)) {
                        noBranchFiltered = false;
                        // Integer.parseInt throws on a non-numeric identifier; the catch at the
                        // bottom then swallows it and no request is sent.
                        int branchId = Integer.parseInt(listofBranch.get(listBranch.indexOf(accBran)).get("Branch_Identifier"));
                        url += "&branch_id=" + branchId;
                    }

                    if (listAccountType.contains(accountType)) {
                        int accountTypeId = Integer.parseInt(listofAccountType.get(listAccountType.indexOf(accountType)).get("GL_Account_Type_Identifier"));
                        url += "&account_type_id=" + accountTypeId;
                    }

                    if (listCreatedBy.contains(createdBy)) {
                        // The creator filter sends the Created_By value as text, without numeric
                        // parsing.
                        String id = listOfCreatedBy.get(listCreatedBy.indexOf(createdBy)).get("Created_By");
                        url += "&created_by=" + id;
                    }

                    if (listFinAccount.contains(finAccount)) {
                        int accountId = Integer.parseInt(listOfBankAccount.get(listFinAccount.indexOf(finAccount)).get("School_Bank_Account_Identifier"));
                        url += "&bank_account_id=" + accountId;
                    }

                    if (noBranchFiltered && !SchoolBranch.hasAllBranches)
                        url += "&branch_identifiers=" + SchoolBranch.getEmployeeBranchId();

                    Map<String, String> params = new HashMap<>();
                    params.put("url", url);
                    new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading),
                            new ParseController.AsyncTaskCompleteListener() {
                                @SuppressLint("SetTextI18n")
                                @Override
                                public void onSuccess(String response) {
                                    // Drops the response if the fragment was detached while the
                                    // request ran.
                                    if (!isAdded())
                                        return;
                                    // Old rows, views, totals and amount keys are cleared before
                                    // parsing, so an empty or failed parse leaves a blank report
                                    // instead of stale rows.
                                    listofAccrualTransactions.clear();
                                    linearLayout.removeAllViews();
                                    totalTypeAmount = 0;
                                    tvtotalrevenue.setText(getString(R.string.total_amount) + ": " + new DecimalFormat("#,###,##0.00").format(totalTypeAmount));
                                    tvTotalCount.setText(getString(R.string.total_trans) + ": 0");
                                    amtKeys.clear();
                                    chkResponse(response);
                                }

                                @Override
                                public void onFailed(String response) {
                                    Utils.showToast(getActivity(), response);
                                }
                            });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Parses the expenses response into Transaction rows. It sums their payable amounts, sorts
     * them by creation date and draws them. Any JSON error shows the raw response as a toast.
     */
    public void chkResponse(String response) {
        try {
            JSONArray array = new JSONArray(response);
            totalTypeAmount = 0;

            if (array.length() > 0) {
                // These keys are added once per non-empty response; callApi clears the list first,
                // so repeated queries don't accumulate duplicates.
                amtKeys.add("GL_Item_Amount");
                amtKeys.add("GL_Item_Amount_Balance");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    String type = object.optString("Trasaction_Type");
                    String employeeName = "";
                    if (object.has("Vendor_Name"))
                        employeeName = object.optString("Vendor_Name");
                    String currencySymbol = object.optString("Currency_Short_Symbol");

                    // Only unpaid expense items count as payables; payments and vouchers are skipped
                    if (!type.toLowerCase().contains("payment") && !object.getString("Bill_Line_Item_Status").equalsIgnoreCase("paid") && !type.toLowerCase().contains("voucher")) {
                        Transaction t = new Transaction();
                        // The identifier may arrive as a number or a string; going through
                        // toString handles both before parsing.
                        t.setId(Integer.parseInt(object.get("General_Ledger_Identifier").toString()));
                        t.setTransactiontype(type);
                        t.setTransactionAccountName(object.getString("GL_Item_Name"));
                        t.setCreateddate(object.getString("Created_Datetime"));
                        t.setUpdatedDate(object.getString("Updated_Datetime"));
                        t.setClassroom_Name(employeeName);
                        t.setStatus(object.getString("Bill_Line_Item_Status"));
                        t.setDesc(object.getString("Transaction_Description"));
                        t.setCurrencySymbol(currencySymbol);
                        t.setPayer_Payee(object.getString("Payer_Payee"));
                        t.setCreatedBy(object.getString("Created_By"));
                        t.setUpdatedBy(object.getString("Updated_By"));
                        t.setPaymentMode(object.optString("Payment_Mode", " "));
                        t.setAccountName(object.optString("Bank_Account_Name", " "));
                        t.setBankAccountNumber(object.getString("Bank_Account_Number"));

                        t.setCurrencyID(object.optString("Currency_Identifier"));
                        t.setBaseCurrencyID(object.optString("Base_Currency_Identifier"));
                        t.setBaseCurrencyRate(object.optString("Base_Currency_Exchange_Rate"));
                        t.setExCurrencyID_1(object.optString("Foreign_Currency_Identifier_1"));
                        t.setExCurrencyRate_1(object.optString("Foreign_Currency_Identifier_1_Exchange_Rate"));
                        t.setExCurrencyID_2(object.optString("Foreign_Currency_Identifier_2"));
                        t.setExCurrencyRate_2(object.optString("Foreign_Currency_Identifier_2_Exchange_Rate"));
                        t.setExCurrencyID_3(object.optString("Foreign_Currency_Identifier_3"));
                        t.setExCurrencyRate_3(object.optString("Foreign_Currency_Identifier_3_Exchange_Rate"));

                        // Missing or non-numeric amounts count as 0 instead of throwing.
                        double amount = object.optDouble("GL_Item_Amount", 0);
                        double balance_amount = object.optDouble("GL_Item_Amount_Balance", 0);
                        t.setItemAmountBalance(String.valueOf(balance_amount));
                        t.setAmount(amount);

                        // Teacher names take priority over staff names; each pair is used only
                        // when both first and last name keys are present.
                        if (object.has("Teacher_First_Name") && object.has("Teacher_Last_Name"))
                            t.setTeacherName(object.getString("Teacher_First_Name") + " " + object.getString("Teacher_Last_Name"));
                        else if (object.has("Staff_First_Name") && object.has("Staff_Last_Name"))
                            t.setTeacherName(object.getString("Staff_First_Name") + " " + object.getString("Staff_Last_Name"));
                        listofAccrualTransactions.add(t);
                        // A partially paid item contributes its remaining balance, any other item
                        // its full amount. For example, amount 500 with balance 200 adds 200 if
                        // partially paid, else 500.
                        if (t.getStatus().equalsIgnoreCase("partially paid"))
                            totalTypeAmount += Double.valueOf(convertNullToZerp(t.getItemAmountBalance()));
                        else
                            totalTypeAmount += t.getAmount();
                    }
                }

                if (listofAccrualTransactions.size() > 0) {

                    // New results start in date order using the flag true; asc_desc is not reset,
                    // so the next header click continues from its previous value.
                    Collections.sort(listofAccrualTransactions, new Comparator<Transaction>() {
                        @Override
                        public int compare(Transaction transaction1, Transaction transaction2) {
                            String date1 = Utils.getFormatDateAPP(transaction1.getCreateddate());
                            String date2 = Utils.getFormatDateAPP(transaction2.getCreateddate());
                            return Utils.sortDate(date1, date2, true);
                        }
                    });


                    // setDataToListView, called next, recomputes the sum and rewrites this total
                    // text with Utils.dFormatter.
                    tvtotalrevenue.setText(getString(R.string.total_amount) + ": " + new DecimalFormat("#,###,##0.00").format(totalTypeAmount));
                    tvTotalCount.setText(getString(R.string.total_trans) + ": " + listofAccrualTransactions.size());
                    setDataToListView();
                    // Returns the currency spinner to its first entry after a new load, since the
                    // freshly parsed rows are unconverted.
                    spCurrency.setSelection(0);
                }
            } else {
                // An empty array only shows a toast; callApi has already cleared the rows and
                // totals.
                Utils.showToast(getActivity(), getString(R.string.fail_record));
            }

        } catch (Exception e) {
            Utils.showToast(getActivity(), response);
            e.printStackTrace();
        }
    }

    /**
     * Redraws every row from listofAccrualTransactions, re-sums the total and rebuilds the export
     * array in the same pass. It runs after loading, after a currency change and after each sort.
     */
    @SuppressLint("SetTextI18n")
    private void setDataToListView() {
        exportArray = null;
        exportArray = new JSONArray();
        linearLayout.removeAllViews();
        totalTypeAmount = 0;
        Log.d("listofTransactions ", listofAccrualTransactions.size() + "");
        if (listofAccrualTransactions.size() > 0) {
            LayoutInflater lInflater = LayoutInflater.from(getActivity());
            listofExport = new ArrayList<>(listofAccrualTransactions);
            for (int i = 0; i < listofAccrualTransactions.size(); i++) {
                View convertView = lInflater.inflate(R.layout.rowaccountpayreport, linearLayout, false);
                TextView tvDate = convertView.findViewById(R.id.tvdate), tvAmount = convertView.findViewById(R.id.tvamount), tvType = convertView.findViewById(R.id.tvtranstype), tvName = convertView.findViewById(R.id.tvname);
                Transaction trans = listofAccrualTransactions.get(i);
                tvType.setText(getTextDesk(trans.getTransactionAccountName()));
                // The displayed amount follows the same rule as the total: the balance for
                // partially paid items, otherwise the full amount.
                if (trans.getStatus().equalsIgnoreCase("partially paid"))
                    tvAmount.setText(getTextDesk(trans.getCurrencySymbol()) + " " + getTextDesk(trans.getItemAmountBalance() + ""));
                else
                    tvAmount.setText(getTextDesk(trans.getCurrencySymbol()) + " " + getTextDesk(trans.getAmount() + ""));
                tvDate.setText(getTextDesk(Utils.getFormatDateAPP(trans.getCreateddate())));
                // The teacher or staff name is shown first; otherwise the vendor name stored in
                // Classroom_Name is used. If both are blank, the name cell keeps its layout
                // default.
                if (trans.getTeacherName().trim().length() > 0)
                    tvName.setText(getTextDesk(trans.getTeacherName()));
                else if (trans.getClassroom_Name().trim().length() > 0)
                    tvName.setText(getTextDesk(trans.getClassroom_Name()));

                if (trans.getStatus().equalsIgnoreCase("partially paid"))
                    totalTypeAmount += Double.valueOf(convertNullToZerp(trans.getItemAmountBalance()));
                else
                    totalTypeAmount += trans.getAmount();

                // The row index is stored as the tag and read at click time. Every redraw rebuilds
                // the tags, so after a sort they still match the list order.
                convertView.setTag(i);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint({"SetTextI18n", "WeekBasedYear"})
                    @Override
                    public void onClick(View v) {
                        int position = (int) convertView.getTag();
                        Transaction trans = listofAccrualTransactions.get(position);
                        HashMap<String, String> map = new HashMap<>();
                        if (trans.getTeacherName().trim().length() > 0)
                            map.put("name", trans.getTeacherName());
                        else if (trans.getClassroom_Name().trim().length() > 0)
                            map.put("name", trans.getClassroom_Name());

                        map.put("Id", Integer.toString(trans.getId()));
                        // The details dialog gets the full amount here and the remaining balance
                        // separately under Item_Balance, so partially paid items show both.
                        map.put("amount", trans.getCurrencySymbol() + " " + trans.getAmount());
                        map.put("Payer_Payee", trans.getPayer_Payee());
                        map.put("Trasaction_Type", trans.getTransactiontype());
                        map.put("Transaction_Account_Type", trans.getTransactionAccountName());
                        map.put("Transaction_Description", trans.getDesc());
                        map.put("Created_Datetime", trans.getCreateddate());
                        map.put("Status", trans.getStatus());
                        map.put("Created_By", trans.getCreatedBy());
                        map.put("Payment_Mode", trans.getPaymentMode());
                        map.put("Account_Name", trans.getAccountName());
                        map.put("Item_Balance", trans.getCurrencySymbol() + " " + trans.getItemAmountBalance());
                        map.put("Cheque_Number", trans.getChequeNumber());

                        // Any dialog already shown under the "dialog" tag is removed first, so
                        // only one details dialog is open. The transaction is added to the back
                        // stack, so Back dismisses the dialog.
                        FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                        Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        ft.addToBackStack(null);
                        DialogFragment newFragment = SchoolExpenseDetailsDialog.newInstance();
                        // Data is handed over through a static field on the dialog class, set
                        // before show() so the dialog can read it when it builds its view.
                        SchoolExpenseDetailsDialog.hashMap = map;
                        newFragment.setTargetFragment(AccountPayableReport.this, 8);
                        newFragment.show(ft, "dialog");
                    }
                });
                linearLayout.addView(convertView);

                // Export rows are built inside their own try, so a failing row is left out of the
                // export while its list row is still shown.
                try {
                    JSONObject obj = new JSONObject();
                    String currencySymbol = trans.getCurrencySymbol();
                    String date = Utils.getDateForAPP(trans.getCreateddate());
                    String date1 = Utils.getDateForAPP(trans.getUpdatedDate());
                    // Dates are first put into display format and then into the API format
                    // expected by the export request.
                    String sendDate = Utils.sendDateToApi(date);
                    String sendDate1 = Utils.sendDateToApi(date1);

                    obj.put("Transaction ID", trans.getId());
                    obj.put("Expense Account Name", trans.getTransactionAccountName());
                    obj.put("Description", getText(trans.getDesc()));
                    // The export carries the full item amount, not the remaining balance shown in
                    // the list for partially paid items.
                    obj.put("Amount", trans.getAmount());
                    obj.put("Payer Payee", getText(trans.getPayer_Payee()));
                    obj.put("Bank Account Name", getText(trans.getAccountName()));
                    obj.put("Bank Account Number", getText(trans.getBankAccountNumber()));
                    obj.put("Created by", trans.getCreatedBy());
                    obj.put("Created Date", sendDate);
                    obj.put("Updated By", trans.getUpdatedBy());
                    obj.put("Updated Date", sendDate1);
                    obj.put("Transaction Type", trans.getTransactiontype());
                    obj.put("Currency", currencySymbol);
                    obj.put("Cheque Number", getText(trans.getChequeNumber()));
                    obj.put("Voucher Link", trans.getUrl());
                    obj.put("Employee", getText(trans.getTeacherName()));

                    exportArray.put(obj);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            tvtotalrevenue.setText(getString(R.string.total_amount) + ": " + Utils.dFormatter.format(totalTypeAmount));
        } else {
            Utils.showToast(getActivity(), getString(R.string.fail_record));
        }
    }

    /**
     * Opens a past-date picker that writes its result straight into the date field matching the
     * clicked icon.
     */
    private View.OnClickListener mShowDateDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PastDatePickerDialog dialog = new PastDatePickerDialog();
            switch (v.getId()) {
                case R.id.imgstartdate:
                    dialog.setEditTextToDisplay(etStartDate);
                    break;
                case R.id.imgenddate:
                    dialog.setEditTextToDisplay(etEndDate);
                    break;
            }

            dialog.show(getChildFragmentManager(), null);
        }
    };

    /**
     * When the screen is opened with an "UnpaidExpense" argument, the date range from the
     * arguments replaces the current-term dates set in initUI, and the query runs immediately.
     * Because this happens in onCreateView, the creator and bank filters are still empty at that
     * point.
     */
    private void linksFromUIs() {
        Bundle args = getArguments();

        if (args != null) {
            if (args.containsKey("UnpaidExpense")) {
                etStartDate.setText(args.getString("Minimum_Date"));
                etEndDate.setText(args.getString("Maximum_Date"));
                callApi();
            }
        }
    }

    /**
     * Sorts the loaded rows by the clicked column in the current direction, flips the direction,
     * then redraws. For example, the first click sorts with true, and the next click on any header
     * sorts with false.
     */
    private View.OnClickListener sortListner = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (listofAccrualTransactions.size() > 0) {
                Collections.sort(listofAccrualTransactions, new Comparator<Transaction>() {
                    @Override
                    public int compare(Transaction transaction1, Transaction transaction2) {
                        int result = 0;
                        switch (view.getId()) {
                            case R.id.tvdate:
                                String date1 = Utils.getFormatDateAPP(transaction1.getCreateddate());
                                String date2 = Utils.getFormatDateAPP(transaction2.getCreateddate());
                                result = Utils.sortDate(date1, date2, asc_desc);
                                break;

                            case R.id.tvamount:
                                final double amt1, amt2;

                                // The amount key uses the same balance-or-amount rule as the
                                // displayed value, so the order matches what the rows show.
                                if (transaction1.getStatus().equalsIgnoreCase("partially paid"))
                                    amt1 = Double.valueOf(convertNullToZerp(transaction1.getItemAmountBalance()));
                                else
                                    amt1 = transaction1.getAmount();
                                if (transaction2.getStatus().equalsIgnoreCase("partially paid"))
                                    amt2 = Double.valueOf(convertNullToZerp(transaction2.getItemAmountBalance()));
                                else
                                    amt2 = transaction2.getAmount();

                                result = Utils.sortDouble(amt1, amt2, asc_desc);
                                break;
                            case R.id.tvname:
                                // Rows with no name compare as empty strings.
                                String name1 = "", name2 = "";
                                if (transaction1.getTeacherName().trim().length() > 0)
                                    name1 = getText(transaction1.getTeacherName());
                                else if (transaction1.getClassroom_Name().trim().length() > 0)
                                    name1 = getText(transaction1.getClassroom_Name());
                                if (transaction2.getTeacherName().trim().length() > 0)
                                    name2 = getText(transaction2.getTeacherName());
                                else if (transaction2.getClassroom_Name().trim().length() > 0)
                                    name2 = getText(transaction2.getClassroom_Name());
                                result = Utils.sortString(name1, name2, asc_desc);
                                break;
                            case R.id.tvtype:
                                result = Utils.sortString(transaction1.getTransactionAccountName(), transaction2.getTransactionAccountName(), asc_desc);
                                break;
                        }
                        return result;
                    }
                });
                asc_desc = !asc_desc;
                setDataToListView();
            }
        }
    };

}
