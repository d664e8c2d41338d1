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

    /** Payroll details of an employee ("Last, First") with a monthly salary, made on their screen. */
    protected void makeDetails(String employee, String salary) {
        View root = openPayroll(R.id.btnpayrollemployeedetails).getView();
        type(root, R.id.spemployee, employee);
        type(root, R.id.spemployeetype, "PAYE");
        type(root, R.id.spsalarytype, "Monthly");
        type(root, R.id.edtssn, "SSN-1");
        type(root, R.id.edttaxid, "TAX-1");
        type(root, R.id.edtretireacc, "RET-1");
        type(root, R.id.edtbasesalary, salary);
        type(root, R.id.edtroundoff, "0");
        clickAndAwaitRecords(root.findViewById(R.id.btnsubmit), "payroll/employee_detail", records("payroll/employee_detail").size());
    }

    /** Employee Payroll for an employee ("Last, First") with these details' salary, in GHS, for the period given. */
    protected View employeePayroll(String employee, String salary, String start, String end) {
        View root = openPayroll(R.id.btnemployeepayroll).getView();
        pick(root, R.id.spemployee, employee);
        TestApp.waitUntil(() -> salary.equals(TestApp.text(root, R.id.edtbasesalary)));
        TestApp.awaitNoLoadingDialog();
        type(root, R.id.spcurrency, "GHS");
        type(root, R.id.edtstartdate, start);
        type(root, R.id.edtenddate, end);
        return root;
    }

    /**
     * Defines payroll additions and deductions on their screen: each {name, Addition|Deduction, Amount|Percentage,
     * value, taxable 1|0, then tax bands as lower, upper, rate...} (bands: a scale, its value fixed at 0).
     */
    protected void defineAttributes(String[]... attributes) throws Exception {
        View root = openPayroll(R.id.btnpayrolldeductionaddition).getView();
        android.widget.AutoCompleteTextView kind = root.findViewById(R.id.spadddeduct);
        TestApp.waitUntil(() -> kind.getAdapter() != null && kind.getAdapter().getCount() > 0);
        for (String[] a : attributes) {
            type(root, R.id.edtpayrollattri, a[0]);
            type(root, R.id.spattributetype, a[1]);
            type(root, R.id.spvaluetype, a[2]);
            type(root, R.id.edtvaluetype, a[3]);
            ((android.widget.CheckBox) root.findViewById(R.id.chkattributetaxable)).setChecked("1".equals(a[4]));
            if (a.length > 5) root.findViewById(R.id.chkscales).performClick();
            android.widget.LinearLayout bands = root.findViewById(R.id.llayout);
            for (int i = 5; i < a.length; i += 3) {
                root.findViewById(R.id.btnadd).performClick();
                View band = bands.getChildAt(bands.getChildCount() - 1);
                type(band, R.id.edtlower, a[i]);
                type(band, R.id.edtupper, a[i + 1]);
                type(band, R.id.edtrate, a[i + 2]);
            }
            type(root, R.id.sptaxpriority, "1");
            type(root, R.id.sptype, "1");
            type(root, R.id.spadddeduct, "Allowance");
            String path = "payroll/payroll_deduction_addition_list_scale";
            clickAndAwaitRecords(root.findViewById(R.id.btnsubmit), path, records(path).size());
        }
    }

    /** Employee additions/deductions: gives the employee whose row shows the name the attributes named. */
    protected void giveAttributes(String employee, String... attributes) {
        View root = openPayroll(R.id.btnemployeeadditiondeduction).getView();
        root.findViewById(R.id.btnemployee).performClick();
        pickAllEmployees();
        android.widget.LinearLayout rows = root.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 2);
        for (int i = 0; i < rows.getChildCount(); i++) {
            android.view.ViewGroup row = rows.getChildAt(i).findViewById(R.id.llayout);
            if (!String.valueOf(((android.widget.TextView) row.getChildAt(0)).getText()).contains(employee)) continue;
            for (int j = 1; j < row.getChildCount(); j++) {
                android.widget.CheckBox box = (android.widget.CheckBox) row.getChildAt(j);
                if (java.util.Arrays.asList(attributes).contains(String.valueOf(box.getText()))) box.performClick();
            }
        }
        String path = "school_employee_addition_deduction";
        clickAndAwaitRecords(root.findViewById(R.id.btnsave), path, records(path).size());
    }

    /**
     * A payroll bill of November 2026 as Employee Payroll posts it (payroll/transacted_employee_payroll): the employee
     * and totals given as JSON fields, and its line items; returns its ledger identifier.
     */
    protected static String postPayroll(String fields, String lineItems) {
        return TestApp.post("payroll/transacted_employee_payroll", "{\"Trasaction_Type\":\"Payroll Bill\",\"Payroll_Status\":\"UnPaid\","
                + "\"School_Identifier\":1,\"Currency_Identifier\":1,\"Payroll_Begin_Date\":\"2026-11-01\",\"Payroll_End_Date\":\"2026-11-30\","
                + fields + ",\"Payroll_Line_Items\":[" + lineItems + "]}");
    }

    /** Bulk Employee Payroll for Kofi Owusu and Ama Mensah, their payroll details made first, submitted for a period. */
    protected View openWithEmployees(String start, String end) {
        makeDetails("Owusu, Kofi", "3480.00");
        makeDetails("Mensah, Ama", "5125.50");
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
