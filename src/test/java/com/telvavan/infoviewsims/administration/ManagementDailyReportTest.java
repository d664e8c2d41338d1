package com.telvavan.infoviewsims.administration;

import static org.junit.Assert.*;

import android.view.View;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.administration.ManagementDailyReportFragment;

import org.junit.Test;

/** Management daily report. */
public class ManagementDailyReportTest extends AdminTestBase {

    @Test
    public void reportOfADayGoesToTheSchoolEmail() {
        View button = hubButton(R.id.btnmanagementdailyreport);
        // The app hides this hub button on purpose (AdministrationFragment sets it GONE);
        // its own click listener still opens the screen, so the test presses the hidden button.
        assertEquals(View.GONE, button.getVisibility());
        button.performClick();
        TestApp.awaitNoLoadingDialog();
        ManagementDailyReportFragment f = (ManagementDailyReportFragment) current();
        View v = f.getView();
        // the recipient defaults to the school's e-mail of the stand-in's school record
        String schoolEmail = records("school").get(0).getAsJsonObject().get("School_Email").getAsString();
        assertEquals(schoolEmail, ((android.widget.TextView) v.findViewById(R.id.etemail)).getText().toString());
        type(v, R.id.etdate, "10/12/2026");
        clickAndAwaitRecords(v.findViewById(R.id.btnsubmit), "school/management_daily_report", 0);
        JsonObject request = TestApp.last("school/management_daily_report");
        assertEquals("2026-12-10", request.get("Report_Date").getAsString());
        assertEquals(schoolEmail, request.get("Recepient_Email").getAsString());
        assertEquals(1, request.get("School_Identifier").getAsInt());
        // the screen shows the stand-in's answer
        TestApp.waitUntil(() -> "Record has been inserted.".equals(alert()));
    }
}
