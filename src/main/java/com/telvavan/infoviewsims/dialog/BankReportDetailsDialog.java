package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.fragment.financial.PayBillExternalPayment;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;

/**
 * Details of one external bank payment from BankActivityReport. A payment that is still pending
 * (neither reconciled nor in error) and belongs to a student can be applied to that student's
 * bills: PayBillExternalPayment opens with the row under the "map" argument. Sends no result
 * back.
 */
public class BankReportDetailsDialog extends BaseDialogFragment {

    /**
     * The tapped bank-payment row, assigned by the caller before show(). Keys read: Name,
     * Classroom_Name, Payer_Payee, Transaction_Type, Transaction_Description, Payment_Datetime,
     * Amount, Transaction_Status, Ext_General_Ledger_Transaction_Identifier, Created_By,
     * Currency_Short_Symbol, Student_Identifier.
     */
    public static HashMap<String, String> hashMap;

    public static BankReportDetailsDialog newInstance() {
        BankReportDetailsDialog dialog = new BankReportDetailsDialog();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gradereviewdialog, container, false);
        // Without a row there is nothing to show; the dialog closes at once.
        if (hashMap == null || hashMap.size() == 0) {
            dismiss();
            return view;
        }
        LinearLayout llItems = (LinearLayout) view.findViewById(R.id.llitemsrevenue);
        Button btnOk = (Button) view.findViewById(R.id.btnok);
        Button btnAction = (Button) view.findViewById(R.id.btneditgrade);
        addRow(inflater, llItems, "Student", getTextDesk(hashMap.get("Name")));
        addRow(inflater, llItems, "Classroom", getTextDesk(hashMap.get("Classroom_Name")));
        addRow(inflater, llItems, "Payer", getTextDesk(hashMap.get("Payer_Payee")));
        addRow(inflater, llItems, "Transaction type", getTextDesk(hashMap.get("Transaction_Type")));
        addRow(inflater, llItems, "Description", getTextDesk(hashMap.get("Transaction_Description")));
        addRow(inflater, llItems, "Payment date", getTextDesk(Utils.getDateForAPP(hashMap.get("Payment_Datetime"))));
        addRow(inflater, llItems, "Amount", amount(hashMap.get("Amount")));
        addRow(inflater, llItems, "Status", getTextDesk(hashMap.get("Transaction_Status")));
        addRow(inflater, llItems, "Bank reference", getTextDesk(hashMap.get("Ext_General_Ledger_Transaction_Identifier")));
        addRow(inflater, llItems, "Created by", getTextDesk(hashMap.get("Created_By")));

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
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
        return view;
    }

    /**
     * Adds one "label: value" line.
     */
    private void addRow(LayoutInflater inflater, LinearLayout llItems, String label, String value) {
        View row = inflater.inflate(R.layout.rowrevenuedialog, llItems, false);
        TextView tvLabel = (TextView) row.findViewById(R.id.tv1);
        TextView tvInfo = (TextView) row.findViewById(R.id.tvinfo);
        tvLabel.setText(label + ": ");
        tvInfo.setText(value);
        llItems.addView(row);
    }

    /**
     * Formats an amount with Utils.dFormatter after the row's currency symbol. A blank or "null"
     * amount counts as zero.
     */
    private String amount(String value) {
        return getText(hashMap.get("Currency_Short_Symbol")) + " "
                + Utils.dFormatter.format(Double.valueOf(convertNullToZero(value)));
    }
}
