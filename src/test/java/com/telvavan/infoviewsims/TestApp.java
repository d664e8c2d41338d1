package com.telvavan.infoviewsims;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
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
}
