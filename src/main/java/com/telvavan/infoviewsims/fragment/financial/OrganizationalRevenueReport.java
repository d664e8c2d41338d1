/*
 * Shows an organisation revenue report: the user picks a date range and optional branch, account
 * type and organisation filters, and the fragment fetches matching bills from the server and draws
 * one row per bill. On creation it fills the branch, term, account-type and organisation
 * dropdowns; term dates come from a local cache and the other lists arrive through asynchronous
 * requests. Submit runs getRevenue, which rebuilds listOfRevenue and hands it to setRevenue; the
 * status tabs and the select-all box call setRevenue again with a filtered or re-flagged list.
 * setRevenue is the one place that redraws rows and rebuilds selectedOrg, currentViewlist,
 * exportJSON and the totals. selectedRadio must be set before each render because it decides which
 * amount is shown and summed. Send-reminder posts the selected organisation ids, and export passes
 * exportJSON to a CSV dialog.
 */
package com.telvavan.infoviewsims.fragment.financial;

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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.SchoolExpenseDetailsDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.SegmentedGroup;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dropdown name lists (listBranch, listAccountType, listOrg, listTerm) line up by index with their
 * detail lists, so a chosen name's position is used to read its identifier.
 */
public class OrganizationalRevenueReport extends BaseFragment {
    private AutoCompleteTextView spnSchoolTerm, spBranch, spnAccountType, spnOrganization;
    private RelativeLayout relBranch;
    private EditText etStartDate, etEndDate;
    private LinearLayout llayout;
    private CheckBox chkAll;
    private TextView tvTotalAmount, tvBillCount, tvSendReminder;
    private UserPreference pref;
    /**
     * Account-type detail maps, parallel to listAccountType: both are filled in the same loop
     * order by getAccountType and setAccountType.
     */
    private ArrayList<HashMap<String, String>> listOfAccounts = new ArrayList<>();
    /**
     * Full result of the last fetch, before any status filter; the status tabs always filter from
     * this list, not from what is on screen.
     */
    private ArrayList<HashMap<String, String>> listOfRevenue = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfOrganization = new ArrayList<>();
    /**
     * Copied from SchoolBranch when the fragment is built; getRevenue reads it at the index of the
     * name in listBranch, so both copies must keep the same order.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    /**
     * Rows currently drawn, in the same order as the row view tags, so a tag can index it
     * directly.
     */
    private ArrayList<HashMap<String, String>> currentViewlist = new ArrayList<>();

