package com.telvavan.infoviewsims.financial.billing;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.financial.FinanceMngFragment;

import org.robolectric.shadows.ShadowToast;

/** Shared steps of the billing and payment tests: the way into the finance hub, input and stand-in data. */
final class Fin {

    private Fin() {
    }

    /** Logs in and opens the drawer's "Financial Management" row. */
    static MainActivity hub() {
        MainActivity main = TestApp.login();
        TestApp.openDrawerRow(main, main.getString(R.string.sims_dashboard_financial_management));
        TestApp.awaitScreen(main, FinanceMngFragment.class);
        return main;
    }

    /** Clicks a button of the screen shown and returns the screen that shows then. */
    static <T extends Fragment> T open(MainActivity main, int buttonId, Class<T> type) {
        TestApp.screen(main).requireView().findViewById(buttonId).performClick();
        try {
            return TestApp.awaitScreen(main, type);
        } catch (AssertionError e) {
            throw new AssertionError("screen " + TestApp.screen(main) + "; toast: " + TestApp.toast() + "; alert: " + TestApp.alert());
        }
    }

    /** Opens a billing or payment screen from the one shown and waits until its revenue account has loaded; returns its view. */
    static View openPaymentScreen(MainActivity main, int buttonId, Class<? extends Fragment> screen) {
        View view = open(main, buttonId, screen).requireView();
        TestApp.waitUntil(() -> TestApp.text(view, R.id.sprevenueaccounttype).length() > 0);
        return view;
    }

    /** The payment screen's first item row (added when none shows): picks the invoice item and types its amount. */
    static void firstItem(View view, String item, String amount) {
        android.widget.LinearLayout items = view.findViewById(R.id.layoutforitems);
        if (items.getChildCount() == 0) view.findViewById(R.id.btnadditem).performClick();
        TestApp.waitUntil(() -> items.getChildCount() == 1);
        TestApp.pick(items.getChildAt(0), R.id.spitem, R.id.imgitem, item);
        TestApp.type(items.getChildAt(0), R.id.etamount, amount);
    }

    /**
     * Taps the report's only row, presses "Apply to bills" (btneditgrade) in the dialog it opens under the tag, and
     * returns the payment screen's view once it lists the one bill.
     */
    static View applyToBills(MainActivity main, android.widget.LinearLayout rows, String dialogTag, Class<? extends Fragment> screen) {
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag(dialogTag) != null
                && main.getSupportFragmentManager().findFragmentByTag(dialogTag).getView() != null);
        main.getSupportFragmentManager().findFragmentByTag(dialogTag).requireView().findViewById(R.id.btneditgrade).performClick();
        View view = TestApp.awaitScreen(main, screen).requireView();
        android.widget.LinearLayout bills = view.findViewById(R.id.layoutforitems);
        TestApp.waitUntil(() -> bills.getChildCount() == 1);
        return view;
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

    /** Clicks and waits for a toast. */
    static String clickForToast(View root, int id) {
        ShadowToast.reset();
        root.findViewById(id).performClick();
        TestApp.waitUntil(() -> TestApp.toast() != null);
        return TestApp.toast();
    }

    /** Clicks and waits until the stand-in holds one more record for the path; returns that record. */
    static JsonObject submit(View root, int id, String path) {
        int before = TestApp.server.records(path).size();
        ShadowToast.reset();
        root.findViewById(id).performClick();
        try {
            TestApp.waitUntil(() -> TestApp.server.records(path).size() > before);
        } catch (AssertionError e) {
            throw new AssertionError("nothing stored under " + path + "; toast: " + TestApp.toast() + "; alert: " + TestApp.alert());
        }
        return TestApp.last(path);
    }

    /** Clicks and waits until the stand-in's record (path, identifier id) changes. */
    static void submitUpdate(View root, int id, String path, String field, String recordId) {
        String before = String.valueOf(TestApp.record(path, field, recordId));
        ShadowToast.reset();
        root.findViewById(id).performClick();
        try {
            TestApp.waitUntil(() -> !String.valueOf(TestApp.record(path, field, recordId)).equals(before));
        } catch (AssertionError e) {
            throw new AssertionError("record not changed under " + path + "; toast: " + TestApp.toast() + "; alert: " + TestApp.alert());
        }
    }
}
