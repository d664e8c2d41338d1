/*
 * Displays a pushed message in an alert dialog and closes once the user taps OK. The message comes
 * from the intent's data extra, read as HTML, and the title from the title extra.
 */
package com.telvavan.infoviewsims.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;

import androidx.appcompat.app.AppCompatActivity;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;

/**
 * Use to show notification alerts.
 */
public class PushNotificationActivity extends AppCompatActivity {
    UserPreference pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = new UserPreference(PushNotificationActivity.this);
        final Intent intent = this.getIntent();

        // No content view is set, so when data is missing or blank the activity stays open with
        // nothing drawn.
        if (intent.hasExtra("data") && intent.getStringExtra("data").trim().length() > 0) {
            this.createDialog(intent.getStringExtra("data"), intent.getStringExtra("title"));
        }
    }

    /**
     * Use to create notification alert dialog.
     */
    private void createDialog(final String message, final String title) {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        // The message is parsed as HTML, so tags in it are rendered rather than shown as text.
        builder.setMessage(Html.fromHtml(message));
        builder.setPositiveButton(getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // The activity exists only to host the dialog, so dismissing it also finishes the
                // activity.
                PushNotificationActivity.this.finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
