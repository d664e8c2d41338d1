/*
 * Shows a profit-and-loss statement for a chosen date range. The statement is fetched from the
 * server by basis (cash or accrual) and currency, its revenue and expense items are listed as
 * tappable rows, and a two-bar chart and a net profit or loss line sit beside them. Dates come
 * from the cached school terms, with the current term preselected, or from date pickers; Submit, a
 * basis change, a currency change and the Cashflow hand-off all go through getData into
 * getRevenueandExpenseDetails. Manual lines returned by the add-row dialog through
 * onActivityResult live in separate lists and are folded into the fetched totals.
 * otherRevenueApplied and otherExpenseApplied track what has already been added, so rebuilding the
 * tables never counts an amount twice. Totals are parked in saveStateBundle when the view is
 * destroyed and redrawn in onActivityCreated, and export posts every row plus the totals as JSON
 * for emailing.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.dialog.ProfitAndLossAddRow;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.SegmentedGroup;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on BaseFragment for setTitle, setDropdownFilter, defaultSpinner, getText,
 * getCurrentTermIndex, convertNullToZerp, displayMessage and mCommitCallback, none of which are
 * defined in this class.
 */
public class ProfitAndLossFragment extends BaseFragment{

    /**
     * Groups thousands with commas and always prints two decimals, so 1234567.5 becomes
     * "1,234,567.50" and -150 becomes "-150.00"; every total and fetched amount on screen goes
     * through it.
     */
    DecimalFormat formatter = new DecimalFormat("###,###,###,##0.00");
    private LinearLayout revenue_table_content, expense_table_content, other_revenue_table_content,other_expense_table_content;
    private UserPreference pref;
    private TextView tvTotalRevenueAmount, tvTotalExpenseAmount;
    private PieChart piechart;
    private BarChart barChart;
    private LineChart linechart;
    private TextView tvrevenueHeader, tvExpenseHeader, netAmount, netlabel;
    private Button btnUpdate,btnSubmit;
    private ImageButton ibStartCalendar, ibEndCalendar;
    private ImageView imgTermSelector,btnRemoveRevenue,btnRemoveExpense;
    /**
     * total_revenue and total_expense start as the server totals and then carry the manual
     * adjustments; net is always recomputed as total_revenue - total_expense after either changes.
     */
    private double total_revenue = 0.00, total_expense = 0.00, net = 0.00;
    /**
     * Sum of the manual amounts currently included in the matching total. A rebuild adds only (new
     * sum - applied), and each fetch resets both to zero.
     */
    private double otherRevenueApplied = 0.00, otherExpenseApplied = 0.00;
    private EditText etstart_date, etend_date;
    /**
     * Position of the selected term, valid for both listOfSchoolTerm and listTerm because the two
     * lists are built in the same order.
     */
    private int termSelectorIndex = 0;

    private SegmentedGroup sgBasisSelection, sgChartSelectionType;
    private AutoCompleteTextView spnTermSelector;
    /**
     * Fetched rows use the keys revenue_item_name/revenue_amount (expense_item_name/expense_amount
     * for expenses), while the two manual lists below use item_name/amount; export reads each list
     * with its own keys.
     */
    private ArrayList<HashMap<String, String>> revenueDetails = new ArrayList<>();
    private ArrayList<HashMap<String, String>> expenseDetails = new ArrayList<>();
    private ArrayList<HashMap<String, String>> otherrevenueDetails = new ArrayList<>();
    private ArrayList<HashMap<String, String>> otherexpenseDetails = new ArrayList<>();

    /**
     * One map per cached term, holding the begin and end dates in server format; setSpSchoolTerm
     * and the term dropdown read the dates from here.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    private String[] strTerm;
    /**
     * The two date strings are overwritten in several places, in server format by the picker
     * listener and in app format by getSchoolTerm. currency is the spinner label captured on the
     * last successful fetch and is used in the column headers and in the export.
     */
    private String strStartDate,strEndDate,currency;

    /**
     * Term names in listOfSchoolTerm order; this same list object is handed to setDropdownFilter
     * and then filled in place, so it is cleared and refilled rather than replaced.
     */
    private List<String> listTerm = new ArrayList<>();
    /**
     * Sent as the basis query parameter; the segmented control and linkUIs are the only places
     * that set it to anything other than its "cash" default.
     */
    private String strBasis = "cash";

    private Spinner spCurrency;


    /**
     * Non-null only after onDestroyView has run on this same instance, which marks a view rebuilt
     * from in-memory lists rather than a fresh screen.
     */
    private Bundle saveStateBundle = null;

