/*
 * Runs a partial bill payment from load to POST. onCreateView reads the bill map, binds the form,
 * fills the account picker from the cached account JSON, and starts the GET for the bill's line
 * items. When that GET succeeds, setData draws one row per unpaid item. Each row writes its
 * checkbox state and typed amount back into its own map, and changeTotalAmount recomputes
 * totalAmount from those maps after every change. onClickSubmit builds Bill_Items from the checked
 * maps and validates the form, and only then does sendPayment post to transaction/general_payment,
 * guarded by isCalling.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.PastDatePickerDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pays chosen line items of one unpaid student bill. The bill comes from
 * SelectBillForLineITemPayment as a serializable HashMap under "map". Its line items load from the
 * ledger; every unpaid item gets a checkbox and an amount that starts at the item's amount. The
 * checked items go out as one ledger payment on the bill, in the bill's currency, with the items
 * and their amounts under Bill_Items.
 */
public class PayBillItem extends BaseFragment {

    private UserPreference pref;
    private HashMap<String, String> billMap;
    private LinearLayout layoutForItems;
    private TextView tvTotalAmount;
    private AutoCompleteTextView spnBankAccount, spnModeOfPayment;
    private EditText etDateOfPayment, etPaidBy, etChequeNumber, etComment;
    private CheckBox chkSendNotification;
    /**
     * One map per unpaid line item, in the order of the rows. "ischecked" and "pay_amount" follow
     * the row's checkbox and amount field.
     */
    private ArrayList<HashMap<String, String>> listOfItems = new ArrayList<>();
    /**
     * Parallel to listBankAccount: the label at index i belongs to the account map at index i,
     * which is how bankAccountIndex leads to the account identifier sent.
     */
    private ArrayList<HashMap<String, String>> listOfBankAccount = new ArrayList<>();
    /**
     * The labels offered by the account dropdown, also used in onClickSubmit to check that the
     * typed text is a real choice.
     */
    private List<String> listBankAccount = new ArrayList<>();
    private List<String> listModeOfPayment = new ArrayList<>();
    /**
     * The full array including its first entry, the prompt; only the entries after it are offered.
     */
    private String[] strPaymentMode;
    /**
     * -1 until an account is picked, or preselected when one is named like "cash".
     */
    private int bankAccountIndex = -1;
    /**
     * Recomputed by changeTotalAmount and sent as Amount, so the total in the POST is the last
     * total shown.
     */
    private double totalAmount = 0;
    /**
     * True while the payment POST is in flight.
     */
    private boolean isCalling = false;

