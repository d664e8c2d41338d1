package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.fragment.financial.BillItemPaymentHistoryForPaidFragment;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;

/**
 * Bill details for one bill-item invoice row (BillItemInvoiceBillReportFragment,
 * StudentDailyActivity; request code 105): the student, the item and its description, the amount
 * billed, paid and still owed. "Payment history" lists the payments of that bill line. Sends no
 * result back.
 */
public class BillDetailsBillItemInvoiceFragment extends BaseDialogFragment {

    /**
     * The tapped invoice row, assigned by the caller before show(). Keys read: Frist_Name,
     * Middle_Name, Last_Name, Classroom_Name, GL_Item_Name, GL_Item_Description, Created_Date,
     * GL_Item_Amount, Amount_Paid, GL_Item_Amount_Balance, Bill_Line_Item_Status,
     * General_Ledger_Identifier, GL_Item_Identifier, Created_By, Currency_Short_Symbol.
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
        if (hashMap.containsKey("Classroom_Name")) {
            addRow(inflater, llItems, "Classroom", getTextDesk(hashMap.get("Classroom_Name")));
        }
        addRow(inflater, llItems, "Bill item", getTextDesk(hashMap.get("GL_Item_Name")));
        addLineRows(inflater, llItems);
        addRow(inflater, llItems, "Amount paid", amount(hashMap.get("Amount_Paid")));
        addRow(inflater, llItems, "Balance", amount(hashMap.get("GL_Item_Amount_Balance")));
        addRow(inflater, llItems, "Status", getTextDesk(hashMap.get("Bill_Line_Item_Status")));
        addRow(inflater, llItems, "General ledger ID", getTextDesk(hashMap.get("General_Ledger_Identifier")));
        addRow(inflater, llItems, "Created by", getTextDesk(hashMap.get("Created_By")));

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The payments made against this bill line are listed by BillItemPaymentHistoryForPaidFragment,
        // which loads them for the line item given as "glid".
        final String strItemId = getText(hashMap.get("GL_Item_Identifier"));
        if (strItemId.trim().length() > 0) {
            btnAction.setText("Payment history");
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    Bundle bundle = new Bundle();
                    bundle.putString("glid", strItemId);
                    BillItemPaymentHistoryForPaidFragment fragment = new BillItemPaymentHistoryForPaidFragment();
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
     * The rows that tell this kind of bill line apart: its description, date and amount billed.
     */
    protected void addLineRows(LayoutInflater inflater, LinearLayout llItems) {
        addRow(inflater, llItems, "Description", getTextDesk(hashMap.get("GL_Item_Description")));
        addRow(inflater, llItems, "Date", getTextDesk(Utils.getDateForAPP(hashMap.get("Created_Date"))));
        addRow(inflater, llItems, "Amount", amount(hashMap.get("GL_Item_Amount")));
    }

    /**
     * Adds one "label: value" line.
     */
    protected void addRow(LayoutInflater inflater, LinearLayout llItems, String label, String value) {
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
    protected String amount(String value) {
        return getText(hashMap.get("Currency_Short_Symbol")) + " "
                + Utils.dFormatter.format(Double.valueOf(convertNullToZero(value)));
    }
}
