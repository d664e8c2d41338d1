/*
 * Seeds finance records for two students, opens the Student accounts screen from the hub and loads
 * its list, then checks the list's columns, one student's transaction statement and the advance
 * payment report reached from a student with no classroom. setUp leaves the list loaded with
 * exactly two rows, and row finds a row by the leading text of its student label, so every test
 * depends on that seeding and that wait. Records posted inside a test appear only once the list or
 * statement screen fetches again, which is why the third test presses submit a second time.
 */
package com.telvavan.infoviewsims.financial.billing;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.LinearLayout;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.financial.AdvancePaymentReport;
import com.telvavan.infoviewsims.fragment.financial.FinancialStatementsFragment;
import com.telvavan.infoviewsims.fragment.financial.StudentAccounts;
import com.telvavan.infoviewsims.fragment.financial.StudentAccountsDetails;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** All students' balances and one student's transactions (hub › Financial statements › Student accounts). */
@RunWith(RobolectricTestRunner.class)
public class StudentAccountsTest {

    /**
     * main is the activity holding the hub; view is the Student accounts screen's view, shared by
     * all tests.
     */
    private MainActivity main;
    private View view;

    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        // Each entry is identifier, first name, amount billed and advance payment. Balance repeats
        // the billed amount, and the classroom follows from the identifier, so student 1 is in
        // Basic 4 (class 1) and student 3 is in Basic 5 (class 2).
        for (String[] s : new String[][]{{"1", "Kwame", "1950.00", "0.00"}, {"3", "Yaw", "250.50", "100.00"}}) {
            TestApp.post("student/getStudent_Finances", "{\"Student_Identifier\": " + s[0] + ", \"School_Identifier\": 1,"
                    + " \"First_Name\": \"" + s[1] + "\", \"Middle_Name\": \"\", \"Last_Name\": \"Boateng\","
                    + " \"Amount_Billed\": \"" + s[2] + "\", \"Amount_Paid\": \"0.00\", \"Balance\": \"" + s[2] + "\","
                    + " \"Advanced_Payment\": \"" + s[3] + "\", \"Class_Name\": \"Basic " + (s[0].equals("1") ? 4 : 5) + "\","
                    + " \"Class_Identifier\": " + (s[0].equals("1") ? 1 : 2) + ", \"Branch_Identifier\": 1}");
        }
        main = Fin.hub();
        // The Financial statements screen is opened first because the student accounts button is
        // on it.
        Fin.open(main, R.id.btnfinancialstatements, FinancialStatementsFragment.class);
        view = Fin.open(main, R.id.btnstudentaccount, StudentAccounts.class).requireView();
        // Submitting fetches the list, and waiting for two rows makes sure both seeded students
        // have arrived before any test runs.
        view.findViewById(R.id.btnsubmit).performClick();
        LinearLayout rows = view.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
    }

    /**
     * Returns the first row whose student label starts with the given text, so a name that is the
     * start of another name matches whichever row comes first. With no match it throws an
     * AssertionError that names the student.
     */
    private View row(String student) {
        LinearLayout rows = view.findViewById(R.id.llayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (TestApp.text(rows.getChildAt(i), R.id.tvstudent).startsWith(student)) return rows.getChildAt(i);
        }
        throw new AssertionError("no row for " + student);
    }

    @Test
    public void listsEachStudentsBalanceAndCredit() {
        // Credit shows Advanced_Payment and balance shows Balance. 250.50 needs no grouping, while
        // 1950.00 is shown as 1,950.00 with a thousands separator.
        assertEquals("Basic 5", TestApp.text(row("Yaw"), R.id.tvclassroom));
        assertEquals("250.50", TestApp.text(row("Yaw"), R.id.tvbalance));
        assertEquals("100.00", TestApp.text(row("Yaw"), R.id.tvcredit));
        assertEquals("1,950.00", TestApp.text(row("Kwame"), R.id.tvbalance));
    }

    @Test
    public void statementListsTheStudentsTransactions() {
        // One bill transaction for student 1 is posted before the statement is opened, so the
        // details screen finds it on its first fetch.
        TestApp.post("student/student_transaction_statement", "{\"Student_Identifier\": 1, \"General_Ledger_ID\": 41,"
                + " \"Amount_Bill\": \"1950.00\", \"Amount_Paid\": \"0\", \"Amount_Advanced\": \"0\", \"Amount_Owing\": \"1950.00\","
                + " \"Transaction_Date\": \"2026-09-01T09:00:00.000Z\", \"Created_By\": \"Ama Mensah\", \"Transaction_Description\": \"Term 1 fees\","
                + " \"URL\": \"\", \"Trasaction_Type\": \"Student Bill\", \"Summary\": {\"Total_Unpaid_Bill\": \"1950.00\", \"Advance_Payment\": \"0\"}}");
        row("Kwame").findViewById(R.id.tvstatement).performClick();
        // Both checks are needed: the screen must be the details fragment and its view must exist,
        // because requireView throws before the view is created.
        TestApp.waitUntil(() -> TestApp.screen(main) instanceof StudentAccountsDetails && TestApp.screen(main).getView() != null);
        View details = TestApp.screen(main).requireView();
        LinearLayout rows = details.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        assertEquals("Term 1 fees", TestApp.text(rows.getChildAt(0), R.id.tvbill));
        // Amount_Owing and Total_Unpaid_Bill are both 1950.00, so the label reads the same
        // whichever of the two it shows.
        assertEquals("Balance: 1,950.00", TestApp.text(details, R.id.tvbalance));
    }

    /** A student's transactions › "Advance payment" of a student in no classroom: the advance payment report opens for that student. */
    @Test
    public void advancePaymentsOfStudentWithoutClassroomOpen() {
        // Class_Name and Class_Identifier are empty strings, the second where the other records
        // hold a number, which gives a student with no classroom.
        TestApp.post("student/getStudent_Finances", "{\"Student_Identifier\": 2, \"School_Identifier\": 1, \"First_Name\": \"Abena\","
                + " \"Middle_Name\": \"\", \"Last_Name\": \"Boateng\", \"Amount_Billed\": \"0.00\", \"Amount_Paid\": \"0.00\","
                + " \"Balance\": \"0.00\", \"Advanced_Payment\": \"50.00\", \"Class_Name\": \"\", \"Class_Identifier\": \"\","
                + " \"Branch_Identifier\": 1}");
        // The list is fetched again so the new student appears; three rows means the two seeded
        // students plus this one.
        view.findViewById(R.id.btnsubmit).performClick();
        LinearLayout rows = view.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 3);
        row("Abena").findViewById(R.id.tvstatement).performClick();
        TestApp.waitUntil(() -> TestApp.screen(main) instanceof StudentAccountsDetails && TestApp.screen(main).getView() != null);
        TestApp.screen(main).requireView().findViewById(R.id.tvadvancepayment).performClick();
        View report = TestApp.awaitScreen(main, AdvancePaymentReport.class).requireView();
        // The report's classroom field stays empty because the student has no classroom.
        assertEquals("", TestApp.text(report, R.id.spclassroom));
    }
}
