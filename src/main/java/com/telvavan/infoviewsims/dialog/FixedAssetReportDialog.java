package com.telvavan.infoviewsims.dialog;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;

/**
 * Details of one fixed asset from FixedAssetReport (request code 12): the asset, its depreciation
 * terms and what is left of its value. Read only: it sends no result back.
 */
public class FixedAssetReportDialog extends RecordDetailsDialog {

    /**
     * A copy of the tapped asset row, assigned by the caller before show().
     */
    public static HashMap<String, String> hashMap;

    public static FixedAssetReportDialog newInstance() {
        return new FixedAssetReportDialog();
    }

    @Override
    protected HashMap<String, String> record() {
        return hashMap;
    }

    @Override
    protected void addRows(LayoutInflater inflater, LinearLayout llItems) {
        addDetailRow(inflater, llItems, "Asset", getTextDesk(hashMap.get("Asset_Name")));
        addDetailRow(inflater, llItems, "Asset number", getTextDesk(hashMap.get("Asset_Number")));
        addDetailRow(inflater, llItems, "Description", getTextDesk(hashMap.get("Asset_Description")));
        addDetailRow(inflater, llItems, "Location", getTextDesk(hashMap.get("Asset_Location")));
        addDetailRow(inflater, llItems, "Account", getTextDesk(hashMap.get("GL_Account_Name")));
        addDetailRow(inflater, llItems, "Purchase date", getTextDesk(Utils.getDateForAPP(hashMap.get("Begin_Date"))));
        addDetailRow(inflater, llItems, "Amount", amount(hashMap.get("Amount")));
        addDetailRow(inflater, llItems, "Depreciation method", getTextDesk(hashMap.get("Depreciation_Method")));
        addDetailRow(inflater, llItems, "Depreciation rate", getTextDesk(hashMap.get("Depreciation_Rate")));
        addDetailRow(inflater, llItems, "Calculation basis", getTextDesk(hashMap.get("Calculation_Basis")));
        addDetailRow(inflater, llItems, "Useful life", getTextDesk(hashMap.get("Asset_Useful_Life")));
        addDetailRow(inflater, llItems, "Years left", getTextDesk(hashMap.get("Years_Left")));
        // FixedAssetReport stores the balance already formatted, so it is shown as it comes.
        addDetailRow(inflater, llItems, "Balance remaining", getText(hashMap.get("Currency_Short_Symbol")) + " "
                + getTextDesk(hashMap.get("Balance_Remaining")));
        addDetailRow(inflater, llItems, "Status", getTextDesk(hashMap.get("Asset_Depreciation_Status")));
        addDetailRow(inflater, llItems, "Created by", getTextDesk(hashMap.get("Created_By")));
    }
}
