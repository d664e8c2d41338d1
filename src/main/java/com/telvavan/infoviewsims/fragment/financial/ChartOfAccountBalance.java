/*
 * Shows a school's chart-of-account balances from the chart_of_accounts_summary endpoint as a list
 * of rows with a running total. getData downloads the accounts, splits the rows into a revenue
 * list and an expense list, then calls filterCurrency. filterCurrency picks the list that matches
 * the account-type box, writes each row's Amount for the chosen currency and passes the result to
 * setData to draw. Currency picks, account-type picks and header taps go through filterCurrency
 * and setData, and the radio buttons reload through getData. The two lists and the asc_desc flag
 * are shared by the network callback, the sort handlers and the redraw.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every handler reads views and the preference object that onCreateView sets up, so that method
 * has to run first.
 */
public class ChartOfAccountBalance extends BaseFragment {

    /**
     * Read only in getData, to put the school id into the request URL.
     */
    private UserPreference pref;

    private RadioButton rbAccrual, rbCash;

    private Spinner spCurrency;

    private AutoCompleteTextView spAccountType;

    private List<String> listCurrency = new ArrayList<>();

    /**
     * Holds rows whose Revenue_Expense is Revenue. filterCurrency changes each map in place and
     * the sort handlers reorder the list, so each row keeps the Amount from the last currency
     * choice.
     */
    private ArrayList<HashMap<String, String>> listOfRevenueData = new ArrayList<>();

    /**
     * Holds every row that is not revenue, under the same in-place rules as the revenue list.
     */
    private ArrayList<HashMap<String, String>> listOfExpenseData = new ArrayList<>();

    /**
     * Holds the two account-type choices. filterCurrency compares the box text against index 0 to
     * decide whether to use the revenue list.
     */
    private List<String> listAccountType = new ArrayList<>();

    private LinearLayout llayout;

    private TextView tvTotalTrans, tvTotalAmount;

    /**
     * One direction flag serves all four column headers and flips after every sort, so each tap
     * reverses the order the previous tap used, even on a different column.
     */
    private boolean asc_desc = false;

