/*
 * Opens the Student financial statement screen from the hub through Financial statements. The
 * first test checks that a statement request shows one student's bill with its payment. The second
 * checks that submit asks for classroom, student and start date in that order. Picks use the
 * classroom and student labels the screen lists, and dates are typed as day/month/year text.
 */
package com.telvavan.infoviewsims.financial.billing;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.LinearLayout;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.financial.FinancialStatementsFragment;
import com.telvavan.infoviewsims.fragment.financial.StudentFinancialStatement;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A student's financial statement (hub › Financial statements › Student financial statement). */
@RunWith(RobolectricTestRunner.class)
public class StudentFinancialStatementTest {

    private MainActivity main;
    private View view;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        main = Fin.hub();
        Fin.open(main, R.id.btnfinancialstatements, FinancialStatementsFragment.class);
        view = Fin.open(main, R.id.btnstudentfinancialstatement, StudentFinancialStatement.class).requireView();
    }

    @Test
    public void showsTheStudentsBillsWithTheirPayments() {
        // Posts one bill for student 3 with Original_Amount 1500 and Bill_Amount 1000, plus a
        // single payment of 500.
        TestApp.post("transaction/student_account_statement", "{\"School_Identifier\": 1, \"Student_Identifier\": 3,"
                + " \"General_Ledger_Identifier\": 41, \"Created_Datetime\": \"2026-09-01T09:00:00.000Z\", \"Currency_Short_Symbol\": \"GHS\","
                + " \"Original_Amount\": 1500, \"Bill_Amount\": 1000, \"Payments\": [{\"General_Ledger_Identifier\": 52,"
                + " \"Created_Datetime\": \"2026-09-10T09:00:00.000Z\", \"Currency_Short_Symbol\": \"GHS\", \"Amount\": 500, \"Original_Amount\": 500}]}");
        TestApp.pick(view, R.id.spclass, R.id.imgclass, "Basic 5");
        TestApp.pick(view, R.id.spstudent, R.id.imgstudent, "Yaw  Boateng");
        TestApp.type(view, R.id.etstartdate, "01/09/2026");
        TestApp.type(view, R.id.etenddate, "31/12/2026");
        view.findViewById(R.id.submit).performClick();
        LinearLayout bills = view.findViewById(R.id.llitems);
        TestApp.waitUntil(() -> bills.getChildCount() == 1);
        View bill = bills.getChildAt(0);
        // The row shows the ledger id, then Original_Amount as the amount and Bill_Amount as the
        // balance, both with the currency symbol. The payments total of 500.00 has no symbol.
        assertEquals("41", TestApp.text(bill, R.id.id));
        assertEquals("GHS 1,500.00", TestApp.text(bill, R.id.tvamount));
        assertEquals("GHS 1,000.00", TestApp.text(bill, R.id.tvbalance));
        assertEquals("500.00", TestApp.text(bill, R.id.billpayments));
    }

    @Test
    public void needsClassroomStudentAndDates() {
        // Each toast appears only once the field before it is filled, so these checks follow the
        // order in which submit validates.
        assertEquals(main.getString(R.string.selectclassroom), Fin.clickForToast(view, R.id.submit));
        TestApp.pick(view, R.id.spclass, R.id.imgclass, "Basic 5");
        assertEquals(main.getString(R.string.select_student), Fin.clickForToast(view, R.id.submit));
        TestApp.pick(view, R.id.spstudent, R.id.imgstudent, "Yaw  Boateng");
        // The start date is blanked so that the date check is the one that fails next.
        TestApp.type(view, R.id.etstartdate, "");
        assertEquals("Enter " + main.getString(R.string.start_date), Fin.clickForToast(view, R.id.submit));
    }
}
