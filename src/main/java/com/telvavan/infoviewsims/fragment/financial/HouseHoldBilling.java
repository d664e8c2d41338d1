/*
 * Creates bills for one or more students chosen before this screen opens. It fills its pickers
 * from cached classroom, currency and billable-item data in UserPreference, from the static
 * SchoolBranch and SchoolTerm holders, and from a server call for revenue account types. The user
 * edits a shared list of line items; submit checks the form, builds one base bill, clones it per
 * student into studJSONMap and gives each student its own copy of the items in studMap, then opens
 * a per-student editor. Confirming that editor starts a chain: optional arrears fetch and
 * reconciliation, optional advance-payment fetch, and finally callApi, which posts one bill per
 * student.
 */
package com.telvavan.infoviewsims.fragment.financial;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.telvavan.infoviewsims.Constant;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.UserPreference;
import com.telvavan.infoviewsims.database.DatabaseHelper;
import com.telvavan.infoviewsims.dialog.DatePickerFragment;
import com.telvavan.infoviewsims.fragment.BaseFragment;
import com.telvavan.infoviewsims.model.SchoolBranch;
import com.telvavan.infoviewsims.model.SchoolTerm;
import com.telvavan.infoviewsims.model.Student;
import com.telvavan.infoviewsims.restapi.ParseController;
import com.telvavan.infoviewsims.utils.Utils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly all state lives in fields that several steps share. The parallel pairs
 * (listOfBranch/listBranch, listofCurrency/listCurrency, listofInvoice/listofInvoiceItem,
 * listOfAccountType/listReveneAccount, listOfSchoolTerm/listSchoolTerm) keep a map list and a name
 * list in the same order, so a typed name is turned into its map with indexOf. studMap,
 * studJSONMap, listOfStudentBalance and listOfStudentAdvance are rebuilt on each submit and read
 * by the later async steps.
 */
public class HouseHoldBilling extends BaseFragment {
    private EditText etDueDate, etComment, etCreatedDate;
    private AutoCompleteTextView spCurrency, spBranch, spRevenueAccountType, spBillType, spSchoolTerm;
    private CheckBox chkSendNotification, chkSummaryBill, chkCloseBalance, chkTag, chkItemBalance,
            chkItemAdvance;

    private LinearLayout layoutforItems, llayout, llheadersItem;
    /**
     * Classrooms shown for the current branch, built by setSpClassRoom or setClassroomBranch;
     * listClassroom holds their names at the same indices.
     */
    private ArrayList<HashMap<String, String>> listofClassRoom = new ArrayList<>();
    /**
     * Every classroom parsed from the cache, already narrowed by SchoolBranch.filterBranch. The
     * branch picker filters from this list, and clearing the branch text restores it in full.
     */
    private ArrayList<HashMap<String, String>> masterListOfClasses = new ArrayList<>();
    /**
     * Branch maps copied from SchoolBranch; listBranch holds the matching names at the same
     * indices, so listOfBranch.get(listBranch.indexOf(name)) gives the branch's identifiers.
     */
    private ArrayList<HashMap<String, String>> listOfBranch = new ArrayList<>(SchoolBranch.listOfBranch);
    private ArrayList<HashMap<String, String>> listOfGroups = new ArrayList<>();
    /**
     * Arrears rows returned by student_arrears, one per student or per brought-forward line item.
     * addArrears, setStudentBalance and closeStudentBalance all read this list, so it must be
     * filled before the create-bill button is used on the balance screen.
     */
    private ArrayList<HashMap<String, String>> listOfStudentBalance = new ArrayList<>();
    /**
     * Advance-payment rows from get_all_student_advance. The amount is stored under the key
     * "Arrears" so that the same row layout and code paths as the balance list can show it.
     */
    private ArrayList<HashMap<String, String>> listOfStudentAdvance = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfAccountType = new ArrayList<>();
    private ArrayList<HashMap<String, String>> listOfSchoolTerm = new ArrayList<>();

    private DatabaseHelper dbHelper;
    public static ArrayList<HashMap<String, String>> listofStudents = new ArrayList<>();
    /**
     * Maps each selected student id to that student's own list of line-item maps, copied from
     * listofItems on submit, so edits in the per-student editor change only that student.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> studMap = new HashMap<>();
    /**
     * Maps each selected student id to the JSON bill that callApi will post for that student.
     * Later steps add items, arrearList, AdvanceList, Amount and flags to these objects in place.
     */
    private HashMap<String, JSONObject> studJSONMap = new HashMap<>();
    private String strClassName = "";
    /**
     * Comma-separated student ids taken from the fragment arguments, for example "4,9,12". It is
     * split again by each step that needs one entry per student.
     */
    private String selectedStudent = "";
    private String selectedClassroom = "";
    private String selectedGroups = "";
    /**
     * Resource string arrays whose first element is used directly as a prompt toast:
     * strCurrency[0] for a missing currency, strRevenueAccountType[0] for a missing account and
     * strStudent[0] for no students.
     */
    private String strCurrency[], strGroup[], strClass[], strRevenueAccountType[], strStudent[];

    private Button btnSelectStudent, btnCreateBill;

    /**
     * Currency maps parsed from the cache; listCurrency holds each Currency_Short_Symbol at the
     * same index, and the currency field must hold one of those symbols for the lookups in later
     * steps to work.
     */
    private List<HashMap<String, String>> listofCurrency = new ArrayList<>();
    private List<HashMap<String, String>> listofInvoice = new ArrayList<>();
    private List<String> listBranch = new ArrayList<>(SchoolBranch.listBranch);

    private List<String> listCurrency = new ArrayList<>(), listClassroom = new ArrayList<>(),
            listReveneAccount = new ArrayList<>();
    /**
     * listofInvoiceItem holds the billable item names in the same order as listofInvoice; the
     * "pos" value in every line-item map is an index into both lists.
     */
    private List<String> listSchoolTerm = new ArrayList<>(), listBillType = new ArrayList<>(), listofInvoiceItem;
    /**
     * Line items on the main form. Each map carries pos, name, School_Invoice_Item_Identifier,
     * amount, details, original_amount, original_details and ischecked, plus Discount once the
     * detail dialog has been saved.
     */
    private ArrayList<HashMap<String, String>> listofItems = new ArrayList<>();
    /**
     * spCurrencyIndex is the listCurrency index of the chosen currency or -1; setData writes that
     * symbol back into the currency field on every redraw.
     */
    private int typein = 1, spClassIndex = -1, spCurrencyIndex = -1;
    /**
     * Sum of the main line items as worked out by changeTotalAmount; submit refuses a bill whose
     * total is zero or negative.
     */
    private double totalAmount = 0;
    public static final int SELECT_CAMERA = 101, SELECT_GALLERY = 102;
    /**
     * isCalling stops a second round of posts while callApi's requests are running. newInvoiceCall
     * is true from choosing "New" in an item picker until the next setData redraw has applied the
     * created item.
     */
    private boolean isCalling = false, isPopBack = false, newInvoiceCall = false;
    /**
     * isCheck2 records whether the send-notification box was confirmed, so a second click can
     * uncheck it without asking again.
     */
    boolean isCheck = false, isCheck2 = false, groupStudent = false;
    private View view;
    private ScrollView scrollMain;
    private CheckBox chkVisible, chkApplyAdvancePayment;
    private TextView tvTotalAmount, tvListDialogHeader;

    /**
     * balAdvanceType is cleared on each submit and set to "Student" before any fetch; it becomes
     * the type query value and picks which comma list of ids is sent. strNewInvoiceId is the id
     * returned when a new billable item is created.
     */
    private String strNextTermDate = "", classroomId = "", strNewInvoiceId = "",
            selectedStudentName, balAdvanceType = "";
    private RelativeLayout relCloseBalance, relDate;

    /**
     * studInd is the student shown in the per-student editor; invoiceIndex is the main-form row
     * whose picker chose "New".
     */
    private int classId, studInd, invoiceIndex;
    private TextView tvDate;
    private UserPreference pref;

