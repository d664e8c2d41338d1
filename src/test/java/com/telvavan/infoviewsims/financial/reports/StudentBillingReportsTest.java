/*
 * Covers the student billing reports: unbilled students, bill listing and aging, payment history,
 * bad debts and multiple student balances. Each test seeds a report endpoint with rows from the
 * static builders, opens the report, sets a date range where the screen has one, submits and
 * idles. It then counts the rows and reads the total labels. Filters on a loaded report are
 * applied by pressing a radio button without another submit. Balance sending waits for the server
 * to record the request.
 */
package com.telvavan.infoviewsims.financial.reports;

import static org.junit.Assert.assertEquals;

import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.fragment.financial.BadDebtsInvoicelReportFragment;
import com.telvavan.infoviewsims.fragment.financial.InvoiceBillAgeReport;
import com.telvavan.infoviewsims.fragment.financial.PaymentHistoryFragment;
import com.telvavan.infoviewsims.fragment.financial.InvoiceBillReportFragment;
import com.telvavan.infoviewsims.fragment.financial.MultipleStudentsBalanceFragment;
import com.telvavan.infoviewsims.fragment.financial.UnbilledStudentReportFragment;

import java.time.LocalDate;

import org.junit.Test;

/** Student billing reports: unbilled students and the bill reports that follow. */
public class StudentBillingReportsTest extends FinanceTestBase {

    /**
     * Builds one unbilled-student row: the listed fields go to row first, then the student, the
     * classroom and the first name.
     */
    private static String unbilled(int student, int classroom, String first) {
        return row("Last_Name,Middle_Name,Classroom_Name,Status,Mobile_Phone_Number_1,School_Identifier",
                "Student_Identifier", student, "Classroom_Identifier", classroom, "First_Name", first);
    }

    /** The unbilled students of the chosen classroom are listed and counted. */
    @Test
    public void unbilledStudentsOfClassroom() throws Exception {
        // Two students in classroom 1 and one in classroom 2; the classroom chosen below must
        // leave two rows.
        TestApp.post("transaction/students_unbilled", arr(unbilled(1, 1, "Kwame"), unbilled(2, 1, "Abena"), unbilled(3, 2, "Yaw")));
        report(R.id.btnunbilledstudentreport, UnbilledStudentReportFragment.class);
        ((EditText) view(R.id.etstartdate)).setText("01/09/2026");
        ((EditText) view(R.id.etenddate)).setText("31/12/2026");
        ((AutoCompleteTextView) view(R.id.spclassroom)).setText("Basic 4");
        press(R.id.btnsubmit);
        idle();
        assertEquals(2, ((LinearLayout) view(R.id.linearlayout)).getChildCount());
        assertEquals("Total Unbilled Students: 2", text(R.id.tvtotal));
    }

    /**
     * Builds one bill row: Original_Amount is the billed amount, Amount is what is still open, and
     * Due_Date is an ISO date; every bill is in GHS and classroom 1.
     */
    private static String bill(int id, String status, double original, double open, String due) {
        return row("Name,Created_Datetime,Transaction_Description,Student_Identifier,Currency_Identifier,Trasaction_Type,"
                        + "Payer_Payee,Classroom_Name,School_Term_Identifier,Bill_Payment_Receipt_S3_URL,Created_By",
                "General_Ledger_Identifier", id, "Bill_Status", status, "Original_Amount", original, "Amount", open,
                "Due_Date", due, "Currency_Short_Symbol", "GHS", "Classroom_Identifier", 1);
    }

    /** The school's bills, stored as plain rows: the report answer is made of them. */
    private static void seedBills(String... bills) throws Exception {
        // Bills are posted to the plain transaction path rather than a report-specific one.
        seedReport("transaction", bills);
    }

    private static void seedReport(String path, String... rows) throws Exception {
        TestApp.post(path, arr(rows));
    }

    private void dates() {
        ((EditText) view(R.id.etstartdate)).setText("01/09/2026");
        ((EditText) view(R.id.etenddate)).setText("31/12/2026");
    }

