package com.telvavan.infoviewsims.dialog;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.telvavan.infoviewsims.utils.Utils;

/**
 * Bill details for one row of the bill-item payment history (BillItemPaymentHistoryFragment,
 * BillItemPaymentHistoryForPaidFragment, DailyFinancialAudit; request code 105): the student, the
 * bill item, what was paid and what is left. "Payment history" lists every payment of that bill
 * line. Sends no result back. The caller assigns a copy of the tapped payment row to hashMap before
 * show(); it is shown as BillDetailsBillItemInvoiceFragment shows an invoice row, with the payment's
 * date and payer in place of the line's description, date and amount.
 */
public class BillDetailsBillItemPaymentHistoryFragment extends BillDetailsBillItemInvoiceFragment {

    @Override
    protected void addLineRows(LayoutInflater inflater, LinearLayout llItems) {
        addDetailRow(inflater, llItems, "Payment date", getTextDesk(Utils.getDateForAPP(hashMap.get("Payment_Date"))));
        addDetailRow(inflater, llItems, "Paid by", getTextDesk(hashMap.get("Payer_Payee")));
    }
}
