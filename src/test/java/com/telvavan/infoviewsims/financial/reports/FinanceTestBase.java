package com.telvavan.infoviewsims.financial.reports;

import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Logged in on a fresh stand-in; reaches the finance screens through the drawer and the hubs. */
@RunWith(RobolectricTestRunner.class)
public abstract class FinanceTestBase {

    protected MainActivity main;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        main = TestApp.login();
        TestApp.waitUntil(() -> true);
    }

    protected Fragment current() {
        return TestApp.screen(main);
    }

    /** Drawer "Financial Management" row: opens FinanceMngFragment. */
    protected Fragment openHub() {
        TestApp.openDrawerRow(main, main.getString(R.string.sims_dashboard_financial_management));
        TestApp.waitUntil(() -> current() != null && current().getView() != null);
        return current();
    }

    /** Clicks a button of the shown screen and waits for the screen it opens (and its first calls). */
    protected <T extends Fragment> T click(int buttonId, Class<T> screen) {
        Fragment from = current();
        View b = from.getView().findViewById(buttonId);
        assertNotNull(b);
        b.performClick();
        TestApp.awaitScreen(main, screen);
        idle();
        return screen.cast(current());
    }

    /** Hub button → screen. */
    protected <T extends Fragment> T fromHub(int hubButtonId, Class<T> screen) {
        openHub();
        return click(hubButtonId, screen);
    }

    /** Hub › "Financial reports" › report button. */
    protected <T extends Fragment> T report(int buttonId, Class<T> screen) {
        openHub();
        click(R.id.btnfinancialreports, com.telvavan.infoviewsims.fragment.financial.FinancialReportsFragment.class);
        return click(buttonId, screen);
    }

    /** Hub › "Financial statements" › button. */
    protected <T extends Fragment> T statement(int buttonId, Class<T> screen) {
        openHub();
        click(R.id.btnfinancialstatements, com.telvavan.infoviewsims.fragment.financial.FinancialStatementsFragment.class);
        return click(buttonId, screen);
    }

    /** Lets the screen's own calls finish (the loading dialog of ParseController is gone). */
    protected void idle() {
        for (int i = 0; i < 10; i++) {
            TestApp.waitUntil(() -> true);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected <V extends View> V view(int id) {
        V v = current().getView().findViewById(id);
        assertNotNull("view " + main.getResources().getResourceEntryName(id), v);
        return v;
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void press(int id) {
        view(id).performClick();
    }

    /** Sends the shown report's detail report to the bursar from the export dialog, and lets the request finish. */
    protected void exportDetailReport() {
        press(R.id.btnexport);
        Dialog export = ShadowDialog.getLatestDialog();
        LinearLayout reports = export.findViewById(R.id.llayout);
        for (int i = 0; i < reports.getChildCount(); i++) {
            if (main.getString(R.string.detail_report).equals(reports.getChildAt(i).getTag())) {
                reports.getChildAt(i).findViewById(R.id.chkschool).performClick();
            }
        }
        ((EditText) export.findViewById(R.id.edtreceiver_email)).setText("bursar@example.com");
        export.findViewById(R.id.btnsubmit).performClick();
        TestApp.settle();
    }

    /** The admin as a "created by" choice of the report filters (school/financial_createdby). */
    protected static void seedCreator() throws Exception {
        TestApp.post("school/financial_createdby", rec("Created_By", "Ama Mensah", "User_Identifier", 1, "Person_Identifier", 10,
                "Frist_Name", "Ama", "Middle_Name", "", "Last_Name", "Mensah", "Branch_Identifier", 1, "School_Identifier", 1));
    }

    /** A JSON object from key/value pairs: rec("A", 1, "B", "x"). */
    protected static String rec(Object... kv) {
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof String && ((String) v).startsWith("["))
                o.add((String) kv[i], com.google.gson.JsonParser.parseString((String) v));
            else o.addProperty((String) kv[i], v == null ? null : String.valueOf(v));
        }
        return o.toString();
    }

    /**
     * A record holding every field a screen reads (comma-separated names) with plain defaults (ids 1, amounts 0,
     * dates in the current term, text empty), then the given key/value pairs.
     */
    protected static String row(String fields, Object... kv) {
        java.util.List<Object> all = new java.util.ArrayList<>();
        for (String f : fields.split(",")) {
            f = f.trim();
            String l = f.toLowerCase();
            Object v = l.endsWith("identifier") || l.endsWith("_id") ? (Object) 1
                    : l.contains("date") ? "2026-10-01T00:00:00.000Z"
                    : l.matches(".*(amount|amt|balance|rate|total|price|quantity|life).*") ? (Object) 0 : "";
            all.add(f);
            all.add(v);
        }
        all.addAll(java.util.Arrays.asList(kv));
        java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
        for (int i = 0; i < all.size(); i += 2) m.put((String) all.get(i), all.get(i + 1));
        Object[] flat = new Object[m.size() * 2];
        int i = 0;
        for (java.util.Map.Entry<String, Object> e : m.entrySet()) {
            flat[i++] = e.getKey();
            flat[i++] = e.getValue();
        }
        return rec(flat);
    }

    /** A JSON array of records. */
    protected static String arr(String... recs) {
        return "[" + String.join(",", recs) + "]";
    }
}