    /**
     * Chosen revenue account id; 0 means none is chosen, and submit refuses to go on until a
     * default is loaded or a name is picked.
     */
    private Integer glAccountIdentifier = 0;
    /**
     * The billable item named "Arrears" (case ignored), found in setInvoiceSpinner. While it is
     * empty the create-bill button refuses to close balances, because every arrears line needs its
     * name and id.
     */
    private HashMap<String, String> arrearMap = new HashMap<>();
    /**
     * The base bill built by the last submit before it was cloned per student; it is handed to
     * callApi and read from there.
     */
    private JSONObject objArrear = new JSONObject();
    /**
     * The default revenue account row, used as Sub_Category_Account_Id when a new billable item is
     * created.
     */
    private HashMap<String, String> mapRevenueInvoice = new HashMap<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so the buttons and fields set up by initUI already exist here.
        super.onActivityCreated(savedInstanceState);
        dbHelper = new DatabaseHelper(getActivity());
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Only arguments that come from the household screen set the students. With "4,9,12"
            // there are three ids, which is more than two, so the button reads "3 students
            // selected"; with one or two ids it shows student_name.
            if (bundle.containsKey("fromUI") &&
                    bundle.getString("fromUI").equalsIgnoreCase("HouseHold")) {
                selectedStudent = bundle.getString("student_id");
                selectedStudentName = bundle.getString("student_name");
                String strStudListIds[] = selectedStudent.split(",");
                if (strStudListIds.length > 2) {
                    btnSelectStudent.setText(strStudListIds.length + " students selected");
                } else {
                    btnSelectStudent.setText(selectedStudentName);
                }
            }
        } else {
            // Without arguments the fragment is popped from the back stack, but the loaders below
            // still run on this call.
            getActivity().getSupportFragmentManager().popBackStack();
        }

        // Order matters: branches first, then the cached classroom, currency and item lists (whose
        // item parsing adds the first line row), then the async revenue account fetch.
        setBranch();
        callClassroom();
        getSubAccountID();
    }

    public static HouseHoldBilling newInstance(Bundle bundle) {
        HouseHoldBilling houseHoldBilling = new HouseHoldBilling();
        houseHoldBilling.setArguments(bundle);
        return houseHoldBilling;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // When setView accepts the retained view it is returned as it is, so initUI and its
        // listeners are not attached a second time.
        if (setView(view) != null) {
            return view;
        } else {
            view = inflater.inflate(R.layout.householdbilling_layout, container, false);
        }
        pref = new UserPreference(getActivity());
        initUI(view);
        setTitle("House Hold Billing");

        return view;
    }

    private void initUI(View view) {
        tvDate = (TextView) view.findViewById(R.id.tvdate);
        tvListDialogHeader = (TextView) view.findViewById(R.id.tvheader1);
        etDueDate = (EditText) view.findViewById(R.id.etduedate);
        etComment = (EditText) view.findViewById(R.id.etcomment);
        etCreatedDate = (EditText) view.findViewById(R.id.edtdate);
        // The created date starts as today's date in UI format; the editable date field is hidden
        // until the edit icon is tapped.
        tvDate.setText(Utils.getCurrentDateUI());

        btnSelectStudent = (Button) view.findViewById(R.id.btnselectstudents);
        btnCreateBill = (Button) view.findViewById(R.id.btncreatebill);
        spCurrency = (AutoCompleteTextView) view.findViewById(R.id.spcurrency);
        spRevenueAccountType = (AutoCompleteTextView) view.findViewById(R.id.sprevenueaccounttype);
        spBranch = (AutoCompleteTextView) view.findViewById(R.id.spbranch);
        spSchoolTerm = (AutoCompleteTextView) view.findViewById(R.id.spschoolterm);
        spBillType = (AutoCompleteTextView) view.findViewById(R.id.spbilltype);
        chkSummaryBill = (CheckBox) view.findViewById(R.id.chksummarybill);

        chkCloseBalance = (CheckBox) view.findViewById(R.id.chkcloseblance);
        chkApplyAdvancePayment = (CheckBox) view.findViewById(R.id.chkadvance);
        chkVisible = (CheckBox) view.findViewById(R.id.chkvisible);

        chkItemBalance = (CheckBox) view.findViewById(R.id.chkcloseblanceitem);
        chkItemAdvance = (CheckBox) view.findViewById(R.id.chkadvanceitem);

        chkTag = (CheckBox) view.findViewById(R.id.chktag);
        relDate = (RelativeLayout) view.findViewById(R.id.reldate);
        relDate.setVisibility(View.GONE);
        strClass = getResources().getStringArray(R.array.classroom);
        strCurrency = getResources().getStringArray(R.array.currency);
        strGroup = getResources().getStringArray(R.array.selectgroup);
        strStudent = getResources().getStringArray(R.array.studentarray);
        strRevenueAccountType = getResources().getStringArray(R.array.revenue_account_type);
        // Arrays.asList gives a fixed-size list, so the bill-type choices cannot be changed later;
        // they are only read for matching and for the Transaction_Category value.
        listBillType = Arrays.asList(getResources().getStringArray(R.array.bill_type));
        spBillType.setAdapter(spinnerAdap2(listBillType));

        chkSendNotification = (CheckBox) view.findViewById(R.id.chksendnotification);
        layoutforItems = (LinearLayout) view.findViewById(R.id.layoutforitems);
        llayout = (LinearLayout) view.findViewById(R.id.llayout);
        llheadersItem = (LinearLayout) view.findViewById(R.id.llheadersitem);
        relCloseBalance = (RelativeLayout) view.findViewById(R.id.relclosebalance);
        scrollMain = (ScrollView) view.findViewById(R.id.scrollmain);
        scrollMain.setVisibility(View.VISIBLE);

        // The branch row stays in its layout default state unless a branch cache exists, in which
        // case it is shown.
        if (pref.getBranchCache().trim().length() > 0) {
            view.findViewById(R.id.relbranch).setVisibility(View.VISIBLE);
        }


        // Toggles between the read-only date text and the editable created-date row. Submit uses
        // the typed created date only while that row is visible.
        view.findViewById(R.id.imgedit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (relDate.getVisibility() == View.GONE) {
                    tvDate.setVisibility(View.GONE);
                    relDate.setVisibility(View.VISIBLE);
                } else {
                    relDate.setVisibility(View.GONE);
                    tvDate.setVisibility(View.VISIBLE);
                }
            }
        });

        ImageView imgRevenueAccount = (ImageView) view.findViewById(R.id.imgrevenueaccount);
        ImageView imgCurrency = (ImageView) view.findViewById(R.id.imgcurrency);
        ImageView imgBranch = (ImageView) view.findViewById(R.id.imgbranch);
        ImageView imgSchoolTerm = (ImageView) view.findViewById(R.id.imgschoolterm);
        ImageView imgBillType = (ImageView) view.findViewById(R.id.imgbilltype);

        // The lists handed over here are the same objects later filled in place with clear and
        // add, which is why the loaders never assign new lists to these fields.
        setDropdownFilter(spRevenueAccountType, imgRevenueAccount, listReveneAccount);
        setDropdownFilter(spCurrency, imgCurrency, listCurrency);
        setDropdownFilter(spBranch, imgBranch, listBranch);
        setDropdownFilter(spSchoolTerm, imgSchoolTerm, listSchoolTerm);
        setDropdownFilter(spBillType, imgBillType, listBillType);

        setDefaultSpinnerCurrency();

        // Leaves the balance or advance screen and brings back the form and action bar without
        // sending anything.
        view.findViewById(R.id.imgback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relCloseBalance.setVisibility(View.GONE);
                scrollMain.setVisibility(View.VISIBLE);
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
            }
        });
        // Picks the next step on the balance or advance screen. With balances chosen, a button
        // reading "create bill" while advance is also chosen means the advance list is showing, so
        // advances are added next. Otherwise the balance list is showing: arrears are added if the
        // Arrears item exists and rows were fetched. With only advance chosen, advances are added.
        btnCreateBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkCloseBalance.isChecked() || chkItemBalance.isChecked()) {
                    // setStudentBalance labels this button "apply advance payment" when advance is
                    // also chosen and setStudentAdvance labels it "create bill", so the button
                    // text tells which list is on screen.
                    if (btnCreateBill.getText().toString().equalsIgnoreCase(getString(R.string.createbill))
                            && (chkApplyAdvancePayment.isChecked() || chkItemAdvance.isChecked())) {
                        addAdvancePayment();
                    } else {
                        if (arrearMap.size() == 0) {
                            Utils.showToast(getActivity(), "Arrears not setup for school. Please contact the admin.");
                        } else {
                            if (listOfStudentBalance.size() == 0) {
                                Utils.showToast(getActivity(), "There are no arrears for selected records");
                            } else {
                                addArrears();
                            }
                        }
                    }
                } else if (chkApplyAdvancePayment.isChecked() || chkItemAdvance.isChecked()) {
                    addAdvancePayment();
                }
            }
        });
        // Both date icons share one listener, which picks the field to fill from the icon's id.
        view.findViewById(R.id.imgduedate).setOnClickListener(mShowDatePickerDueDate);
        view.findViewById(R.id.imgdate).setOnClickListener(mShowDatePickerDueDate);
        view.findViewById(R.id.btnsubmit).setOnClickListener(submitClick);
        tvTotalAmount = (TextView) view.findViewById(R.id.tvtotalamount);
        // Adds a blank line item using the first billable item and redraws every row.
        view.findViewById(R.id.btnadditem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setData(1);
            }
        });


        chkSendNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The click has already toggled the box before this runs, so the code sets the
                // final state itself. Without permission the box is cleared; when it was already
                // confirmed, a click clears it; otherwise a dialog that cannot be cancelled
                // decides between checked and unchecked.
                if (pref.getPERMISSION_SENDBILLNOTIFICATION()) {
                    if (isCheck2) {
                        chkSendNotification.setChecked(false);
                        isCheck2 = false;
                    } else {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        alertDialog.setTitle(getString(R.string.notification));
                        alertDialog.setMessage(getString(R.string.pushmessage_bills));
                        alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                chkSendNotification.setChecked(true);
                                isCheck2 = true;
                            }
                        });
                        alertDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                chkSendNotification.setChecked(false);
                                isCheck2 = false;
                            }
                        });
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                    }
                } else {
                    chkSendNotification.setChecked(false);
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                    isCheck2 = false;
                }

            }
        });

        chkSummaryBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Summary-bill output uses the same send-notification permission; without it the
                // box is cleared at once.
                if (!pref.getPERMISSION_SENDBILLNOTIFICATION()) {
                    chkSummaryBill.setChecked(false);
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                }

            }
        });

        chkApplyAdvancePayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bill-level and item-level advance are exclusive. Without permission the
                // bill-level box is forced back on with item-level off. Unchecking with permission
                // is undone until the user confirms Yes; checking it clears the item-level box.
                if (!pref.getPERMISSION_APPLYADVANCEPAYMENT()) {
                    chkApplyAdvancePayment.setChecked(true);
                    chkItemAdvance.setChecked(false);
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                } else if (!chkApplyAdvancePayment.isChecked()) {
                    chkApplyAdvancePayment.setChecked(true);
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle("Apply Advance Payment");
                    alertDialog.setMessage("Unchecking this option means excess payments from students would not be added to this bill. " +
                            "Are you sure you want to exclude excess payments from this bill?");
                    alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            chkApplyAdvancePayment.setChecked(false);
                        }
                    });
                    alertDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            chkApplyAdvancePayment.setChecked(true);
                            chkItemAdvance.setChecked(false);
                        }
                    });
                    alertDialog.show();
                } else {
                    chkItemAdvance.setChecked(false);
                }
            }
        });
        chkItemAdvance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the bill-level handler: the item-level box cannot be switched off
                // without permission or confirmation, and checking it clears the bill-level box.
                if (!pref.getPERMISSION_APPLYADVANCEPAYMENT()) {
                    chkItemAdvance.setChecked(true);
                    chkApplyAdvancePayment.setChecked(false);
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                } else if (!chkItemAdvance.isChecked()) {
                    chkItemAdvance.setChecked(true);
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle("Apply Advance Payment");
                    alertDialog.setMessage("Unchecking this option means excess payments from students would not be added to this bill. " +
                            "Are you sure you want to exclude excess payments from this bill?");
                    alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            chkItemAdvance.setChecked(false);
                        }
                    });
                    alertDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            chkItemAdvance.setChecked(true);
                            chkApplyAdvancePayment.setChecked(false);
                        }
                    });
                    alertDialog.show();
                } else {
                    chkApplyAdvancePayment.setChecked(false);
                }
            }
        });
        // Whole-balance closing and item-level closing exclude each other; checking one clears the
        // other.
        chkCloseBalance.setOnClickListener(v -> {
            if (chkCloseBalance.isChecked()) {
                chkItemBalance.setChecked(false);
            }
        });
        chkItemBalance.setOnClickListener(v -> {
            if (chkItemBalance.isChecked()) {
                chkCloseBalance.setChecked(false);
            }
        });
        chkVisible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkbox becomes the bill Status: checked sends "Active" and unchecked
                // "Inactive". Without permission, or until the user confirms, it is kept checked.
                if (!pref.getPERMISSION_APPLYADVANCEPAYMENT()) {
                    chkVisible.setChecked(true);
                    Utils.showToast(getActivity(), getString(R.string.permissionmsg));
                } else if (!chkVisible.isChecked()) {
                    chkVisible.setChecked(true);
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle("Make Bill Visible To Parents");
                    alertDialog.setMessage("Unchecking this  option means that Parents would not be able to view the bill you are about to create in gBook. " +
                            "Are you sure you want to prevent the Parents from seeing this bill?");
                    alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            chkVisible.setChecked(false);
                        }
                    });
                    alertDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            chkVisible.setChecked(true);
                        }
                    });
                    alertDialog.show();
                }
            }
        });
    }

    private void setBranch() {
        // Branch handling is set up only when the school has branches; with exactly one branch it
        // is preselected.
        if (listOfBranch.size() > 0) {
            try {
                spBranch.setAdapter(spinnerAdap2(listBranch));

                if (listBranch.size() == 1) {
                    spBranch.setText(listBranch.get(0));
                }
                spBranch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The typed or picked text must match a branch name exactly (contains and
                        // indexOf are case-sensitive) before classrooms are filtered by that
                        // branch's Branch_Identifier.
                        String strBranch = spBranch.getText().toString();
                        if (listBranch.contains(strBranch)) {
                            setClassroomBranch(listOfBranch.get(listBranch.indexOf(strBranch)).
                                    get("Branch_Identifier"));
                        }
                    }
                });

                spBranch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Clearing the branch text undoes the filter by copying every classroom
                        // back in and rebuilding the name list from it.
                        if (editable.toString().trim().length() == 0) {
                            listofClassRoom = new ArrayList<>(masterListOfClasses);
                            listClassroom.clear();
                            for (HashMap<String, String> mapclassroom : listofClassRoom) {
                                listClassroom.add(mapclassroom.get("Classroom_Name"));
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
     * Keeps the classrooms whose Branch_Identifier matches the given id, ignoring case, then
     * rebuilds the name list in the same order so the two lists stay index-aligned.
     */
    private void setClassroomBranch(String iId) {
        listofClassRoom.clear();
        listClassroom.clear();
        for (HashMap<String, String> mapclassrooms : masterListOfClasses) {
            if (iId.equalsIgnoreCase(mapclassrooms.get("Branch_Identifier"))) {
                listofClassRoom.add(mapclassrooms);
            }
        }

        for (HashMap<String, String> mapclassroom : listofClassRoom) {
            listClassroom.add(mapclassroom.get("Classroom_Name"));
        }
    }

    View.OnClickListener submitClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checks run in a fixed order and only the first failure is shown. A school term,
            // branch (skipped when SchoolBranch.hasAllBranches), known currency, valid due date,
            // due date checked against the created date with Utils.isEndDateBefore, at least one
            // item, a positive total, a revenue account and a comment are all needed.
            String strDueDate = etDueDate.getText().toString().trim();
            String strCommment = etComment.getText().toString().trim();
            String strCreatedDate = etCreatedDate.getText().toString().trim();
            // Per-student state from an earlier attempt is dropped, so the later steps see only
            // the students of this submit.
            balAdvanceType = "";
            studMap.clear();
            studJSONMap.clear();

            String strSchoolTerm = spSchoolTerm.getText().toString();
            if (!listSchoolTerm.contains(strSchoolTerm)) {
                Utils.showToast(getActivity(), getString(R.string.select_school_term));
                spSchoolTerm.requestFocus();

            } else if (SchoolBranch.hasAllBranches ? false : !listBranch.contains(spBranch.getText().toString())) {

                Utils.showToast(getActivity(), getString(R.string.select_branch));
            } else if (!listCurrency.contains(spCurrency.getText().toString())) {

                Utils.showToast(getActivity(), strCurrency[0]);
            } else if (strDueDate.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.select) + " " + getString(R.string.billduedate));
            } else if (!Utils.chkUIDateIsValid(strDueDate)) {
                Utils.showToast(getActivity(), getString(R.string.datevaliderror));
            } else if (Utils.isEndDateBefore(strCreatedDate, strDueDate)) {
                Utils.showToast(getActivity(), getString(R.string.date_passed));
            } else if (listofItems.size() == 0) {
                Utils.showToast(getActivity(), getString(R.string.add_one_bill));
            } else if (totalAmount <= 0) {
                Utils.showToast(getActivity(), getString(R.string.bill_less_zero));
            } else if (glAccountIdentifier == 0) {
                Utils.showToast(getActivity(), strRevenueAccountType[0]);
            } else if (strCommment.length() == 0) {
                Utils.showToast(getActivity(), getString(R.string.enter) + " " + getString(R.string.comments));
            } else {
                try {
                    // The currency text was checked against listCurrency above, so indexOf finds a
                    // real row here.
                    String strCurrencyId = listofCurrency.get(listCurrency.indexOf(spCurrency.getText().toString())).get("Currency_Identifier");
                    final JSONObject objMain = new JSONObject();
                    objMain.put("Currency_Identifier", Integer.parseInt(strCurrencyId));
                    objMain.put("Amount", totalAmount);
                    objMain.put("School_Identifier", Integer.parseInt(pref.getSchoolId()));
                    // Fields common to every student's bill; Amount is the main-form total and is
                    // later replaced per student by changeStudentTotalAmount.
                    objMain.put("Due_Date", Utils.getFormatDateAPI(strDueDate));
                    objMain.put("GL_Account_Type_Identifier", glAccountIdentifier);
                    objMain.put("Transaction_Scope", "classroom");
                    objMain.put("Bill_Status", "Unpaid");
                    objMain.put("Payer_Payee", "Legal Guardian");
                    objMain.put("User_Identifier", pref.getUserId());
                    objMain.put("Created_By", pref.getName());
                    objMain.put("Updated_By", pref.getName());
                    objMain.put("Transaction_Description", strCommment);
                    objMain.put("Trasaction_Type", "Student Bill");
                    // Branch_Identifier is sent only when the branch text names a known branch;
                    // with hasAllBranches and an empty branch field it is left out.
                    if (listBranch.contains(spBranch.getText().toString())) {
                        String strBranch = spBranch.getText().toString();
                        objMain.put("Branch_Identifier", Integer.valueOf(listOfBranch.get(listBranch.indexOf(strBranch)).get("Branch_Identifier")));
                    }

                    // A failure while working out the created date does not stop the bill
                    try {
                        // Picks Created_Datetime from three dates in dd/MM/yyyy: today, term begin
                        // and term end. A typed date inside the term, ends included, is sent as
                        // typed. Otherwise, if today is before the term begins, the begin date is
                        // sent; if today is after it ends, the end date is sent; any other case
                        // sends no Created_Datetime.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

                        //Current date
                        String outputDate = Utils.getCurrentDateUI();
                        Date date1 = dateFormat.parse(outputDate);
                        // The term was checked above, so termInd points at a real term.
                        int termInd = listSchoolTerm.indexOf(spSchoolTerm.getText().toString());
                        strNextTermDate = listOfSchoolTerm.get(termInd).get("Begin_Date");
                        String endDate = listOfSchoolTerm.get(termInd).get("End_Date");
                        // An empty Begin_Date is not converted; parsing it then throws, the inner
                        // catch takes it, and the bill goes without Created_Datetime.
                        if (strNextTermDate.trim().length() > 0) {
                            strNextTermDate = Utils.getDateForAPP(strNextTermDate);
                            endDate = Utils.getDateForAPP(endDate);
                        }
                        Date date2 = dateFormat.parse(strNextTermDate);
                        Date date3 = dateFormat.parse(endDate);


                        if (relDate.getVisibility() == View.VISIBLE && Utils.chkUIDateIsValid(etCreatedDate.getText().toString())) {

                            Date inputEdtDate = dateFormat.parse(etCreatedDate.getText().toString());

                            if ((inputEdtDate.after(date2) || inputEdtDate.equals(date2))
                                    && (inputEdtDate.before(date3) || inputEdtDate.equals(date3))) {
                                objMain.put("Created_Datetime", Utils.sendDateToApi(etCreatedDate.getText().toString()));
                            } else if (date1.before(date2)) {
                                objMain.put("Created_Datetime", Utils.sendDateToApi(strNextTermDate));

                            } else if (date1.after(date3)) {
                                objMain.put("Created_Datetime", Utils.sendDateToApi(endDate));
                            }
                        } else if (date1.before(date2)) {
                            objMain.put("Created_Datetime", Utils.sendDateToApi(strNextTermDate));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    if (chkSendNotification.isChecked()) {
                        objMain.put("Send_Notification", 1);
                    } else {
                        objMain.put("Send_Notification", 0);
                    }
                    if (chkSummaryBill.isChecked()) {
                        objMain.put("Show_Bill_On_Invoice", 1);
                    } else {
                        objMain.put("Show_Bill_On_Invoice", 0);
                    }
                    if (chkVisible.isChecked()) {
                        objMain.put("Status", "Active");
                    } else {
                        objMain.put("Status", "Inactive");
                    }
                    // Transaction_Category and School_Term_Identifier are added only when their
                    // text matches a known entry.
                    if (listBillType.contains(spBillType.getText().toString())) {
                        objMain.put("Transaction_Category", spBillType.getText().toString());
                    }
                    if (listSchoolTerm.contains(strSchoolTerm)) {
                        objMain.put("School_Term_Identifier", Integer.valueOf(listOfSchoolTerm.get(listSchoolTerm.indexOf(strSchoolTerm)).get("School_Term_Identifier")));
                    }

                    // Students are checked only after the base bill is built; returning here
                    // leaves studMap and studJSONMap empty, so no later step has anything to send.
                    if (selectedStudent.trim().length() == 0) {
                        Utils.showToast(getActivity(), strStudent[0]);
                        return;
                    }

                    JSONArray objArr = new JSONArray();

                    String[] studentList = selectedStudent.split(",");
                    // Each student gets new HashMap copies of every line item, so discounts or
                    // opt-outs set for one student in the editor do not reach others or the main
                    // form.
                    for (int ar = 0; ar < studentList.length; ar++) {
                        objArr.put(Integer.parseInt(studentList[ar]));
                        ArrayList<HashMap<String, String>> dupliastlist = new ArrayList<>();
                        for (HashMap<String, String> mapitems : listofItems) {
                            dupliastlist.add(new HashMap<>(mapitems));
                        }
                        studMap.put(studentList[ar], dupliastlist);
                    }
                    // Bills from this screen are always student-scoped, so the arrears and advance
                    // fetches use the student id list.
                    balAdvanceType = "Student";
                    objMain.put("Activity_Log_Data", userActivityLog(pref.getUserId(), "Financial Management", "Create Selective Student Bill"));

                    for (int ar = 0; ar < studentList.length; ar++) {

                        // Copying through toString gives each student an object independent of
                        // objMain and of each other, holding only that student's id in
                        // Student_Identifiers, so one bill is posted per student.
                        JSONObject newObjMain = new JSONObject(objMain.toString());
                        JSONArray objArr1 = new JSONArray();
                        objArr1.put((Integer.valueOf(studentList[ar])));
                        newObjMain.put("Student_Identifiers", objArr1);
                        studJSONMap.put(studentList[ar], newObjMain);
                    }

                    objArrear = objMain;

                    // Nothing is sent yet; the per-student editor must be confirmed to go on.
                    sortItems();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    };

    private View.OnClickListener mShowDatePickerDueDate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePickerFragment datePickerFragment = new DatePickerFragment();
            int id = v.getId();
            // The same picker fills either the created-date field or the due-date field, chosen by
            // the id of the tapped icon.
            if (id == R.id.imgdate) {
                datePickerFragment.setEditTextToDisplay(etCreatedDate);
            } else if (id == R.id.imgduedate) {
                datePickerFragment.setEditTextToDisplay(etDueDate);
            }
            datePickerFragment.show(getChildFragmentManager(), null);
        }
    };

    private void finalProcess() {
        // Decision after the per-student items are set: no balance and no advance posts at once;
        // advance only fetches advances; any balance option fetches arrears first, and advances
        // are handled later from the balance screen.
        if (!chkCloseBalance.isChecked() && !chkItemBalance.isChecked()) {

            if (!chkApplyAdvancePayment.isChecked() && !chkItemAdvance.isChecked()) {
                callApi(objArrear);
            } else {
                getStudentAdvanceBalance();
            }
        } else {
            getStudentBalance();
        }
    }

    private void callApi(JSONObject object) {

        // Sends each entry of studJSONMap as its own POST. v counts requests as they are started,
        // so only the callback whose number equals the map size, the last one started, resets
        // isCalling and handles the result; other successes are not looked at. Any failure resets
        // isCalling and shows the error.
        if (!isCalling) {
            isCalling = true;
            int v = 0;
            Set<String> set = studJSONMap.keySet();
            for (String st : set) {
                v++;
                JSONObject objMain = studJSONMap.get(st);
                Map<String, String> map = new HashMap<>();
                map.put("url", Constant.URL + "transaction/student_selective_billing");
                map.put("body", objMain.toString());
                map.put("title", getString(R.string.createselectiveinvoicebill));

                final int finalInd = v;
                new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            if (finalInd == studJSONMap.size()) {
                                isCalling = false;
                                // A "status" key means success and offers the bill review for that
                                // last posted object; an "Offline" key instead shows
                                // displaySuccessAlert with the raw response.
                                JSONObject object = new JSONObject(response);
                                if (object.has("status") || object.has("Offline")) {
                                    if (object.has("status")) {
                                        Utils.showAlert(getActivity(), "Success", "Successfully sent");
                                        redirectToInvoiceBillReport(objMain);
                                    } else {
                                        displaySuccessAlert(response);
                                    }

                                    if (isPopBack) {
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    } else {
                                        // Resets the form for a new bill. The currency text is
                                        // cleared, but spCurrencyIndex is kept, so setData(1)
                                        // writes the chosen symbol back while adding one fresh
                                        // blank row.
                                        spCurrency.setText("");
                                        classId = 0;
                                        chkSendNotification.setChecked(false);
                                        chkSummaryBill.setChecked(false);
                                        chkCloseBalance.setChecked(false);
                                        isCheck = false;
                                        isCheck2 = false;
                                        etDueDate.setText("");
                                        etComment.setText("");
                                        totalAmount = 0;
                                        tvTotalAmount.setText(getString(R.string.total_amount) + ": 0");
                                        listofItems.clear();
                                        setData(1);
                                        relCloseBalance.setVisibility(View.GONE);
                                        scrollMain.setVisibility(View.VISIBLE);
                                        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A response that is not JSON is shown as it came in a "Note" alert.
                            Utils.showAlert(getActivity(), "Note", response);
                        }
                    }

                    @Override
                    public void onFailed(String response) {
                        isCalling = false;
                        displayErrorAlert(response);
                    }
                });
            }
        }
    }

    private void getStudentBalance() {
        // Fetches arrears for the selected students in the chosen currency. Ids are joined with
        // "|", so "4,9,12" is sent as array_id=4|9|12; item-level closing adds detail=1 so the
        // rows come per brought-forward line item.
        llayout.removeAllViews();
        listOfStudentBalance.clear();
        String strCurrency_Id = listofCurrency.get(listCurrency.indexOf(spCurrency.getText().toString())).get("Currency_Identifier");
        String strCurrencySym = listofCurrency.get(listCurrency.indexOf(spCurrency.getText().toString())).get("Currency_Short_Symbol");
        Map<String, String> map = new HashMap<>();
        String urlStr = Constant.URL + "student_arrears?type=" + balAdvanceType + "&curr_id=" + strCurrency_Id;
        String strArray[] = null;
        // Only the Student branch can match on this screen, because submit always sets
        // balAdvanceType to "Student".
        if (balAdvanceType.equalsIgnoreCase("Class wide")) {
            strArray = selectedClassroom.split(",");
        } else if (balAdvanceType.equalsIgnoreCase("student")) {
            strArray = selectedStudent.split(",");
        } else if (balAdvanceType.equalsIgnoreCase("group")) {
            strArray = selectedGroups.split(",");
        }

        if (strArray != null) {
            StringBuilder stringBuilder = new StringBuilder();
            for (String st : strArray) {
                stringBuilder.append(st);
                stringBuilder.append("|");
            }
            // The last character is dropped to remove the trailing "|"; the split always gives at
            // least one element, so there is one to remove.
            urlStr = urlStr + "&array_id=" + stringBuilder.toString().substring(0, stringBuilder.toString().length() - 1);
        }

        if (chkItemBalance.isChecked()) {
            urlStr = urlStr + "&detail=1";
        }

        map.put("url", urlStr);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray array = new JSONArray(response);
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            HashMap<String, String> map1 = new HashMap<>();
                            JSONObject object = array.getJSONObject(i);
                            map1.put("First_Name", object.getString("First_Name"));
                            map1.put("Middle_Name", object.getString("Middle_Name"));
                            map1.put("Last_Name", object.getString("Last_Name"));
                            map1.put("Currency_Short_Symbol", strCurrencySym);
                            // Each row carries up to three foreign-currency slots and a base slot;
                            // the amount is taken from whichever slot's identifier equals the
                            // chosen currency id. A row matching none is skipped.
                            if (getText(strCurrency_Id).equalsIgnoreCase(object.getString("Foreign_Currency_Identifier_1"))) {
                                map1.put("Arrears", convertNullToZerp(object.getString("Arrears_Currency_1_Amt")));
                            } else if (getText(strCurrency_Id).equalsIgnoreCase(object.getString("Foreign_Currency_Identifier_2"))) {
                                map1.put("Arrears", convertNullToZerp(object.getString("Arrears_Currency_2_Amt")));
                            } else if (getText(strCurrency_Id).equalsIgnoreCase(object.getString("Foreign_Currency_Identifier_3"))) {
                                map1.put("Arrears", convertNullToZerp(object.getString("Arrears_Currency_3_Amt")));
                            } else if (getText(strCurrency_Id).equalsIgnoreCase(object.getString("Base_Currency_Identifier"))) {
                                map1.put("Arrears", convertNullToZerp(object.getString("Arrears_Base_Currency_Amt")));
                            } else {
                                continue;
                            }

                            map1.put("BF_Line_Item_Identifier", object.getString("BF_Line_Item_Identifier"));
                            map1.put("Line_Item_Name", object.getString("Line_Item_Name"));
                            map1.put("Line_Item_Description", object.getString("Line_Item_Description"));
                            map1.put("Student_Identifier", object.getString("Student_Identifier"));
                            map1.put("Classroom_Name", object.getString("Classroom_Name"));
                            map1.put("Classroom_Identifier", object.getString("Classroom_Identifier"));
                            map1.put("isSelected", "false");

                            listOfStudentBalance.add(map1);
                        }
                    }
                } catch (Exception e) {
                    // A response that is not a JSON array is shown through displayMessage; the
                    // size check below still runs with whatever rows were parsed.
                    displayMessage(response);
                }

                // With arrears, a note explains why notifications are off (setStudentLineItems
                // already set Send_Notification to "0") and the balance list opens. Without
                // arrears both balance boxes are cleared and the bill continues as if balances had
                // not been chosen.
                if (listOfStudentBalance.size() > 0) {
                    Utils.showAlert(getActivity(), "Note", "Balance brought forward might take some time to reconcile hence notification would not be sent for the created bills. \nPlease use the Resend Bill Notification feature to send the bill notifications.");
                    setStudentBalance();
                } else {
                    Utils.showToast(getActivity(), "There are no unpaid bills for the selected student(s)");
                    chkItemBalance.setChecked(false);
                    chkCloseBalance.setChecked(false);
                    if (!chkApplyAdvancePayment.isChecked() && !chkItemAdvance.isChecked()) {
                        callApi(objArrear);
                    } else {
                        getStudentAdvanceBalance();
                    }
                }
            }

            @Override
            public void onFailed(String response) {
                displayErrorAlert(response);
            }
        });
    }

    private void setStudentBalance() {

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        scrollMain.setVisibility(View.GONE);
        relCloseBalance.setVisibility(View.VISIBLE);
        tvListDialogHeader.setText(getString(R.string.close_student_balance));
        // The button label tells the create-bill handler which step comes next, see its comment in
        // initUI.
        if (!chkApplyAdvancePayment.isChecked() && !chkItemAdvance.isChecked()) {
            btnCreateBill.setText(getString(R.string.createbill));
        } else {
            btnCreateBill.setText(getString(R.string.apply_advance_payment));
        }
        llayout.removeAllViews();
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        ArrayList<HashMap<String, String>> listofStudentBalance = new ArrayList<>();
        // In item mode, rows with the same Student_Identifier are merged into copies whose Arrears
        // are summed, so a student with line rows of 100 and 50 shows one row of 150.0; the shared
        // list keeps the single rows for detail views and reconciliation.
        if (chkItemBalance.isChecked()) {
            // Merge item-level balances into one row per student
            for (HashMap<String, String> mapData : this.listOfStudentBalance) {
                boolean isExists = false;
                for (int posi = 0; posi < listofStudentBalance.size(); posi++) {
                    HashMap<String, String> mapSub = listofStudentBalance.get(posi);
                    if (getText(mapSub.get("Student_Identifier")).equalsIgnoreCase(mapData.get("Student_Identifier"))) {
                        mapSub.put("Arrears", String.valueOf(Double.parseDouble(convertNullToZerp(mapSub.get("Arrears")))
                                + Double.parseDouble(convertNullToZerp(mapData.get("Arrears")))));
                        listofStudentBalance.set(posi, mapSub);
                        isExists = true;
                        break;
                    }
                }
                if (!isExists) {
                    listofStudentBalance.add(new HashMap<String, String>(mapData));
                }
            }
        } else {
            // In whole-balance mode the shown list is the shared list itself, so each row's index
            // is its index in listOfStudentBalance.
            listofStudentBalance = this.listOfStudentBalance;
        }

        for (int ind = 0; ind < listofStudentBalance.size(); ind++) {
            View view = layoutInflater.inflate(R.layout.rowclosestudentbalance, llayout, false);
            view.setTag(ind);
            TextView tvName = view.findViewById(R.id.tvname);
            TextView tvAmount = view.findViewById(R.id.tvamount);
            TextView tvClass = view.findViewById(R.id.tvclass);
            LinearLayout llayoutSub = view.findViewById(R.id.llayout);
            final ImageView imgArrow = view.findViewById(R.id.imgarrow);
            final ToggleButton tbSelect = (ToggleButton) view.findViewById(R.id.tbselect);
            tbSelect.setTag(ind);

            HashMap<String, String> map = listofStudentBalance.get(ind);
            tvName.setText(map.get("First_Name") + " " + getText(map.get("Middle_Name"))
                    + " " + map.get("Last_Name"));
            tvAmount.setText(map.get("Currency_Short_Symbol") + " "
                    + Utils.dFormatter.format(Double.valueOf(map.get("Arrears"))));
            tvClass.setText(map.get("Classroom_Name"));
            if (map.get("isSelected").equalsIgnoreCase("true")) {
                tbSelect.setChecked(true);
            } else {
                tbSelect.setChecked(false);
            }
            // Only in item mode does the arrow show and the row get its nested list of that
            // student's line-item balances.
            if (chkItemBalance.isChecked()) {
                imgArrow.setVisibility(View.VISIBLE);
                setDetailBalance(llayoutSub, map.get("Student_Identifier"));
            }
            imgArrow.setOnClickListener(v -> {
                if (llayoutSub.getVisibility() == View.VISIBLE) {
                    Utils.animateViewUp(llayoutSub);
                    imgArrow.setImageDrawable(getResources().getDrawable(R.drawable.blue_next));
                } else {
                    Utils.animateViewDown(llayoutSub);
                    imgArrow.setImageDrawable(getResources().getDrawable(R.drawable.blue_down));
                }
            });

            tbSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the row's index in the list shown on screen, and the toggle
                    // writes isSelected on the entry at that index in listOfStudentBalance.
                    int pos = (Integer) tbSelect.getTag();
                    HashMap<String, String> map = listOfStudentBalance.get(pos);
                    if (tbSelect.isChecked()) {
                        map.put("isSelected", "true");
                    } else {
                        map.put("isSelected", "false");
                    }
                    listOfStudentBalance.set(pos, map);
                }
            });
            llayout.addView(view);
        }
    }

    private void setDetailBalance(LinearLayout llayout, String studId) {
        // Builds a row for every balance entry but attaches only those for the given student. Rows
        // are inflated against the fragment's llayout field to get layout params, and then added
        // to the nested layout passed in.
        llayout.removeAllViews();
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        for (int ind = 0; ind < listOfStudentBalance.size(); ind++) {
            View view = layoutInflater.inflate(R.layout.rowlistbalanceforward, this.llayout, false);
            view.setTag(ind);
            TextView tvLeft = (TextView) view.findViewById(R.id.tvleft);
            TextView tvRight = (TextView) view.findViewById(R.id.tvright);
            final HashMap<String, String> map = listOfStudentBalance.get(ind);
            tvLeft.setText(map.get("Line_Item_Description"));
            tvRight.setText(map.get("Currency_Short_Symbol") + " " +
                    Utils.dFormatter.format(Double.valueOf(map.get("Arrears"))));
            if (studId.equalsIgnoreCase(map.get("Student_Identifier"))) {
                llayout.addView(view);
            }
        }
    }

    private void addArrears() {
        try {
            // For each student, every balance row with that student's id becomes an arrears line
            // named and identified by the Arrears billable item, carrying the row's amount,
            // description and BF_Line_Item_Identifier. The list is stored as arrearList on that
            // student's bill.
            String strCurrency_Identifier = listofCurrency.get(listCurrency.indexOf(spCurrency.getText().toString())).get("Currency_Identifier");
            Set<String> set = studJSONMap.keySet();
            for (String stud : set) {
                JSONArray arrayMainList = new JSONArray();
                JSONObject objMain = studJSONMap.get(stud);
                for (HashMap<String, String> mapData : listOfStudentBalance) {
                    JSONObject objMain1 = new JSONObject();
                    objMain1.put("GL_Item_Name", arrearMap.get("School_Invoice_Item_Name"));
                    objMain1.put("GL_Item_Amount", Double.valueOf(mapData.get("Arrears")));
                    objMain1.put("GL_Item_Description", mapData.get("Line_Item_Description"));
                    objMain1.put("School_Invoice_Item_Identifier", arrearMap.get("School_Invoice_Item_Identifier"));
                    objMain1.put("Currency_Identifier", Integer.parseInt(strCurrency_Identifier));
                    objMain1.put("Student_Identifier", Integer.parseInt(mapData.get("Student_Identifier")));
                    objMain1.put("BF_Line_Item_Identifier", mapData.get("BF_Line_Item_Identifier"));

                    if (stud.equalsIgnoreCase(mapData.get("Student_Identifier"))) {
                        arrayMainList.put(objMain1);
                    }
                }

                objMain.put("arrearList", arrayMainList);
                studJSONMap.put(stud, objMain);
            }
            // Without advance the balances are reconciled and posted next; with advance, advances
            // are fetched first, and addAdvancePayment reconciles later.
            if (!chkApplyAdvancePayment.isChecked() && !chkItemAdvance.isChecked()) {
                closeStudentBalance();
            } else {
                getStudentAdvanceBalance();
            }
        } catch (Exception e) {
            // A failure here, such as an Arrears value that is not a number, stops the chain and
            // nothing is posted.
            e.printStackTrace();
        }
    }

    private void closeStudentBalance() {
        String strCurrency_Identifier = listofCurrency.get(listCurrency.indexOf(spCurrency.getText().toString())).get("Currency_Identifier");
        StringBuilder stringBuilderId = new StringBuilder();
        // Collects each student id once. The check wraps the built text in "|", so with "4|9|"
        // already built, id 9 finds "|9|" inside "|4|9|" and is skipped. The list is expected to
        // hold at least one row so that the trailing "|" can be cut off.
        for (HashMap<String, String> mapData : listOfStudentBalance) {
            if (!("|" + stringBuilderId.toString()).contains("|" + getText(mapData.get("Student_Identifier")) + "|")) {
                stringBuilderId.append(mapData.get("Student_Identifier"));
                stringBuilderId.append("|");
            }
        }
        String url = "student_recon_bill?array_id=" + stringBuilderId.toString().substring(0, stringBuilderId.toString().length() - 1)
                + "&curr_id=" + strCurrency_Identifier + "&user_id=" + pref.getUserId();
        final Map<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + url);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    Set<String> set = studJSONMap.keySet();
                    for (String stud : set) {
                        JSONObject objMain = studJSONMap.get(stud);
                        JSONArray arrayMainList = objMain.getJSONArray("arrearList");
                        JSONArray array = new JSONArray(response);
                        HashMap<String, String> mapArray = new HashMap<>();
                        if (!chkItemBalance.isChecked()) {
                            for (int c = 0; c < array.length(); c++) {
                                // Each response row's Related_Id_Student_Id is split on "-". In
                                // whole-balance mode part 0 is the related id and part 1 the
                                // student id, so "31-9" and "32-9" give student 9 the value
                                // "31|32", which is stored as GL_Line_Item_Related on that
                                // student's arrears lines.
                                String strId[] = array.getJSONObject(c).getString("Related_Id_Student_Id").split("-");
                                if (mapArray.containsKey(strId[1])) {
                                    String appendStr = mapArray.get(strId[1]) + "|" + strId[0];
                                    mapArray.put(strId[1], appendStr);
                                } else {
                                    mapArray.put(strId[1], strId[0]);
                                }
                            }

                            if (mapArray.size() > 0) {
                                JSONArray array1 = new JSONArray();
                                for (int i = 0; i < arrayMainList.length(); i++) {
                                    JSONObject obj = arrayMainList.getJSONObject(i);
                                    if (mapArray.containsKey(obj.getString("Student_Identifier"))) {
                                        String strValue = mapArray.get(obj.getString("Student_Identifier"));
                                        obj.put("GL_Line_Item_Related", strValue);
                                    }
                                    array1.put(obj);
                                }
                                objMain.put("arrearList", array1);
                            }
                        } else {
                            // In item mode part 2 is the key instead, matched against each arrears
                            // line's BF_Line_Item_Identifier, so related ids attach per line item
                            // rather than per student.
                            for (int c = 0; c < array.length(); c++) {
                                String strId[] = array.getJSONObject(c).getString("Related_Id_Student_Id").split("-");
                                if (mapArray.containsKey(strId[2])) {
                                    String appendStr = mapArray.get(strId[2]) + "|" + strId[0];
                                    mapArray.put(strId[2], appendStr);
                                } else {
                                    mapArray.put(strId[2], strId[0]);
                                }
                            }
                            if (mapArray.size() > 0) {
                                JSONArray array1 = new JSONArray();
                                for (int i = 0; i < arrayMainList.length(); i++) {
                                    JSONObject obj = arrayMainList.getJSONObject(i);
                                    if (mapArray.containsKey(obj.getString("BF_Line_Item_Identifier"))) {
                                        String strValue = mapArray.get(obj.getString("BF_Line_Item_Identifier"));
                                        obj.put("GL_Line_Item_Related", strValue);
                                    }
                                    array1.put(obj);
                                }
                                objMain.put("arrearList", array1);
                            }
                        }
                    }
                    // The bills are posted after reconciliation; a parse or JSON error in this
                    // handler also goes on to post them, without the related ids.
                    callApi(objArrear);

                } catch (Exception e) {
                    e.printStackTrace();
                    callApi(objArrear);
                }

            }

            @Override
            public void onFailed(String response) {
                displayErrorAlert(response);
            }
        });
    }

    private void getStudentAdvanceBalance() {
        llayout.removeAllViews();
        listOfStudentAdvance.clear();
        // Fetches advance payments for the selected students in the chosen currency, sending the
        // ids "|"-joined as studentids together with the school id.
        String strCurrency_Id = listofCurrency.get(listCurrency.indexOf(spCurrency.getText().toString()))
                .get("Currency_Identifier");
        String strCurrencySym = listofCurrency.get(listCurrency
                .indexOf(spCurrency.getText().toString())).get("Currency_Short_Symbol");
        Map<String, String> map = new HashMap<>();
        String urlStr = Constant.URL + "student/get_all_student_advance?type=" + balAdvanceType + "&curr_id=" + strCurrency_Id;
        String strArray[] = null;
        if (balAdvanceType.equalsIgnoreCase("Class wide")) {
            strArray = selectedClassroom.split(",");
        } else if (balAdvanceType.equalsIgnoreCase("student")) {
            strArray = selectedStudent.split(",");
        } else if (balAdvanceType.equalsIgnoreCase("group")) {
            strArray = selectedGroups.split(",");
        }

        if (strArray != null) {
            StringBuilder stringBuilder = new StringBuilder();
            for (String st : strArray) {
                stringBuilder.append(st);
                stringBuilder.append("|");
            }
            urlStr = urlStr + "&studentids=" + stringBuilder.toString().substring(0, stringBuilder.toString().length() - 1) + "&school_id=" + pref.getSchoolId();
        }

        // In item mode the request also names the billable items on the main form as comma-joined
        // invoice_ids, for example items 5 and 7 give invoice_ids=5,7. This list comes from
        // listofItems, not from any one student's edited copy.
        if (chkItemAdvance.isChecked()) {
            urlStr = urlStr + "&detail=1";
            StringBuilder stringBuilder = new StringBuilder();
            for (HashMap<String, String> mapData : listofItems) {
                stringBuilder.append(mapData.get("School_Invoice_Item_Identifier"));
                stringBuilder.append(",");
            }
            urlStr = urlStr + "&invoice_ids=" + stringBuilder.toString().substring(0, stringBuilder.toString().length() - 1);

        }

        map.put("url", urlStr);
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true, getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String response) {
                boolean isDispatched = false;
                try {
                    JSONArray array = new JSONArray(response);
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            HashMap<String, String> map1 = new HashMap<>();
                            JSONObject object = array.getJSONObject(i);
                            map1.put("First_Name", object.getString("First_Name"));
                            map1.put("Middle_Name", object.getString("Middle_Name"));
                            map1.put("Last_Name", object.getString("Last_Name"));
                            map1.put("Currency_Short_Symbol", strCurrencySym);
                            // Total_Advance_Amount is stored under "Arrears" so that the shared
                            // row layout and addAdvancePayment can read it the same way as
                            // balances.
                            map1.put("Arrears", convertNullToZerp(object.getString("Total_Advance_Amount")));
                            map1.put("Student_Identifier", object.getString("Student_Identifier"));
                            map1.put("Classroom_Name", object.getString("Classroom_Name"));
                            map1.put("Classroom_Identifier", object.getString("Classroom_Identifier"));
                            map1.put("isSelected", "false");

                            listOfStudentAdvance.add(map1);
                        }
                    } else {
                        // An empty result goes straight to the next step (post, or reconcile when
                        // balances are chosen) and sets isDispatched so the fallback below does
                        // not post a second time.
                        isDispatched = true;
                        if (!chkCloseBalance.isChecked() && !chkItemBalance.isChecked()) {

                            callApi(objArrear);

                        } else {
                            closeStudentBalance();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // With rows the advance list opens for review. Without rows a toast is shown, and
                // if no step was started yet (for example after a parse error) the bills are
                // posted.
                if (listOfStudentAdvance.size() > 0) {
                    setStudentAdvance();
                } else {
                    Utils.showToast(getActivity(), "There are no advance payments for the selected student(s)");
                    if (!isDispatched) {
                        callApi(objArrear);
                    }
                }
            }

            @Override
            public void onFailed(String response) {
                displayErrorAlert(response);
            }
        });
    }

    private void setStudentAdvance() {

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        scrollMain.setVisibility(View.GONE);
        relCloseBalance.setVisibility(View.VISIBLE);
        tvListDialogHeader.setText(getString(R.string.apply_advance_payment));
        // The "create bill" label sends the next button click to addAdvancePayment, whether or not
        // balances were chosen.
        btnCreateBill.setText(getString(R.string.createbill));
        llayout.removeAllViews();
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        for (int ind = 0; ind < listOfStudentAdvance.size(); ind++) {
            View view = layoutInflater.inflate(R.layout.rowclosestudentbalance, llayout, false);
            view.setTag(ind);
            TextView tvName = view.findViewById(R.id.tvname);
            TextView tvAmount = view.findViewById(R.id.tvamount);
            TextView tvClass = view.findViewById(R.id.tvclass);
            final ToggleButton tbSelect = (ToggleButton) view.findViewById(R.id.tbselect);
            tbSelect.setTag(ind);
            final HashMap<String, String> map = listOfStudentAdvance.get(ind);
            tvName.setText(map.get("First_Name") + " " + getText(map.get("Middle_Name"))
                    + " " + map.get("Last_Name"));
            tvAmount.setText(map.get("Currency_Short_Symbol") + " "
                    + Utils.dFormatter.format(Double.valueOf(convertNullToZerp(map.get("Arrears")))));
            tvClass.setText(getTextDesk(map.get("Classroom_Name")));
            if (map.get("isSelected").equalsIgnoreCase("true")) {
                tbSelect.setChecked(true);
            } else {
                tbSelect.setChecked(false);
            }

            tbSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (Integer) tbSelect.getTag();
                    HashMap<String, String> map = listOfStudentAdvance.get(pos);
                    if (tbSelect.isChecked()) {
                        map.put("isSelected", "true");
                    } else {
                        map.put("isSelected", "false");
                    }
                    listOfStudentAdvance.set(pos, map);
                }
            });
            llayout.addView(view);
        }
    }

    private void addAdvancePayment() {
        try {
            // For each student, the advance rows with that student's id become AdvanceList entries
            // of amount and id; item-level advance also sets Detail_Advance_Indicator to "1".
            Set<String> set = studJSONMap.keySet();
            for (String stud : set) {
                JSONObject objMain = studJSONMap.get(stud);
                JSONArray arrayMainList = new JSONArray();
                for (HashMap<String, String> mapData : listOfStudentAdvance) {
                    JSONObject objMain1 = new JSONObject();
                    objMain1.put("Advance_Payment_Amount", Double.valueOf(convertNullToZerp(mapData.get("Arrears"))));
                    objMain1.put("Student_Identifier", Integer.parseInt(mapData.get("Student_Identifier")));
                    if (stud.equalsIgnoreCase(mapData.get("Student_Identifier"))) {
                        arrayMainList.put(objMain1);
                    }
                }

                objMain.put("AdvanceList", arrayMainList);
                if (chkItemAdvance.isChecked()) {
                    objMain.put("Detail_Advance_Indicator", "1");
                }

                studJSONMap.put(stud, objMain);
            }


            // When balances were chosen, addArrears already stored arrearList, so reconciliation
            // runs now and posts afterwards; otherwise the bills are posted at once.
            if (chkCloseBalance.isChecked() || chkItemBalance.isChecked()) {
                closeStudentBalance();
            } else {
                callApi(objArrear);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void redirectToInvoiceBillReport(JSONObject objMain) {

        final Dialog dialog = new Dialog(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View promptView = inflater.inflate(R.layout.user_warning_prompt, null, false);
        dialog.setContentView(promptView);

        TextView tvmsg = (TextView) promptView.findViewById(R.id.tvmsg);

        Button btnNeg = (Button) promptView.findViewById(R.id.btnneg);
        Button posButton = (Button) promptView.findViewById(R.id.btnpos);
        Button btnHeader = (Button) promptView.findViewById(R.id.btnheader);
        btnHeader.setText("Review Bills");
        tvmsg.setText("Do you want to review the bills you just created?");

        posButton.setText(getString(R.string.yes));
        btnNeg.setText(getString(R.string.no));

        // The review opens at the Created_Datetime that was sent, or at Utils.getCurrentDate when
        // none was sent or it cannot be read.
        String createdDate;
        if (objMain.has("Created_Datetime")) {
            try {
                createdDate = objMain.getString("Created_Datetime");
            } catch (JSONException e) {
                e.printStackTrace();
                createdDate = Utils.getCurrentDate();
            }
        } else {
            createdDate = Utils.getCurrentDate();
        }

        final String finalDate = createdDate;
        posButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
                // After Yes, a progress dialog is shown for 7000 ms before the invoice bill report
                // opens with that date, passed on through mCommitCallback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Bundle bundle = new Bundle();
                        bundle.putString("Created_Datetime", finalDate);

                        InvoiceBillReportFragment reportFragment = new InvoiceBillReportFragment();
                        reportFragment.setArguments(bundle);
                        mCommitCallback.onFragmentCommit(reportFragment, true);

                    }
                }, 7000);

            }
        });
        btnNeg.setOnClickListener(view -> dialog.dismiss());


        dialog.setCancelable(false);
        dialog.show();
    }

    private void callClassroom() {
        // Clears the line items so that parsing the cached billable items, which calls setData(1),
        // leaves exactly one starting row. Currency is parsed before items because setData reads
        // spCurrencyIndex, which setSpCurrency sets.
        listofItems.clear();
        chkResponseClassroomList(pref.getClassroomCache());
        chkResponseCurrencyList(pref.getCurrencyCache());
        chkResponseGetInvoiceItem(pref.getbillabeItemsCache());

        setTerm();
    }

    private void setSpClassRoom() {

        listClassroom.clear();
        listofClassRoom.clear();
        if (masterListOfClasses != null && masterListOfClasses.size() != 0) {

            // Sorts all classrooms by trimmed lower-case name, then rebuilds both shown lists from
            // the sorted order.
            Collections.sort(this.masterListOfClasses, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                    return lhs.get("Classroom_Name").toLowerCase().trim().compareTo(rhs.get("Classroom_Name").toLowerCase().trim());
                }
            });

            for (HashMap<String, String> mapclassroom : masterListOfClasses) {
                listClassroom.add(mapclassroom.get("Classroom_Name"));
                listofClassRoom.add(mapclassroom);
            }
        }
    }

    private void chkResponseClassroomList(String arg) {
        try {
            // The finally block filters and shows classrooms even if the cache fails to parse, so
            // a bad cache leaves whatever rows were read before the error.
            masterListOfClasses.clear();
            listClassroom.clear();
            JSONArray array = new JSONArray(arg);
            if (array.length() > 0) {

                for (int i = 0; i < array.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    JSONObject object = array.getJSONObject(i);
                    map.put("Classroom_Name", object.getString("Classroom_Name"));
                    map.put("Classroom_Identifier", object.getString("Classroom_Identifier"));
                    map.put("Branch_Identifier", object.getString("Branch_Identifier"));

                    masterListOfClasses.add(map);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            masterListOfClasses = new ArrayList<>(SchoolBranch.filterBranch(masterListOfClasses));
            setSpClassRoom();
        }
    }


    private void chkResponseCurrencyList(String str) {
        try {

            // The items header is hidden first and shown only when more than one currency exists;
            // setSpCurrency runs in the finally block on every outcome.
            llheadersItem.setVisibility(View.GONE);
            listofCurrency.clear();
            listCurrency.clear();
            JSONArray array = new JSONArray(str);
            if (array.length() > 0) {

                for (int i = 0; i < array.length(); i++) {
                    HashMap<String, String> vmap = new HashMap<>();
                    JSONObject jObject = array.getJSONObject(i);

                    vmap.put("Currency_Identifier", jObject.getString("Currency_Identifier"));
                    vmap.put("Currency_Short_Symbol", jObject.getString("Currency_Short_Symbol"));
                    vmap.put("Currency_Name", jObject.getString("Currency_Name"));
                    vmap.put("Country_Name", jObject.getString("Country_Name"));
                    vmap.put("Default_School_Currency", jObject.getString("Default_School_Currency"));
                    listofCurrency.add(vmap);
                }
            }

            if (listofCurrency.size() > 1) {
                llheadersItem.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            setSpCurrency();
        }
    }

    private void chkResponseGetInvoiceItem(String offlineData) {
        try {
            listofInvoice.clear();
            JSONArray jsonArray = new JSONArray(offlineData);

            // Only a non-empty item list redraws the rows; an empty cache leaves listofInvoice
            // empty, and later setData calls show the "no invoice item" toast.
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    map.put("School_Invoice_Item_Identifier", jsonObject.getString("School_Invoice_Item_Identifier"));
                    map.put("School_Invoice_Item_Name", jsonObject.getString("School_Invoice_Item_Name"));
                    map.put("School_Invoice_Item_Description", jsonObject.getString("School_Invoice_Item_Description"));
                    map.put("Default_Amount", jsonObject.getString("Default_Amount"));
                    map.put("GL_Account_Type_Identifier", jsonObject.getString("GL_Account_Type_Identifier"));
                    map.put("Group_Tag", jsonObject.getString("Group_Tag"));
                    listofInvoice.add(map);
                }
                setInvoiceSpinner();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setInvoiceSpinner() {
        listofInvoiceItem = new ArrayList<>();
        arrearMap.clear();
        // Builds the name list in the same order as listofInvoice and keeps the last item named
        // "Arrears" (case ignored) as arrearMap, then adds a blank row with setData(1).
        for (HashMap<String, String> mapinvoice : listofInvoice) {
            listofInvoiceItem.add(mapinvoice.get("School_Invoice_Item_Name"));
            if (mapinvoice.get("School_Invoice_Item_Name").equalsIgnoreCase("Arrears")) {
                arrearMap = mapinvoice;
            }
        }
        setData(1);
    }

    private void setTerm() {

        listOfSchoolTerm = new ArrayList<>(SchoolTerm.listOfSchoolTerm);
        listSchoolTerm.clear();
        for (HashMap<String, String> mapterm : listOfSchoolTerm) {
            listSchoolTerm.add(mapterm.get("Term_Name"));
        }
        // The current term is preselected when SchoolTerm knows one; its text is set before the
        // adapter is attached.
        if (SchoolTerm.currentTermIndex > -1) {
            spSchoolTerm.setText(listSchoolTerm.get(SchoolTerm.currentTermIndex));
        }
        spSchoolTerm.setAdapter(spinnerAdap2(listSchoolTerm));
    }


    /**
     * ind 1 adds a blank row for the first billable item, skipped while newInvoiceCall is true;
     * ind 2 removes the last row; any other value, such as -1 from the detail dialog, only
     * redraws. Every call then rebuilds all row views from listofItems.
     */
    private void setData(int ind) {


        if (spCurrencyIndex > -1) {
            spCurrency.setText(listCurrency.get(spCurrencyIndex));
        }
        if (this.listofInvoice != null && this.listofInvoice.size() != 0) {
            if (ind == 1) {
                if (!newInvoiceCall) {
                    HashMap<String, String> mInvoiceitem = new HashMap<>();
                    mInvoiceitem.put("pos", "0");
                    mInvoiceitem.put("amount", "");
                    mInvoiceitem.put("details", "");
                    mInvoiceitem.put("name", listofInvoice.get(0).get("School_Invoice_Item_Name"));
                    mInvoiceitem.put("School_Invoice_Item_Identifier", listofInvoice.get(0).get("School_Invoice_Item_Identifier"));
                    mInvoiceitem.put("ischecked", "false");
                    mInvoiceitem.put("original_amount", "");
                    mInvoiceitem.put("original_details", "");

                    listofItems.add(mInvoiceitem);
                }

            } else if (ind == 2) {
                if (listofItems.size() != 0) {
                    listofItems.remove(listofItems.size() - 1);
                }
            }

            if (this.listofItems.size() != 0) {
                layoutforItems.removeAllViews();
                // Returns before drawing if the fragment is no longer attached, leaving the row
                // container empty.
                if (getActivity() == null) {
                    return;
                }
                LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                synchronized (this.listofItems) {
                    for (int i = 0; i < listofItems.size(); i++) {
                        final HashMap<String, String> maplist = listofItems.get(i);
                        View view = layoutInflater.inflate(R.layout.rowcreateselectivebill, layoutforItems, false);
                        view.setTag(i);

                        AutoCompleteTextView spItem = view.findViewById(R.id.spitem);
                        ImageView imgItem = view.findViewById(R.id.imgitem);

                        setDropdown(spItem, imgItem);

                        EditText etAmount = view.findViewById(R.id.etamount);
                        EditText etDetails = view.findViewById(R.id.etdetails);
                        ImageView imgAmount = view.findViewById(R.id.imgmore);
                        ImageView imgdelete = view.findViewById(R.id.imgdelete);

                        // The picker text comes from the row's pos, an index into
                        // listofInvoiceItem.
                        spItem.setText(listofInvoiceItem.get(Integer.parseInt(maplist.get("pos"))));

                        List<String> listInvoiceTitles = new ArrayList<>(listofInvoiceItem);

                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item, listInvoiceTitles);
                        arrayAdapter.setDropDownViewResource(R.layout.spinner_item);
                        spItem.setAdapter(arrayAdapter);

                        // A saved discount is applied on each redraw unless the row is opted out:
                        // original_amount 500 with Discount 50 gives amount "450.0".
                        if (maplist.containsKey("Discount") && maplist.containsKey("ischecked") && maplist.get("ischecked").equalsIgnoreCase("false")) {
                            double discount = Double.valueOf(convertNullToZerp(maplist.get("Discount")));
                            double mainAmount = Double.valueOf(convertNullToZerp(maplist.get("original_amount")));
                            maplist.put("amount", String.valueOf(mainAmount - discount));
                            listofItems.set(i, maplist);
                        }

                        // Text is set before the watchers below are attached, so drawing a row
                        // does not write back into its map.
                        etAmount.setText(maplist.get("amount"));
                        etDetails.setText(maplist.get("details"));

                        // An opted-out row shows 0 and is locked; its real amount stays in
                        // original_amount for when the opt-out is undone.
                        if (maplist.containsKey("ischecked") && maplist.get("ischecked").equals("true")) {
                            etAmount.setText("0");
                            etAmount.setEnabled(false);
                            etAmount.setClickable(false);
                            view.findViewById(R.id.relitem).setEnabled(false);
                        }
                        spItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View itemView, int Inamt, long id) {

                                int itemInd = listofInvoiceItem.indexOf(spItem.getText().toString());

                                final int finalInd = (Integer) view.getTag();
                                // Choosing "New" opens the item creation dialog when the user has
                                // permission and remembers this row; the row itself is left
                                // unchanged until the created item comes back.
                                if (spItem.getText().toString().equalsIgnoreCase("New")) {
                                    if (pref.getPERMISSION_SETUPNEWINVOICE()) {
                                        newInvoiceCall = true;
                                        invoiceIndex = (Integer) view.getTag();
                                        showAddInvoiceBillDialog(invoiceIndex);
                                    }
                                } else {
                                    HashMap<String, String> mapInv = listofInvoice.get(itemInd);
                                    HashMap<String, String> mapItem = listofItems.get(finalInd);
                                    HashMap<String, String> mapLayout = new HashMap<>();
                                    String strAmount = mapInv.get("Default_Amount");
                                    EditText etAmount = view.findViewById(R.id.etamount);
                                    // The item's default amount fills the row when the amount is
                                    // empty, or when a different item was picked (pos differs), so
                                    // retyped amounts survive picking the same item again.
                                    if (strAmount != null && !strAmount.equalsIgnoreCase("null")
                                            && strAmount.length() > 0 && etAmount != null) {

                                        if (etAmount.getText().toString().trim().length() == 0) {
                                            mapItem.put("amount", strAmount);
                                            etAmount.setText(strAmount);
                                        } else {
                                            if (!mapItem.get("pos").equals(itemInd + "")) {
                                                mapItem.put("amount", strAmount);
                                                etAmount.setText(strAmount);
                                            }
                                        }
                                    }
                                    mapLayout.put("pos", String.valueOf(itemInd));
                                    mapLayout.put("name", mapInv.get("School_Invoice_Item_Name"));
                                    mapLayout.put("School_Invoice_Item_Identifier",
                                            mapInv.get("School_Invoice_Item_Identifier"));
                                    mapLayout.put("amount", mapItem.get("amount"));

                                    mapLayout.put("details", mapItem.get("details"));
                                    mapLayout.put("original_amount", mapItem.get("original_amount"));
                                    mapLayout.put("original_details", mapItem.get("original_details"));
                                    mapLayout.put("ischecked", mapItem.get("ischecked"));

                                    // The row is replaced by a new map, so any Discount key on the
                                    // old map is not carried over.
                                    listofItems.set(finalInd, mapLayout);
                                    changeTotalAmount();
                                }

                            }
                        });

                        etAmount.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // The view tag, not the loop index, gives the row, because
                                // deleting rows re-tags the views after it.
                                int finalInd = Integer.parseInt(String.valueOf(view.getTag()));
                                HashMap<String, String> mapLayout = listofItems.get(finalInd);
                                // Typing an amount sets both amount and original_amount, so a
                                // later discount is taken from what was typed.
                                mapLayout.put("amount", s.toString());
                                mapLayout.put("original_amount", s.toString());
                                mapLayout.put("original_details", etDetails.getText().toString().trim());
                                listofItems.set(finalInd, mapLayout);
                                changeTotalAmount();

                            }
                        });
                        etDetails.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Builds a new map with every key copied, including Discount when
                                // present, and the typed details.
                                int finalInd = Integer.parseInt(String.valueOf(view.getTag()));
                                HashMap<String, String> mapLayout = listofItems.get(finalInd);
                                HashMap<String, String> mapTamLayout = new HashMap<>();
                                mapTamLayout.put("pos", mapLayout.get("pos"));
                                mapTamLayout.put("amount", mapLayout.get("amount"));
                                mapTamLayout.put("name", mapLayout.get("name"));
                                mapTamLayout.put("details", s.toString());
                                mapTamLayout.put("original_details", s.toString());
                                mapTamLayout.put("original_amount", mapLayout.get("original_amount"));
                                mapTamLayout.put("ischecked", mapLayout.get("ischecked"));
                                mapTamLayout.put("School_Invoice_Item_Identifier", mapLayout.get("School_Invoice_Item_Identifier"));
                                if (mapLayout.containsKey("Discount")) {
                                    mapTamLayout.put("Discount", mapLayout.get("Discount"));
                                }
                                listofItems.set(finalInd, mapTamLayout);

                            }
                        });
                        imgAmount.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int finalInd = (Integer) view.getTag();
                                HashMap<String, String> map = listofItems.get(finalInd);
                                showDialog(finalInd, map);
                            }
                        });
                        imgdelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Removes the row from the list and the container and re-tags
                                // every later view, so each tag again equals its index in
                                // listofItems.
                                int finalInd = (Integer) view.getTag();
                                if (listofItems.size() > finalInd) {
                                    listofItems.remove(finalInd);
                                    layoutforItems.removeViewAt(finalInd);
                                    for (int j = finalInd; j < layoutforItems.getChildCount(); j++) {
                                        layoutforItems.getChildAt(j).setTag(j);
                                    }
                                    changeTotalAmount();
                                }
                            }
                        });
                        spItem.setTag(i);
                        etAmount.setTag("amount" + i);
                        // After a new item was created, the row that chose "New" is switched to it
                        // by matching strNewInvoiceId in the refreshed list. Setting the amount
                        // text here fires the amount watcher, which also stores it as
                        // original_amount.
                        if (newInvoiceCall) {
                            if (i == invoiceIndex) {
                                Log.w("new Invoice", String.valueOf(i));
                                Log.w("new Invoice ID", strNewInvoiceId);
                                for (int b = 0; b < listofInvoice.size(); b++) {
                                    HashMap<String, String> mapTemp = listofInvoice.get(b);
                                    if (mapTemp.get("School_Invoice_Item_Identifier").equalsIgnoreCase(strNewInvoiceId)) {
                                        spItem.setText(listofInvoiceItem.get(b));
                                        etAmount.setText(mapTemp.get("Default_Amount"));
                                        maplist.put("name", listofInvoiceItem.get(b));
                                        maplist.put("amount", mapTemp.get("Default_Amount"));
                                        maplist.put("pos", String.valueOf(b));
                                        listofItems.set(i, maplist);
                                        break;
                                    }
                                }
                            }
                        }

                        layoutforItems.addView(view);
                    }
                }
                changeTotalAmount();
                // Cleared only after the full redraw, so the "add a blank row" step is skipped
                // exactly once after creating an item.
                if (newInvoiceCall) {
                    newInvoiceCall = false;
                }

            } else {
                // With no rows left the total is set to 0, and submit will then refuse for having
                // no items.
                layoutforItems.removeAllViews();
                totalAmount = 0;
                tvTotalAmount.setText(getString(R.string.total_amount) + " :" + totalAmount);
            }
        } else {
            Utils.showToast(getActivity(), getString(R.string.no_invoiceitem));
        }


    }


    private void sortItems() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.householdbillingstudent);
        ImageView imgBack = dialog.findViewById(R.id.imgback);
        ImageView imgNext = dialog.findViewById(R.id.imgnext);
        TextView tvName = dialog.findViewById(R.id.tvname);
        final TextView tvTotalAmount = dialog.findViewById(R.id.tvtotalamount);
        LinearLayout llayout = dialog.findViewById(R.id.layoutforitems);
        // Starts at the first student in selectedStudent order. Back and next clamp studInd to the
        // ids that exist, so with three students next from the third stays on the third, and back
        // from the first stays on the first.
        studInd = 0;
        String strStudArray[] = selectedStudent.split(",");
        setStudentItems(llayout, tvName, tvTotalAmount, strStudArray[studInd]);
        imgBack.setOnClickListener(view -> {
            studInd--;
            if (studInd <= 0) {
                studInd = 0;
            }
            setStudentItems(llayout, tvName, tvTotalAmount, strStudArray[studInd]);
        });

        imgNext.setOnClickListener(view -> {
            studInd += 1;
            if (studInd >= strStudArray.length) {
                studInd = strStudArray.length - 1;
            }
            setStudentItems(llayout, tvName, tvTotalAmount, strStudArray[studInd]);
        });

        // Cancel only closes the editor; studJSONMap keeps the prepared bills but nothing is sent
        // until the form is submitted again.
        dialog.findViewById(R.id.btncancel).setOnClickListener(view -> dialog.dismiss());
        dialog.findViewById(R.id.btnsubmit).setOnClickListener(view -> {
            // Submit turns every student's item copy into JSON and continues the chain.
            setStudentLineItems();
            dialog.dismiss();
        });
        dialog.show();
    }

    private void setStudentLineItems() {

        String strStudArray[] = selectedStudent.split(",");
        String strCurrency_Id = listofCurrency.get(listCurrency.indexOf(spCurrency.getText()
                .toString())).get("Currency_Identifier");
        // Goes through the students in order; any return leaves the earlier students' items
        // already written and skips finalProcess, so nothing is posted.
        for (String stud : strStudArray) {
            try {
                JSONArray jsonArray = new JSONArray();
                ArrayList<HashMap<String, String>> arrayListItems = studMap.get(stud);
                JSONObject objMain = studJSONMap.get(stud);
                boolean isTag = false;
                for (int x = 0; x < arrayListItems.size(); x++) {
                    JSONObject objItems = new JSONObject();
                    HashMap<String, String> mapitemList = arrayListItems.get(x);
                    // Name, group tag and id are taken from listofInvoice at the row's pos, not
                    // from the row's own name value.
                    String strName = listofInvoice.get(Integer.parseInt(mapitemList.get("pos"))).get("School_Invoice_Item_Name");
                    String strGroupTag = listofInvoice.get(Integer.parseInt(mapitemList.get("pos"))).get("Group_Tag");
                    int invoiceId = Integer.parseInt(listofInvoice.get(Integer.parseInt(mapitemList.get("pos"))).get("School_Invoice_Item_Identifier"));
                    // An "Advance Payment" line, or any line with an empty amount, aborts the
                    // whole step with a toast.
                    if (strName.equalsIgnoreCase("Advance Payment")) {
                        Utils.showToast(getActivity(), getString(R.string.create_advancepayment));
                        return;
                    } else if (mapitemList.get("amount").trim().length() == 0) {
                        Utils.showToast(getActivity(), getString(R.string.enter_amountall));
                        return;
                    } else {

                        String strAmount = mapitemList.get("amount");

                        // Rows named discount or credit (case ignored) are sent negated and marked
                        // Paid: a credit of 200 goes out as -200.0.
                        if (mapitemList.get("name").equalsIgnoreCase("discount")
                                || mapitemList.get("name").equalsIgnoreCase("credit")) {
                            strAmount = "-" + strAmount;
                            objItems.put("Bill_Line_Item_Status", "Paid");
                        }

                        objItems.put("GL_Item_Name", strName);
                        objItems.put("GL_Item_Amount", Double.valueOf(strAmount));
                        objItems.put("GL_Item_Description", mapitemList.get("details"));
                        objItems.put("School_Invoice_Item_Identifier", invoiceId);
                        objItems.put("Currency_Identifier", Integer.parseInt(strCurrency_Id));

                        // A blank group tag is sent as null; is_tag becomes "true" when any line
                        // of this student has a tag.
                        if (getText(strGroupTag).trim().length() > 0) {
                            objItems.put("Group_Tag", strGroupTag);
                            isTag = true;
                        } else
                            objItems.put("Group_Tag", null);
                        objItems.put("Discount", mapitemList.get("Discount"));

                        jsonArray.put(objItems);
                    }
                }
                if (isTag) {
                    objMain.put("is_tag", "true");
                } else {
                    objMain.put("is_tag", "false");
                }
                // Notifications are turned off for bills that close balances, matching the note
                // shown when arrears are found.
                if (chkCloseBalance.isChecked() || chkItemBalance.isChecked()) {
                    objMain.put("Send_Notification", "0");
                }

                objMain.put("items", jsonArray);
                studJSONMap.put(stud, objMain);

            } catch (Exception e) {
                // A line whose amount cannot be parsed as a number lands here and stops the step
                // with the enter-amount toast.
                e.printStackTrace();
                Utils.showToast(getActivity(), getString(R.string.enter_amountall));
                return;
            }
        }
        finalProcess();
    }

    private void setStudentItems(LinearLayout llayout, TextView tvName, TextView tvTotalAmount,
                                 String iStudId) {
        // Shows the student's name from Student.getStudentMap, using the keys that map provides.
        HashMap<String, String> studentMap = Student.getStudentMap(iStudId);
        tvName.setText(studentMap.get("Frist_Name") + " " + getText(studentMap.get("Middle_Name"))
                + " " + studentMap.get("Last_Name"));
        // This is the list stored in studMap, edited in place, so every change made in the editor
        // is what setStudentLineItems later reads.
        final ArrayList<HashMap<String, String>> listofItems = studMap.get(iStudId);
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        llayout.removeAllViews();

        for (int i = 0; i < listofItems.size(); i++) {
            final HashMap<String, String> maplist = listofItems.get(i);
            View view = layoutInflater.inflate(R.layout.rowcreateselectivebill, llayout, false);
            view.setTag(i);

            AutoCompleteTextView spItem = view.findViewById(R.id.spitem);
            ImageView imgItem = view.findViewById(R.id.imgitem);

            setDropdown(spItem, imgItem);

            final EditText etAmount = view.findViewById(R.id.etamount);
            final EditText etDetails = view.findViewById(R.id.etdetails);
            ImageView imgAmount = view.findViewById(R.id.imgmore);
            ImageView imgdelete = view.findViewById(R.id.imgdelete);

            spItem.setText(listofInvoiceItem.get(Integer.parseInt(maplist.get("pos"))));

            List<String> listInvoiceTitles = new ArrayList<>(listofInvoiceItem);

            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item, listInvoiceTitles);
            arrayAdapter.setDropDownViewResource(R.layout.spinner_item);
            spItem.setAdapter(arrayAdapter);

            // Same discount rule as the main form: original_amount minus Discount unless the row
            // is opted out.
            if (maplist.containsKey("Discount") && maplist.containsKey("ischecked") && maplist.get("ischecked").equalsIgnoreCase("false")) {
                double discount = Double.valueOf(convertNullToZerp(maplist.get("Discount")));
                double mainAmount = Double.valueOf(convertNullToZerp(maplist.get("original_amount")));
                maplist.put("amount", String.valueOf(mainAmount - discount));
                listofItems.set(i, maplist);
            }

            etAmount.setText(maplist.get("amount"));
            etDetails.setText(maplist.get("details"));

            if (maplist.containsKey("ischecked") && maplist.get("ischecked").equals("true")) {
                etAmount.setText("0");
                etAmount.setEnabled(false);
                etAmount.setClickable(false);
                view.findViewById(R.id.relitem).setEnabled(false);
            }
            spItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int Inamt, long id) {

                    // Unlike the main form, this picker has no "New" branch; every pick is looked
                    // up in listofInvoice by name.
                    int itemInd = listofInvoiceItem.indexOf(spItem.getText().toString());


                    final int finalInd2 = (Integer) view.getTag();
                    HashMap<String, String> mapInv = listofInvoice.get(itemInd);
                    HashMap<String, String> mapItem = listofItems.get(finalInd2);
                    HashMap<String, String> mapLayout = new HashMap<>();
                    String strAmount2 = mapInv.get("Default_Amount");
                    if (strAmount2 != null && !strAmount2.equalsIgnoreCase("null")
                            && strAmount2.length() > 0 && etAmount != null) {

                        if (etAmount.getText().toString().trim().length() == 0) {
                            mapItem.put("amount", strAmount2);
                            etAmount.setText(strAmount2);
                        } else {
                            if (!mapItem.get("pos").equals(itemInd + "")) {
                                mapItem.put("amount", strAmount2);
                                etAmount.setText(strAmount2);
                            }
                        }
                    }
                    mapLayout.put("pos", String.valueOf(itemInd));
                    mapLayout.put("name", mapInv.get("School_Invoice_Item_Name"));
                    mapLayout.put("School_Invoice_Item_Identifier",
                            mapInv.get("School_Invoice_Item_Identifier"));
                    mapLayout.put("amount", mapItem.get("amount"));
                    mapLayout.put("details", mapItem.get("details"));
                    mapLayout.put("original_amount", mapItem.get("original_amount"));
                    mapLayout.put("original_details", mapItem.get("original_details"));
                    mapLayout.put("ischecked", mapItem.get("ischecked"));
                    listofItems.set(finalInd2, mapLayout);
                    // Each change recomputes this student's total and writes it into the student's
                    // bill as Amount.
                    changeStudentTotalAmount(listofItems, tvTotalAmount, iStudId);
                }
            });

            etAmount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    int finalInd = Integer.parseInt(String.valueOf(view.getTag()));
                    HashMap<String, String> mapLayout = listofItems.get(finalInd);
                    mapLayout.put("amount", s.toString());
                    mapLayout.put("original_amount", s.toString());
                    mapLayout.put("original_details", etDetails.getText().toString().trim());
                    listofItems.set(finalInd, mapLayout);
                    changeStudentTotalAmount(listofItems, tvTotalAmount, iStudId);

                }
            });
            etDetails.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    int finalInd = Integer.parseInt(String.valueOf(view.getTag()));
                    HashMap<String, String> mapLayout = listofItems.get(finalInd);
                    HashMap<String, String> mapTamLayout = new HashMap<>();
                    mapTamLayout.put("pos", mapLayout.get("pos"));
                    mapTamLayout.put("amount", mapLayout.get("amount"));
                    mapTamLayout.put("name", mapLayout.get("name"));
                    mapTamLayout.put("details", s.toString());
                    mapTamLayout.put("original_details", s.toString());
                    mapTamLayout.put("original_amount", mapLayout.get("original_amount"));
                    mapTamLayout.put("ischecked", mapLayout.get("ischecked"));
                    mapTamLayout.put("School_Invoice_Item_Identifier", mapLayout.get("School_Invoice_Item_Identifier"));
                    if (mapLayout.containsKey("Discount")) {
                        mapTamLayout.put("Discount", mapLayout.get("Discount"));
                    }
                    listofItems.set(finalInd, mapTamLayout);

                }
            });
            imgAmount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int finalInd2 = (Integer) view.getTag();
                    HashMap<String, String> map = listofItems.get(finalInd2);
                    showStudentDialog(llayout, tvName, tvTotalAmount, iStudId, listofItems,
                            finalInd2, map);
                }
            });

            imgdelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deleting re-tags the later rows so the tags keep matching indices in this
                    // student's list.
                    int finalInd = (Integer) view.getTag();
                    if (listofItems.size() > finalInd) {
                        listofItems.remove(finalInd);
                        llayout.removeViewAt(finalInd);
                        for (int j = finalInd; j < llayout.getChildCount(); j++) {
                            llayout.getChildAt(j).setTag(j);
                        }
                        changeStudentTotalAmount(listofItems, tvTotalAmount, iStudId);
                    }
                }
            });
            spItem.setTag(i);
            etAmount.setTag("amount" + i);
            llayout.addView(view);
        }
        // Showing a student's items also sets that student's Amount. Students never shown keep the
        // main-form total, which their unedited copies add up to anyway.
        changeStudentTotalAmount(listofItems, tvTotalAmount, iStudId);
    }


    private void showStudentDialog(final LinearLayout llayout, final TextView tvName, final TextView tvTotalAmount, final String iStudId, final ArrayList<HashMap<String, String>> listofItems,
                                   final int finalInd2, final HashMap<String, String> map) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialogrowselectivebill);
        final CheckBox chkInvoice = dialog.findViewById(R.id.chkopt);
        final EditText etDiscount = dialog.findViewById(R.id.edtdiscount);
        final EditText etAmount = dialog.findViewById(R.id.edtamount);
        final EditText etDiscountPercent = dialog.findViewById(R.id.edtdiscountpercent);
        final TextView tvDiscountAmount = dialog.findViewById(R.id.tvdiscountedamount);
        // Opens the line's detail dialog for one student; map is the live line map, so edits made
        // through watchers and the checkbox take effect even if the dialog is closed without
        // saving.
        if (map.containsKey("ischecked") && map.get("ischecked").equals("true")) {
            chkInvoice.setChecked(true);
        }
        etDiscount.setText(map.get("Discount"));
        etDiscount.setText(map.get("Discount"));
        // The undiscounted amount is rebuilt as amount plus Discount: amount 450 with Discount 50
        // shows 500.0 and "Discounted Amount: 450.0". This text is set before the amount watcher
        // is attached.
        double mainAmount = Double.valueOf(convertNullToZerp(map.get("amount")))
                + Double.valueOf(convertNullToZerp(map.get("Discount")));
        double discount = Double.valueOf(convertNullToZerp(map.get("Discount")));
        etAmount.setText(String.valueOf(mainAmount));
        tvDiscountAmount.setText("Discounted Amount: " + (mainAmount - (discount)));

        if (chkInvoice.isChecked()) {
            etDiscount.setEnabled(false);
            etDiscountPercent.setEnabled(false);
            etAmount.setEnabled(false);
        } else {
            // For a line that is not opted out, original_amount is reset to the rebuilt figure so
            // saving reapplies the discount from it.
            map.put("original_amount", String.valueOf(mainAmount));
        }
        chkInvoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opting out stores a note with the old amount (and the currency symbol when
                // valid) as details, sets amount to 0 and locks the fields; undoing it brings back
                // original_details and original_amount.
                if (chkInvoice.isChecked()) {
                    String strAmount = map.get("amount");
                    if (listCurrency.contains(spCurrency.getText().toString())) {
                        String strAmountNew = "Opt & Excluded from Bill -( " + spCurrency.getText().toString() + " " + strAmount + " )";
                        map.put("details", strAmountNew);
                    } else {
                        String strAmountNew = "Opt & Excluded from Bill -( " + strAmount + " )";
                        map.put("details", strAmountNew);
                    }
                    map.put("ischecked", "true");
                    map.put("amount", "0");
                    etDiscount.setEnabled(false);
                    etDiscountPercent.setEnabled(false);
                    etAmount.setEnabled(false);
                } else {
                    map.put("details", map.get("original_details"));
                    map.put("amount", map.get("original_amount"));
                    map.put("ischecked", "false");
                    etDiscount.setEnabled(true);
                    etDiscountPercent.setEnabled(true);
                    etAmount.setEnabled(true);
                    etAmount.setText(map.get("original_amount"));
                }
            }
        });
        etDiscountPercent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // A percent is turned into a discount on the shown amount: 10 on 500 gives 50.0,
                // which is written into the discount field and fires its watcher too.
                if (s.toString().length() > 0) {
                    double pvalue = Double.valueOf(convertNullToZerp(s.toString())) / 100;
                    double amount = Double.valueOf(convertNullToZerp(etAmount.getText().toString()));
                    pvalue = pvalue * amount;
                    etDiscount.setText(String.valueOf(pvalue));
                    tvDiscountAmount.setText("Discounted Amount: " + (amount - (pvalue)));
                }

            }
        });

        etDiscount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                double discount = Double.valueOf(convertNullToZerp(s.toString()));
                double amount = Double.valueOf(convertNullToZerp(etAmount.getText().toString()));
                tvDiscountAmount.setText("Discounted Amount: " + (amount - (discount)));
            }
        });
        etAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                double amount = Double.valueOf(convertNullToZerp(s.toString()));
                double discount = Double.valueOf(convertNullToZerp(etDiscount.getText().toString()));
                tvDiscountAmount.setText("Discounted Amount: " + (amount - (discount)));
                // Editing the amount updates both amount and original_amount of the live map.
                map.put("original_amount", s.toString());
                map.put("amount", s.toString());
            }
        });
        dialog.findViewById(R.id.tvsave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving stores the discount text and opt-out flag, then redraws this student's
                // rows, which turns original_amount 500 and Discount 50 into amount 450.0.
                if (chkInvoice.isChecked()) {
                    map.put("ischecked", "true");
                } else {
                    map.put("ischecked", "false");
                }
                map.put("Discount", etDiscount.getText().toString());
                listofItems.set(finalInd2, map);
                setStudentItems(llayout, tvName, tvTotalAmount, iStudId);
                Utils.hideSoftKeyboard(getActivity(), view);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void changeStudentTotalAmount(ArrayList<HashMap<String, String>> listofItems,
                                          TextView tvTotalAmount, String iStudId) {
        // Sums one student's lines. Text starting with "-" and longer than "-" is added as it is;
        // other non-empty amounts are subtracted for discount or credit lines and added otherwise.
        // Tuition 500, a discount line of 50 and another line of "-20" give 430.
        double total = 0;
        try {
            for (HashMap<String, String> maplist : listofItems) {
                String strAmount = maplist.get("amount");
                double amount = 0;
                if ((strAmount != null && strAmount.length() > 0 && (strAmount.charAt(0) == '-')) && maplist.get("amount").trim().length() > 1) {
                    amount = Double.valueOf(maplist.get("amount"));
                    total += amount;
                } else if ((strAmount != null && strAmount.length() > 0 && (strAmount.charAt(0) != '-')) && maplist.get("amount").trim().length() > 0) {
                    amount = Double.valueOf(maplist.get("amount"));

                    if (maplist.get("name").equalsIgnoreCase("discount")
                            || maplist.get("name").equalsIgnoreCase("credit")) {
                        total -= amount;
                    } else {
                        total += amount;
                    }
                }
            }
            // Shown with US grouping, so 1234.5 appears as 1,234.5; the unformatted total is
            // stored as the bill's Amount.
            String finalAmount =
                    NumberFormat.getNumberInstance(Locale.US).format(total);
            tvTotalAmount.setText(getString(R.string.total_amount) + ": " + finalAmount);
            JSONObject objMain = studJSONMap.get(iStudId);
            objMain.put("Amount", total);
            studJSONMap.put(iStudId, objMain);
            Log.w("list", studMap.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Main-form twin of showStudentDialog, working on a live map from listofItems with the same
     * amount, discount and opt-out rules.
     */
    private void showDialog(final int finalInd2, final HashMap<String, String> map) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialogrowselectivebill);
        final CheckBox chkInvoice = dialog.findViewById(R.id.chkopt);
        final EditText etDiscount = dialog.findViewById(R.id.edtdiscount);
        final EditText etAmount = dialog.findViewById(R.id.edtamount);
        final EditText etDiscountPercent = dialog.findViewById(R.id.edtdiscountpercent);
        final TextView tvDiscountAmount = dialog.findViewById(R.id.tvdiscountedamount);
        if (map.containsKey("ischecked") && map.get("ischecked").equals("true")) {
            chkInvoice.setChecked(true);
        }
        etDiscount.setText(map.get("Discount"));
        etDiscount.setText(map.get("Discount"));
        // Rebuilds the undiscounted figure as amount plus Discount and shows the discounted
        // result, as in the student dialog.
        double mainAmount = Double.valueOf(convertNullToZerp(map.get("amount")))
                + Double.valueOf(convertNullToZerp(map.get("Discount")));
        double discount = Double.valueOf(convertNullToZerp(map.get("Discount")));
        etAmount.setText(String.valueOf(mainAmount));
        tvDiscountAmount.setText("Discounted Amount: " + (mainAmount - (discount)));

        if (chkInvoice.isChecked()) {
            etDiscount.setEnabled(false);
            etDiscountPercent.setEnabled(false);
            etAmount.setEnabled(false);
        } else {
            map.put("original_amount", String.valueOf(mainAmount));
        }
        chkInvoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkInvoice.isChecked()) {
                    String strAmount = map.get("amount");
                    if (listCurrency.contains(spCurrency.getText().toString())) {
                        String strAmountNew = "Opt & Excluded from Bill -( " + spCurrency.getText().toString() + " " + strAmount + " )";
                        map.put("details", strAmountNew);
                    } else {
                        String strAmountNew = "Opt & Excluded from Bill -( " + strAmount + " )";
                        map.put("details", strAmountNew);
                    }
                    map.put("ischecked", "true");
                    map.put("amount", "0");
                    etDiscount.setEnabled(false);
                    etDiscountPercent.setEnabled(false);
                    etAmount.setEnabled(false);
                } else {
                    map.put("details", map.get("original_details"));
                    map.put("amount", map.get("original_amount"));
                    map.put("ischecked", "false");
                    etDiscount.setEnabled(true);
                    etDiscountPercent.setEnabled(true);
                    etAmount.setEnabled(true);
                    etAmount.setText(map.get("original_amount"));
                }
            }
        });
        etDiscountPercent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (s.toString().length() > 0) {
                    double pvalue = Double.valueOf(convertNullToZerp(s.toString())) / 100;
                    double amount = Double.valueOf(convertNullToZerp(etAmount.getText().toString()));
                    pvalue = pvalue * amount;
                    etDiscount.setText(String.valueOf(pvalue));
                    tvDiscountAmount.setText("Discounted Amount: " + (amount - (pvalue)));
                }

            }
        });

        etDiscount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                double discount = Double.valueOf(convertNullToZerp(s.toString()));
                double amount = Double.valueOf(convertNullToZerp(etAmount.getText().toString()));
                tvDiscountAmount.setText("Discounted Amount: " + (amount - (discount)));
            }
        });
        etAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                double amount = Double.valueOf(convertNullToZerp(s.toString()));
                double discount = Double.valueOf(convertNullToZerp(etDiscount.getText().toString()));
                tvDiscountAmount.setText("Discounted Amount: " + (amount - (discount)));
                map.put("original_amount", s.toString());
                map.put("amount", s.toString());
            }
        });
        dialog.findViewById(R.id.tvsave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chkInvoice.isChecked()) {
                    map.put("ischecked", "true");
                } else {
                    map.put("ischecked", "false");
                }
                map.put("Discount", etDiscount.getText().toString());
                listofItems.set(finalInd2, map);
                // setData(-1) redraws without adding or removing rows, applying the saved discount
                // to each row's amount before the total is recomputed.
                setData(-1);
                changeTotalAmount();
                Utils.hideSoftKeyboard(getActivity(), view);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void changeTotalAmount() {
        try {
            // Same summing rule as changeStudentTotalAmount; the result is the form total that
            // submit requires to be above zero.
            totalAmount = 0;
            for (HashMap<String, String> maplist : listofItems) {
                String strAmount = maplist.get("amount");
                double amount = 0;
                if ((strAmount != null && strAmount.length() > 0 && (strAmount.charAt(0) == '-')) && maplist.get("amount").trim().length() > 1) {
                    amount = Double.valueOf(maplist.get("amount"));
                    totalAmount += amount;
                } else if ((strAmount != null && strAmount.length() > 0 && (strAmount.charAt(0) != '-')) && maplist.get("amount").trim().length() > 0) {
                    amount = Double.valueOf(maplist.get("amount"));

                    if (maplist.get("name").equalsIgnoreCase("discount")
                            || maplist.get("name").equalsIgnoreCase("credit")) {
                        totalAmount -= amount;
                    } else {
                        totalAmount += amount;
                    }
                }
            }
            String finalAmount =
                    NumberFormat.getNumberInstance(Locale.US).format(totalAmount);
            tvTotalAmount.setText(getString(R.string.total_amount) + ": " + finalAmount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setSpCurrency() {
        // Rebuilds the symbol list and preselects the currency flagged "1" as the school default;
        // if more than one is flagged the last one wins.
        listCurrency.clear();

        if (this.listofCurrency == null || this.listofCurrency.size() == 0) {
            setDefaultSpinnerCurrency();
        } else {
            for (HashMap<String, String> mapcurrency : listofCurrency) {
                listCurrency.add(mapcurrency.get("Currency_Short_Symbol"));
                if (mapcurrency.get("Default_School_Currency").equalsIgnoreCase("1")) {
                    spCurrency.setText(mapcurrency.get("Currency_Short_Symbol"));
                }
            }
            // Keeps the preselected index so setData can write the symbol back after redraws and
            // resets.
            if (listCurrency.contains(spCurrency.getText().toString())) {
                spCurrencyIndex = listCurrency.indexOf(spCurrency.getText().toString());
            }

            spCurrency.setAdapter(spinnerAdap2(listCurrency));

            spCurrency.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A picked symbol sets the index; text that matches no symbol sets it to -1.
                    if (listCurrency.contains(spCurrency.getText().toString())) {
                        spCurrencyIndex = listCurrency.indexOf(spCurrency.getText().toString());
                    } else {
                        spCurrencyIndex = -1;
                    }
                }
            });
        }
    }

    /**
     * Loads the school's revenue account types from the server.
     */

    private void getSubAccountID() {
        // The response is cached in the database under "getRevenue" and parsed only while the
        // fragment is still attached, so a reply that arrives after leaving the screen is ignored.
        listOfAccountType.clear();
        listReveneAccount.clear();
        Map<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "school/account_types?school_id=" + pref.getSchoolId() + "&account_name=revenue");
        map.put("apiName", "getRevenueAccountType");
        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, false,
                getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String offlineData) {

                if (isAdded()) {
                    listOfAccountType.clear();
                    try {
                        dbHelper.saveCachedAPIs(pref.getUserId(), "getRevenue", offlineData);
                        JSONArray jsonArray = new JSONArray(offlineData);
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                HashMap<String, String> map = new HashMap<>();
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                map.put("GL_Account_Type_Identifier", jsonObject.getString("GL_Account_Type_Identifier"));
                                map.put("GL_Account_Type_Parent_Identifier", jsonObject.getString("GL_Account_Type_Parent_Identifier"));
                                map.put("GL_Account_Name", jsonObject.getString("GL_Account_Name"));
                                map.put("Revenue_Expense", jsonObject.getString("Revenue_Expense"));
                                map.put("Default_Revenue_Account_Indicator", jsonObject.getString("Default_Revenue_Account_Indicator"));
                                listOfAccountType.add(map);

                                // The last row that is both Revenue and flagged as default fills
                                // mapRevenueInvoice for use when new billable items are created.
                                if (jsonObject.getString("Revenue_Expense").equalsIgnoreCase("Revenue")
                                        && jsonObject.getString("Default_Revenue_Account_Indicator").equalsIgnoreCase("1")) {
                                    mapRevenueInvoice.put("GL_Account_Type_Identifier", jsonObject.getString("GL_Account_Type_Identifier"));
                                    mapRevenueInvoice.put("GL_Account_Type_Parent_Identifier", jsonObject.getString("GL_Account_Type_Parent_Identifier"));
                                    mapRevenueInvoice.put("GL_Account_Name", jsonObject.getString("GL_Account_Name"));
                                    mapRevenueInvoice.put("GL_Account_Description", jsonObject.getString("GL_Account_Description"));
                                    mapRevenueInvoice.put("Revenue_Expense", jsonObject.getString("Revenue_Expense"));
                                    mapRevenueInvoice.put("Employee_Vendor", jsonObject.getString("Employee_Vendor"));
                                }
                            }
                            // The picker is filled only when at least one account was parsed; a
                            // failure shows the error text as a toast.
                            if (listOfAccountType.size() > 0) {
                                setRevenueAccountType();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailed(String errMsg) {
                Utils.showToast(getActivity(), errMsg);
            }
        });
    }

    private void setRevenueAccountType() {

        listReveneAccount.clear();
        for (HashMap<String, String> mapaccount : listOfAccountType) {
            listReveneAccount.add(mapaccount.get("GL_Account_Name"));
        }

        // The first default revenue account is preselected and its id set, so submit can go on
        // without a pick.
        for (int i = 0; i < listOfAccountType.size(); i++) {
            HashMap<String, String> accountMap = listOfAccountType.get(i);

            if (accountMap.get("Revenue_Expense").equalsIgnoreCase("Revenue")
                    && accountMap.get("Default_Revenue_Account_Indicator").equalsIgnoreCase("1")) {
                glAccountIdentifier = Integer.valueOf(accountMap.get("GL_Account_Type_Identifier"));
                spRevenueAccountType.setText(accountMap.get("GL_Account_Name"));
                break;
            }
        }

        spRevenueAccountType.setAdapter(spinnerAdap2(listReveneAccount));

        spRevenueAccountType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The picked name is mapped to its id by index in the parallel lists; text that
                // matches no name resets the id to 0, which submit refuses.
                int ind = listReveneAccount.indexOf(spRevenueAccountType.getText().toString());
                if (listReveneAccount.contains(spRevenueAccountType.getText().toString().trim())) {
                    glAccountIdentifier = Integer.valueOf(listOfAccountType.get(ind).get("GL_Account_Type_Identifier"));
                } else {
                    glAccountIdentifier = 0;
                }

            }
        });
    }

    private void showAddInvoiceBillDialog(int position) {
        // Clears the last created id so the redraw after this dialog can only match an item
        // created now.
        strNewInvoiceId = "";
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.setupinvoiceitembill);
        final EditText etItemName = (EditText) dialog.findViewById(R.id.etitemname);
        final EditText etItemDesc = (EditText) dialog.findViewById(R.id.etitemdesc);
        final EditText etDefaultAmount = (EditText) dialog.findViewById(R.id.etdefaultamount);
        final EditText etPriority = (EditText) dialog.findViewById(R.id.etpriority);
        final EditText etTag = (EditText) dialog.findViewById(R.id.etgrouptag);

        dialog.findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(getActivity(), v);
                String strItemName = etItemName.getText().toString().trim();
                String strItemDesc = etItemDesc.getText().toString().trim();
                String strDefaultAmount = etDefaultAmount.getText().toString().trim();
                String strPriority = etPriority.getText().toString().trim();

                // Name and priority are required; description, default amount and tag may be
                // empty.
                if (strItemName.length() == 0) {
                    Utils.showToast(getActivity(),
                            getString(R.string.enter) + " " + getString(R.string.invoiceitemname));
                } else if (strPriority.length() == 0) {
                    Utils.showToast(getActivity(),
                            getString(R.string.enter) + " " + getString(R.string.priority));
                } else {
                    try {
                        JSONObject objMain = new JSONObject();
                        JSONObject objInvoice = new JSONObject();
                        objInvoice.put("School_Identifier", Integer.parseInt(pref.getSchoolId()));
                        objInvoice.put("School_Invoice_Item_Name", strItemName);
                        objInvoice.put("School_Invoice_Item_Description", strItemDesc);
                        objInvoice.put("Default_Amount", strDefaultAmount);
                        objInvoice.put("Created_By", pref.getName());
                        objInvoice.put("Priority", strPriority);
                        objInvoice.put("Group_Tag", etTag.getText().toString());

                        JSONObject objAccount = new JSONObject();
                        objAccount.put("Revenue_Expense", "Revenue");
                        // The item is tied to the default revenue account only once that account
                        // has loaded.
                        if (mapRevenueInvoice.size() > 0) {
                            objAccount.put("Sub_Category_Account_Id", mapRevenueInvoice.get("GL_Account_Type_Identifier"));
                        }
                        objMain.put("Invoice_Item_Details", objInvoice);
                        objMain.put("Invoice_Item_Account_Details", objAccount);
                        Map<String, String> map = new HashMap<>();
                        map.put("url", Constant.URL + "school/invoice_item");
                        map.put("body", objMain.toString());

                        new ParseController(getActivity(), ParseController.HttpMethod.POST, map, true,
                                getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
                            @Override
                            public void onSuccess(String response) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    // Only a response carrying the new id counts as success; the
                                    // dialog closes and the item list reloads so the new item can
                                    // be selected in the row that chose "New".
                                    if (object.has("School_Invoice_Item_Identifier")) {
                                        strNewInvoiceId = object.getString("School_Invoice_Item_Identifier");
                                        Utils.showToast(getActivity(), "Successfully added...");
                                        etItemName.setText("");
                                        etItemDesc.setText("");
                                        etDefaultAmount.setText("");
                                        etPriority.setText("");
                                        etTag.setText("");
                                        dialog.dismiss();
                                        getBillItems();


                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailed(String response) {
                                Utils.showToast(getActivity(), response);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });

        dialog.show();
    }

    private void getBillItems() {
        Map<String, String> map = new HashMap<>();
        map.put("url", Constant.URL + "transaction/school_invoice_items?school_id=" + pref.getSchoolId());
        map.put("apiName", "getInvoiceItem");

        new ParseController(getActivity(), ParseController.HttpMethod.GET, map, true,
                getString(R.string.loading), new ParseController.AsyncTaskCompleteListener() {
            @Override
            public void onSuccess(String offlineData) {
                // The fresh item list replaces the cache, and the id of an item named "Advance
                // Payment" is stored in Constant.ADVANCE_PAYMENT_ID.
                pref.setBillableItemsCache(offlineData);
                try {
                    JSONArray jsonArray = new JSONArray(offlineData);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        if (jsonObject.getString("School_Invoice_Item_Name").equalsIgnoreCase("Advance Payment"))
                            Constant.ADVANCE_PAYMENT_ID = Integer.valueOf(jsonObject.getString("School_Invoice_Item_Identifier"));

                    }
                    // Reparsing calls setData(1) while newInvoiceCall is still true, so no row is
                    // added and the row at invoiceIndex switches to the new item.
                    chkResponseGetInvoiceItem(offlineData);

                } catch (JSONException e) {
                    Log.getStackTraceString(e);
                }
            }

            // A failed reload does nothing, and newInvoiceCall stays set until the next setData
            // redraw.
            @Override
            public void onFailed(String response) {

            }
        });

    }

    private void setDefaultSpinnerCurrency() {
        // Used when no currencies are cached: the symbol list stays empty, so submit stops at the
        // currency check.
        listCurrency.clear();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only passes the result to the parent class; this screen handles no result itself.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
