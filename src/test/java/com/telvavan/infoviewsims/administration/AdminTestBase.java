package com.telvavan.infoviewsims.administration;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Shared by the Administration tests: a fresh stand-in, the login, and the way into the hub. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdminTestBase {

    protected MainActivity main;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void startUp() throws Exception {
        main = TestApp.login();
        TestApp.waitUntil(() -> true);
    }

    /** Drawer row "Administration", then the hub's button; returns the screen the button opened. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T open(int buttonId) {
        hubButton(buttonId).performClick();
        TestApp.waitUntil(() -> !(current() instanceof com.telvavan.infoviewsims.fragment.administration.AdministrationFragment));
        TestApp.awaitNoLoadingDialog();
        return (T) current();
    }

    /** Drawer row "Administration"; returns the hub's button. */
    protected View hubButton(int buttonId) {
        TestApp.openDrawerRow(main, main.getString(R.string.sims_dashboard_administration));
        TestApp.waitUntil(() -> current() instanceof com.telvavan.infoviewsims.fragment.administration.AdministrationFragment);
        return current().getView().findViewById(buttonId);
    }

    /** The action bar's search, task mode, the row of screen index; returns the screen it opened. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T search(int index) {
        Fragment before = current();
        TestApp.searchTask(main, index);
        TestApp.waitUntil(() -> current() != before);
        TestApp.awaitNoLoadingDialog();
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
        return TestApp.screen(main);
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

    /** Picks text in an AutoCompleteTextView drop-down as a tap on its first entry does (the list need not hold it). */
    protected static void pick(View root, int id, String text) {
        android.widget.AutoCompleteTextView a = root.findViewById(id);
        a.setText(text);
        android.widget.AdapterView.OnItemClickListener l = a.getOnItemClickListener();
        if (l != null) l.onItemClick(null, a, 0, 0);
    }
}
