/*
 * Builds a fragment screen that loads payroll data for a chosen pay period and report type, draws
 * it as a table with a running total, and emails it as a CSV or PDF export. At creation the
 * dropdowns are filled from three sources: addition/deduction attributes and pay periods fetched
 * over HTTP, and groups read from a cached JSON string. Submitting loads rows into
 * masterListOfEmployees and listOfPayroll. setPayroll then clears every table and dispatches on
 * the selected report name to an export* method that reshapes rows into listOfExport, and that
 * method calls a set* method that draws the table and, in most cases, fills exportArray. Group and
 * payment-mode selections narrow listOfPayroll from the master list and redraw through the same
 * setPayroll path, and the export dialog sends either listOfExport identifiers to a PDF endpoint
 * or exportArray to a CSV endpoint.
 */
package com.telvavan.infoviewsims.fragment.payroll;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Report state lives in fields shared by the request callbacks and the view listeners. Each new
 * load clears the lists before refilling them, and setPayroll is the single entry point that
 * redraws any table, so rendering always reflects the current listOfPayroll and the current
 * attribute text.
 */
public class PayrollAdditionDeductionReport extends BaseFragment {

    /**
     * Source of the school id, school name and email, user id, the cached group JSON and the NNS
     * summary permission flag used throughout.
     */
    private UserPreference pref;
    private TextView tvAmount;
    /**
     * These dropdowns are free-text fields, so every check compares their text against a backing
     * list with contains or indexOf. Those comparisons are case-sensitive, so a typed value must
     * match an entry exactly to count as selected.
     */
    private AutoCompleteTextView spPayperiod, spAttribute, spGroup, spModeOfPayment;
    /**
     * When rbPayments is checked, loads keep "Payroll Payment" rows; otherwise they keep "Payroll
     * Bill" rows. rbFill also picks the Type sent with the GRA summary PDF.
     */
    private RadioButton rbFill, rbPayments;
    private RelativeLayout relModeOfPayment;
    /**
     * llayout is shared by the Tier 1 and GRA tables: both setEmployeeSSNIT and setGRA draw into
     * it, while the header containers llEmployeeSSNIT and llGRA are toggled separately.
     */
    private LinearLayout llEmployeeSSNIT, llGRA, llayout, llayoutSummary, llayoutSummaryNNS, llayoutTier2, llayoutTier3, llayoutModeOfPayment;
    private HorizontalScrollView hsvSummary, hsvSummaryNNS, hsvTier2, hsvTier3, hsvModeOfPayment;

    /**
     * Attribute definitions from getAdditionDeduction; each map has Payroll_Attribute,
     * Payroll_Attribute_Identifier and Tier_Level. The tier reports search it by Tier_Level, so it
     * must have loaded before those reports can run.
     */
    private ArrayList<HashMap<String, String>> listOfAdditionDeduction = new ArrayList<>();

    /**
     * Raw pay period rows with begin and end dates, index-aligned with the display labels in
     * listPayPeriod. The label's index is used to read the dates back out.
     */
    private ArrayList<HashMap<String, String>> listOfPayPeriod = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfData = new ArrayList<>();
    /**
     * Groups kept from the cache, index-aligned with the names in listGroup, so the position of
     * the selected name gives the School_Group_Identifier.
     */
    private ArrayList<HashMap<String, String>> listOfGroup = new ArrayList<>();

    /**
     * Every row from the last load, kept unfiltered so that group and payment-mode filtering can
     * rebuild listOfPayroll without another request. Rows are shared map objects with
     * listOfPayroll, except where the payment-mode filter copies them.
     */
    private ArrayList<HashMap<String, String>> masterListOfEmployees = new ArrayList<>();
    /**
     * Rows currently being shown; the export* methods read from it, and it is replaced or cleared
     * by loads and filters.
     */
    private ArrayList<HashMap<String, String>> listOfPayroll = new ArrayList<>();
    /**
     * Rows reshaped for the current report with display-name keys plus Staff_Teacher and an
     * identifier. The export button requires it to be non-empty, and exportPDF reads identifiers
     * from it.
     */
    private ArrayList<HashMap<String, String>> listOfExport = new ArrayList<>();

    private List<String> listPayPeriod = new ArrayList<>();
    /**
     * The seven report names set in init. Other code compares against entries by position (3 and 4
     * for the GRA reports, 5 for Payroll Summary, 6 for Payment Mode), so the order must not
     * change.
     */
    private List<String> listPayrollAttribute = new ArrayList<>();
    private List<String> listGroup = new ArrayList<>();
    private List<String> listModeOfPayment = new ArrayList<>();

    /**
     * Group type names from a resource array; getGroup reads positions 1 and 2, so the array needs
     * at least three entries.
     */
    private String strGroupType[], strPayPeriod[];

    /**
     * Rows in the column layout sent as Items by exportCSV. Each set* method replaces it with a
     * new array, and every reset sets it back to null.
     */
    private JSONArray exportArray = null;

