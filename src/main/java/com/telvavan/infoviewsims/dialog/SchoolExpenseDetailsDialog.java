package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.financial.UpdateExpense;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Details of one expense or revenue bill row from the financial reports. The row comes in through
 * hashMap, with the keys the callers fill: name, Id (General_Ledger_Identifier), amount,
 * Item_Balance, Payer_Payee, Trasaction_Type, Transaction_Account_Type, Transaction_Description,
 * Created_Datetime, Status, Created_By, Payment_Mode, Account_Name and Cheque_Number; absent or
 * empty keys are left out. For an expense bill ("Expense Bill", "Inventory Expense Bill"), Update
 * opens UpdateExpense for that Id; not when the caller set from to "delete" (the delete-bills list
 * only views its rows). An expense bill with a balance also offers Pay, which opens
 * RecordExpenseBillPaymentDialog for that balance, with the currency, vendor and document of the
 * bill's own record.
 */
public class SchoolExpenseDetailsDialog extends BaseDialogFragment {

    public static HashMap<String, String> hashMap;
    /**
     * The calling screen, "delete" from DeleteUnPaidBills. Cleared once read, because the other
     * callers never set it.
     */
    public static String from;

    public static DialogFragment newInstance() {
        SchoolExpenseDetailsDialog frag = new SchoolExpenseDetailsDialog();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.detailsdialog, container, false);
        final String strFrom = getText(from);
        from = null;

        ((TextView) view.findViewById(R.id.tvtitle)).setText(getTextDesk(hashMap.get("name")));
        LinearLayout llitems = view.findViewById(R.id.llitemsrevenue);
        addFilledRow(inflater, llitems, "ID", hashMap.get("Id"));
        addFilledRow(inflater, llitems, "Amount", hashMap.get("amount"));
        addFilledRow(inflater, llitems, "Balance", hashMap.get("Item_Balance"));
        addFilledRow(inflater, llitems, "Payer/Payee", hashMap.get("Payer_Payee"));
        addFilledRow(inflater, llitems, "Transaction Type", hashMap.get("Trasaction_Type"));
        addFilledRow(inflater, llitems, "Account Type", hashMap.get("Transaction_Account_Type"));
        addFilledRow(inflater, llitems, "Description", hashMap.get("Transaction_Description"));
        addFilledRow(inflater, llitems, "Date", Utils.getDateForAPP(hashMap.get("Created_Datetime")));
        addFilledRow(inflater, llitems, "Status", hashMap.get("Status"));
        addFilledRow(inflater, llitems, "Created By", hashMap.get("Created_By"));
        addFilledRow(inflater, llitems, "Payment Mode", hashMap.get("Payment_Mode"));
        addFilledRow(inflater, llitems, "Account", hashMap.get("Account_Name"));
        addFilledRow(inflater, llitems, "Cheque Number", hashMap.get("Cheque_Number"));

        view.findViewById(R.id.btnclose).setOnClickListener(v -> dismiss());

        Button btnUpdate = view.findViewById(R.id.btnupdate);
        if (!strFrom.equalsIgnoreCase("delete") && getText(hashMap.get("Trasaction_Type")).trim().toLowerCase().endsWith("expense bill")
                && getText(hashMap.get("Id")).trim().length() > 0) {
            btnUpdate.setVisibility(View.VISIBLE);
            btnUpdate.setOnClickListener(v -> {
                dismiss();
                Bundle bundle = new Bundle();
                bundle.putString("Expense_ID", hashMap.get("Id"));
                UpdateExpense updateExpense = new UpdateExpense();
                updateExpense.setArguments(bundle);
                mCommitCallback.onFragmentCommit(updateExpense, true);
            });
            // An open bill (a balance above zero) can be paid here: the bill amount the payment
            // dialog checks against is what is left to pay, the balance without its currency symbol.
            String balance = getText(hashMap.get("Item_Balance")).trim();
            final String billAmount = balance.substring(balance.lastIndexOf(' ') + 1);
            if (billAmount.matches("[0-9.]*[1-9][0-9.]*")) {
                Button btnPay = view.findViewById(R.id.btnpay);
                btnPay.setVisibility(View.VISIBLE);
                btnPay.setOnClickListener(v -> {
                    // The callers' rows hold no currency, vendor or document: they come from the
                    // bill's own record (school/expenses by its Id), each handed on when it has one.
                    Map<String, String> params = new HashMap<>();
                    params.put("url", Constant.URL + "school/expenses?school_id=" + new UserPreference(getActivity()).getSchoolId() + "&gl_id=" + hashMap.get("Id"));
                    new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String response) {
                            if (!isAdded()) {
                                return;
                            }
                            Bundle bundle = new Bundle();
                            bundle.putString("Amount", billAmount);
                            bundle.putString("Date", hashMap.get("Created_Datetime"));
                            bundle.putString("Transaction_Type", hashMap.get("Trasaction_Type"));
                            bundle.putString("Transaction_Description", hashMap.get("Transaction_Description"));
                            bundle.putString("Payer_Payee", hashMap.get("Payer_Payee"));
                            try {
                                JSONObject record = new JSONArray(response).getJSONObject(0);
                                for (String key : new String[]{"Currency_Identifier", "School_Vendor_Identifier", "GL_Document_Type", "GL_Document_Content"}) {
                                    if (getText(record.optString(key)).length() > 0) {
                                        bundle.putString(key, record.optString(key));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dismiss();
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.addToBackStack(null);
                            RecordExpenseBillPaymentDialog payment = new RecordExpenseBillPaymentDialog();
                            payment.setArguments(bundle);
                            payment.show(ft, "dialog");
                        }

                        @Override
                        public void onFailed(String reason) {
                            if (isAdded()) {
                                displayErrorAlert(reason);
                            }
                        }
                    });
                });
            }
        }
        return view;
    }
}
