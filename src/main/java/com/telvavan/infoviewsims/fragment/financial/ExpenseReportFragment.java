/*
 * Builds an expense report screen. The user picks a date range, prefilled from the cached current
 * term, and optional branch, account type, creator and bank-account filters; callApi then fetches
 * the matching ledger rows from the school/expenses endpoint. chkResponse splits the rows into a
 * cash list (payment types), an accrual list (every other type that is not a voucher) and an
 * unpaid subset, and records the item names seen under each basis. setDataToListView renders the
 * list chosen by cashAccrual and rebuilds exportArray, while generatePieChart or
 * generatePieChartPercentage draws the breakdown and refills mapOfSummaryReport, which the summary
 * export reads. Sorting, currency conversion and basis switches all change the shared lists in
 * place and then redraw.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.chart.piechart.PieChart;
import com.telvavan.infoviewsims.chart.piechart.PieDetailsItem;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.dialog.SchoolExpenseDetailsDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.SegmentedGroup;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.model.Transaction;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps all report state in fields that the UI callbacks share. Each picker's label list sits at
 * the same positions as a list of maps next to it, so the position of a typed label selects the
 * identifier sent to the server.
 */
public class ExpenseReportFragment extends BaseFragment {
    /**
     * Set in onCreate; it supplies the school id, the cached terms and account types, the export
     * and delete permissions, and the school name and email used in exports.
     */
    UserPreference userPreference;
    private String userschoolid;
    private EditText etStartDate, etEndDate;
    private AutoCompleteTextView spBranch, spAccountType, spSchoolTerm, spnCreatedBy, spnFinancialAccount;
    private RadioButton rbAmount, rbPercentage, rbCash, rbAccrual;
    private TextView tvTotalCount, tvtotalrevenue;
    private LinearLayout linearLayout, llviewofType;
    private ImageView pie, imgBeginDate, imgEndDate;
    /**
     * Picks a random index into the first twelve colors of R.array.colors1 for each amount-chart
     * slice, so slice colors change on every redraw and two slices can share a color.
     */
    SecureRandom sr = new SecureRandom();
    private String[] strAccountType, strBranch, strCreatedBy, strFinancialAccount, strTerm;
    /**
     * Rows whose type contains "payment"; these are shown under the cash basis.
     */
    private ArrayList<Transaction> listofCashTransactions = new ArrayList<>();
    /**
     * Every other non-voucher row, shown under the accrual basis; listOfUnpaidTransactions holds
     * the ones whose Bill_Status is Unpaid and feeds the delete screen.
     */
    private ArrayList<Transaction> listofAccrualTransactions = new ArrayList<>();
    private ArrayList<Transaction> listOfUnpaidTransactions = new ArrayList<>();
    /**
     * Raw bank accounts and creators from the two lookup requests; listFinAccount and
     * listCreatedBy hold their labels at the same positions, and callApi relies on that alignment.
     */
    private ArrayList<HashMap<String, String>> listOfBankAccount = new ArrayList<>(), listOfCreatedBy = new ArrayList<>();
    /**
     * Slices for the amount chart, one per item name, rebuilt by each generatePieChart call.
     */
    private List<PieDetailsItem> piedata = new ArrayList<>();
    /**
     * Parsed term cache; listTerm holds each entry's Term_Name in the same order, which the term
     * picker's click handler relies on.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    /**
     * Current term's dates in app format, set while parsing the term cache and copied into the two
     * date fields.
     */
    private String beginDate, endDate;
    private RelativeLayout relBranch;
    /**
     * Copy of the rows last rendered by setDataToListView, read by setListofExport.
     */
    private ArrayList<Transaction> listofExport = new ArrayList<>();
    /**
     * Maps each item name to its total as a string. getCountofType refills it during every chart
     * build and the summary export reads it, so it stays empty after resetAll until a chart has
     * been drawn for the current data.
     */
    private HashMap<String, String> mapOfSummaryReport = new HashMap<>();
    /**
     * Branch labels copied when the fragment is constructed; listofBranch below is copied from the
     * same class, and callApi looks up a label's position in one list to read Branch_Identifier
     * from the other.
     */
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    /**
     * amtKeys names the Transaction amount fields that schoolCurrency.changeTransList converts
     * when the currency changes; chkResponse fills it and resetAll empties it.
     */
    private List<String> listAccountType = new ArrayList<>(), listCreatedBy = new ArrayList<>(),
            listFinAccount = new ArrayList<>(), listTerm = new ArrayList<>(),
            amtKeys = new ArrayList<>();
    /**
     * listofAccountType holds the parsed account-type cache; setAccountType copies its
     * GL_Account_Name values, in order, into listAccountType.
     */
    private List<HashMap<String, String>> listofBranch = new ArrayList<>(SchoolBranch.listOfBranch), listofAccountType = new ArrayList<>();
    /**
     * Distinct GL_Item_Name values for each basis; each chart draws one slice and one legend row
     * per entry, in the set's iteration order.
     */
    Set<String> setofCashType = new HashSet<>();
    Set<String> setOfAccrualType = new HashSet<>();
    /**
     * totalTypeAmount is output of getCountofType, holding the total of the item it last
     * processed; tvTotalAmount is the running sum over all items, shown in the total label.
     */
    double totalTypeAmount = 0.0, tvTotalAmount = 0.0;
    /**
     * Each count is a share truncated to an int, so the counts can add up to less than 100.
     */
    private List<PieDetailsItem> piedata1 = new ArrayList<>();  //Percentage data for pie chart
    /**
     * Running grand total that getTotalAmount adds to; generatePieChartPercentage zeroes it before
     * summing.
     */
    double totalAmount2 = 0.0;

    private CheckBox chkCurrentTerm, chkPreviousTerm;
    private Spinner spCurrency;
    private SchoolCurrency schoolCurrency;

    /**
     * Sort direction shared by every column; each header click flips it before sorting, so the
     * first click sorts with false.
     */
    private boolean asc_desc = true;
    /**
     * Selected basis; every comparison uses equalsIgnoreCase, so both "cash" and "Cash" mean the
     * cash basis and any other value except "Accrual" matches neither branch.
     */
    private String cashAccrual = "cash";
    /**
     * Detail export rows built alongside the rendered list; null after resetAll until
     * setDataToListView runs again.
     */
    private JSONArray exportArray = null;

