/*
 * Shows a filtered list of bill-item payments fetched from the server, with filters for branch,
 * classroom, student, bill item, created-by, date range and display currency. onCreateView binds
 * the views and connects each filter dropdown to a display-name list. onActivityCreated fills
 * those lists from caches and a created-by request, then may preset filters from the arguments.
 * getInvoice builds the query URL from the dropdown texts and parses the response into
 * listofInvoices, which sortData orders by date and setData renders with totals. Each name list is
 * kept parallel to a list of maps or objects, so index i of the names describes entry i of the
 * data.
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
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
import com.telvavan.infoviewsims.dialog.BillDetailsBillItemPaymentHistoryFragment;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.ClassRoom;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolCurrency;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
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

public class BillItemPaymentHistoryFragment extends BaseFragment {

    /**
     * Container that holds one inflated row per payment; setData empties and refills it on every
     * render.
     */
    private LinearLayout linearLayout;

    private EditText etStartDate, etEndDate;

    private ImageView imgBeginDate, imgEndDate, imgclass, imgstudent, imgbillitem, imgterm, imgcreated, imgBranch;

    private TextView tvTotalAmount, tvTotalTrans;
    private AutoCompleteTextView spSchoolTerm, spClassRoom, spBillItem, spnCreatedBy, spBranch;
    private AutoCompleteTextView spStudent;
    private Spinner spCurrency;
    private String[] strTerm, strStudent, strClass, strBillItem, strCreatedBy;
    /**
     * These display-name lists are cleared and refilled in place, never reassigned, so the list
     * objects handed to setDropdownFilter in initUI stay the ones being updated.
     */
    private List<String> listClassroom = new ArrayList<>();
    private List<String> listBillItem = new ArrayList<>();
    private List<String> listStudent = new ArrayList<>();
    private List<String> listCreatedBy = new ArrayList<>();
    /**
     * Branch names copied from SchoolBranch.listBranch; index i names the branch map at index i of
     * listOfBranch.
     */
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);
    /**
     * Keys of the invoice maps whose amounts the currency spinner converts; cleared at the start
     * of each query and filled again when a response is parsed.
     */
    private List<String> amtKeys = new ArrayList<>();
    private SchoolCurrency schoolCurrency;
    /**
     * Begin and end dates of the current term, already formatted for display by
     * Utils.getDateForAPP.
     */
    private String beginDate, endDate;
    /**
     * Classroom identifier of the last picked classroom, read by getStudentsByClassRoom.
     */
    private int classId;
    private int studentId;
    /**
     * listofClassRoom is the working list, narrowed by branch choice; masterListofClassRoom keeps
     * the full set it is rebuilt from.
     */
    private ArrayList<ClassRoom> listofClassRoom = new ArrayList<>(), masterListofClassRoom = new ArrayList<>(ClassRoom.listOfClassRoom);
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    private ArrayList<HashMap<String, String>> listofInvoices = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listofBillItem = new ArrayList<>();
    private List<HashMap<String, String>> listofStudents = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfCreatedBy = new ArrayList<>();
    /**
     * Passed to getInvoice and compared again in its callback, so a response is parsed only when
     * the value passed in still equals this field.
     */
    private int type = 1;
    private String totalAmount;
    private RelativeLayout relclass, relbillitem, relstudent, relCreatedBy, relBranch;
    private UserPreference pref;
    /**
     * Grouped two-decimal format; 1234567.5 formats as "1,234,567.50".
     */
    private DecimalFormat format = new DecimalFormat("###,###,##0.00");
    /**
     * Sort direction flag, flipped before every header sort; it starts true, so the first header
     * tap sorts with false.
     */
    private boolean asc_desc = true;
    /**
     * Created-by value passed in the arguments, applied once the created-by list has loaded.
     */
    private String createdByPreset;

    /**
     * Order matters: branches first, then term dates and bill items from cache, then classrooms,
     * then the asynchronous created-by request. The bill-item lookup below relies on
     * getCurrentTerm having filled listofBillItem already. Without arguments no query runs here;
     * the list stays empty until submit is pressed.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setBranch();
        getCurrentTerm();
        chkResponseClassRoomList();
        getCreatedBy();
        Bundle args = getArguments();
        if (args != null && args.containsKey("Bill Invoice ID")) {
            etStartDate.setText(args.getString("Start Date"));
            etEndDate.setText(args.getString("End Date"));
            for (int i = 0; i < listofBillItem.size(); i++) {
                if (listofBillItem.get(i).get("School_Invoice_Item_Identifier").equalsIgnoreCase(args.getString("Bill Invoice ID"))) {
                    spBillItem.setText(listBillItem.get(i));
                    break;
                }
            }
            if (args.containsKey("Created By")) {
                // This loop only finds a match if listOfCreatedBy already holds entries;
                // getCreatedBy fills that list in its callback, which is why the value is also
                // kept in createdByPreset.
                for (int i = 0; i < listOfCreatedBy.size(); i++) {
                    if (listOfCreatedBy.get(i).get("Created_By").equalsIgnoreCase(args.getString("Created By"))) {
                        spnCreatedBy.setText(listCreatedBy.get(i));
                        break;
                    }
                }
                // getCreatedBy's callback applies this value and then runs the query.
                createdByPreset = args.getString("Created By");
            }
            // Clearing the arguments makes the preset apply once, so a later onActivityCreated
            // does not overwrite the user's filter choices.
            setArguments(null);
            // With a created-by preset pending, the query is left to applyCreatedByPreset so that
            // it includes the created_by filter.
            if (createdByPreset == null)
                getInvoice(type);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // totalAmount is reset before initUI so the currency and sort handlers never see a stale
        // total.
        View view = inflater.inflate(R.layout.billitempaymenthistory, container, false);
        pref = new UserPreference(getActivity());
        schoolCurrency = new SchoolCurrency();
        totalAmount = "";
        initUI(view);
        setTitle(getString(R.string.billitempaymenthistory));
        return view;
    }

    /**
     * Finds the views and attaches listeners. The dropdowns are bound to their name lists while
     * those lists are still empty; the loaders fill them later.
     */
    private void initUI(View view) {
        spBranch = (AutoCompleteTextView) view.findViewById(R.id.spbranch);
        spClassRoom = (AutoCompleteTextView) view.findViewById(R.id.spclassroom);
        spStudent = (AutoCompleteTextView) view.findViewById(R.id.spstudent);
        spBillItem = (AutoCompleteTextView) view.findViewById(R.id.spbillitemtype);
        spSchoolTerm = (AutoCompleteTextView) view.findViewById(R.id.spschoolterm);
        spnCreatedBy = (AutoCompleteTextView) view.findViewById(R.id.spcreatedby);
        linearLayout = (LinearLayout) view.findViewById(R.id.linearlayout);
        etStartDate = (EditText) view.findViewById(R.id.etstartdate);
        etEndDate = (EditText) view.findViewById(R.id.etenddate);
        imgBeginDate = (ImageView) view.findViewById(R.id.imgstartdate);
        imgEndDate = (ImageView) view.findViewById(R.id.imgenddate);

        imgBeginDate.setOnClickListener(mShowStartDateDialog);
        imgEndDate.setOnClickListener(mShowEndDateDialog);
        tvTotalAmount = (TextView) view.findViewById(R.id.tvtotal);
        tvTotalTrans = (TextView) view.findViewById(R.id.tvtotaltrans);

        relclass = (RelativeLayout) view.findViewById(R.id.relclass);
        relbillitem = (RelativeLayout) view.findViewById(R.id.relbillitem);
        relstudent = (RelativeLayout) view.findViewById(R.id.relstudent);
        relCreatedBy = (RelativeLayout) view.findViewById(R.id.relcreatedby);
        relBranch = (RelativeLayout) view.findViewById(R.id.relbranch);

        imgclass = (ImageView) view.findViewById(R.id.imgclassroom);
        imgstudent = (ImageView) view.findViewById(R.id.imgstudent);
        imgbillitem = (ImageView) view.findViewById(R.id.imgbillitemtype);
        imgterm = (ImageView) view.findViewById(R.id.imgschoolterm);
        imgcreated = (ImageView) view.findViewById(R.id.imgcreatedby);
        imgBranch = (ImageView) view.findViewById(R.id.imgbranch);

        // Each dropdown is paired with its arrow icon and its name list; the list's contents
        // decide what getInvoice can match.
        setDropdownFilter(spClassRoom, imgclass, listClassroom);
        setDropdownFilter(spStudent, imgstudent, listStudent);
        setDropdownFilter(spBillItem, imgbillitem, listBillItem);
        setDropdownFilter(spnCreatedBy, imgcreated, listCreatedBy);
        setDropdownFilter(spBranch, imgBranch, listBranch);

        strBillItem = getResources().getStringArray(R.array.selectbillitemtype);
        strClass = getResources().getStringArray(R.array.classroom);
        strStudent = getResources().getStringArray(R.array.studentarray);
        strTerm = getResources().getStringArray(R.array.schoolterm);
        strCreatedBy = getResources().getStringArray(R.array.array_payment_receiver);

        // Clears the student names so the student dropdown stays empty until a classroom is
        // picked.
        setDefaultSpinner();

        // All five column headers share one listener, which picks the sort key from the tapped
        // view's id.
        view.findViewById(R.id.tvname).setOnClickListener(sortListner);
        view.findViewById(R.id.tvamount).setOnClickListener(sortListner);
        view.findViewById(R.id.tvtype).setOnClickListener(sortListner);
        view.findViewById(R.id.tvdate).setOnClickListener(sortListner);
        view.findViewById(R.id.tvpayer).setOnClickListener(sortListner);


        spCurrency = (Spinner) view.findViewById(R.id.spcurrency);
        view.findViewById(R.id.imgcurrency).setOnClickListener(v -> spCurrency.performClick());

        // Spinner entries come from listShortCurrency2; listCurrencyID2 at the same position holds
        // the matching currency identifier.
        spCurrency.setAdapter(defaultSpinner(SchoolCurrency.listShortCurrency2));
        spCurrency.setSelection(0);
        spCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String currency = SchoolCurrency.listCurrencyID2.get(position);
                // Position 0 hides the total and leaves amounts as returned. Any other position
                // converts the amount fields named in amtKeys inside listofInvoices and renders
                // again. Because the list is replaced by the converted one, later sorts work on
                // converted amounts.
                if (position == 0) {
                    tvTotalAmount.setVisibility(View.INVISIBLE);
                } else {
                    tvTotalAmount.setVisibility(View.VISIBLE);
                    listofInvoices = schoolCurrency.changeListCurrency(listofInvoices, amtKeys, currency);
                    setData(listofInvoices);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Runs the query with the current filter texts.
        view.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getInvoice(type);
            }
        });
        view.findViewById(R.id.btnexport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Export needs the export permission. It asks for a receiver email and hands it to
                // exportData, which works from listOfExport as last filled by setData.
                if (pref.getPERMISSION_BILLITEMPAYMENTEXPORT()) {
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.selectexportreporttypedialog);
                    Button btnTitle = (Button) dialog.findViewById(R.id.btntitle);
                    btnTitle.setText(getString(R.string.enter_email));
                    final EditText edtReceiverEmail = (EditText) dialog.findViewById(R.id.edtreceiver_email);
                    dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exportData(pref, getString(R.string.billitempaymenthistory), edtReceiverEmail.getText().toString());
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
                    // The window is sized after show so the dialog spans the full width.
                    dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                } else
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));


            }
        });
    }

    /**
     * Opens a date picker that writes into the start field; the id check sets the target field
     * only when the start icon was tapped.
     */
    private View.OnClickListener mShowStartDateDialog = new View.OnClickListener() {
        public void onClick(View v) {
            DatePickerFragment mDatePickerDialogFragment = new DatePickerFragment();
            if (v.getId() == R.id.imgstartdate)
                mDatePickerDialogFragment.setEditTextToDisplay(etStartDate);
            mDatePickerDialogFragment.show(getChildFragmentManager(), null);
        }
    };
    /**
     * Same as the start picker, but writes the chosen date into the end field.
     */
    private View.OnClickListener mShowEndDateDialog = new View.OnClickListener() {
        public void onClick(View v) {
            DatePickerFragment mDatePickerDialogFragment = new DatePickerFragment();
            if (v.getId() == R.id.imgenddate)
                mDatePickerDialogFragment.setEditTextToDisplay(etEndDate);
            mDatePickerDialogFragment.show(getChildFragmentManager(), null);
        }
    };

    /**
     * Clears the previous results and totals, then builds the request URL from the dropdown texts.
     * A filter is added only when its text exactly equals an entry of the matching name list, so
     * typed text that matches nothing adds no filter. After validating the dates it issues a GET
     * and parses the result in the callback.
     */
    private void getInvoice(int cashtype) {
        linearLayout.removeAllViews();
        listofInvoices.clear();
        listOfExport = new ArrayList<>();
        amtKeys.clear();
        linearLayout.removeAllViews();
        tvTotalAmount.setText(getString(R.string.total) + ": 0");
        tvTotalTrans.setText("");
        // indexOf gives -1 for unmatched text; each index below is used only after the matching
        // contains check succeeds.
        int position = listClassroom.indexOf(spClassRoom.getText().toString());
        int studentposition = listStudent.indexOf(spStudent.getText().toString());
        int billitemposition = listBillItem.indexOf(spBillItem.getText().toString());
        int createbyposition = listCreatedBy.indexOf(spnCreatedBy.getText().toString());
        // Stays true only when neither classroom nor student is chosen. In that case, if no branch
        // is chosen either, a user without access to every branch is limited to their own branch
        // id. Example: a classroom chosen and no branch sends no branch filter.
        boolean isAll = true;
        String url = Constant.URL + "transaction/general_ledger_line_item_payment_history?school_id=" + pref.getSchoolId();
        if (listClassroom.contains(spClassRoom.getText().toString())) {
            // The identifier goes through parseInt, so a non-numeric value throws
            // NumberFormatException out of getInvoice before any request is sent.
            url += "&class_id=" + Integer.parseInt(listofClassRoom.get(position).getClassroom_identifier());
            isAll = false;
        }
        if (listStudent.contains(spStudent.getText().toString())) {
            isAll = false;
            url += "&student_id=" + Integer.parseInt(listofStudents.get(studentposition).get("Student_Identifier"));
        }
        if (listBillItem.contains(spBillItem.getText().toString())) {
            url += "&school_invoice_item_id=" + Integer.parseInt(listofBillItem.get(billitemposition).get("School_Invoice_Item_Identifier"));
        }
        if (listCreatedBy.contains(spnCreatedBy.getText().toString())) {
            // Unlike the other ids, the created-by value is appended as the raw string.
            url += "&created_by=" + listOfCreatedBy.get(createbyposition).get("Created_By");
        }
        if (listBranch.contains(spBranch.getText().toString())) {
            url += "&branch_identifiers=" + listOfBranch.get(listBranch.indexOf(spBranch.getText().toString())).get("Branch_Identifier");
        } else if (isAll) {
            if (!SchoolBranch.hasAllBranches) {
                url += "&branch_identifiers=" + SchoolBranch.getEmployeeBranchId();
            }
        }
        // Dates are sent only when both fields are filled; if either is blank the query has no
        // date range.
        String startdate = etStartDate.getText().toString().trim();
        String enddate = etEndDate.getText().toString().trim();
        if (startdate.length() > 0 && enddate.length() > 0) {
            if (!Utils.chkUIDateIsValid(startdate)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                etStartDate.requestFocus();
                return;
            }
            if (!Utils.chkUIDateIsValid(enddate)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
                etEndDate.requestFocus();
                return;
            }
            // Both dates are read as dd/MM/yyyy. A start later than the end shows an error and
            // returns without sending a request.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            try {
                Date date1 = sdf.parse(startdate);
                Date date2 = sdf.parse(enddate);
                if (date1.compareTo(date2) > 0) {
                    Utils.showToast(getActivity(), getResources().getString(R.string.dateerror));
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Dates are converted from the display format to the API format before they are
            // appended.
            String startDateApi = Utils.sendDateToApi(startdate);
            String endDateApi = Utils.sendDateToApi(enddate);
            url += "&date_from=" + startDateApi + "&date_to=" + endDateApi;
        }
        listofInvoices.clear();
        Map<String, String> mapParm = new HashMap<>();
        mapParm.put("url", url);

        new ParseController(getActivity(), ParseController.HttpMethod.GET,
                mapParm, true, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        // Results whose cashtype no longer equals type are dropped without
                        // touching the screen.
                        if (cashtype == type) {
                            try {
                                // Expected shape: an array whose first object holds an Items array
                                // of payments and a Totals object keyed by currency.
                                JSONArray mainArrays = new JSONArray(result);
                                JSONArray mArrays = mainArrays.getJSONObject(0).getJSONArray("Items");
                                JSONObject Totals = mainArrays.getJSONObject(0).getJSONObject("Totals");
                                Iterator<String> iter = Totals.keys();
                                totalAmount = "";
                                // Each total is put in front of the text built so far, so the keys
                                // end up in reverse iteration order. Example: A=10 then B=5 gives
                                // " | B: 5.00 |  | A: 10.00 | ". setData later replaces this text
                                // with its own computed total.
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    try {
                                        // A JSONException on one key skips only that key; a value
                                        // that fails to parse as a number throws to the outer
                                        // catch.
                                        Double value = Double.valueOf(convertNullToZerp(Totals.getString(key)));
                                        totalAmount = " | " + key + ": " + format.format(value) + " | " + totalAmount;
                                    } catch (JSONException e) {
                                        // Something went wrong!
                                    }
                                }
                                // Balance and paid amount are the fields the currency spinner
                                // converts.
                                amtKeys.add("GL_Item_Amount_Balance");
                                amtKeys.add("Amount_Paid");
                                tvTotalAmount.setText(totalAmount);
                                for (int i = 0; i < mArrays.length(); i++) {
                                    JSONObject mArraychild = mArrays.getJSONObject(i);
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    // getString makes these fields required, so a missing one
                                    // aborts the whole parse into the outer catch; the currency
                                    // fields use optString and become "" when absent.
                                    map.put("GL_Item_Identifier", mArraychild.getString("GL_Item_Identifier"));
                                    map.put("General_Ledger_Identifier", mArraychild.getString("General_Ledger_Identifier"));
                                    map.put("GL_Item_Name", mArraychild.getString("GL_Item_Name"));
                                    map.put("GL_Item_Amount_Balance", mArraychild.getString("GL_Item_Amount_Balance"));
                                    map.put("Payer_Payee", mArraychild.getString("Payer_Payee"));
                                    map.put("Bill_Line_Item_Status", mArraychild.getString("Bill_Line_Item_Status"));
                                    map.put("Frist_Name", mArraychild.getString("Frist_Name"));
                                    map.put("Middle_Name", mArraychild.getString("Middle_Name"));
                                    map.put("Last_Name", mArraychild.getString("Last_Name"));
                                    map.put("Currency_Short_Symbol", mArraychild.getString("Currency_Short_Symbol"));
                                    map.put("Amount_Paid", mArraychild.getString("Amount_Paid"));
                                    map.put("Payment_Date", mArraychild.getString("Payment_Date"));
                                    map.put("Bill", mArraychild.getString("Bill"));
                                    map.put("Description", mArraychild.getString("Description"));
                                    map.put("Created_By", mArraychild.getString("Created_By"));
                                    map.put("Base_Currency_Identifier", mArraychild.optString("Base_Currency_Identifier"));
                                    map.put("Base_Currency_Exchange_Rate", mArraychild.optString("Base_Currency_Exchange_Rate"));
                                    map.put("Foreign_Currency_Identifier_1", mArraychild.optString("Foreign_Currency_Identifier_1"));
                                    map.put("Foreign_Currency_Identifier_1_Exchange_Rate", mArraychild.optString("Foreign_Currency_Identifier_1_Exchange_Rate"));
                                    map.put("Foreign_Currency_Identifier_2", mArraychild.optString("Foreign_Currency_Identifier_2"));
                                    map.put("Foreign_Currency_Identifier_2_Exchange_Rate", mArraychild.optString("Foreign_Currency_Identifier_2_Exchange_Rate"));
                                    map.put("Foreign_Currency_Identifier_3", mArraychild.optString("Foreign_Currency_Identifier_3"));
                                    map.put("Foreign_Currency_Identifier_3_Exchange_Rate", mArraychild.optString("Foreign_Currency_Identifier_3_Exchange_Rate"));
                                    listofInvoices.add(map);
                                }
                                // New rows come in their returned currency, so the spinner goes
                                // back to its first entry and a conversion has to be chosen again.
                                spCurrency.setSelection(0);
                                sortData(listofInvoices);
                            } catch (Exception e) {
                                displayMessage(result);
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailed(String result) {
                        // Failures are shown whatever the type value, unlike onSuccess.
                        displayMessage(result);
                    }
                });
    }

    // Newest payment first; entries without a payment date go last.
    private void sortData(ArrayList<HashMap<String, String>> listofInvoices) {
        // A date counts as missing when it is blank or the literal text "null". Two missing dates
        // compare equal, and a missing date sorts after any present one. Otherwise comparing
        // second to first gives newest first.
        Collections.sort(listofInvoices, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                String date1 = o1.get("Payment_Date");
                String date2 = o2.get("Payment_Date");
                try {
                    if (((date1.equals(null) || date1.trim().length() == 0 || date1.equalsIgnoreCase("null")) && (date2.equals(null) || date2.trim().length() == 0 || date2.equalsIgnoreCase("null")))) {
                        return 0;
                    } else if ((date1.equals(null) || date1.trim().length() == 0 || date1.equalsIgnoreCase("null"))) {
                        return 1;
                    } else if ((date2.equals(null) || date2.trim().length() == 0 || date2.equalsIgnoreCase("null"))) {
                        return -1;
                    } else {
                        // Payment dates are parsed as ISO timestamps with millis and a literal Z;
                        // a parse failure falls through to 0, so those two entries count as equal.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                        Date firstDate = sdf.parse(date1);
                        Date secondDate = sdf.parse(date2);
                        return secondDate.compareTo(firstDate);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 0;
            }
        });
        setData(listofInvoices);
    }

    /**
     * Rebuilds every row from the given list, sums Amount_Paid for the total and counts the rows.
     * Example: paid amounts 10, 20.5 and a missing one (passed through convertNullToZerp) give
     * 30.5 and "3" transactions.
     */
    private void setData(ArrayList<HashMap<String, String>> list) {
        linearLayout.removeAllViews();
        // The export snapshot is taken here, so an export matches the order and currency of the
        // rows on screen.
        listOfExport = new ArrayList<>(list);
        LayoutInflater inf = LayoutInflater.from(getActivity());
        double sumall = 0;
        for (int i = 0; i < list.size(); i++) {
            View view = inf.inflate(R.layout.rowbillitempaymenthistory, linearLayout, false);
            TextView tvName = (TextView) view.findViewById(R.id.tvname);
            TextView tvType = (TextView) view.findViewById(R.id.tvtype);
            TextView tvAmount = (TextView) view.findViewById(R.id.tvamount);
            TextView tvDate = (TextView) view.findViewById(R.id.tvdate);
            TextView tvPayer = (TextView) view.findViewById(R.id.tvpayer);
            HashMap<String, String> map = list.get(i);
            tvName.setText(getTextDesk(getText(map.get("Frist_Name")) + " " + getText(map.get("Middle_Name")) + " " + (getText(map.get("Last_Name")))));
            tvAmount.setText(map.get("Currency_Short_Symbol") + " " + (getTextDesk(map.get("Amount_Paid"))));
            // The sum uses the amounts as currently held in the list, converted or not; the label
            // uses whatever the spinner shows.
            Double val1 = Double.valueOf(convertNullToZerp(map.get("Amount_Paid")));
            sumall = sumall + val1;
            tvDate.setText(Utils.getDateForAPP(map.get("Payment_Date")));
            tvType.setText(getTextDesk(map.get("GL_Item_Name")));
            tvPayer.setText(getText(map.get("Payer_Payee")));
            // The row index stored as the tag picks the map from the same list this render used,
            // not from a later reordered one.
            view.setTag(i);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) v.getTag();
                    HashMap<String, String> map = list.get(pos);
                    showBillDetails(map);
                }
            });

            linearLayout.addView(view);
        }
        // Replaces any totals text set from the response's Totals object.
        totalAmount = getString(R.string.total_amount) + ": " + spCurrency.getSelectedItem().toString() + " " + Utils.dFormatter.format(sumall);
        tvTotalAmount.setText(totalAmount);
        tvTotalTrans.setText(getString(R.string.total_trans) + " " + list.size());
    }

    /**
     * Any open details dialog with the same tag is removed first, so only one is shown. The row's
     * data goes through the dialog class's static hashMap as a new map, set before show, and this
     * fragment is set as target with request code 105.
     */
    private void showBillDetails(HashMap<String, String> map) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("bill details");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        BillDetailsBillItemPaymentHistoryFragment dialog = new BillDetailsBillItemPaymentHistoryFragment();
        BillDetailsBillItemPaymentHistoryFragment.hashMap = new HashMap<>(map);
        dialog.setTargetFragment(BillItemPaymentHistoryFragment.this, 105);
        dialog.show(ft, "bill details");
    }


    /**
     * Loads school terms and bill items from cached JSON in preferences; there is no network call.
     * A term whose Current_Term_Indicator is "1" fills both date fields; if several are marked,
     * the last one read wins.
     */
    private void getCurrentTerm() {
        listOfSchoolTerm.clear();
        try {
            JSONArray arrays1 = new JSONArray(pref.getTermCache());
            for (int i = 0; i < arrays1.length(); i++) {
                JSONObject hmRow = arrays1.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("School_Term_Identifier", hmRow.getString("School_Term_Identifier"));
                map.put("Begin_Date", hmRow.getString("Begin_Date"));
                map.put("End_Date", hmRow.getString("End_Date"));
                map.put("Term_Name", hmRow.getString("Term_Name"));
                map.put("Note_Comment", hmRow.getString("Note_Comment"));
                map.put("Current_Term_Indicator", hmRow.getString("Current_Term_Indicator"));
                map.put("Next_Term_Begin_Date", hmRow.getString("Next_Term_Begin_Date"));
                listOfSchoolTerm.add(map);
                if (hmRow.getString("Current_Term_Indicator").equals("1")) {
                    String startdate = hmRow.getString("Begin_Date");
                    String enddate = hmRow.getString("End_Date");
                    beginDate = Utils.getDateForAPP(startdate);
                    endDate = Utils.getDateForAPP(enddate);
                    etEndDate.setText(endDate);
                    etStartDate.setText(beginDate);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even when the cache fails to parse, binding the dropdown to whatever terms were
            // read before the failure.
            setSpSchoolTerm();
        }

        // Bill items come from a separate cache; setSpBillItem is reached only when that whole
        // array parses.
        listofBillItem.clear();
        try {
            JSONArray arrays1 = new JSONArray(pref.getbillabeItemsCache());
            for (int i = 0; i < arrays1.length(); i++) {
                JSONObject hmRow = arrays1.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("School_Invoice_Item_Identifier", hmRow.getString("School_Invoice_Item_Identifier"));
                map.put("School_Invoice_Item_Name", hmRow.getString("School_Invoice_Item_Name"));
                map.put("School_Invoice_Item_Description", hmRow.getString("School_Invoice_Item_Description"));
                map.put("Default_Amount", hmRow.getString("Default_Amount"));
                map.put("Priority", hmRow.getString("Priority"));
                listofBillItem.add(map);
            }

            setSpBillItem();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * The term names go into a local list that only this dropdown and its click handler use.
     * Picking a term copies its begin and end dates into the date fields; with duplicate names,
     * indexOf picks the first one.
     */
    private void setSpSchoolTerm() {
        final List<String> list = new ArrayList<>();
        if (listOfSchoolTerm != null && listOfSchoolTerm.size() != 0) {
            for (HashMap<String, String> map : listOfSchoolTerm) {
                list.add(map.get("Term_Name"));
            }
            setDropdownFilter(spSchoolTerm, imgterm, list);

            spSchoolTerm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    int position1 = list.indexOf(spSchoolTerm.getText().toString());
                    String startdate = listOfSchoolTerm.get(position1).get("Begin_Date");
                    String enddate = listOfSchoolTerm.get(position1).get("End_Date");
                    String beginDate1 = Utils.getDateForAPP(startdate);
                    String endDate1 = Utils.getDateForAPP(enddate);
                    etStartDate.setText(beginDate1);
                    etEndDate.setText(endDate1);
                }
            });
        }
    }

    /**
     * Rebuilds the bill-item names in place so that index i names listofBillItem entry i.
     */
    private void setSpBillItem() {
        listBillItem.clear();
        if (listofBillItem != null && listofBillItem.size() != 0) {
            for (HashMap<String, String> map : listofBillItem) {
                listBillItem.add(map.get("School_Invoice_Item_Name"));
            }
        }
    }

    /**
     * The branch row is shown only when branches exist, and a single branch is preselected.
     * Picking a branch narrows the classrooms to that branch. Clearing the text restores the full
     * classroom set from masterListofClassRoom.
     */
    private void setBranch() {
        if (listOfBranch.size() > 0) {
            relBranch.setVisibility(View.VISIBLE);
            try {
                if (listBranch.size() == 1)
                    spBranch.setText(listBranch.get(0));
                spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String branch = spBranch.getText().toString();
                        if (listBranch.contains(branch)) {
                            String branchId = listOfBranch.get(listBranch.indexOf(branch)).get("Branch_Identifier");
                            setClassroomBranch(branchId);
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
                        if (s.toString().trim().length() == 0) {
                            listofClassRoom = new ArrayList<>(masterListofClassRoom);
                            listClassroom.clear();
                            for (ClassRoom mroom : listofClassRoom) {
                                listClassroom.add(mroom.getClassroom_Name());
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps classrooms whose branch id equals the given id, ignoring case, then rebuilds the names
     * in place. Example: id "3" keeps only rooms with branch "3".
     */
    private void setClassroomBranch(String id) {
        listofClassRoom.clear();
        listClassroom.clear();
        for (ClassRoom room : masterListofClassRoom) {
            if (id.equalsIgnoreCase(room.getBranch_identifier())) {
                listofClassRoom.add(room);
            }
        }
        for (ClassRoom mroom : listofClassRoom) {
            listClassroom.add(mroom.getClassroom_Name());
        }
    }

    /**
     * The master list comes from ClassRoom.filterBranch applied to this fragment's branches.
     * setSpClassRoom runs in finally, so the dropdown is set up even if that call throws.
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
     * Sorts classrooms by trimmed, lower-cased name before listing them, so " b" and "A" come out
     * as "A", " b". With no classrooms it returns before adding listeners.
     */
    private void setSpClassRoom() {
        listClassroom.clear();
        if (listofClassRoom == null || listofClassRoom.size() == 0)
            return;
        Collections.sort(listofClassRoom, new Comparator<ClassRoom>() {
            @Override
            public int compare(ClassRoom o1, ClassRoom o2) {
                return o1.getClassroom_Name().toLowerCase().trim().compareTo(o2.getClassroom_Name().toLowerCase().trim());
            }
        });
        for (ClassRoom mroom : listofClassRoom) {
            listClassroom.add(mroom.getClassroom_Name());
        }
        // Listeners are attached only while the fragment has an activity.
        if (getActivity() == null) return;
        spClassRoom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The text is trimmed here, while getInvoice matches the untrimmed text against
                // the same list.
                int position1 = listClassroom.indexOf(spClassRoom.getText().toString().trim());
                classId = Integer.parseInt(listofClassRoom.get(position1).getClassroom_identifier());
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
                // Clearing the classroom clears the student names too, so getInvoice sends no
                // student filter.
                if (s.toString().trim().length() == 0) {
                    setDefaultSpinner();
                }
            }
        });
    }

    /**
     * Student.getStudentClassroom returns the classroom's students as a JSON array string, which
     * is parsed below.
     */
    private void getStudentsByClassRoom() {
        String stulst = Student.getStudentClassroom(String.valueOf(classId));
        chkResponseStudentList(stulst);
    }

    /**
     * Only the names are cleared; listofStudents keeps its maps, but with no names no student can
     * match.
     */
    private void setDefaultSpinner() {
        listStudent.clear();
    }


    /**
     * listofStudents is cleared only after the text parses as an array. An empty array clears the
     * names; otherwise every field is read with optString, so missing fields become "".
     */
    private void chkResponseStudentList(String result) {
        try {
            JSONArray arrays = new JSONArray(result);

            listofStudents.clear();
            if (arrays.length() > 0) {
                for (int i = 0; i < arrays.length(); i++) {
                    JSONObject hmRow = arrays.optJSONObject(i);
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("Classroom_Name", hmRow.optString("Classroom_Name"));
                    map.put("Student_Identifier", hmRow.optString("Student_Identifier"));
                    map.put("Frist_Name", hmRow.optString("Frist_Name"));
                    map.put("Last_Name", hmRow.optString("Last_Name"));
                    map.put("Middle_Name", hmRow.optString("Middle_Name"));
                    map.put("Mobile_Phone_Number_1", hmRow.optString("Mobile_Phone_Number_1"));
                    map.put("Email_Address_1", hmRow.optString("Email_Address_1"));
                    map.put("Gender", hmRow.optString("Gender"));
                    map.put("Date_Of_Birth", hmRow.optString("Date_Of_Birth"));
                    map.put("Legal_Guardian_Relationship", hmRow.optString("Legal_Guardian_Relationship"));
                    map.put("Person_Identifier", hmRow.optString("Person_Identifier"));
                    map.put("Classroom_Identifier", hmRow.optString("Classroom_Identifier"));
                    map.put("Status", hmRow.optString("Status"));
                    map.put("Created_By", hmRow.optString("Created_By"));
                    map.put("Created_Datetime", hmRow.optString("Created_Datetime"));
                    map.put("Updated_By", hmRow.optString("Updated_By"));
                    map.put("Updated_Datetime", hmRow.optString("Updated_Datetime"));
                    map.put("Legal_Guardian_Identifier", hmRow.optString("Legal_Guardian_Identifier"));
                    map.put("Course_Identifier", hmRow.optString("Course_Identifier"));
                    map.put("Sport_Interest", hmRow.optString("Sport_Interest"));
                    map.put("Music_Interest", hmRow.optString("Music_Interest"));
                    map.put("Other_Interest_1", hmRow.optString("Other_Interest_1"));
                    map.put("Other_Interest_2", hmRow.optString("Other_Interest_2"));
                    map.put("Health_Needs", hmRow.optString("Health_Needs"));
                    map.put("Health_Needs_Detail", hmRow.optString("Health_Needs_Detail"));
                    map.put("Student_Image", hmRow.optString("Student_Image"));
                    listofStudents.add(map);
                }
                setSpStudent();
            } else
                setDefaultSpinner();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Students are sorted by trimmed, lower-cased first name and shown as "First Last". The list
     * is sorted in place before the names are built, which keeps name index i aligned with
     * listofStudents entry i for the lookup in getInvoice.
     */
    private void setSpStudent() {
        listStudent.clear();
        if (listofStudents == null || listofStudents.size() == 0) {
            setDefaultSpinner();
        } else {
            Collections.sort(listofStudents, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                    return o1.get("Frist_Name").toLowerCase().trim().compareTo(o2.get("Frist_Name").toLowerCase().trim());
                }
            });
            for (HashMap<String, String> studentmap : listofStudents) {
                listStudent.add(studentmap.get("Frist_Name") + " " + studentmap.get("Last_Name"));
            }
        }
    }

    /**
     * Every tap flips the direction whatever column was tapped, so switching columns also reverses
     * the order. An empty result ignores taps. The name column sorts by last name only.
     */
    private View.OnClickListener sortListner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listofInvoices.size() > 0) {
                asc_desc = !asc_desc;
                switch (view.getId()) {
                    case R.id.tvname:
                        sortStringData("Last_Name");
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
                            public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                                // Dates are converted to the display format before Utils.sortDate
                                // compares them.
                                return Utils.sortDate(Utils.getDateForAPP(o1.get("Payment_Date")), Utils.getDateForAPP(o2.get("Payment_Date")), asc_desc);
                            }
                        });
                        break;
                    case R.id.tvpayer:
                        sortStringData("Payer_Payee");
                        break;
                }
                setData(listofInvoices);
            }
        }
    };

    /**
     * Sorts the shown list in place by the string under the given key, in the direction set by
     * asc_desc.
     */
    private void sortStringData(final String str) {
        Collections.sort(listofInvoices, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                return Utils.sortString(o1.get(str), o2.get(str), asc_desc);
            }
        });

    }

    /**
     * Amounts pass through convertNullToZerp before parsing, then Utils.sortDouble compares them
     * in the current direction.
     */
    private void sortNumber(final String str) {
        Collections.sort(listofInvoices, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
                return Utils.sortDouble(Double.valueOf(convertNullToZerp(o1.get(str))), Double.valueOf(convertNullToZerp(o2.get(str))), asc_desc);
            }
        });

    }


    /**
     * Fetches the people who created financial records, then narrows them with
     * SchoolBranch.filterBranch. The names are built as first, middle and last name, with the
     * middle name through getText, and the index stays parallel to listOfCreatedBy.
     */
    private void getCreatedBy() {
        listCreatedBy.clear();
        Map<String, String> mapParm = new HashMap<>();
        mapParm.put("url", Constant.URL + "school/financial_createdby?school_id=" + pref.getSchoolId());

        new ParseController(getActivity(), ParseController.HttpMethod.GET,
                mapParm, false, getString(R.string.loading),
                new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String result) {
                        // Skipped once the fragment is detached, so views and resources are not
                        // touched afterwards.
                        if (isAdded()) {
                            listOfCreatedBy.clear();
                            try {
                                JSONArray arr = new JSONArray(result);
                                if (arr.length() > 0) {
                                    for (int i = 0; i < arr.length(); i++) {
                                        JSONObject jsonObject = arr.getJSONObject(i);
                                        HashMap<String, String> mapHashMap = new HashMap<String, String>();
                                        mapHashMap.put("Created_By", jsonObject.getString("Created_By"));
                                        mapHashMap.put("User_Identifier", jsonObject.getString("User_Identifier"));
                                        mapHashMap.put("Person_Identifier", jsonObject.getString("Person_Identifier"));
                                        mapHashMap.put("Frist_Name", jsonObject.getString("Frist_Name"));
                                        mapHashMap.put("Middle_Name", jsonObject.getString("Middle_Name"));
                                        mapHashMap.put("Last_Name", jsonObject.getString("Last_Name"));
                                        mapHashMap.put("Branch_Identifier", jsonObject.getString("Branch_Identifier"));
                                        listOfCreatedBy.add(mapHashMap);
                                    }
                                }
                                if (listOfCreatedBy.size() > 0) {
                                    listOfCreatedBy = new ArrayList<>(SchoolBranch.filterBranch(listOfCreatedBy));
                                    for (HashMap<String, String> mapHashMap : listOfCreatedBy) {
                                        String createdBy = mapHashMap.get("Frist_Name") + " " + (getText(mapHashMap.get("Middle_Name"))) + " " + mapHashMap.get("Last_Name");
                                        listCreatedBy.add(createdBy);
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Called after success, even when parsing failed, and also from
                            // onFailed. A pending preset therefore always ends in a query.
                            applyCreatedByPreset();
                        }
                    }

                    @Override
                    public void onFailed(String result) {
                        if (isAdded())
                            applyCreatedByPreset();
                    }
                });

    }

    /**
     * Selects the created-by entry matching the preset, comparing with either the identifier or
     * the display name. An unmatched preset leaves the field as it was. The preset is cleared
     * before querying, so the query runs once per preset.
     */
    private void applyCreatedByPreset() {
        if (createdByPreset == null) return;
        for (int i = 0; i < listOfCreatedBy.size() && i < listCreatedBy.size(); i++) {
            // The revenue summary passes the name shown in its own created-by list.
            if (listOfCreatedBy.get(i).get("Created_By").equalsIgnoreCase(createdByPreset)
                    || listCreatedBy.get(i).equalsIgnoreCase(createdByPreset)) {
                spnCreatedBy.setText(listCreatedBy.get(i));
                break;
            }
        }
        createdByPreset = null;
        getInvoice(type);
    }

    /**
     * Request code 1 stores the returned student id, using 0 when the extra is absent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            studentId = data.getIntExtra("studentid", 0);
        }
    }
}
