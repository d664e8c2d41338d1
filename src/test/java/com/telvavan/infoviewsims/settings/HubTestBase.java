package com.telvavan.infoviewsims.settings;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.administration.AdminTestBase;

/** The settings, notice, paid-service, inventory and creche tests: a drawer row's hub, then one of its buttons. */
public abstract class HubTestBase extends AdminTestBase {

    /** Taps the drawer row with this label and returns the hub it opened. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T hub(String label, Class<T> hubClass) {
        TestApp.openDrawerRow(main, label);
        TestApp.waitUntil(() -> hubClass.isInstance(current()));
        TestApp.awaitNoLoadingDialog();
        return (T) current();
    }

    /** Taps a button on the screen shown and returns the screen it opened. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T tap(int buttonId) {
        Fragment before = current();
        View b = before.getView().findViewById(buttonId);
        b.performClick();
        TestApp.waitUntil(() -> current() != before);
        TestApp.awaitNoLoadingDialog();
        return (T) current();
    }
}
