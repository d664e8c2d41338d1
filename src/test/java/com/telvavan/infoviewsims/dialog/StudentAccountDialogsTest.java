/*
 * Opens one student's account statement in a shared setup and checks the two dialogs reachable
 * from it. The setup posts the student's finance summary and a single advance payment transaction,
 * then submits the student accounts list. It taps the one row's statement link and waits for the
 * details screen's one transaction row, so each test starts from that screen.
 */
package com.telvavan.infoviewsims.dialog;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.financial.reports.FinanceTestBase;
import com.telvavan.infoviewsims.fragment.financial.PayBillUIFragment;
import com.telvavan.infoviewsims.fragment.financial.StudentAccounts;
import com.telvavan.infoviewsims.fragment.financial.StudentAccountsDetails;

import org.junit.Before;
import org.junit.Test;

import java.util.Map;

/** The dialogs of one student's account statement (Financial statements › Student accounts › statement). */
public class StudentAccountDialogsTest extends FinanceTestBase {

    @Before
    public void openStatement() throws Exception {
        // Middle_Name is empty, which matches the two spaces between first and last name in the
        // names expected below.
        TestApp.post("student/getStudent_Finances", rec("Student_Identifier", 1, "School_Identifier", 1, "First_Name", "Kwame",
                "Middle_Name", "", "Last_Name", "Boateng", "Amount_Billed", "0.00", "Amount_Paid", "0.00", "Balance", "0.00",
                "Advanced_Payment", "300.00", "Class_Name", "Basic 4", "Class_Identifier", 1, "Branch_Identifier", 1));
        // The transaction is paid but is neither a bill nor a bill payment, the kind the details
        // dialog is tested with; its General_Ledger_ID is the ID the dialog shows.
        TestApp.post("student/student_transaction_statement", rec("Student_Identifier", 1, "General_Ledger_ID", 57,
                "Amount_Bill", "0", "Amount_Paid", "300.00", "Amount_Advanced", "300.00", "Amount_Owing", "0",
                "Transaction_Date", "2026-09-01T09:00:00.000Z", "Created_By", "Ama Mensah", "Transaction_Description",
                "Advance for term 2", "URL", "", "Trasaction_Type", "Advance Payment"));
        statement(R.id.btnstudentaccount, StudentAccounts.class);
        press(R.id.btnsubmit);
        TestApp.waitUntil(() -> ((LinearLayout) view(R.id.llayout)).getChildCount() == 1);
        ((LinearLayout) view(R.id.llayout)).getChildAt(0).findViewById(R.id.tvstatement).performClick();
        TestApp.waitUntil(() -> current() instanceof StudentAccountsDetails && current().getView() != null);
        // The same list id is waited on again, now on the details screen, so the transaction row
        // exists before a test taps it.
        TestApp.waitUntil(() -> ((LinearLayout) view(R.id.llayout)).getChildCount() == 1);
    }

    /** A paid transaction that is neither bill nor bill payment → StudentAccountDetailsDialog shows its row. */
    @Test
    public void advanceRowShowsDetails() {
        ((LinearLayout) view(R.id.llayout)).getChildAt(0).performClick();
        // Reads the dialog tagged dialog1 as a label-to-text map, with the dialog's title under
        // the key title.
        Map<String, String> shown = Dialogs.lines(main, "dialog1");
        assertEquals("Kwame  Boateng", shown.get("title"));
        assertEquals("57", shown.get("ID"));
        assertEquals("Advance for term 2", shown.get("Description"));
        assertEquals("300.00", shown.get("Amount Advanced"));
    }

    /** "New transaction" → NewTransaction › Pay bill opens the payment screen for this student. */
    @Test
    public void newTransactionPaysThisStudentsBills() {
        press(R.id.tvnewtrans);
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog1") instanceof NewTransaction);
        View d = main.getSupportFragmentManager().findFragmentByTag("dialog1").requireView();
        d.findViewById(R.id.btnpaybill).performClick();
        TestApp.waitUntil(() -> current() instanceof PayBillUIFragment);
        Bundle args = current().getArguments();
        // Student and class arrive as strings, each 1, from the posted Student_Identifier and
        // Class_Identifier.
        assertEquals("1", args.getString("student"));
        assertEquals("1", args.getString("class"));
        assertEquals("Kwame  Boateng", args.getString("name"));
    }
}
