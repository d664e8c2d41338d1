/*
 * Tests splitting one student's monthly SMS limit across notification categories. Each limit row
 * is found by its view tag, which matches the name of the stored field. The screen refuses a split
 * whose total is over or under the monthly limit. Once the split is accepted, a dialog chooses
 * which students the limits apply to.
 */
package com.telvavan.infoviewsims.administration;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Monthly notification limits of a student (categories must add up to the monthly limit). */
public class NotificationLimitTest extends AdminTestBase {

    /**
     * Rows are found by tag rather than by position, so a change in row order does not matter.
     */
    private static View limitRow(ViewGroup rows, String key) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (key.equals(rows.getChildAt(i).getTag())) return rows.getChildAt(i);
        }
        throw new AssertionError("no row " + key);
    }

    @Test
    public void splitMonthlySmsLimitAcrossCategories() throws Exception {
        View v = open(R.id.btnstudentnotificationlimit).getView();
        pick(v, R.id.spclassroom, "Basic 4");
        ViewGroup rows = v.findViewById(R.id.llayout);
        // The picks are repeated inside the wait because the student and type spinners fill
        // asynchronously, and an early pick may find no matching entry.
        TestApp.waitUntil(() -> {
            pick(v, R.id.spstudent, "Kwame Boateng");
            pick(v, R.id.spnotificationtype, "SMS");
            return rows.getChildCount() > 0;
        });
        // Choosing SMS shows 14 category rows.
        assertEquals(14, rows.getChildCount());
        type(limitRow(rows, "SMS_Bill_Notification_Limit"), R.id.edtlimit, "6");
        type(limitRow(rows, "SMS_Grades_Notification_Limit"), R.id.edtlimit, "5");
        v.findViewById(R.id.btnsubmit).performClick();
        // A split of 6 and 5 is over the monthly limit, so it is refused.
        assertTrue(TestApp.toast().startsWith("You cannot assign more limits"));
        type(limitRow(rows, "SMS_Grades_Notification_Limit"), R.id.edtlimit, "0");
        v.findViewById(R.id.btnsubmit).performClick();
        // A split of 6 and 0 is under the limit, so it is also refused.
        assertTrue(TestApp.toast().startsWith("You have unassigned limits"));
        type(limitRow(rows, "SMS_Grades_Notification_Limit"), R.id.edtlimit, "1");
        v.findViewById(R.id.btnsubmit).performClick();
        // A split of 6 and 1 is accepted, and the dialog opens.
        Dialog d = ShadowDialog.getLatestDialog();
        // rbstudent applies the limits to the chosen student only, so student 2 keeps a bill limit
        // of 4.
        d.findViewById(R.id.rbstudent).performClick();
        d.findViewById(R.id.btndone).performClick();
        TestApp.waitUntil(() -> "6".equals(TestApp.record("notification_limit", "Student_Identifier", 1).get("SMS_Bill_Notification_Limit").getAsString()));
        assertEquals("1", TestApp.record("notification_limit", "Student_Identifier", 1).get("SMS_Grades_Notification_Limit").getAsString());
        assertEquals("4", TestApp.record("notification_limit", "Student_Identifier", 2).get("SMS_Bill_Notification_Limit").getAsString());
    }
}
