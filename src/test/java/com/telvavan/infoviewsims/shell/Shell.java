package com.telvavan.infoviewsims.shell;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.services.NetworkChangeReceiver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** Small steps the shell's tests share: the drawer rows and the network switch. */
public final class Shell {

    private Shell() {
    }

    /** No reachability check to www.google.com from the tests: the ping reports "offline" at once. */
    public static void noPing() {
        NetworkChangeReceiver.isDataOn = false;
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

    /** Whether the activity has started MainActivity (other starts, e.g. permission requests, are skipped). */
    public static boolean startedMain(android.app.Activity activity) {
        return TestApp.startedMain(activity) != null;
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