    /**
     * Two fixed decimals with thousands grouping, e.g. 1234567.8 becomes "1,234,567.80" and 0
     * becomes "0.00"; used for the total label.
     */
    private DecimalFormat formatter = new DecimalFormat("###,###,##0.00");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.payrolladditiondeductionreport, container, false);
        setTitle(getString(R.string.special_payroll_report));

        pref = new UserPreference(getActivity());

        // init must run before the loads, because their callbacks fill adapters on the views it
        // finds and getGroup reads strGroupType, which init sets.
        init(rootView);

        // These three calls start independently. The first two are asynchronous requests, so the
        // attribute and period lists may still be empty if the user submits quickly.
        getAdditionDeduction();
        getPayPeriod();
        getGroup();

        return rootView;
    }

    /**
     * Binds views, fills the static dropdown lists, and installs the listeners for attribute,
     * payment mode, radio buttons, submit and export.
     */
    private void init(View rootView) {
        tvAmount = (TextView) rootView.findViewById(R.id.tvtotalamount);
        spPayperiod = (AutoCompleteTextView) rootView.findViewById(R.id.sppayrollperiod);
        spAttribute = (AutoCompleteTextView) rootView.findViewById(R.id.spadditiondeduction);
        spGroup = (AutoCompleteTextView) rootView.findViewById(R.id.spgroup);
        spModeOfPayment = (AutoCompleteTextView) rootView.findViewById(R.id.spmodeofpayment);
        rbFill = (RadioButton) rootView.findViewById(R.id.rbbills);
        rbPayments = (RadioButton) rootView.findViewById(R.id.rbpayment);
        llEmployeeSSNIT = (LinearLayout) rootView.findViewById(R.id.lltier1);
        llGRA = (LinearLayout) rootView.findViewById(R.id.llgra);
        hsvSummary = (HorizontalScrollView) rootView.findViewById(R.id.hsvsummary);
        hsvSummaryNNS = (HorizontalScrollView) rootView.findViewById(R.id.hsvsummarynns);
        hsvTier2 = (HorizontalScrollView) rootView.findViewById(R.id.hsvtier2);
        hsvTier3 = (HorizontalScrollView) rootView.findViewById(R.id.hsvtier3);
        hsvModeOfPayment = (HorizontalScrollView) rootView.findViewById(R.id.hsvmodeofpayment);
        llayout = (LinearLayout) rootView.findViewById(R.id.llayout);
        llayoutSummary = (LinearLayout) rootView.findViewById(R.id.llayoutsummary);
        llayoutSummaryNNS = (LinearLayout) rootView.findViewById(R.id.llayoutnns);
        llayoutTier2 = (LinearLayout) rootView.findViewById(R.id.llayouttier2);
        llayoutTier3 = (LinearLayout) rootView.findViewById(R.id.llayouttier3);
        llayoutModeOfPayment = (LinearLayout) rootView.findViewById(R.id.llayoutmodeofpayment);
        relModeOfPayment = (RelativeLayout) rootView.findViewById(R.id.relmodeofpayment);

        ImageView imgPayPeriod = (ImageView) rootView.findViewById(R.id.imgpayperiod);
        ImageView imgPayrollAttribute = (ImageView) rootView.findViewById(R.id.imgadditiondeduction);
        ImageView imgGroup = (ImageView) rootView.findViewById(R.id.imggroup);
        ImageView imgModeOfPayment = (ImageView) rootView.findViewById(R.id.imgmodeofpayment);

        // Each dropdown is paired with its arrow image and the same list instance that later code
        // fills or clears in place.
        setDropdownFilter(spAttribute, imgPayrollAttribute, listPayrollAttribute);
        setDropdownFilter(spPayperiod, imgPayPeriod, listPayPeriod);
        setDropdownFilter(spGroup, imgGroup, listGroup);
        setDropdownFilter(spModeOfPayment, imgModeOfPayment, listModeOfPayment);

        // Must be set here, before onCreateView calls getGroup, which filters groups by entries of
        // this array.
        strGroupType = getResources().getStringArray(R.array.grouptype);

        // The payment mode options come from a resource array. The filter listener below matches
        // row Payment_Mode values against the chosen entry ignoring case.
        String[] strModeOfPayment = getResources().getStringArray(R.array.selectmodeofpayment);
        for (int i = 0; i < strModeOfPayment.length; i++) {
            listModeOfPayment.add(strModeOfPayment[i]);
        }
        spModeOfPayment.setAdapter(spinnerAdap2(listModeOfPayment));

        // Index positions matter: 3 and 4 select the GRA handling in exportDialog, 5 and 6 the
        // fixed-CSV branch, and 6 shows the payment mode row.
        listPayrollAttribute.clear();
        listPayrollAttribute.add("Tier 1");
        listPayrollAttribute.add("Tier 2");
        listPayrollAttribute.add("Tier 3");
        listPayrollAttribute.add("Ghana Revenue Authority (Detail)");
        listPayrollAttribute.add("Ghana Revenue Authority (Summary)");
        listPayrollAttribute.add("Payroll Summary");
        listPayrollAttribute.add("Payment Mode");

        spAttribute.setAdapter(spinnerAdap2(listPayrollAttribute));

        spAttribute.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Changing the report type discards the loaded rows, the export data and every
                // drawn table, so nothing from the previous report can be exported under the new
                // name. masterListOfEmployees is kept.
                listOfPayroll.clear();
                listOfExport.clear();
                exportArray = null;
                llayout.removeAllViews();
                llayoutSummaryNNS.removeAllViews();
                llayoutSummary.removeAllViews();
                llayoutTier2.removeAllViews();
                llayoutTier3.removeAllViews();
                llayoutModeOfPayment.removeAllViews();
                llEmployeeSSNIT.setVisibility(View.GONE);
                llGRA.setVisibility(View.GONE);
                hsvSummaryNNS.setVisibility(View.GONE);
                hsvSummary.setVisibility(View.GONE);
                hsvTier2.setVisibility(View.GONE);
                hsvTier3.setVisibility(View.GONE);
                hsvModeOfPayment.setVisibility(View.GONE);

                String strSelectedAttribute = getText(spAttribute.getText().toString()).trim();
                // Only the seventh entry, "Payment Mode", has the extra filter row; every other
                // report hides it.
                if (strSelectedAttribute.equalsIgnoreCase(listPayrollAttribute.get(6))) {
                    relModeOfPayment.setVisibility(View.VISIBLE);
                } else {
                    relModeOfPayment.setVisibility(View.GONE);
                }
            }
        });

        spModeOfPayment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Filtering needs loaded rows and an exact list entry in the field. Matching rows
                // are copied from the master list, so the master list stays intact for the next
                // choice of mode.
                if (masterListOfEmployees.size() > 0) {
                    if (listModeOfPayment.contains(spModeOfPayment.getText().toString())) {
                        listOfPayroll.clear();

                        for (HashMap<String, String> mapMaster : masterListOfEmployees) {
                            if (getText(mapMaster.get("Payment_Mode")).equalsIgnoreCase(spModeOfPayment.getText().toString())) {
                                listOfPayroll.add(new HashMap<>(mapMaster));
                            }
                        }

                        // setPayroll redraws from the filtered list. With "Payment Mode" selected
                        // this goes through exportPaymentModePayroll.
                        setPayroll();
                    }
                }
            }
        });

        // Switching between bill and payment rows invalidates everything loaded, so both radios
        // share one reset listener.
        rbPayments.setOnClickListener(rbListener);
        rbFill.setOnClickListener(rbListener);

        View btnSubmit = rootView.findViewById(R.id.btnsubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The attribute must be checked first because the dispatch below depends on it.
                // The period must then match a numbered label exactly, or indexOf below would
                // return -1.
                if (!listPayrollAttribute.contains(spAttribute.getText().toString())) {
                    Utils.showToast(getActivity(), getString(R.string.select_payroll_attribute));
                } else {
                    if (!listPayPeriod.contains(spPayperiod.getText().toString())) {
                        Utils.showToast(getActivity(), getString(R.string.selectpayrollperiod));
                    } else {
                        // Labels are numbered, so they are unique and indexOf returns the one row
                        // whose dates were used to build that label.
                        int intPos = listPayPeriod.indexOf(spPayperiod.getText().toString());
                        String strStartDate = Utils.getDateForAPI(listOfPayPeriod.get(intPos).get("Payroll_Begin_Date"));
                        String strEndDate = Utils.getDateForAPI(listOfPayPeriod.get(intPos).get("Payroll_End_Date"));

                        // A new load starts unfiltered by payment mode.
                        spModeOfPayment.setText("");

                        String strAttribute = spAttribute.getText().toString();
                        // Tier 1, both GRA reports and Payroll Summary all load through
                        // getPayroll; Tier 2 and Tier 3 need an attribute identifier and go
                        // through getData; Payment Mode uses its own endpoint. An attribute
                        // matching none of these does nothing.
                        if (strAttribute.equalsIgnoreCase("tier 1")) {
                            getPayroll(strStartDate, strEndDate);
                        } else if (strAttribute.equalsIgnoreCase("tier 2")) {
                            // Picks the first attribute whose Tier_Level equals "tier 2" ignoring
                            // case and uses its identifier. If getAdditionDeduction has not
                            // returned or has no such entry, the setup toast is shown and nothing
                            // loads.
                            boolean isTier2 = false;
                            for (HashMap<String, String> map : listOfAdditionDeduction) {
                                String strTier2 = map.get("Tier_Level");
                                if (strAttribute.equalsIgnoreCase(strTier2)) {
                                    String strPayrollAttributeID = map.get("Payroll_Attribute_Identifier");
                                    isTier2 = true;
                                    getData(strPayrollAttributeID);
                                    break;
                                }
                            }

                            if (!isTier2) {
                                Utils.showToast(getActivity(), "Sorry, Cannot export tier 2 report. Please contact admin for setup.");
                            }
                        } else if (strAttribute.equalsIgnoreCase("tier 3")) {
                            // Same lookup as for Tier 2, keyed on Tier_Level "tier 3".
                            boolean isTier3 = false;
                            for (HashMap<String, String> map : listOfAdditionDeduction) {
                                String strTier3 = map.get("Tier_Level");
                                if (strAttribute.equalsIgnoreCase(strTier3)) {
                                    String strPayrollAttributeID = map.get("Payroll_Attribute_Identifier");
                                    isTier3 = true;
                                    getData(strPayrollAttributeID);
                                    break;
                                }
                            }

                            if (!isTier3) {
                                Utils.showToast(getActivity(), "Sorry, Cannot export tier 3 report. Please contact admin for setup.");
                            }
                        } else if (strAttribute.equalsIgnoreCase("Ghana Revenue Authority (Detail)")) {
                            getPayroll(strStartDate, strEndDate);
                        } else if (strAttribute.equalsIgnoreCase("Ghana Revenue Authority (Summary)")) {
                            getPayroll(strStartDate, strEndDate);
                        } else if (strAttribute.equalsIgnoreCase("Payroll Summary")) {
                            getPayroll(strStartDate, strEndDate);
                        } else if (strAttribute.equalsIgnoreCase("Payment Mode")) {
                            getPaymentModePayroll(strStartDate, strEndDate);
                        }
                    }
                }
            }
        });

        View btnExport = rootView.findViewById(R.id.btnexport);
        btnExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listOfExport is filled only after a successful draw, so an empty table or a
                // reset screen blocks the dialog.
                if (listOfExport.size() > 0) {
                    exportDialog(spAttribute.getText().toString());

                } else {
                    Utils.showToast(getActivity(), getString(R.string.fail_export));
                }
            }
        });
    }

    /**
     * Loads the addition and deduction attributes that the tier reports look up by Tier_Level. Its
     * results are only stored, with no view update.
     */
    private void getAdditionDeduction() {
        listOfAdditionDeduction.clear();

        HashMap<String, String> mapHeader = new HashMap<>();

        // payroll_attribute_type is sent twice, once per value, in a single query string.
        String strGetUrl = "payroll/payroll_deduction_addition_list_scale?school_id=" + pref.getSchoolId() + "&payroll_attribute_type=addition&payroll_attribute_type=deduction";
        mapHeader.put("url", Constant.URL + strGetUrl);

        ParseController controller = new ParseController(getActivity(), ParseController.HttpMethod.GET, mapHeader, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray jsonArrayResponse = new JSONArray(response);
                    if (jsonArrayResponse.length() > 0) {
                        for (int i = 0; i < jsonArrayResponse.length(); i++) {
                            HashMap<String, String> map = new HashMap<>();
                            JSONObject object = jsonArrayResponse.getJSONObject(i);

                            // getString throws if a field is missing. The catch then stops
                            // parsing, and the maps already added stay in the list.
                            map.put("Payroll_Attribute", object.getString("Payroll_Attribute"));
                            map.put("Payroll_Attribute_Identifier", object.getString("Payroll_Attribute_Identifier"));
                            map.put("Tier_Level", object.getString("Tier_Level"));

                            listOfAdditionDeduction.add(map);
                        }

                    } else {
                        Utils.showToast(getActivity(), getString(R.string.fail_record));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error) {
                Utils.showToast(getActivity(), error);
            }
        });
    }

    /**
     * Fetches pay periods and, if any arrive, builds the numbered labels and the period dropdown.
     */
    private void getPayPeriod() {
        listOfPayPeriod.clear();
        listPayPeriod.clear();

        HashMap<String, String> mapHeader = new HashMap<>();

        String strGetUrl = "payroll/employee_pay_peroids?school_id=" + pref.getSchoolId();
        mapHeader.put("url", Constant.URL + strGetUrl);

        ParseController controller = new ParseController(getActivity(), ParseController.HttpMethod.GET, mapHeader, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray jsonArrayResponse = new JSONArray(response);
                    if (jsonArrayResponse.length() > 0) {
                        for (int i = 0; i < jsonArrayResponse.length(); i++) {
                            HashMap<String, String> map = new HashMap<>();
                            JSONObject object = jsonArrayResponse.getJSONObject(i);

                            map.put("Payroll_Begin_Date", object.getString("Payroll_Begin_Date"));
                            map.put("Payroll_End_Date", object.getString("Payroll_End_Date"));

                            listOfPayPeriod.add(map);
                        }

                        // setPayrollPeriod rebuilds listPayPeriod from listOfPayPeriod, keeping
                        // the two lists index-aligned.
                        if (listOfPayPeriod.size() > 0) {
                            setPayrollPeriod();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // A body that is not a JSON array is shown as a message, as is the error text
                    // in onFailed.
                    displayMessage(response);
                }
            }

            @Override
            public void onFailed(String error) {
                displayMessage(error);
            }
        });
    }

    /**
     * Builds each label as a sequence number, ". ", the begin date, " - " and the end date, e.g.
     * the third period becomes "3. <begin> - <end>". The number makes each label unique.
     */
    private void setPayrollPeriod() {
        listPayPeriod.clear();

        int intNumb = 1;
        for (HashMap<String, String> map : listOfPayPeriod) {

            String strBeginDate = Utils.getMonthDateForAPP(map.get("Payroll_Begin_Date"));
            String strEndDate = Utils.getMonthDateForAPP(map.get("Payroll_End_Date"));

            listPayPeriod.add(intNumb + ". " + strBeginDate + " - " + strEndDate);
            intNumb++;
        }

        spPayperiod.setAdapter(spinnerAdap2(listPayPeriod));
    }

    /**
     * Teacher and Staff Group module
     */
    private void getGroup() {
        // Reads groups from the cached JSON in preferences rather than over the network. Parse
        // errors are only logged, which leaves the group dropdown empty.
        try {
            listOfGroup.clear();

            JSONArray jsonArrayGroup = new JSONArray(pref.getGroupCache());
            if (jsonArrayGroup.length() > 0) {
                for (int i = 0; i < jsonArrayGroup.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject object = jsonArrayGroup.getJSONObject(i);

                    map.put("School_Group_Identifier", object.getString("School_Group_Identifier"));
                    map.put("Group_Name", object.getString("Group_Name"));
                    map.put("Group_Type", object.getString("Group_Type"));
                    map.put("Group_Description", object.getString("Group_Description"));

                    // Only groups whose type equals entry 2 or entry 1 of strGroupType, ignoring
                    // case, are offered; entry 0 and any other type are dropped.
                    if (map.get("Group_Type").equalsIgnoreCase(strGroupType[2])) {
                        listOfGroup.add(map);

                    } else if (map.get("Group_Type").equalsIgnoreCase(strGroupType[1])) {
                        listOfGroup.add(map);
                    }
                }

                // With no matching groups, setGroup is not called, so no group adapter, click
                // listener or text watcher is installed.
                if (listOfGroup.size() > 0) {
                    setGroup();
                }

            } else {
                Utils.showToast(getActivity(), getString(R.string.fail_group));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the group dropdown from listOfGroup and installs its listeners. Group selection
     * filters the rows already loaded, by way of a member lookup.
     */
    private void setGroup() {
        listGroup.clear();
        for (HashMap<String, String> map : listOfGroup) {
            listGroup.add(map.get("Group_Name"));
        }

        spGroup.setAdapter(spinnerAdap2(listGroup));

        // If the field already holds a valid group name when the list arrives, that group's
        // members are fetched straight away without a click.
        if (listGroup.contains(spGroup.getText().toString())) {
            int intPos = listGroup.indexOf(spGroup.getText().toString());
            String strGroupID = listOfGroup.get(intPos).get("School_Group_Identifier");
            getGroupEmployee(strGroupID);
        }

        spGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Both a valid group and a valid pay period must be selected. The group's index in
                // listGroup is its index in listOfGroup.
                if (listGroup.contains(spGroup.getText().toString())) {
                    if (listPayPeriod.contains(spPayperiod.getText().toString())) {
                        int intPos = listGroup.indexOf(spGroup.getText().toString());
                        String strGroupID = listOfGroup.get(intPos).get("School_Group_Identifier");
                        getGroupEmployee(strGroupID);
                    }
                }
            }
        });

        spGroup.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the group text removes the filter: listOfPayroll becomes a new list
                // holding every master row and is redrawn.
                if (s.toString().trim().length() == 0) {
                    listOfPayroll = new ArrayList<>(masterListOfEmployees);
                    setPayroll();
                }
            }
        });
    }

    /**
     * Fetches the members of one group and filters the loaded rows to them through
     * setGroupEmployee.
     */
    private void getGroupEmployee(final String groupID) {
        HashMap<String, String> mapHeader = new HashMap<>();

        String strGetUrl = "school/groups?group_id=" + groupID;
        mapHeader.put("url", Constant.URL + strGetUrl);

        ParseController controller = new ParseController(getActivity(), ParseController.HttpMethod.GET, mapHeader, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    ArrayList<HashMap<String, String>> listOfSelectedEmployee = new ArrayList<>();

                    // The response holds either a Staff or a Teachers array. Staff is checked
                    // first, so if both are present only staff are used.
                    if (jsonObject.has("Staff")) {
                        JSONArray jsonArrayStaff = jsonObject.getJSONArray("Staff");
                        if (jsonArrayStaff.length() > 0) {
                            for (int i = 0; i < jsonArrayStaff.length(); i++) {
                                HashMap<String, String> map = new HashMap<>();
                                JSONObject object = jsonArrayStaff.getJSONObject(i);

                                map.put("Staff_Identifier", object.getString("Staff_Identifier"));
                                map.put("Frist_Name", object.getString("Frist_Name"));
                                map.put("Middle_Name", object.getString("Middle_Name"));
                                map.put("Last_Name", object.getString("Last_Name"));
                                map.put("isChecked", "false");

                                listOfSelectedEmployee.add(map);
                            }

                        } else {
                            Utils.showToast(getActivity(), getString(R.string.no_staff_group));
                        }

                    } else if (jsonObject.has("Teachers")) {
                        JSONArray jsonArrayStaff = jsonObject.getJSONArray("Teachers");
                        if (jsonArrayStaff.length() > 0) {
                            for (int i = 0; i < jsonArrayStaff.length(); i++) {
                                HashMap<String, String> map = new HashMap<>();
                                JSONObject object = jsonArrayStaff.getJSONObject(i);

                                map.put("Teacher_Identifier", object.getString("Teacher_Identifier"));
                                map.put("Frist_Name", object.getString("Frist_Name"));
                                map.put("Middle_Name", object.getString("Middle_Name"));
                                map.put("Last_Name", object.getString("Last_Name"));
                                map.put("isChecked", "false");

                                listOfSelectedEmployee.add(map);
                            }

                        } else {
                            Utils.showToast(getActivity(), getString(R.string.no_teacher_group));
                        }
                    }

                    // An empty member list still redraws, with an empty listOfPayroll, so the
                    // previous report rows disappear before the alert.
                    if (listOfSelectedEmployee.size() > 0) {
                        setGroupEmployee(listOfSelectedEmployee);
                    } else {
                        listOfPayroll = new ArrayList<>(listOfSelectedEmployee);
                        setPayroll();
                        displayErrorAlert("There are no payroll records for this group for the selected pay period");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    displayErrorAlert(response);
                }
            }

            @Override
            public void onFailed(String error) {
                displayErrorAlert(error);
            }
        });
    }

    /**
     * Keeps master rows whose Staff_Identifier or Teacher_Identifier matches a member, ignoring
     * case. This is a nested loop over members times master rows, and a member listed twice adds
     * its row twice.
     */
    private void setGroupEmployee(ArrayList<HashMap<String, String>> listOfSelectedEmployee) {
        listOfPayroll.clear();

        for (HashMap<String, String> mapSelect : listOfSelectedEmployee) {
            for (HashMap<String, String> mapMaster : masterListOfEmployees) {
                // The id key comes from the member map: staff members carry Staff_Identifier and
                // teachers Teacher_Identifier, so each member is compared only on its own kind of
                // id.
                if (mapSelect.containsKey("Staff_Identifier")) {
                    if (mapSelect.get("Staff_Identifier").equalsIgnoreCase(mapMaster.get("Staff_Identifier"))) {
                        listOfPayroll.add(mapMaster);
                    }
                } else {
                    if (mapSelect.get("Teacher_Identifier").equalsIgnoreCase(mapMaster.get("Teacher_Identifier"))) {
                        listOfPayroll.add(mapMaster);
                    }
                }
            }
        }

        // setPayroll runs in both branches, so an empty match still clears the tables; the else
        // branch also shows the alert.
        if (listOfPayroll.size() > 0) {
            setPayroll();
        } else {
            displayErrorAlert("There are no payroll records for this group for the selected pay period");
            setPayroll();
        }
    }

    /**
     * Loads the summary report for a date range, used by Tier 1, both GRA reports and Payroll
     * Summary. Rows of the wrong transaction type are dropped before they are stored.
     */
    private void getPayroll(final String startDate, final String endDate) {
        listOfPayroll.clear();
        masterListOfEmployees.clear();

        // Clearing the group text runs the watcher from setGroup, once it is installed. That
        // watcher redraws from the master list just cleared above, so the old table is emptied
        // before the response arrives.
        spGroup.setText("");

        HashMap<String, String> mapHeader = new HashMap<>();

        String strGetUrl = "payroll/payroll_summary_report?school_id=" + pref.getSchoolId() + "&begin_date=" + startDate + "&end_date=" + endDate;
        mapHeader.put("url", Constant.URL + strGetUrl);

        ParseController controller = new ParseController(getActivity(), ParseController.HttpMethod.GET, mapHeader, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray jsonArrayResponse = new JSONArray(response);
                    if (jsonArrayResponse.length() > 0) {
                        for (int i = 0; i < jsonArrayResponse.length(); i++) {
                            HashMap<String, String> map = new HashMap<>();
                            JSONObject jsonObject = jsonArrayResponse.getJSONObject(i);

                            // Every field is copied as a string under its own key. This keeps
                            // dynamic attribute columns such as tier, PAYE and loan values, which
                            // later code finds by key name.
                            for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                                String key = it.next();
                                String val = jsonObject.getString(key);
                                map.put(key, val);
                            }

                            // The Trasaction_Type field decides which rows are kept. A row without
                            // that field throws, which goes to the catch and skips setPayroll for
                            // this response.
                            if (rbPayments.isChecked()) {
                                if (jsonObject.getString("Trasaction_Type").equalsIgnoreCase("Payroll Payment")) {
                                    listOfPayroll.add(map);
                                    masterListOfEmployees.add(map);
                                }

                            } else {
                                if (jsonObject.getString("Trasaction_Type").equalsIgnoreCase("Payroll Bill")) {
                                    listOfPayroll.add(map);
                                    masterListOfEmployees.add(map);
                                }
                            }
                        }
                    }

                    // Only a non-empty result is drawn; otherwise the screen keeps its cleared
                    // state and shows the no-record message.
                    if (listOfPayroll.size() > 0) {
                        setPayroll();
                    } else {
                        displayMessage(getString(R.string.fail_record));
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    displayMessage(response);
                }
            }

            @Override
            public void onFailed(String error) {
                displayMessage(error);
            }
        });
    }

    /**
     * Loads per-employee payment details for the Payment Mode report, using the bill or payment
     * radio as the transaction type.
     */
    private void getPaymentModePayroll(String strStartDate, String startEndDate) {
        listOfPayroll.clear();
        masterListOfEmployees.clear();

        spGroup.setText("");

        // The space is written as %20 because the value is concatenated straight into the query
        // string.
        String typeTransaction = "Payroll%20Payment";
        if (rbPayments.isChecked()) {
            typeTransaction = "Payroll%20Payment";
        } else {
            typeTransaction = "Payroll%20Bill";
        }

        HashMap<String, String> mapHeader = new HashMap<>();

        // A user activity log query from userActivityLogUrl is appended after the report
        // parameters.
        String strGetUrl = "export_payroll_data?school_id=" + pref.getSchoolId() + "&transaction_type=" + typeTransaction + "&start_date=" + strStartDate + "&end_date=" + startEndDate
                + "&" + userActivityLogUrl(pref.getUserId(), "Payroll Management", "Review Payroll By Payment Mode");
        mapHeader.put("url", Constant.URL + strGetUrl);

        ParseController controller = new ParseController(getActivity(), ParseController.HttpMethod.GET, mapHeader, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray jsonArrayResponse = new JSONArray(response);
                    // Only these fixed fields are kept, and each must be present, since getString
                    // throws on a missing key and the catch then shows the raw response.
                    for (int x = 0; x < jsonArrayResponse.length(); x++) {

                        JSONObject objectResponse = jsonArrayResponse.getJSONObject(x);
                        HashMap<String, String> mapResponse = new HashMap<>();

                        mapResponse.put("Employee_First_Name", objectResponse.getString("Employee_First_Name"));
                        mapResponse.put("Employee_Middle_Name", objectResponse.getString("Employee_Middle_Name"));
                        mapResponse.put("Employee_Last_Name", objectResponse.getString("Employee_Last_Name"));
                        mapResponse.put("Payment_Mode", objectResponse.getString("Payment_Mode"));
                        mapResponse.put("Payroll_Total_Net_Amount", objectResponse.getString("Payroll_Total_Net_Amount"));
                        mapResponse.put("Employee_Bank_Name", objectResponse.getString("Employee_Bank_Name"));
                        mapResponse.put("Employee_Bank_Branch_Name", objectResponse.getString("Employee_Bank_Branch_Name"));
                        mapResponse.put("Employee_Bank_Account_Number", objectResponse.getString("Employee_Bank_Account_Number"));
                        mapResponse.put("Employee_Mobile_Money_Network", objectResponse.getString("Employee_Mobile_Money_Network"));
                        mapResponse.put("Employee_Mobile_Money_Number", objectResponse.getString("Employee_Mobile_Money_Number"));
                        mapResponse.put("School_Bank_Name", objectResponse.getString("School_Bank_Name"));
                        mapResponse.put("School_Bank_Branch", objectResponse.getString("School_Bank_Branch"));
                        mapResponse.put("School_Bank_Account_Number", objectResponse.getString("School_Bank_Account_Number"));
                        mapResponse.put("School_Mobile_Money_Network_Name", objectResponse.getString("School_Mobile_Money_Network_Name"));
                        mapResponse.put("School_Mobile_Money_Number", objectResponse.getString("School_Mobile_Money_Number"));

                        listOfPayroll.add(mapResponse);
                        masterListOfEmployees.add(mapResponse);
                    }

                    // Rows go to both lists, so the payment mode filter can later narrow
                    // listOfPayroll and rebuild it from masterListOfEmployees.
                    if (listOfPayroll.size() > 0) {
                        setPayroll();
                    } else {
                        displayMessage(getString(R.string.fail_record));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    displayMessage(response);
                }
            }

            @Override
            public void onFailed(String error) {
                displayErrorAlert(error);
            }
        });
    }

    /**
     * Resets the total, export data, tables and both row lists when the transaction type changes,
     * so rows of one type are never shown or exported under the other.
     */
    private View.OnClickListener rbListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            tvAmount.setText(getString(R.string.total_amount) + ": 0");

            exportArray = null;

            listOfExport.clear();
            llayout.removeAllViews();
            llayoutSummaryNNS.removeAllViews();
            llayoutSummary.removeAllViews();
            llayoutTier2.removeAllViews();
            llayoutTier3.removeAllViews();
            llayoutModeOfPayment.removeAllViews();
            llEmployeeSSNIT.setVisibility(View.GONE);
            llGRA.setVisibility(View.GONE);
            hsvSummaryNNS.setVisibility(View.GONE);
            hsvSummary.setVisibility(View.GONE);
            hsvTier2.setVisibility(View.GONE);
            hsvTier3.setVisibility(View.GONE);
            hsvModeOfPayment.setVisibility(View.GONE);

            listOfExport.clear();
            listOfPayroll.clear();
            masterListOfEmployees.clear();
        }
    };

    /**
     * Shows a dialog that takes a recipient email and, where offered, a CSV or PDF choice, then
     * calls exportCSV or exportPDF with the report title.
     */
    private void exportDialog(final String strTitle) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.selectexportreporttypedialog);

        final Button btnTitle = (Button) dialog.findViewById(R.id.btntitle);

        final RelativeLayout rel = (RelativeLayout) dialog.findViewById(R.id.ll0);

        final TextView tvCSV = (TextView) dialog.findViewById(R.id.tv1);
        final TextView tvPDF = (TextView) dialog.findViewById(R.id.tvmergepreview);

        final CheckBox chkCSV = (CheckBox) dialog.findViewById(R.id.chkall);
        final CheckBox chkPDF = (CheckBox) dialog.findViewById(R.id.chkpreview);

        // The two checkboxes act like radio buttons: checking one unchecks the other, and both may
        // still be left unchecked.
        chkCSV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkCSV.isChecked()) {
                    chkPDF.setChecked(false);
                }
            }
        });

        chkPDF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkPDF.isChecked()) {
                    chkCSV.setChecked(false);
                }
            }
        });

        tvCSV.setText("Export CSV");
        tvPDF.setText("Export PDF");

        final String strAttribute = spAttribute.getText().toString();
        // The format row is shown for every report except the two GRA ones, which keep the
        // visibility the layout gives the row.
        if (!strAttribute.equalsIgnoreCase(listPayrollAttribute.get(3)) && !strAttribute.equalsIgnoreCase(listPayrollAttribute.get(4))) {
            rel.setVisibility(View.VISIBLE);
        }

        // Payment Mode always hides the format row, so submitting goes straight to the
        // fixed-format branch.
        if (strAttribute.equalsIgnoreCase(listPayrollAttribute.get(6))) {
            rel.setVisibility(View.GONE);
        }

        btnTitle.setText(getString(R.string.enter_email));

        final EditText edtEmail = (EditText) dialog.findViewById(R.id.edtreceiver_email);

        View btnSubmit = dialog.findViewById(R.id.btnsubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the row is visible, the user's choice decides the format, and with neither
                // box checked a toast appears but the dialog still closes below.
                if (rel.getVisibility() == View.VISIBLE) {
                    if (chkCSV.isChecked()) {
                        exportCSV(strTitle, edtEmail.getText().toString());
                    } else if (chkPDF.isChecked()) {
                        exportPDF(strTitle, edtEmail.getText().toString());
                    } else {
                        Utils.showToast(getActivity(), "Check At Least One Option");
                    }

                } else {
                    // With the row hidden the format is fixed: CSV for Payroll Summary and
                    // Payment Mode, PDF for anything else.
                    if (strAttribute.equalsIgnoreCase(listPayrollAttribute.get(5)) || strAttribute.equalsIgnoreCase(listPayrollAttribute.get(6))) {
                        exportCSV(strTitle, edtEmail.getText().toString());
                    } else {
                        exportPDF(strTitle, edtEmail.getText().toString());
                    }
                }

                // The keyboard is hidden and the dialog closed after every submit, whichever
                // branch ran.
                Utils.hideSoftKeyboard(getActivity(), v);
                dialog.dismiss();
            }
        });

        View btnClose = dialog.findViewById(R.id.btnclose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        // The layout size is set on the shown dialog's window, making it full width and as tall as
        // its content.
        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Posts a JSON request for a server-generated PDF. The request carries the school, recipient,
     * subject, pay period dates and the staff and teacher ids from listOfExport, and the endpoint
     * is chosen by report name.
     */
    private void exportPDF(String strTitle, final String strEmail) {
        try {
            JSONObject objectBody = new JSONObject();
            // The school id must parse as an integer; otherwise the outer catch shows a failure
            // toast and nothing is sent.
            objectBody.put("School_Identifier", Integer.valueOf(pref.getSchoolId()));

            // An empty or blank email falls back to the school email from preferences.
            if (getText(strEmail).trim().length() > 0) {
                objectBody.put("Recepient_Email", strEmail);
            } else {
                objectBody.put("Recepient_Email", pref.getSchoolEmail());
            }
            objectBody.put("Subject", "Payroll Report for: " + strTitle);
            objectBody.put("User_Identifier", pref.getUserId());

            // The period is read again from the dropdown text. If it no longer matches a label,
            // indexOf gives -1, get throws, and the outer catch shows the failure toast.
            int intPayPeriod = listPayPeriod.indexOf(spPayperiod.getText().toString());
            String beginDate = Utils.getDateForAPP(listOfPayPeriod.get(intPayPeriod).get("Payroll_Begin_Date"));
            String endDate = Utils.getDateForAPP(listOfPayPeriod.get(intPayPeriod).get("Payroll_End_Date"));

            objectBody.put("payroll_begin_date", Utils.sendDateToApi(beginDate));
            objectBody.put("payroll_end_date", Utils.sendDateToApi(endDate));

            JSONArray arrayStaff = new JSONArray();
            JSONArray arrayTeacher = new JSONArray();
            // Ids are split by the Staff_Teacher tag that the export* methods set. A non-numeric
            // id makes Integer.valueOf throw, which aborts the export with the failure toast.
            for (HashMap<String, String> map : listOfExport) {
                if (map.get("Staff_Teacher").equalsIgnoreCase("Staff")) {
                    arrayStaff.put(Integer.valueOf(map.get("Staff_Identifier")));

                } else if (map.get("Staff_Teacher").equalsIgnoreCase("Teacher")) {
                    arrayTeacher.put(Integer.valueOf(map.get("Teacher_Identifier")));
                }
            }

            objectBody.put("Staff_Identifiers", arrayStaff);
            objectBody.put("Teacher_Identifiers", arrayTeacher);

            HashMap<String, String> mapHeader = new HashMap<>();

            String url;
            String strAttribute = spAttribute.getText().toString();

            // Tier 1, 2 and 3 and Payroll Summary map to their own generate paths. GRA Summary
            // gets its own path and extra fields, and any other title, including GRA Detail, falls
            // through to generate_gra.
            String strWindowsUrl = Constant.URL_WINDOWS;
            if (strAttribute.equalsIgnoreCase("tier 1")) {
                url = strWindowsUrl + "generate/nnsTier1";

            } else if (strAttribute.equalsIgnoreCase("tier 2")) {
                url = strWindowsUrl + "generate/nnsTier2";

            } else if (strAttribute.equalsIgnoreCase("tier 3")) {
                url = strWindowsUrl + "generate/nnsTier3";

            } else if (strAttribute.equalsIgnoreCase("payroll summary")) {
                url = strWindowsUrl + "generate/payroll_report";

            } else if (strAttribute.equalsIgnoreCase("Ghana Revenue Authority (Summary)")) {
                objectBody.put("Start_Date", Utils.sendDateToApi(beginDate));
                objectBody.put("End_Date", Utils.sendDateToApi(endDate));

                // rbFill is the bills radio, so checked means "Payroll Bill" and unchecked means
                // "Payroll Payment", the same rule the loaders use.
                if (rbFill.isChecked()) {
                    objectBody.put("Type", "Payroll Bill");
                } else {
                    objectBody.put("Type", "Payroll Payment");
                }

                url = strWindowsUrl + "gra_summary_filing";

            } else {
                url = strWindowsUrl + "generate_gra";//Ghana Revenue Authority
            }

            mapHeader.put("url", url);
            mapHeader.put("body", objectBody.toString());

            // A JSON reply with a message field shows that message; any other JSON object is shown
            // whole, and a non-JSON reply is only logged.
            ParseController controller = new ParseController(getActivity(), ParseController.HttpMethod.POST, mapHeader, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject object = new JSONObject(response);
                        if (object.has("message")) {
                            Utils.showToast(getActivity(), object.getString("message"));

                        } else {
                            displayMessage(response);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String error) {
                    Utils.showToast(getActivity(), error);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(getActivity(), getString(R.string.fail_export));
        }
    }

    /**
     * Posts exportArray as Items with school details and a report name to the generic export
     * endpoint, which emails the data to the recipient.
     */
    private void exportCSV(String strTitle, final String strEmail) {
        try {
            JSONObject objectBody = new JSONObject();
            // The school id is sent as a string here, while exportPDF converts it to an integer.
            objectBody.put("School_Identifier", pref.getSchoolId());
            objectBody.put("School_Name", pref.getSchoolName());
            objectBody.put("School_Email", pref.getSchoolEmail());

            if (getText(strEmail).trim().length() > 0) {
                objectBody.put("Recepient_Email", strEmail);
            } else {
                objectBody.put("Recepient_Email", pref.getSchoolEmail());
            }

            objectBody.put("Report_Name", "Payroll Report for: " + strTitle);
            // Items is whatever the last set* method left in exportArray. It is null after any
            // reset and an empty array after setGRA, which does not add rows.
            objectBody.put("Items", exportArray);

            HashMap<String, String> mapHeader = new HashMap<>();

            String strUrl = "utility/export_data";
            mapHeader.put("url", Constant.URL + strUrl);
            mapHeader.put("body", objectBody.toString());

            ParseController controller = new ParseController(getActivity(), ParseController.HttpMethod.POST, mapHeader, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject object = new JSONObject(response);
                        if (object.has("message")) {
                            Utils.showToast(getActivity(), object.getString("message"));

                        } else {
                            displayMessage(response);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed(String error) {
                    Utils.showToast(getActivity(), error);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Central redraw: it resets every table, the total and the export data, then sends
     * listOfPayroll to the builder for the selected report. Nothing happens if the attribute text
     * is not an exact list entry.
     */
    private void setPayroll() {
        String strTitle = spAttribute.getText().toString();
        if (listPayrollAttribute.contains(strTitle)) {
            tvAmount.setText(getString(R.string.total_amount) + ": 0");

            // Clearing first means each builder starts from empty listOfExport and containers, and
            // only the current report's header and table become visible.
            exportArray = null;

            listOfExport.clear();
            llayout.removeAllViews();
            llayoutSummaryNNS.removeAllViews();
            llayoutSummary.removeAllViews();
            llayoutTier2.removeAllViews();
            llayoutTier3.removeAllViews();
            llayoutModeOfPayment.removeAllViews();
            llEmployeeSSNIT.setVisibility(View.GONE);
            llGRA.setVisibility(View.GONE);
            hsvSummaryNNS.setVisibility(View.GONE);
            hsvSummary.setVisibility(View.GONE);
            hsvTier2.setVisibility(View.GONE);
            hsvTier3.setVisibility(View.GONE);
            hsvModeOfPayment.setVisibility(View.GONE);

            // Tier 1 needs the attribute whose Tier_Level is "tier 1"; its Payroll_Attribute name
            // is the key of the Tier 1 amount inside each payroll row.
            if (strTitle.equalsIgnoreCase("tier 1")) {
                boolean isTier1 = false;
                for (HashMap<String, String> map : listOfAdditionDeduction) {
                    String strTier1 = map.get("Tier_Level");
                    if (strTitle.equalsIgnoreCase(strTier1)) {
                        String strPayrollAttribute = map.get("Payroll_Attribute");
                        isTier1 = true;
                        exportEmployeeSSNIT(strPayrollAttribute);
                        break;
                    }
                }

                if (!isTier1) {
                    Utils.showToast(getActivity(), "Sorry, Cannot export tier 1 report. Please contact admin for setup.");
                }

            } else if (strTitle.equalsIgnoreCase("tier 2")) {
                boolean isTier2 = false;
                for (HashMap<String, String> map : listOfAdditionDeduction) {
                    String strTier2 = map.get("Tier_Level");
                    if (strTitle.equalsIgnoreCase(strTier2)) {
                        isTier2 = true;
                        exportTier2();
                        break;
                    }
                }

                if (!isTier2) {
                    Utils.showToast(getActivity(), "Sorry, Cannot export tier 2 report. Please contact admin for setup.");
                }

            } else if (strTitle.equalsIgnoreCase("tier 3")) {
                boolean isTier3 = false;
                for (HashMap<String, String> map : listOfAdditionDeduction) {
                    String strTier3 = map.get("Tier_Level");
                    if (strTitle.equalsIgnoreCase(strTier3)) {
                        isTier3 = true;
                        exportTier3();
                        break;
                    }
                }

                if (!isTier3) {
                    Utils.showToast(getActivity(), "Sorry, Cannot export tier 3 report. Please contact admin for setup.");
                }
            } else if (strTitle.equalsIgnoreCase("Ghana Revenue Authority (Detail)")) {
                exportGRA();

            } else if (strTitle.equalsIgnoreCase("Ghana Revenue Authority (Summary)")) {
                exportGRA();

            } else if (strTitle.equalsIgnoreCase("Payroll Summary")) {
                // Users with the NNS permission see the wider summary, built from listOfExport;
                // others see the plain summary, built from listOfPayroll.
                if (pref.getPERMISSION_PAYROLLSUMMARRYREPORT_NNS()) {
                    exportSummaryPayrollNNS();//NNS payroll
                } else {
                    exportSummaryPayroll();//normal payroll
                }

            } else if (strTitle.equalsIgnoreCase("Payment Mode")) {
                exportPaymentModePayroll();
            }
        }
    }

    /**
     * Builds Tier 1 rows with name, social security number, gross amount and the Tier 1 amount
     * stored under the given attribute name, then shows the Tier 1 table.
     */
    private void exportEmployeeSSNIT(String strPayrollAttribute) {
        for (HashMap<String, String> mapPayroll : listOfPayroll) {
            HashMap<String, String> map = new HashMap<>();

            map.put("Name", mapPayroll.get("Employee_Full_Name"));
            map.put("SSNIT ID No", mapPayroll.get("Social_Security_Number"));
            map.put("Gross Amount", mapPayroll.get("Payroll_Total_Gross_Amount"));
            // "-" stays in place when no row key matches the attribute name.
            map.put("Tier 1", "-");

            String strStaffID = mapPayroll.get("Staff_Identifier");
            // A row with a non-empty Staff_Identifier is tagged Staff; any other row is tagged
            // Teacher and keeps Teacher_Identifier. exportPDF uses this tag to split the ids.
            if (getText(strStaffID).trim().length() > 0) {
                map.put("Staff_Teacher", "Staff");
                map.put("Staff_Identifier", mapPayroll.get("Staff_Identifier"));

            } else {
                map.put("Staff_Teacher", "Teacher");
                map.put("Teacher_Identifier", mapPayroll.get("Teacher_Identifier"));
            }

            // The attribute name is matched against row keys ignoring case, so a key that differs
            // only in case still supplies the amount.
            Set<String> listKey = mapPayroll.keySet();
            for (String key : listKey) {
                if (key.equalsIgnoreCase(strPayrollAttribute)) {
                    map.put("Tier 1", mapPayroll.get(key));

                }
            }

            listOfExport.add(map);
        }

        if (listOfExport.size() > 0) {
            llEmployeeSSNIT.setVisibility(View.VISIBLE);
            setEmployeeSSNIT();
        }
    }

    /**
     * Builds the wide summary rows. Net Salary is derived here, and Employee SSNIT is taken from
     * whichever row key mentions SSNIT and 5.5.
     */
    private void exportSummaryPayrollNNS() {
        for (HashMap<String, String> mapPayroll : listOfPayroll) {
            HashMap<String, String> map = new HashMap<>();

            map.put("ID", mapPayroll.get("School_Generated_Identifier"));
            map.put("Employee Name", mapPayroll.get("Employee_Full_Name"));
            map.put("Employee Type", mapPayroll.get("Employee_Type"));

            map.put("Basic Salary", mapPayroll.get("Basic_Salary"));
            map.put("Taxable Allowance", mapPayroll.get("Taxable_Allowance"));
            map.put("Gross Salary", mapPayroll.get("Payroll_Total_Gross_Amount"));
            map.put("Tax Relief", mapPayroll.get("Tax_Relief"));
            map.put("Employee SSNIT", "-");
            map.put("Taxable Income", mapPayroll.get("Taxable_Gross_Salary"));
            map.put("Income Tax", mapPayroll.get("Total_Tax_Payable"));
            map.put("Net Income", mapPayroll.get("Net_Income"));
            map.put("Non Tax Allowance", mapPayroll.get("Non_Tax_Allowance"));
            map.put("Total Deductions", mapPayroll.get("Total_Deductions_noIncomeTax"));

            // Net Salary is taxable gross minus tax payable, each passed through
            // convertNullToZerp. For example, "2500" and "312.5" give 2187.5, which the US number
            // format writes as "2,187.5", with no forced second decimal.
            double taxable_amount2 = Double.valueOf(convertNullToZerp(mapPayroll.get("Taxable_Gross_Salary"))) - Double.valueOf(convertNullToZerp(mapPayroll.get("Total_Tax_Payable")));
            String taxableAmount2 = NumberFormat.getNumberInstance(Locale.US).format(taxable_amount2);
            map.put("Net Salary", getTextDesk(taxableAmount2));

            String strStaffID = mapPayroll.get("Staff_Identifier");
            if (getText(strStaffID).trim().length() > 0) {
                map.put("Staff_Teacher", "Staff");
                map.put("Staff_Identifier", mapPayroll.get("Staff_Identifier"));

            } else {
                map.put("Staff_Teacher", "Teacher");
                map.put("Teacher_Identifier", mapPayroll.get("Teacher_Identifier"));
            }

            Set<String> listKey = mapPayroll.keySet();
            for (String key : listKey) {
                // A key must contain both "ssnit" and "5.5" after lowercasing. If several keys
                // match, the last one in HashMap iteration order wins, and that order is not
                // defined.
                if (key.toLowerCase().contains("ssnit")) {
                    if (key.toLowerCase().contains("5.5")) {
                        map.put("Employee SSNIT", mapPayroll.get(key));
                    }
                }
            }

            listOfExport.add(map);
        }

        if (listOfExport.size() > 0) {
            hsvSummaryNNS.setVisibility(View.VISIBLE);
            setSummaryPayrollNNS();
        }
    }

    /**
     * Builds plain summary rows with a derived Total Deduction and PAYE, loan and tier amounts
     * found by key substring. The table itself is drawn by setSummaryPayroll from listOfPayroll.
     */
    private void exportSummaryPayroll() {
        for (HashMap<String, String> mapPayroll : listOfPayroll) {
            HashMap<String, String> map = new HashMap<>();

            map.put("ID", mapPayroll.get("School_Generated_Identifier"));
            map.put("Employee Name", mapPayroll.get("Employee_Full_Name"));
            map.put("Basic Salary", mapPayroll.get("Basic_Salary"));
            map.put("Gross Salary", mapPayroll.get("Payroll_Total_Gross_Amount"));
            map.put("Net Salary", mapPayroll.get("Payroll_Total_Net_Amount"));

            // Total Deduction is gross minus net, e.g. "3000" and "2450.75" give 549.25, formatted
            // as "549.25".
            double taxable_amount2 = Double.valueOf(convertNullToZerp(mapPayroll.get("Payroll_Total_Gross_Amount"))) - Double.valueOf(convertNullToZerp(mapPayroll.get("Payroll_Total_Net_Amount")));
            String taxableAmount2 = NumberFormat.getNumberInstance(Locale.US).format(taxable_amount2);
            map.put("Total Deduction", taxableAmount2);

            String strStaffID = mapPayroll.get("Staff_Identifier");
            if (getText(strStaffID).trim().length() > 0) {
                map.put("Staff_Teacher", "Staff");
                map.put("Staff_Identifier", mapPayroll.get("Staff_Identifier"));

            } else {
                map.put("Staff_Teacher", "Teacher");
                map.put("Teacher_Identifier", mapPayroll.get("Teacher_Identifier"));
            }

            Set<String> listKey = mapPayroll.keySet();
            for (String key : listKey) {
                // Each test is independent, so one key can fill several columns, e.g. a key
                // containing both "loan" and "tier 1". A column is absent from the map when no key
                // matches.
                if (key.toLowerCase().contains("paye")) {
                    map.put("PAYE", mapPayroll.get(key));
                }

                if (key.toLowerCase().contains("loan")) {
                    map.put("Loan", mapPayroll.get(key));
                }

                if (key.toLowerCase().contains("tier 1")) {
                    map.put("Tier 1", mapPayroll.get(key));
                }

                if (key.toLowerCase().contains("tier 2")) {
                    map.put("Tier 2", mapPayroll.get(key));
                }

                if (key.toLowerCase().contains("tier 3")) {
                    map.put("Tier 3", mapPayroll.get(key));
                }
            }

            listOfExport.add(map);
        }

        if (listOfExport.size() > 0) {
            hsvSummary.setVisibility(View.VISIBLE);
            setSummaryPayroll();
        }
    }

    /**
     * Builds Tier 2 rows from fields the addition/deduction report returns. Employment Date uses a
     * different date helper than Date Of Birth. Company reference is a fixed "-".
     */
    private void exportTier2() {
        for (HashMap<String, String> mapPayroll : listOfPayroll) {
            HashMap<String, String> map = new HashMap<>();

            map.put("Surname", mapPayroll.get("Surname"));
            map.put("First Name", mapPayroll.get("First_Name"));
            map.put("Initials", mapPayroll.get("Initials"));
            map.put("Sex", mapPayroll.get("Sex"));
            map.put("Company Reference Number", "-");
            map.put("Date Of Birth", Utils.getDateForAPP(mapPayroll.get("Date_Of_Birth")));
            map.put("Employment Date", Utils.getFormatDateAPP(mapPayroll.get("Date_Joined_Company")));
            map.put("Tier 2 ID", mapPayroll.get("Tier2_ID"));
            map.put("Social Security Number", mapPayroll.get("Social_Security_Number"));
            map.put("Pensionable Salary", mapPayroll.get("Pensionable_Salary"));
            // The contribution is read from the literal key "5%_Contribution", which the response
            // must carry for the column and total to have a value.
            map.put("5% Contribution", mapPayroll.get("5%_Contribution"));

            String strStaffID = mapPayroll.get("Staff_Identifier");
            if (getText(strStaffID).trim().length() > 0) {
                map.put("Staff_Teacher", "Staff");
                map.put("Staff_Identifier", mapPayroll.get("Staff_Identifier"));

            } else {
                map.put("Staff_Teacher", "Teacher");
                map.put("Teacher_Identifier", mapPayroll.get("Teacher_Identifier"));
            }

            listOfExport.add(map);
        }

        if (listOfExport.size() > 0) {
            hsvTier2.setVisibility(View.VISIBLE);
            setTier2();
        }
    }

    /**
     * Builds Tier 3 rows. The Deduction_Addition_Type field decides whether the attribute value is
     * the employee or the employer share, and the other share is "0".
     */
    private void exportTier3() {
        for (HashMap<String, String> mapPayroll : listOfPayroll) {
            HashMap<String, String> map = new HashMap<>();

            map.put("Surname", mapPayroll.get("Surname"));
            map.put("First Name", mapPayroll.get("First_Name"));
            map.put("Social Security Number", mapPayroll.get("Social_Security_Number"));
            map.put("Tier 3 ID", mapPayroll.get("Tier3_ID"));

            String strDeductionAddType = mapPayroll.get("Deduction_Addition_Type");
            // A type matching neither text sets neither contribution column, so the total is built
            // only from convertNullToZerp results for the missing values.
            if (strDeductionAddType.equalsIgnoreCase("Employer Contribution")) {
                map.put("Employee Contribution", "0");
                map.put("Employer Contribution", mapPayroll.get("Payroll_Attribute_Value"));

            } else if (strDeductionAddType.equalsIgnoreCase("Employee Contribution")) {
                map.put("Employee Contribution", mapPayroll.get("Payroll_Attribute_Value"));
                map.put("Employer Contribution", "0");
            }

            String strStaffID = mapPayroll.get("Staff_Identifier");
            if (getText(strStaffID).trim().length() > 0) {
                map.put("Staff_Teacher", "Staff");
                map.put("Staff_Identifier", mapPayroll.get("Staff_Identifier"));

            } else {
                map.put("Staff_Teacher", "Teacher");
                map.put("Teacher_Identifier", mapPayroll.get("Teacher_Identifier"));
            }

            // Total Contribution is the two shares added as doubles and stored with
            // String.valueOf, e.g. 0 and 125.5 give "125.5", and 100 and 0 give "100.0".
            double employerContribution = Double.valueOf(convertNullToZerp(map.get("Employer Contribution")));
            double employeeContribution = Double.valueOf(convertNullToZerp(map.get("Employee Contribution")));

            map.put("Total Contribution", String.valueOf(employeeContribution + employerContribution));

            listOfExport.add(map);
        }

        if (listOfExport.size() > 0) {
            hsvTier3.setVisibility(View.VISIBLE);
            setTier3();
        }
    }

    /**
     * Builds GRA rows with name, tax number, gross amount and school id; the Detail and Summary
     * reports share this layout and differ only in the PDF endpoint.
     */
    private void exportGRA() {
        for (HashMap<String, String> mapPayroll : listOfPayroll) {
            HashMap<String, String> map = new HashMap<>();

            map.put("Name", mapPayroll.get("Employee_Full_Name"));
            map.put("TAX ID", mapPayroll.get("Tax_Number"));
            map.put("Gross Amount", mapPayroll.get("Payroll_Total_Gross_Amount"));
            map.put("ID", mapPayroll.get("School_Generated_Identifier"));

            String strStaffID = mapPayroll.get("Staff_Identifier");
            if (getText(strStaffID).trim().length() > 0) {
                map.put("Staff_Teacher", "Staff");
                map.put("Staff_Identifier", mapPayroll.get("Staff_Identifier"));

            } else {
                map.put("Staff_Teacher", "Teacher");
                map.put("Teacher_Identifier", mapPayroll.get("Teacher_Identifier"));
            }

            listOfExport.add(map);
        }

        if (listOfExport.size() > 0) {
            llGRA.setVisibility(View.VISIBLE);
            setGRA();
        }
    }

    private void exportPaymentModePayroll() {
        // Clears listOfExport here even though setPayroll has already done so, keeping this
        // builder self-contained.
        listOfExport.clear();
        for (HashMap<String, String> mapPayroll : listOfPayroll) {

            HashMap<String, String> map = new HashMap<>();
            // The display name joins first, middle and last names with single spaces, e.g. "Ama",
            // "Efua" and "Mensah" give "Ama Efua Mensah". The middle name goes through getText.
            map.put("Employee", mapPayroll.get("Employee_First_Name") + " " + getText(mapPayroll.get("Employee_Middle_Name")) + " " + mapPayroll.get("Employee_Last_Name"));
            map.put("Amount", mapPayroll.get("Payroll_Total_Net_Amount"));
            map.put("Employee_Bank_Name", mapPayroll.get("Employee_Bank_Name"));
            map.put("Employee_Bank_Branch_Name", mapPayroll.get("Employee_Bank_Branch_Name"));
            map.put("Employee_Bank_Account_Number", mapPayroll.get("Employee_Bank_Account_Number"));
            map.put("Employee_Mobile_Money_Network", mapPayroll.get("Employee_Mobile_Money_Network"));
            map.put("Employee_Mobile_Money_Number", mapPayroll.get("Employee_Mobile_Money_Number"));
            map.put("School_Bank_Name", mapPayroll.get("School_Bank_Name"));
            map.put("School_Bank_Branch", mapPayroll.get("School_Bank_Branch"));
            map.put("School_Bank_Account_Number", mapPayroll.get("School_Bank_Account_Number"));
            map.put("School_Mobile_Money_Network_Name", mapPayroll.get("School_Mobile_Money_Network_Name"));
            map.put("School_Mobile_Money_Number", mapPayroll.get("School_Mobile_Money_Number"));
            map.put("Payment_Mode", mapPayroll.get("Payment_Mode"));

            listOfExport.add(map);
        }

        if (listOfExport.size() > 0) {
            llayoutModeOfPayment.setVisibility(View.VISIBLE);
            hsvModeOfPayment.setVisibility(View.VISIBLE);
            setPayrollModeOfPayment();
        }
    }

    /**
     * Draws the plain summary from listOfPayroll, not listOfExport. It recomputes the deduction,
     * finds PAYE, loan and tier cells by key substring, and mirrors each row into exportArray.
     */
    private void setSummaryPayroll() {
        llayoutSummary.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View rowCardView;

        // A new array is made on each draw, so exportArray holds exactly the drawn rows.
        exportArray = new JSONArray();
        double totalNetAmount = 0;

        for (int i = 0; i < listOfPayroll.size(); i++) {
            rowCardView = inflater.inflate(R.layout.rowpayrollsummaryreport, llayoutSummary, false);
            // The tag stores the row's index in listOfPayroll.
            rowCardView.setTag(i);

            final HashMap<String, String> map = listOfPayroll.get(i);

            TextView tvEmpID = (TextView) rowCardView.findViewById(R.id.tvempid);
            TextView tvName = (TextView) rowCardView.findViewById(R.id.tvname);
            TextView tvBaseSalary = (TextView) rowCardView.findViewById(R.id.tvbasesalary);
            TextView tvGrossSalary = (TextView) rowCardView.findViewById(R.id.tvgrosssalary);
            TextView tvNetSalary = (TextView) rowCardView.findViewById(R.id.tvnetsalary);
            TextView tvDeductions = (TextView) rowCardView.findViewById(R.id.tvdeductions);
            TextView tvPAYE = (TextView) rowCardView.findViewById(R.id.tvpaye);
            TextView tvLoan = (TextView) rowCardView.findViewById(R.id.tvloan);
            TextView tvTier1 = (TextView) rowCardView.findViewById(R.id.tvtier1);
            TextView tvTier2 = (TextView) rowCardView.findViewById(R.id.tvtier2);
            TextView tvTier3 = (TextView) rowCardView.findViewById(R.id.tvtier3);

            tvEmpID.setText(getTextDesk(map.get("School_Generated_Identifier")));
            tvName.setText(map.get("Employee_Full_Name"));
            tvBaseSalary.setText(getTextDesk(map.get("Basic_Salary")));
            tvGrossSalary.setText(getTextDesk(map.get("Payroll_Total_Gross_Amount")));
            tvNetSalary.setText(getTextDesk(map.get("Payroll_Total_Net_Amount")));

            // The same gross minus net as exportSummaryPayroll, so the table and listOfExport
            // agree, e.g. 3000 − 2450.75 shows "549.25".
            double taxable_amount2 = Double.parseDouble(convertNullToZerp(map.get("Payroll_Total_Gross_Amount"))) - Double.parseDouble(convertNullToZerp(map.get("Payroll_Total_Net_Amount")));
            String taxableAmount2 = NumberFormat.getNumberInstance(Locale.US).format(taxable_amount2);
            tvDeductions.setText(getTextDesk(taxableAmount2));

            // Every cell starts as "-" and is overwritten only when a matching key exists, so the
            // CSV never gets a missing column for these five.
            tvPAYE.setText("-");
            tvLoan.setText("-");
            tvTier1.setText("-");
            tvTier2.setText("-");
            tvTier3.setText("-");

            Set<String> listKey = map.keySet();
            for (String key : listKey) {
                if (key.toLowerCase().contains("paye")) {
                    tvPAYE.setText(map.get(key));
                }

                if (key.toLowerCase().contains("loan")) {
                    tvLoan.setText(map.get(key));
                }

                if (key.toLowerCase().contains("tier 1")) {
                    tvTier1.setText(map.get(key));
                }

                if (key.toLowerCase().contains("tier 2")) {
                    tvTier2.setText(map.get(key));
                }

                if (key.toLowerCase().contains("tier 3")) {
                    tvTier3.setText(map.get(key));
                }
            }

            llayoutSummary.addView(rowCardView);

            // The total sums net amounts, e.g. rows of 2450.75 and 1800 give "4,250.75" through
            // formatter.
            double totalAmount = Double.valueOf(convertNullToZerp(map.get("Payroll_Total_Net_Amount")));
            totalNetAmount += totalAmount;

            try {
                JSONObject objectBody = new JSONObject();
                objectBody.put("ID", map.get("School_Generated_Identifier"));
                objectBody.put("Employee Name", map.get("Employee_Full_Name"));
                objectBody.put("Basic Salary", map.get("Basic_Salary"));
                objectBody.put("Gross Salary", map.get("Payroll_Total_Gross_Amount"));
                objectBody.put("Net Salary", map.get("Payroll_Total_Net_Amount"));
                objectBody.put("Total Deduction", taxableAmount2);
                // The CSV values are read back from the cells, so they carry "-" where no matching
                // key was found.
                objectBody.put("PAYE", tvPAYE.getText().toString());
                objectBody.put("Loan", tvLoan.getText().toString());
                objectBody.put("Tier 1", tvTier1.getText().toString());
                objectBody.put("Tier 2", tvTier2.getText().toString());
                objectBody.put("Tier 3", tvTier3.getText().toString());

                exportArray.put(objectBody);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        tvAmount.setText(getString(R.string.total_amount) + ": " + formatter.format(totalNetAmount));
    }

    /**
     * Draws the NNS summary from the already reshaped listOfExport, totalling Net Income, and
     * mirrors each row into exportArray under the same display keys.
     */
    private void setSummaryPayrollNNS() {
        llayoutSummaryNNS.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View rowCardView;

        exportArray = new JSONArray();
        double totalAmountNetIncome = 0;
        for (int i = 0; i < listOfExport.size(); i++) {
            rowCardView = inflater.inflate(R.layout.rowpayrollsummaryreport_nns, llayoutSummaryNNS, false);
            rowCardView.setTag(i);

            final HashMap<String, String> map = listOfExport.get(i);

            TextView tvEmpID = (TextView) rowCardView.findViewById(R.id.tvempid);
            TextView tvName = (TextView) rowCardView.findViewById(R.id.tvname);
            TextView tvemployeetype = (TextView) rowCardView.findViewById(R.id.tvemployeetype);
            TextView tvBaseSalary = (TextView) rowCardView.findViewById(R.id.tvbasesalary);
            TextView tvTaxableAllowance = (TextView) rowCardView.findViewById(R.id.tvtaxableallowance);
            TextView tvGrossSalary = (TextView) rowCardView.findViewById(R.id.tvgrosssalary);
            TextView tvTaxrelief = (TextView) rowCardView.findViewById(R.id.tvtaxrelief);
            TextView tvTier1 = (TextView) rowCardView.findViewById(R.id.tvtier1);
            TextView tvTaxableincome = (TextView) rowCardView.findViewById(R.id.tvtaxableincome);
            TextView tvincometax = (TextView) rowCardView.findViewById(R.id.tvincometax);
            TextView tvNetSalary = (TextView) rowCardView.findViewById(R.id.tvnetsalary);
            TextView tvNontaxallowance = (TextView) rowCardView.findViewById(R.id.tvnontaxallowance);
            TextView tvDeductions = (TextView) rowCardView.findViewById(R.id.tvdeductions);
            TextView tvNetIncome = (TextView) rowCardView.findViewById(R.id.tvnetincome);

            tvEmpID.setText(map.get("ID"));
            tvName.setText(map.get("Employee Name"));
            tvemployeetype.setText(getTextDesk(map.get("Employee Type")));
            tvBaseSalary.setText(getTextDesk(map.get("Basic Salary")));
            tvTaxableAllowance.setText(getTextDesk(map.get("Taxable Allowance")));
            tvGrossSalary.setText(getTextDesk(map.get("Gross Salary")));
            tvTier1.setText(getTextDesk(map.get("Employee SSNIT")));
            tvTaxrelief.setText(getTextDesk(map.get("Tax Relief")));
            tvTaxableincome.setText(getTextDesk(map.get("Taxable Income")));
            tvincometax.setText(getTextDesk(map.get("Income Tax")));
            tvNetSalary.setText(getTextDesk(map.get("Net Salary")));
            tvNetIncome.setText(getTextDesk(map.get("Net Income")));
            tvNontaxallowance.setText(getTextDesk(map.get("Non Tax Allowance")));
            tvDeductions.setText(getTextDesk(map.get("Total Deductions")));

            llayoutSummaryNNS.addView(rowCardView);

            // Net Income values are summed, e.g. 2100 and 1950.5 give "3,050.50"; the label then
            // reads the total and net income strings followed by that amount.
            double totalAmount = Double.valueOf(convertNullToZerp(map.get("Net Income")));
            totalAmountNetIncome += totalAmount;

            try {
                JSONObject objectBody = new JSONObject();
                objectBody.put("ID", map.get("ID"));
                objectBody.put("Employee Name", map.get("Employee Name"));
                objectBody.put("Employee Type", map.get("Employee Type"));
                objectBody.put("Basic Salary", map.get("Basic Salary"));
                objectBody.put("Taxable Allowance", map.get("Taxable Allowance"));
                objectBody.put("Gross Salary", map.get("Gross Salary"));
                objectBody.put("Employee SSNIT", map.get("Employee SSNIT"));
                objectBody.put("Tax Relief", map.get("Tax Relief"));
                objectBody.put("Taxable Income", map.get("Taxable Income"));
                objectBody.put("Income Tax", map.get("Income Tax"));
                objectBody.put("Net Salary", map.get("Net Salary"));
                objectBody.put("Net Income", map.get("Net Income"));
                objectBody.put("Non Tax Allowance", map.get("Non Tax Allowance"));
                objectBody.put("Total Deductions", map.get("Total Deductions"));

                exportArray.put(objectBody);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String strTotalAmount = getString(R.string.total) + " " + getString(R.string.net_income) + ": " + formatter.format(totalAmountNetIncome);
        tvAmount.setText(strTotalAmount);
    }

    /**
     * Draws the Tier 1 table into llayout with four equal-weight cells per row, totals the Tier 1
     * column and fills exportArray.
     */
    private void setEmployeeSSNIT() {
        llayout.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        param.gravity = Gravity.CENTER_VERTICAL;
        View rowCardView;
        LinearLayout llLayout;

        // The weight sum is the child count of the Tier 1 header container. With zero width and
        // weight 1, each of the four cells takes 1/N of the row, where N is that count.
        int intTotalCloume = llEmployeeSSNIT.getChildCount();
        exportArray = new JSONArray();

        double totalAmount = 0;
        for (int i = 0; i < listOfExport.size(); i++) {
            rowCardView = inflater.inflate(R.layout.row_blank_cardview, llayout, false);
            rowCardView.setTag(i);

            llLayout = (LinearLayout) rowCardView.findViewById(R.id.llblank);

            final HashMap<String, String> map = listOfExport.get(i);

            llLayout.setWeightSum(intTotalCloume);

            TextView tvName = new TextView(getActivity());
            TextView tvNSFIDNo = new TextView(getActivity());
            TextView tvGrossAmount = new TextView(getActivity());
            TextView tvTier1 = new TextView(getActivity());

            tvName.setGravity(Gravity.CENTER);
            tvName.setText(map.get("Name"));
            tvName.setTextColor(getResources().getColor(R.color.black));

            tvNSFIDNo.setGravity(Gravity.CENTER);
            tvNSFIDNo.setText(getTextDesk(map.get("SSNIT ID No")));
            tvNSFIDNo.setTextColor(getResources().getColor(R.color.black));

            tvGrossAmount.setGravity(Gravity.CENTER);
            tvGrossAmount.setText(getTextDesk(map.get("Gross Amount")));
            tvGrossAmount.setTextColor(getResources().getColor(R.color.black));

            tvTier1.setGravity(Gravity.CENTER);
            tvTier1.setText(map.get("Tier 1"));
            tvTier1.setTextColor(getResources().getColor(R.color.black));

            llLayout.addView(tvName, param);
            llLayout.addView(tvNSFIDNo, param);
            llLayout.addView(tvGrossAmount, param);
            llLayout.addView(tvTier1, param);

            llayout.addView(rowCardView);

            // The Tier 1 text is summed through convertNullToZerp and Double.valueOf, so rows
            // whose value stayed "-" pass that text to Double.valueOf.
            double val = Double.valueOf(convertNullToZerp(map.get("Tier 1")));
            totalAmount += val;

            try {
                JSONObject objectBody = new JSONObject();
                objectBody.put("Name", map.get("Name"));
                objectBody.put("SSNIT ID No", map.get("SSNIT ID No"));
                objectBody.put("Gross Amount", map.get("Gross Amount"));
                objectBody.put("Tier 1", map.get("Tier 1"));

                exportArray.put(objectBody);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        tvAmount.setText(getString(R.string.total_amount) + ": " + formatter.format(totalAmount));
    }

    /**
     * Draws ten equal cells per Tier 2 row, totals the 5% contribution and fills exportArray.
     */
    private void setTier2() {
        llayoutTier2.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        param.gravity = Gravity.CENTER_VERTICAL;
        View rowCardView;
        LinearLayout llLayout;

        exportArray = new JSONArray();

        double totalAmount = 0;
        for (int i = 0; i < listOfExport.size(); i++) {
            rowCardView = inflater.inflate(R.layout.row_blank_cardview, llayoutTier2, false);
            rowCardView.setTag(i);

            llLayout = (LinearLayout) rowCardView.findViewById(R.id.llblank);

            HashMap<String, String> map = listOfExport.get(i);

            // Ten cells, each of weight 1, so a weight sum of 10 gives each a tenth of the row.
            llLayout.setWeightSum(10);

            TextView tvSurname = new TextView(getActivity());
            TextView tvFirstname = new TextView(getActivity());
            TextView tvcontribution = new TextView(getActivity());
            TextView tvInitials = new TextView(getActivity());
            TextView tvSex = new TextView(getActivity());
            TextView tvEmploymentDate = new TextView(getActivity());
            TextView tvDateOfBirth = new TextView(getActivity());
            TextView tvID = new TextView(getActivity());
            TextView tvSSN = new TextView(getActivity());
            TextView tvPensionSalary = new TextView(getActivity());

            setDynamicTextView(tvSurname, getTextDesk(map.get("Surname")));
            setDynamicTextView(tvFirstname, getTextDesk(map.get("First Name")));
            setDynamicTextView(tvcontribution, getTextDesk(map.get("5% Contribution")));
            setDynamicTextView(tvInitials, getTextDesk(map.get("Initials")));
            setDynamicTextView(tvSex, getTextDesk(map.get("Sex")));

            setDynamicTextView(tvEmploymentDate, getTextDesk(map.get("Employment Date")));
            setDynamicTextView(tvDateOfBirth, getTextDesk(map.get("Date Of Birth")));
            setDynamicTextView(tvID, getTextDesk(map.get("Tier 2 ID")));
            setDynamicTextView(tvSSN, getTextDesk(map.get("Social Security Number")));
            setDynamicTextView(tvPensionSalary, getTextDesk(map.get("Pensionable Salary")));

            // Cells are added in column order, which differs from the order their text was set;
            // contribution is last, after pensionable salary.
            llLayout.addView(tvSurname, param);
            llLayout.addView(tvFirstname, param);
            llLayout.addView(tvInitials, param);
            llLayout.addView(tvSex, param);
            llLayout.addView(tvDateOfBirth, param);
            llLayout.addView(tvEmploymentDate, param);
            llLayout.addView(tvID, param);
            llLayout.addView(tvSSN, param);
            llLayout.addView(tvPensionSalary, param);
            llLayout.addView(tvcontribution, param);

            llayoutTier2.addView(rowCardView);

            double val = Double.valueOf(convertNullToZerp(map.get("5% Contribution")));
            totalAmount += val;

            try {
                JSONObject objectBody = new JSONObject();
                objectBody.put("Surname", map.get("Surname"));
                objectBody.put("First Name", map.get("First Name"));
                objectBody.put("Initials", map.get("Initials"));
                objectBody.put("Sex", map.get("Sex"));
                // The CSV row uses the key "Company Reference" with a fixed "-", while
                // listOfExport holds "Company Reference Number".
                objectBody.put("Company Reference", "-");
                objectBody.put("Date Of Birth", map.get("Date Of Birth"));
                objectBody.put("Employment Date", map.get("Employment Date"));
                objectBody.put("Tier 2 ID", map.get("Tier 2 ID"));
                objectBody.put("Social Security Number", map.get("Social Security Number"));
                objectBody.put("Pensionable Salary", map.get("Pensionable Salary"));
                objectBody.put("5% Contribution", map.get("5% Contribution"));

                exportArray.put(objectBody);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The label shows the summed 5% contributions, e.g. 150 and 87.5 give "Total Contribution:
        // 237.50".
        tvAmount.setText("Total Contribution: " + formatter.format(totalAmount));
    }

    /**
     * Draws seven equal cells per Tier 3 row, totals the combined contribution and fills
     * exportArray.
     */
    private void setTier3() {
        llayoutTier3.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        param.gravity = Gravity.CENTER_VERTICAL;
        View rowCardView;
        LinearLayout llLayout;

        exportArray = new JSONArray();

        double totalAmount = 0;
        for (int i = 0; i < listOfExport.size(); i++) {
            rowCardView = inflater.inflate(R.layout.row_blank_cardview, llayoutTier3, false);
            rowCardView.setTag(i);

            llLayout = (LinearLayout) rowCardView.findViewById(R.id.llblank);

            HashMap<String, String> map = listOfExport.get(i);

            llLayout.setWeightSum(7);

            TextView tvSurname = new TextView(getActivity());
            TextView tvFirstname = new TextView(getActivity());
            TextView tvSSN = new TextView(getActivity());
            TextView tvID = new TextView(getActivity());
            TextView tvEmployeeContribution = new TextView(getActivity());
            TextView tvEmployeerContribution = new TextView(getActivity());
            TextView tvTotalContribution = new TextView(getActivity());

            setDynamicTextView(tvSurname, getTextDesk(map.get("Surname")));
            setDynamicTextView(tvFirstname, getTextDesk(map.get("First Name")));
            setDynamicTextView(tvSSN, getTextDesk(map.get("Social Security Number")));
            setDynamicTextView(tvID, getTextDesk(map.get("Tier 3 ID")));
            setDynamicTextView(tvEmployeeContribution, getTextDesk(map.get("Employee Contribution")));
            setDynamicTextView(tvEmployeerContribution, getTextDesk(map.get("Employer Contribution")));
            setDynamicTextView(tvTotalContribution, getTextDesk(map.get("Total Contribution")));

            llLayout.addView(tvSurname, param);
            llLayout.addView(tvFirstname, param);
            llLayout.addView(tvSSN, param);
            llLayout.addView(tvID, param);
            llLayout.addView(tvEmployeeContribution, param);
            llLayout.addView(tvEmployeerContribution, param);
            llLayout.addView(tvTotalContribution, param);

            llayoutTier3.addView(rowCardView);

            // Totals the Total Contribution strings, e.g. "125.5" and "100.0" give "Total
            // Contribution: 225.50".
            double val = Double.valueOf(convertNullToZerp(map.get("Total Contribution")));
            totalAmount += val;

            try {
                JSONObject objectBody = new JSONObject();
                objectBody.put("Surname", map.get("Surname"));
                objectBody.put("First Name", map.get("First Name"));
                objectBody.put("Social Security Number", map.get("Social Security Number"));
                objectBody.put("Tier 3 ID", map.get("Tier 3 ID"));
                objectBody.put("Employee Contribution", map.get("Employee Contribution"));
                objectBody.put("Employer Contribution", map.get("Employer Contribution"));
                objectBody.put("Total Contribution", map.get("Total Contribution"));

                exportArray.put(objectBody);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        tvAmount.setText("Total Contribution: " + formatter.format(totalAmount));
    }

    /**
     * Draws GRA rows into llayout and totals gross amounts. It adds nothing to the new
     * exportArray, so only listOfExport carries these rows for export.
     */
    private void setGRA() {
        llayout.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        param.gravity = Gravity.CENTER_VERTICAL;
        View rowCardView;
        LinearLayout llLayout;

        // Like Tier 1, the weight sum comes from the Tier 1 header container, not from llGRA.
        int intTotalCloume = llEmployeeSSNIT.getChildCount();
        exportArray = new JSONArray();

        double totalAmount = 0;
        for (int i = 0; i < listOfExport.size(); i++) {
            rowCardView = inflater.inflate(R.layout.row_blank_cardview, llayout, false);
            rowCardView.setTag(i);

            llLayout = (LinearLayout) rowCardView.findViewById(R.id.llblank);

            final HashMap<String, String> map = listOfExport.get(i);

            llLayout.setWeightSum(intTotalCloume);

            TextView tvName = new TextView(getActivity());
            TextView tvTaxId = new TextView(getActivity());
            TextView tvGrossAmount = new TextView(getActivity());
            TextView tvID = new TextView(getActivity());

            setDynamicTextView(tvName, map.get("Name"));
            setDynamicTextView(tvTaxId, getTextDesk(map.get("TAX ID")));
            setDynamicTextView(tvGrossAmount, getText(map.get("Gross Amount")));
            setDynamicTextView(tvID, getTextDesk(map.get("ID")));

            // The school id cell comes first, then name, tax number and gross, which differs from
            // the order the text was set.
            llLayout.addView(tvID, param);
            llLayout.addView(tvName, param);
            llLayout.addView(tvTaxId, param);
            llLayout.addView(tvGrossAmount, param);

            llayout.addView(rowCardView);

            // Gross amounts are summed, e.g. 3000 and 2500.5 give "5,500.50".
            double val = Double.valueOf(convertNullToZerp(map.get("Gross Amount")));
            totalAmount += val;
        }

        tvAmount.setText(getString(R.string.total_amount) + ": " + formatter.format(totalAmount));

    }

    /**
     * Draws nine cells per payment row, choosing bank or mobile money details separately for the
     * employee and the school side, and fills exportArray.
     */
    private void setPayrollModeOfPayment() {
        llayoutModeOfPayment.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        param.gravity = Gravity.CENTER_VERTICAL;
        View rowCardView;
        LinearLayout llLayout;

        exportArray = new JSONArray();

        double totalAmount = 0;
        for (int i = 0; i < listOfExport.size(); i++) {
            rowCardView = inflater.inflate(R.layout.row_blank_cardview, llayoutModeOfPayment, false);
            rowCardView.setTag(i);

            llLayout = (LinearLayout) rowCardView.findViewById(R.id.llblank);

            HashMap<String, String> map = listOfExport.get(i);

            llLayout.setWeightSum(9);

            TextView tvEmployeeName = new TextView(getActivity());
            TextView tvEmployeeAmount = new TextView(getActivity());
            TextView tvEmployeeModeOfPayment = new TextView(getActivity());
            TextView tvEmployeeBankName = new TextView(getActivity());
            TextView tvEmployeeBankBranch = new TextView(getActivity());
            TextView tvEmployeeBankAccountNumber = new TextView(getActivity());
            TextView tvSchoolBankName = new TextView(getActivity());
            TextView tvSchoolBankBranch = new TextView(getActivity());
            TextView tvSchoolBankAccountNumber = new TextView(getActivity());

            setDynamicTextView(tvEmployeeName, getTextDesk(map.get("Employee")));
            setDynamicTextView(tvEmployeeAmount, getTextDesk(map.get("Amount")));
            setDynamicTextView(tvEmployeeModeOfPayment, getTextDesk(map.get("Payment_Mode")));

            // The employee side uses bank details only when an account number is present;
            // otherwise it shows network and mobile number, with "-" as the branch.
            String strPaymentMode = "bank";
            if (getText(map.get("Employee_Bank_Account_Number")).trim().length() > 0) {
                setDynamicTextView(tvEmployeeBankName, getTextDesk(map.get("Employee_Bank_Name")));
                setDynamicTextView(tvEmployeeBankBranch, getTextDesk(map.get("Employee_Bank_Branch_Name")));
                setDynamicTextView(tvEmployeeBankAccountNumber, getTextDesk(map.get("Employee_Bank_Account_Number")));

            } else {
                strPaymentMode = "mobile";

                setDynamicTextView(tvEmployeeBankName, getTextDesk(map.get("Employee_Mobile_Money_Network")));
                setDynamicTextView(tvEmployeeBankBranch, "-");
                setDynamicTextView(tvEmployeeBankAccountNumber, getTextDesk(map.get("Employee_Mobile_Money_Number")));
            }

            // The school side is chosen on its own account number, so one row can show a bank
            // employee against a mobile money school, or the reverse.
            if (getText(map.get("School_Bank_Account_Number")).trim().length() > 0) {
                setDynamicTextView(tvSchoolBankName, getTextDesk(map.get("School_Bank_Name")));
                setDynamicTextView(tvSchoolBankBranch, getTextDesk(map.get("School_Bank_Branch")));
                setDynamicTextView(tvSchoolBankAccountNumber, getTextDesk(map.get("School_Bank_Account_Number")));

            } else {
                setDynamicTextView(tvSchoolBankName, getTextDesk(map.get("School_Mobile_Money_Network_Name")));
                setDynamicTextView(tvSchoolBankBranch, "-");
                setDynamicTextView(tvSchoolBankAccountNumber, getTextDesk(map.get("School_Mobile_Money_Number")));
            }

            llLayout.addView(tvEmployeeName, param);
            llLayout.addView(tvEmployeeAmount, param);
            llLayout.addView(tvEmployeeModeOfPayment, param);
            llLayout.addView(tvEmployeeBankName, param);
            llLayout.addView(tvEmployeeBankBranch, param);
            llLayout.addView(tvEmployeeBankAccountNumber, param);
            llLayout.addView(tvSchoolBankName, param);
            llLayout.addView(tvSchoolBankBranch, param);
            llLayout.addView(tvSchoolBankAccountNumber, param);

            llayoutModeOfPayment.addView(rowCardView);

            // Amounts are summed, e.g. 1200 and 850.5 give "Total Amount: 2,050.50".
            double val = Double.valueOf(convertNullToZerp(map.get("Amount")));
            totalAmount += val;

            try {
                JSONObject objectBody = new JSONObject();
                objectBody.put("Employee", map.get("Employee"));
                objectBody.put("Amount", map.get("Amount"));

                // The JSON key set follows only the employee side's mode, while the school values
                // are read from cells that may hold mobile money details under bank keys or the
                // reverse.
                if (strPaymentMode.equalsIgnoreCase("bank")) {
                    objectBody.put("Employee Bank Name", tvEmployeeBankName.getText().toString());
                    objectBody.put("Employee Bank Branch", tvEmployeeBankBranch.getText().toString());
                    objectBody.put("Employee Bank Account", tvEmployeeBankAccountNumber.getText().toString());
                    objectBody.put("School Bank Name", tvSchoolBankName.getText().toString());
                    objectBody.put("School Bank Branch", tvSchoolBankBranch.getText().toString());
                    objectBody.put("School Bank Account", tvSchoolBankAccountNumber.getText().toString());

                } else {
                    objectBody.put("Employee Mobile Money Name", tvEmployeeBankName.getText().toString());
                    objectBody.put("Employee Mobile Money Account", tvEmployeeBankAccountNumber.getText().toString());
                    objectBody.put("School Mobile Money Name", tvSchoolBankName.getText().toString());
                    objectBody.put("School Mobile Money Account", tvSchoolBankAccountNumber.getText().toString());
                }

                exportArray.put(objectBody);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        tvAmount.setText("Total Amount: " + formatter.format(totalAmount));

    }


    /**
     * Applies the centred black styling used for every generated table cell.
     */
    private void setDynamicTextView(TextView tv, String strVal) {
        tv.setGravity(Gravity.CENTER);
        tv.setText(strVal);
        tv.setTextColor(getResources().getColor(R.color.black));
    }

    /**
     * Loads addition/deduction report rows for one attribute id, used by Tier 2 and Tier 3. It
     * checks the period and attribute again because it reads both here.
     */
    private void getData(String strPayrollAttributeIdentifier) {
        if (!listPayPeriod.contains(spPayperiod.getText().toString())) {
            Utils.showToast(getActivity(), getString(R.string.selectpayrollperiod));
            // Focus moves to the field that failed, so the user lands on what needs fixing.
            spPayperiod.requestFocus();

        } else if (!listPayrollAttribute.contains(spAttribute.getText().toString())) {
            Utils.showToast(getActivity(), getString(R.string.select_payroll_attribute));
            spAttribute.requestFocus();

        } else {
            listOfPayroll.clear();

            int intPos = listPayPeriod.indexOf(spPayperiod.getText().toString());
            String strStartDate = Utils.getDateForAPI(listOfPayPeriod.get(intPos).get("Payroll_Begin_Date"));
            String strEndDate = Utils.getDateForAPI(listOfPayPeriod.get(intPos).get("Payroll_End_Date"));

            String typeTransaction = "Payroll Payment";

            // The transaction type follows the radio, as in the other loaders.
            if (rbPayments.isChecked()) {
                typeTransaction = "Payroll Payment";
            } else {
                typeTransaction = "Payroll Bill";
            }

            HashMap<String, String> mapHeader = new HashMap<>();

            // trans_type is added as plain text after attribute_id.
            String strGetUrl = "payroll/addition_deduction_report?school_id=" + pref.getSchoolId() + "&payroll_begin_date=" + strStartDate + "&payroll_end_date=" + strEndDate + "&attribute_id=" + strPayrollAttributeIdentifier
                    + "&trans_type=" + typeTransaction;
            mapHeader.put("url", Constant.URL + strGetUrl);

            ParseController controller = new ParseController(getActivity(), ParseController.HttpMethod.GET, mapHeader, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        // Both lists are cleared again when the response arrives, because the
                        // group watcher may have refilled listOfPayroll from the master list while
                        // the request was pending.
                        listOfPayroll.clear();
                        masterListOfEmployees.clear();
                        JSONArray jsonArrayResponse = new JSONArray(response);
                        if (jsonArrayResponse.length() > 0) {
                            for (int i = 0; i < jsonArrayResponse.length(); i++) {
                                HashMap<String, String> map = new HashMap<>();
                                JSONObject object = jsonArrayResponse.getJSONObject(i);

                                Iterator<String> it = object.keys();
                                for (; it.hasNext(); ) {
                                    String key = it.next();
                                    String val = object.getString(key);
                                    map.put(key, val);
                                }
                                listOfPayroll.add(map);
                                masterListOfEmployees.add(map);
                            }
                        } else {
                            // An empty result shows an alert and skips setPayroll, so the screen
                            // is not redrawn for this response.
                            displaySuccessAlert(getString(R.string.fail_record));
                        }

                        if (listOfPayroll.size() > 0) {
                            setPayroll();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        displayErrorAlert(response);
                    }
                }

                @Override
                public void onFailed(String error) {
                    displayErrorAlert(error);
                }
            });
        }
    }
}
