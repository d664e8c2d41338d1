/*
 * Drives the Buy SMS / Request support hub through its screens and checks what each path shows or
 * records: the SMS bundle list, the refusal of Buy with nothing chosen, a declined mobile money
 * payment, a second Buy after the payment dialog was cancelled, and the remote support request
 * with its date checks. Each test first opens the hub with paid(), then taps into a sub-screen and
 * waits for lists that fill asynchronously before clicking their first row. The payment dialog is
 * found in the activity's fragment manager under the tag "dialog", so tests wait for it to exist,
 * and sometimes for the loading dialog to close, before reading its view.
 */
package com.telvavan.infoviewsims.paidservices;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.Button;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.paidservices.BuyNotification;
import com.telvavan.infoviewsims.fragment.paidservices.BuySMSRequestSupport;
import com.telvavan.infoviewsims.settings.HubTestBase;

import org.junit.Test;

/** Buy SMS / Request support hub. */
public class PaidServicesTest extends HubTestBase {

    /**
     * Opens the hub from the main screen by its label string and returns it typed as the hub
     * fragment; every test calls it first, though each goes on to use the screen that tap returns.
     */
    private BuySMSRequestSupport paid() {
        return hub(main.getString(R.string.buysms_requestsupport), BuySMSRequestSupport.class);
    }

    @Test
    public void smsBundlesComeFromPrepaidServices() {
        paid();
        BuyNotification b = tap(R.id.btnbuynotification);
        // Choosing the SMS tab is what loads the bundle rows, so the bundle list stays empty until
        // this click.
        view(b, R.id.tvsms).performClick();
        ViewGroup bundles = view(b, R.id.llayout1);
        // The rows arrive asynchronously; reading child 0 before this wait would hit an empty
        // layout.
        TestApp.waitUntil(() -> bundles.getChildCount() > 0);
        assertEquals("500 SMS credits", ((Button) bundles.getChildAt(0).findViewById(R.id.btnleft)).getText().toString());
    }

    @Test
    public void buyNeedsAChoice() {
        paid();
        BuyNotification b = tap(R.id.btnbuynotification);
        // No bundle or route is picked yet, so the screen refuses with a toast instead of opening
        // payment.
        view(b, R.id.btnbuy).performClick();
        assertEquals("Select at Least One", TestApp.toast());
    }

    @Test
    public void declinedMobileMoneyBuysNothingAndSaysSo() {
        paid();
        BuyNotification b = tap(R.id.btnbuynotification);
        view(b, R.id.tvsms).performClick();
        ViewGroup bundles = view(b, R.id.llayout1);
        TestApp.waitUntil(() -> bundles.getChildCount() > 0);
        bundles.getChildAt(0).findViewById(R.id.btnleft).performClick();
        ViewGroup routes = view(b, R.id.llayout2);
        TestApp.waitUntil(() -> routes.getChildCount() > 0);
        // A route has to be picked as well as a bundle before Buy goes on to the payment dialog.
        routes.getChildAt(0).findViewById(R.id.btnleft).performClick();
        view(b, R.id.btnbuy).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        // The payment fields are touched only after the loading dialog is gone and the dialog's
        // view is ready.
        TestApp.awaitNoLoadingDialog();
        android.view.View pay = ((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("dialog")).getView();
        ((android.widget.RadioButton) pay.findViewById(R.id.rbmm)).setChecked(true);
        android.widget.Spinner provider = pay.findViewById(R.id.spmobilemoneytype);
        // Index 1 can only be selected once the provider adapter holds more than one entry, which
        // this wait ensures.
        TestApp.waitUntil(() -> provider.getAdapter() != null && provider.getAdapter().getCount() > 1);
        provider.setSelection(1);
        type(pay, R.id.edtpayerpayee, "Ama Mensah");
        type(pay, R.id.edtmobilemoneynum, "0244000001");
        pay.findViewById(R.id.btnpay).performClick();
        // The decline toast is awaited rather than read at once because the payment attempt
        // completes asynchronously.
        TestApp.waitUntil(() -> "Payment declined: no payment service is available.".equals(TestApp.toast()));
        // A declined payment must leave no paid_services record.
        assertEquals(0, records("paid_services").size());
    }

    /** The payment dialog is closed and Buy tapped again; the purchase still names the chosen route. */
    @Test
    public void buyAgainAfterClosingThePaymentKeepsTheRoute() throws Exception {
        paid();
        BuyNotification b = tap(R.id.btnbuynotification);
        view(b, R.id.tvsms).performClick();
        ViewGroup bundles = view(b, R.id.llayout1);
        TestApp.waitUntil(() -> bundles.getChildCount() > 0);
        bundles.getChildAt(0).findViewById(R.id.btnleft).performClick();
        ViewGroup routes = view(b, R.id.llayout2);
        TestApp.waitUntil(() -> routes.getChildCount() > 0);
        routes.getChildAt(0).findViewById(R.id.btnleft).performClick();
        // Two rounds: the second shows that the route is still sent after the first payment dialog
        // was cancelled.
        for (int i = 0; i < 2; i++) {
            androidx.fragment.app.Fragment before = main.getSupportFragmentManager().findFragmentByTag("dialog");
            view(b, R.id.btnbuy).performClick();
            // The dialog must also differ from the one seen before the click, or the second round
            // could read the cancelled first dialog.
            TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null
                    && main.getSupportFragmentManager().findFragmentByTag("dialog") != before);
            TestApp.awaitNoLoadingDialog();
            androidx.fragment.app.DialogFragment pay = (androidx.fragment.app.DialogFragment) main.getSupportFragmentManager()
                    .findFragmentByTag("dialog");
            // The purchase travels to the payment dialog as a JSON string argument, parsed here to
            // check the route and recipient type.
            org.json.JSONObject body = new org.json.JSONObject(pay.requireArguments().getString("ExternalBody"));
            assertEquals("Attendance_Notification", body.getString("Route_Type"));
            assertEquals("Student", body.getString("Student_Employee"));
            pay.requireDialog().cancel(); // back: the payment is not made
            TestApp.waitUntil(() -> true);
        }
    }

