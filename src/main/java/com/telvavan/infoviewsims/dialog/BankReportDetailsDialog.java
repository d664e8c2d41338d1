package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.telvavan.infoviewsims.fragment.financial.PayBillExternalPayment;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;

/**
 * Details of one external bank payment from BankActivityReport. A payment that is still pending
 * (neither reconciled nor in error) and belongs to a student can be applied to that student's
 * bills: PayBillExternalPayment opens with the row under the "map" argument. Sends no result
 * back.
 */
public class BankReportDetailsDialog extends RecordDetailsDialog {

    /**
     * The tapped bank-payment row, assigned by the caller before show(). Keys read: Name,
     * Classroom_Name, Payer_Payee, Transaction_Type, Transaction_Description, Payment_Datetime,
     * Amount, Transaction_Status, Ext_General_Ledger_Transaction_Identifier, Created_By,
     * Currency_Short_Symbol, Student_Identifier.
     */
    public static HashMap<String, String> hashMap;

    public static BankReportDetailsDialog newInstance() {
        return new BankReportDetailsDialog();
    }

    @Override
    protected HashMap<String, String> record() {
        return hashMap;
    }

    @Override
    protected void addRows(LayoutInflater inflater, LinearLayout llItems) {
        addDetailRow(inflater, llItems, "Student", getTextDesk(hashMap.get("Name")));
        addDetailRow(inflater, llItems, "Classroom", getTextDesk(hashMap.get("Classroom_Name")));
        addDetailRow(inflater, llItems, "Payer", getTextDesk(hashMap.get("Payer_Payee")));
        addDetailRow(inflater, llItems, "Transaction type", getTextDesk(hashMap.get("Transaction_Type")));
        addDetailRow(inflater, llItems, "Description", getTextDesk(hashMap.get("Transaction_Description")));
        addDetailRow(inflater, llItems, "Payment date", getTextDesk(Utils.getDateForAPP(hashMap.get("Payment_Datetime"))));
        addDetailRow(inflater, llItems, "Amount", amount(hashMap.get("Amount")));
        addDetailRow(inflater, llItems, "Status", getTextDesk(hashMap.get("Transaction_Status")));
        addDetailRow(inflater, llItems, "Bank reference", getTextDesk(hashMap.get("Ext_General_Ledger_Transaction_Identifier")));
        addDetailRow(inflater, llItems, "Created by", getTextDesk(hashMap.get("Created_By")));
    }

    @Override
    protected void setAction(Button btnAction) {
        // BankActivityReport files a payment as reconciled for three status phrases and as an error
        // when the status mentions "error"; everything else is pending and may still be applied.
        String strStatus = getText(hashMap.get("Transaction_Status"));
        boolean isReconciled = strStatus.equalsIgnoreCase("inserted")
                || strStatus.equalsIgnoreCase("Payment transaction successfully reconciled")
                || strStatus.equalsIgnoreCase("Pending Transaction Reconciled");
        if (!isReconciled && !strStatus.toLowerCase().contains("error")
                && Integer.valueOf(convertNullToZero(hashMap.get("Student_Identifier"))) > 0) {
            btnAction.setText("Apply to bills");
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("map", hashMap);
                    PayBillExternalPayment fragment = new PayBillExternalPayment();
                    fragment.setArguments(bundle);
                    mCommitCallback.onFragmentCommit(fragment, true);
                }
            });
        } else {
            btnAction.setVisibility(View.GONE);
        }
    }
}
