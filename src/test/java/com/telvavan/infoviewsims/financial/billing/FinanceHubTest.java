/*
 * Checks that the hub from Fin.hub() shows the four billing, payment and report buttons, and that
 * logging in with a teacher's credentials yields a navigation drawer without the Financial
 * Management row.
 */
package com.telvavan.infoviewsims.financial.billing;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Financial Management hub: its buttons follow the user's permission flags. */
@RunWith(RobolectricTestRunner.class)
public class FinanceHubTest {

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Test
    public void financeUserSeesBillingAndPaymentButtons() {
        View hub = TestApp.screen(Fin.hub()).requireView();
        // Each of the four ids must be VISIBLE; the first hidden one fails the loop at that id.
        for (int id : new int[]{R.id.btncreatebill, R.id.btnpaybill, R.id.btnpaybillitem, R.id.btnfinancialreports}) {
            assertEquals(View.VISIBLE, hub.findViewById(id).getVisibility());
        }
    }

    @Test
    public void teacherWithoutFinanceRoleHasNoFinanceRow() {
        MainActivity main = TestApp.login("kowusu", "teacher123");
        ListView drawer = main.findViewById(R.id.left_drawer);
        // The drawer's adapter is filled after login, so the scan waits for a non-null adapter
        // with at least one row.
        TestApp.waitUntil(() -> drawer.getAdapter() != null && drawer.getAdapter().getCount() > 0);
        ListAdapter rows = drawer.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows are compared through String.valueOf against the localized Financial Management
            // title, so every row must differ from it.
            assertNotEquals(main.getString(R.string.sims_dashboard_financial_management), String.valueOf(rows.getItem(i)));
        }
    }
}
