package com.telvavan.infoviewsims.dialog;

import android.content.Intent;
import android.net.Uri;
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
 * Details of one bulk-PDF request from BulkPdfStatus: what was requested, by whom, how it was
 * delivered and until when the file is kept, with a link to the file. Sends no result back.
 */
public class BulkPdfStatusDialog extends BaseDialogFragment {

    /**
     * The tapped request row, assigned by the caller before show(). Keys read: Transaction_Type,
     * File_Format, Request_Datetime, Frist_Name, Last_Name, Client_Email_Address,
     * Client_SMS_Number, Delivery_Status, File_Expiration_Datetime and S3_URL_Location.
     */
    public static HashMap<String, String> hashMap;

    public static BulkPdfStatusDialog newInstance() {
        BulkPdfStatusDialog dialog = new BulkPdfStatusDialog();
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
        addRow(inflater, llItems, "Request", getTextDesk(hashMap.get("Transaction_Type")));
        addRow(inflater, llItems, "File format", getTextDesk(hashMap.get("File_Format")));
        addRow(inflater, llItems, "Requested on", getTextDesk(Utils.getDateForAPP(hashMap.get("Request_Datetime"))));
        addRow(inflater, llItems, "Requested by", getTextDesk((getText(hashMap.get("Frist_Name")) + " " + getText(hashMap.get("Last_Name"))).trim()));
        addRow(inflater, llItems, "E-mail", getTextDesk(hashMap.get("Client_Email_Address")));
        addRow(inflater, llItems, "SMS number", getTextDesk(hashMap.get("Client_SMS_Number")));
        addRow(inflater, llItems, "Delivery status", getTextDesk(hashMap.get("Delivery_Status")));
        addRow(inflater, llItems, "File expires", getTextDesk(Utils.getDateForAPP(hashMap.get("File_Expiration_Datetime"))));

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The file can be opened only while the request has a file location.
        final String strFileUrl = getText(hashMap.get("S3_URL_Location"));
        if (strFileUrl.trim().length() > 0) {
            btnAction.setText("Open file");
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strFileUrl));
                    startActivity(intent);
                }
            });
        } else {
            btnAction.setVisibility(View.GONE);
        }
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
