package com.telvavan.infoviewsims.payroll;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.administration.AdminTestBase;
import com.telvavan.infoviewsims.fragment.payroll.PayrollManagement;

/** Shared by the Payroll tests: the drawer row "Payroll Management" and its hub's buttons. */
public abstract class PayrollTestBase extends AdminTestBase {

    /** Drawer row "Payroll Management", then the hub's button; returns the screen the button opened. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T openPayroll(int buttonId) {
        // the employee lists the screens read come from a cache the login fills in the background
        com.telvavan.infoviewsims.UserPreference pref = new com.telvavan.infoviewsims.UserPreference(main);
        TestApp.waitUntil(() -> pref.getEmployeeCache().length() > 0);
        TestApp.openDrawerRow(main, main.getString(R.string.sims_dashboard_payroll_management));
        TestApp.waitUntil(() -> current() instanceof PayrollManagement);
        View button = current().getView().findViewById(buttonId);
        button.performClick();
        TestApp.waitUntil(() -> !(current() instanceof PayrollManagement) && current().getView() != null);
        TestApp.awaitNoLoadingDialog();
        return (T) current();
    }

    /** Payroll details of staff member Ama Mensah (id 1): a monthly salary of 3000 in Ghana Cedi. */
    protected static void seedEmployeeDetail() throws Exception {
        TestApp.post("payroll/employee_detail", "{\"School_Identifier\":1,\"Branch_Identifier\":1,\"Staff_Identifier\":\"1\",\"Teacher_Identifier\":\"null\","
                + "\"Staff_Person_Identifier\":10,\"Teacher_Person_Identifier\":\"\",\"User_Identifier\":1,"
                + "\"Staff_Frist_Name\":\"Ama\",\"Staff_Middle_Name\":\"\",\"Staff_Last_Name\":\"Mensah\","
                + "\"Teacher_Frist_Name\":\"\",\"Teacher_Middle_Name\":\"\",\"Teacher_Last_Name\":\"\",\"School_Generated_Identifier\":\"E-1\","
                + "\"Social_Security_Number\":\"SSN-1\",\"Tax_Identifier\":\"TAX-1\",\"Retirement_Account_Identifier\":\"RET-1\","
                + "\"PAYE_Withholder\":\"PAYE\",\"Base_Monthly_Salary\":\"3000\",\"Base_Hourly_Salary_Rate\":\"null\",\"Base_Daily_Salary_Rate\":\"null\","
                + "\"Bank_Name\":\"GCB Bank\",\"Branch_Name\":\"Accra\",\"Account_Number\":\"001\",\"Bank_Swift_Code\":\"\","
                + "\"Mobile_Money_Network\":\"\",\"Mobile_Money_Number\":\"\",\"Employee_Payment_Mode\":\"Cash\","
                + "\"Employee_Lateness_Deduction_Percentage\":\"0\",\"Employee_Absent_Deduction_Percentage\":\"0\",\"Payroll_Net_Amount_Rounding_Off\":\"0\","
                + "\"Currency_Identifier\":\"1\",\"Currency_Name\":\"Ghana Cedi\",\"Currency_Short_Symbol\":\"GHS\",\"Country_Name\":\"Ghana\"}");
    }

    /** The SelectMultipleEmployees picker the screen opened: ticks "select all" and presses Done. */
    protected void pickAllEmployees() {
        TestApp.waitUntil(() -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof com.telvavan.infoviewsims.dialog.SelectMultipleEmployees));
        androidx.fragment.app.DialogFragment d = (androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof com.telvavan.infoviewsims.dialog.SelectMultipleEmployees).findFirst().get();
        View dialog = d.getDialog().findViewById(R.id.chkselectall).getRootView();
        dialog.findViewById(R.id.chkselectall).performClick();
        dialog.findViewById(R.id.btndone).performClick();
        TestApp.waitUntil(() -> true);
    }
}
