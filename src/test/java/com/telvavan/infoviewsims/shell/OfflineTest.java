/*
 * Tests of ParseController while ConnectivityManager reports no network. A titled POST is kept as
 * a local draft instead of reaching the server. The draft is listed and can be filtered or deleted
 * on the Offline Drafts screen, and it is sent once the connectivity broadcast arrives with the
 * network back. GETs are tested too: without a name they fail, and with an apiName they are
 * answered from the local api cache. Listener results land in one-element arrays that waitUntil
 * checks; tearDown stops the server and turns the network back on.
 */
package com.telvavan.infoviewsims.shell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.fragment.OfflineDrafts;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.services.NetworkChangeReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** Offline drafts, resending them when the network returns (ParseController's offline path). */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    /**
     * Null until a listener answers. JUnit builds a new test instance per test, so each test
     * starts with it empty.
     */
    private final String[] answer = new String[1];

    @Before
    public void setUp() throws Exception {
        Shell.noPing();
        TestApp.startServer();
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
        // The network is restored here, so a test that ends offline does not leave later tests
        // without a network.
        Shell.setOnline(true);
    }

    /** A titled write made without a network: kept as a draft, the caller hears the offline note. */
    private void postOffline(MainActivity main, String title, String body) {
        // Switched off before the ParseController is built, so that call takes the offline path.
        Shell.setOnline(false);
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "school/calendar");
        params.put("body", body);
        // The title is what the drafts list later shows in tvname.
        params.put("title", title);
        // The outcome lands in answer[0]: the result on success, or "failed " plus the message on
        // failure.
        new ParseController(main, ParseController.HttpMethod.POST, params, true, "", new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                answer[0] = result;
            }

            @Override
            public void onFailed(String message) {
                answer[0] = "failed " + message;
            }
        });
        TestApp.waitUntil(() -> answer[0] != null);
        // The message must mention "Offline"; assertTrue shows answer[0] as its failure text.
        assertTrue(answer[0], answer[0].contains("Offline"));
    }

    private RecyclerView.ViewHolder draftRow(MainActivity main, int position) {
        TestApp.openDrawerRow(main, main.getString(R.string.offline_drafts));
        OfflineDrafts drafts = (OfflineDrafts) TestApp.screen(main);
        RecyclerView list = drafts.getView().findViewById(R.id.rlayout);
        // A RecyclerView builds no view holders until it is measured and laid out. Without these
        // two calls, findViewHolderForAdapterPosition would return null.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void offlinePostIsDraftedListedAndResentWhenOnline() {
        MainActivity main = TestApp.login();
        // The count before the post lets the test prove nothing reached the server while offline,
        // and find the resent record at index before.
        int before = TestApp.server.records("school/calendar").size();
        postOffline(main, "Create School Calendar", "{\"Event_Name\":\"Sports day\",\"School_Identifier\":1}");
        assertEquals(before, TestApp.server.records("school/calendar").size());

        RecyclerView.ViewHolder row = draftRow(main, 0);
        assertEquals("Create School Calendar", ((TextView) row.itemView.findViewById(R.id.tvname)).getText().toString());

        Shell.setOnline(true);
        // Switching the network on alone sends nothing; the resend starts from this broadcast to
        // NetworkChangeReceiver.
        networkChanged(main);
        TestApp.waitUntil(() -> TestApp.server.records("school/calendar").size() > before);
        assertFalse(NetworkChangeReceiver.isOffline);
        assertEquals("Sports day", TestApp.server.records("school/calendar").get(before).getAsJsonObject()
                .get("Event_Name").getAsString());
        // The create-draft table empties once the draft has been sent.
        TestApp.waitUntil(() -> new DatabaseHelper(main).getAllCreateRecords().isEmpty());
    }

    /**
     * The connectivity broadcast to MainActivity's receiver. Android hands a receiver registered by an
     * activity that activity as context (Robolectric's own dispatch would hand the base context).
     */
    private static void networkChanged(MainActivity main) {
        // Keeps the last matching registered receiver; if none is registered, receiver stays null
        // and onReceive throws a NullPointerException.
        BroadcastReceiver receiver = null;
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof NetworkChangeReceiver) {
                receiver = w.broadcastReceiver;
            }
        }
        receiver.onReceive(main, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void draftDeletedFromTheList() {
        MainActivity main = TestApp.login();
        postOffline(main, "Setup School Currency", "{}");
        Shell.setOnline(true);
        RecyclerView.ViewHolder row = draftRow(main, 0);
        // the creation-date filter (picked as dd/MM/yyyy): another day hides the draft, a blank date shows all again
        android.widget.EditText date = TestApp.screen(main).getView().findViewById(R.id.etdate);
        RecyclerView.Adapter<?> adapter = ((RecyclerView) TestApp.screen(main).getView().findViewById(R.id.rlayout)).getAdapter();
        TestApp.screen(main).getView().findViewById(R.id.imgdate).performClick();
        TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so (2000, 0, 1) is 1 January 2000, shown as 01/01/2000. That is
        // a day other than the draft's creation, so the list drops to zero items.
        picker.updateDate(2000, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitUntil(() -> date.length() > 0);
        assertEquals("01/01/2000", date.getText().toString());
        assertEquals(0, adapter.getItemCount());
        // Clearing the text alone, with no button, brings the draft back as the one item.
        date.setText("");
        assertEquals(1, adapter.getItemCount());
        // Fetched again after the filter changes, so the holder clicked belongs to the current
        // binding.
        row = draftRow(main, 0);
        row.itemView.findViewById(R.id.imgdelete).performClick();
        // Nothing is left in the draft table for the logged-in user's id after the delete.
        assertTrue(new DatabaseHelper(main).getUIBody(new com.telvavan.infoviewsims.UserPreference(main).getUserId()).isEmpty());
    }

    /** A GET without a network fails as if nothing came back; a named GET is answered from the api cache. */
    @Test
    public void offlineGetFailsOrComesFromCache() {
        MainActivity main = TestApp.login();
        // Seeds the api cache under the name "getCurrency" for id 1.
        new DatabaseHelper(main).saveCachedAPIs(1, "getCurrency", "[{\"Currency_Name\":\"Ghana Cedi\"}]");
        Shell.setOnline(false);
        String[] plain = new String[1];
        Map<String, String> params = new HashMap<>();
        params.put("url", Constant.URL + "transaction/currencies?school_id=1");
        // No apiName yet, so this GET has no cache entry to fall back on and fails with
        // EMPTY_RESPONSE.
        new ParseController(main, ParseController.HttpMethod.GET, params, false, "", listener(plain));
        // Adding apiName to the same map names the cache entry that the second GET is answered
        // from.
        params.put("apiName", "getCurrency");
        new ParseController(main, ParseController.HttpMethod.GET, params, false, "", listener(answer));
        TestApp.waitUntil(() -> plain[0] != null && answer[0] != null);
        assertEquals("failed " + ParseController.EMPTY_RESPONSE, plain[0]);
        assertTrue(answer[0].contains("Ghana Cedi"));

        // online but the server can't be reached: the named GET falls back to the cache too
        Shell.setOnline(true);
        // The network is on but the server is stopped, so the request cannot be answered and the
        // named GET falls back to the cache.
        TestApp.stopServer();
        answer[0] = null;
        new ParseController(main, ParseController.HttpMethod.GET, params, false, "", listener(answer));
        TestApp.waitUntil(() -> answer[0] != null);
        assertTrue(answer[0].contains("Ghana Cedi"));
    }

    /**
     * Writes the result or "failed " plus the message into slot 0 of the given array, so each call
     * can use its own slot.
     */
    private static ParseController.AsyncTaskCompleteListener listener(String[] into) {
        return new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String result) {
                into[0] = result;
            }

            @Override
            public void onFailed(String message) {
                into[0] = "failed " + message;
            }
        };
    }
}