    /** All of the school's bills are listed (billed total); "Not paid" narrows to the open ones. */
    @Test
    public void invoiceBillReportFiltersByStatus() throws Exception {
        seedBills(bill(11, "Unpaid", 1500, 1500, "2026-10-01"), bill(12, "Partially Paid", 1500, 500, "2026-10-01"),
                bill(13, "Paid", 450, 0, "2026-10-01"));
        report(R.id.btninvoicebillreport, InvoiceBillReportFragment.class);
        dates();
        press(R.id.btnsubmit);
        idle();
        assertEquals(3, ((LinearLayout) view(R.id.linearlayout)).getChildCount());
        // The billed total sums the original amounts, 1500 + 1500 + 450 = 3450, shown with a
        // thousands separator and no decimals.
        assertEquals(main.getString(R.string.total_amount) + ": 3,450", text(R.id.tvtotal));
        // The not-paid filter works on the loaded rows without another submit.
        press(R.id.rbnotpaid);
        assertEquals(1, ((LinearLayout) view(R.id.linearlayout)).getChildCount());
        // Only the Unpaid bill remains, so the remaining balance is its open 1500; the partially
        // paid bill is left out by this filter.
        assertEquals("Total Remaining Balance: 1,500", text(R.id.tvtotal));
    }

    /** Only open, overdue bills are aged; the 0-30 days bucket keeps the recent one. */
    @Test
    public void invoiceBillAgeBucketsOverdueBills() throws Exception {
        // Due dates are set relative to today, so each bill lands in the same bucket whatever day
        // the test runs.
        LocalDate today = LocalDate.now();
        // Overdue by 10, 45 and 120 days, one bill due in 20 days, and one paid bill overdue by 5
        // days.
        seedBills(bill(21, "Unpaid", 300, 300, today.minusDays(10).toString()),
                bill(22, "Partially Paid", 500, 200, today.minusDays(45).toString()),
                bill(23, "Unpaid", 100, 100, today.minusDays(120).toString()),
                bill(24, "Unpaid", 900, 900, today.plusDays(20).toString()), bill(25, "Paid", 50, 0, today.minusDays(5).toString()));
        report(R.id.btninvoicebillagereport, InvoiceBillAgeReport.class);
        dates();
        press(R.id.btnsubmit);
        idle();
        // The future bill and the paid bill are not aged, which leaves 3 rows.
        assertEquals(3, ((LinearLayout) view(R.id.linearlayout)).getChildCount());
        assertEquals(main.getString(R.string.no_of_bills) + " 3", text(R.id.tvcount));
        press(R.id.rb30days);
        assertEquals(1, ((LinearLayout) view(R.id.linearlayout)).getChildCount());
        // Only the bill 10 days overdue falls in the 0-30 days bucket, so the total is 300.
        assertEquals(main.getString(R.string.total_amount) + ": 300", text(R.id.tvtotal));
    }

    /** The first classroom, picked in class mode, offers its students in student mode. */
    @Test
    public void invoiceBillAgeStudentsOfFirstClassroom() throws Exception {
        report(R.id.btninvoicebillagereport, InvoiceBillAgeReport.class);
        // The rb2 button switches to class mode, where the classroom picker is used.
        press(R.id.rb2);
        android.view.View screen = TestApp.screen(main).requireView();
        // TestApp.pick is given the dropdown id and its image button id along with the entry to
        // choose.
        TestApp.pick(screen, R.id.spclassroom, R.id.imgclassroom, "Basic 4");
        // Switching to student mode with rb3 keeps the chosen classroom, and its students are then
        // offered.
        press(R.id.rb3);
        TestApp.pick(screen, R.id.spstudent, R.id.imgstudent, "Kwame Boateng");
        assertEquals("Kwame Boateng", TestApp.text(screen, R.id.spstudent));
    }

    /**
     * Builds one payment row, also reused for bad debts; only the student and the amount vary.
     */
    private static String payment(int student, double amount) {
        return row("General_Ledger_Identifier,Name,Original_Amount,Created_Datetime,Due_Date,Bill_Status,Transaction_Type,"
                        + "Transaction_Description,Payer_Payee,Currency_Identifier,Currency_Short_Symbol,Classroom_Name,"
                        + "Bill_Payment_Receipt_S3_URL,Created_By,Bank_Account_Identifier,Cheque_Number,Bill_Amount,"
                        + "Bill_Original_Amount,Classroom_Identifier", "Student_Identifier", student, "Amount", amount);
    }

    /** Payments of the range are listed (zero amounts left out) and totalled. */
    @Test
    public void paymentHistoryTotalsPayments() throws Exception {
        seedReport("transaction/payment_history", payment(1, 700), payment(2, 300), payment(3, 0));
        report(R.id.btnpaymenthistory, PaymentHistoryFragment.class);
        dates();
        press(R.id.btnsubmit);
        idle();
        // The zero payment is dropped, so three rows give 2, and 700 + 300 = 1000 is shown with
        // two decimals.
        assertEquals(2, ((LinearLayout) view(R.id.linearlayout)).getChildCount());
        assertEquals("Total Transactions: 2", text(R.id.tvpaymentcount));
        assertEquals(main.getString(R.string.total_amount) + ": 1,000.00", text(R.id.tvtotalpayment));
    }

