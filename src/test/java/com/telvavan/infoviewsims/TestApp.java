package com.telvavan.infoviewsims;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.telvavan.infoviewsims.activity.LoginActivity;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.services.NetworkChangeReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Shared by the tests: the backend stand-in on a free loopback port with the seed data, the app pointed at it,
 * and the way in through LoginActivity as a user would.
 */
public final class TestApp {

    public static final String USER = "admin";
    public static final String PASSWORD = "admin123";

    public static StubServer server;

    private TestApp() {
    }

    /** Starts a fresh backend stand-in from the seed and points the app at it. */
    public static StubServer startServer() throws Exception {
        stopServer();
        // A fresh stand-in may reuse an earlier one's port: no pooled connection may outlive it.
        System.setProperty("http.keepAlive", "false");
        // No internet here: the reachability ping (NetworkPingService) is told there is no data connection,
        // so it reaches for no outside host and reports offline, as it would find anyway.
        NetworkChangeReceiver.isDataOn = false;
        // Robolectric keeps the app's static state between tests; a fresh start of the app has none of it.
        MainActivity.hasMadeChanges = false;
        com.telvavan.infoviewsims.fragment.report.GuidedReport.isGuidedReport = false;
        com.telvavan.infoviewsims.fragment.report.GuidedReportToggle.isGuidedToggle = false;
        server = StubServer.start(0, "stubs/server/seed.json");
        Constant.URL = server.baseUrl();
        return server;
    }

    /** A fresh stand-in before each test of the class and its stop after: {@code @Rule public final TestRule standIn = TestApp.standIn();} */
    public static org.junit.rules.TestRule standIn() {
        return new org.junit.rules.ExternalResource() {
            @Override
            protected void before() throws Throwable {
                startServer();
            }

            @Override
            protected void after() {
                stopServer();
            }
        };
    }

    public static void stopServer() {
        if (server != null) {
            settle(); // calls still running are answered in their own test, not in the next one
            server.stop();
            server = null;
        }
    }

    /** Runs the main looper until the condition holds, while the app's calls run on their own threads. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Waits until the app's backend calls (ParseController's tasks) have all finished and been handed back. */
    public static void settle() {
        java.util.concurrent.ThreadPoolExecutor pool =
                (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0; quiet < 3; quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0) {
            waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        }
    }

    /** Starts the app as Android does: its content providers (Firebase's init) first, then the launcher. */
    public static ActivityController<LoginActivity> startLogin() {
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.telvavan.infoviewsims.firebaseinitprovider");
        return Robolectric.buildActivity(LoginActivity.class).setup();
    }

