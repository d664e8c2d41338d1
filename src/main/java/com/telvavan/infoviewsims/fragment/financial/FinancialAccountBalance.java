/*
 * Fetches the school's account list with a GET on school/school_bank_account, copies each JSON
 * object into a string map, and then draws one row per account and a total per currency.
 * onCreateView sets pref before initUI, because initUI binds the views and then starts the
 * request, which reads the school id. setData runs only from the success callback, after the list
 * has been filled. listOfBankAccounts is the state shared by the request and the drawing step, and
 * it is cleared at the start of every fetch.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the school's financial accounts (bank and mobile money accounts) with their current
 * balances, and the total balance per currency. Opened from FinancialReportsFragment's bank account
 * balance button.
 */
public class FinancialAccountBalance extends BaseFragment {

    private UserPreference pref;

    private LinearLayout llayout;

    private TextView tvTotalTrans, tvTotalAmount;

    /**
     * Filled by getBankAccounts from the response and read by setData. Each entry holds the raw
     * strings of one account.
     */
    private ArrayList<HashMap<String, String>> listOfBankAccounts = new ArrayList<>();

    public FinancialAccountBalance() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.financialaccountbalance, container, false);
        setTitle(getString(R.string.bankaccount) + " " + getString(R.string.balance));
        pref = new UserPreference(getActivity());
        initUI(view);
        return view;
    }

    private void initUI(View view) {
        llayout = (LinearLayout) view.findViewById(R.id.llayout);
        tvTotalTrans = (TextView) view.findViewById(R.id.tvtotaltrans);
        tvTotalAmount = (TextView) view.findViewById(R.id.tvtotal);
        getBankAccounts();
    }

    /**
     * Balances change with every payment, so the accounts are read from the server each time
     * rather than from the bank account cache filled at login.
     */
    private void getBankAccounts() {
        // Cleared before the request so that a repeated fetch does not add the same accounts
        // twice.
        listOfBankAccounts.clear();
        HashMap<String, String> values = new HashMap<>();
        values.put("url", Constant.URL + "school/school_bank_account?school_id=" + pref.getSchoolId());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, values, true,
                getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray jArr = new JSONArray(result);
                    // An empty array shows the fail_record toast and skips setData, so no rows or
                    // totals are drawn.
                    if (jArr.length() > 0) {
                        for (int i = 0; i < jArr.length(); i++) {
                            JSONObject json = jArr.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            // Bank accounts carry no Mobile_Money_Number and mobile money accounts
                            // no Bank_Account_Number, so every field is read with optString.
                            map.put("School_Bank_Account_Identifier", json.optString("School_Bank_Account_Identifier"));
                            map.put("Bank_Account_Name", json.optString("Bank_Account_Name"));
                            map.put("Bank_Name", json.optString("Bank_Name"));
                            map.put("Bank_Account_Number", json.optString("Bank_Account_Number"));
                            map.put("Mobile_Money_Number", json.optString("Mobile_Money_Number"));
                            map.put("Currency_Identifier", json.optString("Currency_Identifier"));
                            map.put("Account_Balance", json.optString("Account_Balance"));
                            listOfBankAccounts.add(map);
                        }
                        setData();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.fail_record));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result) {
                displayErrorAlert(result);
            }
        });
    }

    private void setData() {
        // Rows are rebuilt from scratch on each call, so the layout always mirrors the current
        // list.
        llayout.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(getActivity());
        // Accounts may be held in different currencies, so balances are summed per currency
        // symbol, in the order the currencies first appear.
        Map<String, Double> totals = new LinkedHashMap<>();
        for (int i = 0; i < listOfBankAccounts.size(); i++) {
            HashMap<String, String> map = listOfBankAccounts.get(i);
            View view = inf.inflate(R.layout.rowfinancialaccountbalance, llayout, false);
            view.setTag(i);
            TextView tvAccountName = (TextView) view.findViewById(R.id.tvaccountname);
            TextView tvAccountNumber = (TextView) view.findViewById(R.id.tvaccountnumber);
            TextView tvCurrency = (TextView) view.findViewById(R.id.tvcurrency);
            TextView tvBalance = (TextView) view.findViewById(R.id.tvbalance);
            // A blank account name falls back to the bank (or mobile network) name, as in the
            // account pickers of the other financial screens.
            if (getText(map.get("Bank_Account_Name")).trim().length() > 0) {
                tvAccountName.setText(map.get("Bank_Account_Name"));
            } else {
                tvAccountName.setText(getTextDesk(map.get("Bank_Name")));
            }
            if (getText(map.get("Bank_Account_Number")).trim().length() > 0) {
                tvAccountNumber.setText(map.get("Bank_Account_Number"));
            } else {
                tvAccountNumber.setText(getTextDesk(map.get("Mobile_Money_Number")));
            }
            String currency = "";
            // Finds the currency symbol by position, treating listCurrencyID and listShortCurrency
            // as parallel lists. An unknown identifier, or an index past the end of the symbol
            // list, leaves currency blank, and those balances are summed under that blank key.
            int currencyIndex = SchoolCurrency.listCurrencyID.indexOf(map.get("Currency_Identifier"));
            if (currencyIndex >= 0 && currencyIndex < SchoolCurrency.listShortCurrency.size()) {
                currency = SchoolCurrency.listShortCurrency.get(currencyIndex);
            }
            tvCurrency.setText(currency);
            // A balance that still fails to parse after convertNullToZerp throws out of setData
            // into the catch in onSuccess. The rows added so far stay on screen and the total
            // labels are not updated.
            double balance = Double.parseDouble(convertNullToZerp(map.get("Account_Balance")));
            tvBalance.setText(Utils.dFormatter.format(balance));
            Double total = totals.get(currency);
            // For example, balances of 100 and 50 in one currency and 20 in another give two
            // entries, 150 and then 20, in the order each currency was first seen.
            totals.put(currency, (total == null ? 0 : total) + balance);
            llayout.addView(view);
        }
        // The count covers all accounts, whatever their currency.
        tvTotalTrans.setText(getString(R.string.bankaccount) + ": " + listOfBankAccounts.size());
        StringBuilder totalText = new StringBuilder(getString(R.string.total_amount) + ":");
        // Writes each currency total on its own line under the heading, starting with the symbol.
        for (Map.Entry<String, Double> entry : totals.entrySet()) {
            totalText.append("\n").append(entry.getKey()).append(" ").append(Utils.dFormatter.format(entry.getValue()));
        }
        tvTotalAmount.setText(totalText.toString());
    }
}
