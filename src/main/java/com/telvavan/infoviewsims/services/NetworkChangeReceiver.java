/*
 * Reacts to connectivity broadcasts by updating a shared offline flag and recolouring the main
 * screen's refresh layout. When the device is back online, it re-posts requests that were saved to
 * the local database while offline. The static flags, setHeader and processDrafts are also used by
 * NetworkPingService after its periodic check.
 */
package com.telvavan.infoviewsims.services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * isOffline picks the header colour, and NetworkPingService reads isDataOn to decide whether
     * to probe at all.
     */
    public static boolean isDataOn = true, isOffline = true;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String mAction = intent.getAction();
        // Any other action sent to this receiver is ignored, and the comparison ignores case.
        if (mAction != null && mAction.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {

            //getting current network status
            isOffline = !Utils.isNetworkAvailable(context);
            setHeader(context);

            if (!isOffline) {
                processDrafts(context);
            }
        }
    }

    public static void setHeader(Context context) {
        // If the static layout reference is null, the call does nothing.
        if (MainActivity.swipeRefreshLayout != null) {
            if (!isOffline)
                MainActivity.swipeRefreshLayout.setBackgroundColor(context.getResources().getColor(R.color.head_bottom_blue_color));
            else
                MainActivity.swipeRefreshLayout.setBackgroundColor(context.getResources().getColor(R.color.gray));
        }
    }

    /**
     * Each saved record's MAP_BODY is a JSON object with body and url fields, which become POST
     * params along with isOfflineRecord set to true. One ParseController is created per record.
     */
    public static void processDrafts(Context context) {
        final DatabaseHelper myDbHelper = new DatabaseHelper(context);
        new UserPreference(context);
        Activity activity = (Activity) context;

        try {
            //Resend records stored while offline and delete each one once sent
            ArrayList<HashMap<String, String>> records = myDbHelper.getAllCreateRecords();
            if (records != null) {
                for (HashMap<String, String> record : records) {
                    JSONObject jsonStringData = new JSONObject(record.get("MAP_BODY"));
                    Map<String, String> params = new HashMap<>();
                    params.put("body", jsonStringData.getString("body"));
                    params.put("url", jsonStringData.getString("url"));
                    params.put("isOfflineRecord", "true");

                    new ParseController(activity, ParseController.HttpMethod.POST, params, false, "Processing Offline Data", new ParseController.AsyncTaskCompleteListener() {
                        @Override
                        public void onSuccess(String result) {
                            // A record is deleted only after its request succeeds. A failed
                            // request leaves the record stored for the next reconnect or
                            // successful ping.
                            myDbHelper.deleteRecord(record.get("ID"));
                        }

                        @Override
                        public void onFailed(String result) {
                        }
                    });
                }
            }
        } catch (Exception e) {
            // A row with bad JSON stops the loop here, and later records wait for the next pass.
            e.printStackTrace();
        }
    }
}