    public ChartOfAccountBalance() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chartofaccountbalance_layout, container, false);
        setTitle(getString(R.string.chart_acct_balance));
        pref = new UserPreference(getActivity());
        initUI(view);
        return view;
    }

    private void initUI(View view) {
        llayout = (LinearLayout) view.findViewById(R.id.llayout);
        rbAccrual = (RadioButton) view.findViewById(R.id.rbaccrual);
        rbCash = (RadioButton) view.findViewById(R.id.rbcash);
        spCurrency = (Spinner) view.findViewById(R.id.spcurrency);
        spAccountType = (AutoCompleteTextView) view.findViewById(R.id.spaccount);
        tvTotalAmount = (TextView) view.findViewById(R.id.tvtotal);
        tvTotalTrans = (TextView) view.findViewById(R.id.tvtotaltrans);
        ImageView imgAccount = (ImageView) view.findViewById(R.id.imgaccount);
        setDropdownFilter(spAccountType, imgAccount, listAccountType);
        listAccountType.add("Revenue");
        listAccountType.add("Expense");
        spAccountType.setText(listAccountType.get(0));
        // A header tap sorts the stored lists by that row key and redraws; the balance header uses
        // the numeric sort, so its values compare as numbers rather than as text.
        view.findViewById(R.id.tvaccountname).setOnClickListener(v -> sortString("GL_Account_Name"));
        view.findViewById(R.id.tvbalance).setOnClickListener(v -> sortDouble("Amount"));
        view.findViewById(R.id.tvmaincate).setOnClickListener(v -> sortString("Balance_Sheet_Main_Category"));
        view.findViewById(R.id.tvsheetcate).setOnClickListener(v -> sortString("Balance_Sheet_Category_Section"));
        // The spinner shows short currency names, but filterCurrency reads
        // SchoolCurrency.listCurrencyID at the same position, so the two lists must match index
        // for index.
        spCurrency.setAdapter(defaultSpinner(SchoolCurrency.listShortCurrency));
        spCurrency.setSelection(0);
        spCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Android usually reports an initial selection when the spinner is first laid out;
                // with no rows loaded yet, this check skips the redraw.
                if (listOfExpenseData.size() > 0 || listOfRevenueData.size() > 0) {
                    filterCurrency();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Only a pick from the dropdown triggers filtering, not typing into the box;
        // filterCurrency treats any text other than Revenue as Expense.
        spAccountType.setOnItemClickListener((parent, view1, position, id) -> {
            if (listOfExpenseData.size() > 0 || listOfRevenueData.size() > 0) {
                filterCurrency();
            }
        });

        // Both radio buttons reload from the server because the basis changes the request query,
        // not just the display.
        rbCash.setOnClickListener(v -> getData());

        rbAccrual.setOnClickListener(v -> getData());

        getData();
    }


    private void getData() {
        // The lists are cleared first, so while the request runs, currency and account-type
        // changes see empty lists and skip filtering.
        listOfExpenseData.clear();
        listOfRevenueData.clear();
        HashMap values = new HashMap<>();
        String urlPost = "chart_of_accounts_summary?school_id=" + pref.getSchoolId();
        // Accrual adds bill=1 to the query; the cash basis sends the URL without it.
        if (rbAccrual.isChecked()) {
            urlPost = urlPost + "&bill=1";
        }
        values.put("url", Constant.URL + urlPost);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, values, true,
                getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray jArr = new JSONArray(result);
                    // An empty array shows the failure toast and draws nothing new, so rows
                    // already on screen stay while both lists are empty.
                    if (jArr.length() > 0) {
                        for (int i = 0; i < jArr.length(); i++) {
                            JSONObject json = jArr.getJSONObject(i);
                            HashMap<String, String> value = new HashMap<>();
                            // getString throws if any field is missing. The catch then stops the
                            // loop, empties both lists and clears the rows shown.
                            value.put("Balance", json.getString("Balance"));
                            value.put("Balance_Base_Currency_Amt", json.getString("Balance_Base_Currency_Amt"));
                            value.put("Base_Currency_Identifier", json.getString("Base_Currency_Identifier"));
                            value.put("Balance_Currency_1_Amt", json.getString("Balance_Currency_1_Amt"));
                            value.put("Foreign_Currency_Identifier_1", json.getString("Foreign_Currency_Identifier_1"));
                            value.put("Balance_Currency_2_Amt", json.getString("Balance_Currency_2_Amt"));
                            value.put("Foreign_Currency_Identifier_2", json.getString("Foreign_Currency_Identifier_2"));
                            value.put("Balance_Currency_3_Amt", json.getString("Balance_Currency_3_Amt"));
                            value.put("GL_Account_Type_Identifier", json.getString("GL_Account_Type_Identifier"));
                            value.put("GL_Account_Type_Parent_Identifier", json.getString("GL_Account_Type_Parent_Identifier"));
                            value.put("GL_Account_Name", json.getString("GL_Account_Name"));
                            value.put("Revenue_Expense", json.getString("Revenue_Expense"));
                            value.put("Balance_Sheet_Main_Category", json.getString("Balance_Sheet_Main_Category"));
                            value.put("Balance_Sheet_Category_Section", json.getString("Balance_Sheet_Category_Section"));
                            value.put("Balance_Sheet_Category_Sub_Section", json.getString("Balance_Sheet_Category_Sub_Section"));
                            value.put("School_Bank_Account_Identifier", json.getString("School_Bank_Account_Identifier"));
                            value.put("Account_Visible_Indicator", json.getString("Account_Visible_Indicator"));
                            // Amount starts as the plain Balance; it is the value the list shows,
                            // totals and sorts by, and filterCurrency may replace it.
                            value.put("Amount", json.getString("Balance"));
                            // A row whose type text is not Revenue (ignoring case) goes to the
                            // expense list, including blank or unexpected values.
                            if ("Revenue".equalsIgnoreCase(getText(value.get("Revenue_Expense")))) {
                                listOfRevenueData.add(value);
                            } else {
                                listOfExpenseData.add(value);
                            }
                        }
                        // Drawing happens once, after the whole array has parsed.
                        filterCurrency();
                    } else {

                        Utils.showToast(getActivity(), getString(R.string.fail_record));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listOfExpenseData.clear();
                    listOfRevenueData.clear();
                    setData(new ArrayList<>());
                    Utils.showToast(getActivity(), getString(R.string.fail_record));
                }
            }

            @Override
            public void onFailed(String result) {
                // A failed request shows only an alert and leaves whatever was drawn before.
                displayErrorAlert(result);

            }
        });
    }

    /**
     * Works only on the list chosen by the account-type text; the other list keeps its older
     * Amount values until it is shown again.
     */
    private void filterCurrency() {
        int index = spCurrency.getSelectedItemPosition();
        String currencyId = SchoolCurrency.listCurrencyID.get(index);
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        if (spAccountType.getText().toString().equalsIgnoreCase(listAccountType.get(0))) {
            for (HashMap<String, String> map : listOfRevenueData) {
                // Matching checks the base id, then the first foreign id, then the second,
                // ignoring case. For example, if the chosen id equals
                // Foreign_Currency_Identifier_1 but not the base id, Amount becomes
                // Balance_Currency_1_Amt. With no match, Amount falls back to Balance.
                if (currencyId.equalsIgnoreCase(map.get("Base_Currency_Identifier"))) {
                    map.put("Amount", map.get("Balance_Base_Currency_Amt"));
                } else if (currencyId.equalsIgnoreCase(map.get("Foreign_Currency_Identifier_1"))) {
                    map.put("Amount", map.get("Balance_Currency_1_Amt"));
                } else if (currencyId.equalsIgnoreCase(map.get("Foreign_Currency_Identifier_2"))) {
                    map.put("Amount", map.get("Balance_Currency_2_Amt"));
                } else {
                    map.put("Amount", map.get("Balance"));
                }
                // The same map objects go into the new list, so the Amount written here also stays
                // in the stored list; sortDouble compares that value next.
                list.add(map);
            }
        } else {
            for (HashMap<String, String> map : listOfExpenseData) {
                if (currencyId.equalsIgnoreCase(map.get("Base_Currency_Identifier"))) {
                    map.put("Amount", map.get("Balance_Base_Currency_Amt"));
                } else if (currencyId.equalsIgnoreCase(map.get("Foreign_Currency_Identifier_1"))) {
                    map.put("Amount", map.get("Balance_Currency_1_Amt"));
                } else if (currencyId.equalsIgnoreCase(map.get("Foreign_Currency_Identifier_2"))) {
                    map.put("Amount", map.get("Balance_Currency_2_Amt"));
                } else {
                    map.put("Amount", map.get("Balance"));
                }
                list.add(map);
            }
        }
        setData(list);
    }

    /**
     * Rebuilds every row from scratch on each call. For two rows with Amount 10.5 and 4.5, it
     * draws both rows, shows No. Of Transactions: 2, and shows 15.0 as the total, formatted by
     * Utils.dFormatter.
     */
    private void setData(ArrayList<HashMap<String, String>> list) {
        llayout.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(getActivity());
        double totalAmount = 0;
        for (int i = 0; i < list.size(); i++) {
            View view = inf.inflate(R.layout.rowchartofaccountbalance, llayout, false);
            // The tag is the row's position in the list passed in, not in the stored revenue or
            // expense list.
            view.setTag(i);
            HashMap<String, String> map = list.get(i);
            TextView tvAccountName = (TextView) view.findViewById(R.id.tvaccountname);
            TextView tvBalance = (TextView) view.findViewById(R.id.tvbalance);
            TextView tvMaincate = (TextView) view.findViewById(R.id.tvmaincate);
            TextView tvShcate = (TextView) view.findViewById(R.id.tvsheetcate);
            // The converted Amount string must parse as a double, or Double.valueOf throws
            // NumberFormatException.
            Double amount = Double.valueOf(convertNullToZerp(map.get("Amount")));
            tvAccountName.setText(getTextDesk(map.get("GL_Account_Name")));
            tvBalance.setText(Utils.dFormatter.format(amount));
            tvMaincate.setText(getTextDesk(map.get("Balance_Sheet_Main_Category")));
            tvShcate.setText(getTextDesk(map.get("Balance_Sheet_Category_Section")));
            totalAmount += amount;
            llayout.addView(view);
        }
        tvTotalTrans.setText("No. Of Transactions: " + list.size());
        tvTotalAmount.setText("Total Amount: " + Utils.dFormatter.format(totalAmount));
    }

    /**
     * Sorts both lists, not just the one shown, so switching account type later keeps the same
     * column order; the redraw then shows the chosen list in its new order.
     */
    private void sortString(String key) {
        Collections.sort(listOfExpenseData, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> obj1, HashMap<String, String> obj2) {
                return Utils.sortString(obj1.get(key), obj2.get(key), asc_desc);

            }
        });

        Collections.sort(listOfRevenueData, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> obj1, HashMap<String, String> obj2) {
                return Utils.sortString(obj1.get(key), obj2.get(key), asc_desc);

            }
        });

        filterCurrency();
        asc_desc = !asc_desc;
    }

    /**
     * Follows the same flow as sortString but compares parsed doubles. The Amount values come from
     * the last filterCurrency call, so the order follows the currency that was selected then.
     */
    private void sortDouble(String key) {
        Collections.sort(listOfExpenseData, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> obj1, HashMap<String, String> obj2) {
                return Utils.sortDouble(Double.valueOf(convertNullToZerp(obj1.get(key))),
                        Double.valueOf(convertNullToZerp(obj2.get("Amount"))), asc_desc);

            }
        });

        Collections.sort(listOfRevenueData, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> obj1, HashMap<String, String> obj2) {
                return Utils.sortDouble(Double.valueOf(convertNullToZerp(obj1.get(key))),
                        Double.valueOf(convertNullToZerp(obj2.get("Amount"))), asc_desc);

            }
        });

        filterCurrency();
        // The flag flips after the redraw, so the first tap on any header passes false to Utils.
        asc_desc = !asc_desc;
    }
}