    /**
     * Seeds a remote support service priced 80.00, then fills the support form up to, but not
     * including, its three preferred dates, and returns the form's view so each test can choose
     * the dates itself.
     */
    private android.view.View supportUpToDates() throws Exception {
        TestApp.post("school/prepaid_payment_services", "{\"School_Prepaid_Services_Identifier\":3,\"Service_Type\":\"Remote Support\","
                + "\"Service_Description\":\"One hour remote session\",\"Service_Price\":\"80.00\",\"Unit_Price\":\"80.00\","
                + "\"Maximum_Days_Before_Expiration\":\"30\",\"gBook_Service_Indicator\":\"0\",\"School_Identifier\":1,"
                + "\"Created_By\":\"Ama\",\"Created_Datetime\":\"2026-08-20T09:00:00.000Z\",\"Updated_By\":\"Ama\","
                + "\"Updated_Datetime\":\"2026-08-20T09:00:00.000Z\"}");
        paid();
        androidx.fragment.app.Fragment r = tap(R.id.btnrequestsupport);
        view(r, R.id.tvremote).performClick();
        ViewGroup services = view(r, R.id.llayout1);
        TestApp.waitUntil(() -> services.getChildCount() > 0);
        // The test that follows expects this first service's price, 80.00, as the payment total.
        services.getChildAt(0).findViewById(R.id.btnleft).performClick();
        ((android.widget.Spinner) view(r, R.id.spfeature)).setSelection(1);
        // Moves on to the pane that holds the date and time fields.
        view(r, R.id.imgnext2).performClick();
        type(r.getView(), R.id.edttimeone, "09:00");
        type(r.getView(), R.id.edttimetwo, "10:00");
        type(r.getView(), R.id.edttimethree, "11:00");
        return r.getView();
    }

    @Test
    public void supportRequestOpensPaymentForTheServicePrice() throws Exception {
        android.view.View r = supportUpToDates();
        type(r, R.id.edtdateone, "05/10/2026");
        type(r, R.id.edtdatetwo, "06/10/2026");
        type(r, R.id.edtdatethree, "07/10/2026");
        r.findViewById(R.id.btnrequest).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        android.view.View pay = ((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("dialog")).getView();
        // The posted price string 80.00 is shown as GHS 80.0, the way a double prints.
        assertEquals("Total Amount to be Paid: GHS 80.0", ((android.widget.TextView) pay.findViewById(R.id.tvamount)).getText().toString());
    }

    @Test
    public void supportRequestNeedsThreeDifferentDates() throws Exception {
        android.view.View r = supportUpToDates();
        // No dates are filled yet, so the empty-field check fires before the duplicate check.
        r.findViewById(R.id.btnrequest).performClick();
        assertEquals("Enter All Dates and Time", TestApp.toast());
        type(r, R.id.edtdateone, "05/10/2026");
        // All three dates are now filled but the first two are equal, which the second check
        // refuses.
        type(r, R.id.edtdatetwo, "05/10/2026");
        type(r, R.id.edtdatethree, "07/10/2026");
        r.findViewById(R.id.btnrequest).performClick();
        assertEquals("Preferred Dates Cannot Be The Same", TestApp.toast());
    }
}
