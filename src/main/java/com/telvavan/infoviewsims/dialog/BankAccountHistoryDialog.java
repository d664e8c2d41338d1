package com.telvavan.infoviewsims.dialog;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;

/**
 * Details of one bank-account history row, opened from BankAccountHistoryFragment (request code
 * 12). Read only: it sends no result back.
 */
public class BankAccountHistoryDialog extends RecordDetailsDialog {

    /**
     * The tapped history row, assigned by the caller before show(). Keys read: Created_Datetime,
     * Bank_Name, Bank_Account_Number, Transaction_Type, Transaction_Description, Payer_Payee,
     * Credit_Debit, Amount, Balance, Cheque_Number, General_Ledger_Identifier, Created_By,
     * Currency_Short_Symbol.
     */
    public static HashMap<String, String> hashMap;

    @Override
    protected HashMap<String, String> record() {
        return hashMap;
    }

    @Override
    protected void addRows(LayoutInflater inflater, LinearLayout llItems) {
        addDetailRow(inflater, llItems, "Date", getTextDesk(Utils.getDateForAPP(hashMap.get("Created_Datetime"))));
        addDetailRow(inflater, llItems, "Bank", getTextDesk(hashMap.get("Bank_Name")));
        addDetailRow(inflater, llItems, "Account number", getTextDesk(hashMap.get("Bank_Account_Number")));
        addDetailRow(inflater, llItems, "Transaction type", getTextDesk(hashMap.get("Transaction_Type")));
        addDetailRow(inflater, llItems, "Description", getTextDesk(hashMap.get("Transaction_Description")));
        addDetailRow(inflater, llItems, "Payer/Payee", getTextDesk(hashMap.get("Payer_Payee")));
        addDetailRow(inflater, llItems, "Credit/Debit", getTextDesk(hashMap.get("Credit_Debit")));
        addDetailRow(inflater, llItems, "Amount", amount(hashMap.get("Amount")));
        addDetailRow(inflater, llItems, "Balance", amount(hashMap.get("Balance")));
        addDetailRow(inflater, llItems, "Cheque number", getTextDesk(hashMap.get("Cheque_Number")));
        addDetailRow(inflater, llItems, "General ledger ID", getTextDesk(hashMap.get("General_Ledger_Identifier")));
        addDetailRow(inflater, llItems, "Created by", getTextDesk(hashMap.get("Created_By")));
    }
}
