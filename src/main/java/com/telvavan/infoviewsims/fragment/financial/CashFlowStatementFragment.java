/*
 * Builds a cash flow statement for a chosen date range, an optional branch and a chosen currency.
 * A submit click checks the inputs, fetches rows from the cashflow_statement endpoint through
 * ParseController and caches them in listOfItems. setData then takes each row's amount in the
 * selected currency and sorts it into the investing, operating or adjustment maps, or into the
 * revenue, expense or opening-cash totals. It rebuilds each section's rows, the summary totals and
 * a two-bar revenue/expense chart. Changing the currency reruns setData on the cached rows without
 * a new request. The section maps and net fields feed both the screen and the JSON rows sent for
 * email export, and tapping a line item opens a related report fragment.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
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
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.model.Transaction;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on inherited members that this class does not define: setTitle, setDropdownFilter,
 * defaultSpinner, getText, convertNullToZerp, displayMessage, displayErrorAlert, exportArray and
 * mCommitCallback.
 */
public class CashFlowStatementFragment extends BaseFragment {
    private LinearLayout llOperate, llAdjustNonIncome, llFinAct, llInvest;
    private RelativeLayout relBranch;
    private AutoCompleteTextView spSchoolTerm, spnBranch;
    private ImageView imgBranch;
    private TextView tvBeginCash, tvEndCash, tvNetOperate, tvNetInvest, tvNetIncreaseDecrease;
    private EditText edtStartDate, edtEndDate;
    private Spinner spCurrency;
    private UserPreference pref;
    private String userschoolid;
    /**
     * Shared by every amount cell, total and export-facing text view. It groups thousands with
     * commas and always shows two decimals, so -1234.5 is shown as "-1,234.50" and 0 as "0.00".
     */
    private DecimalFormat formatter = new DecimalFormat("###,###,###,##0.00");
    /**
     * Raw rows from the last fetch, one map per JSON object holding all four currency amounts and
     * identifiers. They are kept so that a currency change can recompute the statement without
     * another request. The list is cleared only when a submit passes validation.
     */
    private ArrayList<HashMap<String, String>> listOfItems = new ArrayList<>();
    private List<HashMap<String, String>> listofTransactions = new ArrayList<>();
    private List<HashMap<String, String>> listofExport = new ArrayList<>();
    /**
     * Copies of the shared branch and term lists, taken when the instance is built. Code elsewhere
     * in this class assumes their order matches SchoolBranch.listBranch and the term names built
     * in setSchoolTerm, because indexes found in those name lists are used to read these maps.
     */
    private List<HashMap<String, String>> listofBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm);
    private ArrayList<Transaction> listOfDetails = new ArrayList<>();
    private List<String> listOfRevenueItems = new ArrayList<>(), listSchoolTerm = new ArrayList<>();
    private ArrayList<List<String>> listOfRevenueAmount = new ArrayList<>();
    /**
     * Each section map stores one entry per CashFlow_Field label, with its amount kept as a
     * string. The reserved key "Main" holds the section's category title. If the same field
     * arrives twice in one pass, HashMap.put keeps the later amount.
     */
    private HashMap<String, String> mapOperateAct = new HashMap<>(), mapAdjustNonIncome = new HashMap<>(), mapInvestAct = new HashMap<>(), mapFinAct = new HashMap<>();
    private final String cutOffDate = "12/04/2017";
    boolean isDateGreater = false;
    private String reportName = "Cash Flow Report", strStartDate, strEndDate;
    private JSONArray exportArray;
    /**
     * These fields are static, so every instance of this fragment shares them. chkResponse reads
     * cycleIndex to decide whether it also reads Cycle_Month (value 1) or Cycle_Quarter (value 2).
     */
    public static int currPosition, cycleIndex;
    private ImageView imgCycle;
    /**
     * -1 means no branch is chosen. Because the field is static, a choice made on one instance
     * carries over to later instances in the same process. getCashFlowData adds a branch_id to the
     * request only when this value is 0 or more.
     */
    public static int branchIndex = -1;
    /**
     * The net fields are rebuilt on every setData pass: by the section builders, which run first,
     * and then by setTotal, which reads them. totalRevenue, totalExpense and cashFromBeginPeriod
     * come straight from matching rows and stay 0 when no row matches.
     */
    private double netOperate = 0, netInvest = 0, netFin = 0, netTotal = 0, netNonIncome = 0, totalRevenue = 0, totalExpense = 0, cashFromBeginPeriod = 0;
    private BarChart mChart;

    public CashFlowStatementFragment() {

    }

    /**
     * Attaches the given bundle as the fragment's arguments before returning it. This class does
     * not read those arguments itself.
     */
    public static CashFlowStatementFragment newInstance(Bundle b) {
        CashFlowStatementFragment pspFragment = new CashFlowStatementFragment();
        pspFragment.setArguments(b);
        return pspFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, which runs before onCreateView, so the export permission check and
        // the request URL can read it.
        pref = new UserPreference(getActivity());
        userschoolid = pref.getSchoolId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.cashflowstatement, container, false);
        Constant.setupUI(parentView.findViewById(R.id.hideshowui), getActivity());
        llOperate = (LinearLayout) parentView.findViewById(R.id.llcashflowoperateact);
        llAdjustNonIncome = (LinearLayout) parentView.findViewById(R.id.llcashflownoncash);
        llFinAct = (LinearLayout) parentView.findViewById(R.id.llcashflowfinact);
        llInvest = (LinearLayout) parentView.findViewById(R.id.llcashflowinvestact);
        relBranch = (RelativeLayout) parentView.findViewById(R.id.relbranch);
        spnBranch = (AutoCompleteTextView) parentView.findViewById(R.id.spbranch);
        spSchoolTerm = (AutoCompleteTextView) parentView.findViewById(R.id.spterm);
        imgBranch = (ImageView) parentView.findViewById(R.id.imgbranch);
        ImageView imgTerm = (ImageView) parentView.findViewById(R.id.imgterm);
        edtStartDate = (EditText) parentView.findViewById(R.id.edtstartdate);
        edtEndDate = (EditText) parentView.findViewById(R.id.edtenddate);
        tvNetOperate = (TextView) parentView.findViewById(R.id.tvnetcashoperate);
        tvNetInvest = (TextView) parentView.findViewById(R.id.tvnetcashinvest);
        tvNetIncreaseDecrease = (TextView) parentView.findViewById(R.id.tvnetincreasedecrease);
        tvBeginCash = (TextView) parentView.findViewById(R.id.tvcashbegin);
        tvEndCash = (TextView) parentView.findViewById(R.id.tvnetcash);
        // listSchoolTerm is still empty at this point. setSchoolTerm later clears and fills this
        // same list object in place, rather than replacing it, so the reference passed here ends
        // up holding the term names.
        setDropdownFilter(spSchoolTerm, imgTerm, listSchoolTerm);
        setTitle(getString(R.string.cashflowstatement));
        parentView.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Export needs two things: the permission, and at least one of the operating,
                // adjustment or investing maps being non-empty. Those maps are only filled by
                // setData, so a statement must have been built first.
                if (pref.getPERMISSION_CASHFLOWEXPORT()) {
                    if (mapOperateAct.size() > 0 || mapAdjustNonIncome.size() > 0 || mapInvestAct.size() > 0) {
                        final Dialog dialog = new Dialog(getActivity());
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.selectexportreporttypedialog);
                        Button btnTitle = (Button) dialog.findViewById(R.id.btntitle);
                        btnTitle.setText(getString(R.string.enter_email));
                        final EditText edtReceiverEmail = (EditText) dialog.findViewById(R.id.edtreceiver_email);
                        dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // This text becomes the report heading passed to setListofExport.
                                // It is built from the date fields as they read at the moment of
                                // the click.
                                String date = "Cash flow for Period of(" + edtStartDate.getText().toString() + " - (" + edtEndDate.getText().toString() + ")";
                                // The rows are built from the current section maps, and the column
                                // label comes from the currency selected right now, so the export
                                // matches what the screen shows.
                                setListofExport(date, edtReceiverEmail.getText().toString());
                                Utils.hideSoftKeyboard(getActivity(), v);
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
                        // The layout is applied after show() so that the dialog window spans the
                        // full width instead of wrapping its content.
                        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.fail_export));
                    }
                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });

        parentView.findViewById(R.id.imgstartdate).setOnClickListener(mShowDatePicker);
        parentView.findViewById(R.id.imgenddate).setOnClickListener(mShowDatePicker);
        parentView.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCashFlowData();
            }
        });
        spCurrency = (Spinner) parentView.findViewById(R.id.spcurrency);
        parentView.findViewById(R.id.imgcurrency).setOnClickListener(v -> spCurrency.performClick());
        spCurrency.setAdapter(defaultSpinner(SchoolCurrency.listShortCurrency));
        // Starts on the base currency's position within listCurrencyID. getCashFlowData selects it
        // again after each successful fetch.
        spCurrency.setSelection(SchoolCurrency.listCurrencyID.indexOf(SchoolCurrency.baseCurrencyMap.get("Currency_Identifier")));
        spCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skipped while no rows are loaded, so selections made before any fetch do
                // nothing. Once rows are loaded, the identifier at the chosen position is passed
                // to setData, which re-sorts the cached rows into that currency.
                if (listOfItems.size() > 0) {
                    String date = SchoolCurrency.listCurrencyID.get(position);
                    setData(date);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        setBranchSpinner();
        setSchoolTerm();
        mChart = (BarChart) parentView.findViewById(R.id.chart);
        return parentView;
    }

    /**
     * The branch field is shown only when branch data exists. When the layout is hidden,
     * branchIndex is left as it was, and getCashFlowData then relies on
     * SchoolBranch.hasAllBranches.
     */
    private void setBranchSpinner() {
        if (listofBranch != null && listofBranch.size() != 0) {
            relBranch.setVisibility(View.VISIBLE);
            final List<String> branchNames = new ArrayList<>(SchoolBranch.listBranch);
            // With a single branch the name is filled in and branchIndex points to it. Otherwise
            // branchIndex is only set when an item is clicked or reset when the field is cleared.
            if (branchNames.size() == 1) {
                spnBranch.setText(branchNames.get(0));
                branchIndex = 0;
            }
            setDropdownFilter(spnBranch, imgBranch, branchNames);
            spnBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The index is found by matching the selected text against the full name list
                    // rather than by using position. The position refers to the filtered dropdown,
                    // which can be shorter than the full list.
                    branchIndex = branchNames.indexOf(spnBranch.getText().toString());
                }
            });
            spnBranch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String inputText = s.toString().trim();
                    // Only an empty field resets the choice. Typing a partial name without picking
                    // an item keeps the previous branchIndex.
                    if (inputText.length() == 0) {
                        branchIndex = -1;
                    }
                }
            });
        } else {
            relBranch.setVisibility(View.GONE);
        }
    }

    /**
     * Term names are added in listOfSchoolTerm order, so the index of a name in listSchoolTerm is
     * also the index of its map, which holds Begin_Date and End_Date.
     */
    private void setSchoolTerm() {
        listSchoolTerm.clear();
        for (HashMap<String, String> map : listOfSchoolTerm) {
            listSchoolTerm.add(map.get("Term_Name"));
        }
        // Prefilling happens only for an index above 0. An index of 0 leaves the term and the date
        // fields empty until the user picks a term.
        if (SchoolTerm.currentTermIndex > 0) {
            spSchoolTerm.setText(listSchoolTerm.get(SchoolTerm.currentTermIndex));
            // The position is found by looking up the text. If two terms share a name, indexOf
            // returns the first one and its dates are used.
            int pos = listSchoolTerm.indexOf(spSchoolTerm.getText().toString());
            String startDate = listOfSchoolTerm.get(pos).get("Begin_Date");
            String endDate = listOfSchoolTerm.get(pos).get("End_Date");
            edtStartDate.setText(Utils.getDateForAPP(startDate));
            edtEndDate.setText(Utils.getDateForAPP(endDate));
        }
        spSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dates change only when the field text exactly matches a known term name.
                if (listSchoolTerm.contains(spSchoolTerm.getText().toString())) {
                    int pos = listSchoolTerm.indexOf(spSchoolTerm.getText().toString());
                    String startDate = listOfSchoolTerm.get(pos).get("Begin_Date");
                    String endDate = listOfSchoolTerm.get(pos).get("End_Date");
                    edtStartDate.setText(Utils.getDateForAPP(startDate));
                    edtEndDate.setText(Utils.getDateForAPP(endDate));
                }

            }
        });
    }

    /**
     * One listener serves both calendar icons. The view id decides which EditText the picker
     * writes into, and any other id opens a picker with no target set.
     */
    private View.OnClickListener mShowDatePicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePickerFragment newFragment = new DatePickerFragment();
            switch (v.getId()) {
                case R.id.imgstartdate:
                    newFragment.setEditTextToDisplay(edtStartDate);
                    break;
                case R.id.imgenddate:
                    newFragment.setEditTextToDisplay(edtEndDate);
                    break;
            }
            newFragment.show(getChildFragmentManager(), null);
        }
    };

    /**
     * Checks run in this order: start date present, end date present, both pass
     * Utils.chkUIDateIsValid, a branch is chosen or all branches are allowed, and the start date
     * is not after the end date. Equal dates pass. Only the first failing check shows a toast.
     */
    private void getCashFlowData() {
        String strStartDate = edtStartDate.getText().toString().trim();
        String strEndDate = edtEndDate.getText().toString().trim();
        if (strStartDate.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.startdate));
        } else if (strEndDate.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.enddate));
        } else {
            if (Utils.chkUIDateIsValid(strStartDate) && Utils.chkUIDateIsValid(strEndDate)) {
                if (SchoolBranch.hasAllBranches || branchIndex > -1) {
                    try {
                        // Both dates are parsed as day/month/year. If a date cannot be parsed
                        // here, the outer catch only logs it, and nothing is cleared or requested.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                        if (dateFormat.parse(strStartDate).after(dateFormat.parse(strEndDate))) {
                            Utils.showToast(getActivity(), getString(R.string.dateerror));
                        } else {
                            // All state and views are reset before the request is sent. An empty
                            // or failed fetch therefore leaves a zeroed screen, not the previous
                            // statement.
                            listOfItems.clear();
                            mapAdjustNonIncome.clear();
                            mapFinAct.clear();
                            mapInvestAct.clear();
                            mapOperateAct.clear();
                            tvEndCash.setText("0");
                            tvBeginCash.setText("0");
                            tvNetOperate.setText("0");
                            tvNetIncreaseDecrease.setText("0");
                            tvNetInvest.setText("0");
                            totalExpense = 0;
                            totalRevenue = 0;
                            cashFromBeginPeriod = 0;
                            llAdjustNonIncome.removeAllViews();
                            llInvest.removeAllViews();
                            llOperate.removeAllViews();
                            mChart.clear();
                            exportArray = null;
                            String date_from = Utils.sendDateToApi(strStartDate);
                            String date_to = Utils.sendDateToApi(strEndDate);
                            String url = "transaction/cashflow_statement?school_id=" + pref.getSchoolId()
                                    + "&date_from=" + date_from + "&date_to=" + date_to;
                            // Without a chosen branch, the request carries only the school and the
                            // date range. That case is allowed only through
                            // SchoolBranch.hasAllBranches.
                            url = branchIndex > -1 ? url + "&branch_id=" + listofBranch.get(branchIndex).get("Branch_Identifier") : url;
                            HashMap<String, String> params = new HashMap<>();
                            params.put("url", Constant.URL + url);
                            new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                                @Override
                                public void onSuccess(String response) {
                                    try {
                                        JSONArray jsonArray = new JSONArray(response);
                                        // An empty array adds no rows and does not call setData,
                                        // so the screen stays in the zeroed state set before the
                                        // request.
                                        if (jsonArray.length() > 0) {
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                JSONObject objects = jsonArray.getJSONObject(i);
                                                HashMap<String, String> map = new HashMap<>();
                                                // getString throws if a key is missing. The catch
                                                // below then shows the raw response. Rows parsed
                                                // before the failing object stay in listOfItems, but
                                                // setData is not run for them.
                                                map.put("CashFlow_Category", objects.getString("CashFlow_Category"));
                                                map.put("CashFlow_Field", objects.getString("CashFlow_Field"));
                                                map.put("CashFlow_BaseCurrency_Amount", objects.getString("CashFlow_BaseCurrency_Amount"));
                                                map.put("CashFlow_Foreign_Currency_1_Amount", objects.getString("CashFlow_Foreign_Currency_1_Amount"));
                                                map.put("CashFlow_Foreign_Currency_2_Amount", objects.getString("CashFlow_Foreign_Currency_2_Amount"));
                                                map.put("CashFlow_Foreign_Currency_3_Amount", objects.getString("CashFlow_Foreign_Currency_3_Amount"));
                                                map.put("Base_Currency_Identifier", objects.getString("Base_Currency_Identifier"));
                                                map.put("Foreign_Currency_Identifier_1", objects.getString("Foreign_Currency_Identifier_1"));
                                                map.put("Foreign_Currency_Identifier_2", objects.getString("Foreign_Currency_Identifier_2"));
                                                map.put("Foreign_Currency_Identifier_3", objects.getString("Foreign_Currency_Identifier_3"));
                                                listOfItems.add(map);
                                            }
                                            // After each fetch the spinner goes back to the base
                                            // currency and the statement is first drawn in that
                                            // currency, whatever was selected before.
                                            spCurrency.setSelection(SchoolCurrency.listCurrencyID.indexOf(SchoolCurrency.baseCurrencyMap.get("Currency_Identifier")));
                                            if (listOfItems.size() > 0) {
                                                setData(SchoolCurrency.baseCurrencyMap.get("Currency_Identifier"));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        displayMessage(response);
                                    }
                                }

                                @Override
                                public void onFailed(String statusCode) {
                                    displayMessage(statusCode);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Utils.showToast(getActivity(), getString(R.string.select_branch));
                }
            } else {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            }
        }
    }

    /**
     * For each cached row, picks the amount column whose identifier matches curr, ignoring case.
     * For example, if curr equals a row's Foreign_Currency_Identifier_1,
     * CashFlow_Foreign_Currency_1_Amount is read. A row whose identifiers all differ from curr
     * contributes 0.
     */
    private void setData(String curr) {
        // Resets the same state as getCashFlowData, but keeps listOfItems, because this pass is
        // built from it.
        mapAdjustNonIncome.clear();
        mapFinAct.clear();
        mapInvestAct.clear();
        mapOperateAct.clear();
        tvEndCash.setText("0");
        tvBeginCash.setText("0");
        tvNetOperate.setText("0");
        tvNetIncreaseDecrease.setText("0");
        tvNetInvest.setText("0");
        totalExpense = 0;
        totalRevenue = 0;
        cashFromBeginPeriod = 0;
        llAdjustNonIncome.removeAllViews();
        llInvest.removeAllViews();
        llOperate.removeAllViews();
        mChart.clear();
        exportArray = null;
        for (HashMap<String, String> map : listOfItems) {
            double amount = 0;
            if (curr.equalsIgnoreCase(map.get("Base_Currency_Identifier"))) {
                amount = Double.valueOf(convertNullToZerp(map.get("CashFlow_BaseCurrency_Amount")));
            } else if (curr.equalsIgnoreCase(map.get("Foreign_Currency_Identifier_1"))) {
                amount = Double.valueOf(convertNullToZerp(map.get("CashFlow_Foreign_Currency_1_Amount")));
            } else if (curr.equalsIgnoreCase(map.get("Foreign_Currency_Identifier_2"))) {
                amount = Double.valueOf(convertNullToZerp(map.get("CashFlow_Foreign_Currency_2_Amount")));
            } else if (curr.equalsIgnoreCase(map.get("Foreign_Currency_Identifier_3"))) {
                amount = Double.valueOf(convertNullToZerp(map.get("CashFlow_Foreign_Currency_3_Amount")));
            }
            // The category is matched by a case-insensitive substring, tested in the order
            // investing, operating, adjustments. Only rows whose category matches none of these
            // are then matched on their field name.
            if (getText(map.get("CashFlow_Category")).toLowerCase().contains("investing")) {
                // Investing amounts are forced to be non-positive: 250 becomes -250, while -250
                // and 0 stay unchanged. As a result, netInvest never ends up positive.
                if (amount > 0) {
                    amount = 0 - amount;
                }
                mapInvestAct.put("Main", map.get("CashFlow_Category"));
                mapInvestAct.put(map.get("CashFlow_Field"), String.valueOf(amount));
            } else if (getText(map.get("CashFlow_Category")).toLowerCase().contains("operating")) {
                mapOperateAct.put("Main", map.get("CashFlow_Category"));
                mapOperateAct.put(map.get("CashFlow_Field"), String.valueOf(amount));
            } else if (getText(map.get("CashFlow_Category")).toLowerCase().contains("adjustments")) {
                // Adjustment amounts get the same sign rule as investing ones: a positive amount
                // is negated, so 80 becomes -80.
                if (amount > 0) {
                    amount = 0 - amount;
                }
                mapAdjustNonIncome.put("Main", map.get("CashFlow_Category"));
                mapAdjustNonIncome.put(map.get("CashFlow_Field"), String.valueOf(amount));
            } else if (getText(map.get("CashFlow_Field")).equalsIgnoreCase("Revenue")) {
                totalRevenue = amount;
            } else if (getText(map.get("CashFlow_Field")).equalsIgnoreCase("Expense")) {
                totalExpense = amount;
            } else if (getText(map.get("CashFlow_Field")).equalsIgnoreCase("Cash And Cash Equivalent")) {
                cashFromBeginPeriod = amount;
            }
        }
        // This order is required. The three section builders set netInvest, netOperate and
        // netNonIncome, setTotal reads them, and the chart reads totalRevenue and totalExpense.
        setInvestAct();
        setOperateAct();
        setAdjustNonIncome();
        setTotal();
        drawBarChart();
    }

    // Investing activities section
    private void setInvestAct() {
        // The header row is added even when the map is empty, in which case its title is null.
        // Rows are added in HashMap key order, not in response order.
        netInvest = 0;
        llInvest.removeAllViews();
        View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.rowcashflow, llInvest, false);
        TextView tvCashFlowName = (TextView) convertView.findViewById(R.id.tvcashflowname);
        final LinearLayout llayout = (LinearLayout) convertView.findViewById(R.id.llayout);
        tvCashFlowName.setText(mapInvestAct.get("Main"));
        llInvest.addView(convertView);
        HashMap<String, String> tempMap = new HashMap<>(mapInvestAct);
        tempMap.remove("Main");
        for (String key : tempMap.keySet()) {
            setDynamiceTextView(llayout, key, tempMap.get(key), key);
            // The net is the sum of the amounts shown, for example -100 and -50 give -150.
            netInvest += Double.valueOf(convertNullToZerp(tempMap.get(key)));
        }
    }

    // Operating activities section
    private void setOperateAct() {
        // netOperate is not shown on its own. setTotal adds it to netNonIncome to produce the
        // operating total.
        netOperate = 0;
        llOperate.removeAllViews();
        View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.rowcashflow, llOperate, false);
        TextView tvCashFlowName = (TextView) convertView.findViewById(R.id.tvcashflowname);
        final LinearLayout llayout = (LinearLayout) convertView.findViewById(R.id.llayout);
        tvCashFlowName.setText(mapOperateAct.get("Main"));
        llOperate.addView(convertView);
        HashMap<String, String> tempMap = new HashMap<>(mapOperateAct);
        tempMap.remove("Main");
        for (String key : tempMap.keySet()) {
            setDynamiceTextView(llayout, key, tempMap.get(key), key);
            netOperate += Double.valueOf(convertNullToZerp(tempMap.get(key)));
        }
    }

    // Adjustments for non-cash income and expenses section, with its total row
    private void setAdjustNonIncome() {
        // Builds the header, one row per adjustment field, and a closing bold total row, all
        // inside the header's inner layout.
        netNonIncome = 0;
        llAdjustNonIncome.removeAllViews();
        View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.rowcashflow, llAdjustNonIncome, false);
        ImageView imgCollapse = (ImageView) convertView.findViewById(R.id.imgcollapse);
        TextView tvCashFlowName = (TextView) convertView.findViewById(R.id.tvcashflowname);
        final TextView tvTotal = (TextView) convertView.findViewById(R.id.tvtotalamount);
        final LinearLayout llayout = (LinearLayout) convertView.findViewById(R.id.llayout);
        tvCashFlowName.setText(mapAdjustNonIncome.get("Main"));
        imgCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tvTotal.getVisibility() != View.GONE) {
                    tvTotal.getVisibility();
                }
            }
        });

        HashMap<String, String> tempMap = new HashMap<>(mapAdjustNonIncome);
        tempMap.remove("Main");
        for (String key : tempMap.keySet()) {
            setDynamiceTextView(llayout, key, tempMap.get(key), key);
            netNonIncome += Double.valueOf(convertNullToZerp(tempMap.get(key)));
        }

        // Uses the same 1.3 and 0.7 weights out of 2 as setDynamiceTextView, so this total lines
        // up with the field amounts above it.
        LinearLayout newLin = new LinearLayout(getActivity());
        newLin.setOrientation(LinearLayout.HORIZONTAL);
        newLin.setWeightSum(2);
        LinearLayout.LayoutParams txtLPTop = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.3f);
        LinearLayout.LayoutParams txtLPAmt = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, .7f);
        TextView tvHeadField = new TextView(getActivity());
        tvHeadField.setGravity(Gravity.LEFT);
        tvHeadField.setTextColor(getResources().getColor(R.color.black));
        tvHeadField.setTypeface(null, Typeface.BOLD);
        tvHeadField.setText("Total Adjustments for non-cash income and expenses");
        newLin.addView(tvHeadField, txtLPTop);
        TextView tvHeadAmt = new TextView(getActivity());
        tvHeadAmt.setText(formatter.format(netNonIncome));
        tvHeadAmt.setGravity(Gravity.RIGHT);
        tvHeadAmt.setTypeface(null, Typeface.BOLD);
        tvHeadAmt.setTextColor(getResources().getColor(R.color.black));
        newLin.addView(tvHeadAmt, txtLPAmt);
        // The total row is added after the loop, so it always comes last in the section.
        llayout.addView(newLin);
        llAdjustNonIncome.addView(convertView);
    }

    /**
     * Worked example: netOperate 1000 and netNonIncome -200 give an operating total of 800. Adding
     * netInvest -300 gives a net change of 500. With 1200 of opening cash, the ending cash is
     * 1700.
     */
    private void setTotal() {
        netTotal = 0;
        double tempOperte = netOperate + netNonIncome;
        tvNetOperate.setText(formatter.format(tempOperte));
        tvNetInvest.setText(formatter.format(netInvest));
        tvBeginCash.setText(formatter.format(cashFromBeginPeriod));
        tempOperte = tempOperte + netInvest;
        tvNetIncreaseDecrease.setText(formatter.format(tempOperte));
        netTotal = tempOperte + cashFromBeginPeriod;
        tvEndCash.setText(formatter.format(netTotal));
    }

    /**
     * Adds one label/amount row. The label takes 1.3 of the weight sum of 2 and the amount takes
     * 0.7, about 65% and 35% of the width. The field name is stored as the tag so that a click can
     * find which section the row belongs to.
     */
    private void setDynamiceTextView(LinearLayout linearLayout, String name, String amount, String tag) {
        LinearLayout newLin = new LinearLayout(getActivity());
        newLin.setOrientation(LinearLayout.HORIZONTAL);
        newLin.setWeightSum(2);
        newLin.setTag(tag);
        LinearLayout.LayoutParams txtLPTop = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.3f);
        LinearLayout.LayoutParams txtLPAmt = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, .7f);
        TextView tvHeadField = new TextView(getActivity());
        tvHeadField.setGravity(Gravity.LEFT);
        tvHeadField.setText(name);
        newLin.addView(tvHeadField, txtLPTop);
        TextView tvHeadAmt = new TextView(getActivity());
        // The amount goes through convertNullToZerp before parsing, and is then shown with the
        // shared two-decimal grouping.
        tvHeadAmt.setText(formatter.format(Double.parseDouble(convertNullToZerp(amount))));
        tvHeadAmt.setGravity(Gravity.RIGHT);
        newLin.addView(tvHeadAmt, txtLPAmt);
        linearLayout.addView(newLin);
        newLin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is read back when the row is clicked, so redirect uses the field name
                // even if the maps were rebuilt after this row was created.
                String key = (String) newLin.getTag();
                redirect(key);
            }
        });
    }

    /**
     * The target is chosen by which section map holds the field name, checked in the order
     * operating, adjustments, investing, so a name found in more than one map goes to the first
     * match. Dates are passed exactly as the fields show them.
     */
    private void redirect(String key) {
        if (mapOperateAct.containsKey(key)) {
            ProfitAndLossFragment profitAndLossFragment = new ProfitAndLossFragment();
            Bundle bundle = new Bundle();
            bundle.putString("Start_Date", edtStartDate.getText().toString());
            bundle.putString("End_Date", edtEndDate.getText().toString());
            bundle.putString("From_UI", "Cashflow");
            profitAndLossFragment.setArguments(bundle);
            mCommitCallback.onFragmentCommit(profitAndLossFragment, true);
        } else if (mapAdjustNonIncome.containsKey(key)) {
            // Inside adjustments, only fields whose names contain "receivable" or "payable"
            // navigate. A click on any other adjustment row does nothing.
            if (key.toLowerCase().contains("receivable")) {
                MultipleStudentsBalanceFragment multipleStudentsBalanceFragment = new MultipleStudentsBalanceFragment();
                Bundle bundle = new Bundle();
                bundle.putString("Start_Date", edtStartDate.getText().toString());
                bundle.putString("End_Date", edtEndDate.getText().toString());
                multipleStudentsBalanceFragment.setArguments(bundle);
                mCommitCallback.onFragmentCommit(multipleStudentsBalanceFragment, true);
            } else if (key.toLowerCase().contains("payable")) {
                ExpenseReportFragment expenseReportFragment = new ExpenseReportFragment();
                Bundle bundle = new Bundle();
                bundle.putString("Start_Date", edtStartDate.getText().toString());
                bundle.putString("End_Date", edtEndDate.getText().toString());
                bundle.putString("CashFlow", "CashFlow");
                expenseReportFragment.setArguments(bundle);
                mCommitCallback.onFragmentCommit(expenseReportFragment, true);
            }
        } else if (mapInvestAct.containsKey(key)) {
            FixedAssetReport fixedAssetReport = new FixedAssetReport();
            Bundle bundle = new Bundle();
            bundle.putString("Start_Date", edtStartDate.getText().toString());
            bundle.putString("End_Date", edtEndDate.getText().toString());
            // The investing field name is passed on as the asset category for the fixed asset
            // report.
            bundle.putString("Asset_Category", key);
            fixedAssetReport.setArguments(bundle);
            mCommitCallback.onFragmentCommit(fixedAssetReport, true);
        }
    }

    /**
     * Parses per-cycle revenue and expense totals into listofTransactions. cycleIndex decides
     * whether each map also gets Cycle_Month or Cycle_Quarter. An empty array shows a "no record"
     * toast.
     */
    public void chkResponse(String result) {
        final String res = result;
        listofTransactions.clear();
        listofExport.clear();
        try {
            JSONArray jsonArray = new JSONArray(res);
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject objects = jsonArray.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("Total_Revenue_Amount", objects.getString("Total_Revenue_Amount"));
                    map.put("Total_Expense_Amount", objects.getString("Total_Expense_Amount"));
                    map.put("Amount_Currency", objects.getString("Amount_Currency"));
                    map.put("Cycle_Year", objects.getString("Cycle_Year"));
                    if (cycleIndex == 1) {
                        map.put("Cycle_Month", objects.getString("Cycle_Month"));
                    } else if (cycleIndex == 2) {
                        map.put("Cycle_Quarter", objects.getString("Cycle_Quarter"));
                    }
                    listofTransactions.add(map);
                }
                // After this line, both fields point to the same list object, so the clear calls
                // at the top of the next call empty it through either name.
                listofExport = listofTransactions;
            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_record));
            }
        } catch (Exception e) {
            // A parse failure is shown only while the fragment is attached and the result is
            // non-null. In that case the chart is cleared first.
            if (getActivity() != null) {
                if (result != null) {
                    mChart.clear();
                    displayErrorAlert(result);
                }
            }
            e.printStackTrace();
        }
    }

    /**
     * Row order is: operating header and fields, a spacer, adjustments header and fields, the
     * adjustments total, net operating, a spacer, investing header and fields, net investing, a
     * spacer, the net change, the opening cash and the ending cash.
     */
    private void setListofExport(String d, String email) {
        try {
            exportArray = new JSONArray();
            Set<String> operate = mapOperateAct.keySet();
            // The amount column is named after the currency label selected right now, for example
            // Amount(<label>).
            String currAmount = "Amount(" + spCurrency.getSelectedItem().toString() + ")";
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Category", mapOperateAct.get("Main"));
            // Header rows and spacer rows hold a single space instead of an amount, which keeps
            // every row with the same two keys.
            jsonObject.put(currAmount, " ");
            exportArray.put(jsonObject);
            for (String key : operate) {
                if (!key.equalsIgnoreCase("Main")) {
                    JSONObject object = new JSONObject();
                    object.put("Category", key);
                    object.put(currAmount, mapOperateAct.get(key));
                    exportArray.put(object);
                }
            }
            JSONObject background = new JSONObject();
            background.put("Category", " ");
            background.put(currAmount, " ");
            exportArray.put(background);
            Set<String> noncash = mapAdjustNonIncome.keySet();
            JSONObject nonCashObject = new JSONObject();
            nonCashObject.put("Category", mapAdjustNonIncome.get("Main"));
            nonCashObject.put(currAmount, " ");
            exportArray.put(nonCashObject);
            for (String key : noncash) {
                if (!key.equalsIgnoreCase("Main")) {
                    JSONObject object = new JSONObject();
                    object.put("Category", key);
                    object.put(currAmount, mapAdjustNonIncome.get(key));
                    exportArray.put(object);
                }
            }
            JSONObject nonIncome = new JSONObject();
            nonIncome.put("Category", "Total Adjustments for non-cash income and expenses");
            // Totals here are stored as raw doubles, while field amounts are the strings kept in
            // the maps.
            nonIncome.put(currAmount, netNonIncome);
            exportArray.put(nonIncome);
            JSONObject netAcc = new JSONObject();
            netAcc.put("Category", "Net Cash from Operating activities");
            netAcc.put(currAmount, netOperate + netNonIncome);
            exportArray.put(netAcc);
            JSONObject background1 = new JSONObject();
            background1.put("Category", " ");
            background1.put(currAmount, " ");
            exportArray.put(background1);
            Set<String> invest = mapInvestAct.keySet();
            JSONObject accObject = new JSONObject();
            accObject.put("Category", mapInvestAct.get("Main"));
            accObject.put(currAmount, " ");
            exportArray.put(accObject);
            for (String key : invest) {
                if (!key.equalsIgnoreCase("Main")) {
                    JSONObject object = new JSONObject();
                    object.put("Category", key);
                    object.put(currAmount, mapInvestAct.get(key));
                    exportArray.put(object);
                }
            }
            JSONObject netInvest = new JSONObject();
            netInvest.put("Category", "Net Cash used in investing activities");
            netInvest.put(currAmount, this.netInvest);
            exportArray.put(netInvest);
            JSONObject background2 = new JSONObject();
            background2.put("Category", " ");
            background2.put(currAmount, " ");
            exportArray.put(background2);
            JSONObject netIncreOrDecre = new JSONObject();
            netIncreOrDecre.put("Category", "NET INCREASE (DECREASE) IN CASH AND CASH EQUIVALENT");
            // This value is taken from the text view, so it carries the formatter's comma grouping
            // and two decimals, unlike the totals around it.
            netIncreOrDecre.put(currAmount, tvNetIncreaseDecrease.getText().toString());
            exportArray.put(netIncreOrDecre);
            JSONObject separateObject = new JSONObject();
            separateObject.put("Category", "Cash and Cash Equivalent at the beginning of the period");
            separateObject.put(currAmount, cashFromBeginPeriod);
            exportArray.put(separateObject);
            JSONObject succeededObject = new JSONObject();
            succeededObject.put("Category", "CASH AND CASH EQUIVALENT AT END OF PERIOD");
            succeededObject.put(currAmount, netTotal);
            exportArray.put(succeededObject);
            // The finished array, the preferences, the heading text and the receiver email are
            // passed to the inherited exportArray call.
            exportArray(pref, d, email, exportArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the revenue/expense chart with revenue at x 0 and expense at x 1. It reuses the first
     * data set if the chart already holds data, and otherwise creates a new one.
     */
    private void drawBarChart(int year) {
        mChart.clear();
        mChart.setDrawBarShadow(false);
        mChart.setDrawValueAboveBar(true);
        mChart.getDescription().setEnabled(false);
        mChart.getLegend().setEnabled(false);
        mChart.setPinchZoom(true);
        mChart.setDrawGridBackground(false);
        XAxis xLabels = mChart.getXAxis();
        xLabels.setPosition(XAxis.XAxisPosition.BOTTOM);
        xLabels.setDrawGridLines(false);
        xLabels.setGranularity(1f);
        xLabels.setLabelCount(2);
        xLabels.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {

                // Only positions 0 and 1 get a label, and every other axis value gets null.
                if (value == 0) {
                    return getString(R.string.revenue);
                } else if (value == 1) {
                    return getString(R.string.expense);
                }
                return null;
            }
        });
        ArrayList<BarEntry> values = new ArrayList<BarEntry>();
        values.add(new BarEntry(0, (float) totalRevenue));
        values.add(new BarEntry(1, (float) totalExpense));
        if (mChart.getData() != null && mChart.getData().getDataSetCount() > 0) {
            BarDataSet set1 = (BarDataSet) mChart.getData().getDataSetByIndex(0);
            set1.setValues(values);
            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();
        } else {
            BarDataSet set = new BarDataSet(values, "");
            // This overload takes color resource ids and resolves them through the given context.
            set.setColors(new int[]{R.color.green2, R.color.red}, getActivity());
            set.setStackLabels(new String[]{getString(R.string.revenue), getString(R.string.expense)});
            BarData data = new BarData(set);
            mChart.getAxisRight().setDrawGridLines(false);
            mChart.getAxisLeft().setDrawGridLines(false);
            mChart.getXAxis().setDrawGridLines(false);
            mChart.getDescription().setEnabled(false);
            mChart.getAxisRight().setEnabled(false);
            data.setValueTextSize(10f);
            data.setBarWidth(.9f);
            mChart.setData(data);
        }
        mChart.invalidate();
    }

    /**
     * The chart version called by setData. It is rebuilt from scratch on every call, with bars for
     * totalRevenue and totalExpense.
     */
    private void drawBarChart() {
        mChart.clear();

        final String[] labels = new String[]{"Revenue", "Expense"};
        XAxis xAxis = mChart.getXAxis();
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The axis value is cast to an index into labels. With two entries and a
                // granularity of 1, only 0 and 1 are expected here.
                return labels[(int) value];
            }


        });

        xAxis.setGranularity(1f);

        List<BarEntry> entries = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        // Colors are applied in entry order, so the first (revenue) bar is green and the second
        // (expense) bar is red.
        colors.add(getResources().getColor(R.color.green2));
        colors.add(getResources().getColor(R.color.red_origin));
        entries.add(new BarEntry(0, (float) totalRevenue));
        entries.add(new BarEntry(1, (float) totalExpense));

        BarDataSet dataSet = new BarDataSet(entries, getString(R.string.profit_and_loss));
        dataSet.setColors(colors);
        dataSet.setValueTextSize(12f);
        mChart.getLegend().setEnabled(false);

        BarData data = new BarData(dataSet);
        data.setBarWidth(0.8f);
        mChart.getAxisRight().setDrawGridLines(false);
        mChart.getAxisLeft().setDrawGridLines(false);
        mChart.getXAxis().setDrawGridLines(false);
        mChart.getDescription().setEnabled(false);
        mChart.getAxisRight().setEnabled(false);
        mChart.setClickable(false);
        mChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        // Pads the x range by half a bar width on each side, so the 0.8-wide bars at 0 and 1 are
        // not cut off at the chart edges.
        mChart.setFitBars(true);

        mChart.setData(data);
        mChart.invalidate();

    }
}