    /** Types the user and password into the login form and presses Login. */
    public static void enterLogin(LoginActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.username_EditText_FragmentLogin)).setText(user);
        ((EditText) activity.findViewById(R.id.password_EditText_FragmentLogin)).setText(password);
        activity.findViewById(R.id.login_EditText_FragmentLogin).performClick();
    }

    /** Logs in from the start and returns the MainActivity that the login opens. */
    public static MainActivity login(String user, String password) {
        final LoginActivity login = startLogin().get();
        enterLogin(login, user, password);
        return Robolectric.buildActivity(MainActivity.class, awaitMain(login)).setup().get();
    }

    /**
     * Waits until the login screen starts MainActivity and returns that intent. The login ends with a
     * 1 s delay (LoginFragment.endSplash): the main looper's clock is moved on while waiting, so the
     * delay passes however the splash animation has moved it.
     */
    public static Intent awaitMain(android.app.Activity login) {
        final Intent[] next = new Intent[1];
        waitUntil(() -> {
            if ((next[0] = startedMain(login)) != null) {
                return true;
            }
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            return false;
        });
        return next[0];
    }

    /**
     * The intent with which the activity started MainActivity, or null while it has not. Other starts it
     * made (e.g. the login screen's location-permission request, recorded at varying times) are passed over.
     */
    public static Intent startedMain(android.app.Activity activity) {
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                return next;
            }
        }
        return null;
    }

    public static MainActivity login() {
        return login(USER, PASSWORD);
    }

    public static boolean shown(View view) {
        return view != null && view.isShown();
    }

    /** The screen shown in MainActivity's container. */
    public static androidx.fragment.app.Fragment screen(androidx.fragment.app.FragmentActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Waits until the drawer lists the row with this label (as the login's permissions allow), taps it and lets the screen come up. */
    public static void openDrawerRow(androidx.fragment.app.FragmentActivity main, String label) {
        android.widget.ListView drawer = main.findViewById(R.id.left_drawer);
        waitUntil(() -> drawerRow(drawer, label) >= 0);
        drawer.getAdapter().getView(drawerRow(drawer, label), null, drawer).performClick();
        waitUntil(() -> true);
    }

    private static int drawerRow(android.widget.ListView drawer, String label) {
        android.widget.ListAdapter rows = drawer.getAdapter();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            if (label.equalsIgnoreCase(String.valueOf(rows.getItem(i)))) return i;
        }
        return -1;
    }

    /** Waits until the container shows a screen of the class with its view made, and returns it. */
    public static <T extends androidx.fragment.app.Fragment> T awaitScreen(androidx.fragment.app.FragmentActivity main, Class<T> type) {
        waitUntil(() -> type.isInstance(screen(main)) && screen(main).getView() != null);
        return type.cast(screen(main));
    }

    /** Opens the action bar's search dialog, picks the mode (e.g. R.id.rbtask) and types the text; returns the dialog's view. */
    public static View openSearch(MainActivity main, int mode, String text) {
        View view = searchDialog(main, mode);
        ((EditText) view.findViewById(R.id.edtsearch)).setText(text);
        return view;
    }

    private static View searchDialog(MainActivity main, int mode) {
        main.getSupportActionBar().getCustomView().findViewById(R.id.search_ImageView_ActionBar).performClick();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof com.telvavan.infoviewsims.fragment.SearchFragment
                && main.getSupportFragmentManager().findFragmentByTag("dialog").getView() != null);
        View view = main.getSupportFragmentManager().findFragmentByTag("dialog").requireView();
        view.findViewById(mode).performClick();
        return view;
    }

    /** The action bar's task search: types the label of the task (its index in SearchFragment.listOfSearchItems, filled as the dialog opens) and taps its row. */
    public static void searchTask(MainActivity main, int index) {
        View dialog = searchDialog(main, R.id.rbtask);
        ((EditText) dialog.findViewById(R.id.edtsearch)).setText(com.telvavan.infoviewsims.fragment.SearchFragment.listOfSearchItems.get(index));
        android.view.ViewGroup rows = dialog.findViewById(R.id.llayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (Integer.valueOf(index).equals(rows.getChildAt(i).getTag())) {
                rows.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no search row " + index);
    }

    /** Fetches the link and checks that it answers a PDF. */
    public static void assertPdf(String link) throws java.io.IOException {
        try (java.io.InputStream pdf = new java.net.URL(link).openStream()) {
            org.junit.Assert.assertEquals("%PDF", new String(pdf.readNBytes(4), java.nio.charset.StandardCharsets.US_ASCII));
        }
    }

    /** Waits until no call's loading dialog (ParseController's ProgressDialog) shows: the screen's calls have answered. */
    public static void awaitNoLoadingDialog() {
        waitUntil(() -> org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof android.app.ProgressDialog && d.isShowing()));
    }

    /**
     * Picks an entry of a drop-down field (AutoCompleteTextView) as a user does: its arrow (0: none) until the
     * entry has loaded, the text, then the list's item click.
     */
    public static void pick(View root, int id, int arrowId, String text) {
        android.widget.AutoCompleteTextView v = root.findViewById(id);
        waitUntil(() -> {
            if (arrowId != 0) root.findViewById(arrowId).performClick();
            return entry(v.getAdapter(), text) >= 0;
        });
        int pos = entry(v.getAdapter(), text);
        v.setText(text);
        android.widget.AdapterView.OnItemClickListener l = v.getOnItemClickListener();
        if (l != null) l.onItemClick(null, v, pos, pos);
        waitUntil(() -> true);
    }

    private static int entry(android.widget.ListAdapter a, String text) {
        for (int i = 0; a != null && i < a.getCount(); i++) {
            if (text.equals(String.valueOf(a.getItem(i)))) return i;
        }
        return -1;
    }

    /** The screen's "find student" button › the search dialog › a name search › the first student found. */
    public static void findStudent(androidx.fragment.app.FragmentActivity main, View screen, String name) {
        screen.findViewById(R.id.btnfindstudent).performClick();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null
                && main.getSupportFragmentManager().findFragmentByTag("dialog").getView() != null);
        View d = main.getSupportFragmentManager().findFragmentByTag("dialog").requireView();
        ((android.widget.TextView) d.findViewById(R.id.studentname)).setText(name);
        d.findViewById(R.id.imgstdnamesearch).performClick();
        android.view.ViewGroup rows = d.findViewById(R.id.llayout);
        waitUntil(() -> rows.getChildCount() > 0);
        rows.getChildAt(0).findViewById(R.id.tvstudentname).performClick();
        waitUntil(() -> true);
    }

    /** Types text into the view with this id under root. */
    public static void type(View root, int id, String text) {
        ((android.widget.TextView) root.findViewById(id)).setText(text);
    }

    /** Types the period into the screen's start and end date fields (etstartdate, etenddate) and presses its Submit (btnsubmit). */
    public static void submitPeriod(View screen, String start, String end) {
        type(screen, R.id.etstartdate, start);
        type(screen, R.id.etenddate, end);
        screen.findViewById(R.id.btnsubmit).performClick();
    }

    /** The text the view with this id under root shows. */
    public static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits until the list shows rows and returns the first. */
    public static View firstRow(android.view.ViewGroup rows) {
        waitUntil(() -> rows.getChildCount() > 0);
        return rows.getChildAt(0);
    }

    /** The text of the latest toast, or null. */
    public static String toast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /**
     * The message of the latest platform alert (Utils.showAlert, displayMessage, the screens' confirmations), or null.
     * A call's loading dialog (a ProgressDialog, itself an AlertDialog) is no alert.
     */
    public static String alert() {
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof android.app.AlertDialog && !(shown.get(i) instanceof android.app.ProgressDialog)) {
                return String.valueOf(shadowOf((android.app.AlertDialog) shown.get(i)).getMessage());
            }
        }
        return null;
    }

    /** Presses Yes/OK on the latest platform alert and lets its action run. */
    public static void confirm() {
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
    }

    /** Takes the given role from every user's token in the stand-in, as the login answers it; a new login then lacks it. */
    public static void withoutRole(String resourceName) throws Exception {
        java.lang.reflect.Field users = stubserver.StubServer.class.getDeclaredField("users");
        users.setAccessible(true);
        for (com.google.gson.JsonElement u : (com.google.gson.JsonArray) users.get(server)) {
            com.google.gson.JsonArray roles = u.getAsJsonObject().getAsJsonObject("token").getAsJsonArray("roles");
            for (int i = roles.size() - 1; i >= 0; i--) {
                if (roles.get(i).getAsJsonObject().get("Client_Application_Resource_Name").getAsString().equals(resourceName)) {
                    roles.remove(i);
                }
            }
        }
    }

    /** The last record the stand-in holds for the path, or null. */
    public static com.google.gson.JsonObject last(String path) {
        com.google.gson.JsonArray rows = server.records(path);
        return rows.size() == 0 ? null : rows.get(rows.size() - 1).getAsJsonObject();
    }

    /** The stand-in's record of the path whose field has the value, or null. */
    public static com.google.gson.JsonObject record(String path, String field, Object value) {
        for (com.google.gson.JsonElement e : server.records(path)) {
            com.google.gson.JsonElement v = e.getAsJsonObject().get(field);
            if (v != null && !v.isJsonNull() && v.getAsString().equals(String.valueOf(value))) return e.getAsJsonObject();
        }
        return null;
    }

    /** Puts a test's own record into the stand-in by a plain POST; returns the stored record's identifier (or null). */
    public static String post(String path, String json) {
        com.google.gson.JsonElement answer = send("POST", path, json);
        return answer != null && answer.isJsonObject() && answer.getAsJsonObject().has("identifier")
                ? answer.getAsJsonObject().get("identifier").getAsString() : null;
    }

    /** Changes a stand-in record by a plain PUT (the body names the record's identifier). */
    public static void put(String path, String json) {
        send("PUT", path, json);
    }

    private static com.google.gson.JsonElement send(String method, String path, String json) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + path).openConnection();
            c.setRequestMethod(method);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (java.io.OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() >= 300) throw new AssertionError(method + " " + path + ": " + c.getResponseCode());
            try (java.io.InputStream in = c.getInputStream()) {
                String body = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                return body.trim().isEmpty() ? null : com.google.gson.JsonParser.parseString(body);
            } finally {
                c.disconnect();
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(method + " " + path, e);
        }
    }
}
