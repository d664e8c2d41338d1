package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.model.Transaction;
import com.telvavan.infoviewsims.utils.Utils;

/**
 * Details of one revenue transaction from SchoolRevenueReportFragment: the Transaction in
 * transaction and its amount in the transaction's own currency in originalAmount (the list may show
 * it converted). The receipt PDF opens from the link when the transaction has one.
 */
public class SchoolRevenueDialogFragment extends BaseDialogFragment {

    public static Transaction transaction;
    public static double originalAmount;

    public static DialogFragment newInstance() {
        SchoolRevenueDialogFragment frag = new SchoolRevenueDialogFragment();
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.detailsdialog, container, false);
        String name = (getText(transaction.getFname()) + " " + getText(transaction.getLname())).trim();
        ((TextView) view.findViewById(R.id.tvtitle)).setText(name.length() > 0 ? name : getTextDesk(transaction.getTransactiontype()));

        LinearLayout llitems = view.findViewById(R.id.llitemsrevenue);
        addRow(inflater, llitems, "ID", String.valueOf(transaction.getId()));
        addRow(inflater, llitems, "Classroom", transaction.getClassroom_Name());
        addRow(inflater, llitems, "Transaction Type", transaction.getTransactiontype());
        addRow(inflater, llitems, "Account Type", transaction.getTransactionAccountName());
        addRow(inflater, llitems, "Amount", getText(transaction.getCurrencySymbol()) + " " + Utils.dFormatter.format(originalAmount));
        addRow(inflater, llitems, "Balance", getText(transaction.getCurrencySymbol()) + " " + getText(transaction.getItemAmountBalance()));
        addRow(inflater, llitems, "Payer/Payee", transaction.getPayer_Payee());
        addRow(inflater, llitems, "Status", transaction.getStatus());
        addRow(inflater, llitems, "Payment Mode", transaction.getPaymentMode());
        addRow(inflater, llitems, "Bank Account", transaction.getAccountName());
        addRow(inflater, llitems, "Account Number", transaction.getBankAccountNumber());
        addRow(inflater, llitems, "Cheque Number", transaction.getChequeNumber());
        addRow(inflater, llitems, "Date", Utils.getDateForAPP(transaction.getCreateddate()));
        addRow(inflater, llitems, "Created By", transaction.getCreatedBy());
        addRow(inflater, llitems, "Updated By", transaction.getUpdatedBy());

        final String url = getText(transaction.getUrl()).trim();
        if (url.length() > 0 && !url.equalsIgnoreCase("null")) {
            TextView tvLinkPdf = view.findViewById(R.id.tvlinkpdf);
            tvLinkPdf.setVisibility(View.VISIBLE);
            tvLinkPdf.setOnClickListener(v -> Utils.previewPdf(getActivity(), url));
        }
        view.findViewById(R.id.btnclose).setOnClickListener(v -> dismiss());
        return view;
    }

    private void addRow(LayoutInflater inflater, LinearLayout llitems, String label, String value) {
        if (getText(value).trim().length() == 0 || getText(value).trim().equalsIgnoreCase("null")) {
            return;
        }
        View row = inflater.inflate(R.layout.rowrevenuedialog, llitems, false);
        ((TextView) row.findViewById(R.id.tv1)).setText(label + ": ");
        ((TextView) row.findViewById(R.id.tvinfo)).setText(value);
        llitems.addView(row);
    }
}
