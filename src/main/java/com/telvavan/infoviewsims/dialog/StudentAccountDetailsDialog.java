package com.telvavan.infoviewsims.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;

/**
 * Details of one student-account transaction that is neither a bill nor a bill payment (those
 * open their own screens from StudentAccountsDetails). The row comes in through map: Name,
 * General_Ledger_ID, Trasaction_Type, Transaction_Description, Transaction_Date, Amount_Bill,
 * Amount_Paid, Amount_Advanced, Amount_Owing, Created_By and URL (its PDF, when present).
 */
public class StudentAccountDetailsDialog extends BaseDialogFragment {

    public static HashMap<String, String> map;

    public StudentAccountDetailsDialog() {
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.detailsdialog, container, false);
        ((TextView) view.findViewById(R.id.tvtitle)).setText(getTextDesk(map.get("Name")));
        LinearLayout llitems = view.findViewById(R.id.llitemsrevenue);
        addFilledRow(inflater, llitems, "ID", map.get("General_Ledger_ID"));
        addFilledRow(inflater, llitems, "Transaction Type", map.get("Trasaction_Type"));
        addFilledRow(inflater, llitems, "Description", map.get("Transaction_Description"));
        addFilledRow(inflater, llitems, "Date", Utils.getDateForAPP(map.get("Transaction_Date")));
        addFilledRow(inflater, llitems, "Bill Amount", map.get("Amount_Bill"));
        addFilledRow(inflater, llitems, "Amount Paid", map.get("Amount_Paid"));
        addFilledRow(inflater, llitems, "Amount Advanced", map.get("Amount_Advanced"));
        addFilledRow(inflater, llitems, "Amount Owing", map.get("Amount_Owing"));
        addFilledRow(inflater, llitems, "Created By", map.get("Created_By"));

        showPdfLink(view, map.get("URL"));
        view.findViewById(R.id.btnclose).setOnClickListener(v -> dismiss());
        return view;
    }
}
