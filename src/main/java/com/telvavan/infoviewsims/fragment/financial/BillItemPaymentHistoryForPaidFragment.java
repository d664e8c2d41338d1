/*
 * Shows a school's bill item payment history as a filterable, sortable list of rows loaded from
 * the server's general_ledger_line_item_payment_history endpoint. onCreateView runs initUI, which
 * wires the views and, when the fragment has arguments, loads the history for a single "glid" at
 * once. onActivityCreated then fills the branch, term, bill item, classroom and created-by
 * dropdowns from shared static lists, preference caches and one server call. Pressing submit
 * builds a query from whichever dropdown texts exactly match a loaded name. Both load paths parse
 * each response into listofInvoices, sort it and redraw the rows; the currency spinner and the
 * column headers reshape that same list and redraw it.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.dialog.BillDetailsBillItemPaymentHistoryFragment;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.restapi.ParseController.AsyncTaskCompleteListener;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillItemPaymentHistoryForPaidFragment extends BaseFragment {

    /**
     * These inputs act as filters only when their text exactly matches an entry in the name list
     * that matches them; any other text, including the default hints, adds nothing to the query.
     */
    private AutoCompleteTextView spnCreatedBy, spBranch, spStudent, spClassRoom;
    private AutoCompleteTextView spBillItem, spSchoolTerm;
    /**
     * Position 0 shows amounts without conversion; every other position indexes
     * SchoolCurrency.listCurrencyID2 for the target currency.
     */
    private Spinner spCurrency;
    private LinearLayout linearLayout;
    private EditText etStartDate, etEndDate;
    private ImageView imgBeginDate, imgEndDate, imgstudent, imgBranch,
            imgbillitem, imgterm, imgclass, imgcreated;
    /**
     * Holds the server totals text while a response is parsed, and then the footer text that
     * setData writes.
     */
    private String beginDate, endDate, totalAmount;
    private RelativeLayout relclass, relbillitem, relstudent, relBranch, relCreatedBy;
    private DatabaseHelper dbHelper;
    /**
     * The classrooms the dropdown currently offers, kept in the same order as listClassroom so
     * that one index serves both lists.
     */
    private ArrayList<ClassRoom> listofClassRoom = new ArrayList<>();
    /**
     * Starts as a copy of the static classroom list and is replaced by the branch-filtered list in
     * chkResponseClassRoomList; branch changes filter from it.
     */
    private ArrayList<ClassRoom> masterListofClassRoom = new ArrayList<>(ClassRoom.listOfClassRoom);
    /**
     * Copied once when the fragment is built, so later changes to SchoolBranch.listOfBranch are
     * not seen; index-aligned with listBranch.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    private TextView tvTotalAmount, tvTotalTrans;
    /**
     * The rows currently on screen, one map per payment; sorting, currency conversion and export
     * all work from it.
     */
    private ArrayList<HashMap<String, String>> listofInvoices = new ArrayList<>();
    /**
     * Default dropdown contents read from resources in initUI, shown until real data replaces
     * them.
     */
    private String[] strBillItem, strClass, strStudent, strTerm, strCreatedBy;
    private ArrayList<HashMap<String, String>> listofBillItem = new ArrayList<>();
    private List<HashMap<String, String>> listofStudents = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>(), listOfCreatedBy = new ArrayList<>();
    /**
     * Display-name lists, each built in the same order as its map or ClassRoom list, so indexOf on
     * a name finds the matching record.
     */
    private List<String> listClassroom = new ArrayList<>(), listBillItem = new ArrayList<>(), listStudent = new ArrayList<>(), listCreatedBy = new ArrayList<>();
    /**
     * amtKeys names the row fields that currency conversion rewrites; each load clears it, and it
     * is refilled only after a response parses.
     */
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch), amtKeys = new ArrayList<>();
    private UserPreference pref;
    /**
     * Two decimals with comma grouping, e.g. 1234.5 becomes "1,234.50" and 0 becomes "0.00".
     */
    private DecimalFormat format = new DecimalFormat("###,###,##0.00");
    private SchoolCurrency schoolCurrency;
    /**
     * type is compared with the value passed to each load so that a response is applied only when
     * they match; classId holds the last classroom picked in the dropdown.
     */
    private int type = 1, studentId, classId;
    private boolean isFirstTime = true;
    private CheckBox chkCurrentTerm, chkPreviousTerm;
    /**
     * Ledger id from the "glid" argument, sent as bill_item_id by getInvoiceByUser.
     */
    private String GL_Id = "";
    /**
     * Sort direction shared by all column headers; it flips on every header tap, whichever column
     * is tapped.
     */
    private boolean asc_desc = true;

    /**
     * Runs after onCreateView, so every view initUI looked up already exists. setBranch runs
     * before chkResponseClassRoomList; the created-by list arrives later through an asynchronous
     * request.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        dbHelper = new DatabaseHelper(getActivity());
        setBranch();
        getCurrentTerm();
        chkResponseClassRoomList();
        getCreatedBy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.billitempaymenthistory, container, false);
        pref = new UserPreference(getActivity());
        schoolCurrency = new SchoolCurrency();
        // pref and schoolCurrency are created before initUI because the listeners it installs use
        // them.
        initUI(v);
        setTitle(getString(R.string.billitempaymenthistory));

        return v;
    }

    /**
     * Looks up views, installs default dropdown contents and listeners, and starts the
     * single-ledger load when arguments are present.
     */
    private void initUI(View v) {

        spBranch = (AutoCompleteTextView) v.findViewById(R.id.spbranch);
        spClassRoom = (AutoCompleteTextView) v.findViewById(R.id.spclassroom);
        spStudent = (AutoCompleteTextView) v.findViewById(R.id.spstudent);
        spBillItem = (AutoCompleteTextView) v.findViewById(R.id.spbillitemtype);
        spSchoolTerm = (AutoCompleteTextView) v.findViewById(R.id.spschoolterm);
        spnCreatedBy = (AutoCompleteTextView) v.findViewById(R.id.spcreatedby);
        linearLayout = (LinearLayout) v.findViewById(R.id.linearlayout);
        etStartDate = (EditText) v.findViewById(R.id.etstartdate);
        etEndDate = (EditText) v.findViewById(R.id.etenddate);
        imgBeginDate = (ImageView) v.findViewById(R.id.imgstartdate);
        imgEndDate = (ImageView) v.findViewById(R.id.imgenddate);

        imgBeginDate.setOnClickListener(mShowStartDateDialog);
        imgEndDate.setOnClickListener(mShowEndDateDialog);

        relclass = (RelativeLayout) v.findViewById(R.id.relclass);
        relbillitem = (RelativeLayout) v.findViewById(R.id.relbillitem);
        relstudent = (RelativeLayout) v.findViewById(R.id.relstudent);
        relCreatedBy = (RelativeLayout) v.findViewById(R.id.relcreatedby);
        relBranch = (RelativeLayout) v.findViewById(R.id.relbranch);

        imgclass = (ImageView) v.findViewById(R.id.imgclassroom);
        imgstudent = (ImageView) v.findViewById(R.id.imgstudent);
        imgbillitem = (ImageView) v.findViewById(R.id.imgbillitemtype);
        imgterm = (ImageView) v.findViewById(R.id.imgschoolterm);
        imgcreated = (ImageView) v.findViewById(R.id.imgcreatedby);
        imgBranch = (ImageView) v.findViewById(R.id.imgbranch);

        setDropdown(spClassRoom, imgclass);
        setDropdown(spStudent, imgstudent);
        setDropdown(spBillItem, imgbillitem);
        setDropdown(spSchoolTerm, imgterm);
        setDropdown(spnCreatedBy, imgcreated);

        tvTotalAmount = (TextView) v.findViewById(R.id.tvtotal);
        tvTotalTrans = (TextView) v.findViewById(R.id.tvtotaltrans);
        strBillItem = getResources().getStringArray(R.array.selectbillitemtype);
        strClass = getResources().getStringArray(R.array.classroom);
        strStudent = getResources().getStringArray(R.array.studentarray);
        strTerm = getResources().getStringArray(R.array.schoolterm);
        strCreatedBy = getResources().getStringArray(R.array.array_payment_receiver);

        // set default text to spinner
        setDefaultSpinner();

        // These default adapters stay in place until setDropdownFilter installs the loaded lists.
        spClassRoom.setAdapter(spinnerAdap(strClass));
        spBillItem.setAdapter(spinnerAdap(strBillItem));
        spSchoolTerm.setAdapter(spinnerAdap(strTerm));
        spnCreatedBy.setAdapter(spinnerAdap(strCreatedBy));

        // All five headers share one listener, which picks the sort field from the id of the
        // tapped view.
        v.findViewById(R.id.tvname).setOnClickListener(sortListner);
        v.findViewById(R.id.tvamount).setOnClickListener(sortListner);
        v.findViewById(R.id.tvtype).setOnClickListener(sortListner);
        v.findViewById(R.id.tvdate).setOnClickListener(sortListner);
        v.findViewById(R.id.tvpayer).setOnClickListener(sortListner);
        spCurrency = (Spinner) v.findViewById(R.id.spcurrency);

        // Tapping the currency icon opens the spinner as if the spinner itself were tapped.
        v.findViewById(R.id.imgcurrency).setOnClickListener(v1 -> spCurrency.performClick());

        spCurrency.setAdapter(defaultSpinner(SchoolCurrency.listShortCurrency2));
        spCurrency.setSelection(0);
        spCurrency.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
                // listCurrencyID2 is read at the same position as the short name shown from
                // listShortCurrency2.
                String strCurrencyID = SchoolCurrency.listCurrencyID2.get(position);
                // Choosing the first entry only hides the total; the rows keep whatever amounts
                // the last conversion left in them.
                if (position == 0) {
                    tvTotalAmount.setVisibility(View.INVISIBLE);
                } else {
                    tvTotalAmount.setVisibility(View.VISIBLE);
                    // changeListCurrency returns a new list whose amtKeys fields hold converted
                    // amounts. It replaces listofInvoices, and setData redraws the rows and the
                    // total from it. Before any load, amtKeys is empty and the list has no rows.
                    listofInvoices = schoolCurrency.changeListCurrency(listofInvoices, amtKeys, strCurrencyID);
                    setData(listofInvoices);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        v.findViewById(R.id.btnexport).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the export permission only a toast is shown and no dialog opens.
                if (pref.getPERMISSION_BILLITEMPAYMENTEXPORT()) {

                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.selectexportreporttypedialog);
                    Button btnTitle = (Button) dialog.findViewById(R.id.btntitle);
                    btnTitle.setText(getString(R.string.enter_email));
                    final EditText edtReceiverEmail = (EditText) dialog.findViewById(R.id.edtreceiver_email);
                    dialog.findViewById(R.id.btnsubmit).setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The dialog closes right after exportData is called with the typed
                            // address, whatever that call does with it.
                            exportData(pref, getString(R.string.billitempaymenthistory), edtReceiverEmail.getText().toString());
                            dialog.dismiss();

                        }
                    });

                    dialog.findViewById(R.id.btnclose).setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();

                        }
                    });
                    dialog.show();
                    // Sized after show to the full window width and the height of its content.
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));

                }
            }


        });

        // With arguments, the list loads for one ledger id straight away; if "glid" is absent,
        // Bundle.getString returns null and the URL ends in the text "null".
        Bundle b = getArguments();
        if (b != null) {
            GL_Id = b.getString("glid");
            getInvoiceByUser(type);
        }

        v.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs the filtered query built from the current dropdown and date field texts.
                getInvoice(type);
            }
        });

    }

    /**
     * Loads the payment history for the ledger id in GL_Id, ignoring the dropdown filters. The
     * response is expected to be an array whose first element holds an "Items" array and a
     * "Totals" object.
     */
    private void getInvoiceByUser(final int value) {
        // Old rows, amounts and totals are cleared before the request, so the screen shows an
        // empty list while it loads.
        linearLayout.removeAllViews();
        listofInvoices.clear();
        amtKeys.clear();
        tvTotalAmount.setText(getString(R.string.total) + ": 0");
        String url = Constant.URL + "transaction/general_ledger_line_item_payment_history?bill_item_id=" + GL_Id;

        Map<String, String> params = new HashMap<>();
        params.put("url", url);
        new ParseController(getActivity(), ParseController.HttpMethod.GET,
                params, true, getString(R.string.loading),
                new AsyncTaskCompleteListener() {

                    @Override
                    public void onSuccess(String response) {
                        // The response is applied only if the value captured at request time still
                        // equals type.
                        if (value == type) {
                            try {
                                HashMap<String, String> hashMap;
                                // A missing first element, "Items" or "Totals" throws, and the
                                // catch below shows the raw response instead.
                                JSONArray array = new JSONArray(response);
                                JSONArray items = array.getJSONObject(0).getJSONArray("Items");
                                JSONObject totals = array.getJSONObject(0).getJSONObject("Totals");
                                Iterator<String> iterator = totals.keys();
                                totalAmount = "";

                                while (iterator.hasNext()) {
                                    try {
                                        String key = iterator.next();
                                        String jsonObject = totals.getString(key);


                                        // Each key is prepended, so totals come out in reverse key
                                        // order: with keys A then B the text is "  |  B:  5  |
                                        // |  A:  10  |  ".
                                        totalAmount = "  |  " + key + ":  " + jsonObject + "  |  " + totalAmount;
                                    } catch (JSONException e) {
                                        // Something went wrong!
                                    }
                                }
                                // Only these two fields are rewritten when a currency is chosen
                                // later.
                                amtKeys.add("GL_Item_Amount_Balance");
                                amtKeys.add("Amount_Paid");

                                tvTotalAmount.setText(totalAmount);


                                // getString throws if a required field is missing, which ends the
                                // loop. Rows added before the failing one stay in listofInvoices
                                // but are not drawn, because sortData is skipped.
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject obj = items.getJSONObject(i);
                                    hashMap = new HashMap<>();
                                    hashMap.put("GL_Item_Identifier", obj.getString("GL_Item_Identifier"));
                                    hashMap.put("General_Ledger_Identifier", obj.getString("General_Ledger_Identifier"));
                                    hashMap.put("GL_Item_Name", obj.getString("GL_Item_Name"));
                                    hashMap.put("GL_Item_Amount_Balance", obj.getString("GL_Item_Amount_Balance"));
                                    hashMap.put("Payer_Payee", obj.getString("Payer_Payee"));
                                    hashMap.put("Bill_Line_Item_Status", obj.getString("Bill_Line_Item_Status"));
                                    hashMap.put("Frist_Name", obj.getString("Frist_Name"));
                                    hashMap.put("Middle_Name", obj.getString("Middle_Name"));
                                    hashMap.put("Last_Name", obj.getString("Last_Name"));
                                    hashMap.put("Currency_Short_Symbol", obj.getString("Currency_Short_Symbol"));
                                    hashMap.put("Amount_Paid", obj.getString("Amount_Paid"));
                                    hashMap.put("Payment_Date", obj.getString("Payment_Date"));
                                    hashMap.put("Bill", obj.getString("Bill"));
                                    hashMap.put("Description", obj.getString("Description"));
                                    hashMap.put("Created_By", obj.getString("Created_By"));
                                    // The currency and exchange rate fields use optString, so a
                                    // missing one is stored as "" instead of aborting the whole
                                    // parse. getInvoice stores the same fields.
                                    hashMap.put("Base_Currency_Identifier", obj.optString("Base_Currency_Identifier"));
                                    hashMap.put("Base_Currency_Exchange_Rate", obj.optString("Base_Currency_Exchange_Rate"));
                                    hashMap.put("Foreign_Currency_Identifier_1", obj.optString("Foreign_Currency_Identifier_1"));
                                    hashMap.put("Foreign_Currency_Identifier_1_Exchange_Rate", obj.optString("Foreign_Currency_Identifier_1_Exchange_Rate"));
                                    hashMap.put("Foreign_Currency_Identifier_2", obj.optString("Foreign_Currency_Identifier_2"));
                                    hashMap.put("Foreign_Currency_Identifier_2_Exchange_Rate", obj.optString("Foreign_Currency_Identifier_2_Exchange_Rate"));
                                    hashMap.put("Foreign_Currency_Identifier_3", obj.optString("Foreign_Currency_Identifier_3"));
                                    hashMap.put("Foreign_Currency_Identifier_3_Exchange_Rate", obj.optString("Foreign_Currency_Identifier_3_Exchange_Rate"));
                                    listofInvoices.add(hashMap);
                                }

                                // If the selection actually changes, the spinner listener later
                                // runs with position 0 and hides the total.
                                spCurrency.setSelection(0);
                                // sortData puts the newest payments first, with rows of equal
                                // dates kept in first name order.
                                sortData(listofInvoices);
                            } catch (Exception e) {
                                // Any parse failure hands the raw response text to displayMessage.
                                displayMessage(response);
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailed(String result) {

                        // Request failures only show the returned message as a toast; the cleared
                        // list stays empty.
                        Utils.showToast(getActivity(), result);
                    }
                });
    }

    /**
     * Builds the history query from the filters, checks the date range, then fetches, parses,
     * sorts and draws the result. Each filter is added only when its dropdown text exactly matches
     * a loaded name.
     */
    private void getInvoice(final int value) {
        linearLayout.removeAllViews();
        listofInvoices.clear();
        amtKeys.clear();
        linearLayout.removeAllViews();
        tvTotalAmount.setText(getString(R.string.total) + ": 0");
        // An index is -1 when the text is not in its list; each index is used only inside the
        // contains check that rules that case out.
        int indexOfClassroom = listClassroom.indexOf(spClassRoom.getText().toString());
        int indexOfStudent = listStudent.indexOf(spStudent.getText().toString());
        int indexOfItem = listBillItem.indexOf(spBillItem.getText().toString());
        int indexOfCreatedBy = listCreatedBy.indexOf(spnCreatedBy.getText().toString());
        String url = Constant.URL + "transaction/general_ledger_line_item_payment_history?school_id=" + pref.getSchoolId();
        // Stays true only while neither a class nor a student is chosen, and decides whether
        // branch ids are sent.
        boolean isAllBranch = true;
        if (listClassroom.contains(spClassRoom.getText().toString())) {
            // The class id comes from the same index in listofClassRoom; a non-numeric identifier
            // makes Integer.parseInt throw, and nothing here catches it. Example: a class with
            // identifier "12" adds "&class_id=12".
            url = url + "&class_id=" + Integer.parseInt(listofClassRoom.get(indexOfClassroom).getClassroom_identifier());
            isAllBranch = false;
        }
        if (listStudent.contains(spStudent.getText().toString())) {
            // If two students share a display name, indexOf returns the first one, so that
            // student's id is sent.
            url = url + "&student_id=" + Integer.parseInt(listofStudents.get(indexOfStudent).get("Student_Identifier"));
            isAllBranch = false;
        }
        if (listBillItem.contains(spBillItem.getText().toString())) {
            url = url + "&school_invoice_item_id=" + Integer.parseInt(listofBillItem.get(indexOfItem).get("School_Invoice_Item_Identifier"));
        }
        if (listCreatedBy.contains(spnCreatedBy.getText().toString())) {
            // The created-by value is sent as the server gave it, without parsing it to a number.
            url = url + "&created_by=" + listOfCreatedBy.get(indexOfCreatedBy).get("Created_By");
        }
        // When no class or student is chosen, a chosen branch narrows the query. Otherwise users
        // without access to all branches are limited to their own branch ids.
        if (isAllBranch && listBranch.contains(spBranch.getText().toString())) {
            url = url + "&branch_identifiers=" + listOfBranch.get(listBranch.indexOf(spBranch.getText().toString())).get("Branch_Identifier");
        } else if (isAllBranch && !SchoolBranch.hasAllBranches) {
            url = url + "&branch_identifiers=" + SchoolBranch.getEmployeeBranchId();
        }

        // A date range is sent only when both fields are filled; with one of them blank, no date
        // filter is applied.
        String startDate = etStartDate.getText().toString().trim();
        String endDate = etEndDate.getText().toString().trim();
        if (startDate.length() > 0 && endDate.length() > 0) {
            // Each rejected check returns before the request; the list and rows were already
            // cleared above, so the screen stays empty with a zero total.
            if (!Utils.chkUIDateIsValid(startDate)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                etStartDate.requestFocus();
                return;
            }
            if (!Utils.chkUIDateIsValid(endDate)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                etEndDate.requestFocus();
                return;
            }
            // A parse failure here is only printed, and the range is still sent.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            try {
                Date cstartDate = sdf.parse(startDate);
                Date cendDate = sdf.parse(endDate);
                // A start date one day after the end date compares greater than 0, so the request
                // is refused with the date error toast.
                int i = cstartDate.compareTo(cendDate);
                if (i > 0) {
                    Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Utils.sendDateToApi turns the dd/MM/yyyy text into the form the API takes.
            url = url + "&date_from=" + Utils.sendDateToApi(startDate) + "&date_to=" + Utils.sendDateToApi(endDate);
        }
        listofInvoices.clear();
        Map<String, String> params = new HashMap<>();
        params.put("url", url);
        new ParseController(getActivity(), ParseController.HttpMethod.GET,
                params, true, getString(R.string.loading),
                new AsyncTaskCompleteListener() {

                    @Override
                    public void onSuccess(String response) {
                        // As in getInvoiceByUser, the response is applied only while value equals
                        // type.
                        if (value == type) {
                            try {
                                HashMap<String, String> hashMap;
                                JSONArray array = new JSONArray(response);
                                JSONArray items = array.getJSONObject(0).getJSONArray("Items");
                                JSONObject totals = array.getJSONObject(0).getJSONObject("Totals");
                                Iterator<String> iterator = totals.keys();
                                totalAmount = "";

                                while (iterator.hasNext()) {
                                    try {
                                        String key = iterator.next();
                                        // A non-numeric total throws NumberFormatException, which
                                        // the inner JSONException catch does not handle, so the
                                        // whole parse stops and the raw response is shown.
                                        Double jsonObject = Double.valueOf(convertNullToZerp(totals.getString(key)));

                                        // Totals are prepended in reverse key order and formatted,
                                        // e.g. 1234.5 becomes "1,234.50".
                                        totalAmount = " | " + key + ": " + format.format(jsonObject) + " | " + totalAmount;
                                    } catch (JSONException e) {
                                        // Something went wrong!
                                    }
                                }

                                amtKeys.add("GL_Item_Amount_Balance");
                                amtKeys.add("Amount_Paid");

                                tvTotalAmount.setText(totalAmount);


                                // Same row shape as getInvoiceByUser, except that Created_By is
                                // not copied into the map.
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject obj = items.getJSONObject(i);
                                    hashMap = new HashMap<>();
                                    hashMap.put("GL_Item_Identifier", obj.getString("GL_Item_Identifier"));
                                    hashMap.put("General_Ledger_Identifier", obj.getString("General_Ledger_Identifier"));
                                    hashMap.put("GL_Item_Name", obj.getString("GL_Item_Name"));
                                    hashMap.put("GL_Item_Amount_Balance", obj.getString("GL_Item_Amount_Balance"));
                                    hashMap.put("Payer_Payee", obj.getString("Payer_Payee"));
                                    hashMap.put("Bill_Line_Item_Status", obj.getString("Bill_Line_Item_Status"));
                                    hashMap.put("Frist_Name", obj.getString("Frist_Name"));
                                    hashMap.put("Middle_Name", obj.getString("Middle_Name"));
                                    hashMap.put("Last_Name", obj.getString("Last_Name"));
                                    hashMap.put("Currency_Short_Symbol", obj.getString("Currency_Short_Symbol"));
                                    hashMap.put("Amount_Paid", obj.getString("Amount_Paid"));
                                    hashMap.put("Payment_Date", obj.getString("Payment_Date"));
                                    hashMap.put("Bill", obj.getString("Bill"));
                                    hashMap.put("Description", obj.getString("Description"));
                                    hashMap.put("Base_Currency_Identifier", obj.optString("Base_Currency_Identifier"));
                                    hashMap.put("Base_Currency_Exchange_Rate", obj.optString("Base_Currency_Exchange_Rate"));
                                    hashMap.put("Foreign_Currency_Identifier_1", obj.optString("Foreign_Currency_Identifier_1"));
                                    hashMap.put("Foreign_Currency_Identifier_1_Exchange_Rate", obj.optString("Foreign_Currency_Identifier_1_Exchange_Rate"));
                                    hashMap.put("Foreign_Currency_Identifier_2", obj.optString("Foreign_Currency_Identifier_2"));
                                    hashMap.put("Foreign_Currency_Identifier_2_Exchange_Rate", obj.optString("Foreign_Currency_Identifier_2_Exchange_Rate"));
                                    hashMap.put("Foreign_Currency_Identifier_3", obj.optString("Foreign_Currency_Identifier_3"));
                                    hashMap.put("Foreign_Currency_Identifier_3_Exchange_Rate", obj.optString("Foreign_Currency_Identifier_3_Exchange_Rate"));
                                    listofInvoices.add(hashMap);
                                }

                                // Unlike getInvoiceByUser, the currency spinner is left as it was.
                                sortData(listofInvoices);
                            } catch (Exception e) {
                                displayMessage(response);
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailed(String result) {

                        Utils.showToast(getActivity(), result);
                    }
                });
    }

    /**
     * Sorts the list in place with two passes, then redraws it through setData.
     */
    private void sortData(ArrayList<HashMap<String, String>> list) {

        // Sorted by first name before the date sort, so that the stable date sort below keeps
        // rows with equal dates in first name order.
        Collections.sort(list, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> v1,
                               HashMap<String, String> v2) {

                // Lower-casing makes names that differ only by case compare as equal, so the later
                // date pass decides their order.
                String string1 = v1.get("Frist_Name").toLowerCase();
                String string2 = v2.get("Frist_Name").toLowerCase();
                return string1.compareTo(string2);
            }
        });

        // newest payment first; entries without a payment date go last
        Collections.sort(list, new Comparator<HashMap<String, String>>() {

            @Override
            public int compare(HashMap<String, String> v1,
                               HashMap<String, String> v2) {
                try {
                    // A blank date, or the text "null", counts as missing; two missing dates
                    // compare as equal.
                    String paymentDate1 = v1.get("Payment_Date");
                    String paymentDate2 = v2.get("Payment_Date");
                    if ((paymentDate1.equals(null) || paymentDate1.trim().length() == 0 || paymentDate1.equalsIgnoreCase("null"))
                            && (paymentDate2.equals(null) || paymentDate2.trim().length() == 0 || paymentDate2.equalsIgnoreCase("null"))) {
                        return 0;
                    } else if (paymentDate1.equals(null) || paymentDate1.trim().length() == 0 || paymentDate1.equalsIgnoreCase("null")) {
                        return 1;
                    } else if (paymentDate2.equals(null) || paymentDate2.trim().length() == 0 || paymentDate2.equalsIgnoreCase("null")) {
                        return -1;
                    } else {
                        // The trailing Z is matched as a literal, so both dates are read in the
                        // device's default time zone; both sides are parsed the same way, so their
                        // order is not affected.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                        Date date1 = sdf.parse(paymentDate1);
                        Date date2 = sdf.parse(paymentDate2);
                        // Comparing date2 to date1 puts the later payment first.
                        return date2.compareTo(date1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A date that fails to parse makes the pair compare as equal, leaving them in
                // first name order.
                return 0;
            }
        });
        setData(list);

    }

    /**
     * Redraws one row per map, in list order, and recomputes the footer from the Amount_Paid
     * values of those rows.
     */
    private void setData(final ArrayList<HashMap<String, String>> list) {
        linearLayout.removeAllViews();

        // A new ArrayList holds the rows as drawn, so later in-place sorts of listofInvoices do
        // not reorder this copy until setData runs again.
        listOfExport = new ArrayList<>(list);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        double total = 0;
        for (int i = 0; i < list.size(); i++) {
            // Inflated without attaching, then added below, so each row gets the container's
            // layout params.
            View v = inflater.inflate(R.layout.rowbillitempaymenthistory, linearLayout, false);

            TextView tvName = (TextView) v.findViewById(R.id.tvname);
            TextView tvTransType = (TextView) v.findViewById(R.id.tvtype);
            TextView tvAmount = (TextView) v.findViewById(R.id.tvamount);
            TextView tvTransDate = (TextView) v.findViewById(R.id.tvdate);
            TextView tvPayer = (TextView) v.findViewById(R.id.tvpayer);

            HashMap<String, String> map = list.get(i);
            String student = getText(map.get("Frist_Name")) + " " + getText(map.get("Middle_Name")) + " " + getText(map.get("Last_Name"));

            tvName.setText(getTextDesk(student));
            // The amount shows the row's own currency symbol, while the footer uses the spinner's
            // label.
            String amt = map.get("Currency_Short_Symbol") + " " + getTextDesk(map.get("Amount_Paid"));
            tvAmount.setText(amt);
            // Amounts are summed after any currency conversion; for rows paying "100" and "50.5"
            // the total is 150.5. A non-numeric value throws NumberFormatException, and nothing
            // here catches it.
            total = total + Double.valueOf(convertNullToZerp(map.get("Amount_Paid")));
            String strTransDate = map.get("Payment_Date");
            strTransDate = Utils.getDateForAPP(strTransDate);
            tvTransDate.setText(strTransDate);
            tvTransType.setText(getTextDesk(map.get("GL_Item_Name")));
            tvPayer.setText(getText(map.get("Payer_Payee")));

            // The row index is stored as the tag so the click handler can find the map in the list
            // passed to this call.
            v.setTag(i);
            v.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    HashMap<String, String> map = list.get(position);

                    showBillDetails(map);

                }
            });
            linearLayout.addView(v);
        }

        // The footer uses the currency label selected in the spinner and Utils.dFormatter for the
        // summed value.
        totalAmount = getString(R.string.total_amount) + ": "
                + spCurrency.getSelectedItem().toString() + " " + Utils.dFormatter.format(total);

        tvTotalAmount.setText(totalAmount);
        // The transaction count is the number of rows drawn.
        tvTotalTrans.setText(getString(R.string.total_trans) + " " + list.size());
    }

    /**
     * Opens the details dialog for one row, first removing any dialog already shown under the same
     * tag.
     */
    private void showBillDetails(HashMap<String, String> map) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("bill details");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        BillDetailsBillItemPaymentHistoryFragment newFragment = new BillDetailsBillItemPaymentHistoryFragment();
        // The row is passed through a static field on the dialog class as a copy, and it is set
        // before show.
        BillDetailsBillItemPaymentHistoryFragment.hashMap = new HashMap<>(map);
        // Results for request code 105 fall outside the case 1 branch of onActivityResult.
        newFragment.setTargetFragment(BillItemPaymentHistoryForPaidFragment.this, 105);
        newFragment.show(ft, "bill details");
    }

    /**
     * Reads the cached terms and billable items from preferences. The term marked current fills
     * both date fields, and both dropdowns are rebuilt from the caches.
     */
    private void getCurrentTerm() {

        listOfSchoolTerm.clear();
        listofBillItem.clear();
        try {
            // The preference text must be a JSON array; any parse error skips the remaining terms,
            // but the finally block still builds the dropdown from those already read.
            JSONArray jsonArray = new JSONArray(pref.getTermCache());
            HashMap<String, String> map;
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jObject = jsonArray.getJSONObject(i);
                map = new HashMap<>();
                map.put("School_Term_Identifier", jObject.getString("School_Term_Identifier"));
                map.put("Begin_Date", jObject.getString("Begin_Date"));
                map.put("End_Date", jObject.getString("End_Date"));
                map.put("Term_Name", jObject.getString("Term_Name"));
                map.put("Note_Comment", jObject.getString("Note_Comment"));
                map.put("Current_Term_Indicator", jObject.getString("Current_Term_Indicator"));
                map.put("Next_Term_Begin_Date", jObject.getString("Next_Term_Begin_Date"));

                listOfSchoolTerm.add(map);

                String blnCurrent = jObject.getString("Current_Term_Indicator");
                // If several terms carry indicator "1", the last one read sets the dates.
                if (blnCurrent.equals("1")) {
                    String strStartDate = jObject.getString("Begin_Date");
                    String strEndDate = jObject.getString("End_Date");
                    beginDate = Utils.getDateForAPP(strStartDate);
                    endDate = Utils.getDateForAPP(strEndDate);
                    etEndDate.setText(endDate);
                    etStartDate.setText(beginDate);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            setSpSchoolTerm();
        }

        try {
            // setSpBillItem is reached only if every bill item parses, so one bad entry leaves the
            // default dropdown in place.
            JSONArray jsonArray = new JSONArray(pref.getbillabeItemsCache());
            HashMap<String, String> map;
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jObject = jsonArray.getJSONObject(i);
                map = new HashMap<>();

                map.put("School_Invoice_Item_Identifier", jObject.getString("School_Invoice_Item_Identifier"));
                map.put("School_Invoice_Item_Name", jObject.getString("School_Invoice_Item_Name"));
                map.put("School_Invoice_Item_Description", jObject.getString("School_Invoice_Item_Description"));
                map.put("Default_Amount", jObject.getString("Default_Amount"));
                map.put("Priority", jObject.getString("Priority"));

                listofBillItem.add(map);

            }
            setSpBillItem();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fills the term dropdown with term names; choosing a term copies its begin and end dates into
     * the date fields.
     */
    private void setSpSchoolTerm() {

        // With no cached terms, the dropdown keeps the resource defaults.
        if (listOfSchoolTerm == null || listOfSchoolTerm.size() == 0) {
            setDropdownFilter2(spSchoolTerm, imgterm, strTerm);
            return;
        }
        List<String> list = new ArrayList<>();
        for (HashMap<String, String> map : listOfSchoolTerm) {
            list.add(map.get("Term_Name"));
        }
        setDropdownFilter(spSchoolTerm, imgterm, list);
        spSchoolTerm.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The position is found from the text in the local name list, which has the same
                // order as listOfSchoolTerm.
                int selectedPosition = list.indexOf(spSchoolTerm.getText().toString());
                String strStartDate = listOfSchoolTerm.get(selectedPosition).get("Begin_Date");
                String strEndDate = listOfSchoolTerm.get(selectedPosition).get("End_Date");

                String converttedstrStartDate = Utils.getDateForAPP(strStartDate);
                String converttedstrEndDate = Utils.getDateForAPP(strEndDate);

                etStartDate.setText(converttedstrStartDate);
                etEndDate.setText(converttedstrEndDate);
            }
        });
    }

    /**
     * Rebuilds the bill item names in cache order; with no items, the default adapter set in
     * initUI stays.
     */
    private void setSpBillItem() {
        listBillItem.clear();
        if (listofBillItem != null && listofBillItem.size() != 0) {
            for (HashMap<String, String> map : listofBillItem) {
                listBillItem.add(map.get("School_Invoice_Item_Name"));
            }

            setDropdownFilter(spBillItem, imgbillitem, listBillItem);
        }
    }

    /**
     * Sets up the branch dropdown; choosing a branch narrows the classroom list, and clearing the
     * text restores every classroom.
     */
    private void setBranch() {
        // With no branches, the method returns before touching the dropdown, so the branch row
        // keeps the visibility set in its layout.
        if (listOfBranch.size() > 0) {
            relBranch.setVisibility(View.VISIBLE);
        } else {
            return;
        }
        try {

            setDropdownFilter(spBranch, imgBranch, listBranch);
            if (listBranch.size() == 1) {
                // A single branch is filled in straight away; this setText runs before either
                // listener is added, so it does not filter the classrooms.
                spBranch.setText(listBranch.get(0));
            }
            spBranch.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    String strbranch = spBranch.getText().toString();
                    if (listBranch.contains(strbranch)) {
                        int selectedPosition = listBranch.indexOf(strbranch);
                        // The branch identifier comes from the same index in listOfBranch.
                        String id2 = listOfBranch.get(selectedPosition).get("Branch_Identifier");
                        setClassroomBranch(id2);
                    }
                }
            });

            spBranch.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only an emptied field resets the classroom list; partly typed text leaves it
                    // as it is.
                    if (s.toString().trim().length() == 0) {
                        listofClassRoom = new ArrayList<>(masterListofClassRoom);
                        listClassroom.clear();
                        for (ClassRoom classRoom : listofClassRoom) {
                            listClassroom.add(classRoom.getClassroom_Name());
                        }
                        setDropdownFilter(spClassRoom, imgclass, listClassroom);

                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the classrooms whose branch identifier equals id, ignoring case, in master-list order
     * without re-sorting, and rebuilds both parallel lists.
     */
    private void setClassroomBranch(String id) {
        listofClassRoom.clear();
        listClassroom.clear();

        for (ClassRoom classRoom : masterListofClassRoom) {
            if (id.equalsIgnoreCase(classRoom.getBranch_identifier())) {
                listofClassRoom.add(classRoom);
            }

        }
        for (ClassRoom classRoom : listofClassRoom) {
            listClassroom.add(classRoom.getClassroom_Name());
        }
        setDropdownFilter(spClassRoom, imgclass, listClassroom);

    }


    /**
     * Limits the master classroom list to the loaded branches; the finally block builds the
     * dropdown even if filtering throws.
     */
    private void chkResponseClassRoomList() {

        try {

            masterListofClassRoom = new ArrayList<>(ClassRoom.filterBranch(listOfBranch));
            listofClassRoom = new ArrayList<>(masterListofClassRoom);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            setSpClassRoom();
        }

    }

    /**
     * Sorts the offered classrooms by trimmed, lower-cased name, fills the dropdown, and loads a
     * class's students when one is picked.
     */
    private void setSpClassRoom() {
        listClassroom.clear();

        // With no classrooms, listClassroom is left empty and the dropdown keeps its default
        // adapter.
        if (listofClassRoom == null || listofClassRoom.size() == 0) {
            return;
        }

        Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {

            @Override
            public int compare(ClassRoom v1, ClassRoom v2) {

                String string1 = v1.getClassroom_Name().toLowerCase().trim();
                String string2 = v2.getClassroom_Name().toLowerCase().trim();
                return string1.compareTo(string2);
            }
        });

        for (ClassRoom classRoom : listofClassRoom) {
            listClassroom.add(classRoom.getClassroom_Name());
        }

        // The name list is built before this check, so getInvoice can still match class names when
        // the activity is gone.
        if (getActivity() == null) {
            return;
        }
        setDropdownFilter(spClassRoom, imgclass, listClassroom);
        spClassRoom.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The classroom is found by trimmed text in the parallel list, and its identifier
                // is parsed into classId before the students load.
                int index = listClassroom.indexOf(spClassRoom.getText().toString().trim());
                classId = Integer.parseInt(listofClassRoom.get(index).getClassroom_identifier());
                getStudentsByClassRoom();
            }
        });

        spClassRoom.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().length() == 0) {
                    // Clearing the class resets only the student dropdown to its defaults; classId
                    // keeps its last value.
                    setDefaultSpinner();

                }
            }
        });
    }

    /**
     * Student.getStudentClassroom returns the class's students as JSON text, which
     * chkResponseStudentList parses.
     */
    private void getStudentsByClassRoom() {
        String data = Student.getStudentClassroom(String.valueOf(classId));
        chkResponseStudentList(data);
    }

    private void setDefaultSpinner() {

        setDropdownFilter2(spStudent, imgstudent, strStudent);
    }

    /**
     * Parses the student JSON into listofStudents and then fills the student dropdown, or shows
     * the default when the array is empty.
     */
    private void chkResponseStudentList(String response) {

        try {
            JSONArray arry = new JSONArray(response);

            HashMap<String, String> map;
            listofStudents.clear();
            if (arry.length() > 0) {

                for (int i = 0; i < arry.length(); i++) {

                    // A non-object element makes jObject null; the resulting exception is caught
                    // below, leaving listofStudents partly filled and the dropdown unchanged.
                    JSONObject jObject = arry.optJSONObject(i);
                    map = new HashMap<>();
                    map.put("Classroom_Name", jObject.optString("Classroom_Name"));
                    map.put("Student_Identifier", jObject.optString("Student_Identifier"));
                    map.put("Frist_Name", jObject.optString("Frist_Name"));
                    map.put("Last_Name", jObject.optString("Last_Name"));
                    map.put("Middle_Name", jObject.optString("Middle_Name"));
                    map.put("Mobile_Phone_Number_1", jObject.optString("Mobile_Phone_Number_1"));
                    map.put("Email_Address_1", jObject.optString("Email_Address_1"));
                    map.put("Gender", jObject.optString("Gender"));
                    map.put("Date_Of_Birth", jObject.optString("Date_Of_Birth"));
                    map.put("Legal_Guardian_Relationship", jObject.optString("Legal_Guardian_Relationship"));
                    map.put("Person_Identifier", jObject.optString("Person_Identifier"));
                    map.put("Classroom_Identifier", jObject.optString("Classroom_Identifier"));
                    map.put("Status", jObject.optString("Status"));
                    map.put("Created_By", jObject.optString("Created_By"));
                    map.put("Created_Datetime", jObject.optString("Created_Datetime"));
                    map.put("Updated_By", jObject.optString("Updated_By"));
                    map.put("Updated_Datetime", jObject.optString("Updated_Datetime"));
                    map.put("Legal_Guardian_Identifier",
                            jObject.optString("Legal_Guardian_Identifier"));
                    map.put("Course_Identifier", jObject.optString("Course_Identifier"));
                    map.put("Sport_Interest", jObject.optString("Sport_Interest"));
                    map.put("Music_Interest", jObject.optString("Music_Interest"));
                    map.put("Other_Interest_1", jObject.optString("Other_Interest_1"));
                    map.put("Other_Interest_2", jObject.optString("Other_Interest_2"));
                    map.put("Health_Needs", jObject.optString("Health_Needs"));
                    map.put("Health_Needs_Detail", jObject.optString("Health_Needs_Detail"));
                    map.put("Student_Image", jObject.optString("Student_Image"));

                    listofStudents.add(map);

                }

                setSpStudent();

            } else {
                setDefaultSpinner();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sorts students by trimmed, lower-cased first name and lists them as first name plus last
     * name, without the middle name.
     */
    private void setSpStudent() {
        listStudent.clear();
        if (listofStudents == null || listofStudents.size() == 0) {
            setDefaultSpinner();
        } else {
            Collections.sort(listofStudents, new Comparator<HashMap<String, String>>() {

                @Override
                public int compare(HashMap<String, String> v1, HashMap<String, String> v2) {

                    String string1 = v1.get("Frist_Name").toLowerCase().trim();
                    String string2 = v2.get("Frist_Name").toLowerCase().trim();
                    return string1.compareTo(string2);
                }
            });

            for (HashMap<String, String> map : listofStudents) {
                listStudent.add(map.get("Frist_Name") + " " + map.get("Last_Name"));
            }
            setDropdownFilter(spStudent, imgstudent, listStudent);
        }
    }

    private OnClickListener mShowStartDateDialog = new OnClickListener() {
        @Override
        public void onClick(View v) {
            final DatePickerFragment calendar = new DatePickerFragment();
            // The date field is set only when the tapped view is the start date icon.
            if (v.getId() == R.id.imgstartdate) {

                calendar.setEditTextToDisplay(etStartDate);
            }
            // The picker is shown through the child fragment manager and writes the chosen date
            // into the field set above.
            calendar.show(getChildFragmentManager(), null);
        }
    };
    private OnClickListener mShowEndDateDialog = new OnClickListener() {
        @Override
        public void onClick(View v) {
            final DatePickerFragment calendar = new DatePickerFragment();
            // The end date field is set only when the tapped view is the end date icon.
            if (v.getId() == R.id.imgenddate) {
                calendar.setEditTextToDisplay(etEndDate);
            }
            calendar.show(getChildFragmentManager(), null);
        }
    };
    /**
     * Re-sorts the loaded rows by the tapped header's field and redraws them.
     */
    private OnClickListener sortListner = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // With no rows, a tap does nothing, not even flip the direction.
            if (listofInvoices.size() > 0) {
                // The direction flips before sorting; asc_desc starts true, so the first tap after
                // loading sorts with false.
                asc_desc = !asc_desc;
                switch (v.getId()) {
                    case R.id.tvname:
                        // The name column sorts by last name, although rows show the full name.
                        sortStringData("Last_Name");
                        break;
                    case R.id.tvpayer:
                        sortStringData("Payer_Payee");
                        break;
                    case R.id.tvamount:
                        sortNumber("Amount_Paid");
                        break;
                    case R.id.tvtype:
                        sortStringData("GL_Item_Name");
                        break;
                    case R.id.tvdate:
                        Collections.sort(listofInvoices, new Comparator<HashMap<String, String>>() {

                            @Override
                            public int compare(HashMap<String, String> v1,
                                               HashMap<String, String> v2) {
                                // Dates are converted to the app's display form before
                                // Utils.sortDate compares them.
                                String value1 = Utils.getDateForAPP(v1.get("Payment_Date"));
                                String value2 = Utils.getDateForAPP(v2.get("Payment_Date"));
                                return Utils.sortDate(value1, value2, asc_desc);

                            }
                        });
                        break;

                    default:
                        break;
                }
                // Redrawing also refreshes the export copy in the new order.
                setData(listofInvoices);

            }
        }
    };

    /**
     * Sorts listofInvoices in place by a text field, in the direction given by asc_desc; the
     * caller redraws.
     */
    private void sortStringData(final String strField) {

        Collections.sort(listofInvoices, new Comparator<HashMap<String, String>>() {

            @Override
            public int compare(HashMap<String, String> v1,
                               HashMap<String, String> v2) {
                String value1 = v1.get(strField);
                String value2 = v2.get(strField);
                return Utils.sortString(value1, value2, asc_desc);

            }
        });

    }

    /**
     * Sorts listofInvoices in place by a numeric field; a value that does not parse throws from
     * inside the comparator, which nothing here catches.
     */
    private void sortNumber(final String strField) {

        Collections.sort(listofInvoices, new Comparator<HashMap<String, String>>() {

            @Override
            public int compare(HashMap<String, String> v1, HashMap<String, String> v2) {
                Double value1 = Double.valueOf(convertNullToZerp(v1.get(strField)));
                Double value2 = Double.valueOf(convertNullToZerp(v2.get(strField)));

                return Utils.sortDouble(value1, value2, asc_desc);

            }
        });
    }

    /**
     * Fetches the users who created financial records and fills the created-by dropdown with their
     * names.
     */
    private void getCreatedBy() {
        // Display names are cleared when the request starts, while the records are cleared only
        // when a response arrives.
        listCreatedBy.clear();
        Map<String, String> params = new HashMap<>();
        String url = Constant.URL + "school/financial_createdby?school_id=" + pref.getSchoolId();
        params.put("url", url);

        new ParseController(getActivity(), ParseController.HttpMethod.GET,
                params, false,
                getString(R.string.loading),
                new AsyncTaskCompleteListener() {

                    @Override
                    public void onFailed(String result) {

                    }

                    @Override
                    public void onSuccess(String response) {
                        // A response that arrives after the fragment is detached is dropped.
                        if (isAdded()) {
                            listOfCreatedBy.clear();
                            try {
                                JSONObject jObject;
                                HashMap<String, String> hashMap;
                                JSONArray array = new JSONArray(response);

                                if (array.length() > 0) {

                                    for (int i = 0; i < array.length(); i++) {
                                        jObject = array.getJSONObject(i);
                                        hashMap = new HashMap<>();
                                        // getString throws on a missing field, which stops the
                                        // parse before the dropdown is updated.
                                        hashMap.put("Created_By", jObject.getString("Created_By"));
                                        hashMap.put("User_Identifier",
                                                jObject.getString("User_Identifier"));
                                        hashMap.put("Person_Identifier",
                                                jObject.getString("Person_Identifier"));
                                        hashMap.put("Frist_Name", jObject.getString("Frist_Name"));
                                        hashMap.put("Middle_Name", jObject.getString("Middle_Name"));
                                        hashMap.put("Last_Name", jObject.getString("Last_Name"));
                                        listOfCreatedBy.add(hashMap);

                                    }
                                }
                                if (listOfCreatedBy.size() > 0) {
                                    for (HashMap<String, String> map : listOfCreatedBy) {
                                        // First and last names are used as they are, while the
                                        // middle name passes through getText.
                                        String createdBy = map.get("Frist_Name") + " " + getText(map.get("Middle_Name")) + " " + map.get("Last_Name");
                                        listCreatedBy.add(createdBy);
                                    }

                                    setDropdownFilter(spnCreatedBy, imgcreated, listCreatedBy);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Only request code 1 is handled; its "studentid" extra is stored in studentId, defaulting to
     * 0 when the extra is missing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (data != null) {
                    studentId = data.getIntExtra("studentid", 0);
                }
                break;
        }

    }
}
