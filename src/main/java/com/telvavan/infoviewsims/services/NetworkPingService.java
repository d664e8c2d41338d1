/*
 * Checks connectivity every two minutes while an activity lives, by probing a fixed HTTPS host on
 * a background task. The result feeds NetworkChangeReceiver's shared offline flag and header
 * colour. Constructing the object starts the first check, and each result schedules the next one.
 */
package com.telvavan.infoviewsims.services;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

public class NetworkPingService {


    AsyncHttpRequest myAsyncHttpRequest;
    /**
     * Counts results 1, 2, then resets to 0.
     */
    int count_network_check;
    Activity activity;

    public NetworkPingService(Activity mContext) {
        activity = mContext;
        myAsyncHttpRequest = new AsyncHttpRequest();
        myAsyncHttpRequest.execute();
        count_network_check = 0;
    }

    /**
     * The host counts as reachable when its name resolves and a TCP connection opens to the port
     * written in the URL, 443 here. Any IOException, including a failed lookup or a malformed URL,
     * counts as unreachable.
     */
    private static boolean hostAvailable(String host, int port) {
        try {
            URL url = new URL(host);
            InetAddress inetAddress = InetAddress.getByName(url.getHost());
            String ip = inetAddress.getHostAddress();
            Socket sock = new Socket(ip, url.getPort());
            sock.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    class AsyncHttpRequest extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // When isDataOn is false, no probe is made and the result is offline.
            if (NetworkChangeReceiver.isDataOn) {
                return hostAvailable("https://www.google.com:443/", 80);
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean res) {
            checkResponse(res);
            super.onPostExecute(res);
        }
    }

    private void checkResponse(Boolean res) {
        // Once the activity is going away, nothing is updated and no further check is scheduled,
        // which ends the cycle.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        NetworkChangeReceiver.isOffline = !res;
        NetworkChangeReceiver.setHeader(activity);

        count_network_check++;
        // Drafts are resent only when the second result of each pair succeeds, so this path fires
        // at most once every four minutes.
        if (res && count_network_check == 2) {
            NetworkChangeReceiver.processDrafts(activity);
        }
        if (count_network_check >= 2) {
            count_network_check = 0;
        }
        Handler h = new Handler();
        // onPostExecute runs on the main thread, so this Handler reposts there. Every result
        // schedules the next check 120000 ms later, until the activity is finishing or destroyed.
        h.postDelayed(() -> new AsyncHttpRequest().execute(), 1000 * 60 * 2);
    }


}
