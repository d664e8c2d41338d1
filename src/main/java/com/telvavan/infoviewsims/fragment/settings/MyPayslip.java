/*
 * Shows the signed-in employee's payslips and lets them export a summary. Picking a school term
 * fills the start and end dates, or either date can be set with a date picker. Submitting sends a
 * GET to employee_payslip_report with the school and employee ids from UserPreference and an
 * optional date range. The JSON rows go into listOfPayslip, and setPayslip draws one row per entry
 * into llayout; tapping a row opens PayrollSummaryReportDialog. listOfPayslip is the shared state:
 * getPayslip fills it, and setPayslip, the row clicks and exportSummary read it, so export only
 * opens once a fetch has produced rows.
 */
package com.telvavan.infoviewsims.fragment.settings;

import android.app.Dialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.PayrollSummaryReportDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPayslip extends BaseFragment {

    private UserPreference pref;
    private LinearLayout llayout;
    private EditText etStartDate, etEndDate;
    private TextView tvEmpName,tvExport;
    private AutoCompleteTextView spSchoolTerm;
    /**
     * Rows copied from SchoolTerm.listOfSchoolTerm; index i here matches index i of listTerm, and
     * the term item-click handler relies on that.
     */
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfPayslip = new ArrayList<>();
    /**
     * Term names shown in the dropdown. initUI passes this same instance to setDropdownFilter
     * before setTerm fills it, so setTerm refills it in place instead of replacing it.
     */
    private List<String> listTerm = new ArrayList<>();

    /**
     * Both calendar icons share this listener, and the clicked view's id picks which EditText the
     * picker writes into. For any other id, no EditText is set on the picker before it is shown.
     */
    private View.OnClickListener mShowDatePickerDueDate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePickerFragment date = new DatePickerFragment();
            switch (v.getId()) {
                case R.id.imgstartdate:
                    date.setEditTextToDisplay(etStartDate);
                    break;
                case R.id.imgenddate:
                    date.setEditTextToDisplay(etEndDate);
                    break;
            }
            date.show(getChildFragmentManager(), null);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.employeepayslipreport,
                container, false);

        pref = new UserPreference(getActivity());

        setTitle(getString(R.string.my_payslips));

        // initUI must run before setTerm, because setTerm uses spSchoolTerm, which initUI assigns.
        initUI(rootView);
        setTerm();

        return rootView;
    }

    private void initUI(View rootView) {
        llayout = (LinearLayout) rootView.findViewById(R.id.llayout);
        spSchoolTerm = (AutoCompleteTextView) rootView.findViewById(R.id.spschoolterm);
        etStartDate = (EditText) rootView.findViewById(R.id.etstart_date);
        etEndDate = (EditText) rootView.findViewById(R.id.etend_date);
        tvEmpName = (TextView) rootView.findViewById(R.id.tvname);
        tvExport = (TextView) rootView.findViewById(R.id.tvexport);
        // ORs the underline flag into the current paint flags, so the flags the view already has
        // are kept.
        tvExport.setPaintFlags(tvExport.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        ImageView imgSchoolTerm = (ImageView) rootView.findViewById(R.id.imgschoolterm);
        setDropdownFilter(spSchoolTerm, imgSchoolTerm, listTerm);

        rootView.findViewById(R.id.imgstartdate).setOnClickListener(mShowDatePickerDueDate);
        rootView.findViewById(R.id.imgenddate).setOnClickListener(mShowDatePickerDueDate);

        //get payslips
        rootView.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Payslips are fetched only when the stored teacher/staff identifier is non-blank,
                // because that identifier becomes emp_id in the request.
                if (getText(pref.getTeacherStaffIdentifier()).trim().length() > 0) {
                    getPayslip();
                } else {
                    Utils.showAlert(getActivity(), getString(R.string.error), "Employee is neither a staff or teacher");
                }
            }
        });

        tvExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The permission check comes first. With permission but no fetched rows, the
                // fail_export toast shows instead of the email dialog.
                if(!pref.getPERMISSION_PAYROLLSUMMARYEXPORT()) {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                } else
                if (listOfPayslip.size() > 0) {
                    //email
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.selectexportreporttypedialog);
                    Button btnTitle = (Button) dialog.findViewById(R.id.btntitle);
                    btnTitle.setText(getString(R.string.enter_email));
                    final EditText edtReceiverEmail = (EditText) dialog.findViewById(R.id.edtreceiver_email);
                    dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Passes the typed text unchanged; exportSummary replaces a blank
                            // address with the school email.
                            exportSummary(edtReceiverEmail.getText().toString());
                            dialog.dismiss();
                        }
                    });
                    dialog.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    // The layout is set after show() so that the dialog window spans the full
                    // screen width.
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    Utils.showToast(getActivity(), getString(R.string.fail_export));
                }
            }
        });
    }

    private void setTerm(){
        // A shallow copy: the list is new, but the HashMap rows are the same objects as in
        // SchoolTerm.listOfSchoolTerm.
        listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm);
        //add terms to spinner
        listTerm.clear();
        for (HashMap<String, String> hmap : listOfSchoolTerm) {
            listTerm.add(hmap.get("Term_Name"));
        }
        spSchoolTerm.setAdapter(spinnerAdap2(listTerm));
        //====on item clicked
        spSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {

                // The text must equal a term name exactly, and indexOf returns the first match, so
                // duplicate names take the first term's dates. For example, with names ["Term 1",
                // "Term 2"], choosing "Term 2" gives index 1 and fills Begin_Date and End_Date
                // from listOfSchoolTerm.get(1).
                if (listTerm.contains(spSchoolTerm.getText().toString())) {
                    int index = listTerm.indexOf(spSchoolTerm.getText().toString());
                    etStartDate.setText(Utils.getDateForAPP(listOfSchoolTerm.get(index).get("Begin_Date")));
                    etEndDate.setText(Utils.getDateForAPP(listOfSchoolTerm.get(index).get("End_Date")));
                }
            }
        });
    }

    private void getPayslip(){
        // Old rows and views are cleared before the request, so a failed or empty reply leaves
        // nothing for export to send.
        listOfPayslip.clear();
        llayout.removeAllViews();
        String url = Constant.URL + "employee_payslip_report?school_id=" + pref.getSchoolId()
                + "&emp_id=" + pref.getTeacherStaffIdentifier() + "&emp_type="+pref.getTeacherStaff();

        String sStartDate = etStartDate.getText().toString();
        String sEndDate = etEndDate.getText().toString();

        // A date range is appended only when both dates are non-blank, pass chkUIDateIsValid and
        // are not flagged by isEndDateBefore. An invalid or out-of-order pair shows a toast, but
        // the request below still goes out, without the date parameters. If either date is blank,
        // there is no toast and no range.
        if (getText(sStartDate).trim().length() > 0 && getText(sEndDate).trim().length() > 0) {
            if(Utils.chkUIDateIsValid(sStartDate) && Utils.chkUIDateIsValid(sEndDate)){
                if(Utils.isEndDateBefore(sStartDate, sEndDate)){
                    Utils.showToast(getActivity(), getString(R.string.date_order_check));
                } else {
                    url = url + "&payroll_begin_date=" + Utils.sendDateToApi(sStartDate)
                            + "&payroll_end_date=" + Utils.sendDateToApi(sEndDate);
                }
            }  else {
                Utils.showToast(getActivity(), getString(R.string.invalid_date));
            }
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("url", url);

        // GET request; onSuccess receives the response text to parse, and onFailed receives text
        // for displayErrorAlert.
        new ParseController(getActivity(), ParseController.HttpMethod.GET,
                params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

            @Override
            public void onSuccess(String output) {
                try {
                    // The response must be a JSON array, and every listed key must be present.
                    // getString throws on a missing key, which ends the loop. Rows added before
                    // that are then dropped from listOfPayslip and setPayslip is not called.
                    JSONArray Jarray = new JSONArray(output);
                    for (int i = 0, count = Jarray.length(); i < count; i++) {

                        JSONObject obj = Jarray.getJSONObject(i);

                        HashMap<String, String> map = new HashMap<>();
                        map.put("Employee_Full_Name", obj.getString("Employee_Full_Name"));
                        map.put("Social_Security_Number", obj.getString("Social_Security_Number"));
                        map.put("Tax_Number", obj.getString("Tax_Number"));
                        map.put("Basic_Salary", obj.getString("Basic_Salary"));
                        map.put("Trasaction_Type", obj.getString("Trasaction_Type"));
                        map.put("Payroll_Begin_Date", obj.getString("Payroll_Begin_Date"));
                        map.put("Payroll_End_Date", obj.getString("Payroll_End_Date"));
                        map.put("General_Ledger_Identifier", obj.getString("General_Ledger_Identifier"));
                        map.put("Staff_Identifier", obj.getString("Staff_Identifier"));
                        map.put("Teacher_Identifier", obj.getString("Teacher_Identifier"));
                        map.put("Payroll_Total_Gross_Amount", obj.getString("Payroll_Total_Gross_Amount"));
                        map.put("Payroll_Total_Net_Amount", obj.getString("Payroll_Total_Net_Amount"));
                        map.put("Total_Tax_Payable", obj.getString("Total_Tax_Payable"));
                        map.put("Payroll_Status", obj.getString("Payroll_Status"));
                        map.put("Employee_Type", obj.getString("Employee_Type"));
                        map.put("Taxable_Gross_Salary", obj.getString("Taxable_Gross_Salary"));
                        map.put("Taxable_Allowance", obj.getString("Taxable_Allowance"));
                        map.put("Tax_Relief", obj.getString("Tax_Relief"));
                        map.put("Non_Tax_Allowance", obj.getString("Non_Tax_Allowance"));
                        map.put("Net_Income", obj.getString("Net_Income"));
                        map.put("Total_Deductions_noIncomeTax", obj.getString("Total_Deductions_noIncomeTax"));
                        map.put("Payslip_Url", obj.getString("Payslip_Url"));
                        map.put("School_Generated_Identifier", obj.getString("School_Generated_Identifier"));

                        listOfPayslip.add(map);

                    }

                    // An empty array skips setPayslip. llayout stays empty from the earlier clear,
                    // and tvEmpName keeps whatever it last showed.
                    if (listOfPayslip.size() > 0) {
                        setPayslip();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Dropped so that export never sends a partly parsed list.
                    listOfPayslip.clear();
                    Utils.showToast(getActivity(), getString(R.string.error));
                }
            }

            @Override
            public void onFailed(String output) {
                displayErrorAlert(output);
            }
        });
    }

    private void setPayslip(){

        llayout.removeAllViews();
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        // The header comes only from the first row. A name "X" with identifier "7" shows as "X -
        // 7".
        String name = listOfPayslip.get(0).get("Employee_Full_Name");
        String id = listOfPayslip.get(0).get("School_Generated_Identifier");
        tvEmpName.setText(name + " - " + id);
        //addData
        for (int i = 0; i < listOfPayslip.size(); i++) {
            final View rowView = mInflater.inflate(R.layout.rowemployeepayslipreport, llayout, false);

            // The tag holds the row's index, and the click handler uses it to look up the matching
            // entry in listOfPayslip when the row is clicked.
            rowView.setTag(i);
            HashMap<String, String> map = listOfPayslip.get(i);

            TextView tvDuration = (TextView) rowView.findViewById(R.id.tvduration);
            TextView tvGrossSalary = (TextView) rowView.findViewById(R.id.tvgrosssalary);
            TextView tvTotalTaxGross = (TextView) rowView.findViewById(R.id.tvtotaltaxgross);
            TextView tvNetAmount = (TextView) rowView.findViewById(R.id.tvnetamount);
            ImageView imgLink = (ImageView) rowView.findViewById(R.id.imglink);

            String duration = Utils.getMonthDateForAPP(map.get("Payroll_Begin_Date"))
                    + " - " + Utils.getMonthDateForAPP(map.get("Payroll_End_Date"));
            tvDuration.setText(duration);
            tvGrossSalary.setText(map.get("Payroll_Total_Gross_Amount"));
            tvTotalTaxGross.setText(map.get("Total_Tax_Payable"));
            tvNetAmount.setText(map.get("Payroll_Total_Net_Amount"));

            // The link icon shows only when the row has a non-blank Payslip_Url.
            if (getText(map.get("Payslip_Url")).trim().length() > 0) {
                imgLink.setVisibility(View.VISIBLE);
            } else {
                imgLink.setVisibility(View.GONE);
            }

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) rowView.getTag();
                    HashMap<String, String> map = listOfPayslip.get(pos);

                    // Writes into the shared row map itself, so the entry in listOfPayslip gains a
                    // "from" key. exportSummary reads only named keys, so the extra key is not
                    // sent.
                    map.put("from","MyPayslip");

                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    // Any fragment already tagged "dialog" is removed in the same transaction, so
                    // showing the new one leaves a single "dialog" fragment.
                    Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    DialogFragment newFragment = new PayrollSummaryReportDialog();

                    // The row reaches the dialog through a static field rather than arguments. It
                    // must be set before show() so the dialog has the selected row.
                    PayrollSummaryReportDialog.map = map;
                    newFragment.setTargetFragment(MyPayslip.this, 0);
                    newFragment.show(ft, "dialog");
                }
            });

            llayout.addView(rowView);
        }
    }

    /**
     * Builds the export request body from listOfPayslip. The email dialog opens only when the list
     * has rows, so the get(0) below finds the first row.
     */
    private void exportSummary(String email) {

        try {
            JSONObject mainObj = new JSONObject();
            mainObj.put("School_Identifier", pref.getSchoolId());
            mainObj.put("School_Name", pref.getSchoolName());
            mainObj.put("School_Email", pref.getSchoolEmail());
            // A blank address falls back to the school email, so the report is always sent to some
            // recipient.
            if(getText(email).trim().length()>0){
                mainObj.put("Recepient_Email", email);
            } else {
                mainObj.put("Recepient_Email", pref.getSchoolEmail());
            }
            // The report name uses the first row's employee name, as the screen header does.
            mainObj.put("Report_Name", "Payslips for : "+ listOfPayslip.get(0).get("Employee_Full_Name"));

            //Items
            JSONArray Jarray = new JSONArray();

            for (HashMap<String,String> map : listOfPayslip) {
                JSONObject obj = new JSONObject();
                // Duration uses the same month-date format and " - " separator as the on-screen
                // rows, so the export matches what the user sees.
                obj.put("Duration", Utils.getMonthDateForAPP(map.get("Payroll_Begin_Date"))
                        + " - " + Utils.getMonthDateForAPP(map.get("Payroll_End_Date")));
                obj.put("Gross_Amount", map.get("Payroll_Total_Gross_Amount"));
                obj.put("Total_Tax", map.get("Total_Tax_Payable"));
                obj.put("Net_Amount", map.get("Payroll_Total_Net_Amount"));
                obj.put("Payslip", map.get("Payslip_Url"));

                Jarray.put(obj);
            }
            mainObj.put("Items",Jarray);

            HashMap<String, String> params = new HashMap<>();
            params.put("url", Constant.URL + "utility/export_data");
            // The JSON object is sent as the POST body string, next to the endpoint URL in the
            // same params map.
            params.put("body", mainObj.toString());

            new ParseController(getActivity(), ParseController.HttpMethod.POST,
                    params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String output) {
                    try {
                        JSONObject jsonObject = new JSONObject(output);
                        // A reply with a "message" key shows that text as a toast; any other JSON
                        // object goes to displayMessage. A reply that is not a JSON object throws
                        // and is only printed.
                        if(jsonObject.has("message")){
                            Utils.showToast(getActivity(), jsonObject.getString("message"));
                        } else {
                            displayMessage(output);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String output) {
                    // Failure text is shown as a toast here, whereas a failed payslip fetch goes
                    // through displayErrorAlert.
                    Utils.showToast(getActivity(), output);

                }
            });
        } catch (Exception e){
            // A failure while building the body is only printed, so no request is sent and the
            // user sees no message.
            e.printStackTrace();
        }
    }

}
