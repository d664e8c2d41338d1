/*
 * UI tests drive two settings dialogs through the fragment manager and check what comes back to
 * the screen that opened them. The first test enters a password change and meets both of the
 * dialog's refusals before a valid entry. It then saves the profile and checks the stored record
 * and a fresh login. The second test narrows notification settings to one student and follows the
 * chosen guardian into that guardian's push settings. Each step waits on a fragment tag, a filled
 * view or the loading dialog, because the screens load and open dialogs asynchronously.
 */
package com.telvavan.infoviewsims.dialog;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.administration.AdminTestBase;
import com.telvavan.infoviewsims.fragment.settings.ProfileFragment;
import com.telvavan.infoviewsims.fragment.administration.NotificationSettingFragment;
import com.telvavan.infoviewsims.fragment.administration.PushNotificationSettings;

import org.junit.Test;

/** Dialogs of the settings screens (own profile, notification settings). */
public class SettingsDialogsTest extends AdminTestBase {

    /** My profile (search) › password → ChangePassword: checks the current one, hands the new one back, the profile saves it. */
    @Test
    public void changedPasswordIsSavedWithProfile() {
        ProfileFragment p = search(130);
        // Waits for the profile load to fill the user name, so the name is typed after the load
        // rather than before it.
        TestApp.waitUntil(() -> ((android.widget.TextView) view(p, R.id.etusername)).length() > 0);
        type(p.getView(), R.id.etusername, "ama@riverside.example");
        view(p, R.id.tvpassword).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("changepassworddialog") != null);
        Fragment d = main.getSupportFragmentManager().findFragmentByTag("changepassworddialog");
        View v = d.requireView();
        // The two new-password fields already match here, so this toast can only come from the
        // current-password check.
        type(v, R.id.etcurrentpassword, "wrong");
        type(v, R.id.etnewpassword, "n3w-pass");
        type(v, R.id.etconfirmpassword, "n3w-pass");
        v.findViewById(R.id.btnsubmit).performClick();
        assertEquals("The current password is not correct", TestApp.toast());
        type(v, R.id.etcurrentpassword, TestApp.PASSWORD);
        // Now the current password is right and only the confirmation differs, which isolates the
        // mismatch message.
        type(v, R.id.etconfirmpassword, "other");
        v.findViewById(R.id.btnsubmit).performClick();
        assertEquals("The new passwords do not match", TestApp.toast());
        type(v, R.id.etconfirmpassword, "n3w-pass");
        v.findViewById(R.id.btnsubmit).performClick();
        // The dialog leaving the fragment manager shows the change was accepted; the new password
        // is then saved with the profile submit below.
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("changepassworddialog") == null);
        view(p, R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> "User profile has been updated.".equals(TestApp.toast()));
        assertEquals("n3w-pass", records("user/profile").get(0).getAsJsonObject().get("Pssword").getAsString());
        // the next login takes the saved user name and the new password
        assertEquals("Ama Mensah", new com.telvavan.infoviewsims.UserPreference(TestApp.login("ama@riverside.example", "n3w-pass")).getName());
    }

    /** Notification settings › a student › push settings → SelectSingleLegalGuardian: the tapped guardian's push settings open. */
    @Test
    public void chosenGuardianOpensHisPushSettings() {
        NotificationSettingFragment f = open(R.id.btnnotificationsettings);
        View v = f.getView();
        // Each choice loads the options of the next spinner, so the loading dialog must clear
        // before the next pick.
        pick(v, R.id.sptype, "Student");
        TestApp.awaitNoLoadingDialog();
        pick(v, R.id.spclassroom, "Basic 4");
        TestApp.awaitNoLoadingDialog();
        pick(v, R.id.spstudent, "Kwame Boateng");
        TestApp.awaitNoLoadingDialog();
        v.findViewById(R.id.tvpush).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof SelectSingleLegalGuardian
                && main.getSupportFragmentManager().findFragmentByTag("dialog").getView() != null);
        android.view.ViewGroup rows = main.getSupportFragmentManager().findFragmentByTag("dialog").requireView().findViewById(R.id.llayout);
        // The student has exactly one guardian, so row 0 is the one whose push settings open.
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).performClick();
        TestApp.waitUntil(() -> current() instanceof PushNotificationSettings && current().getView() != null);
        assertEquals("Efua Boateng", ((android.widget.TextView) view(current(), R.id.tvname)).getText().toString());
        assertEquals(30, current().getArguments().getInt("Person_ID"));
    }
}
