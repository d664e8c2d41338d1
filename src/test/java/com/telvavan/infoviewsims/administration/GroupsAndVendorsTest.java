/*
 * Tests the vendor and school group screens by driving each one through its hub button, typing
 * into its fields and clicking submit. Each test then checks either the toast or alert the screen
 * shows, or the records the server holds under school/vendors and school/groups. The validation
 * tests assert on toasts and then check that nothing was stored. The failure test stops the server
 * before it submits.
 */
package com.telvavan.infoviewsims.administration;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.administration.CreateNewVendorFragment;
import com.telvavan.infoviewsims.fragment.administration.CreateSchoolGroup;
import com.telvavan.infoviewsims.fragment.administration.ReviewSchoolGroup;
import com.telvavan.infoviewsims.fragment.administration.UpdateSchoolGroup;

import org.junit.Test;

/** Vendor, create group, review and update groups. */
public class GroupsAndVendorsTest extends AdminTestBase {

    @Test
    public void createVendorStoresIt() {
        CreateNewVendorFragment f = open(R.id.btnsetupnewvendor);
        View v = f.getView();
        type(v, R.id.etvendorname, "Accra Stationers");
        type(v, R.id.etvendoremail, "sales@stationers.example");
        type(v, R.id.etvendormobile, "0244123456");
        // The count taken before the click is passed to clickAndAwaitRecords as its baseline, so
        // the record read by TestApp.last afterwards is the new vendor.
        int before = records("school/vendors").size();
        clickAndAwaitRecords(v.findViewById(R.id.btnsubmit), "school/vendors", before);
        assertEquals("Accra Stationers", TestApp.last("school/vendors").get("Vendor_Name").getAsString());
        assertEquals("sales@stationers.example", TestApp.last("school/vendors").get("Vendor_Email_Address").getAsString());
    }

    @Test
    public void vendorRulesEmptyNameAndBadEmail() {
        CreateNewVendorFragment f = open(R.id.btnsetupnewvendor);
        View v = f.getView();
        v.findViewById(R.id.btnsubmit).performClick();
        // Submitting a blank form is refused with a toast that begins with the enter string.
        assertTrue(TestApp.toast().startsWith(main.getString(R.string.enter)));
        type(v, R.id.etvendorname, "Accra Stationers");
        // With a name present, a malformed email is the next thing refused, and the toast is
        // exactly the invalid_email string.
        type(v, R.id.etvendoremail, "not-an-email");
        v.findViewById(R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.invalid_email), TestApp.toast());
        // Neither refused submit reaches the server, so the vendor list stays at zero, which also
        // means the server starts with no vendors.
        assertEquals(0, records("school/vendors").size());
    }

    @Test
    public void createGroupStoresItWithType() {
        CreateSchoolGroup f = open(R.id.btncreateschoolgroup);
        View v = f.getView();
        type(v, R.id.etgroupname, "Debate Club");
        type(v, R.id.etgroupdesc, "Friday debates");
        v.findViewById(R.id.btnsubmit).performClick();
        // A name and description are not enough: until a group type is chosen, submit gives a
        // toast starting with the select string.
        assertTrue(TestApp.toast().startsWith(main.getString(R.string.select)));
        ((Spinner) v.findViewById(R.id.spgrouptype)).setSelection(3);
        // The spinner position set just above is expected to store the type Student, as the last
        // assertion checks.
        int before = records("school/groups").size();
        clickAndAwaitRecords(v.findViewById(R.id.btnsubmit), "school/groups", before);
        assertEquals("Debate Club", TestApp.last("school/groups").get("Group_Name").getAsString());
        assertEquals("Student", TestApp.last("school/groups").get("Group_Type").getAsString());
    }

    @Test
    public void failedCallShowsError() {
        CreateSchoolGroup f = open(R.id.btncreateschoolgroup);
        View v = f.getView();
        type(v, R.id.etgroupname, "Debate Club");
        ((Spinner) v.findViewById(R.id.spgrouptype)).setSelection(1);
        // With the server stopped, the submit cannot succeed, so the test waits for an error alert
        // instead of a record.
        TestApp.stopServer();
        v.findViewById(R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> !alert().isEmpty());
        // The typed group name must still be in its field after the failed call.
        assertEquals("Debate Club", ((android.widget.TextView) v.findViewById(R.id.etgroupname)).getText().toString());
    }

    @Test
    public void reviewListsGroupsAndRowUpdatesGroup() {
        ReviewSchoolGroup f = open(R.id.btnreviewschoolgroup);
        ViewGroup rows = view(f, R.id.llayout);
        // The list fills asynchronously, so the test waits for exactly two groups, with Science
        // Club in the first row.
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        View first = rows.getChildAt(0);
        assertEquals("Science Club", ((android.widget.TextView) first.findViewById(R.id.tvgroupname)).getText().toString());
        first.performClick();
        // Tapping a row replaces the screen with UpdateSchoolGroup, so the test waits for the
        // current fragment to change before it reads its view.
        TestApp.waitUntil(() -> current() instanceof UpdateSchoolGroup);
        View u = current().getView();
        type(u, R.id.etgroupname, "Science and Robotics Club");
        u.findViewById(R.id.btnsubmit).performClick();
        // Only the name is edited, and the wait ends once the first stored group carries it.
        TestApp.waitUntil(() -> "Science and Robotics Club".equals(
                records("school/groups").get(0).getAsJsonObject().get("Group_Name").getAsString()));
        // Group_Type must still be Student, which shows that the update keeps the fields it did
        // not touch.
        assertEquals("Student", records("school/groups").get(0).getAsJsonObject().get("Group_Type").getAsString());
    }
}
