package com.telvavan.infoviewsims.administration;

import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Shared by the Administration tests: a fresh stand-in, the login, and the way into the hub. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdminTestBase {

    protected MainActivity main;

    @Before
    public void startUp() throws Exception {
        // Each test has a fresh stand-in, possibly on a port an earlier one used: a pooled
        // keep-alive connection to the stopped one would hang the next call.
        System.setProperty("http.keepAlive", "false");
        TestApp.startServer();
        main = TestApp.login();
        TestApp.waitUntil(() -> true);
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    /** Drawer row "Administration", then the hub's button; returns the screen the button opened. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T open(int buttonId) {
        hubButton(buttonId).performClick();
        TestApp.waitUntil(() -> !(current() instanceof com.telvavan.infoviewsims.fragment.administration.AdministrationFragment));
        settle();
        return (T) current();
    }

    /** Waits until no loading dialog shows, i.e. the calls a screen made have answered. */
    protected static void settle() {
        TestApp.waitUntil(() -> org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof android.app.ProgressDialog && d.isShowing()));
    }

    /** Drawer row "Administration"; returns the hub's button. */
    protected View hubButton(int buttonId) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        Adapter adapter = drawer.getAdapter();
        String label = main.getString(R.string.sims_dashboard_administration);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (label.equalsIgnoreCase(String.valueOf(adapter.getItem(i)))) {
                adapter.getView(i, null, drawer).performClick();
                break;
            }
        }
        TestApp.waitUntil(() -> current() instanceof com.telvavan.infoviewsims.fragment.administration.AdministrationFragment);
        return current().getView().findViewById(buttonId);
    }

    /** The action bar's search, task mode, the row of screen index; returns the screen it opened. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T search(int index) {
        Fragment before = current();
        main.getSupportActionBar().getCustomView().findViewById(R.id.search_ImageView_ActionBar).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        androidx.fragment.app.DialogFragment d =
                (androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        View root = d.getDialog().findViewById(R.id.edtsearch).getRootView();
        ((android.widget.RadioButton) root.findViewById(R.id.rbtask)).setChecked(true);
        type(root, R.id.edtsearch, com.telvavan.infoviewsims.fragment.SearchFragment.listOfSearchItems.get(index));
        android.view.ViewGroup rows = root.findViewById(R.id.llayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (Integer.valueOf(index).equals(rows.getChildAt(i).getTag())) rows.getChildAt(i).performClick();
        }
        TestApp.waitUntil(() -> current() != before);
        settle();
        return (T) current();
    }

    /** Student search dialog (tag "dialog"): searches the name and taps the first student. */
    protected void pickStudent(String name) {
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        androidx.fragment.app.DialogFragment d =
                (androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        View root = d.getDialog().findViewById(R.id.studentname).getRootView();
        type(root, R.id.studentname, name);
        root.findViewById(R.id.imgstdnamesearch).performClick();
        android.view.ViewGroup rows = root.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        rows.getChildAt(0).findViewById(R.id.tvstudentname).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") == null);
    }

    protected Fragment current() {
        main.getSupportFragmentManager().executePendingTransactions();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected <V extends View> V view(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    /** Clicks and waits until the stand-in holds more records under path than before. */
    protected void clickAndAwaitRecords(View button, String path, int before) {
        button.performClick();
        TestApp.waitUntil(() -> TestApp.server.records(path).size() > before);
    }

    protected static JsonArray records(String path) {
        return TestApp.server.records(path);
    }

    protected static JsonObject last(String path) {
        JsonArray a = TestApp.server.records(path);
        return a.get(a.size() - 1).getAsJsonObject();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Title and message of the alert shown last (Utils.showAlert). */
    protected static String alert() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d == null) return "";
        android.widget.TextView m = d.findViewById(android.R.id.message);
        return m == null ? "" : String.valueOf(m.getText());
    }

    protected static void type(View root, int id, String text) {
        ((android.widget.TextView) root.findViewById(id)).setText(text);
    }

    /** Picks text in an AutoCompleteTextView drop-down as a tap on that entry does. */
    protected static void pick(View root, int id, String text) {
        android.widget.AutoCompleteTextView a = root.findViewById(id);
        a.setText(text);
        android.widget.AdapterView.OnItemClickListener l = a.getOnItemClickListener();
        if (l != null) l.onItemClick(null, a, 0, 0);
    }

    /** Puts a test's own record into the stand-in by a plain POST. */
    protected static void seed(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestApp.server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream o = c.getOutputStream()) {
            o.write(json.getBytes(StandardCharsets.UTF_8));
        }
        c.getResponseCode();
        c.disconnect();
    }
}
