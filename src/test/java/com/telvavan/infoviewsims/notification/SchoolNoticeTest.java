package com.telvavan.infoviewsims.notification;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.notification.SchoolNoticeFragment;
import com.telvavan.infoviewsims.fragment.notification.SchoolNotificationHistoryFragment;
import com.telvavan.infoviewsims.settings.HubTestBase;

import org.junit.Test;

/** Notification hub: the notice form's checks (NOT-01) and the history (NOT-02). */
public class SchoolNoticeTest extends HubTestBase {

    private SchoolNoticeFragment notice() {
        return hub(main.getString(R.string.sims_dashboard_notification), SchoolNoticeFragment.class);
    }

    @Test
    public void schoolWideNoticeNeedsATypeAndIsSent() {
        SchoolNoticeFragment n = notice();
        type(n.getView(), R.id.etmsg, "School closes at noon on Friday.");
        view(n, R.id.btnsend).performClick();
        assertEquals(main.getResources().getStringArray(R.array.notificationtype)[0], TestApp.toast());
        assertEquals(0, records("school_notification/lg").size());

        type(n.getView(), R.id.spnoticetype, "Event");
        view(n, R.id.btnsend).performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitUntil(() -> records("school_notification/lg").size() == 1);
        com.google.gson.JsonObject sent = TestApp.last("school_notification/lg");
        assertEquals("Event", sent.get("Notification_Type").getAsString());
        assertEquals("School", sent.get("Notification_Scope").getAsString());
        assertEquals("School closes at noon on Friday.", sent.get("Notification_Message").getAsString());
    }

    @Test
    public void historyListsSentNotices() throws Exception {
        TestApp.post("school_notification/history", "{\"School_Identifier\":1,\"Notification_Type\":\"General\","
                + "\"Notification_Message\":\"Sports day on Friday\",\"Created_Datetime\":\"2026-09-10T08:00:00.000Z\","
                + "\"Created_By\":\"Ama Mensah\",\"Message_s3_URL\":\"\"}");
        SchoolNoticeFragment n = notice();
        SchoolNotificationHistoryFragment h = tap(R.id.btnschoolnotificationhistory);
        type(h.getView(), R.id.etstartdate, "");
        type(h.getView(), R.id.etenddate, "");
        view(h, R.id.submit).performClick();
        ViewGroup rows = view(h, R.id.linearlayout);
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        View row = rows.getChildAt(0);
        assertEquals("General", ((TextView) row.findViewById(R.id.tvtype)).getText().toString());
        assertEquals("Ama Mensah", ((TextView) row.findViewById(R.id.tvcreatedby)).getText().toString());

        row.performClick(); // the notice's details › New Notice: a notice form filled with its text
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null
                && main.getSupportFragmentManager().findFragmentByTag("dialog").getView() != null);
        main.getSupportFragmentManager().findFragmentByTag("dialog").requireView().findViewById(R.id.btnupdate).performClick();
        TestApp.waitUntil(() -> current() instanceof SchoolNoticeFragment && current() != n && current().getView() != null);
        SchoolNoticeFragment copy = (SchoolNoticeFragment) current();
        assertEquals("Sports day on Friday", TestApp.text(copy.getView(), R.id.etmsg));
    }

    @Test
    public void historyRejectsBadAndReversedDates() {
        notice();
        SchoolNotificationHistoryFragment h = tap(R.id.btnschoolnotificationhistory);
        type(h.getView(), R.id.etstartdate, "31/02/2026");
        type(h.getView(), R.id.etenddate, "01/03/2026");
        view(h, R.id.submit).performClick();
        assertEquals(main.getString(R.string.datevaliderror), TestApp.toast());
        type(h.getView(), R.id.etstartdate, "10/03/2026");
        view(h, R.id.submit).performClick();
        assertEquals(main.getString(R.string.dateerror), TestApp.toast());
    }
}
