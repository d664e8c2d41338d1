/*
 * Loads vouchers for a school and date range from the voucher endpoint and splits them into
 * approved and not-approved lists. It draws the chosen list as selectable rows with a total.
 * onCreateView builds the views in initUI, then fills the branch, term and approver-signature
 * choices from cached preferences. The submit button calls getVoucher, whose reply fills both
 * lists and hands one of them to setData. setData rebuilds the rows and the jsonArray field that
 * the export button reads, and row checkboxes flag entries in listOfNotApproved that
 * approveVouchers later sends one PUT each for.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.VoucherDetailsDialog;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.SegmentedGroup;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps all screen state in fields shared by the listeners: the two voucher lists, the term and
 * signature lookups, and the export array rebuilt on every redraw.
 */
public class VoucherReport extends BaseFragment {

    /**
     * Filled only by getVoucher's reply; entries whose Voucher_Status equals "approved" in any
     * case go here, and only these carry First_Name and Last_Name.
     */
    private ArrayList<HashMap<String, String>> listOfApproved = new ArrayList<>();
    /**
     * Holds every other voucher; each map's "isSelected" value is toggled by the row checkboxes
     * and read by approveVouchers.
     */
    private ArrayList<HashMap<String, String>> listOfNotApproved = new ArrayList<>();

