package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.fragment.financial.PayBillAdvance;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;

/**
 * Details of one advance payment (a student's credit) from MultipleStudentsBalanceFragment,
 * StudentFinancialStatement and AdvancePaymentReport (request code 12). While the credit is not
 * yet used (Bill_Line_Item_Status "Unpaid") it offers to apply it to the student's bills, which
 * opens PayBillAdvance with this row. Sends no result back.
 */
public class AdvancePaymentDialog extends BaseDialogFragment {

    /**
     * The advance-payment row, assigned by the caller before show() (AdvancePaymentReport hands a
     * copy). Keys read: Frist_Name, Middle_Name, Last_Name, GL_Item_Name, Payment_Date,
     * Payer_Payee, Amount_Paid, Bill_Line_Item_Status, Created_By, Currency_Short_Symbol,
     * Student_Identifier.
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
        addRow(inflater, llItems, "Student", getTextDesk((getText(hashMap.get("Frist_Name")) + " " + getText(hashMap.get("Middle_Name")) + " " + getText(hashMap.get("Last_Name"))).replace("  ", " ").trim()));
        addRow(inflater, llItems, "Item", getTextDesk(hashMap.get("GL_Item_Name")));
        addRow(inflater, llItems, "Payment date", getTextDesk(Utils.getDateForAPP(hashMap.get("Payment_Date"))));
        addRow(inflater, llItems, "Paid by", getTextDesk(hashMap.get("Payer_Payee")));
        addRow(inflater, llItems, "Amount", amount(hashMap.get("Amount_Paid")));
        addRow(inflater, llItems, "Status", getTextDesk(hashMap.get("Bill_Line_Item_Status")));
        addRow(inflater, llItems, "Created by", getTextDesk(hashMap.get("Created_By")));

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // An unpaid advance line is credit the student has not used yet; only that can be applied
        // to bills. PayBillAdvance reads the row from its static advanceMap.
        if (getText(hashMap.get("Bill_Line_Item_Status")).equalsIgnoreCase("Unpaid")
                && Integer.valueOf(convertNullToZero(hashMap.get("Student_Identifier"))) > 0) {
            btnAction.setText("Apply to bills");
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    PayBillAdvance.advanceMap = hashMap;
                    mCommitCallback.onFragmentCommit(PayBillAdvance.newInstance(new Bundle()), true);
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
