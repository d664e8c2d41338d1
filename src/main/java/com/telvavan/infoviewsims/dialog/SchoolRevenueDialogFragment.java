/*
 * Renders one revenue transaction held in two static fields, which onCreateView reads directly, so
 * both must be set before the dialog is shown. The title is the payer's full name, or the
 * transaction type when both name parts are blank. Label rows follow in a fixed order, then a PDF
 * link for the receipt. Amount uses the original amount passed in, while Balance shows the
 * transaction's own balance string.
 */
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
    /**
     * Amount row value: formatted with Utils.dFormatter and prefixed with the transaction's
     * currency symbol.
     */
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
        // Trimming removes the joining space when a part is blank. First name "X" with an empty
        // last name gives "X", and two blank parts give "", which selects the transaction type as
        // the title.
        String name = (getText(transaction.getFname()) + " " + getText(transaction.getLname())).trim();
        ((TextView) view.findViewById(R.id.tvtitle)).setText(name.length() > 0 ? name : getTextDesk(transaction.getTransactiontype()));

        LinearLayout llitems = view.findViewById(R.id.llitemsrevenue);
        addFilledRow(inflater, llitems, "ID", String.valueOf(transaction.getId()));
        addFilledRow(inflater, llitems, "Classroom", transaction.getClassroom_Name());
        addFilledRow(inflater, llitems, "Transaction Type", transaction.getTransactiontype());
        addFilledRow(inflater, llitems, "Account Type", transaction.getTransactionAccountName());
        // The currency symbol and the formatted originalAmount are joined by one space, for
        // example a symbol "$" and 1500.5 become "$ " plus the formatter's output.
        addFilledRow(inflater, llitems, "Amount", getText(transaction.getCurrencySymbol()) + " " + Utils.dFormatter.format(originalAmount));
        // The balance is shown as stored, not reformatted, so its form can differ from the Amount
        // row.
        addFilledRow(inflater, llitems, "Balance", getText(transaction.getCurrencySymbol()) + " " + getText(transaction.getItemAmountBalance()));
        addFilledRow(inflater, llitems, "Payer/Payee", transaction.getPayer_Payee());
        addFilledRow(inflater, llitems, "Status", transaction.getStatus());
        addFilledRow(inflater, llitems, "Payment Mode", transaction.getPaymentMode());
        addFilledRow(inflater, llitems, "Bank Account", transaction.getAccountName());
        addFilledRow(inflater, llitems, "Account Number", transaction.getBankAccountNumber());
        addFilledRow(inflater, llitems, "Cheque Number", transaction.getChequeNumber());
        addFilledRow(inflater, llitems, "Date", Utils.getDateForAPP(transaction.getCreateddate()));
        addFilledRow(inflater, llitems, "Created By", transaction.getCreatedBy());
        addFilledRow(inflater, llitems, "Updated By", transaction.getUpdatedBy());

        // Receives the transaction's url; the receipt link appears only when the transaction has
        // one.
        showPdfLink(view, transaction.getUrl());
        view.findViewById(R.id.btnclose).setOnClickListener(v -> dismiss());
        return view;
    }
}
