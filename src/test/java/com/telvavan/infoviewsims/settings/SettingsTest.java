/*
 * Exercises the Settings hub opened from the drawer: the ID card image, the cache and auto-sync
 * toggles, the privacy and support links, the profile screen reached through search, and the edit
 * icon's staff form. Links and the card are checked through the activities that Robolectric
 * records as started, filtered to ACTION_VIEW intents by nextStarted. Saved values are checked in
 * UserPreference, in the "SIMSUserPreference" shared preferences file, or in the server's
 * user/profile and staff records.
 */
package com.telvavan.infoviewsims.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ToggleButton;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.settings.ProfileFragment;
import com.telvavan.infoviewsims.fragment.settings.SettingsFragment;

import org.junit.Test;

/** The Settings hub: ID card, toggles, links, own employee record and user profile. */
public class SettingsTest extends HubTestBase {

    private SettingsFragment settings() {
        // The drawer label comes from the same string resource the app uses, so it matches the row
        // shown.
        return hub(main.getString(R.string.sims_dashboard_settings), SettingsFragment.class);
    }

    /**
     * Takes the recorded started activities in order and returns the first one with ACTION_VIEW.
     * Intents queued before it are consumed and dropped. If none is found it returns null, and a
     * caller's getDataString then fails the test with a NullPointerException.
     */
    private Intent nextStarted() {
        Intent i;
        while ((i = shadowOf(main).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) return i;
        }
        return null;
    }

    @Test
    public void idCardTapOpensTheStaffMembersCard() throws Exception {
        // The card address is built from the server's base URL and stored on staff 1 with a put
        // before the hub opens, so the hub loads it.
        String url = TestApp.server.baseUrl() + "cards/staff-1.png";
        TestApp.put("staff", "{\"Staff_Identifier\":1,\"Identification_Card_Image_S3_URL\":\"" + url + "\"}");
        SettingsFragment s = settings();
        // The image gets its click listener only after the staff data has loaded, so a click made
        // earlier would do nothing.
        TestApp.waitUntil(() -> view(s, R.id.imgpic).hasOnClickListeners());
        view(s, R.id.imgpic).performClick();
        // The tap starts a view intent whose data is exactly the stored address.
        assertEquals(url, nextStarted().getDataString());
    }

    @Test
    public void cacheToggleKeepsTheFlagWithoutThePermission() throws Exception {
        // kowusu is given the Settings row only, not "Local Cache Data".
        java.lang.reflect.Field users = stubserver.StubServer.class.getDeclaredField("users");
        // The same reflection on the server's users array as in MyRecordsTest, here granting the
        // Settings role and nothing else.
        users.setAccessible(true);
        for (Object u : (com.google.gson.JsonArray) users.get(TestApp.server)) {
            com.google.gson.JsonObject o = (com.google.gson.JsonObject) u;
            if (!o.get("User_Name").getAsString().equals("kowusu")) continue;
            com.google.gson.JsonObject r = new com.google.gson.JsonObject();
            r.addProperty("Client_Application_Resource_Name", "Settings");
            r.addProperty("Permission_Value", "1");
            o.getAsJsonObject("token").getAsJsonArray("roles").add(r);
        }
        // Logging in again is what delivers the token with the added role to the app.
        main = TestApp.login("kowusu", "teacher123");
        SettingsFragment s = settings();
        ToggleButton cache = view(s, R.id.tbcachedata);
        // The flag is read before the click; since this user lacks the cache permission, the
        // assertion after the click expects it unchanged.
        boolean was = new UserPreference(main).getCacheDataAllow();
        cache.performClick();
        assertEquals(was, new UserPreference(main).getCacheDataAllow());
    }

    @Test
    public void cacheAndAutoSyncTogglesSetTheirFlags() {
        SettingsFragment s = settings();
        ToggleButton cache = view(s, R.id.tbcachedata);
        boolean was = new UserPreference(main).getCacheDataAllow();
        // Two clicks flip the flag and then flip it back, so the test leaves it as it found it.
        cache.performClick();
        assertEquals(!was, new UserPreference(main).getCacheDataAllow());
        cache.performClick();
        assertEquals(was, new UserPreference(main).getCacheDataAllow());
        // Auto-sync has no getter: its flag is read from the preference file it is stored in.
        ToggleButton sync = view(s, R.id.tbautosynctoserver);
        // Mode 0 is MODE_PRIVATE; the file name must match the one UserPreference writes to.
        android.content.SharedPreferences stored = main.getSharedPreferences("SIMSUserPreference", 0);
        sync.performClick();
        assertTrue(sync.isChecked());
        // The default passed here is false, and true in the check below, so each assertion fails
        // on a missing key instead of passing on the default.
        assertTrue(stored.getBoolean("AUTO_SYNC_ALLOW", false));
        sync.performClick();
        assertFalse(stored.getBoolean("AUTO_SYNC_ALLOW", true));
    }

