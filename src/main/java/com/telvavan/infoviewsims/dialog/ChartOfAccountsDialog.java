package com.telvavan.infoviewsims.dialog;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.HashMap;

/**
 * Details of one chart-of-accounts entry, opened from ChartOfAccountsFragment (request code 8)
 * for a main or a child account. Read only: it sends no result back.
 */
public class ChartOfAccountsDialog extends RecordDetailsDialog {

    /**
     * The tapped account, assigned by the caller before show(). It holds Name and, when the
     * account has them, Revenue_Expense, Employee_Vendor, Balance_Sheet_Main_Category and
     * School_Bank_Account_Identifier.
     */
    public static HashMap<String, String> hashMap;

    public static ChartOfAccountsDialog newInstance() {
        return new ChartOfAccountsDialog();
    }

    @Override
    protected HashMap<String, String> record() {
        return hashMap;
    }

    @Override
    protected void addRows(LayoutInflater inflater, LinearLayout llItems) {
        addDetailRow(inflater, llItems, "Account", getTextDesk(hashMap.get("Name")));
        addDetailRow(inflater, llItems, "Revenue/Expense", getTextDesk(hashMap.get("Revenue_Expense")));
        addDetailRow(inflater, llItems, "Employee/Vendor", getTextDesk(hashMap.get("Employee_Vendor")));
        addDetailRow(inflater, llItems, "Balance sheet category", getTextDesk(hashMap.get("Balance_Sheet_Main_Category")));
        addDetailRow(inflater, llItems, "Bank account ID", getTextDesk(hashMap.get("School_Bank_Account_Identifier")));
    }
}
