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
 * Details of one fixed asset from FixedAssetReport (request code 12): the asset, its depreciation
 * terms and what is left of its value. Read only: it sends no result back.
 */
public class FixedAssetReportDialog extends BaseDialogFragment {

    /**
     * A copy of the tapped asset row, assigned by the caller before show().
     */
    public static HashMap<String, String> hashMap;

    public static FixedAssetReportDialog newInstance() {
        FixedAssetReportDialog dialog = new FixedAssetReportDialog();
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
        addRow(inflater, llItems, "Asset", getTextDesk(hashMap.get("Asset_Name")));
        addRow(inflater, llItems, "Asset number", getTextDesk(hashMap.get("Asset_Number")));
        addRow(inflater, llItems, "Description", getTextDesk(hashMap.get("Asset_Description")));
        addRow(inflater, llItems, "Location", getTextDesk(hashMap.get("Asset_Location")));
        addRow(inflater, llItems, "Account", getTextDesk(hashMap.get("GL_Account_Name")));
        addRow(inflater, llItems, "Purchase date", getTextDesk(Utils.getDateForAPP(hashMap.get("Begin_Date"))));
        addRow(inflater, llItems, "Amount", amount(hashMap.get("Amount")));
        addRow(inflater, llItems, "Depreciation method", getTextDesk(hashMap.get("Depreciation_Method")));
        addRow(inflater, llItems, "Depreciation rate", getTextDesk(hashMap.get("Depreciation_Rate")));
        addRow(inflater, llItems, "Calculation basis", getTextDesk(hashMap.get("Calculation_Basis")));
        addRow(inflater, llItems, "Useful life", getTextDesk(hashMap.get("Asset_Useful_Life")));
        addRow(inflater, llItems, "Years left", getTextDesk(hashMap.get("Years_Left")));
        addRow(inflater, llItems, "Balance remaining", amount(hashMap.get("Balance_Remaining")));
        addRow(inflater, llItems, "Status", getTextDesk(hashMap.get("Asset_Depreciation_Status")));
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
