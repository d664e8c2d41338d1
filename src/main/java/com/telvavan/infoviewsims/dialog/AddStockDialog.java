/*
 * Collects a stock quantity and a purchase price and returns them to the target fragment. The save
 * button is enabled only while both fields parse as numbers above zero and the stock text has no
 * minus sign. Each field's watcher rechecks both values whenever either one changes. Optional
 * arguments prefill both fields. Saving calls the target's onActivityResult with request code 12
 * and RESULT_OK, then dismisses the dialog.
 */
package com.telvavan.infoviewsims.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;
import com.telvavan.infoviewsims.R;

public class AddStockDialog extends BaseDialogFragment {
    /**
     * Serves as the save button; both text watchers switch its colours and enabled state together.
     */
    private TextView tvDone;
    private TextInputEditText edtStock, edtPurchasePrice;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.add_stock, container, false);
        initUI(rootView);
        // Prefilling runs after initUI has attached the watchers, so setText triggers them and the
        // button state matches the prefilled values.
        Bundle bundle = getArguments();
        if (bundle != null) {
            edtStock.setText(bundle.getString("stock_number"));
            edtPurchasePrice.setText(bundle.getString("purchase_price"));
        }
        return rootView;
    }

    private void initUI(View view) {
        tvDone = view.findViewById(R.id.tvsave);
        edtStock = view.findViewById(R.id.edtstock);
        edtPurchasePrice = view.findViewById(R.id.edtpurchaseprice);

        view.findViewById(R.id.imgback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        edtStock.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str1 = s.toString().trim();
                // Stock "5" with price "20" enables saving. Stock "-5" fails the minus check.
                // Stock "5" with price "0" or an empty price fails the price check.
                if (str1.length() > 0 && !str1.contains("-") && Double.valueOf(str1) > 0 && edtPurchasePrice.getText().toString().trim().length() > 0 && Double.valueOf(edtPurchasePrice.getText().toString().trim()) > 0) {
                    // The colours track the enabled state: blue with white text while enabled,
                    // gray with a lighter gray when disabled.
                    tvDone.setBackgroundColor(getResources().getColor(R.color.head_bottom_blue_color));
                    tvDone.setTextColor(getResources().getColor(R.color.whitecolor));
                    tvDone.setEnabled(true);
                } else {
                    tvDone.setBackgroundColor(getResources().getColor(R.color.gray));
                    tvDone.setTextColor(getResources().getColor(R.color.gray1));
                    tvDone.setEnabled(false);
                }
            }
        });
        edtPurchasePrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str1 = s.toString().trim();
                String str2 = edtStock.getText().toString().trim();
                // Same rule as the stock watcher, seen from the price side, so the field edited
                // last sets the button state. A price such as "-3" parses to a value below zero
                // and disables saving.
                if (str1.length() > 0 && Double.valueOf(str1) > 0 && str2.length() > 0 && !str2.contains("-") && Double.valueOf(str2) > 0) {
                    tvDone.setBackgroundColor(getResources().getColor(R.color.head_bottom_blue_color));
                    tvDone.setTextColor(getResources().getColor(R.color.whitecolor));
                    tvDone.setEnabled(true);
                } else {
                    tvDone.setBackgroundColor(getResources().getColor(R.color.gray));
                    tvDone.setTextColor(getResources().getColor(R.color.gray1));
                    tvDone.setEnabled(false);
                }
            }
        });

        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (edtStock.getText().toString().trim().length() > 0) {
                    Intent intent = new Intent();
                    // Stock is sent as untrimmed text and price as a parsed Double, under the same
                    // keys the arguments use for prefilling.
                    intent.putExtra("stock_number", edtStock.getText().toString());
                    intent.putExtra("purchase_price", Double.valueOf(edtPurchasePrice.getText().toString()));
                    // Calls the target fragment directly with request code 12 so it can tell this
                    // result apart from its other results.
                    getTargetFragment().onActivityResult(12, Activity.RESULT_OK, intent);
                    // Dismisses only after the target has received the values.
                    dismiss();
                }
            }
        });
    }
}
