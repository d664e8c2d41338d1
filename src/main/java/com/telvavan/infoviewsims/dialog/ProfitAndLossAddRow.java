package com.telvavan.infoviewsims.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.utils.Utils;

/**
 * Adds a line to the profit-and-loss statement (ProfitAndLossFragment, request code 102): whether
 * it is revenue or expense, whether it adds to or deducts from that section, its name and amount.
 * Add sends "type" ("Revenue"/"Expense"), "action" ("Addition"/"Deduction"), "item_name" and
 * "amount"; the caller turns a deduction into a negative line. Cancel sends nothing.
 */
public class ProfitAndLossAddRow extends BaseDialogFragment {

    private Spinner spType, spAction;
    private EditText etItemName, etAmount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Callers create this dialog with its constructor, so the title bar is removed here.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profitandlossaddrow, container, false);
        spType = (Spinner) view.findViewById(R.id.sptype);
        spAction = (Spinner) view.findViewById(R.id.spaction);
        etItemName = (EditText) view.findViewById(R.id.etitemname);
        etAmount = (EditText) view.findViewById(R.id.etamount);

        // These texts are the values the caller compares against, so they are sent as shown.
        spType.setAdapter(spinnerAdap(new String[]{"Revenue", "Expense"}));
        spAction.setAdapter(spinnerAdap(new String[]{"Addition", "Deduction"}));

        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addRow();
            }
        });

        view.findViewById(R.id.btncancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    private void addRow() {
        String strItemName = etItemName.getText().toString().trim();
        String strAmount = etAmount.getText().toString().trim();
        if (strItemName.length() == 0) {
            Utils.showToast(getActivity(), "Enter the item name");
        } else if (!Utils.isDouble(strAmount)) {
            Utils.showToast(getActivity(), "Enter the amount");
        } else {
            Intent intent = new Intent();
            intent.putExtra("type", spType.getSelectedItem().toString());
            intent.putExtra("action", spAction.getSelectedItem().toString());
            intent.putExtra("item_name", strItemName);
            intent.putExtra("amount", strAmount);
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            dismiss();
        }
    }
}
