package com.telvavan.infoviewsims.financial.billing;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.financial.FinanceMngFragment;

import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Shared steps of the billing and payment tests: the way into the finance hub, input and stand-in data. */
final class Fin {

    private Fin() {
    }

    /** Logs in and opens the drawer's "Financial Management" row. */
    static MainActivity hub() {
        MainActivity main = TestApp.login();
        ListView drawer = main.findViewById(R.id.left_drawer);
        String label = main.getString(R.string.sims_dashboard_financial_management);
        TestApp.waitUntil(() -> row(drawer, label) >= 0);
        drawer.getAdapter().getView(row(drawer, label), null, drawer).performClick();
        TestApp.waitUntil(() -> screen(main) instanceof FinanceMngFragment && screen(main).getView() != null);
        return main;
    }

    private static int row(ListView drawer, String label) {
        ListAdapter a = drawer.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            if (label.equalsIgnoreCase(String.valueOf(a.getItem(i)))) return i;
        }
        return -1;
    }

    /** Clicks a button of the screen shown and returns the screen that shows then. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T open(MainActivity main, int buttonId, Class<T> type) {
        screen(main).requireView().findViewById(buttonId).performClick();
        try {
            TestApp.waitUntil(() -> type.isInstance(screen(main)) && screen(main).getView() != null);
        } catch (AssertionError e) {
            throw new AssertionError("screen " + screen(main) + "; toast: " + toast() + "; alert: " + alert());
        }
        return (T) screen(main);
    }

    static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Picks an entry of a dropdown as a user does: its arrow (0: none), the text, then the list's item click. */
    static void pick(View root, int id, int arrowId, String text) {
        AutoCompleteTextView v = root.findViewById(id);
        // the entries may still be loading: the arrow rebuilds the list from what has arrived
        TestApp.waitUntil(() -> {
            if (arrowId != 0) root.findViewById(arrowId).performClick();
            return entry(v.getAdapter(), text) >= 0;
        });
        int pos = entry(v.getAdapter(), text);
        v.setText(text);
        AdapterView.OnItemClickListener l = v.getOnItemClickListener();
        if (l != null) l.onItemClick(null, v, pos, pos);
    }

    private static int entry(ListAdapter a, String text) {
        for (int i = 0; a != null && i < a.getCount(); i++) {
            if (text.equals(String.valueOf(a.getItem(i)))) return i;
        }
        return -1;
    }

    /** The screen's "find student" button › the search dialog › a name search › the first student found. */
    static void findStudent(MainActivity main, String name) {
        screen(main).requireView().findViewById(R.id.btnfindstudent).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null
                && main.getSupportFragmentManager().findFragmentByTag("dialog").getView() != null);
        View d = main.getSupportFragmentManager().findFragmentByTag("dialog").requireView();
        type(d, R.id.studentname, name);
        d.findViewById(R.id.imgstdnamesearch).performClick();
        android.widget.LinearLayout rows = d.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        rows.getChildAt(0).findViewById(R.id.tvstudentname).performClick();
        TestApp.waitUntil(() -> true);
    }

    /** Selects a spinner entry by its text, as a user's choice does (the selection listener runs). */
    static void choose(View root, int id, String text) {
        android.widget.Spinner sp = root.findViewById(id);
        for (int i = 0; i < sp.getCount(); i++) {
            if (text.equals(String.valueOf(sp.getItemAtPosition(i)))) {
                sp.setSelection(i);
                if (sp.getOnItemSelectedListener() != null) sp.getOnItemSelectedListener().onItemSelected(sp, sp.getSelectedView(), i, i);
                TestApp.waitUntil(() -> true);
                return;
            }
        }
        throw new AssertionError("no entry " + text + " in spinner");
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** The message of the latest alert. */
    static String alert() {
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(org.robolectric.Shadows.shadowOf(d).getMessage());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Clicks and waits for a toast. */
    static String clickForToast(View root, int id) {
        ShadowToast.reset();
        root.findViewById(id).performClick();
        TestApp.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return toast();
    }

    /** Clicks and waits until the stand-in holds one more record for the path; returns that record. */
    static JsonObject submit(View root, int id, String path) {
        int before = TestApp.server.records(path).size();
        ShadowToast.reset();
        root.findViewById(id).performClick();
        try {
            TestApp.waitUntil(() -> TestApp.server.records(path).size() > before);
        } catch (AssertionError e) {
            throw new AssertionError("nothing stored under " + path + "; toast: " + toast() + "; alert: " + alert());
        }
        return last(path);
    }

    /** The stored record of a path whose field has the value. */
    static JsonObject record(String path, String field, String value) {
        for (com.google.gson.JsonElement e : TestApp.server.records(path)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && o.get(field).getAsString().equals(value)) return o;
        }
        return null;
    }

    /** Clicks and waits until the stand-in's record (path, identifier id) changes. */
    static void submitUpdate(View root, int id, String path, String field, String recordId) {
        String before = String.valueOf(record(path, field, recordId));
        ShadowToast.reset();
        root.findViewById(id).performClick();
        try {
            TestApp.waitUntil(() -> !String.valueOf(record(path, field, recordId)).equals(before));
        } catch (AssertionError e) {
            throw new AssertionError("record not changed under " + path + "; toast: " + toast() + "; alert: " + alert());
        }
    }

    /** Stores a record in the stand-in the way a client write does, and returns the stored record's id. */
    static String post(String path, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(TestApp.server.baseUrl() + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            String answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return JsonParser.parseString(answer).getAsJsonObject().get("identifier").getAsString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static JsonObject last(String path) {
        JsonArray rows = TestApp.server.records(path);
        return rows.size() == 0 ? null : rows.get(rows.size() - 1).getAsJsonObject();
    }
}
