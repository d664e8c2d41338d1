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

/** ADM-20 notification settings of a staff member, with the push settings behind them. */
public class NotificationSettingsTest extends AdminTestBase {

    /** The settings screen (after push settings are refused with no one picked) for the staff member Ama Mensah. */
    private View staffSettings() {
        View v = ((NotificationSettingFragment) open(R.id.btnnotificationsettings)).getView();
        v.findViewById(R.id.tvpush).performClick();
        assertTrue(TestApp.toast().contains(main.getResources().getStringArray(R.array.selectstaff)[0]));
        pick(v, R.id.sptype, "Staff");
        pick(v, R.id.spstaff, "Ama Mensah");
        return v;
    }

    @Test
    public void adm20_staffSettingsLoadAndAreSavedWithThePushSettings() throws Exception {
        TestApp.post("school_notification_setting", "{\"Staff_Identifier\":1,\"School_Identifier\":1,\"SMS_Notification_Allowed\":\"1\",\"Email_Notification_Allowed\":\"0\"}");
        TestApp.post("push_notification_setting", "{\"Person_Identifier\":10,\"School_Identifier\":1,\"Push_Notification_Allowed\":\"1\",\"Push_Attendance_Notification_Allowed\":\"1\"}");
        View v = staffSettings();
        CheckBox sms = v.findViewById(R.id.chkenablesmsnotifications);
        TestApp.waitUntil(sms::isChecked);
        ((CheckBox) v.findViewById(R.id.chkenableemailnotifications)).setChecked(true);
        v.findViewById(R.id.btnupdate).performClick();
        TestApp.waitUntil(() -> "1".equals(TestApp.last("school_notification_setting").get("Email_Notification_Allowed").getAsString()));
        v = staffSettings();
        TestApp.waitUntil(((CheckBox) v.findViewById(R.id.chkenableemailnotifications))::isChecked);
        assertTrue(((CheckBox) v.findViewById(R.id.chkenablesmsnotifications)).isChecked());
        v.findViewById(R.id.tvpush).performClick();
        TestApp.waitUntil(() -> current() instanceof PushNotificationSettings);
        View p = current().getView();
        assertEquals("Ama Mensah", ((TextView) p.findViewById(R.id.tvname)).getText().toString());
        CheckBox attendance = p.findViewById(R.id.chkattendance);
        TestApp.waitUntil(attendance::isChecked);
        attendance.setChecked(false);
        ((CheckBox) p.findViewById(R.id.chkbill)).setChecked(true);
        p.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> "0".equals(TestApp.last("push_notification_setting").get("Push_Attendance_Notification_Allowed").getAsString()));
        JsonObject s = TestApp.last("push_notification_setting");
        assertEquals(1, records("push_notification_setting").size());
        assertEquals("1", s.get("Push_Bill_Notification_Allowed").getAsString());
        assertEquals("1", s.get("Push_Notification_Allowed").getAsString());
    }
}
