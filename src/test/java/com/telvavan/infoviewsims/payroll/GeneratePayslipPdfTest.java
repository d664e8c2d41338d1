package com.telvavan.infoviewsims.payroll;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;

import org.junit.Test;

/** PAY-05: send the payslips of a pay period to the checked employees. */
public class GeneratePayslipPdfTest extends PayrollTestBase {

    private String ledger;

    private View openPeriod() throws Exception {
        // its payslip generated (the backend's PDF work) at its address
        ledger = postPayroll("\"Staff_Identifier\":1,\"Amount\":3000,\"Payroll_Total_Gross_Amount\":3000,\"Payroll_Total_Net_Amount\":3000,"
                + "\"Url\":\"https://files.example/payslip.pdf\"", "");
        View root = openPayroll(R.id.btngeneratepayslippdf).getView();
        pick(root, R.id.sppayrollperiod, "1. 01 Nov 2026 - 30 Nov 2026");
        LinearLayout rows = root.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        return root;
    }

    @Test
    public void checkedPayslipIsSent() throws Exception {
        View root = openPeriod();
        ((LinearLayout) root.findViewById(R.id.llayout)).getChildAt(0).findViewById(R.id.tbselect).performClick();
        clickAndAwaitRecords(root.findViewById(R.id.btnsendpayslip), "payroll/send_pay_slip", 0);
        JsonObject item = TestApp.last("payroll/send_pay_slip").getAsJsonArray("Items").get(0).getAsJsonObject();
        assertEquals(ledger, item.get("General_Ledger_Identifier").getAsString());
        assertEquals(1, item.get("Staff_Identifier").getAsInt());
    }

    @Test
    public void nothingCheckedIsNotSent() throws Exception {
        View root = openPeriod();
        root.findViewById(R.id.btnsendpayslip).performClick();
        assertEquals(main.getString(R.string.one_record), TestApp.toast());
        TestApp.waitUntil(() -> true);
        assertEquals(0, records("payroll/send_pay_slip").size());
    }
}