    /**
     * The arguments must hold the bill's HashMap under "map".
     */
    public static PayBillItem newInstance(Bundle args) {
        PayBillItem fragment = new PayBillItem();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.paybillitem, container, false);
        pref = new UserPreference(getActivity());
        setTitle(getString(R.string.paybillitem));
        // getArguments must not be null, or this line throws. If "map" is missing, billMap is null
        // and initUI fails on its first billMap.get.
        billMap = (HashMap<String, String>) getArguments().getSerializable("map");
        initUI(view);
        // Accounts come from the cached preference string before the request starts. The item rows
        // appear only when the line-item request's onSuccess runs.
        getBankAccounts();
        getBillItems();
        return view;
    }

    private void initUI(View view) {
        TextView tvName = view.findViewById(R.id.tvname);
        TextView tvBill = view.findViewById(R.id.tvbill);
        tvTotalAmount = view.findViewById(R.id.tvtotalamount);
        layoutForItems = view.findViewById(R.id.layoutforitems);
        spnBankAccount = view.findViewById(R.id.spbankaccount);
        spnModeOfPayment = view.findViewById(R.id.spmodeofpayment);
        etDateOfPayment = view.findViewById(R.id.etdateofpayment);
        etPaidBy = view.findViewById(R.id.etpaidby);
        etChequeNumber = view.findViewById(R.id.etchequenumber);
        etComment = view.findViewById(R.id.etcomment);
        chkSendNotification = view.findViewById(R.id.chksendnotification);
        ImageView imgBankAccount = view.findViewById(R.id.imgbankaccount);
        ImageView imgModeOfPayment = view.findViewById(R.id.imgmodeofpayment);
        ImageView imgDateOfPayment = view.findViewById(R.id.imgdateofpayment);

        tvName.setText(getTextDesk(billMap.get("Name")) + "  " + getTextDesk(billMap.get("Classroom_Name")));
        tvBill.setText(getTextDesk(billMap.get("Transaction_Description")) + "\n"
                + getString(R.string.amount1) + ": " + billMap.get("Currency_Short_Symbol") + " "
                + getTextDesk(billMap.get("Amount")) + "  " + Utils.getDateForAPP(billMap.get("Due_Date")));

        // The first entry of the array is the prompt, so only the modes after it are offered.
        strPaymentMode = getResources().getStringArray(R.array.selectmodeofpayment);
        // For example, an array of the prompt plus four modes puts those four in
        // listModeOfPayment, and onClickSubmit accepts only text equal to one of them.
        for (int i = 1; i < strPaymentMode.length; i++) {
            listModeOfPayment.add(strPaymentMode[i]);
        }
        setDropdownFilter(spnModeOfPayment, imgModeOfPayment, listModeOfPayment);
        setDropdownFilter(spnBankAccount, imgBankAccount, listBankAccount);
        spnModeOfPayment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cheque number is asked for only with a cheque, and is not sent otherwise.
                if (spnModeOfPayment.getText().toString().contains("Cheque")) {
                    etChequeNumber.setVisibility(View.VISIBLE);
                } else {
                    // Clearing matters because sendPayment sends this field's text; without it, a
                    // number typed before switching mode would still be sent.
                    etChequeNumber.setText("");
                    etChequeNumber.setVisibility(View.GONE);
                }
            }
        });
        // Hidden at start; it appears only after a cheque mode is picked.
        etChequeNumber.setVisibility(View.GONE);

        // The payment is dated today; only users allowed to pick pay-bill dates may change it.
        etDateOfPayment.setText(Utils.getCurrentDateUI());
        boolean canPickDate = pref.getPERMISSION_PAYBILLDATEPICKER();
        etDateOfPayment.setEnabled(canPickDate);
        // A disabled view does not run its click listener, so without the permission the date
        // picker cannot be opened and the date stays today.
        imgDateOfPayment.setEnabled(canPickDate);
        imgDateOfPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PastDatePickerDialog frag = new PastDatePickerDialog();
                // The dialog writes the picked date straight into etDateOfPayment, which
                // onClickSubmit later validates.
                frag.setEditTextToDisplay(etDateOfPayment);
                frag.show(getChildFragmentManager(), null);
            }
        });

        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSubmit();
            }
        });
    }

    /**
     * Payment accounts come from the cached bank account list. The first account whose name
     * contains "cash" is preselected.
     */
    private void getBankAccounts() {
        listOfBankAccount.clear();
        listBankAccount.clear();
        try {
            JSONArray jsonArray = new JSONArray(pref.getBankAccountCache());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject details = jsonArray.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                // getString throws for an account with no identifier, which ends the loop in the
                // catch; accounts read before it stay listed and no cash preselection happens.
                map.put("School_Bank_Account_Identifier", details.getString("School_Bank_Account_Identifier"));
                map.put("Bank_Account_Name", details.optString("Bank_Account_Name"));
                map.put("Bank_Name", details.optString("Bank_Name"));
                listOfBankAccount.add(map);
                // An account without a name shows its bank name instead.
                listBankAccount.add(accountLabel(listBankAccount, map));
            }
            for (int i = 0; i < listBankAccount.size(); i++) {
                // toLowerCase makes the match case-insensitive, so "Cash" and "Petty CASH" both
                // qualify; only the first match is preselected.
                if (getText(listBankAccount.get(i)).toLowerCase().contains("cash")) {
                    spnBankAccount.setText(listBankAccount.get(i));
                    bankAccountIndex = i;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        spnBankAccount.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The index is found from the selected label's text. With two accounts sharing a
                // label, indexOf returns the first, and that account's identifier is the one sent.
                bankAccountIndex = listBankAccount.indexOf(spnBankAccount.getText().toString());
            }
        });
    }

    private void getBillItems() {
        Map<String, String> params = new HashMap<>();
        // The line items are looked up by the bill's ledger identifier.
        params.put("url", Constant.URL + "transaction/general_ledger_line_items?GL_id="
                + billMap.get("General_Ledger_Identifier"));
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        // If the fragment has left the screen while the request ran, getString and
                        // the views would fail, so the result is dropped.
                        if (!isAdded()) return;
                        listOfItems.clear();
                        try {
                            JSONArray jsonArray = new JSONArray(result);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                // Items already paid in full are not offered again.
                                if (object.optString("Status").equalsIgnoreCase("Paid")) continue;
                                HashMap<String, String> map = new HashMap<>();
                                // getString throws on a missing id, name or amount. The catch then
                                // shows the raw response, and the items read before it are still
                                // drawn.
                                map.put("GL_Item_Identifier", object.getString("GL_Item_Identifier"));
                                map.put("GL_Item_Name", object.getString("GL_Item_Name"));
                                map.put("GL_Item_Amount", object.getString("GL_Item_Amount"));
                                map.put("GL_Item_Description", object.optString("GL_Item_Description"));
                                map.put("ischecked", "false");
                                // The amount to pay starts at the item's full amount.
                                map.put("pay_amount", convertNullToZerp(object.getString("GL_Item_Amount")));
                                listOfItems.add(map);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            displayMessage(result);
                        }
                        // setData still runs when the list is empty, so any old rows are removed
                        // and the total shows zero.
                        if (listOfItems.size() == 0) {
                            Utils.showToast(getActivity(), getString(R.string.fail_record));
                        }
                        setData();
                    }

                    @Override
                    public void onFailed(String result) {
                        displayErrorAlert(result);
                    }
                });
    }

    private void setData() {
        layoutForItems.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < listOfItems.size(); i++) {
            // map is final and captured by both listeners, so each row edits only its own entry in
            // listOfItems.
            final HashMap<String, String> map = listOfItems.get(i);
            View row = inflater.inflate(R.layout.rowpaybillitem, layoutForItems, false);
            final CheckBox chkBox = row.findViewById(R.id.chkbox);
            TextView tvItemName = row.findViewById(R.id.tvitemname);
            TextView tvItemAmount = row.findViewById(R.id.tvitemamount);
            EditText etAmount = row.findViewById(R.id.etamount);
            tvItemName.setText(getTextDesk(map.get("GL_Item_Name")) + " " + getTextDesk(map.get("GL_Item_Description")));
            tvItemAmount.setText(billMap.get("Currency_Short_Symbol") + " " + getTextDesk(map.get("GL_Item_Amount")));
            etAmount.setText(map.get("pay_amount"));
            chkBox.setChecked(map.get("ischecked").equals("true"));
            chkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    map.put("ischecked", String.valueOf(chkBox.isChecked()));
                    changeTotalAmount();
                }
            });
            // Attached after the initial setText, so filling the field with pay_amount does not
            // fire it.
            etAmount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Stores the trimmed text unparsed; it is parsed in changeTotalAmount and
                    // again in onClickSubmit.
                    map.put("pay_amount", s.toString().trim());
                    changeTotalAmount();
                }
            });
            layoutForItems.addView(row);
        }
        // Called once after the loop so the label shows the zero total before anything is ticked.
        changeTotalAmount();
    }

    /**
     * Adds up the amounts of the checked items. A blank or non-numeric amount counts as 0.
     */
    private void changeTotalAmount() {
        totalAmount = 0;
        for (HashMap<String, String> map : listOfItems) {
            if (map.get("ischecked").equals("true")) {
                // For example, ticking items with amounts 30 and 20.5 gives 50.5; unticking the
                // first drops the total to 20.5.
                totalAmount += Double.parseDouble(convertNullToZerp(map.get("pay_amount")));
            }
        }
        tvTotalAmount.setText(getString(R.string.total_amount) + ": " + billMap.get("Currency_Short_Symbol")
                + " " + Utils.dFormatter.format(totalAmount));
    }

    private void onClickSubmit() {
        String strDate = etDateOfPayment.getText().toString().trim();
        String strPaidBy = etPaidBy.getText().toString().trim();
        String strMode = spnModeOfPayment.getText().toString().trim();
        JSONArray arrItems = new JSONArray();
        try {
            // Checked items are read in list order; the first one with an amount of 0 or less
            // stops the submit with the enter_amountall toast.
            for (HashMap<String, String> map : listOfItems) {
                if (!map.get("ischecked").equals("true")) continue;
                double amount = Double.parseDouble(convertNullToZerp(map.get("pay_amount")));
                if (amount <= 0) {
                    Utils.showToast(getActivity(), getString(R.string.enter_amountall));
                    return;
                }
                JSONObject item = new JSONObject();
                // Identifiers are sent as integers. A non-numeric one throws, and the catch ends
                // the submit without any message.
                item.put("GL_Item_Identifier", Integer.parseInt(map.get("GL_Item_Identifier")));
                item.put("General_Ledger_Identifier", Integer.parseInt(billMap.get("General_Ledger_Identifier")));
                item.put("GL_Item_Name", map.get("GL_Item_Name"));
                item.put("Amount_Paid", amount);
                arrItems.put(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Checks run in order and only the first failure is shown.
        if (arrItems.length() == 0) {
            Utils.showToast(getActivity(), "Select the bill items to pay");
        } else if (bankAccountIndex < 0 || !listBankAccount.contains(spnBankAccount.getText().toString())) {
            Utils.showToast(getActivity(), getResources().getStringArray(R.array.selectaccounttype)[0]);
        } else if (!listModeOfPayment.contains(strMode)) {
            Utils.showToast(getActivity(), getString(R.string.select_modeofpayment));
        } else if (etChequeNumber.getVisibility() == View.VISIBLE && etChequeNumber.getText().toString().trim().length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.cheque_number));
        } else if (!Utils.chkUIDateIsValid(strDate)) {
            Utils.showToast(getActivity(), getString(R.string.datevaliderror));
        } else if (strPaidBy.length() == 0) {
            Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.payer));
        } else {
            sendPayment(arrItems, strDate, strPaidBy, strMode);
        }
    }

    private void sendPayment(JSONArray arrItems, String strDate, String strPaidBy, String strMode) {
        try {
            JSONObject parms = new JSONObject();
            parms.put("Trasaction_Type", "Student Bill Payment");
            parms.put("Transaction_Description", etComment.getText().toString().trim());
            // Both totalAmount and Amount_Paid in Bill_Items come from the same checked pay_amount
            // values, so Amount equals their sum.
            parms.put("Amount", totalAmount);
            parms.put("Student_Identifier", Integer.parseInt(billMap.get("Student_Identifier")));
            parms.put("School_Identifier", Integer.parseInt(pref.getSchoolId()));
            parms.put("Transaction_Scope", "student");
            parms.put("School_Bank_Account_Identifier",
                    listOfBankAccount.get(bankAccountIndex).get("School_Bank_Account_Identifier"));
            parms.put("Cheque_Number", etChequeNumber.getText().toString().trim());
            parms.put("Debit_Credit_Type", "Credit");
            parms.put("Payer_Payee", strPaidBy);
            parms.put("User_Identifier", pref.getUserId());
            parms.put("Created_By", pref.getName());
            parms.put("Updated_By", pref.getName());
            // The date is converted from the format shown on screen to the format the API expects.
            parms.put("Created_Datetime", Utils.sendDateToApi(strDate));
            parms.put("Payment_Mode", strMode);
            parms.put("Send_Notification", chkSendNotification.isChecked() ? 1 : 0);
            // The amounts are in the bill's own currency.
            parms.put("Currency_Identifier", Integer.parseInt(billMap.get("Currency_Identifier")));
            parms.put("GL_Account_Type_Identifier",
                    Integer.parseInt(convertNullToZerp(billMap.get("GL_Account_Type_Identifier"))));
            JSONArray arrRelated = new JSONArray();
            JSONObject objRelated = new JSONObject();
            // Links this payment to the bill's ledger entry, marked as a partial payment.
            objRelated.put("Related_Transaction_To", Integer.parseInt(billMap.get("General_Ledger_Identifier")));
            objRelated.put("Relationship_Type", "Bill Partial Payment");
            arrRelated.put(objRelated);
            parms.put("GL_Related_Transactions", arrRelated);
            parms.put("Bill_Items", arrItems);
            parms.put("Activity_Log_Data",
                    userActivityLog(pref.getUserId(), "Financial Management", "Pay Bill Item"));

            // Blocks a second send while one is in flight; both callbacks clear it.
            if (isCalling) return;
            isCalling = true;
            Map<String, String> params = new HashMap<>();
            params.put("url", Constant.URL + "transaction/general_payment");
            params.put("body", parms.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.POST, params, true, getString(R.string.loading),
                    new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String result) {
                            isCalling = false;
                            try {
                                JSONObject object = new JSONObject(result);
                                // A response without a status key throws and lands in the catch,
                                // which shows the raw response.
                                if (object.getString("status").equalsIgnoreCase("ok")) {
                                    Utils.showAlert(getActivity(), "Success", "Transaction Completed Successfully");
                                    // Back to the bill list, which no longer holds a fully paid bill
                                    // once it is searched again.
                                    getActivity().getSupportFragmentManager().popBackStack();
                                } else {
                                    Utils.showAlert(getActivity(), "Note", result);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Utils.showAlert(getActivity(), "Note", result);
                            }
                        }

                        @Override
                        public void onFailed(String result) {
                            isCalling = false;
                            displayErrorAlert(result);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