    private List<String> listAccountType = new ArrayList<>();
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    private List<String> listTerm = new ArrayList<>();
    private List<String> listOrg = new ArrayList<>();
    /**
     * Organisation ids of checked unpaid rows, kept without duplicates; one organisation can own
     * several bills but appears once here.
     */
    private List<String> selectedOrg = new ArrayList<>();
    /**
     * Empty until the first render; setRevenue treats any value other than All, Not Paid and Part
     * Paid like Paid and shows Original_Amount.
     */
    private String selectedRadio = "";
    /**
     * Null until the first render; the export click checks for null or empty before opening the
     * CSV dialog.
     */
    private JSONArray exportJSON;
    private RadioButton rbAllBills;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initUI must run before the loaders below, because each of them writes into views it
        // looks up.
        View view = inflater.inflate(R.layout.organizationrevenuereport, container, false);
        setTitle(getString(R.string.org_revenue_report));
        pref = new UserPreference(getActivity());
        initUI(view);
        setBranch();
        getTerm();
        getAccountType();
        getOrganisation();
        return view;
    }

    private void initUI(View view) {
        spnSchoolTerm = view.findViewById(R.id.spschoolterm);
        spBranch = view.findViewById(R.id.spbranch);
        spnAccountType = view.findViewById(R.id.spaccounttype);
        spnOrganization = view.findViewById(R.id.sporganisation);
        relBranch = view.findViewById(R.id.relbranch);
        etStartDate = view.findViewById(R.id.etstart_date);
        etEndDate = view.findViewById(R.id.etend_date);
        llayout = view.findViewById(R.id.linearlayout);
        chkAll = view.findViewById(R.id.chkselectall);
        tvTotalAmount = view.findViewById(R.id.tvtotal);
        tvBillCount = view.findViewById(R.id.tvcount);
        tvSendReminder = view.findViewById(R.id.tvsendreminder);
        // OR-ing the underline flag into the existing paint flags keeps any flags already set.
        tvSendReminder.setPaintFlags(tvSendReminder.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        rbAllBills = view.findViewById(R.id.rb0);

        ImageView imgAccountType = view.findViewById(R.id.imgaccounttype);
        ImageView imgOrganisation = view.findViewById(R.id.imgorganisation);
        ImageView imgSchoolTerm = view.findViewById(R.id.imgschoolterm);
        ImageView imgBranch = view.findViewById(R.id.imgbranch);
        // These list instances are only cleared and refilled later, never reassigned, so the
        // filters set up here keep seeing the current contents.
        setDropdownFilter(spBranch, imgBranch, listBranch);
        setDropdownFilter(spnSchoolTerm, imgSchoolTerm, listTerm);
        setDropdownFilter(spnAccountType, imgAccountType, listAccountType);
        setDropdownFilter(spnOrganization, imgOrganisation, listOrg);
        SegmentedGroup segmented = view.findViewById(R.id.segmented);

        view.findViewById(R.id.imgstartdate).setOnClickListener(mShowDatePickerDueDate);
        view.findViewById(R.id.imgenddate).setOnClickListener(mShowDatePickerDueDate);
        // Each tab builds a subset of listOfRevenue by a case-insensitive Bill_Status match (for
        // example "unpaid" matches "UnPaid"), sets selectedRadio, then redraws; the subset holds
        // the same map objects as listOfRevenue.
        segmented.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                llayout.removeAllViews();
                ArrayList<HashMap<String, String>> newlist = new ArrayList<>();
                switch (checkedId) {
                    case R.id.rb0:
                        selectedRadio = "All";
                        setRevenue(listOfRevenue);
                        break;
                    case R.id.rb1:
                        for (HashMap<String, String> data : listOfRevenue) {
                            if (getText(data.get("Bill_Status")).equalsIgnoreCase("UnPaid")) {
                                newlist.add(data);
                            }
                        }
                        selectedRadio = "Not Paid";
                        setRevenue(newlist);
                        break;
                    case R.id.rb2:
                        for (HashMap<String, String> data : listOfRevenue) {
                            if (getText(data.get("Bill_Status")).equalsIgnoreCase("Partially Paid")) {
                                newlist.add(data);
                            }
                        }
                        selectedRadio = "Part Paid";
                        setRevenue(newlist);
                        break;
                    case R.id.rb3:
                        for (HashMap<String, String> data : listOfRevenue) {
                            if (getText(data.get("Bill_Status")).equalsIgnoreCase("Paid")) {
                                newlist.add(data);
                            }
                        }
                        selectedRadio = "Paid";
                        setRevenue(newlist);
                        break;
                }
            }
        });

        // Reads the box's new checked state and re-flags every drawn row through setChkAll.
        chkAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setChkAll();
            }
        });

        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Old results are cleared before validation, so a rejected submit also leaves the
                // list empty.
                listOfRevenue.clear();
                llayout.removeAllViews();
                String strStartDate = etStartDate.getText().toString();
                String strEndDate = etEndDate.getText().toString();
                // Checks run in order (start empty, end empty, start invalid, end invalid) and
                // only the first failure is shown.
                if (strStartDate.length() == 0)
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.start_date));
                else if (strEndDate.length() == 0)
                    Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.end_date));
                else if (!Utils.chkUIDateIsValid(strStartDate))
                    Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                else if (!Utils.chkUIDateIsValid(strEndDate))
                    Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                else
                    getRevenue();


            }
        });

        tvSendReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fully paid bills have no balance to report, so sending is refused while the Paid
                // tab is active, whatever is selected.
                if (selectedRadio.equalsIgnoreCase("Paid")) {
                    Utils.showToast(getActivity(), "Account Balance cannot be sent to an organisation who has fully paid the bill.");
                    return;
                }
                if (selectedOrg.size() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.select_onerecord));
                } else {
                    // A confirmation dialog sits between the click and the request; only the
                    // positive button calls sendReminder, after dismissing the dialog.
                    final Dialog adb = new Dialog(getActivity());
                    adb.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    adb.setContentView(R.layout.user_warning_prompt);
                    TextView tvmsg = adb.findViewById(R.id.tvmsg);
                    Button btnneg = adb.findViewById(R.id.btnneg);
                    Button btnpos = adb.findViewById(R.id.btnpos);
                    Button btnhead = adb.findViewById(R.id.btnheader);
                    tvmsg.setText("You about to send account balance notification for the selected organisation(s).\n Verify the selected organisation(s) before you click send.");
                    btnneg.setText(getString(R.string.discard));
                    btnpos.setText(getString(R.string.send));
                    btnhead.setText("Note");
                    btnneg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            adb.dismiss();
                        }
                    });
                    btnpos.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            adb.dismiss();
                            sendReminder();
                        }
                    });
                    adb.show();
                }
            }
        });

        view.findViewById(R.id.tvexport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (exportJSON == null || exportJSON.length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.fail_export));
                    return;
                }
                // The subtitle uses the date fields as they are now, which may differ from the
                // range of the last fetch if the fields were edited since.
                String subTitle = "Organization Revenue Report (" + etStartDate.getText().toString() + " - " + etEndDate.getText().toString() + ")";
                normalCSVExportDialog(subTitle, pref.getSchoolId(), pref.getSchoolName(), pref.getSchoolEmail(), exportJSON);
            }
        });

    }

    /**
     * Resets every piece of report state before the request, so a failed or empty response leaves
     * a zero total and nothing to export or send.
     */
    private void getRevenue() {
        llayout.removeAllViews();
        listOfRevenue.clear();
        selectedOrg.clear();
        rbAllBills.setChecked(true);
        selectedRadio = "All";
        exportJSON = null;
        tvTotalAmount.setText(getString(R.string.total) + ": 0");
        tvBillCount.setText(getString(R.string.no_of_bills) + " 0");
        String strStartDate = etStartDate.getText().toString();
        String strEndDate = etEndDate.getText().toString();
        // Both fields are parsed as dd/MM/yyyy; a parse failure lands in the outer catch and only
        // logs. Equal dates pass, since only a positive compareTo is rejected: a start one day
        // after the end shows the date error.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        try {
            Date start = sdf.parse(strStartDate);
            Date end = sdf.parse(strEndDate);

            if (start.compareTo(end) > 0) {
                Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
            } else {
                // Each filter is appended only when the field text exactly matches a known name;
                // indexOf takes the first match when names repeat. Text that matches nothing drops
                // that filter.
                String url = Constant.URL + "school_revenue?school_id=" + pref.getSchoolId();
                if (listBranch.contains(spBranch.getText().toString())) {
                    int pos = listBranch.indexOf(spBranch.getText().toString());
                    String branch_id = listOfBranch.get(pos).get("Branch_Identifier");
                    url += "&branch_identifiers=" + branch_id;
                } else if (!SchoolBranch.hasAllBranches) {
                    url += "&branch_identifiers=" + SchoolBranch.getEmployeeBranchId();
                }
                if (listAccountType.contains(spnAccountType.getText().toString())) {
                    int pos = listAccountType.indexOf(spnAccountType.getText().toString());
                    String typeid = listOfAccounts.get(pos).get("GL_Account_Type_Identifier");
                    url += "&account_type_id=" + typeid;
                }
                if (listOrg.contains(spnOrganization.getText().toString())) {
                    int pos = listOrg.indexOf(spnOrganization.getText().toString());
                    String org = listOfOrganization.get(pos).get("Organization_Identifier");
                    url += "&org_id=" + org;
                }

                Map<String, String> requestParams = new HashMap<>();
                // The dates are appended last, after conversion to the API format by
                // Utils.getFormatDateAPI.
                requestParams.put("url",
                        url + "&start_date=" + Utils.getFormatDateAPI(strStartDate)
                                + "&end_date=" + Utils.getFormatDateAPI(strEndDate));
                new ParseController(getActivity(), ParseController.HttpMethod.GET, requestParams, true,
                        getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            // Clearing again here makes the response replace the list rather than
                            // add to rows left by an earlier request.
                            listOfRevenue.clear();
                            JSONArray array = new JSONArray(response);
                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    HashMap<String, String> hm = new HashMap<>();
                                    // getString throws when a key is missing, and the catch below
                                    // only logs, so one bad object stops the loop and nothing is
                                    // drawn, though rows already added stay in listOfRevenue.
                                    hm.put("General_Ledger_Identifier", object.getString("General_Ledger_Identifier"));
                                    hm.put("Trasaction_Type", object.getString("Trasaction_Type"));
                                    hm.put("Transaction_Description", object.getString("Transaction_Description"));
                                    hm.put("Currency_Short_Symbol", object.getString("Currency_Short_Symbol"));
                                    hm.put("School_Identifier", object.getString("School_Identifier"));
                                    hm.put("Payer_Payee", object.getString("Payer_Payee"));
                                    hm.put("Created_By", object.getString("Created_By"));
                                    hm.put("Bill_Status", object.getString("Bill_Status"));
                                    hm.put("Original_Amount", object.getString("Original_Amount"));
                                    hm.put("Amount", object.getString("Amount"));
                                    hm.put("GL_Account_Type_Identifier", object.getString("GL_Account_Type_Identifier"));
                                    hm.put("GL_Account_Name", object.getString("GL_Account_Name"));
                                    hm.put("Created_Datetime", object.getString("Created_Datetime"));
                                    // optString stores an empty string when these keys are absent
                                    // instead of failing the whole response.
                                    hm.put("Organization_Name", object.optString("Organization_Name"));
                                    hm.put("Organization_Identifier", object.optString("Organization_Identifier"));
                                    hm.put("Currency_Identifier", object.optString("Currency_Identifier"));

                                    hm.put("isActive", "false");
                                    // Every fetched row starts unselected; setRevenue reads this
                                    // string flag to restore checkbox state.
                                    hm.put("isSelected", "false");
                                    listOfRevenue.add(hm);
                                }
                            } else
                                Utils.showToast(getActivity(), getString(R.string.fail_record));
                            // Non-empty results go to setRevenue with selectedRadio already reset
                            // to All by getRevenue.
                            if(listOfRevenue.size()>0)
                                setRevenue(listOfRevenue);
                            else if (array.length() > 0)
                                Utils.showToast(getActivity(), getString(R.string.fail_record));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        Utils.showToast(getActivity(), message);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter hides the listOfRevenue field, so the row listeners below index into the list
     * passed in, which may be a filtered subset or the copies made by setChkAll. selectedOrg is
     * cleared and then rebuilt from the rows' isSelected flags.
     */
    private void setRevenue(ArrayList<HashMap<String, String>> listOfRevenue) {
        llayout.removeAllViews();
        currentViewlist.clear();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        selectedOrg.clear();
        exportJSON = new JSONArray();
        double dTotal = 0;
        for (int i = 0; i < listOfRevenue.size(); i++) {
            final View view = inflater.inflate(R.layout.roworganizationrevenuereport, llayout, false);
            // The tag is the row's index in the passed list, which matches currentViewlist because
            // both are appended in the same loop.
            view.setTag(i);
            HashMap<String, String> map = listOfRevenue.get(i);
            TextView tvOrg = view.findViewById(R.id.tvorganization);
            TextView tvAmount = view.findViewById(R.id.tvamount);
            TextView tvStatus = view.findViewById(R.id.tvstatus);
            CheckBox chkselect = view.findViewById(R.id.chkselect);
            chkselect.setChecked(false);
            tvOrg.setText(map.get("Organization_Name"));
            String sAmount = "";
            // The shown amount depends on the tab. All shows Original_Amount for Paid bills and
            // Amount for others; Not Paid shows Amount; Part Paid shows the amount already paid,
            // for example Original_Amount 500 and Amount 200 give "300.0".
            if (selectedRadio.equalsIgnoreCase("All")) {
                if (getText(map.get("Bill_Status")).equalsIgnoreCase("Paid"))
                    sAmount = map.get("Original_Amount");
                else
                    sAmount = map.get("Amount");
            } else if (selectedRadio.equalsIgnoreCase("Not Paid")) {
                sAmount = map.get("Amount");
            } else if (selectedRadio.equalsIgnoreCase("Part Paid")) {
                double dAmount = 0;
                String originalAmount = convertNullToZerp(map.get("Original_Amount"));
                String amount = convertNullToZerp(map.get("Amount"));
                double dOrginalAmount = Double.valueOf(originalAmount);
                double damount = Double.valueOf(amount);
                dAmount = dOrginalAmount - damount;
                sAmount = String.valueOf(dAmount);
            } else {
                sAmount = map.get("Original_Amount");
            }
            // The total sums exactly the amounts shown; only the export block below is inside a
            // try, so a non-numeric amount here throws out of setRevenue.
            dTotal = dTotal + Double.valueOf(convertNullToZerp(sAmount));
            tvAmount.setText(map.get("Currency_Short_Symbol") + " " + sAmount);
            tvStatus.setText(getText(map.get("Bill_Status")));
            // Rows flagged earlier, for example by setChkAll, are redrawn checked and their
            // organisation is added back to selectedOrg.
            if (getText(map.get("isSelected")).equalsIgnoreCase("true")) {
                chkselect.setChecked(true);
                if (!selectedOrg.contains(map.get("Organization_Identifier")))
                    selectedOrg.add(map.get("Organization_Identifier"));
            }
            chkselect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (Integer) view.getTag();
                    HashMap<String, String> map = listOfRevenue.get(pos);
                    // Checking a Paid bill is undone at once, so only unpaid or partly paid bills
                    // can add an organisation.
                    if (chkselect.isChecked() && !getText(map.get("Bill_Status")).equalsIgnoreCase("Paid")) {
                        map.put("isSelected", "true");
                        if (!selectedOrg.contains(map.get("Organization_Identifier")))
                            selectedOrg.add(map.get("Organization_Identifier"));
                    } else if (getText(map.get("Bill_Status")).equalsIgnoreCase("Paid")) {
                        chkselect.setChecked(false);
                    } else {
                        map.put("isSelected", "false");
                        // The organisation id is kept if another selected row has the same id: an
                        // organisation with two checked bills stays selected when one is
                        // unchecked. This row's flag is cleared first, so it does not count
                        // itself.
                        boolean stillSelected = false;
                        for (HashMap<String, String> other : listOfRevenue) {
                            if (getText(other.get("isSelected")).equalsIgnoreCase("true")
                                    && getText(other.get("Organization_Identifier")).equals(getText(map.get("Organization_Identifier"))))
                                stillSelected = true;
                        }
                        if (!stillSelected)
                            selectedOrg.remove(map.get("Organization_Identifier"));
                        // Any manual uncheck also clears the select-all box, since not every row
                        // is checked any more.
                        chkAll.setChecked(false);
                    }
                    // Writes the updated map back at the same index in both lists so they stay in
                    // step.
                    listOfRevenue.set(pos, map);
                    currentViewlist.set(pos, map);
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (Integer) view.getTag();
                    HashMap<String, String> hm = new HashMap<>();
                    // Detail view data: "amount" carries Original_Amount, and Item_Balance carries
                    // Amount, the remaining balance.
                    hm.put("name", listOfRevenue.get(pos).get("Organization_Name"));
                    hm.put("Id", listOfRevenue.get(pos).get("General_Ledger_Identifier"));
                    hm.put("amount", listOfRevenue.get(pos).get("Currency_Short_Symbol") + " " + listOfRevenue.get(pos).get("Original_Amount"));
                    hm.put("Payer_Payee", listOfRevenue.get(pos).get("Payer_Payee"));
                    hm.put("Trasaction_Type", listOfRevenue.get(pos).get("Trasaction_Type"));
                    hm.put("Transaction_Description", listOfRevenue.get(pos).get("Transaction_Description"));
                    hm.put("Created_Datetime", listOfRevenue.get(pos).get("Created_Datetime"));
                    hm.put("Status", listOfRevenue.get(pos).get("Bill_Status"));
                    hm.put("Created_By", listOfRevenue.get(pos).get("Created_By"));
                    hm.put("Payment_Mode", "");
                    hm.put("Account_Name", "");
                    hm.put("Item_Balance", listOfRevenue.get(pos).get("Currency_Short_Symbol") + " " + listOfRevenue.get(pos).get("Amount"));

                    // The cast needs the host activity to be MainActivity and throws a
                    // ClassCastException otherwise.
                    FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();

                    // An existing fragment tagged "dialog" is removed in the same transaction, so
                    // at most one detail dialog stays open.
                    Fragment prev = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    DialogFragment newFragment = SchoolExpenseDetailsDialog.newInstance();
                    // The details go through a static field, not arguments, so it is assigned
                    // before show is called.
                    SchoolExpenseDetailsDialog.hashMap = hm;
                    newFragment.setTargetFragment(OrganizationalRevenueReport.this, 8);
                    newFragment.show(ft, "dialog");
                }
            });
            llayout.addView(view);
            currentViewlist.add(map);
            // Export rows always carry both Original_Amount and Amount, whatever the active tab,
            // unlike the single amount shown on screen.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Organization", getText(map.get("Organization_Name")));
                jsonObject.put("Original_Amount", getText(map.get("Original_Amount")));
                jsonObject.put("Item_Balance", getText(map.get("Amount")));
                jsonObject.put("Currency", getText(map.get("Currency_Short_Symbol")));
                jsonObject.put("Status", getText(map.get("Bill_Status")));
                jsonObject.put("Description", getText(map.get("Transaction_Description")));
                jsonObject.put("Created_By", getText(map.get("Created_By")));
                jsonObject.put("Created_Datetime", Utils.getDateForAPP(map.get("Created_Datetime")));
                exportJSON.put(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The bill count is the size of the list just drawn, so it follows the active tab.
        tvTotalAmount.setText(getString(R.string.total) + ": " + Utils.dFormatter.format(dTotal));
        tvBillCount.setText(getString(R.string.no_of_bills) + " " + listOfRevenue.size());


    }

    /**
     * Posts the selected organisation ids as a comma-separated query value, with the school id in
     * the JSON body.
     */
    private void sendReminder() {
        try {
            // comma-separated list of selected organisation ids
            StringBuilder str = new StringBuilder();
            for (String s : selectedOrg) {
                str.append(s).append(",");
            }
            // The loop leaves a trailing comma that is cut here: ids 3 and 9 give "3,9," and then
            // "3,9". An empty selectedOrg would throw here and only be logged, but the send click
            // checks for that first.
            String sNewID = str.toString().substring(0, str.length() - 1);
            JSONObject object = new JSONObject();
            // Integer.valueOf throws on a non-numeric school id; the outer catch logs it and no
            // request is sent.
            object.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));
            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("url", Constant.URL + "organization_ondemand_account_balance?org_ids=" + sNewID);
            requestParams.put("body", object.toString());
            new ParseController(getActivity(), ParseController.HttpMethod.POST, requestParams, true,
                    getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    displaySuccessAlert(response);
                    // After a successful send, the select-all box is cleared and setChkAll redraws
                    // every row unchecked, which empties selectedOrg.
                    chkAll.setChecked(false);
                    setChkAll();
                }

                @Override
                public void onFailed(String message) {
                    displayErrorAlert(message);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works on copies of the drawn maps, so these flags reach only the copies; listOfRevenue keeps
     * its old flags, and switching tabs redraws from those. Paid bills are never flagged;
     * setRevenue removes any duplicate ids when it rebuilds selectedOrg.
     */
    private void setChkAll() {
        ArrayList<HashMap<String, String>> newlist = new ArrayList<>();
        selectedOrg.clear();
        for (int i = 0; i < currentViewlist.size(); i++) {
            HashMap<String, String> map = new HashMap<>(currentViewlist.get(i));
            if (chkAll.isChecked() && !getText(map.get("Bill_Status")).equalsIgnoreCase("Paid")) {
                map.put("isSelected", "true");
                selectedOrg.add(map.get("Organization_Identifier"));
            } else
                map.put("isSelected", "false");
            newlist.add(map);
        }
        setRevenue(newlist);
    }

    /**
     * One listener serves both calendar icons; the clicked view's id decides which date field the
     * picker fills.
     */
    private View.OnClickListener mShowDatePickerDueDate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePickerFragment fragment = new DatePickerFragment();
            switch (v.getId()) {
                case R.id.imgstartdate:
                    fragment.setEditTextToDisplay(etStartDate);
                    break;
                case R.id.imgenddate:
                    fragment.setEditTextToDisplay(etEndDate);
                    break;
            }
            // Shown through the child fragment manager, so the picker is tied to this fragment
            // rather than the activity.
            fragment.show(getChildFragmentManager(), null);
        }
    };

    /**
     * Loads the organisations for the school into listOfOrganization, then fills the dropdown
     * through setOrganisation.
     */
    private void getOrganisation() {
        listOfOrganization.clear();
        spnOrganization.setHint(getString(R.string.select) + " " + getString(R.string.organization));
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("url", Constant.URL + "organization?school_id=" + pref.getSchoolId());
        new ParseController(getActivity(), ParseController.HttpMethod.GET, requestParams, false,
                getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                // The response can arrive after the fragment is detached, when getString and view
                // updates would fail, so it is dropped then.
                if (!isAdded()) return;
                try {
                    JSONArray array = new JSONArray(response);
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            HashMap<String, String> hm = new HashMap<>();
                            hm.put("Name", object.getString("Organization_Name"));
                            hm.put("Organization_Identifier", object.getString("Organization_Identifier"));
                            listOfOrganization.add(hm);
                        }
                    }
                    setOrganisation();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String message) {
                if (isAdded()) displayErrorAlert(message);
            }
        });
    }

    private void setOrganisation() {
        listOrg.clear();
        if (listOfOrganization == null || listOfOrganization.size() == 0) return;
        // Sorting the detail list in place, before the names are copied, keeps listOrg and
        // listOfOrganization at the same indexes. compareTo is case-sensitive, so upper-case names
        // sort before lower-case ones.
        Collections.sort(listOfOrganization, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> one, HashMap<String, String> two) {
                return (one.get("Name").compareTo(two.get("Name")));
            }
        });
        for (HashMap<String, String> organid : listOfOrganization) {
            listOrg.add(organid.get("Name"));
        }
        spnOrganization.setAdapter(spinnerAdap2(listOrg));

    }

    /**
     * Fetches only revenue account types; with no network nothing is requested and internetError
     * runs instead.
     */
    private void getAccountType() {
        listOfAccounts.clear();
        if (Utils.isNetworkAvailable(getActivity())) {
            String strUrl = Constant.URL + "school/account_types?school_id=" + pref.getSchoolId() + "&account_name=revenue";
            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("url", strUrl);
            new ParseController(getActivity(), ParseController.HttpMethod.GET, requestParams, false, "",
                    new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONArray jarray = new JSONArray(response);
                        // The dropdown is filled only when at least one account type comes back;
                        // an empty array shows a no-records message instead.
                        if (jarray.length() > 0) {
                            for (int i = 0; i < jarray.length(); i++) {
                                HashMap<String, String> hashMap = new HashMap<>();
                                JSONObject jsonObject = jarray.getJSONObject(i);
                                hashMap.put("GL_Account_Type_Identifier", jsonObject.getString("GL_Account_Type_Identifier"));
                                hashMap.put("GL_Account_Type_Parent_Identifier", jsonObject.getString("GL_Account_Type_Parent_Identifier"));
                                hashMap.put("GL_Account_Name", jsonObject.getString("GL_Account_Name"));
                                hashMap.put("GL_Account_Description", jsonObject.getString("GL_Account_Description"));
                                hashMap.put("Revenue_Expense", jsonObject.getString("Revenue_Expense"));
                                // The indicator is stored under the shorter key "Default".
                                hashMap.put("Default", jsonObject.getString("Default_Revenue_Account_Indicator"));
                                listOfAccounts.add(hashMap);
                            }
                            setAccountType();
                        } else
                            displayMessage(getString(R.string.fail_record));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String message) {
                    displayErrorAlert(message);
                }
            });
        } else
            internetError();
    }

    private void setAccountType() {
        listAccountType.clear();
        for (HashMap<String, String> map : listOfAccounts) {
            listAccountType.add(map.get("GL_Account_Name"));
        }
        spnAccountType.setAdapter(spinnerAdap2(listAccountType));
    }

    /**
     * The branch row is shown only when branches exist, and a single branch is filled in at once
     * so the user need not pick it.
     */
    private void setBranch() {
        if (listOfBranch.size() > 0) {
            relBranch.setVisibility(View.VISIBLE);
            try {
                if (listBranch.size() == 1)
                    spBranch.setText(listBranch.get(0));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads terms from the cached JSON in preferences, not from the network; an unreadable cache
     * is logged and leaves the term list and the date fields empty.
     */
    private void getTerm() {
        listOfSchoolTerm.clear();
        try {
            JSONArray array = new JSONArray(pref.getTermCache());
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                HashMap<String, String> hmap = new HashMap<>();
                hmap.put("School_Term_Identifier", jsonObject.getString("School_Term_Identifier"));
                hmap.put("Begin_Date", jsonObject.getString("Begin_Date"));
                hmap.put("End_Date", jsonObject.getString("End_Date"));
                hmap.put("Term_Name", jsonObject.getString("Term_Name"));
                hmap.put("Note_Comment", jsonObject.getString("Note_Comment"));
                hmap.put("Current_Term_Indicator", jsonObject.getString("Current_Term_Indicator"));
                hmap.put("Next_Term_Begin_Date", jsonObject.getString("Next_Term_Begin_Date"));
                listOfSchoolTerm.add(hmap);
            }
            if (listOfSchoolTerm.size() > 0)
                setSpSchoolTerm();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the term dropdown and preloads the date fields from the term chosen by
     * getCurrentTermIndex.
     */
    private void setSpSchoolTerm() {
        listTerm.clear();
        for (HashMap<String, String> map : listOfSchoolTerm) {
            listTerm.add(map.get("Term_Name"));
        }
        int pos = getCurrentTermIndex(listOfSchoolTerm);
        etStartDate.setText(Utils.getDateForAPP(listOfSchoolTerm.get(pos).get("Begin_Date")));
        etEndDate.setText(Utils.getDateForAPP(listOfSchoolTerm.get(pos).get("End_Date")));
        spnSchoolTerm.setAdapter(spinnerAdap2(listTerm));
        spnSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Looks the term up by the dropdown text, not by the click position, so the dates
                // follow the name shown in the field.
                if (listTerm.contains(spnSchoolTerm.getText().toString())) {
                    int index = listTerm.indexOf(spnSchoolTerm.getText().toString());
                    String begin = Utils.getDateForAPP(listOfSchoolTerm.get(index).get("Begin_Date"));
                    String end = Utils.getDateForAPP(listOfSchoolTerm.get(index).get("End_Date"));
                    begin = Utils.getDateForAPP(begin);
                    end = Utils.getDateForAPP(end);
                    etStartDate.setText(begin);
                    etEndDate.setText(end);
                }
            }
        });
    }

}
