package com.telvavan.infoviewsims.classroom;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.SearchFragment;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** Ways into the classroom and course screens as the program joins them, shared by this module's tests. */
public final class Screens {

    private Screens() {
    }

    public static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Waits until the container shows a screen of the class, with its view made and first laid out, and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T await(MainActivity main, Class<T> screen) {
        TestApp.waitUntil(() -> screen.isInstance(current(main)) && current(main).getView() != null);
        settle();
        return (T) current(main);
    }

    /** Taps the left drawer's row with the label (once the drawer lists it) and returns the hub it opens. */
    public static <T extends Fragment> T drawer(MainActivity main, int label, Class<T> hub) {
        ListView list = main.findViewById(R.id.left_drawer);
        TestApp.waitUntil(() -> drawerRow(main, list, label) >= 0);
        list.getAdapter().getView(drawerRow(main, list, label), null, list).performClick();
        return await(main, hub);
    }

    private static int drawerRow(MainActivity main, ListView list, int label) {
        Adapter rows = list.getAdapter();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            if (main.getString(label).equalsIgnoreCase(String.valueOf(rows.getItem(i)))) return i;
        }
        return -1;
    }

    /** Taps a button of the screen on show and returns the screen it opens. */
    public static <T extends Fragment> T tap(MainActivity main, int button, Class<T> screen) {
        current(main).getView().findViewById(button).performClick();
        return await(main, screen);
    }

    /** Opens the action bar's task search, types row's label and taps row number row. */
    public static <T extends Fragment> T search(MainActivity main, int row, Class<T> screen) {
        main.getSupportActionBar().getCustomView().findViewById(R.id.search_ImageView_ActionBar).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        View dialog = ((SearchFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
        ((EditText) dialog.findViewById(R.id.edtsearch)).setText(SearchFragment.listOfSearchItems.get(row));
        ViewGroup rows = dialog.findViewById(R.id.llayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (Integer.valueOf(row).equals(rows.getChildAt(i).getTag())) {
                rows.getChildAt(i).performClick();
                return await(main, screen);
            }
        }
        throw new AssertionError("no search row " + row);
    }

    /** Selects the spinner's (or list's) entry whose text contains the words, and runs its listener. */
    public static void pick(AdapterView<?> view, String text) {
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if (String.valueOf(view.getAdapter().getItem(i)).contains(text)) {
                if (view instanceof AbsSpinner) {
                    ((AbsSpinner) view).setSelection(i, false); // lays out at once, so the listener hears it now
                } else {
                    view.setSelection(i);
                }
                settle();
                return;
            }
        }
        throw new AssertionError("no entry " + text + " in " + view.getAdapter().getCount());
    }

    /** The stand-in's record of the path whose field has the value, or null. */
    public static JsonObject record(String path, String field, String value) {
        for (JsonElement e : TestApp.server.records(path)) {
            JsonElement v = e.getAsJsonObject().get(field);
            if (v != null && !v.isJsonNull() && value.equals(v.getAsString())) return e.getAsJsonObject();
        }
        return null;
    }

    /** Types an entry of a drop-down field and taps it in the list, as the user picks it. */
    public static void choose(AutoCompleteTextView field, String text) {
        field.setText(text);
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(field.getAdapter().getItem(i)))) {
                if (field.getOnItemClickListener() != null) {
                    field.getOnItemClickListener().onItemClick(null, field, i, i);
                }
                settle();
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    /** Lets the frame that delivers a selection to its listener pass, so each pick takes effect before the next. */
    private static void settle() {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        TestApp.waitUntil(() -> true);
    }

    public static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Puts a test's own record into the stand-in, as a plain POST. */
    public static void post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestApp.server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) throw new AssertionError("stand-in refused " + path);
        c.disconnect();
    }
}
