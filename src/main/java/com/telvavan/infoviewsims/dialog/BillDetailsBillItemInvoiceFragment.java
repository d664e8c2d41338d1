package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.telvavan.infoviewsims.fragment.financial.BillItemPaymentHistoryForPaidFragment;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;

/**
 * Bill details for one bill-item invoice row (BillItemInvoiceBillReportFragment,
 * StudentDailyActivity; request code 105): the student, the item and its description, the amount
 * billed, paid and still owed. "Payment history" lists the payments of that bill line. Sends no
 * result back.
 */
public class BillDetailsBillItemInvoiceFragment extends RecordDetailsDialog {

    /**
     * The tapped invoice row, assigned by the caller before show(). Keys read: Frist_Name,
     * Middle_Name, Last_Name, Classroom_Name, GL_Item_Name, GL_Item_Description, Created_Date,
     * GL_Item_Amount, Amount_Paid, GL_Item_Amount_Balance, Bill_Line_Item_Status,
     * General_Ledger_Identifier, GL_Item_Identifier, Created_By, Currency_Short_Symbol.
     */
    public static HashMap<String, String> hashMap;

    @Override
    protected HashMap<String, String> record() {
        return hashMap;
    }

    @Override
    protected void addRows(LayoutInflater inflater, LinearLayout llItems) {
        addDetailRow(inflater, llItems, "Student", getTextDesk((getText(hashMap.get("Frist_Name")) + " " + getText(hashMap.get("Middle_Name")) + " " + getText(hashMap.get("Last_Name"))).replace("  ", " ").trim()));
        if (hashMap.containsKey("Classroom_Name")) {
            addDetailRow(inflater, llItems, "Classroom", getTextDesk(hashMap.get("Classroom_Name")));
        }
        addDetailRow(inflater, llItems, "Bill item", getTextDesk(hashMap.get("GL_Item_Name")));
        addLineRows(inflater, llItems);
        addDetailRow(inflater, llItems, "Amount paid", amount(hashMap.get("Amount_Paid")));
        addDetailRow(inflater, llItems, "Balance", amount(hashMap.get("GL_Item_Amount_Balance")));
        addDetailRow(inflater, llItems, "Status", getTextDesk(hashMap.get("Bill_Line_Item_Status")));
        addDetailRow(inflater, llItems, "General ledger ID", getTextDesk(hashMap.get("General_Ledger_Identifier")));
        addDetailRow(inflater, llItems, "Created by", getTextDesk(hashMap.get("Created_By")));
    }

    @Override
    protected void setAction(Button btnAction) {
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
    }

    /**
     * The rows that tell this kind of bill line apart: its description, date and amount billed.
     */
    protected void addLineRows(LayoutInflater inflater, LinearLayout llItems) {
        addDetailRow(inflater, llItems, "Description", getTextDesk(hashMap.get("GL_Item_Description")));
        addDetailRow(inflater, llItems, "Date", getTextDesk(Utils.getDateForAPP(hashMap.get("Created_Date"))));
        addDetailRow(inflater, llItems, "Amount", amount(hashMap.get("GL_Item_Amount")));
    }
}