    /**
     * The arguments may carry From_UI, Start_Date and End_Date, which linkUIs reads once the view
     * is built.
     */
    public static ProfitAndLossFragment newInstance(Bundle mBundleData) {
        ProfitAndLossFragment fragment = new ProfitAndLossFragment();
        fragment.setArguments(mBundleData);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Coming back with a saved bundle, the screen is redrawn from the lists still held in
        // memory instead of being fetched again.
        if (saveStateBundle != null) {
            total_expense = saveStateBundle.getDouble("total_expense");
            total_revenue = saveStateBundle.getDouble("total_revenue");
            // The chart takes floats, so the double totals are narrowed here; revenue must come
            // first to match the x-axis labels in setBarChart.
            float [] factor={(float)total_revenue,(float)total_expense};
            View rootView = getView();
            setBarChart(factor);
            setRevenueData();
            setExpenseData();
            // The size check matters because setOtherRevenueData refetches when its list is empty.
            // Re-rendering does not double count: if a manual 100 is already applied and
            // total_revenue was saved as 1100, the rebuild adds 100 - 100 = 0.
            if (otherrevenueDetails.size()>0)
            setOtherRevenueData(rootView);
            if(otherexpenseDetails.size()>0)
            setOtherExpenseData(rootView);
            // Called last so the net label uses the totals that include the manual lines just
            // re-rendered.
            setCurrencyAndHeader();

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profitandlossfragment, container, false);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.profit_and_loss));
        // Must run before the listeners below, because it assigns btnSubmit, the segmented groups
        // and btnUpdate.
        initUI(rootView);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fetch resets the totals and the applied counters to the server values.
                // Clearing the manual lists and their rows first keeps the screen from showing
                // manual rows whose amounts the new totals no longer contain.
                otherexpenseDetails.clear();
                otherrevenueDetails.clear();
                other_revenue_table_content.removeAllViews();
                other_expense_table_content.removeAllViews();
                getData();
            }
        });

        sgBasisSelection.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Switching basis refetches at once with whatever dates are in the fields, and the
                // fetch validates them first.
                switch (i) {
                    case R.id.rbCash:
                        strBasis = "cash";
                        getData();
                        break;
                    case R.id.rbAccrual:
                        strBasis = "accrual";
                        getData();
                        break;
                }
            }
        });

        sgChartSelectionType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Only the pie chart's amount or percent display mode changes here; nothing is
                // fetched.
                switch (i) {
                    case R.id.rbAmount:
                        piechart.invalidate();
                        piechart.setUsePercentValues(false);
                        break;
                    case R.id.rbPercentage:
                        piechart.invalidate();
                        piechart.setUsePercentValues(true);
                        break;
                }
            }
        });

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any fragment already shown under the "dialog" tag is removed in the same
                // transaction, so only one add-row dialog exists at a time.
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                DialogFragment dialog = new ProfitAndLossAddRow();
                // Request code 102 must match the check in onActivityResult, which is where the
                // dialog's item is delivered.
                dialog.setTargetFragment(ProfitAndLossFragment.this,102);
                dialog.show(ft, "dialog");
            }
        });

        // Runs after initUI has filled the date fields from the current term, so dates handed over
        // from Cashflow replace those defaults before the fetch.
        linkUIs();

        return rootView;
    }

    /**
     * The order here matters: the date fields and spnTermSelector are looked up before
     * getSchoolTerm, which writes into them, and the currency spinner is set up before any fetch
     * can read its selection.
     */
    public void initUI(final View rootView) {
        revenue_table_content = (LinearLayout) rootView.findViewById(R.id.revenue_table_content);
        expense_table_content = (LinearLayout) rootView.findViewById(R.id.expense_table_content);
        other_revenue_table_content = (LinearLayout) rootView.findViewById(R.id.other_revenue_table_content);
        other_expense_table_content=(LinearLayout) rootView.findViewById(R.id.other_expense_table_content);
        btnUpdate = (Button) rootView.findViewById(R.id.update_new_item);
        btnSubmit = (Button) rootView.findViewById(R.id.btnSubmit);

        ibStartCalendar = (ImageButton) rootView.findViewById(R.id.ibstart_calendar);
        ibStartCalendar.setOnClickListener(mShowDatePicker);
        ibEndCalendar = (ImageButton) rootView.findViewById(R.id.ibend_calendar);
        ibEndCalendar.setOnClickListener(mShowDatePicker);
        tvTotalRevenueAmount = (TextView) rootView.findViewById(R.id.tvtotalrevenueamount);
        tvTotalExpenseAmount = (TextView) rootView.findViewById(R.id.tvtotalexpenseamount);
        piechart = (PieChart) rootView.findViewById(R.id.pnl_piechart);

        barChart=(BarChart) rootView.findViewById(R.id.pnl_bgraph);
        tvrevenueHeader = (TextView) rootView.findViewById(R.id.tvRevAmountHeader);
        tvExpenseHeader = (TextView) rootView.findViewById(R.id.tvExpAmountHeader);
        netAmount = (TextView) rootView.findViewById(R.id.tvnetamount);
        spnTermSelector = (AutoCompleteTextView) rootView.findViewById(R.id.pnl_term_spinner);
        imgTermSelector = (ImageView) rootView.findViewById(R.id.imgpnl_term_spinner);
        // listTerm is still empty here; getSchoolTerm fills this same list object a few lines
        // below.
        setDropdownFilter(spnTermSelector, imgTermSelector, listTerm);

        etstart_date = (EditText) rootView.findViewById(R.id.etstart_date);
        etend_date = (EditText) rootView.findViewById(R.id.etend_date);

        sgBasisSelection = (SegmentedGroup) rootView.findViewById(R.id.segmentedBasis);
        sgChartSelectionType = (SegmentedGroup) rootView.findViewById(R.id.segmentedTypes);
        netlabel = (TextView) rootView.findViewById(R.id.tvnetpnl);
        strBasis = "cash";

        strTerm = getResources().getStringArray(R.array.schoolterm);
        // Fills the date fields with the current term's dates, so the screen opens with a usable
        // range but fetches nothing until asked.
        getSchoolTerm();

        spCurrency = (Spinner) rootView.findViewById(R.id.spcurrency);
        rootView.findViewById(R.id.imgcurrency).setOnClickListener(view -> spCurrency.performClick());
        spCurrency.setAdapter(defaultSpinner(SchoolCurrency.listShortCurrency));
        // The base currency id is looked up in listCurrencyID, and that position is used in
        // listShortCurrency; the fetch at 360 relies on the two lists having the same order.
        spCurrency.setSelection(SchoolCurrency.listCurrencyID.indexOf(SchoolCurrency.baseCurrencyMap.get("Currency_Identifier")));
        spCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // The listener can fire for the initial selection too, so a refetch happens only
                // once a statement is already loaded; the first fetch must come from Submit, the
                // basis toggle or linkUIs.
                if (revenueDetails.size() > 0 || expenseDetails.size() > 0) {
                    getData();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });

        // Export to email
        rootView.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Export needs the export permission and at least one fetched revenue or expense
                // row; manual rows alone do not qualify.
                if (pref.getPERMISSION_PROFITANDLOSSEXPORT()) {
                    if (revenueDetails.size() > 0 || expenseDetails.size() > 0) {
                        final Dialog dialog = new Dialog(getActivity());
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.selectexportreporttypedialog);
                        // set title
                        Button btnTitle = (Button) dialog.findViewById(R.id.btntitle);
                        btnTitle.setText(getString(R.string.enter_email));
                        final EditText edtReceiverEmail = (EditText) dialog.findViewById(R.id.edtreceiver_email);
                        dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // An empty address is passed on as is, and exportData then sends
                                // the report to the school email.
                                exportData(edtReceiverEmail.getText().toString());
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
                        // The width is set after show() so the dialog spans the screen width
                        // instead of wrapping its content.
                        Window window = dialog.getWindow();
                        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.fail_export));
                    }
                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });
    }

    /**
     * Shared by both calendar buttons; the view id decides which field the picker writes into.
     */
    private View.OnClickListener mShowDatePicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PastDatePickerDialog fragment= new PastDatePickerDialog();
            switch (v.getId()) {
                case R.id.ibstart_calendar:
                    fragment.setEditTextToDisplay(etstart_date);
                    // Both strings are read when the picker opens, before a new date is chosen, so
                    // they hold the previous field values converted to server format.
                    strStartDate=Utils.sendDateToApi(etstart_date.getText().toString());
                    strEndDate=Utils.sendDateToApi(etend_date.getText().toString());
                    break;
                case R.id.ibend_calendar:
                    fragment.setEditTextToDisplay(etend_date);
                    strStartDate=Utils.sendDateToApi(etstart_date.getText().toString());
                    strEndDate=Utils.sendDateToApi(etend_date.getText().toString());
                    break;
            }
            fragment.show(getChildFragmentManager(),null);
        }
    };

    /**
     * Validates the two date fields and then requests the statement for the given basis. Both
     * fields must be non-empty, or a toast asks for the range. A start date later than the end
     * date stops with a toast.
     */
    private void getRevenueandExpenseDetails(String basis) {
        if (!etstart_date.getText().toString().equals("") && !etend_date.getText().toString().equals("")) {
            // If both fields hold only spaces, this test fails and the method ends with no request
            // and no message.
            if (etstart_date.getText().toString().trim().length() > 0 || etend_date.getText().toString().trim().length() > 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                try {
                    //Dates to compare
                    String CurrentDate = etstart_date.getText().toString();
                    String FinalDate = etend_date.getText().toString();

                    Date date1;
                    Date date2;

                    // Text that does not parse as dd/MM/yyyy throws here, the exception is only
                    // printed, and the order check is skipped; the chkUIDateIsValid checks below
                    // then decide.
                    date1 = sdf.parse(CurrentDate);
                    date2 = sdf.parse(FinalDate);

                    if (date1.compareTo(date2) > 0) {
                        Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                        return;
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
                if (etstart_date.getText().toString().length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.start_date));
                } else if (etend_date.getText().toString().length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.end_date));
                } else if (!Utils.chkUIDateIsValid(etstart_date.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                    etstart_date.requestFocus();
                } else if (!Utils.chkUIDateIsValid(etend_date.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                    etend_date.requestFocus();
                } else {
                    // The fields are in dd/MM/yyyy UI format and are converted to the server
                    // format only for the request.
                    String start = Utils.sendDateToApi(etstart_date.getText().toString());
                    String end = Utils.sendDateToApi(etend_date.getText().toString());

                    // Totals and applied counters are reset before the request goes out, so manual
                    // lines added later are counted from zero against the new server totals.
                    tvTotalExpenseAmount.setText("");
                    tvTotalExpenseAmount.setText("");

                    total_revenue = 0.00;
                    total_expense = 0.00;
                    net=0.00;
                    otherRevenueApplied = 0.00;
                    otherExpenseApplied = 0.00;

                    // The spinner position indexes listCurrencyID, so the request sends the
                    // currency id rather than the label shown to the user.
                    String strCurrID = SchoolCurrency.listCurrencyID.get(spCurrency.getSelectedItemPosition());

                    Map<String, String> map = new HashMap<>();
                    // Range, basis, school id and currency id all go in the query string of a
                    // single GET.
                    map.put("url", Constant.URL + "transaction/PnL_statement?PnL_from="+start+"&PnL_to="+end+"&basis="+basis+"&school_id=" + pref.getSchoolId()+"&pref_curr="+strCurrID);
                    new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true,
                            getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                JSONObject jobj = new JSONObject(result);
                                // The label is read when the response arrives, so the headers show
                                // whatever currency is selected at that moment.
                                currency=spCurrency.getSelectedItem().toString();
                                total_revenue=jobj.getDouble("total_revenue");
                                total_expense=jobj.getDouble("total_expense");
                                // Net comes from the server totals only; manual lines are folded
                                // in later by setOtherRevenueData and setOtherExpenseData.
                                net=total_revenue-total_expense;

                                // Each item must carry item_name, amount and both identifiers. A
                                // missing key throws JSONException, the catch at the end only
                                // prints it, and the rest of the screen keeps its earlier content.
                                JSONArray jArray = jobj.getJSONArray("revenue_items");
                                revenueDetails.clear();
                                if (jArray.length() > 0) {
                                    for (int i = 0; i < jArray.length(); i++) {
                                        JSONObject jsonObject = jArray.getJSONObject(i);
                                        HashMap<String, String> map = new HashMap<String, String>();
                                        map.put("revenue_item_name", jsonObject.getString("item_name"));
                                        map.put("revenue_amount", jsonObject.getString("amount"));
                                        // This identifier is what a tap on the row passes on to
                                        // the payment history screen.
                                        map.put("School_Invoice_Item_Identifier", jsonObject.getString("School_Invoice_Item_Identifier"));
                                        map.put("Inventory_Item_Identifier", jsonObject.getString("Inventory_Item_Identifier"));
                                        revenueDetails.add(map);
                                    }
                                }
                                // Revenue rows are rendered before the expense array is read, so a
                                // failure in the expense part still leaves the new revenue table
                                // on screen.
                                setRevenueData();
                                JSONArray jArray2 = jobj.getJSONArray("expense_items");
                                expenseDetails.clear();
                                if (jArray2.length() > 0) {
                                    for (int i = 0; i < jArray2.length(); i++) {
                                        JSONObject jsonObject = jArray2.getJSONObject(i);
                                        HashMap<String, String> map = new HashMap<String, String>();
                                        map.put("expense_item_name", jsonObject.getString("item_name"));
                                        map.put("expense_amount", jsonObject.getString("amount"));
                                        // The GL account type id is what a tap on an expense row
                                        // passes to the expense report.
                                        map.put("GL_Account_Type_Identifier", jsonObject.getString("GL_Account_Type_Identifier"));
                                        expenseDetails.add(map);
                                    }
                                }
                                setExpenseData();
                                // The order is revenue then expense, matching the x labels and bar
                                // colours in setBarChart.
                                float [] factor={(float)total_revenue,(float)total_expense};
                                setBarChart(factor);
                                setCurrencyAndHeader();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        // A failed request changes nothing on screen here; the totals and amount
                        // fields are left as the reset above put them.
                        @Override
                        public void onFailed(String result) {
                        }
                    });

                }
            }
        }else {
            Utils.showToast(getActivity(), getString(R.string.enter_startend_date));
        }
    }

    /**
     * Every refetch path goes through here, so the request always uses the current strBasis.
     */
    private void getData() {
        getRevenueandExpenseDetails(strBasis);
    }

    /**
     * currency stays null until the first successful fetch, so the headers keep their layout text
     * until then.
     */
    private void setCurrencyAndHeader(){
        if (currency!=null) {
            if (getText(currency).trim().length() > 0) {
                tvrevenueHeader.setText("Amount (" + currency + ")");
                tvExpenseHeader.setText("Amount (" + currency + ")");
            }
        }

        // "Net Profit" appears only when expense is strictly below revenue. With revenue 500 and
        // expense 500 the label reads "Net Loss" over "0.00", and with revenue 300 and expense 450
        // it reads "Net Loss" over "-150.00".
        if (total_expense < total_revenue) {
            String val=formatter.format(new Double(net));
            netAmount.setText(String.valueOf(val));
            netlabel.setText("Net Profit");
        }else {
            netlabel.setText("Net Loss");
            String val=formatter.format(new Double(net));
            netAmount.setText(String.valueOf(val));
        }
    }
    /**
     * Rebuilds the revenue table from revenueDetails. Each row's tag holds its list index, which
     * the click handler uses to find the item, and the total above the table is written from
     * total_revenue.
     */
    private void setRevenueData(){
        tvTotalRevenueAmount.setText(formatter.format(total_revenue));
        tvTotalRevenueAmount.setTypeface(null, Typeface.BOLD);
        revenue_table_content.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < revenueDetails.size(); i++){
            final View row = inflater.inflate(R.layout.rowprofitandlossrevenue, revenue_table_content, false);
            row.setTag(i);
            HashMap<String, String> map = revenueDetails.get(i);
            TextView tvrevenueitem = (TextView) row.findViewById(R.id.tvrevenueitem);
            TextView tvrevenueamount = (TextView) row.findViewById(R.id.tvrevenueamount);
            // The amount string goes through convertNullToZerp and then Double.parseDouble; text
            // that still isn't numeric throws NumberFormatException out of this method.
            Double revenueamount = Double.parseDouble(convertNullToZerp(map.get("revenue_amount")));
            tvrevenueitem.setText(map.get("revenue_item_name"));
            tvrevenueamount.setText(formatter.format(revenueamount));
            tvrevenueitem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag is read at click time, and since the table is rebuilt in full on
                    // each call the index matches revenueDetails as it was at that build.
                    int index = (int) row.getTag();
                    HashMap<String, String> item = revenueDetails.get(index);
                    //Go to revenue view
                    Bundle bundle = new Bundle();
                    bundle.putString("Bill Invoice ID", item.get("School_Invoice_Item_Identifier"));
                    // The dates are passed in their UI format, exactly as typed or picked, so the
                    // history screen starts with the same range.
                    bundle.putString("Start Date", etstart_date.getText().toString());
                    bundle.putString("End Date", etend_date.getText().toString());
                    Fragment frag=new BillItemPaymentHistoryFragment();
                    frag.setArguments(bundle);
                    mCommitCallback.onFragmentCommit(frag, true);
                }
            });
            revenue_table_content.addView(row);
        }
    }

    /**
     * Expense counterpart of setRevenueData; a tapped row opens the expense report for its GL
     * account type over the current range.
     */
    private void setExpenseData(){
        tvTotalExpenseAmount.setText(formatter.format(total_expense));
        tvTotalExpenseAmount.setTypeface(null, Typeface.BOLD);
        expense_table_content.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < expenseDetails.size(); i++){
            final View row = inflater.inflate(R.layout.rowprofitandlossexpense, expense_table_content, false);
            row.setTag(i);
            HashMap<String, String> map = expenseDetails.get(i);
            TextView tvexpenseitem = (TextView) row.findViewById(R.id.tvexpenseitem);
            TextView tvexpenseamount = (TextView) row.findViewById(R.id.tvexpenseamount);
            // Same parse as for revenue: the amount passes through convertNullToZerp first, and
            // non-numeric text throws.
            Double expenseamount = Double.parseDouble(convertNullToZerp(map.get("expense_amount")));
            tvexpenseitem.setText(map.get("expense_item_name"));
            tvexpenseamount.setText(formatter.format(expenseamount));
            tvexpenseitem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = (int) row.getTag();
                    HashMap<String, String> item = expenseDetails.get(index);
                    //Go to expense view
                    Bundle bundle = new Bundle();
                    bundle.putString("Account Type ID", item.get("GL_Account_Type_Identifier"));
                    bundle.putString("Start Date", etstart_date.getText().toString());
                    bundle.putString("End Date", etend_date.getText().toString());
                    Fragment frag=new ExpenseReportFragment();
                    frag.setArguments(bundle);
                    mCommitCallback.onFragmentCommit(frag, true);
                }
            });
            expense_table_content.addView(row);
        }
    }

    /**
     * Plots revenue and expense amounts as two lines with the row index as x, taking at most n
     * points from each list; indices past a list's end are skipped, so the lines can differ in
     * length.
     */
    private void setLinechart(int n, int d) {
        linechart.animateX(1000);
        linechart.getAxisRight().setDrawGridLines(false);
        linechart.getAxisLeft().setDrawGridLines(false);
        linechart.getXAxis().setDrawGridLines(false);
        linechart.getDescription().setEnabled(false);
        linechart.getAxisRight().setEnabled(false);
        XAxis xa = linechart.getXAxis();
        xa.setPosition(XAxis.XAxisPosition.BOTTOM);

        ArrayList<Entry> values1 = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (i < revenueDetails.size()){
                // Float.parseFloat is used without convertNullToZerp, so every amount here must be
                // numeric text.
                float val = Float.parseFloat(revenueDetails.get(i).get("revenue_amount"));
                values1.add(new Entry(i, val));
            }
        }
        ArrayList<Entry> values2 = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (i < expenseDetails.size()){
                float val = Float.parseFloat(expenseDetails.get(i).get("expense_amount"));
                values2.add(new Entry(i, val));
            }
        }
        LineDataSet set2 = new LineDataSet(values2, "Expense Chart");
        set2.setDrawValues(false);
        set2.setColor(Color.RED);
        set2.setDrawCircles(false);
        set2.setLineWidth(3);

        LineDataSet set1 = new LineDataSet(values1, "Revenue Chart");
        set1.setDrawValues(false);
        set1.setColor(Color.BLUE);
        set1.setDrawCircles(false);
        set1.setLineWidth(3);

        LineData data = new LineData(set1,set2);
        linechart.setData(data);
    }

    /**
     * Two slices, value[0] as Revenue and value[1] as Expense; entry labels are off, so only the
     * values, or percentages when chosen, are drawn.
     */
    private void buildPieChart(float[] value) {
        Log.e("Pie Chart","Building Pie Chart");
        piechart.setDrawHoleEnabled(true);
        piechart.setHoleRadius(20f);
        piechart.setHoleColor(Color.WHITE);
        piechart.setTransparentCircleRadius(41f);
        piechart.animateY(1000, Easing.EasingOption.EaseInOutCubic);

        piechart.setDrawEntryLabels(false);
        piechart.setEntryLabelColor(Color.WHITE);
        piechart.getDescription().setEnabled(false);

        ArrayList<PieEntry> entries = new ArrayList<>();
        entries.add(new PieEntry(value[0], "Revenue"));
        entries.add(new PieEntry(value[1], "Expense"));

        // An empty label leaves the data set unnamed; the slice names come from the entries
        // instead.
        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setColors(ColorTemplate.JOYFUL_COLORS);
        dataSet.setSliceSpace(1f);
        dataSet.setSelectionShift(5f);

        PieData data2 = new PieData(dataSet);
        data2.setValueTextSize(13f);
        data2.setValueTextColor(Color.BLACK);

        piechart.setData(data2);
    }

    /**
     * Parses the cached term JSON and fills the date fields from the term whose
     * Current_Term_Indicator is "1". A missing key aborts the loop and keeps the terms parsed so
     * far, and the finally block builds the term list in every case.
     */
    private void getSchoolTerm() {
        listOfSchoolTerm.clear();
        try {
            String schoolTerm = pref.getTermCache();
            JSONArray jArray = new JSONArray(schoolTerm);
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jsonObject = jArray.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("School_Term_Identifier", jsonObject.getString("School_Term_Identifier"));
                map.put("Begin_Date", jsonObject.getString("Begin_Date"));
                map.put("End_Date", jsonObject.getString("End_Date"));
                map.put("Term_Name", jsonObject.getString("Term_Name"));
                map.put("Note_Comment", jsonObject.getString("Note_Comment"));
                map.put("Current_Term_Indicator", jsonObject.getString("Current_Term_Indicator"));
                map.put("Next_Term_Begin_Date", jsonObject.getString("Next_Term_Begin_Date"));
                listOfSchoolTerm.add(map);
                if (jsonObject.getString("Current_Term_Indicator").equals("1")){
                    String startDate = jsonObject.getString("Begin_Date");
                    String endDate = jsonObject.getString("End_Date");
                    // Unlike the picker listener, these fields get app-format dates; the text
                    // fields and strStartDate/strEndDate then hold the same strings.
                    strStartDate = Utils.getDateForAPP(startDate);
                    strEndDate = Utils.getDateForAPP(endDate);
                    etend_date.setText(strEndDate);
                    etstart_date.setText(strStartDate);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            setSpSchoolTerm();
        }
    }

    /**
     * Builds the dropdown names and selects the index from getCurrentTermIndex. The date fields
     * are then overwritten with that term's dates, so its range wins over what getSchoolTerm
     * wrote.
     */
    private void setSpSchoolTerm(){
        listTerm.clear();
        // With no cached terms the dropdown stays empty and the date fields keep whatever
        // getSchoolTerm left, empty on a fresh screen.
        if (listOfSchoolTerm==null||listOfSchoolTerm.size()==0){
            return;
        }
        for (HashMap<String,String> map:listOfSchoolTerm) {
            listTerm.add(map.get("Term_Name"));
        }
        termSelectorIndex=getCurrentTermIndex(listOfSchoolTerm);
        spnTermSelector.setText(listTerm.get(termSelectorIndex));

        etstart_date.setText(Utils.getDateForAPP(listOfSchoolTerm.get(termSelectorIndex).get("Begin_Date")));
        etend_date.setText(Utils.getDateForAPP(listOfSchoolTerm.get(termSelectorIndex).get("End_Date")));

        spnTermSelector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The index is looked up from the displayed text rather than the click position,
                // so it points into listTerm however the dropdown orders or filters its items.
                // Duplicate names resolve to the first one.
                termSelectorIndex=listTerm.indexOf(spnTermSelector.getText().toString());
                if (termSelectorIndex < 0){
                    return;
                }
                String startDate = listOfSchoolTerm.get(termSelectorIndex).get("Begin_Date");
                String endDate = listOfSchoolTerm.get(termSelectorIndex).get("End_Date");
                startDate = Utils.getDateForAPP(startDate);
                endDate = Utils.getDateForAPP(endDate);
                // Picking a term only fills the date fields; the statement is fetched again only
                // on Submit or another trigger.
                etstart_date.setText(startDate);
                etend_date.setText(endDate);
            }
        });
    }

    /**
     * Receives the manual line from the add-row dialog. data must carry type (Revenue or Expense)
     * and action (Addition or Deduction); other values are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode,data);
        if (requestCode == 102) {
            // A null data intent, or a missing type or action extra, throws NullPointerException
            // here or at the equals calls below.
            String type=data.getStringExtra("type");
            String action=data.getStringExtra("action");
            String itemname=data.getStringExtra("item_name");
            String amount=data.getStringExtra("amount");
            View rootView = getView();
            HashMap <String,String> newItem=new HashMap<>();
            if(type.equals("Revenue")){
                if(action.equals("Addition")){
                    newItem.put("item_name",itemname);
                    newItem.put("amount",amount);
                    otherrevenueDetails.add(newItem);
                    setOtherRevenueData(rootView);
                }else if(action.equals("Deduction")){
                    // A deduction is stored as a negative string, so "50" becomes "-50"; it then
                    // parses as -50.0 and shows as "(50.00)".
                    String newamount= "-"+amount;
                    newItem.put("item_name",itemname);
                    newItem.put("amount",newamount);
                    otherrevenueDetails.add(newItem);
                    setOtherRevenueData(rootView);
                }
            }else if(type.equals("Expense")){
                if(action.equals("Addition")){
                    newItem.put("item_name",itemname);
                    newItem.put("amount",amount);
                    otherexpenseDetails.add(newItem);
                    setOtherExpenseData(rootView);
                }else if(action.equals("Deduction")){
                    String newamount= "-"+amount;
                    newItem.put("item_name",itemname);
                    newItem.put("amount",newamount);
                    otherexpenseDetails.add(newItem);
                    setOtherExpenseData(rootView);
                }
            }

        }
    }

    /**
     * Rebuilds the whole manual revenue table each time. The loop runs one step past the end: rows
     * 0..size-1 show the items, and the final row at index size is where the total, net label and
     * bar chart are updated. An empty list triggers a full refetch instead.
     */
    private void setOtherRevenueData(View rootView){
        Log.e("Revenue view",String.valueOf(otherrevenueDetails.size()));
        if (otherrevenueDetails.size()>0) {
            Log.e("Revenue view","Size Checked");
            rootView.findViewById(R.id.other_revenue_table_content).setVisibility(View.VISIBLE);
             other_revenue_table_content.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Sums every manual amount, deductions included; for lines of 200 and -50 the total is
            // 150.
            double total=0.00;
            for (int i = 0; i < otherrevenueDetails.size(); i++) {
                Log.e("Revenue view","Calculating Total");
                total+=Double.parseDouble(otherrevenueDetails.get(i).get("amount"));
            }

            // The <= bound is what creates the extra trailing row, which has no item text and no
            // visible remove button.
            for (int i=0; i <=otherrevenueDetails.size(); i++) {
                final View row = inflater.inflate(R.layout.row_other_revenue_table, other_revenue_table_content, false);
                TextView tvotherrevenueitem = (TextView) row.findViewById(R.id.tvotherrevenueitem);
                TextView tvotherrevenueamount = (TextView) row.findViewById(R.id.tvotherrevenueamount);
                btnRemoveRevenue=(ImageView) row.findViewById(R.id.revenueRemoveItem);
                row.setTag(i);

                if(i<otherrevenueDetails.size()){
                    HashMap<String, String> map = otherrevenueDetails.get(i);
                    tvotherrevenueitem.setText(map.get("item_name"));
                    // Amounts are shown with two decimals, and a leading minus becomes
                    // parentheses: "-50" turns into "-50.00" and then "(50.00)".
                    String val= String.format("%.2f", Double.parseDouble(map.get("amount")));
                    String sampleStr = Character.toString(val.charAt(0));
                    if(sampleStr.equals("-")) {
                        val=val.substring(val.indexOf("-")+1);
                        tvotherrevenueamount.setText("(" + val + ")");
                    }else{
                        tvotherrevenueamount.setText(val);
                    }
                }else if(i==otherrevenueDetails.size()){
                    // Only the change since the last build is added. With a server total of 1000:
                    // adding 200 gives 1000 + (200 - 0) = 1200, and adding a 50 deduction then
                    // gives 1200 + (150 - 200) = 1150.
                    total_revenue +=total-otherRevenueApplied;
                    otherRevenueApplied=total;
                    tvTotalRevenueAmount.setText(formatter.format(total_revenue));
                    // btnRemoveRevenue is reassigned for every row, so on this iteration it is the
                    // trailing row's button that gets hidden.
                    btnRemoveRevenue.setVisibility(View.GONE);
                    tvTotalRevenueAmount.setTypeface(null, Typeface.BOLD);
                    net = total_revenue - total_expense;
                    if (total_expense < total_revenue) {
                        String val=formatter.format(new Double(net));
                        netAmount.setText(String.valueOf(val));
                        netlabel.setText("Net Profit");
                    }else {
                        netlabel.setText("Net Loss");
                        String val=formatter.format(new Double(net));
                        netAmount.setText(String.valueOf(val));
                    }
                    float [] factor={(float)total_revenue,(float)total_expense};
                    setBarChart(factor);
                }

                other_revenue_table_content.addView(row);
                // A listener is attached to every row, the trailing one included, though that
                // button is hidden.
                btnRemoveRevenue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The row's current position in the container is used both as the child
                        // index and as the index into
                        // otherrevenueDetails.
                        int index = other_revenue_table_content.indexOfChild(row);
                        // Subtracting a deduction's negative amount raises the total, so removing
                        // "-50" adds 50 back to total_revenue.
                        double total_remove=Double.parseDouble(otherrevenueDetails.get(index).get("amount"));
                        other_revenue_table_content.removeViewAt(index);
                        otherrevenueDetails.remove(index);
                        total_revenue -=total_remove;
                        // Lowering the applied counter by the same amount keeps the next rebuild's
                        // delta limited to lines added after this removal.
                        otherRevenueApplied -=total_remove;
                        tvTotalRevenueAmount.setText(formatter.format(total_revenue));
                        tvTotalRevenueAmount.setTypeface(null, Typeface.BOLD);
                        net = total_revenue - total_expense;
                        if (total_expense < total_revenue) {
                            String val=formatter.format(new Double(net));
                            netAmount.setText(String.valueOf(val));
                            netlabel.setText("Net Profit");
                        }else {
                            netlabel.setText("Net Loss");
                            String val=formatter.format(new Double(net));
                            netAmount.setText(String.valueOf(val));
                        }
                        float [] factor={(float)total_revenue,(float)total_expense};
                        setBarChart(factor);
                    }
                });
            }
        }else {
            getData();
        }
    }

    /**
     * Expense mirror of setOtherRevenueData, with the same trailing summary row and delta rule:
     * after a server expense total of 400, adding 100 gives 500, and a later 30 deduction gives
     * 500 + (70 - 100) = 470.
     */
    private void setOtherExpenseData(View rootView){
        Log.e("Expense view",String.valueOf(otherexpenseDetails.size()));
        if (otherexpenseDetails.size()>0) {
            Log.e("Expense view","Size Checked");
            rootView.findViewById(R.id.other_expense_table_content).setVisibility(View.VISIBLE);
            other_expense_table_content.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            double total=0.00;
            for (int i = 0; i < otherexpenseDetails.size(); i++) {
                Log.e("Expense view","Calculating Total");
                total+=Double.parseDouble(otherexpenseDetails.get(i).get("amount"));
            }

            for (int i=0; i <=otherexpenseDetails.size(); i++) {
                final View row = inflater.inflate(R.layout.row_other_expense_table, other_expense_table_content, false);
                TextView tvotherexpenseitem = (TextView) row.findViewById(R.id.tvotherexpenseitem);
                TextView tvotherexpenseamount = (TextView) row.findViewById(R.id.tvotherexpenseamount);
                btnRemoveExpense=(ImageView) row.findViewById(R.id.expenseRemoveItem);
                row.setTag(i);
                if(i<otherexpenseDetails.size()){
                    HashMap<String, String> map = otherexpenseDetails.get(i);
                    tvotherexpenseitem.setText(map.get("item_name"));
                    // Same two-decimal formatting as revenue, with deductions shown in
                    // parentheses.
                    String val= String.format("%.2f", Double.parseDouble(map.get("amount")));
                    String sampleStr = Character.toString(val.charAt(0));
                    if(sampleStr.equals("-")) {
                        val=val.substring(val.indexOf("-")+1);
                        tvotherexpenseamount.setText("(" + val + ")");
                    }else{
                        tvotherexpenseamount.setText(val);
                    }
                }else if(i==otherexpenseDetails.size()){
                    // As with revenue, only the difference from the sum already applied is added
                    // to total_expense.
                    total_expense +=total-otherExpenseApplied;
                    otherExpenseApplied=total;
                    tvTotalExpenseAmount.setText(formatter.format(total_expense));
                    btnRemoveExpense.setVisibility(View.GONE);
                    tvTotalExpenseAmount.setTypeface(null, Typeface.BOLD);
                    net = total_revenue - total_expense;
                    if (total_expense < total_revenue) {
                        String val=formatter.format(new Double(net));
                        netAmount.setText(String.valueOf(val));
                        netlabel.setText("Net Profit");
                    }else {
                        netlabel.setText("Net Loss");
                        String val=formatter.format(new Double(net));
                        netAmount.setText(String.valueOf(val));
                    }
                    float [] factor={(float)total_revenue,(float)total_expense};
                    setBarChart(factor);
                }
                other_expense_table_content.addView(row);
                btnRemoveExpense.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The row's current position in the container is used both as the child
                        // index and as the index into
                        // otherexpenseDetails.
                        int index = other_expense_table_content.indexOfChild(row);
                        // Removing an expense deduction raises total_expense by its size; removing
                        // a plain addition lowers it.
                        double total_remove=Double.parseDouble(otherexpenseDetails.get(index).get("amount"));
                        other_expense_table_content.removeViewAt(index);
                        otherexpenseDetails.remove(index);
                        total_expense -=total_remove;
                        otherExpenseApplied -=total_remove;
                        tvTotalExpenseAmount.setText(formatter.format(total_expense));
                        tvTotalExpenseAmount.setTypeface(null, Typeface.BOLD);
                        net = total_revenue - total_expense;
                        if (total_expense < total_revenue) {
                            String val=formatter.format(new Double(net));
                            netAmount.setText(String.valueOf(val));
                            netlabel.setText("Net Profit");
                        }else {
                            netlabel.setText("Net Loss");
                            String val=formatter.format(new Double(net));
                            netAmount.setText(String.valueOf(val));
                        }
                        float [] factor={(float)total_revenue,(float)total_expense};
                        setBarChart(factor);
                    }
                });
            }
        }else {
            getData();
        }
    }

    /**
     * Builds the export request: school details, recipient, report name and an Items array holding
     * the fetched revenue, the fetched expenses, the manual revenue, the manual expenses, a blank
     * separator row and two total rows. It then posts the request to utility/export_data.
     */
    private void exportData(String toEmail) {
        try {
            JSONObject root = new JSONObject();
            root.put("School_Identifier", pref.getSchoolId());
            root.put("School_Name", pref.getSchoolName());
            root.put("School_Email", pref.getSchoolEmail());
            // A blank address falls back to the school email, so the report is always sent
            // somewhere.
            if(getText(toEmail).trim().length() > 0) {
                root.put("Recepient_Email", toEmail);
            }else {
                root.put("Recepient_Email", pref.getSchoolEmail());
            }
            root.put("Report_Name",getString(R.string.profitlossstatement1));

            JSONArray items = new JSONArray();
            // The amount column is keyed by "Amount(<currency>)" so the exported column name
            // carries the currency; it is null text before any fetch has set currency.
            String curr_text = "Amount("+currency+")";

            for (HashMap<String, String> map:revenueDetails) {
                JSONObject item = new JSONObject();
                item.put("Item", map.get("revenue_item_name"));
                item.put(curr_text, map.get("revenue_amount"));
                item.put("Type", getString(R.string.revenue));
                items.put(item);
            }
            for (HashMap<String, String> map:expenseDetails) {
                JSONObject item = new JSONObject();
                item.put("Item", map.get("expense_item_name"));
                item.put(curr_text, map.get("expense_amount"));
                item.put("Type", getString(R.string.expense));
                items.put(item);
            }
            for (HashMap<String, String> map:otherrevenueDetails) {
                JSONObject item = new JSONObject();
                item.put("Item", map.get("item_name"));
                // Manual amounts are exported as stored, so deductions keep their leading minus
                // rather than the parentheses shown on screen.
                item.put(curr_text, map.get("amount"));
                item.put("Type", "Manually Added "+getString(R.string.revenue));
                items.put(item);
            }
            for (HashMap<String, String> map:otherexpenseDetails) {
                JSONObject item = new JSONObject();
                item.put("Item", map.get("item_name"));
                item.put(curr_text, map.get("amount"));
                item.put("Type", "Manually Added "+getString(R.string.expense));
                items.put(item);
            }
            JSONObject blank_item = new JSONObject();
            blank_item.put("Item", "");
            blank_item.put(curr_text, "");
            blank_item.put("Type","");
            items.put(blank_item);

                JSONObject total_revenue_item = new JSONObject();
                total_revenue_item.put("Item", "Total Revenue");
                // The totals are read from the on-screen text, so they include the manual
                // adjustments and the thousands grouping, prefixed by the currency label.
                total_revenue_item.put(curr_text, currency+" "+tvTotalRevenueAmount.getText());
                total_revenue_item.put("Type", "Revenue");
                items.put(total_revenue_item);

                JSONObject total_expense_item = new JSONObject();
                total_expense_item.put("Item", "Total Expense");
                total_expense_item.put(curr_text, currency+" "+tvTotalExpenseAmount.getText());
                total_expense_item.put("Type", "Expense");
                items.put(total_expense_item);

            root.put("Items", items);

            Map<String, String> map = new HashMap<>();
            map.put("url", Constant.URL + "utility/export_data");
            map.put("body", root.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true,
                    ProfitAndLossFragment.this.getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String result) {
                    try {
                        // Only shown when the response parses as JSON
                        new JSONObject(result);
                        // The body is passed to displayMessage only after it has parsed as JSON; a
                        // non-JSON success body is only printed.
                        displayMessage(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String result) {
                    // On failure the response body is passed to displayMessage as it is.
                    displayMessage(result);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws one bar per value at x = 0, 1, ... with the x labels Revenue and Expense. Callers
     * always pass two values, revenue first, and green and red are applied to the bars in that
     * order.
     */
    private void setBarChart(float[] factor) {
        final String[] xvalue = new String[]{"Revenue", "Expense"};
        XAxis xAxis = barChart.getXAxis();
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The float x value is cast to an array index, so only 0 and 1 map to a label.
                return xvalue[(int) value];
            }
        });
        // Granularity 1 keeps the axis labels on whole steps, so the cast above sees only bar
        // positions and not fractional values.
        xAxis.setGranularity(1f);

        List<BarEntry> entries = new ArrayList<>();
        List<Integer> colors=new ArrayList<>();
        colors.add(getResources().getColor(R.color.green2));colors.add(getResources().getColor(R.color.red_origin));
        float x=0;
        for (float y:factor) {
            entries.add(new BarEntry(x,y));
            x +=1;
        }
        BarDataSet dataSet=new BarDataSet(entries, getString(R.string.profit_and_loss));
        dataSet.setColors(colors);
        dataSet.setValueTextSize(12f);
        barChart.getLegend().setEnabled(false);
        BarData barData=new BarData(dataSet);
        // Bars 0.8 wide leave a 0.2 gap between the two x positions; setFitBars below widens the x
        // range so the outer halves are not clipped.
        barData.setBarWidth(0.8f);
        barChart.getAxisRight().setDrawGridLines(false);
        barChart.getAxisLeft().setDrawGridLines(false);
        barChart.getXAxis().setDrawGridLines(false);
        barChart.getDescription().setEnabled(false);
        barChart.getAxisRight().setEnabled(false);
        barChart.setClickable(false);
        barChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        barChart.setFitBars(true);
        barChart.setData(barData);
        // invalidate forces a redraw, so a repeat call with new totals shows up at once.
        barChart.invalidate();
    }

    /**
     * When the screen is opened from Cashflow, the passed range is copied into the date fields and
     * fetched at once on cash basis. The dates must be in the dd/MM/yyyy UI format that the fetch
     * validates.
     */
    private void linkUIs(){
        if (getArguments()!=null) {
            Bundle bundle = getArguments();
            if (bundle.containsKey("From_UI")) {
                if (bundle.getString("From_UI").equalsIgnoreCase("Cashflow")) {
                    etstart_date.setText(bundle.getString("Start_Date"));
                    etend_date.setText(bundle.getString("End_Date"));
                    strBasis="cash";
                    getData();
                }
            }
        }
    }

    /**
     * The totals, manual adjustments included, go into a field on this fragment instance rather
     * than the system state bundle, so they help only when this same instance builds a new view,
     * as onActivityCreated expects.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        saveStateBundle = new Bundle();
        saveStateBundle.putDouble("total_revenue",total_revenue);
        saveStateBundle.putDouble("total_expense",total_expense);
    }
}
