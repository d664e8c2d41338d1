package com.telvavan.infoviewsims.shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.services.NetworkChangeReceiver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** Small steps the shell's tests share: drawer rows, the screen shown, alerts and the network switch. */
public final class Shell {

    private Shell() {
    }

    /** No reachability check to www.google.com from the tests: the ping reports "offline" at once. */
    public static void noPing() {
        NetworkChangeReceiver.isDataOn = false;
    }

    public static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The drawer's rows as the adapter binds them. */
    public static List<View> drawerRows(MainActivity main) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        ListAdapter adapter = drawer.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getView(i, null, drawer));
        }
        return rows;
    }

    public static String label(View row) {
        return ((TextView) row.findViewById(R.id.item_TextView_DrawerItem)).getText().toString();
    }

    public static List<String> drawerLabels(MainActivity main) {
        List<String> labels = new ArrayList<>();
        for (View row : drawerRows(main)) {
            labels.add(label(row));
        }
        return labels;
    }

    /** Taps the drawer row with this label and lets the screen come up. */
    public static void openDrawerRow(MainActivity main, String label) {
        for (View row : drawerRows(main)) {
            if (label(row).equals(label)) {
                row.performClick();
                TestApp.waitUntil(() -> true);
                return;
            }
        }
        throw new AssertionError("no drawer row " + label);
    }

    /** Whether the activity has started MainActivity (other starts, e.g. permission requests, are skipped). */
    public static boolean startedMain(android.app.Activity activity) {
        return TestApp.startedMain(activity) != null;
    }

    /** Stores a record in the stand-in through a plain HTTP POST (a test's own data). */
    public static void post(String path, String json) throws java.io.IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                TestApp.server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        if (c.getResponseCode() != 200) {
            throw new AssertionError("POST " + path + ": " + c.getResponseCode());
        }
        c.disconnect();
    }

    /** The message of the alert shown last, or null. */
    public static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Switches the device's network on or off as ConnectivityManager reports it. */
    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }
}
