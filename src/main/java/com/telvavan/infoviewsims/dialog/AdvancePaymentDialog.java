package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.telvavan.infoviewsims.fragment.financial.PayBillAdvance;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;

/**
 * Details of one advance payment (a student's credit) from MultipleStudentsBalanceFragment,
 * StudentFinancialStatement and AdvancePaymentReport (request code 12). While the credit is not
 * yet used (Bill_Line_Item_Status "Unpaid") it offers to apply it to the student's bills, which
 * opens PayBillAdvance with this row. Sends no result back.
 */
public class AdvancePaymentDialog extends RecordDetailsDialog {

    /**
     * The advance-payment row, assigned by the caller before show() (AdvancePaymentReport hands a
     * copy). Keys read: Frist_Name, Middle_Name, Last_Name, GL_Item_Name, Payment_Date,
     * Payer_Payee, Amount_Paid, Bill_Line_Item_Status, Created_By, Currency_Short_Symbol,
     * Student_Identifier.
     */
    public static HashMap<String, String> hashMap;

    @Override
    protected HashMap<String, String> record() {
        return hashMap;
    }

    @Override
    protected void addRows(LayoutInflater inflater, LinearLayout llItems) {
        addDetailRow(inflater, llItems, "Student", getTextDesk((getText(hashMap.get("Frist_Name")) + " " + getText(hashMap.get("Middle_Name")) + " " + getText(hashMap.get("Last_Name"))).replace("  ", " ").trim()));
        addDetailRow(inflater, llItems, "Item", getTextDesk(hashMap.get("GL_Item_Name")));
        addDetailRow(inflater, llItems, "Payment date", getTextDesk(Utils.getDateForAPP(hashMap.get("Payment_Date"))));
        addDetailRow(inflater, llItems, "Paid by", getTextDesk(hashMap.get("Payer_Payee")));
        addDetailRow(inflater, llItems, "Amount", amount(hashMap.get("Amount_Paid")));
        addDetailRow(inflater, llItems, "Status", getTextDesk(hashMap.get("Bill_Line_Item_Status")));
        addDetailRow(inflater, llItems, "Created by", getTextDesk(hashMap.get("Created_By")));
    }

    @Override
    protected void setAction(Button btnAction) {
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
    }
}
