/*
 * Shows a report of bill line items fetched from the server, filtered by branch, classroom,
 * student, billable items and date range, with per-row details, a running total, column sorting,
 * currency conversion, export and a hand-off to bulk updating. onCreateView builds the views and
 * wires every listener through initUI, and onActivityCreated then fills the branch, term, bill
 * item and classroom dropdowns from local caches, so the views must exist before it runs. Submit
 * calls getInvoice, which builds a query URL from the selections, loads rows into listofInvoices
 * and renders them through sortData, setData and setTotalAmount. The paid-status radio buttons and
 * the column headers never change listofInvoices itself; they filter a copy held in list, driven
 * by the shared typeForPaid, isFirst and asc_desc fields.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.dialog.BillDetailsBillItemInvoiceFragment;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.dialog.SelectMultipleItems;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.fragment.SegmentedGroup;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillItemInvoiceBillReportFragment extends BaseFragment {
    private AutoCompleteTextView spClassRoom, spStudent, spSchoolTerm, spBranch;
    private ImageView imgclass, imgstudent, imgterm, imgBraners;
    private RelativeLayout relclass, relbillitem, relBranch;
    private LinearLayout linearLayout;
    private TextView tvTotalAmount;
    private RadioButton rb4, rb5, rb6;
    private int classId;
    private Button btnBillableItems;
    private Spinner spCurrency;
    private SchoolCurrency schoolCurrency;
    private ArrayList<ClassRoom> listofClassRoom = new ArrayList<>();
    private DatabaseHelper dbHelper;
    /**
     * Starts as a copy of ClassRoom.listOfClassRoom and is replaced in chkResponseClassRoomList;
     * the branch listeners rebuild listofClassRoom from it, so it is never filtered in place.
     */
    private ArrayList<ClassRoom> masterListofClassRoom = new ArrayList<>(ClassRoom.listOfClassRoom);
    /**
     * Read by index positions taken from listBranch, so both lists must keep the same order.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    /**
     * Holds every row of the last successful load; the status filters and header sorts work on
     * copies of it, and the currency spinner replaces it with converted values.
     */
    private ArrayList<HashMap<String, String>> listofInvoices = new ArrayList<HashMap<String, String>>();
    private ArrayList<HashMap<String, String>> listofBillItem = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    private List<String> listClassroom = new ArrayList<>();
    private List<String> listBillItem = new ArrayList<>();
    private List<String> listStudent = new ArrayList<>();
    /**
     * Names shown in the branch dropdown, one per entry of listOfBranch at the same position.
     */
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    private RelativeLayout relstudent;
    private List<HashMap<String, String>> listofStudents = new ArrayList<>();
    private ImageView imgEndDate;
    private ImageView imgBeginDate;
    private EditText etStartDate, etEndDate;
    private String beginDate;
    private String endDate;
    private String[] strBillItem, strClass, strStudent, strTerm;
    /**
     * Names of the amount fields that the currency spinner converts; emptied at the start of each
     * load and filled again when a response is parsed.
     */
    private List<String> amtKeys = new ArrayList<>();
    private UserPreference pref;
    private int studentId;
    /**
     * getInvoice only parses a response when its argument equals this value, and every call in
     * this class passes this field.
     */
    private int type = 1;
    private SegmentedGroup sGroup1;
    private boolean isPaid = false;
    /**
     * Filtered and sorted copy of listofInvoices made by changeData or a header tap; stays null
     * until one of those runs.
     */
    private ArrayList<HashMap<String, String>> list;
    /**
     * True after Submit until a status radio button is tapped; it picks the plain-sum rule in
     * setTotalAmount and makes Update send the whole unfiltered list.
     */
    private boolean isFirst = false;
    /**
     * Comma-separated identifiers chosen in the bill item dialog; an empty value means no bill
     * item filter is sent.
     */
    private String selectedBillItems = "";
    /**
     * Status filter shared by changeData, sortListner and setTotalAmount: 0 none, 1 drop Paid
     * rows, 2 keep only Partially Paid rows, 3 keep only Paid rows.
     */
    private int typeForPaid = 0;
    /**
     * One direction flag for all columns, flipped on every header tap, so tapping a different
     * column still reverses the direction of the previous tap.
     */
    private boolean asc_desc = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dbHelper = new DatabaseHelper(getActivity());
        // Runs after onCreateView, because setBranch, getCurrentTerm and setSpClassRoom write into
        // views that initUI looks up.
        setBranch();
        // Fills the date fields from the current term and loads the billable item list before any
        // classroom or student is picked.
        getCurrentTerm();
        chkResponseClassRoomList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.billiteminvoicebillreport,
                container, false);

        // Created before initUI because the export and update listeners read permissions from it,
        // and getCurrentTerm later reads its caches.
        this.pref = new UserPreference(getActivity());
        this.schoolCurrency = new SchoolCurrency();
        initUI(rootView);
        setTitle(getString(R.string.billiteminvoicebillreport));
        return rootView;
    }

    private void initUI(View rootView) {
        spBranch = (AutoCompleteTextView) rootView.findViewById(R.id.spbranch);
        spClassRoom = (AutoCompleteTextView) rootView.findViewById(R.id.spclassroom);
        spStudent = (AutoCompleteTextView) rootView.findViewById(R.id.spstudent);
        spSchoolTerm = (AutoCompleteTextView) rootView.findViewById(R.id.spschoolterm);
        btnBillableItems = (Button) rootView.findViewById(R.id.btnselectbillitems);

        linearLayout = (LinearLayout) rootView.findViewById(R.id.linearlayout);
        tvTotalAmount = (TextView) rootView.findViewById(R.id.tvtotal);

        relclass = (RelativeLayout) rootView.findViewById(R.id.relclass);
        relbillitem = (RelativeLayout) rootView.findViewById(R.id.relbillitem);
        relstudent = (RelativeLayout) rootView.findViewById(R.id.relstudent);
        relBranch = (RelativeLayout) rootView.findViewById(R.id.relbranch);

        imgclass = (ImageView) rootView.findViewById(R.id.imgclassroom);
        imgstudent = (ImageView) rootView.findViewById(R.id.imgstudent);
        imgterm = (ImageView) rootView.findViewById(R.id.imgschoolterm);
        imgBraners = (ImageView) rootView.findViewById(R.id.imgbranch);

        // initialising the string arrays

        this.strBillItem = getResources().getStringArray(R.array.selectbillitemtype);
        this.strClass = getResources().getStringArray(R.array.classroom);
        this.strStudent = getResources().getStringArray(R.array.studentarray);
        this.strTerm = getResources().getStringArray(R.array.schoolterm);

        // strStudent must already be loaded here, since setDefaultSpinner fills the student
        // dropdown from that array.
        setDefaultSpinner();

        rb4 = (RadioButton) rootView.findViewById(R.id.rb4);
        rb5 = (RadioButton) rootView.findViewById(R.id.rb5);
        rb6 = (RadioButton) rootView.findViewById(R.id.rb6);

        spCurrency = (Spinner) rootView.findViewById(R.id.spcurrency);
        // Positions in this adapter map to SchoolCurrency.listCurrencyID2 by index, which the
        // selection listener relies on.
        spCurrency.setAdapter(defaultSpinner(SchoolCurrency.listShortCurrency2));
        rootView.findViewById(R.id.imgcurrency).setOnClickListener((View v) -> spCurrency.performClick());
        spCurrency.setSelection(0);
        spCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                String ShortCurrency = SchoolCurrency.listCurrencyID2.get(position);

                // Position 0 hides the total and any other currency shows it.
                if (position == 0) {
                    tvTotalAmount.setVisibility(View.INVISIBLE);
                } else {
                    tvTotalAmount.setVisibility(View.VISIBLE);
                }

                // Converts every amount key in the full result into the chosen currency and
                // re-renders through changeData, so the active status filter is applied again to
                // the converted rows.
                if (listofInvoices.size() > 0) {
                    listofInvoices = schoolCurrency.changeListCurrency(listofInvoices, amtKeys, ShortCurrency);
                    changeData();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        imgBeginDate = (ImageView) rootView.findViewById(R.id.imgstartdate);
        imgEndDate = (ImageView) rootView.findViewById(R.id.imgenddate);

        imgBeginDate.setOnClickListener(mShowStartDateDialog);
        imgEndDate.setOnClickListener(mShowEndDateDialog);

        etStartDate = (EditText) rootView.findViewById(R.id.etstartdate);
        etEndDate = (EditText) rootView.findViewById(R.id.etenddate);

        rootView.findViewById(R.id.tvname).setOnClickListener(sortListner);
        rootView.findViewById(R.id.tvamount).setOnClickListener(sortListner);
        rootView.findViewById(R.id.tvdate).setOnClickListener(sortListner);
        rootView.findViewById(R.id.tvtype).setOnClickListener(sortListner);
        rootView.findViewById(R.id.tvstatus).setOnClickListener(sortListner);


        rootView.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without the export permission only a toast is shown; with it, a dialog collects
                // an email address that is passed with the report title to exportData.
                if (pref.getPERMISSION_BILLITEMINVOICEEXPORT()) {
                    Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.selectexportreporttypedialog);
                    Button btntitle = (Button) dialog.findViewById(R.id.btntitle);
                    btntitle.setText(getString(R.string.enter_email));
                    EditText edtEmail = (EditText) dialog.findViewById(R.id.edtreceiver_email);

                    dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            exportData(pref, getString(R.string.billiteminvoicebillreport), edtEmail.getText().toString());
                            dialog.dismiss();
                        }
                    });
                    dialog.findViewById(R.id.btnclose).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    Window window = dialog.getWindow();
                    // The width is set after show, once the dialog window exists, so the dialog
                    // spans the screen width.
                    window.setLayout(LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT);
                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }

            }
        });

        rootView.findViewById(R.id.btnupdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pref.getPERMISSION_UPDATEMULTIPLELINEITEMS()) {
                    // Right after Submit, or before any filter has run, the whole loaded list is
                    // sent; otherwise the filtered copy is sent, and with the Paid filter (3)
                    // active nothing is sent at all.
                    if (isFirst || list == null) {
                        updateDate(listofInvoices);
                    } else {
                        if (typeForPaid != 3) {
                            updateDate(list);
                        }
                    }
                } else {
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }
            }
        });

        // Removes any fragment tagged "dialog" before showing a new one so two pickers never
        // stack; the dialog gets this fragment's own listofBillItem list through a static field,
        // not a copy, and answers with request code 109 in onActivityResult.
        btnBillableItems.setOnClickListener((View v) -> {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            DialogFragment dialogFragment = SelectMultipleItems.newInstance();
            SelectMultipleItems.listOfItems = listofBillItem;
            SelectMultipleItems.title = "Select Billable Items";
            dialogFragment.setTargetFragment(BillItemInvoiceBillReportFragment.this, 109);
            dialogFragment.show(ft, "dialog");
        });

        sGroup1 = (SegmentedGroup) rootView.findViewById(R.id.segmented1);


        rb4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rb4.isChecked()) {
                    // Each status button sets its own filter code and clears isFirst, so
                    // changeData and setTotalAmount switch from the plain sum to the status-based
                    // total.
                    typeForPaid = 1;
                    isPaid = false;
                    isFirst = false;
                    changeData();
                }
            }
        });

        rb5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rb5.isChecked()) {
                    typeForPaid = 2;
                    isPaid = true;
                    isFirst = false;
                    changeData();
                }
            }
        });

        rb6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rb6.isChecked()) {
                    typeForPaid = 3;
                    isPaid = true;
                    isFirst = false;
                    changeData();
                }

            }
        });


        rootView.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit resets the status filter and sets isFirst, so a fresh load always shows
                // every row with a plain sum of GL_Item_Amount.
                typeForPaid = 0;
                isPaid = false;
                isFirst = true;
                sGroup1.clearCheck();
                getInvoice(type);
            }
        });


    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears any status button still checked from an earlier visit, so the checked state
        // matches typeForPaid after Submit.
        sGroup1.clearCheck();
    }

    /**
     * Sends only rows whose status is not Paid to UpdateBillItem as a serializable list; for
     * example three rows marked Unpaid, Paid and Partially Paid pass on two. An empty input only
     * shows the failure toast, but input made up entirely of Paid rows still opens the update
     * screen with an empty list.
     */
    private void updateDate(ArrayList<HashMap<String, String>> listofInvoices) {
        if (listofInvoices.size() > 0) {
            ArrayList<HashMap<String, String>> listOfInvoices = new ArrayList<>();
            for (HashMap<String, String> data : listofInvoices) {
                String status = data.get("Bill_Line_Item_Status");
                if (!status.equalsIgnoreCase("Paid")) {
                    listOfInvoices.add(data);
                }
            }
            Bundle args = new Bundle();
            args.putSerializable("listOfData", listOfInvoices);
            Fragment fragment = new UpdateBillItem();
            fragment.setArguments(args);
            mCommitCallback.onFragmentCommit(fragment, true);

        } else {
            Utils.showToast(getActivity(), getString(R.string.fail_record));
        }
    }

    /**
     * Rebuilds list from the full result using typeForPaid, then sorts and renders it; with no
     * loaded rows it shows a zero total and clears the table instead.
     */
    private void changeData() {
        if (listofInvoices != null && listofInvoices.size() > 0) {
            list = new ArrayList<>(listofInvoices);
            Iterator<HashMap<String, String>> iterator = list.iterator();
            while (iterator.hasNext()) {
                String status = iterator.next().get("Bill_Line_Item_Status");
                // Example with rows Unpaid, Paid and Partially Paid: code 1 keeps Unpaid and
                // Partially Paid, code 2 keeps only Partially Paid, code 3 keeps only Paid, and
                // code 0 keeps all three.
                if (typeForPaid == 1) {
                    if (status.equalsIgnoreCase("paid")) {
                        iterator.remove();
                    }
                } else if (typeForPaid == 2) {
                    if (!status.equalsIgnoreCase("Partially Paid")) {
                        iterator.remove();
                    }
                } else if (typeForPaid == 3) {
                    if (!status.equalsIgnoreCase("paid")) {
                        iterator.remove();
                    }
                }
            }
            sortData(list);
            setTotalAmount(list, isFirst);
        } else {
            setTotalAmount(null, isFirst);
            linearLayout.removeAllViews();
        }
    }

    /**
     * Computes the footer total for the given rows; isfirst chooses between a plain sum and the
     * status-based sum, and typeForPaid chooses the label.
     */
    private void setTotalAmount(ArrayList<HashMap<String, String>> list, boolean isfirst) {
        double totalAmount = 0;
        double amt = 0;
        // After Submit every row adds its full GL_Item_Amount, whatever its status; for example
        // amounts 100 and 50 show as 150.
        if (isfirst) {
            if (list == null || list.size() == 0) {
                tvTotalAmount.setText("Total : 0");
            } else {

                for (HashMap<String, String> data : list) {
                    amt = Double.parseDouble(data.get("GL_Item_Amount"));
                    totalAmount = amt + totalAmount;
                }
                String total = NumberFormat.getNumberInstance(Locale.US).format(totalAmount);
                tvTotalAmount.setText("Total Amt.: " + total);
            }
        } else {
            String status;
            if (list == null || list.size() == 0) {
                tvTotalAmount.setText(getString(R.string.total) + " : 0");
            } else {
                for (HashMap<String, String> data : list) {
                    status = data.get("Bill_Line_Item_Status");

                    // Unpaid rows add GL_Item_Amount and Paid rows add Amount_Paid; a Partially
                    // Paid row matches neither of these branches and is counted by the block
                    // below.
                    if (status.equalsIgnoreCase("Unpaid")) {
                        amt = Double.parseDouble(data.get("GL_Item_Amount"));
                        totalAmount = amt + totalAmount;
                    } else if (status.equalsIgnoreCase("Paid")) {
                        amt = Double.parseDouble(data.get("Amount_Paid"));
                        totalAmount = amt + totalAmount;
                    }
                    // With the Partially Paid button checked every row adds its Amount_Paid;
                    // otherwise a Partially Paid row adds its remaining balance. Example with no
                    // button checked: Unpaid 100, Paid 40 and a Partially Paid balance of 30 give
                    // 170.
                    if (rb5.isChecked()) {
                        amt = Double.parseDouble(data.get("Amount_Paid"));
                        totalAmount = amt + totalAmount;
                    } else if (status.equalsIgnoreCase("Partially Paid") && !rb5.isChecked()) {
                        amt = Double.parseDouble(data.get("GL_Item_Amount_Balance"));
                        totalAmount = amt + totalAmount;
                    }

                }
                // US number formatting groups thousands with commas, so 1234.5 shows as 1,234.5.
                String total = NumberFormat.getNumberInstance(Locale.US).format(totalAmount);
                if (typeForPaid == 0) {
                    tvTotalAmount.setText(getString(R.string.total) + ": " + total);
                } else if (typeForPaid == 1) {
                    tvTotalAmount.setText("Total Remaining Balance: " + total);
                } else {
                    tvTotalAmount.setText("Total Amount Paid: " + total);
                }
            }
        }
    }

    /**
     * Clears the table, the total and the status selection before the request, so stale rows never
     * show next to new filters; value is compared with type once the response arrives.
     */
    private void getInvoice(final int value) {

        linearLayout.removeAllViews();
        tvTotalAmount.setText(getString(R.string.total) + ": 0");
        sGroup1.clearCheck();

        amtKeys.clear();

        // The typed texts are looked up by exact match; text that matches no entry gives -1 and is
        // skipped by the contains checks below.
        int selectedClassPos = listClassroom.indexOf(spClassRoom.getText().toString());
        int selectedStudentPos = listStudent.indexOf(spStudent.getText().toString());

        String url = Constant.URL + "transaction/general_ledger_line_item_report?school_id=" + pref.getSchoolId();

        boolean isAllClassroomInvoices = true;

        // A classroom filter is only sent when the typed name exactly matches an entry, and its
        // identifier is taken from listofClassRoom at the same index as in listClassroom.
        if (listClassroom.contains(spClassRoom.getText().toString())) {
            url = url + "&class_id=" + Integer.parseInt(listofClassRoom.get(selectedClassPos).getClassroom_identifier());
            isAllClassroomInvoices = false;
        }

        // When two students share a displayed name, indexOf picks the first one, so the identifier
        // of the first match is sent.
        if (listStudent.contains(spStudent.getText().toString())) {
            url = url + "&student_id=" + Integer.parseInt(listofStudents.get(selectedStudentPos).get("Student_Identifier"));
            isAllClassroomInvoices = false;
        }

        if (getText(selectedBillItems).trim().length() > 0) {
            url = url + "&school_invoice_item_id=" + selectedBillItems;
        }

        // A branch typed by the user is always sent; when no branch, classroom or student is
        // chosen and SchoolBranch.hasAllBranches is false, the branch from
        // SchoolBranch.getEmployeeBranchId is sent instead.
        if (listBranch.contains(spBranch.getText().toString())) {
            int selectedBranchPos = listBranch.indexOf(spBranch.getText().toString());
            url = url + "&branch_identifiers=" + listOfBranch.get(selectedBranchPos).get("Branch_Identifier");
        } else {
            if (isAllClassroomInvoices && !SchoolBranch.hasAllBranches) {
                url = url + "&branch_identifiers=" + SchoolBranch.getEmployeeBranchId();
            }
        }

        String s = etStartDate.getText().toString().trim();
        String e = etEndDate.getText().toString().trim();
        // Dates are only sent when both fields are filled; a single filled field is ignored rather
        // than reported.
        if (s.length() > 0 && e.length() > 0) {
            if (!Utils.chkUIDateIsValid(s)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                etStartDate.requestFocus();
                return;
            }
            if (!Utils.chkUIDateIsValid(e)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                etEndDate.requestFocus();
                return;
            }
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            try {
                Date date1 = sdf.parse(s);
                Date date2 = sdf.parse(e);
                // A start date later than the end date shows an error and sends no request; a
                // parse failure here is only printed and the request goes ahead.
                if (date1.compareTo(date2) > 0) {
                    Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The dd/MM/yyyy text from the fields is converted with Utils.sendDateToApi before it
            // is put in the query.
            s = Utils.sendDateToApi(s);
            e = Utils.sendDateToApi(e);
            url = url + "&date_from=" + s + "&date_to=" + e;
        }


        // Emptied only once validation has passed, so a rejected date range leaves the previous
        // result in memory even though the table is already cleared.
        listofInvoices.clear();
        Map<String, String> params = new HashMap<>();
        params.put("url", url);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, params, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {

            @Override
            public void onSuccess(String result) {
                if (value == type) {

                    try {
                        // The response must be an array whose first object holds an "Items" array;
                        // any missing required key throws, the rows parsed so far stay in
                        // listofInvoices, and displayMessage shows the raw result.
                        JSONArray jr = new JSONArray(result);
                        JSONObject obj = jr.getJSONObject(0);
                        JSONArray jsonarray = obj.getJSONArray("Items");
                        // The three amount fields named here are the ones the currency spinner
                        // converts for this load.
                        amtKeys.add("GL_Item_Amount");
                        amtKeys.add("GL_Item_Amount_Balance");
                        amtKeys.add("Amount_Paid");

                        for (int i = 0; i < jsonarray.length(); i++) {

                            JSONObject jsonobj = jsonarray.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("GL_Item_Identifier", jsonobj.getString("GL_Item_Identifier"));
                            map.put("General_Ledger_Identifier", jsonobj.getString("General_Ledger_Identifier"));
                            map.put("GL_Item_Name", jsonobj.getString("GL_Item_Name"));
                            map.put("GL_Item_Amount", jsonobj.getString("GL_Item_Amount"));
                            map.put("Payer_Payee", jsonobj.getString("Payer_Payee"));
                            map.put("GL_Item_Description", jsonobj.getString("GL_Item_Description"));
                            map.put("School_Invoice_Item_Identifier", jsonobj.getString("School_Invoice_Item_Identifier"));
                            map.put("Bill_Line_Item_Status", jsonobj.getString("Bill_Line_Item_Status"));
                            map.put("GL_Item_Amount_Balance", jsonobj.getString("GL_Item_Amount_Balance"));
                            map.put("Frist_Name", jsonobj.getString("Frist_Name"));
                            map.put("Middle_Name", jsonobj.getString("Middle_Name"));
                            map.put("Last_Name", jsonobj.getString("Last_Name"));
                            map.put("Currency_Short_Symbol", jsonobj.getString("Currency_Short_Symbol"));
                            map.put("Amount_Paid", jsonobj.getString("Amount_Paid"));
                            map.put("Payment_Date", jsonobj.getString("Payment_Date"));
                            map.put("Created_Date", jsonobj.getString("Created_Date"));
                            map.put("Created_By", jsonobj.getString("Created_By"));

                            // Base currency and foreign currency
                            map.put("Base_Currency_Identifier", jsonobj.optString("Base_Currency_Identifier"));
                            map.put("Base_Currency_Exchange_Rate", jsonobj.optString("Base_Currency_Exchange_Rate"));
                            map.put("Foreign_Currency_Identifier_1", jsonobj.optString("Foreign_Currency_Identifier_1"));
                            map.put("Foreign_Currency_Identifier_1_Exchange_Rate", jsonobj.optString("Foreign_Currency_Identifier_1_Exchange_Rate"));
                            map.put("Foreign_Currency_Identifier_2", jsonobj.optString("Foreign_Currency_Identifier_2"));
                            map.put("Foreign_Currency_Identifier_2_Exchange_Rate", jsonobj.optString("Foreign_Currency_Identifier_2_Exchange_Rate"));
                            map.put("Foreign_Currency_Identifier_3", jsonobj.optString("Foreign_Currency_Identifier_3"));
                            map.put("Foreign_Currency_Identifier_3_Exchange_Rate", jsonobj.optString("Foreign_Currency_Identifier_3_Exchange_Rate"));

                            listofInvoices.add(map);
                        }

                        // New rows arrive in their stored currency, so the spinner is moved back
                        // to its first entry.
                        spCurrency.setSelection(0);
                        // Sorts by payment date and renders the full result; isFirst is true after
                        // Submit, so the total is a plain sum.
                        sortData(listofInvoices);


                    } catch (Exception e) {
                        displayMessage(result);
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

    //get student list by classroom id
    private void getStudentsByClassRoom() {
        // Reads the students of classId as JSON text through Student.getStudentClassroom and hands
        // it to chkResponseStudentList.
        String result = Student.getStudentClassroom(String.valueOf(classId));
        chkResponseStudentList(result);
    }

    private void setSpClassRoom() {

        listClassroom.clear();
        if (this.listofClassRoom == null || this.listofClassRoom.size() == 0)
            return;

        // Sorts by lower-cased, trimmed name and only then builds listClassroom, so both lists
        // share the same index order for later lookups.
        Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {

            @Override
            public int compare(ClassRoom o1, ClassRoom o2) {

                return o1.getClassroom_Name().toLowerCase().trim().compareTo(o2.getClassroom_Name().toLowerCase().trim());
            }
        });

        for (ClassRoom d : listofClassRoom) {
            String classname = d.getClassroom_Name();
            listClassroom.add(classname);
        }
        // Returns without binding the dropdown when the fragment is no longer attached to an
        // activity.
        if (getActivity() == null)
            return;
        setDropdownFilter(spClassRoom, imgclass, listClassroom);
        spClassRoom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                String classname = spClassRoom.getText().toString();
                // Only an exact name match sets classId and reloads the student list; any other
                // text sets classId to 0.
                if (listClassroom.contains(classname)) {
                    classId = Integer.parseInt(listofClassRoom
                            .get(listClassroom.indexOf(spClassRoom.getText().toString()))
                            .getClassroom_identifier());
                    getStudentsByClassRoom();
                } else {
                    classId = 0;
                }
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
                // Clearing the classroom text puts the student dropdown back to its default
                // entries; listofStudents itself is left as it was.
                if (s.toString().trim().length() == 0) {
                    setDefaultSpinner();
                }
            }
        });

    }

    /**
     * Sorts in place by Payment_Date, newest first, with rows lacking a date placed after all
     * dated rows, and then renders the result through setData.
     */
    private void sortData(ArrayList<HashMap<String, String>> listofInvoices2) {
        Collections.sort(listofInvoices2, new Comparator<HashMap<String, String>>() {

            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {

                String date1 = lhs.get("Payment_Date");
                String date2 = rhs.get("Payment_Date");
                int result = 0;
                try {

                    // A date counts as missing when it is blank or the text "null"; two missing
                    // dates compare equal. Example: payment dates in March, none and January sort
                    // as March, January, then the row with no date.
                    if (!(date1.equals(null) || date1.trim().length() == 0 || date1.equalsIgnoreCase("null"))
                            || !(date2.equals(null) || date2.trim().length() == 0 || date2.equalsIgnoreCase("null"))) {
                        if (date1.equals(null) || date1.trim().length() == 0 || date1.equalsIgnoreCase("null")) {
                            result = 1;
                        } else if (date2.equals(null) || date2.trim().length() == 0 || date2.equalsIgnoreCase("null")) {
                            result = -1;
                        } else {
                            // Both dates must match this exact format; a parse failure is caught
                            // and the pair is treated as equal.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            Date d2 = sdf.parse(date1);
                            Date d1 = sdf.parse(date2);
                            // The parsed values are swapped relative to their names, which makes
                            // later dates come first.
                            result = d1.compareTo(d2);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }
        });
        setData(listofInvoices2);
    }

    private void setData(ArrayList<HashMap<String, String>> listofInvoices) {
        linearLayout.removeAllViews();
        // Keeps a copy of exactly the rows being rendered in listOfExport, in the same order as
        // they appear on screen.
        listOfExport = new ArrayList<>(listofInvoices);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View child = null;

        for (int i = 0; i < listofInvoices.size(); i++) {
            child = inflater.inflate(R.layout.rowbilliteminvoice, linearLayout, false);

            TextView tvname = (TextView) child.findViewById(R.id.tvname);
            TextView tvamt = (TextView) child.findViewById(R.id.tvamount);
            TextView tvdate = (TextView) child.findViewById(R.id.tvdate);
            TextView tvstatus = (TextView) child.findViewById(R.id.tvstatus);
            TextView tvtype = (TextView) child.findViewById(R.id.tvtype);

            HashMap<String, String> map = listofInvoices.get(i);

            String name = map.get("Frist_Name");
            name = getText(name);
            String mname = map.get("Middle_Name");
            mname = getText(mname);
            String lname = map.get("Last_Name");
            lname = getText(lname);
            tvname.setText(getTextDesk(name + " " + mname + " " + lname));


            String status = map.get("Bill_Line_Item_Status");
            String shortCurrencySymbol = map.get("Currency_Short_Symbol");
            // The amount column follows the row status: the full amount for Unpaid, Amount_Paid
            // for Paid, and the remaining balance for Partially Paid; any other status leaves the
            // amount blank.
            if (status.equalsIgnoreCase("Unpaid")) {
                tvamt.setText(shortCurrencySymbol + " " + getTextDesk(map.get("GL_Item_Amount")));
            } else if (status.equalsIgnoreCase("Paid")) {
                tvamt.setText(shortCurrencySymbol + " " + getTextDesk(map.get("Amount_Paid")));
            } else if (status.equalsIgnoreCase("Partially Paid")) {
                tvamt.setText(shortCurrencySymbol + " " + getTextDesk(map.get("GL_Item_Amount_Balance")));
            }
            // With the Partially Paid button checked, Amount_Paid overrides the amount chosen
            // above.
            if (rb5.isChecked()) {
                tvamt.setText(shortCurrencySymbol + " " + getTextDesk(map.get("Amount_Paid")));
            }

            String date = map.get("Created_Date");
            date = Utils.getFormatDateAPP(date);
            tvdate.setText(getTextDesk(date));


            date = map.get("Payment_Date");
            tvstatus.setText(getTextDesk(status));

            tvtype.setText(getTextDesk(map.get("GL_Item_Name")));


            // The row index is stored as the tag, so a tap opens the row at that position in the
            // list passed to this call, not in the full result.
            child.setTag(i);
            child.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    HashMap<String, String> map = listofInvoices.get(position);
                    showBillDetails(map);
                }
            });
            linearLayout.addView(child);

        }
        // The total is recomputed from the same rows, so it always matches what is on screen.
        setTotalAmount(listofInvoices, isFirst);


    }

    /**
     * Passes the row to the details dialog through a static field and uses request code 105; the
     * dialog is shown under the tag "bill details", so the removal step above only finds fragments
     * tagged "dialog".
     */
    private void showBillDetails(HashMap<String, String> map) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DialogFragment dialogFragment = new BillDetailsBillItemInvoiceFragment();
        BillDetailsBillItemInvoiceFragment.hashMap = map;
        dialogFragment.setTargetFragment(BillItemInvoiceBillReportFragment.this, 105);
        dialogFragment.show(ft, "bill details");
    }

    private void setSpStudent() {
        listStudent.clear();
        if (listofStudents == null || listofStudents.size() == 0) {
            setDefaultSpinner();
            return;
        }
        // Sorts students by lower-cased first name, and the labels are built afterwards, so each
        // label sits at the same index as its map for getInvoice to look up.
        Collections.sort(listofStudents, new Comparator<HashMap<String, String>>() {

            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {

                return lhs.get("Frist_Name").toLowerCase().trim().compareTo(rhs.get("Frist_Name").toLowerCase().trim());
            }
        });
        for (HashMap<String, String> data : listofStudents) {
            // Labels use only first and last name, so two students who differ only by middle name
            // get the same label.
            listStudent.add(data.get("Frist_Name") + " " + data.get("Last_Name"));
        }
        setDropdownFilter(spStudent, imgstudent, listStudent);
    }

    /**
     * Builds the list of bill item names in the same order as listofBillItem; an empty or null
     * source leaves it empty.
     */
    private void setSpBillItem() {

        listBillItem.clear();
        if (listofBillItem == null || listofBillItem.size() == 0)
            return;
        for (HashMap<String, String> data : listofBillItem) {
            listBillItem.add(data.get("School_Invoice_Item_Name"));
        }

    }

    private void setDefaultSpinner() {
        // Fills the student dropdown from the default strStudent entries instead of a loaded
        // student list.
        setDropdownFilter2(spStudent, imgstudent, strStudent);
    }

    //if branch list is available then bind spinner with values
    private void setBranch() {
        // With no branches the branch row keeps its layout visibility and no branch listeners are
        // attached.
        if (listOfBranch.size() > 0) {
            relBranch.setVisibility(View.VISIBLE);
            try {
                setDropdownFilter(spBranch, imgBraners, listBranch);
                // A single branch is filled in as text; this does not fire the item click
                // listener, so the classroom list is not narrowed by that branch here.
                if (listBranch.size() == 1) {
                    String branch = listBranch.get(0);
                    spBranch.setText(branch);
                }
                spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        String Branchvalue = spBranch.getText().toString();
                        // Only an exact branch name narrows the classroom dropdown, using the
                        // identifier at the same index in listOfBranch.
                        if (listBranch.contains(Branchvalue)) {
                            int pos = listBranch.indexOf(Branchvalue);
                            String BranchID = listOfBranch.get(pos).get("Branch_Identifier");
                            setClassroomBranch(BranchID);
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
                        // Clearing the branch text restores every classroom from the master list,
                        // in master order and without the name sort that setSpClassRoom applies.
                        if (s.toString().trim().length() == 0) {
                            listofClassRoom = new ArrayList<>(masterListofClassRoom);
                            listClassroom.clear();
                            for (ClassRoom d : listofClassRoom) {
                                String classname = d.getClassroom_Name();
                                listClassroom.add(classname);
                            }
                            setDropdownFilter(spClassRoom, imgclass, listClassroom);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //Master Class List to filter Class list with selected branch id

    private void setClassroomBranch(String branchID) {
        // Keeps only classrooms whose branch identifier equals branchID, ignoring case, and
        // rebuilds the names in the same order so indexes stay aligned.
        listofClassRoom.clear();
        listClassroom.clear();
        for (ClassRoom classroom : masterListofClassRoom) {
            if (branchID.equalsIgnoreCase(classroom.getBranch_identifier())) {
                listofClassRoom.add(classroom);
            }
        }
        for (ClassRoom d : listofClassRoom) {
            String classname = d.getClassroom_Name();
            listClassroom.add(classname);
        }
        setDropdownFilter(spClassRoom, imgclass, listClassroom);
    }

    /**
     * Builds the classroom lists from the locally held classrooms of the available branches.
     */
    private void chkResponseClassRoomList() {
        try {

            // Keeps only classrooms belonging to the listed branches; if this throws,
            // listofClassRoom keeps its earlier contents.
            masterListofClassRoom = new ArrayList<>(ClassRoom.filterBranch(listOfBranch));

            listofClassRoom = new ArrayList<>(masterListofClassRoom);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after a failure, so the classroom dropdown is still built from whatever
            // listofClassRoom holds.
            setSpClassRoom();
        }
    }


    /**
     * @param result This method will extract the response and put data in the lists
     */
    private void chkResponseStudentList(String result) {
        try {
            // The list is cleared only after the text parses as a JSON array, so invalid text
            // leaves the previous students in place.
            JSONArray jr = new JSONArray(result);
            listofStudents.clear();
            // Every field is read with optString, so a student missing a key gets an empty string
            // for it; an empty array resets the dropdown to its defaults.
            if (jr.length() > 0) {
                for (int i = 0; i < jr.length(); i++) {
                    JSONObject obj = jr.optJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Classroom_Name", obj.optString("Classroom_Name"));
                    map.put("Student_Identifier", obj.optString("Student_Identifier"));
                    map.put("Frist_Name", obj.optString("Frist_Name"));
                    map.put("Last_Name", obj.optString("Last_Name"));
                    map.put("Middle_Name", obj.optString("Middle_Name"));
                    map.put("Mobile_Phone_Number_1", obj.optString("Mobile_Phone_Number_1"));
                    map.put("Email_Address_1", obj.optString("Email_Address_1"));
                    map.put("Gender", obj.optString("Gender"));
                    map.put("Date_Of_Birth", obj.optString("Date_Of_Birth"));
                    map.put("Legal_Guardian_Relationship",
                            obj.optString("Legal_Guardian_Relationship"));
                    map.put("Person_Identifier", obj.optString("Person_Identifier"));
                    map.put("Classroom_Identifier", obj.optString("Classroom_Identifier"));
                    map.put("Status", obj.optString("Status"));
                    map.put("Created_By", obj.optString("Created_By"));
                    map.put("Created_Datetime", obj.optString("Created_Datetime"));
                    map.put("Updated_By", obj.optString("Updated_By"));
                    map.put("Updated_Datetime", obj.optString("Updated_Datetime"));
                    map.put("Legal_Guardian_Identifier",
                            obj.optString("Legal_Guardian_Identifier"));
                    map.put("Course_Identifier", obj.optString("Course_Identifier"));
                    map.put("Sport_Interest", obj.optString("Sport_Interest"));
                    map.put("Music_Interest", obj.optString("Music_Interest"));
                    map.put("Other_Interest_1", obj.optString("Other_Interest_1"));
                    map.put("Other_Interest_2", obj.optString("Other_Interest_2"));
                    map.put("Health_Needs", obj.optString("Health_Needs"));
                    map.put("Health_Needs_Detail", obj.optString("Health_Needs_Detail"));
                    map.put("Student_Image", obj.optString("Student_Image"));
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

    private void getCurrentTerm() {

        try {
            listOfSchoolTerm.clear();

            // Reads terms from the cached JSON; a term whose Current_Term_Indicator is "1" fills
            // both date fields, and if several are marked, the last one wins.
            JSONArray jr = new JSONArray(pref.getTermCache());

            for (int i = 0; i < jr.length(); i++) {
                JSONObject obj = jr.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("School_Term_Identifier", obj.getString("School_Term_Identifier"));
                map.put("Begin_Date", obj.getString("Begin_Date"));
                map.put("End_Date", obj.getString("End_Date"));
                map.put("Term_Name", obj.getString("Term_Name"));
                map.put("Note_Comment", obj.getString("Note_Comment"));
                map.put("Current_Term_Indicator", obj.getString("Current_Term_Indicator"));
                map.put("Next_Term_Begin_Date", obj.getString("Next_Term_Begin_Date"));
                listOfSchoolTerm.add(map);
                if (obj.getString("Current_Term_Indicator").equals("1")) {

                    beginDate = obj.getString("Begin_Date");
                    endDate = obj.getString("End_Date");

                    // Term dates are converted with Utils.getDateForAPP before they go into the
                    // date fields.
                    beginDate = Utils.getDateForAPP(beginDate);
                    endDate = Utils.getDateForAPP(endDate);

                    etEndDate.setText(endDate);
                    etStartDate.setText(beginDate);
                }
            }

            // The term dropdown is only bound when the cache holds at least one term.
            if (jr.length() > 0) {
                setSpSchoolTerm();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A separate try block, so a broken term cache does not stop the billable items from
        // loading.
        try {

            listofBillItem.clear();

            JSONArray jsonArray = new JSONArray(pref.getbillabeItemsCache());

            for (int x = 0; x < jsonArray.length(); x++) {
                JSONObject obj = jsonArray.getJSONObject(x);
                HashMap<String, String> map = new HashMap<>();

                map.put("School_Invoice_Item_Identifier", obj.getString("School_Invoice_Item_Identifier"));
                map.put("School_Invoice_Item_Name", obj.getString("School_Invoice_Item_Name"));
                map.put("School_Invoice_Item_Description", obj.getString("School_Invoice_Item_Description"));
                map.put("Default_Amount", obj.getString("Default_Amount"));
                map.put("Priority", obj.getString("Priority"));
                // These maps are the list handed to SelectMultipleItems, so each one also carries
                // an Item_Name copy of the name and an ischecked value that starts as "false".
                map.put("Item_Name", obj.getString("School_Invoice_Item_Name"));
                map.put("ischecked", "false");

                listofBillItem.add(map);

            }
            setSpBillItem();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setSpSchoolTerm() {
        final List<String> list = new ArrayList<>();

        for (HashMap<String, String> map : listOfSchoolTerm) {
            list.add(map.get("Term_Name"));
        }
        setDropdownFilter(spSchoolTerm, imgterm, list);
        spSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // The local list matches listOfSchoolTerm index for index; choosing a term
                // overwrites both date fields with its converted begin and end dates.
                int pos = list.indexOf(spSchoolTerm.getText().toString());
                String begindate = listOfSchoolTerm.get(pos).get("Begin_Date");
                String enddate = listOfSchoolTerm.get(pos).get("End_Date");

                begindate = Utils.getDateForAPP(begindate);
                enddate = Utils.getDateForAPP(enddate);

                etStartDate.setText(begindate);
                etEndDate.setText(enddate);

            }
        });
    }

    private View.OnClickListener mShowStartDateDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogFragment newFragment = new DatePickerFragment();
            // This listener is only attached to the start date icon, so the picker is always given
            // etStartDate.
            if (v.getId() == R.id.imgstartdate) {
                ((DatePickerFragment) newFragment).setEditTextToDisplay(etStartDate);
            }
            newFragment.show(getChildFragmentManager(), null);
        }
    };
    private View.OnClickListener mShowEndDateDialog = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DialogFragment newFragment = new DatePickerFragment();

            // This listener is only attached to the end date icon, so the picker is always given
            // etEndDate.
            if (v.getId() == R.id.imgenddate) {
                ((DatePickerFragment) newFragment).setEditTextToDisplay(etEndDate);
            }

            newFragment.show(getChildFragmentManager(), null);
        }
    };

    private View.OnClickListener sortListner = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Reapplies the same typeForPaid filter as changeData to a fresh copy of the full
            // result, flips the direction, sorts by the tapped column and renders; with nothing
            // loaded a tap does nothing.
            if (listofInvoices.size() > 0) {

                list = new ArrayList<>(listofInvoices);
                Iterator<HashMap<String, String>> iterator = list.iterator();
                while (iterator.hasNext()) {
                    String status = iterator.next().get("Bill_Line_Item_Status");
                    if (typeForPaid == 1) {
                        if (status.equalsIgnoreCase("paid")) {
                            iterator.remove();
                        }
                    } else if (typeForPaid == 2) {
                        if (!status.equalsIgnoreCase("Partially Paid")) {
                            iterator.remove();
                        }
                    } else if (typeForPaid == 3) {
                        if (!status.equalsIgnoreCase("paid")) {
                            iterator.remove();
                        }
                    }
                }

                asc_desc = !asc_desc;

                switch (v.getId()) {
                    case R.id.tvdate:
                        Collections.sort(list, new Comparator<HashMap<String, String>>() {

                            @Override
                            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {

                                // Created dates are compared after Utils.getDateForAPP conversion,
                                // in the direction given by asc_desc.
                                String date1 = Utils.getDateForAPP(lhs.get("Created_Date"));
                                String date2 = Utils.getDateForAPP(rhs.get("Created_Date"));

                                return Utils.sortDate(date1, date2, asc_desc);
                            }
                        });

                        break;

                    case R.id.tvamount:
                        // The amount column sorts by GL_Item_Amount when the first status button
                        // is checked and by Amount_Paid for the other two; with none checked the
                        // rows keep their filtered order.
                        if (rb4.isChecked()) {
                            sortNumber("GL_Item_Amount");
                        } else if (rb5.isChecked() || rb6.isChecked()) {
                            sortNumber("Amount_Paid");
                        }
                        break;

                    case R.id.tvname:
                        // The name column sorts by Last_Name only.
                        sortStringData("Last_Name");

                        break;

                    case R.id.tvstatus:

                        sortStringData("Bill_Line_Item_Status");

                        break;
                    case R.id.tvtype:

                        sortStringData("GL_Item_Name");

                        break;

                }

                // Renders the sorted copy, which also recomputes the total; listofInvoices keeps
                // its earlier order.
                setData(list);
            }

        }
    };


    /**
     * Sorts the shared list field, so list must already hold the filtered copy; the comparison and
     * direction come from Utils.sortString and asc_desc.
     */
    private void sortStringData(final String strField) {
        Collections.sort(list, new Comparator<HashMap<String, String>>() {

            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {

                String string1 = lhs.get(strField);
                String string2 = rhs.get(strField);


                return Utils.sortString(string1, string2, asc_desc);
            }
        });
    }

    private void sortNumber(final String strField) {
        Collections.sort(list, new Comparator<HashMap<String, String>>() {

            @Override
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {

                // Values go through convertNullToZerp before parsing and are compared numerically
                // in the direction given by asc_desc.
                double amt1 = Double.parseDouble(convertNullToZerp(lhs.get(strField)));
                double amt2 = Double.parseDouble(convertNullToZerp(rhs.get(strField)));

                return Utils.sortDouble(amt1, amt2, asc_desc);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the bill item dialog result: the filter is cleared first, so a result without
        // data leaves no bill item filter, while the button label stays as it was.
        if (requestCode == 109) {
            selectedBillItems = "";
            if (data != null) {
                ArrayList<HashMap<String, String>> listOfBillItemSelected = (ArrayList<HashMap<String, String>>) data.getSerializableExtra("selectedResults");
                StringBuilder sb = new StringBuilder();
                btnBillableItems.setText("Select Billable Items");
                if (listOfBillItemSelected != null) {
                    // Joins the chosen identifiers with commas; for example items 4 and 9 give
                    // "4,9" and the button reads "2 Items Selected", while an empty selection
                    // leaves the default label.
                    for (int i = 0; i < listOfBillItemSelected.size(); i++) {
                        if (i == 0) {
                            sb.append(listOfBillItemSelected.get(i).get("School_Invoice_Item_Identifier"));
                        } else {
                            sb.append(",");
                            sb.append(listOfBillItemSelected.get(i).get("School_Invoice_Item_Identifier"));
                        }
                    }
                    if (listOfBillItemSelected.size() > 0) {
                        btnBillableItems.setText(listOfBillItemSelected.size() + " Items Selected");
                    }
                }
                selectedBillItems = sb.toString();
            }
        }
    }

}
