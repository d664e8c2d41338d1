package com.telvavan.infoviewsims.dialog;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.telvavan.infoviewsims.utils.Utils;

import java.util.HashMap;

/**
 * Details of one bulk-PDF request from BulkPdfStatus: what was requested, by whom, how it was
 * delivered and until when the file is kept, with a link to the file. Sends no result back.
 */
public class BulkPdfStatusDialog extends RecordDetailsDialog {

    /**
     * The tapped request row, assigned by the caller before show(). Keys read: Transaction_Type,
     * File_Format, Request_Datetime, Frist_Name, Last_Name, Client_Email_Address,
     * Client_SMS_Number, Delivery_Status, File_Expiration_Datetime and S3_URL_Location.
     */
    public static HashMap<String, String> hashMap;

    public static BulkPdfStatusDialog newInstance() {
        return new BulkPdfStatusDialog();
    }

    @Override
    protected HashMap<String, String> record() {
        return hashMap;
    }

    @Override
    protected void addRows(LayoutInflater inflater, LinearLayout llItems) {
        addDetailRow(inflater, llItems, "Request", getTextDesk(hashMap.get("Transaction_Type")));
        addDetailRow(inflater, llItems, "File format", getTextDesk(hashMap.get("File_Format")));
        addDetailRow(inflater, llItems, "Requested on", getTextDesk(Utils.getDateForAPP(hashMap.get("Request_Datetime"))));
        addDetailRow(inflater, llItems, "Requested by", getTextDesk((getText(hashMap.get("Frist_Name")) + " " + getText(hashMap.get("Last_Name"))).trim()));
        addDetailRow(inflater, llItems, "E-mail", getTextDesk(hashMap.get("Client_Email_Address")));
        addDetailRow(inflater, llItems, "SMS number", getTextDesk(hashMap.get("Client_SMS_Number")));
        addDetailRow(inflater, llItems, "Delivery status", getTextDesk(hashMap.get("Delivery_Status")));
        addDetailRow(inflater, llItems, "File expires", getTextDesk(Utils.getDateForAPP(hashMap.get("File_Expiration_Datetime"))));
    }

    @Override
    protected void setAction(Button btnAction) {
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
    }
}
