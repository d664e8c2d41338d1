package com.telvavan.infoviewsims.classroom;

import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import androidx.fragment.app.Fragment;

import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Ways into the classroom and course screens as the program joins them, shared by this module's tests. */
public final class Screens {

    private Screens() {
    }

    /** Waits until the container shows a screen of the class, with its view made and first laid out, and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T await(MainActivity main, Class<T> screen) {
        TestApp.awaitScreen(main, screen);
        settle();
        return (T) TestApp.screen(main);
    }

    /** Taps the left drawer's row with the label (once the drawer lists it) and returns the hub it opens. */
    public static <T extends Fragment> T drawer(MainActivity main, int label, Class<T> hub) {
        TestApp.openDrawerRow(main, main.getString(label));
        return await(main, hub);
    }

    /** Taps a button of the screen on show and returns the screen it opens. */
    public static <T extends Fragment> T tap(MainActivity main, int button, Class<T> screen) {
        TestApp.screen(main).getView().findViewById(button).performClick();
        return await(main, screen);
    }

    /** Opens the action bar's task search, types row's label and taps row number row. */
    public static <T extends Fragment> T search(MainActivity main, int row, Class<T> screen) {
        TestApp.searchTask(main, row);
        return await(main, screen);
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
}
