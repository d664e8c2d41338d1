package com.telvavan.infoviewsims.settings;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.administration.AdminTestBase;
import com.telvavan.infoviewsims.shell.Shell;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The settings, notice, paid-service, inventory and creche tests: a drawer row's hub, then one of its buttons. */
public abstract class HubTestBase extends AdminTestBase {

    /** Taps the drawer row with this label and returns the hub it opened. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T hub(String label, Class<T> hubClass) {
        Shell.openDrawerRow(main, label);
        TestApp.waitUntil(() -> hubClass.isInstance(current()));
        settle();
        return (T) current();
    }

    /** Taps a button on the screen shown and returns the screen it opened. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T tap(int buttonId) {
        Fragment before = current();
        View b = before.getView().findViewById(buttonId);
        b.performClick();
        TestApp.waitUntil(() -> current() != before);
        settle();
        return (T) current();
    }

    /** Changes a stand-in record by a plain PUT (the body names the record's identifier). */
    protected static void put(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestApp.server.baseUrl() + path).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream o = c.getOutputStream()) {
            o.write(json.getBytes(StandardCharsets.UTF_8));
        }
        c.getResponseCode();
        c.disconnect();
    }
}
