package com.telvavan.infoviewsims.payroll;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** PAY-02: run payroll for the employees picked in SelectMultipleEmployees, as bills. */
public class BulkEmployeePayrollTest extends PayrollTestBase {

    private View openWithEmployees(String start, String end) throws Exception {
        seedEmployeeDetail();
        View root = openPayroll(R.id.btnbulkemployeepayroll).getView();
        root.findViewById(R.id.btnemployee).performClick();
        pickAllEmployees();
        root.findViewById(R.id.imgnext).performClick();
        type(root, R.id.etstartdate, start);
        type(root, R.id.etenddate, end);
        type(root, R.id.spcurrency, "GHS");
        type(root, R.id.spfinancialaccount, "Cash Office");
        root.findViewById(R.id.btnsubmit).performClick();
        return root;
    }

    @Test
    public void pickedEmployeesArePayrolledAsBills() throws Exception {
        openWithEmployees("01/11/2026", "30/11/2026");
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitUntil(() -> records("mass_payroll").size() > 0);
        JsonObject r = TestApp.last("mass_payroll");
        assertEquals("1", r.get("Staff_Identifier").getAsString());
        assertEquals("Payroll Bill", r.get("Transaction_Type").getAsString());
        assertEquals(2, r.get("Bank_Account_Identifier").getAsInt());
        assertEquals(1, r.get("Currency_Identifier").getAsInt());
    }

    @Test
    public void endBeforeStartIsRefused() throws Exception {
        openWithEmployees("30/11/2026", "01/11/2026");
        assertEquals(main.getString(R.string.dateerror), TestApp.toast());
        assertEquals(0, records("mass_payroll").size());
    }
}
