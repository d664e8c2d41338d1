/*
 * Drives the backend-service-settings screen and the school-network screen through their views,
 * then checks what reaches the backend records. The service tests pick a service, a day and a
 * period from dropdowns, submit, and read back the stored frequency and value. The network tests
 * post one extra network and wait until both rows are drawn. They then either join one network,
 * leave the other, confirm and check the membership records, or open a network's detail dialog.
 * Views filled asynchronously are read only after TestApp.waitUntil has polled for the expected
 * state.
 */
package com.telvavan.infoviewsims.administration;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.administration.BackendServiceSettings;
import com.telvavan.infoviewsims.fragment.administration.SchoolNetworkProctection;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Backend service schedules, school networks (with the network detail dialog). */
public class SettingsAndNetworksTest extends AdminTestBase {

    @Test
    public void chooseServiceShowsItsScheduleAndSaveStoresNewDay() throws Exception {
        BackendServiceSettings f = open(R.id.btnchildassessmentnotificationsettings);
        View v = f.getView();
        // Submitting before any service is chosen must raise the "Select service" alert instead of
        // saving.
        v.findViewById(R.id.btnsubmit).performClick();
        assertEquals("Select service", alert());
        // Waits until the service dropdown has an adapter holding exactly one entry, so pick has a
        // loaded service to choose; before loading, getAdapter can still be null.
        TestApp.waitUntil(() -> ((android.widget.AutoCompleteTextView) v.findViewById(R.id.spservice)).getAdapter() != null
                && ((android.widget.AutoCompleteTextView) v.findViewById(R.id.spservice)).getAdapter().getCount() == 1);
        pick(v, R.id.spservice, "Child Assessment Report");
        // Choosing the service fills the day field from its stored schedule, which is friday here.
        assertEquals("friday", ((TextView) v.findViewById(R.id.spday)).getText().toString());
        pick(v, R.id.spday, "monday");
        pick(v, R.id.spperiod, "monthly");
        v.findViewById(R.id.btnsubmit).performClick();
        // The save completes asynchronously, so this polls until the first stored setting shows
        // the new monthly period. The day is then checked in the JSON array text of
        // Service_Setting_Value.
        TestApp.waitUntil(() -> "monthly".equals(records("school/backend_service_setting").get(0).getAsJsonObject()
                .get("Service_Setting_Frequency").getAsString()));
        assertTrue(records("school/backend_service_setting").get(0).getAsJsonObject()
                .get("Service_Setting_Value").toString().contains("monday"));
    }

    @Test
    public void switchPromptSavesPreviousServiceAndAllowsNextPick() throws Exception {
        // Posts a second service with a monthly schedule on monday, so that switching services has
        // a target with a known day.
        TestApp.post("school/backend_service_setting", "{\"School_Backend_Service_Setting_Identifier\":2,\"Service_Type\":\"Fee Reminder\","
                + "\"School_Identifier\":1,\"Service_Setting_Frequency\":\"monthly\",\"Service_Setting_Value\":[\"monday\"]}");
        View v = ((BackendServiceSettings) open(R.id.btnchildassessmentnotificationsettings)).getView();
        pick(v, R.id.spservice, "Child Assessment Report");
        pick(v, R.id.spday, "tuesday");
        // Changing the service while the previous one has an edited day brings up a save prompt
        // naming the previous service.
        pick(v, R.id.spservice, "Fee Reminder");
        assertEquals("Save settings for Child Assessment Report?", alert());
        // confirm accepts the prompt and settle lets the save run; afterwards the first record's
        // value holds tuesday.
        TestApp.confirm();
        TestApp.settle();
        assertTrue(records("school/backend_service_setting").get(0).getAsJsonObject()
                .get("Service_Setting_Value").toString().contains("tuesday"));
        // Picking Fee Reminder again after the prompt must show the monday stored for it, not the
        // tuesday just saved for the other service.
        pick(v, R.id.spservice, "Fee Reminder");
        assertEquals("monday", ((TextView) v.findViewById(R.id.spday)).getText().toString());
    }

    /**
     * Shared setup: posts a second network, opens the network screen and blocks until its list
     * holds two rows, so callers can index rows 0 and 1 directly.
     */
    private SchoolNetworkProctection networks() throws Exception {
        TestApp.post("networks", "{\"Network_Identifier\":2,\"Network_Name\":\"Coastal Schools Network\","
                + "\"Network_Description\":\"Fee defaulter alerts\",\"Network_Status\":\"Active\"}");
        SchoolNetworkProctection f = open(R.id.btnschoolnetworkprotection);
        ViewGroup rows = view(f, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        return f;
    }

    @Test
    public void joinOneNetworkAndLeaveAnother() throws Exception {
        SchoolNetworkProctection f = networks();
        ViewGroup rows = view(f, R.id.llayout);
        // rows come sorted by name: Coastal (2), then Greater Accra (1, joined in the seed)
        assertEquals("Joined", ((TextView) rows.getChildAt(1).findViewById(R.id.btnjoin)).getText().toString());
        // Both changes are made before a single submit: leave the network in row 1, join the one
        // in row 0.
        rows.getChildAt(1).findViewById(R.id.btnleave).performClick();
        rows.getChildAt(0).findViewById(R.id.btnjoin).performClick();
        f.getView().findViewById(R.id.btnsubmit).performClick();
        // Submit opens a confirmation AlertDialog. It is found among all shown dialogs by type,
        // and its positive button is pressed.
        TestApp.waitUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog));
        ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).findFirst()
                .map(d -> ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)).get().performClick();
        // Waits for two membership records, the first turned Inactive by the leave. The last
        // record is the join, with network 2 and Active status.
        TestApp.waitUntil(() -> records("school/school_network").size() == 2
                && "Inactive".equals(records("school/school_network").get(0).getAsJsonObject().get("School_Network_Status").getAsString()));
        JsonObject joined = TestApp.last("school/school_network");
        assertEquals("2", joined.get("Network_Identifier").getAsString());
        assertEquals("Active", joined.get("School_Network_Status").getAsString());
        assertEquals("Riverside Academy", joined.get("School_Name").getAsString()); // as the network list reads it
    }

    @Test
    public void rowOpensNetworkDetail() throws Exception {
        SchoolNetworkProctection f = networks();
        ((ViewGroup) view(f, R.id.llayout)).getChildAt(0).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        Dialog d = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertEquals("Coastal Schools Network", ((TextView) d.findViewById(R.id.tvtitle)).getText().toString());
        ViewGroup items = d.findViewById(R.id.llitemsrevenue);
        TestApp.waitUntil(() -> items.getChildCount() > 0);
        assertEquals("Fee defaulter alerts", ((TextView) items.getChildAt(0).findViewById(R.id.tvinfo)).getText().toString());
    }
}
