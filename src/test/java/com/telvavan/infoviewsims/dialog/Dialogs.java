package com.telvavan.infoviewsims.dialog;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;

import java.util.LinkedHashMap;
import java.util.Map;

/** Shared by the dialog tests: what a detail dialog shows, and the dialog a screen opened. */
public final class Dialogs {

    private Dialogs() {
    }

    /** Waits for the dialog under tag and returns its "label: value" lines (llitemsrevenue), and its title as "title". */
    public static Map<String, String> lines(FragmentActivity main, String tag) {
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        TestApp.waitUntil(() -> true);
        return lines(((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog());
    }

    /** The "label: value" lines (llitemsrevenue) of a shown dialog, and its title as "title". */
    static Map<String, String> lines(Dialog d) {
        ViewGroup lines = d.findViewById(R.id.llitemsrevenue);
        Map<String, String> shown = new LinkedHashMap<>();
        for (int i = 0; i < lines.getChildCount(); i++) {
            String label = ((TextView) lines.getChildAt(i).findViewById(R.id.tv1)).getText().toString();
            shown.put(label.replace(": ", ""), ((TextView) lines.getChildAt(i).findViewById(R.id.tvinfo)).getText().toString());
        }
        TextView title = d.findViewById(R.id.tvtitle);
        if (title != null) shown.put("title", title.getText().toString());
        return shown;
    }

    /** Waits for the dialog of the type under tag to be shown and returns its view. */
    static View shown(FragmentActivity main, String tag, Class<? extends DialogFragment> type) {
        TestApp.waitUntil(() -> type.isInstance(main.getSupportFragmentManager().findFragmentByTag(tag))
                && main.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return main.getSupportFragmentManager().findFragmentByTag(tag).requireView();
    }
}
