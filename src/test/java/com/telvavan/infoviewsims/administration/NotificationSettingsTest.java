/*
 * Drives the notification-setting screen through the admin test base. Each test opens the screen,
 * picks a person type and either one person or every person of that type, ticks a channel and
 * presses update. It then polls the test server until the school_notification_setting records
 * appear and reads their flags back. The push settings screen opens from the same screen's push
 * link, and it only opens once a person has been picked. Before that, the same link only toasts.
 */
package com.telvavan.infoviewsims.administration;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.administration.NotificationSettingFragment;
import com.telvavan.infoviewsims.fragment.administration.PushNotificationSettings;

import org.junit.Test;

/** Notification settings of a teacher and of all staff, with the push settings behind them, from none stored. */
public class NotificationSettingsTest extends AdminTestBase {

    /** The settings screen for a person of a type (after push settings are refused with no one picked). */
    private View settings(String type, String name) {
        // The push link is pressed before any type or person is chosen, which is what produces the
        // select-staff toast; after a pick, the same press navigates instead.
        View v = ((NotificationSettingFragment) open(R.id.btnnotificationsettings)).getView();
        v.findViewById(R.id.tvpush).performClick();
        assertTrue(TestApp.toast().contains(main.getResources().getStringArray(R.array.selectstaff)[0]));
        pick(v, R.id.sptype, type);
        // The person spinner follows the type: "Staff" uses the staff spinner, and any other type
        // uses the teacher spinner.
        pick(v, type.equals("Staff") ? R.id.spstaff : R.id.spteacher, name);
        // Picking a person loads that person's stored settings. Waiting for the loading dialog to
        // close stops checkbox reads and clicks from racing that load.
        TestApp.awaitNoLoadingDialog();
        return v;
    }

    @Test
    public void firstSettingsOfATeacherAreStoredAndLoad() {
        View v = settings("Teacher", "Kofi Owusu");
        ((CheckBox) v.findViewById(R.id.chkenablesmsnotifications)).setChecked(true);
        v.findViewById(R.id.btnupdate).performClick();
        // The update is written asynchronously, so the test polls until teacher 1's record exists
        // before reading its flag, which is stored as the string "1".
        TestApp.waitUntil(() -> TestApp.record("school_notification_setting", "Teacher_Identifier", 1) != null);
        assertEquals("1", TestApp.record("school_notification_setting", "Teacher_Identifier", 1).get("SMS_Notification_Allowed").getAsString());
        // A freshly opened screen is used, so the ticked box can only come from the stored setting
        // being loaded back, not from the old view.
        CheckBox sms = settings("Teacher", "Kofi Owusu").findViewById(R.id.chkenablesmsnotifications);
        TestApp.waitUntil(sms::isChecked);
    }

    @Test
    public void allStaffAndThePushSettingsOfAmaMensah() {
        View v = settings("Staff", "Ama Mensah");
        v.findViewById(R.id.chkall).performClick();
        ((CheckBox) v.findViewById(R.id.chkenableemailnotifications)).setChecked(true);
        v.findViewById(R.id.btnupdate).performClick();
        // With the all box ticked, one update writes a setting for each staff record. Completion
        // is therefore detected when the two record counts match, e.g. 5 staff give 5 settings.
        TestApp.waitUntil(() -> records("school_notification_setting").size() == records("staff").size());
        // Staff 1's record shows that the batch write carried the email flag.
        assertEquals("1", TestApp.record("school_notification_setting", "Staff_Identifier", 1).get("Email_Notification_Allowed").getAsString());
        v = settings("Staff", "Ama Mensah");
        TestApp.waitUntil(((CheckBox) v.findViewById(R.id.chkenableemailnotifications))::isChecked);
        // Now that a person is picked, the push link opens the push settings screen for that
        // person, whose name it shows.
        v.findViewById(R.id.tvpush).performClick();
        TestApp.waitUntil(() -> current() instanceof PushNotificationSettings);
        View p = current().getView();
        assertEquals("Ama Mensah", ((TextView) p.findViewById(R.id.tvname)).getText().toString());
        ((CheckBox) p.findViewById(R.id.chkpush)).setChecked(true);
        ((CheckBox) p.findViewById(R.id.chkbill)).setChecked(true);
        p.findViewById(R.id.btnsubmit).performClick();
        // Exactly one push record is expected. Ticked boxes are stored as "1", and the unticked
        // attendance box as "0".
        TestApp.waitUntil(() -> records("push_notification_setting").size() == 1);
        JsonObject s = TestApp.record("push_notification_setting", "Person_Identifier", 10);
        assertEquals("1", s.get("Push_Bill_Notification_Allowed").getAsString());
        assertEquals("1", s.get("Push_Notification_Allowed").getAsString());
        assertEquals("0", s.get("Push_Attendance_Notification_Allowed").getAsString());
    }

    @Test
    public void allTeachersWithNoTeacherPicked() {
        // No teacher is picked here: with the all box ticked, update goes ahead without a single
        // person.
        View v = ((NotificationSettingFragment) open(R.id.btnnotificationsettings)).getView();
        pick(v, R.id.sptype, "Teacher");
        v.findViewById(R.id.chkall).performClick();
        ((CheckBox) v.findViewById(R.id.chkenablesmsnotifications)).setChecked(true);
        v.findViewById(R.id.btnupdate).performClick();
        // Success is seen as the screen leaving the notification setting fragment, after which
        // teacher 1 holds the SMS flag.
        TestApp.waitUntil(() -> !(current() instanceof NotificationSettingFragment));
        assertEquals("1", TestApp.record("school_notification_setting", "Teacher_Identifier", 1).get("SMS_Notification_Allowed").getAsString());
    }
}