    /**
     * Inactive students' unpaid bills are listed and the students counted, school-wide and for one
     * classroom (the stored bills are classroom 1's); none gives the stand-in's note.
     */
    @Test
    public void badDebtsCountsStudents() throws Exception {
        report(R.id.btnbaddebtsinvoicebillreport, BadDebtsInvoicelReportFragment.class);
        dates();
        // The first submit runs before anything is seeded for this path, so the screen shows the
        // no-data toast.
        press(R.id.btnsubmit);
        idle();
        assertEquals("No data found.", TestApp.toast());
        // Three unpaid bills from two students, two of them belonging to student 1.
        seedReport("transaction/students_inactive_unpaid_bill", payment(1, 200), payment(1, 50), payment(2, 120));
        press(R.id.btnsubmit);
        idle();
        assertEquals(3, ((LinearLayout) view(R.id.linearlayout)).getChildCount());
        // Each student is counted once, so rows for student 1, student 1 and student 2 give 2.
        assertEquals("No. of Students: 2", text(R.id.tvtotalstudents));
        // Narrowing to a classroom and submitting again still yields all three rows.
        TestApp.pick(TestApp.screen(main).requireView(), R.id.spclassroom, R.id.imgclassroom, "Basic 4");
        press(R.id.btnsubmit);
        idle();
        assertEquals(3, ((LinearLayout) view(R.id.linearlayout)).getChildCount());
    }

    /**
     * Builds one balance row; the first-name key is spelled Frist_Name, and Middle_Name is null,
     * so the row carries no middle name.
     */
    private static String balance(int student, String first, double amount) {
        return row("Last_Name,Foreign_Currency_Identifier_1,Total_Foreign_Currency_Identifier_1_Amt,Foreign_Currency_Identifier_2,"
                        + "Total_Foreign_Currency_Identifier_2_Amt,Foreign_Currency_Identifier_3,Total_Foreign_Currency_Identifier_3_Amt,"
                        + "Classroom_Identifier,Classroom_Name,School_Identifier", "Student_Identifier", student, "Frist_Name", first,
                "Middle_Name", null, "Total_Base_Currency_Amt", amount, "Base_Currency_Identifier", 1);
    }

    /** School-wide balances are listed and totalled; the ticked student's balance is sent. */
    @Test
    public void studentBalancesAreTotalledAndSent() throws Exception {
        TestApp.post("student_balance", arr(balance(1, "Kwame", 300), balance(2, "Abena", 150.5)));
        report(R.id.btnmultiplestudentsbal, MultipleStudentsBalanceFragment.class);
        press(R.id.btnsubmit);
        idle();
        LinearLayout rows = view(R.id.llstudents);
        assertEquals(2, rows.getChildCount());
        // The base-currency totals add up to 300 + 150.5 = 450.50.
        assertEquals(main.getString(R.string.total_amount) + ": 450.50", text(R.id.tvtotal));
        press(R.id.btnsendaccountbalance);
        // Sending with no student ticked is refused.
        assertEquals(main.getString(R.string.select_onestudent), TestApp.toast());
        rows.getChildAt(0).findViewById(R.id.chk).performClick();
        press(R.id.btnsendaccountbalance);
        // The confirm dialog's positive button sends the balance, and the wait expects exactly one
        // request.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btnpos).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("ondemand_account_balance").size() == 1);
    }

    /** Unticking "all" after ticking it leaves no student to send the balance to. */
    @Test
    public void studentBalancesUntickAllSelectsNone() throws Exception {
        TestApp.post("student_balance", arr(balance(1, "Kwame", 300), balance(2, "Abena", 150.5)));
        report(R.id.btnmultiplestudentsbal, MultipleStudentsBalanceFragment.class);
        press(R.id.btnsubmit);
        idle();
        // Pressing the all box twice ticks every student and then unticks them, so none is
        // selected and sending is refused.
        press(R.id.chkall);
        press(R.id.chkall);
        press(R.id.btnsendaccountbalance);
        assertEquals(main.getString(R.string.select_onestudent), TestApp.toast());
    }
}