    @Test
    public void privacyPolicyAndSupportOpenTheirPages() {
        SettingsFragment s = settings();
        view(s, R.id.btnprivacypolicty).performClick();
        // Each button starts one view intent; only a fragment of its address is checked.
        assertTrue(nextStarted().getDataString().contains("privacy-policy"));
        view(s, R.id.btnonlinesupport).performClick();
        assertTrue(nextStarted().getDataString().contains("online-support"));
    }

    @Test
    public void profileSavesNamesThroughSearch() {
        ProfileFragment p = search(130);
        // Waits until the loaded user name appears, so that the values typed below replace loaded
        // data and are not overwritten by the load.
        TestApp.waitUntil(() -> ((android.widget.TextView) view(p, R.id.etusername)).length() > 0);
        type(p.getView(), R.id.etusername, "ama@riverside.example");
        type(p.getView(), R.id.etfname, "Abena");
        type(p.getView(), R.id.etlname, "Owusu");
        // The count is taken before the save; the equal count afterwards shows that the save
        // updated the existing record rather than adding a new one.
        int before = records("user/profile").size();
        view(p, R.id.btnsubmit).performClick();
        // The save is answered asynchronously, so the test waits for its success toast before
        // reading the record.
        TestApp.waitUntil(() -> "User profile has been updated.".equals(TestApp.toast()));
        com.google.gson.JsonObject me = records("user/profile").get(0).getAsJsonObject();
        assertEquals("Abena", me.get("First_Name").getAsString());
        assertEquals("Owusu", me.get("Last_Name").getAsString());
        assertEquals(before, records("user/profile").size());
        // reopened, the profile shows the saved names
        ProfileFragment again = search(130);
        TestApp.waitUntil(() -> "Abena".equals(TestApp.text(again.getView(), R.id.etfname)));
        assertEquals("Owusu", TestApp.text(again.getView(), R.id.etlname));
    }

    @Test
    public void profileRefusesNonEmailUserNameAndEmptyName() {
        ProfileFragment p = search(130);
        TestApp.waitUntil(() -> ((android.widget.TextView) view(p, R.id.etusername)).length() > 0);
        // Submitting the loaded user name unchanged is refused with the valid_username message.
        view(p, R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.valid_username), TestApp.toast());
        type(p.getView(), R.id.etusername, "ama@riverside.example");
        type(p.getView(), R.id.etlname, "");
        view(p, R.id.btnsubmit).performClick();
        // The expected message is the "enter" string and the last-name label joined by one space.
        assertEquals(main.getString(R.string.enter) + " " + main.getString(R.string.setup_last_name), TestApp.toast());
        // The stored last name is still non-empty, so the refused submit did not clear it.
        assertFalse(records("user/profile").get(0).getAsJsonObject().get("Last_Name").getAsString().isEmpty());
    }

    @Test
    public void editIconSavesOwnStaffRecord() {
        SettingsFragment s = settings();
        view(s, R.id.imgedit).performClick();
        // The edit icon replaces the hub with an UpdateStaff form, which is used only once its
        // loading dialog has closed.
        TestApp.waitUntil(() -> current() instanceof com.telvavan.infoviewsims.fragment.teacher.UpdateStaff);
        TestApp.awaitNoLoadingDialog();
        androidx.fragment.app.Fragment u = current();
        type(u.getView(), R.id.etfname, "Ama");
        type(u.getView(), R.id.etlname, "Mensah-Owusu");
        type(u.getView(), R.id.etemail1, "not-an-email");
        view(u, R.id.btnsubmit).performClick();
        // A malformed e-mail address is refused with a toast before anything is saved.
        assertEquals(main.getString(R.string.invalid_email), TestApp.toast());
        type(u.getView(), R.id.etemail1, "ama@riverside.example");
        view(u, R.id.btnsubmit).performClick();
        // The save is detected through the Update_By_Employee field appearing on the first staff
        // record; the next assertion reads its value as the string "true".
        TestApp.waitUntil(() -> records("staff").get(0).getAsJsonObject().has("Update_By_Employee"));
        com.google.gson.JsonObject me = records("staff").get(0).getAsJsonObject();
        assertEquals("true", me.get("Update_By_Employee").getAsString());
        // The new last name is checked anywhere in the record's JSON text rather than under a
        // particular field.
        assertTrue(me.toString().contains("Mensah-Owusu"));
    }
}
