package com.telvavan.infoviewsims.administration;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** ADM-21 monthly notification limits of a student (categories must add up to the monthly limit). */
public class NotificationLimitTest extends AdminTestBase {

    private static final String[] CATEGORIES = {"Acct_Balance", "Attendance", "Behavior", "Bill", "Birthday", "Calendar",
            "Child_Assessment_Daily_Report", "Child_Assessment", "Class", "Grades", "Pick_Up_Drop_Off", "Receipt", "Report", "School"};

    private static void seedLimits() throws Exception {
        JsonObject o = new JsonObject();
        for (String route : new String[]{"SMS", "Email"}) {
            for (String c : CATEGORIES) {
                o.addProperty(route + "_" + c + "_Notification_Limit", "0");
                o.addProperty(route + "_" + c + "_Notification_Count", "0");
            }
            o.addProperty(route + "_Current_Month_Used", "0");
        }
        o.addProperty("Monthly_SMS_Limit", "10");
        o.addProperty("Monthly_Email_Limit", "0");
        o.addProperty("SMS_Bill_Notification_Limit", "10");
        o.addProperty("First_Name", "Kwame");
        o.addProperty("Middle_Name", "");
        o.addProperty("Last_Name", "Boateng");
        o.addProperty("Student_Identifier", 1);
        o.addProperty("Classroom_Identifier", 1);
        TestApp.post("notification_limit", o.toString());
    }

    private static View limitRow(ViewGroup rows, String key) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (key.equals(rows.getChildAt(i).getTag())) return rows.getChildAt(i);
        }
        throw new AssertionError("no row " + key);
    }

    @Test
    public void adm21_splitMonthlySmsLimitAcrossCategories() throws Exception {
        seedLimits();
        View v = open(R.id.btnstudentnotificationlimit).getView();
        pick(v, R.id.spclassroom, "Basic 4");
        ViewGroup rows = v.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> {
            pick(v, R.id.spstudent, "Kwame Boateng");
            pick(v, R.id.spnotificationtype, "SMS");
            return rows.getChildCount() > 0;
        });
        assertEquals(14, rows.getChildCount());
        type(limitRow(rows, "SMS_Bill_Notification_Limit"), R.id.edtlimit, "6");
        type(limitRow(rows, "SMS_Grades_Notification_Limit"), R.id.edtlimit, "5");
        v.findViewById(R.id.btnsubmit).performClick();
        assertTrue(TestApp.toast().startsWith("You cannot assign more limits"));
        type(limitRow(rows, "SMS_Grades_Notification_Limit"), R.id.edtlimit, "3");
        v.findViewById(R.id.btnsubmit).performClick();
        assertTrue(TestApp.toast().startsWith("You have unassigned limits"));
        type(limitRow(rows, "SMS_Grades_Notification_Limit"), R.id.edtlimit, "4");
        v.findViewById(R.id.btnsubmit).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.rbstudent).performClick();
        d.findViewById(R.id.btndone).performClick();
        TestApp.waitUntil(() -> "6".equals(TestApp.last("notification_limit").get("SMS_Bill_Notification_Limit").getAsString()));
        assertEquals("4", TestApp.last("notification_limit").get("SMS_Grades_Notification_Limit").getAsString());
    }
}
