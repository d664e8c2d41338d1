/*
 * Exercises the organization screens against the test server. A form filled with one organization
 * and one contact is submitted and checked in the organization and organization_person records.
 * Validation stops bad input with a toast before anything is stored. The review list opens an
 * update screen that saves into the same address, and a stopped server leaves the review empty
 * with an alert. fillOrganization is shared by the create tests and leaves submitting to each
 * test.
 */
package com.telvavan.infoviewsims.administration;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.administration.CreateOrganization;
import com.telvavan.infoviewsims.fragment.administration.ReviewOrganization;
import com.telvavan.infoviewsims.fragment.administration.UpdateOrganization;

import org.junit.Test;

/** Create an organization and its contact, review and update organizations. */
public class OrganizationsTest extends AdminTestBase {

    /**
     * Fills every create field with valid values, so a test can break a single field to trigger
     * one rule.
     */
    private View fillOrganization() {
        CreateOrganization f = open(R.id.btncreateorganization);
        View v = f.getView();
        type(v, R.id.etname, "Bright Futures Foundation");
        type(v, R.id.etlocation, "Osu");
        type(v, R.id.spmobileno1, "+233");
        type(v, R.id.etmobile1, "302111222");
        type(v, R.id.etemail1, "info@bright.example");
        type(v, R.id.etgaddress, "4 Oxford Street");
        type(v, R.id.etgcity, "Accra");
        type(v, R.id.etgcountry, "Ghana");
        type(v, R.id.etgstateprovince, "Greater Accra");
        type(v, R.id.etdistrict, "Osu Klottey");
        type(v, R.id.etgfname, "Yaw");
        type(v, R.id.etglname, "Darko");
        type(v, R.id.spmobilenog1, "+233");
        type(v, R.id.etmobileg1, "244555666");
        type(v, R.id.etgemail1, "yaw@bright.example");
        type(v, R.id.spgender, "Male");
        type(v, R.id.etgdob, "02/03/1985");
        return v;
    }

    @Test
    public void createOrganizationAndContact() {
        View v = fillOrganization();
        v.findViewById(R.id.btnsubmit).performClick();
        // The contact is stored after the organization, so waiting for the contact record means
        // both records exist.
        TestApp.waitUntil(() -> records("organization_person").size() == 1);
        JsonObject org = TestApp.last("organization");
        assertEquals("Bright Futures Foundation", org.get("Organization_Name").getAsString());
        // Country code and local number are joined with no separator into one stored phone field.
        assertEquals("+233302111222", org.get("Phone_Number_1").getAsString());
        JsonObject person = TestApp.last("organization_person");
        // The contact is linked to the new organization through the organization's identifier.
        assertEquals(org.get("Organization_Identifier").getAsInt(), person.get("Organization_Identifier").getAsInt());
        assertEquals("Darko", person.get("Last_Name").getAsString());
        // The day/month/year birth date entered on the form is stored year-first. Only the first
        // ten characters are compared, so any time part after the date is ignored.
        assertEquals("1985-03-02", person.get("Date_Of_Birth").getAsString().substring(0, 10));
    }

    @Test
    public void rulesBadEmailAndMissingCountryCode() {
        View v = fillOrganization();
        // A malformed email is caught first. Once it is fixed, a country name in the code field
        // gives the country-code error, and neither attempt stores an organization.
        type(v, R.id.etemail1, "info-at-bright");
        v.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.invalid_email), TestApp.toast());
        type(v, R.id.etemail1, "info@bright.example");
        type(v, R.id.spmobileno1, "Ghana");
        v.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.selectcountryerror), TestApp.toast());
        assertEquals(0, records("organization").size());
    }

    @Test
    public void reviewRowOpensUpdateAndSavesOrganization() throws Exception {
        // an organisation made on the create screen; Review organisations › its row: the update screen shows its
        // address and contact
        View v = fillOrganization();
        v.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> records("organization_person").size() == 1);
        // The address identifier is kept so the test can show the update changes the existing
        // address instead of creating a new one.
        int address = TestApp.last("organization").get("Address_Identifier").getAsInt();
        ReviewOrganization f = open(R.id.btnrevieworganization);
        ViewGroup rows = view(f, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        assertEquals("+233302111222", ((TextView) rows.getChildAt(0).findViewById(R.id.tvphone)).getText().toString());
        rows.getChildAt(0).performClick();
        TestApp.waitUntil(() -> current() instanceof UpdateOrganization);
        View u = current().getView();
        // The update screen fills its fields after loading, so the test waits for the contact's
        // first name before reading the district.
        TestApp.waitUntil(() -> "Yaw".contentEquals(((TextView) u.findViewById(R.id.etgfname)).getText()));
        assertEquals("Osu Klottey", ((TextView) u.findViewById(R.id.etdistrict)).getText().toString());
        type(u, R.id.etgcity, "Tema");
        u.findViewById(R.id.btnsubmit).performClick();
        // The stored organization embeds its address, whose city must now hold the new value while
        // the address identifier stays the same.
        TestApp.waitUntil(() -> "Tema".equals(TestApp.last("organization").getAsJsonObject("Organization_Address").get("City").getAsString()));
        assertEquals(address, TestApp.last("organization").get("Address_Identifier").getAsInt());
    }

    @Test
    public void failedLoadShowsErrorAndNoRows() {
        // With the server stopped, the review's load fails: an alert appears and no rows are
        // added.
        TestApp.stopServer();
        ReviewOrganization f = open(R.id.btnrevieworganization);
        TestApp.waitUntil(() -> !alert().isEmpty());
        assertEquals(0, ((ViewGroup) view(f, R.id.llayout)).getChildCount());
    }

    @Test
    public void organizationWithoutContactSavesAndCloses() throws Exception {
        // An organization is posted directly with an address but no contact person, to show the
        // update saves and closes without a contact.
        TestApp.post("organization", "{\"Organization_Name\":\"Hope Trust\",\"Organization_Details\":\"\","
                + "\"Phone_Number_1\":\"+233302000111\",\"Email_Address_1\":\"hope@trust.example\",\"Location\":\"Osu\","
                + "\"Certificate_Of_Incorporation\":\"\",\"Tax_Identification_Number\":\"\",\"Website\":\"\","
                + "\"Organization_Status\":\"Active\",\"School_Identifier\":1,\"Organization_Address\":{"
                + "\"Address_Line_1\":\"1 Ring Road\",\"City\":\"Accra\",\"Country\":\"Ghana\","
                + "\"State_Provice_Region\":\"Greater Accra\",\"District\":\"Osu Klottey\",\"Digital_Address\":\"\"}}");
        ReviewOrganization f = open(R.id.btnrevieworganization);
        ViewGroup rows = view(f, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        TestApp.waitUntil(() -> current() instanceof UpdateOrganization);
        View u = current().getView();
        TestApp.waitUntil(() -> "Osu Klottey".contentEquals(((TextView) u.findViewById(R.id.etdistrict)).getText()));
        // Waiting for loading to finish keeps the submit from landing while the screen is still
        // busy.
        TestApp.awaitNoLoadingDialog();
        type(u, R.id.etgcity, "Tema");
        u.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> "Tema".equals(TestApp.last("organization").getAsJsonObject("Organization_Address").get("City").getAsString()));
        // settle lets the screen close after saving, leaving the review list current again.
        TestApp.settle();
        assertTrue(current() instanceof ReviewOrganization);
    }
}
