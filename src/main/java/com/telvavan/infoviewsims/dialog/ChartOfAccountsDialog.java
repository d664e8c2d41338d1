package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;

/**
 * Details of one chart-of-accounts entry, opened from ChartOfAccountsFragment (request code 8)
 * for a main or a child account. Read only: it sends no result back.
 */
public class ChartOfAccountsDialog extends BaseDialogFragment {

    /**
     * The tapped account, assigned by the caller before show(). It holds Name and, when the
     * account has them, Revenue_Expense, Employee_Vendor, Balance_Sheet_Main_Category and
     * School_Bank_Account_Identifier.
     */
    public static HashMap<String, String> hashMap;

    public static ChartOfAccountsDialog newInstance() {
        ChartOfAccountsDialog dialog = new ChartOfAccountsDialog();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return dialog;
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
        addRow(inflater, llItems, "Account", getTextDesk(hashMap.get("Name")));
        addRow(inflater, llItems, "Revenue/Expense", getTextDesk(hashMap.get("Revenue_Expense")));
        addRow(inflater, llItems, "Employee/Vendor", getTextDesk(hashMap.get("Employee_Vendor")));
        addRow(inflater, llItems, "Balance sheet category", getTextDesk(hashMap.get("Balance_Sheet_Main_Category")));
        addRow(inflater, llItems, "Bank account ID", getTextDesk(hashMap.get("School_Bank_Account_Identifier")));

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
}
