package com.telvavan.infoviewsims.dialog;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.HashMap;

/**
 * Details of one funds-transfer row, opened from FundsTransferReport (request code 12). Read
 * only: it sends no result back.
 */
public class FundsTransferReportDialog extends RecordDetailsDialog {

    /**
     * A copy of the tapped transfer row, assigned by the caller before show(). Keys read: Date,
     * Time, Source, Destination, Amount, Mode_Of_Payment, Cheque_Number, Description,
     * General_Ledger_Identifier, Created_By, Currency_Short_Symbol.
     */
    public static HashMap<String, String> hashMap;

    @Override
    protected HashMap<String, String> record() {
        return hashMap;
    }

    @Override
    protected void addRows(LayoutInflater inflater, LinearLayout llItems) {
        addDetailRow(inflater, llItems, "Date", getTextDesk(hashMap.get("Date")));
        addDetailRow(inflater, llItems, "Time", getTextDesk(hashMap.get("Time")));
        addDetailRow(inflater, llItems, "From", getTextDesk(hashMap.get("Source")));
        addDetailRow(inflater, llItems, "To", getTextDesk(hashMap.get("Destination")));
        addDetailRow(inflater, llItems, "Amount", amount(hashMap.get("Amount")));
        addDetailRow(inflater, llItems, "Mode of payment", getTextDesk(hashMap.get("Mode_Of_Payment")));
        addDetailRow(inflater, llItems, "Cheque number", getTextDesk(hashMap.get("Cheque_Number")));
        addDetailRow(inflater, llItems, "Description", getTextDesk(hashMap.get("Description")));
        addDetailRow(inflater, llItems, "General ledger ID", getTextDesk(hashMap.get("General_Ledger_Identifier")));
        addDetailRow(inflater, llItems, "Created by", getTextDesk(hashMap.get("Created_By")));
    }
}
