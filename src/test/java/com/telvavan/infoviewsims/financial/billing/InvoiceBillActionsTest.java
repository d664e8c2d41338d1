/*
 * Checks the Delete and Regenerate actions reached from the invoice bill report. setUp creates two
 * bills with Bills.bill, keeps their returned ledger identifiers in first and second, calls
 * Bills.report, then opens the report and waits for both rows. Each test opens its action screen
 * from there, first checks the refusal when nothing is ticked, ticks one student's row with tick()
 * and then checks the server records or the request body.
 */
package com.telvavan.infoviewsims.financial.billing;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.financial.DeleteUnPaidBills;
import com.telvavan.infoviewsims.fragment.financial.FinancialReportsFragment;
import com.telvavan.infoviewsims.fragment.financial.InvoiceBillReportFragment;
import com.telvavan.infoviewsims.fragment.financial.RegenerateBills;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Delete unpaid bills and regenerate bill documents (Financial reports › Invoice bill report › Delete / Regenerate). */
@RunWith(RobolectricTestRunner.class)
public class InvoiceBillActionsTest {

    private MainActivity main;
    private View report;
    /**
     * Ledger identifiers returned by Bills.bill; the delete test expects ticking the third
     * student's row to remove second while first remains.
     */
    private String first, second;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        first = Bills.bill(1, "Term 1 fees", "Tuition:1500.00");
        second = Bills.bill(3, "Feeding", "Feeding:450.00");
        Bills.report();
        main = Fin.hub();
        Fin.open(main, R.id.btnfinancialreports, FinancialReportsFragment.class);
        report = Fin.open(main, R.id.btninvoicebillreport, InvoiceBillReportFragment.class).requireView();
        // The report's filter form sits inside the include layout; its submit loads the bills,
        // hence the wait for two rows.
        report.findViewById(R.id.include).findViewById(R.id.btnsubmit).performClick();
        LinearLayout rows = report.findViewById(R.id.linearlayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
    }

    /** Ticks the list row of the screen shown whose student text starts with the name. */
    private void tick(View screen, String student) {
        LinearLayout rows = screen.findViewById(R.id.llayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Matching by prefix lets callers pass only a first name; the first matching row is
            // ticked and the method returns at once.
            if (TestApp.text(rows.getChildAt(i), R.id.tvstudent).startsWith(student)) {
                rows.getChildAt(i).findViewById(R.id.checkbox).performClick();
                return;
            }
        }
        // Throwing here makes a missing or renamed row fail the test instead of leaving the list
        // unticked.
        throw new AssertionError("no row for " + student);
    }

    @Test
    public void deletesTheTickedUnpaidBill() {
        View view = Fin.open(main, R.id.btndelete, DeleteUnPaidBills.class).requireView();
        // Delete with nothing ticked must be refused with select_deletebill before any dialog
        // appears.
        assertEquals(main.getString(R.string.select_deletebill), Fin.clickForToast(view, R.id.btndelete));
        tick(view, "Yaw");
        view.findViewById(R.id.btndelete).performClick();
        TestApp.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Deletion goes through a confirmation alert, which TestApp.confirm answers after the wait
        // sees it.
        TestApp.confirm();
        // The ticked bill's transaction record must disappear, while the unticked bill's record
        // must still exist.
        TestApp.waitUntil(() -> TestApp.record("transaction", "General_Ledger_Identifier", second) == null);
        assertNotNull(TestApp.record("transaction", "General_Ledger_Identifier", first));
    }

    @Test
    public void regeneratesTheTickedBillDocuments() {
        View view = Fin.open(main, R.id.btnregenerate, RegenerateBills.class).requireView();
        assertEquals(main.getString(R.string.select_onestudent), Fin.clickForToast(view, R.id.btnregenerate));
        tick(view, "Kwame");
        // Fin.submit is used as clicking the button and returning the body sent to
        // resend_bill_receipt.
        JsonObject sent = Fin.submit(view, R.id.btnregenerate, "resend_bill_receipt");
        assertEquals("Student Bill", sent.get("Trasaction_Type").getAsString());
        JsonObject item = sent.getAsJsonArray("Items").get(0).getAsJsonObject();
        assertEquals(first, item.get("General_Ledger_Identifier").getAsString());
        // The item names the ticked bill by its ledger identifier, with Notification_Type None
        // since no notification was chosen.
        assertEquals("None", item.get("Notification_Type").getAsString());
    }
}