    private EditText etStartDate, etEndDate;
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfSignatures = new ArrayList<>();
    /**
     * Copied from SchoolBranch's static lists when the fragment is built; listOfBranch and
     * listBranch are read by matching index, so name i belongs to map i.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    /**
     * Holds trimmed signer names in the same order as listOfSignatures after the sort, so a name's
     * index picks its map in approveVouchers.
     */
    private List<String> listSignature = new ArrayList<>();
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);

    private List<String> listTerm = new ArrayList<>();
    /**
     * Keys of the voucher maps that hold amounts, passed to the currency conversion; filled only
     * once a fetch returns at least one voucher.
     */
    private List<String> amtKeys = new ArrayList<>();
    private AutoCompleteTextView spSchoolTerm, spBranch, spApproverSignature;
    private TextView tvTotalAmount, tvTotalTrans;
    private RadioButton rbApprove, rbNotApproved;
    private LinearLayout llayout;

    private RelativeLayout relBranch;
    private Spinner spCurrency;
    private SchoolCurrency schoolCurrency;
    private UserPreference pref;
    private String[] strSignature;
    /**
     * Export rows for the list currently shown; set to null when a new fetch starts and rebuilt
     * only by setData, and the export button treats null as nothing to export.
     */
    private JSONArray jsonArray;

    /**
     * Shared by both calendar icons: the clicked icon's id picks which date field the picker
     * writes into, and any other id still shows the picker without a target field.
     */
    private View.OnClickListener mShowDatePicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePickerFragment datePicker = new DatePickerFragment();
            switch (v.getId()) {
                case R.id.imgstartdate:
                    datePicker.setEditTextToDisplay(etStartDate);
                    break;

                case R.id.imgenddate:
                    datePicker.setEditTextToDisplay(etEndDate);
                    break;

                default:
                    break;
            }

            datePicker.show(getChildFragmentManager(), null);
        }
    };

    /**
     * initUI must run first because setBranch, getSchoolTerm and getApproverSignature write into
     * the views and lists it wires up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.approver_voucher, container, false);
        setTitle(getString(R.string.voucher_report));

        pref = new UserPreference(getActivity());
        schoolCurrency = new SchoolCurrency();
        initUI(v);
        setBranch();
        getSchoolTerm();
        getApproverSignature();

        return v;
    }

    /**
     * Finds the views and attaches all listeners; the three dropdowns are bound to listSignature,
     * listTerm and listBranch, which later code fills in place rather than replacing.
     */
    private void initUI(View v) {
        etStartDate = v.findViewById(R.id.etstartdate);
        etEndDate = v.findViewById(R.id.etenddate);
        ImageView imgSign = v.findViewById(R.id.imgsign);
        ImageView imgSchoolTerm = v.findViewById(R.id.imgschoolterm);
        spApproverSignature = v.findViewById(R.id.spauthorisedsignature);
        spSchoolTerm = v.findViewById(R.id.spschoolterm);
        spBranch = v.findViewById(R.id.spbranch);
        llayout = v.findViewById(R.id.llayout);
        relBranch = v.findViewById(R.id.relbranch);
        tvTotalAmount = v.findViewById(R.id.tvtotalamount);
        tvTotalTrans = v.findViewById(R.id.tvtotaltrans);
        ImageView imgStartDate = v.findViewById(R.id.imgstartdate);
        ImageView imgEndDate = v.findViewById(R.id.imgenddate);
        rbApprove = v.findViewById(R.id.rb2);
        rbNotApproved = v.findViewById(R.id.rb1);

        imgStartDate.setOnClickListener(mShowDatePicker);
        imgEndDate.setOnClickListener(mShowDatePicker);

        ImageView imgBranch = v.findViewById(R.id.imgbranch);

        setDropdownFilter(spApproverSignature, imgSign, listSignature);
        setDropdownFilter(spSchoolTerm, imgSchoolTerm, listTerm);
        setDropdownFilter(spBranch, imgBranch, listBranch);
        // The first entry of this array serves as the signature field's hint and again as the
        // toast when approval is tried with an unknown signer.
        strSignature = getResources().getStringArray(
                R.array.selectauthorisedsignature);
        spApproverSignature.setHint(strSignature[0]);

        spCurrency = v.findViewById(R.id.spcurrency);
        ImageView imgCurrency = v.findViewById(R.id.imgcurrency);
        imgCurrency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spCurrency.performClick();
            }
        });

        spCurrency.setAdapter(defaultSpinner(SchoolCurrency.listShortCurrency2));
        spCurrency.setSelection(0);
        spCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The currency id is taken from the list at the same position as the short name
                // shown in the spinner.
                String currencyId = SchoolCurrency.listCurrencyID2.get(position);
                
                // Position 0 hides the total amount; any other entry shows it.
                if(position == 0) {
                    tvTotalAmount.setVisibility(View.INVISIBLE);
                    
                } else {
                    tvTotalAmount.setVisibility(View.VISIBLE);
                }

                // Conversion runs only when vouchers are loaded. Both lists are replaced with the
                // results, so switching tabs afterwards shows the same currency, and then the tab
                // currently checked is redrawn.
                if (listOfApproved.size() > 0 || listOfNotApproved.size() > 0) {
                    listOfApproved = schoolCurrency.changeListCurrency(listOfApproved, amtKeys, currencyId);
                    listOfNotApproved = schoolCurrency.changeListCurrency(listOfNotApproved, amtKeys, currencyId);

                    if (rbApprove.isChecked()) {
                        setData(listOfApproved);
                    } else {
                        setData(listOfNotApproved);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        View btnSubmit = v.findViewById(R.id.btnsubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String startDate = etStartDate.getText().toString().trim();
                String endDate = etEndDate.getText().toString().trim();

                // The dates are checked in turn and focus moves to the first field that fails, so
                // at most one toast appears per tap.
                if (!Utils.chkUIDateIsValid(startDate)) {
                    Utils.showToast(getActivity(),
                            getString(R.string.datevaliderror));
                    etStartDate.requestFocus();
                } else if (!Utils.chkUIDateIsValid(endDate)) {
                    Utils.showToast(getActivity(),
                            getString(R.string.datevaliderror));
                    etEndDate.requestFocus();
                } else {

                    SimpleDateFormat dft = new SimpleDateFormat(
                            "dd/MM/yyyy");

                    try {
                        Date sDate = dft.parse(startDate);
                        Date eDate = dft.parse(endDate);

                        // compareTo returning zero lets a single-day range through; only a start
                        // after the end is rejected. A parse failure is only printed, and nothing
                        // is fetched.
                        if (sDate.compareTo(eDate) <= 0) {
                            getVoucher();
                        } else {
                            Utils.showToast(
                                    getActivity(),
                                    getResources().getString(R.string.dateerror));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        //Export to csv file
        View tvExport = v.findViewById(R.id.tvexport);
        tvExport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Export is refused until setData has built at least one row for the shown list.
                if (jsonArray == null || jsonArray.length() == 0) {
                    Utils.showToast(getActivity(), getString(R.string.fail_export));
                } else {

                    // The title uses the date fields as they are now, which can differ from the
                    // range last fetched if they were edited after submitting.
                    String title = "Voucher Report" + " ("
                            + etStartDate.getText().toString() + " - "
                            + etEndDate.getText().toString() + ")";

                    normalCSVExportDialog(title,
                            pref.getSchoolId(),
                            pref.getSchoolName(),
                            pref.getSchoolEmail(),
                            jsonArray);

                }
            }
        });

        //Approve the voucher selected
        View btnApprove = v.findViewById(R.id.btnapprove);
        btnApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The not-approved list must have entries and the button permission must be
                // granted before any selection is checked.
                if (listOfNotApproved.size() > 0) {
                    if(pref.getPERMISSION_VOUCHERREPORTBUTTON()) {
                        approveVouchers();
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    }

                } else {
                    Utils.showToast(getActivity(), "There are no vouchers to be approved");
                }
            }
        });

        SegmentedGroup segmented = v.findViewById(R.id.segmented);
        segmented.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // rb1 shows the not-approved list and rb2 the approved one; getVoucher checks the
                // same buttons after each fetch.
                switch (checkedId) {
                    case R.id.rb1:
                        setData(listOfNotApproved);
                        break;

                    case R.id.rb2:
                        setData(listOfApproved);
                        break;

                }
            }
        });

    }

    /**
     * Collects the maps whose isSelected is "true" and requires the signature field, after
     * trimming, to match a listed signer exactly. It then sends one PUT per selected voucher. The
     * signer's User_Identifier comes from the typed name's index in listSignature, used to read
     * the map at that index in listOfSignatures.
     */
    private void approveVouchers() {
        ArrayList<HashMap<String, String>> tempList = new ArrayList<>();

        for (HashMap<String, String> map : listOfNotApproved) {
            if (map.get("isSelected").equalsIgnoreCase("true"))
                tempList.add(map);
        }

        if (tempList.size() > 0) {
            if (!listSignature.contains(spApproverSignature.getText().toString().trim())) {
                Utils.showToast(getActivity(), strSignature[0]);

            } else {

                // Shared by the callbacks: how many requests have finished and the last failed reply.
                final int[] doneCount = {0};
                final String[] failResponse = {null};
                // All requests are started inside this loop without waiting. Replies may arrive in
                // any order, and each one reports to finishApproval with the same counter and
                // total.
                for (int i = 0; i < tempList.size(); i++) {
                    try {
                        HashMap<String, String> map = tempList.get(i);
                        JSONObject json = new JSONObject();
                        json.put("Expense_Voucher_Identifier", map.get("Voucher_Ledger_Identifier"));
                        json.put("Expense_Bill_Identifier", map.get("Expense_Bill_Identifier"));
                        // This lookup depends on listSignature and listOfSignatures sharing one
                        // order, which setAuthorisedSignature sets up by sorting before it fills
                        // the names.
                        json.put("User_Identifier", listOfSignatures.get(listSignature.indexOf(spApproverSignature.getText().toString().trim())).get("User_Identifier"));
                        json.put("Voucher_Status", "Approved");
                        json.put("Updated_By", pref.getName());
                        json.put("Updated_Datetime", Utils.getCurrentTimeAndDate2());

                        HashMap<String, String> params = new HashMap<>();
                        params.put("url", Constant.URL + "voucher");
                        params.put("body", json.toString());

                        new ParseController(
                                getActivity(),
                                ParseController.HttpMethod.PUT,
                                params, true, getString(R.string.loading),
                                new ParseController.AsyncTaskCompleteListener() {
                                    @Override
                                    public void onSuccess(String response) {
                                        // Each selected voucher gets its own PUT. The message is
                                        // shown once all requests have finished.
                                        try {
                                            JSONObject jsonObject = new JSONObject(response);
                                            // A reply counts as success only when its status is
                                            // "ok" in any case; a missing status, or a body that
                                            // fails to parse, is recorded as the failure.
                                            if (!(jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("ok"))) {
                                                failResponse[0] = response;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            failResponse[0] = response;
                                        }
                                        finishApproval(doneCount, failResponse, tempList.size());
                                    }

                                    @Override
                                    public void onFailed(String response) {
                                        failResponse[0] = response;
                                        finishApproval(doneCount, failResponse, tempList.size());
                                    }
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Utils.showToast(getActivity(), "Select a voucher to be approved");
        }

    }

    /**
     * Counts one finished request and acts only when the count reaches the total. For example,
     * with three selected vouchers where the second fails, nothing is shown after the first two
     * replies; after the third, failResponse holds the second reply and its error alert is shown.
     * With no failures, a success alert is shown and the fragment back stack is popped.
     */
    private void finishApproval(int[] doneCount, String[] failResponse, int total) {
        doneCount[0]++;
        if (doneCount[0] == total) {
            if (failResponse[0] == null) {
                Utils.showAlert(getActivity(),
                        "Success",
                        "Voucher has been approved successfully");
                getActivity().getSupportFragmentManager().popBackStack();
            } else {
                displayErrorAlert(failResponse[0]);
            }
        }
    }


    /**
     * Clears both lists, the rows, the totals, amtKeys and the export array before sending, so a
     * failed or empty fetch leaves nothing from the previous search on screen.
     */
    private void getVoucher() {
        listOfApproved.clear();
        listOfNotApproved.clear();
        llayout.removeAllViews();
        tvTotalTrans.setText("");
        tvTotalAmount.setText("");
        amtKeys.clear();
        jsonArray = null;

        // The dd/MM/yyyy text of the fields is passed through Utils.sendDateToApi before it goes
        // into the query.
        String startDate = Utils.sendDateToApi(etStartDate.getText().toString().trim());
        String endDate = Utils.sendDateToApi(etEndDate.getText().toString().trim());

        HashMap<String, String> params = new HashMap<>();
        String url = Constant.URL + "voucher?" + "school_id="
                + pref.getSchoolId() + "&" + "start_date="
                + startDate + "&" + "end_date="
                + endDate;

        // A branch id is sent only when the dropdown text exactly matches a known branch name.
        // Otherwise, users without access to every branch are limited to their employee branch
        // ids, and users with full access get no branch filter.
        if (listBranch.contains(spBranch.getText().toString())) {
            url += "&branch_identifiers=" + listOfBranch.get(listBranch.indexOf(spBranch.getText().toString())).get("Branch_Identifier");
        } else {
            if (!SchoolBranch.hasAllBranches) {
                url += "&branch_identifiers=" + SchoolBranch.getEmployeeBranchId();
            }
        }

        params.put("url", url);
        new ParseController(
                getActivity(),
                ParseController.HttpMethod.GET,
                params, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            // Cleared again here so the reply always starts from empty lists. The
                            // local jsonArray below shadows the field, which stays null until
                            // setData fills it.
                            listOfApproved.clear();
                            listOfNotApproved.clear();
                            JSONArray jsonArray = new JSONArray(response);

                            if (jsonArray.length() > 0) {
                                // These keys are added once per fetch, since getVoucher cleared
                                // amtKeys before sending.
                                amtKeys.add("Amount");
                                amtKeys.add("Expense_Bill_Amount");

                                for (int i = 0; i < jsonArray.length(); i++) {

                                    JSONObject jsonObject = jsonArray
                                            .getJSONObject(i);

                                    HashMap<String, String> map = new HashMap<>();

                                    map.put("Voucher_Ledger_Identifier", jsonObject.getString("General_Ledger_Identifier"));
                                    map.put("Transaction_Description", jsonObject.getString("Transaction_Description"));
                                    map.put("Amount", jsonObject.getString("Amount"));
                                    map.put("Bill_Payment_Receipt_S3_URL", jsonObject.getString("Bill_Payment_Receipt_S3_URL"));
                                    map.put("Voucher_Status", jsonObject.getString("Voucher_Status"));
                                    map.put("Currency_Identifier", jsonObject.optString("Currency_Identifier"));
                                    map.put("Currency_Short_Symbol", jsonObject.optString("Currency_Short_Symbol"));
                                    map.put("Base_Currency_Identifier", jsonObject.optString("Base_Currency_Identifier"));
                                    map.put("Base_Currency_Exchange_Rate", jsonObject.optString("Base_Currency_Exchange_Rate"));
                                    map.put("Foreign_Currency_Identifier_1", jsonObject.optString("Foreign_Currency_Identifier_1"));
                                    map.put("Foreign_Currency_Identifier_1_Exchange_Rate", jsonObject.optString("Foreign_Currency_Identifier_1_Exchange_Rate"));
                                    map.put("Foreign_Currency_Identifier_2", jsonObject.optString("Foreign_Currency_Identifier_2"));
                                    map.put("Foreign_Currency_Identifier_2_Exchange_Rate", jsonObject.optString("Foreign_Currency_Identifier_2_Exchange_Rate"));
                                    map.put("Foreign_Currency_Identifier_3", jsonObject.optString("Foreign_Currency_Identifier_3"));
                                    map.put("Foreign_Currency_Identifier_3_Exchange_Rate", jsonObject.optString("Foreign_Currency_Identifier_3_Exchange_Rate"));

                                    // Expense_Bills must be present. Only its first bill is read,
                                    // and that bill's receipt URL replaces the voucher's own URL
                                    // set above.
                                    JSONArray jArray = jsonObject.getJSONArray("Expense_Bills");
                                    if(jArray.length() > 0) {
                                        map.put("Expense_Bill_Identifier", jArray.getJSONObject(0).optString("General_Ledger_Identifier"));
                                        map.put("Expense_Bill_Amount", jArray.getJSONObject(0).optString("Amount"));
                                        map.put("Bill_Payment_Receipt_S3_URL", jArray.getJSONObject(0).optString("Bill_Payment_Receipt_S3_URL"));
                                        map.put("Bill_Status", jArray.getJSONObject(0).optString("Bill_Status"));
                                    }

                                    // Every voucher starts unselected; only not-approved rows can
                                    // later change this.
                                    map.put("isSelected", "false");

                                    // Names are read only for approved vouchers, so the other maps
                                    // have no First_Name or Last_Name key.
                                    if (map.get("Voucher_Status").equalsIgnoreCase("approved")) {
                                        map.put("First_Name", jsonObject.getString("First_Name"));
                                        map.put("Last_Name", jsonObject.getString("Last_Name"));
                                        listOfApproved.add(map);
                                    } else {
                                        listOfNotApproved.add(map);
                                    }
                                }


                                //Reset currency to the first entry
                                spCurrency.setSelection(0);

                                // Every voucher lands in one of the two lists, so a non-empty
                                // reply always reaches one of these branches; the not-approved tab
                                // is preferred when both lists have entries.
                                if (listOfNotApproved.size() > 0) {
                                    rbNotApproved.setChecked(true);
                                    rbNotApproved.setSelected(true);
                                    setData(listOfNotApproved);

                                } else if (listOfApproved.size() > 0) {
                                    rbApprove.setChecked(true);
                                    rbApprove.setSelected(true);
                                    setData(listOfApproved);
                                }


                            } else {
                                // An empty array is reported as no records, and the cleared screen
                                // stays empty.
                                Utils.showAlert(getActivity(), "Note",
                                        getString(R.string.fail_record));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                        displayErrorAlert(error);
                    }
                });
    }

    /**
     * Redraws the given list from scratch and rebuilds jsonArray in the same order, so the export
     * always matches what is on screen. For example, two rows with amounts "100" and "25.5" give a
     * total amount of 125.5 and a transaction count of 2.
     */
    private void setData(final ArrayList<HashMap<String, String>> list) {
        llayout.removeAllViews();
        jsonArray = new JSONArray();

        double totalAmt = 0;
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        for (int i = 0; i < list.size(); i++) {
            final View row = inflater.inflate(R.layout.two_textview_select,
                    llayout, false);
            // The tag is the row's index in the list passed in. The checkbox handler uses it as an
            // index into listOfNotApproved, which lines up because only not-approved rows have the
            // checkbox enabled.
            row.setTag(i);
            final HashMap<String, String> map = list.get(i);

            TextView tv1 = row.findViewById(R.id.tv1);
            TextView tv2 = row.findViewById(R.id.tv2);

            final CheckBox tbSelect = row.findViewById(R.id.btnselect);
            // Restores the tick from the map, so redrawing after a tab or currency change keeps
            // earlier selections.
            tbSelect.setChecked("true".equalsIgnoreCase(map.get("isSelected")));
            tv1.setText(map.get("Transaction_Description"));
            tv2.setText(Utils.dFormatter.format(Double.parseDouble(convertNullToZerp(map.get("Amount")))));

            // The sum reads the same Amount text as the row, so the total reflects any currency
            // conversion already applied to the list.
            totalAmt += Double.valueOf(convertNullToZerp(map.get("Amount")));

            if (map.get("Voucher_Status").equalsIgnoreCase("approved")) {
                tbSelect.setEnabled(false);
            } else {
                tbSelect.setEnabled(true);
            }

            // Writes the tick back into the not-approved map; approveVouchers reads the selection
            // from there rather than from the checkbox views.
            tbSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tbSelect.isEnabled()) {
                        int pos = (int) row.getTag();
                        HashMap<String, String> tempMap = listOfNotApproved.get(pos);

                        if (tbSelect.isChecked()) {
                            tempMap.put("isSelected", "true");
                        } else {
                            tempMap.put("isSelected", "false");
                        }

                        listOfNotApproved.set(pos, tempMap);
                    }

                }
            });

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) row.getTag();
                    // Any earlier details dialog with the same tag is removed in this transaction
                    // before the new one is shown.
                    FragmentTransaction ft = ((MainActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                    Fragment prev1 = ((MainActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("dialog1");

                    if (prev1 != null) {
                        ft.remove(prev1);
                    }
                    ft.addToBackStack(null);
                    // The dialog reads the voucher through this static field, so the field has to
                    // be set before the dialog is created and shown.
                    VoucherDetailsDialog.hashMap = list.get(pos);
                    VoucherDetailsDialog dialog = VoucherDetailsDialog.newInstance();
                    dialog.show(ft, "dialog1");

                }
            });
            llayout.addView(row);

            //Set JSON
            try {
                JSONObject json = new JSONObject();
                // For not-approved vouchers both name keys are absent, so the Approved_By text
                // comes from whatever getTextDesk returns for null.
                String name = String.format("%s %s", getTextDesk(map.get("First_Name")), getTextDesk(map.get("Last_Name")));

                json.put("Transaction", getText(map.get("Transaction_Description")));
                json.put("Amount", getText(map.get("Amount")));
                json.put("Voucher", getText(map.get("Bill_Payment_Receipt_S3_URL")));
                json.put("Voucher_Status", getText(map.get("Voucher_Status")));
                json.put("Bill_Status", getText(map.get("Bill_Status")));
                json.put("Approved_By", name);
                jsonArray.put(json);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        tvTotalAmount.setText(getString(R.string.total_amount) + ": " + Utils.dFormatter.format(totalAmt));
        tvTotalTrans.setText(getString(R.string.total_trans) + ": " + list.size());
    }

    /**
     * The branch row is shown only when branches are loaded. With exactly one branch its name is
     * filled in, so getVoucher sends that branch's id.
     */
    private void setBranch() {
        if (listOfBranch.size() > 0) {
            relBranch.setVisibility(View.VISIBLE);

            try {
                if (listBranch.size() == 1) {
                    spBranch.setText(listBranch.get(0));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Reads cached school terms and stores each one as a map. The date fields are filled from the
     * term whose Current_Term_Indicator is "1"; if several are marked, the last one in the array
     * wins. A key missing from any term throws and ends the parse before the term names reach the
     * dropdown, and a null cache leaves everything empty.
     */
    private void getSchoolTerm() {
        listOfSchoolTerm.clear();

        String schoolTerm = pref.getTermCache();

        if (schoolTerm != null) {
            try {
                JSONArray jsonArr = new JSONArray(schoolTerm);

                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject jsonObject = jsonArr.getJSONObject(i);

                    HashMap<String, String> map = new HashMap<>();
                    map.put("School_Term_Identifier", jsonObject.getString("School_Term_Identifier"));
                    map.put("Begin_Date", jsonObject.getString("Begin_Date"));
                    map.put("End_Date", jsonObject.getString("End_Date"));
                    map.put("Term_Name", jsonObject.getString("Term_Name"));
                    map.put("Note_Comment", jsonObject.getString("Note_Comment"));
                    map.put("Current_Term_Indicator",
                            jsonObject.getString("Current_Term_Indicator"));
                    map.put("Next_Term_Begin_Date",
                            jsonObject.getString("Next_Term_Begin_Date"));

                    listOfSchoolTerm.add(map);

                    if (jsonObject.getString("Current_Term_Indicator")
                            .equals("1")) {
                        String sDate = jsonObject.getString("Begin_Date");
                        String eDate = jsonObject.getString("End_Date");
                        String startDate = Utils.getDateForAPP(sDate);
                        String endDate = Utils.getDateForAPP(eDate);
                        etEndDate.setText(endDate);
                        etStartDate.setText(startDate);
                    }
                }

                if (jsonArr.length() > 0) {
                    setSpSchoolTerm();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Term names are added in the same order as listOfSchoolTerm, so a name's index in listTerm
     * picks the matching term map when one is chosen.
     */
    private void setSpSchoolTerm() {
        listTerm.clear();

        if (listOfSchoolTerm == null || listOfSchoolTerm.size() == 0) {
            return;

        }

        for (HashMap<String, String> map : listOfSchoolTerm) {
            listTerm.add(map.get("Term_Name"));
        }

        spSchoolTerm
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // The index is looked up from the chosen text, so it refers to the full
                        // listTerm rather than to the clicked position.
                        int index = listTerm.indexOf(spSchoolTerm.getText()
                                .toString());
                        String sDate = listOfSchoolTerm.get(index).get(
                                "Begin_Date");
                        String eDate = listOfSchoolTerm.get(index).get("End_Date");
                        String startDate = Utils.getDateForAPP(sDate);
                        String endDate = Utils.getDateForAPP(eDate);
                        etStartDate.setText(startDate);
                        etEndDate.setText(endDate);
                    }
                });
    }

    /**
     * Builds the signer maps from the cached signature JSON. An empty array shows the no-records
     * toast, and a parse error leaves both lists empty.
     */
    private void getApproverSignature() {
        listOfSignatures.clear();
        listSignature.clear();
        try {
            JSONArray jsonArr = new JSONArray(pref.getSignatureCache());

            if (jsonArr.length() > 0) {
                for (int i = 0; i < jsonArr.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject jsonObject = jsonArr.getJSONObject(i);

                    map.put("Name", jsonObject.getString("Name"));
                    map.put("User_Identifier", jsonObject.getString("User_Identifier"));
                    map.put("Authorized_Signature_Identifier", jsonObject.getString("Authorized_Signature_Identifier"));
                    listOfSignatures.add(map);
                }

                if (listOfSignatures.size() > 0) {
                    setAuthorisedSignature();
                }

            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_record));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts the signers by Name before copying the trimmed names, which keeps listSignature
     * index-aligned with listOfSignatures for the lookup in approveVouchers.
     */
    private void setAuthorisedSignature() {
        listSignature.clear();

        Collections.sort(listOfSignatures, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> lhs,
                               HashMap<String, String> rhs) {
                return lhs.get("Name").compareTo(rhs.get("Name"));
            }
        });

        for (HashMap<String, String> map : listOfSignatures) {
            String name = map.get("Name");
            listSignature.add(name.trim());
        }
    }


}
