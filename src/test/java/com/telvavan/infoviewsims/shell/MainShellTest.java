/*
 * Robolectric tests of MainActivity's shell behaviour against a test server that setUp starts and
 * logs in to and tearDown stops. Each test drives the activity through its own hooks
 * (onBackPressed, drawer rows, and the swipe layout's listener reached by reflection). It then
 * checks the prompt shown, whether the activity is finishing, the static flags and the stored
 * preferences. MainActivity.hasMadeChanges is static, so it outlives each test's activity, and
 * tearDown resets it.
 */
package com.telvavan.infoviewsims.shell;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.ParentMsgBoard;
import com.telvavan.infoviewsims.fragment.SimsDashboardFragment;
import com.telvavan.infoviewsims.fragment.settings.SettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** MainActivity's rules: the exit prompt on Back, the unsaved-changes prompt, swipe-refresh. */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Set before the server starts and the user logs in, so every step that follows already
        // sees the flag off.
        Shell.noPing();
        TestApp.startServer();
        main = TestApp.login();
    }

    @After
    public void tearDown() {
        // A test that ended with the flag still true would make the next test's drawer navigation
        // raise the unsaved-changes prompt.
        MainActivity.hasMadeChanges = false;
        TestApp.stopServer();
    }

    /**
     * Takes the newest dialog Robolectric recorded and asserts its tvmsg text, so a click on the
     * returned dialog hits the prompt just checked and not an earlier one.
     */
    private static Dialog prompt(String message) {
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) prompt.findViewById(R.id.tvmsg)).getText().toString());
        return prompt;
    }

    /** Back on the dashboard asks "Exit SIMS": No stays, Yes clears the stored user and finishes. */
    @Test
    public void backOnDashboardAsksBeforeExit() {
        main.onBackPressed();
        // btnneg is No: the activity keeps running, which the next assertion checks.
        prompt("Are you sure you want to exit the app?").findViewById(R.id.btnneg).performClick();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        // btnpos is Yes: the activity finishes, and the stored token is left empty.
        prompt("Are you sure you want to exit the app?").findViewById(R.id.btnpos).performClick();
        assertTrue(main.isFinishing());
        assertEquals(0, new UserPreference(main).getToken().length());
    }

    /** With unsaved changes a drawer row asks first: Save stays on the screen, Discard opens the row's hub. */
    @Test
    public void unsavedChangesGuardDrawerNavigation() {
        // Settings is opened before the flag is set, so the flag stands for changes on that screen
        // and the next drawer row has something to guard.
        TestApp.openDrawerRow(main, main.getString(R.string.sims_dashboard_settings));
        MainActivity.hasMadeChanges = true;
        String changes = main.getString(R.string.backpressed_changes_prompt);
        TestApp.openDrawerRow(main, main.getString(R.string.sims_dashboard_parentmsgboard));
        // btnpos is Save: the screen stays on SettingsFragment and the flag stays true.
        prompt(changes).findViewById(R.id.btnpos).performClick();
        // The condition is already true, so the assertions below rely on whatever runs inside this
        // call, not on a waited-for state.
        TestApp.waitUntil(() -> true);
        assertTrue(TestApp.screen(main) instanceof SettingsFragment);
        assertTrue(MainActivity.hasMadeChanges);

        TestApp.openDrawerRow(main, main.getString(R.string.sims_dashboard_parentmsgboard));
        // btnneg is Discard: the flag clears and the requested ParentMsgBoard opens.
        prompt(changes).findViewById(R.id.btnneg).performClick();
        TestApp.waitUntil(() -> TestApp.screen(main) instanceof ParentMsgBoard);
        assertFalse(MainActivity.hasMadeChanges);
    }

    /** Refresh: pulling the action bar logs in again with the stored user and reloads the caches. */
    @Test
    public void swipeRefreshReloadsCaches() throws Exception {
        UserPreference pref = new UserPreference(main);
        // Emptying the cache means the later contains("Headmistress") check can pass only if the
        // refresh writes the signature again.
        pref.setSignatureCache("");
        // SwipeRefreshLayout keeps its listener in the private field mListener, so reflection
        // calls it directly instead of simulating a pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(MainActivity.swipeRefreshLayout)).onRefresh();
        // isSwipe is true straight after onRefresh while the reload is in flight; the wait below
        // ends when it drops back to false.
        assertTrue(MainActivity.isSwipe);
        TestApp.waitUntil(() -> !MainActivity.isSwipe);
        assertTrue(pref.getSignatureCache().contains("Headmistress"));
        assertEquals("riverside-token-1", pref.getToken());
        assertTrue(TestApp.screen(main) instanceof SimsDashboardFragment);
    }

    /** Refresh without a network: the note shows, and the pull-to-refresh spinner stops. */
    @Test
    public void swipeRefreshOfflineStopsTheSpinner() throws Exception {
        // From here ConnectivityManager reports no active network; the finally block switches it
        // back on even if an assertion fails.
        Shell.setOnline(false);
        try {
            MainActivity.swipeRefreshLayout.setRefreshing(true); // as a pull does before it calls the listener
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(MainActivity.swipeRefreshLayout)).onRefresh();
            assertEquals(main.getString(R.string.interneterror), TestApp.toast());
            assertFalse(MainActivity.isSwipe);
            // Both the flag and the spinner must be off, or the layout would keep spinning after
            // the offline note.
            assertFalse(MainActivity.swipeRefreshLayout.isRefreshing());
        } finally {
            Shell.setOnline(true);
        }
    }
}