    /**
     * Passes the bundle through as arguments; linksFromUIs reads its keys after the view is built
     * to decide what, if anything, to load when the screen opens.
     */
    public static ExpenseReportFragment newInstance(Bundle bundle) {
        ExpenseReportFragment expenseReportFragment = new ExpenseReportFragment();
        expenseReportFragment.setArguments(bundle);
        return expenseReportFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the school id once; every request URL built later uses this value.
        userPreference = new UserPreference(getActivity());
        userschoolid = userPreference.getSchoolId();
        // Converter used by the currency picker to rewrite the amounts in the three transaction
        // lists.
        schoolCurrency = new SchoolCurrency();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and wires every control. Order matters near the end: the
        // account-type cache is parsed before linksFromUIs, so that an incoming account type id
        // can be matched to a label.
        View rootView = inflater.inflate(R.layout.expensereport, container, false);
        Constant.setupUI(rootView.findViewById(R.id.hideshowui), getActivity());
        spBranch = (AutoCompleteTextView) rootView.findViewById(R.id.spbranch);
        spAccountType = (AutoCompleteTextView) rootView.findViewById(R.id.spaccounttype);
        spSchoolTerm = (AutoCompleteTextView) rootView.findViewById(R.id.spschoolterm);
        spnCreatedBy = (AutoCompleteTextView) rootView.findViewById(R.id.spcreatedby);
        spnFinancialAccount = (AutoCompleteTextView) rootView.findViewById(R.id.spfinancialaccount);
        etStartDate = (EditText) rootView.findViewById(R.id.etstartdate);
        etEndDate = (EditText) rootView.findViewById(R.id.etenddate);
        linearLayout = (LinearLayout) rootView.findViewById(R.id.linearlayout);
        relBranch = (RelativeLayout) rootView.findViewById(R.id.relbranch);
        imgBeginDate = (ImageView) rootView.findViewById(R.id.imgstartdate);
        imgEndDate = (ImageView) rootView.findViewById(R.id.imgenddate);
        llviewofType = (LinearLayout) rootView.findViewById(R.id.llviewoftype);
        imgBeginDate.setOnClickListener(mShowStartDateDialog);
        imgEndDate.setOnClickListener(mShowEndDateDialog);
        tvtotalrevenue = (TextView) rootView.findViewById(R.id.tvtotalrevenue);
        tvTotalCount = (TextView) rootView.findViewById(R.id.tvtotaltrans);
        rbAmount = (RadioButton) rootView.findViewById(R.id.rbamount);
        rbPercentage = (RadioButton) rootView.findViewById(R.id.rbpercentage);
        rbCash = (RadioButton) rootView.findViewById(R.id.rbcash);
        rbAccrual = (RadioButton) rootView.findViewById(R.id.rbaccrual);

        strAccountType = getResources().getStringArray(R.array.selectaccounttype);
        strBranch = getResources().getStringArray(R.array.selectbranch);
        strTerm = getResources().getStringArray(R.array.schoolterm);
        strFinancialAccount = getResources().getStringArray(R.array.bankaccount);
        strCreatedBy = getResources().getStringArray(R.array.array_payment_receiver);
        // Clears rows left in the fields when the view is rebuilt while the same fragment instance
        // survives.
        listofCashTransactions.clear();
        listofAccrualTransactions.clear();
        // All five column headers share sortListner, which tells them apart by view id.
        rootView.findViewById(R.id.tvtype).setOnClickListener(sortListner);
        rootView.findViewById(R.id.tvamount).setOnClickListener(sortListner);
        rootView.findViewById(R.id.tvdate).setOnClickListener(sortListner);
        rootView.findViewById(R.id.tvvendor).setOnClickListener(sortListner);
        rootView.findViewById(R.id.tvteacher).setOnClickListener(sortListner);
        // Opens a lookup by ledger id. It reuses the bill payment layout, hides the due-date row
        // and relabels the amount field as a transaction id.
        rootView.findViewById(R.id.imgsearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.recordexpensebillpayment);
                dialog.findViewById(R.id.duedate).setVisibility(View.GONE);
                final EditText etID = (EditText) dialog.findViewById(R.id.edtamount);
                etID.setHint(R.string.transaction_id);
                dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Hides the keyboard before either the toast or the dismissal.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        // An empty id only shows a toast and leaves the dialog open for another
                        // try.
                        if (etID.getText().toString().length() == 0) {
                            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.general_ledger_id));
                        } else {
                            dialog.dismiss();
                            // Builds a URL filtered only by gl_id. callApi sends this map in place
                            // of its own date and filter URL, yet it still refuses to send until
                            // both date fields hold valid dates in order.
                            String url = Constant.URL + "school/expenses?school_id=" + userschoolid +
                                    "&gl_id=" + etID.getText().toString();
                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("url", url);
                            callApi(hashMap);
                        }
                    }
                });
                dialog.show();
            }
        });

        // Amount and percentage modes redraw the chart from the lists already loaded; switching
        // mode does not fetch again.
        final SegmentedGroup segmentedGroup = (SegmentedGroup)rootView.findViewById(R.id.segmented1);
        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rbamount:
                        generatePieChart();
                        break;

                    case R.id.rbpercentage:
                        generatePieChartPercentage();
                        break;
                }
            }
        });

        ImageView imgBranch = rootView.findViewById(R.id.imgbranch);
        ImageView imgSchoolTerm = rootView.findViewById(R.id.imgschoolterm);
        ImageView imgFinAccount = rootView.findViewById(R.id.imgfinaccount);
        ImageView imgAccountType = rootView.findViewById(R.id.imgaccounttype);
        ImageView imgCreatedBy = rootView.findViewById(R.id.imgcreatedby);

        setDropdownFilter(spBranch, imgBranch, listBranch);
        setDropdownFilter(spSchoolTerm, imgSchoolTerm, listTerm);
        setDropdownFilter(spAccountType, imgAccountType, listAccountType);
        setDropdownFilter(spnFinancialAccount, imgFinAccount, listFinAccount);
        setDropdownFilter(spnCreatedBy, imgCreatedBy, listCreatedBy);

        spCurrency = rootView.findViewById(R.id.spcurrency);
        rootView.findViewById(R.id.imgcurrency).setOnClickListener(v -> spCurrency.performClick());
        // The first currency entry is selected at start; onItemSelected hides the total label for
        // index 0 and shows it for any other index.
        spCurrency.setAdapter(defaultSpinner(SchoolCurrency.listShortCurrency2));
        spCurrency.setSelection(0);
        spCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // listCurrencyID2 is read at the same index as listShortCurrency2, so the two
                // lists must stay aligned.
                String currId = SchoolCurrency.listCurrencyID2.get(i);
                if (i == 0) {
                    tvtotalrevenue.setVisibility(View.INVISIBLE);
                } else {
                    tvtotalrevenue.setVisibility(View.VISIBLE);
                }
                // Conversion runs only once data is loaded. Each list is replaced by what
                // changeTransList returns for the amount fields named in amtKeys, and then the
                // table and the chart in its current mode are redrawn from the converted amounts.
                if (listofAccrualTransactions.size() > 0 || listofCashTransactions.size() > 0) {
                    listofAccrualTransactions = schoolCurrency.changeTransList(listofAccrualTransactions, amtKeys, currId);
                    listofCashTransactions = schoolCurrency.changeTransList(listofCashTransactions, amtKeys, currId);
                    listOfUnpaidTransactions = schoolCurrency.changeTransList(listOfUnpaidTransactions, amtKeys, currId);
                    setDataToListView();

                    if (rbAmount.isChecked()) {
                        generatePieChart();
                    } else {
                        generatePieChartPercentage();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        // The export permission is checked when the dialog opens and again on submit.
        rootView.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userPreference.getPERMISSION_SCHOOLEXPENSEEXPORT()) {
                    // Keys are the localized labels of the two report types, each starting at
                    // "false"; the checkbox rows write "true" or "false" back under their own
                    // label, and submit reads the same labels.
                    final HashMap<String, String> map = new HashMap<>();
                    map.put(getString(R.string.detail_report), "false");
                    map.put(getString(R.string.summary_report), "false");
                    // Iterates over a copy of the key set while the row listeners update the map;
                    // HashSet order decides which row appears first.
                    final Set<String> entries = new HashSet<>(map.keySet());
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.selectexportreporttypedialog);
                    final LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.llayout);
                    final EditText edtReceiver = (EditText) dialog.findViewById(R.id.edtreceiver_email);
                    final LayoutInflater inflater = LayoutInflater.from(getActivity());
                    for (String entry : entries) {
                        final View rowView = inflater.inflate(R.layout.rowselectschool, layout, false);
                        // The tag carries the label, so the click handler updates the matching map
                        // entry.
                        rowView.setTag(entry);
                        final TextView schoolNameView = (TextView) rowView.findViewById(R.id.schoolname);
                        final CheckBox chkReport = (CheckBox) rowView.findViewById(R.id.chkschool);
                        schoolNameView.setText(entry);
                        chkReport.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String val = (String) rowView.getTag();
                                if (chkReport.isChecked()) {
                                    map.put(val, "true");
                                } else {
                                    map.put(val, "false");
                                }
                            }
                        });
                        layout.addView(rowView);
                    }
                    dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (userPreference.getPERMISSION_SCHOOLEXPENSEEXPORT()) {
                                Utils.hideSoftKeyboard(getActivity(), view);
                                // Both reports can be sent in one submit. The dialog closes if at
                                // least one report is checked; with neither checked, nothing is
                                // sent and the dialog stays open.
                                if (map.get(getString(R.string.detail_report)).equals("true")) {
                                    String filename = getString(R.string.schoolexpensereport);
                                    // Sends exportArray as the last setDataToListView call built
                                    // it, so the rows follow the current basis and sort order.
                                    exportArray(userPreference, filename, edtReceiver.getText().toString(), exportArray);
                                    dialog.dismiss();
                                }
                                if (map.get(getString(R.string.summary_report)).equals("true")) {
                                    // The summary uses mapOfSummaryReport from the last chart
                                    // drawn, which in either mode holds the per-item totals of the
                                    // current basis.
                                    setListOFSummaryExport(edtReceiver.getText().toString());
                                    dialog.dismiss();
                                }
                            } else {
                                Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                            }
                        }
                    });
                    dialog.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    Window window = dialog.getWindow();
                    // The width is set after show, so the dialog spans the screen width.
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });

        // Opens the delete screen for unpaid bills and hands it the rows through the static
        // DeleteUnPaidBills.listOfUnPaidBills field before committing the fragment.
        rootView.findViewById(R.id.btndelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userPreference.getPERMISSION_DELETEUNPAIDEXPENSE()) {
                    ArrayList<HashMap<String, String>> listData = new ArrayList<>();
                    for (int i = 0; i < listOfUnpaidTransactions.size(); i++) {
                        HashMap<String, String> hashMap = new HashMap<>();
                        // Rows of type Expense Voucher are left out. The amount and balance
                        // strings get the currency symbol, a space and the number, e.g. an amount
                        // of 50.0 becomes the symbol followed by " 50.0".
                        if (!listOfUnpaidTransactions.get(i).getTransactiontype().equalsIgnoreCase("Expense Voucher")) {
                            hashMap.put("Id", Integer.toString(listOfUnpaidTransactions.get(i).getId()));
                            hashMap.put("amount", listOfUnpaidTransactions.get(i).getCurrencySymbol() +
                                    " " + listOfUnpaidTransactions.get(i).getAmount());
                            hashMap.put("Payer_Payee", listOfUnpaidTransactions.get(i).getPayer_Payee());
                            hashMap.put("Trasaction_Type", listOfUnpaidTransactions.get(i).getTransactiontype());
                            hashMap.put("Transaction_Description", listOfUnpaidTransactions.get(i).getDesc());
                            hashMap.put("Created_Datetime", listOfUnpaidTransactions.get(i).getCreateddate());
                            hashMap.put("Status", listOfUnpaidTransactions.get(i).getStatus());
                            hashMap.put("ischecked", "false");
                            hashMap.put("Item_Balance", listOfUnpaidTransactions.get(i).getCurrencySymbol() +
                                    " " + listOfUnpaidTransactions.get(i).getItemAmountBalance());
                            hashMap.put("Payment_Mode", listOfUnpaidTransactions.get(i).getPaymentMode());
                            hashMap.put("Account_Name", listOfUnpaidTransactions.get(i).getAccountName());
                            listData.add(hashMap);
                        }
                    }
                    // Navigation depends on listOfUnpaidTransactions rather than listData: if
                    // every unpaid row is an Expense Voucher, the screen opens with an empty list,
                    // and with no unpaid rows the button does nothing.
                    if (listOfUnpaidTransactions.size() > 0) {
                        Bundle bundle = new Bundle();
                        bundle.putString("from", "Expense Report");
                        Fragment fragment = new DeleteUnPaidBills();
                        fragment.setArguments(bundle);
                        DeleteUnPaidBills.listOfUnPaidBills = listData;
                        mCommitCallback.onFragmentCommit(fragment, true);
                    }
                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });
        setTitle(getString(R.string.expensereport));

        rbAccrual = (RadioButton) rootView.findViewById(R.id.rbaccrual);
        // Only the newly checked button acts; it sets cashAccrual, rebuilds the table and redraws
        // the chart in the current mode.
        rbCash.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    cashAccrual = "cash";
                    setDataToListView();
                    if (rbAmount.isChecked()) {
                        generatePieChart();
                    } else {
                        generatePieChartPercentage();
                    }
                }
            }
        });

        rbAccrual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Unchecks the cash button explicitly before the basis switches.
                    rbCash.setChecked(false);
                    cashAccrual = "Accrual";
                    setDataToListView();
                    if (rbAmount.isChecked()) {
                        generatePieChart();
                    } else {
                        generatePieChartPercentage();
                    }
                }
            }
        });
        // Shows the branch row and fills in a lone branch.
        setBranchSpinner();
        // Binds the account-type picker now; checkResponseAccountType below refills it from the
        // cache.
        setAccountType();

        // Both lookups fill their pickers from response callbacks; their lists stay empty until
        // the responses arrive.
        getBankAccounts();
        getCreatedBy();

        rootView.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fetches with the dates and filters currently shown.
                callApi(null);
            }
        });

        pie = (ImageView) rootView.findViewById(R.id.pie);
        try {
            listOfSchoolTerm.clear();
            // Each cached term becomes a map; a missing key makes getString throw, which stops
            // parsing and keeps only the terms read so far.
            JSONArray jsonArray1 = new JSONArray(userPreference.getTermCache());
            for (int i = 0; i < jsonArray1.length(); i++) {
                JSONObject jsonObject = jsonArray1.getJSONObject(i);
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("School_Term_Identifier", jsonObject.getString("School_Term_Identifier"));
                hashMap.put("Begin_Date", jsonObject.getString("Begin_Date"));
                hashMap.put("End_Date", jsonObject.getString("End_Date"));
                hashMap.put("Term_Name", jsonObject.getString("Term_Name"));
                hashMap.put("Note_Comment", jsonObject.getString("Note_Comment"));
                hashMap.put("Current_Term_Indicator", jsonObject.getString("Current_Term_Indicator"));
                hashMap.put("Next_Term_Begin_Date", jsonObject.getString("Next_Term_Begin_Date"));
                listOfSchoolTerm.add(hashMap);
                // A term flagged "1" fills both date fields; if several are flagged the last one
                // wins, and if none is the fields stay empty.
                if (jsonObject.getString("Current_Term_Indicator").equals("1")) {
                    String startDate, endDate;
                    startDate = jsonObject.getString("Begin_Date");
                    endDate = jsonObject.getString("End_Date");
                    beginDate = Utils.getDateForAPP(startDate);
                    this.endDate = Utils.getDateForAPP(endDate);
                    etEndDate.setText(this.endDate);
                    etStartDate.setText(beginDate);
                }
            }
            // The term picker gets its click listener only when the cache held at least one term.
            if (jsonArray1.length() > 0) {
                setSpSchoolTerm();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Parsed before linksFromUIs because an incoming Account Type ID is matched against
        // listofAccountType.
        checkResponseAccountType(userPreference.getAccountTypeCache());
        linksFromUIs();
        return rootView;
    }

    /**
     * Validates the date fields, turns the picked labels into ids and sends a GET; on success
     * chkResponse replaces the data. A non-null hashMap replaces the built URL entirely and must
     * hold its own url key, but it still passes the same date checks.
     */
    private void callApi(HashMap<String, String> hashMap) {
        // The current report is cleared first, so a rejected input still leaves an empty screen.
        resetAll();
        String beginDate = etStartDate.getText().toString();
        String endDate = etEndDate.getText().toString();
        // Picker texts are read as typed; a text that matches no label adds no filter.
        String branchStr = spBranch.getText().toString();
        String accTypeStr = spAccountType.getText().toString();
        String createdStr = spnCreatedBy.getText().toString();
        String finAccountStr = spnFinancialAccount.getText().toString();
        // The fields are compared as dd/MM/yyyy; a start one day after the end is rejected with a
        // toast and nothing is sent.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        if (beginDate.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.start_date));
        } else if (endDate.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.end_date));
        } else if (!Utils.chkUIDateIsValid(beginDate)) {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
        } else if (!Utils.chkUIDateIsValid(endDate)) {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
        } else {
            try {
                if (sdf.parse(beginDate).compareTo(sdf.parse(endDate)) > 0) {
                    Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                } else {
                    resetAll();
                    String url = Constant.URL + "school/expenses?school_id=" + userschoolid +
                            "&start_date=" + Utils.getFormatDateAPI(beginDate) +
                            "&end_date=" + Utils.getFormatDateAPI(endDate);
                    // showLoading stays true only when no branch was picked; only then can the
                    // employee's branch list be sent in place of a single branch_id.
                    boolean showLoading = true;
                    // Each filter applies only when the typed text exactly matches a label, whose
                    // position picks the identifier from the aligned map list. If Integer.parseInt
                    // throws on a non-numeric id, control lands in the catch below and no request
                    // is sent.
                    if (listBranch.contains(branchStr)) {
                        url += "&branch_id=" + Integer.parseInt(listofBranch.get(listBranch.indexOf(branchStr)).get("Branch_Identifier"));
                        showLoading = false;
                    }
                    if (listAccountType.contains(accTypeStr)) {
                        url += "&account_type_id=" + Integer.parseInt(listofAccountType.get(listAccountType.indexOf(accTypeStr)).get("GL_Account_Type_Identifier"));
                    }
                    if (listCreatedBy.contains(createdStr)) {
                        url += "&created_by=" + listOfCreatedBy.get(listCreatedBy.indexOf(createdStr)).get("Created_By");
                    }
                    if (listFinAccount.contains(finAccountStr)) {
                        url += "&bank_account_id=" + Integer.parseInt(listOfBankAccount.get(listFinAccount.indexOf(finAccountStr)).get("School_Bank_Account_Identifier"));

                    }
                    // A user without access to all branches sends their own branch ids when no
                    // single branch was picked.
                    if (showLoading && !SchoolBranch.hasAllBranches) {
                        url += "&branch_identifiers=" + SchoolBranch.getEmployeeBranchId();
                    }

                    Map<String, String> params = new HashMap<>();
                    if (hashMap == null) {
                        params.put("url", url);
                    } else if (hashMap != null) {
                        params = hashMap;
                    }
                    // The callback replaces all report data on success; on failure it only shows
                    // the error, and the screen stays cleared.
                    new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true,
                            getString(R.string.loading),
                            new ParseController.AsyncTaskCompleteListener() {
                                @Override
                                public void onSuccess(String result) {
                                    // chkResponse draws the amount chart itself. Checking rbAmount
                                    // afterwards puts the toggle back in amount mode, and if it
                                    // was on percentage, the listener draws the amount chart
                                    // again.
                                    chkResponse(result);
                                    rbAmount.setChecked(true);
                                }

                                @Override
                                public void onFailed(String errorMsg) {
                                    Utils.showToast(getActivity(), errorMsg);
                                }
                            });

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    //......Parses the cached account types and fills the account type list....//
    private void checkResponseAccountType(String response) {
        // Each cached account type keeps its id, parent id, name and description. Unparsable cache
        // text or a missing key throws before setAccountType runs, which leaves the picker
        // unchanged and listofAccountType holding only what was read.
        try {
            listofAccountType.clear();
            JSONArray jsonArray = new JSONArray(response);
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    final HashMap<String, String> hashMap = new HashMap<>();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    hashMap.put("GL_Account_Type_Identifier", jsonObject.getString("GL_Account_Type_Identifier"));
                    hashMap.put("GL_Account_Type_Parent_Identifier", jsonObject.getString("GL_Account_Type_Parent_Identifier"));
                    hashMap.put("GL_Account_Name", jsonObject.getString("GL_Account_Name"));
                    hashMap.put("GL_Account_Description", jsonObject.getString("GL_Account_Description"));
                    listofAccountType.add(hashMap);
                }
            }
            setAccountType();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The branch row appears only when the branch list is non-empty; with exactly one branch label
     * the picker is also filled in, so callApi sends that branch's id.
     */
    private void setBranchSpinner() {
        if (listofBranch != null && listofBranch.size() != 0) {
            relBranch.setVisibility(View.VISIBLE);
            if (listBranch.size() == 1) {
                spBranch.setText(listBranch.get(0));
            }
        }
    }

    /**
     * Rebuilds the labels in listofAccountType order, so callApi can map a label's position back
     * to its GL_Account_Type_Identifier.
     */
    private void setAccountType() {
        listAccountType.clear();
        for (HashMap<String, String> map : listofAccountType) {
            listAccountType.add(map.get("GL_Account_Name"));
        }
        spAccountType.setAdapter(spinnerAdap2(listAccountType));
    }

    /**
     * Opens on today's date and writes the result as year-month-day with no zero padding; one is
     * added to the month because DatePicker months start at 0, so index 0 is written as 1.
     */
    private void showDatePicker(final EditText editText) {
        final Calendar myCalendar = Calendar.getInstance();
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                editText.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
            }
        };
        new DatePickerDialog(getActivity(), date, myCalendar.get(Calendar.YEAR), myCalendar
                .get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    //.....................method to clear UI..................//
    void resetAll() {
        // Clears both basis lists, the unpaid subset, the export data, the summary map, the
        // item-name sets and amtKeys, and blanks the chart, legend, count and total labels;
        // callApi calls it before validating, and chkResponse again before parsing.
        llviewofType.removeAllViews();
        listofCashTransactions.clear();
        listofAccrualTransactions.clear();
        listOfUnpaidTransactions.clear();
        listofExport.clear();
        mapOfSummaryReport.clear();
        exportArray = null;
        linearLayout.removeAllViews();
        pie.setImageBitmap(null);
        setOfAccrualType.clear();
        setofCashType.clear();
        amtKeys.clear();

        tvTotalAmount = 0.0;
        tvtotalrevenue.setText("");
        tvTotalCount.setText("");
    }

    private View.OnClickListener mShowStartDateDialog = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each handler points a PastDatePickerDialog at its own field; the id check matches
            // the view that handler is attached to.
            PastDatePickerDialog dialog = new PastDatePickerDialog();
            if (view.getId() == R.id.imgstartdate) {
                dialog.setEditTextToDisplay(etStartDate);
            }
            dialog.show(getChildFragmentManager(), null);
        }
    };

    private View.OnClickListener mShowEndDateDialog = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PastDatePickerDialog dialog = new PastDatePickerDialog();
            if (view.getId() == R.id.imgenddate) {
                dialog.setEditTextToDisplay(etEndDate);
            }
            dialog.show(getChildFragmentManager(), null);
        }
    };

    //...................Get the response.............................//
    public void chkResponse(String result) {
        // Parses the expense rows. An empty array only shows a toast and leaves the screen as
        // callApi cleared it. Any parse error shows the raw response as a toast and stops, with
        // the lists holding only the rows read before the error and nothing drawn.
        try {
            JSONArray jsonArray = new JSONArray(result);
            if (jsonArray.length() > 0) {
                // Clears again because chkResponse is also called from externalScreenLinkHandler,
                // which does not go through callApi.
                resetAll();
                // These two field names tell changeTransList which amounts to convert when the
                // currency picker changes.
                amtKeys.add("GL_Item_Amount");
                amtKeys.add("GL_Item_Amount_Balance");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // optString gives an empty string when the key is absent, so such a row
                    // contains neither word and falls into the accrual branch.
                    final String typeOfTransaction = jsonObject.optString("Trasaction_Type");
                    // Missing or non-numeric amounts become 0.
                    double TransactionAmount = jsonObject.optDouble("GL_Item_Amount", 0d);
                    double amtBalance = jsonObject.optDouble("GL_Item_Amount_Balance", 0d);
                    convertNullToZerp(jsonObject.optString("Original_Amount"));
                    convertNullToZerp(jsonObject.optString("Amount"));
                    String vendororClassroomName = "";
                    if (jsonObject.has("Vendor_Name")) {
                        vendororClassroomName = jsonObject.optString("Vendor_Name");
                    }

                    String symbol = jsonObject.optString("Currency_Short_Symbol");

                    // Vouchers are not listed in the report
                    if (typeOfTransaction.toLowerCase().contains("voucher")) {
                        continue;
                    }

                    // The voucher check runs first, so a type containing both words is skipped;
                    // any other type containing "payment", in any case, goes to the cash list.
                    if (typeOfTransaction.toLowerCase().contains("payment")) {
                        final Transaction transaction = new Transaction();
                        // The id must parse as an integer; otherwise parseInt throws and the whole
                        // parse stops in the catch.
                        transaction.setId(Integer.parseInt(jsonObject.get("General_Ledger_Identifier").toString()));
                        transaction.setTransactiontype(typeOfTransaction);
                        transaction.setTransactionAccountName(jsonObject.getString("GL_Item_Name"));
                        transaction.setCreateddate(jsonObject.getString("Created_Datetime"));
                        transaction.setUpdatedDate(jsonObject.getString("Updated_Datetime"));
                        transaction.setClassroom_Name(vendororClassroomName);
                        transaction.setAmount(TransactionAmount);
                        transaction.setStatus(jsonObject.getString("Bill_Line_Item_Status"));
                        transaction.setDesc(jsonObject.getString("Transaction_Description"));
                        transaction.setCurrencySymbol(symbol);
                        transaction.setPayer_Payee(jsonObject.getString("Payer_Payee"));
                        transaction.setCreatedBy(jsonObject.getString("Created_By"));
                        transaction.setUpdatedBy(jsonObject.getString("Updated_By"));
                        // Payment mode and bank account name default to a single space when
                        // absent, while the getString fields must be present or the parse stops.
                        transaction.setPaymentMode(jsonObject.optString("Payment_Mode", " "));
                        transaction.setAccountName(jsonObject.optString("Bank_Account_Name", " "));
                        transaction.setBankAccountNumber(jsonObject.getString("Bank_Account_Number"));
                        transaction.setChequeNumber(jsonObject.getString("Cheque_Number"));
                        transaction.setCurrencyID(jsonObject.optString("Currency_Identifier"));
                        transaction.setBaseCurrencyID(jsonObject.optString("Base_Currency_Identifier"));
                        transaction.setBaseCurrencyRate(jsonObject.optString("Base_Currency_Exchange_Rate"));
                        transaction.setExCurrencyID_1(jsonObject.optString("Foreign_Currency_Identifier_1"));
                        transaction.setExCurrencyRate_1(jsonObject.optString("Foreign_Currency_Identifier_1_Exchange_Rate"));
                        transaction.setExCurrencyID_2(jsonObject.optString("Foreign_Currency_Identifier_2"));
                        transaction.setExCurrencyRate_2(jsonObject.optString("Foreign_Currency_Identifier_2_Exchange_Rate"));
                        transaction.setExCurrencyID_3(jsonObject.optString("Foreign_Currency_Identifier_3"));
                        transaction.setExCurrencyRate_3(jsonObject.optString("Foreign_Currency_Identifier_3_Exchange_Rate"));

                        // Teacher names take priority; staff names are used only when the teacher
                        // pair is not complete.
                        if (jsonObject.has("Teacher_First_Name") && jsonObject.has("Teacher_Last_Name")) {
                            transaction.setTeacherName(jsonObject.getString("Teacher_First_Name") + " " + jsonObject.getString("Teacher_Last_Name"));
                        } else if (jsonObject.has("Staff_First_Name") && jsonObject.has("Staff_Last_Name")) {
                            transaction.setTeacherName(jsonObject.getString("Staff_First_Name") + " " + jsonObject.getString("Staff_Last_Name"));
                        }
                        // Recording the item name gives it one chart slice and one legend row on
                        // the cash basis.
                        if (!setofCashType.contains(jsonObject.getString("GL_Item_Name"))) {
                            setofCashType.add(jsonObject.getString("GL_Item_Name"));
                        }
                        listofCashTransactions.add(transaction);
                    } else {
                        final Transaction transaction = new Transaction();

                        transaction.setId(Integer.parseInt(jsonObject.get("General_Ledger_Identifier").toString()));
                        transaction.setTransactiontype(typeOfTransaction);
                        transaction.setTransactionAccountName(jsonObject.getString("GL_Item_Name"));
                        transaction.setCreateddate(jsonObject.getString("Created_Datetime"));
                        transaction.setUpdatedDate(jsonObject.getString("Updated_Datetime"));
                        transaction.setClassroom_Name(vendororClassroomName);
                        transaction.setStatus(jsonObject.getString("Bill_Line_Item_Status"));
                        transaction.setDesc(jsonObject.getString("Transaction_Description"));
                        transaction.setCurrencySymbol(symbol);
                        transaction.setPayer_Payee(jsonObject.getString("Payer_Payee"));
                        transaction.setCreatedBy(jsonObject.getString("Created_By"));
                        transaction.setUpdatedBy(jsonObject.getString("Updated_By"));
                        transaction.setPaymentMode(jsonObject.optString("Payment_Mode", " "));
                        transaction.setAccountName(jsonObject.optString("Bank_Account_Name", " "));
                        transaction.setBankAccountNumber(jsonObject.getString("Bank_Account_Number"));

                        transaction.setCurrencyID(jsonObject.optString("Currency_Identifier"));
                        transaction.setBaseCurrencyID(jsonObject.optString("Base_Currency_Identifier"));
                        transaction.setBaseCurrencyRate(jsonObject.optString("Base_Currency_Exchange_Rate"));

                        transaction.setExCurrencyID_1(jsonObject.optString("Foreign_Currency_Identifier_1"));
                        transaction.setExCurrencyRate_1(jsonObject.optString("Foreign_Currency_Identifier_1_Exchange_Rate"));

                        transaction.setExCurrencyID_2(jsonObject.optString("Foreign_Currency_Identifier_2"));
                        transaction.setExCurrencyRate_2(jsonObject.optString("Foreign_Currency_Identifier_2_Exchange_Rate"));

                        transaction.setExCurrencyID_3(jsonObject.optString("Foreign_Currency_Identifier_3"));
                        transaction.setExCurrencyRate_3(jsonObject.optString("Foreign_Currency_Identifier_3_Exchange_Rate"));

                        // A paid line stores a zero balance; any other status keeps the reported
                        // balance, e.g. a balance of 40 is stored as "40.0" through
                        // String.valueOf.
                        if (jsonObject.getString("Bill_Line_Item_Status").equalsIgnoreCase("paid")) {
                            transaction.setItemAmountBalance("0.00");
                            transaction.setAmount(TransactionAmount);
                        } else {
                            transaction.setItemAmountBalance(String.valueOf(amtBalance));
                            transaction.setAmount(TransactionAmount);
                        }

                        if (jsonObject.has("Teacher_First_Name") && jsonObject.has("Teacher_Last_Name")) {
                            transaction.setTeacherName(jsonObject.getString("Teacher_First_Name") + " " + jsonObject.getString("Teacher_Last_Name"));
                        } else if (jsonObject.has("Staff_First_Name") && jsonObject.has("Staff_Last_Name")) {
                            transaction.setTeacherName(jsonObject.getString("Staff_First_Name") + " " + jsonObject.getString("Staff_Last_Name"));
                        }

                        // Only rows whose Bill_Status is non-blank and equals Unpaid, in any case,
                        // join the unpaid list, which then shares the same Transaction objects
                        // with the accrual list.
                        if (!getText(jsonObject.getString("Bill_Status")).trim().isEmpty()) {
                            if (jsonObject.getString("Bill_Status").equalsIgnoreCase("Unpaid")) {
                                listOfUnpaidTransactions.add(transaction);
                            }
                        }
                        if (!setOfAccrualType.contains(jsonObject.getString("GL_Item_Name"))) {
                            setOfAccrualType.add(jsonObject.getString("GL_Item_Name"));
                        }
                        listofAccrualTransactions.add(transaction);
                    }
                }
                // Freshly parsed amounts have not been converted, so the picker goes back to its
                // first entry before drawing.
                spCurrency.setSelection(0);
                // Renders the table and draws the amount chart, which also fills
                // mapOfSummaryReport for the summary export.
                setDataToListView();
                generatePieChart();
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_record));
            }
        } catch (Exception e) {
            Utils.showToast(getActivity(), result);
            e.printStackTrace();
        }
    }

    /**
     * Renders the rows of the current basis and rebuilds exportArray in the same order. If the
     * chosen basis has no rows but the other basis has some, it switches cashAccrual and marks the
     * buttons with setSelected, which changes neither radio's checked state, so their listeners do
     * not fire.
     */
    private void setDataToListView() {
        exportArray = null;
        exportArray = new JSONArray();

        final List<Transaction> listofTransactions = new ArrayList<>();

        // e.g. with no payment rows but three accrual rows, the cash basis shows those three rows
        // and cashAccrual becomes Accrual.
        if (cashAccrual.equalsIgnoreCase("Cash")) {
            if (listofCashTransactions.size() > 0) {
                listofTransactions.addAll(listofCashTransactions);
            } else if (listofAccrualTransactions.size() > 0) {
                listofTransactions.addAll(listofAccrualTransactions);
                cashAccrual = "Accrual";
                rbCash.setSelected(false);
                rbAccrual.setSelected(true);
            }
        } else if (cashAccrual.equalsIgnoreCase("Accrual")) {
            if (listofAccrualTransactions.size() > 0) {
                listofTransactions.addAll(listofAccrualTransactions);
            } else if (listofCashTransactions.size() > 0) {
                listofTransactions.addAll(listofCashTransactions);
                cashAccrual = "Cash";
                rbCash.setSelected(true);
                rbAccrual.setSelected(false);
            }
        }
        linearLayout.removeAllViews();
        Log.d("listofTransactions ", "" + listofTransactions.size());
        // With both lists empty, the table and export array stay empty and the count label keeps
        // its previous text.
        if (listofTransactions.size() > 0) {
            tvTotalCount.setText(getString(R.string.total_trans) + ": " + listofTransactions.size());
            final LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Snapshots the rendered rows for the detail export.
            listofExport = new ArrayList<>(listofTransactions);
            for (int i = 0; i < listofTransactions.size(); i++) {
                View row = inflater.inflate(R.layout.rowexpensereport, linearLayout, false);
                TextView tvStatus = (TextView) row.findViewById(R.id.tvstatus);
                TextView tvDate = (TextView) row.findViewById(R.id.tvdate);
                TextView tvAmount = (TextView) row.findViewById(R.id.tvamount);
                TextView tvTranstype = (TextView) row.findViewById(R.id.tvtranstype);
                TextView tvTeacher = (TextView) row.findViewById(R.id.tvteacher);
                final Transaction transaction = listofTransactions.get(i);
                tvTranstype.setText(getTextDesk(transaction.getTransactionAccountName()));
                // A partially paid row shows its remaining balance; every other row shows the full
                // amount.
                if (transaction.getStatus().equalsIgnoreCase("partially paid")) {
                    tvAmount.setText(getTextDesk(transaction.getCurrencySymbol()) + " " + getTextDesk("" + transaction.getItemAmountBalance()));
                } else {
                    tvAmount.setText(getTextDesk(transaction.getCurrencySymbol()) + " " + getTextDesk("" + transaction.getAmount()));
                }
                tvDate.setText(getTextDesk(Utils.getFormatDateAPP(transaction.getCreateddate())));
                tvStatus.setText(getTextDesk(transaction.getClassroom_Name()));
                tvTeacher.setText(getTextDesk(transaction.getTeacherName()));
                // The tag is the row's position in listofTransactions, the local snapshot the
                // click handler indexes, so later sorts of the field lists do not shift which row
                // a tap opens.
                row.setTag(i);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = (int) row.getTag();
                        final Transaction transaction = listofTransactions.get(index);
                        final HashMap<String, String> map = new HashMap<>();
                        // The vendor or classroom name is used only when the teacher name is blank
                        // and the status is not; when both are blank the map has no name entry.
                        if (transaction.getTeacherName().trim().length() > 0) {
                            map.put("name", transaction.getTeacherName());
                        } else if (transaction.getStatus().trim().length() > 0) {
                            map.put("name", transaction.getClassroom_Name());
                        }
                        map.put("Id", Integer.toString(transaction.getId()));
                        map.put("amount", transaction.getCurrencySymbol() + " " + transaction.getAmount());
                        map.put("Payer_Payee", transaction.getPayer_Payee());
                        map.put("Trasaction_Type", transaction.getTransactiontype());
                        map.put("Transaction_Account_Type", transaction.getTransactionAccountName());
                        map.put("Transaction_Description", transaction.getDesc());
                        map.put("Created_Datetime", transaction.getCreateddate());
                        map.put("Status", transaction.getStatus());
                        map.put("Created_By", transaction.getCreatedBy());
                        map.put("Payment_Mode", transaction.getPaymentMode());
                        map.put("Account_Name", transaction.getAccountName());
                        // The balance is added only while the accrual button is checked.
                        if (rbAccrual.isChecked()) {
                            map.put("Item_Balance", transaction.getCurrencySymbol() +
                                    " " + transaction.getItemAmountBalance());
                        }
                        map.put("Cheque_Number", transaction.getChequeNumber());
                        // Any open dialog tagged "dialog" is removed first so only one details
                        // dialog shows; the map reaches the dialog through the static
                        // SchoolExpenseDetailsDialog.hashMap, set before show.
                        FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                        Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        ft.addToBackStack(null);
                        DialogFragment dialog = SchoolExpenseDetailsDialog.newInstance();
                        SchoolExpenseDetailsDialog.hashMap = map;
                        // Request code 8 is the code onActivityResult checks before fetching the
                        // report again.
                        dialog.setTargetFragment(ExpenseReportFragment.this, 8);
                        dialog.show(ft, "dialog");
                    }
                });
                linearLayout.addView(row);
                //....................for export................//
                try {
                    // Each row becomes one export object with its dates turned from API format to
                    // app format and back; a failure skips only that row.
                    final JSONObject jo = new JSONObject();
                    String currency = transaction.getCurrencySymbol();
                    String created = Utils.getDateForAPP(transaction.getCreateddate());
                    String updated = Utils.getDateForAPP(transaction.getUpdatedDate());
                    String date = Utils.sendDateToApi(created);
                    String updateDate = Utils.sendDateToApi(updated);
                    jo.put("Transaction ID", transaction.getId());
                    jo.put("Expense Account Name", transaction.getTransactionAccountName());
                    jo.put("Description", getText(transaction.getDesc()));
                    jo.put("Amount", transaction.getAmount());
                    jo.put("Payer Payee", getText(transaction.getPayer_Payee()));
                    jo.put("Bank Account Name", transaction.getAccountName());
                    jo.put("Bank Account Number", getText(transaction.getBankAccountNumber()));
                    jo.put("Created by", transaction.getCreatedBy());
                    jo.put("Created Date", date);
                    jo.put("Updated By", transaction.getUpdatedBy());
                    jo.put("Updated Date", updateDate);
                    jo.put("Transaction Type", transaction.getTransactiontype());
                    jo.put("Currency", currency);
                    jo.put("Cheque Number", getText(transaction.getChequeNumber()));
                    jo.put("Voucher Link", transaction.getUrl());
                    jo.put("Employee", getText(transaction.getTeacherName()));
                    exportArray.put(jo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void setListOFSummaryExport(String email) {
        // Posts one item per entry of mapOfSummaryReport, in HashSet order, with the total as the
        // string getCountofType stored, e.g. 150.5 is sent as "150.5". An empty map only shows a
        // toast, which is the case until a chart has been drawn.
        if (mapOfSummaryReport.size() > 0) {
            try {
                final JSONObject mappedObject = new JSONObject();
                // Integer.valueOf throws on a non-numeric school id; control lands in the catch
                // and nothing is sent.
                mappedObject.put("School_Identifier", Integer.valueOf(userPreference.getSchoolId()));
                mappedObject.put("School_Name", userPreference.getSchoolName());
                mappedObject.put("School_Email", userPreference.getSchoolEmail());
                // A blank recipient falls back to the school email.
                if (getText(email).trim().length() > 0) {
                    mappedObject.put("Recepient_Email", email);
                } else {
                    mappedObject.put("Recepient_Email", userPreference.getSchoolEmail());
                }
                // The report name carries the range exactly as typed in the two date fields.
                mappedObject.put("Report_Name", "School Expense Summary Report " + "(" +
                        etStartDate.getText().toString() + " - " + etEndDate.getText().toString() + ")");
                final JSONArray jsonArray = new JSONArray();
                for (String s : new HashSet<>(mapOfSummaryReport.keySet())) {
                    final JSONObject jo = new JSONObject();
                    jo.put("Expense Items", s);
                    jo.put("Total Amount", mapOfSummaryReport.get(s));
                    jsonArray.put(jo);
                }
                mappedObject.put("Items", jsonArray);

                Map<String, String> params = new HashMap<>();
                params.put("url", Constant.URL + "utility/export_data");
                params.put("body", mappedObject.toString());

                // The POST body is the JSON text under the body key. A reply with a message key is
                // shown as a toast, any other JSON reply goes to displayMessage, and a reply that
                // is not a JSON object is only logged.
                new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true,
                        getString(R.string.loading),
                        new ParseController.AsyncTaskCompleteListener() {
                            @Override
                            public void onSuccess(String result) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    if (jsonObject.has("message")) {
                                        Utils.showToast(getActivity(), jsonObject.getString("message"));
                                    } else {
                                        displayMessage(result);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailed(String errorMsg) {
                                Utils.showToast(getActivity(), errorMsg);
                            }
                        });

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Utils.showToast(getActivity(), getString(R.string.fail_export));
        }
    }

    private void setListofExport(String email) {
        // Builds the same detail payload as exportArray, but from listofExport and without the
        // Description field, and posts it to the export endpoint; an empty list only shows a
        // toast.
        if (listofExport.size() > 0) {
            Transaction transaction;
            try {
                final JSONObject mappedObject = new JSONObject();
                JSONObject jo;
                mappedObject.put("School_Identifier", Integer.valueOf(userPreference.getSchoolId()));
                mappedObject.put("School_Name", userPreference.getSchoolName());
                mappedObject.put("School_Email", userPreference.getSchoolEmail());
                if (getText(email).trim().length() > 0) {
                    mappedObject.put("Recepient_Email", email);
                } else {
                    mappedObject.put("Recepient_Email", userPreference.getSchoolEmail());
                }
                mappedObject.put("Report_Name", getString(R.string.schoolexpensereport));
                final JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < listofExport.size(); i++) {
                    transaction = listofExport.get(i);
                    jo = new JSONObject();
                    String currency = transaction.getCurrencySymbol();
                    String created = Utils.getDateForAPP(transaction.getCreateddate());
                    String updated = Utils.getDateForAPP(transaction.getUpdatedDate());
                    String date = Utils.sendDateToApi(created);
                    String updateDate = Utils.sendDateToApi(updated);
                    jo.put("Transaction ID", transaction.getId());
                    jo.put("Expense Account Name", transaction.getTransactionAccountName());
                    jo.put("Amount", transaction.getAmount());
                    jo.put("Payer Payee", getText(transaction.getPayer_Payee()));
                    jo.put("Bank Account Name", transaction.getAccountName());
                    jo.put("Bank Account Number", getText(transaction.getBankAccountNumber()));
                    jo.put("Created by", transaction.getCreatedBy());
                    jo.put("Created Date", date);
                    jo.put("Updated By", transaction.getUpdatedBy());
                    jo.put("Updated Date", updateDate);
                    jo.put("Transaction Type", transaction.getTransactiontype());
                    jo.put("Currency", currency);
                    jo.put("Cheque Number", getText(transaction.getChequeNumber()));
                    jo.put("Voucher Link", transaction.getUrl());
                    jo.put("Employee", getText(transaction.getTeacherName()));
                    jsonArray.put(jo);
                }
                mappedObject.put("Items", jsonArray);

                Map<String, String> params = new HashMap<>();
                params.put("url", Constant.URL + "utility/export_data");
                params.put("body", mappedObject.toString());

                new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true,
                        getString(R.string.loading),
                        new ParseController.AsyncTaskCompleteListener() {
                            @Override
                            public void onSuccess(String result) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    if (jsonObject.has("message")) {
                                        Utils.showToast(getActivity(), jsonObject.getString("message"));
                                    } else {
                                        displayMessage(result);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailed(String errorMsg) {
                                Utils.showToast(getActivity(), errorMsg);
                            }
                        });

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Utils.showToast(getActivity(), getString(R.string.fail_export));
        }
    }

    //------------------------------For pie chart data..................//
    public void generatePieChart() {
        // Draws the amount chart for the current basis. Each item name gets a slice sized by its
        // total truncated to an int and a legend row showing that total, and tvTotalAmount and
        // mapOfSummaryReport are rebuilt along the way through getCountofType.
        piedata.clear();
        pie.setImageBitmap(null);
        llviewofType.removeAllViews();
        tvTotalAmount = 0;
        tvtotalrevenue.setText("");
        mapOfSummaryReport.clear();
        List<String> array;
        // Type names and amounts both come from the basis picked by cashAccrual.
        if (cashAccrual.equalsIgnoreCase("Cash")) {
            array = new ArrayList<>(setofCashType);
        } else {
            array = new ArrayList<>(setOfAccrualType);
        }
        String[] colors = getActivity().getResources().getStringArray(R.array.colors1);
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        // e.g. cash items A with rows of 100 and 50.5 and B with 49.5 give slices of 150 and 49,
        // legend rows of 150.50 and 49.50, and a total label of 200.00.
        for (int i = 0; i < array.size(); i++) {
            String s3 = array.get(i);
            // The slice and the legend read totalTypeAmount, which this call sets for s3 while
            // also adding it to tvTotalAmount and to mapOfSummaryReport.
            int transtionamount = getCountofType(s3);
            PieDetailsItem pi = new PieDetailsItem();
            pi.count = (int) totalTypeAmount;
            // nextInt(12) gives 0 to 11, so colors1 needs at least twelve entries; two slices can
            // get the same color.
            int x = sr.nextInt(12);
            pi.color = Color.parseColor(colors[x]);
            piedata.add(pi);
            int color = Color.parseColor(colors[x]);
            View row = inflater.inflate(R.layout.rowrevenueforitem, llviewofType, false);
            TextView tvItemAmount = (TextView) row.findViewById(R.id.tvitemamount);
            TextView tvColorForItem = (TextView) row.findViewById(R.id.tvcolorforitem);
            TextView tvItemName = (TextView) row.findViewById(R.id.tvitemname);
            // The pattern groups thousands and keeps two decimals, e.g. 1234.5 shows as 1,234.50.
            DecimalFormat df = new DecimalFormat("#,###,##0.00");
            tvItemAmount.setText(df.format(totalTypeAmount));
            tvItemName.setText(s3);
            tvColorForItem.setBackgroundColor(color);
            llviewofType.addView(row);
        }
        tvtotalrevenue.setText(getString(R.string.total_amount) + ": " + new DecimalFormat("#,###,##0.00").format(tvTotalAmount));

        // The chart is drawn off screen into a 200 by 200 bitmap, which the ImageView then shows.
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        PieChart chart = new PieChart(getActivity());
        chart.setLayoutParams(new ViewGroup.LayoutParams(200, 200));
        chart.setGeometry(200, 200, 2, 2, 2, 2, R.animator.design_appbar_state_list_animator);
        chart.setSkinparams(getResources().getColor(android.R.color.transparent));
        // The chart total is tvTotalAmount truncated to an int, while each slice is truncated on
        // its own, so the slices can add up to less, e.g. 150 plus 49 against 200.
        chart.setData(piedata, (int) tvTotalAmount);
        chart.invalidate();
        Canvas c = new Canvas(bitmap);
        chart.draw(c);
        pie.setImageBitmap(bitmap);
        tvtotalrevenue.setText(getString(R.string.total_amount) + ": " +
                new DecimalFormat("#,###,##0.00").format(tvTotalAmount));

    }

    //generate pie chart for percentage
    public void generatePieChartPercentage() {
        // Draws the percentage chart: it first sums a grand total over the basis, then sizes each
        // item by its share of that total.
        piedata1.clear();
        pie.setImageBitmap(null);
        llviewofType.removeAllViews();
        tvTotalAmount = 0;
        tvtotalrevenue.setText("");
        // totalAmount2 must be zeroed here because getTotalAmount only adds to it.
        totalAmount2 = 0.0;
        mapOfSummaryReport.clear();
        List<String> array;
        if (cashAccrual.equalsIgnoreCase("Cash")) {
            array = new ArrayList<>(setofCashType);
        } else {
            array = new ArrayList<>(setOfAccrualType);
        }
        double totalAmount1 = 0;  //Getting total amount for all the items
        // Each call returns the running total, so after the loop totalAmount1 holds the sum over
        // all items, e.g. 200 for item totals of 150.5 and 49.5.
        for (int i = 0; i < array.size(); i++) {
            String s = array.get(i);
            totalAmount1 = getTotalAmount(s);
        }
        String[] colors = getActivity().getResources().getStringArray(R.array.colors1);
        final LayoutInflater inflater = LayoutInflater.from(getActivity());

        //generate data for chart

        int totalCount = 0;
        int color = 0;
        for (int i = 0; i < array.size(); i++) {
            String s3 = array.get(i);
            int transtionamount = getCountofType(s3);    // To get total amount for each itemtype
            // Colors follow item position, and every item from the twentieth on shares colors[18],
            // so colors1 needs at least nineteen entries.
            if (i > 18)
                color = Color.parseColor(colors[18]);       //Setting Same last index color for all items after 19 items
            else
                color = Color.parseColor(colors[i]);   //assigning color as per index
            //Percentage of each item
            double percentage = (totalTypeAmount / totalAmount1) * 100;
            // e.g. 150.5 of 200 gives 75.25, drawn as a slice of 75 and labeled 75.25 %; a grand
            // total of zero makes the share a non-finite double.
            PieDetailsItem item = new PieDetailsItem();
            item.count = (int) percentage;  //Setting Item Count
            // totalCount sums the truncated shares, e.g. 75 plus 24 is 99, and becomes the chart's
            // total.
            totalCount = totalCount + item.count;  //Total Count /Amount
            item.color = color;  //Setting Color to pie chat
            piedata1.add(item);  //Adding data to the pie char legend

            View row1 = inflater.inflate(R.layout.rowrevenueforitem, llviewofType, false);
            TextView tvItemAmount = row1.findViewById(R.id.tvitemamount);
            TextView tvColorForItem = (TextView) row1.findViewById(R.id.tvcolorforitem);
            TextView tvItemName = (TextView) row1.findViewById(R.id.tvitemname);
            DecimalFormat df = new DecimalFormat("0.####");
            tvItemAmount.setText(df.format(percentage) + " %");
            tvItemName.setText(s3);
            tvColorForItem.setBackgroundColor(color);
            llviewofType.addView(row1);
        }
        //set data to piechart

        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        PieChart chart = new PieChart(getActivity());
        chart.setLayoutParams(new ViewGroup.LayoutParams(200, 200));
        chart.setGeometry(200, 200, 2, 2, 2, 2, R.animator.design_appbar_state_list_animator);
        chart.setSkinparams(getResources().getColor(android.R.color.transparent));
        chart.setData(piedata1, totalCount);
        chart.invalidate();
        Canvas c = new Canvas(bitmap);
        chart.draw(c);
        pie.setImageBitmap(bitmap);

        // tvTotalAmount was rebuilt by the getCountofType calls in the loop; the ##.00 pattern
        // drops grouping and prints zero as .00.
        tvtotalrevenue.setText(getString(R.string.total_amount) + ": " + new DecimalFormat("##.00").format(tvTotalAmount));
    }

    /**
     * Counts the rows of the current basis whose item name equals typeForUser, ignoring case, and
     * totals them, using the balance for partially paid rows and the full amount otherwise. The
     * total goes into totalTypeAmount and mapOfSummaryReport and is added to tvTotalAmount, so
     * callers must zero tvTotalAmount before a pass over all items.
     */
    private int getCountofType(String typeForUser) {
        List<Transaction> array = new ArrayList<>();
        if (cashAccrual.equalsIgnoreCase("Cash")) {
            array.addAll(listofCashTransactions);
        } else if (cashAccrual.equalsIgnoreCase("Accrual")) {
            array.addAll(listofAccrualTransactions);
        }
        int count = 0;
        totalTypeAmount = 0;
        for (Transaction tx : array) {
            if (tx.getTransactionAccountName().equalsIgnoreCase(typeForUser)) {
                count++;
                if (tx.getStatus().equalsIgnoreCase("partially paid")) {
                    // The balance string goes through convertNullToZerp before Double.valueOf
                    // parses it.
                    totalTypeAmount += Double.valueOf(convertNullToZerp(tx.getItemAmountBalance()));
                } else {
                    totalTypeAmount += tx.getAmount();
                }

            }
        }
        mapOfSummaryReport.put(typeForUser, String.valueOf(totalTypeAmount));
        tvTotalAmount += totalTypeAmount;
        return count;
    }

    //adds the amount of the given item type to totalAmount2 and returns the running total
    private double getTotalAmount(String typeForUser) {
        // Under the cash basis every matching row adds its full amount; under accrual a partially
        // paid row adds its balance, and a cashAccrual value that is neither leaves the total
        // unchanged.
        if (cashAccrual.equalsIgnoreCase("Cash")) {
            for (Transaction tx : listofCashTransactions) {
                if (tx.getTransactionAccountName().equalsIgnoreCase(typeForUser)) {
                    totalAmount2 += tx.getAmount();
                }
            }
        } else if (cashAccrual.equalsIgnoreCase("Accrual")) {
            for (Transaction tx : listofAccrualTransactions) {
                if (tx.getTransactionAccountName().equalsIgnoreCase(typeForUser)) {
                    if (tx.getStatus().equalsIgnoreCase("partially paid")) {
                        totalAmount2 += Double.valueOf(tx.getItemAmountBalance());
                    } else {
                        totalAmount2 += tx.getAmount();
                    }
                }
            }
        }
        return totalAmount2;
    }

    /**
     * Fills listTerm in cache order and, when there are terms, maps a picked position back to that
     * term's begin and end dates in app format.
     */
    private void setSpSchoolTerm() {
        listTerm.clear();
        if (listOfSchoolTerm != null && listOfSchoolTerm.size() != 0) {
            for (HashMap<String, String> map : listOfSchoolTerm) {
                listTerm.add(map.get("Term_Name"));
            }
            spSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    String startDate, endDate;
                    // The position indexes listOfSchoolTerm directly, so listTerm must keep the
                    // same order; only the dates change, and nothing is fetched until submit.
                    startDate = listOfSchoolTerm.get(i).get("Begin_Date");
                    endDate = listOfSchoolTerm.get(i).get("End_Date");
                    startDate = Utils.getDateForAPP(startDate);
                    endDate = Utils.getDateForAPP(endDate);
                    etStartDate.setText(startDate);
                    etEndDate.setText(endDate);
                }
            });
        }
    }

    /**
     * Sorts the field list of the current basis in place by the clicked column, then re-renders;
     * with no rows it does nothing and the direction is not flipped. The field list itself is
     * reordered, so the order lasts through later redraws until the next fetch.
     */
    private View.OnClickListener sortListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            List<Transaction> list = new ArrayList<>();
            if (cashAccrual.equalsIgnoreCase("Cash")) {
                list.addAll(listofCashTransactions);
            } else if (cashAccrual.equalsIgnoreCase("Accrual")) {
                list.addAll(listofAccrualTransactions);
            }
            if (list.size() > 0) {
                asc_desc = !asc_desc;
                switch (v.getId()) {
                    case R.id.tvtype:
                        sortStringData("Trasaction_Type");
                        break;
                    case R.id.tvamount:
                        sortNumber("Amount");
                        break;
                    case R.id.tvdate:
                        // Dates are compared after formatting to app format, using the shared
                        // direction flag.
                        List<Transaction> target = cashAccrual.equalsIgnoreCase("Cash")
                                ? listofCashTransactions : listofAccrualTransactions;
                        Collections.sort(target, new Comparator<Transaction>() {
                            @Override
                            public int compare(Transaction o1, Transaction o2) {
                                return Utils.sortDate(Utils.getFormatDateAPP(o1.getCreateddate()),
                                        Utils.getFormatDateAPP(o2.getCreateddate()), asc_desc);
                            }
                        });
                        break;
                    case R.id.tvvendor:
                        sortStringData("Vendor_Name");
                        break;
                    case R.id.tvteacher:
                        sortStringData("Teacher");
                        break;
                }
                setDataToListView();
            }
        }
    };

    /**
     * Orders by item name, vendor or classroom name, or teacher name; a key other than those three
     * leaves both strings empty for every pair.
     */
    private void sortStringData(final String strField) {
        if (cashAccrual.equalsIgnoreCase("Cash")) {
            Collections.sort(listofCashTransactions, new Comparator<Transaction>() {
                @Override
                public int compare(Transaction o1, Transaction o2) {
                    String s1 = "";
                    String s2 = "";
                    if (strField.equalsIgnoreCase("Trasaction_Type")) {
                        s1 = o1.getTransactionAccountName();
                        s2 = o2.getTransactionAccountName();
                    } else if (strField.equalsIgnoreCase("Vendor_Name")) {
                        s1 = o1.getClassroom_Name();
                        s2 = o2.getClassroom_Name();
                    } else if (strField.equalsIgnoreCase("Teacher")) {
                        s1 = o1.getTeacherName();
                        s2 = o2.getTeacherName();
                    }
                    return Utils.sortString(s1, s2, asc_desc);
                }
            });
        } else if (cashAccrual.equalsIgnoreCase("Accrual")) {
            Collections.sort(listofAccrualTransactions, new Comparator<Transaction>() {
                @Override
                public int compare(Transaction o1, Transaction o2) {
                    String s1 = "";
                    String s2 = "";
                    if (strField.equalsIgnoreCase("Trasaction_Type")) {
                        s1 = o1.getTransactionAccountName();
                        s2 = o2.getTransactionAccountName();
                    } else if (strField.equalsIgnoreCase("Vendor_Name")) {
                        s1 = o1.getClassroom_Name();
                        s2 = o2.getClassroom_Name();
                    } else if (strField.equalsIgnoreCase("Teacher")) {
                        s1 = o1.getTeacherName();
                        s2 = o2.getTeacherName();
                    }
                    return Utils.sortString(s1, s2, asc_desc);
                }
            });
        }
    }

    /**
     * Orders the current basis by full amount, including partially paid rows whose displayed
     * figure is the balance.
     */
    private void sortNumber(final String strField) {
        if (cashAccrual.equalsIgnoreCase("Cash")) {
            Collections.sort(listofCashTransactions, new Comparator<Transaction>() {
                @Override
                public int compare(Transaction o1, Transaction o2) {
                    double s1 = Double.valueOf(convertNullToZerp(String.valueOf(o1.getAmount())));
                    double s2 = Double.valueOf(convertNullToZerp(String.valueOf(o2.getAmount())));
                    return Utils.sortDouble(s1, s2, asc_desc);
                }
            });
        } else if (cashAccrual.equalsIgnoreCase("Accrual")) {
            Collections.sort(listofAccrualTransactions, new Comparator<Transaction>() {
                @Override
                public int compare(Transaction o1, Transaction o2) {
                    double s1 = Double.valueOf(convertNullToZerp(String.valueOf(o1.getAmount())));
                    double s2 = Double.valueOf(convertNullToZerp(String.valueOf(o2.getAmount())));
                    return Utils.sortDouble(s1, s2, asc_desc);
                }
            });
        }
    }

    /*--------------------------External Screen Link Handler ---------------------------------*/
    private void externalScreenLinkHandler(Bundle arguments) {
        // Used when opened with an Id argument: hides the account type, branch and term pickers
        // and fetches that single expense by id without callApi's date checks; the reply goes
        // through chkResponse like a normal fetch.
        spAccountType.setVisibility(View.INVISIBLE);
        spBranch.setVisibility(View.INVISIBLE);
        spSchoolTerm.setVisibility(View.INVISIBLE);
        String transactionId = arguments.getString("Id");
        Map<String, String> params = new HashMap<>();
        String apiurl = Constant.URL + "school/expenses?id=" + transactionId;
        params.put("url", apiurl);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true,
                getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        chkResponse(result);
                        rbAmount.setChecked(true);
                    }

                    @Override
                    public void onFailed(String errorMsg) {
                        Utils.showToast(getActivity(), errorMsg);
                    }
                });
    }

    //.............method to get bank account.................//
    private void getBankAccounts() {
        // Loads the school's bank accounts for the financial-account picker; the callback acts
        // only while isAdded is true, because its UI and resource calls need an attached fragment.
        // A failure is ignored and the picker stays as it was.
        Map<String, String> params = new HashMap<>();
        String apiurl = Constant.URL + "school/school_bank_account?school_id=" + userPreference.getSchoolId();
        params.put("url", apiurl);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, false,
                getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        if (isAdded()) {
                            listOfBankAccount.clear();
                            try {
                                JSONArray jsonArray = new JSONArray(result);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    HashMap<String, String> item = new HashMap<>();
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    item.put("School_Bank_Account_Identifier", jsonObject.getString("School_Bank_Account_Identifier"));
                                    item.put("Bank_Account_Name", jsonObject.getString("Bank_Account_Name"));
                                    item.put("Mobile_Money_Number", jsonObject.getString("Mobile_Money_Number"));
                                    item.put("Bank_Name", jsonObject.getString("Bank_Name"));
                                    listOfBankAccount.add(item);
                                }
                                // The labels and the picker are replaced only when at least one
                                // account arrived.
                                if (listOfBankAccount.size() > 0) {
                                    listFinAccount.clear();
                                    for (HashMap<String, String> map : listOfBankAccount) {
                                        // An account with a blank name is labeled by its bank
                                        // name, and a repeated label gets the account identifier.
                                        // Either way each account adds one label, which keeps
                                        // listFinAccount aligned with listOfBankAccount.
                                        listFinAccount.add(accountLabel(listFinAccount, map));
                                    }
                                    spnFinancialAccount.setAdapter(spinnerAdap2(listFinAccount));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailed(String errorMsg) {
                    }
                });
    }

    //...............method to get created by .................//

    private void getCreatedBy() {
        // Loads the users who created ledger entries, keeps the ones SchoolBranch.filterBranch
        // returns, and labels each by first, middle and last name; a failure is ignored.
        HashMap<String, String> data = new HashMap<>();
        String url = Constant.URL + "school/financial_createdby?school_id=" + userPreference.getSchoolId();
        data.put("url", url);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, data, false,
                getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                if (isAdded()) {
                    listOfCreatedBy.clear();
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<>();
                                map.put("Created_By", jsonObject.getString("Created_By"));
                                map.put("User_Identifier", jsonObject.getString("User_Identifier"));
                                map.put("Person_Identifier", jsonObject.getString("Person_Identifier"));
                                map.put("Frist_Name", jsonObject.getString("Frist_Name"));
                                map.put("Middle_Name", jsonObject.getString("Middle_Name"));
                                map.put("Last_Name", jsonObject.getString("Last_Name"));
                                map.put("Branch_Identifier", jsonObject.getString("Branch_Identifier"));
                                listOfCreatedBy.add(map);
                            }
                        }
                        if (listOfCreatedBy.size() > 0) {
                            // listOfCreatedBy is replaced by the filtered copy before labeling, so
                            // label positions match the filtered list that callApi and
                            // linksFromUIs index.
                            listOfCreatedBy = new ArrayList<>(SchoolBranch.filterBranch(listOfCreatedBy));
                            listCreatedBy.clear();
                            for (HashMap<String, String> map : listOfCreatedBy) {
                                String name = map.get("Frist_Name") + " " + getText(map.get("Middle_Name")) + " " + map.get("Last_Name");
                                listCreatedBy.add(name);
                            }
                            spnCreatedBy.setAdapter(spinnerAdap2(listCreatedBy));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed(String errorMsg) {
            }
        });
    }

    /**
     * Reads the arguments once after setup and acts on the first key found, in this order: Id,
     * Account Type ID, Expense_Bill_Identifier, CashFlow, UnpaidExpense. Without arguments nothing
     * is fetched until submit.
     */
    private void linksFromUIs() {
        final Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("Id")) {
            externalScreenLinkHandler(bundle);
        } else if (bundle != null && bundle.containsKey("Account Type ID")) {
            // This path reads Start Date and End Date with spaces, unlike the underscore keys of
            // the CashFlow path.
            etStartDate.setText(bundle.getString("Start Date"));
            etEndDate.setText(bundle.getString("End Date"));
            // Matches the id against the account types parsed from the cache earlier in
            // onCreateView.
            for (int i = 0; i < listofAccountType.size(); i++) {
                HashMap<String, String> hashmap = listofAccountType.get(i);
                if (hashmap.get("GL_Account_Type_Identifier")
                        .equalsIgnoreCase(bundle.getString("Account Type ID"))) {
                    spAccountType.setText(hashmap.get("GL_Account_Name"));
                    break;
                }
            }
            if (bundle.containsKey("Created By")) {
                // Matches only creators already loaded by getCreatedBy's callback, and uses the
                // same index into listCreatedBy for the label.
                for (int j = 0; j < listOfCreatedBy.size(); j++) {
                    if (listOfCreatedBy.get(j).get("Created_By").equalsIgnoreCase(bundle.getString("Created By"))) {
                        spnCreatedBy.setText(listCreatedBy.get(j));
                        break;
                    }
                }
            }
            callApi(null);
        } else if (bundle != null && bundle.containsKey("Expense_Bill_Identifier")) {
            // Fetches a single bill by gl_id through callApi, which still requires valid dates in
            // the fields, here the ones taken from the current term.
            String url = Constant.URL + "school/expenses?school_id=" + userschoolid +
                    "&gl_id=" + bundle.getString("Expense_Bill_Identifier");
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("url", url);
            callApi(hashMap);
        } else if (bundle != null && bundle.containsKey("CashFlow")) {
            etStartDate.setText(bundle.getString("Start_Date"));
            etEndDate.setText(bundle.getString("End_Date"));
            // Switches to accrual before fetching; the accrual listener sets cashAccrual, and the
            // fetched rows then render on that basis.
            rbAccrual.setChecked(true);
            rbCash.setChecked(false);
            callApi(null);
        } else if (bundle != null && bundle.containsKey("UnpaidExpense")) {
            // Only the end date comes from the argument; the start date stays as the current term
            // set it.
            etEndDate.setText(Utils.getFormatDateAPP(bundle.getString("UnpaidExpense")));
            callApi(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result under request code 8, from the details dialog opened on a row, fetches again
        // with the current filters, whatever the resultCode.
        if (requestCode == 8) {
            callApi(null);
        }
    }
}
