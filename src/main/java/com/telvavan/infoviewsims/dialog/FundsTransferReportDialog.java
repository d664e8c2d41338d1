package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;

/**
 * Details of one funds-transfer row, opened from FundsTransferReport (request code 12). Read
 * only: it sends no result back.
 */
public class FundsTransferReportDialog extends BaseDialogFragment {

    /**
     * A copy of the tapped transfer row, assigned by the caller before show(). Keys read: Date,
     * Time, Source, Destination, Amount, Mode_Of_Payment, Cheque_Number, Description,
     * General_Ledger_Identifier, Created_By, Currency_Short_Symbol.
     */
    public static HashMap<String, String> hashMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Callers create this dialog with its constructor, so the title bar is removed here.
        setStyle(STYLE_NO_TITLE, 0);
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
        addRow(inflater, llItems, "Date", getTextDesk(hashMap.get("Date")));
        addRow(inflater, llItems, "Time", getTextDesk(hashMap.get("Time")));
        addRow(inflater, llItems, "From", getTextDesk(hashMap.get("Source")));
        addRow(inflater, llItems, "To", getTextDesk(hashMap.get("Destination")));
        addRow(inflater, llItems, "Amount", amount(hashMap.get("Amount")));
        addRow(inflater, llItems, "Mode of payment", getTextDesk(hashMap.get("Mode_Of_Payment")));
        addRow(inflater, llItems, "Cheque number", getTextDesk(hashMap.get("Cheque_Number")));
        addRow(inflater, llItems, "Description", getTextDesk(hashMap.get("Description")));
        addRow(inflater, llItems, "General ledger ID", getTextDesk(hashMap.get("General_Ledger_Identifier")));
        addRow(inflater, llItems, "Created by", getTextDesk(hashMap.get("Created_By")));

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // This dialog only shows the row; there is no second action.
        btnAction.setVisibility(View.GONE);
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
